/*
 * Builds the JSON event payloads a TestNG listener sends for test runs, disabled tests and
 * configuration-hook runs. reportDisabledTests and populateTestDataForBSTestOps each fill a
 * "test_run" object, or a "hook_run" object for hooks, with a name, a scope chain from nested
 * suites, source paths resolved against the working directory and git root, result, timing, tags,
 * data-provider meta, failure backtrace and driver integration data. Before a test's finishing
 * payload is built, processAndSendBeforeHooks sends the before-hooks queued in CurrentTestMap,
 * linking each to that test's uuid. State is shared through static maps keyed by the calling
 * thread's id or the running platform index, plus a Cucumber thread-local, so results depend on
 * the calling thread. Errors while populating are caught and logged, and the possibly partial
 * object is still returned.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.com.google.gson.Gson;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Listener;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.testng.IInvokedMethod;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;

public class TestNGUtils {
    /**
     * The platform path separator. It turns dotted class names into relative paths such as
     * com/x/LoginTest, and it is compared with the parent directory's path to detect a filesystem
     * root.
     */
    private static final String fileSeparator = System.getProperty("file.separator");
    /**
     * Regex form of the separator, because String.split takes a regular expression. It is used
     * only when splitting hook scopes into their parts.
     */
    private static String fileSeparatorRegex = UtilityMethods.getFileSeparatorRegex();
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(TestNGUtils.class);

    /**
     * method to report disabled tests
     *
     * @param context context
     * @param method Method of the disabled test
     * @return JSON of data
     */

    public static JSONObject reportDisabledTests (ITestContext context, ITestNGMethod method) {
        // A fresh uuid is made for each disabled test. It serves both as the reported test uuid
        // and as the id that queued before-hooks are linked to.
        String uuidForDisabledTest = UUID.randomUUID().toString();
        // Hooks are sent before the payload is built, so they point at this uuid. result is null
        // here, but the hook lambda reads result only when the uuid is null or "null", so the null
        // result is never read.
        processAndSendBeforeHooks(null, method, uuidForDisabledTest);
        JSONObject data = new JSONObject ();
        try {
            data.put("event_type", "TestRunFinished");
            JSONObject test_run = new JSONObject ();
            test_run.put("framework", "TestNG");
            test_run.put("uuid", uuidForDisabledTest);
            // A method run through its class's @Test carries no annotation of its own, so it has no
            // annotated name.
            Test annotated_test = method.getConstructorOrMethod().getMethod().getAnnotation(Test.class);
            String annotated_test_name = annotated_test != null ? annotated_test.testName() : null;
            test_run.put(
                    "name",
                    (method.getMethodName() != null ? method.getMethodName() : method.getTestClass().getXmlTest().getName()) + ((annotated_test_name != null && !annotated_test_name.equals("")) ? (" : " + annotated_test_name) : ""));
            String rerun_name = context.getCurrentXmlTest().getName().toString();
            // Rerun names of two characters or fewer are left out unless patching is on. When
            // patching is on, the last two characters are dropped, so "Regression-1" is sent as
            // "Regression".
            if (rerun_name.length() > 2 || BrowserStackConfig.getInstance().shouldPatch()) {
                JSONObject customRerunParamObj = new JSONObject();
                customRerunParamObj.put("rerun_name", BrowserStackConfig.getInstance().shouldPatch() ? rerun_name.substring(0, rerun_name.length() - 2) : rerun_name);
                test_run.put("customRerunParam", customRerunParamObj);
            }
            // The scope is "<suite name>.<fully qualified class>", for example
            // "Smoke.com.x.LoginTest".
            test_run.put("scope", context.getCurrentXmlTest().getSuite().getName() + "." + method.getTestClass().getName());
            ArrayList<String> scopes = new ArrayList<String>();
            // populateParentSuites lists the innermost suite first. Reversing it in place gives
            // outermost first, so parent "All" with child "Smoke" and class com.x.LoginTest yields
            // ["All", "Smoke", "com.x.LoginTest"].
            ArrayList<String> parentSuites = populateParentSuites(context.getCurrentXmlTest().getSuite());
            Collections.reverse(parentSuites);
            scopes.addAll(parentSuites);
            scopes.add(method.getTestClass().getName().toString());
            test_run.put("scopes", scopes);

            test_run.put("identifier", null);
            LOGGER.debug("[reportDisabledTests] Test ClassName is :: {} ", method.getTestClass().getName());
            // The class name, turned into a relative path, is matched under the normalized working
            // directory. The result is an absolute file path, or null when nothing matches.
            String filename = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), method.getTestClass().getName().replace(".", fileSeparator));
            String git_config_path = UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());

            LOGGER.debug("[reportDisabledTests] The filename fetched :: {}, fileSeparator :: {}, Absolute Path :: {}, Normalized Path :: {} ", filename, fileSeparator, Paths.get(".").toAbsolutePath(), Paths.get(".").toAbsolutePath().normalize());

            if (filename != null) {
                if (git_config_path != null) {
                    // The git root prefix and the separator after it are removed. With root /repo,
                    // /repo/src/test/java/com/x/LoginTest.java becomes
                    // src/test/java/com/x/LoginTest.java.
                    test_run.put("vc_filepath", filename.replace(git_config_path, "").substring(1));
                }
                // When the parent of the working directory is not the filesystem root, that parent
                // path and the following separator are stripped. With working directory
                // /home/u/proj, the file path becomes proj/src/..., so it starts at the project
                // folder.
                if (!fileSeparator.equalsIgnoreCase(Paths.get("../").toAbsolutePath().normalize().toString())) {
                    filename = filename.replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
                }
                LOGGER.debug("[reportDisabledTests] Replaced File Name is :: {}, Absolute Path :: {}, Normalized Path :: {} ", filename, Paths.get("../").toAbsolutePath(), Paths.get("../").toAbsolutePath().normalize());
                test_run.put("file_name", filename);
                test_run.put("location", filename);
            }
            // Fallback when the file, scope or scopes are missing, or a git root exists but no
            // vc_filepath was set. The suite XML file path stands in for the test source file.
            if (test_run.get("file_name") == null || test_run.get("scope") == null || scopes.size() == 0 || (git_config_path != null && test_run.get("vc_filepath") == null)) {
                if (test_run.get("scope") == null) test_run.put("scope", method.getTestClass().getName());
                scopes = new ArrayList<String>();
                // parentSuites was already reversed in place above, so this rebuilt list keeps the
                // outermost-first order.
                scopes.addAll(parentSuites);
                scopes.add(method.getTestClass().getName().toString());

                test_run.put("scopes", scopes);
                test_run.put("identifier", null);
                LOGGER.debug("[reportDisabledTests] Fallback File Name is :: {}, Suite File Name :: {}", context.getCurrentXmlTest().getSuite().getFileName().replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1), context.getCurrentXmlTest().getSuite().getFileName());
                // The suite XML file path is made relative by the same parent-directory stripping
                // used for class files.
                test_run.put("file_name", context.getCurrentXmlTest().getSuite().getFileName().replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1));
                test_run.put("location", context.getCurrentXmlTest().getSuite().getFileName().replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1));
                test_run.put("vc_filepath", git_config_path!=null? context.getCurrentXmlTest().getSuite().getFileName().replace(git_config_path, "").substring(1): null);
            }
            // A disabled test never runs, so it is reported as skipped with zero duration, and its
            // start and finish times are both the current moment.
            test_run.put("result", "skipped");
            test_run.put("duration_in_ms", 0);
            test_run.put("started_at", Instant.now().toString());
            test_run.put("finished_at", Instant.now().toString());
            // TestNG groups are sent as tags only when the method declares at least one group.
            if (method.getGroups().length > 0) {
                ArrayList<String> groupTags = new ArrayList<String>(Arrays.asList(method.getGroups()));
                test_run.put("tags", groupTags);
            }

            // Data-provider meta is added only when the annotation names a provider. The provider
            // class is included only when it differs from Object.class, the annotation's default.
            if (annotated_test != null) {
                String dataProviderName = annotated_test.dataProvider();
                Class dataProviderClass = annotated_test.dataProviderClass();

                if (!dataProviderName.trim().isEmpty()) {
                    JSONObject meta = new JSONObject();
                    meta.put("data_provider_name", annotated_test.dataProvider());
                    if (dataProviderClass != Object.class) meta.put("data_provider_class", dataProviderClass.getCanonicalName());
                    test_run.put("meta", meta);
                }
            }
            test_run.put("failure", null);
            test_run.put("failure_reason", null);
            test_run.put("failure_type", null);
            test_run.put("retry_of", null);
            JSONObject body = new JSONObject();
            body.put("lang", "java");
            // The body code is the method reference's string form, not its source text.
            body.put("code", method.getConstructorOrMethod().toString());
            test_run.put("body", body);
            // The driver is looked up by the calling thread's id cast to int. The integrations
            // data stays an empty object when this thread has no registered driver.
            TestNgCurrentRemoteWebdriver testNGRemoteWebDriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());
            JSONObject cloud_provider_info = new JSONObject();
            if (testNGRemoteWebDriver != null) {
                cloud_provider_info = ObservabilitySeleniumUtilityMethods.getIntegrationsData(testNGRemoteWebDriver);
            }
            test_run.put("integrations", cloud_provider_info);
            test_run.put("name", test_run.get("name") + " [ enabled = false ]");
            data.put("test_run", test_run);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION FOR DISABLED TESTS : " + UtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
        return data;
    }

    /**
     * The configuration flags are checked in a fixed order and the first match wins. A plain test
     * method matches none of them and yields null, which ends up as the hook_type of such a
     * payload.
     */
    public static String getHookTypeForMethod (ITestNGMethod method) {
        if (method.isBeforeClassConfiguration()) return "BEFORE_CLASS";
        else if (method.isBeforeGroupsConfiguration()) return "BEFORE_GROUPS";
        else if (method.isBeforeMethodConfiguration()) return "BEFORE_METHOD";
        else if (method.isBeforeSuiteConfiguration()) return "BEFORE_SUITE";
        else if (method.isBeforeTestConfiguration()) return "BEFORE_TEST";
        else if (method.isAfterClassConfiguration()) return "AFTER_CLASS";
        else if (method.isAfterGroupsConfiguration()) return "AFTER_GROUPS";
        else if (method.isAfterMethodConfiguration()) return "AFTER_METHOD";
        else if (method.isAfterSuiteConfiguration()) return "AFTER_SUITE";
        else if (method.isAfterTestConfiguration()) return "AFTER_TEST";
        else return null;
    }

    /**
     * Sends a HookRunFinished event for every queued before-hook, tagging each hook's result with
     * the uuid of the test it preceded. uuidForDisabledTest is used when given; otherwise the uuid
     * comes from result's testAnalyticsId.
     */
    private static void processAndSendBeforeHooks(ITestResult result, ITestNGMethod method, String uuidForDisabledTest) {
        try {
            // Before-hooks are looked up under two keys, the thread id and the running platform
            // index. When both exist, the platform-index hooks are appended into the thread-id
            // list itself, which changes the stored list. When the thread id equals the platform
            // index both keys give the same list, which is taken once.
            ArrayList<IInvokedMethod> beforeHooks = CurrentTestMap.getBeforeHooksMap().get((int) Thread.currentThread().getId());
            ArrayList<IInvokedMethod> platformBeforeHooks = CurrentTestMap.getBeforeHooksMap().get(UtilityMethods.getRunningPlatformIndex());

            // Lists are compared by reference. The same list stored under both keys is therefore
            // not appended to itself, which would duplicate every hook.
            if (beforeHooks != null && platformBeforeHooks != null && beforeHooks != platformBeforeHooks) {
                beforeHooks.addAll(platformBeforeHooks);
            }
            else if (beforeHooks == null) {
                beforeHooks = platformBeforeHooks;
            }
            // No hooks are queued under either key. This return skips the removal at the end,
            // which is harmless because nothing is stored under the thread-id key.
            if (beforeHooks == null) return;
            beforeHooks.forEach(beforeMethod -> {
                ITestResult hookResult = beforeMethod.getTestResult();
                // A uuid of the text "null" counts as absent. Either way the chosen id is stored
                // as testUUIDMapped, which populateTestDataForBSTestOps reads as the hook's
                // test_run_id.
                hookResult.setAttribute("testUUIDMapped", uuidForDisabledTest != null && !uuidForDisabledTest.equals("null") ? uuidForDisabledTest : result.getAttribute("testAnalyticsId"));
                ITestNGMethod hookMethod = beforeMethod.getTestMethod();
                try {
                    // Passing a non-null hook method makes the payload a "hook_run". Each hook is
                    // caught on its own, so one failing hook does not stop the others from being
                    // sent.
                    Listener.getInstance().hookFinished(populateTestDataForBSTestOps(hookResult, hookMethod, "HookRunFinished"));
                }
                catch(Throwable e1) {
                    LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in populating data for HookRunFinished", false, true);
                }
            });
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in populating Before Method data : " + UtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
        // Only the thread-id key is passed for removal. Hooks stored under the platform index are
        // not removed here.
        CurrentTestMap.removeFromBeforeHooksMap((int) Thread.currentThread().getId());
    }

    /**
     * Recurses up through the parent suites and returns the innermost suite first. For example,
     * child "Smoke" under "All" gives ["Smoke", "All"]. A null suite ends the recursion with an
     * empty list.
     */
    private static ArrayList<String> populateParentSuites(XmlSuite suite) {
        ArrayList<String> scopes = new ArrayList<String>();
        if(suite == null) return scopes;
        scopes.add(suite.getName());
        scopes.addAll(populateParentSuites(suite.getParentSuite()));
        return scopes;
    }

    /**
     * This method provide the Analytic result mapped below
     *
     * @param testStatus status of test
     * @return A string result
     */

    private static String analyticsResult (int testStatus) {
        // The cases follow the ITestResult status codes. STARTED is reported as pending, and
        // unmapped codes give "unknown_status".
        String analyticsresult;

        switch (testStatus) {
            case ITestResult.CREATED:
                analyticsresult = "created";
                break;
            case ITestResult.SUCCESS:
                analyticsresult = "passed";
                break;
            case ITestResult.FAILURE:
                analyticsresult = "failed";
                break;
            case ITestResult.SKIP:
                analyticsresult = "skipped";
                break;
            case ITestResult.SUCCESS_PERCENTAGE_FAILURE:
                analyticsresult = "success_percentage_failure";
                break;
            case ITestResult.STARTED:
                analyticsresult = "pending";
                break;
            default:
                analyticsresult = "unknown_status";
        }
        return analyticsresult;
    }

    /**
     *
     * @param result ITestResult
     * @param method method
     * @param eventType type of event to be synced to the TO FE
     * @return JSONObject
     */
    public static JSONObject populateTestDataForBSTestOps (ITestResult result, ITestNGMethod method, String eventType) {
        // The fallback uuid is used both in the last-test map and as the payload uuid when the
        // result carries neither analytics id.
        String uuidIfNotPresent = UUID.randomUUID().toString();
        // On finish or skip, the thread's current-test entry is cleared. This test's uuid is
        // recorded under the platform index, where hooks without a mapped uuid can find it later.
        // The queued before-hooks are then sent, linked to this result. These events require a
        // non-null result.
        if (eventType.equals("TestRunFinished") || eventType.equals("TestRunSkipped")) {
            CurrentTestMap.removeFromCurrentTestMap((int) Thread.currentThread().getId());
            CurrentTestMap.addToLastTestMap(UtilityMethods.getRunningPlatformIndex(), result.getAttribute("testAnalyticsId") != null ? result.getAttribute("testAnalyticsId").toString() : uuidIfNotPresent);
            processAndSendBeforeHooks(result, method, null);
        }

        JSONObject data = new JSONObject();
        try {
            // Skips are sent with the event type TestRunFinished. The original eventType still
            // controls the timing and failure fields below.
            data.put("event_type", eventType.equals("TestRunSkipped") ? "TestRunFinished" : eventType);
            JSONObject test_run = new JSONObject();
            String framework = BrowserStackConfig.getInstance().getFramework() != null ? BrowserStackConfig.getInstance().getFramework() : "";
            // The configured framework is matched ignoring case: "testng" becomes "TestNG",
            // "cucumber-testng" becomes "Cucumber-TestNG", and any other value is sent as
            // configured. A null framework becomes "".
            test_run.put("framework", framework.toLowerCase().equals("testng") ? "TestNG" : framework.toLowerCase().equals("cucumber-testng") ? "Cucumber-TestNG" : framework);
            // uuid precedence: testAnalyticsId, then hookAnalyticsId, then the freshly generated
            // uuid.
            test_run.put("uuid", (result.getAttribute("testAnalyticsId") != null ? result.getAttribute("testAnalyticsId") : result.getAttribute("hookAnalyticsId") != null ? result.getAttribute("hookAnalyticsId") : uuidIfNotPresent));
            // A result without a method marks a test event. A non-null method marks a hook event,
            // and its result belongs to the hook invocation.
            if(result != null && method == null) {
                Test annotated_test = result.getMethod().getConstructorOrMethod().getMethod().getAnnotation(Test.class);
                String annotated_test_name = annotated_test != null ? annotated_test.testName() : null;
                // Name precedence: the result's test name, then the method name, then the XML test
                // name, with the annotation's testName appended as in reportDisabledTests.
                test_run.put(
                        "name",
                        (result.getTestName() != null ? result.getTestName() : (result.getName() != null ? result.getName() : result.getTestClass().getXmlTest().getName())) + ((annotated_test_name != null && !annotated_test_name.equals("")) ? (" : " + annotated_test_name) : "")
                );
                String rerun_name = result.getTestContext().getCurrentXmlTest().getName().toString();
                if (rerun_name.length() > 2 || BrowserStackConfig.getInstance().shouldPatch()) {
                    JSONObject customRerunParamObj = new JSONObject();
                    customRerunParamObj.put("rerun_name", BrowserStackConfig.getInstance().shouldPatch() ? rerun_name.substring(0, rerun_name.length() - 2) : rerun_name);
                    test_run.put("customRerunParam", customRerunParamObj);
                }
            }
            else if(method != null) {
                test_run.put("name", method.getMethodName());
                test_run.put("hook_type", getHookTypeForMethod(method));
                if (eventType.equals("HookRunFinished")) {
                    // A hook's test_run_id comes first from testUUIDMapped, set when before-hooks
                    // are sent. Otherwise it falls back to the last test recorded under this
                    // thread id.
                    test_run.put("test_run_id", result.getAttribute("testUUIDMapped") != null ? result.getAttribute("testUUIDMapped") : CurrentTestMap.getLastTestMap().get((int) Thread.currentThread().getId()));
                    if(test_run.get("test_run_id") == null && (BrowserStackConfig.getInstance().isOBSSupportedTestNGCucumberSession() || test_run.get("hook_type").equals("AFTER_SUITE"))) {
                        test_run.put("test_run_id", CurrentTestMap.getLastTestMap().get(UtilityMethods.getRunningPlatformIndex()));
                    }
                }
            }
            // The git root is looked up once per call. It is reused for the class-file path, the
            // suite-file fallback and the Cucumber feature file.
            String git_config_path = UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
            if(result != null) {
                test_run.put("scope", result.getTestContext().getCurrentXmlTest().getSuite().getName() + "." + result.getTestClass().getName());
                ArrayList<String> scopes = new ArrayList<String>();
                ArrayList<String> parentSuites = populateParentSuites(result.getTestContext().getCurrentXmlTest().getSuite());
                Collections.reverse(parentSuites);
                scopes.addAll(parentSuites);
                scopes.add(result.getTestClass().getName().toString());
                test_run.put("scopes", scopes);
                test_run.put("identifier", null);

                if(method != null) {
                    LOGGER.debug("[populateTestDataForBSTestOps] Event Type :: {}, Method ClassName :: {} ", eventType, method.getRealClass().getName());
                }
                else {
                    LOGGER.debug("[populateTestDataForBSTestOps] Event Type :: {}, Test ClassName :: {} ", eventType, result.getTestClass().getName());
                }
                // Hooks resolve their file through the method's real class, and tests through the
                // result's test class.
                String filename = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), method != null ? method.getRealClass().getName().replace(".", fileSeparator) : result.getTestClass().getName().replace(".", fileSeparator));
                LOGGER.debug("[populateTestDataForBSTestOps] The filename fetched :: {}, fileSeparator :: {}, AbsolutePath :: {}, Normalized Path :: {}, File.Separator :: {}", filename, fileSeparator, Paths.get(".").toAbsolutePath(), Paths.get(".").toAbsolutePath().normalize(), File.separator);
                if (filename != null) {
                    if (git_config_path != null) {
                        test_run.put("vc_filepath", filename.replace(git_config_path, "").substring(1));
                    }
                    // The same parent-directory stripping as in reportDisabledTests, so file_name
                    // starts at the project folder.
                    if (!fileSeparator.equalsIgnoreCase(Paths.get("../").toAbsolutePath().normalize().toString())) {
                        filename = filename.replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
                    }
                    LOGGER.debug("[populateTestDataForBSTestOps] Replaced File Name is :: {}, Absolute Path :: {}, Normalized Path :: {} ", filename, Paths.get("../").toAbsolutePath(), Paths.get("../").toAbsolutePath().normalize());
                    test_run.put("file_name", filename);
                    test_run.put("location", filename);
                }

                // Same fallback to the suite XML path as for disabled tests, applied whenever a
                // path piece or scope is missing.
                if (test_run.get("file_name") == null || test_run.get("scope") == null || scopes.size() == 0 || (git_config_path != null && test_run.get("vc_filepath") == null)) {
                    if (test_run.get("scope") == null) test_run.put("scope", result.getTestClass().getName());
                    scopes = new ArrayList<String>();
                    scopes.addAll(parentSuites);
                    scopes.add(result.getTestClass().getName().toString());
                    test_run.put("scopes", scopes);
                    test_run.put("identifier", null);
                    LOGGER.debug("[populateTestDataForBSTestOps] Fallback File Name is :: {}, Suite File Name :: {}", result.getTestContext().getCurrentXmlTest().getSuite().getFileName().replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1), result.getTestContext().getCurrentXmlTest().getSuite().getFileName());
                    test_run.put("file_name", result.getTestContext().getCurrentXmlTest().getSuite().getFileName().replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1));
                    test_run.put("location", result.getTestContext().getCurrentXmlTest().getSuite().getFileName().replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1));
                    test_run.put("vc_filepath", git_config_path!=null? result.getTestContext().getCurrentXmlTest().getSuite().getFileName().replace(git_config_path, "").substring(1) : null);
                }

                test_run.put("result", analyticsResult(result.getStatus()));

                // Skipped events use the current time as the start. Others convert the result's
                // start millis to an ISO instant.
                test_run.put("started_at", (eventType.equals("TestRunSkipped") ? Instant.now().toString() : Instant.ofEpochMilli(result.getStartMillis()).toString()));
                // finished_at is set from the end millis for finished events and for skips, which
                // were renamed TestRunFinished above. All other events send null.
                test_run.put("finished_at", (!(eventType.contains("Finished") || data.get("event_type").toString().contains("Finished")) ? null : (Instant.ofEpochMilli(result.getEndMillis()).toString() != null) ? Instant.ofEpochMilli(result.getEndMillis()).toString() : Instant.now().toString()));
                // For "Finished" events the duration is end minus start sent as a string, so 1000
                // to 1450 gives "450". TestRunSkipped sends the number 0, and other events send
                // null.
                test_run.put("duration_in_ms", eventType.contains("Finished") ? (result.getEndMillis() - result.getStartMillis()) + "" : (eventType.equals("TestRunSkipped") ? 0 : null));

                if (result.getMethod().getGroups().length > 0) {
                    ArrayList<String> groupTags = new ArrayList<String>(Arrays.asList(result.getMethod().getGroups()));
                    test_run.put("tags", groupTags);
                }
                Method test_method = result.getMethod().getConstructorOrMethod().getMethod();
                Test test_annotation = test_method.getAnnotation(Test.class);

                if (test_annotation != null) {
                    String dataProviderName = test_annotation.dataProvider();
                    Class dataProviderClass = test_annotation.dataProviderClass();

                    // The option defaults to true, which makes names use the destructured
                    // parameter strings rather than raw String.valueOf output.
                    Boolean deserializeTestName = (Boolean) BrowserStackConfig.getInstance().getTestObservabilityOptions().getOrDefault("testNameObjectDeserialize", true);

                    // When a data provider is named, the invocation's parameters are appended to
                    // the name. For example, "alice" and 3 turn "login" into "login (alice, 3)".
                    // Raw values are used when destructuring is off or yields nothing.
                    if (!dataProviderName.trim().isEmpty()) {
                        JSONObject meta = new JSONObject();
                        meta.put("data_provider_name", test_annotation.dataProvider());
                        if (dataProviderClass != Object.class) meta.put("data_provider_class", dataProviderClass.getCanonicalName());
                        if (result.getParameters().length > 0) {
                            ArrayList<Object> dp_input_parameters = new ArrayList<Object>(Arrays.asList(result.getParameters()));
                            ArrayList<String> destructuredDPParameters = getDestructuredDPParameters(dp_input_parameters);

                            String commaSeparatedDPParams = (deserializeTestName && destructuredDPParameters.size() > 0? destructuredDPParameters : dp_input_parameters).stream()
                                    .map(String::valueOf)
                                    .collect(Collectors.joining(", "));
                            test_run.put("name", test_run.get("name") + " (" + commaSeparatedDPParams + ")");
                        }
                        test_run.put("meta", meta);
                    }

                    else if (result.getParameters().length > 0) {
                        JSONObject meta = new JSONObject();
                        ArrayList<Object> global_input_parameters = new ArrayList<Object>(Arrays.asList(result.getParameters()));
                        ArrayList<String> destructuredDPParameters = getDestructuredDPParameters(global_input_parameters);

                        meta.put("parameters", destructuredDPParameters);

                        String commaSeparatedParams = (deserializeTestName? destructuredDPParameters : global_input_parameters).stream()
                                .map(String::valueOf)
                                .collect(Collectors.joining(", "));
                        if(commaSeparatedParams != null && !commaSeparatedParams.equals("")) {
                            test_run.put("name", test_run.get("name") + " (" + commaSeparatedParams + ")");
                        }
                        test_run.put("meta", meta);
                    }
                }
                // Failure data is attached for finished or skipped results that are not
                // successful. The backtrace is the stack trace split into lines, wrapped in a
                // one-element list.
                if ((eventType.contains("Finished") || eventType.equals("TestRunSkipped")) && !result.isSuccess()) {
                    JSONObject failure_data = new JSONObject();
                    ArrayList<String> failure_data_backtrace = new ArrayList<String>();
                    String[] failure_result_array = UtilityMethods.getStackTraceAsString(result.getThrowable()).split("\n");
                    for (int i = 0; i < failure_result_array.length; i++) {
                        failure_data_backtrace.add(failure_result_array[i]);
                    }
                    failure_data.put("backtrace", failure_data_backtrace);
                    ArrayList<JSONObject> failure_data_array = new ArrayList<JSONObject>();
                    failure_data_array.add(failure_data);

                    test_run.put("failure", failure_data_array);
                    // The reason and type are set only when a throwable exists. The type is
                    // AssertionError when the throwable's string mentions it, and UnhandledError
                    // otherwise.
                    if (result.getThrowable() != null) {
                        test_run.put("failure_reason", result.getThrowable().toString() != null ? result.getThrowable().toString() : result.getThrowable().getMessage().replaceAll("\n", " "));
                        test_run.put("failure_type", result.getThrowable().toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                    }
                } else {
                    test_run.put("failure", null);
                    test_run.put("failure_reason", null);
                    test_run.put("failure_type", null);
                }
                test_run.put("retry_of", null);
                JSONObject body = new JSONObject();
                body.put("lang", "java");
                body.put("code", result.getMethod().getConstructorOrMethod().toString());
                test_run.put("body", body);
            }
            else if(method!=null) {
                test_run.put("scope", method.getTestClass().getName().replace(".", fileSeparator) + fileSeparator + method.getMethodName());
                test_run.put("scopes", Arrays.asList(test_run.get("scope").toString().split(fileSeparatorRegex)));
            }
            TestNgCurrentRemoteWebdriver testNGRemoteWebDriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());
            JSONObject cloud_provider_info = new JSONObject();
            if (testNGRemoteWebDriver != null) {
                cloud_provider_info = ObservabilitySeleniumUtilityMethods.getIntegrationsData(testNGRemoteWebDriver);
            }
            test_run.put("integrations", cloud_provider_info);
            try {
                // The Cucumber data is read from a thread-local, so it belongs to the scenario
                // running on this thread.
                CucumberContainer cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();
                // In supported Cucumber sessions, TestRun events take their name, scope, tags,
                // meta, file paths, body, result and failure from the scenario rather than from
                // the TestNG method.
                if (eventType.contains("TestRun") && BrowserStackConfig.getInstance().isOBSSupportedTestNGCucumberSession() && cucumberContainer != null) {
                    test_run.put("name", cucumberContainer.getNameWithExamples());
                    test_run.put("scope", cucumberContainer.getNameWithExamples());
                    test_run.put("scopes", Arrays.asList(cucumberContainer.getFeatureName()));
                    test_run.put("identifier", cucumberContainer.getScenarioName());
                    // The rerun parameter is built from the XML test name, so it is dropped for
                    // scenarios.
                    test_run.remove("customRerunParam");
                    test_run.put("tags", cucumberContainer.getTags());
                    test_run.put("meta", cucumberContainer.getMeta());

                    JSONObject featureFileDetails = cucumberContainer.getFeatureFile(git_config_path);
                    LOGGER.debug("[populateTestDataForBSTestOps] Feature File Details :: {}", featureFileDetails.get("file_name"));
                    test_run.put("file_name", featureFileDetails.get("file_name"));
                    test_run.put("vc_filepath", featureFileDetails.get("vc_filepath"));
                    test_run.put("location", featureFileDetails.get("file_name"));

                    JSONObject bodyCucumber = (JSONObject) test_run.get("body");
                    // The body becomes the tags joined by spaces, a newline, then "Keyword:
                    // scenario". For example: "@smoke @login\nScenario: Valid login".
                    bodyCucumber.put("code", cucumberContainer.getTags().stream().map(Object::toString).collect(Collectors.joining(" ")) + "\n" + cucumberContainer.getScenarioKeyword() + ": " + cucumberContainer.getScenarioNamePlain());
                    test_run.put("body", bodyCucumber);
                    test_run.put("result", cucumberContainer.getTestCaseStatus());
                    if (cucumberContainer.getFailureThrowable() != null) {
                        JSONObject failure_data = new JSONObject();
                        ArrayList<String> failure_data_backtrace = new ArrayList<String>();
                        String[] failure_result_array = UtilityMethods.getStackTraceAsString(cucumberContainer.getFailureThrowable()).split("\n");
                        for (int i = 0; i < failure_result_array.length; i++) {
                            failure_data_backtrace.add(failure_result_array[i]);
                        }
                        failure_data.put("backtrace", failure_data_backtrace);
                        ArrayList<JSONObject> failure_data_array = new ArrayList<JSONObject>();
                        failure_data_array.add(failure_data);

                        test_run.put("failure", failure_data_array);
                        test_run.put("failure_reason", (cucumberContainer.getFailureThrowable().toString() != null ? cucumberContainer.getFailureThrowable().toString() : cucumberContainer.getFailureThrowable().getMessage().replaceAll("\n", " ")));
                        test_run.put("failure_type", cucumberContainer.getFailureThrowable().toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                    } else {
                        test_run.put("failure", null);
                        test_run.put("failure_reason", null);
                        test_run.put("failure_type", null);
                    }
                    // The thread-local is cleared once the scenario finishes, so a later scenario
                    // on this thread cannot reuse stale data.
                    if (eventType.equals("TestRunFinished") || eventType.equals("TestRunSkipped")) {
                        CurrentCucumberDataMap.currentCucumberTestData.remove();
                    }
                }
            }
            catch(Throwable e) {
                // Cucumber errors are caught separately, so the TestNG-based payload built so far
                // is still attached.
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in appending Cucumber data for event " + eventType + " with error : " + UtilityMethods.getStackTraceAsString(e) + "\n", false,true);
            }
            // Tests attach under "test_run" and hooks under "hook_run". When both result and
            // method are null, neither key is added.
            if(result != null && method == null)
                data.put("test_run", test_run);
            else if(method!=null) {
                data.put("hook_run", test_run);
            }
        }
        catch (Throwable e) {
            // On an outer failure, the returned object may hold only event_type.
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION : " + UtilityMethods.getStackTraceAsString(e) + "\n", false,true);
        }
        return data;
    }

    /**
     * Returns an empty list in Cucumber sessions or for empty input. Otherwise nulls and arrays
     * are skipped, and String, Integer and Boolean values use toString. Other objects become Gson
     * JSON unless their class name contains "io.cucumber", in which case they are skipped. For
     * example, ["bob", 5, int[]{1}] gives ["bob", "5"].
     */
    public static ArrayList<String> getDestructuredDPParameters (ArrayList<Object> dp_input) {
        if (!BrowserStackConfig.getInstance().isOBSSupportedTestNGCucumberSession() && dp_input.size() > 0) {
            ArrayList<String> dp_output = new ArrayList<String>();
            for (Object obj : dp_input) {
                if(obj == null) continue;
                else if (obj instanceof String) dp_output.add(obj.toString());
                else if (obj instanceof Integer) dp_output.add(obj.toString());
                else if (obj instanceof Boolean) dp_output.add(obj.toString());
                else if (obj.getClass().isArray()) continue;
                else if (obj instanceof Object) {
                    try {
                        if (!obj.getClass().toString().contains("io.cucumber")) {
                            Gson gson = new Gson();
                            String objJson = gson.toJson(obj);
                            dp_output.add(objJson);
                        }
                    }
                    catch (Throwable e) {
                        // If Gson serialization fails, the object's canonical class name is sent
                        // in its place, so the parameter still appears in the list.
                        dp_output.add(obj.getClass().getCanonicalName());
                        LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching parameters with error : " + UtilityMethods.getStackTraceAsString(e) + "\n", false, true);
                    }
                }
            }
            return dp_output;
        }
        return new ArrayList<String>();
    }
}
