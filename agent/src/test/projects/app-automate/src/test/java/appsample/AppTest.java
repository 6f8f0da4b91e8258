/*
 * An App Automate sample that starts an Android session with default UiAutomator2 options, checks
 * that it has a session id, and always quits it.
 */
package appsample;

import java.net.URL;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.options.UiAutomator2Options;
import org.testng.Assert;
import org.testng.annotations.Test;

public class AppTest {
    @Test
    public void opensTheApp() throws Exception {
        AndroidDriver driver = new AndroidDriver(new URL("https://hub.browserstack.com/wd/hub"), new UiAutomator2Options());
        try {
            Assert.assertNotNull(driver.getSessionId());
        } finally {
            driver.quit();
        }
    }
}
