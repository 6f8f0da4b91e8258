/*
 * EventData for hooks. It sets the event type "hook" at construction, adds test_run_id and
 * hook_type to both the start and finish payloads, and reports under the key "hook_run".
 */
package com.browserstack.testOps;

import java.util.Map;

public class HookData extends EventData {

    private String testRunId;
    private String hookType;

    public HookData() {
        setEventType("hook");
    }

    public HookData setHookType(String hookType) {
        this.hookType = hookType;
        return this;
    }

    public String getHookType() {
        return hookType;
    }

    public HookData setTestRunId(String testRunId) {
        this.testRunId = testRunId;
        return this;
    }

    @Override
    public Map<String, Object> startedEventData() {
        Map<String, Object> eventData = super.startedEventData();

        // Added after the parent map is built, so these keys override any same-named keys from it,
        // and a null value is still put.
        eventData.put("test_run_id", testRunId);
        eventData.put("hook_type", hookType);

        return  eventData;
    }

    @Override
    public Map<String, Object> finishedEventData() {
        Map<String, Object> eventData = super.finishedEventData();

        eventData.put("test_run_id", testRunId);
        eventData.put("hook_type", hookType);

        return  eventData;
    }

    @Override
    public String eventKey() {
        return "hook_run";
    }
}
