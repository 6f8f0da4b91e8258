package com.browserstack.testOps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks Listener methods that run only when a Test Observability build and auth token are
 * present. ConditionalInvocationHandler reads it at run time, hence RUNTIME retention.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NeedsTO {
}
