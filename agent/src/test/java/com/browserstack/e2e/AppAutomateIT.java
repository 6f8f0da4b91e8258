package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** App Automate: the app named in browserstack.yml is uploaded and the Appium session opens with it. */
class AppAutomateIT {

    @Test
    void uploadsTheAppAndOpensTheDeviceSessionWithIt() throws Exception {
        StandInRun run = new StandInRun("app-automate");
        Path project = run.project("app-automate");
        Files.write(project.resolve("sample.apk"), new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        run.mvnTest(project, Collections.emptyMap());

        JSONObject upload = run.requests(p -> p.equals("/app-automate/upload")).get(0);
        assertEquals("sample.apk", upload.getJSONObject("body").getJSONArray("multipart").getJSONObject(0).getString("filename"));
        String appUrl = run.kind("app-uploaded").get(0).getString("app_url");

        List<JSONObject> sessions = run.kind("session-created");
        assertEquals(1, sessions.size(), run.output);
        JSONObject caps = run.requests(p -> p.equals("/wd/hub/session")).get(0)
                .getJSONObject("body").getJSONObject("capabilities").getJSONObject("alwaysMatch");
        assertEquals(appUrl, caps.getString("appium:app"));
        assertEquals("Google Pixel 7", caps.getJSONObject("bstack:options").getString("deviceName"));
        assertEquals("app_user", caps.getJSONObject("bstack:options").getString("userName"));

        // The test quits its driver itself: the name goes through the driver, the status through the REST API.
        List<JSONObject> updates = run.kind("session-update");
        JSONObject last = updates.get(updates.size() - 1);
        assertEquals("rest", last.getString("via"));
        assertEquals("opensTheApp", last.getString("name"));
        assertEquals("passed", last.getString("status"));
        assertEquals(1, run.requests(p -> p.startsWith("/app-automate/sessions/")).size());
    }

    @Test
    void aMissingAppFileEndsTheRunWithTheAgentsMessage() throws Exception {
        StandInRun run = new StandInRun("app-missing");
        Path project = run.project("app-automate");
        run.mvnTest(project, Collections.emptyMap());

        // The forked test JVM ends in premain: surefire keeps what it printed in its dump stream.
        StringBuilder printed = new StringBuilder(run.output);
        try (Stream<Path> reports = Files.list(project.resolve("target/surefire-reports"))) {
            for (Path report : reports.collect(Collectors.toList())) {
                printed.append(new String(Files.readAllBytes(report), StandardCharsets.UTF_8));
            }
        }
        assertTrue(printed.toString().contains("Invalid file path"), printed.toString());
        assertTrue(run.requests(p -> p.startsWith("/wd/hub/session")).isEmpty());
    }

    @Test
    void aMissingAppOrARefusedUploadEndsAPlainJavaRunWithAFailingCode() throws Exception {
        // The agent ends the JVM in premain, before the main class (here none) is looked up.
        StandInRun run = new StandInRun("app-refused");
        Path project = run.project("app-automate");
        Files.deleteIfExists(project.resolve("sample.apk"));
        run.run(project, Collections.emptyMap(), "java", "-javaagent:" + StandInRun.AGENT_JAR, "NoMain");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Invalid file path"), run.output);

        // An upload with an empty access key is refused with an error and no app_url.
        Files.write(project.resolve("sample.apk"), new byte[]{'P', 'K', 5, 6});
        Path yml = project.resolve("browserstack.yml");
        Files.write(yml, new String(Files.readAllBytes(yml), StandardCharsets.UTF_8).replace("accessKey: app_key", "accessKey: \"\"").getBytes(StandardCharsets.UTF_8));
        run.run(project, Collections.emptyMap(), "java", "-javaagent:" + StandInRun.AGENT_JAR, "NoMain");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("app upload failed, Terminating the session"), run.output);
    }
}
