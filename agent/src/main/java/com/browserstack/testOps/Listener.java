/*
 * Reports a test run's lifecycle to a remote observability service: onStart builds and sends a
 * launch payload, the hook, test, log, screenshot and session callbacks turn their data into
 * events, and onComplete waits for uploads and sends a stop request. Structured TestData and
 * HookData are converted to JSON by sendRunEvent, and every event is then queued on a shared
 * RequestBatcher. The batcher's flush callback records success or failure in the usage counters.
 * The pendingUploads counter is shared by screenshot uploads and batch flushes, so onComplete can
 * wait for work still in flight. onStart must run first, because its launch response stores the
 * auth token and build id in Config.
 */
package com.browserstack.testOps;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.ConditionalInvocationHandler;
import com.browserstack.utils.ExitSignalHandler;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.RequestBatcher;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Listener implements ServiceInterface {
    /**
     * Holds the proxy that wraps the one Listener, not the Listener itself, so every call made
     * through getInstance passes through the invocation handler.
     */
    private static ServiceInterface instance;
    private final static Config config = Config.getInstance();
    private final static Logger LOGGER = BrowserstackLoggerFactory.getLogger(Listener.class);
    private final UsageStats usageStats;
    private final FeatureStats testStartedStats;
    private final FeatureStats testFinishedEvents;
    private final FeatureStats hookStartedEvents;
    private final FeatureStats hookFinishedEvents;
    private final FeatureStats cbtSessionEvents;
    private final FeatureStats logEvents;
    private final FeatureUsage launchBuild;
    private final FeatureUsage stopBuild;
    private RequestBatcher requestBatcher;
    /**
     * Number of uploads now in flight, from screenshot requests and batch flushes; onComplete
     * polls it through uploadPending until it reaches zero or the wait runs out.
     */
    private final AtomicInteger pendingUploads = new AtomicInteger();

    /**
     * Synchronized so that only one proxy is ever built. The handler is given the NeedsTO
     * annotation and the build-and-auth check from Config; onStart carries no NeedsTO mark, while
     * the event and stop methods here do.
     */
    public synchronized static ServiceInterface getInstance() {
        if (instance == null) {
            // Will only create once
            instance = (ServiceInterface)Proxy.newProxyInstance(Listener.class.getClassLoader(), new Class[] { ServiceInterface.class }, new ConditionalInvocationHandler(new Listener(), NeedsTO.class,
                    config::isBuildAndAuthPresent));
        }
        return instance;
    }

    /**
     * Copies references to the shared counters of the UsageStats singleton, so every count made
     * here adds to the same totals that UsageStats holds.
     */
    private Listener() {
        this.usageStats = UsageStats.getInstance();
        this.testStartedStats = usageStats.testStartedStats;
        this.testFinishedEvents = usageStats.testFinishedStats;
        this.hookFinishedEvents = usageStats.hookFinishedStats;
        this.hookStartedEvents = usageStats.hookStartedStats;
        this.cbtSessionEvents = usageStats.cbtSessionStats;
        this.logEvents = usageStats.logStats;
        this.launchBuild = usageStats.launchBuildUsage;
        this.stopBuild = usageStats.stopBuildUsage;
    }

    @Override
    public void onStart(BrowserStackConfig bsConfig) {
        LOGGER.trace("onStart: called");

        // A skipped build start returns before any payload is built, so no auth token or build id
        // is set in Config for later calls.
        if (ObservabilityUtilityMethods.shouldSkipEvent("ObservabilityBuildStart")) {
            return;
        }

        if (bsConfig.isOBSSupportedTestNGCucumberSession() || bsConfig.isTestOpsSerenitySession()) {
            // The rerun value is compared against the literal string "null" as well as null,
            // because a missing value may arrive already turned into text.
            if (bsConfig.getRerunTests() != null && !bsConfig.getRerunTests().equals("null")) {
                System.setProperty("cucumber.features", ObservabilityUtilityMethods.getSanitizedRerunFeatures(bsConfig.getRerunTests()));
            }
        }

        String obsUserName = bsConfig.getUserName();
        String obsAccessKey = bsConfig.getAccessKey();

        // Without both credentials no launch request is made, and the method returns quietly with
        // only a debug message.
        if (obsUserName == null || obsAccessKey == null) {
            LOGGER.debug("onStart: username / accessKey is not provided");
            return;
        }

        JSONObject data = new JSONObject();

        try {
            data.put("format", "json");
            // Each optional capability resolves to null when the capabilities map or the key is
            // missing, so the field is still sent, with a null value.
            data.put("project_name", bsConfig.getCapabilities() != null && bsConfig.getCapabilities().get("projectName") != null ? bsConfig.getCapabilities().get("projectName").toString() : null);
            data.put("name", UtilityMethods.getStaticBuildName(bsConfig));
            // The build identifier is left out of the payload entirely when it is null or the text
            // "null", rather than being sent as null.
            if (bsConfig.getBuildIdentifier() != null && !Objects.equals(bsConfig.getBuildIdentifier(), "null")) {
                data.put("build_identifier", bsConfig.getBuildIdentifier());
            }
            data.put("description", bsConfig.getCapabilities() != null && bsConfig.getCapabilities().get("buildDescription") != null ? bsConfig.getCapabilities().get("buildDescription").toString() : null);
            // Truncating to epoch milliseconds makes Instant.toString give an ISO-8601 UTC
            // timestamp with at most millisecond precision.
            data.put("start_time", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
            data.put("tags", ObservabilityUtilityMethods.getCustomTags(bsConfig));
            data.put("product_map", TestHubUtils.getProductMap(bsConfig));

            JSONObject host_data = new JSONObject();
            // A failed hostname lookup is only logged; host_info is still sent, with the platform,
            // type, version and arch fields and no hostname.
            try {
                host_data.put("hostname", InetAddress.getLocalHost().getHostName());
            } catch (Throwable e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching Hostname of machine with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            }
            host_data.put("platform", System.getProperty("os.name"));
            host_data.put("type", System.getProperty("os.type"));
            host_data.put("version", System.getProperty("os.version"));
            host_data.put("arch", System.getProperty("os.arch"));
            data.put("host_info", host_data);

            // The rerun flag is true whenever the environment variable exists, whatever its value,
            // even an empty string.
            data.put("failed_tests_rerun", System.getenv("BROWSERSTACK_RERUN") != null);
            data.put("build_run_identifier", System.getenv("BROWSERSTACK_BUILD_RUN_IDENTIFIER") != null && !System.getenv("BROWSERSTACK_BUILD_RUN_IDENTIFIER").equals("null") ? System.getenv("BROWSERSTACK_BUILD_RUN_IDENTIFIER") : null);

            JSONObject framework_meta_data = new JSONObject();
            String framework = bsConfig.getFramework() != null ? bsConfig.getFramework() : "";
            String frameworkName = "";
            // Known framework keys map to fixed display names, and the match ignores case, so
            // "TestNG" and "testng" both give "TestNG".
            switch(framework.toLowerCase()) {
                case "testng":
                    frameworkName = "TestNG";
                    break;
                case "cucumber-testng":
                    frameworkName = "Cucumber-TestNG";
                    break;
                case "junit5":
                    frameworkName = "Junit-5";
                    break;
                case "serenity":
                    frameworkName = "Cucumber-Serenity";
                    break;
                default:
                    // Any other framework gets only its first letter capitalised, so "junit4"
                    // becomes "Junit4". An empty string throws here, and the outer catch then logs
                    // it.
                    frameworkName = framework.substring(0, 1).toUpperCase() + framework.substring(1);
            }
            framework_meta_data.put("frameworkName", frameworkName);

            String classPath = JavaProperties.getClassPath();
            // For cucumber-testng the version joins two parts, the cucumber-core jar version and
            // the TestNG version, as in "x - y". Every other framework first gets the TestNG
            // version alone, which the next steps may replace.
            framework_meta_data.put("frameworkVersion", (framework.toLowerCase().equals("cucumber-testng") && classPath != null ? UtilityMethods.getJarVersion(classPath, "cucumber-core") + " - " : "") + bsConfig.getTestNGVersion());
            switch(frameworkName) {
                case "Junit-5":
                    // JUnit 5 replaces whatever was set just above with its own version.
                    framework_meta_data.put("frameworkVersion", bsConfig.getJunit5Version());
                    break;
                default:
                    break;
            }
            // Serenity runs fall back to the serenity-core jar version when no usable version has
            // been found so far, including the text "null".
            if ((framework_meta_data.get("frameworkVersion") == null || framework_meta_data.get("frameworkVersion").equals("null")) && bsConfig.getFramework().toLowerCase().contains("serenity") ) {
                framework_meta_data.put("frameworkVersion", UtilityMethods.getJarVersion(classPath, "serenity-core"));
            }
            framework_meta_data.put("sdkVersion", Constants.JAVAAGENT_VERSION);
            framework_meta_data.put("source", bsConfig.getArchetypeSource());
            data.put("observability_version", framework_meta_data);

            // An empty CI or git object, one whose text is "{}", is sent as null instead of as an
            // empty object.
            data.put("ci_info", UtilityMethods.getCiInfo().toString().equals("{}") ? null : UtilityMethods.getCiInfo());
            data.put("version_control", UtilityMethods.getGitInfo().toString().equals("{}") ? null : UtilityMethods.getGitInfo());
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching data for launchTestOpsSession with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
        try {
            // Usage counters are marked triggered before the request and success only after it
            // returns, so a thrown request is counted as failed instead.
            launchBuild.triggered();
            LOGGER.trace("onStart: Sending launch event to Observability");
            JSONObject response = RequestUtils.launch(data, bsConfig);
            launchBuild.success();
            processLaunchResponse(response, bsConfig);
        } catch(RequestException requestException) {
            launchBuild.failed(requestException);
            // Only a non-200 response has a body worth reading for an error type and message;
            // other request failures are just logged.
            if (requestException.isNon200()) {
                JSONObject response = RequestUtils.responseToJSON(requestException.getResponse());
                processLaunchErrorResponse(response);
            }
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN BUILD START EVENT : " + ObservabilityUtilityMethods.getStackTraceAsString(requestException) + "\n", true, false);
        } catch (Throwable e) {
            launchBuild.failed(e);
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN BUILD START EVENT : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    @Override
    @NeedsTO
    public void onComplete(BrowserStackConfig browserStackConfig) {
        // The skip check comes before the session check, so a skipped stop sends nothing even for
        // a test-ops session.
        if (ObservabilityUtilityMethods.shouldSkipEvent("ObservabilityBuildStop")) {
            return;
        }
        LOGGER.trace("onStart: called");

        try {
            if (browserStackConfig != null && browserStackConfig.isTestOpsSession()) {
                // Waits up to 1000 ms in 100 ms steps for screenshot and batch uploads in flight,
                // then flushes the "Global" batch queue, so queued events go out before the stop
                // request.
                uploadPending(1000, 100);
                ObservabilityUtilityMethods.processBatchedRequests("Global");

                JSONObject data = new JSONObject();
                data.put("finished_at", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());

                JSONArray finished_meta = new JSONArray();

                // If an exit signal was caught, the stop payload records it as a user kill with
                // the signal name; otherwise finished_metadata is an empty array.
                if (ExitSignalHandler.getSignalName() != null) {
                    JSONObject userKillObj = new JSONObject();
                    userKillObj.put("reason", "user_killed");
                    userKillObj.put("signal", ExitSignalHandler.getSignalName());
                    finished_meta.add(userKillObj);
                }

                data.put("finished_metadata", finished_meta);

                stopBuild.triggered();
                String response = RequestUtils.stop(data);
                LogReportingAPI.observabilityDebug("Observability stop response: " + response, false, false);
                stopBuild.success();
                // The report link uses the build hashed id that processLaunchResponse stored in
                // Config, so it only holds a real id after a successful launch.
                LogReportingAPI.observabilityDebug("Visit https://observability.browserstack.com/builds/" + config.getBuildHashedId() + " to view build report, insights, and many more debugging information all at one place!\n", true, false);
            }
        } catch (Throwable e) {
            stopBuild.failed(e);
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in stop build request : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }

    }

    @Override
    @NeedsTO
    public void hookStarted(HookData hookData) {
        LOGGER.trace("hookStarted: called with hookData");

        if (ObservabilityUtilityMethods.shouldSkipEvent("HookStart")) {
            return;
        }
        // The HookData variant only marks triggered here. Success is counted later by
        // eventsSuccess, when the batch that holds this event has been sent.
        try {
            hookStartedEvents.triggered();
            sendRunEvent("HookRunStarted", hookData);
        } catch (Throwable e) {
            hookStartedEvents.failed();
            LogReportingAPI.observabilityDebug("Exception in hookStarted(HookData): " + UtilityMethods.getStackTraceAsString(e), false, true);
        }
    }

    @Override
    @NeedsTO
    public void hookStarted(JSONObject jsonObject) {
        LOGGER.trace("hookStarted: called with JSON data");

        if (ObservabilityUtilityMethods.shouldSkipEvent("HookStart")) {
            return;
        }
        try {
            // The JSON variant is queued as given, so the caller must already have set event_type
            // and any run data that the batch callback reads.
            hookStartedEvents.triggered();
            sendBatchEvents(jsonObject);
        } catch (Throwable e) {
            hookStartedEvents.failed();
            LogReportingAPI.observabilityDebug("Exception in hookStarted(JSONObject): " + UtilityMethods.getStackTraceAsString(e), false, true);
        }
    }

    @Override
    @NeedsTO
    public void hookFinished(JSONObject jsonObject) {
        LOGGER.trace("hookStarted: called with JSON data");

        if (ObservabilityUtilityMethods.shouldSkipEvent("HookFinish")) {
            return;
        }
        try {
            // The result is taken from hook_run.result in the JSON, so the finished counter is
            // split by outcome. The catch reads it again to mark the failure under the same
            // outcome.
            hookFinishedEvents.triggered(getResult(jsonObject, "hook"));
            sendBatchEvents(jsonObject);
        } catch (Throwable e) {
            hookFinishedEvents.failed(getResult(jsonObject, "hook"));
            LogReportingAPI.observabilityDebug("Exception in hookFinished(JSONObject): " + UtilityMethods.getStackTraceAsString(e), false, true);
        }
    }

    @Override
    @NeedsTO
    public void hookFinished(HookData hookData) {
        LOGGER.trace("hookFinished: called with hook data");

        if (ObservabilityUtilityMethods.shouldSkipEvent("HookFinish")) {
            return;
        }
        try {
            // The result status comes from the HookData object, while the JSON variant reads it
            // from the payload.
            hookFinishedEvents.triggered(hookData.getResultStatus());
            sendRunEvent("HookRunFinished", hookData);
        } catch (Throwable e) {
            hookFinishedEvents.failed(hookData.getResultStatus());
            LogReportingAPI.observabilityDebug("Exception in hookFinished(HookData): " + UtilityMethods.getStackTraceAsString(e), false, true);
        }
    }

    @Override
    @NeedsTO
    public void testStarted(TestData testData) {
        LOGGER.trace("testStarted: called with test data");

        if (ObservabilityUtilityMethods.shouldSkipEvent("TestStart")) {
            return;
        }
        try {
            // Test start events are counted without a result, like hook starts; only finished
            // events carry an outcome.
            testStartedStats.triggered();
            sendRunEvent("TestRunStarted", testData);
        } catch (Throwable e) {
            testStartedStats.failed();
            LogReportingAPI.observabilityDebug("Exception in testStarted(TestData): " + UtilityMethods.getStackTraceAsString(e), false, true);
        }
    }

    @Override
    @NeedsTO
    public void testStarted(JSONObject jsonObject) {
        LOGGER.trace("testStarted: called with json object");

        if (ObservabilityUtilityMethods.shouldSkipEvent("TestStart")) {
            return;
        }
        try {
            // If queuing throws, the catch logs the error and marks the start as failed, so a
            // failed queue counts against the same counter.
            testStartedStats.triggered();
            sendBatchEvents(jsonObject);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("Exception in testStarted(JSONObject): " + UtilityMethods.getStackTraceAsString(e), false, true);
            testStartedStats.failed();
        }
    }

    @Override
    @NeedsTO
    public void testFinished(TestData testData) {
        LOGGER.trace("testFinished: called with test data");

        if (ObservabilityUtilityMethods.shouldSkipEvent("TestFinish")) {
            return;
        }
        try {
            // The finished counter is marked with the test's result status before the event is
            // built, so serialisation errors in sendRunEvent are counted under that status too.
            testFinishedEvents.triggered(testData.getResultStatus());
            sendRunEvent("TestRunFinished", testData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("Exception in testFinished(TestData): " + UtilityMethods.getStackTraceAsString(e), false, true);
            testFinishedEvents.failed(testData.getResultStatus());
        }
    }

    @Override
    @NeedsTO
    public void testFinished(JSONObject jsonObject) {
        LOGGER.trace("testFinished: called with json data");

        if (ObservabilityUtilityMethods.shouldSkipEvent("TestFinish")) {
            return;
        }
        try {
            // Reads test_run.result from the JSON; the payload is expected to carry a test_run
            // object.
            testFinishedEvents.triggered(getResult(jsonObject, "test"));
            sendBatchEvents(jsonObject);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("Exception in testFinished(JSONObject): " + UtilityMethods.getStackTraceAsString(e), false, true);
            testFinishedEvents.failed(getResult(jsonObject, "test"));
        }
    }

    @Override
    @NeedsTO
    public void logCreated(JSONObject data) {
        LOGGER.trace("logCreated: called");

        if (ObservabilityUtilityMethods.shouldSkipEvent("Logs")) {
            return;
        }
        try {
            // Each log entry in the payload is counted on its own kind, and the whole payload is
            // then queued as one event.
            markLogs("triggered", data);
            sendBatchEvents(data);
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("Exception in logCreated(JSONObject): " + UtilityMethods.getStackTraceAsString(e), false, true);
            markLogs("failed", data);
        }
    }

    @Override
    @NeedsTO
    public void onScreenshot(JSONArray jsonArray) {
        LOGGER.trace("onScreenshot: called");

        if (ObservabilityUtilityMethods.shouldSkipEvent("Screenshots")) {
            return;
        }
        try {
            // Only the first element of the array is used for the log counts, and its logs list
            // decides which kinds are marked. The upload is counted as pending until the finally
            // block.
            markLogs("triggered", (JSONObject) jsonArray.get(0));
            pendingUploads.incrementAndGet();
            RequestUtils.screenshots(jsonArray);
            markLogs("success", (JSONObject) jsonArray.get(0));
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("Exception in onScreenshot " + ObservabilityUtilityMethods.getStackTraceAsString(e), false, true);
            markLogs("failed", (JSONObject) jsonArray.get(0));
        } finally {
            // Decrementing in finally keeps the count balanced whether the upload succeeds or
            // throws, so uploadPending is not left waiting on a finished call.
            pendingUploads.decrementAndGet();
        }
    }

    /**
     * Polls recursively, sleeping waitInterval each time while uploads are pending and time
     * remains. With (1000, 100) it sleeps at most ten times, at timeouts 1000 down to 100, and
     * returns when it is called with 0. It returns at once when the count is zero or below.
     */
    public void uploadPending(int waitTimeout, int waitInterval) throws InterruptedException {
        if (pendingUploads.get() > 0) {
            if (waitTimeout > 0) {
                LOGGER.debug("Waiting to upload pending uploads");
                Thread.sleep(waitInterval);
                uploadPending(waitTimeout - waitInterval, waitInterval);
            }
        }
    }

    @Override
    @NeedsTO
    public void cbtSessionCreated(JSONObject data) {
        LOGGER.trace("onScreenshot: called");
        try {
            // Unlike the other event methods, no shouldSkipEvent check is made before a session
            // event is counted and queued.
            cbtSessionEvents.triggered();
            sendBatchEvents(data);
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("Exception in cbtSessionCreated " + ObservabilityUtilityMethods.getStackTraceAsString(e), false, true);
            cbtSessionEvents.failed();
        }
    }

    /**
     * Maps each log kind through LOG_KIND_USAGE_MAP, keeping the raw kind when it has no entry,
     * and marks it with the given status. Errors such as a missing logs list are logged rather
     * than thrown, so a counting problem does not stop the upload.
     */
    private void markLogs(String status, JSONObject data) {
        try {
            ArrayList<JSONObject> logs = (ArrayList<JSONObject>) data.get("logs");
            for (JSONObject log : logs) {
                String kind = (String) log.get("kind");
                logEvents.mark(status, Constants.LOG_KIND_USAGE_MAP.getOrDefault(kind, kind));
            }
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("Exception in marking logs with status - " + status + ": " +  ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Any kind other than "test" reads from hook_run. A payload without the run object throws a
     * NullPointerException, which callers catch.
     */
    private String getResult(JSONObject jsonObject, String kind) {
        String runStr = kind.equals("test") ? "test_run" : "hook_run";
        JSONObject runData = (JSONObject) jsonObject.get(runStr);
        return (String) runData.get("result");
    }

    /**
     * Called from the batch callback when a send fails. It routes each event to its counter by
     * event_type, and unknown types are ignored.
     */
    private void eventsFailed(List<JSONObject> events) {
        for (JSONObject event: events) {
            String eventType = (String) event.get("event_type");
            if (eventType.equals("TestRunStarted")) {
                testStartedStats.failed();
            } else if (eventType.equals("TestRunFinished")) {
                testFinishedEvents.failed(getResult(event, "test"));
            } else if (eventType.equals("HookRunStarted")) {
                hookStartedEvents.failed();
            } else if (eventType.equals("HookRunFinished")) {
                hookFinishedEvents.failed(getResult(event, "hook"));
            } else if (eventType.equals("CBTSessionCreated")) {
                cbtSessionEvents.failed();
            } else if (eventType.equals("LogCreated")) {
                markLogs("failed", event);
            }
        }
    }

    /**
     * Mirrors eventsFailed for a batch that was sent, so each event's counter moves from triggered
     * to success only after the request returns.
     */
    private void eventsSuccess(List<JSONObject> events) {
        for (JSONObject event: events) {
            String eventType = (String) event.get("event_type");
            if (eventType.equals("TestRunStarted")) {
                testStartedStats.success();
            } else if (eventType.equals("TestRunFinished")) {
                testFinishedEvents.success(getResult(event, "test"));
            } else if (eventType.equals("HookRunStarted")) {
                hookStartedEvents.success();
            } else if (eventType.equals("HookRunFinished")) {
                hookFinishedEvents.success(getResult(event, "hook"));
            } else if (eventType.equals("CBTSessionCreated")) {
                cbtSessionEvents.success();
            } else if (eventType.equals("LogCreated")) {
                markLogs("success", event);
            }
        }
    }

    private void sendBatchEvents(JSONObject jsonObject) {
        LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Request Kind " + jsonObject.getOrDefault("event_type", null) + "\n", false, false);
        // The batcher and its flush callback are created lazily on the first event, and every
        // later event goes to the same instance.
        if (requestBatcher == null) {
            requestBatcher = RequestBatcher.checkAndGetInstance(data -> {
                // A flush counts as a pending upload, so onComplete's wait also covers batches
                // that are being sent when the run ends.
                pendingUploads.incrementAndGet();
                JSONArray jsonArray = new JSONArray();
                jsonArray.addAll(data);
                try {
                    RequestUtils.events(jsonArray);
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Batch event successfull!" + "\n", false, false);
                    eventsSuccess(data);
                } catch (Exception e) {
                    // Failures are counted before the exception is thrown again, so the batcher
                    // still sees the error after the counters have been updated.
                    eventsFailed(data);
                    throw e;
                } finally {
                    pendingUploads.decrementAndGet();
                }
            });
        }

        requestBatcher.pushToBatch(jsonObject);
    }

    /**
     * Builds {"event_type": eventType, eventKey: event data} so that run events have the same
     * shape as the JSON-based events on the batch path.
     */
    private void sendRunEvent(String eventType, EventData eventData) throws Exception {
        LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Request Kind " + eventType + "\n", false, false);
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> eventDataMap = eventData.dataForEvent(eventType);
        data.put("event_type", eventType);
        data.put(eventData.eventKey(), eventDataMap);

        // Serialising with Jackson and parsing again with json-simple turns nested maps and
        // objects into JSONObject and JSONArray, which the batcher and getResult cast to.
        String jsonString = new ObjectMapper().writeValueAsString(data);
        JSONParser parser = new JSONParser();
        JSONObject jsonObject = (JSONObject) parser.parse(jsonString);

        sendBatchEvents(jsonObject);
    }

    /**
     * The build hashed id becomes a system property for every session that gets a launch response,
     * before the test-ops check.
     */
    private void processLaunchResponse(JSONObject response, BrowserStackConfig browserStackConfig) {
        Object buildHashedId = response.get("build_hashed_id");
        if (buildHashedId != null) {
            System.setProperty("BROWSERSTACK_TESTHUB_UUID", buildHashedId.toString());
        }

        LOGGER.debug("BROWSERSTACK_TESTHUB_UUID : " + String.valueOf(buildHashedId));

        // Only test-ops sessions store the JWT, build id and screenshot setting in Config, and
        // later calls and the report link depend on these.
        if (!browserStackConfig.isTestOpsSession()) {
            LOGGER.trace("processLaunchResponse: Not an Observability session, returning");
            return;
        }

        if (response.get("jwt") != null) {
            config.setAuthToken(response.get("jwt").toString());
        }
        if (buildHashedId != null) {
            config.setBuildHashedId(buildHashedId.toString());
        }
        // The screenshot setting is stored as text, whatever type the response gives it.
        if (response.get("allow_screenshots") != null) {
            config.setAllowScreenshots(response.get("allow_screenshots").toString());
        }
        LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Build creation successfull!\n", false, false);
    }

    private void processLaunchErrorResponse(JSONObject response) {
        // A null response means the error body could not be turned into JSON, so only a generic
        // failure message is shown.
        if (response == null) {
            LogReportingAPI.CONSOLE_LOGGER.error("Data upload to BrowserStack Test Observability failed.");
            return;
        }
        // Adding "" turns a missing key into the text "null", which falls through to the default
        // case. Access-denied messages are logged at info, and all the others at error.
        String errorType = response.get("errorType") + "";
        String message = response.get("message") + "";
        switch(errorType) {

            case "ERROR_INVALID_CREDENTIALS":
                LogReportingAPI.CONSOLE_LOGGER.error(message);
                break;
            case "ERROR_ACCESS_DENIED":
                LogReportingAPI.CONSOLE_LOGGER.info(message);
                break;
            case "ERROR_SDK_DEPRECATED":
                LogReportingAPI.CONSOLE_LOGGER.error(message);
                break;
            default:
                LogReportingAPI.CONSOLE_LOGGER.error(message);
        }
    }
}
