/*
 * Starts two helper processes: Playwright's run-server on one free port and the PlaywrightHub from
 * the stubs jar on another. The test waits until both accept connections, then runs the project's
 * tests with the hub's address as BROWSERSTACK_STANDIN_URL. The hub is given StandInRun's port and
 * record path, so its connect and executor lines land in the record that the assertions read. Both
 * helpers are stopped in a finally block before any assertion, so they end even when the Maven run
 * throws.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A TestNG test that launches Chromium through Playwright, run with the agent: launch() becomes a
 * connect to the Playwright hub stand-in (stubs.PlaywrightHub in front of Playwright's own run-server,
 * driving Debian's chromium), and the page is named and marked through browserstack_executor
 * evaluations.
 */
class PlaywrightIT {
    static final String CHROMIUM = "/usr/bin/chromium";

    @Test
    void launchConnectsToTheHubAndThePageIsNamedAndMarked() throws Exception {
        // Fails before any process is started when the browser binary is missing.
        assertTrue(Files.isExecutable(Paths.get(CHROMIUM)), "needs Debian's chromium at " + CHROMIUM);
        StandInRun run = new StandInRun("playwright");
        Path project = run.project("playwright");
        int serverPort = freePort();
        int hubPort = freePort();
        // The run-server is started from the jars that the test's own Playwright classes were
        // loaded from, joined with the platform's path separator.
        String driverClasspath = String.join(File.pathSeparator, jar(com.microsoft.playwright.CLI.class),
                jar(com.microsoft.playwright.impl.driver.Driver.class), jar(com.microsoft.playwright.impl.driver.jar.DriverJar.class));
        Process server = start(run, "playwright-server.log", "java", "-cp", driverClasspath, "com.microsoft.playwright.CLI",
                "run-server", "--port", String.valueOf(serverPort), "--path", "/playwright");
        Process hub = start(run, "playwright-hub.log", "java", "-cp", StandInRun.ROOT.resolve("stubs/target/stubs.jar").toString(),
                "stubs.PlaywrightHub", String.valueOf(hubPort), String.valueOf(run.port), String.valueOf(serverPort),
                run.record.toString(), CHROMIUM);
        try {
            waitForPort(serverPort);
            waitForPort(hubPort);
            Map<String, String> env = new HashMap<>();
            env.put("BROWSERSTACK_STANDIN_URL", "http://localhost:" + hubPort);
            env.put("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1");
            // mvnTest still starts StandInServer on run.port; the hub was given that port as its
            // second argument, and env overrides the default BROWSERSTACK_STANDIN_URL.
            run.mvnTest(project, env);
        } finally {
            stop(hub);
            stop(server);
        }
        assertEquals(0, run.exitCode, run.output);

        List<JSONObject> connects = run.kind("playwright-connect");
        assertEquals(1, connects.size(), connects.toString());
        JSONObject caps = connects.get(0).getJSONObject("caps");
        assertEquals("pw_user", caps.getString("browserstack.username"));
        // Expects the masked text in the record, not the key itself.
        assertEquals("<redacted>", caps.getString("browserstack.accessKey"));
        assertEquals("playwright-build", caps.getString("build"));
        assertEquals("Windows", caps.getString("os"));
        assertEquals("chrome", caps.getString("browser"));

        List<JSONObject> executors = run.kind("playwright-executor");
        // The list must hold exactly these three actions in this order: the name first, the
        // annotation next, the status last.
        assertEquals("[setSessionName, annotate, setSessionStatus]",
                executors.stream().map(e -> e.getString("action")).collect(Collectors.toList()).toString());
        // Every executor call must have been answered with ok true, not only the three whose
        // actions were matched.
        assertTrue(executors.stream().allMatch(e -> e.getBoolean("ok")), executors.toString());
        assertEquals("opensPage", executors.get(0).getJSONObject("arguments").getString("name"));
        assertEquals("passed", executors.get(2).getJSONObject("arguments").getString("status"));
    }

    /**
     * Returns the jar or folder a class was loaded from, using its code source; the URL goes
     * through a URI so that escaped characters such as spaces are decoded in the path.
     */
    static String jar(Class<?> c) throws Exception {
        return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /**
     * Binds port 0 so the OS picks a port, and returns that port after closing the socket so
     * another process can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Standard output and errors go to one log file in the run folder, to be read after a failure;
     * the skip-download variable is set for each helper, as it is for the test run.
     */
    static Process start(StandInRun run, String log, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(run.dir.resolve(log).toFile());
        pb.environment().put("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1");
        return pb.start();
    }

    /**
     * Tries a TCP connect every 100 ms, up to 300 times (about 30 seconds), and returns at the
     * first success; any exception counts as not listening yet.
     */
    static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on port " + port);
    }

    /** Ends the process and those it started (the driver's node server). */
    static void stop(Process p) throws Exception {
        // Descendants are destroyed before the parent, because once the parent has exited its
        // children can no longer be found through it. Only the parent is waited for.
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        p.waitFor();
    }
}
