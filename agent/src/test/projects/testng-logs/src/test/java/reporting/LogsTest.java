/*
 * One TestNG test that opens a page over a remote BrowserStack session with empty capabilities,
 * writes two lines to standard output and one info message through Log4j 2, then takes a Base64
 * screenshot it discards; the session is quit in finally.
 */
package reporting;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

public class LogsTest {

    @Test
    public void printsLogsAndTakesScreenshot() throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("https://hub.browserstack.com/wd/hub"), new MutableCapabilities());
        try {
            driver.get("https://www.example.com/");
            System.out.println("first printed line");
            System.out.println("second printed line");
            // Whether this info line is printed depends on the level set in the Log4j 2
            // configuration.
            LogManager.getLogger(LogsTest.class).info("logged through log4j2");
            driver.getScreenshotAs(OutputType.BASE64);
        } finally {
            driver.quit();
        }
    }
}
