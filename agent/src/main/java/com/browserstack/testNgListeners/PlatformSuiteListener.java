package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.List;

import org.testng.IAlterSuiteListener;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Runs every &lt;test&gt; once per platform of browserstack.yml, in the same JVM. Found through
 * META-INF/services/org.testng.ITestNGListener. Copy n is named "&lt;name&gt;_n" and has the XML test
 * parameter "platform" = n, which InvokedMethodListener puts into the thread name ("method@n") for
 * the capabilities and UtilityMethods.getRunningPlatformIndex.
 */
public class PlatformSuiteListener implements IAlterSuiteListener {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PlatformSuiteListener.class);

    @Override
    public void alter(List<XmlSuite> suites) {
        try {
            if (!UtilityMethods.getBrowserstackEnabled()) {
                return;
            }
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            if (browserStackConfig == null || !browserStackConfig.shouldPatch()
                    || browserStackConfig.getPlatforms() == null || browserStackConfig.getPlatforms().isEmpty()) {
                return;
            }
            for (XmlSuite suite : suites) {
                multiply(suite, browserStackConfig.getPlatforms().size());
            }
        } catch (Throwable e) {
            LOGGER.debug(String.format("Could not repeat the suite's tests per platform - %s", UtilityMethods.getStackTraceAsString(e)));
        }
    }

    /**
     * Replaces each test of the suite (and of its child suites) by one copy per platform, in
     * order: the test itself becomes copy 0.
     */
    static void multiply(XmlSuite suite, int platformCount) {
        List<XmlTest> tests = new ArrayList<>(suite.getTests());
        suite.getTests().clear();
        for (XmlTest test : tests) {
            String name = test.getName();
            suite.getTests().add(test);
            for (int i = 1; i < platformCount; i++) {
                // clone() adds the copy to the suite; it leaves out thread-count and preserve-order.
                XmlTest copy = (XmlTest) test.clone();
                copy.setName(name + "_" + i);
                copy.addParameter("platform", String.valueOf(i));
                copy.setThreadCount(test.getThreadCount());
                copy.setPreserveOrder(test.getPreserveOrder());
            }
            test.setName(name + "_0");
            test.addParameter("platform", "0");
        }
        for (XmlSuite child : suite.getChildSuites()) {
            multiply(child, platformCount);
        }
    }
}
