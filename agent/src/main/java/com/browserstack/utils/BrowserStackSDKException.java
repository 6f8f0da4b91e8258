/*
 * Checked exception for SDK errors that carries only a message.
 */
package com.browserstack.utils;

public class BrowserStackSDKException extends Exception{

  public BrowserStackSDKException(String message) {
    super(message);
  }
}
