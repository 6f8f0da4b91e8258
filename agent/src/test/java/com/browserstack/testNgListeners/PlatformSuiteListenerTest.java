/*
 * Tests for PlatformSuiteListener. multiply repeats every XmlTest of a suite and of its child
 * suites once per platform, in place. Each copy gets a "_index" suffix and a "platform" parameter
 * holding that index. alter does this only when BrowserStack is enabled, the automate session is
 * on and the platform list is not empty. suite builds a fresh fixture, describe flattens its tests
 * into "name platform=value" strings, and alter runs the listener over a new fixture. Global
 * config state is saved first and restored in finally.
 */
package com.browserstack.testNgListeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

class PlatformSuiteListenerTest {

    /**
     * The fixture has a parent suite with Login (parameter env=qa, 3 threads, one class) and
     * Search (no parameters), plus a child suite holding one test, Child.
     */
    private static XmlSuite suite() {
        XmlSuite suite = new XmlSuite();
        XmlTest login = new XmlTest(suite);
        login.setName("Login");
        login.addParameter("env", "qa");
        login.setThreadCount(3);
        login.setXmlClasses(new ArrayList<>(Collections.singletonList(new XmlClass("a.LoginTest", false))));
        new XmlTest(suite).setName("Search");
        XmlSuite child = new XmlSuite();
        new XmlTest(child).setName("Child");
        // The child is linked both ways, parent set and added to getChildSuites, and the test
        // expects multiply to reach it through that list.
        child.setParentSuite(suite);
        suite.getChildSuites().add(child);
        return suite;
    }

    private static List<String> describe(XmlSuite suite) {
        // getParameter returns null when the parameter is absent, so a test that was not
        // multiplied shows "platform=null".
        return suite.getTests().stream().map(t -> t.getName() + " platform=" + t.getParameter("platform"))
                .collect(Collectors.toList());
    }

    @Test
    void eachTestIsRepeatedInPlaceOncePerPlatformWithItsIndex() {
        XmlSuite suite = suite();
        XmlTest login = suite.getTests().get(0);

        // With 3 platforms the 2 tests become 6. Every copy of Login comes before Search, so each
        // test's copies stay where the original stood.
        PlatformSuiteListener.multiply(suite, 3);

        assertEquals(Arrays.asList("Login_0 platform=0", "Login_1 platform=1", "Login_2 platform=2",
                "Search_0 platform=0", "Search_1 platform=1", "Search_2 platform=2"), describe(suite));
        assertEquals(Arrays.asList("Child_0 platform=0", "Child_1 platform=1", "Child_2 platform=2"),
                describe(suite.getChildSuites().get(0)));
        // The first entry is the original Login object renamed to Login_0, not a new instance.
        assertSame(login, suite.getTests().get(0));
        // Index 2 is Login_2, a copy, which must carry over the parameters, thread count and
        // classes of the original.
        XmlTest copy = suite.getTests().get(2);
        assertEquals("qa", copy.getParameter("env"));
        assertEquals(3, copy.getThreadCount());
        assertEquals("a.LoginTest", copy.getXmlClasses().get(0).getName());
    }

    @Test
    void suitesAreLeftAloneWithoutTheAgentPlatformsOrAutomation() {
        // The config and enabled flag are global singletons, so their current values are kept for
        // the finally block.
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        ArrayList<Platform> platforms = config.getPlatforms();
        Boolean automation = config.shouldPatch();
        Boolean enabled = UtilityMethods.getBrowserstackEnabled();
        try {
            ArrayList<Platform> two = new ArrayList<>(Arrays.asList(new Platform(), new Platform()));
            config.setPlatforms(two);
            config.setAutomateSession(true);
            UtilityMethods.setBrowserstackEnabled(false);
            // BrowserStack is disabled, so the tests keep their names and get no platform
            // parameter.
            assertEquals(Arrays.asList("Login platform=null", "Search platform=null"), alter());

            UtilityMethods.setBrowserstackEnabled(true);
            config.setAutomateSession(false);
            // Automation is off, so nothing changes even though BrowserStack is enabled and two
            // platforms are set.
            assertEquals(Arrays.asList("Login platform=null", "Search platform=null"), alter());

            config.setAutomateSession(true);
            config.setPlatforms(new ArrayList<>());
            // An empty platform list also leaves the suite unchanged.
            assertEquals(Arrays.asList("Login platform=null", "Search platform=null"), alter());

            config.setPlatforms(two);
            // All three conditions hold with two platforms, so each test is doubled.
            assertEquals(Arrays.asList("Login_0 platform=0", "Login_1 platform=1", "Search_0 platform=0", "Search_1 platform=1"), alter());
        } finally {
            config.setPlatforms(platforms);
            config.setAutomateSession(automation);
            UtilityMethods.setBrowserstackEnabled(enabled);
        }
    }

    /**
     * A new fixture is built on each call because multiply changes the suite in place.
     */
    private static List<String> alter() {
        XmlSuite suite = suite();
        new PlatformSuiteListener().alter(Collections.singletonList(suite));
        return describe(suite);
    }
}
