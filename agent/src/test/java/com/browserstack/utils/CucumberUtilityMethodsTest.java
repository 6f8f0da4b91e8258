/*
 * Checks testStepFinishedListener. A failed step whose error has no message must mark the current
 * thread's TestNgCurrentRemoteWebdriver as failed, and record the exception's class name as the
 * error. The Cucumber event types are proxies that answer getText and getStep and return null for
 * everything else.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.Status;
import io.cucumber.plugin.event.Step;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestStepFinished;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class CucumberUtilityMethodsTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("getText") ? "I log in"
                        : method.getName().equals("getStep") ? stub(Step.class) : null);
    }

    @Test
    void aStepFailingWithoutAMessageMarksTheSessionFailed() {
        // The map key is the current thread id narrowed to int, the same value given to the
        // driver.
        int threadId = (int) Thread.currentThread().getId();
        TestNgCurrentRemoteWebdriver driver = new TestNgCurrentRemoteWebdriver(null, threadId, "s", null, "Login", null);
        // Registered so the listener finds the driver for this thread; removed in finally.
        BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().put(threadId, driver);
        try {
            CucumberUtilityMethods.testStepFinishedListener(new TestStepFinished(Instant.now(), stub(TestCase.class),
                    stub(PickleStepTestStep.class), new Result(Status.FAILED, Duration.ZERO, new NullPointerException())));

            assertEquals("failed", driver.getSessionStatus());
            // With no message, the first recorded error is expected to be the exception's class
            // name.
            assertEquals("java.lang.NullPointerException", driver.getSessionErrorMessage().get(0));
        } finally {
            BrowserStackDriverMap.removeFromTestNgCurrentRemoteWebdriverHashMap(threadId);
        }
    }
}
