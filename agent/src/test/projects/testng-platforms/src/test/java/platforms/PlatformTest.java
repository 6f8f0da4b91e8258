/*
 * TestNG tests that each get a new remote session on the BrowserStack hub with empty capabilities,
 * opened before and quit after every method. One loads a page and prints its title, and one
 * asserts an exact title and fails on any other.
 */
package platforms;

import java.net.URL;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PlatformTest {
    private WebDriver driver;

    @BeforeMethod
    public void setUp() throws Exception {
        driver = new RemoteWebDriver(new URL("https://hub.browserstack.com/wd/hub"), new MutableCapabilities());
    }

    @Test
    public void opensPage() {
        driver.get("https://www.example.com/");
        System.out.println("page title is " + driver.getTitle());
    }

    @Test
    public void failsOnTitle() {
        driver.get("https://www.example.org/");
        Assert.assertEquals(driver.getTitle(), "Another title");
    }

    /**
     * enabled = false keeps TestNG from running this method, so no session is opened or quit for
     * it.
     */
    @Test(enabled = false)
    public void notReady() {
    }

    @AfterMethod
    public void tearDown() {
        driver.quit();
    }
}
