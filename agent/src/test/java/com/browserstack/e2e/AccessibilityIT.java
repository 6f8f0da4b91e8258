/*
 * Runs the accessibility TestNG project through StandInRun and checks the recorded events and the
 * console output. Chrome pages are scanned and saved, and a Firefox platform is refused with a
 * message.
 */
package com.browserstack.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Accessibility on a TestNG run: scans on Chrome desktop, none on a refused platform. */
class AccessibilityIT {

    @Test
    void chromeTestsAreScannedAndSavedFirefoxIsRefused() throws Exception {
        StandInRun run = new StandInRun("accessibility");
        run.mvnTest(run.project("accessibility"), Collections.emptyMap());

        // Exactly one accessibility run start, whichever platforms run.
        assertEquals(1, run.kind("a11y-run-started").size(), run.output);
        List<JSONObject> scans = run.kind("a11y-script");
        // At least two scan scripts ran; other scripts may also appear.
        assertTrue(scans.stream().filter(s -> s.getString("script").equals("scan")).count() >= 2, scans.toString());
        List<JSONObject> saved = run.kind("a11y-save");
        // Only one test's results are saved, and they belong to pagesAreScanned.
        assertEquals(1, saved.size(), saved.toString());
        assertEquals("pagesAreScanned", saved.get(0).getJSONObject("testDetails").getString("name"));
        assertEquals(1, run.kind("a11y-run-stopped").size());

        assertTrue(run.output.contains("SUMMARY chrome {"), run.output);
        // The result count printed for chrome starts with a digit from 1 to 9, so at least one
        // result came back.
        assertTrue(run.output.matches("(?s).*RESULTS chrome [1-9].*"), run.output);
        assertTrue(run.output.contains("Accessibility Automation will run only on Chrome browsers."), run.output);
    }
}
