/*
 * Takes a screenshot of the driver's current web session through PercySDK under the given name.
 * Any Throwable is logged with its stack trace at debug level, so a capture failure never reaches
 * the test.
 */
package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.PercySDK;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

public class PercySeleniumUtils {
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercySeleniumUtils.class);

  public static void screenshot(TestNgCurrentRemoteWebdriver driver, String name) {
    try {
      PercySDK.screenshot(driver.getRemoteWebDriver(), name);
    } catch (Throwable e) {
      LOGGER.debug(String.format("Error in taking Percy Screenshot - %s", UtilityMethods.getStackTraceAsString(e)));
    }
  }
}
