/*
 * Runs the testng-logs project under the agent and checks that two printed lines, one log4j2 line
 * and one screenshot all arrive as LogCreated events owned by the run's test. Events are gathered
 * from the recorded batch and screenshot requests, the uuid is taken from TestRunStarted, and each
 * kept log becomes one string of path, content and owner uuid. A single comparison of the sorted
 * strings then checks all three at once.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A TestNG test that prints two lines, logs one through log4j2 (its log4j2.xml names the agent's
 * ObservabilityLog4jAppender) and takes a screenshot, in a run with testObservability on.
 */
class LogsAndScreenshotIT {

    @Test
    void printedAndLoggedLinesAndTheScreenshotReachTheReportingServiceForTheTest() throws Exception {
        StandInRun run = new StandInRun("testng-logs");
        run.mvnTest(run.project("testng-logs"), Collections.emptyMap());
        assertEquals(0, run.exitCode, run.output);

        // Stays null if no TestRunStarted is seen; the expected strings then end in "null" and
        // cannot match, because optString gives "" for a missing uuid.
        String testRunId = null;
        List<String> sent = new ArrayList<>();
        for (JSONObject request : run.requests(p -> p.equals("/api/v1/batch") || p.equals("/api/v1/screenshots"))) {
            JSONArray events = request.getJSONArray("body");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getString("event_type").equals("TestRunStarted")) {
                    testRunId = event.getJSONObject("test_run").getString("uuid");
                } else if (event.getString("event_type").equals("LogCreated")) {
                    // Only the first entry of each LogCreated event's logs array is looked at.
                    JSONObject log = event.getJSONArray("logs").getJSONObject(0);
                    if (log.getString("kind").equals("TEST_SCREENSHOT")) {
                        assertTrue(log.getString("message").startsWith("iVBOR"), "a base64 PNG");
                        sent.add(request.getString("path") + " screenshot " + log.optString("test_run_uuid"));
                    } else if (log.getString("level").equals("INFO")) {
                        sent.add(request.getString("path") + " " + log.getString("message") + " " + log.optString("test_run_uuid"));
                    }
                }
            }
        }
        // Sorting removes any dependence on the order in which batches were sent; the expected
        // list below is already in sorted order, by path and then by message.
        Collections.sort(sent);
        assertEquals(Arrays.asList(
                "/api/v1/batch first printed line " + testRunId,
                "/api/v1/batch logged through log4j2 " + testRunId,
                "/api/v1/batch second printed line " + testRunId,
                "/api/v1/screenshots screenshot " + testRunId), sent, run.output);
    }
}
