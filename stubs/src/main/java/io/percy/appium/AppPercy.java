/*
 * Stand-in for io.percy.appium.AppPercy (the maker's class cannot be had here).
 * Only what this repository's callers use. A screenshot is POSTed as JSON to the Percy CLI
 * stand-in at PERCY_SERVER_ADDRESS (default http://localhost:5338):
 *   screenshot -> /percy/appScreenshot  {name, sessionId, fullScreen, capabilities}
 * It never calls getScreenshotAs. Its own errors are logged, never thrown.
 */
package io.percy.appium;

import io.appium.java_client.AppiumDriver;
import io.percy.appium.lib.ScreenshotOptions;

import stubs.PercyCli;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.SessionId;

public class AppPercy {
    private static final Logger LOGGER = Logger.getLogger(AppPercy.class.getName());

    private final AppiumDriver driver;

    public AppPercy(AppiumDriver driver) {
        this.driver = driver;
    }

    public void screenshot(String name) {
        screenshot(name, null, null);
    }

    public void screenshot(String name, ScreenshotOptions options) {
        screenshot(name, null, options);
    }

    /**
     * A null fullScreen counts as false. The options carry nothing that is sent.
     */
    public void screenshot(String name, Boolean fullScreen, ScreenshotOptions options) {
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            SessionId sessionId = driver.getSessionId();
            body.put("sessionId", sessionId != null ? sessionId.toString() : null);
            body.put("fullScreen", Boolean.TRUE.equals(fullScreen));
            Capabilities capabilities = driver.getCapabilities();
            body.put("capabilities", capabilities != null ? capabilities.asMap() : Collections.emptyMap());
            PercyCli.capture("/percy/appScreenshot", body);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[percy] Could not take app screenshot '" + name + "'", e);
        }
    }
}
