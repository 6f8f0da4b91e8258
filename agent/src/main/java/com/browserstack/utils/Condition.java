package com.browserstack.utils;

/**
 * Check consulted by ConditionalInvocationHandler before a gated method runs.
 */
@FunctionalInterface
public interface Condition {
    boolean check();
}
