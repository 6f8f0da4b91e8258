/*
 * Runs the tunnel-grid project twice, with different browserstack.yml contents written through
 * LocalTunnelIT.write. With turboScale on, the grid must be looked up once by name, and every
 * session request must use that grid's path and succeed. The printed dashboard link must also
 * carry the id of the first build created. Without turboScale, StandInServer is given two hubs,
 * each hub's check must be requested once, and every session request must use the path of the hub
 * named fast.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** turboScale: the grid's url takes the sessions and the build link is printed; otherwise the fastest listed hub does. */
class TurboScaleAndHubsIT {

    @Test
    void theGridTakesTheSessionsAndTheBuildLinkIsPrinted() throws Exception {
        StandInRun run = new StandInRun("turboscale");
        Path project = run.project("tunnel-grid");
        // The extra YAML is appended to the shared credentials and platform text; gridName must
        // match the path segment asserted below.
        LocalTunnelIT.write(project, LocalTunnelIT.CREDENTIALS_AND_PLATFORM + "turboScale: true\nturboScaleOptions:\n  gridName: it-grid\n");
        // A plain java -javaagent run: surefire drops what its JVM prints at exit.
        run.run(project, Collections.emptyMap(), "mvn", "-B", "-q", "test-compile", "exec:exec", "-Dagent.jar=" + StandInRun.AGENT_JAR);

        // Exactly one grid lookup request is allowed.
        assertEquals(1, run.requests(p -> p.equals("/automate-turboscale/v1/grids/it-grid")).size(), run.output);
        List<JSONObject> sessions = run.requests(p -> p.endsWith("/wd/hub/session"));
        // At least one session request is required first, so the loop below cannot pass with
        // nothing to check.
        assertFalse(sessions.isEmpty(), run.output);
        for (JSONObject request : sessions) {
            assertEquals("/grid/it-grid/wd/hub/session", request.getString("path"), "the session opens at the grid's url");
            assertEquals(200, request.getInt("status"));
        }
        // Uses the first build-created line; the printed dashboard URL must end with its buildId.
        String buildId = run.kind("build-created").get(0).getString("buildId");
        assertEquals(1, run.requests(p -> p.equals("/automate-turboscale/v1/builds.json")).size());
        assertTrue(run.output.contains("View build on BrowserStack dashboard: https://grid.browserstack.com/dashboard/builds/" + buildId),
                run.output);
    }

    @Test
    void theHubThatAnswersItsCheckFastestTakesTheSessions() throws Exception {
        StandInRun run = new StandInRun("hub-choice");
        Path project = run.project("tunnel-grid");
        LocalTunnelIT.write(project, LocalTunnelIT.CREDENTIALS_AND_PLATFORM);
        // The stand-in lists both hubs and answers the "slow" one's check a second late.
        run.mvnTest(project, Collections.singletonMap("STANDIN_NEXT_HUBS", "hub-a.browserstack.com/slow,hub-b.browserstack.com/fast"));

        // One hub list request and one check per hub show that both hubs were probed before the
        // choice was made.
        assertEquals(1, run.requests(p -> p.equals("/next_hubs")).size(), run.output);
        assertEquals(1, run.requests(p -> p.equals("/slow/check")).size());
        assertEquals(1, run.requests(p -> p.equals("/fast/check")).size());
        List<JSONObject> sessions = run.requests(p -> p.endsWith("/wd/hub/session"));
        assertFalse(sessions.isEmpty(), run.output);
        for (JSONObject request : sessions) {
            // Every session request must use the fast hub's path prefix.
            assertEquals("/fast/wd/hub/session", request.getString("path"));
            assertEquals(200, request.getInt("status"));
        }
    }
}
