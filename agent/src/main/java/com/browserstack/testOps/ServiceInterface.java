package com.browserstack.testOps;

import com.browserstack.config.BrowserStackConfig;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Events sent to Test Observability. Listener implements it; callers get it from
 * Listener.getInstance(), a proxy over this interface, so every event method they call is
 * declared here.
 */
public interface ServiceInterface {
    void onStart(BrowserStackConfig browserStackConfig);

    void onComplete(BrowserStackConfig browserStackConfig);

    void hookStarted(HookData hookData);

    void hookStarted(JSONObject jsonObject);

    void hookFinished(HookData hookData);

    void hookFinished(JSONObject jsonObject);

    void testStarted(TestData testData);

    void testStarted(JSONObject jsonObject);

    void testFinished(TestData testData);

    void testFinished(JSONObject jsonObject);

    void logCreated(JSONObject data);

    void onScreenshot(JSONArray jsonArray);

    void cbtSessionCreated(JSONObject data);
}
