package com.browserstack;

import io.appium.java_client.AppiumDriver;
import io.percy.appium.AppPercy;
import io.percy.appium.lib.ScreenshotOptions;

public class AppPercySDK {

    private static AppPercy appPercyDriver = null;

    /**
     * A new AppPercy is built on every screenshot call, so the static field always refers to the
     * driver passed in most recently.
     */
    private static void setAppPercy(AppiumDriver driver) {
        appPercyDriver = new AppPercy(driver);
    }

    public static void screenshot(final AppiumDriver driver, String name) {
        setAppPercy(driver);
        appPercyDriver.screenshot(name);
    }

    public static void screenshot(final AppiumDriver driver, String name, ScreenshotOptions options) {
        setAppPercy(driver);
        appPercyDriver.screenshot(name, options);
    }

    public static void screenshot(final AppiumDriver driver, String name, Boolean fullScreen, ScreenshotOptions options) {
        setAppPercy(driver);
        appPercyDriver.screenshot(name, fullScreen, options);
    }
}
