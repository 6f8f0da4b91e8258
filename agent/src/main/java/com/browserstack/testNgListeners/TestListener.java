package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.PlaywrightCurrentPage;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AutomationUtils;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.PlaywrightDriverMap;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.UUID;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * TestNG test listener, found through META-INF/services/org.testng.ITestNGListener. Reports test
 * start, finish, skip and disabled tests, keeps the running test per thread, runs the accessibility
 * scan around each test, and gives the thread's session the test's name and result (sent by the
 * quit patch, or through the REST API when the driver has already quit).
 */
public class TestListener implements ITestListener {

    /**
     * Read once when the listener is created, so it may be null. Every use below checks for that.
     */
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    private final ServiceInterface listener = Listener.getInstance();

    private final Config config = Config.getInstance();

    @Override
    public void onStart(ITestContext context) {
        try {
            if (!isEnabled() || !isTestOpsReporting()) {
                return;
            }
            // Disabled tests never run: each is reported once per <test> as skipped.
            for (ITestNGMethod method : context.getExcludedMethods()) {
                if (method.isTest() && !method.getEnabled()) {
                    listener.testFinished(TestNGUtils.reportDisabledTests(context, method));
                }
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in reporting disabled tests : "
                    + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    @Override
    public void onTestStart(ITestResult result) {
        try {
            if (!isEnabled()) {
                return;
            }
            // Read by the quit patch, which names the session after the test.
            BrowserStackDriverMap.addToSessionNameMap((int) Thread.currentThread().getId(), result.getName());
            PlaywrightCurrentPage pwPage = PlaywrightDriverMap.getPlaywrightPageMap().get((int) Thread.currentThread().getId());
            if (pwPage != null) {
                pwPage.updateSessionName(result.getName());
            }

            if (isTestOpsReporting()) {
                result.setAttribute("testAnalyticsId", UUID.randomUUID().toString());
                CurrentTestMap.addToCurrentTestMap((int) Thread.currentThread().getId(), result.getAttribute("testAnalyticsId").toString());
                // Cucumber-TestNG: the start is sent once the scenario's data is known (TestCaseListener).
                if (browserStackConfig.isOBSSupportedTestNGCucumberSession()) {
                    CurrentCucumberDataMap.cucumberBeforeTests.set(result);
                } else {
                    listener.testStarted(TestNGUtils.populateTestDataForBSTestOps(result, null, "TestRunStarted"));
                }
            }
            AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(result, currentRemoteWebDriver(), browserStackConfig);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for test started : "
                    + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        testEnded(result, "TestRunFinished");
    }

    @Override
    public void onTestFailure(ITestResult result) {
        testEnded(result, "TestRunFinished");
    }

    @Override
    public void onTestSkipped(ITestResult result) {
        testEnded(result, "TestRunSkipped");
    }

    private void testEnded(ITestResult result, String eventType) {
        try {
            if (!isEnabled()) {
                return;
            }
            // The status is sent when the session quits. A failure stays failed for the session.
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());
            if (testNgCurrentRemoteWebdriver != null) {
                if (result.getStatus() == ITestResult.FAILURE) {
                    testNgCurrentRemoteWebdriver.setSessionStatus("failed");
                    testNgCurrentRemoteWebdriver.addSessionErrorMessage(result.getThrowable() != null ? result.getThrowable().getMessage() : null);
                } else if (result.getStatus() == ITestResult.SUCCESS && testNgCurrentRemoteWebdriver.getSessionStatus() == null) {
                    testNgCurrentRemoteWebdriver.setSessionStatus("passed");
                }
                // A driver quit inside the test gets its status through the REST API.
                AutomationUtils.seleniumStatusRestApi(testNgCurrentRemoteWebdriver);
            }
            // A Playwright page sends its status when its context closes.
            PlaywrightCurrentPage pwPage = PlaywrightDriverMap.getPlaywrightPageMap().get((int) Thread.currentThread().getId());
            if (pwPage != null) {
                if (result.getStatus() == ITestResult.FAILURE) {
                    pwPage.setSessionStatus("failed");
                    pwPage.addSessionErrorMessage(result.getThrowable() != null ? result.getThrowable().getMessage() : null);
                } else if (result.getStatus() == ITestResult.SUCCESS && pwPage.getSessionStatus() == null) {
                    pwPage.setSessionStatus("passed");
                }
            }

            if (isTestOpsReporting()) {
                listener.testFinished(TestNGUtils.populateTestDataForBSTestOps(result, null, eventType));
            }
            // Last: it needs Selenium, which a Playwright project may not have.
            AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(browserStackConfig, result,
                    testNgCurrentRemoteWebdriver != null ? testNgCurrentRemoteWebdriver.getRemoteWebDriver() : null);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for test finished : "
                    + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * The same checks as InvokedMethodListener: the agent is on and the framework is a TestNG one.
     */
    private boolean isEnabled() {
        return UtilityMethods.getBrowserstackEnabled() && (browserStackConfig == null || browserStackConfig.enableTestNGListeners());
    }

    private boolean isTestOpsReporting() {
        return browserStackConfig != null && browserStackConfig.isTestOpsSession() && config.isBuildAndAuthPresent();
    }

    private static RemoteWebDriver currentRemoteWebDriver() {
        TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());
        return testNgCurrentRemoteWebdriver != null ? testNgCurrentRemoteWebdriver.getRemoteWebDriver() : null;
    }
}
