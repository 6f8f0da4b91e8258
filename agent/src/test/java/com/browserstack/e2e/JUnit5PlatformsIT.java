/*
 * Runs a JUnit 5 project with two platforms through mvn test, with a rerun list in
 * BROWSERSTACK_RERUN_TESTS naming two of its tests. The sessions are grouped by platform and by
 * name and status. The navigations check that each child saw its own platform. The reporting
 * batches are summed per event type, and the build must start and stop once.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A JUnit 5 project with two platforms under surefire: one child JVM per platform, reporting on, a rerun list. */
class JUnit5PlatformsIT {

    @Test
    void eachPlatformRunsInItsOwnJvmWithItsCapabilitiesAndReportsItsTests() throws Exception {
        StandInRun run = new StandInRun("junit5-platforms");
        // This is the JUnit Platform unique id up to the method. The rerun list is two such ids
        // joined by a comma.
        String test = "[engine:junit-jupiter]/[class:example.SearchTest]/[method:";
        run.mvnTest(run.project("junit5-platforms"), Collections.singletonMap("BROWSERSTACK_RERUN_TESTS",
                test + "platformIsKnown()]," + test + "titleFails()]"));
        // titleFails fails, so the Maven run must exit non-zero.
        assertNotEquals(0, run.exitCode, run.output);

        // rerunTests leaves notInRerunList out: two tests on each platform, one session each.
        Map<String, String> platformOf = new HashMap<>();
        // A TreeMap keeps the keys sorted, so toString gives a fixed string to compare.
        Map<String, Integer> perPlatform = new TreeMap<>();
        for (JSONObject s : run.kind("session-created")) {
            // The platform key is browser/os/osVersion, for example chrome/Windows/11.
            String platform = s.getString("browser") + "/" + s.getString("os") + "/" + s.getString("osVersion");
            platformOf.put(s.getString("sessionId"), platform);
            perPlatform.merge(platform, 1, Integer::sum);
        }
        assertEquals("{chrome/Windows/11=2, firefox/OS X/Ventura=2}", perPlatform.toString(), run.output);

        Map<String, String> endings = new TreeMap<>();
        for (JSONObject e : run.kind("session-end")) {
            // The key is name=status and the value is the platforms joined by commas. For example,
            // example.SearchTest-titleFails=failed maps to chrome/Windows/11,firefox/OS X/Ventura.
            endings.merge(e.getString("name") + "=" + e.getString("status"), platformOf.get(e.getString("sessionId")), (a, b) -> a + "," + b);
        }
        // Exactly two keys means that no other test name or status ended a session.
        assertEquals(2, endings.size(), endings.toString());
        assertEquals(2, endings.get("example.SearchTest-platformIsKnown=passed").split(",").length, endings.toString());
        assertEquals(2, endings.get("example.SearchTest-titleFails=failed").split(",").length, endings.toString());

        // getCurrentPlatform() inside each child gives that child's platform.
        List<JSONObject> navigations = run.kind("session-navigate");
        int checked = 0;
        for (JSONObject n : navigations) {
            String url = n.getString("url");
            // The text after the first '=' is lowercased and compared with the browser part of the
            // session's platform. For example, ?browser=Chrome must match chrome/Windows/11.
            if (url.contains("?browser=")) {
                assertEquals(platformOf.get(n.getString("sessionId")).split("/")[0], url.substring(url.indexOf('=') + 1).toLowerCase(), url);
                checked++;
            }
        }
        // One such navigation must come from each of the two platforms.
        assertEquals(2, checked, navigations.toString());

        Map<String, Integer> events = new HashMap<>();
        // Counts for each event type are summed across all batches.
        for (JSONObject b : run.kind("reporting-batch")) {
            for (String type : b.getJSONObject("events").keySet()) {
                events.merge(type, b.getJSONObject("events").getInt(type), Integer::sum);
            }
        }
        // 4 is 2 tests on each of 2 platforms.
        assertEquals(4, events.get("TestRunStarted"), events.toString());
        assertEquals(4, events.get("TestRunFinished"), events.toString());
        assertEquals(events.get("HookRunStarted"), events.get("HookRunFinished"), events.toString());
        // Hooks must start and finish in equal numbers, and there must be at least 8 of them.
        assertTrue(events.get("HookRunStarted") >= 8, events.toString());
        assertEquals(1, run.kind("reporting-build-started").size());
        // The first /sdk/v1/event request must list junit5 among the detected dependencies.
        JSONObject attempted = run.requests(p -> p.endsWith("/sdk/v1/event")).get(0).getJSONObject("body");
        assertTrue(attempted.getJSONObject("event_properties").getString("detectedDependencies").contains("junit5"), attempted.toString());
        assertEquals(1, run.kind("reporting-build-stopped").size());
    }
}
