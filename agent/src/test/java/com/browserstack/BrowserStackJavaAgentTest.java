/*
 * Checks that setParallelThreadCountForGenericSDK writes the JUnit Jupiter parallel-execution
 * system properties only when the platformIndex property is set. The method is called reflectively
 * on a config built through a private constructor. Each test sets up system properties, calls
 * setParallels, then reads the two JUnit properties back.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import com.browserstack.config.BrowserStackConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** JUnit 5 parallel settings from parallelsPerPlatform: set in a per-platform child only. */
class BrowserStackJavaAgentTest {
    private static final String ENABLED = "junit.jupiter.execution.parallel.enabled";
    private static final String PARALLELISM = "junit.jupiter.execution.parallel.config.fixed.parallelism";

    @AfterEach
    void clear() {
        // All three keys are cleared after each test, so a platformIndex or JUnit setting left by
        // one test cannot change what the next test sees.
        for (String key : new String[]{"platformIndex", ENABLED, PARALLELISM}) {
            System.clearProperty(key);
        }
    }

    @Test
    void aRunWithoutPlatformIndexKeepsTheUsersJunitSettings() throws Exception {
        setParallels(2);
        assertNull(System.getProperty(ENABLED));
        assertNull(System.getProperty(PARALLELISM));
    }

    @Test
    void aPlatformChildRunsItsParallelsConcurrently() throws Exception {
        // Marks this JVM as the child run for platform 1.
        System.setProperty("platformIndex", "1");
        setParallels(2);
        assertEquals("true", System.getProperty(ENABLED));
        assertEquals("2", System.getProperty(PARALLELISM));
    }

    private static void setParallels(int parallels) throws Exception {
        Constructor<BrowserStackConfig> constructor = BrowserStackConfig.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // newInstance builds a separate object, apart from the one BrowserStackConfig.getInstance
        // returns, holding only the parallel count set next.
        BrowserStackConfig config = constructor.newInstance();
        config.setNumberOfParallels(parallels);
        Method method = BrowserStackJavaAgent.class.getDeclaredMethod("setParallelThreadCountForGenericSDK", BrowserStackConfig.class);
        method.setAccessible(true);
        // The target is null because setParallelThreadCountForGenericSDK is static.
        method.invoke(null, config);
    }
}
