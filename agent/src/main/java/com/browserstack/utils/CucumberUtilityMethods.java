/*
 * Links Cucumber step and scenario events to the BrowserStack driver record of the current thread,
 * and renames reporter output files so runs on different threads or platforms do not write to the
 * same file. The step listeners look up the thread's TestNgCurrentRemoteWebdriver by thread id,
 * annotate the session with each step's pass or failure when patching is on, and set the session
 * status, where "failed" always overwrites but "passed" is only set when no status exists yet.
 * Reporter renaming adds a thread or platform suffix and records, under UtilityMethods' shared
 * reporters map, each original path followed by its renamed paths. deleteCucumberJSONReports takes
 * a map of that shape and deletes every path after the first in each list.
 */
package com.browserstack.utils;

import browserstack.shaded.commons.io.FilenameUtils;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;

import io.cucumber.plugin.Plugin;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.TestStepFinished;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CucumberUtilityMethods {

    static private final Logger LOGGER = BrowserstackLoggerFactory.getLogger(CucumberUtilityMethods.class);

    /**
     * Handles only PickleStepTestStep steps, so hook steps are ignored. The status enum is
     * compared through its toString, so statuses other than FAILED and PASSED, such as skipped or
     * undefined, change nothing. Any Throwable is swallowed so a reporting error never reaches the
     * Cucumber run.
     */
    public static void testStepFinishedListener(TestStepFinished testStepFinished) {
        if (BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap() != null) {
            // The thread id is cast to int, so the record is looked up under the truncated id.
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver((int) Thread.currentThread().getId());
            if(testNgCurrentRemoteWebdriver != null && testStepFinished.getTestStep() instanceof PickleStepTestStep){
                PickleStepTestStep pickleStepTestStep = (PickleStepTestStep) testStepFinished.getTestStep();
                try {
                    if (testStepFinished.getResult().getStatus().toString().equals("FAILED") && pickleStepTestStep!=null) {
                        // Newlines become spaces so the annotation and the stored message each
                        // stay on one line. An error without a message is described by its
                        // toString, e.g. "java.lang.NullPointerException".
                        Throwable stepError = testStepFinished.getResult().getError();
                        String currentTestErrorMessage = (stepError.getMessage() != null ? stepError.getMessage() : stepError.toString()).replaceAll("\n", " ");
                        String data = pickleStepTestStep.getStep().getText() + " - " + currentTestErrorMessage;
                        if(BrowserStackConfig.getInstance().shouldPatch())
                            AutomationUtils.seleniumAnnotate(BrowserStackConfig.getInstance(), data, "error", testNgCurrentRemoteWebdriver);
                        // The message is added to the session's error list and the status is
                        // forced to "failed", even if an earlier step set "passed".
                        testNgCurrentRemoteWebdriver.addSessionErrorMessage(currentTestErrorMessage);
                        testNgCurrentRemoteWebdriver.setSessionStatus("failed");
                    } else if (testStepFinished.getResult().getStatus().toString().equals("PASSED") && testNgCurrentRemoteWebdriver.getRemoteWebDriver() != null && pickleStepTestStep!=null) {
                        String data = pickleStepTestStep.getStep().getText() + " - Passed";
                        if(BrowserStackConfig.getInstance().shouldPatch())
                            AutomationUtils.seleniumAnnotate(BrowserStackConfig.getInstance(), data, "info", testNgCurrentRemoteWebdriver);
                        // Sets "passed" only when no status exists yet, so a failure from an
                        // earlier step of the same scenario is not overwritten.
                        if(testNgCurrentRemoteWebdriver.getSessionStatus()==null)
                            testNgCurrentRemoteWebdriver.setSessionStatus("passed");
                    }
                } catch (Throwable ignored) {

                }
            }
        }
    }

    /**
     * Takes status, error and step text as plain strings. The status is matched
     * case-insensitively, so "FAILED" and "failed" both count. Unlike the event overload, the
     * failure branch also needs a remote driver and a non-null error message, and otherwise
     * nothing is recorded.
     */
    public static void testStepFinishedListener(String testStepStatus, String testStepErrorMessage, String pickleStepTestStepText) {
        if (BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap() != null) {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver((int) Thread.currentThread().getId());
            if(testNgCurrentRemoteWebdriver != null){
                try {
                    if (testStepStatus.equalsIgnoreCase("Failed") && testNgCurrentRemoteWebdriver.getRemoteWebDriver() != null && testStepErrorMessage!=null && pickleStepTestStepText!=null) {
                        String currentTestErrorMessage = testStepErrorMessage.replaceAll("\n", " ");
                        String data = pickleStepTestStepText + " - " + currentTestErrorMessage;
                        if(BrowserStackConfig.getInstance().shouldPatch())
                            AutomationUtils.seleniumAnnotate(BrowserStackConfig.getInstance(), data, "error", testNgCurrentRemoteWebdriver);
                        testNgCurrentRemoteWebdriver.addSessionErrorMessage(currentTestErrorMessage);
                        testNgCurrentRemoteWebdriver.setSessionStatus("failed");
                    } else if (testStepStatus.equalsIgnoreCase("Passed") && testNgCurrentRemoteWebdriver.getRemoteWebDriver() != null && pickleStepTestStepText!=null) {
                        String data = pickleStepTestStepText + " - Passed";
                        if(BrowserStackConfig.getInstance().shouldPatch())
                            AutomationUtils.seleniumAnnotate(BrowserStackConfig.getInstance(), data, "info", testNgCurrentRemoteWebdriver);
                        if(testNgCurrentRemoteWebdriver.getSessionStatus()==null)
                            testNgCurrentRemoteWebdriver.setSessionStatus("passed");
                    }
                } catch (Throwable ignored) {

                }
            }
        }
    }

    // Appends a per-thread or per-platform suffix to the report file name and records the original and new paths
    public static String getUpdatedFileName(String argument, String reporterType, boolean isTestNgReporting) {
        String updatedArgument = argument;
        try {
            // The extension is taken from the whole argument, so a name without one gives an empty
            // extension.
            String fileExtension = FilenameUtils.getExtension(argument);
            String fileName = UtilityMethods.getFileName(argument, fileExtension);
            String updatedFileName = "";
            if(isTestNgReporting){
                // With isTestNgReporting the suffix is the thread id and name, so a fileName
                // "report" on thread 14 named "main" becomes "report-14-main". Otherwise it is the
                // running platform index, e.g. "report-2".
                updatedFileName = fileName + "-" + Thread.currentThread().getId() + "-" + Thread.currentThread().getName();
            }
            else{
                updatedFileName = fileName + "-" + UtilityMethods.getRunningPlatformIndex();
            }
            // String.replace swaps every occurrence of "name.ext" in the argument, so
            // "out/report.json" becomes "out/report-14-main.json". If that text never occurs, the
            // argument comes back unchanged.
            updatedArgument = argument.replace(String.join(".", fileName, fileExtension), String.join(".", updatedFileName, fileExtension));
            // The lock on UtilityMethods.class makes the check-then-create on the shared map
            // atomic, so threads renaming the same argument share one list. Index 0 holds the
            // original path and each call appends its renamed path after it.
            synchronized (UtilityMethods.class) {
                if (UtilityMethods.getReportersMap().get(reporterType) == null)
                    UtilityMethods.getReportersMap().put(reporterType, new HashMap<>());
                if (UtilityMethods.getReportersMap().get(reporterType).get(argument) == null) {
                    final ArrayList<String> reporterPathArray = new ArrayList<>();
                    reporterPathArray.add(argument);
                    UtilityMethods.getReportersMap().get(reporterType).put(argument, reporterPathArray);
                }
                UtilityMethods.getReportersMap().get(reporterType).get(argument).add(updatedArgument);
            }
        }
        catch (Throwable e){
            // The return value is whatever updatedArgument held when the error happened: the
            // original argument if the new name could not be built, or the renamed path if only
            // the recording failed.
            LOGGER.debug("Error in getting updated cucumber reporter file name {}", e.toString());
        }
        return updatedArgument;
    }

    /**
     * Picks a reporter type from the plugin's simple class name, ignoring case, and always uses
     * the thread-based suffix. A null argument or plugin, and any plugin not listed, leaves the
     * argument unchanged.
     */
    public static String updateReporterFile(Class<? extends Plugin> pluginClass, String argument){
        if(argument==null || pluginClass==null)
            return argument;
        if(pluginClass.getSimpleName().equalsIgnoreCase("JsonFormatter")) {
            return getUpdatedFileName(argument, "json",true);
        }
        else if(pluginClass.getSimpleName().equalsIgnoreCase("PrettyFormatter")){
            return getUpdatedFileName(argument, "pretty",true);
        }
        else if(pluginClass.getSimpleName().equalsIgnoreCase("HtmlFormatter")) {
            try {
                String classPath = JavaProperties.getClassPath();
                String cucumberCoreVersion = UtilityMethods.getJarVersion(classPath, "cucumber-core");
                // With cucumber-core older than 5.7.0 the HTML output keeps its original path. If
                // reading the version throws, the argument is renamed anyway.
                if (UtilityMethods.isComparableVersionSmall(cucumberCoreVersion, "5.7.0"))
                    return argument;
            }
            catch (Throwable e){
                LOGGER.debug("Error in returning original argument for HtmlFormatter {}", e.toString());
            }
            return getUpdatedFileName(argument, "html", true);
        }
        else if(pluginClass.getSimpleName().equalsIgnoreCase("RerunFormatter")) {
            return getUpdatedFileName(argument, "rerun", true);
        }
        else if(pluginClass.getSimpleName().equalsIgnoreCase("MessageFormatter")){
            return getUpdatedFileName(argument, "message", true);

        }
        return argument;
    }

    // Renames the file of the first known reporter type the argument starts with
    public static String updateReporterFile(String argument) {
        String extension = FilenameUtils.getExtension(argument);
        // An argument with no extension is returned unchanged and never added to the reporters
        // map.
        if (extension == null || extension.isEmpty())
            return argument;
        // A one-element array lets the lambda store a result. The emptiness check means only the
        // first matching entry of CUCUMBER_REPORTER_LIST is used, so the list order matters when
        // one entry is a prefix of another.
        final String[] updatedFileName = {""};
        Arrays.stream(Constants.CUCUMBER_REPORTER_LIST).forEach(reporter -> {
            if (argument.startsWith(reporter) && updatedFileName[0].isEmpty()) {
                updatedFileName[0] = getUpdatedFileName(argument, reporter, false);
            }
        });
        return updatedFileName[0].isEmpty() ? argument : updatedFileName[0];
    }

    /**
     * Renames the session only when its name differs, ignoring case, a remote driver exists and
     * patching is on. Calling it once per step therefore sends one update per scenario name.
     * Unlike the step listeners, it does not check first that the driver map exists, and the catch
     * absorbs any error from that.
     */
    public static void testStepStartedListener(String sessionName){
        try {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver((int) Thread.currentThread().getId());
            if(testNgCurrentRemoteWebdriver != null){
                if((testNgCurrentRemoteWebdriver.getSessionName() == null || !testNgCurrentRemoteWebdriver.getSessionName().equalsIgnoreCase(sessionName)) &&
                        testNgCurrentRemoteWebdriver.getRemoteWebDriver() != null && BrowserStackConfig.getInstance().shouldPatch()) {
                    testNgCurrentRemoteWebdriver.updateSessionName(sessionName);
                }
            }
        }
        catch (Throwable ignored) {

        }
    }

    public static void deleteCucumberJSONReports(Map<String, ArrayList<String>> reporterSet){
        try {
            // Does nothing for any framework other than "cucumber-testng". If no config instance
            // exists, the deletion still runs.
            if(BrowserStackConfig.getInstance() != null && !BrowserStackConfig.getInstance().getFramework().equals("cucumber-testng"))
                return;
            for (Map.Entry<String, ArrayList<String>> entry : reporterSet.entrySet()) {
                ArrayList<String> reportersList = entry.getValue();
                if(UtilityMethods.isNullOrEmpty(reportersList))
                    continue;
                // Starts at index 1, so the original path at index 0 is kept and only the renamed
                // files are removed.
                for (int i = 1; i < reportersList.size(); i++) {
                    Path path = Paths.get(reportersList.get(i));
                    File file = new File(reportersList.get(i));
                    if (file.exists())
                        Files.deleteIfExists(path);
                }
            }
        }
        catch (Throwable e){
            // The catch is outside both loops, so the first failure stops deleting all remaining
            // files.
            LOGGER.debug("Error in deleting cucumber json reports in shutdown hook - {}",e.toString());
        }
    }

}
