/*
 * Plain holder of three boolean options, each false until its setter is called: whether to skip
 * the session name, whether to skip the session status, and whether the Serenity override plugin
 * applies.
 */
package com.browserstack.config;

public class TestContextOptions {

    private boolean skipSessionName = false;
    private boolean skipSessionStatus = false;
    private boolean serenityOverridePlugin = false;

    public boolean isSerenityOverridePlugin() {
        return serenityOverridePlugin;
    }

    public boolean isSkipSessionName() {
        return skipSessionName;
    }

    public boolean isSkipSessionStatus() {
        return skipSessionStatus;
    }

    public void setSerenityOverridePlugin(boolean serenityOverridePlugin) {
        this.serenityOverridePlugin = serenityOverridePlugin;
    }

    public void setSkipSessionName(boolean skipSessionName) {
        this.skipSessionName = skipSessionName;
    }

    public void setSkipSessionStatus(boolean skipSessionStatus) {
        this.skipSessionStatus = skipSessionStatus;
    }
}
