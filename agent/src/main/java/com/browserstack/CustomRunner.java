/*
 * Launches one child process from a prepared command line, passes it run identifiers and session
 * data as environment variables, waits for it to exit and records a failing exit status in the
 * shared BrowserStackConfig. The constructor first rewrites any jdwp debug argument. run() then
 * fills the environment from several singletons before starting the process.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.GetAvailablePort;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class CustomRunner implements Runnable {

  private final String[] commandArray;
  private final String platformIndex;
  private final String localIdentifier;
  private final String buildIdentifier;
  private final String appUrl;
  private final String browserstackErrorReportsDirectory;
  private final String browserStackDataFile;
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(CustomRunner.class);

  public CustomRunner(String[] commandArray, String platformIndex, String localIdentifier,
      String buildIdentifier, String appUrl, String browserstackErrorReportsDirectory,
      String browserStackDataFile) {
    // Platform "0" keeps a debug agent on a freshly found port; any other index has the argument
    // removed. For example, with index "1", ["java", "-agentlib:jdwp=...", "-cp", "x"] becomes
    // ["java", "-cp", "x"].
    for (int i = 0; i < commandArray.length; i++) {
      if (commandArray[i].contains("agentlib:jdwp")) {
        if (Objects.equals(platformIndex, "0")) {
          int targetPort = GetAvailablePort.findAvailablePort();
          // For index "0", this overwrites the entry in the caller's own array; suspend=y makes
          // the child wait until a debugger attaches.
          commandArray[i] = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:"
              + targetPort;
        } else {
          String[] newArr = new String[commandArray.length - 1];
          System.arraycopy(commandArray, 0, newArr, 0, i);
          System.arraycopy(commandArray, i + 1, newArr, i, commandArray.length - i - 1);
          commandArray = newArr;
          // Steps back so the entry that shifted into position i is checked on the next pass
          // rather than skipped.
          i--;
        }
      }
    }
    this.commandArray = commandArray;
    this.platformIndex = platformIndex;
    this.localIdentifier = localIdentifier;
    this.buildIdentifier = buildIdentifier;
    this.appUrl = appUrl;
    this.browserstackErrorReportsDirectory = browserstackErrorReportsDirectory;
    this.browserStackDataFile = browserStackDataFile;
  }

  @Override
  public void run() {
    ProcessBuilder processBuilder = new ProcessBuilder(commandArray);
    Map<String, String> environment = processBuilder.environment();
    // String.valueOf turns a null field into the text "null", because the ProcessBuilder
    // environment map rejects null values.
    environment.put("platformIndex", String.valueOf(platformIndex));
    environment.put("localIdentifier", String.valueOf(localIdentifier));
    environment.put("buildIdentifier", String.valueOf(buildIdentifier));
    environment.put("appUrl", String.valueOf(appUrl));
    environment.put("browserstackErrorReportsDirectory",
        String.valueOf(browserstackErrorReportsDirectory));
    environment.put("browserStackDataFile", String.valueOf(browserStackDataFile));
    if (!UtilityMethods.isNullOrEmpty(FrameworkDetectionUtils.getAutoDetectedFramework(null))) {
      environment.put("BROWSERSTACK_DETECTED_FRAMEWORK",
          FrameworkDetectionUtils.getAutoDetectedFramework(null));
    }

    // add accessibility scanner params
    ArrayList<String> accessibilityAuthData  = AccessibilityUtilityMethods.getAccessibilityAuthData();
    // Entries are read by position, so the list needs at least three of them; this runs outside
    // the try block, so a failure here ends run() before any process starts.
    environment.put("ACCESSIBILITY_SCANNER_VERSION", String.valueOf(accessibilityAuthData.get(0)));
    environment.put("ACCESSIBILITY_JWT_TOKEN", String.valueOf(accessibilityAuthData.get(1)));
    environment.put("ACCESSIBILITY_TEST_RUN_ID", String.valueOf(accessibilityAuthData.get(2)));
    // add observability params
    Config config = Config.getInstance();
    if (config.getAuthToken() != null) {
      environment.put("OBSERVABILITY_JWT", String.valueOf(config.getAuthToken()));
    }

    if (config.getBuildHashedId() != null) {
      environment.put("OBSERVABILITY_BUILD_HASHED_ID", String.valueOf(config.getBuildHashedId()));
    }

    if (UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS") != null) {
      environment.put("OBSERVABILITY_ALLOW_SCREENSHOTS",UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS"));
    }

    BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
    // Both a real null and the literal text "null" count as having no rerun list.
    if (bsConfig.isTestOpsSerenitySession() && bsConfig.getRerunTests() != null && !bsConfig.getRerunTests().equals("null")) {
      environment.put("cucumber.features", ObservabilityUtilityMethods.getSanitizedRerunFeatures(bsConfig.getRerunTests()));
    }
    try {
      // inheritIO must come before start so the child uses this JVM's console.
      processBuilder.inheritIO();
      Process p = processBuilder.start();
      // Blocks until the child exits. Only the first non-zero code is stored, since it is set only
      // while still null; a zero exit stores nothing.
      int statusCode = p.waitFor();
      // Validate and change status code
      if (statusCode != 0 &&
        BrowserStackConfig.getInstance() != null &&
        BrowserStackConfig.getInstance().getExitCodeList() == null
      ) {
        BrowserStackConfig.getInstance().setExitCodeList(statusCode);
      }
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
      // A start or wait failure is recorded as exit code 1 unless an earlier failure already set
      // one.
      if (BrowserStackConfig.getInstance().getExitCodeList() == null) {
        BrowserStackConfig.getInstance().setExitCodeList(1);
      }
    }
  }
}
