/*
 * Builds JSON-ready maps that describe one test or hook run for observability events. Fluent
 * setters fill the fields, and stop or skip records how the run ended. startedEventData and
 * finishedEventData merge several detail maps in a fixed order, with later maps overwriting
 * earlier keys. dataForEvent picks the payload by event name.
 */
package com.browserstack.testOps;

import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.simple.JSONObject;

public class EventData {
    private String name = null;
    private String code = null;
    private String uuid = null;
    private String filePath = null;
    private Instant startedAt = null;
    private String framework = null;
    private List<String> tags = new ArrayList<>();
    private List<String> scope = new ArrayList<>();
    private String rerunId = null;
    private Instant finishedAt = null;
    private String eventType = null;

    private Result result;
    private Long duration;
    private Map<String, Object> meta;

    private String absolutePath = null;

    private String retryOf = null;

    public String uuid() {
        return uuid;
    }

    public EventData setName(String name) {
        this.name = name;
        return this;
    }

    public EventData setCode(String code) {
        this.code = code;
        return this;
    }

    public EventData setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Always replaces any existing id with a new random one, unlike getOrSetUuid.
     */
    public EventData setUuid() {
        uuid = UUID.randomUUID().toString();
        return this;
    }

    public EventData setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public EventData setFilePathFromClassName(String className) {
        String cwd = Paths.get(".").toAbsolutePath().normalize().toString();

        // Cuts everything from the last '$', so an inner class maps to its outer class's file:
        // "a.b.Outer$Inner" becomes "a.b.Outer", and it is searched as a/b/Outer under the working
        // directory.
        int index = className.lastIndexOf('$');

        if (index >= 0) {
            className = className.substring(0, index);
        }

        String fullPath = UtilityMethods.findFileMatcher(cwd, className.replace(".", File.separator));

        // filePath is the match with the working-directory prefix removed and its leading
        // separator dropped by substring(1). With no match, both filePath and absolutePath become
        // null.
        filePath = fullPath != null ? fullPath.replace(cwd, "").substring(1) : null;
        absolutePath = fullPath;
        return this;
    }

    public EventData setStartedAt(Instant startedAt) {
        this.startedAt = startedAt;
        return this;
    }

    public EventData setStartedAt() {
        startedAt = Instant.now();
        return this;
    }

    public EventData setFramework(String framework) {
        this.framework = framework;
        return this;
    }

    public EventData setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public EventData setScope(List<String> scope) {
        this.scope = scope;
        return this;
    }

    public EventData setRerunId(String rerunId) {
        this.rerunId = rerunId;
        return this;
    }

    public EventData setFinishedAt(Instant finishedAt) {
        this.finishedAt = finishedAt;
        return this;
    }

    public EventData setFinishedAt() {
        finishedAt = Instant.now();
        return this;
    }

    public EventData setEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    public EventData setDuration(Long duration) {
        this.duration = duration;
        return this;
    }

    public EventData setResult(Result result) {
        this.result = result;
        return this;
    }

    public EventData setMeta(Map<String, Object> meta) {
        this.meta = meta;
        return this;
    }

    public EventData setRetryOf(String uuid) {
        retryOf = uuid;
        return this;
    }

    /**
     * Creates an id only when none is set, so the started and finished payloads of one run share
     * the same uuid.
     */
    public String getOrSetUuid() {
        if (uuid != null && !uuid.isEmpty()) {
            return uuid;
        }

        uuid = UUID.randomUUID().toString();
        return uuid;
    }

    public Map<String, String> fileDetails() {
        String gitConfigPath = UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
        String vcFilePath = null;

        // vc_filepath is the absolute path with the git config path removed and its first
        // character dropped. It is computed only when both paths are known and is otherwise null.
        if (gitConfigPath != null && absolutePath != null) {
            vcFilePath = absolutePath.replace(gitConfigPath, "").substring(1);
        }

        Map<String, String> fileDetails = new HashMap<>();

        // file_name and location both carry the working-directory-relative path.
        fileDetails.put("file_name", filePath);
        fileDetails.put("location", filePath);
        fileDetails.put("vc_filepath", vcFilePath);

        return fileDetails;
    }

    public Map<String, Object> basicDetails() {
        Map<String, Object> details = new HashMap<>();
        Map<String, Object> body = new HashMap<>();

        body.put("lang", "java");
        body.put("code", code);

        details.put("name", name);
        details.put("type", eventType);
        details.put("body", body);
        details.put("scopes", scope);
        details.put("tags", tags);
        details.put("framework", framework);
        // startedAt must be set first (setStartedAt or skip); a null value throws
        // NullPointerException here.
        details.put("started_at", startedAt.toString());

        // retry_of is included only when setRetryOf was called with a non-null id.
        if (retryOf != null)
            details.put("retry_of", retryOf);

        return details;
    }

