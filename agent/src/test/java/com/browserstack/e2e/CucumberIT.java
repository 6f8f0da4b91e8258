/*
 * Runs two Cucumber projects on two platforms each, one through surefire with TestNG and one
 * through the JUnit Platform console launcher. Each test rebuilds one sorted summary line per
 * recorded session end and compares the list to an expected one. The TestNG case does the same for
 * TestRun events from batch requests. Each test then checks the merged Cucumber reports in
 * target/reports, counting scenarios per platform through scenariosPerPlatform.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Cucumber projects with two platforms: a session (and with TestNG events) per scenario and platform, merged reports. */
class CucumberIT {
    /**
     * The name the scenario outline's example run carries.
     */
    private static final String OUTLINE = "Opens https://www.example.net/";
    /**
     * The TestNG assertion message, expected as both the failure reason and the text of the
     * failing step's annotation.
     */
    private static final String FAILURE = "expected [Another title] but found [www.example.org]";

    @Test
    void eachScenarioNamesAndMarksItsSessionSendsItsEventsAndTheReportsAreMerged() throws Exception {
        StandInRun run = new StandInRun("cucumber-testng");
        Path project = run.project("cucumber-testng");
        run.mvnTest(project, Collections.emptyMap());

        Map<String, String> platformOf = new HashMap<>();
        // Maps each session id to its browser, so session-end events can be labelled by platform.
        for (JSONObject c : run.kind("session-created")) {
            platformOf.put(c.getString("sessionId"), c.getString("browser"));
        }
        // Each update through the hub carries the session's annotations so far; the steps' ones are kept.
        Map<String, List<String>> annotations = new HashMap<>();
        // A later update for the same session replaces the earlier list, so the last update's
        // annotations are what remain.
        for (JSONObject u : run.kind("session-update")) {
            JSONArray notes = u.optJSONArray("annotations");
            if (notes == null) {
                continue;
            }
            List<String> steps = new ArrayList<>();
            for (int i = 0; i < notes.length(); i++) {
                // Debug notes are dropped, which leaves the step lines and their levels.
                if (!notes.getJSONObject(i).getString("level").equals("debug")) {
                    steps.add(notes.getJSONObject(i).getString("level") + " " + notes.getJSONObject(i).getString("data"));
                }
            }
            annotations.put(u.getString("sessionId"), steps);
        }
        List<String> sessions = new ArrayList<>();
        for (JSONObject e : run.kind("session-end")) {
            String id = e.getString("sessionId");
            // One line per ended session: browser, name, status, reason, then its annotations.
            // Sorting makes the order of platforms and scenarios irrelevant.
            sessions.add(platformOf.get(id) + " " + e.getString("name") + " " + e.getString("status") + " " + e.getString("reason")
                    + " " + annotations.get(id));
        }
        Collections.sort(sessions);
        // Starts with a space so it can follow the browser and scenario name. The error entry
        // repeats the failure message after the step text.
        String failed = " failed " + FAILURE + " [info I open \"https://www.example.org/\" - Passed, error the title is \"Another title\" - " + FAILURE + "]";
        // A passed session has an empty reason, hence the two spaces before the annotation list.
        String outline = " " + OUTLINE + " passed  [info I open \"https://www.example.net/\" - Passed, info the title is \"www.example.net\" - Passed]";
        String page = " Opens the page passed  [info I open \"https://www.example.com/\" - Passed, info the title is \"www.example.com\" - Passed]";
        // Three scenarios on two browsers give six sessions.
        assertEquals(Arrays.asList("chrome Fails on the title" + failed, "chrome" + outline, "chrome" + page,
                "firefox Fails on the title" + failed, "firefox" + outline, "firefox" + page), sessions, run.output);

        List<String> tests = new ArrayList<>();
        for (JSONObject batch : run.requests(p -> p.equals("/api/v1/batch"))) {
            JSONArray events = batch.getJSONArray("body");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                // Only TestRunStarted and TestRunFinished events are kept from each batch body,
                // which is a JSON array.
                if (!event.getString("event_type").startsWith("TestRun")) {
                    continue;
                }
                JSONObject t = event.getJSONObject("test_run");
                JSONObject meta = t.getJSONObject("meta");
                StringBuilder line = new StringBuilder(event.getString("event_type") + " " + t.getString("identifier") + " "
                        + t.getString("result") + " " + t.getJSONArray("tags") + " " + meta.getJSONObject("feature").getString("name"));
                if (event.getString("event_type").equals("TestRunFinished")) {
                    JSONArray steps = meta.getJSONArray("steps");
                    for (int s = 0; s < steps.length(); s++) {
                        // The keyword carries its trailing space, so Given followed by passed
                        // reads Given passed.
                        line.append(" | ").append(steps.getJSONObject(s).getString("keyword")).append(steps.getJSONObject(s).getString("result"));
                    }
                }
                tests.add(line.toString());
            }
        }
        Collections.sort(tests);
        List<String> expected = new ArrayList<>();
        // Each line is added twice, once per platform. The list is already in sorted order, so it
        // matches the sorted tests list with each duplicate next to its twin.
        for (String perPlatform : Arrays.asList(
                "TestRunFinished Fails on the title failed [] Example pages | Given passed | Then failed",
                "TestRunFinished " + OUTLINE + " passed [] Example pages | Given passed | Then passed",
                "TestRunFinished Opens the page passed [\"@smoke\"] Example pages | Given passed | Then passed",
                "TestRunStarted Fails on the title pending [] Example pages",
                "TestRunStarted " + OUTLINE + " pending [] Example pages",
                "TestRunStarted Opens the page pending [\"@smoke\"] Example pages")) {
            expected.add(perPlatform);
            expected.add(perPlatform);
        }
        assertEquals(expected, tests);

