/*
 * Decides whether a Selenium remote session can be scanned for accessibility, and drives the start
 * and end of a scan for each test in three flows: TestNG results, Cucumber containers, and an
 * event-map flow keyed by scenario name. Start methods reset the shared Context and call
 * startScanning, which combines driver compatibility with the per-test save decision. They record
 * the outcome in the "accessibilityScanStarted" result attribute, on the Cucumber container, or in
 * accessibilityScannedTestMap under the current thread id. End methods read that state back,
 * recheck the driver, and pass name, file path and scope to finishScanning, which runs a final
 * scan and sends the save-results script with the platform details from fetchPlatformDetails. A
 * start call must come before its matching end call, and in the event-map flow both must run on
 * the same thread.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Context;
import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestResult;

/**
 * Holds only static methods and static state, shared by every caller in the JVM.
 */
public class AccessibilitySeleniumUtilityMethods {

  private static final Logger LOGGER =
      BrowserstackLoggerFactory.getLogger(AccessibilitySeleniumUtilityMethods.class);

  /**
   * Named logger for the messages the user sees, such as compatibility warnings and scan start or
   * end notices; LOGGER gets debug lines and internal errors.
   */
  private static final Logger STDOUT_LOGGER =
      BrowserstackLoggerFactory.getLogger("stdoutPrinter");

  private static String fileSeparator = File.separator;
  /**
   * Maps a thread id to scenario name -> "started" for the event-map flow.
   * persistGaugeScanningInfo writes it and the event-map onAccessibilityScanEnd reads it.
   */
  private static ConcurrentHashMap<Long, HashMap<String, String>>
      accessibilityScannedTestMap = new ConcurrentHashMap<>();

  /**
   * Delegates with warnings on. The start paths and the TestNG end path use this form, while the
   * event-map end path passes false to stay quiet.
   */
  public static Boolean isDriverCompatibleForAccessibility(
      RemoteWebDriver remoteWebDriver) {
    return isDriverCompatibleForAccessibility(remoteWebDriver, true);
  }

