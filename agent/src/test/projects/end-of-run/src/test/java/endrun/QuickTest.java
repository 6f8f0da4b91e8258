/*
 * An end-of-run sample: one test opens a page on a remote Chrome session and quits it, first
 * waiting two minutes when the endrun.slow system property is true.
 */
package endrun;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

public class QuickTest {
    @Test
    public void opensThePage() throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("https://hub.browserstack.com/wd/hub"), new ChromeOptions());
        driver.get("https://www.example.com/");
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("endrun.slow")) {
            // 120000 ms is two minutes, during which the session stays open.
            Thread.sleep(120000);
        }
        driver.quit();
    }
}
