/*
 * Around methods annotated with ErrorHandler, records any thrown Exception with PerformanceTester.
 */
package com.browserstack.monitoring;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class ErrorHandlerAspect {

    public ErrorHandlerAspect() {
    }

    @Around("execution(* *(..)) && @annotation(com.browserstack.monitoring.ErrorHandler)")
    public Object measure(ProceedingJoinPoint joinPoint) throws Throwable {
        Object result;
        try {
            result = joinPoint.proceed();
        } catch (Exception e) {
            // Errors that are not an Exception propagate; a caught Exception makes the method
            // return null.
            PerformanceTester.captureError(e);
            return null;
        }
        return result;
    }

}
