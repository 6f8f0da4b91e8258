package example;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

public class Main {
    public static void main(String[] args) throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
        driver.get("https://www.example.com/");
        String browser = driver.getCapabilities().getBrowserName();
        driver.quit();
        // Fails on one browser only, so the whole run's exit code must come from that run.
        if ("firefox".equals(browser)) {
            System.exit(3);
        }
    }
}
