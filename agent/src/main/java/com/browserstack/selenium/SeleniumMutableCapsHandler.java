/*
 * Injects the BrowserStack SDK and automation markers into capabilities or an options map, but
 * only for BrowserStack hub addresses. The capabilities overload first checks the hub. It then
 * picks W3C or JSON wire placement from the Selenium version in config and from the caps
 * themselves. Finally it writes the markers either inside "bstack:options" or as mapped top-level
 * keys. The map overload and the capabilities overload share putSdkCaps, so the nested key names
 * and values stay identical.
 */
package com.browserstack.selenium;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.CommandExecutor;

public class SeleniumMutableCapsHandler {
  private static final BrowserStackConfig CONFIG = BrowserStackConfig.getInstance();

  private static final Logger LOGGER =
      BrowserstackLoggerFactory.getLogger(SeleniumMutableCapsHandler.class);

  /**
   * This adds the "browserstackSDK" & "browserstackAutomation" capabilities when the executor
   * points to a BrowserStack hub
   * @return capabilities: Mutable Capabilities object with the browserstack capabilities added or
   *     same object
   */
  public static Capabilities addBStackSDK(
      final CommandExecutor commandExecutor, final Capabilities capabilities) {
    LOGGER.debug("addBStackSDK: Adding browserstackSDK cap using Mutable caps");
    final String seleniumVersion = CONFIG.getSeleniumVersion();
    boolean runW3Cmode = true;

    boolean isBStackHub;

    // A lookup failure or a non-BrowserStack hub returns the caller's object untouched, before any
    // version or mode logic runs.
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

    // Versions that isComparableVersionSmall ranks below 3.4.0 force JSON wire. Those that
    // isComparableVersionLarge ranks above 4.9.0 force W3C. Only the range in between inspects the
    // caps.
    if (UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.4.0")) {
      runW3Cmode = false;
    } else if (UtilityMethods.isComparableVersionLarge(seleniumVersion, "4.9.0")) {
      runW3Cmode = true;
    } else {
      Map<String, Object> bstackOptions =
          (Map<String, Object>) capabilities.getCapability("bstack:options");
      Object w3CbstackKebabCap = capabilities.getCapability("browserstack.use_w3c");
      Object w3CbstackCamelCap = capabilities.getCapability("browserstack.useW3C");
      // For example, caps with only "browserstack.useW3C"=false and no "bstack:options" fail the
      // combined isTrue check and fall back to JSON wire. A present "bstack:options" map wins
      // regardless of the legacy flags.
      if (bstackOptions != null) {
        runW3Cmode = true;
      } else if (UtilityMethods.isTrue(w3CbstackCamelCap, true) && UtilityMethods.isTrue(w3CbstackKebabCap, true)) {
        runW3Cmode = true;
      } else {
        runW3Cmode = false;
      }
    }

    MutableCapabilities extCapabilities = new MutableCapabilities(capabilities);
    String browserstackSDK = CONFIG.getBrowserstackSDK();

    if (runW3Cmode) {
      LOGGER.debug("addBStackSDK: Adding browserstackSDK cap in W3c mode");

      Map<String, Object> bstackOptions =
          (Map<String, Object>) extCapabilities.getCapability("bstack:options");
      // An existing options map is filled in place. Otherwise a fresh map is created and attached,
      // so the markers always end up under "bstack:options" in W3C mode.
      if (bstackOptions != null) {
        putSdkCaps(bstackOptions);
      } else {
        bstackOptions = new HashMap<String, Object>();
        putSdkCaps(bstackOptions);
        extCapabilities.setCapability("bstack:options", bstackOptions);

      }

    } else {
      LOGGER.debug("addBStackSDK: Adding browserstackSDK cap in JSONWP mode");

      // JSON wire mode cannot use the nested options map, so the markers go to top-level keys
      // resolved through the config's key map.
      HashMap<String, String> jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
      extCapabilities.setCapability(jsonWireHashMap.get("browserstackSDK"), browserstackSDK);
      extCapabilities.setCapability(
          jsonWireHashMap.get("browserstackAutomation"), CONFIG.isBStackAutomationEnabled());
    }
    return extCapabilities;
  }

  /**
   * Mutates the caller's map directly and returns nothing. Unlike the capabilities overload, it
   * has no try/catch around the hub check.
   */
  public static void addBStackSDK(final Map<String, Object> optionsMap, final URI remoteAddress) {
    final boolean isBStackUrl = SeleniumMethodUtils.isBStackHubURL(remoteAddress);
    if (isBStackUrl) {
      putSdkCaps(optionsMap);
    }
  }

  /**
   * Writes fixed plain key names, overwriting any existing values under those keys in the given
   * map.
   */
  private static void putSdkCaps(final Map<String, Object> optionsMap) {
    optionsMap.put("browserstackSDK", CONFIG.getBrowserstackSDK());
    optionsMap.put("browserstackAutomation", CONFIG.isBStackAutomationEnabled());
  }
}
