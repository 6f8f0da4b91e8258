/*
 * Runs the features in src/test/resources/features through TestNG with glue in steps, writing JSON
 * and HTML reports under target/reports.
 */
package steps;

import io.cucumber.testng.AbstractTestNGCucumberTests;
import io.cucumber.testng.CucumberOptions;

@CucumberOptions(features = "src/test/resources/features", glue = "steps",
        plugin = {"json:target/reports/cucumber.json", "html:target/reports/cucumber.html"})
public class RunCucumberTest extends AbstractTestNGCucumberTests {
}
