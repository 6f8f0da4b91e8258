/*
 * A checked exception that carries only a message and is visible only within this package.
 */
package com.browserstack.percy;

@SuppressWarnings("serial")
class PercyException extends Exception {
    PercyException (String msg){
        super(msg);
    }
}
