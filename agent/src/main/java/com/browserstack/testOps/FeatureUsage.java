/*
 * Records the outcome of one feature: whether it was triggered, a status of "success" or "failed",
 * and the error text. Each null field is left out when written as JSON.
 */
package com.browserstack.testOps;

import browserstack.shaded.jackson.annotation.JsonInclude;

public class FeatureUsage {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean isTriggered;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String status;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String error;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean getTriggered() {
        return isTriggered;
    }

    public void setTriggered(Boolean triggered) {
        isTriggered = triggered;
    }

    public void triggered() {
        isTriggered = true;
    }

    public void failed(Throwable e) {
        status = "failed";
        // The error text is Throwable.toString(), which is the class name plus any message. A null
        // argument throws NullPointerException after status is already set to "failed".
        error = e.toString();
    }

    public void success() {
        status = "success";
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
