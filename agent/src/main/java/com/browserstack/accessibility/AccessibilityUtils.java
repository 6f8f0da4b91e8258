/*
 * Runs page-side scripts through the driver's JavaScript executor to scan the current page and
 * read back the scan's results or a summary. getResults and getResultsSummary first check that the
 * session, the driver and the thread's Context all allow scanning, then run a scan, and only then
 * run the retrieval script, so the results reflect the page as it is now. Script sources come from
 * the Scripts singleton, and a null script makes the step return empty. performScan uses the
 * thread's Context flag to make a call on the same thread return at once while a scan is already
 * running.
 */
package com.browserstack.accessibility;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

public class AccessibilityUtils {
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    private static Scripts scripts = Scripts.getInstance();
    private static final Logger STDOUT_LOGGER;
    private static final Logger LOGGER;

    static {
        STDOUT_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
        LOGGER = BrowserstackLoggerFactory.getLogger(AccessibilityUtils.class);
    }

    /**
     * Returns an empty list, not null, on each failure path: wrong session, incompatible driver,
     * scanning off for this thread, missing script, or a WebDriverException from the script run.
     * The guard casts to RemoteWebDriver, so a driver of another type throws ClassCastException
     * before any check.
     */
    public static ArrayList<Map<String, Object>> getResults(WebDriver driver) {
        if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)
                || !AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver, false)
                || !Context.getContext().shouldScan()) {
            AccessibilityUtils.STDOUT_LOGGER
                    .warn("Not an Accessibility Automation session, cannot retrieve Accessibility results.");
            return new ArrayList<>();
        }
        if (scripts.getGetResults() == null) {
            AccessibilityUtils.LOGGER.debug("Skipping get results, script is missing");
            return new ArrayList<>();
        }
        try {
            AccessibilityUtils.LOGGER.debug("Performing scan before getting results");
            // The scan runs first so the results script reads findings for the current page state;
            // performScan catches its own errors, so a failed scan still lets retrieval go ahead.
            performScan(driver);
            return (ArrayList<Map<String, Object>>) ((JavascriptExecutor) driver)
                    .executeAsyncScript(scripts.getGetResults(), new Object[0]);
        } catch (WebDriverException e) {
            AccessibilityUtils.STDOUT_LOGGER.error("No accessibility results was found.");
            return new ArrayList<>();
        }
    }

    /**
     * Same guards and order as getResults, but runs the summary script and returns an empty map on
     * each failure path.
     */
    public static Map<String, Object> getResultsSummary(WebDriver driver) {
        if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)
                || !AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver, false)
                || !Context.getContext().shouldScan()) {
            AccessibilityUtils.STDOUT_LOGGER
                    .warn("Not an Accessibility Automation session, cannot retrieve Accessibility results summary.");
            return new HashMap<>();
        }
        if (scripts.getGetResultsSummary() == null) {
            AccessibilityUtils.LOGGER.debug("Skipping get results summary, script is missing");
            return new HashMap<>();
        }
        try {
            AccessibilityUtils.LOGGER.debug("Performing scan before getting results summary");
            performScan(driver);
            return (Map<String, Object>) ((JavascriptExecutor) driver)
                    .executeAsyncScript(scripts.getGetResultsSummary(), new Object[0]);
        } catch (WebDriverException e) {
            AccessibilityUtils.STDOUT_LOGGER.error("No accessibility summary was found.");
            return new HashMap<>();
        }
    }

    /**
     * Scans only when the command name is listed in Scripts' commands, matched case-insensitively;
     * any other name returns without touching the driver or the Context.
     */
    public static void performScan(String name) {
        if (!scripts.shouldWrapCommand(name)) {
            return;
        }
        // The driver is looked up by the current thread's id, so a scan always targets the driver
        // registered for the calling thread.
        RemoteWebDriver driver = BrowserStackDriverMap.getBrowserStackDriverMap()
                .get(UtilityMethods.getCurrentThreadId());

        // if no driver, check for cucumber session
        if (driver == null) {
            driver = BrowserStackDriverMap.getCucumberStaticDriver(UtilityMethods.getCurrentThreadId());
        }

        // The driver may still be null here; that only matters once the scan reaches its script
        // call, where the NullPointerException is caught and logged.
        performScan(driver, name);
    }

    public static void performScan(WebDriver driver, String name) {
        Context currentContext = Context.getContext();

        // Returns early when scanning is off for this thread or a scan is already running on it,
        // which blocks a nested scan on the same thread.
        if (currentContext.isA11yScanStarted() || (!currentContext.shouldScan())) {
            return;
        }

        AccessibilityUtils.LOGGER.trace("Performing scan for " + name + " shouldScan: " + currentContext.shouldScan());

        if (scripts.getPerformScan() == null) {
            AccessibilityUtils.LOGGER.debug("Skipping perform scan, script is missing");
            return;
        }

        try {
            // The flag is set before the script runs so that any performScan reached on this
            // thread while it runs returns at once.
            currentContext.setA11yScanStarted(true);
            // With a name, the script gets one argument, a JSON object such as {"method":
            // "findElement"}; without a name, it runs with no arguments.
            if (name != null) {
                final JSONObject dataForExtension = new JSONObject();
                dataForExtension.put("method", name);

                ((JavascriptExecutor) driver)
                        .executeAsyncScript(scripts.getPerformScan(), new Object[] { dataForExtension });
            } else {
                ((JavascriptExecutor) driver)
                        .executeAsyncScript(scripts.getPerformScan(), new Object[0]);
            }
        } catch (Exception ex) {
            // Errors are only logged at debug level, so a failed scan never propagates to the
            // caller.
            AccessibilityUtils.LOGGER.debug("Error in performing scan - accessibility - " + ex);
        }
        // Sits after the try/catch, so the flag is cleared whether the script succeeds or throws.
        Context.getContext().setA11yScanStarted(false);
    }

    /**
     * Scans with no method name; getResults and getResultsSummary use this before fetching.
     */
    public static void performScan(WebDriver driver) {
        performScan(driver, null);
    }
}
