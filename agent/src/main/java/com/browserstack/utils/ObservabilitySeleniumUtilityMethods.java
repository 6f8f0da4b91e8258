/*
 * Collects the cloud or grid session details of a Selenium driver (session id, flattened
 * capabilities, product, platform, device, browser) for test observability. sendPlatformDetails
 * builds these details for the current thread's test and sends them as a CBTSessionCreated event,
 * while getIntegrationsData builds the same structure and returns it to the caller. Both turn the
 * driver's capability map into plain JSON through PopulateCaps and file the result under
 * browserstack or local_grid. For Serenity 4, two static maps keep per-thread driver ids and
 * integration data captured when a driver is registered, so getIntegrationsData can later return
 * that captured data by key.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.testOps.Listener;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ObservabilitySeleniumUtilityMethods {

    /**
     * Keyed by the Serenity 4 test name, a "-" and the platform index, e.g. "Login-0". Filled by
     * addToSerenity4DriverMap and read by getIntegrationsData.
     */
    private static final ConcurrentHashMap<String, JSONObject> Serenity4DriverCaps = new ConcurrentHashMap<>();
    /**
     * Keyed by the current thread id as a string, so getSerenity4DriverId returns null on a thread
     * that never called addToSerenity4DriverIds.
     */
    private static final ConcurrentHashMap<String, String> Serenity4DriverIds = new ConcurrentHashMap<>();

    public static String getSerenity4DriverId() {
        return Serenity4DriverIds.get(String.valueOf(UtilityMethods.getCurrentThreadId()));
    }

    public static void addToSerenity4DriverIds(String driverId) {
        Serenity4DriverIds.put(String.valueOf(UtilityMethods.getCurrentThreadId()), driverId);
    }

    public static void addToSerenity4DriverMap(RemoteWebDriver driver) {
        String uniqueID = CurrentTestMap.getSerenity4CurrentTestName() + "-" + UtilityMethods.getRunningPlatformIndex();
        // Passing null as the identifier skips the cache lookup, so this always builds fresh data
        // from the driver and replaces any earlier entry for the same key.
        Serenity4DriverCaps.put(uniqueID, getIntegrationsData(driver, null));
    }

    public static void sendPlatformDetails(RemoteWebDriver remoteWebDriver){
        String currentTestUUID = CurrentTestMap.getTestForCurrentThread();
        // Without a live driver or a test UUID on this thread there is nothing to attach, so no
        // event is sent.
        if(!SeleniumMethodUtils.isDriverAlive(remoteWebDriver) || currentTestUUID == null){
            LogReportingAPI.observabilityDebug("sendPlatformDetails: Can't send CBT info, as driver or test is not found", false, false);
            return;
        }

        JSONObject cloud_provider_info = new JSONObject();
        try {
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            JSONObject test_cbt_info = new JSONObject();
            test_cbt_info.put("session_id", remoteWebDriver.getSessionId().toString());
            // When the driver exposes no capabilities, only the session id is recorded.
            if(remoteWebDriver.getCapabilities()!=null) {

                JSONObject finalCaps = PopulateCaps(remoteWebDriver.getCapabilities().asMap());
                JSONObject desiredCaps =  (JSONObject) finalCaps.get("desired");
                test_cbt_info.put("capabilities", finalCaps);
                // Product is null unless shouldPatch is true. Then it is "automate" when neither
                // the appium:app nor the app capability is set and no app options are configured,
                // and "app-automate" otherwise.
                test_cbt_info.put("product",browserStackConfig!=null && browserStackConfig.shouldPatch()?
                        (finalCaps.get("appium:app")==null && finalCaps.get("app")==null && (browserStackConfig.getAppOptions() == null || browserStackConfig.getAppOptions().isEmpty()))? "automate" : "app-automate": null);

                /**
                 * Populate platform details
                 */
                try {
                    // A platformName of "MAC" is reported as "OS X"; any other value passes
                    // through unchanged.
                    test_cbt_info.put("platform", finalCaps.get("platformName")!=null ?
                            finalCaps.get("platformName").toString().equals("MAC") ? "OS X" : finalCaps.get("platformName").toString()
                            : null);

                    if(test_cbt_info.get("platform") != null
                            && test_cbt_info.get("platform").equals("LINUX")
                            && desiredCaps!=null && desiredCaps.get("platformName")!=null
                            && !desiredCaps.get("platformName").toString().equals("null")) {
                        //Prefer the requested platform when the session reports LINUX
                        test_cbt_info.put("platform", desiredCaps.get("platformName").toString());
                    }

                    // Example: platformName "MAC" with deviceName "iPhone 14" gives "OS X" above
                    // and "iOS" here. A device name without "iPhone" replaces the platform with
                    // the device name itself.
                    if(test_cbt_info.get("platform") != null
                            && test_cbt_info.get("platform").equals("OS X")
                            && finalCaps.get("deviceName")!=null && !finalCaps.get("deviceName").toString().equals("null")) {
                        //For appium iOS
                        test_cbt_info.put("platform", finalCaps.get("deviceName").toString().contains("iPhone")? "iOS" : finalCaps.get("deviceName").toString());
                    }

                    // The literal text "null" counts as no device name.
                    if(finalCaps.get("deviceName")!=null && !finalCaps.get("deviceName").equals("null")) {
                        test_cbt_info.put("device_name", finalCaps.get("deviceName"));
                    }

                    // For iPhones the device name is swapped for the udid capability, which is
                    // null when that capability is absent. This match ignores case, unlike the
                    // "iPhone" check above.
                    if(test_cbt_info.get("device_name")!=null && test_cbt_info.get("device_name").toString().toLowerCase().contains("iphone")){
                        test_cbt_info.put("device_name", finalCaps.get("udid"));
                    }

                } catch (Throwable e){}
                // Failures while deriving the platform are swallowed above, so the version and
                // browser fields are still filled in.
                test_cbt_info.put("platform_version", remoteWebDriver.getCapabilities().getCapability("platformVersion"));
                test_cbt_info.put("browser", remoteWebDriver.getCapabilities().getBrowserName() !=null ? remoteWebDriver.getCapabilities().getBrowserName().toString() : null);
                test_cbt_info.put("browser_version", remoteWebDriver.getCapabilities().getCapability("browserVersion"));
            }

            /**
             * Populate cloud details
             */
            String remoteServerURL = BrowserStackDriverMap.getRemoteServerURL((int) Thread.currentThread().getId());
            // The details go under browserstack when the SDK patches drivers or the remote URL
            // recorded for this thread contains "browserstack", and under local_grid otherwise.
            if((browserStackConfig!=null && browserStackConfig.shouldPatch())
                    || (remoteServerURL!=null && remoteServerURL.contains("browserstack"))) {
                cloud_provider_info.put("browserstack", test_cbt_info);
            } else {
                cloud_provider_info.put("local_grid", test_cbt_info);
            }
        } catch (Throwable e){
            // If an exception stops the build, cloud_provider_info stays empty and the method
            // returns below without sending anything.
            LogReportingAPI.observabilityDebug(
                    new StringBuilder()
                            .append("\n[")
                            .append(Instant.now().toString())
                            .append("][ OBSERVABILITY ] Exception in populating platform details : ")
                            .append(ObservabilityUtilityMethods.getStackTraceAsString(e))
                            .append("\n").toString(), false, true
            );
        }
        JSONObject response = new JSONObject();

        if(cloud_provider_info.isEmpty()){
            return;
        }

        response.put("integrations", cloud_provider_info);
        response.put("uuid", currentTestUUID);

        JSONObject data = new JSONObject();
        data.put("event_type", "CBTSessionCreated");
        data.put("test_run", response);

        // Send failures are ignored, so a listener error never reaches the driver code that called
        // this.
        try {
            //Send TestRun Object for update
            if(BrowserStackConfig.getInstance()!=null && BrowserStackConfig.getInstance().isTestOpsSession()) {
                Listener.getInstance().cbtSessionCreated(data);
            }
        } catch (Throwable e){ }
    }

    /**
     * Recursively converts a capability map into JSON. Null, Boolean and String values are copied
     * as is, and every other value is converted by Jackson into a Map and flattened the same way.
     * A value Jackson can't turn into a map, such as a number, is stored as its toString text, so
     * numeric capabilities arrive as strings. If iteration itself fails, the error is logged and
     * the entries copied so far are returned.
     */
    public static JSONObject PopulateCaps(Map<String, ?> Capabilities) {
        JSONObject caps = new JSONObject();
        try {
            Capabilities.forEach((key, value) -> {
                if (value == null || value.getClass().getSimpleName().equals("Boolean") || value.getClass().getSimpleName().equals("String")) {
                    caps.put(key, value);
                } else {
                    ObjectMapper m = new ObjectMapper();
                    try {
                        caps.put(key, PopulateCaps((Map<String, ?>) m.convertValue(value, Map.class)));
                    } catch (Exception e) {
                        caps.put(key, value.toString() != null ? value.toString() : new JSONObject());
                    }
                }
            });
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                    new StringBuilder()
                            .append("\n[")
                            .append(Instant.now().toString())
                            .append("][ OBSERVABILITY ] Exception in fetching capabilities with error : ")
                            .append(ObservabilityUtilityMethods.getStackTraceAsString(e))
                            .append("\n").toString(), false, true
            );
        }

        return caps;
    }

    public static JSONObject getIntegrationsData(RemoteWebDriver remoteWebDriver, String uniqueSerenity4DriverIdentifier) {
        // A cached Serenity 4 entry wins over the live driver, so data captured at registration is
        // returned without checking that driver again.
        if(uniqueSerenity4DriverIdentifier!=null
                && Serenity4DriverCaps.get(uniqueSerenity4DriverIdentifier)!=null) {
            return Serenity4DriverCaps.get(uniqueSerenity4DriverIdentifier);
        }

        JSONObject cloud_provider_info = new JSONObject();
        if(remoteWebDriver==null) {
            // With no driver given, the one recorded in BrowserStackDriverMap for the current
            // thread id (cast to int) is used.
            remoteWebDriver = BrowserStackDriverMap.getBrowserStackDriverMap().get((int) Thread.currentThread().getId());
        }

        if(!SeleniumMethodUtils.isDriverAlive(remoteWebDriver)){
            LogReportingAPI.observabilityDebug("Can't add CBT info as driver is not alive", false, false);
            // A dead or missing driver yields an empty object rather than null.
            return cloud_provider_info;
        }

        try {
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            JSONObject test_cbt_info = new JSONObject();
            test_cbt_info.put("session_id", remoteWebDriver.getSessionId()!=null ?
                    remoteWebDriver.getSessionId().toString()
                    : null);
            if(remoteWebDriver.getCapabilities()!=null) {

                JSONObject finalCaps = PopulateCaps(remoteWebDriver.getCapabilities().asMap());
                JSONObject desiredCaps =  (JSONObject) finalCaps.get("desired");
                test_cbt_info.put("capabilities", finalCaps);
                // When the driver reports no session id, the webdriver.remote.sessionid capability
                // is used instead, if it is present.
                if(test_cbt_info.get("session_id")==null
                        && finalCaps!=null
                        && finalCaps.get("webdriver.remote.sessionid")!=null){
                    test_cbt_info.put("session_id", finalCaps.get("webdriver.remote.sessionid"));
                }

                // Uses the same product, platform and device rules as sendPlatformDetails.
                test_cbt_info.put("product",browserStackConfig!=null && browserStackConfig.shouldPatch()?
                        (finalCaps.get("appium:app")==null && finalCaps.get("app")==null && (browserStackConfig.getAppOptions() == null || browserStackConfig.getAppOptions().isEmpty()))? "automate" : "app-automate": null);

                /**
                 * Populate platform details
                 */
                try {
                    test_cbt_info.put("platform", finalCaps.get("platformName")!=null ?
                            finalCaps.get("platformName").toString().equals("MAC") ? "OS X" : finalCaps.get("platformName").toString()
                            : null);

                    if(test_cbt_info.get("platform") != null
                            && test_cbt_info.get("platform").equals("LINUX")
                            && desiredCaps!=null && desiredCaps.get("platformName")!=null
                            && !desiredCaps.get("platformName").toString().equals("null")) {
                        //Prefer the requested platform when the session reports LINUX
                        test_cbt_info.put("platform", desiredCaps.get("platformName").toString());
                    }

                    if(test_cbt_info.get("platform") != null
                            && test_cbt_info.get("platform").equals("OS X")
                            && finalCaps.get("deviceName")!=null && !finalCaps.get("deviceName").toString().equals("null")) {
                        //For appium iOS
                        test_cbt_info.put("platform", finalCaps.get("deviceName").toString().contains("iPhone")? "iOS" : finalCaps.get("deviceName").toString());
                    }

                    if(finalCaps.get("deviceName")!=null && !finalCaps.get("deviceName").equals("null")) {
                        test_cbt_info.put("device_name", finalCaps.get("deviceName"));
                    }

                    if(test_cbt_info.get("device_name")!=null && test_cbt_info.get("device_name").toString().toLowerCase().contains("iphone")){
                        test_cbt_info.put("device_name", finalCaps.get("udid"));
                    }

                } catch (Throwable e){}
                test_cbt_info.put("platform_version", remoteWebDriver.getCapabilities().getCapability("platformVersion"));
                test_cbt_info.put("browser", remoteWebDriver.getCapabilities().getBrowserName() !=null ? remoteWebDriver.getCapabilities().getBrowserName().toString() : null);
                test_cbt_info.put("browser_version", remoteWebDriver.getCapabilities().getCapability("browserVersion"));
            }

            /**
             * Populate cloud details
             */
            String remoteServerURL = BrowserStackDriverMap.getRemoteServerURL((int) Thread.currentThread().getId());
            if((browserStackConfig!=null && browserStackConfig.shouldPatch())
                    || (remoteServerURL!=null && remoteServerURL.contains("browserstack"))) {
                cloud_provider_info.put("browserstack", test_cbt_info);
            } else {
                cloud_provider_info.put("local_grid", test_cbt_info);
            }
        } catch (Throwable e){
            // On failure the error is logged and reported as an SDK event, and the returned object
            // stays empty, because the details are only put into it at the very end.
            LogReportingAPI.observabilityDebug(
                    new StringBuilder()
                            .append("\n[")
                            .append(Instant.now().toString())
                            .append("][ OBSERVABILITY ] Exception in populating platform details for Serenity : ")
                            .append(ObservabilityUtilityMethods.getStackTraceAsString(e))
                            .append("\n").toString(), false, true
            );
        }
        return cloud_provider_info;
    }

    public static JSONObject getIntegrationsData(TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver){
        // Unwraps the TestNG holder and always builds fresh data, bypassing the Serenity 4 cache.
        return getIntegrationsData(testNgCurrentRemoteWebdriver.getRemoteWebDriver(), null);
    }

}
