package com.browserstack.testHub;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import org.json.simple.JSONObject;

/**
 * Utils to get the data to send to TestHub for intializing the build
 *
 */
public class TestHubUtils {

  /**
   * Returns the map of BrowserStack products which will be imploemneted for the session
   * @param bStackConfig BrowserStack SDK config instance. This is used to get the testops_session
   *                     info and if the percy session is true
   *
   * @return {@code JSONObject}
   */
  public static JSONObject getProductMap(BrowserStackConfig bStackConfig) {
    JSONObject productMap = new JSONObject();
    boolean automate = false;
    boolean appAutomate = false;
    // Automate and app automate are only set when patching. An "app" key in the app options
    // selects app_automate, otherwise automate, so at most one is true.
    if(bStackConfig.shouldPatch()) {
      if(bStackConfig.getAppOptions() != null && bStackConfig.getAppOptions().containsKey("app")) {
        appAutomate = true;
      } else {
        automate = true;
      }
    }

    productMap.put("observability", bStackConfig.isTestOpsSession());

    productMap.put("accessibility", AccessibilityUtilityMethods.isAccessibilityAutomationSession(bStackConfig));

    productMap.put("automate", automate);
    productMap.put("app_automate", appAutomate);
    // getPercy can be null, so it goes through castNullToBoolean before being stored.
    productMap.put("percy", UtilityMethods.castNullToBoolean(bStackConfig.getPercy()));

    return productMap;
  }
}
