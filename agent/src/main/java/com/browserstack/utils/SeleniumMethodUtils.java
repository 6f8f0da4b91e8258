/*
 * Reports session names, pass/fail statuses and annotations for remote Selenium sessions to
 * BrowserStack. It does this either by running "browserstack_executor:" JavaScript commands
 * through a live driver or by sending PUT requests to the sessions REST endpoint. The JavaScript
 * paths first call isDriverAlive so that dead or non-remote drivers are skipped. Per-thread state
 * lives in BrowserStackDriverMap, keyed by the current thread id cast to int. setScenarioStatus
 * records status and error messages on the thread's TestNgCurrentRemoteWebdriver, and the
 * single-argument markSessionStatusRestApi reads those same fields to build its request. Failures
 * are caught and logged or ignored, so test execution carries on.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

public class SeleniumMethodUtils {
    /**
     * Config singleton cached once at class load; some methods below call getInstance again
     * instead of using this field.
     */
    private static final BrowserStackConfig browserstackConfig = BrowserStackConfig.getInstance();
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(SeleniumMethodUtils.class);

    /**
     * A driver counts as alive only when it is a RemoteWebDriver with a non-null session id. A
     * non-remote driver makes the cast throw, and that is caught and reported as not alive.
     */
    public static boolean isDriverAlive(WebDriver driver) {
        if (driver == null)
            return false;
        try {
            SessionId sessionId = ((RemoteWebDriver) driver).getSessionId();
            if (sessionId == null)
                return false;
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Unwraps the per-thread holder and applies the same check to its RemoteWebDriver, treating a
     * null holder as not alive.
     */
    public static boolean isDriverAlive(TestNgCurrentRemoteWebdriver testNGRemoteWebDriver) {
        if (testNGRemoteWebDriver == null)
            return false;
        return isDriverAlive(testNGRemoteWebDriver.getRemoteWebDriver());
    }

    public static void markSessionName(String sessionName, WebDriver driver) {
        // The skip option is checked before liveness, so no driver call is made when session
        // naming is turned off.
        if (BrowserStackConfig.getInstance().getTestContextOptions().isSkipSessionName()) return;
        if (!isDriverAlive(driver)) return;
        try {
            JavascriptExecutor jse = (JavascriptExecutor) driver;

            JSONObject executorObject = new JSONObject();
            JSONObject argumentsObject = new JSONObject();

            argumentsObject.put("name", sessionName);
            executorObject.put("action", "setSessionName");
            executorObject.put("arguments", argumentsObject);

            // Sends, for example, browserstack_executor:
            // {"action":"setSessionName","arguments":{"name":"Login test"}}. Key order can vary
            // because the JSON object is map-backed.
            jse.executeScript(String.format("browserstack_executor: %s", executorObject)); // NOSONAR

            // Reached only when executeScript did not throw, so the thread's pending name entry is
            // removed only after a successful send.
            BrowserStackDriverMap.removeFromSessionNameMap((int) Thread.currentThread().getId());
        } catch (Throwable e) {
            LOGGER.debug(String.format("Mark Session Name failed - %s", e));
        }
    }

    public static void markSessionStatus(String status, String reason, WebDriver driver) {

        // Uses the cached config field, whereas markSessionName fetches the instance again.
        if (browserstackConfig.shouldSkipSessionStatus()) return;
        if (!isDriverAlive(driver)) return;
        try {
            JavascriptExecutor jse = (JavascriptExecutor) driver;

            JSONObject executorObject = new JSONObject();
            JSONObject argumentsObject = new JSONObject();

            argumentsObject.put("status", status);
            argumentsObject.put("reason", reason);
            executorObject.put("action", "setSessionStatus");
            executorObject.put("arguments", argumentsObject);

            jse.executeScript(String.format("browserstack_executor: %s", executorObject)); // NOSONAR

        } catch (Throwable e) {
            LOGGER.debug(String.format("Mark Session Status failed - %s", e));
        }
    }

    /**
     * Status is matched case-insensitively, and any value other than failed or passed does
     * nothing. A failure needs both a driver and a message, and newlines in the message become
     * spaces: "expected 1\nbut was 2" is annotated as "Failed - expected 1 but was 2". The literal
     * text "null" is not stored as an error message, but the session is still marked failed. Every
     * exception, including one from annotateTest, is swallowed.
     */
    public static void setScenarioStatus(String status, String sessionErrorMessage,
                                         String passedAnnotationData) {
        // The holder is looked up by the current thread's id, so this must run on the thread that
        // registered the driver.
        if (BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap() != null) {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap
                    .getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread()
                            .getId());
            if (testNgCurrentRemoteWebdriver != null) {
                try {
                    RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver
                            .getRemoteWebDriver();
                    if (status.equalsIgnoreCase("failed")) {
                        if (remoteWebDriver != null && sessionErrorMessage != null) {
                            String currentTestErrorMessage = sessionErrorMessage.replaceAll("\n", " ");

                            String errorMessage = String.format("Failed - %s", currentTestErrorMessage);
                            if (!sessionErrorMessage.equalsIgnoreCase("null"))
                                testNgCurrentRemoteWebdriver.addSessionErrorMessage(currentTestErrorMessage);
                            testNgCurrentRemoteWebdriver.setSessionStatus("failed");
                            if (BrowserStackConfig.getInstance().shouldPatch() && remoteWebDriver.getSessionId() != null) {
                                annotateTest(errorMessage, "error", remoteWebDriver);
                            }
                        }
                    } else if (status.equalsIgnoreCase("passed")) {
                        if (remoteWebDriver != null) {
                            // Passed is set only when no status exists yet, so a failure recorded
                            // earlier for this thread is not overwritten.
                            if (testNgCurrentRemoteWebdriver.getSessionStatus() == null)
                                testNgCurrentRemoteWebdriver.setSessionStatus("passed");
                            // An empty annotation gives "Passed", while "checkout" gives "checkout
                            // - Passed".
                            String data = passedAnnotationData.isEmpty() ? "Passed"
                                    : String.format("%s - Passed", passedAnnotationData);
                            // Annotations are sent only when patching is enabled and the session
                            // id is still set, which avoids executor calls on a quit session.
                            if (BrowserStackConfig.getInstance().shouldPatch() && remoteWebDriver.getSessionId() != null) {
                                annotateTest(data, "info", remoteWebDriver);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Compares each tracked holder's session id, as a string and ignoring case, with the given
     * driver's id, and calls updateStatus on every match. Any exception, such as one from a holder
     * without a session id, stops the loop and is ignored.
     */
    public static void markSessionStatusThreadInactive(RemoteWebDriver webDriver) {
        try {
            BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().forEach((threadId, driver) -> {
                if (driver.getSessionId().equalsIgnoreCase(String.valueOf(webDriver.getSessionId()))) {
                    driver.updateStatus();
                }
            });
        } catch (Exception ignored){

        }
    }

    /**
     * Builds an "annotate" executor command carrying data and level. There is no liveness check
     * and no catch here, so callers must check the session id themselves and handle any exception
     * from executeScript.
     */
    public static void annotateTest(String data, String level, WebDriver driver) {
        JavascriptExecutor jse = (JavascriptExecutor) driver;

        JSONObject executorObject = new JSONObject();
        JSONObject argumentsObject = new JSONObject();

        argumentsObject.put("data", data);
        argumentsObject.put("level", level);
        executorObject.put("action", "annotate");
        executorObject.put("arguments", argumentsObject);

        jse.executeScript(String.format("browserstack_executor: %s", executorObject)); // NOSONAR
    }

    public static void setOptimalHub(Capabilities responseCaps) {
        try {
            String optimalHub = (String) responseCaps.getCapability("optimalHubUrl");
            if (optimalHub != null) {
                LOGGER.debug(String.format("OPTIMAL HUB IS: %s", optimalHub));
                UtilityMethods.setHubUrl(Constants.address("https://" + optimalHub + "/wd/hub"));
                UtilityMethods.setOptimalHubFlag("true");
            } else {
                LOGGER.debug("OPTIMAL HUB NOT FOUND");
            }
        } catch (Throwable ex) {
            LOGGER.debug(String.format("ERROR IN SETTING OPTIMAL HUB FROM RESPONSE - %s", ex));
        }
    }

    /**
     * Sets the session name over REST using basic auth built from the configured username and
     * access key. The request is a PUT of {"name": sessionName} and skips nothing but the
     * configured skip-name option. A new client with 30-second connect, read and write timeouts is
     * built on each call.
     */
    public static void markSessionNameRestApi(String sessionId, String sessionName) {
        try {
            BrowserStackConfig configInstance = BrowserStackConfig.getInstance();
            if (configInstance != null) {
                if(configInstance.getTestContextOptions().isSkipSessionName()) return;
                String credential = Credentials.basic(configInstance.getUserName(), configInstance.getAccessKey());

                String sessionStatusApiUrl;
                // check if automate or app automate
                if (configInstance.getAppOptions() != null && configInstance.getAppOptions().containsKey("app")) {
                    sessionStatusApiUrl = Constants.address(String.format("https://api.browserstack.com/app-automate/sessions/%s.json", sessionId));
                } else {
                    sessionStatusApiUrl = Constants.address(String.format("https://api.browserstack.com/automate/sessions/%s.json", sessionId));
                }

                MediaType mediaType = MediaType.parse("application/json");
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();

                JSONObject argumentsObject = new JSONObject();
                argumentsObject.put("name", sessionName);

                RequestBody requestBody = RequestBody.create(mediaType, argumentsObject.toJSONString());

                Request request = new Request.Builder().addHeader("Authorization", credential)
                        .addHeader("Content-type", "application/json")
                        .put(requestBody)
                        .url(sessionStatusApiUrl)
                        .build();

                // Try-with-resources closes the response. The body is logged whatever the HTTP
                // status code, and call failures are logged only at debug level, while the outer
                // catch logs at error level.
                try (Response response = client.newCall(request).execute()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        LOGGER.debug("API Call response - {}", responseBody.string());
                    }
                    LOGGER.error("Done for sessionid " + sessionId);
                } catch (Throwable e) {
                    LOGGER.debug(String.format("Execute Rest API call failed - %s", e));
                }
            }
        } catch (Throwable e) {
            LOGGER.error(String.format("Mark Session Name using Rest API failed - %s", e));
        }

    }

    /**
     * Sends {"status": sessionStatus, "reason": sessionErrorMessage} as a PUT to the session's
     * REST endpoint. Endpoint choice, credentials, timeouts and logging follow the same scheme as
     * markSessionNameRestApi.
     */
    public static void markSessionStatusRestApi(String sessionId, String sessionErrorMessage, String sessionStatus) {
        try {
            BrowserStackConfig configInstance = BrowserStackConfig.getInstance();
            if (configInstance != null) {
                if (configInstance.shouldSkipSessionStatus()) return;
                String credential = Credentials.basic(configInstance.getUserName(), configInstance.getAccessKey());

                String sessionStatusApiUrl;
                // check if automate or app automate
                if (configInstance.getAppOptions() != null && configInstance.getAppOptions().containsKey("app")) {
                    sessionStatusApiUrl = Constants.address(String.format("https://api.browserstack.com/app-automate/sessions/%s.json", sessionId));
                } else {
                    sessionStatusApiUrl = Constants.address(String.format("https://api.browserstack.com/automate/sessions/%s.json", sessionId));
                }

                MediaType mediaType = MediaType.parse("application/json");
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();
                JSONObject argumentsObject = new JSONObject();
                argumentsObject.put("status", sessionStatus);
                argumentsObject.put("reason", sessionErrorMessage);

                RequestBody requestBody = RequestBody.create(mediaType, argumentsObject.toJSONString());

                Request request = new Request.Builder().addHeader("Authorization", credential)
                        .addHeader("Content-type", "application/json")
                        .put(requestBody)
                        .url(sessionStatusApiUrl)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        LOGGER.debug(String.format("API Call response - %s", responseBody.string()));
                    }
                } catch (Throwable e) {
                    LOGGER.debug(String.format("Execute Rest API call failed - %s", e));
                }
            }
        } catch (Throwable e) {
            LOGGER.error(String.format("Mark Session Status using Rest API failed - %s", e));
        }
    }

    /**
     * Collected error messages are joined with "|", so "a" and "b" become "a|b", and a null
     * collection becomes "". The stored status is passed as is, so a status never set is sent as
     * JSON null.
     */
    public static void markSessionStatusRestApi(TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver) {
        if (testNgCurrentRemoteWebdriver != null) {
            String sessionId = testNgCurrentRemoteWebdriver.getSessionId();
            String sessionErrorMessage =
                    testNgCurrentRemoteWebdriver.getSessionErrorMessage() != null
                            ? StringUtils.join(testNgCurrentRemoteWebdriver.getSessionErrorMessage(), "|") : "";
            markSessionStatusRestApi(sessionId, sessionErrorMessage,
                    testNgCurrentRemoteWebdriver.getSessionStatus());
        }
    }

    /**
     * Looks up a name in three places, in order: the thread's entry in the session-name map, then
     * the name on the thread's TestNG/Cucumber static driver, then the current scenario name, when
     * still empty. The last step applies only if the configured framework contains "cucumber" and
     * scenario data is set for this thread.
     */
    public static String getCurrentRunningSessionName() {
        Integer threadId = (int) Thread.currentThread().getId();
        String sessionName = BrowserStackDriverMap.getSessionName(threadId);

        if (UtilityMethods.isNullOrEmpty(sessionName)) {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver((int) Thread.currentThread().getId());
            sessionName = testNgCurrentRemoteWebdriver.getSessionName();
        }

        // The Cucumber data is read from a thread-bound holder, so it reflects only the scenario
        // running on this thread.
        CucumberContainer cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();

        if(UtilityMethods.isNullOrEmpty(sessionName)
                && browserstackConfig.getFramework() != null
                && browserstackConfig.getFramework().contains("cucumber")
                && cucumberContainer != null
        ) {
            return cucumberContainer.getScenarioName();
        }

        return sessionName;
    }


    /**
     * Returns null for any non-remote object, and also for null input, since instanceof is false
     * for null.
     */
    public static RemoteWebDriver castToRemoteDriver(Object remoteWebDriver) {
        if (remoteWebDriver instanceof RemoteWebDriver) {
            return (RemoteWebDriver) remoteWebDriver;
        }
        return null;
    }
}
