package com.browserstack;

import io.appium.java_client.AppiumDriver;
import io.percy.appium.AppPercy;
import io.percy.appium.lib.ScreenshotOptions;

public class AppPercySDK {

    private static final ThreadLocal<AppPercy> appPercyDriver = new ThreadLocal<>();

    /**
     * A new AppPercy is built on every screenshot call and kept per thread, so it always refers to
     * the driver this thread passed in most recently.
     */
    private static void setAppPercy(AppiumDriver driver) {
        appPercyDriver.set(new AppPercy(driver));
    }

    public static void screenshot(final AppiumDriver driver, String name) {
        setAppPercy(driver);
        appPercyDriver.get().screenshot(name);
    }

    public static void screenshot(final AppiumDriver driver, String name, ScreenshotOptions options) {
        setAppPercy(driver);
        appPercyDriver.get().screenshot(name, options);
    }

    public static void screenshot(final AppiumDriver driver, String name, Boolean fullScreen, ScreenshotOptions options) {
        setAppPercy(driver);
        appPercyDriver.get().screenshot(name, fullScreen, options);
    }
}
