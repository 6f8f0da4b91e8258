/*
 * Cucumber step definitions whose WebDriver Serenity injects through @Managed. The Given step
 * prints and loads the URL, then takes a screenshot as bytes and discards it; the Then step
 * asserts the current title with Hamcrest.
 */
package steps;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import net.serenitybdd.annotations.Managed;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

public class SearchSteps {
    @Managed
    WebDriver driver;

    @Given("the browser opens {string}")
    public void open(String url) {
        System.out.println("opening " + url);
        driver.get(url);
        ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
    }

    @Then("the title is {string}")
    public void title(String expected) {
        assertThat(driver.getTitle(), equalTo(expected));
    }
}
