/*
 * Adds BrowserStack SDK markers to Selenium capabilities, but only when the command executor's hub
 * URL is recognised as a BrowserStack hub. The marker key names come from the JSON wire key map in
 * BrowserStackConfig. Their values come from the shared config singleton.
 */
package com.browserstack.selenium;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;

public class SeleniumDesiredCapsUtilities {
  private static final Logger LOGGER =
      BrowserstackLoggerFactory.getLogger(SeleniumDesiredCapsUtilities.class);

  /**
   * Singleton config that supplies the SDK identifier and the automation flag value written into
   * the capabilities.
   */
  private static final BrowserStackConfig CONFIG = BrowserStackConfig.getInstance();

  /**
   * This adds the "browserstackSDK" & "browserstackAutomation" capabilities when the executor
   * points to a BrowserStack hub
   * @return capabilities: Desired Capabilities object with the browserstack capabilities added or
   *     same object
   */
  public static Capabilities addBStackSDK(
      final CommandExecutor commandExecutor, final Capabilities capabilities) {
    LOGGER.debug("addBStackSDK: Adding browserstackSDK cap using desired caps");

    boolean isBStackHub;

    // Any failure while resolving the hub URL is logged and treated like a non-BrowserStack hub,
    // so session creation is never blocked by this check.
    try {
      isBStackHub = SeleniumMethodUtils.isBStackHubURL(commandExecutor);
      if (!isBStackHub) {
        return capabilities;
      }
    } catch (Exception ex) {
      LOGGER.debug(
          "addBStackSDK: Not able to determine Selenium Hub URL due to exception: "
              + UtilityMethods.getStackTraceAsString(ex));

      return capabilities;
    }

    // A new DesiredCapabilities is built from the input, so only the BrowserStack case returns a
    // different object than the caller passed.
    DesiredCapabilities extCapabilities = new DesiredCapabilities(capabilities);

    // Keys are looked up by logical name, so the top-level capability names actually sent are
    // whatever this map holds.
    HashMap<String, String> jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
    extCapabilities.setCapability(jsonWireHashMap.get("browserstackSDK"), CONFIG.getBrowserstackSDK());
    extCapabilities.setCapability(
        jsonWireHashMap.get("browserstackAutomation"), CONFIG.isBStackAutomationEnabled());

    return extCapabilities;
  }
}
