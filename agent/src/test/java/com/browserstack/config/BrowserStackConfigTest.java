/*
 * Writes a browserstack.yml into a temporary directory, points the BROWSERSTACK_CONFIG_FILE system
 * property at it, enables BrowserStack, and then checks that the config singleton exposes the
 * credentials, build and project names, and one Platform per list entry.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import com.browserstack.utils.UtilityMethods;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserStackConfigTest {

    @Test
    void readsCredentialsBuildAndEachPlatformFromTheYml(@TempDir Path dir) throws Exception {
        Path yml = dir.resolve("browserstack.yml");
        Files.write(yml, String.join("\n",
                "userName: someone",
                "accessKey: secret",
                "buildName: nightly",
                "projectName: Shop",
                "platforms:",
                "  - os: Windows",
                "    osVersion: 11",
                "    browserName: Chrome",
                "    browserVersion: latest",
                "  - os: OS X",
                "    osVersion: Ventura",
                "    browserName: Safari",
                "    browserVersion: 16.0",
                "").getBytes(StandardCharsets.UTF_8));
        // A system property set for the whole JVM and not cleared afterwards, so other tests in
        // this JVM see it too.
        System.setProperty("BROWSERSTACK_CONFIG_FILE", yml.toString());
        UtilityMethods.setBrowserstackEnabled(true);

        BrowserStackConfig config = BrowserStackConfig.getInstance();

        assertEquals("someone", config.getUserName());
        assertEquals("secret", config.getAccessKey());
        assertEquals("nightly", config.getCapabilities().get("buildName"));
        assertEquals("Shop", config.getCapabilities().get("projectName"));
        ArrayList<Platform> platforms = config.getPlatforms();
        assertEquals(2, platforms.size());
        // The platform string joins os, osVersion, browserName and browserVersion with a comma and
        // a space; YAML reads 11 as a number, and it comes out as 11.
        assertEquals("Windows, 11, Chrome, latest", platforms.get(0).getPlatformString());
        // 16.0 comes through as written, not as a number that might print in another form.
        assertEquals("OS X, Ventura, Safari, 16.0", platforms.get(1).getPlatformString());
    }
}
