/*
 * Keeps the status, name and error messages of one Playwright page and reports them to the remote
 * session. Callers set sessionStatus and append errors while a test runs, then call updateStatus,
 * which sends an annotate command and then a setSessionStatus command. updateSessionName stores a
 * new name and sends a setSessionName command. Each send first checks BrowserStackConfig flags,
 * and each send catches Throwable, so reporting never stops the caller.
 */
package com.browserstack.config;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.microsoft.playwright.Page;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Session state for one Playwright page. Commands go to the page as a "browserstack_executor:
 * {json}" string.
 */
public class PlaywrightCurrentPage {
    /**
     * The page that evaluates every command. If it is null, evaluate throws, and the catch blocks
     * only log that error.
     */
    private Page pwPage;
    private Integer threadId;

    private String sessionId;

    private String testStatus;
    private String sessionStatus;
    private String sessionName;
    /**
     * updateStatus joins this list into the failure reason. The constructor keeps the caller's
     * list itself, so later appends are visible to whoever passed it in.
     */
    private ArrayList<String> sessionErrorMessage;

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PlaywrightCurrentPage.class);

    /**
     * A null error list is replaced with an empty one so addSessionErrorMessage can append to it.
     */
    public PlaywrightCurrentPage(Page pwPage, Integer threadId, String sessionId, String sessionStatus, String sessionName,
                                 ArrayList<String> sessionErrorMessage) {
        this.pwPage = pwPage;
        this.threadId = threadId;
        this.sessionId = sessionId;
        this.sessionStatus = sessionStatus;
        this.sessionName = sessionName;
        if (sessionErrorMessage == null)
            this.sessionErrorMessage = new ArrayList<>();
        else
            this.sessionErrorMessage = sessionErrorMessage;
    }

    public void updateStatus() {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        // With patching off, nothing is sent, not even the annotation.
        if (!browserStackConfig.shouldPatch()) return;
        // A null status, or the literal text "null", sends nothing.
        if (this.sessionStatus != null && !this.sessionStatus.equalsIgnoreCase("null")) {
            try {
                // For a failure with errors ["a", "b"], the command has action "setSessionStatus"
                // and arguments status "failed" and reason "a | b".
                JSONObject executorObject = new JSONObject();
                JSONObject argumentsObject = new JSONObject();
                executorObject.put("action", "setSessionStatus");
                String annotateData;
                // Only "failed" (any case) with a non-null error list takes this branch. Every
                // other status is reported as passed.
                if (sessionErrorMessage != null && this.sessionStatus.equalsIgnoreCase("failed")) {
                    argumentsObject.put("status", "failed");
                    // Error messages ["a", "b"] give the reason "a | b".
                    String failReason = StringUtils.join(sessionErrorMessage, " | ");
                    argumentsObject.put("reason", failReason);
                    executorObject.put("arguments", argumentsObject);
                    // The evaluated function ignores its argument and does nothing in the page, so
                    // the command text travels only as the evaluate argument.
                    String executorString = String.format("browserstack_executor: %s", executorObject);
                    if (sessionName != null)
                        annotateData = String.format("%s failed with error: %s", sessionName, failReason);
                    else
                        annotateData = String.format("Session failed with error: %s", failReason);
                    // The annotation is sent before the status command.
                    annotateSession(annotateData, "error");
                    // shouldSkipSessionStatus suppresses only the status command, because the
                    // failure annotation has already been sent above.
                    if (!browserStackConfig.shouldSkipSessionStatus()) this.pwPage.evaluate("_ => {}", executorString);
                }
                else {
                    argumentsObject.put("status", "passed");
                    argumentsObject.put("reason", "");
                    executorObject.put("arguments", argumentsObject);
                    String executorString = String.format("browserstack_executor: %s", executorObject);
                    if (sessionName != null)
                        annotateData = String.format("%s Passed!", sessionName);
                    else
                        annotateData = String.format("Session passed!: ");
                    // The annotation is still sent when the passed status is skipped.
                    annotateSession(annotateData, "info");
                    if (!browserStackConfig.shouldSkipSessionStatus()) this.pwPage.evaluate("_ => {}", executorString);
                }
            } catch (Throwable e) {
                // Catching Throwable also swallows Errors raised while evaluating, so a failed
                // report leaves the test result untouched.
                LOGGER.error(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * A null name sends nothing and keeps the stored name.
     */
    public void updateSessionName(String sessionName) {
        if (!BrowserStackConfig.getInstance().shouldPatch()) return;
        // The skip flag returns before the name is stored, so getSessionName keeps the old value
        // when names are skipped.
        if (BrowserStackConfig.getInstance().getTestContextOptions().isSkipSessionName()) return;
        try {
            JSONObject executorObject = new JSONObject();
            JSONObject argumentsObject = new JSONObject();
            executorObject.put("action", "setSessionName");
            if (sessionName != null) {
                // The name is stored before evaluate runs, so it is kept even if sending the
                // command fails.
                this.setSessionName(sessionName);
                argumentsObject.put("name", sessionName);
                executorObject.put("arguments", argumentsObject);
                String executorString = String.format("browserstack_executor: %s", executorObject);
                this.pwPage.evaluate("_ => {}", executorString);
            }
        } catch (Throwable e) {
            LOGGER.error(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * This method does not check shouldPatch. A null data or level sends nothing. Errors are
     * logged and printed, never thrown.
     */
    public void annotateSession(String annotateData, String annotateLevel) {
        try {
            JSONObject executorObject = new JSONObject();
            JSONObject argumentsObject = new JSONObject();
            executorObject.put("action", "annotate");
            // The command object is built before this check. With a null argument, nothing is
            // evaluated and the method returns quietly.
            if (annotateData != null && annotateLevel != null) {
                argumentsObject.put("data", annotateData);
                argumentsObject.put("level", annotateLevel);
                executorObject.put("arguments", argumentsObject);
                String executorString = String.format("browserstack_executor: %s", executorObject);
                this.pwPage.evaluate("_ => {}", executorString);
            }
        } catch (Throwable e) {
            LOGGER.error(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public ArrayList<String> getSessionErrorMessage() {
        return sessionErrorMessage;
    }

    /**
     * Replacing the list with null makes updateStatus report passed even when the status is
     * "failed".
     */
    public void setSessionErrorMessage(ArrayList<String> sessionErrorMessage) {
        this.sessionErrorMessage = sessionErrorMessage;
    }

    /**
     * Throws NullPointerException if setSessionErrorMessage(null) was called earlier.
     */
    public void addSessionErrorMessage(String errorMessage) {
        this.sessionErrorMessage.add(errorMessage);
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    /**
     * updateStatus reads this value when it runs, and any status other than "failed" (in any
     * case), null or "null" is reported as passed.
     */
    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }
}
