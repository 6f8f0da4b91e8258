package com.browserstack.utils;

import org.testng.ITestResult;

/**
 * Per-thread Cucumber state shared between the Cucumber event listener, the TestNG helpers and
 * the accessibility scan.
 */
public class CurrentCucumberDataMap {
    /**
     * The scenario running on this thread; set when a test case starts, removed when it finishes.
     */
    public static final ThreadLocal<CucumberContainer> currentCucumberTestData = new ThreadLocal<CucumberContainer>();

    /**
     * A TestNG result whose TestRunStarted event waits for the Cucumber test case to start.
     */
    public static final ThreadLocal<ITestResult> cucumberBeforeTests = new ThreadLocal<ITestResult>();

    /**
     * The TestNG result seen at accessibility scan start, kept for the scan end.
     */
    public static final ThreadLocal<ITestResult> a11yCucumberBeforeTests = new ThreadLocal<ITestResult>();
}
