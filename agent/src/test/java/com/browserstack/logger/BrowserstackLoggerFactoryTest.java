/*
 * Loads a fresh copy of BrowserstackLoggerFactory through a class loader that reports
 * browserstack-logback.xml as absent, runs the copy's static setup, and calls getLogger on it
 * through reflection.
 */
package com.browserstack.logger;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.browserstack.FreshCopyClassLoader;

import java.net.URL;

import org.junit.jupiter.api.Test;

class BrowserstackLoggerFactoryTest {

    /** A copy of the class loaded where browserstack-logback.xml cannot be found still hands out loggers. */
    @Test
    void withoutTheLogbackResourceTheClassStillLoads() throws Exception {
        String name = BrowserstackLoggerFactory.class.getName();
        ClassLoader hiding = new FreshCopyClassLoader(BrowserstackLoggerFactoryTest.class.getClassLoader(), name) {
            @Override
            public URL getResource(String resource) {
                // Only this one name is hidden; every other lookup goes through the superclass as
                // normal.
                return resource.equals("browserstack-logback.xml") ? null : super.getResource(resource);
            }
        };
        // Passing true runs static initialization inside the hiding loader, so the test covers the
        // class's setup as well as getLogger.
        assertNotNull(Class.forName(name, true, hiding).getMethod("getLogger", Class.class).invoke(null, getClass()));
    }
}
