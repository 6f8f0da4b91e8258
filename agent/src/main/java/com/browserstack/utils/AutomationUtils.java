/*
 * Two small helpers around the current remote WebDriver: seleniumAnnotate forwards an annotation
 * only for Automate sessions that have a driver, and seleniumStatusRestApi marks session status
 * through REST only once the driver is no longer alive.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

public class AutomationUtils {
    public static void seleniumAnnotate(BrowserStackConfig browserStackConfig, String data, String level,
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver) {

        if (browserStackConfig.isAutomateSession() && testNgCurrentRemoteWebdriver.getRemoteWebDriver() != null) {
            SeleniumMethodUtils.annotateTest(data, level, testNgCurrentRemoteWebdriver.getRemoteWebDriver());
        }
    }  

    public static void seleniumStatusRestApi(TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver) {
        if (!SeleniumMethodUtils.isDriverAlive(testNgCurrentRemoteWebdriver.getRemoteWebDriver())) {
            SeleniumMethodUtils.markSessionStatusRestApi(testNgCurrentRemoteWebdriver);
        }
    }   
}
