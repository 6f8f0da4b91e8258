/*
 * Static handlers for Cucumber events that build CucumberContainer records for observability
 * reporting. featureStartedHandler caches parsed feature sources in testSources.
 * caseStartedHandler resolves the feature and scenario from that cache, stores a new container in
 * a CurrentCucumberDataMap thread local, and flushes any queued TestNG start event. The step
 * handlers add and then update per-step maps matched by a step id, and caseFinishedHandler records
 * the final status, triggers Percy capture and ends accessibility scans. Per-case state lives in
 * inheritable thread locals, so a case's start, step and finish events must arrive on the same
 * thread in that order, and most failures are logged rather than rethrown.
 */
package com.browserstack.cucumberListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyUtils;
import com.browserstack.testNgListeners.TestNGUtils;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;

import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.Scenario;
import io.cucumber.messages.types.TableRow;
import io.cucumber.plugin.event.DataTableArgument;
import io.cucumber.plugin.event.DocStringArgument;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.StepArgument;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestResult;

public class TestCaseListener {
    private final static Logger STDOUT_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * The working directory as a URI string, e.g. "file:/w/", used as the prefix that
     * getTestCaseUri strips.
     */
    private static final String CUCUMBER_WORKING_DIR = Paths.get("").toUri().toString();
    /**
     * Maps a history id such as "features/a.feature:12" to a random UUID, so the same scenario
     * line keeps one UUID for the rest of the run; concurrent because handlers run on several
     * threads.
     */
    private static final ConcurrentHashMap<String, String> scenarioUuids = new ConcurrentHashMap<>();
    public static final TestSourcesModelProxy testSources = new TestSourcesModelProxy();

    /**
     * Inheritable, so threads started from a handler's thread see the same feature, test case and
     * container values.
     */
    private static final ThreadLocal<Feature> currentFeature = new InheritableThreadLocal<>();
    private static final ThreadLocal<URI> currentFeatureFile = new InheritableThreadLocal<>();
    private static final ThreadLocal<TestCase> currentTestCase = new InheritableThreadLocal<>();
    private static final ThreadLocal<String> currentContainer = new InheritableThreadLocal<>();
    private static final ThreadLocal<Boolean> forbidTestCaseStatusChange = new InheritableThreadLocal<>();

    private static final ServiceInterface listener = Listener.getInstance();

