/*
 * Keeps drivers, remote server URLs, session names and static-driver flags in static HashMaps
 * shared by all threads and keyed by an Integer id. For cucumber frameworks, each registered
 * driver is also stored under the running platform index, and the getCucumber lookups fall back to
 * that index when the id has no entry. Only the driver adds and addToSessionNameMap are
 * synchronized; removes, reads, the URL add and the setters that replace whole maps are not.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.HashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Static registries keyed by an Integer id. For cucumber runs, drivers are also keyed by the
 * running platform index. Adds are synchronized: parallel threads (Cucumber scenarios run by
 * TestNG's data provider) register their drivers at the same moment.
 */
public class BrowserStackDriverMap {
    /**
     * The config is captured once at class initialisation; its framework is checked again on every
     * add.
     */
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    private static HashMap<Integer, RemoteWebDriver> browserStackDriverMap = new HashMap<>();
    private static HashMap<Integer, RemoteWebDriver> browserStackCucumberDriverMap = new HashMap<>();
    private static HashMap<Integer, String> remoteServerURLMap = new HashMap<>();
    private static HashMap<Integer, TestNgCurrentRemoteWebdriver> testNgCurrentRemoteWebdriverHashMap = new HashMap<>();
    private static HashMap<Integer, TestNgCurrentRemoteWebdriver> testNgCucumberCurrentRemoteWebdriverHashMap = new HashMap<>();
    private static HashMap<Integer, String> sessionNameHashMap = new HashMap<>();
    private static HashMap<Integer, String> staticWebDriverMap = new HashMap<>();

    public static HashMap<Integer, TestNgCurrentRemoteWebdriver> getTestNgCurrentRemoteWebdriverHashMap() {
        return testNgCurrentRemoteWebdriverHashMap;
    }

    /**
     * Replaces the whole id map; the platform-index map used as the cucumber fallback is left as
     * it was.
     */
    public static void setTestNgCurrentRemoteWebdriverHashMap(
            HashMap<Integer, TestNgCurrentRemoteWebdriver> testNgCurrentRemoteWebdriverHashMap) {
        BrowserStackDriverMap.testNgCurrentRemoteWebdriverHashMap = testNgCurrentRemoteWebdriverHashMap;
    }

    public static synchronized void addToTestNgCurrentRemoteWebdriverHashMap(Integer id, TestNgCurrentRemoteWebdriver testNgDriver) {
        testNgCurrentRemoteWebdriverHashMap.put(id, testNgDriver);
        // This is a substring match, so any framework name containing "cucumber" also registers
        // the driver under the platform index.
        if (browserStackConfig.getFramework().contains("cucumber")) {
            // One entry per platform index: a later driver on the same index replaces the earlier
            // one.
            testNgCucumberCurrentRemoteWebdriverHashMap.put(UtilityMethods.getRunningPlatformIndex(), testNgDriver);
        }
    }

    /**
     * Only the id entry goes; the platform-index entry stays, so getTestNGCucumberStaticDriver can
     * still return this driver through its fallback.
     */
    public static void removeFromTestNgCurrentRemoteWebdriverHashMap(Integer id) {
        testNgCurrentRemoteWebdriverHashMap.remove(id);
    }

    public static HashMap<Integer, RemoteWebDriver> getBrowserStackDriverMap() {
        return browserStackDriverMap;
    }

    public static void setBrowserStackDriverMap(HashMap<Integer, RemoteWebDriver> browserStackDriverMap) {
        BrowserStackDriverMap.browserStackDriverMap = browserStackDriverMap;
    }

    public static synchronized void addToBrowserStackDriverMap(Integer id, RemoteWebDriver driver) {
        BrowserStackDriverMap.browserStackDriverMap.put(id, driver);
        // Each driver is also handed to the Serenity 4 driver registry.
        ObservabilitySeleniumUtilityMethods.addToSerenity4DriverMap(driver);
        if (browserStackConfig.getFramework().contains("cucumber")) {
            browserStackCucumberDriverMap.put(UtilityMethods.getRunningPlatformIndex(), driver);
        }
    }

    /**
     * Looks up by id first, then by the current platform index, e.g. an unknown id 7 on platform
     * index 2 returns the driver last registered for index 2, or null if there is none.
     */
    public static RemoteWebDriver getCucumberStaticDriver(Integer id) {
        RemoteWebDriver driver = browserStackDriverMap.get(id);
        if (driver == null) {
            driver = browserStackCucumberDriverMap.get(UtilityMethods.getRunningPlatformIndex());
        }
        return driver;
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCucumberStaticDriver(Integer id) {
        TestNgCurrentRemoteWebdriver driver = testNgCurrentRemoteWebdriverHashMap.get(id);
        if (driver == null) {
            driver = testNgCucumberCurrentRemoteWebdriverHashMap.get(UtilityMethods.getRunningPlatformIndex());
        }
        return driver;
    }

    public static void addToRemoteServerURLMap(Integer id, String remoteServerURL) {
        BrowserStackDriverMap.remoteServerURLMap.put(id, remoteServerURL);
    }

    public static void removeFromRemoteServerURLMap(Integer id) {
        BrowserStackDriverMap.remoteServerURLMap.remove(id);
    }

    public static String getRemoteServerURL(Integer id) {
        return BrowserStackDriverMap.remoteServerURLMap.get(id);
    }

    public static void removeFromBrowserStackDriverMap(Integer id) {
        BrowserStackDriverMap.browserStackDriverMap.remove(id);
    }

    public static synchronized void addToSessionNameMap(Integer id, String sessionName) {
        BrowserStackDriverMap.sessionNameHashMap.put(id, sessionName);
    }

    public static void removeFromSessionNameMap(Integer id) {
        BrowserStackDriverMap.sessionNameHashMap.remove(id);
    }

    public static String getSessionName(Integer id) {
        return BrowserStackDriverMap.sessionNameHashMap.get(id);
    }

    /**
     * Ids that were never set default to the string "true", so static drivers count as enabled
     * unless disableStaticWebDriver was called.
     */
    public static String getStaticWebDriver(Integer id) {
        return BrowserStackDriverMap.staticWebDriverMap.get(id) != null ? BrowserStackDriverMap.staticWebDriverMap.get(id)
                : "true";
    }

    public static void enableStaticWebDriver(Integer id) {
        BrowserStackDriverMap.staticWebDriverMap.put(id, "true");
    }

    public static void disableStaticWebDriver(Integer id) {
        BrowserStackDriverMap.staticWebDriverMap.put(id, "false");
    }
}
