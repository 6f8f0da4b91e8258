/*
 * Collects Cucumber scenario and step results from a Serenity run, sends them as test-run events
 * to the Listener service, and names and marks the remote browser session. The get*Patch methods
 * return Java source text that calls testStarted, stepStarted, stepFinished and testFinished with
 * a shared test id made of the story id plus the running platform index. Those four calls share
 * the container map, the step buffer and the banked-data stores below. testStarted creates a
 * container, and steps are attached to it, or buffered when it does not exist yet. testFinished
 * sends the finished event, flushes the logs and screenshots banked by bankDataForTestFinish under
 * the container's UUID, and then drops the per-test state. The Serenity version is detected once,
 * at class load, and it chooses both the banked-data store and the TestOutcome package named in
 * the emitted source.
 */
package com.browserstack.serenityListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SerenityEventListener
{
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(SerenityEventListener.class);
    /**
     * Shared configuration singleton; testStoryStarted and testFinished null-check it before
     * reading session flags.
     */
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    /**
     * Computed once at class load. It is true for serenity-core 3.9.8 and later, and it is also
     * true when no version can be found or detection throws, because the helper then returns
     * false.
     */
    private static Boolean isSerenityVersionBatch4 = !isSerenityVersionLowerThanBatch4();
    // testFinished's fallback puts a null container, which ConcurrentHashMap would reject.
    private static final Map<String, SerenityContainer> CurrentSerenityContainerMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Step maps per test id that arrive while no container exists. stepFinished completes them in
     * place and testFinished replays them into a fallback container. testStarted and testFinished
     * both reset the entry to an empty list.
     */
    private static final ConcurrentHashMap<String, ArrayList<Map<String, String>>> CurrentSerenityStepsMap = new ConcurrentHashMap<>();
    /**
     * Banked requests for Serenity below 3.9.8, one list per thread, so a request is tied to the
     * thread that ran the test. testStarted clears it and sendBankedDataAndClear drains it.
     */
    private static final ThreadLocal<ArrayList<JSONObject>> BankedDataMap = ThreadLocal.withInitial(() -> new ArrayList<JSONObject>());
    /**
     * Banked requests for 3.9.8 and later, keyed by test name + "-" + platform index rather than
     * by thread. bankDataForTestFinish builds the key from CurrentTestMap's current test name, and
     * sendBankedDataAndClear builds it from the container's scenario name. Data is only sent when
     * the two keys are equal.
     */
    private static final ConcurrentHashMap<String, ArrayList<JSONObject>> BankedDataMapSerenity4 = new ConcurrentHashMap<>();
    /**
     * Maps the Serenity result adjective passed by the emitted testFinished call to the reported
     * status. Lookup is case-sensitive, and an adjective not listed here yields a null status.
     */
    private static final HashMap<String, String> TestStatusMapping = new HashMap<String, String>() {
        {
            put("Unsuccessful", "failed");
            put("Compromised", "failed");
            put("Broken", "failed");
            put("Failing", "failed");
            put("Aborted", "failed");
            put("Skipped", "skipped");
            put("Ignored", "skipped");
            put("Pending", "skipped");
            put("Passing", "passed");
            put("Undefined", "pending");
        }
    };
    private static final ServiceInterface listener = Listener.getInstance();

    /**
     * Decides whether the Serenity in use is older than 3.9.8. A version in the framework map
     * takes priority. Otherwise the serenity-core jar version is read from the process classpath.
     */
    private static Boolean isSerenityVersionLowerThanBatch4()
    {
        try {
            String currentProcessClasspath = JavaProperties.getClassPath();
            String serenityVersion = browserStackConfig.getFrameworkVersionMap().get("serenity");
            // Example: if the framework map holds "3.6.0", that is smaller than "3.9.8", so this
            // returns true and isSerenityVersionBatch4 becomes false. If both sources are null,
            // the condition fails and the method returns false.
            if ((serenityVersion != null || currentProcessClasspath != null) && UtilityMethods.isComparableVersionSmall(serenityVersion != null ? serenityVersion : UtilityMethods.getJarVersion(currentProcessClasspath, "serenity-core"), "3.9.8")) {
                return true;
            }
            return false;
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in detecting serenity-core version : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
        return false;
    }

    /**
     * Returns the container registered for the id between testStarted and testFinished, and null
     * outside that window.
     */
    public static SerenityContainer getCurrentSerenityContainerInstance(String uniqueTestId)
    {
        return CurrentSerenityContainerMap.get(uniqueTestId);
    }

    /**
     * In a test-ops session, replaces System.out and System.err with LogReportingAPI streams that
     * wrap whatever streams are current at call time. The second argument distinguishes err (true)
     * from out (false).
     */
    public static void testStoryStarted()
    {
        try {
            if (browserStackConfig != null && browserStackConfig.isTestOpsSession()) {
                PrintStream origOut = System.out;
                PrintStream interceptor_out = new LogReportingAPI(origOut, false);
                System.setOut(interceptor_out);

                PrintStream origErr = System.err;
                PrintStream interceptor_err = new LogReportingAPI(origErr, true);
                System.setErr(interceptor_err);
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in patching log stream : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    public static void testStarted(String uniqueTestId, String testTitle, String featureName, String featureDescription, String featureFilePath, ZonedDateTime startTime)
    {
        try {
            // Resolves the feature path against the absolute working directory, then strips that
            // directory prefix. Example: with working dir /work/proj and match
            // /work/proj/src/test/a.feature, the stored path is /src/test/a.feature.
            featureFilePath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), featureFilePath);
            featureFilePath = featureFilePath.replace(Paths.get(".").toAbsolutePath().normalize().toString(), "");
            // Start time may be null when the emitted call passes no timestamp. testTitle is used
            // for both name fields, with the fixed kind "Scenario".
            SerenityContainer instance = new SerenityContainer(
                (startTime != null) ? startTime.toInstant() : null,
                UUID.randomUUID().toString(),
                featureName,
                featureDescription,
                featureFilePath,
                testTitle,
                testTitle,
                "Scenario");
            // Registering the container makes later stepStarted/stepFinished calls for this id
            // attach to it instead of to the buffer.
            CurrentSerenityContainerMap.put(uniqueTestId, instance);
            // Any steps buffered under this id earlier are discarded here.
            CurrentSerenityStepsMap.put(uniqueTestId, new ArrayList<>());
            // Clears this thread's banked list, so requests left over from an earlier test on the
            // same thread are not sent with this one.
            BankedDataMap.get().clear();
            // Links the current thread id to this container's UUID for code that looks the running
            // test up by thread.
            CurrentTestMap.addToCurrentTestMap((int)Thread.currentThread().getId(), instance.getUUID());

            // Uses the driver registered for this thread, if any, for the sync call.
            TestNgCurrentRemoteWebdriver testNGRemoteWebDriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)Thread.currentThread().getId());
            ObservabilityUtilityMethods.sendSync(testNGRemoteWebDriver, browserStackConfig);
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Test Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Names the browser session "story - test" and sets its status from the Serenity result. It
     * uses the driver object when it is alive, and otherwise falls back to the REST API with a
     * stored session id. Any error is logged, not thrown.
     */
    public static void markSessionContext(String testTitle, String storyTitle, String testStatus, String testOutcome, Object remoteWebDriver) {
        try
        {
            String sessionId = null;
            LOGGER.debug("Updating session name : " + storyTitle + " - " + testTitle + ":" + SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver));
            // This sentinel title only records the driver's session id for later calls, then
            // returns without naming or marking anything.
            if (testTitle.equalsIgnoreCase("Test outcome unavailable")) {
                if (SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver) != null) {
                    LOGGER.debug("Adding driver for thread id " + UtilityMethods.getCurrentThreadId());
                    try {
                        ObservabilitySeleniumUtilityMethods.addToSerenity4DriverIds(SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver).getSessionId().toString());
                    }
                    catch (Throwable ex) {
                        LOGGER.debug("Error in getting id: " + ex);
                    }
                }
                return;
            }
            // No usable driver object, so the session id stored by an earlier sentinel call is
            // used instead.
            if (SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver) == null) {
                LOGGER.debug("Getting driver for thread id " + UtilityMethods.getCurrentThreadId());
                sessionId = ObservabilitySeleniumUtilityMethods.getSerenity4DriverId();
            }
            LOGGER.debug("Updating session name : " + storyTitle + " - " + testTitle + ":" + SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver) + " : " + sessionId);
            // A driver that is present but not alive leaves sessionId null, so neither the name
            // branch nor the REST branch runs.
            if (SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver))) {
                SeleniumMethodUtils.markSessionName(storyTitle + " - " + testTitle, SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver));
            }
            else if (sessionId != null) {
                SeleniumMethodUtils.markSessionNameRestApi(sessionId, storyTitle + " - " + testTitle);
            }
            LOGGER.debug("Updating session status : " + testStatus + " : " + SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver));
            // Case-insensitive match. passing marks "passed" with an empty reason. The four
            // failure words mark "failed" with testOutcome as the reason. Any other result, such
            // as skipped or pending, leaves the session status unchanged.
            if (testStatus.equalsIgnoreCase("passing")) {
                if (SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver))) {
                    SeleniumMethodUtils.markSessionStatus("passed", "", SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver));
                }
                else if (sessionId != null) {
                    SeleniumMethodUtils.markSessionStatusRestApi(sessionId, "", "passed");
                }
            }
            else if (testStatus.equalsIgnoreCase("failing") || testStatus.equalsIgnoreCase("compromised") || testStatus.equalsIgnoreCase("broken") || testStatus.equalsIgnoreCase("aborted")) {
                if (SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver))) {
                    SeleniumMethodUtils.markSessionStatus("failed", testOutcome, SeleniumMethodUtils.castToRemoteDriver(remoteWebDriver));
                }
                else if (sessionId != null) {
                    SeleniumMethodUtils.markSessionStatusRestApi(sessionId, testOutcome, "failed");
                }
            }
        }
        catch (Throwable ex) {
            LOGGER.error("Error in setting test context " + ex);
        }
    }

    /**
     * Finalises a scenario. It updates or creates its container, sends the TestRunFinished event,
     * flushes banked logs and screenshots under its UUID, and then clears the id's container,
     * steps and thread link. Every error is caught and logged.
     */
    public static void testFinished(String uniqueTestId, String testTitle, String testStatus, String featureName, String featureDescription, String featureFilePath, String testOutcome, String failureType, StackTraceElement[] failureStacktrace, String startedAt, Long duration, List<String> tags, Map<String, String> examples, ZonedDateTime finishedAt)
    {
        try {
            SerenityContainer instance = CurrentSerenityContainerMap.get(uniqueTestId);

            if (instance != null) {
                // The normal path passes a null duration. Only the fallback below passes
                // Serenity's duration.
                instance.update(testOutcome, failureType, failureStacktrace, TestStatusMapping.get(testStatus), startedAt, null, tags, examples, finishedAt != null ? finishedAt.toInstant() : null);
            }
            else {
                // Fallback when testStarted did not register a container. The path is made
                // relative in the same way as in testStarted, and no start time is known.
                featureFilePath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), featureFilePath);
                featureFilePath = featureFilePath.replace(Paths.get(".").toAbsolutePath().normalize().toString(), "");
                CurrentSerenityContainerMap.put(uniqueTestId, instance);
                // Backup initialize case in case testStarted has not been called
                instance = new SerenityContainer(
                    null,
                    UUID.randomUUID().toString(),
                    featureName,
                    featureDescription,
                    featureFilePath,
                    testTitle,
                    testTitle,
                    "Scenario");
                instance.update(testOutcome, failureType, failureStacktrace, TestStatusMapping.get(testStatus), startedAt, duration, tags, examples, finishedAt != null ? finishedAt.toInstant() : null);

                // Adding steps data in case of testStarted was not called
                ArrayList<Map<String, String>> testStepsInMemory = CurrentSerenityStepsMap.get(uniqueTestId);
                if (testStepsInMemory != null) {
                    for (Map<String, String> currentStep : testStepsInMemory) {
                        instance.addStepData(currentStep);
                    }
                }
            }

            // The event is only sent in a test-ops session that also has build and auth settings.
            // Banked data is flushed either way.
            if (browserStackConfig != null && browserStackConfig.isTestOpsSession() && Config.getInstance().isBuildAndAuthPresent()) {
                listener.testFinished(populateTestDataForSerenity(instance, "TestRunFinished"));
            }

            // Must run before the container is removed, because it reads the container's UUID and
            // scenario name.
            sendBankedDataAndClear(instance);

            CurrentSerenityContainerMap.remove(uniqueTestId);
            CurrentTestMap.removeFromCurrentTestMap((int)Thread.currentThread().getId());
            // Leaves an empty buffer for the id rather than removing it.
            CurrentSerenityStepsMap.put(uniqueTestId, new ArrayList<>());

            // Same thread-driver sync as testStarted, done after the per-test state is cleared.
            TestNgCurrentRemoteWebdriver testNGRemoteWebDriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)Thread.currentThread().getId());
            ObservabilityUtilityMethods.sendSync(testNGRemoteWebDriver, browserStackConfig);
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Test Finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Records a pending step with a fresh id and a start time. It goes into the container if one
     * exists, or into the step buffer otherwise.
     */
    public static void stepStarted(String uniqueTestId, String stepDescription, ZonedDateTime startedAt)
    {
        try {
            // Descriptions containing "({" are dropped here and in stepFinished alike, so such
            // steps are never recorded.
            if (stepDescription.contains("({")) {
                return;
            }

            SerenityContainer instance = CurrentSerenityContainerMap.get(uniqueTestId);
            Map<String, String> currentStep = new HashMap<String, String>();
            currentStep.put("id", UUID.randomUUID().toString());
            // The keyword is the first space-separated token. Example: "Given user logs in" gives
            // keyword "Given" and text "user logs in".
            currentStep.put("keyword", stepDescription.split(" ")[0]);

            // Steps whose first word is not a listed Cucumber keyword are ignored.
            if (!Arrays.asList(Constants.CUCUMBER_JAVA_STEP_KEYWORDS).contains(currentStep.get("keyword"))) {
                return;
            }

            currentStep.put(
                "text",
                stepDescription.replace(currentStep.get("keyword") + " ", ""));
            currentStep.put(
                "started_at",
                (startedAt != null) ? startedAt.toInstant().toString() : Instant.now().toString());
            // finished_at null and result "pending" are what the buffer search in stepFinished
            // uses to find this step again.
            currentStep.put("finished_at", null);
            currentStep.put("duration", null);
            currentStep.put("result", "pending");

            if (instance != null) {
                instance.addStepData(currentStep);
            }
            else {
                CurrentSerenityStepsMap.computeIfAbsent(uniqueTestId, k -> new ArrayList<>()).add(currentStep);
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Step Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Builds the finishing half of a step: keyword, text, finish time, result and failure details.
     * It then merges that half into the matching started step, either through the container or by
     * searching the buffer.
     */
    public static void stepFinished(String uniqueTestId, String stepDescription, Throwable stepThrowable, String pendingStepMessage, boolean isPending, boolean isIgnored, ZonedDateTime finishedAt)
    {
        try {
            if (stepDescription.contains("({")) {
                return;
            }

            SerenityContainer instance = CurrentSerenityContainerMap.get(uniqueTestId);
            Map<String, String> currentStep = new HashMap<String, String>();
            // Keyword filtering matches stepStarted, so only steps that could have been started
            // are finished.
            currentStep.put("keyword", stepDescription.split(" ")[0]);
            if (!Arrays.asList(Constants.CUCUMBER_JAVA_STEP_KEYWORDS).contains(currentStep.get("keyword"))) {
                return;
            }

            currentStep.put(
                "text",
                stepDescription.replace(currentStep.get("keyword") + " ", ""));
            currentStep.put(
                "finished_at",
                (finishedAt != null) ? finishedAt.toInstant().toString() : Instant.now().toString());

            // A throwable wins over the flags. Its type is "AssertionError" if the text of
            // toString contains that word, and "UnhandledError" otherwise.
            if (stepThrowable != null) {
                currentStep.put(
                    "failure_reason",
                    (stepThrowable.toString() != null) ? stepThrowable.toString() : stepThrowable.getMessage().replaceAll("\n", " "));
                currentStep.put(
                    "failure_type",
                    (stepThrowable.toString().indexOf("AssertionError") != -1) ? "AssertionError" : "UnhandledError");
                currentStep.put(
                    "result",
                    "failed");
            }
            else if ((!isPending) && (!isIgnored)) {
                currentStep.put(
                    "result",
                    "passed");
            }
            else {
                // Pending or ignored steps are reported as skipped. Only pending ones carry a
                // message, which becomes failure_reason.
                currentStep.put(
                    "result",
                     "skipped");
                if (pendingStepMessage != null) {
                    currentStep.put(
                        "failure_reason",
                        pendingStepMessage);
                }
            }

            if (instance != null) {
                instance.updateStepData(currentStep);
            }
            else {
                ArrayList<Map<String, String>> testStepsInMemory = CurrentSerenityStepsMap.get(uniqueTestId);
                // Searches from newest to oldest, so the most recent unfinished pending step with
                // the same keyword+text is closed. That keeps repeated identical steps paired
                // correctly.
                for (int i = testStepsInMemory.size() - 1; i >= 0; i--) {
                    Map<String, String> stepMap = testStepsInMemory.get(i);
                    if ((stepMap.get("keyword") + stepMap.get("text")).equals(currentStep.get("keyword") + currentStep.get("text")) && stepMap.get("finished_at") == null && stepMap.get("result").equals("pending")) {
                        Set<String> allKeys = currentStep.keySet();
                        Iterator<String> keys = allKeys.iterator();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            stepMap.put(key, currentStep.get(key));
                        }
                        // Duration in milliseconds as a string. Example: started
                        // 2000-01-01T00:00:00Z and finished 2000-01-01T00:00:01.250Z give "1250".
                        stepMap.put("duration", "" + Duration.between(Instant.parse(stepMap.get("started_at")), Instant.parse(stepMap.get("finished_at"))).toMillis());
                        testStepsInMemory.set(i, stepMap);
                        CurrentSerenityStepsMap.put(uniqueTestId, testStepsInMemory);
                        // Only the first match is updated, and then the method returns.
                        return;
                    }
                }
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Step Finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Stores a log or screenshot request until testFinished can stamp it with the test run UUID.
     * The store depends on the detected Serenity version.
     */
    public static void bankDataForTestFinish(JSONObject requestParams)
    {
        if (!isSerenityVersionBatch4) {
            BankedDataMap.get().add(requestParams);
        }
        else {
            // The key must equal the container's scenario name + "-" + platform index built in
            // sendBankedDataAndClear, or the data is never flushed for that test.
            String uniqueID = CurrentTestMap.getSerenity4CurrentTestName() + "-" + UtilityMethods.getRunningPlatformIndex();
            ArrayList<JSONObject> data = BankedDataMapSerenity4.computeIfAbsent(uniqueID, k -> new ArrayList<>());
            data.add(requestParams);
        }
    }

    /**
     * Sends each banked request with its first log stamped with this container's UUID, then
     * empties the store that was read.
     */
    private static void sendBankedDataAndClear(SerenityContainer instance)
    {
        String uuidForCurrentInstance = instance.getUUID();
        String uniqueID = null;

        ArrayList<JSONObject> bankedData;

        if (isSerenityVersionBatch4) {
            uniqueID = instance.getScenarioName() + "-" + UtilityMethods.getRunningPlatformIndex();
            bankedData = BankedDataMapSerenity4.get(uniqueID);
        }
        else {
            bankedData = BankedDataMap.get();
        }
        // Nothing banked for this key means the loop simply runs zero times.
        if (bankedData == null) {
            bankedData = new ArrayList<>();
        }

        // Parse data and sending to API with updated test_run_uuid for Screenshots
        for (int i = 0; i < bankedData.size(); i++) {
            JSONObject requestParams = bankedData.get(i);
            try {
                // A JSONObject built from a Map copies the entries but not their values, so the
                // logs list below is the same object held by the banked request.
                JSONObject data = new JSONObject((Map)requestParams.get("data"));
                ArrayList<JSONObject> logs = (ArrayList<JSONObject>)(data.get("logs"));
                // Requests with an empty logs list are skipped.
                if (logs.size() > 0) {
                    JSONObject log = logs.get(0);
                    log.put(
                        "test_run_uuid",
                        uuidForCurrentInstance);
                    // Only the first log is kept, now carrying test_run_uuid.
                    logs.clear();
                    logs.add(log);
                    data.put(
                        "logs",
                        logs);
                    // Screenshots go to onScreenshot wrapped in a one-element JSONArray. Log lines
                    // go to logCreated as the bare object. Any other requestKind is not sent.
                    if (requestParams.get("requestKind").toString().equals("Screenshot:LogCreated")) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.add(data);
                        jsonArray.toJSONString();
                        listener.onScreenshot(jsonArray);
                    }
                    else if (requestParams.get("requestKind").toString().equals("LogReportingAPI:LogCreated")) {
                        data.toJSONString();
                        listener.logCreated(data);
                    }
                }
            }
            catch (Throwable e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in batching banked data : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            }
        }
        // Make sure list is cleared at end
        if (isSerenityVersionBatch4) {
            BankedDataMapSerenity4.put(uniqueID, new ArrayList<>());
        }
        else {
            BankedDataMap.get().clear();
        }
    }

    /**
     * Builds the {event_type, test_run} payload from the container. If anything throws, the error
     * is logged and whatever was filled in so far is returned, possibly without test_run.
     */
    private static JSONObject populateTestDataForSerenity(SerenityContainer instance, String eventType)
    {
        JSONObject data = new JSONObject();
        try {
            data.put(
                "event_type",
                eventType);

            JSONObject testData = new JSONObject();
            testData.put(
                "framework",
                "Serenity");
            testData.put(
                "uuid",
                instance.getUUID());
            testData.put(
                "name",
                instance.getName());
            // scope repeats the test name, and scopes is a one-element list holding the feature
            // name.
            testData.put(
                "scope",
                instance.getName());
            testData.put(
                "scopes",
                Arrays.asList(instance.getFeatureName()));
            testData.put(
                "file_name",
                instance.getFileParams().get("file_name"));
            testData.put(
                "location",
                instance.getFileParams().get("location"));
            testData.put(
                "vc_filepath",
                instance.getFileParams().get("vc_filepath"));
            testData.put(
                "result",
                instance.getStatus());
            // Test markers are read by position: 0 is start, 1 is finish, 2 is duration in ms.
            testData.put(
                "started_at",
                instance.getTestMarkers().get(0));
            testData.put(
                "finished_at",
                instance.getTestMarkers().get(1));
            testData.put(
                "duration_in_ms",
                instance.getTestMarkers().get(2));
            testData.put(
                "tags",
                instance.getTags());
            testData.put(
                "meta",
                instance.getMeta());
            // Failure fields are added for any event type containing "Finished".
            if (eventType.contains("Finished")) {
                testData.put(
                    "failure",
                    instance.getFailureParams().get("failure"));
                testData.put(
                    "failure_reason",
                    instance.getFailureParams().get("failure_reason"));
                testData.put(
                    "failure_type",
                    instance.getFailureParams().get("failure_type"));
            }
            // The code body is attached only for the exact TestRunFinished type, ignoring case.
            if (eventType.equalsIgnoreCase("TestRunFinished")) {
                JSONObject body = new JSONObject();
                body.put(
                    "lang",
                    "java");
                body.put(
                    "code",
                    instance.getCode());
                testData.put(
                    "body",
                    body);
            }

            // The test-name key is passed to the integrations lookup only for 3.9.8 and later.
            // Older versions pass null.
            String uniqueID = CurrentTestMap.getSerenity4CurrentTestName() + "-" + UtilityMethods.getRunningPlatformIndex();
            testData.put(
                "integrations",
                ObservabilitySeleniumUtilityMethods.getIntegrationsData(null, isSerenityVersionBatch4 ? uniqueID : null));
            data.put(
                "test_run",
                testData);

        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }

        return data;
    }

    /**
     * Returns Java source text rather than running anything. The text reads testSource,
     * storyUnderTest, testName and, when hasStartTimeArg is true, startTime, so those names must
     * be in scope wherever it is compiled. It calls testStarted only for the "cucumber" test
     * source.
     */
    public static String getTestStartedPatch(Boolean hasStartTimeArg)
    {
        StringBuilder patchBuilder = new StringBuilder();

        patchBuilder.append("try {\n");
        // The ternary binds looser than "+", so a null story gives an id of "" without the
        // platform index. Otherwise the id is story id + platform index, which matches the ids
        // built by the step and finish snippets.
        patchBuilder.append("    if(this.testSource.equalsIgnoreCase(\"cucumber\")) com.browserstack.serenityListeners.SerenityEventListener.testStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), testName, this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath(), " + (hasStartTimeArg ? "startTime" : "null") + ");\n");
        patchBuilder.append("} catch (java.lang.Throwable e) {\n");
        // Errors in the emitted code are logged at debug level and never propagate into the host
        // method.
        patchBuilder.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patchBuilder.append("}\n");

        return patchBuilder.toString();
    }

    /**
     * Returns source text that reads the current TestOutcome from the base step listener and
     * gathers tags, example values, the failure stack trace and timings. It passes them to
     * testFinished under the same story id + platform index key.
     */
    public static String getTestFinishedPatch(Boolean hasFinishTimeArg)
    {
        StringBuilder patchBuilder = new StringBuilder();
        patchBuilder.append("try {\n");

        // Getting TestOutcome from the base step listener
        if (isSerenityVersionBatch4) {
            patchBuilder.append("    net.thucydides.model.domain.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n");
        }
        else {
            patchBuilder.append("    net.thucydides.core.model.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n");
        }
        // Type arguments appear only inside comments, so the emitted code uses raw collection
        // types.
        patchBuilder.append("    java.util.ArrayList/*<java.lang.String>*/ testTags = new java.util.ArrayList/*<java.lang.String>*/();\n");
        patchBuilder.append("    java.lang.Object[] testTagsArray = testOutcome.getAllTags().toArray();\n");
        patchBuilder.append("    for(int i=0;i<testTagsArray.length;i++) {\n");
        patchBuilder.append("        testTags.add(testTagsArray[i].toString());\n");
        patchBuilder.append("    }\n");

        // Extract examples from dataTable
        if (isSerenityVersionBatch4) {
            patchBuilder.append("    net.thucydides.model.domain.DataTable dataTable = testOutcome.getDataTable();\n");
        }
        else {
            patchBuilder.append("    net.thucydides.core.model.DataTable dataTable = testOutcome.getDataTable();\n");
        }
        // Example values come from the data table row at index step count minus one. With no data
        // table, the map stays empty.
        patchBuilder.append("    int last = testOutcome.getTestSteps().size() - 1;\n");
        patchBuilder.append("    java.util.Map/*<java.lang.String,java.lang.String>*/ examplesMap = new java.util.HashMap/*<java.lang.String,java.lang.String>*/();\n");
        patchBuilder.append("    if(dataTable != null) {\n");
        if (isSerenityVersionBatch4) {
            patchBuilder.append("      net.thucydides.model.domain.DataTable.RowValueAccessor row = dataTable.row(last);\n");
        }
        else {
            patchBuilder.append("      net.thucydides.core.model.DataTable.RowValueAccessor row = dataTable.row(last);\n");
        }
        patchBuilder.append("      examplesMap = row.toStringMap();\n");
        patchBuilder.append("    }\n");
        // An empty array is passed when the outcome has no failure cause.
        patchBuilder.append("    StackTraceElement[] failureStacktrace = new StackTraceElement[0];\n");
        patchBuilder.append("    if(testOutcome.getTestFailureCause() != null) {\n");
        patchBuilder.append("        failureStacktrace = testOutcome.getTestFailureCause().getStackTrace();\n");
        patchBuilder.append("    }\n");
        // getResult().getAdjective() supplies the key looked up in TestStatusMapping. finishTime
        // is passed only when hasFinishTimeArg is true, and a literal null otherwise.
        patchBuilder.append("    if(this.testSource.equalsIgnoreCase(\"cucumber\")) com.browserstack.serenityListeners.SerenityEventListener.testFinished(testOutcome.getUserStory().getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), testOutcome.getTitle(), testOutcome.getResult().getAdjective(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath(), testOutcome.getErrorMessage(), testOutcome.getTestFailureErrorType(), failureStacktrace, testOutcome.getStartedAt(), testOutcome.getDuration(), testTags, examplesMap, " + (hasFinishTimeArg ? "finishTime" : "null") + ");\n");
        patchBuilder.append("} catch (java.lang.Throwable e) {\n");
        patchBuilder.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patchBuilder.append("}\n");
        return patchBuilder.toString();
    }

    /**
     * Returns source text for one step event, chosen by type. A type other than the five handled
     * here emits only the cucumber check with an empty body.
     */
    public static String getStepMethodPatch(String type, Boolean hasTimestamp)
    {
        StringBuilder patchBuilder = new StringBuilder();

        patchBuilder.append("try {\n");
        patchBuilder.append("if(this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");

        if (type.equals("START")) {
            // START takes the description from stepDescription.getName(), and the start time only
            // when hasTimestamp is true.
            patchBuilder.append("      com.browserstack.serenityListeners.SerenityEventListener.stepStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), stepDescription.getName(), " + (hasTimestamp ? "startTime" : "null") + ");\n");
        }
        else if (type.equals("FINISH")) {
            // The finishing variants take the description from the top of stepStack, so it must
            // match the text recorded by stepStarted for the step to be paired.
            patchBuilder.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, false, " + (hasTimestamp ? "time" : "null") + ");\n");
        }
        else if (type.equals("FAILED")) {
            // FAILED passes the failure's exception, which makes stepFinished record the step as
            // failed.
            patchBuilder.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), failure.getException(), (java.lang.String)null, false, false, null);\n");
        }
        else if (type.equals("IGNORED")) {
            // IGNORED sets only the isIgnored flag, which reports the step as skipped without a
            // message.
            patchBuilder.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, true, null);\n");
        }
        else if (type.equals("PENDING")) {
            // PENDING passes the host's message and sets isPending, so the step is skipped with
            // that message as its reason.
            patchBuilder.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, message, true, false, null);\n");
        }

        patchBuilder.append("}\n");
        patchBuilder.append("} catch (java.lang.Throwable e) {\n");
        patchBuilder.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patchBuilder.append("}\n");
        return patchBuilder.toString();
    }
}
