/*
 * PercySDK picks its snapshot platform in static initialisation. So each case puts its platforms
 * on the shared config and loads a fresh copy of the class through FreshCopyClassLoader, making
 * that choice run again. It then reads the static snapshotPlatformIndex.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** PercySDK's choice of the one platform that takes snapshots in an automate run. */
class PercySDKTest {

    @Test
    void anUnlistedBrowserDoesNotBeatAListedOne() throws Exception {
        // Index 1 is firefox: opera at index 0 is passed over even though it comes first.
        assertEquals("1", snapshotPlatform(platform("opera", null), platform("firefox", null), platform("safari", null)));
    }

    @Test
    void aPlatformWithoutBrowserIsPassedOverNotFatal() throws Exception {
        // The first platform has only a device and a null browser; it is skipped and Edge at index
        // 1 is chosen.
        assertEquals("1", snapshotPlatform(platform(null, "Pixel 8"), platform("Edge", null)));
    }

    @Test
    void noPlatformsLeavesNoChoice() throws Exception {
        // An empty platform list leaves the index null.
        assertNull(snapshotPlatform());
    }

    private static Platform platform(String browser, String device) {
        return new Platform("Windows", "11", browser, "latest", device, null);
    }

    /** PercySDK chooses as it loads: each case loads a fresh copy of the class over the shared config. */
    private static String snapshotPlatform(Platform... platforms) throws Exception {
        BrowserStackConfig.getInstance().setPlatforms(new ArrayList<>(Arrays.asList(platforms)));
        ClassLoader fresh = new FreshCopyClassLoader(PercySDKTest.class.getClassLoader(), PercySDK.class.getName());
        Field chosen = Class.forName(PercySDK.class.getName(), true, fresh).getDeclaredField("snapshotPlatformIndex");
        chosen.setAccessible(true);
        return (String) chosen.get(null);
    }
}
