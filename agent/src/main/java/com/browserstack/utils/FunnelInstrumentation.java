/*
 * Builds analytics events about an SDK run and posts them as JSON to a BrowserStack HTTP endpoint.
 * sendSDKEvent chooses the endpoint and the payload: observability crash reports are built by
 * createParamsForObservabilityEvent, and other events by createParamsForEvent, which gathers
 * credentials, product, framework, host and error data. fireRequest then posts the JSON with basic
 * auth, using a client from getHttpClient that applies any configured proxy. Two pieces of static
 * state are shared: the BrowserStackConfig, loaded at class load and replaceable through
 * setBrowserStackConfig, and allGlobalException, which collects distinct global exception messages
 * across calls and is never cleared in this class. sendSDKEvent catches every Throwable, so a
 * failed send is only logged at debug level.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.UsageStats;

import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FunnelInstrumentation {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(FunnelInstrumentation.class);

    /**
     * Config read by every payload builder; when it is null, sendSDKEvent sends nothing.
     */
    private static BrowserStackConfig browserStackConfig;

    /**
     * Distinct global exception messages, taken from the config and from parsed error reports.
     * They are joined with " || " into the globalException property, and because this is a HashSet
     * their order in that string is not fixed.
     */
    private static HashSet<String> allGlobalException = new HashSet<>();

    static {
        // Loaded at class initialization, so the static methods have a config even if
        // setBrowserStackConfig is never called.
        browserStackConfig = BrowserStackConfig.getInstance();
    }

    /**
     * Replaces the config used by every later call, including the credentials and proxy settings
     * used by sendSDKEvent.
     */
    public static void setBrowserStackConfig(BrowserStackConfig browserStackConfig) {
        FunnelInstrumentation.browserStackConfig = browserStackConfig;
    }

    /**
     * For crash reports, event holds the exception text rather than an event name. The response
     * body is only logged and never returned.
     */
    public static void sendSDKEvent(String event, boolean isTestObservabilityException) {
        try {
            // If instance is Null do not trigger event
            // In case of TestObservability get paramsObject using createParamsForObservabilityEvent
            if (browserStackConfig != null) {
                String funnelEventApiUrl = "";
                JSONObject paramsObject = null;
                String eventType = null;
                // Crash reports go to the observability collector, and the event text becomes the
                // payload's stacktrace.
                if (isTestObservabilityException) {
                    funnelEventApiUrl = Constants.address("https://collector-observability.browserstack.com/api/v1/analytics");
                    paramsObject = createParamsForObservabilityEvent(event);
                    eventType = "Observability_Crash_Report_Upload";
                } else {
                    // Appends the sdk/v1/event path to the address that Constants.address returns
                    // for the API host.
                    funnelEventApiUrl = String.format("%s/%s", Constants.address("https://api.browserstack.com"), "sdk/v1/event");
                    // The config's global exception message is only the default error text;
                    // createParamsForEvent may replace it with report data.
                    paramsObject = createParamsForEvent(event, browserStackConfig.getGlobalExceptionMessage());
                    eventType = event;
                    // Keep the access key out of the logs
                    JSONObject loggedParams = new JSONObject(paramsObject);
                    loggedParams.remove("accessKey");
                    LOGGER.debug(new StringBuilder("Sending funnel data for ").append(eventType).append(" with data: ").append(loggedParams.toString()).toString());
                }
                // Both paths share fireRequest, which returns an empty string on failure, so the
                // log line below always runs.
                String response = fireRequest(browserStackConfig, funnelEventApiUrl, paramsObject);
                LOGGER.debug("API Event {} response - {}", eventType, response);
            }
        } catch (Throwable e) {
            // Throwable is caught so that instrumentation errors, including Errors, do not escape
            // this method.
            LOGGER.debug(String.format("sendAmplitudeEvent failed - %s", e));
        }
    }

    /**
     * Builds the crash-report payload: the hashed build id, framework metadata, the exception text
     * as stacktrace with a null error, and a snapshot of the user's config plus build-related
     * environment variables.
     */
    public static JSONObject createParamsForObservabilityEvent(String exceptionMessage) {

        JSONObject data = new JSONObject();
        String buildHashedId = Config.getInstance().getBuildHashedId();

        data.put("hashed_id", buildHashedId);

        JSONObject frameworkMetaData = new JSONObject();

        // The framework name is fixed to TestNG whatever framework is configured; only its version
        // comes from the config.
        frameworkMetaData.put("frameworkName", "TestNG");
        frameworkMetaData.put("frameworkVersion", browserStackConfig.getTestNGVersion());
        frameworkMetaData.put("sdkVersion", Constants.JAVAAGENT_VERSION);
        frameworkMetaData.put("source", browserStackConfig.getArchetypeSource());

        data.put("observability_version", frameworkMetaData);

        JSONObject exceptionObj = new JSONObject();

        exceptionObj.put("error", null);
        exceptionObj.put("stacktrace", exceptionMessage);

        data.put("exception", exceptionObj);

        // add userConfigForReporting here

        JSONObject userConfigForReporting = new JSONObject();

        userConfigForReporting.put("framework", browserStackConfig.getFramework());
        userConfigForReporting.put("capabilities", browserStackConfig.getCapabilities());

        ArrayList<Platform> platforms = browserStackConfig.getPlatforms();
        // This is an org.json array, not a json-simple one, so when the outer json-simple object
        // is serialized this value is written through its toString.
        JSONArray platformJSONArray = new JSONArray(platforms);

        userConfigForReporting.put("platforms", platformJSONArray);
        userConfigForReporting.put("localOptions", browserStackConfig.getBrowserStackLocalOptions());
        userConfigForReporting.put("browserstackAutomation", browserStackConfig.shouldPatch());
        userConfigForReporting.put("appOptions", browserStackConfig.getAppOptions());
        userConfigForReporting.put("isW3C", browserStackConfig.getUseW3C());
        userConfigForReporting.put("proxySettings", browserStackConfig.getProxySettings());
        // projectName is read only when both the capabilities map and its entry are non-null;
        // otherwise null is stored.
        userConfigForReporting.put("projectName", browserStackConfig.getCapabilities() != null && browserStackConfig.getCapabilities().get("projectName") != null ? browserStackConfig.getCapabilities().get("projectName").toString() : null);
        userConfigForReporting.put("buildNameYml", browserStackConfig.getBuildNameYml());

        JSONObject envConfig = new JSONObject();

        // Unset variables come back from System.getenv as null and are stored as null values.
        envConfig.put("BROWSERSTACK_BUILD", System.getenv("BROWSERSTACK_BUILD"));
        envConfig.put("BROWSERSTACK_BUILD_NAME", System.getenv("BROWSERSTACK_BUILD_NAME"));
        envConfig.put("BUILD_TAG", System.getenv("BUILD_TAG"));

        userConfigForReporting.put("env", envConfig);

        data.put("config", userConfigForReporting);

        return data;
    }

    /**
     * Wraps UsageStats' formatted data under testObservability. createParamsForEvent passes the
     * raw report array string, which stays empty when no reports directory is set and can be null
     * when no report parsed.
     */
    public static JSONObject getProductUsage(String dataFromProcesses) {
        JSONObject productUsage = new JSONObject();
        productUsage.put("testObservability", UsageStats.getInstance().getFormattedData(dataFromProcesses));
        return productUsage;
    }

    /**
     * Puts the credentials and event_type at the top level and everything else under
     * event_properties. message is only the fallback error text; report files or per-platform
     * exception details can replace it.
     */
    public static JSONObject createParamsForEvent(String event, String message) {
        JSONObject paramsObject = new JSONObject();
        JSONObject eventPropertiesObject = new JSONObject();

        String hostName = UtilityMethods.getHostName();
        String[] productList = getProducts(browserStackConfig);
        String testhub_uuid = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");

        // Credentials travel in the body as well as in the Authorization header that fireRequest
        // adds.
        paramsObject.put("userName", browserStackConfig.getUserName());
        paramsObject.put("accessKey", browserStackConfig.getAccessKey());
        paramsObject.put("event_type", event);

        JSONObject productMap = TestHubUtils.getProductMap(browserStackConfig);

        eventPropertiesObject.put("language", "java");
        eventPropertiesObject.put("languageVersion", System.getProperty("java.version"));
        // The product array is flattened with Arrays.toString, for example {"automate"} becomes
        // "[automate]".
        eventPropertiesObject.put("product", Arrays.toString(productList));
        eventPropertiesObject.put("productMap", productMap);
        eventPropertiesObject.put("testhub_uuid", testhub_uuid);
        eventPropertiesObject.put("sdkRunId", browserStackConfig.getSDKRunId());

        if (browserStackConfig.getCapabilities() != null) {
            if (browserStackConfig.getCapabilities().get("browserstackSDK") != null)
                eventPropertiesObject.put("referrer", browserStackConfig.getCapabilities().get("browserstackSDK"));

            if (browserStackConfig.getCapabilities().get("buildName") != null)
                eventPropertiesObject.put("buildName", browserStackConfig.getCapabilities().get("buildName"));
        }

        // The config's current global exception joins the shared set before the reports add
        // theirs. Since the set is never cleared, a message recorded earlier is still reported in
        // later events.
        if (browserStackConfig.getGlobalExceptionMessage() != null && !browserStackConfig.getGlobalExceptionMessage().isEmpty()) {
            allGlobalException.add(browserStackConfig.getGlobalExceptionMessage());
        }

        if (browserStackConfig.getFramework() != null) {
            // For example, framework "testng" gives "java_testng".
            String langFramework = String.join("_", "java", browserStackConfig.getFramework());
            eventPropertiesObject.put("language_framework", langFramework);
        }

        if (browserStackConfig.getBuildIdentifier() != null) {
            eventPropertiesObject.put("buildIdentifier", browserStackConfig.getBuildIdentifier());
        }

        if (browserStackConfig.getDetectedFramework() != null) {
            eventPropertiesObject.put("detectedFramework", browserStackConfig.getDetectedFramework());
        }

        // Funnel instrumentation for metrics
        eventPropertiesObject.put("seleniumVersion", String.valueOf(browserStackConfig.getSeleniumVersion()));
        // String.valueOf turns a null version into the text "null", so these keys are always
        // present and the "unknown" default below never fills them.
        eventPropertiesObject.put("appiumVersion", String.valueOf(browserStackConfig.getAppiumVersion()));

        // Funnel detection dependency for metrics
        eventPropertiesObject.put("detectedSeleniumVersion", String.valueOf(FrameworkDetectionUtils.getAutoDetectedDependency("selenium")));
        eventPropertiesObject.put("detectedAppiumVersion", String.valueOf(FrameworkDetectionUtils.getAutoDetectedDependency("appium")));

        // Funnel Framework detection instrumentation for metrics
        eventPropertiesObject.put("frameworkDetectionInstrumentation", FrameworkDetectionUtils.getSessionTimes());

        if (browserStackConfig.getFramework() != null) {
            eventPropertiesObject.put("userFramework", browserStackConfig.getFramework());
        }

        if (FrameworkDetectionUtils.getAllFWDependencies() != null) {
            eventPropertiesObject.put("detectedDependencies", String.join(", ", FrameworkDetectionUtils.getAllFWDependencies()));
        }

        if (System.getProperty("os.name") != null) {
            eventPropertiesObject.put("os", System.getProperty("os.name"));
        }

        // An empty hostname is left out, so the defaults loop below can fill it if it is listed
        // there.
        if (!hostName.isEmpty()) {
            eventPropertiesObject.put("hostname", hostName);
        }

        // Every name in Constants.FUNNEL_EVENT_PARAMS that is still absent gets the value
        // "unknown"; values set earlier are kept.
        for(String property : Constants.FUNNEL_EVENT_PARAMS) {
            if (!eventPropertiesObject.containsKey(property)) {
                eventPropertiesObject.put(property, "unknown");
            }
        }

        // Get Error Message String Data for event Instrumentation
        String errorList = "";
        // With a reports directory, message is replaced only when some report entry has a
        // non-empty tests object. Without one, the per-platform exception details always replace
        // it, and a null result drops the error key. If the directory cannot be listed, for
        // example because listFiles returns null, the exception is swallowed and message keeps its
        // incoming value.
        try {
            String browserstackErrorReportsDirectory = UtilityMethods.getPropertyfromEnvOrSystem("browserstackErrorReportsDirectory");
            if (browserstackErrorReportsDirectory != null && !browserstackErrorReportsDirectory.isEmpty()) {
                errorList  = getErrorMessageDataReports(browserstackErrorReportsDirectory);
                String errorListFormatted  = getErrorListString(errorList);
                if (!errorListFormatted.isEmpty()) {
                    message = errorListFormatted;
                }
            } else {
                message = getErrorMessageData();
            }
        } catch (Throwable ignore) {}

        // For example, the set {A, B} gives "A || B" in either order; an empty set gives "" and
        // the key is skipped.
        String globalExceptionMessage = String.join(" || ", allGlobalException);

        if (!globalExceptionMessage.isEmpty()) {
            eventPropertiesObject.put("globalException", globalExceptionMessage);
        }

        if (!UtilityMethods.isNullOrEmpty(message)) {
            eventPropertiesObject.put("error", message);
        }

        // Usage, kill signal and performance data are attached only to the SDKTestSuccessful
        // event.
        if (event.equals("SDKTestSuccessful")) {
            eventPropertiesObject.put("productUsage", getProductUsage(errorList));
            if(ExitSignalHandler.getSignalName() != null) {
                eventPropertiesObject.put("kill_signal", ExitSignalHandler.getSignalName());
            }
            // Measures and exceptions are added only when PerformanceTester has recorded at least
            // one.
            if(PerformanceTester.getMeasures().size() > 0) {
                eventPropertiesObject.put("measures", PerformanceTester.getMeasures());
            }
            if(PerformanceTester.getErrors().size() > 0) {
                eventPropertiesObject.put("exceptions", PerformanceTester.getMappedErrors());
            }
        }

        paramsObject.put("event_properties", eventPropertiesObject);
        return paramsObject;
    }

    /**
     * The checks run in order: test-ops sessions without Automate first, then test-ops Automate
     * sessions on a supported observability framework, then patched sessions split by whether app
     * options exist. Any exception, such as a null framework reaching equalsIgnoreCase, falls back
     * to automate.
     */
    public static String[] getProducts(BrowserStackConfig config) {
        String[] automateSession = new String[]{"automate"};
        String[] appAutomateSession = new String[]{"app-automate"};
        try {
            if (config.isTestOpsSession() && !config.isAutomateSession()) {
                return Constants.PRODUCT_IF_NOT_BROWSERSTACK_INFRA;
            } else if (config.isTestOpsAutomateSession() && Arrays.stream(Constants.SUPPORTED_OBS_FRAMEWORKS).anyMatch(s -> config.getFramework().equalsIgnoreCase(s))) {
                if (config.getAppOptions() != null)
                    return Constants.APP_AUTOMATE_PRODUCTS;
                return Constants.AUTOMATE_PRODUCTS;
            } else if (!config.shouldPatch() || config.isTestOpsSession()) {
                return automateSession;
            } else {
                if (config.getAppOptions() == null) {
                    return automateSession;
                } else {
                    return appAutomateSession;
                }
            }
        } catch (Throwable e) {
            LOGGER.debug("Error in getting Product {}", e.toString());
            return automateSession;
        }
    }

    /**
     * Posts paramsObject as JSON with basic auth built from the config's user name and access key.
     * Returns the body text, or "" when there is no body or the call throws. OkHttp does not throw
     * on HTTP error statuses, so their bodies are returned as well.
     */
    public static String fireRequest(BrowserStackConfig browserStackConfig, String apiUrl, JSONObject paramsObject) {
        String credential = Credentials.basic(browserStackConfig.getUserName(), browserStackConfig.getAccessKey());
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, paramsObject.toJSONString());
        HashMap<String, Object> proxySettings = browserStackConfig.getProxySettings();
        OkHttpClient client = getHttpClient(proxySettings);
        okhttp3.Request request = new okhttp3.Request.Builder()
                .addHeader("Authorization", credential)
                .addHeader("Content-type", "application/json")
                .post(requestBody)
                .url(apiUrl)
                .build();
        // try-with-resources closes the response, which releases its connection even when reading
        // the body fails.
        try (Response execute = client.newCall(request).execute()) {
            ResponseBody response = execute.body();
            if(response != null) return response.string();
        } catch (Throwable e) {
            LOGGER.debug(String.format("API Request failed - %s", e));
        }
        return "";
    }

    /**
     * Returns a client with 30-second connect, read and write timeouts and, when the settings
     * allow it, a proxy. If anything later throws, the plain client built first is returned.
     */
    public static OkHttpClient getHttpClient(HashMap<String, Object> proxySettings) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        try {
            Proxy proxy = null;
            Authenticator proxyAuthenticator = null;
            if (proxySettings != null) {
                try {
                    // A PAC-configured proxy is used only when its type is SOCKS, so a PAC type
                    // other than HTTP or SOCKS leaves proxy null and gives a direct client.
                    // Without isPacProxy, or with PAC type HTTP, an HTTP proxy is built.
                    if (proxySettings.get("isPacProxy") != null && !String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.HTTP.toString())) {
                        if (String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
                            // proxyPort must be a String holding digits; any other type or text
                            // throws here, the error is logged, and no proxy is set.
                            proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")), Integer.parseInt((String) proxySettings.get("proxyPort"))));
                        }
                    } else {
                        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")), Integer.parseInt((String) proxySettings.get("proxyPort"))));
                    }
                    // Credentials are attached only when both the user and the password are
                    // present. The authenticator answers a proxy challenge by resending the
                    // request with a Proxy-Authorization header.
                    if (proxySettings.get("proxyUser") != null && proxySettings.get("proxyPass") != null) {
                        proxyAuthenticator = (route, response) -> {
                            String credential = Credentials.basic(String.valueOf(proxySettings.get("proxyUser")), String.valueOf(proxySettings.get("proxyPass")));
                            return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                        };
                    }
                } catch (Throwable e) {
                    LOGGER.error(String.format("Failed to set Proxy Settings : %s", e));
                }
            }
            // Each branch builds a new client with the same timeouts instead of deriving it from
            // the default one.
            if (proxy != null) {
                if (proxyAuthenticator != null) {
                    client =  new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .proxy(proxy)
                            .proxyAuthenticator(proxyAuthenticator)
                            .build();
                } else {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .proxy(proxy)
                            .build();
                }
            } else {
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();
            }
        } catch (Throwable e) {
            LOGGER.debug("Error in getting client {}", e.toString());
        }
        return client;
    }

    /**
     * Turns the config's per-platform exception details into a JSON array string, with one object
     * per platform holding its descriptive fields and a tests map from test name to error. Returns
     * null when there are no details. Each platform index must be a valid position in
     * getPlatforms(), otherwise get throws and the caller's catch keeps the original message.
     */
    private static String getErrorMessageData() {
        org.json.simple.JSONArray jsonArray = new org.json.simple.JSONArray();

        browserStackConfig.getExceptionDetails().forEach((platformIndex, errorTests) -> {
            Platform platform = browserStackConfig.getPlatforms().get(platformIndex.intValue());

            JSONObject errorData = new JSONObject();

            if (platform.getOs() != null) {
                errorData.put("os", platform.getOs());
            }

            if (platform.getDevice() != null) {
                errorData.put("deviceName", platform.getDevice());
            }

            if (platform.getOsVersion() != null) {
                errorData.put("osVersion", platform.getOsVersion());
            }

            if (platform.getCapabilities() != null && platform.getCapabilities().get("platformVersion") != null) {
                errorData.put("platformVersion", String.valueOf(platform.getCapabilities().get("platformVersion")));
            }

            if (platform.getBrowser() != null) {
                errorData.put("browser", platform.getBrowser());
            }

            if (platform.getBrowserVersion() != null) {
                errorData.put("browserVersion", platform.getBrowserVersion());
            }

            JSONObject testsErrorData = new JSONObject();

            errorTests.forEach((testName, testError) -> {
                // Entries whose test name is null are dropped.
                if (testName != null) {
                    testsErrorData.put(testName, testError);
                }
            });

            errorData.put("tests", testsErrorData);

            // Records the config's global exception once per platform entry; the set keeps a
            // single copy.
            if (browserStackConfig.getGlobalExceptionMessage() != null && !browserStackConfig.getGlobalExceptionMessage().isEmpty()) {
                allGlobalException.add(browserStackConfig.getGlobalExceptionMessage());
            }

            jsonArray.add(errorData);
        });
        if (jsonArray.isEmpty()) {
            return null;
        }
        return jsonArray.toJSONString();
    }

    /**
     * Parses each regular file in the directory as a JSON object and returns them all as one array
     * string, or null if none parsed. A file that cannot be read, does not parse, or holds
     * something other than an object is skipped.
     */
    private static String getErrorMessageDataReports(String browserstackErrorReportsDirectory) {
        JSONParser jsonParser = new JSONParser();
        org.json.simple.JSONArray jsonArray = new org.json.simple.JSONArray();
        File browserstackErrorReportsDir = new File(browserstackErrorReportsDirectory);
        // listFiles returns null when the path is not a readable directory; the loop then throws
        // to the caller.
        File[] browserstackErrorReports = browserstackErrorReportsDir.listFiles();
        for (File browserstackErrorReport : browserstackErrorReports) {
            if(browserstackErrorReport.isFile()) {
                try (FileReader reader = new FileReader(browserstackErrorReport)) {
                    JSONObject fileErrorData = (JSONObject) jsonParser.parse(reader);
                    jsonArray.add(fileErrorData);
                } catch (Throwable ignore) {}
            }
        }
        if (jsonArray.isEmpty()) {
            return null;
        }
        return jsonArray.toJSONString();
    }

    /**
     * Keeps only report entries whose tests object is non-empty and strips their globalException
     * after moving it into the shared set. Returns "" for an empty array, for no qualifying
     * entries, or on any parse or cast error. For example, [{"tests":{},"globalException":"G"}]
     * adds G to the set and returns "".
     */
    public static String getErrorListString(String errorList) {
        try {
            JSONParser parser = new JSONParser();
            org.json.simple.JSONArray finalErrorList = new org.json.simple.JSONArray();

            org.json.simple.JSONArray jsonArray = (org.json.simple.JSONArray) parser.parse(errorList);

            if (jsonArray.isEmpty()) {
                return "";
            }

            for (Object element : jsonArray) {
                JSONObject errorJsonObject = (JSONObject) element;
                String globalExceptionString = java.util.Objects.toString(errorJsonObject.get("globalException"), "");
                if(!globalExceptionString.isEmpty())
                    allGlobalException.add(globalExceptionString);
                // If tests is present but is not an object, the cast fails and the whole result
                // becomes "", though exceptions from earlier entries stay recorded.
                if (errorJsonObject.containsKey("tests") && !((JSONObject) errorJsonObject.get("tests")).isEmpty()) {
                    errorJsonObject.remove("globalException");
                    finalErrorList.add(errorJsonObject);
                }
            }
            return finalErrorList.size() > 0 ? finalErrorList.toString() :  "";
        } catch (Exception e) {
            LOGGER.debug(new StringBuilder("Unable to parse string errors from reports, Exception: ").append(e).toString());
            return "";
        }
    }
}
