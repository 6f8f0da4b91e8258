package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;

/**
 * Injects session-tracking code into JUnit 5 and JUnit 4 classes, using the
 * Selenium and Playwright settings from the BrowserStack configuration.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    /**
     * Every transform path reads framework versions from this config, so it must be set before any
     * class is transformed.
     */
    private BrowserStackConfig browserStackConfig;

    /**
     * Patches JUnit 5's per-test descriptor. The injected source is compiled inside the target
     * class, so names such as getTestMethod(), ex and throwable must exist there or
     * insertBefore/insertAfter throws CannotCompileException.
     */
    private void transformTestMethodTestDescriptor(String className, byte[] b, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] ctConstructors) throws CannotCompileException {
        if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")) {

            // Each framework's hooks are generated only when its version is configured. The
            // "playwright" map entry must be a String, or the cast throws.
            boolean isSelenium = !UtilityMethods.isNullOrEmpty(browserStackConfig.getSeleniumVersion());
            boolean isPlaywright = browserStackConfig.getFrameworkVersionMap() != null &&
                    browserStackConfig.getFrameworkVersionMap().get("playwright") != null &&
                    !((String) browserStackConfig.getFrameworkVersionMap().get("playwright")).isEmpty();

            // An insert that fails to compile ends the loop with an exception, and later methods
            // in this class are not patched.
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("invokeTestMethod")) {
                    StringBuilder before = new StringBuilder();
                    if (isSelenium) {
                        // Every snippet is wrapped in a Throwable catch, so a tracking error never
                        // changes the test's own outcome.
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

                    // A status that is already set, for example "failed" from the exception
                    // handler, is kept; only a null status becomes "passed".
                    StringBuilder after = new StringBuilder();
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
                    // Javassist's plain insertAfter runs only when the method returns normally. A
                    // test that throws is never marked passed here; it is left to the exception
                    // handler below.
                    method.insertAfter(after.toString());
                }

                // Only the overload matching this exact descriptor is patched. Any other overload
                // with the same name is left unchanged.
                if (method.getName().equals("invokeTestExecutionExceptionHandlers")) {
                    String descriptor = method.getMethodInfo().getDescriptor();
                    if (descriptor.equals("(Lorg/junit/jupiter/engine/extension/ExtensionRegistry;Lorg/junit/jupiter/api/extension/ExtensionContext;Ljava/lang/Throwable;)V")) {
                        StringBuilder stringBuilder = new StringBuilder();

                        if (isSelenium) {
                            stringBuilder.append("try {\n")
                                    .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                                    .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                                    .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
                            // The result of this check against 5.4.2 picks the name of the
                            // handler's Throwable parameter, ex or throwable. The wrong name stops
                            // the snippet from compiling. Reading parameter names from source also
                            // depends on the local variable table being present.
                            if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getJunit5Version(), "5.4.2")) {
                                stringBuilder.append("      String throwableMessage = ex.getMessage();\n");
                            } else {
                                stringBuilder.append("      String throwableMessage = throwable.getMessage();\n");
                            }
                            stringBuilder.append("      com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(\"failed\", throwableMessage, \"\");\n")
                                    .append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");")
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

                        // This runs before JUnit's own handlers, so the failure is recorded even
                        // if a handler rethrows.
                        method.insertBefore(stringBuilder.toString());
                    }
                }
            }
        }
    }

    /***
     * Transform classes of JUnit 4 context
     */
    private void transformJUnit4Context(String className, byte[] b, CtClass ctClass, CtMethod[] ctMethods, CtConstructor[] ctConstructors) throws CannotCompileException {
        // Class names arrive in internal slash form, so they are compared with '/' separators.
        // Method names are matched ignoring case, so every overload named evaluate gets the
        // snippet.
        if (className.equalsIgnoreCase("org/junit/internal/runners/statements/InvokeMethod")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("evaluate")) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("try {\n")
                            .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                            .append("  if (testNgCurrentRemoteWebdriver != null) {\n");
                    // The result of this check against 4.11 picks between the field names
                    // fTestMethod and testMethod. The same check is used for fDescription and
                    // description below.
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
        // The three hooks below share per-thread state. fireTestStarted clears the test status,
        // addFailure sets it to "failed", and fireTestFinished reads it to choose the pass
        // annotation.
        if (className.equalsIgnoreCase("org/junit/internal/runners/model/EachTestNotifier")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("addFailure")) {
                    StringBuilder stringBuilder = new StringBuilder();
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
                    // A null test status means addFailure did not run since fireTestStarted reset
                    // it, so only those tests get the "Passed" annotation.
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
}
