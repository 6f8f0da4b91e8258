package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The README's example: a TestNG project with one platform, run with the agent against the stand-in. */
class ExampleRunIT {

    @Test
    void sessionsCarryTheYmlCapabilitiesAndGetNamesAndStatuses() throws Exception {
        // mvnTest returns the same StandInRun, so the call can be chained onto the constructor.
        StandInRun run = new StandInRun("example").mvnTest(StandInRun.ROOT.resolve("example"), Collections.emptyMap());
        // The example has two tests, and one of them fails by design.
        assertTrue(run.output.contains("Tests run: 2, Failures: 1"), run.output);

        List<JSONObject> created = run.kind("session-created");
        assertEquals(2, created.size(), run.output);
        // This is the first session request, and the capabilities are read from the first entry of
        // its W3C firstMatch array.
        JSONObject caps = run.requests(p -> p.equals("/wd/hub/session")).get(0)
                .getJSONObject("body").getJSONObject("capabilities").getJSONArray("firstMatch").getJSONObject(0);
        JSONObject options = caps.getJSONObject("bstack:options");
        assertEquals("example_user", options.getString("userName"));
        assertEquals("<redacted>", options.getString("accessKey"));
        assertEquals("example-build", options.getString("buildName"));
        assertEquals("Example project", options.getString("projectName"));
        assertEquals("Windows", options.getString("os"));
        assertEquals("Chrome", caps.getString("browserName"));
        assertTrue(options.getString("browserstackSDK").startsWith("testng-javaagent/"));

        // Collectors.toMap throws on a duplicate key, so each test name must end exactly one
        // session.
        Map<String, JSONObject> ended = run.kind("session-end").stream()
                .collect(Collectors.toMap(e -> e.getString("name"), e -> e));
        assertEquals("passed", ended.get("titleNamesTheSite").getString("status"));
        JSONObject failed = ended.get("titleNamesAnotherSite");
        assertEquals("failed", failed.getString("status"));
        // The failure reason carries TestNG's assertion message.
        assertTrue(failed.getString("reason").contains("expected [Some other title]"), failed.toString());

        assertEquals(1, run.kind("reporting-build-started").size());
        assertEquals(1, run.kind("reporting-build-stopped").size());
    }

    @Test
    void aCommandLineSettingIsReadBesideAnEmptyProperty() throws Exception {
        Path example = StandInRun.ROOT.resolve("example");
        // The time is floored to whole seconds, for example 1700000000789 becomes 1700000000000. A
        // dump stream written in the same second still passes the lastModified check on a file
        // system that stores seconds only.
        long started = System.currentTimeMillis() / 1000 * 1000;
        // The empty example.note property sits beside the buildName override on the command line.
        StandInRun run = new StandInRun("example-cli").mvnTest(example, Collections.emptyMap(),
                "-Dbrowserstack.buildName=cli-build", "-Dexample.note=");
        JSONObject options = run.requests(p -> p.equals("/wd/hub/session")).get(0).getJSONObject("body")
                .getJSONObject("capabilities").getJSONArray("firstMatch").getJSONObject(0).getJSONObject("bstack:options");
        assertEquals("cli-build", options.getString("buildName"));
        // What the forked JVM printed before its tests is kept in surefire's dump stream (this run's).
        try (Stream<Path> reports = Files.list(example.resolve("target/surefire-reports"))) {
            // Only .dumpstream files written since this run started are read, so leftovers from
            // earlier runs are ignored.
            for (Path report : reports.filter(p -> p.toString().endsWith(".dumpstream") && p.toFile().lastModified() >= started).collect(Collectors.toList())) {
                String printed = new String(Files.readAllBytes(report), StandardCharsets.UTF_8);
                assertFalse(printed.contains("Error in getting CLI caps"), printed);
            }
        }
    }
}
