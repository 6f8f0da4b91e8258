/*
 * Links test events to screenshot capture for the current thread's driver. autoCapturePercy
 * captures right away, naming the shot from the running session name, the capture type and a
 * per-type count. deferPercyCapture only queues such a name, and performPercyCapture later drains
 * the queue when tryPercyScreenshot sees an event from the DOM-changing set. Both paths use the
 * app helper when the config's app options contain "app" and the web helper otherwise.
 */
package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.SeleniumMethodUtils;

public class PercyUtils {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercyUtils.class);

    public static void tryPercyScreenshot(final String eventName) {
        // Events outside the DOM-changing set never flush the deferred queue.
        if(!Constants.DOM_CHANGING_METHODS_SET.contains(eventName)) {
            return;
        }

        performPercyCapture();
    }

    public static void autoCapturePercy(String percyCaptureType){
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();

            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebDriver =
              BrowserStackDriverMap.getTestNGCucumberStaticDriver((int)Thread.currentThread().getId());

            // Get current running session name.
            String bstackSessionName = SeleniumMethodUtils.getCurrentRunningSessionName();

            PercyCaptureSession session = testNgCurrentRemoteWebDriver.getPercySession();

            // For the same pickle, take only one screenshot per type of capture
            int percyIndex = session.getPercyCaptureCount(bstackSessionName, percyCaptureType);

            // Screenshot name is of the format {pickle}-percyCaptureType-internalCount
            String percyName = bstackSessionName + "-" + percyCaptureType + "-" + percyIndex;

            // Under cucumber, capture is skipped when there is no session name or when this type
            // has already been captured for the session. For example, a second click in the same
            // session has index 1 and returns here. Other frameworks capture every time, with an
            // increasing index.
            if (config.getFramework() != null && config.getFramework().contains("cucumber") && (bstackSessionName == null || percyIndex > 0)) {
                return;
            }

            if(config.getAppOptions() != null && config.getAppOptions().containsKey("app")) {
                PercyAppiumUtils.screenshot(testNgCurrentRemoteWebDriver, percyName);
            } else {
                PercySeleniumUtils.screenshot(testNgCurrentRemoteWebDriver, percyName);
            }

            // Increment capture for pickle
            session.incrementCapture(bstackSessionName, percyCaptureType);
        } catch (Throwable t) {
            LOGGER.debug(String.format("Error in autoCapturePercy : %s", t));
        }
    }

    public static void deferPercyCapture(String percyCaptureType){
        TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebDriver =
          BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap()
            .get((int)Thread.currentThread().getId());

        PercyCaptureSession session = testNgCurrentRemoteWebDriver.getPercySession();
        String bstackSessionName = SeleniumMethodUtils.getCurrentRunningSessionName();

        // The name is queued first and the count incremented after, so repeated deferrals of the
        // same type get the suffixes -0, -1, -2.
        session.deferCapture(bstackSessionName, percyCaptureType);
        session.incrementCapture(bstackSessionName, percyCaptureType);
    }

    public static void performPercyCapture() {
        TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebDriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap()
                .get((int) Thread.currentThread().getId());
        if(testNgCurrentRemoteWebDriver == null) {
            return;
        }
        PercyCaptureSession percyCaptureSession = testNgCurrentRemoteWebDriver.getPercySession();
        // If a drain is already running for this session, return instead of starting a second one.
        if(percyCaptureSession.isCaptureLock()) {
            return;
        }
        percyCaptureSession.lockCapture();

        // Drains every queued name in FIFO order, reading the config again for each screenshot.
        while(!percyCaptureSession.isCaptureEmpty()){
            String percyName = percyCaptureSession.consumeCapture();
            BrowserStackConfig config = BrowserStackConfig.getInstance();

            if(config.getAppOptions() != null && config.getAppOptions().containsKey("app")) {
                PercyAppiumUtils.screenshot(testNgCurrentRemoteWebDriver, percyName);
            } else {
                PercySeleniumUtils.screenshot(testNgCurrentRemoteWebDriver, percyName);
            }
        }

        // The screenshot helpers catch every Throwable, so the loop normally finishes and reaches
        // this unlock.
        percyCaptureSession.unlockCapture();
    }
}
