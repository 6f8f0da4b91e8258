/*
 * Shared names for the runner task and the config file it reads.
 */
package com.browserstack.utils;

public final class Constants {

    public static final String GRADLE_BROWSERSTACK_TASK = "BrowserStackSDKRunner";
    public static final String GRADLE_M_CONFIG_PATH = "gradle-m-config.json";
}
