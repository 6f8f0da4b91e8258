/*
 * Counts test observability events for one process and turns them into the usage report for a
 * build. A shared instance counts test, hook, session and log events, plus build launch and stop
 * usage. cumulateStats parses a JSON array of worker reports and merges each worker's counters
 * into this instance. getEventStats calls it before grouping everything into started and finished
 * sections, and getFormattedData wraps those events with the build id and flags. Since merging
 * adds into this instance, passing the same worker data twice counts it twice.
 */
package com.browserstack.testOps;

import browserstack.shaded.jackson.annotation.JsonIgnore;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.UtilityMethods;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class UsageStats {
    private static final Config config = Config.getInstance(); 
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(UsageStats.class);
    public static UsageStats instance;
    

    public final FeatureStats testStartedStats;
    public final FeatureStats testFinishedStats;
    public final FeatureStats hookStartedStats;
    public final FeatureStats hookFinishedStats;
    public final FeatureStats cbtSessionStats;
    public final FeatureStats logStats;
    public final FeatureUsage launchBuildUsage;
    public final FeatureUsage stopBuildUsage;
    /**
     * Reported as manuallySet in the formatted data. Only manuallySet() changes it, and nothing
     * resets it.
     */
    private boolean manuallySet = false;

    public UsageStats() {
        this.testStartedStats = new FeatureStats();
        this.testFinishedStats = new FeatureStats();
        this.hookFinishedStats = new FeatureStats();
        this.hookStartedStats = new FeatureStats();
        this.cbtSessionStats = new FeatureStats();
        this.logStats = new FeatureStats();
        this.launchBuildUsage = new FeatureUsage();
        this.stopBuildUsage = new FeatureUsage();
    }


    /**
     * Synchronized so that concurrent first callers share one instance.
     */
    public static synchronized UsageStats getInstance() {
        if(instance == null)
            instance = new UsageStats();
        return instance;
    }

    /**
     * Merges only the six FeatureStats counters. The other object's launchBuildUsage and
     * stopBuildUsage are not added, so build usage reflects this instance alone.
     */
    public void add(UsageStats usageStats) {
        this.testStartedStats.add(usageStats.testStartedStats);
        this.testFinishedStats.add(usageStats.testFinishedStats);
        this.hookStartedStats.add(usageStats.hookStartedStats);
        this.hookFinishedStats.add(usageStats.hookFinishedStats);
        this.cbtSessionStats.add(usageStats.cbtSessionStats);
        this.logStats.add(usageStats.logStats);
    }

    @JsonIgnore
    public JSONObject getFormattedData(String dataFromWorkers) {
        LOGGER.trace("getFormattedData: Collecting data for TestObservability");
        JSONObject usage = new JSONObject();
        try {
            Boolean enabled = BrowserStackConfig.getInstance().isTestOpsSession();
            usage.put("buildHashedId", config.getBuildHashedId());
            usage.put("enabled", enabled);
            usage.put("manuallySet", manuallySet);
            // Events are gathered only for active sessions. An exception, including one from
            // merging worker data, leaves usage holding just the fields already put.
            if (enabled) {
                usage.put("events", getEventStats(dataFromWorkers)); 
            }
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("Exception in getting funnel data for Test Observability: "
                    + UtilityMethods.getStackTraceAsString(e), false, true);
        }
        return usage;
    }

    public void cumulateStats(String dataFromProcesses) throws Exception {
        LOGGER.trace("cumulateStats: Adding up data from workers");
        ObjectMapper mapper = new ObjectMapper();
        // Malformed text makes readTree throw, and the exception propagates to the caller.
        // Well-formed JSON that is not an array is only logged and skipped.
        JsonNode arrayNode = mapper.readTree(dataFromProcesses);
        if (!arrayNode.isArray()){
            LOGGER.debug("[OBSERVABILITY] Failed to parse data from workers");
            return;
        }
        for (JsonNode jsonNode: arrayNode) {
            try {
                // An entry without productUsage.testObservability makes get return null, so this
                // line throws. That entry is logged and skipped while later entries still merge.
                JsonNode node = jsonNode.get("productUsage").get("testObservability");
                UsageStats usage = mapper.readValue(node.toString(), UsageStats.class);
                add(usage);
            } catch (Exception e) {
                LogReportingAPI.observabilityDebug("Exception in adding data from worker: " + UtilityMethods.getStackTraceAsString(e) ,false, true);
            }
        }
    }

    @JsonIgnore
    public JSONObject getEventStats(String dataFromProcesses) throws Exception {
        LOGGER.trace("getEventStats: Getting event data for TestObservability");
        JSONObject events = new JSONObject();
        ObjectMapper mapper = new ObjectMapper();
        // Worker data is merged first, so every counter below covers all processes.
        cumulateStats(dataFromProcesses);
        JSONObject buildEvents = new JSONObject();
        buildEvents.put("started", mapper.valueToTree(this.launchBuildUsage));
        buildEvents.put("finished", mapper.valueToTree(this.stopBuildUsage));
        JSONObject testEvents = new JSONObject();
        testEvents.put("started", mapper.valueToTree(this.testStartedStats));
        // Finished tests report an overview under finished. Each group's JSON is added as extra
        // keys beside started and finished, so a group named started or finished would overwrite
        // them.
        testEvents.put("finished", mapper.valueToTree(this.testFinishedStats.getOverview()));
        testEvents.putAll(this.testFinishedStats.getJSONofGroups());
        JSONObject hookEvents = new JSONObject();
        hookEvents.put("started", mapper.valueToTree(this.hookStartedStats));
        // Hook events follow the same layout as test events.
        hookEvents.put("finished", mapper.valueToTree(this.hookFinishedStats.getOverview()));
        hookEvents.putAll(this.hookFinishedStats.getJSONofGroups());
        events.put("buildEvents", buildEvents);
        events.put("testEvents", testEvents);
        events.put("hookEvents", hookEvents);
        events.put("logEvents", mapper.valueToTree(this.logStats));
        events.put("cbtSessionEvents", mapper.valueToTree(this.cbtSessionStats));
        return events;
    }

    @JsonIgnore
    public JSONObject getDataToSave() {
        LOGGER.trace("getDataToSave: Collecting events data to save");
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The @JsonIgnore annotations matter here. Without them, writing this object would
            // call getDataToSave again as a property getter and recurse.
            String dataFromClass = mapper.writeValueAsString(this);
            JSONParser parser = new JSONParser();
            return (JSONObject) parser.parse(dataFromClass);
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("Exception in collecting data for saving: " + UtilityMethods.getStackTraceAsString(e), false, true);
            // Callers get null rather than an exception when serialization or parsing fails.
            return null;
        }
    }

    public void manuallySet() {this.manuallySet = true;}
}
