package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.utils.Constants;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BrowserStackSDKInit {

    /**
     * Entry point that the BrowserStackSDKRunner JavaExec task launches.
     *
     * Hands the build's tasks (gradle-m-config.json, written by the plugin) back to Gradle once per
     * platform, with platformIndex set so the plugin stands aside in that run. When the agent has
     * already started this runner per platform, platformIndex is set and Gradle runs once.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("This is the BrowserStack SDK Plugin Task");
        JSONObject gradleConfig = (JSONObject) new JSONParser().parse(new FileReader(Constants.GRADLE_M_CONFIG_PATH));
        String gradleHome = (String) gradleConfig.get("gradleHome");
        List<String> command = new ArrayList<>();
        command.add(gradleHome.isEmpty() ? "gradle" : gradleHome + File.separator + "bin" + File.separator + "gradle");
        command.addAll((List<String>) gradleConfig.get("taskArgs"));
        ((Map<String, String>) gradleConfig.get("systemPropertiesArgs")).forEach((key, value) -> command.add("-D" + key + "=" + value));

        ArrayList<Platform> platforms = BrowserStackConfig.getInstance().getPlatforms();
        int runs = System.getenv("platformIndex") != null || platforms == null ? 1 : platforms.size();
        int exitCode = 0;
        for (int i = 0; i < runs; i++) {
            ProcessBuilder processBuilder = new ProcessBuilder(command).directory(new File((String) gradleConfig.get("projectDir"))).inheritIO();
            processBuilder.environment().putIfAbsent("platformIndex", String.valueOf(i));
            exitCode = Math.max(exitCode, processBuilder.start().waitFor());
        }
        System.exit(exitCode);
    }
}
