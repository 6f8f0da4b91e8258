/*
 * Takes an app screenshot of the driver's current Appium session through AppPercySDK. Any failure,
 * including a failed cast to AppiumDriver, is logged with its stack trace at debug level instead
 * of being rethrown.
 */
package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.AppPercySDK;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import io.appium.java_client.AppiumDriver;

public class PercyAppiumUtils {
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercyAppiumUtils.class);

  public static void screenshot(TestNgCurrentRemoteWebdriver driver, String name) {
    try {
      AppPercySDK.screenshot((AppiumDriver)driver.getRemoteWebDriver(), name);
    } catch (Throwable e) {
      LOGGER.debug(String.format("Error in taking Percy App Screenshot : %s", UtilityMethods.getStackTraceAsString(e)));
    }
  }
}
