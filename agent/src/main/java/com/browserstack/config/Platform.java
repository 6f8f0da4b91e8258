package com.browserstack.config;

import java.util.HashMap;

public class Platform {
    private String os;
    private String osVersion;
    private String browser;
    private String browserVersion;
    private String device;
    private HashMap<String, Object> capabilities;
    private String platformString;
    private HashMap<String, Object> platformCaps;

    public String getPlatformString(){
        return this.platformString;
    }

    /**
     * platformString stays null until setPlatformString is called.
     */
    public Platform() {
    }

    public Platform(String os, String osVersion, String browser, String browserVersion, String device, HashMap<String, Object> capabilities) {
        this.os = os;
        this.osVersion = osVersion;
        this.browser = browser;
        this.browserVersion = browserVersion;
        this.capabilities = capabilities;
        this.device = device;
        setPlatformString();
    }

    /**
     * Example: os "Windows", osVersion "11", browser "chrome", browserVersion "120" gives
     * "Windows, 11, chrome, 120". The setters do not refresh this string; call this method again
     * after changing fields.
     */
    public void setPlatformString() {
        // Constructs a platform string based on available information.
        String platformString = "";

        if (this.getOs() != null){
            // If the OS information is available, add it to the platform string.
            platformString += this.getOs();
        }

        // os and device are concatenated with no separator, so "Android" and "Pixel" give
        // "AndroidPixel".
        if (this.getDevice() != null ){
            // If the device information is available, add it to the platform string.
            platformString += this.getDevice();
        }

        // Joining onto an empty string leaves a leading separator. With no os or device, osVersion
        // "11" gives ", 11".
        if (this.getOsVersion() != null){
            // If the OS version information is available, join it with the platform string.
            platformString = String.join(", ", platformString, this.getOsVersion());
        }

        if (this.getCapabilities() != null && this.getCapabilities().get("platformVersion") != null){
            // If platform version information is available in capabilities, join it with the platform string.
            platformString = String.join(", ", platformString, String.valueOf(this.getCapabilities().get("platformVersion")));
        }

        if (this.getBrowser() != null){
            // If the browser information is available, join it with the platform string.
            platformString = String.join(", ", platformString, this.getBrowser());
        }

        if (this.getBrowserVersion() != null){
            // If the browser version information is available, join it with the platform string.
            platformString = String.join(", ", platformString, this.getBrowserVersion());
        }

        this.platformString = platformString;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public HashMap<String, Object> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(HashMap<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    public void setPlatformCaps(HashMap<String, Object> platformCaps) {
        this.platformCaps = platformCaps;
    }

    public HashMap<String, Object> getPlatformCaps(){
        return this.platformCaps;
    }
}
