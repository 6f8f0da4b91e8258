/*
 * Helpers for observability reporting: collecting custom tags from environment variables and
 * config, flushing the shared RequestBatcher at the end of a run, turning throwables and reflected
 * methods into text, cleaning feature paths for reruns, checking configured skipped events and
 * sending a sync annotation through a live remote driver. The methods are static and independent
 * of one another. Several read the BrowserStackConfig singleton and so expect it to be set up.
 * Several catch their own exceptions and log or return a fallback instead of throwing.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utility methods for observability related purposes.
 */
public class ObservabilityUtilityMethods {
    /**
     * Separator pattern used to split user.dir into path segments in getSanitizedRerunFeatures.
     */
    private static String fileSeparatorRegex = UtilityMethods.getFileSeparatorRegex();
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(ObservabilityUtilityMethods.class);

    /**
     * @param bsConfig
     * @return ArrayList<String> list of all custom tags
     */
    public static ArrayList<String> getCustomTags(BrowserStackConfig bsConfig) {
        // The result keeps this order: the plain CUSTOM_TAG value first, then each non-empty
        // CUSTOM_TAG_<digits> value in the environment map's iteration order, which is
        // unspecified, then the configured tags. Duplicates are kept.
        ArrayList<String> tags = new ArrayList<String>();
        Map<String, String> env = System.getenv();

        if (env.get("CUSTOM_TAG") != null && env.get("CUSTOM_TAG").length() > 0) {
            tags.add(env.get("CUSTOM_TAG"));
        }
        for (Map.Entry<String, String> entry : env.entrySet()) {
            // The anchored pattern accepts CUSTOM_TAG_1 or CUSTOM_TAG_12, but not CUSTOM_TAG_A or
            // the bare CUSTOM_TAG handled above.
            if (entry.getKey().matches("^CUSTOM_TAG_\\d+$") && entry.getValue().length() > 0) {
                tags.add(entry.getValue());
            }
        }
        if (bsConfig.getObservabilityCustomTags().size() > 0) {
            tags.addAll(bsConfig.getObservabilityCustomTags());
        }
        return tags;
    }

    /**
     * Tears down the RequestBatcher, which flushes buffered events and stops its executors. This
     * happens only when config exists, the type matches an active session and build and auth
     * details are present. Serenity needs a Serenity session and Global needs a test-ops session;
     * any other type skips the session check.
     */
    public static void processBatchedRequests(String type) {
        LOGGER.debug("Processing batch requests with type: " + type);
        try {
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            if (browserStackConfig == null
                || (type.equalsIgnoreCase("Serenity") && !browserStackConfig.isTestOpsSerenitySession())) {
                return;
            }
            if (type.equalsIgnoreCase("Global") && !browserStackConfig.isTestOpsSession()) {
                return;
            } 
            if (Config.getInstance().isBuildAndAuthPresent()) {
                RequestBatcher requestBatcher = RequestBatcher.getInstance();
                // getInstance is null when no batcher was ever created, so there is nothing to
                // flush.
                if (requestBatcher != null) {
                    requestBatcher.tearDown();
                }
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "Exception in processing batch requests: " + UtilityMethods.getStackTraceAsString(e), false, true);
        }
    }

    /**
     * Prints the full trace, including causes, into an in-memory writer. A null argument makes
     * printStackTrace throw, and the catch then returns an empty string.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Throwable e) {
            return (throwable != null) ? throwable.toString() : "";
        }
    }

    /**
     * Strips the last segment of the working directory from each comma-separated entry, then drops
     * the first remaining character. For example, with user.dir "/home/x/proj",
     * "proj/features/a.feature" becomes "features/a.feature". Only a leading occurrence of that
     * segment is removed. An entry that ends up empty throws, and only the text built before it is
     * returned.
     */
    public static String getSanitizedRerunFeatures(String initialRerunString) {
        String sanitizedFeaturesString = "";
        try {
            // If user.dir is unset, this line throws and the method returns an empty string.
            String[] userDirArray = System.getProperty("user.dir").toString().split(fileSeparatorRegex);
            String userDir = userDirArray[userDirArray.length - 1];
            String[] features  = initialRerunString.split(",");
            for(String feature: features) {
                if(sanitizedFeaturesString.length()>0) {
                    sanitizedFeaturesString += ",";
                }
                sanitizedFeaturesString+= (feature.startsWith(userDir) ? feature.substring(userDir.length()) : feature).substring(1);

            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString()
                + "][ OBSERVABILITY ] Exception in sanitizing features for rerun : " + getStackTraceAsString(e)
                + "\n", false, true);
        }
        return sanitizedFeaturesString;
    }

    /**
     * Returns the throwable's toString followed by one entry per stack frame, each ending in a
     * newline. Causes are not included, and a null throwable throws NullPointerException to the
     * caller.
     */
    public static List<String> getBacktraceFromThrowable(Throwable throwable) {
        StackTraceElement[] failureStacktrace = throwable.getStackTrace();
        List<String> failureStackTraceAsList = new ArrayList<String>();
        failureStackTraceAsList.add(throwable.toString() + "\n");
        for (StackTraceElement item : failureStacktrace) {
            failureStackTraceAsList.add(item.toString() + "\n");
        }
        return failureStackTraceAsList;
    }

    public static String recreateMethodBody(Method method) {
        StringBuilder details = new StringBuilder();
        if (method == null) {
            return null;
        }
        try {
            Annotation[] annotations = method.getAnnotations();
            for (Annotation annotation : annotations) {
                details.append("@").append(annotation.annotationType().getSimpleName()).append("\n");
            }

            details.append("public ").append(method.getReturnType().getSimpleName()).append(" ")
                   .append(method.getName()).append("(");

            Parameter[] parameters = method.getParameters();
            String parameterInfo = Arrays.stream(parameters)
                                         .map(param -> param.getType().getSimpleName() + " " + param.getName())
                                         .collect(Collectors.joining(", "));

            details.append(parameterInfo);
            details.append("); ");

            return details.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when the skipEvents option is a list containing the name. A missing list
     * gives false silently. A non-ArrayList value or an absent config throws inside the try, is
     * logged, and also gives false.
     */
    public static Boolean shouldSkipEvent(String eventName) {
        try {
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            ArrayList<String> skipEvents = (ArrayList<String>) browserStackConfig.getTestObservabilityOptions().get("skipEvents");
            if (skipEvents != null && skipEvents.contains(eventName)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug(
                "Error in shouldSkipEvent: " + ObservabilityUtilityMethods.getStackTraceAsString(e)
                + "\n", false, true);
        }
        return false;
    }

    /**
     * Only Automate sessions are synced. When a wrapped remote driver exists and is alive, this
     * sends a debug-level annotation reading ObservabilitySync: followed by the current epoch
     * milliseconds. A dead or missing driver is only logged.
     */
    public static void sendSync(TestNgCurrentRemoteWebdriver driver, BrowserStackConfig browserStackConfig) {
        if (!browserStackConfig.isAutomateSession()) {
            return;
        } else if (driver != null && driver.getRemoteWebDriver() != null) {
            if (!driver.isDriverAlive()) {
                LogReportingAPI.observabilityDebug("sendSync failed - driver not alive", false, false);
                return;
            }
            AutomationUtils.seleniumAnnotate(
                    browserStackConfig,
                    "ObservabilitySync:" + new Timestamp(System.currentTimeMillis()).getTime(),
                    "debug",
                    driver
            );
        } else {
            LogReportingAPI.observabilityDebug("sendSync failed - driver not found", false, false);
        }
    }
}
