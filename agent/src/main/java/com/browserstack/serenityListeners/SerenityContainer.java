/*
 * Holds the reporting state of one Serenity scenario run. The constructor records feature, file
 * and scenario details with status "pending", addStepData appends step maps, updateStepData
 * completes the latest matching pending step, and update records final status, timing, failure
 * details, tags and example values. The getters then turn this state into JSON pieces (meta, file
 * params, failure params), a display name with example values, a tag-prefixed Gherkin-style code
 * string and timing markers. The steps list is shared, not copied: getStepsHash and getMeta hand
 * out the same list the step methods change.
 */
package com.browserstack.serenityListeners;

import com.browserstack.utils.UtilityMethods;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SerenityContainer {
    private String uuid;
    private Instant startedAt;
    private Instant finishedAt;
    private String duration;
    private String featureName;
    private String featureDescription;
    private String filepath;
    private String testCaseName;
    private String scenarioName;
    private String scenarioKeyword;
    private List<String> tags;
    private List<Map<String, String>> steps;
    private String examples = "";
    private String status;
    private String failureReason;
    private String failureType;
    private ArrayList<String> failureStacktrace;

    public SerenityContainer(Instant startedAt, String uuid, String featureName, String featureDescription, String filepath, String testCaseName, String scenarioName, String scenarioKeyword) {
        this.uuid = uuid;
        // A null start time falls back to construction time, so startedAt is set for the duration
        // math in update and for getTestMarkers.
        this.startedAt = (startedAt != null) ? startedAt : Instant.now();
        this.featureName = featureName;
        this.featureDescription = featureDescription;
        this.filepath = filepath;
        this.testCaseName = testCaseName;
        this.scenarioName = scenarioName;
        this.scenarioKeyword = scenarioKeyword;
        // JSONArray is a raw List, so it fits the typed field and can later be serialized as-is
        // inside getMeta.
        this.steps = new JSONArray();
        this.status = "pending";
    }

    public String getUUID() {
        return this.uuid;
    }

    public String getName() {
        // Example values are suffixed unless they are "()". A null map in update gives "", which
        // still adds a trailing space: "Login" becomes "Login ". A map {id=3} gives "Login (id=
        // 3)".
        return this.scenarioName + ((this.examples != null && !this.examples.equals("()")) ? " " + this.examples : "");
    }

    public String getScenarioName() {
        return this.scenarioName;
    }

    public String getFeatureName() {
        return this.featureName;
    }

    public String getStatus() {
        return this.status;
    }

    public ArrayList<String> getTestMarkers() {
        // Always three entries: start, then finish and duration, which stay null until update has
        // run.
        return new ArrayList<String>(Arrays.asList(this.startedAt.toString(), (this.finishedAt != null) ? this.finishedAt.toString() : null, this.duration));
    }

    public ArrayList<String> getTags() {
        if (this.tags == null) {
            return new ArrayList<String>();
        }
        // Returns a copy, so callers cannot change the stored tags.
        return new ArrayList<String>(this.tags);
    }

    public JSONObject getMeta() {
        JSONObject meta = new JSONObject();
        JSONObject featureMeta = new JSONObject();
        featureMeta.put("name", this.featureName);
        featureMeta.put("path", "");
        featureMeta.put("description", this.featureDescription);
        meta.put("feature", featureMeta);
        meta.put("steps", getStepsHash());
        JSONObject scenarioMeta = new JSONObject();
        scenarioMeta.put("name", this.scenarioName);
        meta.put("scenario", scenarioMeta);
        meta.put("examples", this.examples);
        return meta;
    }

    public List<Map<String, String>> getStepsHash() {
        return this.steps;
    }

    public JSONObject getFileParams() {
        JSONObject fileParams = new JSONObject();
        fileParams.put("file_name", filepath);
        fileParams.put("location", filepath);

        String gitConfigPath = UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
        fileParams.put("vc_filepath",
                gitConfigPath != null ? filepath.replace(gitConfigPath, "").substring(1): null);
        return fileParams;
    }

    public JSONObject getFailureParams() {
        JSONObject failureParams = new JSONObject();
        // Failure keys are added only for a case-insensitive "failed" status. Any other status
        // yields an empty object.
        if (this.status.equalsIgnoreCase("Failed")) {
            ArrayList<JSONObject> failure = new ArrayList<>();
            JSONObject failureStacktrace = new JSONObject();
            failureStacktrace.put("backtrace", this.failureStacktrace);
            failure.add(failureStacktrace);
            failureParams.put("failure", failure);
            failureParams.put("failure_reason", this.failureReason);
            failureParams.put("failure_type",
                    (this.failureType != null && this.failureType.indexOf("AssertionError") != -1) ? "AssertionError" : "UnhandledError");
        }

        return failureParams;
    }

    private List<String> cleanupGherkinTags(List<String> tags) {
        List<String> filteredTags = new ArrayList<>();
        for (String tag : tags) {
            // Only tags containing "tag:" survive, with that marker removed, so "tag:smoke"
            // becomes "smoke" and "@wip" is dropped.
            if (tag.contains("tag:")) {
                filteredTags.add(tag.replace("tag:", ""));
            }
        }
        return filteredTags;
    }

    private String transformExamplesMap(Map<String, String> examplesMap) {
        String examples = "";
        if (examplesMap != null) {
            // TreeMap sorts by key so the text is stable: {user=bob, id=3} gives "(id= 3, user=
            // bob)". An empty map gives "()".
            TreeMap<String, String> sortedExamplesMap = new TreeMap<>(examplesMap);
            for (Map.Entry<String, String> entry : sortedExamplesMap.entrySet()) {
                examples += (examples.length() > 0 ? ", " : "") + entry.getKey() + "= " + entry.getValue();
            }
            if (examples.length() >= 2 && examples.substring(examples.length() - 2, examples.length() - 1).equals(", "))
                examples = examples.substring(0, examples.length() - 2);
            examples = "(" + examples + ")";
            return examples;
        }
        return examples;
    }

    public void addStepData(Map<String, String> step) {
        this.steps.add(step);
    }

    public void updateStepData(Map<String, String> updatedStep) {
        // Searches from the end so that, when the same keyword and text repeat, the most recent
        // unfinished step is the one updated.
        for (int i = this.steps.size() - 1; i >= 0; i--) {
            Map<String, String> stepMap = this.steps.get(i);
            if ((stepMap.get("keyword") + stepMap.get("text")).equals(updatedStep.get("keyword") + updatedStep.get("text"))
                    && stepMap.get("finished_at") == null && stepMap.get("result").equals("pending")) {
                Set<String> allKeys = updatedStep.keySet();
                Iterator<String> keys = allKeys.iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    stepMap.put(key, updatedStep.get(key));
                }
                // Runs after the merge, so the stored step must carry an ISO-8601 started_at and
                // the update must supply finished_at. For example, 10:00:00Z to 10:00:01.500Z
                // stores "1500".
                stepMap.put("duration", Duration.between(Instant.parse(stepMap.get("started_at")), Instant.parse(stepMap.get("finished_at"))).toMillis() + "");
                this.steps.set(i, stepMap);
                return;
            }
        }
    }
    public void update(String failureReason, String failureType, StackTraceElement[] failureStacktrace, String status, String startedAt, Long duration, List<String> tags, Map<String, String> examples,
                       Instant finishedAt) {
        this.finishedAt = (finishedAt != null) ? finishedAt : Instant.now();
        // An explicit duration wins. Otherwise it is measured, e.g. 10:00:00 to 10:00:02 gives
        // "2000".
        this.duration = (duration == null) ? String.valueOf(Duration.between(this.startedAt, this.finishedAt).toMillis()) : duration.toString();
        if (duration != null && this.startedAt == null) {
            this.startedAt = this.finishedAt.minusMillis(duration);
        }
        this.failureReason = failureReason;
        this.failureType = failureType;
        ArrayList<String> failureStackTraceAsList = new ArrayList<String>();
        // The backtrace starts with the reason line, and each frame follows, newline-terminated.
        failureStackTraceAsList.add(failureReason + "\n");
        for (StackTraceElement item : failureStacktrace) {
            failureStackTraceAsList.add(item.toString() + "\n");
        }
        this.failureStacktrace = failureStackTraceAsList;
        this.status = status;
        this.tags = cleanupGherkinTags(tags);
        this.examples = transformExamplesMap(examples);
    }

    public String getCode() {
        String code = "Scenario: ";
        code += this.getScenarioName();
        String tags = "";
        if (this.tags != null) {
            for (String tag : this.tags) {
                tags += (tags.length() > 0 ? " " : "") + "@" + tag;
            }
            // Tags go on a line above the scenario: tags [smoke, login] and name "Checkout" give
            // "@smoke @login\nScenario: Checkout". Before update, tags are null and only
            // "Scenario: Checkout" is returned.
            code = tags + "\n" + code;
            return code;
        }
        return code;
    }

}
