/*
 * Bootstraps the test-cloud integration inside a JVM started with this agent. It scans the
 * classpath for Selenium, Appium, Playwright, JUnit and other framework versions, builds the
 * shared BrowserStackConfig singleton, picks hub URLs, adds capabilities, starts the optional
 * Percy and Local helpers, and then installs a DriverServiceTransformer. A "platformIndex"
 * environment variable or system property separates the parent run from per-platform child runs. A
 * parent with platforms and a framework outside SUPPORTED_FRAMEWORKS relaunches its own command
 * once per platform, waits for them, merges reports and exits. Shutdown hooks differ by role:
 * FinalExecution in the parent and PlatformProcessExecution in a patching child, which writes
 * per-platform JSON into directories named by system properties the parent set.
 */
package com.browserstack;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.Platform;
import com.browserstack.hubAllocator.HubAllocatorUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.UsageStats;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.AtsUtilityMethods;
import com.browserstack.utils.BrowserStackSDKException;
import com.browserstack.utils.ExitSignalHandler;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.GlobalExceptionHandler;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import static browserstack.shaded.com.google.common.io.Files.getFileExtension;
import static browserstack.shaded.commons.io.FilenameUtils.getExtension;
import static com.browserstack.config.Constants.HTTPS_HUB_URL;
import static com.browserstack.config.Constants.HTTP_HUB_URL;
import static com.browserstack.config.Constants.SUPPORTED_FRAMEWORKS;
import static com.browserstack.config.Constants.VALID_APP_EXTENSIONS;
import static com.browserstack.utils.AccessibilityUtilityMethods.isAccessibilityAutomationSession;
import static com.browserstack.utils.CucumberUtilityMethods.deleteCucumberJSONReports;
import static com.browserstack.utils.FrameworkDetectionUtils.retransformClasses;
import static com.browserstack.utils.UtilityMethods.castNullToBoolean;
import static com.browserstack.utils.UtilityMethods.generateCIArtifacts;
import static com.browserstack.utils.UtilityMethods.getCiInfo;
import static com.browserstack.utils.UtilityMethods.getHostName;
import static com.browserstack.utils.UtilityMethods.getPropertyfromEnvOrSystem;
import static com.browserstack.utils.UtilityMethods.getReportersMap;
import static com.browserstack.utils.UtilityMethods.getSessionsList;
import static com.browserstack.utils.UtilityMethods.getStackTraceAsString;
import static com.browserstack.utils.UtilityMethods.getSystemIndependentPath;
import static com.browserstack.utils.UtilityMethods.getVersionNumber;
import static com.browserstack.utils.UtilityMethods.isComparableVersionSmall;
import static com.browserstack.utils.UtilityMethods.isNullOrEmpty;
import static com.browserstack.utils.UtilityMethods.sendLogs;
import static com.browserstack.utils.UtilityMethods.setHubUrl;
import static java.lang.String.format;
import static java.lang.System.exit;
import static java.util.Arrays.stream;