  /**
   * Runs its checks in order: legacy headless args, desktop platform, browser name, then major
   * version. The first check that fails logs its warning when logWarnings is set and returns
   * false. Any exception, such as a missing or non-numeric browser_version, also gives false and
   * logs nothing.
   */
  public static Boolean isDriverCompatibleForAccessibility(
      RemoteWebDriver remoteWebDriver, Boolean logWarnings) {
    try {
      // Compared against platformName.toUpperCase(), so "Windows" matches. fetchPlatformDetails
      // has already mapped Mac names to "OS X".
      List<String> desktopList = Arrays.asList("OS X", "WINDOWS");
      List<String> browserList = Arrays.asList("chrome");

      JSONObject platformDetails = fetchPlatformDetails(remoteWebDriver);
      // String.valueOf turns a missing key into the text "null", which then fails the desktop
      // check instead of throwing.
      String platformName = String.valueOf(platformDetails.get("os_name"));

      // Checked before the platform, so legacy headless runs ("--headless" or "headless", not
      // "--headless=new") are rejected with their own warning. Chrome options without args pass.
      List<String> chromeOptionsArgs = BrowserStackConfig.getInstance().getChromeOptionsArgs();
      if (chromeOptionsArgs != null
          && (chromeOptionsArgs.contains("--headless") || chromeOptionsArgs.contains("headless"))) {
        if (logWarnings) {
          STDOUT_LOGGER.warn(
              "Accessibility Automation will not run on legacy headless mode. Switch to"
                  + " new headless mode or avoid using headless mode"
          );
        }
        return false;
      }

      // Only desktop platforms without a deviceName capability are supported
      if (!desktopList.contains(platformName.toUpperCase())
          || !String.valueOf(remoteWebDriver.getCapabilities().getCapability("deviceName"))
              .equals("null")) {
        if (logWarnings) {
          STDOUT_LOGGER.warn("Accessibility Automation will run only on Desktop browsers.");
        }
        return false;
      }
      String browserName = String.valueOf(platformDetails.get("browser_name"));
      // For all runs on browsers other than chrome
      if (!browserList.contains(browserName)) {
        if (logWarnings) {
          STDOUT_LOGGER.warn(
              "Accessibility Automation will run only on Chrome browsers."
          );
        }
        return false;
      }
      // For all runs on version less than or equal to 94
      String browserVersion = String.valueOf(platformDetails.get("browser_version"));
      // Takes the text before the first dot as the major version. "115.0.5790.102" gives 115 and
      // passes, while "94.0" gives 94 and is rejected.
      Integer browserVersionInt = Integer.parseInt(browserVersion.split(Pattern.quote("."))[0]);
      if (browserVersionInt <= 94) {
        if (logWarnings) {
          STDOUT_LOGGER.warn(
              "Accessibility Automation will run only on Chrome browser version greater"
                      + " than 94."
          );
        }
        return false;
      }
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Builds os_name, os_version, browser_name and browser_version from the session capabilities. On
   * an exception, whatever keys were put so far are returned (possibly none), and only a debug
   * line is logged.
   */
  public static JSONObject fetchPlatformDetails(RemoteWebDriver remoteWebDriver) {
    JSONObject platformDetails = new JSONObject();
    try {
      Capabilities capabilities = remoteWebDriver.getCapabilities();
      String platformName = String.valueOf(capabilities.getCapability("platformName"));
      // A missing platformName stays as the text "null" and is stored as os_name unchanged.
      if (!platformName.equals("null")) {
        // check for mac and linux
        if (platformName.equalsIgnoreCase("MAC") || platformName.equalsIgnoreCase("mac os x")) {
          platformName = "OS X";
        } else if (platformName.equals("LINUX")) {
          Object desiredCaps = capabilities.getCapability("desired");
          if (desiredCaps != null) {
            // Jackson converts the "desired" capability into a Map so its platformName can be read
            // whatever the object's concrete type.
            Map myMap = new ObjectMapper().convertValue(desiredCaps, Map.class);
            String platformNameDesiredCaps = String.valueOf(myMap.get("platformName"));
            if (!platformNameDesiredCaps.equals("null")) {
              platformName = platformNameDesiredCaps;
            }
          }
        }

        // Example: platformName "mac" with deviceName "iPhone 14" becomes "OS X", then "iPhone
        // 14", then "iOS". With deviceName "iPad Pro", os_name stays "iPad Pro".
        if (platformName.equals("OS X")
            && !String.valueOf(capabilities.getCapability("deviceName")).equals("null")) {
          platformName = String.valueOf(capabilities.getCapability("deviceName"));
          if (platformName.contains("iPhone")) {
            platformName = "iOS";
          }
        }
      }
      platformDetails.put("os_name", platformName);
      platformDetails.put("os_version", capabilities.getCapability("platformVersion"));
      // browser_name goes through String.valueOf, so a missing name is stored as "null".
      // browser_version is stored as the raw capability.
      platformDetails.put("browser_name", String.valueOf(capabilities.getBrowserName()));
      platformDetails.put("browser_version", capabilities.getCapability("browserVersion"));
    } catch (Throwable e) {
      LOGGER.debug(String.format(
              "Exception in fetching platform details for the Accessibility session"
                      + " with error: %s",
              e.toString()
      ));
    }
    return platformDetails;
  }

  /**
   * Finishes a scan only if the matching start marked it as started. For TestNG that is the result
   * attribute; for Cucumber it is the container's flag, which overrides the attribute. Returns
   * quietly for non-accessibility sessions, for a Cucumber scan that already completed, and for a
   * driver that is present but incompatible. Exceptions are reported on the stdout logger.
   */
  public static void onAccessibilityScanEnd(
      BrowserStackConfig browserStackConfig,
      ITestResult result,
      RemoteWebDriver remoteWebDriver) {
    if (browserStackConfig == null) {
      return;
    }
    if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(
        browserStackConfig
    )) {
      return;
    }
    try {
      // Cucumber
      CucumberContainer cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();
      if (cucumberContainer != null) {
        if (cucumberContainer.isA11yScanCompleted()) {
          return;
        }
        if (result == null) {
          // A Cucumber hook may pass no result, so the one stored by onAccessibilityScanStart is
          // used instead.
          result = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
        }
      }

      // result can be null for cucumber, only proceed when:
      // 1: we are dealing with non cucumber case
      // 2: than cucumber instance is already set and we should have never reached here
      //    but in certain edge cases
      if (result == null && cucumberContainer == null) {
        return;
      }

      Boolean accessibilityScanStarted = UtilityMethods.castNullToBoolean(
            (Boolean) result.getAttribute("accessibilityScanStarted")
      );

      if (cucumberContainer != null) {
        accessibilityScanStarted = cucumberContainer.isA11yScanStarted();
      }

      if (!accessibilityScanStarted) {
        return;
      }

      // A driver without a session id counts as unavailable, the same as a null driver.
      Boolean driverAvailable = remoteWebDriver != null
            && remoteWebDriver.getSessionId() != null;
      if (
            driverAvailable
            && !isDriverCompatibleForAccessibility(remoteWebDriver)
      ) {
        return;
      }

      Boolean saveResults = AccessibilityUtilityMethods.shouldScanTestForAccessibility(
            browserStackConfig,
            result
      );

      // With no driver, a test that would not save results ends silently. A test that should save
      // raises an error, which the catch below reports.
      if (!driverAvailable) {
        if (!saveResults) {
          return;
        }
        throw new RuntimeException("Driver is not available.");
      }

      if (saveResults) {
        STDOUT_LOGGER.info(
              "Automate test case execution has ended. Processing for accessibility"
              + " testing is underway."
        );
      }

      // For TestNG the scope is just the fully qualified test class name.
      ArrayList<String> scopeList = new ArrayList<>(
              Arrays.asList(result.getTestClass().getName())
      );

      // Passes the class name with dots turned into the platform separator, so
      // com.example.LoginTest becomes com/example/LoginTest on Unix.
      String filename = UtilityMethods.findFileMatcher(
            Paths.get(".").toAbsolutePath().normalize().toString(),
            result.getMethod().getTestClass().getName().replace(".", fileSeparator)
        );

      // Makes the path relative to the parent of the working directory, and substring(1) drops the
      // leading separator. Example: working dir /w/proj, match /w/proj/src/A.java, gives
      // "proj/src/A.java".
      // A test class whose source is not found under the working directory (a nested class, or
      // sources elsewhere) keeps a null filePath, and its results are still saved.
      if (filename != null) {
        filename = filename.replace(
              Paths.get("../").toAbsolutePath().normalize().toString(),
              ""
          ).substring(1);
      }

      String name = result.getMethod().getMethodName();

      // When a Cucumber container is passed, finishScanning replaces the name, file path and scope
      // built here with the container's own.
      finishScanning(saveResults, remoteWebDriver, name, filename, scopeList, cucumberContainer);
    } catch (Throwable e) {
      STDOUT_LOGGER.error(
          String.format(
              "Accessibility results could not be processed for the"
              + " test case. Error: %s",
              e.toString()));
    }
  }

  /**
   * Ends a scan in the event-map flow. Only scenarios recorded as "started" for the current thread
   * are finished, and only when the driver has a session, passes the compatibility check with
   * warnings off, and the test should be scanned. A null scenarioName does nothing, and exceptions
   * go to LOGGER.
   */
  public static void onAccessibilityScanEnd(
      RemoteWebDriver remoteWebDriver,
      HashMap<String, Object> eventsData) {
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    try {
      if (browserStackConfig == null) {
        return;
      }

      if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(
          browserStackConfig)) {
        return;
      }

      // The thread id must match the one used by persistGaugeScanningInfo at start; otherwise no
      // list is found and nothing is saved.
      long currentThreadId = Thread.currentThread().getId();

      HashMap<String, String> accessibilityScannedTestList =
          accessibilityScannedTestMap.get(currentThreadId);

      if (accessibilityScannedTestList == null) {
        return;
      }

      String scenarioName = (String) eventsData.get("scenarioName");

      if (scenarioName != null) {
        Boolean shouldScanForCurrentTest = AccessibilityUtilityMethods
            .shouldScanTestForAccessibility(
                browserStackConfig, eventsData);

        String scanningStatus = accessibilityScannedTestList.get(scenarioName);
        if (scanningStatus != null && scanningStatus == "started") {

          Boolean shouldScanForCurrentDriver = remoteWebDriver != null
              && remoteWebDriver.getSessionId() != null
              && isDriverCompatibleForAccessibility(
                  remoteWebDriver,
                  false
              );
          if (shouldScanForCurrentDriver && shouldScanForCurrentTest) {
            String fileName = (String) eventsData.get("filePath");
            // Scope is specName followed by scenarioName. saveResults is passed as true because
            // both checks above already passed.
            ArrayList<String> scopeList = new ArrayList<>(
              Arrays.asList((String) eventsData.get("specName"),
                  scenarioName)
            );
            finishScanning(true, remoteWebDriver, scenarioName, fileName, scopeList, null);
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error(String.format(" Unable to stop test - %s", e.toString()));
    }
  }

  /**
   * Returns true only when startScanning reports that the scan started, which needs a compatible
   * driver and a test that should save results. For a Cucumber framework, a call with a result
   * only stores it and returns false. A later call without a result picks up that stored result
   * and the thread's static driver.
   */
  public static Boolean onAccessibilityScanStart(
      ITestResult result,
      RemoteWebDriver remoteWebDriver,
      BrowserStackConfig browserStackConfig) {

    if (browserStackConfig == null) {
      browserStackConfig = BrowserStackConfig.getInstance();
    }

    Boolean scanStarted = false;
    // cucumber may not have result and webdriver available on before
    // we set result if available
    if (browserStackConfig != null
        && browserStackConfig.getFramework().contains("cucumber")
        && result != null) {
      CurrentCucumberDataMap.a11yCucumberBeforeTests.set(
          result
      );
      return scanStarted;
    }

    if (browserStackConfig != null
      && browserStackConfig.getFramework().contains("cucumber")) {
      if (result == null) {
        result = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
      }
      if (remoteWebDriver == null) {
        // Cucumber drivers are looked up by the current thread id cast to int.
        remoteWebDriver = BrowserStackDriverMap.getCucumberStaticDriver(
            (int) Thread.currentThread().getId()
        );
      }
    }

    try {
      if (result == null) {
        return scanStarted;
      }
      if (browserStackConfig == null) {
        return scanStarted;
      }
      if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(
        browserStackConfig)) {
        return scanStarted;
      }

      // Context is reset and marked to scan, and the attribute is set to true, before any driver
      // check. So a missing driver or session returns false with both left true.
      Context.resetContext();
      result.setAttribute("accessibilityScanStarted", true);

      Context.getContext().setShouldScan(true);

      if (remoteWebDriver == null) {
        return scanStarted;
      }

      if (remoteWebDriver.getSessionId() == null) {
        return scanStarted;
      }

      Boolean shouldScan = isDriverCompatibleForAccessibility(
          remoteWebDriver
      );
      Boolean saveResults = AccessibilityUtilityMethods.shouldScanTestForAccessibility(
          browserStackConfig, result
      );

      HashMap<String, Boolean> scanningInfo = startScanning(scanStarted,
          shouldScan,
          saveResults, remoteWebDriver
      );
      shouldScan = scanningInfo.get("shouldScan");
      scanStarted = scanningInfo.get("scanStarted");


      // Stores saveResults, not scanStarted, so the end call goes on when the test was to be saved
      // even if the driver failed its check. That end call then stops at its own compatibility
      // check.
      result.setAttribute("accessibilityScanStarted", shouldScan);

      // Context scans only when the test is to be saved and the driver was compatible.
      Context.getContext().setShouldScan(shouldScan && scanStarted);
    } catch (Throwable e) {
      STDOUT_LOGGER.error(
          String.format(
              "Exception in starting accessibility automation scan for this test"
              + " case. Error: %s",
              e.toString()
          )
      );
    }

    return scanStarted;
  }

  /**
   * Resets Context and marks it to scan first. Then, for an accessibility session with a live
   * driver, startScanning narrows that decision. If those session or driver checks fail,
   * shouldScan stays true, so the scenario is still recorded as "started" and the end call decides
   * again.
   */
  public static void onAccessibilityScanStart(
      RemoteWebDriver remoteWebDriver, HashMap<String, Object> eventsData) {
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    Boolean scanStarted = false;
    Boolean shouldScan = true;

    Context.resetContext();
    Context.getContext().setShouldScan(true);

    try {
      if (browserStackConfig != null
          && AccessibilityUtilityMethods.isAccessibilityAutomationSession(
              browserStackConfig)
          && remoteWebDriver != null && remoteWebDriver.getSessionId() != null) {

        shouldScan = isDriverCompatibleForAccessibility(remoteWebDriver);
        Boolean saveResults = AccessibilityUtilityMethods.shouldScanTestForAccessibility(
            browserStackConfig, eventsData);

        HashMap<String, Boolean> scanningInfo = startScanning(scanStarted, shouldScan,
            saveResults, remoteWebDriver);
        shouldScan = scanningInfo.get("shouldScan");
        scanStarted = scanningInfo.get("scanStarted");
        Context.getContext().setShouldScan(shouldScan && scanStarted);
      }
      // After startScanning, shouldScan equals saveResults, so only scenarios meant to be saved
      // are recorded.
      persistGaugeScanningInfo(eventsData, shouldScan);
    } catch (Exception e) {
      STDOUT_LOGGER.error(String.format(
          "Exception in starting accessibility automation scan for this"
          + " test case. Error: %s",
          e.toString()));
    }
  }

  /**
   * scanStarted becomes true only when both shouldScan and saveResults hold; otherwise the passed
   * value is kept. shouldScan is then replaced by saveResults. Example: true and false give
   * {shouldScan=false, scanStarted=input}, while false and true give {shouldScan=true,
   * scanStarted=input}.
   */
  public static HashMap<String, Boolean> startScanning(Boolean scanStarted,
      Boolean shouldScan,
      Boolean saveResults, RemoteWebDriver webDriver) {

    if (shouldScan && saveResults) {
      STDOUT_LOGGER.info(
          "Setup for Accessibility testing has started. Automate test"
          + " case execution will begin momentarily."
      );
      scanStarted = true;
    }

    shouldScan = saveResults;

    HashMap<String, Boolean> scanningData = new HashMap<>();
    scanningData.put("shouldScan", shouldScan);
    scanningData.put("scanStarted", scanStarted);

    return scanningData;
  }

  /**
   * Builds the payload for the save-results script: saveResults, testDetails (name, test run id
   * from the third auth-data entry, filePath, scopeList) and platform. If the script is not
   * loaded, it returns before anything else, including marking a Cucumber container complete.
   * Nothing runs in the browser unless saveResults is true.
   */
  public static void finishScanning(
    Boolean saveResults,
    RemoteWebDriver remoteWebDriver,
    String name,
    String filename,
    ArrayList<String> scopeList,
    CucumberContainer cucumberContainer
  ) {
    try {
      if (Scripts.getInstance().getSaveTestResults() == null) {
        LOGGER.debug("Skipping saving results, script is missing");
        return;
      }

      JSONObject dataForExtension = new JSONObject();
      dataForExtension.put("saveResults", saveResults);

      HashMap<String, Object> testDetails = new HashMap<>();

      testDetails.put("name", name);
      testDetails.put("testRunId", AccessibilityUtilityMethods.getAccessibilityAuthData().get(2));
      testDetails.put("filePath", filename);
      testDetails.put("scopeList", scopeList);


      dataForExtension.put("testDetails", testDetails);

      if (cucumberContainer != null) {
        // Marking the container complete here makes a repeated Cucumber end call return early.
        cucumberContainer.completeA11yScan();
        // The feature file path is resolved relative to the git config found under the working
        // directory, and its file_name replaces filePath.
        String git_config_path = UtilityMethods.findGitConfigPath(
                Paths.get(".").toAbsolutePath().normalize().toString()
        );
        JSONObject featureFileDetails = cucumberContainer.getFeatureFile(git_config_path);

        testDetails.put("name", cucumberContainer.getNameWithExamples());
        testDetails.put(
                "testRunId",
              AccessibilityUtilityMethods.getAccessibilityAuthData().get(2)
        );
        testDetails.put("filePath", featureFileDetails.get("file_name"));
        testDetails.put("scopeList", new ArrayList<>(
                Arrays.asList(cucumberContainer.getFeatureName()))
        );
        dataForExtension.put("testDetails", testDetails);
      }

      // Pass Platform details back to extension
      JSONObject platform = fetchPlatformDetails(remoteWebDriver);
      dataForExtension.put("platform", platform);

      if (saveResults) {
        LOGGER.debug("Performing scan before getting results summary");
        // A final scan runs before results are saved, so the last page state is included.
        AccessibilityUtils.performScan(remoteWebDriver);
        // The async script receives dataForExtension as its single argument.
        remoteWebDriver.executeAsyncScript(Scripts.getInstance().getSaveTestResults(),
            dataForExtension
        );
        STDOUT_LOGGER.info("Accessibility testing for this test case has ended.");
      }
    } catch (Exception e) {
      LOGGER.error(String.format("Unable to mark test finish for accessibility - %s",
          e.toString()));
    }
  }

  /**
   * Records scenarioName as "started" under the current thread id when isScanStarted is true. A
   * repeated scenario name overwrites the same entry, and a null name is stored as a null key.
   */
  public static void persistGaugeScanningInfo(HashMap<String, Object> eventsData,
      boolean isScanStarted) {
    try {
      if (!isScanStarted) {
        return;
      }
      String scenarioName = (String) eventsData.get("scenarioName");
      long currentThreadId = Thread.currentThread().getId();

      if (accessibilityScannedTestMap.containsKey(currentThreadId)) {
        accessibilityScannedTestMap.get(currentThreadId).put(scenarioName, "started");
      } else {
        HashMap<String, String> testMap = new HashMap<>();
        testMap.put(scenarioName, "started");
        accessibilityScannedTestMap.put(currentThreadId, testMap);
      }

    } catch (Exception e) {
      LOGGER.error(
          String.format("Unable to persist scanning start information - %s", e.toString())
      );
    }
  }

  /**
   * Passes only nulls, so the Cucumber branch of onAccessibilityScanStart fills in the stored
   * result, the thread's driver and the config singleton.
   */
  public static void startA11yScanForCucumber(CucumberContainer instance) {
    // mark the cucumber instance as scan-started when the scan could be started
    if (onAccessibilityScanStart(null, null, null)) {
      instance.startA11yScan();
    }
  }
}