    public Map<String, Object> metaDetails() {
        Map<String, Object> details = new HashMap<>();

        details.put("meta", meta);

        return details;
    }

    public Map<String, Object> rerunDetails() {
        Map<String, Object> rerunDetails = new HashMap<>();
        // Returns an empty map with no rerun id, so putAll in the payload builders adds nothing.
        if (rerunId == null) {
            return rerunDetails;
        }
        Map<String, Object> customRerunParam = new HashMap<>();
        customRerunParam.put("rerun_name", rerunId);
        rerunDetails.put("customRerunParam", customRerunParam);
        return rerunDetails;
    }

    public Map<String, Object> integrationsData() {
        JSONObject integrationsData = new JSONObject();

        // Stays an empty JSON object unless Selenium is detected on the classpath.
        if (UtilityMethods.isSeleniumInstalled()) {
            integrationsData = ObservabilitySeleniumUtilityMethods.getIntegrationsData(null, null);
        }

        Map<String, Object> integrationsObject = new HashMap<>();
        integrationsObject.put("integrations", integrationsData);

        return integrationsObject;
    }

    public Map<String, Object> startedEventData() {
        Map<String, Object> eventData = new HashMap<>();

        eventData.put("uuid", getOrSetUuid());
        eventData.putAll(basicDetails());
        eventData.putAll(fileDetails());
        eventData.putAll(metaDetails());
        eventData.putAll(integrationsData());
        eventData.putAll(rerunDetails());
        // Put last so that "result" is always "pending" in a start payload, whatever the merged
        // maps hold.
        eventData.put("result", "pending");

        return eventData;
    }

    /**
     * Requires finishedAt and result to be non-null, meaning stop or skip was called; a null
     * duration is sent as null.
     */
    public Map<String, Object> resultDetails() {
        Map<String, Object> data = new HashMap<>();
        data.put("finished_at", finishedAt.toString());
        data.put("duration_in_ms", duration);
        data.put("result", result.getResult());

        // Failure type and backtrace are added only for a "failed" result, with the backtrace
        // wrapped in a one-element list.
        if ("failed".equals(result.getResult())) {
            data.put("failure_type", result.failureType());
            List<Map<String, Object>> failureList = new ArrayList<Map<String, Object>>();
            Map<String, Object> failure = new HashMap<String, Object>();
            failure.put("backtrace", result.backtrace());
            failureList.add(failure);
            data.put("failure", failureList);
        }

        return data;
    }

    public Map<String, Object> finishedEventData() {
        Map<String, Object> eventData = new HashMap<>();

        eventData.put("uuid", getOrSetUuid());
        eventData.putAll(basicDetails());
        eventData.putAll(fileDetails());
        eventData.putAll(resultDetails());
        eventData.putAll(metaDetails());
        eventData.putAll(integrationsData());
        eventData.putAll(rerunDetails());

        return eventData;
    }

    /**
     * Any other event name, including null, returns null.
     */
    public Map<String, Object> dataForEvent(String event) {
        if (Objects.equals(event, "TestRunStarted") || Objects.equals(event, "HookRunStarted")) {
            return startedEventData();
        } else if (Objects.equals(event, "TestRunFinished") || Objects.equals(event, "HookRunFinished")) {
            return finishedEventData();
        }

        return null;
    }

    /**
     * The base class has no key; HookData overrides it with "hook_run".
     */
    public String eventKey() {
        return null;
    }

    public void stop(Result result, Instant finishedAt, Long duration) {
        // An explicit finishedAt wins; otherwise an earlier finish time is kept, and only if none
        // exists is the current time used.
        if (finishedAt != null) {
            this.finishedAt = finishedAt;
        }

        if (this.finishedAt == null) {
            this.finishedAt = Instant.now();
        }

        if (duration == null) {
            // Needs startedAt to be set. For example, start 10:00:00.000 and finish 10:00:01.250
            // give a duration of 1250 ms.
            setDuration(Duration.between(startedAt, this.finishedAt).toMillis());
        } else {
            setDuration(duration);
        }

        // A null result keeps any result already stored.
        if (result != null) {
            this.result = result;
        }
    }

    public void stop(Result result) {
        stop(result, null, null);
    }

    public void skip() {
        // Start and finish share one instant, so a later stop without an explicit duration
        // computes 0 ms.
        startedAt = finishedAt = Instant.now();
        result = Result.skipped();
    }

    public String getResultStatus() {
        return result == null ? "pending" : result.getResult();
    }
}
