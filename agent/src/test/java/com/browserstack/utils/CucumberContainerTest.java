/*
 * Checks that CucumberContainer fills a Scenario Outline's <placeholders> from "key : value"
 * example rows, keeping any colons inside the values.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CucumberContainerTest {

    @Test
    void exampleValuesKeepTheirColons() {
        // The url value contains a colon of its own, so only the first " : " may split the row
        // into key and value.
        CucumberContainer container = new CucumberContainer("Pages", "", "/w/pages.feature", "Opens https://www.example.net/",
                "Opens <url> on <port>", "Scenario Outline", new ArrayDeque<>(),
                Arrays.asList("url : https://www.example.net/", "port : 8080"));

        assertEquals("Opens https://www.example.net/ on 8080", container.getScenarioName());
        // The expected name with examples is the filled name followed by the values,
        // comma-separated in parentheses.
        assertEquals("Opens https://www.example.net/ on 8080(https://www.example.net/, 8080)", container.getNameWithExamples());
    }
}
