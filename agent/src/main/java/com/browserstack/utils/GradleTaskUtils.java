/*
 * Builds and steers the runner task. One method registers a JavaExec runner from the test source
 * set's runtime classpath. Another inspects the ready task graph, turns off test tasks and reports
 * whether the runner should run. A third deletes the config file left by an earlier build.
 */
package com.browserstack.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionGraph;
import org.gradle.api.file.FileCollection;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.JavaExec;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.testing.Test;

public class GradleTaskUtils {
    public static void createTaskWithName(String taskName, Project project) {
        ArrayList<String> jvmArgs = new ArrayList<>();
        // Throws if the project has no source set named test.
        FileCollection fileCollection = Objects.requireNonNull(project.getExtensions()
                        .getByType(JavaPluginExtension.class).getSourceSets().findByName("test"))
                .getRuntimeClasspath();

        // Only the first classpath entry whose name starts with the SDK prefix becomes a
        // -javaagent argument; with no match the runner starts with no JVM arguments.
        for (File dependency : fileCollection) {
            if (dependency.getName().startsWith("browserstack-java-sdk")) {
                jvmArgs.add(String.format("-javaagent:%s", dependency.getAbsolutePath()));
                break;
            }
        }

        project.getTasks().register(taskName, JavaExec.class, newTask -> {
            newTask.setJvmArgs(jvmArgs);
            // The runner inherits every system property of the build's JVM.
            newTask.setSystemProperties((java.util.Map) System.getProperties());
            newTask.setClasspath(fileCollection);
            newTask.getMainClass().set("com.browserstack.BrowserStackSDKInit");
            // Registered disabled, so it only runs once the graph check enables it.
            newTask.setEnabled(false);
        });
    }

    /**
     * Returns exactly one entry: the runner task, or a null key if it is absent, mapped to whether
     * any Test task was disabled; a graph of test and BrowserStackSDKRunner gives runner to true.
     */
    public static HashMap<Task, Boolean> disableTestTasks(TaskExecutionGraph taskGraph) {
        Task browserStackSDKRunnerTask = null;
        boolean sdkTaskEnabled = false;
        HashMap<Task, Boolean> sdkTaskMap = new HashMap<>();

        System.out.println("[BrowserStack SDK Plugin] Tasks to be executed - " + taskGraph.getAllTasks());
        // Test tasks are disabled only when the runner that replaces them is scheduled too.
        boolean runnerScheduled = taskGraph.getAllTasks().stream().anyMatch(t -> t.getName().equalsIgnoreCase(Constants.GRADLE_BROWSERSTACK_TASK));

        for(Task task : taskGraph.getAllTasks()) {
            if(task instanceof Test && runnerScheduled) {
                System.out.println("[BrowserStack SDK Plugin] Runner enabled for task '" + task.getName() + "'");
                sdkTaskEnabled = true;
                task.setEnabled(false);
            }

            if(task.getName().equalsIgnoreCase(Constants.GRADLE_BROWSERSTACK_TASK)) {
                browserStackSDKRunnerTask = task;
            }
        }
        sdkTaskMap.put(browserStackSDKRunnerTask, sdkTaskEnabled);
        return sdkTaskMap;
    }

    /**
     * The path is resolved against the JVM's user.dir, and a failed delete is ignored.
     */
    public static void cleanupGradleMConfig() {
        String workingDirectoryPath = System.getProperty("user.dir");
        File file = new File(workingDirectoryPath + File.separator + Constants.GRADLE_M_CONFIG_PATH);
        if (file.exists()) {
            file.delete();
        }
    }
}
