package example;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.thoughtworks.gauge.AfterSpec;
import com.thoughtworks.gauge.BeforeSpec;
import com.thoughtworks.gauge.Step;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** The user's Gauge step implementations: a browser per spec, one step that opens a page. */
public class ExampleSteps {
    private static WebDriver driver;

    @BeforeSpec
    public void openBrowser() throws Exception {
        ChromeOptions options = new ChromeOptions();
        Map<String, Object> grid = new HashMap<>();
        // The grid (here the vendor stand-in's hub) asks for an account and a desktop platform.
        grid.put("userName", System.getenv("GRID_USER"));
        grid.put("accessKey", System.getenv("GRID_KEY"));
        grid.put("os", "Windows");
        grid.put("osVersion", "11");
        options.setCapability("bstack:options", grid);
        driver = new RemoteWebDriver(new URL(System.getenv("SELENIUM_GRID_URL")), options);
    }

    @Step("Open <url>")
    public void open(String url) {
        driver.get(url);
    }

    @AfterSpec
    public void closeBrowser() {
        driver.quit();
    }
}
