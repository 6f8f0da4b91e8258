/*
 * One TestNG test that opens a page in a remote Chrome session on the BrowserStack hub, takes a
 * PercySDK snapshot named home and a screenshot named cart, and quits the session in finally so it
 * ends even when a capture throws.
 */
package shop;

import java.net.URL;

import com.browserstack.PercySDK;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

public class ShopTest {
    @Test
    public void shop() throws Exception {
        WebDriver driver = new RemoteWebDriver(new URL("https://hub.browserstack.com/wd/hub"), new ChromeOptions());
        try {
            driver.get("https://shop.example.com/");
            PercySDK.snapshot(driver, "home");
            PercySDK.screenshot(driver, "cart");
        } finally {
            driver.quit();
        }
    }
}
