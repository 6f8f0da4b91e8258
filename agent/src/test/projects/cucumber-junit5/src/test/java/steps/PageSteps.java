/*
 * Cucumber step definitions for the JUnit 5 sample. Each scenario gets a new remote session with
 * empty capabilities in the Before hook. The steps open a URL and compare the page title, and the
 * After hook quits the session.
 */
package steps;

import io.cucumber.java.After;
import io.cucumber.java.Before;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;

import java.net.URL;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.junit.jupiter.api.Assertions;

public class PageSteps {
    private WebDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new RemoteWebDriver(new URL("https://hub.browserstack.com/wd/hub"), new MutableCapabilities());
    }

    @Given("I open {string}")
    public void open(String url) {
        // The {string} parameter arrives without its quotes.
        driver.get(url);
    }

    @Then("the title is {string}")
    public void titleIs(String title) {
        // JUnit takes the expected value first, then the actual title.
        Assertions.assertEquals(title, driver.getTitle());
    }

    @After
    public void tearDown() {
        driver.quit();
    }
}
