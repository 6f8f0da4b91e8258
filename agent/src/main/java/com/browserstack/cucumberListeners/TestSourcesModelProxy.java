package com.browserstack.cucumberListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import io.cucumber.gherkin.GherkinParser;
import io.cucumber.messages.types.Background;
import io.cucumber.messages.types.Envelope;
import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.FeatureChild;
import io.cucumber.messages.types.GherkinDocument;
import io.cucumber.messages.types.Rule;
import io.cucumber.messages.types.RuleChild;
import io.cucumber.messages.types.Scenario;
import io.cucumber.messages.types.Step;
import io.cucumber.messages.types.TableRow;
import io.cucumber.plugin.event.TestSourceRead;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Feature sources seen through TestSourceRead events, keyed by feature URI. A source is parsed
 * with Cucumber's Gherkin parser on first lookup; the parsed document and its line indexes are
 * kept for later lookups. Safe to use from several threads.
 */
public class TestSourcesModelProxy {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(TestSourcesModelProxy.class);

    private final Map<URI, TestSourceRead> pathToReadEventMap = new ConcurrentHashMap<>();
    private final Map<URI, ParsedSource> pathToParsedSourceMap = new ConcurrentHashMap<>();

    public TestSourcesModelProxy() {
    }

    /**
     * Keeps the source of one feature file. A later event for the same URI replaces the source and
     * drops what was parsed from the earlier one.
     */
    public void addTestSourceReadEvent(URI path, TestSourceRead event) {
        if (path == null || event == null) {
            return;
        }
        pathToReadEventMap.put(path, event);
        pathToParsedSourceMap.remove(path);
    }

    /**
     * Returns null when no source was read for the URI or it does not parse to a feature.
     */
    public Feature getFeature(URI path) {
        ParsedSource parsedSource = getParsedSource(path);
        return parsedSource != null ? parsedSource.feature : null;
    }

    /**
     * Returns the scenario (or scenario outline) whose own line is the given line, or one of whose
     * Examples rows is on it, also among the children of a Rule. Null when none matches.
     */
    public Scenario getScenarioDefinition(URI path, int line) {
        ParsedSource parsedSource = getParsedSource(path);
        return parsedSource != null ? parsedSource.scenariosByLine.get(line) : null;
    }

    /**
     * Returns the keyword of the step on the given line as written in the source, with its
     * trailing space (e.g. "Given "), for steps of scenarios and backgrounds alike. Null when no
     * step is on that line.
     */
    public String getKeywordFromSource(URI path, int stepLine) {
        ParsedSource parsedSource = getParsedSource(path);
        return parsedSource != null ? parsedSource.keywordsByLine.get(stepLine) : null;
    }

    private ParsedSource getParsedSource(URI path) {
        if (path == null || !pathToReadEventMap.containsKey(path)) {
            return null;
        }
        // computeIfAbsent stores nothing when parsing gives null, so a failed parse is retried on
        // the next lookup.
        return pathToParsedSourceMap.computeIfAbsent(path, this::parse);
    }

    private ParsedSource parse(URI path) {
        TestSourceRead event = pathToReadEventMap.get(path);
        if (event == null || event.getSource() == null) {
            return null;
        }
        try {
            GherkinParser parser = GherkinParser.builder()
                    .includeSource(false)
                    .includePickles(false)
                    .includeGherkinDocument(true)
                    .build();
            Optional<GherkinDocument> gherkinDocument = parser
                    .parse(path.toString(), event.getSource().getBytes(StandardCharsets.UTF_8))
                    .map(Envelope::getGherkinDocument)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst();
            if (!gherkinDocument.isPresent() || !gherkinDocument.get().getFeature().isPresent()) {
                LOGGER.debug("parse: no feature parsed from " + path);
                return null;
            }
            return new ParsedSource(gherkinDocument.get().getFeature().get());
        } catch (Throwable e) {
            LOGGER.debug("parse: failed to parse " + path + ": " + e);
            return null;
        }
    }

    /**
     * One parsed feature with its scenarios indexed by scenario and Examples-row lines, and its
     * step keywords indexed by step line.
     */
    private static final class ParsedSource {
        private final Feature feature;
        private final Map<Integer, Scenario> scenariosByLine = new HashMap<>();
        private final Map<Integer, String> keywordsByLine = new HashMap<>();

        private ParsedSource(Feature feature) {
            this.feature = feature;
            for (FeatureChild child : feature.getChildren()) {
                child.getBackground().ifPresent(this::addBackground);
                child.getScenario().ifPresent(this::addScenario);
                child.getRule().ifPresent(this::addRule);
            }
        }

        private void addRule(Rule rule) {
            for (RuleChild child : rule.getChildren()) {
                child.getBackground().ifPresent(this::addBackground);
                child.getScenario().ifPresent(this::addScenario);
            }
        }

        private void addBackground(Background background) {
            addSteps(background.getSteps());
        }

        private void addScenario(Scenario scenario) {
            scenariosByLine.put(lineOf(scenario.getLocation().getLine()), scenario);
            for (Examples examples : scenario.getExamples()) {
                for (TableRow row : examples.getTableBody()) {
                    scenariosByLine.put(lineOf(row.getLocation().getLine()), scenario);
                }
            }
            addSteps(scenario.getSteps());
        }

        private void addSteps(List<Step> steps) {
            for (Step step : steps) {
                keywordsByLine.put(lineOf(step.getLocation().getLine()), step.getKeyword());
            }
        }

        private static int lineOf(Long line) {
            return line != null ? line.intValue() : -1;
        }
    }
}
