/*
 * A TestNG sample for accessibility scans. Each test method gets a new remote Chrome session,
 * loads two pages and prints to standard output the accessibility summary and the number of
 * results. Each printed line starts with SUMMARY or RESULTS followed by the browser name, and the
 * session is quit after each method.
 */
package a11y;

import java.net.URL;

import com.browserstack.accessibility.AccessibilityUtils;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PagesTest {
    private RemoteWebDriver driver;

    @BeforeMethod
    public void setUp() throws Exception {
        // A new session is opened before every test method.
        driver = new RemoteWebDriver(new URL("https://hub.browserstack.com/wd/hub"), new ChromeOptions());
    }

    @Test
    public void pagesAreScanned() {
        // Two separate navigations, one per page.
        driver.get("https://www.example.com/");
        driver.get("https://www.example.org/");
        System.out.println("SUMMARY " + driver.getCapabilities().getBrowserName() + " " + AccessibilityUtils.getResultsSummary(driver));
        // Only the size of the results is printed, not their content.
        System.out.println("RESULTS " + driver.getCapabilities().getBrowserName() + " " + AccessibilityUtils.getResults(driver).size());
    }

    @AfterMethod
    public void tearDown() {
        driver.quit();
    }
}
