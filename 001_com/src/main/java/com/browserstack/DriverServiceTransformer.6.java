package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.patch.BrowserStackPatch;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.net.URLEncoder;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;

import org.json.JSONObject;

/**
 * Rewrites bytecode of supported browser drivers, Playwright and Serenity
 * so that sessions are routed to the BrowserStack hub.
 */
public class DriverServiceTransformer implements ClassFileTransformer {

    private BrowserStackConfig browserStackConfig;

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    /**
     * Method to transform AppiumDriver constructors
     */
    private void transformAppiumDriver(String className, byte[] byteCode, CtClass ctClass, CtMethod[] declaredMethods,
                                       CtConstructor[] declaredConstructors) throws CannotCompileException {
        // className arrives in JVM internal form with slashes, so it is compared against
        // slash-separated names rather than dotted ones.
        if (className.equalsIgnoreCase("io/appium/java_client/AppiumDriver")) {
            // Capability Patching
            for (CtConstructor ctConstructor : declaredConstructors) {
                String descriptionValue = ctConstructor.getMethodInfo().getDescriptor();
                // Hub redirection needs both shouldPatch() and the absence of app options. The
                // TestOps patch below checks neither.
                if (browserStackConfig.shouldPatch()) {
                    if (browserStackConfig.getAppOptions() == null) {
                        // patch only if no app options are set
                        if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getAppiumVersion(), "7.6.0")
                                && !descriptionValue.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                            // The inserted code calls super with a hub-bound executor and returns,
                            // so the rest of the original constructor body is not run.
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
        if (className.equalsIgnoreCase("com/microsoft/playwright/impl/BrowserTypeImpl")) {
            for (CtMethod ctMethod : declaredMethods) {
                if (ctMethod.getName().equalsIgnoreCase("launch")) {
                    try {
                        // Capabilities are read and encoded at class-transform time and baked into
                        // the bytecode as a literal. Config changes after this class loads are not
                        // seen.
                        JSONObject capabilitiesObject = getPlaywrightCaps();
                        // URL-encoding turns quotes and backslashes into percent escapes, so the
                        // caps cannot break the Java string literal built below. The checked
                        // encoding exception is caught by the Throwable handler.
                        String caps = URLEncoder.encode(capabilitiesObject.toString(), "utf-8");
                        StringBuilder codeStringBuilder = new StringBuilder();
                        String wsEndpoint = Constants.PLAYWRIGHT_HUB_URL + caps;
                        codeStringBuilder.append(
                                String.format("return (com.microsoft.playwright.impl.BrowserImpl) connect(\"%s\", null);\n",
                                        wsEndpoint));
                        // launch() now connects to the hub and returns before any local browser is
                        // started.
                        ctMethod.insertBefore(codeStringBuilder.toString());
                    } catch (Throwable e) {
                        // A failure leaves launch() unpatched and only logs, so the test would
                        // launch locally.
                        LOGGER.error(e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                } else if (ctMethod.getName().equalsIgnoreCase("connect")) {
                    try {
                        JSONObject capabilitiesObject = getPlaywrightCaps();
                        String caps = URLEncoder.encode(capabilitiesObject.toString(), "utf-8");
                        StringBuilder codeStringBuilder = new StringBuilder();
                        String wsEndpoint = Constants.PLAYWRIGHT_HUB_URL + caps;
                        // Overwrites the caller's wsEndpoint argument, so any endpoint passed to
                        // connect() is ignored in favour of the hub.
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
            for (CtMethod ctMethod : declaredMethods) {
                if (ctMethod.getName().equalsIgnoreCase("newPage")) {
                    StringBuilder codeStringBuilder = new StringBuilder();
                    // The page is created through newPageImpl() and returned early, so the
                    // original newPage() body never runs.
                    codeStringBuilder.append("com.microsoft.playwright.impl.PageImpl holdNewPage " +
                            "= (com.microsoft.playwright.impl.PageImpl) newPageImpl();\n");
                    codeStringBuilder.append("com.browserstack.config.PlaywrightCurrentPage pwCurrPage =" +
                            " new com.browserstack.config.PlaywrightCurrentPage(holdNewPage, Integer.valueOf((int) Thread.currentThread().getId()), " +
                            "null, null, null, null);");
                    // Pages are keyed by the current thread id narrowed to int; close() looks the
                    // page up with the same key.
                    codeStringBuilder.append("com.browserstack.utils.PlaywrightDriverMap.addToPlaywrightPageMap(Integer.valueOf((int) Thread.currentThread().getId())," +
                            " pwCurrPage);");
                    codeStringBuilder.append("return holdNewPage;");
                    ctMethod.insertBefore(codeStringBuilder.toString());
                }
                if (ctMethod.getName().equalsIgnoreCase("close")) {
                    StringBuilder codeStringBuilder = new StringBuilder();

                    // Status reporting must not stop the browser context from closing, so every
                    // error is swallowed and the original close() body then runs.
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
        if (className.equalsIgnoreCase("org/openqa/selenium/ie/InternetExplorerDriver")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                String descriptionValue = ctConstructor.getMethodInfo().getDescriptor();
                // Below Selenium 3.5.3, the options are passed to super as capabilities.
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.5.3")
                        && descriptionValue.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                    ctConstructor.insertBefore("return super(options.toCapabilities());");
                } else {
                    // The options test must come before the Capabilities test, because it is the
                    // more specific descriptor match.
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
        if (className.equalsIgnoreCase("org/openqa/selenium/safari/SafariDriver")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                String descriptionValue = ctConstructor.getMethodInfo().getDescriptor();
                // Below Selenium 3.6.0, super gets an executor built with null and the options
                // converted to capabilities.
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.6.0")) {
                    if (descriptionValue.contains("org/openqa/selenium/safari/SafariOptions")) {
                        ctConstructor.insertBefore("return super(new org.openqa.selenium.remote.HttpCommandExecutor(null),"
                                + " safariOptions.toCapabilities());");
                    }
                } else {
                    if (descriptionValue.contains("org/openqa/selenium/safari/SafariOptions")) {
                        // From Selenium 4.8.1, constructors other than (SafariOptions) refer to
                        // the options as options. All other cases use safariOptions.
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
                // Below 2.53.1, startClient and stopClient become no-ops.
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
        // Any failure here is logged at debug level only and leaves the class untransformed.
        try {
//                If serenity-browserstack is also present, the default TestContext for serenity is not overridden
            if (!browserStackConfig.getTestContextOptions().isSerenityOverridePlugin()
                    && !UtilityMethods.isNullOrEmpty(
                    browserStackConfig.getFrameworkVersionMap().get("serenity-browserstack"))) {
                return;
            }
            String serenityVersion = getBrowserStackConfig().getFrameworkVersionMap()
                    .get("serenity");
            // Without a detected Serenity version, nothing is patched.
            if (UtilityMethods.isNullOrEmpty(serenityVersion)) {
                return;
            }
            // Only versions between 2.0.0 and 3.0.0 take this branch. 3.0.0 itself is excluded
            // explicitly and falls to the else branch. For example, 2.6.0 patches
            // BaseStepListener, while 3.0.0 and 4.1.0 patch AtTheEndOfAWebDriverTest.
            if (UtilityMethods.isComparableVersionLarge(serenityVersion, "2.0.0")
                    && UtilityMethods.isComparableVersionSmall(serenityVersion, "3.0.0")
                    && !serenityVersion.equalsIgnoreCase("3.0.0")) {
//                   Transform for serenity versions above 2.0.0 and below 3.0.0
                if (className.equalsIgnoreCase("net/thucydides/core/steps/BaseStepListener")) {
                    for (CtMethod ctMethod : declaredMethods) {
                        if (ctMethod.getName().equalsIgnoreCase(
                                "testFinished")) {
                            String descriptionValue = ctMethod.getMethodInfo().getDescriptor();
                            // Only the testFinished(TestOutcome) overload is patched, because the
                            // inserted code uses outcome.
                            if (descriptionValue
                                    .equalsIgnoreCase(
                                            "(Lnet/thucydides/core/model/TestOutcome;)V")) {
                                StringBuilder bodyStringBuilder = new StringBuilder();
                                // The session is marked before the original method body runs. A
                                // driver is passed only when the facade has been initialised;
                                // otherwise null is passed.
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
                            StringBuilder bodyStringBuilder = new StringBuilder();
                            // Newer Serenity versions also require the driver to be remote before
                            // it is passed; otherwise null is passed.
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

}
