/*
 * Looks up the capabilities map of the platform this process runs on, using the shared
 * BrowserStack configuration and the running platform index.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;

public class BrowserStackSdk {

  private static final Logger LOGGER =
      BrowserstackLoggerFactory.getLogger(BrowserStackSdk.class);

  public static HashMap<String, Object> getCurrentPlatform() {
    HashMap<String, Object> platforms = new HashMap<String, Object>();
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    // Non-Automate sessions get an empty map, not null.
    if (!browserStackConfig.isAutomateSession()) {
      return platforms;
    }
    try {
      Integer platformIndex = UtilityMethods.getRunningPlatformIndex();
      Platform platform = browserStackConfig.getPlatforms().get(platformIndex);
      return platform.getPlatformCaps();
    } catch (Throwable e) {
      LOGGER.error(String.format("Exception in getting current platform data - %s", e));
    }
    return platforms;
  }
}
