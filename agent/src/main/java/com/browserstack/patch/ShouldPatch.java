package com.browserstack.patch;

/**
 * Decides at transform time whether a BrowserStackPatch is applied.
 */
@FunctionalInterface
public interface ShouldPatch {
    boolean execute();
}