    /**
     * Must run before any case in this URI starts, because getFeature, getScenarioDefinition and
     * getKeywordFromSource read from this cache.
     */
    public static void featureStartedHandler(TestSourceRead event) {
        try {
            testSources.addTestSourceReadEvent(event.getUri(), event);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] "+"Exception in FeatureStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    public static void caseStartedHandler(TestCaseStarted event) {
        try {
            // The thread locals are set first because every lookup below, and the later step
            // handlers, read them; each case gets a fresh random container id.
            currentFeatureFile.set(event.getTestCase().getUri());
            currentFeature.set(testSources.getFeature(currentFeatureFile.get()));
            currentTestCase.set(event.getTestCase());
            currentContainer.set(UUID.randomUUID().toString());
            forbidTestCaseStatusChange.set(false);

            Deque<String> tags = new LinkedList<>(currentTestCase.get().getTags());

            Feature feature = currentFeature.get();

            String name = currentTestCase.get().getName();
            String featureName = feature.getName();
            String featureDescription = feature.getDescription();
            // The definition is found by the test case's line, and getExamplesAsParameters matches
            // the same line against example rows.
            Scenario scenarioDefinition = testSources.getScenarioDefinition(currentFeatureFile.get(),currentTestCase.get().getLocation().getLine());
            String description = Stream.of(feature.getDescription(), scenarioDefinition.getDescription())
                    .filter(Objects::nonNull)
                    .filter(text -> !text.isEmpty())
                    .collect(Collectors.joining("\n"));
            CucumberContainer instance = new CucumberContainer(featureName, featureDescription, currentFeatureFile.get().getPath(),
                                                                name, scenarioDefinition.getName(), scenarioDefinition.getKeyword(), tags,
                                                                getExamplesAsParameters(scenarioDefinition, currentTestCase.get()));
            // Published per thread so the step handlers and caseFinishedHandler on this thread
            // find the same container.
            CurrentCucumberDataMap.currentCucumberTestData.set(instance);
            // A TestNG start event queued earlier on this thread is reported only now that the
            // Cucumber data exists, then removed even if reporting threw, so it is sent at most
            // once.
            ITestResult testStartedEventInQueue = CurrentCucumberDataMap.cucumberBeforeTests.get();
            if(testStartedEventInQueue!=null) {
            	try {
            		listener.testStarted(TestNGUtils.populateTestDataForBSTestOps(testStartedEventInQueue, null, "TestRunStarted"));
            	} catch(Throwable e) {
            		LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] "+"Exception in reporting TestRunStarted in TestCaseStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            	}
            	CurrentCucumberDataMap.cucumberBeforeTests.remove();
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] "+"Exception in TestCaseStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    public static void caseFinishedHandler(TestCaseFinished event) {
        BrowserStackConfig browserStackConfig  = BrowserStackConfig.getInstance();
        try {
            // The status update, Percy capture and accessibility end are handled separately, so a
            // failure in the first two does not skip the rest; the accessibility part is outside
            // any try, so its exceptions reach the caller.
            if(browserStackConfig.isTestOpsSession() && browserStackConfig.isOBSSupportedTestNGCucumberSession()) {
                CucumberContainer instance = CurrentCucumberDataMap.currentCucumberTestData.get();
                if(instance!=null)
                    instance.updateTestCaseStatus(translateTestCaseStatus(event.getResult()), event.getResult().getError());
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] "+"Exception in TestCaseFinishedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
        try {
            if(browserStackConfig.getPercy() && browserStackConfig.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)) {
                PercyUtils.autoCapturePercy("testcase");
            }
        } catch(Throwable t) {
        }
        if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
            // The driver is looked up by the current thread's id, narrowed to int.
            RemoteWebDriver remoteWebDriver = BrowserStackDriverMap.getCucumberStaticDriver((int) Thread.currentThread().getId());
            AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(browserStackConfig, null, remoteWebDriver);
        }
    }

    public static void stepStartedHandler(TestStepStarted event) {
        try {
            CucumberContainer instance = CurrentCucumberDataMap.currentCucumberTestData.get();
            // Only pickle steps are recorded; other test steps produce no step data.
            if (event.getTestStep() instanceof PickleStepTestStep) {
                BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
                if (browserStackConfig != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig) && instance!=null) {
                    // The accessibility scan starts lazily on the first step of a case whose
                    // container reports no scan started.
                    if(!instance.isA11yScanStarted())
                        AccessibilitySeleniumUtilityMethods.startA11yScanForCucumber(instance);
                }
                PickleStepTestStep pickleStep = (PickleStepTestStep) event.getTestStep();
                // Keyword read from the feature source at the step's line, or "UNDEFINED" when
                // none is found.
                String stepKeyword = Optional
                        .ofNullable(testSources.getKeywordFromSource(currentFeatureFile.get(), pickleStep.getStep().getLine()))
                        .orElse("UNDEFINED");

                String stepArgumentObs = "";
                StepArgument stepArgument = pickleStep.getStep().getArgument();
                if (stepArgument instanceof DataTableArgument) {
                    DataTableArgument dataTableArgument = (DataTableArgument) stepArgument;
                    stepArgumentObs = createDataTableAttachment(dataTableArgument);
                } else if (stepArgument instanceof DocStringArgument) {
                    stepArgumentObs = ((DocStringArgument) stepArgument).getContent();
                }

                if(instance!=null) {
                    Map<String, String> currentStep = new HashMap<>();
                    currentStep.put("id", getStepUuid(pickleStep));
                    currentStep.put("keyword", stepKeyword);
                    currentStep.put("text", pickleStep.getStep().getText());
                    // An empty argument is stored as null, so steps without a data table or doc
                    // string report null.
                    currentStep.put("step_argument", stepArgumentObs.equals("") ? null : stepArgumentObs);
                    currentStep.put("started_at", Instant.now().toString());
                    currentStep.put("finished_at", null);
                    currentStep.put("duration", null);
                    // Placeholder values; stepFinishedHandler later sends a map with the same id
                    // carrying the finish time and result.
                    currentStep.put("result", "pending");

                    instance.addStepData(currentStep);
                }
            }
        } catch(Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] "+"Exception in TestStepStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    public static void stepFinishedHandler(TestStepFinished event) {
        try {
            CucumberContainer instance = CurrentCucumberDataMap.currentCucumberTestData.get();
            if (event.getTestStep() instanceof PickleStepTestStep) {
                PickleStepTestStep pickleStep = (PickleStepTestStep) event.getTestStep();
                String stepKeyword = Optional
                        .ofNullable(testSources.getKeywordFromSource(currentFeatureFile.get(), pickleStep.getStep().getLine()))
                        .orElse("UNDEFINED");
                if(instance!=null) {
                    Map<String, String> currentStep = new HashMap<>();
                    // The id must equal the one built at step start so updateStepData can match
                    // this partial map to the stored step.
                    currentStep.put("id", getStepUuid(pickleStep));
                    currentStep.put("finished_at", Instant.now().toString());
                    currentStep.put("result", translateTestCaseStatus(event.getResult()));

                    Throwable stepThrowable = event.getResult().getError();
                    if(stepThrowable!=null) {
                        currentStep.put("failure_reason", stepThrowable.toString()!=null?stepThrowable.toString() : stepThrowable.getMessage().replaceAll("\n", " "));
                        // Typed by text search, e.g. "java.lang.AssertionError: expected 1" gives
                        // "AssertionError" and any other throwable gives "UnhandledError".
                        currentStep.put("failure_type", stepThrowable.toString().indexOf("AssertionError")!=-1? "AssertionError":"UnhandledError");
                    }

                    instance.updateStepData(currentStep);
                }
            }
        } catch(Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] "+"Exception in TestStepFinishedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);

        }
    }

    /**
     * With working dir "file:/w/", "file:/w/features/a.feature" becomes "features/a.feature".
     */
    private static String getTestCaseUri(TestCase testCase) {
        String testCaseUri = testCase.getUri().toString();
        if (testCaseUri.startsWith(CUCUMBER_WORKING_DIR)) {
            // Removing the absolute part of test case URI.
            return testCaseUri.substring(CUCUMBER_WORKING_DIR.length());
        }
        // URIs outside the working directory are returned unchanged
        return testCaseUri;
    }

    private static String getHistoryId(TestCase testCase) {
        return getTestCaseUri(testCase) + ":" + testCase.getLocation().getLine();
    }

    private static String getTestCaseUuid(TestCase testCase) {
        return scenarioUuids.computeIfAbsent(getHistoryId(testCase), it -> UUID.randomUUID().toString());
    }

    /**
     * Concatenates feature name, case UUID, step text and step line with no separators; it relies
     * on the thread locals from caseStartedHandler, so start and finish of one step get the same
     * id.
     */
    private static String getStepUuid(PickleStepTestStep step) {
        return currentFeature.get().getName() + getTestCaseUuid(currentTestCase.get())+step.getStep().getText()  + step.getStep().getLine();
    }

    /**
     * Finds the first example table whose body has a row on the case's line and pairs header and
     * row cells by index. Header | user | pass | with row | bob | x | gives ["user : bob", "pass :
     * x"]; a plain scenario or no matching row gives an empty list.
     */
    private static List<String> getExamplesAsParameters(Scenario scenario, TestCase currentTestCase) {
        Optional<Examples> maybeExample = scenario.getExamples()
                .stream()
                .filter(example -> example.getTableBody()
                        .stream()
                        .anyMatch(tableRow -> tableRow.getLocation().getLine()==currentTestCase.getLocation().getLine())).findFirst();

        if (!maybeExample.isPresent()) {
            return Collections.emptyList();
        }

        Examples examples = maybeExample.get();

        Optional<TableRow> maybeRow = examples.getTableBody()
                .stream()
                .filter(tableRow -> tableRow.getLocation().getLine()==currentTestCase.getLocation().getLine())
                .findFirst();

        if (!maybeRow.isPresent()) {
            return Collections.emptyList();
        }

        TableRow row = maybeRow.get();

        return IntStream.range(0, examples.getTableHeader().get().getCells().size())
                .mapToObj(index -> {
                    String name = examples.getTableHeader().get().getCells().get(index).getValue();
                    String value = row.getCells().get(index).getValue();
                    return name + " : " + value;
                })
                .collect(Collectors.toList());
    }

    /**
     * Any status other than PASSED or FAILED, such as PENDING, UNDEFINED or AMBIGUOUS, is reported
     * as "skipped".
     */
    private static String translateTestCaseStatus(Result testCaseResult) {
        switch (testCaseResult.getStatus()) {
            case PASSED:
                return "passed";
            case FAILED:
                return "failed";
            default:
                return "skipped";
        }
    }

    /**
     * Cells are separated by tabs and each row ends with a newline, while empty rows are dropped,
     * e.g. [[a,b],[c,d]] gives "a\tb\nc\td\n".
     */
    private static String createDataTableAttachment(DataTableArgument dataTableArgument) {
        List<List<String>> rowsInTable = dataTableArgument.cells();
        StringBuilder dataTableCsv = new StringBuilder();

        for (List<String> columns : rowsInTable) {
            if (!columns.isEmpty()) {
                for (int i = 0; i < columns.size(); i++) {
                    if (i == columns.size() - 1) {
                        dataTableCsv.append(columns.get(i));
                    } else {
                        dataTableCsv.append(columns.get(i));
                        dataTableCsv.append('\t');
                    }
                }
                dataTableCsv.append('\n');
            }
        }
        return dataTableCsv.toString();
    }
}
