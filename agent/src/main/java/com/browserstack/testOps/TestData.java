/*
 * A test event that sets its event type to test and its key to test_run. It adds its hook list to
 * the finished-event map inherited from EventData.
 */
package com.browserstack.testOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestData extends EventData {
    /**
     * Defaults to an empty list, so finished events report hooks as an empty array when setHooks
     * is never called. setHooks keeps the caller's list itself.
     */
    private List<String> hooks = new ArrayList<String>();

    public TestData() {
        setEventType("test");
    }
    
    public void setHooks(List<String> hooks) {
        this.hooks = hooks;
    }

    @Override
    public Map<String, Object> finishedEventData() {
        Map<String, Object> eventData = super.finishedEventData();
        eventData.putAll(hooksDetails());
        return eventData;
    }

    @Override
    public String eventKey() {
        return "test_run";
    }

    public Map<String, Object> hooksDetails() {
        Map<String, Object> hooksDetails = new HashMap<String, Object>();
        hooksDetails.put("hooks", this.hooks);
        return hooksDetails;
    }
}
