/*
 * Stand-in for io.percy.selenium.Percy (the maker's class cannot be had here).
 * Only what this repository's callers use. Captures are POSTed as JSON to the Percy CLI stand-in
 * at PERCY_SERVER_ADDRESS (default http://localhost:5338):
 *   snapshot   -> /percy/snapshot            {name, url, domSnapshot, options}
 *   screenshot -> /percy/automateScreenshot  {name, sessionId, capabilities, options}
 * It never calls getScreenshotAs. Its own errors are logged, never thrown.
 */
package io.percy.selenium;

import stubs.PercyCli;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WrapsDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

public class Percy {
    private static final Logger LOGGER = Logger.getLogger(Percy.class.getName());

    private final WebDriver driver;

    public Percy(WebDriver driver) {
        this.driver = driver;
    }

    public void snapshot(String name) {
        snapshot(name, null);
    }

    /**
     * Sends the page URL and document.documentElement.outerHTML, read with executeScript.
     */
    public void snapshot(String name, Map<String, Object> options) {
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            body.put("url", driver.getCurrentUrl());
            body.put("domSnapshot", ((JavascriptExecutor) driver).executeScript("return document.documentElement.outerHTML;"));
            body.put("options", options != null ? options : Collections.emptyMap());
            PercyCli.capture("/percy/snapshot", body);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[percy] Could not take DOM snapshot '" + name + "'", e);
        }
    }

    public void screenshot(String name) {
        screenshot(name, null);
    }

    /**
     * Sends the session id and capabilities; the capture itself is left to the CLI.
     */
    public void screenshot(String name, Map<String, Object> options) {
        try {
            WebDriver remote = unwrap(driver);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            SessionId sessionId = remote instanceof RemoteWebDriver ? ((RemoteWebDriver) remote).getSessionId() : null;
            body.put("sessionId", sessionId != null ? sessionId.toString() : null);
            Capabilities capabilities = remote instanceof HasCapabilities ? ((HasCapabilities) remote).getCapabilities() : null;
            body.put("capabilities", capabilities != null ? capabilities.asMap() : Collections.emptyMap());
            body.put("options", options != null ? options : Collections.emptyMap());
            PercyCli.capture("/percy/automateScreenshot", body);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[percy] Could not take screenshot '" + name + "'", e);
        }
    }

    private static WebDriver unwrap(WebDriver webDriver) {
        WebDriver current = webDriver;
        while (current instanceof WrapsDriver && !(current instanceof RemoteWebDriver)) {
            WebDriver inner = ((WrapsDriver) current).getWrappedDriver();
            if (inner == null || inner == current) {
                break;
            }
            current = inner;
        }
        return current;
    }
}
