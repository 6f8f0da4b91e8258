/*
 * A TestNG suite listener. At suite start, when BrowserStack is enabled, TestNG listeners are not
 * turned off and the session is a test-ops one, it replaces System.out and System.err with
 * LogReportingAPI streams that wrap the originals. At suite finish it merges reporter files.
 */
package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.PrintStream;
import java.time.Instant;

import org.testng.ISuite;
import org.testng.ISuiteListener;

public class BrowserstackSuiteListener implements ISuiteListener {

  @Override
  public void onStart(ISuite suite) {
    if (!UtilityMethods.getBrowserstackEnabled()) {
      return;
    }

    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    // A missing config does not stop the listener; only an explicit disable does.
    if (browserStackConfig != null && !browserStackConfig.enableTestNGListeners()) {
      return;
    }

    try {

      if (ObservabilityUtilityMethods.shouldSkipEvent("Logs")) {
        return;
      }

      LogReportingAPI.observabilityDebug("[" + Instant.now().toString()
              + "][ OBSERVABILITY ] Processing Logs patching stream", false, false);

      if (browserStackConfig != null && browserStackConfig.isTestOpsSession()) {
        PrintStream origOut = System.out;
        PrintStream interceptor_out = new LogReportingAPI(origOut, false);
        System.setOut(interceptor_out);
        PrintStream origErr = System.err;
        // The boolean marks which wrapper is the error stream, and each wrapper receives the
        // stream it replaces.
        PrintStream interceptor_err = new LogReportingAPI(origErr, true);
        System.setErr(interceptor_err);
      }
    } catch (Throwable e) {
      // Any failure while patching is only logged, so the suite keeps running with whatever
      // streams are in place.
      LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in patching log stream : "
              + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
    }
  }

  @Override
  public void onFinish(ISuite suite) {
    try {
      if (!UtilityMethods.getBrowserstackEnabled()) {
        return;
      }

      BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
      if (browserStackConfig != null && !browserStackConfig.enableTestNGListeners()) {
        return;
      }
      // Errors here are swallowed so that merging cannot fail the suite.
      UtilityMethods.mergeReporterFiles(true);
    } catch (Exception ignored) {
    }
  }


}
