/*
 * Holds one Cucumber scenario's data while it runs: feature and scenario names, tags, example
 * entries, step maps, status, any failure, and accessibility-scan flags. Callers add step maps
 * with addStepData and later pass updates carrying the same "id" to updateStepData, which merges
 * them and derives the step duration. Placeholders like <user> in the scenario name are filled
 * from the example entries on read. getMeta and getFeatureFile build JSON for reporting, with
 * paths made relative to the parent of the working directory or to a given git root.
 */
package com.browserstack.utils;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CucumberContainer {
    private String featureName;
    private String featureDescription;
    private String featureFilePath;
    private String testCaseName;
    private String scenarioName;
    private String scenarioKeyword;
    private Deque<String> tags;
    private List<Map<String, String>> steps;
    private List<String> examples;
    private String status;
    private Throwable failureThrowable;
    private Boolean a11yScanStarted = false;
    private Boolean a11yScanCompleted = false;

    
    public CucumberContainer(String featureName, String featureDescription, 
                                String featureFilePath, String testCaseName,
                                    String scenarioName, String scenarioKeyword,
                                        Deque<String> tags, List<String> examples) {
        this.featureName = featureName;
        this.featureDescription = featureDescription;
        this.featureFilePath = featureFilePath;
        this.testCaseName = testCaseName;
        this.scenarioName = scenarioName;
        this.scenarioKeyword = scenarioKeyword;
        this.tags = tags;
        // Steps are backed by a JSONArray cast through a raw List, so getStepsHash and getMeta
        // hand out a json-simple array.
        this.steps = (java.util.List<Map<String, String>>) (java.util.List) new JSONArray();
        this.examples = examples;
        // Each scenario starts as "pending" with no failure until updateTestCaseStatus is called.
        this.status = "pending";
        this.failureThrowable = null;
    }

    public Throwable getFailureThrowable() {
        return this.failureThrowable;
    }

    public String getTestCaseStatus() {
       return this.status;
    }

    public void updateTestCaseStatus(String updatedStatus, Throwable e) {
        this.status = updatedStatus;
        this.failureThrowable = e;
    }

    public String getTestCaseName() {
        return this.testCaseName;
    }

    public String getFeatureName() {
       return this.featureName;
    }

    public String getScenarioNamePlain() {
       return this.scenarioName;
    }

    public String getScenarioKeyword() {
       return this.scenarioKeyword;
    }

    public String getScenarioName() {
        // Provide scenario value publicly after populating with examples
       return populateScenarioWithExamples(this.scenarioName);
    }

    /**
     * Example: scenario "Login as <user>" with example entries ["user : bob"] gives "Login as
     * bob(bob)"; with no examples only the filled name is returned.
     */
    public String getNameWithExamples() {
        String res = populateScenarioWithExamples(this.scenarioName);
        if (this.examples.size() > 0) {
            res = res + "(" + String.join(", ", getExampleValues(this.examples)) + ")";
        }
        return res;
    }

    public List<String> getExampleValues(List<String> examples) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < this.examples.size(); i++) {
            // Keeps the text after the first ':', drops its first char and trims it; an entry
            // without ':' throws IndexOutOfBoundsException.
            String value = Arrays.asList(this.examples.get(i).split(":", 2)).get(1).substring(1).trim();
            res.add(value);
        }
        return res;
    }

    /**
     * Entries have the form "key : value": the last char before ':' and the first after it are
     * dropped. Example: "user : bob" maps user to bob. The value keeps any further ':'.
     */
    public String populateScenarioWithExamples(String scenarioName) {
        // For duplicate keys the later entry wins.
        JSONObject exampleJSON = new JSONObject();

        for (int i = 0; i < this.examples.size(); i++) {
            String key = Arrays.asList(this.examples.get(i).split(":", 2)).get(0);
            key = key.substring(0, key.length() - 1).trim();
            String value = Arrays.asList(this.examples.get(i).split(":", 2)).get(1).substring(1).trim();

            exampleJSON.put(key, value);
        }

        // Lazy match, so "<a> and <b>" yields the groups a and b. replace swaps every occurrence
        // of a known placeholder, and unknown ones stay as written, e.g. with only a mapped to 1
        // the result is "1 and <b>".
        Pattern TAG_REGEX = Pattern.compile("<(.+?)>", Pattern.DOTALL);
        final Matcher matcher = TAG_REGEX.matcher(scenarioName); 


        while (matcher.find()) {
            if (exampleJSON.get(matcher.group(1).trim()) != null) {
                scenarioName = scenarioName.replace("<" + matcher.group(1).trim() + ">", exampleJSON.get(matcher.group(1).trim()).toString());
            }
        }
        return scenarioName;
    }

    public JSONObject getFeatureFile(String gitConfigPath) {        
        // Paths are made relative to the parent of the working directory, e.g. with working
        // directory /work/app a feature at /work/app/features/a.feature becomes
        // "app/features/a.feature". Backslashes in the root become '/' first, so Windows roots
        // match slash-style feature paths.
        String rootPath = Paths.get("../").toAbsolutePath().normalize().toString();
        JSONObject data = new JSONObject();

        // Strip the parent of the working directory to get a relative feature path
        data.put("file_name",  this.featureFilePath
                                    .replace(rootPath.replace("\\", "/"), "")
                                        .substring(1));

        // substring(1) above always drops one char; this strips one more leading '/' if one is
        // still left.
        if (data.get("file_name") != null && data.get("file_name").toString().length() > 0) {
            if (data.get("file_name").toString().charAt(0) == '/') {
                data.put("file_name", data.get("file_name").toString().substring(1));
            }
        }
        
        // Without a git root the vc_filepath is null; otherwise the same
        // strip-then-drop-first-char rule applies.
        data.put("vc_filepath", (gitConfigPath != null) ? (this.featureFilePath
                                                            .replace(gitConfigPath.replace("\\", "/"), "")
                                                                .substring(1)) : null);
        if (data.get("vc_filepath") != null && data.get("vc_filepath").toString().length() > 0) {
            if (data.get("vc_filepath").toString().charAt(0) == '/') {
                data.put("vc_filepath", data.get("vc_filepath").toString().substring(1));
            }
        }

        return data;
    }

    public ArrayList<String> getTags() {
        return new ArrayList<>(tags);
    }

    public void addStepData(Map<String, String> step) {
        this.steps.add(step);
    }

    public void updateStepData(Map<String, String> updatedStep) {
        for (int i = 0; i < this.steps.size(); i++) {
            Map<String, String> stepMap = this.steps.get(i);
            // Every stored step needs an "id", or get("id").equals throws NullPointerException.
            // Only the first step with a matching id is updated, and an unknown id changes
            // nothing.
            if (stepMap.get("id").equals(updatedStep.get("id"))) {
                
                Set<String> allKeys = updatedStep.keySet();
            
                Iterator<String> keys = allKeys.iterator();

                while (keys.hasNext()){
                    String key = keys.next();
                    stepMap.put(key, updatedStep.get(key));
                }
                
                // Both timestamps must be ISO-8601 instants present after the merge, e.g.
                // 10:00:00Z to 10:00:01.500Z gives "1500" milliseconds; a missing one makes
                // Instant.parse throw.
                stepMap.put("duration", Duration.between(Instant.parse(stepMap.get("started_at")),
                            Instant.parse(stepMap.get("finished_at"))).toMillis() + "");
            
                this.steps.set(i, stepMap);
                return;
            }
        }
    }

    public JSONObject getMeta() {
        JSONObject meta = new JSONObject();
        JSONObject featureMeta = new JSONObject();
        featureMeta.put("name", this.getFeatureName());
        // getFeatureFile(null) is used only for its file_name, so no git root is needed here.
        featureMeta.put("path", this.getFeatureFile(null).get("file_name"));
        featureMeta.put("description", this.featureDescription);

        meta.put("feature", featureMeta);

        meta.put("steps", getStepsHash());
        JSONObject scenarioMeta = new JSONObject();

        // The name has its placeholders filled but no example values appended, unlike
        // getNameWithExamples.
        scenarioMeta.put("name", this.getScenarioName());

        meta.put("scenario", scenarioMeta);
        meta.put("examples", this.examples);

        return meta;
    }

    public List<Map<String,String>> getStepsHash() {
        return this.steps;
    }

    public Boolean isA11yScanStarted() {
        return a11yScanStarted;
    }

    public void startA11yScan() {
        this.a11yScanStarted = true;
    }

    public Boolean isA11yScanCompleted() {
        return a11yScanCompleted;
    }

    public void completeA11yScan() {
        this.a11yScanCompleted = true;
    }
}
