/*
 * Times each method annotated with Measured and records the duration through PerformanceTester's
 * mark and measure calls. The duration goes under the annotation's value, or under the method name
 * when that value is empty.
 */
package com.browserstack.monitoring;

import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.util.Random;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class MeasureAspect {

    public MeasureAspect() {
    }

    /**
     * A random hex suffix gives each call its own start and end mark names, so overlapping calls
     * with the same label do not overwrite each other's marks.
     */
    private String getRandomizedLabel(String label) {
        Random r = new Random();
        String randomStr = Integer.toHexString(r.nextInt());
        if (label == null) {
            return randomStr;
        }
        return label + randomStr;
    }

    @Around("execution(* *(..)) && @annotation(com.browserstack.monitoring.Measured)")
    public Object measure(ProceedingJoinPoint joinPoint) throws Throwable {
        Object result;
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String label;
        try {
            Method method = signature.getMethod();
            Measured annotation = method.getAnnotation(Measured.class);
            label = (UtilityMethods.isNullOrEmpty(annotation.value())) ? signature.getName(): annotation.value();
        } catch (LinkageError e) {
            // Reading the method reflects on its whole class, which may name a framework class the
            // test project lacks (TestNG's ITestResult in a Gauge run): the method name serves.
            label = signature.getName();
        }

        String randomizedLabel = getRandomizedLabel(label);
        String startMark = randomizedLabel + "-start";
        String endMark = randomizedLabel + "-end";
        PerformanceTester.mark(startMark);
        // If the method throws, the exception passes through before the end mark, so no duration
        // is recorded and the start mark stays in PerformanceTester's map.
        result = joinPoint.proceed();
        PerformanceTester.mark(endMark);
        PerformanceTester.measure(label, startMark, endMark);
        return result;
    }

}
