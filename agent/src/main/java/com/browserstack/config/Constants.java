package com.browserstack.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Shared values of the agent. Class names in the transformer lists use the JVM internal form with
 * slashes, for example "org/openqa/selenium/remote/RemoteWebDriver".
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Base address of the local stand-in, for example "http://localhost:4567". Unset or empty keeps
     * the vendor addresses.
     */
    private static final String STANDIN_URL_ENV = "BROWSERSTACK_STANDIN_URL";

    /**
     * Hub addresses. Not final: the nearest-hub allocation and TurboScale replace them at run time.
     */
    public static String HTTPS_HUB_URL;
    public static String HTTP_HUB_URL;
    /**
     * WebSocket prefix; the URL-encoded capabilities JSON is appended after "caps=".
     */
    public static String PLAYWRIGHT_HUB_URL;

    static {
        HTTPS_HUB_URL = address("https://hub.browserstack.com/wd/hub");
        HTTP_HUB_URL = address("http://hub.browserstack.com/wd/hub");
        PLAYWRIGHT_HUB_URL = address("wss://cdp.browserstack.com/playwright?caps=");
    }

    /**
     * "true" makes the patched HttpCommandExecutor.execute rebuild its client once. Never null.
     */
    public static String OPTIMAL_HUB_FLAG = "false";

    public static final String JAVAAGENT_VERSION = "1.0.0";

    /**
     * Framework names containing one of these run their platforms in the same JVM.
     */
    public static final String[] SUPPORTED_FRAMEWORKS = {"testng"};

    public static final String[] VALID_APP_EXTENSIONS = {"apk", "aab", "ipa"};

    /**
     * Order matters: the first key present in the app map wins, and "path" must come before
     * "custom_id".
     */
    public static final String[] SUPPORTED_APP_VALUES = {"id", "path", "custom_id", "shareable_id"};

    public static final String[] ACCESSIBILITY_WITHOUT_AUTOMATE_ALLOWED_FRAMEWORK = {"gauge"};

    /**
     * setCliCaps name to the system property names (any letter case) that set it. "config" is not
     * a cap; it only lets getPropertiesFromCLI pick up the config file path.
     */
    public static final Map<String, List<String>> CLI_CAPS_TO_CONFIG;

    static {
        Map<String, List<String>> cliCaps = new LinkedHashMap<>();
        cliCaps.put("userName", Arrays.asList("browserstack.userName", "browserstack.user", "BROWSERSTACK_USERNAME"));
        cliCaps.put("accessKey", Arrays.asList("browserstack.accessKey", "browserstack.key", "BROWSERSTACK_ACCESS_KEY"));
        cliCaps.put("buildName", Arrays.asList("browserstack.buildName", "BROWSERSTACK_BUILD_NAME"));
        cliCaps.put("projectName", Arrays.asList("browserstack.projectName", "BROWSERSTACK_PROJECT_NAME"));
        cliCaps.put("buildIdentifier", Arrays.asList("browserstack.buildIdentifier", "BROWSERSTACK_BUILD_IDENTIFIER"));
        cliCaps.put("browserstackLocal", Arrays.asList("browserstack.local", "browserstack.browserstackLocal", "BROWSERSTACK_LOCAL"));
        cliCaps.put("localIdentifier", Arrays.asList("browserstack.localIdentifier", "BROWSERSTACK_LOCAL_IDENTIFIER"));
        cliCaps.put("rerunTests", Arrays.asList("browserstack.rerunTests", "BROWSERSTACK_RERUN_TESTS"));
        cliCaps.put("app", Arrays.asList("browserstack.app", "BROWSERSTACK_APP", "BROWSERSTACK_APP_ID"));
        cliCaps.put("logLevel", Arrays.asList("browserstack.logLevel", "BROWSERSTACK_LOG_LEVEL"));
        cliCaps.put("automation", Arrays.asList("browserstack.automation", "browserstack.browserstackAutomation", "BROWSERSTACK_AUTOMATION"));
        cliCaps.put("parallelsPerPlatform", Arrays.asList("browserstack.parallelsPerPlatform", "BROWSERSTACK_PARALLELS_PER_PLATFORM"));
        cliCaps.put("config", Arrays.asList("browserstack.config", "browserstackConfigFile"));
        CLI_CAPS_TO_CONFIG = Collections.unmodifiableMap(cliCaps);
    }

    /**
     * Canonical spellings used to fix the letter case of yml keys. No two entries of these four
     * arrays may differ only in case.
     */
    public static final String[] SDK_SPECIFIC_CAPS = {
            "userName", "accessKey", "framework", "platforms", "parallelsPerPlatform", "buildName",
            "projectName", "buildIdentifier", "browserstackLocal", "browserStackLocalOptions",
            "localOptions", "browserstackAutomation", "testObservability", "testObservabilityOptions",
            "accessibility", "accessibilityOptions", "percy", "percyOptions", "percyCaptureMode",
            "turboScale", "turboScaleOptions", "testContextOptions", "app", "source", "logLevel",
            "staticWebDriver", "autoDetectFramework", "disableAutoCaptureLogs", "httpProxy",
            "httpsProxy", "useW3C", "buildTags", "buildPriority", "rerunTests", "customVariables"
    };

    public static final String[] BROWSERSTACK_OPTIONS = {
            "os", "osVersion", "deviceName", "realMobile", "sessionName", "local", "localIdentifier",
            "debug", "consoleLogs", "networkLogs", "networkLogsOptions", "appiumLogs", "seleniumLogs",
            "video", "telemetryLogs", "geoLocation", "gpsLocation", "timezone", "resolution",
            "idleTimeout", "maskCommands", "maskBasicAuth", "seleniumVersion", "appiumVersion",
            "deviceOrientation", "networkProfile", "customNetwork", "wsLocalSupport",
            "disableCorsRestrictions", "acceptSsl", "uploadMedia", "enablePasscode",
            "enableCameraImageInjection", "enableBiometric", "interactiveDebugging"
    };

    public static final String[] BROWSER_OPTIONS = {
            "chromeOptions", "firefoxOptions", "edgeOptions", "safariOptions", "ieOptions",
            "goog:chromeOptions", "moz:firefoxOptions", "ms:edgeOptions", "se:ieOptions"
    };

    /**
     * Capabilities given the "appium:" prefix. None may be a W3C root capability, or browser
     * sessions would get prefixed keys.
     */
    public static final String[] APPIUM_ALLOWED_CAPS = {
            "automationName", "appPackage", "appActivity", "appWaitActivity", "appWaitPackage",
            "bundleId", "noReset", "fullReset", "newCommandTimeout", "autoGrantPermissions",
            "autoAcceptAlerts", "autoDismissAlerts", "language", "locale", "unicodeKeyboard",
            "resetKeyboard", "nativeWebScreenshot", "safariInitialUrl", "safariAllowPopups",
            "safariIgnoreFraudWarning", "safariOpenLinksInBackground", "keepKeyChains",
            "locationServicesEnabled", "locationServicesAuthorized", "skipUnlock", "disableAndroidWatchers",
            "ensureWebviewsHavePages", "chromedriverExecutable", "showChromedriverLog"
    };

    /**
     * turboScaleOptions keys copied into bstack:options (as strings).
     */
    public static final String[] ATS_SPECIFIC_CAPS = {"gridName", "buildPriority"};

    /**
     * "com.browserstack" must be this literal: setLoggingLevel compares it with ==.
     */
    public static final String[] SDK_INTERNAL_LOGGERS = {"com.browserstack"};

    /**
     * Dependency name to a class of it, loaded by name during detection.
     */
    public static final Map<String, String> DEPENDENCY_CLASS_MAP = mapOf(
            "selenium", "org.openqa.selenium.remote.RemoteWebDriver",
            "appium", "io.appium.java_client.AppiumDriver");

    /**
     * Gauge processor class to the simple name of its request in gauge.messages.Messages.
     */
    public static final Map<String, String> GAUGE_TEST_EVENTS_MAP = mapOf(
            "com/thoughtworks/gauge/processor/ScenarioExecutionStartingProcessor", "ScenarioExecutionStartingRequest",
            "com/thoughtworks/gauge/processor/ScenarioExecutionEndingProcessor", "ScenarioExecutionEndingRequest");

    /**
     * Driver service builders whose findDefaultExecutable returns a temporary file instead.
     */
    public static final String[] MODIFY_EXECUTABLE_CLASS = {
            "org/openqa/selenium/chrome/ChromeDriverService$Builder",
            "org/openqa/selenium/edge/EdgeDriverService$Builder",
            "org/openqa/selenium/firefox/GeckoDriverService$Builder",
            "org/openqa/selenium/firefox/XpiDriverService$Builder",
            "org/openqa/selenium/ie/InternetExplorerDriverService$Builder",
            "org/openqa/selenium/safari/SafariDriverService$Builder",
            "org/openqa/selenium/safari/SafariTechPreviewDriverService$Builder",
            "org/openqa/selenium/opera/OperaDriverService$Builder"
    };

    /**
     * Drivers whose public instance methods forward to the driver mapped to the current thread.
     */
    public static final String[] MODIFY_DRIVER_CLASSES = {
            "org/openqa/selenium/remote/RemoteWebDriver",
            "org/openqa/selenium/chromium/ChromiumDriver",
            "org/openqa/selenium/chrome/ChromeDriver",
            "org/openqa/selenium/edge/EdgeDriver",
            "org/openqa/selenium/firefox/FirefoxDriver",
            "org/openqa/selenium/safari/SafariDriver",
            "org/openqa/selenium/ie/InternetExplorerDriver"
    };

    /**
     * Every class the transformer patches by name, plus the two lists and the Gauge keys above.
     */
    public static final String[] TRANSFORM_CLASSES_ARRAY = union(new String[]{
            // Selenium, Appium, Playwright
            "org/openqa/selenium/remote/service/DriverService",
            "org/openqa/selenium/remote/HttpCommandExecutor",
            "org/openqa/selenium/remote/RemoteWebDriver",
            "org/openqa/selenium/remote/RemoteWebElement",
            "org/openqa/selenium/devtools/CdpEndpointFinder",
            "org/openqa/selenium/ie/InternetExplorerDriver",
            "org/openqa/selenium/safari/SafariDriver",
            "io/appium/java_client/remote/AppiumCommandExecutor",
            "io/appium/java_client/AppiumDriver",
            "com/microsoft/playwright/impl/BrowserTypeImpl",
            "com/microsoft/playwright/impl/BrowserContextImpl",
            // Allure
            "io/qameta/allure/model/TestResult",
            "io/qameta/allure/AllureLifecycle",
            // Cucumber
            "io/cucumber/core/runtime/ThreadLocalRunnerSupplier$LocalEventBus",
            "cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus",
            "cucumber/runtime/java/JavaHookDefinition",
            "cucumber/runtime/Runtime",
            "io/cucumber/plugin/event/TestSourceRead",
            "io/cucumber/core/options/PluginOption",
            "io/cucumber/core/options/RuntimeOptionsBuilder",
            // TestNG
            "org/testng/internal/annotations/DataProviderAnnotation",
            "org/testng/log4testng/Logger",
            // Serenity
            "net/thucydides/core/steps/session/TestSessionContext",
            "net/thucydides/core/steps/StepEventBus",
            "net/thucydides/core/steps/BaseStepListener",
            "net/serenitybdd/core/webdriver/enhancers/AtTheEndOfAWebDriverTest",
            // JUnit 5
            "org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration",
            "org/junit/platform/launcher/core/ExecutionListenerAdapter",
            "org/junit/platform/launcher/core/LauncherDiscoveryRequestBuilder",
            "org/junit/jupiter/engine/descriptor/ClassBasedTestDescriptor",
            "org/junit/jupiter/engine/descriptor/ClassTestDescriptor",
            "org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor",
            // Surefire
            "org/apache/maven/surefire/booter/BooterDeserializer",
            "org/apache/maven/surefire/api/report/SimpleReportEntry",
            "org/apache/maven/surefire/report/SimpleReportEntry",
            // JUnit 4
            "org/junit/internal/runners/statements/InvokeMethod",
            "org/junit/internal/runners/model/EachTestNotifier"
    }, MODIFY_EXECUTABLE_CLASS, MODIFY_DRIVER_CLASSES, GAUGE_TEST_EVENTS_MAP.keySet().toArray(new String[0]));

    public static final String[] MODIFY_LOG4TESTNG_METHODS = {"trace", "debug", "info", "warn", "error", "fatal"};

    /**
     * W3C capabilities that stay at the root instead of going into bstack:options.
     */
    public static final String[] SELENIUM_W3C_ALLOWED_CAPS = {
            "browserName", "browserVersion", "platformName", "acceptInsecureCerts", "pageLoadStrategy",
            "proxy", "setWindowRect", "timeouts", "strictFileInteractability", "unhandledPromptBehavior",
            "webSocketUrl"
    };

    /**
     * Browser error codes meaning the remote browser could not reach the host.
     */
    public static final String[] NUDGE_LOCAL_ERROR_LIST = {
            "ERR_NAME_NOT_RESOLVED", "ERR_CONNECTION_REFUSED", "ERR_CONNECTION_TIMED_OUT",
            "ERR_ADDRESS_UNREACHABLE", "ERR_TUNNEL_CONNECTION_FAILED", "NS_ERROR_UNKNOWN_HOST",
            "NS_ERROR_CONNECTION_REFUSED", "NS_ERROR_NET_TIMEOUT"
    };

    /**
     * Whole-host match: single-label names, localhost and private suffixes, loopback, private and
     * link-local IPv4, IPv6 loopback, unique-local and link-local literals.
     */
    public static final Predicate<String> PRIVATE_DOMAIN_OR_IP_REGEX = Pattern.compile(
            "^(?:[a-z0-9-]+"
                    + "|.+\\.(?:localhost|local|internal|lan|intranet|corp|home)"
                    + "|127(?:\\.\\d{1,3}){3}"
                    + "|10(?:\\.\\d{1,3}){3}"
                    + "|192\\.168(?:\\.\\d{1,3}){2}"
                    + "|172\\.(?:1[6-9]|2\\d|3[01])(?:\\.\\d{1,3}){2}"
                    + "|169\\.254(?:\\.\\d{1,3}){2}"
                    + "|0\\.0\\.0\\.0"
                    + "|\\[?(?:::1|f[cd][0-9a-f]{0,2}:[0-9a-f:.]*|fe80:[0-9a-z:.%]*)\\]?)$",
            Pattern.CASE_INSENSITIVE).asPredicate();

    public static final String[] CUCUMBER_JAVA_STEP_KEYWORDS = {"Given", "When", "Then", "And", "But", "*"};

    /**
     * Cucumber plugin names whose output file is renamed per platform. No entry may be a prefix of
     * another.
     */
    public static final String[] CUCUMBER_REPORTER_LIST = {"json", "pretty", "html", "rerun", "message"};

    /**
     * Selenium command names before which deferred Percy captures are taken.
     */
    public static final Set<String> DOM_CHANGING_METHODS_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "get", "goBack", "goForward", "refresh", "clickElement", "submitElement", "clearElement",
            "sendKeysToElement", "sendKeysToActiveElement", "executeScript", "executeAsyncScript",
            "actions", "switchToWindow", "switchToFrame", "newWindow", "close", "quit")));

    /**
     * event_properties keys set to "unknown" when not filled.
     */
    public static final String[] FUNNEL_EVENT_PARAMS = {
            "referrer", "buildName", "buildIdentifier", "language_framework", "detectedFramework",
            "userFramework", "detectedDependencies", "os", "hostname"
    };

    public static final Map<String, String> LOG_KIND_USAGE_MAP = mapOf(
            "TEST_LOG", "log",
            "TEST_SCREENSHOT", "screenshot",
            "TEST_STEP", "step",
            "HTTP", "http");

    public static final String[] PRODUCT_IF_NOT_BROWSERSTACK_INFRA = {"observability"};
    public static final String[] AUTOMATE_PRODUCTS = {"automate", "observability"};
    public static final String[] APP_AUTOMATE_PRODUCTS = {"app-automate", "observability"};

    public static final String[] SUPPORTED_OBS_FRAMEWORKS = {"testng", "cucumber-testng", "junit5", "serenity"};

    /**
     * Reporting HTTP client: connection pool size and request cap; idle keep-alive in seconds.
     */
    public static final int MAX_SOCKETS = 50;
    public static final int KEEP_ALIVE_DURATION = 30;

    /**
     * Event batch flush interval in milliseconds.
     */
    public static final int BATCH_INTERVAL = 2000;

    // Points every vendor address at the local stand-in when BROWSERSTACK_STANDIN_URL is set.
    public static String address(String vendorUrl) {
        String standIn = System.getenv(STANDIN_URL_ENV);
        if (standIn == null || standIn.isEmpty() || vendorUrl == null) {
            return vendorUrl;
        }
        while (standIn.endsWith("/")) {
            standIn = standIn.substring(0, standIn.length() - 1);
        }
        String scheme = vendorUrl.toLowerCase();
        if (scheme.startsWith("ws://") || scheme.startsWith("wss://")) {
            // http -> ws, https -> wss
            standIn = standIn.replaceFirst("(?i)^http", "ws");
        }
        int schemeEnd = vendorUrl.indexOf("://");
        int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
        int restStart = vendorUrl.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = vendorUrl.indexOf(c, hostStart);
            if (i >= 0 && i < restStart) {
                restStart = i;
            }
        }
        return standIn + vendorUrl.substring(restStart);
    }

    private static Map<String, String> mapOf(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    private static String[] union(String[]... arrays) {
        Set<String> all = new LinkedHashSet<>();
        for (String[] array : arrays) {
            all.addAll(Arrays.asList(array));
        }
        return all.toArray(new String[0]);
    }
}
