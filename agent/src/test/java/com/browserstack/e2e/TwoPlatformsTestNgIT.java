/*
 * Runs the testng-platforms project and checks it two ways. Session-created lines give a map from
 * session id to os/browser, which turns each session-end line into a sortable string of platform,
 * name, status and, for failures, the reason. Batch requests are then split into test events, hook
 * events and log entries. Test events get their platform through the same map and are compared
 * sorted, hooks are counted, and the printed title line must appear once under each opensPage run.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A TestNG project with two platforms in browserstack.yml: each test runs once per platform, in one JVM. */
class TwoPlatformsTestNgIT {

    @Test
    void eachTestRunsOncePerPlatformWithItsEventsNameAndStatus() throws Exception {
        StandInRun run = new StandInRun("testng-platforms");
        run.mvnTest(run.project("testng-platforms"), Collections.emptyMap());

        Map<String, String> platformOf = new HashMap<>();
        // Any session-end whose id is missing here shows as "null" in its string and fails the
        // comparison.
        for (JSONObject c : run.kind("session-created")) {
            platformOf.put(c.getString("sessionId"), c.getString("os") + "/" + c.getString("browser"));
        }
        List<String> sessions = new ArrayList<>();
        for (JSONObject e : run.kind("session-end")) {
            // reason is read only when the status is failed, so a passed session with no reason
            // field does not throw.
            sessions.add(platformOf.get(e.getString("sessionId")) + " " + e.getString("name") + " " + e.getString("status")
                    + (e.getString("status").equals("failed") ? " " + e.getString("reason") : ""));
        }
        Collections.sort(sessions);
        // The leading space joins this text after "failed" in the expected strings.
        String failure = " expected [Another title] but found [www.example.org]";
        assertEquals(Arrays.asList("OS X/firefox failsOnTitle failed" + failure, "OS X/firefox opensPage passed",
                "Windows/chrome failsOnTitle failed" + failure, "Windows/chrome opensPage passed"), sessions, run.output);

        List<String> tests = new ArrayList<>();
        List<String> hooks = new ArrayList<>();
        List<String> opensPageIds = new ArrayList<>();
        List<JSONObject> logs = new ArrayList<>();
        for (JSONObject batch : run.requests(p -> p.equals("/api/v1/batch"))) {
            JSONArray events = batch.getJSONArray("body");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                String type = event.getString("event_type");
                if (type.startsWith("TestRun")) {
                    JSONObject t = event.getJSONObject("test_run");
                    // optJSONObject gives null when a run has no browserstack entry, as for the
                    // skipped notReady runs, which are then shown with "-" instead of a platform.
                    JSONObject bs = t.getJSONObject("integrations").optJSONObject("browserstack");
                    tests.add(type + " " + t.getString("name") + " " + (bs == null ? "-" : platformOf.get(bs.getString("session_id")))
                            + " " + t.getString("result"));
                    // Both opensPage uuids, one per platform, are kept so the printed lines can be
                    // matched to them below.
                    if (t.getString("name").equals("opensPage")) {
                        opensPageIds.add(t.getString("uuid"));
                    }
                } else if (type.startsWith("HookRun")) {
                    hooks.add(type + " " + event.getJSONObject("hook_run").getString("name"));
                } else if (type.equals("LogCreated")) {
                    logs.add(event.getJSONArray("logs").getJSONObject(0));
                }
            }
        }
        Collections.sort(tests);
        // notReady shows up only as TestRunFinished, twice, skipped and with no platform;
        // failsOnTitle and opensPage each start pending and finish once per platform.
        assertEquals(Arrays.asList(
                "TestRunFinished failsOnTitle OS X/firefox failed", "TestRunFinished failsOnTitle Windows/chrome failed",
                "TestRunFinished notReady [ enabled = false ] - skipped", "TestRunFinished notReady [ enabled = false ] - skipped",
                "TestRunFinished opensPage OS X/firefox passed", "TestRunFinished opensPage Windows/chrome passed",
                "TestRunStarted failsOnTitle OS X/firefox pending", "TestRunStarted failsOnTitle Windows/chrome pending",
                "TestRunStarted opensPage OS X/firefox pending", "TestRunStarted opensPage Windows/chrome pending"), tests);
        for (String hook : Arrays.asList("HookRunStarted setUp", "HookRunFinished setUp", "HookRunStarted tearDown", "HookRunFinished tearDown")) {
            // Four of each: setUp and tearDown each start and finish for the two tests on each of
            // the two platforms.
            assertEquals(4, Collections.frequency(hooks, hook), hook + " in " + hooks);
        }
        // Counts only lines with this exact text whose uuid belongs to an opensPage run; 2 means
        // one per platform.
        long printed = logs.stream().filter(l -> l.getString("message").equals("page title is www.example.com")
                && opensPageIds.contains(l.optString("test_run_uuid"))).count();
        assertEquals(2, printed, logs.toString());
        // The reporting build must be stopped once for the whole JVM, not once per platform.
        assertEquals(1, run.kind("reporting-build-stopped").size());
    }
}
