package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.patch.BrowserStackClass;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Arrays;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.runtime.Desc;
import javassist.scopedpool.ScopedClassPoolFactoryImpl;
import javassist.scopedpool.ScopedClassPoolRepositoryImpl;

/**
 * This installs bytecode patches at class-load time. Which patches apply depends on the class name
 * and on the BrowserStackConfig passed to init.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    private ScopedClassPoolFactoryImpl scopedClassPoolFactory = new ScopedClassPoolFactoryImpl();
    private ClassPool rootPool;
    private BrowserStackConfig browserStackConfig;

    public BrowserStackConfig getBrowserStackConfig() {
        return browserStackConfig;
    }

    public void setBrowserStackConfig(BrowserStackConfig browserStackConfig) {
        this.browserStackConfig = browserStackConfig;
    }

    public void init(BrowserStackConfig browserStackConfig) {
        // Javassist runtime descriptor lookups go through the thread context class loader.
        // rootPool is assigned only here, and transform uses it as the parent of every scoped
        // pool.
        Desc.useContextClassLoader = true;
        rootPool = ClassPool.getDefault();
        this.browserStackConfig = browserStackConfig;
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        byte[] byteCode = classfileBuffer;

        // Only names in TRANSFORM_CLASSES_ARRAY or accepted by shouldPatchClass are parsed.
        // Returning the passed buffer leaves every other class untouched.
        if (!Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY).contains(className)
                && !BrowserStackClass.shouldPatchClass(className)) {
            return byteCode;
        }

        // Each defining loader gets its own scoped pool over rootPool, so names in the inserted
        // source resolve against that loader.
        final ClassPool classPool = scopedClassPoolFactory.create(loader, rootPool, ScopedClassPoolRepositoryImpl.getInstance());
        try {
            final CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
            CtMethod[] ctMethods = ctClass.getDeclaredMethods();
            CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();

            if (getBrowserStackConfig().shouldPatch() && (className.equalsIgnoreCase("org/openqa/selenium/remote/service/DriverService")
                    || className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
                    || className.equalsIgnoreCase(("io/appium/java_client/remote/AppiumCommandExecutor")))) {
                for (CtMethod method : ctMethods) {
                    if (method.getMethodInfo().getDescriptor().equalsIgnoreCase("()Ljava/net/URL;")) {
                        // The inserted return runs before the original body, so any declared
                        // no-arg method returning URL always yields the hub URL and its own code
                        // never executes.
                        method.insertBefore("return new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl());");
                    }
                }
                if (className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
                        || className.equalsIgnoreCase(("io/appium/java_client/remote/AppiumCommandExecutor"))) {
                    for (CtMethod method : ctMethods) {
                        StringBuilder builder = new StringBuilder();
                        if (method.getMethodInfo().getName().equals("execute") && className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")) {
                            try {
                                builder.append("try { \n");
                                // This runs at the start of every execute call. The client is
                                // rebuilt only for non-NEW_SESSION commands while the optimal-hub
                                // flag is "true". The flag is then set to "false" outside the if,
                                // so one "true" setting causes at most one rebuild.
                                builder.append("    if (!org.openqa.selenium.remote.DriverCommand.NEW_SESSION.equals(command.getName()) && com.browserstack.utils.UtilityMethods.getOptimalHubFlag().equals(\"true\")) { \n");
                                builder.append("        java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
                                if (browserStackConfig.getSeleniumVersion() != null && !browserStackConfig.getSeleniumVersion().isEmpty()) {
                                    // Which field the injected code can reference depends on the
                                    // Selenium version. Below 4.0.0-alpha-7 it uses
                                    // defaultClientFactory with a URL. Otherwise it uses
                                    // httpClientFactory with customConfig, which
                                    // getClientConfigWithProxy must declare. A null or empty
                                    // version builds the URL but replaces no client.
                                    if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-7")) {
                                        builder.append("        this.client = this.defaultClientFactory.createClient(url); \n");
                                    } else {
                                        builder.append(getClientConfigWithProxy());
                                        builder.append("        this.client = this.httpClientFactory.createClient(customConfig); \n");
                                    }
                                }
                                builder.append("    } \n");
                                // The empty catch lets execute continue with its existing client
                                // if the hub URL or client creation fails.
                                builder.append("} catch (java.lang.Throwable e) { \n");
                                builder.append("} \n");
                                builder.append("com.browserstack.utils.UtilityMethods.setOptimalHubFlag(\"false\");");
                                method.insertBefore(builder.toString());
                            } catch (Throwable e) {
                                LOGGER.error(String.format("Error in patching execute method: - %s",e));
                            }
                        }
                    }
                    for (CtConstructor constructor : ctConstructors) {
                        final String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                        if (constructorDescriptor.contains("java/net/URL")) {
                            // This replaces the URL argument named addressOfRemoteServer with the
                            // hub URL before the constructor body uses it.
                            constructor.insertBefore("addressOfRemoteServer = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl());");
                        }
                    }
                }
            }

            transformGauge(className, byteCode, ctClass, ctMethods, ctConstructors);

            if (getBrowserStackConfig().shouldPatch()) {
                transformDriverService(className, byteCode, ctClass, ctMethods, ctConstructors);

                transformInternetExplorerDriver(className, byteCode, ctClass, ctMethods, ctConstructors);
                transformSafariDriver(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            transformRemoteWebDriver(className, byteCode, ctClass, ctMethods, ctConstructors);

            transformRemoteWebElement(className, byteCode, ctClass, ctMethods, ctConstructors);

            transformAllureTestResult(className, byteCode, ctClass, ctMethods, ctConstructors);

            // The CDP patch runs only when the capabilities contain the key "seleniumCdp".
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
                transformTestNGCucumberRunner(className, byteCode, ctClass, ctMethods, ctConstructors);
                if (getBrowserStackConfig().shouldPatch()) {
                    transformDataProviderAnnotation(className, byteCode, ctClass, ctMethods, ctConstructors);
                    transformPluginOption(className, byteCode, ctClass, ctMethods, ctConstructors);
                }
            }
            if (browserStackConfig.isTestOpsSession()) {
                transformLog4TestngLogger(className, byteCode, ctClass, ctMethods, ctConstructors);
                transformSerenityEventBus(className, byteCode, ctClass, ctMethods, ctConstructors);
                if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().equalsIgnoreCase("junit5")) {
                    transformJunitExecution(className, byteCode, ctClass, ctMethods, ctConstructors);
                }
            }
            transformSerenityForTestContext(className, byteCode, ctClass, ctMethods, ctConstructors);
            transformBrowserStack(className, byteCode, ctClass, ctMethods, ctConstructors);
            // Without shouldPatch, the class is written out after the unconditional patches above,
            // and every framework-specific patch below is skipped.
            if (!getBrowserStackConfig().shouldPatch()) {
                ctClass.rebuildClassFile();
                byteCode = ctClass.toBytecode();
                ctClass.detach();
                return byteCode;
            }
            // This applies only when a framework is set and its name contains none of
            // SUPPORTED_FRAMEWORKS. A null framework skips it.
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
                // Any framework name containing "junit4" matches here, while the next check
                // requires exactly "junit4", ignoring case.
                transformBooterDeserializer(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().equalsIgnoreCase("junit4")) {
                transformJUnit4Context(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            //JUnit Jupiter
            if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().equalsIgnoreCase("junit5")) {
                transformTestMethodTestDescriptor(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            if (browserStackConfig.shouldPatch() && browserStackConfig.getFramework() != null
                    && !browserStackConfig.getFramework().contains("testng") && browserStackConfig.getPlatforms() != null) {
                transformSurefireReports(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            if (browserStackConfig.shouldPatch() && browserStackConfig.getStaticWebDriver()) {
                transformWebDriversForStatic(className, byteCode, ctClass, ctMethods, ctConstructors);
            }
            ctClass.rebuildClassFile();
            byteCode = ctClass.toBytecode();
            // Detaching removes the class from the pool, so a later transform of the same name
            // parses fresh bytes.
            ctClass.detach();
        } catch (Throwable e) {
            LOGGER.error(e.getLocalizedMessage());
            e.printStackTrace();
        }

        return byteCode;
    }

    /**
     * For each processor class in GAUGE_TEST_EVENTS_MAP, the process method gets a prologue that
     * gathers the spec and scenario names, file, and tags and passes them to GaugeEventsHub. The
     * map value names the request type: a value X yields "Messages.X request = message.getX()".
     * The injected catch logs and lets process run.
     */
    private void transformGauge(String className, byte[] byteCode, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] ctConstructors) throws CannotCompileException {
        if (Constants.GAUGE_TEST_EVENTS_MAP.keySet().contains(className)) {
            for (CtMethod method : ctMethods) {
                StringBuilder builder = new StringBuilder();
                if (method.getMethodInfo().getName().equalsIgnoreCase("process")) {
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
                    // Starting processors report scenarioStarted. Ending processors report
                    // scenarioFinished together with the scenario's failed flag.
                    if (className.contains("ScenarioExecutionStartingProcessor")) {
                        builder.append("com.browserstack.gaugeHub.GaugeEventsHub.scenarioStarted(eventsData);");
                    }
                    if (className.contains("ScenarioExecutionEndingProcessor")) {
                        builder.append("com.browserstack.gaugeHub.GaugeEventsHub.scenarioFinished(eventsData,currentExecutionInfo.getCurrentScenario().getIsFailed());");
                    }
                    builder.append("}");
                    builder.append("catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);}");
                }
                method.insertBefore(builder.toString());
            }
        }
    }
}
