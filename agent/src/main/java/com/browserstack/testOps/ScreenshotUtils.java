/*
 * Wraps a screenshot payload in a LogCreated event tied to the current thread's hook or test run,
 * then routes it by session type. In a Serenity session the event is banked and sent when the test
 * finishes. In other TestOps sessions it goes, inside a one-element array, to the listener's
 * screenshot hook. Any failure is only written to debug output and is never thrown to the caller.
 */
package com.browserstack.testOps;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.time.Instant;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ScreenshotUtils {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(ScreenshotUtils.class);

    /**
     * The payload string is stored unchanged as the log message.
     */
    public static void processScreenshot(String screenshot_object) {
        LOGGER.trace("processScreenshot: called");

        try {
            JSONObject data = new JSONObject();
            data.put("event_type", "LogCreated");

            JSONObject log = new JSONObject();
            log.put("timestamp", Instant.now().toString());
            log.put("kind", "TEST_SCREENSHOT");

            // A running hook takes precedence over the test. If no test is running either, the
            // thread's last test is used, so a screenshot taken between tests still attaches to
            // the most recent one.
            String hookRunUUID = CurrentTestMap.getHookForCurrentThread();
            String testRunUUID = CurrentTestMap.getTestForCurrentThread();
            if (testRunUUID == null) {
                testRunUUID = CurrentTestMap.getLastTestForCurrentThread();
            }
            log.put("test_run_uuid", hookRunUUID != null ? hookRunUUID : testRunUUID);
            log.put("message", screenshot_object);
            ArrayList<JSONObject> logs = new ArrayList<>();
            logs.add(log);
            // logs is a one-entry list, so each call reports exactly one screenshot.
            data.put("logs", logs);
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(data);
            // Serenity sessions bank the bare event object tagged with a request kind, not the
            // array built above. The Serenity check comes first, so such a session never reaches
            // the listener branch.
            if (BrowserStackConfig.getInstance().isTestOpsSerenitySession()) {
                JSONObject bankedData = new JSONObject();
                bankedData.put("requestKind", "Screenshot:LogCreated");
                bankedData.put("data", data);
                SerenityEventListener.bankDataForTestFinish(bankedData);
            } else if (BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().isTestOpsSession()){
                LOGGER.trace("processScreenshot: Calling screenshot hook for listener");
                // jsonArray holds only the single event built above.
                Listener.getInstance().onScreenshot(jsonArray);
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating screenshot data : "
                    + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }
}
