package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** browserstackLocal: the tunnel stand-in runs with the key and identifier the sessions carry, and stops at the end. */
class LocalTunnelIT {
    /**
     * The shared yml with credentials and one platform. Each test appends its tunnel settings, or
     * adds none.
     */
    static final String CREDENTIALS_AND_PLATFORM = "userName: tunnel_user\naccessKey: tunnel_key\nbuildName: tunnel-build\n"
            + "platforms:\n  - os: Windows\n    osVersion: 11\n    browserName: Chrome\n    browserVersion: latest\n";

    @Test
    void theNamedIdentifierReachesTunnelAndSessions() throws Exception {
        StandInRun run = new StandInRun("local-named");
        Path project = run.project("tunnel-grid");
        // browserstackLocal and localIdentifier come from the yml here.
        write(project, CREDENTIALS_AND_PLATFORM + "browserstackLocal: true\nlocalOptions:\n  localIdentifier: it-tunnel-7\n");
        run.mvnTest(project, Collections.emptyMap());
        assertTunnelAroundSessions(run, "it-tunnel-7");
    }

    @Test
    void withoutAnIdentifierTheGeneratedOneIsUsedInBothPlaces() throws Exception {
        StandInRun run = new StandInRun("local-generated");
        Path project = run.project("tunnel-grid");
        write(project, CREDENTIALS_AND_PLATFORM);
        // The yml has no browserstackLocal here, so BROWSERSTACK_LOCAL in the environment turns
        // the tunnel on.
        run.mvnTest(project, Collections.singletonMap("BROWSERSTACK_LOCAL", "true"));
        List<JSONObject> starts = run.kind("tunnel-start");
        assertEquals(1, starts.size(), run.output);
        String generated = starts.get(0).getString("localIdentifier");
        // The generated identifier must be non-empty, because it is then required in both the
        // tunnel and the sessions.
        assertFalse(generated.isEmpty());
        assertTunnelAroundSessions(run, generated);
    }

    /**
     * Replaces the project's browserstack.yml with the given text.
     */
    static void write(Path project, String yml) throws Exception {
        Files.write(project.resolve("browserstack.yml"), yml.getBytes(StandardCharsets.UTF_8));
    }

    static void assertTunnelAroundSessions(StandInRun run, String identifier) throws Exception {
        List<JSONObject> records = run.records();
        List<JSONObject> starts = run.kind("tunnel-start");
        assertEquals(1, starts.size(), run.output);
        assertEquals(identifier, starts.get(0).getString("localIdentifier"));
        assertEquals("<redacted>", starts.get(0).getJSONObject("args").getString("key"), "the tunnel got an access key");

        // Every session request must carry the identifier, not just the first one.
        List<JSONObject> sessions = run.requests(p -> p.endsWith("/wd/hub/session"));
        assertFalse(sessions.isEmpty(), run.output);
        for (JSONObject request : sessions) {
            JSONObject options = request.getJSONObject("body").getJSONObject("capabilities")
                    .getJSONArray("firstMatch").getJSONObject(0).getJSONObject("bstack:options");
            assertEquals("true", options.getString("local"));
            assertEquals(identifier, options.getString("localIdentifier"));
            assertEquals(200, request.getInt("status"), "the stand-in opens a local session only while its tunnel is up");
        }

        List<JSONObject> stops = run.kind("tunnel-stop");
        assertEquals(1, stops.size(), "the tunnel is stopped when the run ends");
        assertEquals(identifier, stops.get(0).getString("localIdentifier"));
        // -1 stands for not found, and each loop pass keeps the latest index of each kind. For
        // example, a last session-end at 5 and a tunnel-stop at 7 pass, while a stop at 3 fails.
        int lastSessionEnd = -1;
        int stop = -1;
        for (int i = 0; i < records.size(); i++) {
            String kind = records.get(i).optString("kind");
            if (kind.equals("session-end")) {
                lastSessionEnd = i;
            } else if (kind.equals("tunnel-stop")) {
                stop = i;
            }
        }
        // A stop that is missing or not after the last session end fails here.
        assertTrue(lastSessionEnd >= 0 && stop > lastSessionEnd, "tunnel stopped after the sessions ended");
    }
}
