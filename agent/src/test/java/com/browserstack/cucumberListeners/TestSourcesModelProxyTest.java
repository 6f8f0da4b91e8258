/*
 * Feeds one feature source into TestSourcesModelProxy as a TestSourceRead event, then looks up the
 * feature, scenarios and step keywords by URI and line number. The numbered comments inside SOURCE
 * give the line each entry sits on.
 */
package com.browserstack.cucumberListeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.cucumber.plugin.event.TestSourceRead;

import java.net.URI;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class TestSourcesModelProxyTest {
    private static final URI FEATURE = URI.create("file:/w/features/shop.feature");
    private static final String SOURCE = String.join("\n",
            "Feature: Shop",                      // 1
            "",                                   // 2
            "  Background:",                      // 3
            "    Given a signed-in user",         // 4
            "",                                   // 5
            "  Scenario Outline: Buys <item>",    // 6
            "    When the user buys \"<item>\"",  // 7
            "    * the basket is empty",          // 8
            "",                                   // 9
            "    Examples:",                      // 10
            "      | item |",                     // 11
            "      | pen  |",                     // 12
            "      | ink  |",                     // 13
            "",                                   // 14
            "  Rule: Returns",                    // 15
            "    Scenario: Returns a pen",        // 16
            "      And the pen is returned",      // 17
            "");

    @Test
    void findsScenariosByTheirLineOrAnExamplesRowAndStepKeywordsAsWritten() {
        TestSourcesModelProxy sources = new TestSourcesModelProxy();
        // Lookups below only work for sources registered this way first.
        sources.addTestSourceReadEvent(FEATURE, new TestSourceRead(Instant.now(), FEATURE, SOURCE));

        assertEquals("Shop", sources.getFeature(FEATURE).getName());
        assertEquals("Buys <item>", sources.getScenarioDefinition(FEATURE, 6).getName());
        assertEquals("Buys <item>", sources.getScenarioDefinition(FEATURE, 13).getName());
        // The keyword comes back as written, including the space inside Scenario Outline.
        assertEquals("Scenario Outline", sources.getScenarioDefinition(FEATURE, 12).getKeyword());
        // A scenario inside a Rule is found by its own line.
        assertEquals("Returns a pen", sources.getScenarioDefinition(FEATURE, 16).getName());
        assertNull(sources.getScenarioDefinition(FEATURE, 11));

        // Step keywords keep their trailing space: Given followed by a space.
        assertEquals("Given ", sources.getKeywordFromSource(FEATURE, 4));
        // The asterisk keyword is kept too, with its space.
        assertEquals("* ", sources.getKeywordFromSource(FEATURE, 8));
        assertEquals("And ", sources.getKeywordFromSource(FEATURE, 17));
        assertNull(sources.getKeywordFromSource(FEATURE, 6));
        // A URI that was never registered gives null, not an error.
        assertNull(sources.getFeature(URI.create("file:/w/features/other.feature")));
    }
}
