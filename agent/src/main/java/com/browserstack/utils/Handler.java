/*
 * Callback that takes a batch of JSON objects; implementations may throw.
 */
package com.browserstack.utils;

import java.util.List;

import org.json.simple.JSONObject;

@FunctionalInterface
public interface Handler {
    void request(List<JSONObject> requestJson) throws Exception;
}
