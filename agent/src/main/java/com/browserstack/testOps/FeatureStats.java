/*
 * Counts triggered, sent and failed events, both in total and per named group, where each group is
 * itself a FeatureStats. Calls that take a group id raise the total and the group together. With
 * Jackson, groups are written as top-level properties through JsonAnyGetter, read back through
 * JsonAnySetter, and the overview methods are ignored. add merges another instance into this one
 * recursively.
 */
package com.browserstack.testOps;

import browserstack.shaded.jackson.annotation.JsonAnyGetter;
import browserstack.shaded.jackson.annotation.JsonAnySetter;
import browserstack.shaded.jackson.annotation.JsonIgnore;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;

import com.browserstack.utils.LogReportingAPI;

import java.util.HashMap;

public class FeatureStats {
    private final HashMap<String, FeatureStats> groups = new HashMap<>();

    private int triggeredCount = 0;
    private int sentCount = 0;
    private int failedCount = 0;

    public FeatureStats() {
    }

    public void mark(String status, String groupId) {
        // "sent" and "success" count the same way. An unknown status is logged and ignored, while
        // a null status throws NullPointerException in the String switch.
        switch (status) {
            case "triggered":
                triggered(groupId);
                return;
            case "sent":
            case "success":
                sent(groupId);
                return;
            case "failed":
                failed(groupId);
                return;
            default:
                LogReportingAPI.observabilityDebug("Request to mark usage for unknown status - " + status, false, true);
        }
    }

    public void triggered() {
        triggeredCount+=1;
    }

    public void sent() {
        sentCount+=1;
    }

    public void sent(String groupId) {
        sent();
        FeatureStats group = createGroupIfNotExists(groupId);
        group.sent();
    }

    public void failed() {
        failedCount+=1;
    }

    public void success() {
        sent();
    }

    public void success(String groupId) {
        sent(groupId);
    }

    public FeatureStats createGroupIfNotExists(String groupId) {
        // Creates and stores a zeroed group the first time an id is seen, so later calls reuse the
        // same group.
        return groups.computeIfAbsent(groupId, k -> new FeatureStats());
    }

    public void failed(String groupId) {
        failed();
        FeatureStats group = createGroupIfNotExists(groupId);
        group.failed();
    }

    public void triggered(String groupId) {
        triggered();
        createGroupIfNotExists(groupId).triggered();
    }

    public int getTriggeredCount() { return triggeredCount; }
    public int getSentCount() { return sentCount; }
    public int getFailedCount() { return failedCount; }

    public FeatureStats getUsageForGroup(String groupId) {
        // A missing group gives a fresh zeroed instance that is not stored, so counts added to it
        // are lost.
        return groups.getOrDefault(groupId, new FeatureStats());
    }

    @JsonIgnore()
    public HashMap<String, Integer> getOverview() {
        HashMap<String, Integer> overview = new HashMap<>();
        overview.put("triggeredCount", triggeredCount);
        overview.put("sentCount", sentCount);
        overview.put("failedCount", failedCount);
        return overview;
    }

    @JsonAnyGetter
    public HashMap<String, FeatureStats> getGroups() {
        return groups;
    }

    @JsonIgnore
    public HashMap<String, JsonNode> getJSONofGroups() {
        ObjectMapper mapper = new ObjectMapper();

        return mapper.convertValue(
                groups,
                new TypeReference<HashMap<String, JsonNode>>(){}
        );
    }

    public void add(FeatureStats featureStats) {
        // Merges recursively. For example, triggered 2 here plus 3 from the other gives 5, and
        // group "x" is summed the same way, created here if absent.
        this.triggeredCount += featureStats.getTriggeredCount();
        this.sentCount += featureStats.getSentCount();
        this.failedCount += featureStats.getFailedCount();

        featureStats.getGroups().forEach((groupId, group) -> {
            FeatureStats myGroup = createGroupIfNotExists(groupId);
            myGroup.add(group);
        });
    }

    @JsonAnySetter
    public void add(String key, FeatureStats group) {
        // Replaces any group already under this key instead of merging into it.
        groups.put(key, group);
    }
}
