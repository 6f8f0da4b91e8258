package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The end of a plain `java -javaagent` TestNG run: build link, CI report, funnel events, log upload, SIGTERM. */
class EndOfRunIT {
    /**
     * The compiled test classes directory followed by the test-scope dependency path that Maven
     * writes to cp.txt.
     */
    private static String classpath;

    @BeforeAll
    static void compileTheProject() throws Exception {
        StandInRun build = new StandInRun("end-of-run-build");
        Path project = build.project("end-of-run");
        // The dependency:build-classpath goal writes the test-scope class path as one line into
        // cp.txt in the project directory.
        build.run(project, Collections.emptyMap(), "mvn", "-B", "-q", "test-compile", "dependency:build-classpath",
                "-Dmdep.outputFile=cp.txt", "-Dmdep.includeScope=test");
        // target/test-classes goes first so that endrun.QuickTest is found, and the dependencies
        // from cp.txt are appended after a ':'.
        classpath = project.resolve("target/test-classes") + ":" + new String(Files.readAllBytes(project.resolve("cp.txt")), StandardCharsets.UTF_8);
    }

    @Test
    void aCiRunPrintsTheBuildLinkWritesTheReportAndSendsEventsAndLogs() throws Exception {
        // JENKINS_URL and BUILD_NUMBER are passed to the process environment so that the run
        // counts as a CI build.
        Map<String, String> ci = new HashMap<>();
        ci.put("JENKINS_URL", "http://jenkins.local/");
        ci.put("BUILD_NUMBER", "41");
        StandInRun run = new StandInRun("end-of-run");
        Path project = run.project("end-of-run");
        run.run(project, ci, "java", "-javaagent:" + StandInRun.AGENT_JAR, "-cp", classpath, "org.testng.TestNG", "-testclass", "endrun.QuickTest");

        // The buildId of the first build-created record is the last segment of the link the agent
        // must print.
        JSONObject build = run.kind("build-created").get(0);
        assertTrue(run.output.contains("View build on BrowserStack dashboard: http://localhost:" + run.port + "/builds/" + build.getString("buildId")), run.output);
        String report = new String(Files.readAllBytes(project.resolve("browserstack-artifacts/browserstack-report.html")), StandardCharsets.UTF_8);
        // The report must name the one test method and show exactly one session.
        assertTrue(report.contains("opensThePage") && report.contains("Sessions: 1"), report);

        // The events arrive in order, so index 0 is the attempt and index 1 is the successful end.
        List<JSONObject> events = run.requests(p -> p.equals("/sdk/v1/event"));
        assertEquals("SDKTestAttempted", events.get(0).getJSONObject("body").getString("event_type"));
        JSONObject done = events.get(1).getJSONObject("body");
        assertEquals("SDKTestSuccessful", done.getString("event_type"));
        JSONObject properties = done.getJSONObject("event_properties");
        assertTrue(properties.getJSONObject("measures").getLong("sdk:setup") > 0, properties.toString());
        // Only the sum of started and finished sentCount is checked, so any split that adds up to
        // 2 passes, such as 1 and 1.
        assertEquals(2, properties.getJSONObject("productUsage").getJSONObject("testObservability")
                .getJSONObject("events").getJSONObject("testEvents").getJSONObject("finished").getInt("sentCount")
                + properties.getJSONObject("productUsage").getJSONObject("testObservability")
                .getJSONObject("events").getJSONObject("testEvents").getJSONObject("started").getInt("sentCount"));

        // Entry 0 of the uploaded files is the debug log and entry 1 carries the yml as text.
        JSONArray files = run.kind("client-logs").get(0).getJSONArray("files");
        assertEquals("browserstack-javaagent.debug.log", files.getJSONObject(0).getString("name"));
        String yml = files.getJSONObject(1).getString("text");
        // The access key must appear as [REDACTED], and the raw key text end_key must not appear
        // anywhere in the yml.
        assertTrue(yml.contains("accessKey: [REDACTED]") && !yml.contains("end_key"), yml);
    }

    @Test
    void sigtermStopsTheBuildAsUserKilled() throws Exception {
        StandInRun run = new StandInRun("end-of-run-killed");
        run.terminateOn = "session-navigate";
        Path project = run.project("end-of-run");
        run.run(project, Collections.emptyMap(), "java", "-javaagent:" + StandInRun.AGENT_JAR, "-Dendrun.slow=true",
                "-cp", classpath, "org.testng.TestNG", "-testclass", "endrun.QuickTest");

        // The path matches /api/v1/builds/<id>/stop for any build id.
        JSONObject stop = run.requests(p -> p.matches("/api/v1/builds/.*/stop")).get(0).getJSONObject("body");
        assertTrue(stop.toString().contains("user_killed"), stop.toString());
        assertFalse(run.kind("reporting-build-stopped").isEmpty());
    }
}
