/*
 * JUnit 4 Cucumber runner reading features from the classpath, glue from package steps, reporting
 * through Serenity's parallel plugin.
 */
package steps;

import io.cucumber.junit.Cucumber;
import io.cucumber.junit.CucumberOptions;
import org.junit.runner.RunWith;

@RunWith(Cucumber.class)
@CucumberOptions(features = "classpath:features", glue = "steps", plugin = "io.cucumber.core.plugin.SerenityReporterParallel")
public class SearchTest {
}
