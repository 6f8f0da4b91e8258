/*
 * A TestNG method listener that reports configuration methods and group hooks as hook runs to the
 * test-ops listener, and triggers Percy captures after test-case methods. beforeInvocation gives
 * the result a fresh hookAnalyticsId, registers it in CurrentTestMap under the thread id and sends
 * HookRunStarted. afterInvocation applies the same gating, removes that thread's entry, then
 * either sends HookRunFinished or, for BEFORE hooks, stores the invoked method in the before-hooks
 * map instead. Both methods catch every Throwable and only log it, so reporting problems never
 * fail a test.
 */
package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.UUID;

import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class InvokedMethodListener implements IInvokedMethodListener {

    /**
     * Read once per listener instance. The checks below tolerate null, treating it as "not
     * disabled".
     */
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    private final ServiceInterface listener = Listener.getInstance();

    private final Config config = Config.getInstance();

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult testResult) {
        try {
            if (!UtilityMethods.getBrowserstackEnabled()) {
                return;
            }

            if (browserStackConfig != null && !browserStackConfig.enableTestNGListeners()) {
                return;
            }

            // Names the thread after the method and the XML "platform" parameter, e.g. "login@0",
            // so output from parallel runs can be told apart.
            Thread.currentThread().setName(method.getTestMethod().getMethodName() + "@" + testResult.getTestClass().getXmlTest().getParameter("platform") );

            ITestResult methodResult = method.getTestResult();
            ITestNGMethod testMethod = method.getTestMethod();

            String hookTypeForMethod = TestNGUtils.getHookTypeForMethod(testMethod);

            // Only configuration methods, or methods whose hook type mentions GROUPS, count as
            // hooks, and only when test-ops is on and build and auth data exist.
            if (browserStackConfig != null
                    && browserStackConfig.isTestOpsSession()
                    && config.isBuildAndAuthPresent()
                    && (method.isConfigurationMethod() ||
                    (hookTypeForMethod != null && hookTypeForMethod.contains("GROUPS")))) {

                // The id travels on the ITestResult and is also registered under the current
                // thread's id.
                methodResult.setAttribute("hookAnalyticsId", UUID.randomUUID().toString());
                CurrentTestMap.addToCurrentHookMap((int) Thread.currentThread().getId(),
                        methodResult.getAttribute("hookAnalyticsId").toString());

                listener.hookStarted(TestNGUtils.populateTestDataForBSTestOps(methodResult, testMethod, "HookRunStarted"));
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for method started : "
                    + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult testResult) {
        try {
            if (!UtilityMethods.getBrowserstackEnabled()) {
                return;
            }
            if (browserStackConfig != null && !browserStackConfig.enableTestNGListeners()) {
                return;
            }

            ITestResult methodResult = method.getTestResult();
            ITestNGMethod testMethod = method.getTestMethod();

            String hookTypeForMethod = TestNGUtils.getHookTypeForMethod(testMethod);

            String methodName = testMethod.getMethodName();

            // Percy captures after each test-case method in non-Cucumber runs when capture mode is
            // TESTCASE. Methods named setUp or tearDown are skipped.
            if(browserStackConfig != null
                    && !browserStackConfig.getFramework().contains("cucumber")
                    && browserStackConfig.getPercy()
                    && browserStackConfig.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)
                    && !"tearDown".equals(methodName) && !"setUp".equals(methodName)) {
                PercyUtils.autoCapturePercy("testcase");
            }

            if (browserStackConfig != null
                    && browserStackConfig.isTestOpsSession()
                    && config.isBuildAndAuthPresent()
                    && (method.isConfigurationMethod() ||
                    (hookTypeForMethod != null && hookTypeForMethod.contains("GROUPS")))) {

                // Clears the thread's hook id whatever the hook type, mirroring the add in
                // beforeInvocation.
                CurrentTestMap.removeFromCurrentHookMap((int) Thread.currentThread().getId());

                // A hook with no type, or one that is not a BEFORE hook, is finished right away.
                if (hookTypeForMethod == null || !hookTypeForMethod.contains("BEFORE")) {
                    listener.hookFinished(TestNGUtils.populateTestDataForBSTestOps(methodResult, testMethod, "HookRunFinished"));
                } else {
                    // BEFORE hooks are not finished here; the invoked method is kept per thread
                    // for later use.
                    CurrentTestMap.addToBeforeHooksMap((int) Thread.currentThread().getId(), method);
                    if (browserStackConfig.isOBSSupportedTestNGCucumberSession() || hookTypeForMethod.equals("BEFORE_SUITE")) {
                        // It is also stored under the running platform index for TestNG-Cucumber
                        // sessions and BEFORE_SUITE hooks, so it can be found by platform as well
                        // as by thread.
                        CurrentTestMap.addToBeforeHooksMap(UtilityMethods.getRunningPlatformIndex(), method);
                    }
                }
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for method finished : "
                    + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }
}
