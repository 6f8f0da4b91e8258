/*
 * Stand-in for io.percy.appium.lib.ScreenshotOptions (the maker's class cannot be had here).
 * Only what this repository's callers use: the class and its public no-arg constructor.
 */
package io.percy.appium.lib;

public class ScreenshotOptions {
    public ScreenshotOptions() {
    }
}
