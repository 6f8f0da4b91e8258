/*
 * Turns JUnit 5 test and hook lifecycle callbacks into TestData and HookData records and hands
 * them to the Listener service. executionStarted stores each test under its JUnit unique id in
 * testsMap and marks it as the thread's current test. executionFinished finds it again by that id,
 * attaches the ids of BEFORE_ALL hooks recorded under the parent id, sets the result and sends it.
 * A hook stays open per thread in hooksThreadsMap from hookStart until hookFinish or hookFail.
 * Every callback catches Throwable and only logs it, and the PatchCode methods return Java source
 * fragments that read a variable named testDescriptor.
 */
package com.browserstack.junit5;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;

import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JunitExecutionListener {
    // Maps the JUnit unique id of each test to its test data

    private static final ConcurrentHashMap<String, EventData> testsMap = new ConcurrentHashMap<String, EventData>();

    /**
     * Holds the open hook of each thread by thread id. hookStart puts and hookFinish or hookFail
     * removes, so a second hook started on the same thread before the first ends replaces it.
     */
    private static final ConcurrentHashMap<Integer, HookData> hooksThreadsMap = new ConcurrentHashMap<Integer, HookData>();

    /**
     * Set once both streams are wrapped, so later events don't wrap the wrappers again.
     */
    private static Boolean logCaptureStarted = false;
    // Service interface object

    private static ServiceInterface listener = Listener.getInstance();

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(JunitExecutionListener.class);

    private static void startLogCapture(){
        try{
            if(logCaptureStarted)
                return;
            PrintStream origOut = System.out;
            PrintStream interceptor_out = new LogReportingAPI(origOut, false);
            System.setOut(interceptor_out);
            PrintStream origErr = System.err;
            // The second argument marks which wrapper sits on stderr.
            PrintStream interceptor_err = new LogReportingAPI(origErr, true);
            System.setErr(interceptor_err);
            logCaptureStarted = true;
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +
                    "][ OBSERVABILITY ] Exception in enable log capturing : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                    false, true);
        }
    }

    /**
     * Returns null unless the descriptor is a repetition of a repeated test. Otherwise the map
     * holds retryIndex, the descriptor's index field read by reflection, and for repetitions after
     * the first also retryOf, the uuid of the first repetition's test data.
     */
    private static HashMap<String, Object> getRetryInfo(Object testDescriptor, String uniqueId) {
        HashMap<String, Object> retryInfo = new HashMap<String, Object>();
        try {
            if(!testDescriptor.getClass().getName().equals("org.junit.jupiter.engine.descriptor.TestTemplateInvocationTestDescriptor"))
                return null;
            Object invocationContext = ReflectionUtils.getField("invocationContext", testDescriptor);
            if(!invocationContext.getClass().getName().equals("org.junit.jupiter.engine.extension.RepeatedTestInvocationContext"))
                return null;
            int currentIndex = (int) ReflectionUtils.getField("index", testDescriptor);
            retryInfo.put("retryIndex", currentIndex);
            if(currentIndex <= 1) // This is the first run
                return retryInfo;
            ArrayList<String> segments = new ArrayList<String>(Arrays.asList(uniqueId.split("/")));
            if(segments.size() > 0) {
                String lastSegment = segments.remove(segments.size() - 1); // Removing the last segment
                // We need to do regex replacement
                String replacedSegment = lastSegment.replaceAll("#\\d+", "#1");
                // Only the last unique id segment is rewritten, and every #digits in it becomes
                // #1. For example, [test-template-invocation:#3] turns into
                // [test-template-invocation:#1], which is the key the first repetition was stored
                // under.
                segments.add(replacedSegment);
                String modifiedUniqueId = String.join("/", segments);
                // If the first repetition was never stored, get returns null and uuid() throws;
                // the catch logs it and the map keeps only retryIndex.
                retryInfo.put("retryOf", testsMap.get(modifiedUniqueId).uuid());
            }
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +
                    "][ OBSERVABILITY ] Exception in getting retry information : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                    false, true);
        }
        return retryInfo;
    }

    /**
     * Drops the last two entries and reverses the rest, e.g. [a, b, c, d] becomes [b, a]. The list
     * is changed in place and needs at least two entries, else remove throws and the caller logs
     * it.
     */
    private static void processScopeInfo(ArrayList<String> scopes) {
        scopes.remove(scopes.size() - 1);
        scopes.remove(scopes.size() - 1);
        Collections.reverse(scopes);
    }

    // Starting the test
    public static void executionStarted(
            boolean isTest,
            String uniqueId,
            String displayName,
            String className,
            ArrayList<String> tags,
            Method testMethod,
            ArrayList<String> scopes,
            Object testDescriptor,
            String parentName) {
        try {
            // Log capture starts on the first event of any kind, containers included, before the
            // non-test early return.
            startLogCapture();
            if(!isTest)
                return;
            processScopeInfo(scopes);
            TestData testData = (TestData) (new TestData()
                    .setName(displayName)
                    .setCode(ObservabilityUtilityMethods.recreateMethodBody(testMethod))
                    .setUuid(UUID.randomUUID().toString())
                    .setFilePathFromClassName(className)
                    .setStartedAt()
                    .setFramework("Junit-5")
                    .setTags(tags)
                    .setScope(scopes)
                    .setRerunId(uniqueId));
            HashMap<String, Object> retryInfo = JunitExecutionListener.getRetryInfo(testDescriptor, uniqueId);
            if(retryInfo != null) {
                // Any repetition of a repeated test, the first included, is reported under the
                // parent's name instead of its own display name.
                if ((retryInfo.get("retryIndex") != null) && (parentName != null)) {
                    testData.setName(parentName);
                }
                if(retryInfo.get("retryOf") != null) {
                    testData.setRetryOf((String) retryInfo.get("retryOf"));
                }
            }
            // Stored before the listener is called, so later repetitions and executionFinished can
            // find it by unique id.
            testsMap.put(uniqueId, testData);
            // Marks this test as the thread's current one, which BEFORE_EACH and AFTER_EACH hooks
            // on the same thread link to.
            CurrentTestMap.addToCurrentTestMapFromThreadId(testData.uuid());
            LOGGER.trace("executionStarted: Collected data, calling listener");
            JunitExecutionListener.listener.testStarted(testData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +
                    "][ OBSERVABILITY ] Exception in populating data for test start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                    false, true);
        }
    }

    /**
     * Returns the hook ids that BEFORE_ALL hooks recorded under the parent's unique id, or a new
     * empty list when there are none.
     */
    private static ArrayList<String> getHooksFromParents(String parentId) {
        Map<String, ArrayList<String>> scopeHooksMap = CurrentTestMap.getScopeHooksMap();
        if(scopeHooksMap.containsKey(parentId))
            return scopeHooksMap.get(parentId);
        return new ArrayList<>();
    }

    // Ending the test
    public static void executionFinished(boolean isTest, String uniqueId, String parentId, String testStatus, Throwable throwable) {
        try {
            // Container callbacks return here without touching the thread's current test.
            if(!isTest)
                return;
            // Let's remove current test for this thread from the current test map
            CurrentTestMap.removeFromCurrentTestMapFromThreadId();
            // Let's identify the current test
            TestData testData = (TestData) testsMap.get(uniqueId);
            // A unique id that executionStarted never stored gives null here, and the resulting
            // exception is logged without sending any event.
            testData.setHooks(getHooksFromParents(parentId));

            Result result;
            // Maps the JUnit status names: SUCCESSFUL passes, ABORTED counts as skipped and FAILED
            // carries the throwable. Any other string is reported as passed, and a null status
            // throws and is only logged.
            switch (testStatus) {
                case "SUCCESSFUL":
                    result = Result.passed();
                    break;
                case "ABORTED":
                    result = Result.skipped();
                    break;
                case "FAILED":
                    result = Result.failed(throwable);
                    break;
                default:
                    result = Result.passed();
                    break;
            }
            testData.stop(result);
            // Let's send the event to the listener
            LOGGER.trace("executionFinished: Collected data, calling listener");
            JunitExecutionListener.listener.testFinished(testData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +
                    "][ OBSERVABILITY ] Exception in populating data for test end : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                    false, true);
        }
    }

    /**
     * Reports a test that never ran as a single finished event. It gets a fresh uuid and no start
     * time, is marked skipped, and is sent straight to testFinished without a testStarted call or
     * a current-test entry for the thread.
     */
    public static void executionSkipped(boolean isTest, String uniqueId, String displayName, String className, ArrayList<String> tags, String parentId, Method method, ArrayList<String> scopes) {
        try {
            if(!isTest)
                return;
            processScopeInfo(scopes);
            TestData testData = (TestData) (new TestData()
                    .setName(displayName)
                    .setCode(ObservabilityUtilityMethods.recreateMethodBody(method))
                    .setUuid()
                    .setFilePathFromClassName(className)
                    .setFramework("Junit-5")
                    .setTags(tags)
                    .setScope(scopes));
            testData.skip();
            testData.setHooks(getHooksFromParents(parentId));
            // Stored like started tests so a later repetition can still look it up by unique id.
            testsMap.put(uniqueId, testData);
            // Let's send the event to the listener
            LOGGER.trace("executionSkipped: Collected data, calling listener");
            JunitExecutionListener.listener.testFinished(testData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +
                    "][ OBSERVABILITY ] Exception in populating data for test skip : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                    false, true);
        }
    }

    /**
     * Returns the type of the first annotation whose text contains one of the four JUnit names, or
     * null if none does. The check is a substring match on toString, so any annotation whose text
     * includes one of these names counts.
     */
    private static String getHookType(Method hookMethod) {
        // Let's find out the hook type
        for(Annotation annotation : hookMethod.getAnnotations()) {
            String annotationString = annotation.toString();
            if(annotationString.contains("BeforeEach")) {
                return "BEFORE_EACH";
            } else if(annotationString.contains("AfterEach")) {
                return "AFTER_EACH";
            } else if(annotationString.contains("BeforeAll")) {
                return "BEFORE_ALL";
            } else if(annotationString.contains("AfterAll")) {
                return "AFTER_ALL";
            }
        }
        return null;
    }

    // Starting a hook
    public static void hookStart(Method hookMethod, Class<?> testClass, String contextUniqueId) {
        try {
            // A null type, when no hook annotation is found, is sent as is and links the hook to
            // no test or scope.
            String hookType = getHookType(hookMethod);
            HookData hookData = (HookData) (new HookData()
                    .setHookType(hookType)
                    .setName(hookMethod.getName())
                    .setUuid()
                    .setFilePathFromClassName(testClass.getName())
                    .setStartedAt()
                    .setFramework("Junit-5")
                    .setScope(new ArrayList<>()));
            if(Objects.equals(hookType, "BEFORE_EACH") || Objects.equals(hookType, "AFTER_EACH")) {
                // For this hook type, we know which test is running for the current thread, we will want to add it to the hook
                // This is because before_each and after_each hooks are executed in the same thread as the test
                hookData.setTestRunId(CurrentTestMap.getTestForCurrentThread());
            } else if(Objects.equals(hookType, "BEFORE_ALL")) {
                // Recorded under the context's unique id; executionFinished attaches it to every
                // test whose parent id equals that id.
                CurrentTestMap.addToScopeHooksMap(contextUniqueId, hookData.uuid());
            } else if(Objects.equals(hookType, "AFTER_ALL")) {
                // We will look for the last ran test in the current thread
                hookData.setTestRunId(CurrentTestMap.getLastTestForCurrentThread());
            }
            // Let's send it to the listener
            LOGGER.trace("hookStart: Collected data, calling listener");
            // The listener hears of the hook before it is registered for the thread. If
            // hookStarted throws, nothing is registered, and the later finish call finds no open
            // hook.
            JunitExecutionListener.listener.hookStarted(hookData);
            CurrentTestMap.addHookToCurrentThread(hookData.uuid());
            hooksThreadsMap.put(UtilityMethods.getCurrentThreadId(),hookData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +
                    "][ OBSERVABILITY ] Exception in populating data for hook start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                    false, true);
        }
    }

    // Ending a hook
    public static void hookFinish(Method hookMethod, Object extensionContext) {
        try {
            // Takes and removes the thread's open hook. With none open, stop throws on null and
            // the exception is only logged, so no finish event is sent.
            Integer currentThreadId = UtilityMethods.getCurrentThreadId();
            HookData hookData = hooksThreadsMap.get(currentThreadId);
            hooksThreadsMap.remove(currentThreadId);
            hookData.stop(Result.passed());
            CurrentTestMap.removeHookFromCurrentThread();
            LOGGER.trace("hookFinish: Collected data, calling listener");
            JunitExecutionListener.listener.hookFinished(hookData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +
                    "][ OBSERVABILITY ] Exception in populating data for hook finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                    false, true);
        }
    }

    public static void hookFail(Object context, Throwable throwable) {
        try {
            // Same as hookFinish, but records the hook as failed with the given throwable.
            Integer currentThreadId = UtilityMethods.getCurrentThreadId();
            HookData hookData = hooksThreadsMap.get(currentThreadId);
            hooksThreadsMap.remove(currentThreadId);
            hookData.stop(Result.failed(throwable));
            CurrentTestMap.removeHookFromCurrentThread();
            LOGGER.trace("hookFail: Collected data, calling listener");
            JunitExecutionListener.listener.hookFinished(hookData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +
                    "][ OBSERVABILITY ] Exception in populating data for hook fail : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                    false, true);
        }
    }

    /**
     * Returns source text that collects testDescriptor's tags as strings into _bStackTestTags.
     * Type arguments sit inside comments, so the text is raw-typed Java, and it compiles only
     * where a testDescriptor variable is in scope.
     */
    public static String getTestTagsPatchCode() {
        StringBuilder code = new StringBuilder();
        code.append("    java.util.ArrayList/*<java.lang.String>*/ _bStackTestTags = new java.util.ArrayList/*<java.lang.String>*/();\n")
                .append("    java.lang.Object[] _bStackTestTagsArray = testDescriptor.getTags().toArray();\n")
                .append("    for(int i=0;i<_bStackTestTagsArray.length;i++) {\n")
                .append("        _bStackTestTags.add(_bStackTestTagsArray[i].toString());\n")
                .append("    }\n");
        return code.toString();
    }

    /**
     * Returns source text that sets _bStackClassName from a MethodSource, and also _bStackMethod
     * when isComparableVersionLarge holds for the configured JUnit 5 version against 5.7.0. Any
     * other source leaves both null, and otherwise _bStackMethod stays null.
     */
    public static String getClassAndMethodPatchCode() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        String junit5Version = config.getJunit5Version();
        StringBuilder codeToInsert = new StringBuilder();
        codeToInsert.append("  org.junit.platform.engine.TestSource _bStackTestSource = testDescriptor.getSource().orElse(null); \n ");
        codeToInsert.append("  java.lang.String _bStackClassName = null; \n ");
        codeToInsert.append("  java.lang.reflect.Method _bStackMethod = null; \n ");
        codeToInsert.append("  if (_bStackTestSource instanceof org.junit.platform.engine.support.descriptor.MethodSource) { \n ");
        codeToInsert.append("      _bStackClassName = ((org.junit.platform.engine.support.descriptor.MethodSource) _bStackTestSource).getClassName(); \n ");
        if (UtilityMethods.isComparableVersionLarge(junit5Version, "5.7.0")){
            codeToInsert.append("_bStackMethod = ((org.junit.platform.engine.support.descriptor.MethodSource) _bStackTestSource).getJavaMethod(); \n");
        }
        codeToInsert.append("} \n ");
        return codeToInsert.toString();
    }

    /**
     * Returns source text setting _bStackParentId to the parent's unique id, or null for a
     * descriptor without a parent.
     */
    public static String getParentIdPatchCode() {
        StringBuilder codeToInsert = new StringBuilder();
        codeToInsert.append("  org.junit.platform.engine.TestDescriptor _bStackParent = testDescriptor.getParent().orElse(null); \n ");
        codeToInsert.append("  java.lang.String _bStackParentId = null; \n ");
        codeToInsert.append("  if (_bStackParent != null) { \n ");
        codeToInsert.append("      _bStackParentId = _bStackParent.getUniqueId().toString(); \n ");
        codeToInsert.append("  } \n ");
        return codeToInsert.toString();
    }

    /**
     * Splits a comma-separated list without trimming. For example, "a, b," gives "a" and " b",
     * keeping the space and dropping the trailing empty string, while an empty input gives one
     * empty string.
     */
    public static String[] getRerunTests(String rerunTests) {
        return rerunTests.split(",");
    }
}
