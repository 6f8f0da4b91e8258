/*
 * Tests for the rules that gate accessibility scanning. One group covers which drivers qualify, by
 * platform, browser, version, device and Chrome headless arguments. Another covers which scenarios
 * are scanned, by include and exclude tags. The last covers which commands are wrapped and when a
 * scan runs for the current thread's driver. All tests share the BrowserStackConfig singleton and
 * the thread's Context, so reset restores both after each test. FakeDriver supplies the
 * capabilities and records scan scripts in place of a live session.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Context;
import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/** The rules accessibility scanning rests on: which drivers, which tests, which commands. */
class AccessibilityRulesTest {
    /**
     * This is the process-wide singleton, so anything set here outlives the test unless reset
     * clears it.
     */
    private final BrowserStackConfig config = BrowserStackConfig.getInstance();

    /** A driver with no session that answers with the given capabilities and records async scripts. */
    static class FakeDriver extends RemoteWebDriver {
        final Capabilities caps;
        /**
         * Each executeAsyncScript call stores only its argument array and returns null; the script
         * text is dropped.
         */
        final List<Object[]> scripts = new ArrayList<>();
        FakeDriver(Capabilities caps) { this.caps = caps; }
        @Override public Capabilities getCapabilities() { return caps; }
        @Override public Object executeAsyncScript(String script, Object... args) { scripts.add(args); return null; }
    }

    /**
     * deviceName is set only when given, so a desktop driver's capabilities lack the key
     * altogether.
     */
    static FakeDriver driver(String platform, String browser, String version, String deviceName) {
        MutableCapabilities caps = new MutableCapabilities();
        caps.setCapability("platformName", platform);
        caps.setCapability("browserName", browser);
        caps.setCapability("browserVersion", version);
        if (deviceName != null) caps.setCapability("deviceName", deviceName);
        return new FakeDriver(caps);
    }

    @AfterEach
    void reset() {
        // Clears the Chrome args, accessibility flag and tags, and the thread's Context, each of
        // which a test below changes.
        config.setChromeOptionsArgs(new ArrayList<>());
        config.setAccessibility(false);
        config.setAccessibilityTags(new HashMap<>());
        Context.resetContext();
    }

    @Test
    void onlyDesktopChromeAbove94OutsideLegacyHeadless() {
        // Version "120.0.6099.71" is accepted, which shows a full dotted version with four parts
        // qualifies.
        assertTrue(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("WINDOWS", "chrome", "120.0.6099.71", null), false));
        assertTrue(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("mac", "chrome", "95", null), false));
        // "95" passes and "94.0" fails, so the version must be above 94.
        assertFalse(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("WINDOWS", "chrome", "94.0", null), false));
        assertFalse(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("WINDOWS", "firefox", "120.0", null), false));
        // Firefox, Linux, and any capabilities carrying deviceName are each rejected even with a
        // new Chrome.
        assertFalse(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("LINUX", "chrome", "120.0", null), false));
        assertFalse(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("mac", "chrome", "120.0", "iPhone 14"), false));

        // A plain "--headless" anywhere in the args rejects the driver, while "--headless=new" is
        // accepted.
        config.setChromeOptionsArgs(Arrays.asList("--window-size=800,600", "--headless"));
        assertFalse(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("WINDOWS", "chrome", "120.0", null), false));
        config.setChromeOptionsArgs(Collections.singletonList("--headless=new"));
        assertTrue(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("WINDOWS", "chrome", "120.0", null), false));
        // Chrome options given without "args"
        config.setChromeOptionsArgs(null);
        // A null args list is treated as having no headless flag.
        assertTrue(AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver("WINDOWS", "chrome", "120.0", null), false));
    }

    @Test
    void includeAndExcludeTagsPickTheScenariosToScan() {
        config.setAccessibility(true);
        HashMap<String, Object> scenario = new HashMap<>();
        // The include tag "web" is matched against specTagsList, and the exclude tag "smoke"
        // against scenarioTagsList.
        scenario.put("specTagsList", Collections.singletonList("web"));
        scenario.put("scenarioTagsList", Collections.singletonList("smoke"));
        assertTrue(AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, scenario), "no tags configured: every scenario");

        HashMap<String, Object> tags = new HashMap<>();
        // tags is changed after it is set, and the asserts expect the config to see those later
        // changes.
        tags.put("includeTagsInTestingScope", new ArrayList<>(Collections.singletonList("web")));
        config.setAccessibilityTags(tags);
        assertTrue(AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, scenario), "a spec tag is included");
        tags.put("includeTagsInTestingScope", new ArrayList<>(Collections.singletonList("a11y")));
        assertFalse(AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, scenario), "no included tag");
        tags.put("includeTagsInTestingScope", new ArrayList<>(Arrays.asList("web", "a11y")));
        tags.put("excludeTagsInTestingScope", new ArrayList<>(Collections.singletonList("smoke")));
        // "web" is included but "smoke" is excluded, and the scenario is not scanned.
        assertFalse(AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, scenario), "an excluded tag wins");

        config.setAccessibility(false);
        config.setAccessibilityTags(new HashMap<>());
        // With accessibility off the answer is false, even with no tags configured.
        assertFalse(AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, scenario), "accessibility off");
    }

    @Test
    void onlyListedCommandsScanAndOnlyWhileTheThreadSaysSo() {
        Scripts scripts = Scripts.getInstance();
        JSONArray commands = new JSONArray();
        JSONObject get = new JSONObject();
        get.put("name", "get");
        commands.add(get);
        // The wrap list holds JSON objects keyed by "name"; only "get" is listed here.
        scripts.setCommandsToWrap(commands);
        scripts.setPerformScan("scan();");
        // "GET" matches "get", so case is ignored, while "getTitle" does not match, so a prefix is
        // not enough.
        assertTrue(scripts.shouldWrapCommand("GET"));
        assertFalse(scripts.shouldWrapCommand("getTitle"));

        FakeDriver driver = driver("WINDOWS", "chrome", "120.0", null);
        // performScan looks up the driver registered for the current thread id.
        BrowserStackDriverMap.getBrowserStackDriverMap().put(UtilityMethods.getCurrentThreadId(), driver);
        try {
            AccessibilityUtils.performScan("get");
            // The thread's Context starts with scanning off, so no script runs for "get".
            assertEquals(0, driver.scripts.size(), "the thread's context does not say to scan");
            Context.getContext().setShouldScan(true);
            AccessibilityUtils.performScan("getTitle");
            AccessibilityUtils.performScan("get");
            // "getTitle" is not wrapped, so only the "get" call adds a script.
            assertEquals(1, driver.scripts.size());
            // The first script argument is a JSON object whose "method" is the command name.
            assertEquals("get", ((JSONObject) driver.scripts.get(0)[0]).get("method"));
        } finally {
            // Removed in finally so later tests on this thread do not find this driver.
            BrowserStackDriverMap.removeFromBrowserStackDriverMap(UtilityMethods.getCurrentThreadId());
        }
    }
}
