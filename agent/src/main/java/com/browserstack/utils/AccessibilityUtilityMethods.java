/*
 * Manages the accessibility-testing run for the agent. It creates a remote test run or reuses one,
 * keeps the run's scanner version, token and run id in system properties, and stops the run at the
 * end. createAccessibilitySession posts build, framework, host, git and CI details through
 * requestToAccessibility and stores the three returned values with setAccessibilityAuthData. When
 * the response lists commands to wrap, it patches Selenium's HttpCommandExecutor.execute so each
 * command can trigger a scan. Later calls read the same properties back, so a second call in the
 * same JVM reuses the token instead of creating a new run. The shouldScanTestForAccessibility
 * overloads decide for each test, from include and exclude tags, whether scanning applies.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Measured;
import com.browserstack.patch.BrowserStackMethod;
import com.browserstack.patch.BrowserStackPatch;
import com.browserstack.patch.BrowserStackType;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.testng.ITestResult;

public class AccessibilityUtilityMethods {
    /**
     * Shared HTTP client, built once with the configured proxy settings and reused by every
     * requestToAccessibility call so connections can be kept alive between the start, stop and
     * other requests.
     */
    private static OkHttpClient httpKeepAliveClient;

    static {
        // Runs when the class loads, so BrowserStackConfig must already be initialised the first
        // time any method here is touched.
        httpKeepAliveClient = FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings());
    }

    /**
     * User-facing failures go to the stdout printer, and diagnostics go to the class logger.
     */
    private static final Logger STDOUT_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(AccessibilityUtilityMethods.class);

    /**
     * Injects a call to AccessibilityUtils.performScan with the command name as prefix code into
     * HttpCommandExecutor.execute. It is called only after Scripts reports commands to wrap, on
     * both the new-run and the reuse paths.
     */
    public static void addCommandToWraps() throws IOException, ParseException {
        StringBuilder prefix = new StringBuilder();
        prefix.append(String.format("com.browserstack.accessibility.AccessibilityUtils.performScan(command.getName());"));
        // The condition is a lambda, so it is evaluated when the patch is applied rather than now.
        // It requires patching to be on, or the gauge framework, and also a stored token.
        BrowserStackPatch commandWrappingPatch = new BrowserStackPatch(prefix.toString(), null,
                () -> (BrowserStackConfig.getInstance().shouldPatch() ||
                        BrowserStackConfig.getInstance().getFramework().equalsIgnoreCase("gauge")) &&
                        hasAccessibilitySessionStarted());
        BrowserStackMethod bstackMethod = BrowserStackMethod.getMethodFor(
                new BrowserStackType("org.openqa.selenium", "remote", "HttpCommandExecutor", "execute"));
        bstackMethod.addPatch(commandWrappingPatch);
    }

    /**
     * Expects at least three entries in the order scanner version, token, run id. Fewer entries
     * throw IndexOutOfBoundsException before the missing properties are set. Storing them as
     * system properties lets any later code in the same JVM read them back.
     */
    public static void setAccessibilityAuthData(ArrayList<String> accessibilityAuthData) {
        System.setProperty("ACCESSIBILITY_SCANNER_VERSION", accessibilityAuthData.get(0));
        System.setProperty("ACCESSIBILITY_JWT_TOKEN", accessibilityAuthData.get(1));
        System.setProperty("ACCESSIBILITY_TEST_RUN_ID", accessibilityAuthData.get(2));
    }

    /**
     * Always returns exactly three entries in the order setAccessibilityAuthData takes them: index
     * 0 is the scanner version, 1 the token and 2 the run id. Callers index into it directly.
     */
    public static ArrayList<String> getAccessibilityAuthData() {
        ArrayList<String> accessibilityAuthData = new ArrayList<String>();
        accessibilityAuthData.add(UtilityMethods.getPropertyfromEnvOrSystem("ACCESSIBILITY_SCANNER_VERSION"));
        accessibilityAuthData.add(UtilityMethods.getPropertyfromEnvOrSystem("ACCESSIBILITY_JWT_TOKEN"));
        accessibilityAuthData.add(UtilityMethods.getPropertyfromEnvOrSystem("ACCESSIBILITY_TEST_RUN_ID"));
        return accessibilityAuthData;
    }

    /**
     * A run counts as started as soon as a non-empty token is present. Both the patch condition
     * and the reuse path in createAccessibilitySession rely on this.
     */
    public static boolean hasAccessibilitySessionStarted() {
        return !UtilityMethods.isNullOrEmpty(UtilityMethods.getPropertyfromEnvOrSystem("ACCESSIBILITY_JWT_TOKEN"));
    }

    /**
     * The current platform's "accessibility" capability overrides the global config.accessibility
     * value. The result is cast to boolean, so a non-Boolean capability throws ClassCastException.
     * The session must also be an accessibility session.
     */
    public static boolean isAccessibilityEnabled() {
        int platformIndex = UtilityMethods.getRunningPlatformIndex();
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if ((boolean) config.getPlatforms().get(platformIndex).getCapabilities().getOrDefault("accessibility",
                config.accessibility) && config.isAccessibilitySession()) {
            return true;
        }
        return false;
    }

    /**
     * Automate sessions need patching and an accessibility session. Other sessions need
     * accessibility-without-automate. In both cases a non-empty stored token is required as well.
     * Any throwable is logged at debug level and yields false.
     */
    public static boolean isAccessibilityAutomationSession(BrowserStackConfig bsConfig) {
        try {
            if (bsConfig.isAutomateSession()) {
                if(!bsConfig.shouldPatch() || !bsConfig.isAccessibilitySession()) {
                    return false;
                }
            } else if(!bsConfig.isAccessibilityWithoutAutomate()) {
                return false;
            }

            String authToken = getAccessibilityAuthData().get(1);
            boolean hasA11yJwtToken = !UtilityMethods.isNullOrEmpty(authToken);
            return hasA11yJwtToken;
        } catch (Throwable e) {
            LOGGER.debug(String.format("Exception finding out if the session is an Accessibility session. Error: %s", e));
            return false;
        }
    }

    /**
     * Sets BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM to "true" if any platform has an
     * "accessibility" capability equal to true. A non-Boolean value throws inside the loop and is
     * only logged at debug level.
     */
    public static void checkAccessibilityPlatform(BrowserStackConfig bsConfig) {
        try {
            if(bsConfig.getPlatforms()!=null && !bsConfig.getPlatforms().isEmpty()) {
                bsConfig.getPlatforms().forEach(
                    platform -> {
                        platform.getCapabilities().forEach((capName, capValue) -> {
                            if(capName.equals("accessibility") && (boolean)capValue) {
                                System.setProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM", "true");
                                // This return leaves only the current lambda call, so iteration
                                // goes on over the remaining capabilities and platforms. Setting
                                // the same property again has no further effect.
                                return;
                            }
                        });
                    }
                );
            }
        } catch (Throwable e) {
            LOGGER.debug(String.format("Exception in checking if accessibility capability is specified for the platform. Error: %s", e));
        }
    }

    /**
     * Sends PUT test_runs/stop with the end time, using the stored token as a Bearer header. Every
     * failure, including an empty token rejected by requestToAccessibility, is caught and logged,
     * so the method does not throw in practice.
     */
    @Measured(value = "a11y:stop")
    public static void stopAccessibilitySession() throws Exception {
        try {
            JSONObject data = new JSONObject();
            // Going through epoch milliseconds drops sub-millisecond precision, so the ISO-8601
            // text carries at most three fraction digits.
            data.put("endTime", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
            String accessibilityAuthData = getAccessibilityAuthData().get(1);
            requestToAccessibility("PUT", "Bearer " + accessibilityAuthData, "test_runs/stop",
                    data.toJSONString());
            LOGGER.debug("Successfully stopped accessibility session");
        } catch (Throwable e) {
            STDOUT_LOGGER.error("Exception while marking completion of BrowserStack Accessibility Automation Test Run", e);
        }
    }

    @Measured(value = "a11y:start")
    public static void createAccessibilitySession(BrowserStackConfig bsConfig) throws Exception {
        // Reuse the session already created for this build
        if (hasAccessibilitySessionStarted()) {
            // Reuse path: copies the stored token and version into accessibilityOptions and
            // reloads the scripts that toJSON saved when the run was created, then re-installs the
            // command patch.
            bsConfig.accessibilityOptions.put("authToken", getAccessibilityAuthData().get(1));
            bsConfig.accessibilityOptions.put("scannerVersion", getAccessibilityAuthData().get(0));
            Scripts.getInstance().fromJSON();
            if (Scripts.getInstance().getCommandsToWrap() != null) {
                addCommandToWraps();
            }
            return;
        }
        String userName = bsConfig.getUserName();
        String accessKey = bsConfig.getAccessKey();
        // Both credentials are needed for the Basic auth header below. Otherwise only an error is
        // printed and nothing is stored.
        if (userName != null && accessKey != null) {
            JSONObject data = new JSONObject();
            // Payload errors are only logged, and whatever fields were set before the failure are
            // still sent by the request below.
            try {
                // Missing project name or description are put as null, which json-simple
                // serialises as a JSON null.
                data.put("projectName", bsConfig.getCapabilities() != null && bsConfig.getCapabilities().get("projectName") !=null ? bsConfig.getCapabilities().get("projectName").toString() : null);
                data.put("buildName", UtilityMethods.getStaticBuildName(bsConfig));
                data.put("startTime", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
                data.put("description", bsConfig.getCapabilities() != null && bsConfig.getCapabilities().get("buildDescription")!=null  ? bsConfig.getCapabilities().get("buildDescription").toString() : null);
                JSONObject source = new JSONObject();
                String framework = bsConfig.getFramework() != null ? bsConfig.getFramework() : "";
                String frameworkName = "";
                String frameworkVersion = "";
                // Maps the configured framework to a display name and version. "testng" gives
                // TestNG with the TestNG version, and "cucumber-testng" uses the cucumber version.
                // "gauge" falls into default, whose capitalisation also yields "Gauge" while
                // keeping the gauge version. Another value such as "junit" becomes "Junit" with an
                // empty version.
                switch (framework.toLowerCase()) {
                    case "testng":
                        frameworkName = "TestNG";
                        frameworkVersion = bsConfig.getTestNGVersion();
                        break;
                    case "cucumber-testng":
                        frameworkName = "Cucumber-TestNG";
                        frameworkVersion = bsConfig.getFrameworkVersionMap().get("cucumber");
                        break;
                    case "gauge":
                        frameworkName = "Gauge";
                        frameworkVersion = bsConfig.getFrameworkVersionMap().get("gauge");
                        // falls through
                    default:
                        frameworkName = framework.isEmpty() ? framework : framework.substring(0, 1).toUpperCase() + framework.substring(1);
                }
                source.put("frameworkName", frameworkName);
                source.put("frameworkVersion", frameworkVersion);
                source.put("sdkVersion", Constants.JAVAAGENT_VERSION);
                source.put("language", "java");
                source.put("testFramework", UtilityMethods.isPlaywright() ? "playwright" : "selenium");
                source.put("testFrameworkVersion", UtilityMethods.isPlaywright() ? bsConfig.getFrameworkVersionMap().get("playwright") : bsConfig.getSeleniumVersion());
                data.put("source", source);
                // Tags are put after the configuration, so a key present in both keeps the tag
                // map's value.
                HashMap settings = new HashMap<String, Object>();
                settings.putAll(bsConfig.getAccessibilityConfiguration());
                settings.putAll(bsConfig.getAccessibilityTags());
                data.put("settings", settings);
                // An empty git or CI object, printed as "{}", is sent as null instead of an empty
                // object.
                data.put("versionControl", UtilityMethods.getGitInfo().toString().equals("{}") ? null : UtilityMethods.getGitInfo());
                data.put("ciInfo", UtilityMethods.getCiInfo().toString().equals("{}") ?null: UtilityMethods.getCiInfo());
                JSONObject host_data = new JSONObject();
                host_data.put("hostname", UtilityMethods.getHostName());
                host_data.put("platform", System.getProperty("os.name"));
                host_data.put("type", System.getProperty("os.type"));
                host_data.put("version", System.getProperty("os.version"));
                host_data.put("arch", System.getProperty("os.arch"));
                data.put("hostInfo", host_data);
                data.put("browserstackAutomation", (bsConfig.shouldPatch() || bsConfig.isAccessibilityWithoutAutomate()));
            } catch (Throwable e) {
                STDOUT_LOGGER.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: %s", e.toString()));
            }
            // Creation uses Basic auth with the Base64 of "userName:accessKey". Later calls use
            // the returned token as a Bearer header.
            try {
                String resStr = requestToAccessibility("POST",
                        "Basic " + Base64.getEncoder().encodeToString((userName
                                + ":" + accessKey).getBytes()),
                        "v2/test_runs",
                        data.toJSONString());
                JSONParser parser = new JSONParser();
                JSONObject parsedData = (JSONObject) parser.parse(resStr);
                ArrayList<String> accessibilityAuthData = new ArrayList<String>();
                // A response without a "success" field makes this unboxing throw
                // NullPointerException, which the catch below logs.
                if ((boolean) parsedData.get("success")) {
                    JSONObject responseData = (JSONObject) parsedData.get("data");
                    // Each of the three values is added only when present, so the list can end up
                    // shorter than three.
                    if (responseData.get("scannerVersion") != null) {
                        accessibilityAuthData.add(responseData.get("scannerVersion").toString());
                    }

                    if (responseData.get("accessibilityToken") != null) {
                        accessibilityAuthData.add(responseData.get("accessibilityToken").toString());
                    }

                    if (responseData.get("id") != null) {
                        accessibilityAuthData.add(responseData.get("id").toString());
                    }

                    // Loads scan scripts and commands from the response, then toJSON persists them
                    // so the reuse path can call fromJSON later.
                    Scripts.getInstance().parseFromJSON(responseData);
                    if (Scripts.getInstance().getCommandsToWrap() != null) {
                        addCommandToWraps();
                    }
                    Scripts.getInstance().toJSON();
                }

                // Values are stored only when all three came back. A success response missing any
                // field stores nothing and logs nothing.
                if (accessibilityAuthData.size() == 3) {
                    setAccessibilityAuthData(accessibilityAuthData);
                } else if (!(boolean) parsedData.get("success")) {
                    STDOUT_LOGGER.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: %s", parsedData.get("message")));
                    // For this specific message the service also returns an "errors" array. Each
                    // object entry's message is printed so the user sees which settings were
                    // rejected.
                    if(parsedData.get("message").equals("Invalid configuration passed.")) {
                        JSONArray errorList = (JSONArray) parsedData.get("errors");
                        if(errorList != null) {
                            for(Object errorObject: errorList)  {
                                if(errorObject instanceof JSONObject) {
                                    JSONObject error = (JSONObject) errorObject;
                                    STDOUT_LOGGER.error(String.valueOf(error.get("message")));
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                STDOUT_LOGGER.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: Error: %s", e.toString()));
            }

            // Runs after both success and failure, so on failure these options receive whatever
            // the property lookup returns for unset values.
            bsConfig.accessibilityOptions.put("authToken", getAccessibilityAuthData().get(1));
            bsConfig.accessibilityOptions.put("scannerVersion", getAccessibilityAuthData().get(0));

            LOGGER.debug("Accessibility Build Created with test id " + getAccessibilityAuthData().get(2));
        } else {
            STDOUT_LOGGER.error("Exception while creating test run for BrowserStack Accessibility Automation: Missing BrowserStack credentials.");
        }
    }


    /**
     * Rejects an empty Authorization value before any network call. The body is attached only for
     * "POST" and "PUT". Any other reqType leaves OkHttp's default GET, and the body string is
     * ignored. The response body is returned without checking the HTTP status.
     */
    public static String requestToAccessibility(String reqType, String authToken, String reqUrl, String requestBodyStr)
            throws Exception {
        if (UtilityMethods.isNullOrEmpty(authToken)) {
            throw new Exception("Missing authentication token");
        }

        OkHttpClient client = httpKeepAliveClient;
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, requestBodyStr);
        Request.Builder requestBuilder = new Request.Builder()
                .url(Constants.address("https://accessibility.browserstack.com/api/") + reqUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", authToken)
                .addHeader("Accept", "application/json");

        if (reqType.equals("POST")) {
            requestBuilder = requestBuilder.post(requestBody);
        }
        else if (reqType.equals("PUT")) {
            requestBuilder = requestBuilder.put(requestBody);
        }
        Request request = requestBuilder.build();

        // Blocks until the response arrives. Network failures surface as IOException to the
        // caller.
        Response execute = client.newCall(request).execute();
        return execute.body().string();
    }
    
    /**
     * An empty or missing include list admits every test. A non-empty include list needs at least
     * one shared tag, and any shared exclude tag rejects. Example: include [a11y] and exclude
     * [slow], with tags [a11y, slow]: the include check passes, the exclude check matches, so the
     * result is false. Tags [] with include [a11y] gives false. A wrongly typed tag list throws,
     * is logged, and also gives false.
     */
    public static boolean checkEligibleTaggedTest(BrowserStackConfig browserStackConfig, ArrayList<String> groupTags){
        boolean shouldScan = false;
        try{
            ArrayList<String> includeTagsInTestingScope = Optional.ofNullable((ArrayList<String>) browserStackConfig.getAccessibilityTags().get("includeTagsInTestingScope")).orElse(new ArrayList<String>());
            ArrayList<String> excludeTagsInTestingScope = (ArrayList<String>) browserStackConfig.getAccessibilityTags().get("excludeTagsInTestingScope");

            if (!includeTagsInTestingScope.isEmpty() && Collections.disjoint(groupTags, includeTagsInTestingScope)){
                return false;
            }else if (excludeTagsInTestingScope != null && !Collections.disjoint(groupTags, excludeTagsInTestingScope)){
                return false;
            }else{
                return true;
            }
        } catch (Exception e){
            STDOUT_LOGGER.debug(String.format("Error while validating test case for accessibility before scanning. Error: %s", e.toString()));
        }

        return shouldScan;
    }
    

    /**
     * Event-data variant: gives false unless this is an accessibility session, then merges
     * scenario and spec tag lists into one list for the tag check. A cast failure is logged and
     * gives false.
     */
    public static Boolean shouldScanTestForAccessibility(BrowserStackConfig browserStackConfig, HashMap<String, Object> eventsData) {
        ArrayList<String> groupTags = new ArrayList<String>();
        if (!browserStackConfig.isAccessibilitySession()) {
            return false;
        }
        try {
            if(eventsData.get("scenarioTagsList") != null) {
                List<String> scenarioTagsList = (List<String>) eventsData.get("scenarioTagsList");
                scenarioTagsList.stream().forEach(groupTags::add);
            }
            if(eventsData.get("specTagsList") != null) {
                List<String> specTagsList = (List<String>) eventsData.get("specTagsList");
                specTagsList.stream().forEach(groupTags::add);
            }
            
            return checkEligibleTaggedTest(browserStackConfig, groupTags);
        } catch (Exception e) {
            STDOUT_LOGGER.error(String.format("Error while validating test case for accessibility before scanning. Error: %s", e.toString()));
        }

        return false;
    }
    

    /**
     * TestNG variant: starts from the method's groups, but a current Cucumber container replaces
     * them entirely with its scenario tags. A null result, or any throwable, gives false.
     */
    public static Boolean shouldScanTestForAccessibility(BrowserStackConfig browserStackConfig, ITestResult result) {
        if (!isAccessibilityEnabled())
            return false;

        Boolean shouldScan = false;
        try{
            if(result != null){
                ArrayList<String> groupTags = new ArrayList<String>(Arrays.asList(result.getMethod().getGroups()));
                // The data is held per thread, so this sees only the Cucumber scenario running on
                // the calling thread.
                CucumberContainer instance = CurrentCucumberDataMap.currentCucumberTestData.get();
                if(instance != null) {
                    groupTags = instance.getTags();
                }

                shouldScan = checkEligibleTaggedTest(browserStackConfig, groupTags);
            }
        } catch (Throwable e){
            STDOUT_LOGGER.debug(String.format("Error while validating test case for accessibility before scanning. Error: %s", e.toString()));
        }
        return shouldScan;
    }

    public static boolean isValidURL(String urlString)
    {
        try
        {
            URL url = new URL(urlString);
            url.toURI();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }
}