public class BrowserStackJavaAgent {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);
    /**
     * Used in the startup debug log and as the suffix of the browserstackSDK capability built in
     * addBrowserstackCaps.
     */
    private static final String javaAgentVersion = Constants.JAVAAGENT_VERSION;

    /**
     * The JVM calls premain when the agent is given with -javaagent at startup, and agentmain when
     * the agent is attached to a running JVM; both take the same setup path.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
        startBrowserStackAgent(agentArgs, instrumentation);
    }

    public static void agentmain(String agentArgs, Instrumentation instrumentation) throws Exception {
        startBrowserStackAgent(agentArgs, instrumentation);
    }

    /**
     * Runs only after the configuration exists, because the handler is initialised with it.
     */
    private static void setUncaughtExceptionHandler(BrowserStackConfig browserStackConfig) {
        GlobalExceptionHandler globalExceptionHandler = new GlobalExceptionHandler();
        globalExceptionHandler.init(browserStackConfig);
    }
    /**
     * Handles initialization, web driver patching and parallel test execution
     */
    private static void startBrowserStackAgent(String agentArgs, Instrumentation instrumentation) throws Exception {
        // Paired with the "sdk:setup:end" mark in startParallelTests, which measures the span
        // between the two; that measurement happens only when patching reaches that method.
        PerformanceTester.mark("sdk:setup:start");
        // Stays null until initializeBrowserStackConfig succeeds, so the catch block can tell
        // whether there is a config to record the error message on.
        BrowserStackConfig browserStackConfig = null;
        try {
            // String.valueOf turns an unset variable into the text "null", so only an explicit
            // "false" in any letter case skips the agent; in that case nothing below runs, not
            // even setBrowserstackEnabled.
            if (String.valueOf(System.getenv("BROWSERSTACK_PLUGIN_SDK_ENABLED")).equalsIgnoreCase("false")) {
                return;
            }

            UtilityMethods.setBrowserstackEnabled(true);

            String currentProcessClasspath = JavaProperties.getClassPath();

            // Runs first because it appends every classpath jar to the system class loader search,
            // and it also returns the Selenium version found in jar paths.
            String seleniumVersion = loadClassPathLibraries(currentProcessClasspath, instrumentation);

            // Each dependency is looked up twice: first with the slash-separated group path, then,
            // only if that yields "", with the dotted group followed by the artifact. The same
            // pattern is used for Playwright here and for the frameworks in setFrameworkVersions.
            String mvnAppiumVersion = getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("io", "appium", "java-client"), "io/appium/java-client");
            String appiumVersion = mvnAppiumVersion.isEmpty() ? getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("io.appium", "java-client"), "io.appium/java-client") : mvnAppiumVersion;

            String mvnPlaywrightVersion = getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("com", "microsoft", "playwright", "playwright"), "com/microsoft/playwright/playwright");
            String playwrightVersion = mvnPlaywrightVersion.isEmpty() ? getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("com.microsoft.playwright", "playwright"), "com.microsoft.playwright/playwright") : mvnPlaywrightVersion;


            // Only the parent process, where platformIndex is empty, logs the detected versions,
            // so child processes do not repeat them.
            if (getPropertyfromEnvOrSystem("platformIndex").isEmpty()) {
                LOGGER.info("Selenium version detected - {}", seleniumVersion);
                LOGGER.info("Appium version detected - {}", appiumVersion);

                if (!isNullOrEmpty(playwrightVersion)) {
                    LOGGER.info("Playwright version detected - {}", playwrightVersion);
                }

                // When no automation library is found, the whole classpath is logged at debug
                // level to help explain why.
                if (isNullOrEmpty(seleniumVersion) && isNullOrEmpty(appiumVersion) && isNullOrEmpty(playwrightVersion)) {
                    LOGGER.debug(new StringBuilder()
                            .append("No selenium, appium or playwright found. Classpath is ")
                            .append(currentProcessClasspath).toString());
                }
            }

            // The manifest form "junit/junit/" ends with a separator, so a path such as
            // "junit/junit-dep" does not match; the empty first and last parts pad the joined
            // file-system form in the same way.
            String junit4Version = getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("", "junit", "junit", ""), "junit/junit/");
            // JUnit 5 is matched by the bare artifact name anywhere in a jar path, with the same
            // text used for the manifest form.
            String junit5Version = getDependencyJarVersion(currentProcessClasspath, "junit-jupiter-api", "junit-jupiter-api");

            // Set before initializeBrowserStackConfig: its framework detection reads them.
            BrowserStackConfig.getInstance().setJunit4Version(junit4Version);
            BrowserStackConfig.getInstance().setJunit5Version(junit5Version);

            // Throws BrowserStackSDKException when the user name or access key is missing; the
            // catch below then prints the trace and exits with 1.
            browserStackConfig = initializeBrowserStackConfig(instrumentation);

            setUncaughtExceptionHandler(browserStackConfig);

            // Versions are stored on the config returned by initialization, so later checks such
            // as the W3C test read them from there.
            browserStackConfig.setSeleniumVersion(seleniumVersion);
            browserStackConfig.setAppiumVersion(appiumVersion);

            // add playwright version
            browserStackConfig.getFrameworkVersionMap().put("playwright", playwrightVersion);

            setFrameworkVersions(browserStackConfig, currentProcessClasspath);

            // Hub selection happens only when patching: TurboScale sessions fetch their own hub
            // pair, and all other sessions go through HubAllocatorUtils.
            if (browserStackConfig != null && browserStackConfig.shouldPatch()) {
                if (browserStackConfig.isTurboScaleSession()) {
                    HashMap<String, String> turboScaleHubs = AtsUtilityMethods.getTurboScaleHubUrls(browserStackConfig.getTurboScaleOptions());
                    // The run stops with exit code 1 if the lookup returned no hubs or if either
                    // the WebDriver hub or the Playwright hub came back blank.
                    if (turboScaleHubs.isEmpty() || turboScaleHubs.get("atsHubUrl").equals("") || turboScaleHubs.get("atsPlaywrightHubUrl").equals("")) {
                        LOGGER.error("Unable to find hub to run session on.");
                        exit(1);
                    }

                    String hubUrl = turboScaleHubs.get("atsHubUrl");
                    String playwrightHubUrl = turboScaleHubs.get("atsPlaywrightHubUrl");

                    // Both the HTTPS and the HTTP hub constants are overwritten with the same
                    // TurboScale URL, so any later code reading Constants uses that hub.
                    HTTPS_HUB_URL = hubUrl;
                    HTTP_HUB_URL = hubUrl;
                    Constants.PLAYWRIGHT_HUB_URL = playwrightHubUrl;

                    setHubUrl(HTTPS_HUB_URL);
                } else {
                    HubAllocatorUtils.allocateHub();
                }
            }

            // Runs after framework detection so the SDK capability can include the framework name.
            addBrowserstackCaps(browserStackConfig);

            // Selenium versions that compare below 3.4.0 turn W3C mode off.
            if (isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.4.0")) {
                browserStackConfig.setUseW3C(false);
            }

            // Read again here because later steps branch on whether this is the parent (empty) or
            // a child (an index such as "0").
            String platformIndex = getPropertyfromEnvOrSystem("platformIndex");
            if (platformIndex.isEmpty()) {
                // The funnel event goes out from the parent only, so a fan-out run reports a
                // single attempt.
                FunnelInstrumentation.setBrowserStackConfig(browserStackConfig);
                FunnelInstrumentation.sendSDKEvent("SDKTestAttempted", false);
            }

            if (browserStackConfig != null) {
                initializePercyBinary(browserStackConfig, platformIndex);
                // An accessibility session is created either for automated accessibility or for
                // the variant flagged as without Automate.
                if (browserStackConfig.isAccessibilitySession() || browserStackConfig.isAccessibilityWithoutAutomate()) {
                    AccessibilityUtilityMethods.createAccessibilitySession(browserStackConfig);
                }
                // Accessibility capabilities are removed unless this is an accessibility
                // automation session, so they are not sent with ordinary sessions.
                if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
                    browserStackConfig.getCapabilities().remove("accessibility");
                    browserStackConfig.getCapabilities().remove("accessibilityOptions");
                }
                if (browserStackConfig.getDebugCapture())
                    LOGGER.info("Project and debug logs are captured by default. To disable, set disableAutoCaptureLogs: true in config.");

                // The test listener is started only in the parent, matching FinalExecution, which
                // calls onComplete only from the parent's shutdown hook.
                if(platformIndex.isEmpty()){
                    Listener.getInstance().onStart(browserStackConfig);
                }
            }

            if (browserStackConfig != null && browserStackConfig.shouldPatch()) {
                // startParallelTests may end the JVM in a parent that fans out, so the transformer
                // below is installed only in processes that carry on running tests.
                initializeLocalBinary(browserStackConfig, platformIndex);
                setParallelThreadCountForGenericSDK(browserStackConfig);
                startParallelTests(browserStackConfig);
            }

            DriverServiceTransformer driverServiceTransformer = new DriverServiceTransformer();
            driverServiceTransformer.init(browserStackConfig);
            // The second argument sets whether the transformer may retransform; retransformClasses
            // then applies it to classes that were already loaded.
            instrumentation.addTransformer(driverServiceTransformer, BrowserStackConfig.getInstance().isAutoDetectFramework());
            retransformClasses(instrumentation);
        } catch (Throwable e) {
            LOGGER.error(format("Something went wrong - %s", getStackTraceAsString(e)));
            if (browserStackConfig != null) {
                // The message is later written as "globalException" in the child's per-platform
                // error file.
                browserStackConfig.setGlobalExceptionMessage(e.getMessage());
            }
            if (e instanceof BrowserStackSDKException) {
                e.printStackTrace();
                exit(1);
            }
        }
    }

    /**
     * sets the framework versions from the libraries present in the classpath jars
     */

    private static void setFrameworkVersions(BrowserStackConfig browserStackConfig, String currentProcessClasspath) throws IOException {
        // Each framework version is stored under a fixed key; a framework not found on the
        // classpath is stored as "".
        String mvnCucumberVersion = getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("io", "cucumber", "cucumber-core"), "io/cucumber/cucumber-core");
        String cucumberVersion = mvnCucumberVersion.isEmpty() ? getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("io.cucumber", "cucumber-core"), "io.cucumber/cucumber-core") : mvnCucumberVersion;
        browserStackConfig.getFrameworkVersionMap().put("cucumber", cucumberVersion);

        String mvnSurefireVersion = getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("org", "apache", "maven", "surefire", "surefire-api"), "org/apache/maven/surefire/surefire-api");
        String surefireVersion = mvnSurefireVersion.isEmpty() ? getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("org.apache.maven.surefire", "surefire-api"), "org.apache.maven.surefire/surefire-api") : mvnSurefireVersion;
        browserStackConfig.getFrameworkVersionMap().put("surefire-api", surefireVersion);

        String mvnSerenityVersion = getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("net", "serenity-bdd", "serenity-core"), "net/serenity-bdd/serenity-core");
        String serenityVersion = mvnSerenityVersion.isEmpty() ? getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("net.serenity-bdd", "serenity-core"), "net.serenity-bdd/serenity-core") : mvnSerenityVersion;
        browserStackConfig.getFrameworkVersionMap().put("serenity" ,serenityVersion);

        String mvnGaugeVersion = getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("com", "thoughtworks", "gauge", "gauge-java"), "com/thoughtworks/gauge/gauge-java");
        String gaugeVersion = mvnGaugeVersion.isEmpty() ? getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("com.thoughtworks.gauge", "gauge-java"), "com.thoughtworks.gauge/gauge-java") : mvnGaugeVersion;
        browserStackConfig.getFrameworkVersionMap().put("gauge" ,gaugeVersion);

        String mvnSerenityBrowserstackVersion = getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("net", "serenity-bdd", "serenity-browserstack"), "net/serenity-bdd/serenity-browserstack");
        String serenityBrowserstackVersion = mvnSerenityBrowserstackVersion.isEmpty() ? getDependencyJarVersion(currentProcessClasspath, getSystemIndependentPath("net.serenity-bdd", "serenity-browserstack"), "net.serenity-bdd/serenity-browserstack") : mvnSerenityBrowserstackVersion;
        browserStackConfig.getFrameworkVersionMap().put("serenity-browserstack" ,serenityBrowserstackVersion);
    }

    /**
     * update the junit5 and cucumber systemproperties for parallel execution
     */
    private static void setParallelThreadCountForGenericSDK(BrowserStackConfig browserStackConfig) {
        // Only child processes with a parallel count get these settings, so each platform process
        // runs that many tests at once. For example, a count of 3 sets JUnit Jupiter fixed
        // parallelism and max pool size to 3 and Cucumber parallelism to 3. JUnit runs methods of
        // one class on the same thread and different classes concurrently, and Cucumber runs each
        // feature on one thread. The settings must be in place before the test engine reads its
        // configuration.
        String platformIndex = getPropertyfromEnvOrSystem("platformIndex");
        Integer parallelsPerPlatform = browserStackConfig.getNumberOfParallels();
        synchronized (BrowserStackJavaAgent.class) {
            if (!platformIndex.isEmpty() && parallelsPerPlatform != null) {
                System.setProperty("junit.jupiter.execution.parallel.enabled", "true");
                System.setProperty("junit.jupiter.execution.parallel.config.strategy", "fixed");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.parallelism", parallelsPerPlatform.toString());
                System.setProperty("junit.jupiter.execution.parallel.mode.default", "same_thread");
                System.setProperty("junit.jupiter.execution.parallel.mode.classes.default", "concurrent");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.max-pool-size", parallelsPerPlatform.toString());

                System.setProperty("cucumber.execution.parallel.enabled", "true");
                System.setProperty("cucumber.execution.parallel.config.strategy", "fixed");
                System.setProperty("cucumber.execution.parallel.config.fixed.parallelism", parallelsPerPlatform.toString());
                System.setProperty("cucumber.execution.execution-mode.feature", "same_thread");
            }
        }
    }

    private static void startParallelTests(BrowserStackConfig browserStackConfig) throws Exception {
        ArrayList<Thread> threadList = new ArrayList<>();
        int finalExitCode = 0;
        // The current process's command line is what each CustomRunner relaunches, once per
        // platform.
        String[] commandArray = JavaProperties.getProcessCommandLine();
        // Unlike getPropertyfromEnvOrSystem, this yields null when the index is absent, which is
        // what the fan-out check below tests.
        String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");

        // Setup time is measured here, before any fan-out, so it does not include the child runs.
        PerformanceTester.mark("sdk:setup:end");
        PerformanceTester.measure("sdk:setup", "sdk:setup:start", "sdk:setup:end");

        // Fan-out happens only in the parent, only when platforms are configured, and only when
        // the framework name contains none of SUPPORTED_FRAMEWORKS; other cases return and the
        // tests run in this JVM.
        if (platformIndex == null && browserStackConfig.getPlatforms() != null && (stream(SUPPORTED_FRAMEWORKS).noneMatch(s -> browserStackConfig.getFramework().toLowerCase().contains(s)))) {
            String bstackLocalIdentifier = "";
            String bstackBuildIdentifier = "";
            String appUrl = "";
            //Create a temporary directory to store reports
            File tempDirectory = Files.createTempDir();
            String browserstackErrorReportsDirectory = tempDirectory.getAbsolutePath();
            // Child processes read this directory under the same property name and write one error
            // JSON file per platform index into it.
            System.setProperty("browserstackErrorReportsDirectory",browserstackErrorReportsDirectory);
            tempDirectory.deleteOnExit();
            //Reporter Data
            File tempBrowserStackDataFile = Files.createTempDir();
            String browserStackDataFile = tempBrowserStackDataFile.getAbsolutePath();
            // Child processes write their reporter data here as "<index>.json", again looked up by
            // this property name.
            System.setProperty("browserStackDataFile",browserStackDataFile);
            tempBrowserStackDataFile.deleteOnExit();

            // The Local identifier, build identifier and app value are handed to every child, so
            // all platforms share one tunnel, one build and the app already resolved by
            // processAppOptions. In a child, processAppOptions reads an "appUrl" property instead
            // of uploading again.
            if (browserStackConfig.getBrowserStackLocalOptions() != null) {
                bstackLocalIdentifier = (String) browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier");
            }
            if(browserStackConfig.getBuildIdentifier() != null){
                bstackBuildIdentifier = browserStackConfig.getBuildIdentifier();
            }
            if ((browserStackConfig.getAppOptions() != null) && (browserStackConfig.getAppOptions().get("app") != null)) {
                appUrl = (String) browserStackConfig.getAppOptions().get("app");
            }
            // Creates one thread per platform, each given its index as a string: three platforms
            // give "0", "1" and "2".
            for (int i = 0; i < browserStackConfig.getPlatforms().size(); i++) {
                Thread thread = new Thread(new CustomRunner(commandArray, String.valueOf(i), bstackLocalIdentifier, bstackBuildIdentifier, appUrl,browserstackErrorReportsDirectory, browserStackDataFile));
                thread.start();
                threadList.add(thread);
            }

            // Waits for every child run to finish; an interrupt becomes a RuntimeException that
            // reaches the catch in startBrowserStackAgent.
            threadList.forEach(thread -> {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });

            // The exit code stays 0 unless the config holds a recorded value.
            if (browserStackConfig.getExitCodeList() != null) {
                finalExitCode = browserStackConfig.getExitCodeList();
            }
            UtilityMethods.mergeReporterFiles(false);
            UtilityMethods.invokeMavenGoal();
            // Exiting here also runs the FinalExecution shutdown hook that
            // initializeBrowserStackConfig registered for the parent.
            exit(finalExitCode);
        }
    }

    /**
     * Uploads the local app file as a multipart form with basic authentication, plus an optional
     * custom_id part, and returns the parsed JSON reply. Any failure, including a reply that is
     * not a JSON object, ends the JVM with exit code 1, so callers get either a parsed object or
     * no return at all.
     */
    private static JSONObject uploadApp(HashMap<String, String> appOptions, BrowserStackConfig browserStackConfig, File file) throws IOException {
        JSONObject parsedData = new JSONObject();
        try {
            HashMap<String, Object> proxySettings = browserStackConfig.getProxySettings();
            // The custom_id text is built only for the log line.
            String customId = appOptions.containsKey("custom_id") ? new StringBuilder(", custom_id:").append(appOptions.get("custom_id")).toString() : "";
            LOGGER.info("uploading app {}{} to browserstack",appOptions.get("app"), customId);
            String appUploadUrl = Constants.address("https://api-cloud.browserstack.com/app-automate/upload");
            String credential = Credentials.basic(browserStackConfig.getUserName(), browserStackConfig.getAccessKey());
            MediaType mediaType = MediaType.parse("file/*");
            OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);
            MultipartBody.Builder builder = new MultipartBody.Builder();

            if (appOptions.containsKey("custom_id")) {
                builder.addFormDataPart("custom_id", appOptions.get("custom_id"));
            }

            RequestBody requestBody = builder
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(mediaType, file))
                    .build();

            Request request = new Request.Builder()
                    .url(appUploadUrl)
                    .post(requestBody)
                    .addHeader("Authorization", credential)
                    .addHeader("Content-Type", "multipart/form-data")
                    .build();

            Response response = client.newCall(request).execute();
            // The whole body is read as text and must parse as a JSON object; a parse error is
            // logged and exits.
            String resStr = response.body().string();
            try {
                JSONParser parser = new JSONParser();
                parsedData = (JSONObject) parser.parse(resStr);
            } catch (ParseException e) {
                LOGGER.error("Error during App upload");
                exit(1);
            }
        } catch (Throwable e) {
            LOGGER.error("app upload failed, Terminating the session {}", e.toString());
            exit(1);
        }
        return parsedData;
    }

    /**
     * Resolves the app capability. In a child with a usable "appUrl" property, that value replaces
     * the app options. In the parent, an "app" value with an extension in VALID_APP_EXTENSIONS is
     * treated as a local file: it is uploaded and replaced by the returned app_url. If that file
     * is missing, custom_id is used, or the run exits when there is none. Values with other
     * extensions are used as they are. The literal "null" counts as absent. A child with no appUrl
     * keeps its options unchanged.
     */
    private static BrowserStackConfig processAppOptions(BrowserStackConfig browserStackConfig, String platformIndex) {
        HashMap<String, String> appOptions = browserStackConfig.getAppOptions();
        String appUrl = getPropertyfromEnvOrSystem("appUrl");
        HashMap<String, String> appMap = new HashMap<>();
        if (platformIndex != null && appUrl != null && !appUrl.equalsIgnoreCase("null") && !appUrl.isEmpty()) {
            appMap.put("app", appUrl);
            browserStackConfig.setAppOptions(appMap);
        } else if (platformIndex == null && appOptions != null && appOptions.containsKey("app")) {
            String app = appOptions.get("app");
            if (Arrays.asList(VALID_APP_EXTENSIONS).contains(getExtension(appOptions.get("app")))) {
                File file = new File(app);
                // The file must exist and must not be a directory; otherwise the custom_id
                // fallback applies.
                if (!(file.exists() && !file.isDirectory())) {
                    if(appOptions.containsKey("custom_id")) {
                        LOGGER.info("Invalid file path {}, Using custom_id as app value", app);
                        app = appOptions.get("custom_id");
                    } else {
                        LOGGER.error("Invalid file path ...");
                        exit(1);
                    }
                } else {
                    try {
                        JSONObject data = uploadApp(appOptions, browserStackConfig, file);
                        // A reply without "app_url" throws here, which the catch turns into exit
                        // code 1.
                        app = data.get("app_url").toString();
                        LOGGER.info("app upload completed: {}", data);
                    } catch (IOException | RuntimeException e) {
                        LOGGER.error("app upload failed, Terminating the session {}", e.toString());
                        exit(1);
                    }
                }
            }

            // The app options are replaced by a map holding only "app", so keys such as custom_id
            // are dropped. The appIdentifier prefix below is read from the original map.
            appMap.put("app", app);
            browserStackConfig.setAppOptions(appMap);
            // With appIdentifier "x", the log shows "[x:<app>]"; without one, only the app value
            // appears.
            String appIdentifier = appOptions.containsKey("appIdentifier") ? new StringBuilder(String.valueOf(appOptions.get("appIdentifier"))).append(":").toString(): "";
            LOGGER.info("Using app: [{}{}]",appIdentifier, app);
        }
        return browserStackConfig;
    }

    /**
     * Requires both credentials and otherwise throws. The log level is applied first so the
     * following logs follow it, and a framework detection failure is only logged at debug level.
     * In the parent, FinalExecution and the exit-signal handler are always registered. A patching
     * child gets PlatformProcessExecution instead, while a non-patching child registers no hook.
     * App options are resolved only when patching.
     */
    private static BrowserStackConfig initializeBrowserStackConfig(Instrumentation instrumentation) throws Exception {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        if (browserStackConfig.getUserName() != null && browserStackConfig.getAccessKey() != null) {
            if (browserStackConfig.getLogLevel() != null) {
                BrowserstackLoggerFactory.setLoggingLevel(browserStackConfig.getLogLevel());
            }

            try {
                String frameworkDetected = FrameworkDetectionUtils.getAutoDetectedFramework(instrumentation);
                browserStackConfig.setDetectedFramework(frameworkDetected);
            } catch (Throwable ex) {
                LOGGER.debug("Failed to detect framework: {}", ex.toString());
            }
            LOGGER.debug("JavaAgent Version {}", javaAgentVersion);
            // A null index means the parent; any value, including an empty one, counts as a child
            // here.
            String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");
            if (browserStackConfig.shouldPatch()) {
                browserStackConfig = processAppOptions(browserStackConfig, platformIndex);
                if (browserStackConfig.getFramework() != null && platformIndex == null) {
                    LOGGER.info("Framework set to {}", browserStackConfig.getFramework());
                }

                if (platformIndex == null) {
                    Runtime.getRuntime().addShutdownHook(new FinalExecution());
                    ExitSignalHandler.register();
                } else {
                    Runtime.getRuntime().addShutdownHook(new PlatformProcessExecution());
                }
            } else {
                if (platformIndex == null) {
                    Runtime.getRuntime().addShutdownHook(new FinalExecution());
                    ExitSignalHandler.register();
                }
            }
            return browserStackConfig;
        } else {
            throw new BrowserStackSDKException("Empty userName or accessKey");
        }
    }

    /**
     * Splits the classpath on the platform separator and, for each entry ending in .jar in any
     * case, appends it to the system class loader search and checks it for Selenium. Each check
     * receives the version found so far and returns it unchanged when the jar does not match. That
     * is what lets the chain fall through from the remote-driver patterns to the selenium-java
     * ones. Directory entries are skipped.
     */
    private static String loadClassPathLibraries(String classPath, Instrumentation instrumentation) throws IOException {

        String[] classPathJars = classPath.split(File.pathSeparator);
        String versionNumber = "";
        for (String classPathString : classPathJars) {
            if (getFileExtension(classPathString).equalsIgnoreCase("jar")) {
                JarFile jarFile = new JarFile(classPathString);
                instrumentation.appendToSystemClassLoaderSearch(jarFile);
                String mvnSeleniumVersion = extractClassPathJarVersion(jarFile, getSystemIndependentPath("org", "seleniumhq", "selenium", "selenium-remote-driver"), "org/seleniumhq/selenium/selenium-remote-driver", classPathString, versionNumber);
                versionNumber = mvnSeleniumVersion.isEmpty() ? extractClassPathJarVersion(jarFile, getSystemIndependentPath("org.seleniumhq.selenium", "selenium-remote-driver"), "org.seleniumhq.selenium/selenium-remote-driver", classPathString, versionNumber) : mvnSeleniumVersion;
                versionNumber = mvnSeleniumVersion.isEmpty() ? extractClassPathJarVersion(jarFile, getSystemIndependentPath("org", "seleniumhq", "selenium", "selenium-java"), "org/seleniumhq/selenium/selenium-java", classPathString, versionNumber) : mvnSeleniumVersion;
                versionNumber = mvnSeleniumVersion.isEmpty() ? extractClassPathJarVersion(jarFile, getSystemIndependentPath("org.seleniumhq.selenium", "selenium-java"), "org.seleniumhq.selenium/selenium-java", classPathString, versionNumber) : mvnSeleniumVersion;
            }
        }
        return versionNumber;
    }

    /**
     * The parent's shutdown hook. It finishes the listener, stops accessibility, Percy and Local,
     * then flushes performance data, the funnel event and logs. Only when patching does it go on
     * to delete Cucumber JSON reports, print the Local nudge, fetch build details, generate CI
     * artifacts and quit drivers.
     */
    static class FinalExecution extends Thread {
        public void run() {
            LOGGER.debug("Starting final execution");
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

            Listener.getInstance().onComplete(browserStackConfig);
            if (isAccessibilityAutomationSession(browserStackConfig)) {
                try {
                    // Errors are ignored so a failed accessibility stop does not block the rest of
                    // shutdown.
                    AccessibilityUtilityMethods.stopAccessibilitySession();
                } catch (Throwable ignored) {
                }
            }
            if(PercyFactory.getInstance()!=null)
            {
                PercyFactory.getInstance().stop();
            }
            if (LocalFactory.getInstance() != null) {
                LocalFactory.getInstance().stop();
            }

            PerformanceTester.finish();

            FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false);
            sendLogs(browserStackConfig);

            // Without patching, the build-specific cleanup below is skipped, including quitting
            // drivers.
            if (!browserStackConfig.shouldPatch())
                return;

            if (getReportersMap() != null)
                deleteCucumberJSONReports(getReportersMap().get("json"));

            UtilityMethods.printNudgeLocalNotSetError();
            ArrayList<String> buildDetails;

            // TurboScale sessions read build details from their own service; all others use the
            // standard lookup.
            if (browserStackConfig.isTurboScaleSession()) {
                buildDetails = AtsUtilityMethods.getTurboScaleBuildDetails();
            } else {
                buildDetails = UtilityMethods.getBuildDetails();
            }

            String hashedId = null;
            String buildLink = "";
            // Only a list of exactly two entries, hashed id then build link, is used; anything
            // else leaves hashedId null and skips artifact generation.
            if (buildDetails != null && buildDetails.size() == 2) {
                hashedId = buildDetails.get(0);
                buildLink = buildDetails.get(1);
            }

            try {
                // CI artifacts are produced only when a CI build number is present and a build was
                // found.
                if (hashedId != null && getCiInfo().get("build_number") != null) {
                    JSONArray sessions = getSessionsList(hashedId);
                    if (sessions != null) {
                        generateCIArtifacts(sessions, buildLink);
                    }
                }
            } catch (Exception ex) {
                BrowserStackJavaAgent.LOGGER.debug(format("Exception during artifacts generation {}", ex));
            }
            UtilityMethods.quitAllActiveWebDrivers();
        }
    }

    /**
     * Shutdown hook for a patching child process. It flushes batched observability requests,
     * writes reporter data and a per-platform error summary as "<index>.json" into the directories
     * the parent named, commits performance data, then quits drivers. Every step is wrapped so a
     * failure never escapes the hook.
     */
    static class PlatformProcessExecution extends Thread {

        public void run(){
            try {
                BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

                // Serenity batches are flushed before the global batch.
                ObservabilityUtilityMethods.processBatchedRequests("Serenity");
                ObservabilityUtilityMethods.processBatchedRequests("Global");

                String platformIndex = getPropertyfromEnvOrSystem("platformIndex");
                String browserstackErrorReportsDirectory = getPropertyfromEnvOrSystem("browserstackErrorReportsDirectory");
                JSONObject testsErrorData = new JSONObject();
                // Exception details are keyed by the numeric platform index, so "2" looks up key
                // 2; a non-numeric index throws, and the outer catch then skips all reporting.
                if (browserStackConfig.getExceptionDetails().containsKey(Integer.valueOf(platformIndex))) {
                    testsErrorData.putAll(browserStackConfig.getExceptionDetails().get(Integer.valueOf(platformIndex)));
                }

                JSONObject errorData = new JSONObject();
                Platform platform = browserStackConfig.getPlatforms().get(Integer.valueOf(platformIndex));
                String browserStackDataFile = getPropertyfromEnvOrSystem("browserStackDataFile");
                try {
                    JSONObject reporterData = new JSONObject();
                    // Reporter data is written only when there is at least one reporter; for index
                    // "1" the file is "<browserStackDataFile>/1.json".
                    if(getReportersMap().size()>0) {
                        reporterData.putAll(getReportersMap());
                        try(PrintWriter out = new PrintWriter(new FileWriter(Paths.get(browserStackDataFile,platformIndex + ".json").toAbsolutePath().toString()))){
                            out.write(reporterData.toString());
                        } catch (Throwable ignore) {
                        }
                    }
                }catch (Throwable e){
                    LOGGER.error(format("Error is writing reporter data to temp file: %s",browserStackDataFile));
                }

                // Only platform fields that are set are copied into the error summary;
                // platformVersion comes from the platform's capabilities and is stored as a
                // string.
                if(platform.getOs() != null)
                    errorData.put("os", platform.getOs());
                if(platform.getDevice() != null)
                    errorData.put("deviceName", platform.getDevice());
                if(platform.getOsVersion() != null)
                    errorData.put("osVersion", platform.getOsVersion());
                if(platform.getCapabilities() != null && platform.getCapabilities().get("platformVersion")!= null)
                    errorData.put("platformVersion", String.valueOf(platform.getCapabilities().get("platformVersion")));
                if(platform.getBrowser() != null)
                    errorData.put("browser", platform.getBrowser());
                if(platform.getBrowserVersion() != null)
                    errorData.put("browserVersion", platform.getBrowserVersion());

                errorData.put("tests", testsErrorData);
                // Holds the message recorded by the catch in startBrowserStackAgent, or null when
                // setup succeeded.
                errorData.put("globalException", browserStackConfig.getGlobalExceptionMessage());
                errorData.put("productUsage", getProductUsage());

                // For index "1" the summary goes to "<browserstackErrorReportsDirectory>/1.json";
                // write errors are ignored.
                try(PrintWriter out = new PrintWriter(new FileWriter(Paths.get(browserstackErrorReportsDirectory,platformIndex + ".json").toAbsolutePath().toString()))){
                    out.write(errorData.toString());
                } catch (Throwable ignore) {
                }
                PerformanceTester.commit();
            }catch (Throwable ignore){}
            // Kept in its own try so drivers are quit even when reporting failed above.
            try {
                UtilityMethods.quitAllActiveWebDrivers();
            } catch (Throwable ignore) {
            }
        }
        /**
         * Wraps the UsageStats data under the "testObservability" key for the error summary.
         */
        public JSONObject getProductUsage() {
            LOGGER.trace("getProductUsage: Saving data for Product usage");
            JSONObject productUsage = new JSONObject();
            productUsage.put("testObservability", UsageStats.getInstance().getDataToSave());
            return productUsage;
        }
    }

    /**
     * Returns the version for one jar, or the carried versionNumber if the jar does not match. A
     * direct match is a path containing jarName, jarName with each backslash doubled, or the slash
     * form surefireJarName, and the version is taken from that path. For a Surefire booter jar,
     * the real classpath is in its manifest's space-separated Class-Path. Each .jar entry there
     * that contains surefireJarName sets the version, so the last match wins. Read errors are
     * logged and the carried value is returned.
     */
    public static String extractClassPathJarVersion(JarFile jarFile, String jarName, String surefireJarName, String classPathString, String versionNumber) {
        if (classPathString.contains(jarName) || classPathString.contains(jarName.replace("\\", "\\\\")) || classPathString.contains(surefireJarName)) {
            versionNumber = getVersionNumber(classPathString);
        } else if (classPathString.contains("surefirebooter")) {
            try {
                Manifest sureFireManifest = jarFile.getManifest();
                Attributes mainAttributes = sureFireManifest.getMainAttributes();
                String manifestClassPath = mainAttributes.getValue("Class-Path");

                // A booter jar whose manifest has no Class-Path keeps the carried value.
                if (manifestClassPath == null) {
                    return versionNumber;
                }

                String[] manifestClassPathJars = manifestClassPath.split(" ");

                for (String manifestClassPathString : manifestClassPathJars) {
                    if (getFileExtension(manifestClassPathString).equalsIgnoreCase("jar") && manifestClassPathString.contains(surefireJarName)) {
                        versionNumber = getVersionNumber(manifestClassPathString);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("Error encountered while retrieving Dependency {} Version { }", jarName, e);
            }

        }
        return versionNumber;
    }

    /**
     * Scans every .jar classpath entry, opening each one only for the length of its check, and
     * threads the version through extractClassPathJarVersion. The last matching jar wins, and ""
     * means none matched. An IOException while opening a jar propagates to the caller.
     */
    public static String getDependencyJarVersion(String classPath, String dependencyJar, String surefireDependencyJar) throws IOException {

        String[] classPathJars = classPath.split(File.pathSeparator);
        String version = "";

        for (String classPathString : classPathJars) {
            if (getFileExtension(classPathString).equalsIgnoreCase("jar")) {
                try (JarFile jarFile = new JarFile(classPathString)) {
                    version = extractClassPathJarVersion(jarFile, dependencyJar, surefireDependencyJar, classPathString, version);
                }
            }
        }
        return version;
    }

    /**
     * Adds the host name and an SDK tag without overwriting values already in the capabilities.
     * For example, framework "junit5" gives "junit5-javaagent/" followed by javaAgentVersion. Both
     * are skipped when there are no capabilities, and the host name is skipped when it is empty.
     */
    private static void addBrowserstackCaps(BrowserStackConfig browserStackConfig) {
        if (browserStackConfig.getCapabilities() != null) {
            String hostName = getHostName();
            if (!hostName.isEmpty()) {
                browserStackConfig.getCapabilities().putIfAbsent("browserstack.hostName", hostName);
            }
            if (browserStackConfig.getFramework() != null) {
                String browserstackSDKString = new StringBuilder().append(browserStackConfig.getFramework()).append("-javaagent/").append(javaAgentVersion).toString();
                browserStackConfig.getCapabilities().putIfAbsent("browserstackSDK", browserstackSDKString);
            }
        }
    }

    private static void initializePercyBinary(BrowserStackConfig browserStackConfig, String platformIndex) throws Exception {
    	// Percy starts only when its flag is true and only in the parent; a null or empty index
    	// both count as the parent here.
    	if(castNullToBoolean(browserStackConfig.getPercy()) && isNullOrEmpty(platformIndex))
    	{
        	LOGGER.info("Starting Percy......");
            // A null or empty options map is replaced with a fresh map before being handed to
            // PercyFactory.
            if (browserStackConfig.getPercyOptions() == null   || browserStackConfig.getPercyOptions().size() <= 0) {
            browserStackConfig.setPercyOptions(new HashMap<String, Object>());
            }
        	PercyFactory.createInstance(browserStackConfig.getPercyOptions());
        }
    }
    private static void initializeLocalBinary(BrowserStackConfig browserStackConfig, String platformIndex) throws Exception {
        // Local starts only in the parent; children reuse it through the localIdentifier passed to
        // each CustomRunner.
        if (castNullToBoolean(browserStackConfig.getBrowserstackLocal()) && (platformIndex == null || platformIndex.isEmpty())) {
            LOGGER.info("Starting BrowserStack Local......");
            if (browserStackConfig.getBrowserStackLocalOptions() == null || browserStackConfig.getBrowserStackLocalOptions().size() <= 0) {
                browserStackConfig.setBrowserStackLocalOptions(new HashMap<String, String>());
            }

            // The access key is always written under "key", replacing any value set in the
            // options.
            browserStackConfig.getBrowserStackLocalOptions().put("key", browserStackConfig.getAccessKey());
            LocalFactory.createInstance(browserStackConfig.getBrowserStackLocalOptions());
        }
    }

}
