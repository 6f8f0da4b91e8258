/*
 * A single TestNG test that opens one page in a remote Chrome session on the BrowserStack hub and
 * quits it in finally, even when the page load throws.
 */
package page;

import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

public class OpenPageTest {
    @Test
    public void opensAPage() throws Exception {
        WebDriver driver = new RemoteWebDriver(new URL("https://hub.browserstack.com/wd/hub"), new ChromeOptions());
        try {
            driver.get("https://www.example.com/");
        } finally {
            driver.quit();
        }
    }
}