        Path reports = project.resolve("target/reports");
        // One feature entry per platform, each holding the three scenarios.
        assertEquals(Arrays.asList("OS X, Ventura, Firefox, latest: 3", "Windows, 11, Chrome, latest: 3"), scenariosPerPlatform(reports));
        String html = new String(Files.readAllBytes(reports.resolve("cucumber.html")), StandardCharsets.UTF_8);
        assertTrue(html.contains("Windows, 11, Chrome, latest</h4>") && html.contains("OS X, Ventura, Firefox, latest</h4>"));
        // Exactly two files, the JSON and the HTML report, with no per-platform leftovers.
        assertEquals(2, reports.toFile().list().length, Arrays.toString(reports.toFile().list()));
    }

    @Test
    void onTheJUnitPlatformEachScenarioNamesAndMarksItsSessionAndTheJsonReportIsMerged() throws Exception {
        StandInRun run = new StandInRun("cucumber-junit5");
        Path project = run.project("cucumber-junit5");
        // The console launcher, not surefire: surefire's forked JVMs per platform share one stdin,
        // so one of them may miss its exit acknowledgement and be halted before it records its reports.
        run.run(project, Collections.emptyMap(), "bash", "-c",
                "mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=cp.txt && exec java -javaagent:" + StandInRun.AGENT_JAR
                        + " -cp target/test-classes:$(cat cp.txt) org.junit.platform.console.ConsoleLauncher --select-class steps.RunCucumberTest");

        List<String> sessions = new ArrayList<>();
        for (JSONObject e : run.kind("session-end")) {
            sessions.add(e.getString("name") + " " + e.getString("status") + " " + e.getString("reason"));
        }
        Collections.sort(sessions);
        String failed = "Fails on the title failed expected: <Another title> but was: <www.example.org>";
        // Two failed and two passed sessions; the failure message is in the JUnit form, and a
        // passed reason is empty, hence the trailing space.
        assertEquals(Arrays.asList(failed, failed, "Opens the page passed ", "Opens the page passed "), sessions, run.output);

        Path reports = project.resolve("target/reports");
        assertEquals(Arrays.asList("OS X, Ventura, Firefox, latest: 2", "Windows, 11, Chrome, latest: 2"), scenariosPerPlatform(reports));
        // Only the merged JSON report is expected here.
        assertEquals(1, reports.toFile().list().length, Arrays.toString(reports.toFile().list()));
    }

    /** "platform: scenario count" for each feature entry of the merged json report, sorted. */
    private static List<String> scenariosPerPlatform(Path reports) throws Exception {
        JSONArray features = new JSONArray(new String(Files.readAllBytes(reports.resolve("cucumber.json")), StandardCharsets.UTF_8));
        List<String> merged = new ArrayList<>();
        for (int i = 0; i < features.length(); i++) {
            // Counts the elements array of each feature entry, which holds one element per
            // scenario for that platform.
            merged.add(features.getJSONObject(i).getString("platform") + ": " + features.getJSONObject(i).getJSONArray("elements").length());
        }
        Collections.sort(merged);
        return merged;
    }
}
