/*
 * Sends Percy snapshot and screenshot calls through a per-thread Percy wrapper and, on Automate
 * sessions, limits snapshots to one chosen platform. A static block picks that platform once at
 * class load, ranking browsers chrome, firefox, edge, safari; snapshot then compares the current
 * platform index with that pick. Screenshots are never filtered.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.utils.UtilityMethods;

import io.percy.selenium.Percy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;

public class PercySDK {

    /**
     * One wrapper per thread, replaced on every call, so parallel threads with different drivers
     * never share one.
     */
    private static final ThreadLocal<Percy> percyDriver = new ThreadLocal<>();
    /**
     * Stays null unless the static block runs; then, on an Automate session, only calls with an
     * unknown platform index take snapshots.
     */
    private static String snapshotPlatformIndex = null;
    private static ArrayList<Platform> platforms;
    private static BrowserStackConfig config = BrowserStackConfig.getInstance();

    static {
        // Runs only for Automate web sessions, meaning no app options and at least one platform.
        if (config.isAutomateSession()
                && config.getAppOptions() == null
                && config.getPlatforms() != null && !config.getPlatforms().isEmpty()) {
            platforms = config.getPlatforms();
            List<String> browserPriority = Arrays.asList("chrome", "firefox", "edge", "safari");
            int bestPlatformIndex = 0;
            // Platform 0 is the starting pick even if it has a device. Example: [safari, chrome,
            // chrome on a device] ranks 3, 0, 0, so index 1 wins and the device entry cannot
            // replace it.
            int bestPlatformPriority = browserPriority(browserPriority, platforms.get(bestPlatformIndex));
            for (int i = 1; i < platforms.size(); ++i) {
                Platform platform = platforms.get(i);
                int currentPlatformPriority = browserPriority(browserPriority, platform);
                // Strict less-than keeps the first of several platforms with equal priority.
                if (currentPlatformPriority < bestPlatformPriority) {
                    if (platform.getDevice() == null) {
                        bestPlatformIndex = i;
                        bestPlatformPriority = currentPlatformPriority;
                    }
                }
            }
            // Kept as a string so it compares directly with UtilityMethods.getPlatformIndex().
            snapshotPlatformIndex = String.valueOf(bestPlatformIndex);
        }
    }

    // A missing or unlisted browser ranks after the listed ones.
    private static int browserPriority(List<String> browserPriority, Platform platform) {
        // String.valueOf turns a null browser into "null", which is not in the list.
        int priority = browserPriority.indexOf(String.valueOf(platform.getBrowser()).toLowerCase());
        return priority < 0 ? browserPriority.size() : priority;
    }

    private static void setPercy(WebDriver driver) {
        percyDriver.set(new Percy(driver));
    }

    public static void snapshot(WebDriver driver,
                                String name) {
        snapshot(driver, name, null);
    }

    @com.browserstack.monitoring.Measured(value = "percy:snapshot")
    public static void snapshot(WebDriver driver, String name, Map<String, Object> options) {
        // Each call builds a new wrapper bound to the given driver, kept for this thread alone.
        setPercy(driver);

        // Outside Automate sessions every snapshot runs.
        if (config.isAutomateSession()) {
            String platformIndex = UtilityMethods.getPlatformIndex();
            // Snapshots run when no platform index is known (null, empty or the text "null") or on
            // the chosen platform. All other platforms skip silently.
            if (UtilityMethods.isNullOrEmpty(platformIndex) || platformIndex.equals("null")
                    || (platformIndex != null && platformIndex.equals(PercySDK.snapshotPlatformIndex))) {
                if (options == null) {
                    percyDriver.get().snapshot(name);
                } else {
                    percyDriver.get().snapshot(name, options);
                }
            }
        } else {
            if (options == null) {
                percyDriver.get().snapshot(name);
            } else {
                percyDriver.get().snapshot(name, options);
            }
        }
    }

    /**
     * Unlike snapshot, this runs on every platform with no index check.
     */
    @com.browserstack.monitoring.Measured(value = "percy:screenshot")
    public static void screenshot(WebDriver driver, String name) {
        setPercy(driver);
        percyDriver.get().screenshot(name);
    }

    public static void screenshot(WebDriver driver,
                                  String name, Map<String, Object> options) {
        setPercy(driver);
        percyDriver.get().screenshot(name, options);
    }
}
