/*
 * Three JUnit 5 tests that each get a fresh remote Chrome session from the hub fixed in setUp,
 * opened before and quit after every test. One puts the browser name from BrowserStackSdk's
 * current platform into a query parameter, one asserts an exact page title and fails when it
 * differs, and one only loads a page.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;

import com.browserstack.BrowserStackSdk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SearchTest {
    private WebDriver driver;

    @BeforeEach
    public void setUp() throws Exception {
        driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
    }

    @Test
    public void platformIsKnown() {
        driver.get("https://www.example.com/?browser=" + BrowserStackSdk.getCurrentPlatform().get("browserName"));
    }

    @Test
    public void titleFails() {
        driver.get("https://www.example.org/");
        assertEquals("Some other title", driver.getTitle());
    }

    @Test
    public void notInRerunList() {
        driver.get("https://www.example.net/");
    }

    @AfterEach
    public void tearDown() {
        driver.quit();
    }
}
