/*
 * Shares one process-wide HashMap from integer id to current Playwright page through static
 * methods. Entries can be added or the whole map replaced, and the getter returns the live map,
 * not a copy.
 */
package com.browserstack.utils;

import com.browserstack.config.PlaywrightCurrentPage;

import java.util.HashMap;

/**
 * Holds the current Playwright pages keyed by id.
 */
public class PlaywrightDriverMap {
    private static HashMap<Integer,PlaywrightCurrentPage> playwrightPageMap = new HashMap<>();

    public static HashMap<Integer,PlaywrightCurrentPage> getPlaywrightPageMap() {
        return playwrightPageMap;
    }

    public static void setPlaywrightPageMap(HashMap<Integer,PlaywrightCurrentPage> playwrightPageMap) {
        PlaywrightDriverMap.playwrightPageMap = playwrightPageMap;
    }

    public static void addToPlaywrightPageMap(Integer id, PlaywrightCurrentPage page) {
        playwrightPageMap.put(id, page);
    }
}
