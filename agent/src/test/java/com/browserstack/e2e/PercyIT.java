/*
 * Runs the percy project with the agent, giving it a free port as PERCY_SERVER_ADDRESS and the
 * stubs jar path as the stubs.jar property. It then reads the record to check three things: one
 * project token fetch, exactly four CLI events in order, and what each event carried. The
 * screenshot must name the session the hub created, and stop must report one capture of each kind.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * percy: true in a TestNG project: the agent fetches the project token, starts the Percy CLI
 * (stand-in, found through PERCY_CLI_PATH) with the percyOptions config, PercySDK's snapshot and
 * screenshot reach it by name, and the CLI is stopped when the tests end.
 */
class PercyIT {
    @Test
    void snapshotAndScreenshotReachTheCliBetweenStartAndStop() throws Exception {
        StandInRun run = new StandInRun("percy");
        int percyPort;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the CLI
        // can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            percyPort = socket.getLocalPort();
        }
        run.mvnTest(run.project("percy"),
                Collections.singletonMap("PERCY_SERVER_ADDRESS", "http://localhost:" + percyPort),
                "-Dstubs.jar=" + StandInRun.ROOT.resolve("stubs/target/stubs.jar"));
        assertEquals(0, run.exitCode, run.output);

        List<JSONObject> token = run.kind("percy-token");
        assertEquals(1, token.size(), run.output);
        assertEquals("Shop", token.get(0).getString("project"));
        assertEquals("automate", token.get(0).getString("type"));

        List<JSONObject> cli = run.kind("percy-cli");
        // Comparing the whole list as text checks both the order and the count, so a second
        // snapshot would give five entries and fail.
        assertEquals("[start, snapshot, automateScreenshot, stop]",
                cli.stream().map(r -> r.getString("event")).collect(Collectors.toList()).toString(), run.output);
        JSONObject start = cli.get(0).getJSONObject("data");
        assertEquals("exec:start", start.getString("command"));
        assertTrue(start.getBoolean("tokenIssued"), start.toString());
        assertTrue(start.getJSONObject("configContent").getBoolean("defer-uploads"), start.toString());

        JSONObject snapshot = cli.get(1).getJSONObject("data").getJSONObject("body");
        assertEquals("home", snapshot.getString("name"));
        assertEquals("https://shop.example.com/", snapshot.getString("url"));
        JSONObject screenshot = cli.get(2).getJSONObject("data").getJSONObject("body");
        assertEquals("cart", screenshot.getString("name"));
        // Ties the screenshot to the first session the record shows as created.
        assertEquals(run.kind("session-created").get(0).getString("sessionId"), screenshot.getString("sessionId"));
        JSONObject stop = cli.get(3).getJSONObject("data");
        // similar compares JSON content regardless of key order, so stop must report exactly one
        // snapshot and one automateScreenshot, with no other keys.
        assertTrue(new JSONObject("{\"snapshot\":1,\"automateScreenshot\":1}").similar(stop.getJSONObject("captures")), stop.toString());
    }
}
