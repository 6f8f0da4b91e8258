/*
 * Tracks, for each thread, the test and hook that are running, in static concurrent maps keyed by
 * the id from UtilityMethods.getCurrentThreadId. The "...FromThreadId" and "...CurrentThread"
 * variants use the caller's own id, and the others take an explicit id so one thread can update
 * another's entry. Removing a thread's current test copies it into lastTestMap, so the last test
 * id stays readable after the test ends. Before-hook methods are gathered per thread and hook
 * UUIDs per test key in lists. The getters return the live maps, so callers that change them
 * change this shared state.
 */
package com.browserstack.utils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.IInvokedMethod;

public class CurrentTestMap {
    /**
     * A ThreadLocal rather than a map keyed by id, so a name set here can only be read on the
     * thread that set it.
     */
    private static final ThreadLocal<String> serenity4CurrentTestNameMap = new ThreadLocal<String>();
    private static final ConcurrentHashMap<Integer, String> currentTestMap = new ConcurrentHashMap<Integer,String>();
    private static final ConcurrentHashMap<Integer, String> lastTestMap = new ConcurrentHashMap<Integer,String>();
    private static final ConcurrentHashMap<Integer, String> currentHookMap = new ConcurrentHashMap<Integer,String>();
    private static final ConcurrentHashMap<String, ArrayList<String>> scopeHooksMap = new ConcurrentHashMap<String, ArrayList<String>>();
    private static final ConcurrentHashMap<Integer, ArrayList<IInvokedMethod>> beforeHooksMap = new ConcurrentHashMap<Integer, ArrayList<IInvokedMethod>>();

    public static ConcurrentHashMap<Integer, String> getCurrentTestMap() { return currentTestMap; }

    /**
     * Returns null when the calling thread has no registered test.
     */
    public static String getTestForCurrentThread() {
        return currentTestMap.getOrDefault(UtilityMethods.getCurrentThreadId(),null);
    }

    public static String getLastTestForCurrentThread() {
        return lastTestMap.getOrDefault(UtilityMethods.getCurrentThreadId(),null);
    }

    public static ConcurrentHashMap<Integer, String> getLastTestMap() { return lastTestMap; }

    public static ConcurrentHashMap<Integer, String> getCurrentHookMap() { return currentHookMap; }

    public static String getHookForCurrentThread() {
        return currentHookMap.getOrDefault(UtilityMethods.getCurrentThreadId(),null);
    }

    public static ConcurrentHashMap<Integer, ArrayList<IInvokedMethod>> getBeforeHooksMap() { return beforeHooksMap; }

    public static ConcurrentHashMap<String, ArrayList<String>> getScopeHooksMap() { return scopeHooksMap; }

    public static void setSerenity4CurrentTestName(String testName){
        serenity4CurrentTestNameMap.set(testName);
    }

    public static String getSerenity4CurrentTestName(){
        return serenity4CurrentTestNameMap.get();
    }

    public static void addToCurrentTestMap(Integer threadId, String testId) {
        currentTestMap.put(threadId, testId);
    }

    public static void addToCurrentTestMapFromThreadId(String testId) {
        currentTestMap.put(UtilityMethods.getCurrentThreadId(), testId);
    }

    public static void addToLastTestMap(Integer threadId, String testId) {
        lastTestMap.put(threadId, testId);
    }


    public static void removeFromCurrentTestMap(Integer threadId) {
        // Copies the test into lastTestMap before removing it. When there is no current test,
        // lastTestMap keeps the test that was there before.
        if(currentTestMap.get(threadId)!=null)
            lastTestMap.put(threadId, currentTestMap.get(threadId));
        currentTestMap.remove(threadId);
    }

    public static void removeFromCurrentTestMapFromThreadId() {
        removeFromCurrentTestMap(UtilityMethods.getCurrentThreadId());
    }

    public static void addToCurrentHookMap(Integer threadId, String hookId) {
        currentHookMap.put(threadId, hookId);
    }

    public static void addHookToCurrentThread(String hookId) {
        currentHookMap.put(UtilityMethods.getCurrentThreadId(), hookId);
    }

    public static void removeFromCurrentHookMap(Integer threadId) {
        currentHookMap.remove(threadId);
    }

    public static void removeHookFromCurrentThread() {
        currentHookMap.remove(UtilityMethods.getCurrentThreadId());
    }

    public static void addToBeforeHooksMap(Integer threadId, IInvokedMethod hookMethod) {
        // Creates the thread's list only once. Hook methods then build up in call order until
        // removeFromBeforeHooksMap drops the whole list.
        beforeHooksMap.computeIfAbsent(threadId, k -> new ArrayList<>());
        ArrayList<IInvokedMethod> currentBeforeHooks = beforeHooksMap.get(threadId);
        currentBeforeHooks.add(hookMethod);
        beforeHooksMap.put(threadId, currentBeforeHooks);
    }

    public static void addToScopeHooksMap(String testKey, String hookUuid) {
        // UUIDs build up in call order under the test key, and duplicates are kept.
        scopeHooksMap.computeIfAbsent(testKey, k -> new ArrayList<>());
        ArrayList<String> currentTestHooks = scopeHooksMap.get(testKey);
        currentTestHooks.add(hookUuid);
        scopeHooksMap.put(testKey, currentTestHooks);
    }

    public static void removeFromBeforeHooksMap(Integer threadId) {
        beforeHooksMap.remove(threadId);
    }

}
