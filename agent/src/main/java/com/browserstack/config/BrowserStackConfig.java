/*
 * Builds one shared configuration object for the process by merging the YAML config file, then
 * environment variables, then command-line or Surefire properties, so each later source overrides
 * the earlier ones. getInstance creates the object once and, when
 * UtilityMethods.getBrowserstackEnabled() is true, runs initializeBrowserStackConfig. That method
 * loads and normalizes the YAML, routes each top-level key either to a typed field or into the
 * capabilities map, applies the overrides, resolves build-identifier placeholders and fills in a
 * local identifier. Proxy values go both into JVM system properties and into a static map that
 * every caller shares. The query methods answer observability, accessibility and turbo-scale
 * questions by combining the stored flags with the framework name, system properties and
 * environment variables.
 */
package com.browserstack.config;

import browserstack.shaded.commons.io.IOUtils;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.testOps.UsageStats;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.exec.util.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.yaml.snakeyaml.Yaml;

/**
   * This is a Singleton class which will get the contents from
   * the browserstack.yml file in the users system {@link #getInstance}
   * It will also all user information in the Capabilities if defined in
   * the yml file {@link #getCapabilities} and observability related info
   */
  public class BrowserStackConfig {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackConfig.class);
    /**
     * Assigned inside getInstance before initialization runs, so it is already non-null if loading
     * the YAML later throws, and later calls return that same object.
     */
    private static BrowserStackConfig browserStackConfigInstance = null;
    private String userName;
    private String accessKey;
    private String buildIdentifier;
    /**
     * Stays null until the YAML, the environment or the CLI sets it; readers pass it through
     * UtilityMethods.castNullToBoolean before testing it.
     */
    private Boolean browserstackLocal;
    private Boolean percy = false;
    /**
     * Can be replaced by the YAML logLevel key, by the raw value of
     * BROWSERSTACK_OBSERVABILITY_DEBUG, and last by a CLI logLevel property.
     */
    private String logLevel = "info";
    private boolean staticWebDriver = true;
    private boolean autoDetectFramework = true;
    private String seleniumVersion;
    private String appiumVersion;
    private PercyCaptureMode percyCaptureMode = PercyCaptureMode.MANUAL;
    /**
     * Filled by validateApp: key "app" holds the chosen value, with "appIdentifier" and
     * "custom_id" added when the YAML gives the app as a map.
     */
    private HashMap<String, String> appOptions;
    private HashMap<String, String> browserStackLocalOptions;
    private HashMap<String, Object> percyOptions;
    /**
     * Never null by default; the YAML testContextOptions branch changes this object in place
     * instead of replacing it.
     */
    private TestContextOptions testContextOptions = new TestContextOptions();
    private Boolean useW3C;
    /**
     * Holds every YAML key that no dedicated branch consumes, plus a few keys that are kept both
     * as fields and as capabilities. It is set before the environment and CLI overrides run, so
     * they can write buildName and projectName into it.
     */
    private HashMap<String, Object> capabilities;
    private ArrayList<Platform> platforms;
    /**
     * Initialization sets this to 1. YAML parallelsPerPlatform counts only when a platforms key is
     * present; BROWSERSTACK_PARALLELS_PER_PLATFORM and the CLI can override it.
     */
    private Integer numberOfParallels;
    /**
     * Starts as "testng" when a TestNG version is found on the classpath and as "java" otherwise;
     * a YAML framework key then replaces it. Most session checks below compare it ignoring case.
     */
    private String framework;
    private String detectedFramework;
    public Integer exitCodeList;
    public Boolean accessibility = false;
    public HashMap<String, Object> accessibilityOptions = new HashMap<>();
    public HashMap<String, Object> accessibilityTags = new HashMap<>();
    private HashMap<String, Object> turboScaleOptions = new HashMap<>();
    /**
     * Set through setDebugCapture, which inverts its argument, so YAML disableAutoCaptureLogs:
     * true makes this false.
     */
    private Boolean debugCapture = true;
    /**
     * On by default, but the default alone enables observability only for "testng" and supported
     * "cucumber-testng" sessions; "junit5" and "serenity" need testObservabilityExplicit.
     */
    private Boolean testObservability = true;
    /**
     * Holds the value given to the most recent setTestOpsSession call, from the YAML or from
     * BROWSERSTACK_TEST_OBSERVABILITY; it stays false while observability is merely on by default.
     */
    private Boolean testObservabilityExplicit=false;
    private Boolean browserstackAutomation = true;
    /**
     * Becomes true on any setAutomateSession call, whatever the value; initialization reads it to
     * decide whether a "gauge" framework falls back to automation off.
     */
    private Boolean isBrowserstackAutomationFlagPassed = false;
    private Boolean turboScale = false;
    /**
     * One-shot guards, so each observability warning is logged at most once per instance.
     */
    private Boolean hasLoggedObservabilityEnableLogsCucumber = false;
    private Boolean hasLoggedObservabilityEnableLogsFramework = false;
    /**
     * Collects values of YAML keys of the form CUSTOM_TAG_<digits>, in the order the YAML map
     * yields them; duplicates are kept.
     */
    private ArrayList<String> observabilityCustomTags = new ArrayList<>();
    private HashMap<String, Object> testObservabilityOptions = new HashMap<>();
    private String testngVersion;
    private String archetypeSource;
    private String junit4Version;
    private String junit5Version;
    private List<String> chromeOptionArgs = new ArrayList<>();
    private HashMap<String, String> frameworkVersionMap= new HashMap<>();

    private String rerunTests;
    /**
     * Raw build or buildName value from the YAML; the environment and CLI build-name overrides
     * write only to capabilities and leave this unchanged.
     */
    private String buildNameYml = null;
    /**
     * The last proxy description that setProxy accepted. It is static, so every instance and every
     * static caller reads the same map, and once it holds an https-type entry an http-type one
     * can't replace it.
     */
    private static HashMap<String, Object> proxySettings;
    private String globalExceptionMessage = "";
    /**
     * Static although it is read and written through instance methods, so every holder of a config
     * object sees the same map.
     */
    private static HashMap<Integer, HashMap<String, String>> exceptionDetails = new HashMap<>();
    private String sdkRunId;
    /**
     * These start empty and the static block below overwrites them; static initializers run in
     * textual order, so these assignments happen first and the block's results are not reset.
     */
    private static HashMap<String, String> w3CHashMap = new HashMap<>();
    private static HashMap<String, String> localOptionsHashMap = new HashMap<>();

    private static HashMap<String, String> percyOptionsHashMap = new HashMap<>();

    private static HashMap<String, String> jsonWireHashMap = new HashMap<>();

    public Integer getExitCodeList() {
      return exitCodeList;
    }

    public void setExitCodeList(Integer exitCodeList) {
      this.exitCodeList = exitCodeList;
    }

    public String getGlobalExceptionMessage() {
      return globalExceptionMessage;
    }

    public void setGlobalExceptionMessage(String globalExceptionMessage) {
      this.globalExceptionMessage = globalExceptionMessage;
    }

    public boolean getStaticWebDriver() {
      return staticWebDriver;
    }

    public void setStaticWebDriver(boolean staticWebDriver) {
      this.staticWebDriver = staticWebDriver;
    }

    public boolean isAutoDetectFramework() {
      return autoDetectFramework;
    }

    public void setAutoDetectFramework(boolean autoDetectFramework) {
      this.autoDetectFramework = autoDetectFramework;
    }

    static {
      // All three readers are opened before any parsing. A missing resource yields a null stream,
      // the InputStreamReader constructor then throws, and all three maps stay empty. A parse
      // error later on leaves only the maps not yet assigned empty. Failures are printed, not
      // thrown, so the class still loads.
      try {
        InputStream inputStream = ClassLoader.getSystemResourceAsStream("w3CCaps.json");
        InputStreamReader w3CStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        inputStream = ClassLoader.getSystemResourceAsStream("localOptions.json");
        InputStreamReader localOptionsStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        inputStream = ClassLoader.getSystemResourceAsStream("jsonWireCaps.json");
        InputStreamReader jsonWireStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        JSONParser jsonParser = new JSONParser();
        JSONObject data = (JSONObject)jsonParser.parse(w3CStreamReader);
        w3CHashMap = new ObjectMapper().convertValue(data, HashMap.class);
        data = (JSONObject)jsonParser.parse(localOptionsStreamReader);
        localOptionsHashMap = new ObjectMapper().convertValue(data, HashMap.class);
        data = (JSONObject)jsonParser.parse(jsonWireStreamReader);
        jsonWireHashMap = new ObjectMapper().convertValue(data, HashMap.class);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    /**
     * Private so that getInstance is the only way to obtain the configuration.
     */
    private BrowserStackConfig() {
    }

    /**
     * Lazily creates the single instance. Each later call returns the stored object without
     * initializing it again, whatever the enabled state is by then.
     */
    public static BrowserStackConfig getInstance() {
      if (browserStackConfigInstance == null) {
        browserStackConfigInstance = new BrowserStackConfig();

        // When disabled, the instance keeps only its field defaults: no YAML, environment or CLI
        // values are read, and framework, capabilities and platforms stay null.
        if(!UtilityMethods.getBrowserstackEnabled()) {
          return browserStackConfigInstance;
        }
        initializeBrowserStackConfig(browserStackConfigInstance);
      }
      return browserStackConfigInstance;
    }

    /**
     * Generated on first request and then reused, so every caller in the process gets the same run
     * id from this instance.
     */
    public String getSDKRunId() {
      if (sdkRunId == null) {
        sdkRunId = UUID.randomUUID().toString();
      }
      return sdkRunId;
    }

    public void setTestNGVersion(String testngVersion) {
      this.testngVersion = testngVersion;
    }

    public String getTestNGVersion() {
      return this.testngVersion;
    }

    /**
     * Returns the same automation flag as isAutomateSession: true by default, or false when the
     * YAML, the environment, the CLI or setAutomateSession turned it off.
     */
    public Boolean shouldPatch() {
      return browserstackAutomation;
    }

    /**
     * True only when the framework is in the allowed list, automation is off and an accessibility
     * session is active; any exception is logged and reported as false.
     */
    public boolean isAccessibilityWithoutAutomate() {
      try {
        // List.contains uses equals, so the framework name must match an entry exactly, including
        // case.
        if (!Arrays.asList(Constants.ACCESSIBILITY_WITHOUT_AUTOMATE_ALLOWED_FRAMEWORK).contains(getFramework())) {
          return false;
        }
        if (!this.browserstackAutomation && this.isAccessibilitySession()) {
          return true;
        }
      } catch (Exception e) {
        LOGGER.error(String.format("Unable to determine is accessibility is true - %s", e.toString()));
        return false;
      }
      return false;
    }
    public void setAccessibility(Boolean accessibility) {
      this.accessibility = accessibility;
    }

    /**
     * Sets the flag and its explicit copy together; only the explicit copy unlocks the "junit5"
     * and "serenity" checks below.
     */
    public void setTestOpsSession(Boolean testObservability) {
      this.testObservability = testObservability;
      this.testObservabilityExplicit = testObservability;
      // Notifies UsageStats on every call, from the YAML, the environment or code.
      UsageStats.getInstance().manuallySet();
    }

    public void setTurboScaleSession(Boolean turboScale) {
      this.turboScale = turboScale;
    }

    /**
     * Needs an explicit true. With testObservability: true in the YAML and framework junit5 this
     * returns true; with no testObservability key the default true does not count and it returns
     * false.
     */
    public boolean isTestOpsJunit5Session(){
      if(this.testObservabilityExplicit && framework !=null && framework.equalsIgnoreCase("junit5")){
        return true;
      }else{
        return false;
      }
    }

    /**
     * True for an explicit junit5 or serenity session, or when the general flag is on and the
     * framework is "testng" or a supported "cucumber-testng". For example, with framework "java"
     * and the default flag, every clause fails and the result is false.
     */
    public Boolean isTestOpsSession() {
      Boolean isTestOpsSession = isTestOpsJunit5Session() ||
        isTestOpsSerenitySession() || (
          this.testObservability && framework != null && (framework.equalsIgnoreCase("testng") || this.isOBSSupportedTestNGCucumberSession())
      );
      // The warning skips testng, cucumber-testng and serenity, since those have their own reasons
      // for being off, and appears only on the first call because the guard is set right after.
      if(!hasLoggedObservabilityEnableLogsFramework && !isTestOpsSession && (framework == null || (!framework.equalsIgnoreCase("testng") && !framework.equalsIgnoreCase("cucumber-testng") && !framework.equalsIgnoreCase("serenity")))) {
        LOGGER.warn("Test Observability could not be enabled because framework detected is {}. We currently support frameworks testng, cucumber-testng & {}", framework, "serenity");
      }
      // Set whether or not the warning fired, so any later call never logs it.
      hasLoggedObservabilityEnableLogsFramework = true;
      return isTestOpsSession;
    }

    public Boolean isTestOpsSerenitySession(){
      if(this.testObservabilityExplicit && framework !=null && framework.equalsIgnoreCase("serenity")){
        return true;
      }else{
        return false;
      }
    }

    /**
     * True when the field is set or when the system property
     * BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM is exactly "true"; the property check is
     * case-sensitive.
     */
    public boolean isAccessibilitySession() {
      if (!this.accessibility && !System.getProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM", "false").equals("true")) {
        return false;
      }
      return true;
    }

    /**
     * True when the field is set or the BROWSERSTACK_TURBOSCALE environment variable equals "true"
     * ignoring case, so the environment can enable this even when the field is false.
     */
    public Boolean isTurboScaleSession() {
      if (!this.turboScale && (System.getenv("BROWSERSTACK_TURBOSCALE") == null || !System.getenv("BROWSERSTACK_TURBOSCALE").equalsIgnoreCase("true"))) {
        return false;
      }
      return true;
    }

    public void setAccessibilityConfiguration(HashMap<String, Object> accessibilityOptions){
      this.accessibilityOptions = accessibilityOptions;
    }

    public void setAccessibilityTags(HashMap<String, Object> accessibilityTags) {
      this.accessibilityTags = accessibilityTags;
    }

    public void setTurboScaleOptions(HashMap<String, Object> turboScaleOptions) {
      this.turboScaleOptions = turboScaleOptions;
    }

    /**
     * Merges into the current map in place: keys present in both take the new value and others are
     * kept. The setter call re-stores the same reference, so a map passed earlier to
     * setTurboScaleOptions is itself changed.
     */
    public void updateTurboScaleOptions(HashMap<String, Object> newTurboScaleOptions) {
      HashMap<String, Object> currentTurboScaleOpts = this.turboScaleOptions;
      currentTurboScaleOpts.putAll(newTurboScaleOptions);
      this.setTurboScaleOptions(currentTurboScaleOpts);
    }

    public HashMap<String, Object> getAccessibilityTags() {
      return this.accessibilityTags;
    }

    public HashMap<String, Object> getAccessibilityConfiguration() {
      return this.accessibilityOptions;
    }

    public HashMap<String, Object> getTurboScaleOptions() {
      return turboScaleOptions;
    }

    /**
     * Supported means framework "cucumber-testng" and either no classpath or a cucumber-core jar
     * version not smaller than "7.2.3". A version of "7.1.0", for example, gives false and a
     * one-time warning.
     */
    public Boolean isOBSSupportedTestNGCucumberSession(){
      try {
      String classPath = JavaProperties.getClassPath();
      Boolean isOBSSupportedTestNGCucumberSession = framework != null && framework.equalsIgnoreCase("cucumber-testng") && (classPath == null || !UtilityMethods.isComparableVersionSmall(UtilityMethods.getJarVersion(classPath, "cucumber-core"), "7.2.3"));
      if(!isOBSSupportedTestNGCucumberSession) {
        // The version is computed again here only to decide whether to log; an unsupported result
        // caused by another framework name logs nothing unless the jar version is also low.
        String cucumberCoreDetectedVersion = UtilityMethods.getJarVersion(classPath, "cucumber-core");
        Boolean versionFilterResult = UtilityMethods.isComparableVersionSmall(cucumberCoreDetectedVersion, "7.2.3");
        if(!hasLoggedObservabilityEnableLogsCucumber && versionFilterResult) {
          hasLoggedObservabilityEnableLogsCucumber = true;
          LOGGER.warn("Test Observability could not be enabled. Your cucumber-core dependency version is {} which is lower than the minimum version we currently support (7.3.0).", cucumberCoreDetectedVersion);
        }
      }
      return isOBSSupportedTestNGCucumberSession;
      }catch (Throwable th){
        LogReportingAPI.observabilityDebug("\n["+ Instant.now().toString() +"][ OBSERVABILITY ] EXCEPTION IN ENABLING TEST OBSERVABILITY FOR CUCUMBER-TESTNG : " + ObservabilityUtilityMethods.getStackTraceAsString(th)+"\n", false, true);
        return false;
      }
    }

    /**
     * Marks the flag as passed even when the value is false, which stops the "gauge" default in
     * initialization from overriding it.
     */
    public void setAutomateSession(Boolean browserstackAutomation) {
      this.isBrowserstackAutomationFlagPassed = true;
      this.browserstackAutomation = browserstackAutomation;
    }

    public Boolean isAutomateSession() {
      return this.browserstackAutomation;
    }


    /**
     * Uses the raw observability flag, not isTestOpsSession, so the framework is not checked here.
     */
    public Boolean isTestOpsAutomateSession() {
      if(this.testObservability && this.browserstackAutomation) {
        return true;
      } else {
        return false;
      }
    }


    public ArrayList<String> getObservabilityCustomTags() {
      return this.observabilityCustomTags;
    }

    public void setObservabilityCustomTag(String tag) {
      this.observabilityCustomTags.add(tag);
    }

    public void setTestObservabilityOptions(HashMap<String, Object> options) {
      this.testObservabilityOptions = options;
    }

    public HashMap<String, Object> getTestObservabilityOptions() {
      return this.testObservabilityOptions;
    }

    public void setBuildNameYml(String buildName) {
      this.buildNameYml = buildName;
    }

    public String getBuildNameYml() {
      return this.buildNameYml;
    }

    public String getArchetypeSource() {
      return archetypeSource;
    }

    public void setArchetypeSource(String userArchetypeSource) {
      this.archetypeSource = userArchetypeSource;
    }

    public String getUserName() {
      return userName;
    }

    /**
     * Applies one CLI value under its canonical key, after the YAML and environment values, so it
     * wins over both. Unknown keys are ignored.
     */
    public void setCliCaps(String cap, String val) {
      if (cap.equals("userName")) {
        this.userName = val;
      } else if (cap.equals("accessKey")) {
        this.accessKey = val;
      } else if ( getCapabilities() != null && cap.equals("buildName")) {
        this.getCapabilities().put("buildName", val);
      } else if ( getCapabilities() != null && cap.equals("projectName")) {
        this.getCapabilities().put("projectName", val);
      } else if (cap.equals("buildIdentifier")) {
        this.buildIdentifier =val;
      } else if (cap.equals("parallelsPerPlatform")) {
        // A non-numeric value throws NumberFormatException; setPropertiesFromCLI catches it and
        // stops applying the remaining CLI values.
        this.numberOfParallels = Integer.valueOf(val);
      } else if (cap.equals("browserstackLocal")) {
        this.browserstackLocal = Boolean.valueOf(val);
      } else if (cap.equals("localIdentifier")) {
        // Installs a new map holding only localIdentifier, so local options read from the YAML are
        // replaced rather than merged.
        HashMap<String, String> browserStackLocalOptionsMap = new HashMap<String, String>();
        browserStackLocalOptionsMap.put("localIdentifier", val);
        setBrowserStackLocalOptions(browserStackLocalOptionsMap);
      } else if (cap.equals("rerunTests")) {
        this.rerunTests = val;
      } else if (cap.equals("app")) {
        // CLI values are always strings, so validateApp takes its string branch and stores the
        // value under "app" with no appIdentifier.
        this.appOptions = validateApp(val);
      } else if (cap.equals("logLevel")) {
        this.logLevel = val;
      } else if (cap.equals("automation")) {
        this.browserstackAutomation = Boolean.valueOf(val);
      }
    }

    public void setUserName(String userName) {
      this.userName = userName;
    }

    public String getAccessKey() {
      return accessKey;
    }

    public void setAccessKey(String accessKey) {
      this.accessKey = accessKey;
    }

    public String getBuildIdentifier() {
      return buildIdentifier;
    }

    public void setBuildIdentifier(String buildIdentifier) {
      this.buildIdentifier = buildIdentifier;
    }

    /**
     * Reads this object's identifier and writes the result to the given config; the static callers
     * pass the same object for both. Every literal occurrence of the placeholder is replaced, so
     * "#${BUILD_NUMBER}" with "CI 42" becomes "#CI 42". The identifier must be non-null.
     */
    public void insertBuildIdentifier(BrowserStackConfig browserStackConfig, String buildNumber, String placeholder) {
      String processedBuildIdentifier = this.buildIdentifier.replace(placeholder, buildNumber);
      browserStackConfig.setBuildIdentifier(processedBuildIdentifier);
    }

    public Boolean getBrowserstackLocal() {
      return browserstackLocal;
    }

    public void setBrowserstackLocal(Boolean browserstackLocal) {
      this.browserstackLocal = browserstackLocal;
    }

    public HashMap<String, Object> getPercyOptions() {
      return percyOptions;
    }

    public void setPercyOptions(HashMap<String, Object> percyOptions) {
      this.percyOptions = percyOptions;
    }

    public Boolean getPercy() {
      return percy;
    }

    public void setPercy(Boolean percy) {
      this.percy = percy;
    }

    public PercyCaptureMode getPercyCaptureMode() { return percyCaptureMode; }

    public void setPercyCaptureMode(PercyCaptureMode mode) { percyCaptureMode = mode; }

    public HashMap<String, String> getBrowserStackLocalOptions() {
      return browserStackLocalOptions;
    }

    public void setBrowserStackLocalOptions(HashMap<String, String> browserStackLocalOptions) {
      this.browserStackLocalOptions = browserStackLocalOptions;

    }

    public Boolean getDebugCapture() {
      return debugCapture;
    }

    /**
     * The argument means "disable", so true stores false; a null argument would throw when
     * unboxed.
     */
    public void setDebugCapture(Boolean disableCapture) {
      this.debugCapture = !disableCapture;
    }

    public TestContextOptions getTestContextOptions() {
      return testContextOptions;
    }

    /**
     * Reflects the YAML testContextOptions skipSessionStatus value; false when it was never set.
     */
    public boolean shouldSkipSessionStatus(){
      if(testContextOptions !=null && testContextOptions.isSkipSessionStatus())
        return true;
      else
        return false;
    }

    public void setAppOptions(HashMap<String, String> appOptions) {
      this.appOptions = appOptions;
    }

    public HashMap<String, String> getAppOptions() {
      return appOptions;
    }

    public Boolean getUseW3C() {
      return useW3C;
    }

    public void setUseW3C(Boolean useW3C) {
      this.useW3C = useW3C;
    }

    public String getRerunTests() {
      return rerunTests;
    }

    public HashMap<String, Object> getCapabilities() {
      return capabilities;
    }

    public void setCapabilities(HashMap<String, Object> capabilities) {
      this.capabilities = capabilities;
    }

    public ArrayList<Platform> getPlatforms() {
      return platforms;
    }

    public void setPlatforms(ArrayList<Platform> platforms) {
      this.platforms = platforms;
    }

    public String getLogLevel() {
      return logLevel;
    }

    public void setLogLevel(String logLevel) {
      this.logLevel = logLevel;
    }

    public String getSeleniumVersion() {
      return seleniumVersion;
    }

    public void setSeleniumVersion(String seleniumVersion) {
      this.seleniumVersion = seleniumVersion;
    }

    public String getAppiumVersion() {
      return appiumVersion;
    }

    public void setAppiumVersion(String appiumVersion) {
      this.appiumVersion = appiumVersion;
    }

    public String getJunit4Version() {
      return junit4Version;
    }

    public void setJunit4Version(String junit4Version) {
      this.junit4Version = junit4Version;
    }

    public String getJunit5Version() {
      return junit5Version;
    }

    public void setJunit5Version(String junit5Version) {
      this.junit5Version = junit5Version;
    }

    public HashMap<String, String> getFrameworkVersionMap() {
      return frameworkVersionMap;
    }

    public static HashMap<String, String> getW3CHashMap() {
      return w3CHashMap;
    }

    public static HashMap<String, String> getJsonWireHashMap() {
      return jsonWireHashMap;
    }
    /**
     * Replaces the shared map for every caller, including the one loaded from the resource at
     * class load.
     */
    public static void setW3CHashMap(HashMap<String, String> w3CHashMap) {
      BrowserStackConfig.w3CHashMap = w3CHashMap;
    }

    public Integer getNumberOfParallels() {
      return numberOfParallels;
    }

    public void setNumberOfParallels(Integer numberOfParallels) {
      this.numberOfParallels = numberOfParallels;
    }

    public String getFramework() {
      return framework;
    }

    public void setFramework(String framework) {
      this.framework = framework;
    }

    public String getDetectedFramework() {
      return detectedFramework;
    }

    public void setDetectedFramework(String detectedFramework) {
      this.detectedFramework = detectedFramework;
    }

    public void setChromeOptionsArgs(List<String> args) {
      chromeOptionArgs = args;
    }

    public List<String> getChromeOptionsArgs() {
      return chromeOptionArgs;
    }

    public HashMap<Integer, HashMap<String, String>> getExceptionDetails() {
      return exceptionDetails;
    }

    public void setExceptionDetails(HashMap<Integer, HashMap<String, String>> exceptionDetails) {
      BrowserStackConfig.exceptionDetails = exceptionDetails;
    }

    /**
     * Substring match, so "testng" and "cucumber-testng" both enable the listeners; the match is
     * case-sensitive and a null framework gives false.
     */
    public Boolean enableTestNGListeners() {
      if (getFramework() != null && getFramework().contains("testng")) {
        return true;
      }
      return false;
    }
    /**
     * Reads the file, expands ${name} placeholders, parses the YAML and copies the top-level
     * entries into map. Any failure is logged as a malformed file and map is returned as it stood,
     * so initialization continues with no YAML values.
     */
    private static Map<String, Object> convertYamlFileToMap(File yamlFile,  Map<String, Object> map) {
      try{
        String yamlContent;
        try (InputStream inputStream = Files.newInputStream(yamlFile.toPath())) {
          yamlContent = IOUtils.toString(inputStream);
        }
        // Lenient substitution leaves unknown placeholders in place, so names missing from the
        // environment can still be filled from system properties on the next line; the environment
        // wins when both define a name. This also expands ${BUILD_NUMBER} or ${DATE_TIME} in
        // buildIdentifier early if a variable of that name exists.
        yamlContent = StringUtils.stringSubstitution(yamlContent, System.getenv(), true).toString();
        yamlContent = StringUtils.stringSubstitution(yamlContent, System.getProperties(), true).toString();

        Yaml yaml = new Yaml();

        // The document must be a top-level mapping. An empty file loads as null, putAll then
        // throws, and the catch reports it as malformed.
        Map<String, Object> config = yaml.load(yamlContent);
        map.putAll(config);
      }catch (Throwable e){
        LOGGER.error(String.format("Malformed browserstack.yml file - %s.", e));
      }
      return map;
    }

    /**
     * Normalizes an app value into a map with "app" and, for object input, "appIdentifier". A
     * string is stored as is; a map must hold exactly one supported key, or path together with
     * custom_id; anything else ends the process.
     */
    private static HashMap validateApp(Object appOptions) {
      HashMap<String, String> appMap = new HashMap<String, String>();
      if (appOptions instanceof String) {
        appMap.put("app", appOptions.toString());
      }
      else if (appOptions instanceof LinkedHashMap) {
        HashMap<String, String> appOptionsMap = new ObjectMapper().convertValue(appOptions, HashMap.class);
        // Allowed: {path: p} or {path: p, custom_id: c}. Rejected: any three keys, or two keys
        // such as {id: i, path: p}, since two keys pass only when they are exactly path and
        // custom_id.
        if( appOptionsMap.size() > 2 || (appOptionsMap.size() == 2 && (!appOptionsMap.containsKey("path") || !appOptionsMap.containsKey("custom_id")))){
          String[] appOptionsKeys = appOptionsMap.keySet().toArray(new String[0]);
          String appOptionsKeysString = Arrays.toString(appOptionsKeys);
          LOGGER.error("keys {} can't co-exist as app values, use any one property from\n{id<string>, path<string>, custom_id<string>, shareable_id<string>}, only \"path\" and \"custom_id\" can co-exist.", appOptionsKeysString);
          // Ends the whole JVM instead of throwing, so callers never see invalid app input.
          System.exit(0);
        }
        // The first key found, in the order of SUPPORTED_APP_VALUES, decides both the value and
        // appIdentifier; the loop stops there.
        for (String appValue : Constants.SUPPORTED_APP_VALUES) {
          if (appOptionsMap.containsKey(appValue)) {
            appMap.put("app", appOptionsMap.get(appValue));
            appMap.put("appIdentifier", appValue);
            break;
          }
        }
        if (appMap.containsKey("app") == false) {
          LOGGER.error("[Invalid app property] supported properties are {id<string>, path<string>, custom_id<string>, shareable_id<string>}.\nFor more details please visit https://www.browserstack.com/docs/app-automate/appium/set-up-tests/specify-app ')");
          System.exit(0);
        }
        // Keeps custom_id separately, so with path plus custom_id both reach appOptions even
        // though only one of them sits under "app".
        String customId = appOptionsMap.get("custom_id");
        if(customId != null ) {
          appMap.put("custom_id", customId);
        }
      } else {
        LOGGER.error("[Invalid format] app should be string or an object");
        System.exit(0);
      }

      return appMap;
    }

    /**
     * Order matters: defaults and framework detection first, then the YAML keys, then environment
     * variables, then CLI values, then the derived build identifier, local identifier and
     * accessibility check. Each later step may overwrite what an earlier step set.
     */
    private static void initializeBrowserStackConfig(BrowserStackConfig browserStackConfig) {
      HashMap<String, String> cliConfig = getPropertiesFromCLI();
      // Only the keys are logged, values may hold credentials
      LOGGER.debug("Cli Config passed - {}", cliConfig.keySet());
      File file = UtilityMethods.getBrowserStackYmlFile(cliConfig);
      // A missing file is logged and also thrown, so getInstance fails while the half-built
      // instance stays stored.
      if (!file.exists()) {
        LOGGER.error("[Invalid Path] Config file does not exist at any parent directory of {}. Please include a browserstack.yml/browserstack.yaml file containing configuration for tests.", JavaProperties.getUserDir());
        throw new RuntimeException(String.format("[Invalid Path] Config file does not exist at any parent directory of %s. Please include a browserstack.yml/browserstack.yaml file containing configuration for tests.", JavaProperties.getUserDir()));
      }
      // YAML problems do not stop this method; a malformed file simply leaves the map empty.
      Map<String, Object> browserstackYamlMap = convertYamlFileToMap(file, new HashMap<>());

      HashMap<String, Object> browserStackConfigCapabilities = new HashMap<>();

      // Defaults are set before the YAML loop so that the YAML, the environment and the CLI can
      // all override them.
      browserStackConfig.setUseW3C(true);
      browserStackConfig.setNumberOfParallels(1);
      // A non-empty TestNG version means "testng"; otherwise the framework is "java" until a YAML
      // framework key says different.
      String testNGVersion = FrameworkDetectionUtils.getTestngVersion();
      if(testNGVersion != null && !testNGVersion.isEmpty()) {
        browserStackConfig.setFramework("testng");
        browserStackConfig.setTestNGVersion(testNGVersion);
        LOGGER.info("Detected Framework {}", browserStackConfig.getFramework());
      } else {
        browserStackConfig.setFramework("java");
      }


      // An AtomicBoolean because the lambda below can't reassign a local variable; it makes the
      // httpsProxy and httpProxy keys apply proxy settings only once between them.
      AtomicBoolean isYamlProxySet = new AtomicBoolean(false);
      // The sanitized map is a HashMap, so keys arrive in no fixed order. That is why the branches
      // that depend on a sibling key (percy, local, turboScale, platforms) read it directly from
      // this map instead of relying on fields set earlier.
      Map<String,Object> finalBrowserstackYamlMap = sanitize_config_caps(browserstackYamlMap);
      finalBrowserstackYamlMap.entrySet().forEach(browserstackYamlMapEntry -> {
        String browserstackYamlMapEntryKey = browserstackYamlMapEntry.getKey();
        Object browserstackYamlMapEntryValue = browserstackYamlMapEntry.getValue();
        // Both spellings feed the same field; if both appear, whichever the map yields last wins.
        if (browserstackYamlMapEntryKey.equalsIgnoreCase("userName") || browserstackYamlMapEntryKey.equalsIgnoreCase("browserstack.user")) {
          browserStackConfig.setUserName(String.valueOf(browserstackYamlMapEntryValue));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("accessKey") || browserstackYamlMapEntryKey.equalsIgnoreCase("browserstack.key")) {
          browserStackConfig.setAccessKey(String.valueOf(browserstackYamlMapEntryValue));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("app")) {
          HashMap<String, String> appMap = validateApp(browserstackYamlMapEntryValue);
          browserStackConfig.setAppOptions(appMap);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("disableAutoCaptureLogs")) {
          // The value must be a YAML boolean; a string such as "yes" fails the cast and aborts the
          // loop.
          browserStackConfig.setDebugCapture((Boolean) browserstackYamlMapEntryValue);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("percy")) {
          browserStackConfig.setPercy(UtilityMethods.castNullToBoolean((Boolean) browserstackYamlMapEntryValue));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("percyCaptureMode")) {
          browserStackConfig.setPercyCaptureMode(PercyCaptureMode.fromString(String.valueOf(browserstackYamlMapEntryValue)));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("percyOptions")) {
          // percyOptions is kept only when the sibling percy key is true; with percy absent or
          // false it is dropped entirely.
          Boolean percy = UtilityMethods.castNullToBoolean((Boolean) finalBrowserstackYamlMap.get("percy"));
          if (percy) {
            HashMap<String, Object> percyOptions = (HashMap<String, Object>) browserstackYamlMapEntryValue;
            browserStackConfig.setPercyOptions(percyOptions);
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("browserstackLocal") || browserstackYamlMapEntryKey.equalsIgnoreCase("local")) {
          browserStackConfig.setBrowserstackLocal((Boolean) browserstackYamlMapEntryValue);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("browserStackLocalOptions") || browserstackYamlMapEntryKey.equalsIgnoreCase("localOptions")) {
          // Local options apply only when either browserstackLocal or local is true in the same
          // YAML; otherwise they are ignored.
          Boolean browserstackLocalValue = UtilityMethods.castNullToBoolean((Boolean) finalBrowserstackYamlMap.get("browserstackLocal"));
          Boolean localValue = UtilityMethods.castNullToBoolean((Boolean) finalBrowserstackYamlMap.get("local"));
          if (browserstackLocalValue || localValue) {
            HashMap<String, String> browserStackLocalOptionsMap = new HashMap<String, String>();
            // The YAML may give local options as a list of single-entry maps, such as [{a: 1}, {b:
            // 2}], or as one map; both are flattened into one string map, and later entries
            // overwrite earlier keys.
            if (browserstackYamlMapEntryValue instanceof ArrayList) {
              ArrayList<LinkedHashMap<String, Object>> browserStackLocalOptionsArrayList = (ArrayList<LinkedHashMap<String, Object>>) browserstackYamlMapEntryValue;
              browserStackLocalOptionsArrayList.forEach((localOptionsMap) -> {
                localOptionsMap.forEach((optionKey, optionValue) -> {
                  // Two lookups: first by the lowercased key, then by the result. A key absent
                  // from the resource map stays as typed, and every value is stored as its
                  // String.valueOf form.
                  optionKey = localOptionsHashMap.getOrDefault(optionKey.toLowerCase(), optionKey);
                  String capabilityKey = localOptionsHashMap.getOrDefault(optionKey, optionKey);
                  browserStackLocalOptionsMap.put(capabilityKey, String.valueOf(optionValue));
                });
              });
            } else if (browserstackYamlMapEntryValue instanceof LinkedHashMap) {
              HashMap<String, Object> browserstackYamlMapEntryValueMap = new ObjectMapper().convertValue(browserstackYamlMapEntryValue, HashMap.class);
              browserstackYamlMapEntryValueMap.forEach((optionKey, optionValue) -> {
                optionKey = localOptionsHashMap.getOrDefault(optionKey.toLowerCase(), optionKey);
                String capabilityKey = localOptionsHashMap.getOrDefault(optionKey, optionKey);
                browserStackLocalOptionsMap.put(capabilityKey, String.valueOf(optionValue));
              });
            }

            browserStackConfig.setBrowserStackLocalOptions(browserStackLocalOptionsMap);
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("useW3C") && !(Boolean) browserstackYamlMapEntryValue) {
          Boolean turboScaleValue = UtilityMethods.castNullToBoolean((Boolean) finalBrowserstackYamlMap.get("turboScale"));
          browserStackConfig.setUseW3C(turboScaleValue);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("platforms")) {
          ArrayList<Platform> platformArrayList = new ArrayList<Platform>();
          ArrayList<LinkedHashMap<String, Object>> browserStackPlatformsArrayList = (ArrayList<LinkedHashMap<String, Object>>) browserstackYamlMapEntryValue;
          browserStackPlatformsArrayList.forEach(browserStackPlatformLinkedHashMap -> {
            Platform platform = new Platform();
            HashMap<String, Object> platformCapabilties = new HashMap<>();
            HashMap<String, Object> platformCaps = new HashMap<>();
            browserStackPlatformLinkedHashMap.forEach((optionKey, optionValue) -> {
              // os, osVersion, browserName and browserVersion go into the typed setters and
              // platformCaps only; they are not copied into platformCapabilties.
              if (optionKey.equalsIgnoreCase("os")) {
                platform.setOs(String.valueOf(optionValue));
                platformCaps.put("os", optionValue);
              } else if (optionKey.equalsIgnoreCase("os_version") || optionKey.equalsIgnoreCase("osVersion")) {
                platform.setOsVersion(String.valueOf(optionValue));
                platformCaps.put("osVersion", optionValue);
              } else if (optionKey.equalsIgnoreCase("browser") || optionKey.equalsIgnoreCase("browserName")) {
                platform.setBrowser(String.valueOf(optionValue));
                platformCaps.put("browserName", optionValue);
              } else if (optionKey.equalsIgnoreCase("browser_version") || optionKey.equalsIgnoreCase("browserVersion")) {
                platform.setBrowserVersion(String.valueOf(optionValue));
                platformCaps.put("browserVersion", optionValue);
              } else if (optionKey.equalsIgnoreCase("device") || optionKey.equalsIgnoreCase("deviceName")) {
                platform.setDevice(String.valueOf(optionValue));
                platformCapabilties.put(optionKey, optionValue);
                platformCaps.put("deviceName", optionValue);
              } else if (optionKey.equalsIgnoreCase("platform") || optionKey.equalsIgnoreCase("platformName")) {
                platformCaps.put("platformName", optionValue);
                platformCapabilties.put(optionKey, optionValue);
              } else if (optionKey.equalsIgnoreCase("platform_version") || optionKey.equalsIgnoreCase("platformVersion")) {
                platformCaps.put("platformVersion", optionValue);
                platformCapabilties.put(optionKey, optionValue);
              } else if (optionKey.equalsIgnoreCase("customVariables")) {
                try {
                  HashMap<String, Object> customVariables = (HashMap<String, Object>) optionValue;
                  platformCaps.put("customVariables", customVariables);
                } catch (Throwable e) {
                  LOGGER.warn(String.format("customVariables was ignored due to an error while parsing it. Error: %s", e));
                }
              } else if(optionKey.equalsIgnoreCase("accessibility")) {
                if (Boolean.parseBoolean(String.valueOf(optionValue))) {
                  HashMap<String, Object> accessibilityOptions = new HashMap<>();
                  browserStackConfig.setAccessibilityConfiguration(accessibilityOptions);
                  browserStackConfigCapabilities.put("accessibilityOptions", accessibilityOptions);
                }
                platformCapabilties.put(optionKey, optionValue);
              } else {
                platformCapabilties.put(optionKey, optionValue);
              }
            });
            // setPlatformString runs after all the typed setters above, so it sees the complete
            // os, browser and device values.
            platform.setCapabilities(platformCapabilties);
            platform.setPlatformString();
            platform.setPlatformCaps(platformCaps);
            platformArrayList.add(platform);
          });
          browserStackConfig.setPlatforms(platformArrayList);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("httpsProxy")) {
          if(isYamlProxySet.get()){
            // return here leaves only the current lambda call, so the loop moves on to the next
            // YAML entry.
            return;
          }
          setProxy(browserstackYamlMapEntryValue.toString(), "HTTPS_PROXY");
          // Looks the sibling key up in the raw, unsanitized YAML map, so its spelling must be
          // exact.
          UtilityMethods.getValueIfExists(browserstackYamlMap, "httpProxy").ifPresent(s->setProxy(s.toString(), "HTTP_PROXY"));
          isYamlProxySet.set(true);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("httpProxy")) {
          if(isYamlProxySet.get()){
            return;
          }
          // HTTPS is applied before this entry's HTTP value for the same reason as in the
          // httpsProxy branch above.
          UtilityMethods.getValueIfExists(browserstackYamlMap, "httpsProxy").ifPresent(s->setProxy(s.toString(), "HTTPS_PROXY"));
          setProxy(browserstackYamlMapEntryValue.toString(), "HTTP_PROXY");
          isYamlProxySet.set(true);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("logLevel")) {
          browserStackConfig.setLogLevel(String.valueOf(browserstackYamlMapEntryValue));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("staticWebDriver")) {
          if(browserstackYamlMapEntryValue.toString() == "false") {
            browserStackConfig.setStaticWebDriver(false);
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("autoDetectFramework")) {
          if(browserstackYamlMapEntryValue.toString() == "false") {
            browserStackConfig.setAutoDetectFramework(false);
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("parallelsPerPlatform")) {
          if (finalBrowserstackYamlMap.containsKey("platforms")) {
            browserStackConfig.setNumberOfParallels(Integer.valueOf(browserstackYamlMapEntryValue.toString()));
          } else {
            LOGGER.warn("parallelsPerPlatform was ignored as platforms object was not defined");
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("framework")) {
          // Warns only when the YAML value does not contain the framework detected earlier but
          // does contain some supported framework name, for example detected "testng" against a
          // YAML value naming another supported framework.
          if (!browserstackYamlMapEntryValue.toString().toLowerCase().contains(browserStackConfig.getFramework()) && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).anyMatch(s -> browserstackYamlMapEntryValue.toString().contains(s))) {
            LOGGER.warn("Framework Detected Mismatch, Framework Detected - {} but Framework provided in browserstack.yml - {}", browserStackConfig.getFramework(), browserstackYamlMapEntryValue);
          }
          // "junit" is stored as "junit5"; any other value is stored as given, case included.
          if(String.valueOf(browserstackYamlMapEntryValue).equalsIgnoreCase("junit")) {
            browserStackConfig.setFramework("junit5");
          }else {
            browserStackConfig.setFramework(String.valueOf(browserstackYamlMapEntryValue));
          }
        } else if(browserstackYamlMapEntryKey.contains("buildIdentifier")) {
          browserStackConfig.setBuildIdentifier(String.valueOf(browserstackYamlMapEntryValue));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("accessibility")) {
          browserStackConfig.setAccessibility(Boolean.parseBoolean(String.valueOf(browserstackYamlMapEntryValue)));
          browserStackConfigCapabilities.put(browserstackYamlMapEntryKey, browserstackYamlMapEntryValue);

          if (Boolean.parseBoolean(String.valueOf(browserstackYamlMapEntryValue))) {
            HashMap<String, Object> accessibilityOptions = new HashMap<>();
            browserStackConfig.setAccessibilityConfiguration(accessibilityOptions);
            browserStackConfigCapabilities.put("accessibilityOptions", accessibilityOptions);
          }

        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("accessibilityOptions")) {
          try {
            // Maps loaded from YAML are LinkedHashMaps, which extend HashMap, so they pass this
            // check; a null value skips it and null is stored as the options.
            if(browserstackYamlMapEntryValue != null && browserstackYamlMapEntryValue instanceof HashMap) {
              HashMap<String, Object> tags = new HashMap<>();

              List<String> keys = Arrays.asList("includeTagsInTestingScope", "excludeTagsInTestingScope");
              for (String key : keys) {
                if (((HashMap) browserstackYamlMapEntryValue).get(key) != null) {
                  tags.put(key, ((HashMap) browserstackYamlMapEntryValue).get(key));
                  ((HashMap) browserstackYamlMapEntryValue).remove(key);
                }
              }
              browserStackConfig.setAccessibilityTags(tags);
            }
            // A non-map value fails this cast and the catch below ignores the key with a warning.
            browserStackConfig.setAccessibilityConfiguration((HashMap<String, Object>) browserstackYamlMapEntryValue);

            browserStackConfigCapabilities.put(browserstackYamlMapEntryKey, browserstackYamlMapEntryValue);
          } catch (Throwable e) {
            LOGGER.warn(String.format("accessibilityOptions was ignored due to an error while parsing it. Error: %s", e));
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("testObservability")) {
          LOGGER.info("Setting value of testObservability as specified in your browserstack.yml to "+Boolean.parseBoolean(browserstackYamlMapEntryValue.toString()));
          // Goes through setTestOpsSession, so it also counts as explicit and enables junit5 and
          // serenity observability.
          browserStackConfig.setTestOpsSession(Boolean.parseBoolean(browserstackYamlMapEntryValue.toString()));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("testObservabilityOptions")) {
          try {
            HashMap<String, Object> options = new HashMap<>();
            // Only these keys are copied; any other option under testObservabilityOptions is
            // dropped, and the key itself is not added to capabilities.
            List<String> keys = Arrays.asList("skipEvents", "batchIntervalTime", "maxSockets", "keepAliveDuration", "testNameObjectDeserialize");
            for (String key : keys) {
              try {
                if (((HashMap) browserstackYamlMapEntryValue).get(key) != null) {
                  options.put(key, ((HashMap) browserstackYamlMapEntryValue).get(key));
                  ((HashMap) browserstackYamlMapEntryValue).remove(key);
                }
              } catch (Throwable e){
                LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Error occurred in setting testObservability options  " + ObservabilityUtilityMethods.getStackTraceAsString(e) +"\n", false, false);
              }
            }
            browserStackConfig.setTestObservabilityOptions(options);
          } catch (Throwable e) {
            LOGGER.warn(String.format("testObservabilityOptions was ignored due to an error while parsing it. Error: %s", e));
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("browserstackAutomation")) {
          LOGGER.info("Setting value of browserstackAutomation as specified in your browserstack.yml to "+Boolean.parseBoolean(browserstackYamlMapEntryValue.toString()));
          // Goes through setAutomateSession, which also marks the flag as passed.
          browserStackConfig.setAutomateSession(Boolean.parseBoolean(browserstackYamlMapEntryValue.toString()));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("turboScale")) {
          LOGGER.info("Setting value of turboScale as specified in your browserstack.yml to "+Boolean.parseBoolean(browserstackYamlMapEntryValue.toString()));
          // W3C is tied to turboScale: when this key is present, useW3C ends up equal to its value
          // whatever order the useW3C key is processed in.
          browserStackConfig.setTurboScaleSession(Boolean.parseBoolean(browserstackYamlMapEntryValue.toString()));
          browserStackConfig.setUseW3C(Boolean.parseBoolean(browserstackYamlMapEntryValue.toString()));
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("turboScaleOptions")) {
          // turboScaleOptions are merged only when the sibling turboScale key is true; otherwise
          // they are logged and dropped.
          Boolean turboScaleValue = UtilityMethods.castNullToBoolean((Boolean) finalBrowserstackYamlMap.get("turboScale"));
          if (turboScaleValue) {
            HashMap<String, Object> turboScaleOptions = (HashMap<String, Object>) browserstackYamlMapEntryValue;
            LOGGER.info("Setting turboScaleOptions as specified in your browserstack.yml to "+turboScaleOptions.toString());
            browserStackConfig.updateTurboScaleOptions(turboScaleOptions);
          } else {
            LOGGER.info("Ignoring turboScaleOptions specified in your browserstack.yml since turboScale is set to false.");
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("buildTags")) {
          HashMap<String, Object> buildTags = new HashMap<>();
          buildTags.put("buildTags", browserstackYamlMapEntryValue);
          browserStackConfig.updateTurboScaleOptions(buildTags);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("buildPriority")) {
          HashMap<String, Object> buildPriority = new HashMap<>();
          buildPriority.put("buildPriority", browserstackYamlMapEntryValue);
          browserStackConfig.updateTurboScaleOptions(buildPriority);
        } else if (browserstackYamlMapEntryKey.contains("CUSTOM_TAG")) {
          if (browserstackYamlMapEntryKey.matches("^CUSTOM_TAG_\\d+$") && browserstackYamlMapEntryValue.toString().length() > 0) {
            browserStackConfig.setObservabilityCustomTag(browserstackYamlMapEntryValue.toString());
          }
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("testContextOptions")) {
          ObjectMapper mapper = new ObjectMapper();
          Map<String,Object> testContextOptionsMap = mapper.convertValue(browserstackYamlMapEntryValue, Map.class);
          testContextOptionsMap.entrySet().forEach((testContextOption) -> {
            String testContextOptionKey = testContextOption.getKey();
            Object testContextOptionValue = testContextOption.getValue();
            if (testContextOptionKey.equalsIgnoreCase("skipSessionName")) {
              browserStackConfig.testContextOptions.setSkipSessionName(String.valueOf(testContextOptionValue).equalsIgnoreCase("true"));
            } else if (testContextOptionKey.equalsIgnoreCase("skipSessionStatus")) {
              browserStackConfig.testContextOptions.setSkipSessionStatus(String.valueOf(testContextOptionValue).equalsIgnoreCase("true"));
            } else if (testContextOptionKey.equalsIgnoreCase("serenityOverridePlugin")) {
              browserStackConfig.testContextOptions.setSerenityOverridePlugin(String.valueOf(testContextOptionValue).equalsIgnoreCase("true"));
            }
          });
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("build") || browserstackYamlMapEntryKey.equalsIgnoreCase("buildName")) {
          browserStackConfig.setBuildNameYml(String.valueOf(browserstackYamlMapEntryValue));
          browserStackConfigCapabilities.put(browserstackYamlMapEntryKey, browserstackYamlMapEntryValue);
        } else if (browserstackYamlMapEntryKey.equalsIgnoreCase("source")) {
          browserStackConfig.setArchetypeSource(String.valueOf(browserstackYamlMapEntryValue));
          browserStackConfigCapabilities.put(browserstackYamlMapEntryKey, browserstackYamlMapEntryValue);
        } else {
          browserStackConfigCapabilities.put(browserstackYamlMapEntryKey, browserstackYamlMapEntryValue);
        }
      });
      if (!finalBrowserstackYamlMap.containsKey("platforms") && !finalBrowserstackYamlMap.containsKey("parallelsPerPlatform")) {
        LOGGER.info("Few SDK features were not activated as platforms object was not defined");
      }
      // Capabilities must exist before the environment and CLI steps, which only add buildName and
      // projectName when this map is non-null.
      browserStackConfig.setCapabilities(browserStackConfigCapabilities);
      // Environment values are applied before CLI values, so a CLI value wins when both are given.
      setPropertiesFromEnvVariables(browserStackConfig);
      setPropertiesFromCLI(browserStackConfig, cliConfig);
      // The gauge framework defaults to automation off unless some source called
      // setAutomateSession.
      if( browserStackConfig.getFramework().equalsIgnoreCase("gauge") && !browserStackConfig.isBrowserstackAutomationFlagPassed ){
        LOGGER.debug("Setting browserstackAutomation to false, by default as no value is passed");
        browserStackConfig.setAutomateSession(false);
      }
      HashMap<String, Object> browserStackCaps;
      browserStackCaps = browserStackConfig.getCapabilities();
      // buildName is preferred over build; the environment and CLI overrides always write
      // "buildName", so they take precedence over a YAML build key.
      if (browserStackCaps != null && ((browserStackCaps.get("buildName") != null) || (browserStackCaps.get("build") != null))){
        String buildName = browserStackCaps.get("buildName") != null ? browserStackCaps.get("buildName").toString(): browserStackCaps.get("build").toString();
        processBuildIdentifier(browserStackConfig, buildName);
      }
      // A local identifier is ensured only for local runs.
      if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
        setRandomLocalIdentifier(browserStackConfig);
      }
      // Runs last, once every source has been merged into the config.
      AccessibilityUtilityMethods.checkAccessibilityPlatform(browserStackConfig);
      return;
    }

    /**
     * Collects CLI values with lowercased keys. Under Surefire they come from Surefire's property
     * file; otherwise from JVM system properties whose names match an alias in CLI_CAPS_TO_CONFIG,
     * ignoring case. Any error is logged and whatever was collected so far is returned.
     */
    private static HashMap<String, String> getPropertiesFromCLI() {

      HashMap<String, String> cliConfig = new HashMap<>();
      try {
        String currentProcessClasspath = JavaProperties.getClassPath();
        if (currentProcessClasspath.contains("surefirebooter")) {
          String[] commandArray = JavaProperties.getProcessCommandLine();
          BufferedReader reader = null;
          String filePath = "";
          for (int i = 0; i < commandArray.length; i++) {
            // The first argument containing "surefirebooter" gives the directory prefix: for
            // "/tmp/s1/surefirebooter9.jar" the prefix is "/tmp/s1/".
            if (filePath.equals("") && commandArray[i].contains("surefirebooter")) {
              filePath = commandArray[i].split("surefirebooter")[0];
            } else {
              // File.separator is used as a regex, so a Windows backslash must be escaped before
              // split.
              String fileSeparator = File.separator.replace("\\", "\\\\");
              String[] filePathArray = commandArray[i].split(fileSeparator);
              String fileName = filePathArray[filePathArray.length - 1];
              // The first later argument whose last path segment starts with "surefire_" names the
              // properties file, which is opened from the prefix directory.
              if (fileName.startsWith("surefire_")) {
                reader = new BufferedReader(new FileReader(new StringBuilder().append(filePath).append(fileName).toString()));
                break;
              }
            }
          }
          if (reader != null) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
              // Each line is split at its first "=", so "a=b=c" gives key "a" and value "b=c";
              // lines without "=" are skipped.
              if (line.contains("=")) {
                String[] cliCaps = line.split("=", 2);
                cliConfig.put(cliCaps[0].toLowerCase(), cliCaps[1]);
              }
            }
            reader.close();
          }
        } else {
          Properties systemProperties = System.getProperties();
          Set<String> keys = systemProperties.stringPropertyNames();
          for (String key : keys) {
            for (String cliKey : Constants.CLI_CAPS_TO_CONFIG.keySet()) {
              List<String> value = Constants.CLI_CAPS_TO_CONFIG.get(cliKey);
              List<String> lowerCaseValues = new ArrayList<>();
              for (String s : value) {
                lowerCaseValues.add(s.toLowerCase());
              }
              if (lowerCaseValues.contains(key.toLowerCase())) {
                // Keys are stored lowercased, and setPropertiesFromCLI matches them back to
                // aliases ignoring case.
                cliConfig.put(key.toLowerCase(), systemProperties.getProperty(key));
              }
            }

          }
        }
      } catch (Throwable e) {
        LOGGER.error(String.format("Error in getting CLI caps - %s", e));
      }
      return cliConfig;
    }

    /**
     * For every canonical key, each collected CLI entry whose name equals one of that key's
     * aliases, ignoring case, is applied through setCliCaps. The first exception stops all
     * remaining work.
     */
    private static void setPropertiesFromCLI(BrowserStackConfig browserStackConfig, HashMap<String, String> cliConfig) {
      try {
        for (String cliKeyConstant : Constants.CLI_CAPS_TO_CONFIG.keySet()) {
          List<String> cliCapValuesList = Constants.CLI_CAPS_TO_CONFIG.get(cliKeyConstant);
          for (String cliCapability : cliConfig.keySet()) {
            String cliCapValue = cliConfig.get(cliCapability);
            for (String cliPropertyName : cliCapValuesList) {
              if (cliPropertyName.equalsIgnoreCase(cliCapability)) {
                browserStackConfig.setCliCaps(cliKeyConstant, cliCapValue);
              }
            }
          }
        }
      } catch (Throwable e) {
        LOGGER.error(String.format("Error in setting CLI caps - %s", e));
      }
    }

    /**
     * Applies recognized environment variables after the YAML; unset variables leave earlier
     * values alone.
     */
    private static void setPropertiesFromEnvVariables(BrowserStackConfig browserStackConfig) {
      Map<String, String> envProperties = System.getenv();
      if (envProperties != null) {
        if (envProperties.containsKey("BROWSERSTACK_USERNAME")) {
          browserStackConfig.setUserName(envProperties.get("BROWSERSTACK_USERNAME"));
        }
        if (envProperties.containsKey("BROWSERSTACK_ACCESS_KEY")) {
          browserStackConfig.setAccessKey(envProperties.get("BROWSERSTACK_ACCESS_KEY"));
        }
        if (browserStackConfig.getCapabilities() != null){
          if (envProperties.containsKey("BROWSERSTACK_BUILD_NAME")) {
            String buildName = envProperties.get("BROWSERSTACK_BUILD_NAME");
            browserStackConfig.getCapabilities().put("buildName", buildName);
            // The literal "null" marks the identifier as opted out, so processBuildIdentifier
            // returns without changing it.
            browserStackConfig.setBuildIdentifier("null");
          }
          if (envProperties.containsKey("BROWSERSTACK_PROJECT_NAME")) {
            String projectName = envProperties.get("BROWSERSTACK_PROJECT_NAME");
            browserStackConfig.getCapabilities().put("projectName", projectName);
          }
        }
        // Checked after the build-name block, so setting both variables keeps this identifier
        // instead of the "null" marker.
        if(envProperties.containsKey("BROWSERSTACK_BUILD_IDENTIFIER")) {
          browserStackConfig.buildIdentifier = envProperties.get("BROWSERSTACK_BUILD_IDENTIFIER");
        }
        if(envProperties.containsKey("BROWSERSTACK_PARALLELS_PER_PLATFORM")) {
          browserStackConfig.setNumberOfParallels(Integer.valueOf(envProperties.get("BROWSERSTACK_PARALLELS_PER_PLATFORM")));
        }
        if (envProperties.containsKey("BROWSERSTACK_RERUN_TESTS")) {
          browserStackConfig.rerunTests = envProperties.get("BROWSERSTACK_RERUN_TESTS");
        }
        // Checked after BROWSERSTACK_APP, so BROWSERSTACK_APP_ID wins when both are set; both are
        // strings and take validateApp's string branch.
        if (envProperties.containsKey("BROWSERSTACK_APP")) {
          browserStackConfig.appOptions = validateApp(envProperties.get("BROWSERSTACK_APP"));
        }
        if (envProperties.containsKey("BROWSERSTACK_APP_ID")) {
          browserStackConfig.appOptions = validateApp(envProperties.get("BROWSERSTACK_APP_ID"));
        }
        if (envProperties.containsKey("BROWSERSTACK_OBSERVABILITY_DEBUG")) {
          browserStackConfig.logLevel = envProperties.get("BROWSERSTACK_OBSERVABILITY_DEBUG");
        }
        if (envProperties.containsKey("BROWSERSTACK_LOCAL")) {
          browserStackConfig.setBrowserstackLocal(Boolean.valueOf(envProperties.get("BROWSERSTACK_LOCAL")));
        }
        // With existing options only the environment variable is checked; without them the value
        // may also come from a system property, and an empty result is treated as unset.
        if (browserStackConfig.getBrowserStackLocalOptions() != null){
          if (envProperties.containsKey("BROWSERSTACK_LOCAL_IDENTIFIER")) {
            browserStackConfig.getBrowserStackLocalOptions().put("localIdentifier", envProperties.get("BROWSERSTACK_LOCAL_IDENTIFIER"));
          }
        } else {
          String browserStackLocalIdentifier = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_LOCAL_IDENTIFIER");
          if (!browserStackLocalIdentifier.isEmpty()) {
            HashMap<String, String> browserStackLocalOptionsMap = new HashMap<String, String>();
            browserStackLocalOptionsMap.put("localIdentifier", browserStackLocalIdentifier);
            browserStackConfig.setBrowserStackLocalOptions(browserStackLocalOptionsMap);
          }
        }
        // Environment proxies are applied after any YAML proxy, HTTPS first, so their system
        // properties override the YAML ones.
        if (envProperties.containsKey("HTTPS_PROXY")) {
          setProxy(envProperties.get("HTTPS_PROXY"), "HTTPS_PROXY");
        }
        if (envProperties.containsKey("HTTP_PROXY")) {
          setProxy(envProperties.get("HTTP_PROXY"), "HTTP_PROXY");
        }
        if (envProperties.containsKey("BROWSERSTACK_TEST_OBSERVABILITY")) {
          LOGGER.info("Setting value of testObservability as specified in your environment to "+Boolean.valueOf(envProperties.get("BROWSERSTACK_TEST_OBSERVABILITY")));
          browserStackConfig.setTestOpsSession(Boolean.valueOf(envProperties.get("BROWSERSTACK_TEST_OBSERVABILITY")));
        }
        if (envProperties.containsKey("BROWSERSTACK_AUTOMATION")) {
          LOGGER.info("Setting value of browserstackAutomation as specified in your environment to "+Boolean.valueOf(envProperties.get("BROWSERSTACK_AUTOMATION")));
          browserStackConfig.setAutomateSession(Boolean.valueOf(envProperties.get("BROWSERSTACK_AUTOMATION")));
        }
        if (envProperties.containsKey("BROWSERSTACK_TURBOSCALE")) {
          browserStackConfig.setTurboScaleSession(Boolean.valueOf(envProperties.get("BROWSERSTACK_TURBOSCALE")));
        }
        if (envProperties.containsKey("BROWSERSTACK_BUILD_PRIORITY")) {
          HashMap<String, Object> buildPriority = new HashMap<>();
          buildPriority.put("buildPriority", envProperties.get("BROWSERSTACK_BUILD_PRIORITY"));
          browserStackConfig.updateTurboScaleOptions(buildPriority);
        }
        if (envProperties.containsKey("BROWSERSTACK_BUILD_TAGS")) {
          HashMap<String, Object> buildTags = new HashMap<>();
          // Split on commas with no trimming: "a, b" yields "a" and " b", stored as a String
          // array.
          String[] tags = envProperties.get("BROWSERSTACK_BUILD_TAGS").split(",");
          buildTags.put("buildTags", tags);
          browserStackConfig.updateTurboScaleOptions(buildTags);
        }
      }
    }

    /**
     * Parses a proxy value into JVM proxy system properties and a settings map, then stores that
     * map as the shared proxySettings unless it would replace an https entry with an http one.
     * Errors are logged, never thrown.
     */
    private static void setProxy(String proxyUrl, String proxyType) {
      try{
        HashMap<String, Object> proxySettings = new HashMap<>();
        // Any value containing ".pac" is treated as a PAC script location and resolved against the
        // hub URL rather than parsed directly.
        if(proxyUrl !=null && proxyUrl.contains(".pac")  ) {
          Proxy proxy = getPacProxyForURL(proxyUrl, UtilityMethods.getHubUrl());
          // When the PAC script gives no usable address, nothing is changed and the earlier proxy
          // settings remain.
          if ( proxy == null || proxy.address() == null || proxy.address().toString().isEmpty()) {
            return;
          }
          proxySettings.put("isPacProxy", true);
          proxySettings.put("pacProxyType", proxy.type().toString());
          proxySettings.put("pacProxyAddress", proxy.address().toString());
          if (proxy.type() == Proxy.Type.HTTP || proxy.type() == Proxy.Type.SOCKS) {
            String url = proxy.address().toString();
            String[] userNameHostSplit = url.split("@");
            String proxyHostPort = userNameHostSplit[userNameHostSplit.length - 1];
            String[] proxyHostPortArray = proxyHostPort.split(":");
            String proxyHost = proxyHostPortArray[0];
            String proxyPort = proxyHostPortArray[1];
            // An HTTP proxy from the PAC script is written to both the http and https properties
            // and recorded as type "https"; a SOCKS proxy only fills the settings map.
            if (proxy.type() == Proxy.Type.HTTP) {
              System.getProperties().put("http.proxyHost", String.valueOf(proxyHost));
              System.getProperties().put("http.proxyPort", String.valueOf(proxyPort));
              System.getProperties().put("https.proxyHost", String.valueOf(proxyHost));
              System.getProperties().put("https.proxyPort", String.valueOf(proxyPort));
              proxySettings.put("proxyType", "https");
            }
            proxySettings.put("proxyHost", String.valueOf(proxyHost));
            proxySettings.put("proxyPort", proxyPort);

            // Everything before the last "@" is the user part, so a user value that itself
            // contains "@" stays whole.
            String proxyUserPassword = String.join("@", ArrayUtils.remove(userNameHostSplit, userNameHostSplit.length - 1));
            if (!UtilityMethods.isNullOrEmpty(proxyUserPassword)) {
              String[] proxyUserPasswordArray = proxyUserPassword.split(":");
              String proxyUser = proxyUserPasswordArray[0];

              if (proxy.type() == Proxy.Type.HTTP) {
                System.getProperties().put("http.proxyUser", String.valueOf(proxyUser));
                System.getProperties().put("https.proxyUser", String.valueOf(proxyUser));
              }

              proxySettings.put("proxyUser", String.valueOf(proxyUser));
              if (proxyUserPasswordArray.length > 1) {
                String proxyPassword = proxyUserPasswordArray[1];

                if (proxy.type() == Proxy.Type.HTTP) {
                  System.getProperties().put("http.proxyPassword", String.valueOf(proxyPassword));
                  System.getProperties().put("https.proxyPassword", String.valueOf(proxyPassword));
                }

                proxySettings.put("proxyPassword", String.valueOf(proxyPassword));
              }
            }
          }
        }
        else if(proxyUrl != null) {
          String[] urlSplit = proxyUrl.split("://");
          String[] userNameHostSplit = urlSplit[1].split("@");
          String proxyHostPort = userNameHostSplit[userNameHostSplit.length - 1];
          String[] proxyHostPortArray = proxyHostPort.split(":");
          String proxyHost = proxyHostPortArray[0];
          String proxyPort = proxyHostPortArray[1];
          // The protocol comes from which variable supplied the value, not from the URL scheme.
          String proxyProtocol = Objects.equals("HTTPS_PROXY", proxyType)? "https"  : "http";
          String otherProxyProtocol = proxyProtocol.equals("http")? "https"  : "http";
          // The other protocol gets the same settings only if its proxyHost is still unset in the
          // environment and system properties, so an explicit value for that protocol is kept.
          boolean copyToOtherProxy = UtilityMethods
            .getPropertyfromEnvOrSystem(otherProxyProtocol+".proxyHost").isEmpty();
          System.getProperties().put(proxyProtocol+".proxyHost", String.valueOf(proxyHost));
          System.getProperties().put(proxyProtocol+".proxyPort", String.valueOf(proxyPort));
          if(copyToOtherProxy) {
            System.getProperties().put(otherProxyProtocol+".proxyHost", String.valueOf(proxyHost));
            System.getProperties().put(otherProxyProtocol + ".proxyPort", String.valueOf(proxyPort));
          }
          proxySettings.put("proxyHost", String.valueOf(proxyHost));
          proxySettings.put("proxyPort", proxyPort);
          proxySettings.put("proxyType", proxyProtocol);


          String proxyUserPassword = String.join("@", ArrayUtils.remove(userNameHostSplit, userNameHostSplit.length - 1));
          if(!UtilityMethods.isNullOrEmpty(proxyUserPassword)) {
            String[] proxyUserPasswordArray = proxyUserPassword.split(":");
            String proxyUser = proxyUserPasswordArray[0];
            System.getProperties().put(proxyProtocol+".proxyUser", String.valueOf(proxyUser));
            if(copyToOtherProxy)
            System.getProperties().put(otherProxyProtocol+".proxyUser", String.valueOf(proxyUser));
            proxySettings.put("proxyUser", String.valueOf(proxyUser));
            if(proxyUserPasswordArray.length > 1) {
              String proxyPassword = proxyUserPasswordArray[1];
              System.getProperties().put(proxyProtocol+".proxyPassword", String.valueOf(proxyPassword));
              if(copyToOtherProxy)
              System.getProperties().put(otherProxyProtocol+".proxyPassword", String.valueOf(proxyPassword));
              proxySettings.put("proxyPassword", String.valueOf(proxyPassword));
            }
          }
        }

        // Once an https entry is stored, a later http-only entry still changes the system
        // properties above but is not stored.
        boolean isHttpsInProxySettings = BrowserStackConfig.proxySettings != null && BrowserStackConfig.proxySettings.getOrDefault("proxyType","").equals("https");
        if (isHttpsInProxySettings && proxySettings.getOrDefault("proxyType","").equals("http")) {
          return;
        }
        setProxySettings(proxySettings);
      }catch (Throwable e){
        LOGGER.error(String.format("Error setting proxy settings : %s", e));
      }
    }

    public HashMap<String, Object> getProxySettings() {
      return proxySettings;
    }

    public static void setProxySettings(HashMap<String, Object> proxySettings) {
      BrowserStackConfig.proxySettings = proxySettings;
    }

    /**
     * Keeps an existing localIdentifier; otherwise uses the "localIdentifier" environment variable
     * or system property, and when that is empty generates one.
     */
    private static void setRandomLocalIdentifier(BrowserStackConfig browserStackConfig) {
      String browserStackLocalIdentifier = UtilityMethods.getPropertyfromEnvOrSystem("localIdentifier");
      if (browserStackConfig.getBrowserStackLocalOptions() != null) {
        if (!browserStackConfig.getBrowserStackLocalOptions().containsKey("localIdentifier")) {
          if (browserStackLocalIdentifier.isEmpty()) {
            browserStackLocalIdentifier = generateLocalIdentifier();
          }
          browserStackConfig.getBrowserStackLocalOptions().put("localIdentifier", browserStackLocalIdentifier);
        }
      }
      else {
        HashMap<String, String> browserStackLocalOptionsMap = new HashMap<String, String>();
        if (browserStackLocalIdentifier.isEmpty()) {
          browserStackLocalIdentifier = generateLocalIdentifier();
        }
        browserStackLocalOptionsMap.put("localIdentifier", browserStackLocalIdentifier);
        browserStackConfig.setBrowserStackLocalOptions(browserStackLocalOptionsMap);
      }
    }

    /**
     * Pattern "dd_LLL_Hm" has unpadded hour and minute, so 5 March at 9:07 gives "05_Mar_97"
     * (month text depends on the locale), followed by the host name and 4 random letters or
     * digits.
     */
    private static String generateLocalIdentifier() {
      DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd_LLL_Hm");
      LocalDateTime currentTime = LocalDateTime.now();
      String formattedTime = dateTimeFormatter.format(currentTime);
      String hostname = UtilityMethods.getHostName();
      String generatedString = RandomStringUtils.random(4, true, true);
      String formattedString = String.format("%s_%s_%s", formattedTime, hostname,
        generatedString);
      // In this character class "+-/" is a range from '+' to '/', so '+', ',', '-', '.', '/' and
      // '=' all become underscores.
      return formattedString.replaceAll("[+-/=]", "_");
    }

    /**
     * Resolves the build identifier for a named build: the "null" marker keeps it as is; a
     * buildIdentifier environment variable or system property is used verbatim; otherwise
     * ${DATE_TIME} and then ${BUILD_NUMBER} are replaced. The CI build number is preferred over
     * the local cache counter.
     */
    private static void processBuildIdentifier(BrowserStackConfig browserStackConfig, String buildName) {
      JSONObject ciInfo = UtilityMethods.getCiInfo();
      String envBuildIdentifier = UtilityMethods.getPropertyfromEnvOrSystem("buildIdentifier");
      String ciBuildNumber = null;
      String buildNumber = null;
      if( browserStackConfig.getBuildIdentifier() !=null && browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")){
        return;
      }
      if (!envBuildIdentifier.isEmpty()) {
        browserStackConfig.setBuildIdentifier(envBuildIdentifier);
        return;
      } else {
        // The default template gives "#CI 42" on a CI build numbered 42, or "#4" locally when the
        // cached counter was 3.
        if (browserStackConfig.getBuildIdentifier() == null ){
          browserStackConfig.setBuildIdentifier("#${BUILD_NUMBER}");

        }
        if (browserStackConfig.getBuildIdentifier().contains("${DATE_TIME}")) {
          updateDateInBuildIdentifier(browserStackConfig);
        }
        // Without the build-number placeholder the local cache is never touched.
        if (!browserStackConfig.getBuildIdentifier().contains("${BUILD_NUMBER}")) {
          return;
        }
        if (ciInfo.get("build_number") != null) {
          ciBuildNumber = ciInfo.get("build_number").toString();
        }
        if (ciBuildNumber != null) {
          buildNumber = new StringBuilder().append("CI ").append(ciBuildNumber).toString();
        }
        // If neither CI nor the cache gives a number, the ${BUILD_NUMBER} placeholder is left in
        // the identifier unchanged.
        if (buildNumber == null) {
          String localBuildNumber = updateLocalBuildNumber(buildName);
          if(localBuildNumber != null) {
            buildNumber = localBuildNumber;
          }
        }
        if (buildNumber != null) {
          updateBuildNumberInBuildIdentifier(browserStackConfig, buildNumber);
        }
      }
    }

    /**
     * Keeps a counter for each build name in a JSON file under the user's home directory. It is
     * synchronized on the class, so threads in this JVM run the read and write one after another.
     * Any failure returns null, which leaves the placeholder unresolved.
     */
    private static synchronized String updateLocalBuildNumber(String buildName) {
      String browserstackFolderPath = new StringBuilder().append(String.valueOf(System.getProperty("user.home"))).append("/.browserstack").toString();
      try {

        if(!UtilityMethods.makePath(browserstackFolderPath)){
          return null;
        }
        String buildCachePath = new StringBuilder().append(String.valueOf(browserstackFolderPath)).append("/.build-name-cache.json").toString();

        // Check and create cache file if not exists
        if (!(new File(buildCachePath).exists())) {
          File buildNameCacheFile = new File(buildCachePath);
          if(!buildNameCacheFile.createNewFile()) {
            return null;
          }
        }
        JSONParser parser = new JSONParser();

        // An empty cache file, including one just created, starts the count at 1 without parsing.
        if (new File(buildCachePath).length() > 0) {
          JSONObject buildNameCacheObject;
          try (FileReader cacheReader = new FileReader(buildCachePath)) {
            buildNameCacheObject = (JSONObject) parser.parse(cacheReader);
          }
          if(buildNameCacheObject.containsKey(buildName)) {
            // The json-simple parser returns whole numbers as Long, which matches this cast.
            // Entries look like {"identifier": n} under each build name.
            Map<String, Long> buildNameMap = (Map<String, Long>) buildNameCacheObject.get(buildName);
            Long existingIdentifier = buildNameMap.get("identifier");
            // A cached 3 becomes 4, which is written back and returned as "4".
            Long newIdentifier = existingIdentifier + 1;
            updateLocalBuildCache(buildName, newIdentifier, buildCachePath);
            return String.valueOf(newIdentifier);
          } else {
            updateLocalBuildCache(buildName, 1L, buildCachePath);
            return String.valueOf(1);
          }
        } else {
          // no content in cache file, so adding name with build no as 1
          updateLocalBuildCache(buildName, 1L,buildCachePath);
          return String.valueOf(1);
        }
      } catch (Throwable e) {
        LOGGER.error(String.format("Error in creating buildIdentifier: - %s", e));
        return null;
      }
    }

    /**
     * Writes one build name's counter to the cache. It writes nothing unless the file exists, so
     * callers create it first. The parsed existing object, or a new one when the file is empty, is
     * handed to writeJsonObjectToFile with the new entry.
     */
    private static void updateLocalBuildCache(String buildName, Long buildIndentifier, String buildCachePath) throws IOException, ParseException {
      JSONParser parser = new JSONParser();
      File buildCacheFile = new File(buildCachePath);
      if(buildCacheFile.exists()) {
        buildCacheFile.setReadable(true);
        buildCacheFile.setWritable(true);
        HashMap<String, Long> identifierMap = new HashMap<>();
        identifierMap.put("identifier", buildIndentifier);
        if (new File(buildCachePath).length() > 0) {
          JSONObject buildNameCacheObject;
          try (FileReader cacheReader = new FileReader(buildCachePath)) {
            buildNameCacheObject = (JSONObject) parser.parse(cacheReader);
          }
          UtilityMethods.writeJsonObjectToFile(buildCacheFile, buildName, identifierMap, buildNameCacheObject);
        } else {
          JSONObject buildNameCacheObject = new JSONObject();
          UtilityMethods.writeJsonObjectToFile(buildCacheFile, buildName, identifierMap, buildNameCacheObject);
        }
      }
    }

    /**
     * Uses the ${BUILD_NUMBER} placeholder only when it is present and a number exists.
     */
    private static void updateBuildNumberInBuildIdentifier(BrowserStackConfig browserStackConfig, String buildNumber) {
      if(browserStackConfig.getBuildIdentifier().contains("${BUILD_NUMBER}") && buildNumber != null) {
        browserStackConfig.insertBuildIdentifier(browserStackConfig, buildNumber, "${BUILD_NUMBER}");
      }
    }

    /**
     * Pattern "dd-LLL-HH:mm" yields, for example, "05-Mar-09:07" at 9:07 on 5 March, depending on
     * the locale.
     */
    private static void updateDateInBuildIdentifier(BrowserStackConfig browserStackConfig) {
      DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd-LLL-HH:mm");
      LocalDateTime currentTime = LocalDateTime.now();
      String formattedTime = dateTimeFormatter.format(currentTime);
      browserStackConfig.insertBuildIdentifier(browserStackConfig, formattedTime, "${DATE_TIME}");
    }


    /**
     * Rewrites top-level and per-platform keys that match a known capability name ignoring case,
     * but not exactly, to the listed spelling; for example "BuildName" would become "buildName" if
     * that spelling is listed. Any failure returns the input map unchanged.
     */
    private static Map<String,Object> sanitize_config_caps(Map<String,Object> browserStackYamlMap) {
      try {
        String[] combinedCaps = ArrayUtils.addAll(Constants.SDK_SPECIFIC_CAPS, Constants.BROWSERSTACK_OPTIONS);
        String[] combinedCapsWithBrowserOpts = ArrayUtils.addAll(combinedCaps, Constants.BROWSER_OPTIONS);
        String[] combinedCapsWithAppiumOpts = ArrayUtils.addAll(combinedCapsWithBrowserOpts, Constants.APPIUM_ALLOWED_CAPS);
        // The original map is iterated while the copy is changed, which avoids
        // ConcurrentModificationException; the copy's iteration order is no longer the YAML order.
        Map<String, Object> finalBrowserStackYamlMap = new HashMap<>(browserStackYamlMap);
        // Sanitize SDK capabilities
        browserStackYamlMap.entrySet().forEach(browserstackYamlMapEntry -> {
          String browserstackYamlMapEntryKey = browserstackYamlMapEntry.getKey();
          Object browserstackYamlMapEntryValue = browserstackYamlMapEntry.getValue();
          for (String expectedCap : combinedCapsWithAppiumOpts) {
            if (browserstackYamlMapEntryKey.equalsIgnoreCase(expectedCap) && !browserstackYamlMapEntryKey.equals(expectedCap)){
              finalBrowserStackYamlMap.put(expectedCap, browserstackYamlMapEntryValue);
              finalBrowserStackYamlMap.remove(browserstackYamlMapEntryKey);
            }
          }
        });
        sanitize_platform_caps(finalBrowserStackYamlMap, combinedCapsWithAppiumOpts);
        return finalBrowserStackYamlMap;
      } catch (Throwable e) {
        return browserStackYamlMap;
      }
    }

    private static void sanitize_platform_caps(Map<String,Object> finalBrowserStackYamlMap, String[] capsArray) {
      if (finalBrowserStackYamlMap.get("platforms") != null) {
        ArrayList<LinkedHashMap<String, Object>> platformArrayList = new ArrayList<>();
        ArrayList<LinkedHashMap<String, Object>> browserStackPlatformsArrayList = (ArrayList<LinkedHashMap<String, Object>>) finalBrowserStackYamlMap.get("platforms");
        browserStackPlatformsArrayList.forEach(browserStackPlatformLinkedHashMap -> {
          // A LinkedHashMap copy keeps the platform's key order, except that a renamed key moves
          // to the end.
          LinkedHashMap<String, Object> platformCapabilities = new LinkedHashMap<>(browserStackPlatformLinkedHashMap);
          browserStackPlatformLinkedHashMap.forEach((key, value) -> {
            // Sanitize BrowserStack Capabilities
            for (String expectedCap : capsArray) {
              if (key.equalsIgnoreCase(expectedCap) && !key.equals(expectedCap)) {
                platformCapabilities.put(expectedCap, value);
                platformCapabilities.remove(key);
              }
            }
          });
          platformArrayList.add(platformCapabilities);
        });
        // Replaces the platforms list with the sanitized copies, so later code never sees the
        // original maps.
        finalBrowserStackYamlMap.put("platforms", platformArrayList);
      }
    }

    /**
     * Loads a PAC script from an http, https or ftp URL or from a local file, and returns the
     * first proxy it chooses for targetUrl. Returns null when the file is missing or any step
     * throws, including input too short for the scheme checks.
     */
    private static Proxy getPacProxyForURL(String pacString,String targetUrl) {
      try{
        UrlPacScriptSource pacScriptSource;
        if(pacString.substring(0,5).equalsIgnoreCase("http:") || pacString.substring(0,6).equalsIgnoreCase("https:") || pacString.substring(0,4).equalsIgnoreCase("ftp:")) {
          pacScriptSource= new UrlPacScriptSource(pacString);
        }else {
          File pacFile = new File( pacString );
          if(!pacFile.exists()) {
            LOGGER.error(String.format("Error occured which fetching proxy details from pac file: %s",pacString));
            return null;
          }
          // A local path is turned into a file: URL from its absolute path, because
          // UrlPacScriptSource takes a URL string.
          URL pacFileUrl = new URL("file:" + pacFile.getAbsolutePath());
          pacScriptSource = new UrlPacScriptSource(pacFileUrl.toURI().toURL().toString());
        }
        PacProxySelector proxySelector = new PacProxySelector(pacScriptSource);
        // Side effect: this PAC selector becomes the JVM-wide default ProxySelector for every
        // later connection.
        ProxySelector.setDefault(proxySelector);
        Proxy proxy = proxySelector.select(new URI(targetUrl)).get(0);
        // A DIRECT or address-less result is logged but still returned; setProxy rejects it before
        // storing anything.
        if ( proxy == null || proxy.address() == null || proxy.address().toString().isEmpty()) {
          if(proxy != null && proxy.type() == Proxy.Type.DIRECT) {
            LOGGER.info(String.format("Not setting proxy details from pac file due to DIRECT type: %s",pacString));
          } else {
            LOGGER.error(String.format("Error occured which fetching proxy details from pac file: %s",pacString));
          }
        }
        return proxy;
      }catch (Throwable e) {
        LOGGER.error(String.format("Error occured which fetching proxy details from pac file: %s",e));
        return null;
      }

    }

  }
