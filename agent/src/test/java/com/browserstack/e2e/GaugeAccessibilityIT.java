package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * examples/gauge run as its README says: gauge-java's real scenario processors, patched by the agent,
 * start and end the accessibility scan through GaugeEventsHub (accessibility on, automation off).
 */
class GaugeAccessibilityIT {
    @Test
    void scenarioStartAndEndScanAndSaveResults() throws Exception {
        StandInRun run = new StandInRun("gauge");
        Path project = run.dir.resolve("gauge");
        Path from = StandInRun.ROOT.resolve("examples/gauge");
        try (Stream<Path> files = Files.walk(from)) {
            // The regex drops the top-level target and logs directories and anything under them.
            // It relies on '/' as the separator in the relative path.
            for (Path p : files.filter(p -> !from.relativize(p).toString().matches("(target|logs)(/.*)?")).collect(Collectors.toList())) {
                // Files.walk visits a directory before its contents, so the target directory
                // exists before any file is copied into it.
                Path to = project.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Map<String, String> env = new HashMap<>();
        env.put("SELENIUM_GRID_URL", "http://localhost:" + run.port + "/wd/hub");
        env.put("GRID_USER", "example_user");
        env.put("GRID_KEY", "example_key");
        env.put("package_to_scan", "example");
        // The agent jar is passed as the Maven property agent.jar.
        run.run(project, env, "mvn", "-B", "-q", "compile", "exec:exec", "-Dagent.jar=" + StandInRun.AGENT_JAR);

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("[gauge runner part] scenario end: passed"), run.output);
        // The runId of the first run start must come back in the save's testDetails and in the
        // stop.
        String runId = run.kind("a11y-run-started").get(0).getString("runId");
        List<JSONObject> scans = run.kind("a11y-script").stream()
                .filter(s -> s.getString("script").equals("scan")).collect(Collectors.toList());
        assertEquals(3, scans.size(), "a scan before each of the two get commands and one before saving");
        List<JSONObject> saves = run.kind("a11y-save");
        assertEquals(1, saves.size());
        JSONObject details = saves.get(0).getJSONObject("testDetails");
        assertEquals("Pages are accessible", details.getString("name"));
        assertEquals("specs/example.spec", details.getString("filePath"));
        assertEquals(runId, details.getString("testRunId"));
        assertEquals("chrome", saves.get(0).getJSONObject("platform").getString("browser_name"));
        // The saved results include all three scans.
        assertEquals(3, saves.get(0).getJSONArray("scans").length());
        assertEquals(runId, run.kind("a11y-run-stopped").get(0).getString("runId"));
    }
}
