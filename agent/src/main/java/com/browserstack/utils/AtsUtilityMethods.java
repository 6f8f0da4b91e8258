/*
 * Calls the BrowserStack TurboScale REST API with the configured user name and access key, over an
 * OkHttp client built from the configured proxy settings. getTurboScaleHubUrls is the main path:
 * it resolves a grid name, fetches that grid's details, lets updateLocalIfNeeded switch on
 * BrowserStack Local for trial grids, and returns the Selenium and Playwright hub URLs.
 * getTurboScaleBuildDetails makes a separate request for the builds list and reports the first
 * build's id and dashboard link. Settings are read from the shared BrowserStackConfig singleton,
 * and for trial grids Local settings are written back to it.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AtsUtilityMethods {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(AtsUtilityMethods.class);
    private static final Logger STDOUT_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

    /**
     * Fetches one grid's JSON from automate-turboscale/v1/grids/<gridName>. An empty body gives an
     * empty JSONObject. Any failure, including a body that parses to something other than an
     * object, is logged and rethrown wrapped in RuntimeException, so callers must catch it.
     */
    public static JSONObject getTurboScaleGridDetails(String gridName) throws Exception {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        HashMap<String, Object> proxySettings = config.getProxySettings();
        OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);

        String credential = Credentials.basic(config.getUserName(), config.getAccessKey());
        // addPathSegment percent-encodes the grid name, so a name containing '/' stays a single
        // path segment.
        HttpUrl httpUrl = HttpUrl.get(Constants.address("https://api.browserstack.com")).newBuilder()
                .addPathSegment("automate-turboscale").addPathSegment("v1").addPathSegment("grids").addPathSegment(gridName)
                .build();
        // Request.Builder sends a GET by default; "method" here is only an extra header.
        Request request =
                new Request.Builder().url(httpUrl).addHeader("Authorization", credential).addHeader("method", "GET").build();
        // try-with-resources closes the response and its body even when parsing throws.
        try (Response execute = client.newCall(request).execute()) {
            String response = execute.body().string();
            if (response.equals("")) {
                return new JSONObject();
            } else {
                JSONParser parser =
                        new JSONParser();
                return (JSONObject) parser.parse(response);
            }
        } catch (Throwable e) {
            LOGGER.debug(String.format("ATS unable to get grid details - %s", e));
            // Throwable is caught, so Errors are wrapped into RuntimeException too.
            throw new RuntimeException(e);
        }
    }


    /**
     * Get Turbo Scale Grid Name
     * priority: System property -> Turbo user passed name -> Error Grid
     *
     * @param turboScaleOptions Turbo Scale options
     * @return Name of the grid
     */
    public static String getTurboScaleGridName(HashMap<String, Object> turboScaleOptions) {
        // The system property overrides the options, e.g. property "g1" with gridName "g2" returns
        // "g1"; with neither present the fixed placeholder name is returned.
        if (System.getProperty("BROWSERSTACK_TURBOSCALE_GRID_NAME") != null) {
            return System.getProperty("BROWSERSTACK_TURBOSCALE_GRID_NAME");
        } else if (turboScaleOptions.get("gridName") != null) {
            return turboScaleOptions.get("gridName").toString();
        } else {
            return "NO_GRID_NAME_PASSED";
        }
    }

    /**
     * Any non-null isTrialGrid value, even false, turns on BrowserStack Local and merges
     * trial-grid Local options into the config. When it is set, the details must also carry a
     * customRepeaters array, or size() throws NullPointerException, which getTurboScaleHubUrls
     * catches.
     */
    public static void updateLocalIfNeeded(JSONObject turboScaleGridDetails) {
        if (turboScaleGridDetails.get("isTrialGrid") != null) {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            config.setBrowserstackLocal(true);
            HashMap<String, String> existingLocalOpts = config.getBrowserStackLocalOptions();
            if (existingLocalOpts == null) {
                existingLocalOpts = new HashMap<>();
            }
            HashMap<String, String> trialGridLocalOpts = new HashMap<>();

            trialGridLocalOpts.put("localIdentifier", "ats-repeater");
            trialGridLocalOpts.put("forceLocal", "true");
            JSONArray customRepeaters = (JSONArray) turboScaleGridDetails.get("customRepeaters");
            StringBuilder customRepeaterBuilder = new StringBuilder();
            // Joins the repeaters with commas and no trailing comma, e.g. ["r1","r2"] becomes
            // "r1,r2".
            for (int i = 0; i < customRepeaters.size(); i++) {
                customRepeaterBuilder.append(customRepeaters.get(i));
                if (i < customRepeaters.size() - 1) {
                    customRepeaterBuilder.append(",");
                }
            }
            String customRepeaterString = customRepeaterBuilder.toString();

            trialGridLocalOpts.put("custom-repeater", customRepeaterString);

            // putAll overwrites only localIdentifier, forceLocal and custom-repeater, and keeps
            // every other Local option the user already set.
            existingLocalOpts.putAll(trialGridLocalOpts);
            LOGGER.debug("ATS localOpts for trialGrid: " + existingLocalOpts.toString());

            config.setBrowserStackLocalOptions(existingLocalOpts);
        }
    }

    /**
     * On any failure the error is logged and an empty map is returned, so callers must allow both
     * keys to be missing.
     */
    public static HashMap<String, String> getTurboScaleHubUrls(HashMap<String, Object> turboScaleOptions) {
        HashMap<String, String> hubUrls = new HashMap<String, String>();

        String gridName = getTurboScaleGridName(turboScaleOptions);

        try {
            JSONObject turboScaleGridDetails = getTurboScaleGridDetails(gridName);
            updateLocalIfNeeded(turboScaleGridDetails);
            // A grid without "url" gives an empty hub URL rather than null.
            String hubUrl = turboScaleGridDetails.get("url") == null ? "" : turboScaleGridDetails.get("url").toString();
            String playwrightHubUrl =
                    turboScaleGridDetails.get("playwrightUrl") == null ? "" : turboScaleGridDetails
                            .get("playwrightUrl")
                            .toString();
            hubUrls.put("atsHubUrl", hubUrl);
            // "?caps=" is appended even when playwrightUrl is missing, which gives just "?caps=";
            // the capabilities are expected to be appended after it.
            hubUrls.put("atsPlaywrightHubUrl", playwrightHubUrl.concat("?caps="));
        } catch (Exception e) {
            LOGGER.error(String.format("ATS error in getting hub url - %s", e));
            e.printStackTrace();
        }
        return hubUrls;
    }

    /**
     * Returns [hashedId, dashboardLink] for the first build listed, or an empty list when the
     * config is null, the body is empty, "builds" is missing or empty, or the call fails.
     */
    public static ArrayList<String> getTurboScaleBuildDetails() {
        ArrayList<String> result = new ArrayList<String>();
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (config != null) {
            HashMap<String, Object> proxySettings = config.getProxySettings();
            OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);

            String credential = Credentials.basic(config.getUserName(), config.getAccessKey());


            HttpUrl httpUrl = HttpUrl.get(Constants.address("https://api.browserstack.com")).newBuilder()
                    .addPathSegment("automate-turboscale").addPathSegment("v1").addPathSegment("builds.json")
                    .build();
            Request request =
                    new Request.Builder().url(httpUrl).addHeader("Authorization", credential)
                            .addHeader("Content-Type", "application/json").addHeader("method", "GET").build();
            try (Response execute = client.newCall(request).execute()) {
                String response = execute.body().string();
                if (response.equals("")) {
                    return result;
                } else {
                    JSONParser parser = new JSONParser();
                    JSONObject responseObject = (JSONObject) parser.parse(response);
                    HashMap<String, Object> buildsData = responseObject;
                    Object buildsArrayObject = buildsData.get("builds");

                    // json-simple's JSONArray extends ArrayList, so a parsed "builds" array passes
                    // this check and its items are JSONObjects, which extend HashMap.
                    if (!(buildsArrayObject instanceof ArrayList)) {
                        return result;
                    }
                    @SuppressWarnings("unchecked")
                    ArrayList<HashMap<String, Object>> buildsArray =
                            (ArrayList<HashMap<String, Object>>) buildsArrayObject;

                    if (buildsArray.isEmpty()) {
                        return result;
                    }

                    // Index 0 is taken as the build to report, so this relies on the order the
                    // server returns.
                    HashMap<String, Object> lastBuild = buildsArray.get(0);
                    String buildHashedId = (String) lastBuild.get("hashed_id");
                    String buildLink = String.format("https://grid.browserstack.com/dashboard/builds/%s", buildHashedId);
                    STDOUT_LOGGER.info(String.format("View build on BrowserStack dashboard: %s", buildLink));
                    result.add(buildHashedId);
                    result.add(buildLink);
                }
            } catch (Throwable e) {
                // Failures are only logged at debug level. Both adds come after every call that
                // can throw, so the list stays empty here.
                LOGGER.debug(String.format("ATS unable to get build details - %s", e));
            }
        }
        return result;
    }
}
