/*
 * Forwards scenario start and end events to the accessibility scan start and end hooks, passing
 * the remote WebDriver registered for the calling thread, or null when that thread has none. The
 * driver is looked up on every call by the current thread id, so these methods find it only when
 * called on the thread it was registered under. The configuration is fetched lazily and cached in
 * a static field.
 */
package com.browserstack.gaugeHub;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;

import java.util.HashMap;

public class GaugeEventsHub {
  public static BrowserStackConfig bsConfig;

  public static void scenarioStarted(HashMap<String, Object> eventsData) {
    TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = getCurrentDriver();
    if (testNgCurrentRemoteWebdriver == null) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(null, eventsData);
    } else {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(testNgCurrentRemoteWebdriver.getRemoteWebDriver(), eventsData);
    }
  }

  public static void scenarioFinished(HashMap<String, Object> eventsData, boolean isFailed) {
    TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = getCurrentDriver();
    if (testNgCurrentRemoteWebdriver == null) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(null,  eventsData);
    } else {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(testNgCurrentRemoteWebdriver.getRemoteWebDriver(), eventsData);
    }
  }

  public static TestNgCurrentRemoteWebdriver getCurrentDriver() {
    // The long thread id is narrowed to int before the lookup, so a driver is found only if it was
    // stored under that int key.
    return BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)Thread.currentThread().getId());

  }

  public static BrowserStackConfig getBsConfig() {
    if(bsConfig == null)
    {
      bsConfig = BrowserStackConfig.getInstance();
    }
    return bsConfig;
  }

}
