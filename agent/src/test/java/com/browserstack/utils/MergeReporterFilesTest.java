/*
 * Tests mergeReporterFiles. Per-platform Cucumber reports named cucumber-N.json and
 * cucumber-N.html are merged into cucumber.json and cucumber.html. Each merged feature, or each
 * HTML section, is labelled with platform N from browserstack.yml as "os, osVersion, browserName,
 * browserVersion". The files in the browserStackDataFile directory list each main reporter with
 * its per-platform outputs. The config file path, the enabled flag and the data directory are all
 * global state set before merging.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.BrowserStackConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The top-level run merges the reports its per-platform runs wrote (cucumber-0.json, cucumber-1.html, ...). */
class MergeReporterFilesTest {

    @Test
    void jsonAndHtmlPartsOfEachPlatformRunAreMergedUnderThatPlatform(@TempDir Path dir) throws Exception {
        // Loads a config whose platform 0 is Windows Chrome and platform 1 is OS X Firefox.
        configureTwoPlatforms(dir);

        Path data = Files.createDirectories(dir.resolve("data"));
        String json = dir.resolve("cucumber.json").toString();
        String html = dir.resolve("cucumber.html").toString();
        for (int i = 0; i < 2; i++) {
            // Each JSON part holds a single feature, "Feature i", and each HTML part a content div
            // reading "run i".
            write(dir.resolve("cucumber-" + i + ".json"), "[{\"name\":\"Feature " + i + "\"}]");
            write(dir.resolve("cucumber-" + i + ".html"), "<html><body><div id=\"content\">run " + i + "</div></body></html>");
            // What a platform run records of its renamed reporters (UtilityMethods.getReportersMap).
            write(data.resolve(i + ".json"), "{\"json\":{\"json:" + json + "\":[\"json:" + json + "\",\"json:" + json.replace(".json", "-" + i + ".json")
                    + "\"]},\"html\":{\"html:" + html + "\":[\"html:" + html + "\",\"html:" + html.replace(".html", "-" + i + ".html") + "\"]}}");
        }
        // The merge reads the data directory from this system property.
        System.setProperty("browserStackDataFile", data.toString());

        UtilityMethods.mergeReporterFiles(false);

        JSONArray features = new JSONArray(new String(Files.readAllBytes(dir.resolve("cucumber.json")), StandardCharsets.UTF_8));
        List<String> merged = new ArrayList<>();
        for (int i = 0; i < features.length(); i++) {
            // Each merged feature is expected to carry a "platform" string alongside its name.
            merged.add(features.getJSONObject(i).getString("name") + ": " + features.getJSONObject(i).getString("platform"));
        }
        // Sorted so the assertion does not depend on merge order.
        Collections.sort(merged);
        // Feature 0 gets the Windows label and Feature 1 the OS X label, so the N in
        // cucumber-N.json selects the Nth configured platform.
        assertEquals(Arrays.asList("Feature 0: Windows, 11, Chrome, latest", "Feature 1: OS X, Ventura, Firefox, latest"), merged);
        String page = new String(Files.readAllBytes(dir.resolve("cucumber.html")), StandardCharsets.UTF_8);
        // The platform label closes an h4 heading, followed by that run's content div, whose id
        // may carry one digit; (?s) lets .* span lines.
        assertTrue(page.matches("(?s).*Windows, 11, Chrome, latest</h4>\\s*<div id=\"content\\d?\">\\s*run 0.*"), page);
        assertTrue(page.matches("(?s).*OS X, Ventura, Firefox, latest</h4>\\s*<div id=\"content\\d?\">\\s*run 1.*"), page);
    }

    @Test
    void anUnreadableJsonPartIsKeptWhileTheOtherPartsAreMerged(@TempDir Path dir) throws Exception {
        configureTwoPlatforms(dir);
        Path data = Files.createDirectories(dir.resolve("data"));
        String json = dir.resolve("cucumber.json").toString();
        write(dir.resolve("cucumber-0.json"), "not json");
        write(dir.resolve("cucumber-1.json"), "[{\"name\":\"Feature 1\"}]");
        // A single data file lists the main report and both parts, and part 0 is not valid JSON.
        write(data.resolve("0.json"), "{\"json\":{\"json:" + json + "\":[\"json:" + json + "\",\"json:" + json.replace(".json", "-0.json")
                + "\",\"json:" + json.replace(".json", "-1.json") + "\"]}}");
        System.setProperty("browserStackDataFile", data.toString());

        UtilityMethods.mergeReporterFiles(false);

        JSONArray features = new JSONArray(new String(Files.readAllBytes(dir.resolve("cucumber.json")), StandardCharsets.UTF_8));
        // Only Feature 1 ends up merged, still labelled with platform 1.
        assertEquals(1, features.length());
        assertEquals("Feature 1: OS X, Ventura, Firefox, latest", features.getJSONObject(0).getString("name") + ": " + features.getJSONObject(0).getString("platform"));
        // The unreadable part is left on disk.
        assertTrue(Files.exists(dir.resolve("cucumber-0.json")));
    }

    private static void configureTwoPlatforms(Path dir) throws Exception {
        // Two platforms are written in a fixed order so that they become indexes 0 and 1.
        write(dir.resolve("browserstack.yml"), String.join("\n", "userName: someone", "accessKey: secret", "platforms:",
                "  - os: Windows", "    osVersion: 11", "    browserName: Chrome", "    browserVersion: latest",
                "  - os: OS X", "    osVersion: Ventura", "    browserName: Firefox", "    browserVersion: latest", ""));
        // The config file is given by system property and BrowserStack is enabled before the
        // singleton is fetched.
        System.setProperty("BROWSERSTACK_CONFIG_FILE", dir.resolve("browserstack.yml").toString());
        UtilityMethods.setBrowserstackEnabled(true);
        BrowserStackConfig.getInstance();
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
