/*
 * Tees standard output or error into observability test logs while still writing everything to the
 * wrapped stream. Each print call reports its text through logToObservability, which builds a
 * single-entry LogCreated payload for the current thread's hook or test. In a Serenity session it
 * banks that payload for test finish; otherwise, in a TestOps session, it sends it to the
 * listener. observabilityDebug is the shared diagnostic path that other classes use to log their
 * own errors.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.testOps.Listener;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * LogReportingAPI class to reporting Logs to the
 * Browserstack Automation Dashboard and duplicate
 * the responsibility of PrintStream class.
 */

public class LogReportingAPI extends PrintStream {

  public static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(LogReportingAPI.class);
  public static final Logger CONSOLE_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
  private Boolean is_error_stream;

  public LogReportingAPI(OutputStream out, Boolean is_error_stream) {
    // Autoflush is on, so the wrapped stream is flushed on println and on newline writes.
    super(out, true);
    this.is_error_stream = is_error_stream;
  }

  @Override
  public void print(Object logObj) {
    // A null argument becomes the text "null" and is still reported; only an empty string is
    // skipped. The level is ERROR for a stream built with is_error_stream true and INFO otherwise.
    String message = String.valueOf(logObj);
    if(!message.equals("")) {
      logToObservability(is_error_stream ? "ERROR" : "INFO", message);
    }
    super.print(logObj);
  }

  @Override
  public void print(String logObj) {
    String message = String.valueOf(logObj);
    if(!message.equals("")) {
      logToObservability(is_error_stream ? "ERROR" : "INFO", message);
    }
    super.print(logObj);
  }

    /**
     * Writes an observability debug message and optionally reports it as an SDK event.
     * @param message
     */
    public static void observabilityDebug(String message, boolean overrideDebug, boolean shouldReportException){
        if(overrideDebug){
            LOGGER.info(message);
        } else if(System.getenv("BROWSERSTACK_OBSERVABILITY_DEBUG") != null &&
                (System.getenv("BROWSERSTACK_OBSERVABILITY_DEBUG").toString().equals("true") ||
                        System.getenv("BROWSERSTACK_OBSERVABILITY_DEBUG").toString().equals("1"))){
            if(!message.isEmpty()){
                // Drops the first and last character, which removes both newlines for callers that
                // wrap messages as "\n[...]...\n"; for example "\nabc\n" is logged as "abc".
                LOGGER.info(message.substring(1, message.length() - 1));
            }
        } else {
            LOGGER.debug(message);
        }

        if(shouldReportException){
            FunnelInstrumentation.sendSDKEvent(message, true);
        }
    }

  public static void logToObservability(String level, Object message) {

    if(message != null){
      logToObservability(level, message.toString());
    }
  }

  public static void logToObservability(String level, String message) {

    // Blank text is ignored, and so is anything carrying the "[ OBSERVABILITY ]" tag, so the SDK's
    // own diagnostics printed to the console are not reported back as test logs.
    if(message==null || message.isEmpty() || message.trim().isEmpty() || message.contains("[ OBSERVABILITY ]")) {
      return;
    }

    try {

      JSONObject data = new JSONObject();
      data.put("event_type", "LogCreated");

      JSONObject log = new JSONObject();
      log.put("timestamp", Instant.now().toString());
      log.put("level", level);
      log.put("message", message);
      log.put("kind", "TEST_LOG");
      JSONObject http_response = new JSONObject();
      log.put("http_response", http_response);

      String hookRunUUID = CurrentTestMap.getHookForCurrentThread();
      String testRunUUID = CurrentTestMap.getTestForCurrentThread();

      if(hookRunUUID != null && !hookRunUUID.equals("null")){
          log.put("hook_run_uuid", hookRunUUID);
      } else {
        log.put("test_run_uuid", testRunUUID);
      }

      ArrayList<JSONObject> logs = new ArrayList<>();
      logs.add(log);
      data.put("logs", logs);

      // In a Serenity session the payload is handed to SerenityEventListener to hold until the
      // test finishes, and nothing is sent from here.
      if(BrowserStackConfig.getInstance().isTestOpsSerenitySession()){
        JSONObject bankedData = new JSONObject();
        bankedData.put("requestKind", "LogReportingAPI:LogCreated");
        bankedData.put("data", data);

        SerenityEventListener.bankDataForTestFinish(bankedData);
        return;
      }

      if(BrowserStackConfig.getInstance()!=null && BrowserStackConfig.getInstance().isTestOpsSession()) {
        Listener.getInstance().logCreated(data);
      }

    } catch (Throwable e){ }
  }
}
