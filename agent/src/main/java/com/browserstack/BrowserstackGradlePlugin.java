package com.browserstack;

import com.browserstack.utils.Constants;
import com.browserstack.utils.GradleTaskUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.gradle.StartParameter;
import org.gradle.TaskExecutionRequest;
import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.json.simple.JSONObject;

public class BrowserstackGradlePlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        // Do nothing when the platformIndex environment variable is set
        if (System.getenv("platformIndex") != null)
            return;

        // Removes a config file left by an earlier run. Exceptions are swallowed so applying the
        // plugin never fails on cleanup.
        try {
            GradleTaskUtils.cleanupGradleMConfig();
        } catch (Exception ignored) { }

        /*
         * Register the BrowserStack SDK runner task once the project has been evaluated.
         * It starts out disabled and is enabled later only when test tasks are scheduled.
         */
        project.afterEvaluate(afterProject -> GradleTaskUtils.createTaskWithName(Constants.GRADLE_BROWSERSTACK_TASK, afterProject)
        );

        // This hooks every task, not only test tasks, so whichever task runs first writes the
        // config file.
        project.getTasks().withType(Task.class, task -> {

            /*
             * Before any task runs, the Gradle start parameters are written to the
             * config file in the current directory.
             *
             * If the task is 'testClasses', the BrowserStackSDK task is run after it.
             *
             * When the BrowserStackSDK task is scheduled too, test tasks in the graph
             * are disabled and it is enabled instead. If no test task is scheduled, the
             * BrowserStackSDK task stays disabled for the current run.
             */
            task.doFirst(new Action<Task>() {
                @Override
                public void execute(Task t) {
                    // Uses the root project's start parameter, so every subproject writes the same
                    // values.
                    StartParameter startParameter = project.getRootProject().getGradle().getStartParameter();

                    String fileSeparator = System.getProperty("file.separator");
                    String workingDirectoryPath = startParameter.getCurrentDir().toString();
                    String fullConfigFilePath = workingDirectoryPath + fileSeparator + Constants.GRADLE_M_CONFIG_PATH;

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("projectDir", startParameter.getCurrentDir().toString());

                    // Only the first task request's arguments are recorded.
                    TaskExecutionRequest taskExecutionRequest = startParameter.getTaskRequests().get(0);
                    jsonObject.put("taskArgs", taskExecutionRequest.getArgs());

                    jsonObject.put("gradleVersion", project.getGradle().getGradleVersion());

                    // When the Gradle home directory is null, an empty string is written instead.
                    jsonObject.put("gradleHome", project.getGradle().getGradleHomeDir() != null ? project.getGradle().getGradleHomeDir().toString() : "");
                    jsonObject.put("gradleUserHome", startParameter.getGradleUserHomeDir().toString());
                    jsonObject.put("logLevel", startParameter.getLogLevel().toString());
                    jsonObject.put("systemPropertiesArgs", startParameter.getSystemPropertiesArgs());

                    // Each task's doFirst overwrites this file. IO errors are printed rather than
                    // thrown, so the task still runs.
                    try (FileWriter newFile = new FileWriter(fullConfigFilePath)) {
                        newFile.write(jsonObject.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Run the BrowserStackSDK task after 'testClasses'
            if (task.getName().equalsIgnoreCase("testClasses")) {
                // The runner task is referenced by name because it is only registered in
                // afterEvaluate.
                task.finalizedBy(Constants.GRADLE_BROWSERSTACK_TASK);
            }

        });

        // whenReady fires after the graph is built but before any task executes, so disabling
        // tasks here affects the current run.
        project.getGradle().getTaskGraph().whenReady(taskGraph -> {
            HashMap<Task, Boolean> browserStackSDKRunnerTaskMap = GradleTaskUtils.disableTestTasks(taskGraph);
            // disableTestTasks always returns exactly one entry, and its key may be null.
            Map.Entry<Task, Boolean> browserStackSDKRunnerTaskEntry = browserStackSDKRunnerTaskMap.entrySet().iterator().next();

            if (browserStackSDKRunnerTaskEntry != null) {
                boolean sdkRunnerEnabled = browserStackSDKRunnerTaskEntry.getValue();
                Task sdkRunnerTask = browserStackSDKRunnerTaskEntry.getKey();

                System.out.println("[BrowserStack SDK Plugin] Runner enabled - " + sdkRunnerEnabled);

                // The key is null when the runner is not in the graph, for example when
                // 'testClasses' is not scheduled.
                if (sdkRunnerEnabled && sdkRunnerTask != null) {
                    sdkRunnerTask.setEnabled(true);
                }
            }
        });
    }
}
