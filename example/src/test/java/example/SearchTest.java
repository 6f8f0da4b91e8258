/*
 * TestNG tests against the BrowserStack hub, each with its own remote Chrome session opened in
 * setUp and quit in tearDown. One checks that the title contains a word and puts the actual title
 * in the failure message; the other asserts an exact title.
 */
package example;

import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class SearchTest {
    private WebDriver driver;

    @BeforeMethod
    public void setUp() throws Exception {
        driver = new RemoteWebDriver(new URL("https://hub.browserstack.com/wd/hub"), new ChromeOptions());
    }

    @Test
    public void titleNamesTheSite() {
        driver.get("https://www.example.com/");
        // contains is case-sensitive, so a title holding the word only with a capital first letter
        // fails.
        Assert.assertTrue(driver.getTitle().contains("example"), "title was " + driver.getTitle());
    }

    @Test
    public void titleNamesAnotherSite() {
        driver.get("https://www.example.org/");
        Assert.assertEquals(driver.getTitle(), "Some other title");
    }

    @AfterMethod
    public void tearDown() {
        driver.quit();
    }
}
