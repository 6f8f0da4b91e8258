/*
 * Runs the serenity project with a rerun list of two features and checks the run two ways from the
 * record. Session-end lines map each session's name to its status. Reporting requests give one
 * TestRunFinished per scenario, plus LogCreated entries grouped by test uuid. assertRun checks a
 * run's result and each step's result in order, and texts removes the single screenshot entry so
 * only printed text remains.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A Serenity + Cucumber project (agent/src/test/projects/serenity) run with the agent: Serenity's own
 * remote driver goes to the stand-in hub, each scenario names and marks its session, and the reporting
 * stand-in gets one TestRunFinished per scenario with its steps, then its printed line and screenshot.
 * The rerun list (BROWSERSTACK_RERUN_TESTS) leaves out other.feature.
 */
class SerenityIT {

    @Test
    void scenariosNameSessionsAndReportTheirRuns() throws Exception {
        StandInRun run = new StandInRun("serenity");
        Path project = run.project("serenity");
        // The value is comma-separated feature paths from the project root; sessions and reports
        // are expected only for scenarios in these two.
        run.mvnTest(project, Collections.singletonMap("BROWSERSTACK_RERUN_TESTS",
                "/src/test/resources/features/passing.feature,/src/test/resources/features/failing.feature"));

        Map<String, String> sessions = new HashMap<>();
        for (JSONObject end : run.kind("session-end")) {
            // optString turns a missing name or status into "", which would add an unexpected key
            // or value and fail the map equality.
            sessions.put(end.optString("name"), end.optString("status"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("Passing search - Title matches", "passed");
        expected.put("Failing search - Title differs", "failed");
        assertEquals(expected, sessions, run.output);

        Map<String, JSONObject> finished = new HashMap<>();
        Map<String, List<String>> logs = new HashMap<>();
        for (JSONObject request : run.requests(p -> p.equals("/api/v1/batch") || p.equals("/api/v1/screenshots"))) {
            JSONArray events = request.getJSONArray("body");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getString("event_type").equals("TestRunFinished")) {
                    JSONObject test = event.getJSONObject("test_run");
                    // Map.put returns the previous value, so a second TestRunFinished with the
                    // same name returns non-null and fails here.
                    assertEquals(null, finished.put(test.getString("name"), test), "one TestRunFinished per test");
                } else if (event.getString("event_type").equals("LogCreated")) {
                    JSONObject log = event.getJSONArray("logs").getJSONObject(0);
                    // TEST_LOG entries keep their message; any other kind, such as a screenshot,
                    // is stored as its kind name so texts can remove it by that name.
                    String entry = log.getString("kind").equals("TEST_LOG") ? log.getString("message") : log.getString("kind");
                    logs.computeIfAbsent(log.getString("test_run_uuid"), k -> new ArrayList<>()).add(entry);
                }
            }
        }
        assertEquals(2, finished.size(), finished.keySet().toString());
        // The first value is the run's result and the rest are its steps in order: Title matches
        // has two passing steps, while Title differs passes its first step and fails its second.
        assertRun(finished.get("Title matches"), "passed", "passed", "passed");
        assertRun(finished.get("Title differs"), "failed", "passed", "failed");
        assertEquals(Collections.singletonList("opening https://example.com"), texts(logs, finished.get("Title matches")));
        assertEquals(Collections.singletonList("opening https://example.org"), texts(logs, finished.get("Title differs")));
        // No session may have navigated to any URL containing example.net.
        assertTrue(run.kind("session-navigate").stream().noneMatch(n -> n.getString("url").contains("example.net")));
    }

    /**
     * The step count is checked first, so an extra or missing step fails before the steps are
     * compared one by one.
     */
    private static void assertRun(JSONObject test, String result, String... stepResults) {
        assertEquals(result, test.getString("result"));
        JSONArray steps = test.getJSONObject("meta").getJSONArray("steps");
        assertEquals(stepResults.length, steps.length());
        for (int i = 0; i < steps.length(); i++) {
            assertEquals(stepResults[i], steps.getJSONObject(i).getString("result"), steps.getJSONObject(i).toString());
        }
    }

    /** The test's printed lines; its one screenshot is checked and left out. */
    private static List<String> texts(Map<String, List<String>> logs, JSONObject test) {
        // A copy is made so the removal does not change the shared map; a test with no log entries
        // gives null here, and the ArrayList constructor throws on it.
        List<String> entries = new ArrayList<>(logs.get(test.getString("uuid")));
        // remove(Object) drops only the first TEST_SCREENSHOT and returns false when there is
        // none, which fails the assertion.
        assertTrue(entries.remove("TEST_SCREENSHOT"), entries.toString());
        return entries;
    }
}
