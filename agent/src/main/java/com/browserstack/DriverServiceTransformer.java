/*
 * Rewrites selected Selenium, Appium, Playwright and test-framework classes as the JVM loads them,
 * using Javassist to splice generated Java source into their methods and constructors. transform
 * filters by class name, parses the incoming bytes into one CtClass inside a class pool scoped to
 * the defining loader, then hands that CtClass and its declared members to a series of transform
 * helpers. Each helper checks the class name itself, gates on BrowserStackConfig flags and library
 * versions, and picks descriptors and parameter names per version. The injected code calls back
 * into com.browserstack utility classes and keeps per-thread state keyed by thread id in
 * BrowserStackDriverMap and PlaywrightDriverMap. init must run before the first transform, because
 * it sets the root pool and the configuration that every helper reads.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.Platform;
import com.browserstack.junit5.JunitExecutionListener;
import com.browserstack.junit5.JunitPatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.patch.BrowserStackClass;
import com.browserstack.patch.BrowserStackPatch;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.runtime.Desc;
import javassist.scopedpool.ScopedClassPoolFactoryImpl;
import javassist.scopedpool.ScopedClassPoolRepositoryImpl;
import org.json.JSONObject;

/**
 * State here belongs to the agent, not to one class: the root pool and the configuration set by
 * init are reused by every transform call. The JVM may call transform from whichever thread
 * triggers a class load.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    /**
     * Creates one Javassist pool per defining class loader, layered over rootPool, together with
     * the ScopedClassPoolRepositoryImpl singleton passed in transform. Types named in injected
     * code therefore resolve through the loader that defines the class being patched.
     */
    private ScopedClassPoolFactoryImpl scopedClassPoolFactory = new ScopedClassPoolFactoryImpl();
    /**
     * Stays null until init runs. transform passes it as the parent of every scoped pool, so init
     * has to be called first.
     */
    private ClassPool rootPool;
    /**
     * Drives every decision in transform and the helpers: which classes to patch, library
     * versions, capabilities, platforms and feature flags. It is read on each call, so
     * setBrowserStackConfig only affects classes transformed afterwards.
     */
    private BrowserStackConfig browserStackConfig;

    public BrowserStackConfig getBrowserStackConfig() {
        return browserStackConfig;
    }

    /**
     * Replaces the configuration for later transformations; classes already loaded keep the source
     * that was generated from the earlier configuration.
     */
    public void setBrowserStackConfig(BrowserStackConfig browserStackConfig) {
        this.browserStackConfig = browserStackConfig;
    }

    /**
     * Prepares the state transform relies on and must run before the transformer receives its
     * first class, or rootPool stays null.
     */
    public void init(BrowserStackConfig browserStackConfig) {
        // Makes Javassist's Desc look up classes through the thread context class loader, so class
        // lookups made at run time by injected code can see application classes.
        Desc.useContextClassLoader = true;
        // The default pool searches the system class path, and the scoped pools created in
        // transform fall back to it.
        rootPool = ClassPool.getDefault();
        this.browserStackConfig = browserStackConfig;
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        // Holds the incoming bytes until a successful rebuild replaces them. A filtered class, or
        // any Throwable raised during the patching below, therefore returns the class exactly as
        // it was loaded.
        byte[] byteCode = classfileBuffer;

        // Only classes named in TRANSFORM_CLASSES_ARRAY or registered with BrowserStackClass are
        // parsed; every other class is returned untouched, which keeps parsing cost off ordinary
        // class loads. Names arrive in internal form with slashes, such as
        // org/openqa/selenium/remote/RemoteWebDriver, which is why every comparison below uses
        // slashes.
        if (!Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY).contains(className)
                && !BrowserStackClass.shouldPatchClass(className)) {
            return byteCode;
        }

        // Creates a fresh scoped pool on each call, tied to the loader of this class. Compiling
        // injected code that names types such as org.openqa.selenium.remote.Response therefore
        // finds the versions the application itself loads.
        final ClassPool classPool = scopedClassPoolFactory.create(loader, rootPool, ScopedClassPoolRepositoryImpl.getInstance());
        try {
            // Parses the bytes the JVM supplied rather than re-reading the class file from the
            // class path, so changes made by any earlier transformer are kept.
            final CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
            // The member arrays are taken once and shared by every helper. Edits made through
            // these CtMethod objects accumulate in the same CtClass, but a member added by one
            // helper is not visible to the helpers that run after it.
            CtMethod[] ctMethods = ctClass.getDeclaredMethods();
            CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();

            // Hub redirection for the driver service and the two command executors, applied only
            // when shouldPatch is set. The comparisons ignore case but require the full internal
            // class name.
            if (getBrowserStackConfig().shouldPatch() && (className.equalsIgnoreCase("org/openqa/selenium/remote/service/DriverService")
                    || className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
                    || className.equalsIgnoreCase("io/appium/java_client/remote/AppiumCommandExecutor"))) {
                for (CtMethod method : ctMethods) {
                    // Every declared method that takes no arguments and returns java.net.URL now
                    // returns the hub URL before its own body can run. Code that asks the service
                    // or executor for its address therefore gets the hub.
                    if (method.getMethodInfo().getDescriptor().equalsIgnoreCase("()Ljava/net/URL;")) {
                        method.insertBefore("return new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl());");
                    }
                }
                // The execute prologue below is limited to HttpCommandExecutor, while the
                // constructor URL rewrite that follows applies to both executors.
                if (className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
                        || className.equalsIgnoreCase("io/appium/java_client/remote/AppiumCommandExecutor")) {
                    for (CtMethod method : ctMethods) {
                        StringBuilder builder = new StringBuilder();
                        // Builds one execute prologue that may swap the HTTP client for one bound
                        // to a fresh hub URL. The names command, client, defaultClientFactory and
                        // httpClientFactory refer to execute's parameter and to the executor's
                        // fields. If a Selenium release renames any of them, insertBefore throws,
                        // only this prologue is lost, and the catch below logs it.
                        if (method.getMethodInfo().getName().equals("execute") && className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")) {
                            try {
                                builder.append("try { \n");
                                // The swap happens only for commands other than NEW_SESSION, and
                                // only while the optimal-hub flag holds the string true. With the
                                // flag true, the first findElement call rebuilds the client; a
                                // NEW_SESSION call leaves the client unchanged.
                                builder.append("    if (!org.openqa.selenium.remote.DriverCommand.NEW_SESSION.equals(command.getName()) && com.browserstack.utils.UtilityMethods.getOptimalHubFlag().equals(\"true\")) { \n");
                                builder.append("        java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
                                // With no Selenium version configured, neither client line is
                                // appended, so the url local is built but the client stays as it
                                // was.
                                if (browserStackConfig.getSeleniumVersion() != null && !browserStackConfig.getSeleniumVersion().isEmpty()) {
                                    // Releases for which isComparableVersionSmall reports an age
                                    // below 4.0.0-alpha-7 create the client straight from the URL.
                                    // Later releases need a ClientConfig, which
                                    // getClientConfigWithProxy builds from the url local declared
                                    // just above, proxy settings included.
                                    if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-7")) {
                                        builder.append("        this.client = this.defaultClientFactory.createClient(url); \n");
                                    } else {
                                        builder.append(getClientConfigWithProxy());
                                        builder.append("        this.client = this.httpClientFactory.createClient(customConfig); \n");
                                    }
                                }
                                builder.append("    } \n");
                                // Any failure while rebuilding the client is swallowed, so the
                                // command still runs on the existing client.
                                builder.append("} catch (java.lang.Throwable e) { \n");
                                builder.append("} \n");
                                // Runs after the try block on every execute call, whatever the
                                // command, so the next call consumes a true flag. The client is
                                // rebuilt at most once each time the flag is set.
                                builder.append("com.browserstack.utils.UtilityMethods.setOptimalHubFlag(\"false\");");
                                method.insertBefore(builder.toString());
                            } catch (Throwable e) {
                                // Only this method's prologue is lost; the loop and the rest of
                                // the class transformation carry on.
                                LOGGER.error(String.format("Error in patching execute method: - %s",e));
                            }
                        }
                    }
                    // Every executor constructor whose descriptor mentions java/net/URL has its
                    // addressOfRemoteServer argument overwritten with the hub URL before the body
                    // uses it. This assignment refers to the parameter by name, so it needs the
                    // class to carry its parameter names.
                    for (CtConstructor constructor : ctConstructors) {
                        final String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                        if (constructorDescriptor.contains("java/net/URL")) {
                            constructor.insertBefore("addressOfRemoteServer = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl());");
                        }
                    }
                }
            }

            // Gauge processors are patched whether or not shouldPatch is set; the helper returns
            // at once for any other class.
            transformGauge(className, byteCode, ctClass, ctMethods, ctConstructors);

            // The driver-service and local-browser constructor rewrites are skipped when
            // shouldPatch is false.
            if (getBrowserStackConfig().shouldPatch()) {
                transformDriverService(className, byteCode, ctClass, ctMethods, ctConstructors);

                transformInternetExplorerDriver(className, byteCode, ctClass, ctMethods, ctConstructors);
                transformSafariDriver(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            // Called for every class. Inside, it decides per fragment whether shouldPatch,
            // accessibility, percy or test-ops settings apply to RemoteWebDriver.
            transformRemoteWebDriver(className, byteCode, ctClass, ctMethods, ctConstructors);

            transformRemoteWebElement(className, byteCode, ctClass, ctMethods, ctConstructors);

            transformAllureTestResult(className, byteCode, ctClass, ctMethods, ctConstructors);

            // The CDP endpoint rewrite applies only when the seleniumCdp capability key is
            // present, whatever its value.
            if (getBrowserStackConfig().getCapabilities() != null
                    && getBrowserStackConfig().getCapabilities().containsKey("seleniumCdp")) {
                transformCdpEndpointFinder(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            transformAppiumDriver(className, byteCode, ctClass, ctMethods, ctConstructors);

            if (getBrowserStackConfig().shouldPatch()) {
                transformPlaywrightLaunch(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            /*
             * CUCUMBER patches
             */
            if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().contains("cucumber")) {
                // The framework test uses contains, so any configured framework string that
                // includes cucumber gets the event and hook patches. The parallel data-provider
                // and reporter-file patches also need shouldPatch.
                transformTestNGCucumberRunner(className, byteCode, ctClass, ctMethods, ctConstructors);
                if (getBrowserStackConfig().shouldPatch()) {
                    transformDataProviderAnnotation(className, byteCode, ctClass, ctMethods, ctConstructors);
                    transformPluginOption(className, byteCode, ctClass, ctMethods, ctConstructors);
                }
            }
            // Test-ops sessions get log, Serenity event and, for a framework that is exactly
            // junit5, JUnit Platform listener patches, independent of shouldPatch.
            if (browserStackConfig.isTestOpsSession()) {
                transformLog4TestngLogger(className, byteCode, ctClass, ctMethods, ctConstructors);
                transformSerenityEventBus(className, byteCode, ctClass, ctMethods, ctConstructors);
                if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().equalsIgnoreCase("junit5")) {
                    transformJunitExecution(className, byteCode, ctClass, ctMethods, ctConstructors);
                }
            }
            // The Serenity test-context and registry-driven patches run before the shouldPatch
            // exit below, so they apply in both modes.
            transformSerenityForTestContext(className, byteCode, ctClass, ctMethods, ctConstructors);
            transformBrowserStack(className, byteCode, ctClass, ctMethods, ctConstructors);
            // Without shouldPatch the class is finished here. The patches below (parallel
            // configuration, JUnit, Surefire names, static drivers) apply only to patched runs.
            // detach removes the CtClass from the pool, so a later class with the same name is
            // parsed from its own bytes.
            if (!getBrowserStackConfig().shouldPatch()) {
                ctClass.rebuildClassFile();
                byteCode = ctClass.toBytecode();
                ctClass.detach();
                return byteCode;
            }
            // Applies only when a framework is configured and none of the SUPPORTED_FRAMEWORKS
            // entries occurs inside it as a substring. A null framework skips this patch.
            if (
                    (browserStackConfig.getFramework() != null &&
                            Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).noneMatch(s -> browserStackConfig.getFramework().contains(s)))
            ) {
                transformDefaultParallelExecutionConfiguration(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            /*
            JUNIT4 patches
             */
            if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().contains("junit4")) {
                // This check uses contains, while the next one uses equalsIgnoreCase. A framework
                // string that merely includes junit4 gets the Surefire booter patch; the JUnit 4
                // context patch needs the whole value to be junit4.
                transformBooterDeserializer(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().equalsIgnoreCase("junit4")) {
                transformJUnit4Context(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            //JUnit Jupiter
            if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().equalsIgnoreCase("junit5")) {
                // Needs the same exact junit5 match used for the test-ops JUnit listener above.
                transformTestMethodTestDescriptor(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            // Surefire report names are rewritten only in patched runs that have a non-TestNG
            // framework and a platform list.
            if (browserStackConfig.shouldPatch() && browserStackConfig.getFramework() != null
                    && !browserStackConfig.getFramework().contains("testng") && browserStackConfig.getPlatforms() != null) {
                transformSurefireReports(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            // Static-driver forwarding is opt-in through getStaticWebDriver and also needs
            // shouldPatch.
            if (browserStackConfig.shouldPatch() && browserStackConfig.getStaticWebDriver()) {
                transformWebDriversForStatic(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            // Final bytes of a patched run. The CtClass is detached afterwards so the pool does
            // not keep it.
            ctClass.rebuildClassFile();
            byteCode = ctClass.toBytecode();
            ctClass.detach();
        } catch (Throwable e) {
            LOGGER.error(e.getLocalizedMessage());
            e.printStackTrace();
        }

        return byteCode;
    }

    /**
     * Gauge processors listed as keys in GAUGE_TEST_EVENTS_MAP get a process prologue that reads
     * spec and scenario details from the incoming message and reports them to GaugeEventsHub. The
     * map's value names the request type: for a value V, the code calls message.getV() and
     * declares gauge.messages.Messages.V. A value that does not compile surfaces as
     * CannotCompileException and aborts the whole class transformation in transform.
     */
    private void transformGauge(String className, byte[] byteCode, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] ctConstructors) throws CannotCompileException {
        if (Constants.GAUGE_TEST_EVENTS_MAP.keySet().contains(className)) {
            for (CtMethod method : ctMethods) {
                StringBuilder builder = new StringBuilder();
                // The builder is created for every method but filled only for process, so every
                // other declared method receives an insertion of the empty string.
                if (method.getMethodInfo().getName().equalsIgnoreCase("process")) {
                    // The mapped name is pasted into both the type and the getter, so it has to
                    // match a nested type of gauge.messages.Messages exactly.
                    String gaugeExecutionRequestClass = Constants.GAUGE_TEST_EVENTS_MAP.get(className);
                    builder.append("try {");
                    builder.append("    gauge.messages.Messages." + gaugeExecutionRequestClass + " request = message.get" + gaugeExecutionRequestClass + "();");
                    builder.append("  gauge.messages.Messages.ExecutionInfo currentExecutionInfo = request.getCurrentExecutionInfo();");
                    builder.append("  java.util.List/*<String>*/ specTagsList = currentExecutionInfo.getCurrentSpec().getTagsList();");
                    builder.append("  java.util.List/*<String>*/ scenarioTagsList = currentExecutionInfo.getCurrentScenario().getTagsList();");
                    builder.append("  java.util.HashMap/*<String,Object>*/ eventsData = new java.util.HashMap/*<String,Object>*/();");
                    builder.append("  eventsData.put(\"specName\", currentExecutionInfo.getCurrentSpec().getName());");
                    builder.append("  eventsData.put(\"filePath\", currentExecutionInfo.getCurrentSpec().getFileName());");
                    builder.append("  eventsData.put(\"scenarioName\", currentExecutionInfo.getCurrentScenario().getName());");
                    builder.append("  eventsData.put(\"specTagsList\", specTagsList);");
                    builder.append("  eventsData.put(\"scenarioTagsList\", scenarioTagsList);");
                    // The class name chooses the event: a starting processor reports
                    // scenarioStarted, and an ending processor reports scenarioFinished with the
                    // scenario's failed flag. A mapped class that matches neither still gathers
                    // the data but reports nothing.
                    if (className.contains("ScenarioExecutionStartingProcessor")) {
                        builder.append("com.browserstack.gaugeHub.GaugeEventsHub.scenarioStarted(eventsData);");
                    }
                    if (className.contains("ScenarioExecutionEndingProcessor")) {
                        builder.append("com.browserstack.gaugeHub.GaugeEventsHub.scenarioFinished(eventsData,currentExecutionInfo.getCurrentScenario().getIsFailed());");
                    }
                    builder.append("}");
                    // Errors in the injected code go to logExceptionFromPatch and do not stop
                    // Gauge's own processing.
                    builder.append("catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);}");
                }
                method.insertBefore(builder.toString());
            }
        }
    }

    /**
     * Builds source text for the JSON Wire RemoteWebDriver constructor. It fills a
     * DesiredCapabilities object named browserstackDesiredCapabilities from the configuration,
     * then merges it with the caller's capabilities. Values known at transform time are written in
     * as literals, while the platform is chosen at run time from the thread name, so one patched
     * constructor serves every platform. The caller's parameter is named desiredCapabilities
     * before Selenium 3.6.0 and capabilities from then on, which is why the closing merge differs
     * by version.
     */
    private String modifyBrowserStackCaps()
    {
        StringBuilder browserStackCapsBuilder = new StringBuilder();
        HashMap<String, String> jsonWireMap = BrowserStackConfig.getJsonWireHashMap();
        browserStackCapsBuilder.append("org.openqa.selenium.remote.DesiredCapabilities browserstackDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities();\n");
        // The user name and access key are taken from the configuration at transform time and
        // written into the generated source as literals under browserstack.user and
        // browserstack.key.
        browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.user\", \"" + getBrowserStackConfig().getUserName() + "\");\n");
        browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.key\", \"" + getBrowserStackConfig().getAccessKey() + "\");\n");
        // A build identifier that is null, or that is the literal text null, is left out.
        if (this.browserStackConfig.getBuildIdentifier() != null && !this.browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null"))
        { browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.buildIdentifier\", \"" + getBrowserStackConfig().getBuildIdentifier() + "\");\n"); }
        // castNullToBoolean treats a null local flag as off. The identifier is added only if the
        // running LocalFactory has one or the local options name one; getLocalIdentifier prefers
        // the former.
        if (UtilityMethods.castNullToBoolean(this.browserStackConfig.getBrowserstackLocal()))
        {
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.local\", \"" + getBrowserStackConfig().getBrowserstackLocal() + "\");\n");
            if ((LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null)
                || (this.browserStackConfig.getBrowserStackLocalOptions() != null && this.browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") != null))
            {
                browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.localIdentifier\", \"" + getLocalIdentifier() + "\");\n");
            }
        }
        // The app path goes through escapeForLiteral, so a Windows path keeps its backslashes
        // inside the literal.
        if (this.browserStackConfig.getAppOptions() != null && this.browserStackConfig.getAppOptions().containsKey("app")) {
            String key = "app";
            String app = (String) getBrowserStackConfig().getAppOptions().get(key);
            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability( \"" + key + "\", \"" + escapeForLiteral(app) +"\");\n");
        }
        // Each configured capability is first renamed through the JSON Wire map, then emitted by
        // type: Booleans bare, HashMaps as a local map built by parseOptionsToInjectInBuilder,
        // ArrayLists as a local list of strings, anything else as an escaped string. If the mapped
        // key is goog:chromeOptions, its map local is googchromeOptionsoptionsMap, because the
        // local name keeps only letters and digits.
        getBrowserStackConfig().getCapabilities().forEach((key, value) -> {
            String capabilityKey = (jsonWireMap.containsKey(key)) ? jsonWireMap.get(key) : key;
            // The sanitized name is computed before the appium: prefix is added, so the prefix
            // never changes local variable names.
            String sanitizeCapabilityKey = capabilityKey.replaceAll("[^a-zA-Z0-9]","");
            capabilityKey = prefixedKeyAppium(capabilityKey);
            // Only Booleans keep their type. List elements and other plain values become strings,
            // so a numeric capability of 30 arrives as the string 30.
            if(value instanceof Boolean){
                browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ value +");\n");
            }else if(value instanceof HashMap) {
                final StringBuilder capsBuilder = new StringBuilder();
                String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, value, capsBuilder);
                browserStackCapsBuilder.append(parsedObjectString);
                browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ sanitizeCapabilityKey + "optionsMap );\n");
            }else if(value instanceof ArrayList) {
                // Every list element is written as a quoted, escaped string, whatever its own
                // type.
                browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " +  sanitizeCapabilityKey +"optionsArray = new java.util.ArrayList/*<String>*/();\n");
                ((ArrayList) value).forEach((arrElement) -> {
                    browserStackCapsBuilder.append("       " + sanitizeCapabilityKey +"optionsArray.add(\"" + escapeForLiteral(arrElement) + "\"); \n");
                });
                browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ sanitizeCapabilityKey + "optionsArray);\n");
            }else {
                browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", \""+ escapeForLiteral(value) +"\");\n");
            }
        });
        // Run-time platform selection. The thread name is split on @ and its last piece taken: a
        // worker named pool-1@2 yields 2, while a name without @ yields the whole name. A system
        // property keyed by the full thread name records the index, which is 0 when the name has
        // no @ and the suffix otherwise.
        browserStackCapsBuilder.append("    java.lang.String threadName = Thread.currentThread().getName();\n");
        browserStackCapsBuilder.append("    java.lang.String [] threadSplit = threadName.split(\"[@]\");\n");
        browserStackCapsBuilder.append("    java.lang.String sessionCount = threadSplit[threadSplit.length -1];\n");
        browserStackCapsBuilder.append("    java.lang.String sessionName = Thread.currentThread().getName();\n");
        browserStackCapsBuilder.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
        browserStackCapsBuilder.append("    if(sessionName.equals(String.valueOf(sessionCount))) { \n");
        browserStackCapsBuilder.append("        System.setProperty(sessionName, String.valueOf(platformCount)); }\n");
        browserStackCapsBuilder.append("    else { \n");
        browserStackCapsBuilder.append("        System.setProperty(sessionName, sessionCount); }\n");
        // A platformIndex from the environment, or else from system properties, is read now, at
        // transform time. It is written in as a literal that overrides the thread-derived index in
        // every generated run, and the environment takes precedence over the system property.
        String platformIndex = (System.getenv("platformIndex") != null) ? System.getenv("platformIndex") : System.getProperty("platformIndex");
        if (platformIndex != null) {
            browserStackCapsBuilder.append("    System.setProperty(sessionName, \"" + platformIndex + "\"); \n");
        }
        // Emits one guarded block per configured platform, in list order. platformCount counts the
        // blocks at run time, so only the block whose position equals the recorded index applies:
        // with three platforms and index 1, only the second block sets os, browser and that
        // platform's own capabilities. These are set after the shared ones and replace them for
        // the same key.
        if (getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty())
        {
            getBrowserStackConfig().getPlatforms().forEach((platform) -> {
                browserStackCapsBuilder.append("    if(System.getProperty(sessionName).equals(String.valueOf(platformCount))) { \n");
                if (platform.getOs() != null)
                {
                    browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"os\", \"" + platform.getOs() + "\");\n");
                }
                if (platform.getOsVersion() != null)
                {
                    browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"os_version\", \"" + platform.getOsVersion() + "\");\n");
                }
                // browser and browser_version are emitted even when unset, in which case the value
                // is the text null.
                browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browser\", \"" + platform.getBrowser() + "\");\n");
                browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browser_version\", \"" + platform.getBrowserVersion() + "\");\n");
                // Unlike the shared loop above, platform capability keys get no appium: prefix.
                platform.getCapabilities().forEach((capName, capValue) -> {
                    String capabilityKey = (jsonWireMap.containsKey(capName)) ? jsonWireMap.get(capName) : capName;
                    String sanitizeCapabilityKey = capabilityKey.replaceAll("[^a-zA-Z0-9]","");
                    if(capValue instanceof Boolean){
                        browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ capValue +");\n");
                    }else if(capValue instanceof HashMap) {
                        final StringBuilder capsBuilder = new StringBuilder();
                        String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, capValue, capsBuilder);
                        browserStackCapsBuilder.append(parsedObjectString);
                        browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ sanitizeCapabilityKey + "optionsMap );\n");
                    }else if(capValue instanceof ArrayList) {
                        browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " +  sanitizeCapabilityKey +"optionsArray = new java.util.ArrayList/*<String>*/();\n");
                        ((ArrayList) capValue).forEach((arrElement) -> {
                            browserStackCapsBuilder.append("       " + sanitizeCapabilityKey +"optionsArray.add(\"" + escapeForLiteral(arrElement) + "\"); \n");
                        });
                        browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ sanitizeCapabilityKey + "optionsArray);\n");
                    }else {
                        browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", \""+ escapeForLiteral(capValue) +"\");\n");
                    }
                });
                browserStackCapsBuilder.append("    } \n");
                browserStackCapsBuilder.append("    platformCount = Integer.valueOf(platformCount.intValue() + 1); \n");
            });
        }
        // Closing merge, chosen by Selenium version. Selenium's merge copies the argument's
        // entries into the receiver. Below 3.3.0, the caller's desiredCapabilities therefore win
        // over configured values; from 3.3.0 up to 3.6.0, configured values win. From 3.6.0 on,
        // configured values are merged over a copy of the capabilities parameter.
        if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(), "3.3.0"))
        {
            browserStackCapsBuilder.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
            browserStackCapsBuilder.append("        desiredCapabilities = browserstackDesiredCapabilities.merge(newDesiredCapabilities);\n");
        }
        else if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(), "3.6.0"))
        {
            browserStackCapsBuilder.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
            browserStackCapsBuilder.append("        desiredCapabilities = newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
        }
        else
        {
            // The copy is built from the capabilities parameter, so the moz:debuggerAddress
            // clearing below edits only the copy.
            browserStackCapsBuilder.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(capabilities);\n");
            browserStackCapsBuilder.append("    try { \n");
            // When the caller's capabilities carry moz:debuggerAddress and the configured browser
            // is not firefox, that key is cleared in the copy before the merge. Any error here is
            // ignored, so the merge still runs.
            browserStackCapsBuilder.append("        if (capabilities.getCapability(\"moz:debuggerAddress\") != null && browserstackDesiredCapabilities.getCapability(\"browser\") != null){ \n");
            browserStackCapsBuilder.append("            String browserName = java.lang.String.valueOf(browserstackDesiredCapabilities.getCapability(\"browser\")); \n");
            browserStackCapsBuilder.append("            if (!browserName.equalsIgnoreCase(\"firefox\")){ \n newDesiredCapabilities.setCapability(\"moz:debuggerAddress\", null); } \n");
            browserStackCapsBuilder.append("        } \n");
            browserStackCapsBuilder.append("    } catch (java.lang.Throwable e) {} \n");
            browserStackCapsBuilder.append("    capabilities = newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
        }
        return browserStackCapsBuilder.toString();
    }

    /**
     * Produces source for W3C accessibility-only sessions. The generated code records Chrome args
     * for later use and makes sure the bstack:options map in the second constructor argument ($2)
     * carries the accessibility flag, the accessibility configuration and, when known at transform
     * time, the project and build names.
     */
    private String modifyAccessibilityCapsW3C() {
        StringBuilder accessibilityCapsBuilder = new StringBuilder();
        // projectName is read from the capabilities at transform time and written in as a literal,
        // as is the build name from getStaticBuildName.
        String projectName = browserStackConfig.getCapabilities() != null &&
                browserStackConfig.getCapabilities().get("projectName") != null
                ? browserStackConfig.getCapabilities().get("projectName").toString() : null;
        String buildName = UtilityMethods.getStaticBuildName(browserStackConfig);
        accessibilityCapsBuilder.append("try {");
        accessibilityCapsBuilder.append(
                "  java.util.Map/*<String, Object>*/ chromeOptions = "
                        + "(java.util.Map/*<String, Object>*/) $2.getCapability(org.openqa.selenium.chrome.ChromeOptions.CAPABILITY);");
        accessibilityCapsBuilder.append("  if (chromeOptions != null) {");
        accessibilityCapsBuilder.append("      java.util.List/*<String>*/ chromeOptionArgs = (java.util.List/*<String>*/) chromeOptions.get(\"args\");");
        accessibilityCapsBuilder.append("      com.browserstack.config.BrowserStackConfig.getInstance().setChromeOptionsArgs(chromeOptionArgs);");
        accessibilityCapsBuilder.append("  }");
        accessibilityCapsBuilder.append("  java.util.Map/*<String, Object>*/ bstackOptions;");
        accessibilityCapsBuilder.append("  boolean isBstackOptionEmpty = false;");
        // If the capabilities already hold a bstack:options map, that same map object is updated
        // and never set again, so $2 sees the change only through that shared map. Otherwise a new
        // map is created and, further down, $2 is replaced by a MutableCapabilities copy that
        // carries it.
        accessibilityCapsBuilder.append("  bstackOptions = (java.util.Map/*<String, Object>*/) $2.getCapability(\"bstack:options\");");
        accessibilityCapsBuilder.append("  if (bstackOptions == null) {");
        accessibilityCapsBuilder.append("      isBstackOptionEmpty = true;");
        accessibilityCapsBuilder.append("      bstackOptions = new java.util.HashMap/*<String, Object>*/();");
        accessibilityCapsBuilder.append("  }");
        accessibilityCapsBuilder.append("  bstackOptions.put(\"accessibility\", \"true\");");
        accessibilityCapsBuilder.append(
                "  bstackOptions.put(\"accessibilityOptions\", "
                        + "com.browserstack.config.BrowserStackConfig.getInstance().getAccessibilityConfiguration());");
        if (projectName != null) {
            accessibilityCapsBuilder.append("  bstackOptions.put(\"projectName\", \"" + projectName + "\");");
        }
        if (buildName != null) {
            accessibilityCapsBuilder.append("  bstackOptions.put(\"buildName\", \"" + buildName + "\");");
        }
        accessibilityCapsBuilder.append("  if (isBstackOptionEmpty) {");
        accessibilityCapsBuilder.append("    org.openqa.selenium.MutableCapabilities userCaps "
                        + "= new org.openqa.selenium.MutableCapabilities($2);");
        accessibilityCapsBuilder.append("    userCaps.setCapability(\"bstack:options\", bstackOptions);");
        accessibilityCapsBuilder.append("    $2 = userCaps;");
        accessibilityCapsBuilder.append("  }");
        accessibilityCapsBuilder.append("}");
        // Any failure, such as a bstack:options value that is not a Map, is logged, and the
        // constructor carries on with whatever $2 holds at that point.
        accessibilityCapsBuilder.append("catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);}");
        return accessibilityCapsBuilder.toString();
    }

    /**
     * JSON Wire variant. Every accessibility option becomes a flat capability prefixed
     * browserstack.accessibilityOptions., and the result is merged into a copy of $2.
     * isLowSeleniumVersion chooses DesiredCapabilities, which the pre-3.3.0 constructor path
     * requests, and MutableCapabilities otherwise.
     */
    private String modifyAccessibilityCapsJsonWp(boolean isLowSeleniumVersion) {
        StringBuilder accessibilityCapsBuilder = new StringBuilder();
        String projectName =
                browserStackConfig.getCapabilities() != null
                        && browserStackConfig.getCapabilities().get("projectName") != null
                        ? browserStackConfig.getCapabilities().get("projectName").toString()
                        : null;
        String buildName = UtilityMethods.getStaticBuildName(browserStackConfig);
        // The options map is iterated directly. A null map throws NullPointerException out of this
        // method, and transformRemoteWebDriver's catch receives it.
        HashMap<String, Object> accessibilityOptions = browserStackConfig.accessibilityOptions;
        accessibilityCapsBuilder.append("try {");
        if (isLowSeleniumVersion) {
            accessibilityCapsBuilder.append(
                    "org.openqa.selenium.remote.DesiredCapabilities userCaps "
                            + "= new org.openqa.selenium.remote.DesiredCapabilities($2);");
            accessibilityCapsBuilder.append(
                    "org.openqa.selenium.remote.DesiredCapabilities accessibilityCaps "
                            + "= new org.openqa.selenium.remote.DesiredCapabilities();");
        } else {
            accessibilityCapsBuilder.append(
                    "org.openqa.selenium.MutableCapabilities userCaps "
                            + "= new org.openqa.selenium.MutableCapabilities($2);");
            accessibilityCapsBuilder.append(
                    "org.openqa.selenium.MutableCapabilities accessibilityCaps = new org.openqa.selenium.MutableCapabilities();");
        }
        // Every value becomes a quoted string: option x with value 1 gives capability
        // browserstack.accessibilityOptions.x set to "1". The includeIssueType entry is itself a
        // map, whose entries are flattened one level further; key k gives
        // browserstack.accessibilityOptions.includeIssueType.k.
        accessibilityOptions.forEach((key, value) -> {
            if (key.equals("includeIssueType")) {
                HashMap<String, Object> issueTypeMap =
                        (HashMap<String, Object>) accessibilityOptions.get("includeIssueType");
                issueTypeMap.forEach(
                        (k, v) -> {
                            String capName = String.format("browserstack.accessibilityOptions.includeIssueType.%s", k);
                            accessibilityCapsBuilder.append(String.format("accessibilityCaps.setCapability(\"%s\", \"%s\");", capName, v));
                        });
            } else {
                String capName = String.format("browserstack.accessibilityOptions.%s", key);
                accessibilityCapsBuilder.append(
                        String.format("accessibilityCaps.setCapability(\"%s\", \"%s\");", capName, value));
            }
        });
        accessibilityCapsBuilder.append(
                "accessibilityCaps.setCapability(\"browserstack.accessibility\", \"true\");");
        // project and build use the JSON Wire names. Their values come from the configuration at
        // transform time.
        if (projectName != null) {
            accessibilityCapsBuilder.append(String.format("userCaps.setCapability(\"%s\", \"%s\");", "project", projectName));
        }
        if (buildName != null) {
            accessibilityCapsBuilder.append(String.format("userCaps.setCapability(\"%s\", \"%s\");", "build", buildName));
        }
        // merge copies the accessibility entries into userCaps, so they replace same-named user
        // capabilities, and $2 then refers to the merged copy.
        accessibilityCapsBuilder.append("$2 = userCaps.merge(accessibilityCaps);");
        accessibilityCapsBuilder.append("}");
        accessibilityCapsBuilder.append("catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);}");
        return accessibilityCapsBuilder.toString();
    }

    /**
     * Builds the Java source text that sets the BrowserStack W3C capabilities, from the configuration,
     * the capabilities and the platforms, for injection into the driver code.
     */
    private String modifyBrowserStackW3CCaps() {
        // Entries meant for bstack:options are gathered in seleniumCapsMap, while capabilities
        // allowed at root go straight onto browserstackDesiredCapabilities. At the end, the map is
        // placed under bstack:options and everything is merged with the caller's capabilities.
        StringBuilder browserStackCapsBuilder = new StringBuilder();

        HashMap<String, String> w3CHashMap = BrowserStackConfig.getW3CHashMap();
        browserStackCapsBuilder.append("org.openqa.selenium.MutableCapabilities browserstackDesiredCapabilities = new org.openqa.selenium.MutableCapabilities();\n");
        browserStackCapsBuilder.append("java.util.HashMap/*<String,Object>*/ seleniumCapsMap = new java.util.HashMap/*<String,Object>*/();\n");

        // The W3C names userName and accessKey go inside bstack:options, unlike the
        // browserstack.user keys of the JSON Wire builder.
        browserStackCapsBuilder.append("    seleniumCapsMap.put(\"userName\", \"" + getBrowserStackConfig().getUserName() + "\");\n");
        browserStackCapsBuilder.append("    seleniumCapsMap.put(\"accessKey\", \"" + getBrowserStackConfig().getAccessKey() + "\");\n");

        // For turbo-scale sessions, only option names found in ATS_SPECIFIC_CAPS, compared without
        // regard to case, are copied, each as a string; every other turbo-scale option is dropped
        // here.
        if (getBrowserStackConfig().isTurboScaleSession()){
            HashMap<String, Object> turboScaleOptions = getBrowserStackConfig().getTurboScaleOptions();
            turboScaleOptions.forEach((capName, capValue) -> {
                if(Arrays.stream(Constants.ATS_SPECIFIC_CAPS)
                        .anyMatch(item -> item.equalsIgnoreCase(capName))){
                    browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capName + "\", \"" + capValue + "\");\n");
                }
            });
        }

        if (this.browserStackConfig.getBuildIdentifier() != null && !this.browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")){
            browserStackCapsBuilder.append("        seleniumCapsMap.put(\"buildIdentifier\", \"" + getBrowserStackConfig().getBuildIdentifier() + "\");\n");
        }

        if(UtilityMethods.castNullToBoolean(this.browserStackConfig.getBrowserstackLocal())){
            browserStackCapsBuilder.append("    seleniumCapsMap.put(\"local\", \"" + getBrowserStackConfig().getBrowserstackLocal() + "\");\n");

            if ( (LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null)
            || (this.browserStackConfig.getBrowserStackLocalOptions() != null && this.browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") != null)){
                browserStackCapsBuilder.append("    seleniumCapsMap.put(\"localIdentifier\", \"" + getLocalIdentifier() + "\");\n");
            }
        }

        if (this.browserStackConfig.getAppOptions() != null && this.browserStackConfig.getAppOptions().containsKey("app")){
            String app = (String) getBrowserStackConfig().getAppOptions().get("app");
            // The app goes under the root key appium:app, not into bstack:options.
            String key = "appium:app";
            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability( \"" + key + "\", \"" + escapeForLiteral(app) + "\");\n");
        }

        getBrowserStackConfig().getCapabilities().forEach((key, value) -> {
            String capabilityKey = w3CHashMap.containsKey(key) ? w3CHashMap.get(key): key;
            String sanitizeCapabilityKey = capabilityKey.replaceAll("[^a-zA-Z0-9]","");

            // Side effect at transform time: args from a chromeOptions capability are stored in
            // the shared BrowserStackConfig instance. A value of any other shape only logs at
            // debug level.
            try{
                if(key.equals("chromeOptions")){
                    Map<String, Object> chromeOption = (Map)value;
                    List<String> chromeOptionArgs = (List) chromeOption.get("args");
                    BrowserStackConfig.getInstance().setChromeOptionsArgs(chromeOptionArgs);
                }
            }
            catch (Exception e){
                LOGGER.debug("Unable to set chromeOptions");
            }

            // Routing rule: a key stays at root when checkIfCapAllowedAtRoot accepts it, or when
            // it is listed in APPIUM_ALLOWED_CAPS and an app is configured; every other key goes
            // into seleniumCapsMap. So a listed Appium key without an app lands in bstack:options,
            // and with an app it becomes appium:key at root.
            if (!UtilityMethods.checkIfCapAllowedAtRoot(capabilityKey)
                    && !(Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(capabilityKey)
                    && getBrowserStackConfig().getAppOptions() != null
                    && getBrowserStackConfig().getAppOptions().containsKey("app"))){
                // Inside bstack:options, Booleans are not treated specially and fall to the last
                // branch, which emits them as the strings true or false.
                if(value instanceof HashMap){
                    StringBuilder builder = new StringBuilder();
                    String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, value, builder);
                    browserStackCapsBuilder.append(parsedObjectString);
                    browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsMap );\n");
                } else if (value instanceof ArrayList) {
                    browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " + sanitizeCapabilityKey + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
                    ((ArrayList<?>) value).forEach(arrElement -> {
                        browserStackCapsBuilder.append("       " + sanitizeCapabilityKey + "optionsArray.add(\"" + escapeForLiteral(arrElement) + "\"); \n");
                    });
                    browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsArray);\n");
                }
                else{
                    browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", \"" + escapeForLiteral(value) + "\");\n");
                }
            }
            else {
                capabilityKey = prefixedKeyAppium(capabilityKey);
                if(value instanceof Boolean){
                    browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + value + ");\n");
                }
                else if(value instanceof HashMap){
                    StringBuilder builder = new StringBuilder();
                    String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, value, builder);
                    browserStackCapsBuilder.append(parsedObjectString);
                    browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsMap );\n");
                }
                else if(value instanceof ArrayList){
                    browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " + sanitizeCapabilityKey + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
                    ((ArrayList<?>)value).forEach(arrElement -> {
                        browserStackCapsBuilder.append("       " + sanitizeCapabilityKey + "optionsArray.add(\"" + escapeForLiteral(arrElement) + "\"); \n");
                    });
                    browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsArray);\n");
                }
                else{
                    browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", \"" + escapeForLiteral(value) + "\");\n");
                }
            }
        });

        // Uses the same run-time platform selection as the JSON Wire builder: the thread-name
        // suffix after the last @ (or 0) is stored in a system property keyed by the thread name.
        browserStackCapsBuilder.append("    java.lang.String threadName = Thread.currentThread().getName();\n");
        browserStackCapsBuilder.append("    java.lang.String [] threadSplit = threadName.split(\"[@]\");\n");
        browserStackCapsBuilder.append("    java.lang.String sessionCount = threadSplit[threadSplit.length -1];\n");
        browserStackCapsBuilder.append("    java.lang.String sessionName = Thread.currentThread().getName();\n");
        browserStackCapsBuilder.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
        browserStackCapsBuilder.append("    if(sessionName.equals(String.valueOf(sessionCount))) { \n");
        browserStackCapsBuilder.append("        System.setProperty(sessionName, String.valueOf(platformCount)); }\n");
        browserStackCapsBuilder.append("    else { \n");
        browserStackCapsBuilder.append("        System.setProperty(sessionName, sessionCount); }\n");


        // As in the JSON Wire builder, a platformIndex found at transform time is written in and
        // takes precedence over the thread-derived index.
        String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");
        if (platformIndex != null){
            browserStackCapsBuilder.append("    System.setProperty(sessionName, \"" + platformIndex + "\"); \n");
        }

        if(getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty()){
            getBrowserStackConfig().getPlatforms().forEach(platform -> {
                // In each platform block, the browser is written under both browserName and
                // browser inside bstack:options. browserVersion is written even when unset, as the
                // text null.
                browserStackCapsBuilder.append("    if(System.getProperty(sessionName).equals(String.valueOf(platformCount))) { \n");
                if(platform.getOs() != null) {
                    browserStackCapsBuilder.append("        seleniumCapsMap.put(\"os\", \"" + platform.getOs() + "\");\n");
                }
                if(platform.getOsVersion() != null){
                    browserStackCapsBuilder.append("        seleniumCapsMap.put(\"osVersion\", \"" + platform.getOsVersion() + "\");\n");
                }
                if(platform.getBrowser() != null){
                    String browser = platform.getBrowser();
                    browserStackCapsBuilder.append("        seleniumCapsMap.put(\"browserName\", \"" + browser + "\");\n");
                    browserStackCapsBuilder.append("        seleniumCapsMap.put(\"browser\", \"" + browser + "\");\n");
                }
                browserStackCapsBuilder.append("        seleniumCapsMap.put(\"browserVersion\", \"" + platform.getBrowserVersion() + "\");\n");

                // Platform capabilities follow the same routing as the shared ones. Because they
                // come later in the generated code, they overwrite the shared values for equal
                // keys.
                platform.getCapabilities().forEach((capName, capValue) -> {
                    String capabilityKey = w3CHashMap.containsKey(capName) ? w3CHashMap.get(capName): capName;
                    String sanitizeCapabilityKey = capabilityKey.replaceAll("[^a-zA-Z0-9]","");

                    try{
                        if(capName.equals("chromeOptions")){
                            Map<String, Object> chromeOption = (Map)capValue;
                            List<String> chromeOptionArgs = (List) chromeOption.get("args");
                            BrowserStackConfig.getInstance().setChromeOptionsArgs(chromeOptionArgs);
                        }
                    }
                    catch (Exception e){
                        LOGGER.debug("Unable to set chromeOptions");
                    }

                    if (!UtilityMethods.checkIfCapAllowedAtRoot(capabilityKey)
                            && !(Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(capabilityKey)
                            && getBrowserStackConfig().getAppOptions() != null
                            && getBrowserStackConfig().getAppOptions().containsKey("app"))) {
                        if (capValue instanceof HashMap) {
                            StringBuilder builder = new StringBuilder();
                            String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, capValue, builder);
                            browserStackCapsBuilder.append(parsedObjectString);
                            browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsMap );\n");
                        } else if (capValue instanceof ArrayList) {
                            browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " + sanitizeCapabilityKey + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
                            ((ArrayList<?>) capValue).forEach(arrElement -> {
                                browserStackCapsBuilder.append("       " + sanitizeCapabilityKey + "optionsArray.add(\"" + escapeForLiteral(arrElement) + "\"); \n");
                            });
                            browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsArray);\n");
                        } else {
                            browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", \"" + escapeForLiteral(capValue) + "\");\n");
                        }
                    }
                    else {
                        capabilityKey = prefixedKeyAppium(capabilityKey);
                        if(capValue instanceof Boolean){
                            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + capValue + ");\n");
                        }
                        else if(capValue instanceof HashMap){
                            StringBuilder builder = new StringBuilder();
                            String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, capValue, builder);
                            browserStackCapsBuilder.append(parsedObjectString);
                            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsMap );\n");
                        }
                        else if(capValue instanceof ArrayList){
                            browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " + sanitizeCapabilityKey + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
                            ((ArrayList<?>)capValue).forEach(arrElement -> {
                                browserStackCapsBuilder.append("       " + sanitizeCapabilityKey + "optionsArray.add(\"" + escapeForLiteral(arrElement) + "\"); \n");
                            });
                            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsArray);\n");
                        }
                        else{
                            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", \"" + escapeForLiteral(capValue) + "\");\n");
                        }
                    }
                });
                browserStackCapsBuilder.append("    } \n");
                browserStackCapsBuilder.append("    platformCount = Integer.valueOf(platformCount.intValue() + 1); \n");
            });
        }

        // Below 3.6.0 the caller's parameter is desiredCapabilities. An existing bstack:options
        // map in it is extended with putAll, so configured entries replace the caller's same keys
        // while the caller's other entries stay. The final merge direction then depends on 3.3.0,
        // as in modifyBrowserStackCaps.
        if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(),"3.6.0")){
            browserStackCapsBuilder.append("    if (desiredCapabilities.asMap().containsKey(\"bstack:options\")) {\n");
            browserStackCapsBuilder.append("        java.util.HashMap/*<String,Object>*/ capabilitiesObject = (java.util.HashMap/*<String,Object>*/) desiredCapabilities.getCapability(\"bstack:options\");\n");
            browserStackCapsBuilder.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", capabilitiesObject);\n");
            browserStackCapsBuilder.append("    } else {\n");
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", seleniumCapsMap); }\n");
            browserStackCapsBuilder.append("    org.openqa.selenium.MutableCapabilities mutableCapabilities = new org.openqa.selenium.MutableCapabilities(desiredCapabilities);\n");
            if(UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(),"3.3.0")){
                browserStackCapsBuilder.append("    desiredCapabilities = browserstackDesiredCapabilities.merge(mutableCapabilities);\n");
            }
            else {
                browserStackCapsBuilder.append("    desiredCapabilities = mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
            }
        }
        else {
            // From 3.6.0 on, browserName and browserVersion are lifted out of seleniumCapsMap to
            // root, where W3C defines them. If no platform set them, the values set are null.
            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"browserName\", seleniumCapsMap.get(\"browserName\"));\n");
            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"browserVersion\", seleniumCapsMap.get(\"browserVersion\"));\n");
            // A capability whose key includes the double quotes, "bstack:options", is handled
            // separately. Only its sessionName is carried into seleniumCapsMap, and the quoted key
            // is cleared in the copy below. If that map has no sessionName, the text null is
            // stored.
            browserStackCapsBuilder.append("    String bstackOptionsQuoted = \"\\\"bstack:options\\\"\";");
            browserStackCapsBuilder.append("    if (capabilities.asMap().containsKey(bstackOptionsQuoted)) {\n");
            browserStackCapsBuilder.append("        java.util.HashMap/*<String,Object>*/ quoteCapsObject = (java.util.HashMap/*<String,Object>*/) capabilities.getCapability(bstackOptionsQuoted);\n");
            browserStackCapsBuilder.append("        seleniumCapsMap.put(\"sessionName\", String.valueOf(quoteCapsObject.get(\"sessionName\")));\n");
            browserStackCapsBuilder.append("    }\n");
            browserStackCapsBuilder.append("    if (capabilities.asMap().containsKey(\"bstack:options\")) {\n");
            browserStackCapsBuilder.append("        java.util.HashMap/*<String,Object>*/ capabilitiesObject = (java.util.HashMap/*<String,Object>*/) capabilities.getCapability(\"bstack:options\");\n");
            browserStackCapsBuilder.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", capabilitiesObject);\n");
            browserStackCapsBuilder.append("    } else {\n");
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", seleniumCapsMap);\n");
            browserStackCapsBuilder.append("    }\n");
            // Clearing happens on this copy rather than on capabilities itself. Merging
            // browserstackDesiredCapabilities into it last lets configured values win over the
            // caller's.
            browserStackCapsBuilder.append("    org.openqa.selenium.MutableCapabilities mutableCapabilities = new org.openqa.selenium.MutableCapabilities(capabilities);\n");
            browserStackCapsBuilder.append("    try { \n");
            browserStackCapsBuilder.append("        if (capabilities.getCapability(bstackOptionsQuoted) != null) {\n");
            browserStackCapsBuilder.append("            mutableCapabilities.setCapability(bstackOptionsQuoted, (String) null);\n");
            browserStackCapsBuilder.append("        }\n");
            browserStackCapsBuilder.append("        if (capabilities.getCapability(\"moz:debuggerAddress\") != null && browserstackDesiredCapabilities.getCapability(\"browserName\") != null){ \n");
            browserStackCapsBuilder.append("            String browserName = java.lang.String.valueOf(browserstackDesiredCapabilities.getCapability(\"browserName\")); \n");
            browserStackCapsBuilder.append("            if (!browserName.equalsIgnoreCase(\"firefox\")){ \n mutableCapabilities.setCapability(\"moz:debuggerAddress\", (String) null); } \n");
            browserStackCapsBuilder.append("        } \n");
            browserStackCapsBuilder.append("    } catch (Throwable e) {} \n");
            browserStackCapsBuilder.append("    capabilities = mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
        }
        return browserStackCapsBuilder.toString();
    }

    /**
     * Builds the capability JSON that transformPlaywrightLaunch URL-encodes into the connect
     * endpoint. Unlike the Selenium builders, it resolves the platform now, at transform time, so
     * the endpoint written into the class carries a single platform.
     */
    private JSONObject getPlaywrightCaps(){
        JSONObject capabilitiesObject = new JSONObject();

        capabilitiesObject.put("browserstack.username", getBrowserStackConfig().getUserName());
        capabilitiesObject.put("browserstack.accessKey", getBrowserStackConfig().getAccessKey());



        if (browserStackConfig.getBuildIdentifier() != null && !browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")) {
            capabilitiesObject.put("browserstack.buildIdentifier", getBrowserStackConfig().getBuildIdentifier());
        }


        if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
            capabilitiesObject.put("browserstack.local", getBrowserStackConfig().getBrowserstackLocal());

            if(
                (LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null) ||
                (browserStackConfig.getBrowserStackLocalOptions() != null && browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") != null)
            ){
                capabilitiesObject.put("browserstack.localIdentifier", getLocalIdentifier());
            }
            
         }

        getBrowserStackConfig().getCapabilities()
                .forEach((key, capValue) -> {
                    HashMap<String, String> jsonWireHashMap = getBrowserStackConfig().getJsonWireHashMap();
                    key = jsonWireHashMap.containsKey(key) ? jsonWireHashMap.get(key) : key;
                    // Keys are first renamed through the JSON Wire map. buildName and projectName
                    // are then written twice, under their own names and as build and project.
                    // Other values keep their type for Booleans, lists and maps (as nested JSON
                    // objects), and are converted to strings otherwise.
                    if (Objects.equals(key, "buildName"))
                    {
                        capabilitiesObject.put("build", capValue.toString());
                        capabilitiesObject.put(key, capValue.toString());
                    }
                    else if (Objects.equals(key, "projectName"))
                    {
                        capabilitiesObject.put("project", capValue.toString());
                        capabilitiesObject.put(key, capValue.toString());
                    }
                    else if (capValue instanceof Boolean)
                    {
                        capabilitiesObject.put(key, capValue);
                    }
                    else if (capValue instanceof HashMap)
                    {
                        HashMap<String, Object> map = (HashMap<String, Object>) capValue ;
                        JSONObject jsonValue = new JSONObject(map);
                        capabilitiesObject.put(key, jsonValue);
                    }
                    else if (capValue instanceof ArrayList)
                    {
                        capabilitiesObject.put(key, capValue);
                    }
                    else
                    {
                        capabilitiesObject.put(key, capValue.toString());
                    }
        });

        // The environment takes precedence over the system property; an index set in neither
        // defaults to 0, the first platform.
        String platformIndex = (System.getenv("platformIndex") != null) ? System.getenv("platformIndex") : System.getProperty("platformIndex") ;

        if(platformIndex == null){
            platformIndex = "0";
        }

        if (getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty()){
            // platformIndex must parse as an int and fall inside the platform list. Otherwise the
            // exception reaches the catch in transformPlaywrightLaunch, and that method is left
            // unpatched.
            Platform platform = getBrowserStackConfig().getPlatforms().get(Integer.parseInt(platformIndex));

            if(platform.getOs() != null){
                capabilitiesObject.put("os", platform.getOs());
            }

            if(platform.getOsVersion() != null){
                capabilitiesObject.put("os_version", platform.getOsVersion());
            }

            capabilitiesObject.put("browser", platform.getBrowser());
            capabilitiesObject.put("browser_version", platform.getBrowserVersion());

            // Platform capabilities are put after the shared ones, so they replace equal keys in
            // the JSON object.
            platform.getCapabilities()
                    .forEach((capName, capValue) -> {
                        HashMap<String, String> jsonWireHashMap = getBrowserStackConfig().getJsonWireHashMap();
                        capName = jsonWireHashMap.containsKey(capName) ? jsonWireHashMap.get(capName) : capName;

                        if (capValue instanceof Boolean)
                        {
                            capabilitiesObject.put(capName, capValue);
                        }
                        else if (capValue instanceof HashMap)
                        {
                            HashMap<String, Object> map = (HashMap<String, Object>) capValue ;
                            JSONObject jsonValue = new JSONObject(map);
                            capabilitiesObject.put(capName, jsonValue);
                        }
                        else if (capValue instanceof ArrayList)
                        {
                            capabilitiesObject.put(capName, capValue);
                        }
                        else
                        {
                            capabilitiesObject.put(capName, capValue.toString());
                        }
                    });
        }

        return capabilitiesObject;
    }


    //region Private Methods

	private void transformDriverService( String className, byte[] byteCode, 
									CtClass ctClass, CtMethod[] ctMethods, 
									CtConstructor[] ctConstructors) throws CannotCompileException {
        // For classes in MODIFY_EXECUTABLE_CLASS, findDefaultExecutable returns a new temp file
        // instead of searching for a driver binary. If creating the file fails, the method's own
        // lookup runs.
        if (Arrays.asList(Constants.MODIFY_EXECUTABLE_CLASS).contains(className)) {
			for (CtMethod method : ctMethods) {
				if (method.getMethodInfo().getName().equalsIgnoreCase("findDefaultExecutable")){
                    String tempExecutablePatch = createTempExecutable();
					method.insertBefore(tempExecutablePatch);	
				}
			}
		}
	}

    private void transformBrowserStack(String className, byte[] byteCode,
                                    CtClass ctClass, CtMethod[] ctMethods,
                                    CtConstructor[] ctConstructors) throws CannotCompileException, NotFoundException{
        // Registry-driven patches. BrowserStackClass decides by class and method name, and each
        // BrowserStackPatch attached to a matching method is applied, prefix then postfix, when
        // its own shouldPatch returns true. Methods are matched by name only, so every overload of
        // a matching name receives the same patches.
        if(BrowserStackClass.shouldPatchClass(className)) {
            for (CtMethod method : ctMethods) {
                if (BrowserStackClass.shouldPatchMethod(className, method.getMethodInfo().getName())) {

                    for(BrowserStackPatch bstackPatch : BrowserStackClass.getMethod(className, method.getMethodInfo().getName()).getPatches()) {
                        if(bstackPatch.shouldPatch()) {

                            bstackPatch.applyPrefix(method);
                            bstackPatch.applyPostfix(method);

                        }
                    }   
                    
                }   
            }
        }
    }

    private void transformWebDriversForStatic(String className, byte[] byteCode,
                                    CtClass ctClass, CtMethod[] ctMethods,
                                    CtConstructor[] ctConstructors) throws CannotCompileException {
        // For classes in MODIFY_DRIVER_CLASSES, every public instance method gets a forwarding
        // prologue. When static mode is on for the current thread and the driver registered for
        // that thread is a different object, the call goes to that driver: a one-argument
        // findElement becomes return bstack_driver.findElement($1);, and a void method calls and
        // then returns.
        if (Arrays.asList(Constants.MODIFY_DRIVER_CLASSES).contains(className)) {
            StringBuilder builder = new StringBuilder();
            String methodName = "";
            try {
                for (CtMethod meth : ctMethods) {
                    boolean isPublic = Modifier.isPublic(meth.getModifiers());
                    boolean isStatic = Modifier.isStatic(meth.getModifiers());
                    if (isPublic && !isStatic ) {
                        ArrayList<String> variableNames = new ArrayList<String>();
                        String returnType = meth.getReturnType().getName();
                        methodName = meth.getName();
                        String type = className.replace("/", ".");
                        // Static mode is switched off at the start of every RemoteWebDriver
                        // constructor and switched on after the two-argument or three-argument one
                        // completes, using the calls transformRemoteWebDriver inserts. A driver
                        // under construction therefore does not forward.
                        builder.append("if(com.browserstack.utils.BrowserStackDriverMap.getStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId())) == \"true\") {");
                        builder.append("    " + type + " bstack_driver = (" + type + ") com.browserstack.utils.BrowserStackDriverMap.getBrowserStackDriverMap().get(Integer.valueOf((int) Thread.currentThread().getId()));");
                        // Identity is judged by hashCode, so when the registered driver calls its
                        // own methods they fall through to the method's own body instead of
                        // recursing.
                        builder.append("    if (bstack_driver != null && bstack_driver.hashCode() != this.hashCode()) {");
                        // Parameters are passed positionally as $1, $2 and so on, so the forwarded
                        // call uses the same argument list whatever the parameter names.
                        for (int paramIndex = 0; paramIndex < meth.getParameterTypes().length; paramIndex++) {
                            variableNames.add("$" + (paramIndex + 1));
                        }  
                        String variableName = String.join(", ", variableNames);
                        if (returnType.equals("void")) { 
                            builder.append("    bstack_driver." + methodName + "(" + variableName + ")" + ";");
                            builder.append("    return;");
                        } else {
                            builder.append("    return bstack_driver." + methodName + "(" + variableName + ")" + ";");
                        }
                        builder.append("    }");
                        builder.append("}");
                        meth.insertBefore(builder.toString());
                        // A fresh builder for each method keeps each prologue limited to its own
                        // method.
                        builder = new StringBuilder();
                    }
                }
            } catch (Throwable e) {
                // The try spans the whole loop, so a compile failure on one method leaves that
                // method and all later ones unpatched, and is only logged with the class and
                // method name.
                LOGGER.error(String.format("Could not add static driver patch to - %s %s", className + "-" + methodName, e.toString()));
            }
        }
    }

    private void transformRemoteWebElement(String className, byte[] byteCode,
                                    CtClass ctClass, CtMethod[] ctMethods,
                                    CtConstructor[] ctConstructors) {
        // Element-level capture applies only to RemoteWebElement, in patched TestNG runs with
        // percy turned on.
        if (!className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebElement") ||
                !getBrowserStackConfig().shouldPatch() ||
                !getBrowserStackConfig().getPercy() ||
                !getBrowserStackConfig().getFramework().contains("testng")) {
            return;
        }

        PercyCaptureMode percyCaptureMode = getBrowserStackConfig().getPercyCaptureMode();

        for (CtMethod method : ctMethods) {
            String methodName = method.getName();
            try {
                // Percy.elementTransforms maps a capture mode to the method names that should
                // trigger capture. After such a method returns, deferPercyCapture is called with
                // the method name. A mode missing from the map yields an empty list, so nothing is
                // patched.
                if (Percy.elementTransforms.getOrDefault(
                        percyCaptureMode, Arrays.asList(new String[0])).contains(methodName)) {
                    method.insertAfter(getPercyAutoCapturePatch(methodName));
                }
            } catch (Throwable e) {
                LOGGER.error("Could not patch RemoteWebElement " + methodName + " with percy");
            }
        }
    }

    //endregion

    private void transformRemoteWebDriver(final String className, final byte[] classfileBuffer, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] declaredConstructors) {
        // RemoteWebDriver carries most of the session wiring: capability injection and executor
        // replacement in its constructor, SSL fallback and local-tunnel hints in execute, status
        // reporting in quit, and optional percy, screenshot and remote-address hooks. The
        // capability source is built once per class load and reused for each matching constructor.
        if (className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebDriver")) {
            try {
                final String result;
                if (getBrowserStackConfig().getUseW3C()) {
                    result = modifyBrowserStackW3CCaps();
                } else {
                    result = modifyBrowserStackCaps();
                }
                // Javassist's insertBefore puts each new fragment ahead of the earlier ones, so
                // constructor code runs in reverse order of insertion. Test-ops or accessibility
                // code runs first, then the quit of the thread's previous driver, then the
                // capability merge, then the executor replacement, then the static-mode disable,
                // and only then the constructor's own body.
                String quitExistingWebDriverPatch = quitExistingWebDriver();
                for (CtConstructor ctConstructor : declaredConstructors) {
                    ctConstructor.insertBefore("com.browserstack.utils.BrowserStackDriverMap.disableStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId()));");
                    final String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                    // Below 3.3.0, only the three-argument constructor (executor, desired and
                    // required capabilities) is patched; from 3.3.0, only the two-argument
                    // (executor, capabilities) one is. Every other constructor gets only the
                    // static-mode disable call.
                    if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.3.0")) {
                        if (descriptor.equalsIgnoreCase("(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/Capabilities;)V")) {
                            if (getBrowserStackConfig().shouldPatch()) {
                                String commandExecutorPatch = instantiateCommandExecutor();
                                ctConstructor.insertBefore(commandExecutorPatch);
                                ctConstructor.insertBefore(result);
                                ctConstructor.insertBefore(quitExistingWebDriverPatch);
                            }
                            // In this pre-3.3.0 branch, accessibility-only sessions always use the
                            // JSON Wire builder with DesiredCapabilities.
                            if (browserStackConfig.isAccessibilityWithoutAutomate()) {
                                String finalAccessibilityResolution = modifyAccessibilityCapsJsonWp(true);
                                ctConstructor.insertBefore(finalAccessibilityResolution);
                            }
                            if (getBrowserStackConfig().isTestOpsSession()) {
                                String testOpsRemoteAddressDetectionPatch = getRemoteAddressDetectionPatch(true);
                                ctConstructor.insertBefore(testOpsRemoteAddressDetectionPatch);
                            }
                            // After construction, the driver is registered under the current
                            // thread id, and a TestNgCurrentRemoteWebdriver wrapper holding its
                            // session id is stored. The quit, JUnit and static-forwarding patches
                            // all find the driver through these maps.
                            StringBuilder constructorAfterPatch = new StringBuilder();
                            constructorAfterPatch.append("com.browserstack.utils.BrowserStackDriverMap.addToBrowserStackDriverMap(Integer.valueOf((int) Thread.currentThread().getId()), this);");
                            constructorAfterPatch.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = new com.browserstack.config.TestNgCurrentRemoteWebdriver(this, Integer.valueOf((int) Thread.currentThread().getId()), this.getSessionId().toString(), null, null, null);");
                            constructorAfterPatch.append("com.browserstack.utils.BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int) Thread.currentThread().getId()), testNgCurrentRemoteWebdriver);");
                            ctConstructor.insertAfter(constructorAfterPatch.toString());
                            ctConstructor.insertAfter("com.browserstack.utils.BrowserStackDriverMap.enableStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId()));");
                        }
                    } else if (descriptor.equalsIgnoreCase("(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                        if (getBrowserStackConfig().shouldPatch()) {
                            String commandExecutorPatch = instantiateCommandExecutor();
                            // From 3.3.0 on, each fragment is inserted in its own try. A fragment
                            // that fails to compile is logged (the capability merge also logs its
                            // full source) and the others still go in.
                            try {
                                ctConstructor.insertBefore(commandExecutorPatch);
                            } catch (Throwable e) {
                                LOGGER.error(String.format("Unable to create executor - %s", UtilityMethods.getStackTraceAsString(e)));
                            }
                            try {
                                ctConstructor.insertBefore(result);
                            } catch (Throwable e) {
                                LOGGER.error(String.format("Unable to intercept config capabilities - %s", UtilityMethods.getStackTraceAsString(e)));
                                LOGGER.error(String.format("Capabilities Inserted : %s ", result));
                            }
                            try {
                                ctConstructor.insertBefore(quitExistingWebDriverPatch);
                            } catch (Throwable e) {
                                LOGGER.error(String.format("Unable to quit existing webdriver - %s", UtilityMethods.getStackTraceAsString(e)));
                            }
                        }
                        if (browserStackConfig.isAccessibilityWithoutAutomate()) {
                            // Accessibility-only sessions pick the W3C or JSON Wire accessibility
                            // builder. An ordinary accessibility session on W3C only records
                            // Chrome args from capabilities for later use.
                            String finalAccessibilityResolution = browserStackConfig.getUseW3C() ? modifyAccessibilityCapsW3C() : modifyAccessibilityCapsJsonWp(false);
                            ctConstructor.insertBefore(finalAccessibilityResolution);
                        } else if (browserStackConfig.isAccessibilitySession() && browserStackConfig.getUseW3C()) {
                            try {
                                StringBuilder chromePatchForAccessibility = new StringBuilder();
                                chromePatchForAccessibility.append("    try {");
                                chromePatchForAccessibility.append("        java.util.Map/*<String, Object>*/ chromeOptions = (java.util.Map/*<String, Object>*/) capabilities.getCapability(org.openqa.selenium.chrome.ChromeOptions.CAPABILITY);");
                                chromePatchForAccessibility.append("        if (chromeOptions != null) {");
                                chromePatchForAccessibility.append("            java.util.List/*<String>*/ chromeOptionArgs = (java.util.List/*<String>*/) chromeOptions.get(\"args\");");
                                chromePatchForAccessibility.append("            com.browserstack.config.BrowserStackConfig.getInstance().setChromeOptionsArgs(chromeOptionArgs);");
                                chromePatchForAccessibility.append("        }");
                                chromePatchForAccessibility.append("    } catch (Throwable e) {}");
                                ctConstructor.insertBefore(chromePatchForAccessibility.toString());
                            } catch (Exception e) {
                                LOGGER.debug("Failed to set chrome options for accessiblity " + e);
                            }
                        }
                        StringBuilder constructorAfterPatch = new StringBuilder();
                        constructorAfterPatch.append("com.browserstack.utils.BrowserStackDriverMap.addToBrowserStackDriverMap(Integer.valueOf((int) Thread.currentThread().getId()), this);");
                        constructorAfterPatch.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = new com.browserstack.config.TestNgCurrentRemoteWebdriver(this, Integer.valueOf((int) Thread.currentThread().getId()), this.getSessionId().toString(), null, null, null);");
                        constructorAfterPatch.append("com.browserstack.utils.BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int) Thread.currentThread().getId()), testNgCurrentRemoteWebdriver);");
                        ctConstructor.insertAfter(constructorAfterPatch.toString());
                        ctConstructor.insertAfter("com.browserstack.utils.BrowserStackDriverMap.enableStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId()));");
                    }
                }
            } catch (Throwable e) {
                LOGGER.error(String.format("Could not intercept config capabilities- %s", UtilityMethods.getStackTraceAsString(e)));
            }
            for (CtMethod ctMethod : ctMethods) {
                // execute is matched by its two known descriptors: (String, Map) for older
                // Selenium and (CommandPayload) for newer. With shouldPatch on, it gets an extra
                // catch handler and, optionally, a percy prologue.
                if (getBrowserStackConfig().shouldPatch() && ctMethod.getName().equals("execute") && (ctMethod.getMethodInfo().getDescriptor().equals("(Ljava/lang/String;Ljava/util/Map;)Lorg/openqa/selenium/remote/Response;") || ctMethod.getMethodInfo().getDescriptor().equals("(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;"))) {
                    try {
                        // addCatch wraps the existing body in a Throwable handler in which $e is
                        // the caught exception. The handler ends by rethrowing $e unless the retry
                        // returned a response first.
                        CtClass throwable = ClassPool.getDefault().get("java.lang.Throwable");
                        StringBuilder catchBlock = new StringBuilder();
                        catchBlock.append("{ if ($e != null) {\n");
                        // On the first SSL handshake failure, the cert-issue flag is set so this
                        // branch can run again only after something resets it, and the hub URL
                        // switches to HTTP_HUB_URL. Only for a NEW_SESSION command is a new
                        // executor built and the command retried through createExecuteCommand;
                        // other commands fall through and rethrow.
                        catchBlock.append("    if ($e.getCause() != null && $e.getCause().toString().contains(\"javax.net.ssl.SSLHandshakeException\") && !com.browserstack.utils.UtilityMethods.getCertIssue()) {\n");
                        catchBlock.append("        System.out.println(\"Got SSL Handshake Error, falling back to HTTP Hub URL : \" + $e.toString());\n");
                        catchBlock.append("        com.browserstack.utils.UtilityMethods.setCertIssue(true);\n");
                        catchBlock.append("        com.browserstack.utils.UtilityMethods.setHubUrl(\"" + Constants.HTTP_HUB_URL + "\");\n");
                        // The retry goes back through this patched execute. Because the flag is
                        // now set, a second SSL failure rethrows instead of retrying again.
                        catchBlock.append(createExecuteCommand(browserStackConfig.getSeleniumVersion()));
                        catchBlock.append("    } else {\n");
                        catchBlock.append("        String err = $e.toString();\n");
                        catchBlock.append("        if (com.browserstack.utils.UtilityMethods.checkNudgeLocalError(err)) {\n");
                        // For other errors that checkNudgeLocalError accepts, the url of a get
                        // command is passed to nudgeLocalNotSetError. It is read from the
                        // payload's parameters or from the Map argument, depending on the
                        // descriptor.
                        if (ctMethod.getMethodInfo().getDescriptor().equals("(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")) {
                            catchBlock.append("            if ($1.getName() == \"get\" && $1.getParameters().get(\"url\") != null) {\n");
                            catchBlock.append("                com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError($1.getParameters().get(\"url\").toString(), true);\n");
                            catchBlock.append("            }\n");
                        } else {
                            catchBlock.append("            if($1 == \"get\" && $2.get(\"url\") != null) {\n");
                            catchBlock.append("                com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError($2.get(\"url\").toString(), true);\n");
                            catchBlock.append("            }\n");
                        }
                        catchBlock.append("        }\n");
                        catchBlock.append("    }\n");
                        catchBlock.append("}\n");
                        catchBlock.append("throw $e; }");
                        ctMethod.addCatch(catchBlock.toString(), throwable);
                    } catch (Throwable e) {
                        LOGGER.error(String.format("Session Retry Failed on SSL Error | nudgeLocal response Error - %s", e));
                    }
                    try {
                        // Automatic percy capture runs before every command unless the mode is
                        // MANUAL. tryPercyScreenshot receives the command name in either
                        // descriptor form.
                        if (getBrowserStackConfig().getPercy() && getBrowserStackConfig().getPercyCaptureMode() != PercyCaptureMode.MANUAL) {
                            if (ctMethod.getMethodInfo().getDescriptor().equals("(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")) {
                                ctMethod.insertBefore("com.browserstack.percy.PercyUtils.tryPercyScreenshot($1.getName());");
                            } else {
                                ctMethod.insertBefore("com.browserstack.percy.PercyUtils.tryPercyScreenshot($1);");
                            }
                        }
                    } catch (Throwable e) {
                        LOGGER.error(String.format("Error patching percy auto capture - %s", e));
                    }
                }
                try {
                    // Before a session starts, a LocalFileDetector is installed, so paths typed
                    // into file inputs are uploaded from this machine. After it starts,
                    // setOptimalHub receives the session capabilities.
                    if (getBrowserStackConfig().shouldPatch() && ctMethod.getName().equalsIgnoreCase("startSession")) {
                        ctMethod.insertBefore("fileDetector = new org.openqa.selenium.remote.LocalFileDetector();\n");
                        ctMethod.insertAfter("com.browserstack.utils.SeleniumMethodUtils.setOptimalHub(this.capabilities);");
                    }
                    // When the local tunnel is off, the URL passed to get(String) is handed to
                    // nudgeLocalNotSetError before navigation, and any exception from it is
                    // ignored.
                    if (getBrowserStackConfig().shouldPatch() && Objects.equals(ctMethod.getName(), "get") && Objects.equals(ctMethod.getMethodInfo().getDescriptor(), "(Ljava/lang/String;)V") && !getBrowserStackConfig().getBrowserstackLocal()) {
                        StringBuilder nudgeLocalInterceptor = new StringBuilder();
                        nudgeLocalInterceptor.append("try { \n");
                        nudgeLocalInterceptor.append("    com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError(url, false);\n");
                        nudgeLocalInterceptor.append("} catch (Exception e) {}\n");
                        ctMethod.insertBefore(nudgeLocalInterceptor.toString());
                    }
                } catch (Throwable e) {
                    LOGGER.error(String.format("Error patching %s - %s", ctMethod.getName(), e));
                }
                try {
                    // With shouldPatch, quit first gives the thread's wrapper the recorded session
                    // name, a status update and quit processing; with no wrapper,
                    // markSessionStatusThreadInactive is called with this driver. The test-ops
                    // fragment is inserted later, so it runs first and sends platform details
                    // before either of these.
                    if (ctMethod.getName().equalsIgnoreCase("quit")) {
                        if (getBrowserStackConfig().shouldPatch()) {
                            StringBuilder webdriverQuitInterceptor = new StringBuilder();
                            webdriverQuitInterceptor.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
                            webdriverQuitInterceptor.append("String bstackSessionName = com.browserstack.utils.BrowserStackDriverMap.getSessionName(Integer.valueOf((int) Thread.currentThread().getId()));\n");
                            webdriverQuitInterceptor.append("if (testNgCurrentRemoteWebdriver != null) {\n");
                            webdriverQuitInterceptor.append("    if (bstackSessionName != null) {\n");
                            webdriverQuitInterceptor.append("      testNgCurrentRemoteWebdriver.updateSessionName(bstackSessionName);\n");
                            webdriverQuitInterceptor.append("    }\n");
                            webdriverQuitInterceptor.append("    testNgCurrentRemoteWebdriver.updateStatus();\n");
                            webdriverQuitInterceptor.append("    testNgCurrentRemoteWebdriver.quitSessionProcessing();\n");
                            webdriverQuitInterceptor.append("} else {\n");
                            webdriverQuitInterceptor.append(" com.browserstack.utils.SeleniumMethodUtils.markSessionStatusThreadInactive(this); \n");
                            webdriverQuitInterceptor.append("}\n");
                            ctMethod.insertBefore(webdriverQuitInterceptor.toString());
                        }
                        if (getBrowserStackConfig().isTestOpsSession()) {
                            StringBuilder sendPlatformDetails = new StringBuilder();
                            sendPlatformDetails.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriverTestOps =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
                            sendPlatformDetails.append("if (testNgCurrentRemoteWebdriverTestOps != null) {\n");
                            sendPlatformDetails.append("    com.browserstack.utils.ObservabilitySeleniumUtilityMethods.sendPlatformDetails(testNgCurrentRemoteWebdriverTestOps.getRemoteWebDriver());\n");
                            sendPlatformDetails.append("}\n");
                            ctMethod.insertBefore(sendPlatformDetails.toString());
                        }
                    }
                    // When test-ops screenshots are allowed, each getScreenshotAs call first runs
                    // an extra SCREENSHOT command and passes the base64 PNG to processScreenshot;
                    // a byte[] result is base64-encoded first. The caller's own screenshot then
                    // comes from the method's own body, so the server receives two screenshot
                    // commands.
                    if (getBrowserStackConfig().isTestOpsSession() && ctMethod.getName().equalsIgnoreCase("getScreenshotAs") && UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS") != null && UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS").equals("true")) {
                        StringBuilder testOpsGetScreenshotPatch = new StringBuilder();
                        testOpsGetScreenshotPatch.append("try {\n");
                        testOpsGetScreenshotPatch.append("  org.openqa.selenium.remote.Response response_testops = execute(org.openqa.selenium.remote.DriverCommand.SCREENSHOT);\n");
                        testOpsGetScreenshotPatch.append("  Object result_testops = response_testops.getValue();\n");
                        testOpsGetScreenshotPatch.append("  if (result_testops instanceof String) {\n");
                        testOpsGetScreenshotPatch.append("    String base64EncodedPng_testops = (String) result_testops;\n");
                        testOpsGetScreenshotPatch.append("    com.browserstack.testOps.ScreenshotUtils.processScreenshot(base64EncodedPng_testops);\n");
                        testOpsGetScreenshotPatch.append("  } else if (result_testops instanceof byte[]) {\n");
                        testOpsGetScreenshotPatch.append("    com.browserstack.testOps.ScreenshotUtils.processScreenshot(new String(java.util.Base64.getEncoder().encode((byte[]) result_testops)));\n");
                        testOpsGetScreenshotPatch.append("  } else {\n");
                        testOpsGetScreenshotPatch.append("  }\n");
                        testOpsGetScreenshotPatch.append("} catch(Throwable e){}\n");
                        ctMethod.insertBefore(testOpsGetScreenshotPatch.toString());
                    }
                    // Driver-level percy triggers for TestNG runs are chosen from
                    // Percy.driverTransforms for the capture mode. They work as for elements, but
                    // run before the method instead of after it.
                    if (getBrowserStackConfig().getPercy() && getBrowserStackConfig().getFramework().contains("testng")) {
                        PercyCaptureMode captureMode = getBrowserStackConfig().getPercyCaptureMode();
                        String currentMethodName = ctMethod.getName();
                        if (Percy.driverTransforms.getOrDefault(captureMode, Arrays.asList(new String[0])).contains(currentMethodName)) {
                            ctMethod.insertBefore(getPercyAutoCapturePatch(currentMethodName));
                        }
                    }
                    // From Selenium 3.3.0, test-ops sessions record the remote address in
                    // createExecutor from its remoteAddress parameter.
                    if (getBrowserStackConfig().isTestOpsSession() && !UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.3.0")) {
                        if (ctMethod.getName().equalsIgnoreCase("createExecutor")) {
                            ctMethod.insertBefore(getRemoteAddressDetectionPatch(false));
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    private void transformCdpEndpointFinder(final String className, final byte[] classfileBuffer, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {
        // The CDP endpoint lookup is redirected to whatever getReportedUri recorded from the
        // session's se:cdp capability.
        if (className.equalsIgnoreCase("org/openqa/selenium/devtools/CdpEndpointFinder")) {
            for (CtMethod ctMethod : ctMethods) {
                // Every method whose name contains getCdpEndPoint has its body replaced. It
                // returns the endpoint stored through setCdpEndpoint, or an empty Optional when
                // none was stored or reading it failed.
                if (ctMethod.getName().contains("getCdpEndPoint")) {
                    StringBuilder cdpEndPointPatch = new StringBuilder();
                    cdpEndPointPatch.append("{ \n");
                    cdpEndPointPatch.append("try { \n");
                    cdpEndPointPatch.append("    if (com.browserstack.utils.UtilityMethods.getCdpEndpoint() != null) { \n");
                    cdpEndPointPatch.append("        java.net.URI reportedUri = com.browserstack.utils.UtilityMethods.getCdpEndpoint();\n");
                    cdpEndPointPatch.append("        return java.util.Optional.of(reportedUri);\n");
                    cdpEndPointPatch.append("    } else {\n");
                    cdpEndPointPatch.append("        return java.util.Optional.empty(); }\n");
                    cdpEndPointPatch.append("} catch(java.lang.Throwable e) {\n");
                    cdpEndPointPatch.append("    return java.util.Optional.empty(); } }\n");
                    ctMethod.setBody(cdpEndPointPatch.toString());
                }
                // getReportedUri first records caps' se:cdp value as a URI, then runs its own
                // body. A value that is not a valid URI throws from this prologue.
                if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("getReportedUri")) {
                    StringBuilder getReportedUri = new StringBuilder();
                    getReportedUri.append("if (caps.getCapability(\"se:cdp\") != null) { \n");
                    getReportedUri.append("    com.browserstack.utils.UtilityMethods.setCdpEndpoint(new java.net.URI(String.valueOf(caps.getCapability(\"se:cdp\"))));");
                    getReportedUri.append("}\n");
                    ctMethod.insertBefore(getReportedUri.toString());
                }
            }
        }
    }

    /**
     * Method to transform AppiumDriver constructors
     */
    private void transformAppiumDriver(String className, byte[] byteCode, CtClass ctClass, CtMethod[] declaredMethods,
                                       CtConstructor[] declaredConstructors) throws CannotCompileException {
        // Only with shouldPatch and no app options are constructors made to call super with a new
        // AppiumCommandExecutor aimed at the hub, and then return. Below 7.6.0 the parameter is
        // named desiredCapabilities, but the (HttpCommandExecutor, Capabilities) constructor skips
        // that first branch and falls to the second, which uses capabilities. From 7.6.0 on, the
        // (URL, String, String) constructor is left alone.
        if (className.equalsIgnoreCase("io/appium/java_client/AppiumDriver")) {
            // Capability Patching
            for (CtConstructor ctConstructor : declaredConstructors) {
                String descriptionValue = ctConstructor.getMethodInfo().getDescriptor();
                if (browserStackConfig.shouldPatch()) {
                    if (browserStackConfig.getAppOptions() == null) {
                        // patch only if no app options are set
                        if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getAppiumVersion(), "7.6.0")
                                && !descriptionValue.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                            // Because the inserted code returns right after the super call, the
                            // rest of the matched constructor's own body does not run.
                            ctConstructor
                                    .insertBefore("return super(new io.appium.java_client.remote.AppiumCommandExecutor"
                                            + "(io.appium.java_client.MobileCommand.commandRepository, new java.net.URL"
                                            + "(com.browserstack.utils.UtilityMethods.getHubUrl())), desiredCapabilities);");
                        } else if (!descriptionValue.equalsIgnoreCase("(Ljava/net/URL;Ljava/lang/String;Ljava/lang/String;)V")) {
                            ctConstructor
                                    .insertBefore("return super(new io.appium.java_client.remote.AppiumCommandExecutor"
                                            + "(io.appium.java_client.MobileCommand.commandRepository, new java.net.URL"
                                            + "(com.browserstack.utils.UtilityMethods.getHubUrl())), capabilities);");
                        }
                    }
                }
                // For TestOps sessions, patch the remote address detection
                if (browserStackConfig.isTestOpsSession() && descriptionValue
                        .equalsIgnoreCase("(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                    // Test-ops address recording applies to the (HttpCommandExecutor,
                    // Capabilities) constructor even without shouldPatch, and reads the executor
                    // parameter by name.
                    ctConstructor
                            .insertBefore(getRemoteAddressDetectionPatch(true));
                }
            }
        }
    }

    /**
     * Method to transform Playwright launch
     */
    private void transformPlaywrightLaunch(String className, byte[] byteCode, CtClass ctClass, CtMethod[] declaredMethods,
                                           CtConstructor[] declaredConstructors) throws CannotCompileException {
        // launch is short-circuited: it connects to the hub WebSocket endpoint and returns that
        // browser, so launch starts no local browser. connect has its wsEndpoint parameter
        // overwritten with the same endpoint, so explicit connects also reach the hub.
        if (className.equalsIgnoreCase("com/microsoft/playwright/impl/BrowserTypeImpl")) {
            for (CtMethod ctMethod : declaredMethods) {
                if (ctMethod.getName().equalsIgnoreCase("launch")) {
                    try {
                        JSONObject capabilitiesObject = getPlaywrightCaps();
                        // The capability JSON is URL-encoded as UTF-8 before being appended to
                        // PLAYWRIGHT_HUB_URL; for example {"a":"b"} becomes
                        // %7B%22a%22%3A%22b%22%7D. The encoded text contains no quotes or
                        // backslashes, so it can sit inside the emitted string literal without
                        // escaping.
                        String caps = URLEncoder.encode(capabilitiesObject.toString(), "utf-8");
                        StringBuilder codeStringBuilder = new StringBuilder();
                        String wsEndpoint = Constants.PLAYWRIGHT_HUB_URL + caps;
                        codeStringBuilder.append(
                                String.format("return (com.microsoft.playwright.impl.BrowserImpl) connect(\"%s\", null);\n",
                                        wsEndpoint));
                        ctMethod.insertBefore(codeStringBuilder.toString());
                    } catch (Throwable e) {
                        LOGGER.error(e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                } else if (ctMethod.getName().equalsIgnoreCase("connect")) {
                    try {
                        JSONObject capabilitiesObject = getPlaywrightCaps();
                        String caps = URLEncoder.encode(capabilitiesObject.toString(), "utf-8");
                        StringBuilder codeStringBuilder = new StringBuilder();
                        String wsEndpoint = Constants.PLAYWRIGHT_HUB_URL + caps;
                        // Overwrites the wsEndpoint argument by name before connect uses it; any
                        // endpoint passed by the caller is ignored.
                        codeStringBuilder.append(String.format("wsEndpoint = \"%s\";\n",wsEndpoint));
                        ctMethod.insertBefore(codeStringBuilder.toString());
                    } catch (Throwable e) {
                        LOGGER.error(e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (className.equalsIgnoreCase("com/microsoft/playwright/impl/BrowserContextImpl")) {
            // newPage is replaced by a prologue that creates the page through newPageImpl,
            // registers it with PlaywrightDriverMap under the current thread id, and returns it,
            // so newPage's own body never runs. close first asks the registered page to update its
            // status, ignoring any error.
            for (CtMethod ctMethod : declaredMethods) {
                if (ctMethod.getName().equalsIgnoreCase("newPage")) {
                    StringBuilder codeStringBuilder = new StringBuilder();
                    codeStringBuilder.append("com.microsoft.playwright.impl.PageImpl holdNewPage " +
                            "= (com.microsoft.playwright.impl.PageImpl) newPageImpl();\n");
                    codeStringBuilder.append("com.browserstack.config.PlaywrightCurrentPage pwCurrPage =" +
                            " new com.browserstack.config.PlaywrightCurrentPage(holdNewPage, Integer.valueOf((int) Thread.currentThread().getId()), " +
                            "null, null, null, null);");
                    codeStringBuilder.append("com.browserstack.utils.PlaywrightDriverMap.addToPlaywrightPageMap(Integer.valueOf((int) Thread.currentThread().getId())," +
                            " pwCurrPage);");
                    codeStringBuilder.append("return holdNewPage;");
                    ctMethod.insertBefore(codeStringBuilder.toString());
                }
                if (ctMethod.getName().equalsIgnoreCase("close")) {
                    StringBuilder codeStringBuilder = new StringBuilder();

                    codeStringBuilder.append("try {\n");

                    codeStringBuilder.append("  " +
                            "com.browserstack.config.PlaywrightCurrentPage pwPage" +
                            " = (com.browserstack.config.PlaywrightCurrentPage)" +
                            " com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");

                    codeStringBuilder.append("  if (pwPage != null) {\n");

                    codeStringBuilder.append("    pwPage.updateStatus();\n");

                    codeStringBuilder.append("  }\n");

                    codeStringBuilder.append("} catch (java.lang.Throwable e) {}\n");
                    ctMethod.insertBefore(codeStringBuilder.toString());
                }
            }
        }
    }

    /**
     * Method to transform InternetExplorerDriver
     */
    private void transformInternetExplorerDriver(String className, byte[] byteCode, CtClass ctClass,
                                                 CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {
        // Each matching constructor is made to call super directly and return, which skips the
        // rest of its own body. When isComparableVersionSmall reports an age below 3.5.3, options
        // are converted to capabilities first. Constructors whose descriptor names neither
        // InternetExplorerOptions nor Capabilities are left alone.
        if (className.equalsIgnoreCase("org/openqa/selenium/ie/InternetExplorerDriver")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                String descriptionValue = ctConstructor.getMethodInfo().getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.5.3")
                        && descriptionValue.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                    ctConstructor.insertBefore("return super(options.toCapabilities());");
                } else {
                    if (descriptionValue.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                        ctConstructor
                                .insertBefore("return super(options);");
                    } else if (descriptionValue.contains("org/openqa/selenium/Capabilities")) {
                        ctConstructor
                                .insertBefore("return super(capabilities);");
                    }
                }
            }
        }
    }

    /**
     * Method to transform SafariDriver
     */
    private void transformSafariDriver(String className, byte[] byteCode, CtClass ctClass, CtMethod[] declaredMethods,
                                       CtConstructor[] declaredConstructors) throws CannotCompileException {
        // Below 3.6.0, SafariOptions constructors call super with a new HttpCommandExecutor(null)
        // and the options as capabilities. From 3.6.0 on, only the parameter name changes: from
        // 4.8.1, constructors other than the one-argument form use options, and all other
        // SafariOptions constructors use safariOptions.
        if (className.equalsIgnoreCase("org/openqa/selenium/safari/SafariDriver")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                String descriptionValue = ctConstructor.getMethodInfo().getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.6.0")) {
                    if (descriptionValue.contains("org/openqa/selenium/safari/SafariOptions")) {
                        ctConstructor.insertBefore("return super(new org.openqa.selenium.remote.HttpCommandExecutor(null),"
                                + " safariOptions.toCapabilities());");
                    }
                } else {
                    if (descriptionValue.contains("org/openqa/selenium/safari/SafariOptions")) {
                        if (!descriptionValue.equals("(Lorg/openqa/selenium/safari/SafariOptions;)V")
                                && !UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "4.8.1")) {
                            ctConstructor.insertBefore("return super(options);");
                        } else {
                            ctConstructor.insertBefore("return super(safariOptions);");
                        }
                    }
                }
            }
            // skip starting/stopping the local Safari client on old Selenium versions
            for (CtMethod ctMethod : declaredMethods) {
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "2.53.1")
                        && (ctMethod.getName().equalsIgnoreCase("startClient")
                        || ctMethod.getName().equalsIgnoreCase("stopClient"))) {
                    ctMethod.insertBefore("return;");
                }
            }
        }
    }

    /**
     * Method to transform Serenity Context for Test-Context sessions
     */
    private void transformSerenityForTestContext(String className, byte[] byteCode, CtClass ctClass,
                                                 CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) {
        // Sends each finished Serenity test's title, story, result, error and remote driver to
        // SerenityEventListener.markSessionContext, choosing the hook point by Serenity version.
        // Any failure is logged at debug level and ignored.
        try {
//                If serenity-browserstack is also present, the default TestContext for serenity is not overridden
            if (!browserStackConfig.getTestContextOptions().isSerenityOverridePlugin()
                    && !UtilityMethods.isNullOrEmpty(
                    browserStackConfig.getFrameworkVersionMap().get("serenity-browserstack"))) {
                return;
            }
            // With no serenity version recorded in the framework version map, nothing is patched.
            String serenityVersion = getBrowserStackConfig().getFrameworkVersionMap()
                    .get("serenity");
            if (UtilityMethods.isNullOrEmpty(serenityVersion)) {
                return;
            }
            // Versions between 2.0.0 and 3.0.0 hook BaseStepListener.testFinished(TestOutcome);
            // every other version, including exactly 3.0.0, hooks AtTheEndOfAWebDriverTest. So
            // 2.6.0 takes the first path and 3.6.0 the second.
            if (UtilityMethods.isComparableVersionLarge(serenityVersion, "2.0.0")
                    && UtilityMethods.isComparableVersionSmall(serenityVersion, "3.0.0")
                    && !serenityVersion.equalsIgnoreCase("3.0.0")) {
//                   Transform for serenity versions above 2.0.0 and below 3.0.0
                if (className.equalsIgnoreCase("net/thucydides/core/steps/BaseStepListener")) {
                    for (CtMethod ctMethod : declaredMethods) {
                        if (ctMethod.getName().equalsIgnoreCase(
                                "testFinished")) {
                            String descriptionValue = ctMethod.getMethodInfo().getDescriptor();
                            if (descriptionValue
                                    .equalsIgnoreCase(
                                            "(Lnet/thucydides/core/model/TestOutcome;)V")) {
                                // getDriver is called on the listener. A facade whose toString
                                // reads Uninitialised WebDriverFacade is passed as null instead of
                                // being unwrapped with RemoteDriver.of.
                                StringBuilder bodyStringBuilder = new StringBuilder();
                                bodyStringBuilder.append(
                                        "com.browserstack.serenityListeners.SerenityEventListener"
                                                + ".markSessionContext(outcome.getTitle(), "
                                                + "outcome.getStoryTitle(), outcome.getResult().getAdjective(), outcome"
                                                + ".getErrorMessage(), (!getDriver().toString().equalsIgnoreCase"
                                                + "(\"Uninitialised WebDriverFacade\")) ? net.serenitybdd.core.webdriver"
                                                + ".RemoteDriver.of(getDriver()) : null); \n");
                                BrowserStackPatch bsSerenityPatch = new BrowserStackPatch(
                                        bodyStringBuilder.toString(), null);
                                bsSerenityPatch.applyPrefix(ctMethod);
                            }
                        }
                    }
                }
            } else {
//                   Transform for all other serenity versions
                if (className.equalsIgnoreCase(
                        "net/serenitybdd/core/webdriver/enhancers/AtTheEndOfAWebDriverTest")) {
                    for (CtMethod ctMethod : declaredMethods) {
                        if (ctMethod.getName().equalsIgnoreCase(
                                "invokeCustomTeardownLogicWithDriver")) {
                            // Here a driver is passed only when it is initialised and
                            // RemoteDriver.isARemoteDriver accepts it; otherwise null is passed.
                            StringBuilder bodyStringBuilder = new StringBuilder();
                            bodyStringBuilder.append(
                                    "com.browserstack.serenityListeners.SerenityEventListener"
                                            + ".markSessionContext(testOutcome.getTitle(), "
                                            + "testOutcome.getStoryTitle(), testOutcome.getResult().getAdjective(), testOutcome"
                                            + ".getErrorMessage(), (!driver.toString().equalsIgnoreCase"
                                            + "(\"Uninitialised WebDriverFacade\") && net.serenitybdd.core.webdriver"
                                            + ".RemoteDriver.isARemoteDriver(driver)) ? net.serenitybdd.core.webdriver"
                                            + ".RemoteDriver.of(driver) : null); \n");
                            BrowserStackPatch bsSerenityPatch = new BrowserStackPatch(bodyStringBuilder.toString(), null);
                            bsSerenityPatch.applyPrefix(ctMethod);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("Exception in setting testContext for serenity: " + t);
        }
    }

    /**
     * Test-ops hooks into Serenity. Each StepEventBus event method, matched by name and exact
     * descriptor, calls a SerenityEventListener fragment first. The descriptors cover both the
     * older net.thucydides.core packages and the newer net.thucydides.model ones, and variants
     * carrying a ZonedDateTime get fragments built with the flag set to true.
     */
    private void transformSerenityEventBus(
            String className,
            byte[] byteCode,
            CtClass ctClass,
            CtMethod[] ctMethods,
            CtConstructor[] ctConstructors
    ) throws Exception {
        // setCurrentTestName passes the new name to CurrentTestMap before storing it itself;
        // errors are ignored.
        if(className.equalsIgnoreCase("net/thucydides/core/steps/session/TestSessionContext")){
            for(CtMethod method: ctMethods) {
                if(method.getName().equalsIgnoreCase("setCurrentTestName")
                        && method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V") ){
                    StringBuilder allEventPublisherStringBuilder = new StringBuilder();
                    allEventPublisherStringBuilder.append("try {\n");
                    allEventPublisherStringBuilder.append("     com.browserstack.utils.CurrentTestMap.setSerenity4CurrentTestName(currentTestName);\n");
                    allEventPublisherStringBuilder.append("} catch (java.lang.Throwable e) {}\n");
                    method.insertBefore(allEventPublisherStringBuilder.toString());
                }
            }
        }

        if(className.equalsIgnoreCase("net/thucydides/core/steps/StepEventBus")){
            for(CtMethod method: ctMethods){
                // updateStoryUnderTest reports a story start for either Story class location. A
                // failure prints its stack trace but does not stop Serenity.
                if(method.getName().equalsIgnoreCase("updateStoryUnderTest") &&
                        (method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/core/model/Story;)V") ||
                                method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/model/domain/Story;)V")) ){
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    abstractEventPublisherStringBuilder.append("try {\n");
                    abstractEventPublisherStringBuilder.append("    com.browserstack.serenityListeners.SerenityEventListener.testStoryStarted();\n");
                    abstractEventPublisherStringBuilder.append("} catch (java.lang.Throwable e) {\n");
                    abstractEventPublisherStringBuilder.append("      e.printStackTrace();\n");
                    abstractEventPublisherStringBuilder.append("}\n");
                    method.insertBefore(abstractEventPublisherStringBuilder.toString());
                }

                // Test start and finish fragments are chosen by descriptor. The one- and
                // two-String forms and the boolean-only form get the flag false, and the
                // ZonedDateTime forms get true.
                if(method.getName().equalsIgnoreCase("testStarted") ) {
                    if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V") ||
                            method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;)V")){
                        method.insertBefore(SerenityEventListener.getTestStartedPatch(false));
                    } else if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/time/ZonedDateTime;)V") ) {
                        method.insertBefore(SerenityEventListener.getTestStartedPatch(true));
                    }
                }

                if(method.getName().equalsIgnoreCase("testFinished")) {
                    if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Z)V") ) {
                        method.insertBefore(SerenityEventListener.getTestFinishedPatch(false));
                    } else if (method.getMethodInfo().getDescriptor().equalsIgnoreCase("(ZLjava/time/ZonedDateTime;)V")) {
                        method.insertBefore(SerenityEventListener.getTestFinishedPatch(true));
                    }
                }
                // testFailed(Throwable) reuses the test-finished fragment with the flag off.
                if(method.getName().equalsIgnoreCase("testFailed") &&
                        method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/Throwable;)V") ) {
                    method.insertBefore(SerenityEventListener.getTestFinishedPatch(false));
                }

                if(method.getName().equalsIgnoreCase("stepStarted")) {
                    if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/core/steps/ExecutedStepDescription;Z)V") ) {
                        method.insertBefore(SerenityEventListener.getStepMethodPatch("START", false));
                    } else if (method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/model/steps/ExecutedStepDescription;ZLjava/time/ZonedDateTime;)V") ) {
                        method.insertBefore(SerenityEventListener.getStepMethodPatch("START", true));
                    }
                }

                if(method.getName().equalsIgnoreCase("stepFinished")) {
                    if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("()V")) {
                        method.insertBefore(SerenityEventListener.getStepMethodPatch("FINISH",false));
                    } else if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/util/List;Ljava/time/ZonedDateTime;)V")) {
                        method.insertBefore(SerenityEventListener.getStepMethodPatch("FINISH",true));
                    }
                }

                // The accepted stepFailed signatures take different argument lists, yet all get
                // the same patch with the flag set to false. Serenity 4.1 replays a failed step
                // through the (StepFailure, List, boolean, ZonedDateTime) form.
                if(method.getName().equalsIgnoreCase("stepFailed") &&
                        (method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/core/steps/StepFailure;)V")
                                || method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/model/steps/StepFailure;Ljava/util/List;)V")
                                || method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/model/steps/StepFailure;Ljava/util/List;ZLjava/time/ZonedDateTime;)V"))){
                    method.insertBefore(SerenityEventListener.getStepMethodPatch("FAILED", false));
                }

                // Ignored and pending steps are reported only for their no-argument and
                // single-String forms respectively.
                if(method.getName().equalsIgnoreCase("stepIgnored") &&
                        method.getMethodInfo().getDescriptor().equalsIgnoreCase("()V")){
                    method.insertBefore(SerenityEventListener.getStepMethodPatch("IGNORED", false));
                }

                if(method.getName().equalsIgnoreCase("stepPending") &&
                        method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V")){
                    method.insertBefore(SerenityEventListener.getStepMethodPatch("PENDING", false));
                }
            }
        }
    }

    /**
     * Routes Cucumber events to the agent's listeners by patching the event bus, hook or runtime
     * classes of whichever Cucumber generation is loaded. Each branch matches one class name
     * exactly, and the class name alone decides which branch runs.
     */
    private void transformTestNGCucumberRunner(
            String className,
            byte[] byteCode,
            CtClass ctClass,
            CtMethod[] ctMethods,
            CtConstructor[] ctConstructors
    ) throws Exception{
        String classPath = JavaProperties.getClassPath();
        // The old cucumber.* LocalEventBus is patched only when the class path is known and
        // isComparableVersionSmall reports the cucumber-core jar found on it as below 4.8.1.
        if(classPath != null && UtilityMethods.isComparableVersionSmall(UtilityMethods.getJarVersion(classPath,"cucumber-core"),"4.8.1")
                && className.equalsIgnoreCase("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus")) {

            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("send")) {
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    abstractEventPublisherStringBuilder.append("try {");
                    // In the old API, only TestStepStarted and TestStepFinished are handled.
                    // Finished steps are reported only for PickleStepTestStep, so other step types
                    // are not reported.
                    abstractEventPublisherStringBuilder.append("if(event instanceof cucumber.api.event.TestStepStarted) {\n");
                    abstractEventPublisherStringBuilder.append("cucumber.api.event.TestStepStarted testStepEvent = (cucumber.api.event.TestStepStarted) event;\n");
                    abstractEventPublisherStringBuilder.append("String sessionName = testStepEvent.getTestCase().getName();\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(sessionName);\n");
                    abstractEventPublisherStringBuilder.append(" } else if (event instanceof cucumber.api.event.TestStepFinished){ \n");
                    abstractEventPublisherStringBuilder.append("cucumber.api.event.TestStepFinished testStepEvent = (cucumber.api.event.TestStepFinished) event;\n");
                    abstractEventPublisherStringBuilder.append("  if(testStepEvent.testStep instanceof cucumber.runner.PickleStepTestStep) {\n");
                    abstractEventPublisherStringBuilder.append("    cucumber.runner.PickleStepTestStep pickleStepTestStep = (cucumber.runner.PickleStepTestStep) testStepEvent.testStep;\n");
                    abstractEventPublisherStringBuilder.append("    com.browserstack.utils.CucumberUtilityMethods.testStepFinishedListener( testStepEvent.result.getStatus().firstLetterCapitalizedName(), testStepEvent.result.getErrorMessage(), pickleStepTestStep.getStepText());\n");
                    abstractEventPublisherStringBuilder.append("  }\n");
                    abstractEventPublisherStringBuilder.append(" }\n");
                    abstractEventPublisherStringBuilder.append("} catch (java.lang.Throwable e) {}");

                    method.insertBefore(abstractEventPublisherStringBuilder.toString());
                }
            }
        } else if(className.equalsIgnoreCase("io/cucumber/core/runtime/ThreadLocalRunnerSupplier$LocalEventBus")) {

            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("send")) {
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    abstractEventPublisherStringBuilder.append("try {");
                    // The io.cucumber bus also forwards test-case start and finish to
                    // TestCaseListener. Each step event goes both to CucumberUtilityMethods and to
                    // TestCaseListener.
                    abstractEventPublisherStringBuilder.append("if(event instanceof io.cucumber.plugin.event.TestStepStarted) {\n");
                    abstractEventPublisherStringBuilder.append("io.cucumber.plugin.event.TestStepStarted testStepEvent = (io.cucumber.plugin.event.TestStepStarted) event;\n");
                    abstractEventPublisherStringBuilder.append("String sessionName = testStepEvent.getTestCase().getName();\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(sessionName);\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.stepStartedHandler(testStepEvent);\n");
                    abstractEventPublisherStringBuilder.append(" } else if (event instanceof io.cucumber.plugin.event.TestStepFinished){ \n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.utils.CucumberUtilityMethods.testStepFinishedListener((io.cucumber.plugin.event.TestStepFinished) event);\n");
                    abstractEventPublisherStringBuilder.append("io.cucumber.plugin.event.TestStepFinished testStepEvent = (io.cucumber.plugin.event.TestStepFinished) event;\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.stepFinishedHandler(testStepEvent);\n");
                    abstractEventPublisherStringBuilder.append(" } else if (event instanceof io.cucumber.plugin.event.TestCaseStarted){ \n");
                    abstractEventPublisherStringBuilder.append("io.cucumber.plugin.event.TestCaseStarted testCaseEvent = (io.cucumber.plugin.event.TestCaseStarted) event;\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.caseStartedHandler(testCaseEvent);\n");
                    abstractEventPublisherStringBuilder.append(" } else if (event instanceof io.cucumber.plugin.event.TestCaseFinished){ \n");
                    abstractEventPublisherStringBuilder.append("io.cucumber.plugin.event.TestCaseFinished testCaseEvent = (io.cucumber.plugin.event.TestCaseFinished) event;\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.caseFinishedHandler(testCaseEvent);\n");
                    abstractEventPublisherStringBuilder.append(" }\n");
                    abstractEventPublisherStringBuilder.append("} catch (java.lang.Throwable e) {}");

                    method.insertBefore(abstractEventPublisherStringBuilder.toString());
                }
            }

        } else if(className.equalsIgnoreCase("cucumber/runtime/java/JavaHookDefinition")){
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("execute")) {
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    // Before a hook method runs, each @After annotation on it triggers
                    // testStepStartedListener with the scenario name.
                    abstractEventPublisherStringBuilder.append("if (method.getDeclaredAnnotations() != null) {\n");
                    abstractEventPublisherStringBuilder.append("for(int i= 0; i< method.getDeclaredAnnotations().length; i++){\n" +
                            "            if ((method.getDeclaredAnnotations()[i].annotationType() != null) && (method.getDeclaredAnnotations()[i].annotationType().equals(cucumber.api.java.After.class))) {\n" +
                            "                com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(scenario.getName());\n" +
                            "            }\n" +
                            "        }\n");
                    abstractEventPublisherStringBuilder.append("}\n");

                    method.insertBefore(abstractEventPublisherStringBuilder.toString());
                }
            }
        } else if(className.equalsIgnoreCase("cucumber/runtime/Runtime")){
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("addStepToCounterAndResult")) {
                    // In the old Runtime, step and hook results are passed to setScenarioStatus as
                    // they are counted, with an empty third argument.
                    method.insertBefore("com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");");
                }
                if (method.getName().equalsIgnoreCase("addHookToCounterAndResult")) {
                    method.insertBefore("com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");");
                }
            }
        } else if(className.equalsIgnoreCase("io/cucumber/plugin/event/TestSourceRead")){
            for(CtConstructor constructor : ctConstructors){
                String constructorDescriptor = constructor.getMethodInfo().getDescriptor();

                // insertAfter is used so featureStartedHandler receives the TestSourceRead event
                // only after the constructor has filled its fields.
                if(constructorDescriptor.equalsIgnoreCase("(Ljava/time/Instant;Ljava/net/URI;Ljava/lang/String;)V")){
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.featureStartedHandler(this);\n");
                    constructor.insertAfter(abstractEventPublisherStringBuilder.toString());
                }
            }
        }
    }

    private void transformDataProviderAnnotation(
            String className, byte[] byteCode,
            CtClass ctClass,
            CtMethod[] ctMethods,
            CtConstructor[] ctConstructors) throws CannotCompileException {

        // Every TestNG data provider reports itself as parallel, so TestNG runs each data
        // provider's rows in parallel.
        if (className.equalsIgnoreCase("org/testng/internal/annotations/DataProviderAnnotation")){
            for(CtMethod method: ctMethods) {
                if(method.getName().equalsIgnoreCase("isParallel")){
                    method.insertBefore("return true;\n");
                }
            }
        }
    }

    private void transformLog4TestngLogger(String className,
                                           byte[] byteCode,
                                           CtClass ctClass,
                                           CtMethod[] ctMethods,
                                           CtConstructor[] ctConstructors) throws CannotCompileException {

        // For each log4testng Logger method listed in MODIFY_LOG4TESTNG_METHODS, the message goes
        // to logToObservability under the method name in upper case before the logger handles it;
        // debug becomes DEBUG.
        if (className.equalsIgnoreCase("org/testng/log4testng/Logger")){
            for(CtMethod method: ctMethods) {

                if(Arrays.asList(Constants.MODIFY_LOG4TESTNG_METHODS).contains(method.getName())){
                    StringBuilder patchLogsPublisherStringBuilder = new StringBuilder();
                    patchLogsPublisherStringBuilder.append("try {");
                    patchLogsPublisherStringBuilder.append("  com.browserstack.utils.LogReportingAPI.logToObservability(\"" + method.getName().toUpperCase() +  "\", message);");
                    patchLogsPublisherStringBuilder.append("} catch (java.lang.Throwable e) {}");

                    String patch = patchLogsPublisherStringBuilder.toString();
                    try {
                        method.insertBefore(patch);
                    } catch(CannotCompileException e) {
                        // parameter name not available: refer to the first argument positionally
                        method.insertBefore(patch.replace("message", "$1"));
                    }
                }

            }
        }
    }

    private void transformPluginOption(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {
        // The same reporter-file rewrite is attached where each runner parses plugin options:
        // PluginOption's constructor for TestNG, its parse method for JUnit 5, and
        // RuntimeOptionsBuilder.addPluginName otherwise. A framework string containing testng
        // takes the first branch even if it also contains junit5.
        if (className.equalsIgnoreCase("io/cucumber/core/options/PluginOption") && browserStackConfig.getFramework().contains("testng")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                if (descriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/String;)V")) {
                    ctConstructor.insertBefore("argument = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(pluginClass, argument);\n");
                }
            }
        } else if (className.equalsIgnoreCase("io/cucumber/core/options/PluginOption") && browserStackConfig.getFramework().contains("junit5")) {
            // The JUnit Platform engine parses its cucumber.plugin value here and never reaches
            // RuntimeOptionsBuilder, so its reporter files are renamed per platform in parse.
            for (CtMethod ctMethod : declaredMethods) {
                if (ctMethod.getName().equals("parse")) {
                    ctMethod.insertBefore("$1 = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile($1);\n");
                }
            }
        } else if (className.equalsIgnoreCase("io/cucumber/core/options/RuntimeOptionsBuilder") && !browserStackConfig.getFramework().contains("testng")) {
            for (CtMethod ctMethod: declaredMethods) {
                if (ctMethod.getName().equalsIgnoreCase("addPluginName")) {
                    // The inserted source names addPluginName's parameter, which is
                    // pluginSpecification from Cucumber 6.2.0 on and name before that.
                    if (!UtilityMethods.isComparableVersionSmall(browserStackConfig.getFrameworkVersionMap().get("cucumber"), "6.2.0")) {
                        ctMethod.insertBefore(" pluginSpecification = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(pluginSpecification);\n");
                    } else {
                        ctMethod.insertBefore(" name = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(name);\n");
                    }
                }
            }
        }

    }

    private void transformDefaultParallelExecutionConfiguration(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {
        // JUnit Platform pool sizing for frameworks outside SUPPORTED_FRAMEWORKS. In the five-int
        // constructor, when platformIndex is set and a parallel count is configured, maxPoolSize
        // becomes that count and minimumRunnable becomes 0 before the body runs. With 4 parallels,
        // the inserted code is maxPoolSize = 4;minimumRunnable = 0;.
        if (className.equalsIgnoreCase("org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                StringBuilder code = new StringBuilder();
                String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                if (descriptor.equalsIgnoreCase("(IIIII)V") && (platformIndex != null) && browserStackConfig.getNumberOfParallels() != null) {
                    code.append("maxPoolSize = " + browserStackConfig.getNumberOfParallels().toString() + ";");
                    code.append("minimumRunnable = 0;");
                    ctConstructor.insertBefore(code.toString());
                }

            }

        }

    }

    private String wrapWithTryCatch(String defaultCode) {
        // Injected failures are printed to standard output and swallowed, so a listener error does
        // not fail the test run.
        return "try {\n" + defaultCode + "} catch (java.lang.Throwable e) { java.lang.System.out.println(\"error in patching\" + e.toString() + \" \" +   e.getMessage()); } \n";
    }

    private void transformJunitExecution(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException, NotFoundException {
        // The JUnit 5 version is read once per call and decides whether hook failures are also
        // caught with addCatch.
        String junit5Version = browserStackConfig.getJunit5Version();

        try {
            // ExecutionListenerAdapter: started, finished and skipped events go to
            // JunitExecutionListener with the descriptor's id, names, tags, class, method and
            // scopes.
            if (className.equalsIgnoreCase("org/junit/platform/launcher/core/ExecutionListenerAdapter")) {
                for (CtMethod ctMethod: declaredMethods) {
                    if (ctMethod.getName().equals("executionStarted")) {
                        // The fragments declare locals such as _bStackDisplayName, _bStackTestTags
                        // and scopes, which the final executionStarted call reads. Dropping or
                        // reordering a fragment leaves an undefined name, insertBefore throws, and
                        // the catch at the end of this method swallows the error.
                        StringBuilder patchCode = new StringBuilder().append(JunitExecutionListener.getTestTagsPatchCode())
                                .append(JunitExecutionListener.getClassAndMethodPatchCode())
                                .append(JunitPatchUtils.getScopesPatchCode())
                                .append(JunitPatchUtils.getDisplayNamePatchCode())
                                .append("  com.browserstack.junit5.JunitExecutionListener.executionStarted(testDescriptor.isTest(), testDescriptor.getUniqueId().toString(), _bStackDisplayName, _bStackClassName, _bStackTestTags, _bStackMethod, scopes, (java.lang.Object) testDescriptor, _bStackParentDisplayName); \n ");
                        ctMethod.insertBefore(patchCode.toString());
                    } else if (ctMethod.getName().equals("executionFinished")) {
                        StringBuilder patchCode = new StringBuilder()
                                .append("  java.lang.String _bStackTestStatus = testExecutionResult.getStatus().toString(); \n ")
                                .append("  java.lang.Throwable _bStackThrowable = testExecutionResult.getThrowable().orElse(null); \n ")
                                .append(JunitExecutionListener.getParentIdPatchCode())
                                .append("  com.browserstack.junit5.JunitExecutionListener.executionFinished(testDescriptor.isTest(), testDescriptor.getUniqueId().toString(), _bStackParentId, _bStackTestStatus, (java.lang.Throwable) _bStackThrowable); \n ");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    }

                    if (ctMethod.getName().equals("executionSkipped")) {
                        StringBuilder patchCode = new StringBuilder().append(JunitExecutionListener.getTestTagsPatchCode())
                                .append(JunitExecutionListener.getClassAndMethodPatchCode())
                                .append(JunitExecutionListener.getParentIdPatchCode())
                                .append(JunitPatchUtils.getScopesPatchCode())
                                .append(JunitPatchUtils.getDisplayNamePatchCode())
                                .append("  com.browserstack.junit5.JunitExecutionListener.executionSkipped(testDescriptor.isTest(), testDescriptor.getUniqueId().toString(), _bStackDisplayName, _bStackClassName, _bStackTestTags, _bStackParentId, _bStackMethod, scopes ); \n ");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    }
                }
            } else if (className.equalsIgnoreCase(JunitPatchUtils.getClassDescriptorClass())) {
                // Around each hook invocation, hookStart runs before and hookFinish after, using
                // the test class from the extension context. The ExceptionHandlers methods report
                // hook failures through hookFail with the context and throwable.
                for (CtMethod ctMethod: declaredMethods) {
                    if (ctMethod.getName().equals("invokeMethodInExtensionContext")) {
                        StringBuilder patchBefore = new StringBuilder().append("com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) context.getTestClass().orElse(null), null); ");
                        StringBuilder patchInsert = new StringBuilder().append("com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) context); ");

                        // When isComparableVersionLarge(junit5Version, 5.5.0) is false, a
                        // Throwable handler from getHookFailCatchCode is also added around the
                        // hook method.
                        if (!UtilityMethods.isComparableVersionLarge(junit5Version, "5.5.0")) {
                            ctMethod.addCatch(JunitPatchUtils.getHookFailCatchCode(), ClassPool.getDefault().get("java.lang.Throwable"));
                        }
                        ctMethod.insertBefore(wrapWithTryCatch(patchBefore.toString()));
                        ctMethod.insertAfter(wrapWithTryCatch(patchInsert.toString()));

                    } else if (ctMethod.getName().contains("lambda$invokeBeforeAllMethods")) {
                        StringBuilder patchBefore = new StringBuilder().append(" com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) extensionContext.getTestClass().orElse(null), extensionContext.getUniqueId().toString());");
                        StringBuilder patchInsert = new StringBuilder().append(" com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) extensionContext);");

                        if (!UtilityMethods.isComparableVersionLarge(junit5Version, "5.5.0")) {
                            ctMethod.addCatch(JunitPatchUtils.getHookFailCatchCode(), ClassPool.getDefault().get("java.lang.Throwable"));
                        }

                        ctMethod.insertBefore(wrapWithTryCatch(patchBefore.toString()));
                        ctMethod.insertAfter(wrapWithTryCatch(patchInsert.toString()));
                    }
                    else if (ctMethod.getName().equals("invokeBeforeAllMethodExecutionExceptionHandlers")) {
                        StringBuilder patchCode = new StringBuilder()
                            .append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));

                    } else if (ctMethod.getName().contains(JunitPatchUtils.getAfterAllMethodName()) && ctMethod.getSignature().startsWith("(Ljava/lang/reflect/Method;")) {

                        // afterAll methods are matched by the name piece from
                        // getAfterAllMethodName and by a signature whose first parameter is a
                        // Method, so other methods sharing that name piece are skipped.
                        StringBuilder patchBefore = new StringBuilder().append(" com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) extensionContext.getTestClass().orElse(null), extensionContext.getUniqueId().toString());");
                        StringBuilder patchInsert = new StringBuilder().append(" com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) extensionContext);");

                        if (!UtilityMethods.isComparableVersionLarge(junit5Version, "5.5.0")) {
                            ctMethod.addCatch(JunitPatchUtils.getHookFailCatchCode(), ClassPool.getDefault().get("java.lang.Throwable"));
                        }

                        ctMethod.insertBefore(wrapWithTryCatch(patchBefore.toString()));
                        ctMethod.insertAfter(wrapWithTryCatch(patchInsert.toString()));
                    } else if (ctMethod.getName().equals("invokeAfterAllMethodExecutionExceptionHandlers")) {
                        StringBuilder patchCode = new StringBuilder()
                            .append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    }
                }
            } else if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")) {
                for (CtMethod ctMethod: declaredMethods) {
                    // Before-each and after-each exception-handler methods report the throwable
                    // through hookFail before the extension handlers run.
                    if (ctMethod.getName().equals("invokeBeforeEachExecutionExceptionHandlers")) {
                        StringBuilder patchCode = new StringBuilder()
                            .append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    } else if (ctMethod.getName().equals("invokeAfterEachExecutionExceptionHandlers")) {
                         StringBuilder patchCode = new StringBuilder()
                                .append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    }
                }
            } else if (className.equalsIgnoreCase("org/junit/platform/launcher/core/LauncherDiscoveryRequestBuilder")) {
                String rerunTests = browserStackConfig.getRerunTests();

                // Only when rerun tests are configured: the split list is passed to
                // getRerunTestsPatchCode, and the resulting source is placed at the start of
                // build.
                if (rerunTests != null) {
                    String[] rerunTestSplit = JunitExecutionListener.getRerunTests(rerunTests);
                    for (CtMethod ctMethod: declaredMethods) {
                        if (ctMethod.getName().equals("build")) {
                            ctMethod.insertBefore(JunitPatchUtils.getRerunTestsPatchCode(rerunTestSplit));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.debug("Exception in patching Junit Execution " + e.getMessage());
        }

    }

    private void transformBooterDeserializer(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {

        // Surefire's BooterDeserializer(InputStream) gets code appended after the properties are
        // read. It turns off per-core thread counts and sets the parallel mode and thread count
        // from the configured parallels, but only for counts above 1 with platformIndex set. With
        // 3 parallels, a non-Cucumber run gets parallel=classes and threadcountclasses=3, and a
        // Cucumber run gets methods and threadcountmethods=3.
        if (className.equalsIgnoreCase("org/apache/maven/surefire/booter/BooterDeserializer")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                StringBuilder code = new StringBuilder();
                String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                if (descriptor.equalsIgnoreCase("(Ljava/io/InputStream;)V") && (platformIndex != null) && browserStackConfig.getNumberOfParallels() != null) {
                    if (browserStackConfig.getNumberOfParallels().intValue() > 1) {
                        code.append("properties.getProperties().put(\"perCoreThreadCount\", Boolean.toString(false));\n");
                        if (browserStackConfig.getFramework().contains("cucumber")) {
                            code.append("properties.getProperties().put(\"parallel\", \"methods\");\n");
                            code.append("properties.getProperties().put(\"threadcountmethods\", Integer.toString(" + browserStackConfig.getNumberOfParallels() + "));\n");
                        } else {
                            code.append("properties.getProperties().put(\"parallel\", \"classes\");\n");
                            code.append("properties.getProperties().put(\"threadcountclasses\", Integer.toString(" + browserStackConfig.getNumberOfParallels() + "));\n");
                        }
                        // insertAfter makes these values replace whatever the deserialized
                        // properties held for the same keys.
                        ctConstructor.insertAfter(code.toString());
                    }
                }
            }
        }
    }

    private void transformSurefireReports(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {
        // The argument renamed in SimpleReportEntry is source, or name for frameworks containing
        // junit4. getModifiedSurefireReportName replaces it, and any error keeps the value passed
        // in.
        String varToBeModified = "source";
        if (browserStackConfig.getFramework().contains("junit4")) {
            varToBeModified = "name";
        }

        // In the newer surefire-api package, the eight- and ten-argument constructors are patched
        // whatever the version.
        if (className.equalsIgnoreCase("org/apache/maven/surefire/api/report/SimpleReportEntry")) {

            for (CtConstructor ctConstructor : declaredConstructors) {

                String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                if (descriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/api/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")
                        || descriptor.equalsIgnoreCase("(Lorg/apache/maven/surefire/api/report/RunMode;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/api/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    ctConstructor.insertBefore("try { " + varToBeModified + " = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(" + varToBeModified + "); } catch (java.lang.Throwable e) {} \n");
                }
            }
        } else if (className.equalsIgnoreCase("org/apache/maven/surefire/report/SimpleReportEntry")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                // In the older package, which constructor is patched depends on the surefire-api
                // version: the eight-argument form from 3.0.0-M3, the six-argument form from 2.20,
                // and the five-argument form with no version check. A version below 2.20 can
                // therefore match only the five-argument descriptor.
                if (!UtilityMethods.isComparableVersionSmall(browserStackConfig.getFrameworkVersionMap().get("surefire-api"), "3.0.0-M3") && ctConstructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    ctConstructor.insertBefore("try { " + varToBeModified + " = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(" + varToBeModified + "); } catch (java.lang.Throwable e) {} \n");
                } else if (!UtilityMethods.isComparableVersionSmall(browserStackConfig.getFrameworkVersionMap().get("surefire-api"), "2.20") && ctConstructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    ctConstructor.insertBefore("try { " + varToBeModified + " = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(" + varToBeModified + "); } catch (java.lang.Throwable e) {} \n");
                } else if (ctConstructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;)V")) {
                    ctConstructor.insertBefore("try { " + varToBeModified + " = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(" + varToBeModified + "); } catch (java.lang.Throwable e) {} \n");
                }
            }
        }
    }

    private void transformTestMethodTestDescriptor(String className, byte[] byteCode, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] ctConstructors) throws CannotCompileException {
        // JUnit Jupiter test methods. Before invokeTestMethod, the thread's Selenium wrapper or
        // Playwright page gets a session name built from the declaring class and method. After it,
        // a passed status is set unless one already exists, and
        // invokeTestExecutionExceptionHandlers marks failures.
        if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")) {

            // Each framework's hooks are generated only when its version is configured.
            boolean isSelenium = !UtilityMethods.isNullOrEmpty(browserStackConfig.getSeleniumVersion());
            boolean isPlaywright = browserStackConfig.getFrameworkVersionMap() != null &&
                    browserStackConfig.getFrameworkVersionMap().get("playwright") != null &&
                    !browserStackConfig.getFrameworkVersionMap().get("playwright").isEmpty();

            for (CtMethod method : ctMethods) {
                if (method.getName().equals("invokeTestMethod")) {
                    StringBuilder before = new StringBuilder();
                    // Selenium names join class and method with a bare hyphen, Playwright names
                    // with spaced hyphens: class com.example.LoginTest and method valid give
                    // com.example.LoginTest-valid and com.example.LoginTest - valid.
                    if (isSelenium) {
                        before.append("try {\n")
                                .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                                .append("      String sessionName = getTestMethod().getDeclaringClass().getName() + \"-\" + getTestMethod().getName();\n")
                                .append("      testNgCurrentRemoteWebdriver.updateSessionName(sessionName);\n }\n")
                                .append("      testNgCurrentRemoteWebdriver.setTestStatus(null);")
                                .append("} catch (java.lang.Throwable e) {} \n ");
                    }
                    if (isPlaywright) {
                        before.append("try {\n")
                                .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                .append("  if (pwPage != null) {\n")
                                .append("    String sessionName = getTestMethod().getDeclaringClass().getName() + \" - \" + getTestMethod().getName();\n")
                                .append("    pwPage.updateSessionName(sessionName);\n")
                                .append("  }\n")
                                .append("} catch (java.lang.Throwable e) {}\n");
                    }
                    method.insertBefore(before.toString());

                    StringBuilder after = new StringBuilder();
                    // Statuses default to passed only when nothing set them during the test, so a
                    // failure recorded by the exception-handler prologue stays.
                    if (isSelenium) {
                        after.append("try {\n")
                                .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                                .append("      if (testNgCurrentRemoteWebdriver.getTestStatus() == null) {")
                                .append("          String data = getTestMethod().getDeclaringClass().getName() + \"-\" + getTestMethod().getName();\n")
                                .append("           com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(\"passed\", \"\", data);\n")
                                .append("      }\n")
                                .append("      if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {\n")
                                .append("          testNgCurrentRemoteWebdriver.setSessionStatus(\"passed\");\n")
                                .append("      }\n")
                                .append("   }\n")
                                .append("} catch (java.lang.Throwable e) {} \n ");
                    }
                    if (isPlaywright) {
                        after.append("try {\n")
                                .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                .append("  if (pwPage != null) {\n")
                                .append("    if (pwPage.getSessionStatus() == null) {\n")
                                .append("      pwPage.setSessionStatus(\"passed\");\n")
                                .append("    }\n")
                                .append("  }\n")
                                .append("} catch (java.lang.Throwable e) {}\n");
                    }
                    method.insertAfter(after.toString());
                }

                if (method.getName().equals("invokeTestExecutionExceptionHandlers")) {
                    String descriptor = method.getMethodInfo().getDescriptor();
                    if (descriptor.equals("(Lorg/junit/jupiter/engine/extension/ExtensionRegistry;Lorg/junit/jupiter/api/extension/ExtensionContext;Ljava/lang/Throwable;)V")) {
                        StringBuilder stringBuilder = new StringBuilder();

                        if (isSelenium) {
                            stringBuilder.append("try {\n")
                                    .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                    .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                                    .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
                            // The exception parameter is named ex before JUnit 5.4.2 and throwable
                            // from then on, and the version picks which name the source uses.
                            if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getJunit5Version(), "5.4.2")) {
                                stringBuilder.append("      String throwableMessage = ex.getMessage();\n");
                            } else {
                                stringBuilder.append("      String throwableMessage = throwable.getMessage();\n");
                            }
                            stringBuilder.append("      com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(\"failed\", throwableMessage, \"\");\n")
                                    .append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");")
                                    .append("      testNgCurrentRemoteWebdriver.setSessionStatus(\"failed\");")
                                    .append("  }\n")
                                    .append("} catch (java.lang.Throwable e) {} \n ");
                        }

                        if (isPlaywright) {
                            stringBuilder.append("try {\n")
                                    .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                    .append("  if (pwPage != null) {\n");
                            if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getJunit5Version(), "5.4.2")) {
                                stringBuilder.append("    String throwableMessage = ex.getMessage();\n");
                            } else {
                                stringBuilder.append("    String throwableMessage = throwable.getMessage();\n");
                            }
                            stringBuilder.append("    pwPage.setSessionStatus(\"failed\");\n")
                                    .append("    pwPage.addSessionErrorMessage(throwableMessage);\n")
                                    .append("  }\n")
                                    .append("} catch (java.lang.Throwable e) {}\n");
                        }

                        method.insertBefore(stringBuilder.toString());
                    }
                }
            }
        }
    }

    /***
     * Transform classes of JUnit 4 context
     */
    private void transformJUnit4Context(String className, byte[] byteCode, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] ctConstructors) throws CannotCompileException {
        // Connects the JUnit 4 test lifecycle to the thread's TestNgCurrentRemoteWebdriver.
        // evaluate names the session after the test method, addFailure annotates and marks
        // failure, fireTestStarted clears the test status, and fireTestFinished defaults the
        // statuses to passed.
        if (className.equalsIgnoreCase("org/junit/internal/runners/statements/InvokeMethod")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("evaluate")) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("try {\n")
                            .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                            .append("  if (testNgCurrentRemoteWebdriver != null) {\n");
                    // Before JUnit 4.11 the fields carry an f prefix, as in fTestMethod and
                    // fDescription, so the version decides which names the source uses.
                    if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getJunit4Version(), "4.11")) {
                        stringBuilder.append("String sessionName = fTestMethod.getMethod().getDeclaringClass().getName() + \"-\" + fTestMethod.getName();\n");
                    } else {
                        stringBuilder.append("String sessionName = testMethod.getDeclaringClass().getName() + \"-\" + testMethod.getName();\n");
                    }
                    stringBuilder.append("testNgCurrentRemoteWebdriver.updateSessionName(sessionName);\n }\n")
                            .append("} catch (java.lang.Throwable e) {} \n ");
                    method.insertBefore(stringBuilder.toString());
                }
            }
        }
        if (className.equalsIgnoreCase("org/junit/internal/runners/model/EachTestNotifier")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("addFailure")) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // The annotation text is Failed - followed by the message of targetException,
                    // addFailure's parameter, and is sent only while the driver still has a
                    // session id.
                    stringBuilder.append("try {\n")
                            .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                            .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                            .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n")
                            .append("      String data = \"Failed - \" + targetException.getMessage();\n")
                            .append("      if (remoteWebDriver.getSessionId() != null) com.browserstack.utils.SeleniumMethodUtils.annotateTest(data, \"error\", remoteWebDriver);\n")
                            .append("      testNgCurrentRemoteWebdriver.addSessionErrorMessage(targetException.getMessage());")
                            .append("      testNgCurrentRemoteWebdriver.setSessionStatus(\"failed\");")
                            .append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");")
                            .append("  }\n")
                            .append("} catch (java.lang.Throwable e) {} \n ");
                    method.insertBefore(stringBuilder.toString());
                }
                if (method.getName().equalsIgnoreCase("fireTestStarted")) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("try {\n")
                            .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                            .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                            .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n")
                            .append("      if (remoteWebDriver.getSessionId() != null) {\n")
                            .append("          testNgCurrentRemoteWebdriver.setTestStatus(null);")
                            .append("  }\n}\n")
                            .append("} catch (java.lang.Throwable e) {} \n ");
                    method.insertBefore(stringBuilder.toString());
                }
                if (method.getName().equalsIgnoreCase("fireTestFinished")) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("try {\n")
                            .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                            .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                            .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
                    if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getJunit4Version(), "4.11")) {
                        stringBuilder.append("          String data = fDescription.getDisplayName() + \" - Passed\";\n");
                    } else {
                        stringBuilder.append("          String data = description.getDisplayName() + \" - Passed\";\n");
                    }
                    // The info annotation is sent only if no failure set a test status. When the
                    // session id is null, the status goes through markSessionStatusRestApi
                    // instead, and the thread's wrapper is removed from the map.
                    stringBuilder.append("      if (testNgCurrentRemoteWebdriver.getTestStatus() == null) {")
                            .append("          if (remoteWebDriver.getSessionId() != null) com.browserstack.utils.SeleniumMethodUtils.annotateTest(data, \"info\", remoteWebDriver);\n")
                            .append("      }\n")
                            .append("      if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {\n")
                            .append("          testNgCurrentRemoteWebdriver.setSessionStatus(\"passed\");\n")
                            .append("      }\n")
                            .append("      if (remoteWebDriver.getSessionId() == null) {\n")
                            .append("          com.browserstack.utils.SeleniumMethodUtils.markSessionStatusRestApi(testNgCurrentRemoteWebdriver);\n")
                            .append("          com.browserstack.utils.BrowserStackDriverMap.removeFromTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                            .append("  }\n}\n")
                            .append("} catch (java.lang.Throwable e) {} \n ");
                    method.insertBefore(stringBuilder.toString());
                }
            }
        }
    }

    private void transformAllureTestResult(String className, byte[] byteCode, CtClass ctClass, CtMethod[] ctMethods,
            CtConstructor[] ctConstructors) throws CannotCompileException {
        // Allure history ids get a suffix: the thread name for TestNG, or the running platform
        // index otherwise. The same test on different platforms therefore keeps separate history;
        // history id abc on platform 1 becomes abc1.
        if (className.equalsIgnoreCase("io/qameta/allure/model/TestResult")) {
            for (CtMethod ctMethod : ctMethods) {
                if (ctMethod.getName().contains("setHistoryId")) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("try { \n");
                    if (this.browserStackConfig.getFramework().contains("testng")) {
                        builder.append("        value = value + Thread.currentThread().getName();\n");
                    } else {
                        builder.append(
                                "        value = value + String.valueOf(com.browserstack.utils.UtilityMethods.getRunningPlatformIndex());\n");
                    }
                    builder.append("} catch(java.lang.Throwable e) {}\n");
                    ctMethod.insertBefore(builder.toString());
                }
            }
        }
        if (className.equalsIgnoreCase("io/qameta/allure/AllureLifecycle")) {
            for (CtMethod ctMethod : ctMethods) {
                // scheduleTestCase adds a BSPlatform parameter describing the platform. For TestNG
                // it comes from a test parameter named platform, with the empty-string lookup as
                // fallback; otherwise it comes from the running platform index.
                if (ctMethod.getName().contains("scheduleTestCase")) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("try { \n");
                    builder.append("    String platformString = \"\";\n");
                    builder.append("    java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/ "
                            + "paramsList = new java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/(result.getParameters());\n");
                    if (this.browserStackConfig.getFramework().contains("testng")) {
                        builder.append("    for (int i = 0; i < paramsList.size(); i++) \n");
                        builder.append("    {\n");
                        builder.append(
                                "        io.qameta.allure.model.Parameter parameter = (io.qameta.allure.model.Parameter) paramsList.get(i);\n");
                        builder.append("        if(parameter.getName().equalsIgnoreCase(\"platform\")) {\n");
                        builder.append(
                                "            platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig(parameter.getValue()); break; }\n");
                        builder.append("    }\n");
                        builder.append(
                                "    if (platformString.isEmpty()) platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig(\"\");\n");
                    } else {
                        builder.append(
                                "    platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig"
                                        + "(String.valueOf(com.browserstack.utils.UtilityMethods.getRunningPlatformIndex()));\n");
                    }
                    builder.append("    io.qameta.allure.model.Parameter envParam = new io.qameta.allure.model.Parameter();\n");
                    builder.append("    envParam.setName(\"BSPlatform\");\n");
                    builder.append("    envParam.setValue(platformString);\n");
                    builder.append("    paramsList.add(envParam);\n");
                    builder.append("    result.setParameters(paramsList);\n");
                    builder.append("} catch(java.lang.Throwable e) {}\n");
                    ctMethod.insertBefore(builder.toString());
                }
            }
            return;
        }
    }

    /**
     * Source that replaces the executor constructor argument. With an Appium version configured,
     * an Appium executor is rebuilt against the hub and anything else becomes
     * HttpCommandExecutor(null). Selenium 4.0.0-alpha-3 and later gets an executor built from a
     * ClientConfig for the hub, falling back to HttpCommandExecutor(null) on error; older Selenium
     * always gets HttpCommandExecutor(null).
     */
    private String instantiateCommandExecutor() {
        StringBuilder builder = new StringBuilder();
        try {
            if (this.browserStackConfig.getAppiumVersion() != null
                    && !this.browserStackConfig.getAppiumVersion().isEmpty()) {
                builder.append("if (executor instanceof io.appium.java_client.remote.AppiumCommandExecutor) { \n");
                builder.append("    executor = new io.appium.java_client.remote.AppiumCommandExecutor"
                        + "(io.appium.java_client.MobileCommand.commandRepository, new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl())); \n");
                builder.append("} else { \n");
                builder.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(null); \n");
                builder.append("} \n");
            } else if (this.browserStackConfig.getSeleniumVersion() != null
                    && !this.browserStackConfig.getSeleniumVersion().isEmpty()
                    && !UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(),
                            "4.0.0-alpha-3")) {
                builder.append("try { \n");
                builder.append(
                        "    java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
                // getClientConfigWithProxy reads the url local declared just before it, so these
                // two appends must stay in this order.
                builder.append(getClientConfigWithProxy());
                builder.append(
                        "    executor = new org.openqa.selenium.remote.HttpCommandExecutor(customConfig); \n");
                builder.append("} catch (java.lang.Throwable e) { \n");
                builder.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(null); \n");
                builder.append("} \n");
            } else {
                builder.append("executor = new org.openqa.selenium.remote.HttpCommandExecutor(null); \n");
            }
        } catch (Throwable error) {
            LOGGER.error(String.format("Error in instantiating Command Executor - %s",
                    UtilityMethods.getStackTraceAsString(error)));
        }

        return builder.toString();
    }

    /**
     * canPatchConstructor chooses where the address comes from: a constructor's executor
     * parameter, cast to HttpCommandExecutor, or createExecutor's remoteAddress parameter.
     */
    private String getRemoteAddressDetectionPatch(Boolean canPatchConstructor) {
        StringBuilder builderRemoteDetection = new StringBuilder();
        builderRemoteDetection.append("try {\n");
        if (canPatchConstructor) {
            builderRemoteDetection.append(
                    " com.browserstack.utils.BrowserStackDriverMap.addToRemoteServerURLMap(" +
                            "Integer.valueOf((int) Thread.currentThread().getId()), String.valueOf(((org.openqa.selenium.remote.HttpCommandExecutor)executor).getAddressOfRemoteServer()));\n");
        } else {
            builderRemoteDetection.append(
                    " com.browserstack.utils.BrowserStackDriverMap.addToRemoteServerURLMap(" +
                            "Integer.valueOf((int) Thread.currentThread().getId()), remoteAddress.toString());\n");
        }
        // On any failure, including an executor that is not an HttpCommandExecutor, the thread's
        // entry is removed, so no address recorded for an earlier driver on this thread remains.
        builderRemoteDetection.append("} catch(Throwable e) {\n");
        builderRemoteDetection.append(
                "  com.browserstack.utils.BrowserStackDriverMap.removeFromRemoteServerURLMap(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        builderRemoteDetection.append("}\n");
        return builderRemoteDetection.toString();
    }

    /**
     * value must be a HashMap; otherwise the cast fails and is only logged. Each map becomes a
     * local named key + "optionsMap", so key "bstack" declares bstackoptionsMap; a nested map's key
     * keeps only its letters and digits there, as top-level keys do.
     */
    private String parseOptionsToInjectInBuilder(String key, Object value, StringBuilder browserStackCapsBuilder) {
        // The local map is declared before its entries, and nested maps are emitted by recursion
        // before the put that references them, so each name exists when it is used. The return
        // value is the whole builder text; callers pass a fresh builder and append the result.
        try {
            browserStackCapsBuilder
                    .append(new StringBuilder("    java.util.HashMap/*<String,Object>*/ ")
                            .append(key)
                            .append("optionsMap = new java.util.HashMap/*<String,Object>*/();\n").toString());
            ((HashMap/* <String, Object> */) value).forEach((_key, _value) -> {
                // Integer, Double and Float are each written through their own class's
                // valueOf with the value's text, so 1.5 becomes java.lang.Double.valueOf("1.5").
                if (_value instanceof Integer || _value instanceof Double || _value instanceof Float) {
                    browserStackCapsBuilder
                            .append(new StringBuilder("       ").append(key).append("optionsMap.put(\"")
                                    .append(_key)
                                    .append("\", ").append(_value.getClass().getName()).append(".valueOf(\"").append(_value).append("\")); \n")
                                    .toString());
                } else if (_value instanceof ArrayList) {
                    // A list inside the map becomes a local named from the parent key plus
                    // optionsArray, filled with escaped strings, and is then put under its own
                    // key.
                    browserStackCapsBuilder.append(
                            new StringBuilder("    java.util.ArrayList/*<String>*/ ").append(key)
                                    .append("optionsArray = new java.util.ArrayList/*<String>*/();\n").toString());
                    ((ArrayList) _value).forEach(
                            (arrElement) -> {
                                browserStackCapsBuilder.append(new StringBuilder("       ").append(key)
                                        .append("optionsArray.add(\"").append(escapeForLiteral(arrElement)).append("\"); \n")
                                        .toString());
                            });
                    browserStackCapsBuilder
                            .append(new StringBuilder("       ").append(key).append("optionsMap.put(\"")
                                    .append(_key)
                                    .append("\", ").append(key).append("optionsArray ); \n").toString());

                } else if (_value instanceof Boolean) {
                    browserStackCapsBuilder
                            .append(new StringBuilder("       ").append(key).append("optionsMap.put(\"")
                                    .append(_key)
                                    .append("\", java.lang.Boolean.valueOf(").append(_value).append(")); \n")
                                    .toString());
                } else if (_value instanceof HashMap) {
                    // The nested map's local is named from the nested key alone, with the same
                    // letters-and-digits rule.
                    String nestedKey = ((String) _key).replaceAll("[^a-zA-Z0-9]","");
                    parseOptionsToInjectInBuilder(nestedKey, _value, browserStackCapsBuilder);
                    browserStackCapsBuilder
                            .append(new StringBuilder("       ").append(key).append("optionsMap.put(\"")
                                    .append(_key)
                                    .append("\", ").append(nestedKey).append("optionsMap); \n").toString());
                } else {
                    browserStackCapsBuilder
                            .append(new StringBuilder("       ").append(key).append("optionsMap.put(\"")
                                    .append(_key)
                                    .append("\", \"").append(escapeForLiteral(_value)).append("\"); \n").toString());
                }
            });
        } catch (Throwable throwable) {
            LOGGER.error("Failed to process Options - %e ", throwable);
        }
        return browserStackCapsBuilder.toString();
    }

    /**
     * Source that returns a fresh temp file named Webdriver with an .exe suffix, deleted when the
     * JVM exits. If creation throws, findDefaultExecutable's own body runs instead.
     */
    private String createTempExecutable() {
        StringBuilder builder = new StringBuilder();
        builder.append(" try {\n");
        builder.append("   java.io.File tempFile = null;\n");
        builder.append("   tempFile = java.io.File.createTempFile(\"Webdriver\",\".exe\");\n");
        builder.append("   tempFile.deleteOnExit();\n");
        builder.append("   return tempFile; \n");
        builder.append("} catch (java.lang.Throwable e) {} \n ");
        return builder.toString();
    }

    /**
     * Retry source for the execute catch after an SSL failure. Only a NEW_SESSION command rebuilds
     * executor through instantiateCommandExecutor, by then pointing at the HTTP hub, and
     * re-executes itself, returning that response.
     */
    private String createExecuteCommand(String seleniumVersion) {

        StringBuilder builder = new StringBuilder();
        String commandExecutorBuilder = instantiateCommandExecutor();
        // Below 3.141.59, the command is the String $1 and the retry is execute($1, $2). From then
        // on, a Command is built from sessionId and the payload $1 only to read its name, and the
        // retry is execute($1).
        if (UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.141.59")) {
            builder.append(
                    "if ($1.equals(org.openqa.selenium.remote.DriverCommand.NEW_SESSION))" + " {");
            builder.append(commandExecutorBuilder);
            builder.append(
                    "    org.openqa.selenium.remote.Response retryResponse = execute($1, $2);\n");
            builder.append("    return retryResponse;\n }");
        } else {
            builder.append(
                    "org.openqa.selenium.remote.Command newCommand = new"
                            + " org.openqa.selenium.remote.Command(sessionId, $1);\n");
            builder.append(
                    "if (newCommand != null && "
                            + "java.util.Objects.equals(newCommand.getName(),"
                            + " org.openqa.selenium.remote.DriverCommand.NEW_SESSION))" + " {");
            builder.append(commandExecutorBuilder);
            builder.append(
                    "    org.openqa.selenium.remote.Response retryResponse = execute($1);\n");
            builder.append("    return retryResponse;\n }");
        }

        return builder.toString();
    }

    /**
     * The identifier the running LocalFactory tunnel was started with, else the one in the local
     * options. Callers first check that one of the two is set.
     */
    private String getLocalIdentifier() {
        // A running LocalFactory identifier takes precedence over the one in the local options.
        if (LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null) {
            return LocalFactory.getInstance().getLocalIdentifier();
        }
        return this.browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier");
    }

    /**
     * Escapes backslashes and double quotes, so a value such as C:\apps\app.apk keeps its text
     * inside an emitted string literal.
     */
    private static String escapeForLiteral(Object value) {
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added before each quote would itself be doubled, turning a"b into a\\"b, which ends the
        // literal early; in this order it becomes a\"b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String prefixedKeyAppium(String key) {
        // Keys listed in APPIUM_ALLOWED_CAPS get the appium: extension prefix, so a listed key k
        // becomes appium:k; keys not in the list pass through unchanged.
        if (Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(key)) {
            return String.format("appium:%s", key);
        }
        return key;
    }

    /**
     * Source run before a new RemoteWebDriver is built. If this thread already has a tracked
     * wrapper, quitWebDriver is called on it first.
     */
    private String quitExistingWebDriver() {
        StringBuilder builder = new StringBuilder();
        builder.append(
                "com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  "
                        + "(com.browserstack.config.TestNgCurrentRemoteWebdriver)"
                        + " com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap()"
                        + ".get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        builder.append("if (testNgCurrentRemoteWebdriver != null) {\n");
        builder.append("    testNgCurrentRemoteWebdriver.quitWebDriver();\n");
        builder.append("}\n");
        return builder.toString();
    }

    /**
     * Source for a ClientConfig named customConfig, with the hub base URL and a 15-minute read
     * timeout, extended by any proxy settings. It expects a java.net.URL local named url in the
     * surrounding generated code.
     */
    private String getClientConfigWithProxy() {
        HashMap<String, Object> proxySettings = this.browserStackConfig.getProxySettings();

        StringBuilder clientConfig = new StringBuilder(
                "    org.openqa.selenium.remote.http.ClientConfig customConfig = org.openqa.selenium.remote.http"
                        + ".ClientConfig.defaultConfig().baseUrl(url).readTimeout(java.time.Duration.ofMinutes(15L)); \n");

        if (proxySettings != null) {
            try {
                // With isPacProxy set and a PAC type other than HTTP, only SOCKS gets a proxy, so
                // other PAC types connect without one. Without the PAC flag, or with PAC type
                // HTTP, an HTTP proxy is configured from proxyHost and proxyPort.
                if (proxySettings.get("isPacProxy") != null && !(String.valueOf(proxySettings.get("pacProxyType"))
                        .equalsIgnoreCase(Proxy.Type.HTTP.toString()))) {
                    if (String.valueOf(proxySettings.get("pacProxyType"))
                            .equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
                        clientConfig.append(
                                new StringBuilder(
                                        " java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.SOCKS, "
                                                + "new java.net.InetSocketAddress(\"").append(proxySettings.get("proxyHost"))
                                        .append("\", java.lang.Integer.parseInt(\"").append(proxySettings.get("proxyPort"))
                                        .append("\")));\n").toString());
                        clientConfig.append(" customConfig = customConfig.proxy(proxy); \n");
                    }
                } else {
                    clientConfig.append(new StringBuilder(
                            " java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, "
                                    + "new java.net.InetSocketAddress(\"")
                                    .append(proxySettings.get("proxyHost"))
                                    .append("\", java.lang.Integer.parseInt(\"")
                                    .append(proxySettings.get("proxyPort"))
                                    .append("\")));\n").toString());
                    clientConfig.append(" customConfig = customConfig.proxy(proxy); \n");
                }

                // Proxy credentials are added only when both proxyUser and proxyPass are present.
                if ((proxySettings.get("proxyUser") != null) && (proxySettings.get("proxyPass")) != null) {
                    clientConfig.append(new StringBuilder(
                            " customConfig = customConfig.authenticateAs("
                                    + "new org.openqa.selenium.UsernameAndPassword(\"")
                                    .append(proxySettings.get("proxyUser"))
                                    .append("\", \"")
                                    .append(proxySettings.get("proxyPass"))
                                    .append("\")); \n").toString());
                }
            } catch (Exception e) {
                LOGGER.error(String.format("Failed to set Proxy Settings : %s",
                        e));
            }
        }

        return clientConfig.toString();
    }

    /**
     * Callers pass the intercepted method's name, which is written as a literal into the
     * deferPercyCapture call. Exceptions from the capture are ignored.
     */
    private String getPercyAutoCapturePatch(String captureMode) {
        StringBuilder builder = new StringBuilder();
        builder.append("try { \n");
        builder.append(
                new StringBuilder("    com.browserstack.percy.PercyUtils.deferPercyCapture(\"").append(captureMode)
                        .append("\");\n").toString());
        builder.append("} catch (Exception e) {}\n");
        return builder.toString();
    }
}
