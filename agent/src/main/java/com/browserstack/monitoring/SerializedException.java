/*
 * Flattens a Throwable to its class name, message and top stack frame, so PerformanceTester can
 * write it to text lines and read it back.
 */
package com.browserstack.monitoring;

import java.util.HashMap;
import java.util.Map;

public class SerializedException {
    private String name;
    private String message;
    private String trace;

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getTrace() {
        return trace;
    }

    public SerializedException(Throwable t) {
        this.name = t.getClass().getName();
        this.message = t.getMessage();
        // Only the first frame is kept; with no frames, the trace stays null.
        if (t.getStackTrace().length > 0) {
            this.trace = t.getStackTrace()[0].toString();
        }
    }

    public SerializedException(String name, String message, String trace) {
        this.name = name;
        this.message = message;
        this.trace = trace;
    }

    public Map<String, String> getMapped () {
        SerializedException instance = this;
        // An anonymous HashMap subclass is filled in its initializer; its values may be null.
        return new HashMap<String, String>(){{
            put("name", instance.name);
            put("message", instance.message);
            put("trace", instance.trace);
        }};
    }
}
