package com.browserstack.patch;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

public class BrowserStackType {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackType.class);

    public String library_ = "";
    public String module = "";
    public String class_ = "";
    public String method_ = "";

    public BrowserStackType(String library_, String module, String class_, String method_) {
        this.library_ = library_;
        this.module = module;
        this.class_ = class_;
        this.method_ = method_;
    }

    /**
     * Example: "org/openqa/selenium/remote/RemoteWebDriver$1" becomes
     * "org.openqa.selenium.remote.RemoteWebDriver.1". Registered names must use the same dotted
     * form.
     */
    public static String processClassName(String className) {
        // Internal class names use `/` between packages and `$` for nested
        // classes; convert both to `.` so they match the registered names.
        return className.replace("/", ".").replace("$", ".");
    }
}
