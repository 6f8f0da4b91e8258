/*
 * Reads JVM and environment details and rebuilds the command line that started the current Java
 * process. getProcessCommandLine puts together the java executable under java.home, the classpath,
 * the JVM input arguments and the main command, which getProcessedCommand splits into tokens.
 * Before splitting, getProcessedCommand swaps the working directory for a placeholder with no
 * spaces, so spaces inside that path can't break tokens, and restores it afterwards.
 */
package com.browserstack.config;

import com.browserstack.utils.UtilityMethods;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaProperties {

    public static final String USER_DIR = "user.dir";
    /**
     * Matches either a run with no whitespace, ^ or $, or a whole ^...$ span, so ^My scenario$
     * stays one token despite its space.
     */
    private static final String SCENARIO_NAME_REGEX = "[^\\s\\^\\$]+|\\^[^\\^\\$]*\\$";
    public static final String M2_HOME = "M2_HOME";

    public static String getUserDir() {
        return System.getProperty(USER_DIR);
    }

    public static String getMavenPath() {
        return UtilityMethods.getPropertyfromEnvOrSystem(M2_HOME);
    }

    public static String getClassPath() throws Exception {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        return runtime.getClassPath();
    }

    /**
     * Returns an empty array when system properties are unavailable. Example: java.home /opt/jdk,
     * classpath a.jar, input argument -Xmx1g and sun.java.command "Main x" give
     * [/opt/jdk/bin/java, -classpath, a.jar, -Xmx1g, Main, x].
     */
    public static String[] getProcessCommandLine() throws Exception {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        ArrayList<String> commandArray = null;
        if (runtime.getSystemProperties() != null) {

            commandArray = new ArrayList<String>(Arrays
                    .asList(runtime.getSystemProperties()
                            .get("java.home") + "/bin/java"));

            if (runtime.getClassPath() != null) {
                commandArray.add("-classpath");
                commandArray.add(runtime.getClassPath());
            }
            commandArray.addAll(runtime.getInputArguments());

            String processCommand = "";
            if (runtime.getSystemProperties().get("sun.java.command") != null) {
                processCommand = runtime.getSystemProperties().get("sun.java.command");
                ArrayList<String> processedCommandArray = getProcessedCommand(processCommand);
                commandArray.addAll(processedCommandArray);
            } else {
                // With no sun.java.command, an empty string is added as the last element.
                commandArray.add(processCommand);

            }
        }
        String[] finalCommandLineArray = new String[0];
        if(commandArray != null){
            // Every element is a String, so the typed copy into String[] succeeds.
            finalCommandLineArray = Arrays.copyOf(commandArray.toArray(),commandArray.toArray().length, String[].class);
        }

        return finalCommandLineArray;
    }

    private static ArrayList<String> getProcessedCommand(String processCommand) {
        String workingDir = null;
        try {
            // If reading user.dir fails, workingDir stays null, which skips both placeholder
            // steps.
            workingDir = JavaProperties.getUserDir();
        } catch (Exception ignored) {

        }

        if (!UtilityMethods.isNullOrEmpty(workingDir)) {
            processCommand = processCommand.replace(workingDir, "%%WORKING_DIRECTORY%%");
        }

        ArrayList<String> commandArray = new ArrayList<String>();
        // The regex split is used only when the command contains --name, so a ^...$ name keeps its
        // spaces. Otherwise the command is split on single spaces, and two spaces in a row give an
        // empty token.
        if (processCommand.contains("--name")) {
            Pattern regex = Pattern.compile(SCENARIO_NAME_REGEX);
            Matcher regexMatcher = regex.matcher(processCommand);

            while (regexMatcher.find()) {
                // "-jar" goes before the first token when it contains ".jar", so "app.jar x" becomes
                // "-jar app.jar x"; a later argument naming a jar stays an argument.
                if (commandArray.isEmpty() && regexMatcher.group() != null && regexMatcher.group().contains(".jar")) {
                    commandArray.add("-jar");
                }
                commandArray.add(regexMatcher.group());
            }
        } else {
            String[] commandList = processCommand.split(" ");

            for (String commandString : commandList) {
                if (commandArray.isEmpty() && commandString.contains(".jar")) {
                    commandArray.add("-jar");
                }
                commandArray.add(commandString);
            }

        }

        // Puts the real directory back in each token; both branches return the same list.
        if (!UtilityMethods.isNullOrEmpty(workingDir)) {

            for (int i = 0; i < commandArray.size(); i++) {
                String originalString = commandArray.get(i);
                String replacedString = originalString.replace("%%WORKING_DIRECTORY%%", workingDir);
                commandArray.set(i, replacedString);
            }
            return commandArray;
        } else {
            return commandArray;
        }

    }

}
