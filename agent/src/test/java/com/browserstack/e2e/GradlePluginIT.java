package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * `gradle test` in a user's build that applies the plugin by its class: the Test task is disabled, the
 * BrowserStackSDKRunner (BrowserStackSDKInit with the agent) runs after testClasses and hands the build's
 * task back to Gradle once per platform. The Gradle is 7.6 run from its API jar (gradleHome); the gradle
 * command the runner calls, its bin/gradle, is the stand-in stubs/bin/gradle.
 */
class GradlePluginIT {

    @Test
    void runnerHandsTheTestTaskBackToGradleOncePerPlatform() throws Exception {
        StandInRun run = new StandInRun("gradle-plugin");
        Path project = run.project("gradle-testng");
        Path lib = gradleHome(run.dir.resolve("gradle-home")).resolve("lib");
        Path gradleRecord = run.dir.resolve("gradle-standin.jsonl");
        Files.deleteIfExists(gradleRecord);
        String agentJar = "-Dagent.jar=" + StandInRun.AGENT_JAR;

        run.run(project, Collections.singletonMap("GRADLE_STANDIN_RECORD", gradleRecord.toString()),
                "java", "-cp", lib.resolve("gradle-installation-beacon-7.6.jar") + File.pathSeparator + lib.resolve("gradle-launcher-7.6.jar")
                        + File.pathSeparator + lib.resolve("gradle-core-7.6.jar"),
                "org.gradle.launcher.GradleMain", "--no-daemon", "-g", run.dir.resolve("gradle-user-home").toString(), "test", agentJar);

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("> Task :test SKIPPED"), run.output);
        assertTrue(run.output.contains("> Task :BrowserStackSDKRunner"), run.output);
        JSONObject config = new JSONObject(new String(Files.readAllBytes(project.resolve("gradle-m-config.json")), StandardCharsets.UTF_8));
        assertEquals(project.toString(), config.getString("projectDir"));
        assertEquals(Collections.singletonList("test"), config.getJSONArray("taskArgs").toList());

        // The runner had the agent: it read the two platforms and started the build once.
        assertEquals(1, run.kind("reporting-build-started").size());
        List<String> runs = Files.readAllLines(gradleRecord);
        assertEquals(2, runs.size(), String.join("\n", runs));
        for (int i = 0; i < 2; i++) {
            JSONObject gradle = new JSONObject(runs.get(i));
            assertEquals(String.valueOf(i), gradle.getString("platformIndex"));
            assertEquals(project.toString(), gradle.getString("dir"));
            assertEquals(Arrays.asList("test", agentJar), gradle.getJSONArray("args").toList());
        }

        // Without testClasses the runner is not scheduled, so the Test task is left enabled and runs as it
        // is (its outcome is not checked: this assembled Gradle's test worker cannot load TestNG's listeners).
        run.run(project, Collections.singletonMap("GRADLE_STANDIN_RECORD", gradleRecord.toString()),
                "java", "-cp", lib.resolve("gradle-installation-beacon-7.6.jar") + File.pathSeparator + lib.resolve("gradle-launcher-7.6.jar")
                        + File.pathSeparator + lib.resolve("gradle-core-7.6.jar"),
                "org.gradle.launcher.GradleMain", "--no-daemon", "-g", run.dir.resolve("gradle-user-home").toString(), "test", "-x", "testClasses", agentJar);
        assertFalse(run.output.contains("Runner enabled for task 'test'"), run.output);
        assertTrue(run.output.contains("> Task :test"), run.output);
        assertFalse(run.output.contains("> Task :test SKIPPED"), run.output);
    }

    /**
     * A Gradle 7.6 installation made of dev.gradleplugins:gradle-api (every module's classes and manifest in
     * one jar) and the Groovy, Ant and Kotlin jars of this test class path: lib/ links each jar Gradle looks
     * for to one that has it, the launcher's manifest gains Kotlin (its class loader finds all modules in the
     * one jar), and a one-class jar tells Gradle that lib/ is its installation.
     */
    static Path gradleHome(Path home) throws Exception {
        Path lib = Files.createDirectories(home.resolve("lib").resolve("plugins")).getParent();
        Files.createDirectories(home.resolve("bin"));
        link(home.resolve("bin").resolve("gradle"), StandInRun.ROOT.resolve("stubs/bin/gradle"));
        Map<String, Path> jars = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(Paths::get)
                .collect(Collectors.toMap(p -> p.getFileName().toString().replaceFirst("-\\d.*\\.jar$", ""), Function.identity(), (a, b) -> a));
        Path api = jars.get("gradle-api");
        Path kotlin = jars.get("kotlin-stdlib");
        link(lib.resolve(kotlin.getFileName()), kotlin);
        try (JarFile jar = new JarFile(api.toFile())) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                String name = entry.getName();
                if (name.contains("/") || !name.endsWith("-classpath.properties")) {
                    continue;
                }
                Properties module = new Properties();
                module.load(jar.getInputStream(entry));
                for (String dependency : module.getProperty("runtime").split(",")) {
                    if (dependency.isEmpty()) {
                        continue;
                    }
                    String base = dependency.replaceFirst("-\\d.*\\.jar$", "");
                    boolean own = base.startsWith("groovy") || base.equals("ant") || base.startsWith("ant-");
                    link(lib.resolve(dependency), own && jars.containsKey(base) ? jars.get(base) : api);
                }
                Path moduleJar = lib.resolve(name.replace("-classpath.properties", "-7.6.jar"));
                if (!name.startsWith("gradle-launcher-")) {
                    link(moduleJar, api);
                    continue;
                }
                module.setProperty("runtime", kotlin.getFileName() + "," + module.getProperty("runtime"));
                try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(moduleJar))) {
                    out.putNextEntry(new JarEntry(name));
                    module.store(out, null);
                }
            }
        }
        Path beacon = home.resolve("beacon").resolve("org/gradle/internal/installation/beacon/InstallationBeacon.java");
        Files.createDirectories(beacon.getParent());
        Files.write(beacon, "package org.gradle.internal.installation.beacon; public class InstallationBeacon {}".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, beacon.toString()));
        try (OutputStream file = Files.newOutputStream(lib.resolve("gradle-installation-beacon-7.6.jar"));
             JarOutputStream out = new JarOutputStream(file)) {
            out.putNextEntry(new JarEntry("org/gradle/internal/installation/beacon/InstallationBeacon.class"));
            out.write(Files.readAllBytes(beacon.resolveSibling("InstallationBeacon.class")));
        }
        return home;
    }

    private static void link(Path link, Path target) throws Exception {
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, target);
    }
}
