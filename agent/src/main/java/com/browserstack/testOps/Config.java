/*
 * Holds the process-wide observability settings (auth token, build hashed id and screenshot flag)
 * in one lazily created instance. Each getter falls back to an environment or system property
 * lookup while its field is unset. Each setter stores the field and mirrors it into a JVM system
 * property under the same name, so later lookups through that property see the new value.
 */
package com.browserstack.testOps;

import com.browserstack.utils.UtilityMethods;

public class Config {
    private String authToken;
    private String buildHashedId;

    private Boolean allowScreenshots;

    private Config() {
    }

    static private Config instance;

    /**
     * Synchronized so that two threads calling this first cannot each create their own instance.
     */
    public static synchronized Config getInstance() {
        if (instance == null)
            instance = new Config();

        return instance;
    }

    public String getAuthToken() {
        // The lookup repeats on every call while the token is null or empty, so a value that
        // appears later is still picked up; once it is non-empty it is cached.
        if (authToken == null || authToken.isEmpty()) {
            authToken = UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_JWT");
        }

        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        // System.setProperty throws NullPointerException for a null value, and that happens after
        // the field has already been assigned.
        System.setProperty("OBSERVABILITY_JWT", authToken);
    }

    public String getBuildHashedId() {
        if (buildHashedId == null || buildHashedId.isEmpty()) {
            buildHashedId = UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_BUILD_HASHED_ID");
        }

        return buildHashedId;
    }

    public void setBuildHashedId(String buildHashedId) {
        this.buildHashedId = buildHashedId;
        System.setProperty("OBSERVABILITY_BUILD_HASHED_ID", buildHashedId);
    }

    public Boolean getAllowScreenshots() {
        // If the lookup yields null or an empty string, the field stays null, null is returned,
        // and the lookup runs again on the next call.
        if (allowScreenshots == null) {
            String val = UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS");

            if (val != null && !val.isEmpty()) {
                // parseBoolean returns true only for "true" in any letter case; any other text
                // gives false.
                allowScreenshots = Boolean.parseBoolean(val);
            }
        }

        return allowScreenshots;
    }

    public void setAllowScreenshots(Boolean allowScreenshots) {
        this.allowScreenshots = allowScreenshots;
        System.setProperty("OBSERVABILITY_ALLOW_SCREENSHOTS", allowScreenshots.toString());
    }

    public void setAllowScreenshots(String allowScreenshots) {
        // "TRUE" gives true, while "yes" or "1" gives false.
        setAllowScreenshots(Boolean.parseBoolean(allowScreenshots));
    }

    public boolean isBuildAndAuthPresent() {
        // Only null is checked, so an empty token or id found by the lookup still counts as
        // present.
        return getAuthToken() != null && getBuildHashedId() != null;

    }
}
