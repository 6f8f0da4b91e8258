package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;

/**
 * Implements ClassFileTransformer; the helpers below build Javassist source text that is compiled
 * into classes of other libraries as they load.
 */
public class DriverServiceTransformer implements ClassFileTransformer {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    private BrowserStackConfig browserStackConfig;

    /**
     * className uses the JVM's slash form, for example "io/qameta/allure/model/TestResult", not
     * dotted names.
     */
    private void transformAllureTestResult(String className, byte[] byteCode, CtClass ctClass, CtMethod[] ctMethods,
            CtConstructor[] ctConstructors) throws CannotCompileException {
        if (className.equalsIgnoreCase("io/qameta/allure/model/TestResult")) {
            for (CtMethod ctMethod : ctMethods) {
                // contains() matches any method whose name includes the text, so every overload or
                // similarly named method gets the same prefix.
                if (ctMethod.getName().contains("setHistoryId")) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("try { \n");
                    // The history id gets the thread name (TestNG) or the running platform index,
                    // so the same test run on different threads or platforms gets different ids.
                    if (this.browserStackConfig.getFramework().contains("testng")) {
                        builder.append("        value = value + Thread.currentThread().getName();\n");
                    } else {
                        builder.append(
                                "        value = value + String.valueOf(com.browserstack.utils.UtilityMethods.getRunningPlatformIndex());\n");
                    }
                    // Any failure is swallowed, so the original method still runs with its
                    // unchanged argument.
                    builder.append("} catch(java.lang.Throwable e) {}\n");
                    ctMethod.insertBefore(builder.toString());
                }
            }
        }
        if (className.equalsIgnoreCase("io/qameta/allure/AllureLifecycle")) {
            for (CtMethod ctMethod : ctMethods) {
                if (ctMethod.getName().contains("scheduleTestCase")) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("try { \n");
                    builder.append("    String platformString = \"\";\n");
                    // Generics stay commented out because the Javassist compiler does not accept
                    // generic type syntax.
                    builder.append("    java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/ "
                            + "paramsList = new java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/(result.getParameters());\n");
                    if (this.browserStackConfig.getFramework().contains("testng")) {
                        builder.append("    for (int i = 0; i < paramsList.size(); i++) \n");
                        builder.append("    {\n");
                        builder.append(
                                "        io.qameta.allure.model.Parameter parameter = (io.qameta.allure.model.Parameter) paramsList.get(i);\n");
                        // Only the first parameter named "platform", in any case, is used; if none
                        // matches or it maps to an empty string, the lookup is retried with "".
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
                    // Each scheduled result gets an extra "BSPlatform" parameter holding the
                    // resolved platform string.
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
     * Returns a snippet that reassigns a variable named executor in the patched method. A set
     * Appium version wins over the Selenium version; if building fails, the text built so far is
     * returned, possibly empty.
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
                // This declares customConfig from the url variable above, so it must follow the
                // url line.
                builder.append(getClientConfigWithProxy());
                builder.append(
                        "    executor = new org.openqa.selenium.remote.HttpCommandExecutor(customConfig); \n");
                // A bad hub URL or proxy port at runtime falls back to an executor built with
                // null.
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
     * canPatchConstructor is unboxed, so it must not be null. The map key is the current thread id
     * narrowed to int.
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
        // On failure, the thread's entry is removed, so no earlier address stays recorded for that
        // thread.
        builderRemoteDetection.append("} catch(Throwable e) {\n");
        builderRemoteDetection.append(
                "  com.browserstack.utils.BrowserStackDriverMap.removeFromRemoteServerURLMap(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        builderRemoteDetection.append("}\n");
        return builderRemoteDetection.toString();
    }

    /**
     * value must be a HashMap; otherwise the cast fails and is only logged. Each map becomes a
     * local named key + "optionsMap", so key "bstack" declares bstackoptionsMap, and keys must be
     * valid Java identifier text.
     */
    private String parseOptionsToInjectInBuilder(String key, Object value, StringBuilder browserStackCapsBuilder) {
        try {
            browserStackCapsBuilder
                    .append(new StringBuilder("    java.util.HashMap/*<String,Object>*/ ")
                            .append(key)
                            .append("optionsMap = new java.util.HashMap/*<String,Object>*/();\n").toString());
            ((HashMap/* <String, Object> */) value).forEach((_key, _value) -> {
                // Integer, Double and Float are all written through Integer.valueOf with the
                // value's text.
                if (_value instanceof Integer || _value instanceof Double || _value instanceof Float) {
                    browserStackCapsBuilder
                            .append(new StringBuilder("       ").append(key).append("optionsMap.put(\"")
                                    .append(_key)
                                    .append("\", java.lang.Integer.valueOf(").append(_value).append(")); \n")
                                    .toString());
                } else if (_value instanceof ArrayList) {
                    // List elements are always written as string literals.
                    browserStackCapsBuilder.append(
                            new StringBuilder("    java.util.ArrayList/*<String>*/ ").append(key)
                                    .append("optionsArray = new java.util.ArrayList/*<String>*/();\n").toString());
                    ((ArrayList) _value).forEach(
                            (arrElement) -> {
                                browserStackCapsBuilder.append(new StringBuilder("       ").append(key)
                                        .append("optionsArray.add(\"").append(arrElement).append("\"); \n")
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
                    // The nested map is declared first by the recursive call, so it exists before
                    // the parent's put refers to it.
                    parseOptionsToInjectInBuilder((String) _key, _value, browserStackCapsBuilder);
                    browserStackCapsBuilder
                            .append(new StringBuilder("       ").append(key).append("optionsMap.put(\"")
                                    .append(_key)
                                    .append("\", ").append(_key).append("optionsMap); \n").toString());
                } else {
                    browserStackCapsBuilder
                            .append(new StringBuilder("       ").append(key).append("optionsMap.put(\"")
                                    .append(_key)
                                    .append("\", \"").append(_value).append("\"); \n").toString());
                }
            });
        } catch (Throwable throwable) {
            LOGGER.error("Failed to process Options - %e ", throwable);
        }
        // Returns the whole shared builder, including text appended before this call.
        return browserStackCapsBuilder.toString();
    }

    /**
     * The snippet contains a return, so it only fits a method returning java.io.File. On failure
     * it falls through to the method's own body.
     */
    private String createTempExecutable() {
        StringBuilder builder = new StringBuilder();
        builder.append(" try {\n");
        builder.append("   java.io.File tempFile = null;\n");
        // The file gets a random name such as Webdriver123.exe and is removed when the JVM exits.
        builder.append("   tempFile = java.io.File.createTempFile(\"Webdriver\",\".exe\");\n");
        builder.append("   tempFile.deleteOnExit();\n");
        builder.append("   return tempFile; \n");
        builder.append("} catch (java.lang.Throwable e) {} \n ");
        return builder.toString();
    }

    /**
     * For NEW_SESSION the executor is replaced and execute is called again, and its result is
     * returned before the original body runs. Below 3.141.59 the two-argument form ($1, $2) is
     * used; otherwise a Command is built from sessionId and $1.
     */
    private String createExecuteCommand(String seleniumVersion) {

        StringBuilder builder = new StringBuilder();
        String commandExecutorBuilder = instantiateCommandExecutor();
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
     * Keys listed in APPIUM_ALLOWED_CAPS get the W3C vendor prefix, so a listed key k becomes
     * "appium:k"; other keys pass through unchanged.
     */
    private String prefixedKeyAppium(String key) {
        if (Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(key)) {
            return String.format("appium:%s", key);
        }
        return key;
    }

    /**
     * Quits the WebDriver stored for the current thread; does nothing if none is stored.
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
     * Expects a url variable in the snippet's scope. With no proxy settings, only the 15-minute
     * read timeout is configured.
     */
    private String getClientConfigWithProxy() {
        HashMap<String, Object> proxySettings = this.browserStackConfig.getProxySettings();

        StringBuilder clientConfig = new StringBuilder(
                "    org.openqa.selenium.remote.http.ClientConfig customConfig = org.openqa.selenium.remote.http"
                        + ".ClientConfig.defaultConfig().baseUrl(url).readTimeout(java.time.Duration.ofMinutes(15L)); \n");

        if (proxySettings != null) {
            try {
                // A PAC proxy of a type other than HTTP only gets a proxy if it is SOCKS. A
                // missing pacProxyType becomes "null" through String.valueOf, so no proxy is set.
                if (proxySettings.get("isPacProxy") != null && !(String.valueOf(proxySettings.get("pacProxyType"))
                        .equalsIgnoreCase(Proxy.Type.HTTP.toString()))) {
                    if (String.valueOf(proxySettings.get("pacProxyType"))
                            .equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
                        // Host and port are pasted in as literals; the port is parsed only when
                        // the snippet runs, so a non-numeric port fails there, not here.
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

                // Credentials are added only when both user and password are present.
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

    private String getPercyAutoCapturePatch(String captureMode) {
        StringBuilder builder = new StringBuilder();
        builder.append("try { \n");
        builder.append(
                new StringBuilder("    com.browserstack.percy.PercyUtils.deferPercyCapture(\"").append(captureMode)
                        .append("\");\n").toString());
        // Percy failures are ignored so the patched method carries on.
        builder.append("} catch (Exception e) {}\n");
        return builder.toString();
    }

}
