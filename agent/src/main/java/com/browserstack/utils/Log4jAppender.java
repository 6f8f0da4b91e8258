/*
 * Forwards Log4j2 log events to the observability listener as LogCreated test logs. Log4j2 finds
 * the class through its plugin annotation and builds it via createAppender. Each event then passes
 * through append, which reads the level and formatted message and hands non-empty messages to
 * logToObservability. The payload is tied to the current thread's hook run if one is recorded,
 * otherwise to its test run, and is sent only during a TestOps session.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.testOps.Listener;

import java.time.Instant;
import java.util.ArrayList;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.json.simple.JSONObject;

@Plugin(
        name = "ObservabilityLog4jAppender",
        category = "Core",
        elementType = "appender"
)
public class Log4jAppender extends AbstractAppender {

    protected Log4jAppender(String name, Filter filter) {
        // Passes a null layout, so append works from the event's message rather than a formatted
        // line.
        super(name, filter, null);
    }

    @PluginFactory
    public static Log4jAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginElement("Filter") Filter filter) {
        return new Log4jAppender(name, filter);
    }

    @Override
    public void append(LogEvent event) {
        try {
            String logLevel = event.getLevel().toString();
            String message = event.getMessage().getFormattedMessage();
            if(message != null && !message.isEmpty()){
                logToObservability(logLevel, message);
            }
        } catch (Throwable e){
            // Any failure, such as a missing level or message object, is swallowed here and logged
            // with shouldReportException set, so it also goes out as an SDK event and never
            // propagates into the caller's logging.
            LogReportingAPI.observabilityDebug(
                new StringBuilder()
                    .append("\n[")
                    .append(Instant.now().toString())
                    .append("][ OBSERVABILITY ] Exception in sending Log4J log : ")
                    .append(ObservabilityUtilityMethods.getStackTraceAsString(e))
                    .append("\n").toString(), false, true
            );
        }
    }
    private void logToObservability(String level, String message) throws Exception {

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
        // A hook UUID stored as the text "null" counts as absent, and then the test UUID is used,
        // even when that is null too.
        if(hookRunUUID != null && !hookRunUUID.equals("null")){
            log.put("hook_run_uuid", hookRunUUID);
        } else {
            log.put("test_run_uuid", testRunUUID);
        }

        ArrayList<JSONObject> logs = new ArrayList<>();
        logs.add(log);
        data.put("logs", logs);

        if(BrowserStackConfig.getInstance()!=null && BrowserStackConfig.getInstance().isTestOpsSession()) {
            Listener.getInstance().logCreated(data);
        }
    }

}
