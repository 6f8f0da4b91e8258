/*
 * Tests for TurboScale helpers. The grid name comes from the BROWSERSTACK_TURBOSCALE_GRID_NAME
 * system property first, then the "gridName" option, else a fixed placeholder. updateLocalIfNeeded
 * turns on the local tunnel only for a trial grid. It then replaces the local identifier, sets
 * forceLocal, joins customRepeaters with commas and keeps the user's other local options.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import com.browserstack.config.BrowserStackConfig;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class AtsUtilityMethodsTest {

    @Test
    void gridNameComesFromTheSystemPropertyThenTheOptionsThenThePlaceholder() {
        HashMap<String, Object> options = new HashMap<>();
        // With an empty map and no property, the placeholder is returned.
        assertEquals("NO_GRID_NAME_PASSED", AtsUtilityMethods.getTurboScaleGridName(options));
        options.put("gridName", "from-yml");
        assertEquals("from-yml", AtsUtilityMethods.getTurboScaleGridName(options));
        // The property is set after the option to show it takes precedence; it is cleared in
        // finally because it is JVM-wide.
        System.setProperty("BROWSERSTACK_TURBOSCALE_GRID_NAME", "from-property");
        try {
            assertEquals("from-property", AtsUtilityMethods.getTurboScaleGridName(options));
        } finally {
            System.clearProperty("BROWSERSTACK_TURBOSCALE_GRID_NAME");
        }
    }

    @Test
    void onlyATrialGridTurnsOnTheTunnelWithItsRepeaters() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        HashMap<String, String> mine = new HashMap<>();
        mine.put("localIdentifier", "mine");
        mine.put("verbose", "true");
        // User options are set first so the test can see which entries are kept and which are
        // replaced.
        config.setBrowserStackLocalOptions(mine);

        JSONObject paidGrid = new JSONObject();
        paidGrid.put("url", "https://grid.example/wd/hub");
        // A grid without isTrialGrid leaves browserstackLocal unset (null) and the user's
        // identifier as it was.
        AtsUtilityMethods.updateLocalIfNeeded(paidGrid);
        assertNull(config.getBrowserstackLocal());
        assertEquals("mine", config.getBrowserStackLocalOptions().get("localIdentifier"));

        JSONObject trialGrid = new JSONObject();
        trialGrid.put("isTrialGrid", true);
        // The repeaters ["r1", "r2"] are expected to become the option value "r1,r2".
        trialGrid.put("customRepeaters", new JSONArray() {{ addAll(Arrays.asList("r1", "r2")); }});
        AtsUtilityMethods.updateLocalIfNeeded(trialGrid);
        assertTrue(config.getBrowserstackLocal());
        HashMap<String, String> options = config.getBrowserStackLocalOptions();
        // The identifier "mine" is replaced by "ats-repeater", while "verbose" from the user's
        // options survives.
        assertEquals("ats-repeater", options.get("localIdentifier"));
        assertEquals("true", options.get("forceLocal"));
        assertEquals("r1,r2", options.get("custom-repeater"));
        assertEquals("true", options.get("verbose"));
    }
}
