package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;
import java.util.Objects;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;

public class DriverServiceTransformer implements ClassFileTransformer {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
    private BrowserStackConfig browserStackConfig;

    private void transformRemoteWebDriver(final String className, final byte[] classfileBuffer, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] declaredConstructors) {
        if (className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebDriver")) {
            try {
                final String result;
                if (getBrowserStackConfig().getUseW3C()) {
                    String w3cCaps = modifyBrowserStackW3CCaps();
                    result = w3cCaps;
                } else {
                    String jsonWpCaps = modifyBrowserStackCaps();
                    result = jsonWpCaps;
                }
                String destoryRemoteWebDriverResult = quitExistingWebDriver();
                for (CtConstructor ctConstructor : declaredConstructors) {
                    ctConstructor.insertBefore("com.browserstack.utils.BrowserStackDriverMap.disableStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId()));");
                    final String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                    if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.3.0")) {
                        if (descriptor.equalsIgnoreCase("(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/Capabilities;)V")) {
                            if (getBrowserStackConfig().shouldPatch()) {
                                String commandExecutorPatch = instantiateCommandExecutor();
                                ctConstructor.insertBefore(commandExecutorPatch);
                                ctConstructor.insertBefore(result);
                                ctConstructor.insertBefore(destoryRemoteWebDriverResult);
                            }
                            if (browserStackConfig.isAccessibilityWithoutAutomate()) {
                                String finalAccessibilityResolution = modifyAccessibilityCapsJsonWp(true);
                                ctConstructor.insertBefore(finalAccessibilityResolution);
                            }
                            if (getBrowserStackConfig().isTestOpsSession()) {
                                String testOpsRemoteAddressDetectionPatch = getRemoteAddressDetectionPatch(true);
                                ctConstructor.insertBefore(testOpsRemoteAddressDetectionPatch);
                            }
                            StringBuilder constructorAfterPatch = new StringBuilder();
                            constructorAfterPatch.append("com.browserstack.utils.BrowserStackDriverMap.addToBrowserStackDriverMap(Integer.valueOf((int) Thread.currentThread().getId()), this);");
                            constructorAfterPatch.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = new com.browserstack.config.TestNgCurrentRemoteWebdriver(this, Integer.valueOf((int) Thread.currentThread().getId()), this.getSessionId().toString(), null, null, null);");
                            constructorAfterPatch.append("com.browserstack.utils.BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int) Thread.currentThread().getId()), testNgCurrentRemoteWebdriver);");
                            ctConstructor.insertAfter(constructorAfterPatch.toString());
                        }
                    } else if (descriptor.equalsIgnoreCase("(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                        if (getBrowserStackConfig().shouldPatch()) {
                            String commandExecutorPatch = instantiateCommandExecutor();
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
                                ctConstructor.insertBefore(destoryRemoteWebDriverResult);
                            } catch (Throwable e) {
                                LOGGER.error(String.format("Unable to quit existing webdriver - %s", UtilityMethods.getStackTraceAsString(e)));
                            }
                        }
                        if (browserStackConfig.isAccessibilityWithoutAutomate()) {
                            String finalAccessibilityResolution2 = browserStackConfig.getUseW3C() ? modifyAccessibilityCapsW3C() : modifyAccessibilityCapsJsonWp(false);
                            ctConstructor.insertBefore(finalAccessibilityResolution2);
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
                                LOGGER.debug(new StringBuilder().append("Failed to set chrome options for accessiblity ").append(e).toString());
                            }
                        }
                        StringBuilder constructorAfterPatch2 = new StringBuilder();
                        constructorAfterPatch2.append("com.browserstack.utils.BrowserStackDriverMap.addToBrowserStackDriverMap(Integer.valueOf((int) Thread.currentThread().getId()), this);");
                        constructorAfterPatch2.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = new com.browserstack.config.TestNgCurrentRemoteWebdriver(this, Integer.valueOf((int) Thread.currentThread().getId()), this.getSessionId().toString(), null, null, null);");
                        constructorAfterPatch2.append("com.browserstack.utils.BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int) Thread.currentThread().getId()), testNgCurrentRemoteWebdriver);");
                        ctConstructor.insertAfter(constructorAfterPatch2.toString());
                        ctConstructor.insertAfter("com.browserstack.utils.BrowserStackDriverMap.enableStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId()));");
                    }
                }
            } catch (Throwable e) {
                LOGGER.error(String.format("Could not intercept config capabilities- %s", UtilityMethods.getStackTraceAsString(e)));
            }
            for (CtMethod ctMethod : ctMethods) {
                if (getBrowserStackConfig().shouldPatch() && ctMethod.getName().equals("execute") && (ctMethod.getMethodInfo().getDescriptor().equals("(Ljava/lang/String;Ljava/util/Map;)Lorg/openqa/selenium/remote/Response;") || ctMethod.getMethodInfo().getDescriptor().equals("(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;"))) {
                    try {
                        CtClass throwable = ClassPool.getDefault().get("java.lang.Throwable");
                        StringBuilder catchBlock = new StringBuilder();
                        catchBlock.append("{ if ($e != null) {\n");
                        catchBlock.append("    if ($e.getCause() != null && $e.getCause().toString().contains(\"javax.net.ssl.SSLHandshakeException\") && !com.browserstack.utils.UtilityMethods.getCertIssue()) {\n");
                        catchBlock.append("        System.out.println(\"Got SSL Handshake Error, falling back to HTTP Hub URL : \" + $e.toString());\n");
                        catchBlock.append("        com.browserstack.utils.UtilityMethods.setCertIssue(true);\n");
                        catchBlock.append(new StringBuilder().append("        com.browserstack.utils.UtilityMethods.setHubUrl(\"").append(Constants.HTTP_HUB_URL).append("\");\n").toString());
                        catchBlock.append(createExecuteCommand(browserStackConfig.getSeleniumVersion()));
                        catchBlock.append("    } else {\n");
                        catchBlock.append("        String err = $e.toString();\n");
                        catchBlock.append("        if (com.browserstack.utils.UtilityMethods.checkNudgeLocalError(err)) {\n");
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
                    if (getBrowserStackConfig().shouldPatch() && ctMethod.getName().equalsIgnoreCase("startSession")) {
                        ctMethod.insertBefore("fileDetector = new org.openqa.selenium.remote.LocalFileDetector();\n");
                        ctMethod.insertAfter("com.browserstack.utils.SeleniumMethodUtils.setOptimalHub(this.capabilities);");
                    }
                    if (getBrowserStackConfig().shouldPatch() && Objects.equals(ctMethod.getName(), "get") && Objects.equals(ctMethod.getMethodInfo().getDescriptor(), "(Ljava/lang/String;)V") && !getBrowserStackConfig().getBrowserstackLocal()) {
                        StringBuilder nudgeLocalInterceptor = new StringBuilder();
                        nudgeLocalInterceptor.append("try { \n");
                        nudgeLocalInterceptor.append("    com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError(url, false);\n");
                        nudgeLocalInterceptor.append("} catch (Exception e) {}\n");
                        ctMethod.insertBefore(nudgeLocalInterceptor.toString());
                    }
                } catch (Throwable e) {
                }
                try {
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
                    if (getBrowserStackConfig().getPercy() && getBrowserStackConfig().getFramework().contains("testng")) {
                        PercyCaptureMode captureMode = getBrowserStackConfig().getPercyCaptureMode();
                        String currentMethodName = ctMethod.getName();
                        if (Percy.driverTransforms.getOrDefault(captureMode, Arrays.asList(new String[0])).contains(currentMethodName)) {
                            ctMethod.insertBefore(getPercyAutoCapturePatch(currentMethodName));
                        }
                    }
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
        if (className.equalsIgnoreCase("org/openqa/selenium/devtools/CdpEndpointFinder")) {
            for (CtMethod ctMethod : ctMethods) {
                if (ctMethod.getName().contains("getCdpEndPoint")) {
                    StringBuilder CdpEndPointPatch = new StringBuilder();
                    CdpEndPointPatch.append("{ \n");
                    CdpEndPointPatch.append("try { \n");
                    CdpEndPointPatch.append("    if (com.browserstack.utils.UtilityMethods.getCdpEndpoint() != null) { \n");
                    CdpEndPointPatch.append("        java.net.URI reportedUri = com.browserstack.utils.UtilityMethods.getCdpEndpoint();\n");
                    CdpEndPointPatch.append("        return java.util.Optional.of(reportedUri);\n");
                    CdpEndPointPatch.append("    } else {\n");
                    CdpEndPointPatch.append("        return java.util.Optional.empty(); }\n");
                    CdpEndPointPatch.append("} catch(java.lang.Throwable e) {\n");
                    CdpEndPointPatch.append("    return java.util.Optional.empty(); } }\n");
                    ctMethod.setBody(CdpEndPointPatch.toString());
                }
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
}
