/*
 * Wraps one remote WebDriver session with its thread id, session id, status, name and collected
 * error messages, and pushes the status and name to the remote session through
 * SeleniumMethodUtils. Messages gathered by addSessionErrorMessage become the failure reason when
 * updateStatus runs, so they need to be added before that call. A Percy capture session exists
 * only when Percy was enabled in the global config at construction. quitSessionProcessing runs the
 * end-of-session work in order: Percy capture, then the accessibility scan end, then an
 * observability sync that receives this object.
 */
package com.browserstack.config;

import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyCaptureSession;
import com.browserstack.percy.PercyUtils;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.remote.RemoteWebDriver;

public class TestNgCurrentRemoteWebdriver {
    private RemoteWebDriver remoteWebDriver;
    private Integer threadId;
    private String sessionId;
    private String sessionStatus;
    private String testStatus;
    private String sessionName;
    private ArrayList<String> sessionErrorMessage;
    private PercyCaptureSession percyCaptureSession;

    public TestNgCurrentRemoteWebdriver(RemoteWebDriver remoteWebDriver, Integer threadId, String sessionId, String sessionStatus, String sessionName, ArrayList<String> sessionErrorMessage) {
        this.remoteWebDriver = remoteWebDriver;
        this.threadId = threadId;
        this.sessionId = sessionId;
        this.sessionStatus = sessionStatus;
        this.sessionName = sessionName;
        // A null list is replaced with an empty one so addSessionErrorMessage can append without a
        // null check; a non-null list is kept as given and stays shared with the caller.
        if (sessionErrorMessage == null) {
            this.sessionErrorMessage = new ArrayList<>();
        } else {
            this.sessionErrorMessage = sessionErrorMessage;
        }
        // Checked only here, so enabling Percy later adds no capture session and getPercySession
        // keeps returning null.
        if (BrowserStackConfig.getInstance().getPercy()) {
            percyCaptureSession = new PercyCaptureSession();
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

    public void setSessionErrorMessage(ArrayList<String> sessionErrorMessage) {
        this.sessionErrorMessage = sessionErrorMessage;
    }

    /**
     * Nothing is sent unless patching is on and session-status updates are not skipped, or when
     * the status is null or the literal "null". "failed" in any case sends the messages joined by
     * " | ", e.g. ["a","b"] gives "a | b"; any other status value is reported as passed with an
     * empty reason.
     */
    public void updateStatus() {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        if (browserStackConfig.shouldPatch() && !browserStackConfig.shouldSkipSessionStatus()) {
            if (sessionStatus != null && !sessionStatus.equalsIgnoreCase("null")) {
                if (sessionErrorMessage != null && sessionStatus.equalsIgnoreCase("failed")) {
                    SeleniumMethodUtils.markSessionStatus("failed", StringUtils.join(sessionErrorMessage, " | "), remoteWebDriver);
                } else {
                    SeleniumMethodUtils.markSessionStatus("passed", "", remoteWebDriver);
                }
            }
        }

    }

    /**
     * The field is updated even for null, but only a non-null name is sent to the remote session.
     */
    public void updateSessionName(String sessionName) {
        this.sessionName = sessionName;
        if (sessionName != null) {
            SeleniumMethodUtils.markSessionName(sessionName, remoteWebDriver);
        }

    }

    /**
     * Any exception from quit is ignored, so a driver that fails to quit does not stop the caller.
     */
    public void quitWebDriver() {
        try {
            remoteWebDriver.quit();
        } catch (Exception e) {
        }
    }

    public RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }

    public PercyCaptureSession getPercySession() {
        return percyCaptureSession;
    }

    /**
     * The message always goes into the local list first, so it is kept even if the global
     * bookkeeping below throws, since every Throwable there is swallowed.
     */
    public void addSessionErrorMessage(String errorMessage) {
    	sessionErrorMessage.add(errorMessage);
    	try {
    		Integer platformId = UtilityMethods.getRunningPlatformIndex();
    		// The per-platform map is created on first use; inside it a later message for the same
    		// session name replaces the earlier one, while the local list keeps both.
    		if(platformId!=null && BrowserStackConfig.getInstance().getExceptionDetails().get(platformId)==null) {
    			BrowserStackConfig.getInstance().getExceptionDetails().put(platformId, new HashMap<>());
    		}
    		BrowserStackConfig.getInstance().getExceptionDetails().get(platformId).put(getSessionName(), errorMessage);
    	}catch(Throwable t) {
    		
    	}
    }

    public void quitSessionProcessing() {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        // Percy test-case capture and the accessibility scan end run here only for cucumber
        // frameworks; the observability sync runs for every framework.
        if (browserStackConfig.getPercy() && browserStackConfig.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)
                && browserStackConfig.getFramework() != null && browserStackConfig.getFramework().contains("cucumber")) {
            PercyUtils.autoCapturePercy("testcase");
        }
        if (browserStackConfig != null && browserStackConfig.getFramework() != null && browserStackConfig.getFramework().contains("cucumber")
                && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
            AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(BrowserStackConfig.getInstance(), null,
                    remoteWebDriver);
        }
        ObservabilityUtilityMethods.sendSync(this, browserStackConfig);
    }

    public void setRemoteWebDriver(RemoteWebDriver remoteWebDriver) {
        this.remoteWebDriver = remoteWebDriver;
    }

    public Integer getThreadId() {
        return threadId;
    }

    public void setThreadId(Integer threadId) {
        this.threadId = threadId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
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

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public boolean isDriverAlive() {
        return SeleniumMethodUtils.isDriverAlive(getRemoteWebDriver());
    }
}
