/*
 * Holds the test-orchestration settings (retry on failure, abort on failure, smart selection and a
 * single test-ordering choice), with setters that clamp or replace bad input with defaults and log
 * a warning instead of throwing. Jackson binds the three annotated nested objects. The plain
 * boolean flags and the smart-selection setter each call setTestOrdering, which keeps at most one
 * ordering strategy active and records its name in the shared TestOrdering object. Smart
 * selection's source list is resolved in a second step that merges a YAML list or JSON file with
 * feature-branch mappings from environment and CLI strings, so those mappings must be set first.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.jackson.annotation.JsonProperty;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestOrchestrationOptions {
    /**
     * Static so the nested static classes can log through it too.
     */
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrchestrationOptions.class);

    @JsonProperty("retryTestsOnFailure")
    private RetryTestsOnFailure retryTestsOnFailure = new RetryTestsOnFailure();
    
    @JsonProperty("abortBuildOnFailure")
    private AbortBuildOnFailure abortBuildOnFailure = new AbortBuildOnFailure();
    
    @JsonProperty("runSmartSelection")
    private RunSmartSelection runSmartSelection = new RunSmartSelection();
    
    /**
     * These three flags and smart selection are mutually exclusive; setTestOrdering clears all but
     * the highest-priority one after any of them changes.
     */
    private boolean runPreviouslyFailedFirst = false;
    private boolean rerunPreviouslyFailed = false;
    private boolean skipFlakyAndFailed = false;

    /**
     * Not bound from JSON; it is derived state, rewritten by setTestOrdering each time an ordering
     * flag or smart selection is set.
     */
    private TestOrdering testOrdering = new TestOrdering();

    /**
     * setUserConfig stores whatever reference it is given, including null, with no copy.
     */
    private Map<String, Object> userConfig = new HashMap<>();

    // RetryTestsOnFailure
    // ----------------------------------------------------------------

    public RetryTestsOnFailure getRetryTestsOnFailure() {
        return retryTestsOnFailure;
    }

    public void setRetryTestsOnFailure(RetryTestsOnFailure retryTestsOnFailure) {
        if (retryTestsOnFailure != null)
            this.retryTestsOnFailure = retryTestsOnFailure;
    }

    public Boolean isEnabled() {
        // Abort-on-failure counts as on only when its limit is also positive. Test ordering counts
        // only once setTestOrdering has run, because TestOrdering starts disabled.
        if (retryTestsOnFailure.getEnabled() || abortBuildOnFailure.getEnabled() || testOrdering.getEnabled() || runSmartSelection.getEnabled() )
            return true;
        return false;
    }

    public Boolean retryTestsOnFailureEnabled() {
        return retryTestsOnFailure.getEnabled();
    }

    public Integer getMaxRetries() {
        return retryTestsOnFailure.getMaxRetries();
    }

    // AbortBuildOnFailure
    // ----------------------------------------------------------------

    public AbortBuildOnFailure getAbortBuildOnFailure() {
        return abortBuildOnFailure;
    }

    public void setAbortBuildOnFailure(AbortBuildOnFailure abortBuildOnFailure) {
        if (abortBuildOnFailure != null)
            this.abortBuildOnFailure = abortBuildOnFailure;
    }

    public Boolean abortBuildOnFailureEnabled() {
        return abortBuildOnFailure.getEnabled();
    }

    public Double getMaxFailures() {
        // The number's meaning depends on isMaxFailuresPercentageMode: 10.0 with percentage mode
        // true means 10 percent of tests, and 5.0 with it false means five failures.
        return abortBuildOnFailure.getMaxFailures();
    }

    public boolean isMaxFailuresPercentageMode() {
        return abortBuildOnFailure.isPercentageMode();
    }

    public boolean getRunPreviouslyFailedFirst()
    {
        return runPreviouslyFailedFirst;
    }

    public void setRunPreviouslyFailedFirst(boolean enabled)
    {
        runPreviouslyFailedFirst = enabled;
        // Setting the flag does not guarantee it stays set. With smart selection enabled,
        // setRunPreviouslyFailedFirst(true) is immediately reset to false by setTestOrdering.
        setTestOrdering();
    }

    public boolean getRerunPreviouslyFailed()
    {
        return rerunPreviouslyFailed;
    }

    public void setRerunPreviouslyFailed(boolean enabled)
    {
        rerunPreviouslyFailed = enabled;
        // Priority matters: if runPreviouslyFailedFirst is already true, setting this to true is
        // undone, because the earlier flag wins in setTestOrdering.
        setTestOrdering();
    }

    public boolean getSkipFlakyandFailed()
    {
        return skipFlakyAndFailed;
    }

    public void setSkipFlakyandFailed(boolean enabled)
    {
        skipFlakyAndFailed = enabled;
        setTestOrdering();
    }

    public void setRunSmartSelection(RunSmartSelection runSmartSelection){
        // A null argument keeps the current object, but ordering is still recomputed from its
        // enabled state.
        if(runSmartSelection != null)
            this.runSmartSelection = runSmartSelection;
        setTestOrdering();
    }
    public RunSmartSelection getRunSmartSelection(){
        return this.runSmartSelection;
    }
    public Boolean getRunSmartSelectionEnabled(){
        return runSmartSelection.getEnabled();
    }
    public String getRunSmartSelectionMode(){
        return runSmartSelection.getMode();
    }

    // Test Ordering name and enabled
    public void setTestOrdering() {
        // Priority is smart selection, then runPreviouslyFailedFirst, then rerunPreviouslyFailed,
        // then skipFlakyAndFailed. The first one true wins and the rest are cleared. Example: with
        // rerun and skip both true and the others false, rerun is kept, skip is set false, and the
        // ordering name becomes "rerunPreviouslyFailed".
        if(runSmartSelection.getEnabled()) {
            this.runPreviouslyFailedFirst = false;
            this.rerunPreviouslyFailed = false;
            this.skipFlakyAndFailed = false;
            // These literal strings are what getTestOrderingName reports; note the last one is
            // spelled "skipFlakyandFailed".
            testOrdering.enable("runSmartSelection");
        }
        else if(runPreviouslyFailedFirst) {
            this.rerunPreviouslyFailed = false;
            this.skipFlakyAndFailed = false;
            this.runSmartSelection.setEnabled(false);
            testOrdering.enable("runPreviouslyFailedFirst");
        }
        else if(rerunPreviouslyFailed) {
            this.runPreviouslyFailedFirst = false;
            this.skipFlakyAndFailed =false;
            this.runSmartSelection.setEnabled(false);
            testOrdering.enable("rerunPreviouslyFailed");
        }
        else if(skipFlakyAndFailed) {
            this.runPreviouslyFailedFirst = false;
            this.rerunPreviouslyFailed = false;
            this.runSmartSelection.setEnabled(false);
            testOrdering.enable("skipFlakyandFailed");
        }
        else {
            // Disabling also clears the name, so no stale strategy name survives.
            testOrdering.disable();
        }
    }

    public boolean testOrderingEnabled() {
        return testOrdering.getEnabled();
    }
    
    public TestOrdering getTestOrdering() {
        return testOrdering;
    }
    
    public String getTestOrderingName() {
        // Returns null rather than a leftover name whenever ordering is off.
        return testOrdering.getEnabled() ? testOrdering.getName() : null;
    }

    public void setUserConfig(Map<String, Object> mapConfig){
        userConfig = mapConfig;
    }
    
    public Map<String, Object> getUserConfig() {
        return userConfig;
    }
    
    // ----------------------------------------------------------------------------------------------------------------------------------------

    public static class RetryTestsOnFailure {
        @JsonProperty("enabled")
        private Boolean enabled = Boolean.FALSE;
        
        @JsonProperty("maxRetries")
        private Integer maxRetries = 1;

        // Enabled
        // ---------------------------------------------------------

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = UtilityMethods.castNullToBoolean(enabled);
        }

        // MaxRetries
        // ---------------------------------------------------------

        public Integer getMaxRetries() {
            return maxRetries;
        }

        public void setMaxRetries(Integer maxRetries) {
            // Clamps into the range 1 to 5 and logs one warning for any adjusted input. For
            // example, null gives 1, 0 or -3 give 1, 9 gives 5, and 3 is kept.
            Boolean error = Boolean.FALSE;
            final Integer minRetries = 1, maxRetryLimit = 5;

            if(maxRetries == null) {
                error = Boolean.TRUE;
                this.maxRetries = minRetries;
            }
            else if(maxRetries <= 0) {
                error = Boolean.TRUE;
                this.maxRetries = minRetries;
            }
            else if(maxRetries > maxRetryLimit) {
                error = Boolean.TRUE;
                this.maxRetries = maxRetryLimit;
            }
            else
                this.maxRetries = maxRetries;

            if(error)
                logger.warn("Invalid value entered for maxRetries. Please enter a number between 1 to 5.");
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public static class AbortBuildOnFailure {
        @JsonProperty("enabled")
        private Boolean enabled = Boolean.FALSE;
        
        @JsonProperty("maxFailures")
        private Double maxFailures = 10.0;  // Can be percentage (e.g., "10%") or absolute (e.g., 5, "5")
        
        /**
         * The default true pairs with the default 10.0, so an untouched object means a 10 percent
         * limit.
         */
        private boolean percentageMode = true;  // true = percentage, false = absolute

        // Enabled
        // ---------------------------------------------------------

        public Boolean getEnabled() {
            // Both conditions are required: a true flag with a limit of zero or less still reports
            // disabled.
            if (enabled && maxFailures > 0)
                return true;
            return false;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = UtilityMethods.castNullToBoolean(enabled);
        }

        // MaxFailures
        // ---------------------------------------------------------

        public Double getMaxFailures() {
            return maxFailures;
        }

        public void setMaxFailures(Object maxFailures) {
            // The argument is an Object because parsed config can yield an Integer, Double, other
            // Number or String. Fallbacks differ by mode: a bad percentage resets to 10 percent,
            // while a bad absolute value resets to 5.
            if (maxFailures == null) {
                logger.warn("Invalid value entered for maxFailures. Using default 10.0%.");
                this.maxFailures = 10.0;
                this.percentageMode = true;
                return;
            }

            // Only the trimmed text decides the mode. The absolute branch below still inspects the
            // original object's runtime type.
            String strValue = maxFailures.toString().trim();

            // Check if it ends with "%" -> Percentage mode
            if (strValue.endsWith("%")) {
                try {
                    // Only one trailing percent sign is removed, so "10%%" leaves "10%", which
                    // fails to parse and falls back to 10 percent.
                    String numberPart = strValue.substring(0, strValue.length() - 1);
                    Double percentValue = Double.parseDouble(numberPart);

                    // Validate percentage range (0.1% to 100%)
                    if (percentValue >= 0.1 && percentValue <= 100) {
                        this.maxFailures = percentValue;
                        this.percentageMode = true;
                        logger.debug("Setting maxFailures to {}% (percentage mode)", percentValue);
                    } else {
                        logger.warn("Invalid percentage value: {}. Must be between 0.1% and 100%. Using default 10.0%.", strValue);
                        this.maxFailures = 10.0;
                        this.percentageMode = true;
                    }
                } catch (NumberFormatException e) {
                    logger.warn("Invalid percentage format: {}. Using default 10.0%.", strValue);
                    this.maxFailures = 10.0;
                    this.percentageMode = true;
                }
            }
            // Absolute mode (no "%" suffix)
            else {
                try {
                    Double absoluteValue;

                    // Handle different input types
                    if (maxFailures instanceof Integer) {
                        absoluteValue = ((Integer) maxFailures).doubleValue();
                    } else if (maxFailures instanceof Double) {
                        // If it's a double in YAML, round it down to integer
                        absoluteValue = (Double) maxFailures;
                        if (absoluteValue != Math.floor(absoluteValue)) {
                            logger.warn("Absolute mode requires whole numbers. Rounding {} to {}", 
                                absoluteValue, Math.floor(absoluteValue));
                        }
                        // Math.floor rounds down, so 3.7 becomes 3.0 and 0.9 becomes 0.0; the
                        // latter is then rejected by the positive check below.
                        absoluteValue = Math.floor(absoluteValue);
                    } else if (maxFailures instanceof Number) {
                        absoluteValue = ((Number) maxFailures).doubleValue();
                        absoluteValue = Math.floor(absoluteValue);
                    } else {
                        // String parsing
                        absoluteValue = Double.parseDouble(maxFailures.toString());
                        if (absoluteValue != Math.floor(absoluteValue)) {
                            logger.warn("Absolute mode requires whole numbers. Rounding {} to {}", 
                                absoluteValue, Math.floor(absoluteValue));
                        }
                        absoluteValue = Math.floor(absoluteValue);
                    }

                    // Validate absolute value (must be > 0)
                    if (absoluteValue > 0) {
                        this.maxFailures = absoluteValue;
                        this.percentageMode = false;
                        logger.debug("Setting maxFailures to {} (absolute mode)", absoluteValue.intValue());
                    } else {
                        logger.warn("Invalid absolute value: {}. Must be greater than 0. Using default 5.", absoluteValue);
                        this.maxFailures = 5.0;
                        this.percentageMode = false;
                    }
                } catch (NumberFormatException e) {
                    logger.warn("Invalid number format: {}. Using default 5.", maxFailures);
                    this.maxFailures = 5.0;
                    this.percentageMode = false;
                }
            }
        }

        public boolean isPercentageMode() {
            return percentageMode;
        }
    }

    /**
     * Smart-selection settings: the enabled flag, a mode of relevantFirst or relevantOnly, and a
     * source list built from a YAML list, a JSON file path, or environment and CLI feature-branch
     * mappings.
     */
    public static class RunSmartSelection {
        @JsonProperty("enabled")
        private Boolean enabled = Boolean.FALSE;

        @JsonProperty("mode")
        private String mode = "relevantFirst";

        @JsonProperty("source")
        private Object source;       // Can be null, String (file path), or ArrayList

        /**
         * Stays null until processSourceAfterEnvCli runs, and is reset to null by every setSource
         * call.
         */
        private Object resolvedSource;

        @JsonProperty("featureBranchesFromEnv")
        private Map<String, String> featureBranchesFromEnv = new HashMap<>();

        @JsonProperty("featureBranchesFromCLI")
        private Map<String, String> featureBranchesFromCLI = new HashMap<>();

        // Enabled
        // ---------------------------------------------------------

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = UtilityMethods.castNullToBoolean(enabled);
        }

        // Mode
        // ---------------------------------------------------------

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            // Null, empty or whitespace-only input falls back to the default instead of being
            // rejected.
            if (mode == null || mode.trim().isEmpty()) {
                this.mode = "relevantFirst";  // default
                logger.debug("Mode not provided or empty, using default: relevantFirst");
                return;
            }

            String trimmedMode = mode.trim();
            // Matching is case-sensitive after trimming, so "RelevantOnly" is treated as invalid
            // and becomes relevantFirst.
            if (trimmedMode.equals("relevantFirst") || trimmedMode.equals("relevantOnly")) {
                this.mode = trimmedMode;
                logger.debug("Setting RunSmartSelection mode to: {}", this.mode);
            } else {
                this.mode = "relevantFirst";
                logger.warn("Invalid RunSmartSelection mode '{}'. Defaulting to 'relevantFirst'", trimmedMode);
            }
        }

        // Source
        // --------------------------------------------------------

        public Object getSource() {
            // Returns the resolved list, so this is null before processSourceAfterEnvCli has run.
            return resolvedSource;
        }

        public void setSource(Object source) {
            // If no source provided (null), set to empty ArrayList
            if (source == null) {
                // Because null becomes an empty list, after any setSource call
                // processSourceAfterEnvCli takes the list branch. An empty list then stays empty
                // rather than being filled from environment or CLI mappings.
                this.source = new ArrayList<Map<String, String>>();
            } else {
                this.source = source;
            }
            // Clears any earlier result so it must be recomputed for the new source.
            this.resolvedSource = null;
        }

        public void processSourceAfterEnvCli()
        {
            // Needs the feature-branch maps set first, since three of the paths read them. There
            // are four cases: an unset source is built only from environment and CLI mappings, an
            // ArrayList is used as is, a String is loaded as a JSON file path, and any other type
            // becomes an empty list.
            if (source == null) {
                java.util.ArrayList<Map<String, String>> sources = new java.util.ArrayList<>();
                addEnvAndCliSources(sources);
                // An empty merge result is stored as null, not as an empty list.
                this.resolvedSource = sources.isEmpty() ? null : sources;
                logger.debug("RunSmartSelection source not present in YAML, setting from ENV/CLI to: {}", redactUrls(this.resolvedSource));
            } else if (source instanceof java.util.ArrayList) {
                // A list source is taken unchanged: it is neither validated nor merged with
                // environment or CLI mappings.
                this.resolvedSource = source;
                logger.debug("Setting RunSmartSelection source to: {}", redactUrls(this.resolvedSource));
            } else if (source instanceof String) {
                this.resolvedSource = loadSmartSelectionConfig((String) source);
                logger.debug("Setting RunSmartSelection source to: {}", redactUrls(this.resolvedSource));
            } else {
                logger.error("Invalid type for RunSmartSelection source: {}", source.getClass().getName());
                // Unsupported types yield an empty list rather than null.
                this.resolvedSource = new java.util.ArrayList<Map<String, String>>();
            }
        }

        public void inheritFeatureBranches(RunSmartSelection existing)
        {
            // Copies the other object's map references only where this object has none of its own,
            // so mappings parsed earlier survive when this object replaces the existing one.
            if (existing == null) {
                return;
            }
            if (this.featureBranchesFromEnv == null || this.featureBranchesFromEnv.isEmpty()) {
                this.featureBranchesFromEnv = existing.featureBranchesFromEnv;
            }
            if (this.featureBranchesFromCLI == null || this.featureBranchesFromCLI.isEmpty()) {
                this.featureBranchesFromCLI = existing.featureBranchesFromCLI;
            }
        }

        // FeatureBranchesFromENV
        // ---------------------------------------------------------

        public void setFeatureBranchesFromENV(String envString) {
            // Replaces the whole map; blank input yields an empty map, which
            // inheritFeatureBranches treats as absent.
            this.featureBranchesFromEnv = parseFeatureBranches(envString);
            logger.debug("Setting featureBranchesFromENV to: {}", this.featureBranchesFromEnv);
        }

        // FeatureBranchesFromCLI
        // ---------------------------------------------------------

        public void setFeatureBranchesFromCLI(String cliString) {
            this.featureBranchesFromCLI = parseFeatureBranches(cliString);
            logger.debug("Setting featureBranchesFromCLI to: {}", this.featureBranchesFromCLI);
        }

        // ---------------------------------------------------------
        // Smart Selection Source Loading (from JSON config file)
        // ---------------------------------------------------------

        private java.util.ArrayList<Map<String, String>> loadSmartSelectionConfig(String filePath) {
            // Reads a JSON object whose keys are source names and whose values hold url,
            // baseBranch, featureBranch and type. It builds one map per valid entry, then appends
            // environment and CLI sources for names the file does not contain.
            java.util.ArrayList<Map<String, String>> sources = new java.util.ArrayList<>();
            // Collects the trimmed name of every key, including ones skipped below, so a skipped
            // file entry is not re-added later from environment or CLI mappings.
            java.util.Set<String> originalRepoNames = new java.util.HashSet<>();

            try {
                // The extension check ignores case. A non-JSON or missing file returns only
                // environment and CLI sources.
                if (!filePath.toLowerCase().endsWith(".json")) {
                    logger.warn("Smart Selection config file '{}' is not a .json file. Skipping.", filePath);
                    addEnvAndCliSources(sources);
                    return sources;
                }

                Path p = Paths.get(filePath);
                if (!Files.exists(p)) {
                    logger.warn("Smart Selection config file '{}' does not exist. Skipping.", filePath);
                    addEnvAndCliSources(sources);
                    return sources;
                }

                // Jackson parses the file and the tree is re-serialized into an org.json object
                // for its keySet and optString access. A root that is not an object makes
                // JSONObject throw, which the catch below handles.
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(p.toFile());
                JSONObject jsonObject = new JSONObject(root.toString());
                for (String key : jsonObject.keySet()) {
                    originalRepoNames.add(key == null ? "" : key.trim());
                }
                // Maps each trimmed name to the single raw key chosen to represent it.
                Map<String, String> sourceKeys = normalizeSourceKeys(jsonObject.keySet());

                // Iterating a sorted copy makes the output order follow raw key order, independent
                // of the file's key order.
                for (String originalRepoName : new java.util.TreeSet<>(jsonObject.keySet())) {
                    String repoName = originalRepoName == null ? "" : originalRepoName.trim();

                    // Names must be 1 to 30 characters of uppercase ASCII letters, digits or
                    // underscore, so "my-repo" is skipped.
                    if (!isValidSourceIdentifier(repoName)) {
                        logger.warn("Invalid source identifier '{}'. Skipping", repoName);
                        continue;
                    }

                    // When raw keys differ only in surrounding spaces, only the representative
                    // picked by normalizeSourceKeys is processed. With "APP" and " APP" present,
                    // only "APP" is used.
                    if (!originalRepoName.equals(sourceKeys.get(repoName))) {
                        continue;
                    }

                    // A value that is not a JSON object throws here. The outer catch then ends the
                    // loop, keeping the entries already built, and the environment and CLI merge
                    // still runs.
                    JSONObject repoConfig = jsonObject.getJSONObject(originalRepoName);

                    String baseBranch = repoConfig.optString("baseBranch", "").trim();
                    // The feature branch comes from the CLI first, then the environment, then the
                    // file. A CLI mapping to a blank or null value yields an empty branch, which
                    // skips the source below even if the file names a branch.
                    String featureBranch = featureBranchesFromCLI != null && featureBranchesFromCLI.containsKey(repoName)
                            ? getTrimmedBranch(featureBranchesFromCLI, repoName) :
                            featureBranchesFromEnv != null && featureBranchesFromEnv.containsKey(repoName)
                                    ? getTrimmedBranch(featureBranchesFromEnv, repoName)
                                    : repoConfig.optString("featureBranch", "").trim();

                    // baseBranch cannot be null after optString and trim. An empty base branch
                    // never matches here, so that case is handled by the empty feature-branch
                    // check.
                    if (baseBranch != null && !baseBranch.isEmpty() && baseBranch.equals(featureBranch)) {
                        logger.warn("For '{}', baseBranch and featureBranch are the same ({}). Skipping.", repoName, baseBranch);
                        continue;
                    }

                    String url = repoConfig.optString("url", "").trim();

                    // Only featureBranch is required
                    if (featureBranch.isEmpty()) {
                        logger.warn("Feature branch not specified for source '{}'. Skipping.", repoName);
                        continue;
                    }

                    // Credentials embedded in the URL are masked before logging.
                    logger.debug("Valid repo config for '{}': url={}, baseBranch={}, featureBranch={}",
                        repoName, redactUrlCredentials(url), baseBranch, featureBranch);

                    // Create the source entry
                    Map<String, String> sourceEntry = new HashMap<>();

                    // url and baseBranch are added only when non-empty, so consumers must allow
                    // them to be missing.
                    if (!url.isEmpty()) {
                        sourceEntry.put("url", url);
                    }
                    if (!baseBranch.isEmpty()) {
                        sourceEntry.put("baseBranch", baseBranch);
                    }
                    sourceEntry.put("featureBranch", featureBranch);

                    sourceEntry.put("name", repoName);

                    // The type defaults to "app"; only "app" and "test" are kept, after trimming.
                    String rawType = repoConfig.optString("type", "app");
                    String type = rawType == null ? "app" : rawType.trim();
                    if (!type.equals("app") && !type.equals("test")) {
                        logger.warn("Invalid type '{}' for source '{}', defaulting to 'app'", type, repoName);
                        type = "app";
                    }
                    sourceEntry.put("type", type);

                    sources.add(sourceEntry);
                }

            } catch (Exception e) {
                // Only the message is logged. Entries already added stay in the result.
                logger.error("Failed to process runSmartSelection config '{}': {}", filePath, e.getMessage());
            }

            // Runs even after a failure, appending environment and CLI sources whose names are not
            // file keys.
            addEnvAndCliSourcesExcluding(sources, originalRepoNames);
            return sources;
        }

        private static void copyBranchMappings(Map<String, String> target, Map<String, String> source)
        {
            // Keys are trimmed on copy, so a later map, or a later key trimming to the same name,
            // overwrites an earlier value.
            if (source == null) {
                return;
            }
            for (Map.Entry<String, String> entry : source.entrySet()) {
                target.put(entry.getKey() == null ? "" : entry.getKey().trim(), entry.getValue());
            }
        }

        private static String redactUrlCredentials(String value)
        {
            if (value == null || value.isEmpty()) {
                return value;
            }
            return value.replaceAll("(?i)^([a-z][a-z0-9+.-]*://)[^/@\\s]+@", "$1***@");
        }

        @SuppressWarnings("unchecked")
        private static Object redactUrls(Object value)
        {
            // Non-list values pass through. Each map is copied before its url is masked, so the
            // stored source entries are never altered by logging.
            if (!(value instanceof List)) {
                return value;
            }
            List<Object> redacted = new ArrayList<>();
            for (Object item : (List<?>) value) {
                if (item instanceof Map) {
                    Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) item);
                    Object url = copy.get("url");
                    if (url instanceof String) {
                        copy.put("url", redactUrlCredentials((String) url));
                    }
                    redacted.add(copy);
                } else {
                    redacted.add(item);
                }
            }
            return redacted;
        }

        private void addEnvAndCliSources(java.util.ArrayList<Map<String, String>> sources) {
            addEnvAndCliSourcesExcluding(sources, java.util.Collections.<String>emptySet());
        }

        private void addEnvAndCliSourcesExcluding(java.util.ArrayList<Map<String, String>> sources,
                java.util.Set<String> excludedNames) {
            // Names already present or excluded are never added again.
            java.util.Set<String> existingNames = new java.util.HashSet<>(excludedNames);
            for (Map<String, String> source : sources) {
                existingNames.add(source.get("name"));
            }
            Map<String, String> envAndCliMappings = new java.util.LinkedHashMap<>();
            // The environment mappings are copied before the CLI ones, so the CLI wins on a shared
            // name but keeps the environment entry's position. For example, env {A:x, B:y} with
            // CLI {B:z} yields A:x, B:z in that order.
            copyBranchMappings(envAndCliMappings, featureBranchesFromEnv);
            copyBranchMappings(envAndCliMappings, featureBranchesFromCLI);
            for (Map.Entry<String, String> entry : envAndCliMappings.entrySet()) {
                String name = (entry.getKey() == null ? "" : entry.getKey().trim());
                String featureBranch = (entry.getValue() == null ? "" : entry.getValue().trim());
                // Blank branches are dropped silently, before the identifier check that logs a
                // warning.
                if (!existingNames.contains(name) && !featureBranch.isEmpty()) {
                    if (!isValidSourceIdentifier(name)) {
                        logger.warn("Invalid source identifier '{}' from CLI/env. Skipping", name);
                        continue;
                    }
                    Map<String, String> entryMap = new HashMap<>();
                    entryMap.put("name", name);
                    entryMap.put("featureBranch", featureBranch);
                    // Environment and CLI entries always have type "app" and carry no url or
                    // baseBranch.
                    entryMap.put("type", "app");
                    sources.add(entryMap);
                    existingNames.add(name);
                }
            }
        }

        /**
         * Safely gets and trims a branch value from a map, handling null values.
         */
        private static String getTrimmedBranch(java.util.Map<String, String> map, String key) {
            if (map == null || !map.containsKey(key)) {
                return "";
            }
            String value = map.get(key);
            return value == null ? "" : value.trim();
        }

        private static Map<String, String> normalizeSourceKeys(java.util.Collection<String> rawKeys)
        {
            // Among raw keys that trim to the same name, an already-trimmed key is preferred;
            // otherwise the first in sorted order wins. For example, with " A" and "A", " A" sorts
            // first, but "A" replaces it because it equals its trimmed form.
            Map<String, String> sourceKeys = new java.util.LinkedHashMap<>();
            for (String rawKey : new java.util.TreeSet<>(rawKeys)) {
                String trimmed = rawKey.trim();
                String selected = sourceKeys.get(trimmed);
                if (selected == null) {
                    sourceKeys.put(trimmed, rawKey);
                    continue;
                }
                String chosen = rawKey.equals(trimmed) ? rawKey : selected;
                sourceKeys.put(trimmed, chosen);
                logger.warn("Source keys '{}' and '{}' both name '{}'. Using '{}'", selected, rawKey, trimmed, chosen);
            }
            return sourceKeys;
        }

        private static Map<String, String> parseFeatureBranches(String input)
        {
            Map<String, String> result = new HashMap<>();
            if (input == null || input.trim().isEmpty()) {
                return result;
            }

            String value = input.trim();
            String repoPart = value.replace("\\:", ":");

            try {
                if (repoPart.startsWith("{") && repoPart.endsWith("}")) {
                    JSONObject mapObj = new JSONObject(repoPart);
                    for (Map.Entry<String, String> sourceKey : normalizeSourceKeys(mapObj.keySet()).entrySet()) {
                        // optString turns non-string JSON values into text, and keys are stored in
                        // trimmed form.
                        result.put(sourceKey.getKey(), mapObj.optString(sourceKey.getValue(), null));
                    }
                } else {
                    // repo1:branch1,repo2:branch2
                    String[] pairs = repoPart.split(",");
                    for (String pair : pairs) {
                        // Splitting with a limit of 2 keeps later colons in the branch, so
                        // "A:rel:1" maps A to "rel:1". A pair without a colon is ignored.
                        String[] kv = pair.trim().split(":", 2);
                        if (kv.length == 2) {
                            String sourceName = kv[0].trim();
                            result.put(sourceName, kv[1].trim());
                        }
                    }
                }
            } catch (Exception e) {
                // A JSON parse failure throws before anything is stored, so that case returns an
                // empty map.
                logger.debug("Failed to parse smart selection feature branches mapping: {}", e.getMessage());
            }
            return result;
        }

        private static boolean isValidSourceIdentifier(String repoName) {
            // Lowercase letters, hyphens and dots are rejected, so "REPO_1" passes but "repo1"
            // does not.
            if (repoName == null || repoName.isEmpty() || repoName.length() > 30) {
                return false;
            }
            for (int i = 0; i < repoName.length(); i++) {
                char ch = repoName.charAt(i);
                if (!((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_')) {
                    return false;
                }
            }
            return true;
        }

    }


    // ----------------------------------------------------------------------------------------------------------------------------------------
    
    public static class TestOrdering {
        /**
         * Derived by setTestOrdering; name is non-null only while enabled, since enable and
         * disable always set both fields together.
         */
        private Boolean enabled = Boolean.FALSE;
        private String name = null;

        public Boolean getEnabled() {
            return enabled;
        }

        public String getName() {
            return name;
        }

        public void enable(String name) {
            this.enabled = true;
            this.name = name;
        }

        public void disable() {
            this.enabled = false;
            this.name = null;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------
}
