package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler that skips calls to target methods carrying the given annotation whenever the
 * condition fails.
 */
public class ConditionalInvocationHandler implements InvocationHandler {

  private final Object target;
  private final Class<? extends Annotation> annotationType;

  public Condition condition;

  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(ConditionalInvocationHandler.class);

  public ConditionalInvocationHandler(final Object target, final Class<? extends Annotation> annotation,
                                      Condition condition) {
    this.target = target;
    this.annotationType = annotation;
    this.condition = condition;
  }

  @Override
  public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
    LOGGER.trace("invoke: Invoking method " + method.getName());
    // getDeclaredMethod sees only methods declared on the target's own class. An inherited method
    // throws NoSuchMethodException.
    final Method targetMethod = target.getClass().
                                 getDeclaredMethod(method.getName(), method.getParameterTypes());
    // Only methods carrying the annotation are gated by the condition.
    // If the method is not annotated, it'll always run
    if (targetMethod.isAnnotationPresent(annotationType)) {
      boolean val = condition.check();
      LOGGER.trace("invoke: should invoke method " + val);
      if (!val) {
        // A skipped call returns the zero of a primitive return type (false, 0, 0L, 0.0, ...) and
        // null otherwise. For void methods the proxy ignores the returned value.
        Class<?> returnType = method.getReturnType();
        return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
      }
    }
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      // The target's own exception reaches the caller as it was thrown.
      throw e.getCause();
    }
  }
}
