/*
 * Keeps per-thread accessibility scan flags in a static map keyed by the current thread's id.
 * getContext creates a Context with both flags false the first time a thread asks, and
 * resetContext removes that entry so the thread's next getContext starts fresh.
 */
package com.browserstack.accessibility;

import com.browserstack.utils.UtilityMethods;

import java.util.concurrent.ConcurrentHashMap;

public class Context {
    // One instance per thread
    private static ConcurrentHashMap<Integer, Context> instancesMap;
    /**
     * Scanning is off for a thread until some caller sets this to true.
     */
    private boolean shouldScan;
    private boolean isA11yScanStarted;

    static {
        instancesMap = new ConcurrentHashMap();
    }

    public Context() {
        this.shouldScan = false;
        this.isA11yScanStarted = false;
    }

    public static Context getContext() {
        return instancesMap.computeIfAbsent(UtilityMethods.getCurrentThreadId(), k -> new Context());
    }

    public static Context resetContext() {
        return instancesMap.remove(UtilityMethods.getCurrentThreadId());
    }

    public boolean shouldScan() {
        return this.shouldScan;
    }

    public void setShouldScan(final boolean shouldScan) {
        this.shouldScan = shouldScan;
    }

    public boolean isA11yScanStarted() {
        return this.isA11yScanStarted;
    }

    public void setA11yScanStarted(final boolean isA11yScanStarted) {
        this.isA11yScanStarted = isA11yScanStarted;
    }
}
