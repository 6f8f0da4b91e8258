package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds Java source text that adds BrowserStack credentials, platform settings and accessibility
 * options to Selenium capabilities. Each method returns source to inject into another method, so
 * every emitted statement must compile at that spot.
 */
public class DriverServiceTransformer implements ClassFileTransformer {

    private BrowserStackConfig browserStackConfig;

    /**
     * Returns injected source that collects BrowserStack capabilities in a local
     * browserstackDesiredCapabilities and merges them into the surrounding method's capabilities
     * variable.
     */
    private String modifyBrowserStackCaps()
    {
        StringBuilder browserStackCapsBuilder = new StringBuilder();
        getBrowserStackConfig();
        HashMap<String, String> jsonWireMap = BrowserStackConfig.getJsonWireHashMap();
        browserStackCapsBuilder.append("org.openqa.selenium.remote.DesiredCapabilities browserstackDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities();\n");
        browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.user\", \"" + getBrowserStackConfig().getUserName() + "\");\n");
        browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.key\", \"" + getBrowserStackConfig().getAccessKey() + "\");\n");
        // The literal text "null" is treated like an absent build identifier, so no capability is
        // emitted for it.
        if (this.browserStackConfig.getBuildIdentifier() != null && !this.browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null"))
        { browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.buildIdentifier\", \"" + getBrowserStackConfig().getBuildIdentifier() + "\");\n"); }
        if (UtilityMethods.castNullToBoolean(this.browserStackConfig.getBrowserstackLocal()))
        {
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.local\", \"" + getBrowserStackConfig().getBrowserstackLocal() + "\");\n");
            if ((LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null)
                || (this.browserStackConfig.getBrowserStackLocalOptions() != null && this.browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") != null))
            {
                browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.localIdentifier\", \"" + (String) this.browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") + "\");\n");
            }
        }
        if (this.browserStackConfig.getAppOptions() != null && this.browserStackConfig.getAppOptions().containsKey("app")) {
            String key = "app";
            String app = (String) getBrowserStackConfig().getAppOptions().get(key);
            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability( \"" + key + "\", \"" + app +"\");\n");
        }
        getBrowserStackConfig().getCapabilities().forEach((key, value) -> {
            String capabilityKey = (jsonWireMap.containsKey(key)) ? jsonWireMap.get(key) : key;
            // The sanitized key is computed before the Appium prefix is applied. Generated local
            // names such as "<key>optionsMap" and "<key>optionsArray" therefore use the letters
            // and digits of the unprefixed key.
            String sanitizeCapabilityKey = capabilityKey.replaceAll("[^a-zA-Z0-9]","");
            capabilityKey = prefixedKeyAppium(capabilityKey);
            // Booleans are emitted unquoted so the capability stays a boolean. Every value that is
            // not a map or a list is emitted as a quoted string.
            if(value instanceof Boolean){
                browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ value +");\n");
            }else if(value instanceof HashMap) {
                final StringBuilder capsBuilder = new StringBuilder();
                // The returned text must declare a variable named sanitizeCapabilityKey +
                // "optionsMap", because the next emitted line refers to it.
                String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, value, capsBuilder);
                browserStackCapsBuilder.append(parsedObjectString);
                browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ sanitizeCapabilityKey + "optionsMap );\n");
            }else if(value instanceof ArrayList) {
                browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " +  sanitizeCapabilityKey +"optionsArray = new java.util.ArrayList/*<String>*/();\n");
                ((ArrayList) value).forEach((arrElement) -> {
                    browserStackCapsBuilder.append("       " + sanitizeCapabilityKey +"optionsArray.add(\"" + arrElement + "\"); \n");
                });
                browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ sanitizeCapabilityKey + "optionsArray);\n");
            }else {
                browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", \""+ value +"\");\n");
            }
        });
        // In the emitted code, the text after the last '@' in the thread name is taken as the
        // session index. For "worker@2", sessionCount is "2". A name without '@' yields the whole
        // name, which equals sessionName, so index 0 is stored.
        browserStackCapsBuilder.append("    java.lang.String threadName = Thread.currentThread().getName();\n");
        browserStackCapsBuilder.append("    java.lang.String [] threadSplit = threadName.split(\"[@]\");\n");
        browserStackCapsBuilder.append("    java.lang.String sessionCount = threadSplit[threadSplit.length -1];\n");
        browserStackCapsBuilder.append("    java.lang.String sessionName = Thread.currentThread().getName();\n");
        browserStackCapsBuilder.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
        browserStackCapsBuilder.append("    if(sessionName.equals(String.valueOf(sessionCount))) { \n");
        // A system property keyed by the thread name holds the platform index that this thread's
        // session uses.
        browserStackCapsBuilder.append("        System.setProperty(sessionName, String.valueOf(platformCount)); }\n");
        browserStackCapsBuilder.append("    else { \n");
        browserStackCapsBuilder.append("        System.setProperty(sessionName, sessionCount); }\n");
        // The environment variable takes precedence over the system property. When either is set,
        // its value is baked into the source and overrides the index taken from the thread name.
        String platformIndex = (System.getenv("platformIndex") != null) ? System.getenv("platformIndex") : System.getProperty("platformIndex");
        if (platformIndex != null) {
            browserStackCapsBuilder.append("    System.setProperty(sessionName, \"" + platformIndex + "\"); \n");
        }
        if (getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty())
        {
            getBrowserStackConfig().getPlatforms().forEach((platform) -> {
                // Platform i's block runs only when the thread's stored index equals "i". With
                // three platforms and a stored "1", only the second block sets capabilities.
                browserStackCapsBuilder.append("    if(System.getProperty(sessionName).equals(String.valueOf(platformCount))) { \n");
                if (platform.getOs() != null)
                {
                    browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"os\", \"" + platform.getOs() + "\");\n");
                }
                if (platform.getOsVersion() != null)
                {
                    browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"os_version\", \"" + platform.getOsVersion() + "\");\n");
                }
                browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browser\", \"" + platform.getBrowser() + "\");\n");
                browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"browser_version\", \"" + platform.getBrowserVersion() + "\");\n");
                // Platform-level keys are mapped through the JSON Wire table but do not get the
                // Appium prefix that top-level capabilities get.
                platform.getCapabilities().forEach((capName, capValue) -> {
                    String capabilityKey = (jsonWireMap.containsKey(capName)) ? jsonWireMap.get(capName) : capName;
                    String sanitizeCapabilityKey = capabilityKey.replaceAll("[^a-zA-Z0-9]","");
                    if(capValue instanceof Boolean){
                        browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ capValue +");\n");
                    }else if(capValue instanceof HashMap) {
                        final StringBuilder capsBuilder = new StringBuilder();
                        String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, capValue, capsBuilder);
                        browserStackCapsBuilder.append(parsedObjectString);
                        browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ sanitizeCapabilityKey + "optionsMap );\n");
                    }else if(capValue instanceof ArrayList) {
                        browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " +  sanitizeCapabilityKey +"optionsArray = new java.util.ArrayList/*<String>*/();\n");
                        ((ArrayList) capValue).forEach((arrElement) -> {
                            browserStackCapsBuilder.append("       " + sanitizeCapabilityKey +"optionsArray.add(\"" + arrElement + "\"); \n");
                        });
                        browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", "+ sanitizeCapabilityKey + "optionsArray);\n");
                    }else {
                        browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\""+ capabilityKey + "\", \""+ capValue +"\");\n");
                    }
                });
                browserStackCapsBuilder.append("    } \n");
                // The increment is emitted outside the if-block, so the counter advances once per
                // platform whether or not that platform matched.
                browserStackCapsBuilder.append("    platformCount = Integer.valueOf(platformCount.intValue() + 1); \n");
            });
        }
        // With DesiredCapabilities.merge, values from the argument overwrite the receiver. Below
        // 3.3.0, the user's desiredCapabilities win on conflicting keys. From 3.3.0 on, the
        // BrowserStack values win.
        if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(), "3.3.0"))
        {
            browserStackCapsBuilder.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
            browserStackCapsBuilder.append("        desiredCapabilities = browserstackDesiredCapabilities.merge(newDesiredCapabilities);\n");
        }
        else if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(), "3.6.0"))
        {
            browserStackCapsBuilder.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
            browserStackCapsBuilder.append("        desiredCapabilities = newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
        }
        else
        {
            // Newer versions write to a variable named capabilities, older ones to
            // desiredCapabilities. The injection target must declare the matching name.
            browserStackCapsBuilder.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(capabilities);\n");
            browserStackCapsBuilder.append("    try { \n");
            browserStackCapsBuilder.append("        if (capabilities.getCapability(\"moz:debuggerAddress\") != null && browserstackDesiredCapabilities.getCapability(\"browser\") != null){ \n");
            browserStackCapsBuilder.append("            String browserName = java.lang.String.valueOf(browserstackDesiredCapabilities.getCapability(\"browser\")); \n");
            // A moz:debuggerAddress carried in the user's capabilities is cleared when the
            // BrowserStack browser is not Firefox.
            browserStackCapsBuilder.append("            if (!browserName.equalsIgnoreCase(\"firefox\")){ \n newDesiredCapabilities.setCapability(\"moz:debuggerAddress\", null); } \n");
            browserStackCapsBuilder.append("        } \n");
            // Any failure in the debugger-address check is ignored so the merge below still runs.
            browserStackCapsBuilder.append("    } catch (java.lang.Throwable e) {} \n");
            browserStackCapsBuilder.append("    capabilities = newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
        }
        return browserStackCapsBuilder.toString();
    }

    /**
     * Returns injected source that enables accessibility inside the W3C "bstack:options" map of
     * the injected method's second argument ($2). Errors are logged and do not propagate.
     */
    private String modifyAccessibilityCapsW3C() {
        StringBuilder accessibilityCapsBuilder = new StringBuilder();
        String projectName = browserStackConfig.getCapabilities() != null &&
                browserStackConfig.getCapabilities().get("projectName") != null
                ? browserStackConfig.getCapabilities().get("projectName").toString() : null;
        String buildName = UtilityMethods.getStaticBuildName(browserStackConfig);
        accessibilityCapsBuilder.append("try {");
        accessibilityCapsBuilder.append(
                "  java.util.Map/*<String, Object>*/ chromeOptions = "
                        + "(java.util.Map/*<String, Object>*/) $2.getCapability(org.openqa.selenium.chrome.ChromeOptions.CAPABILITY);");
        accessibilityCapsBuilder.append("  if (chromeOptions != null) {");
        accessibilityCapsBuilder.append("      java.util.List/*<String>*/ chromeOptionArgs = (java.util.List/*<String>*/) chromeOptions.get(\"args\");");
        // Chrome arguments are recorded in the config before the options are changed. This step is
        // skipped when no Chrome options are present.
        accessibilityCapsBuilder.append("      com.browserstack.config.BrowserStackConfig.getInstance().setChromeOptionsArgs(chromeOptionArgs);");
        accessibilityCapsBuilder.append("  }");
        accessibilityCapsBuilder.append("  java.util.Map/*<String, Object>*/ bstackOptions;");
        accessibilityCapsBuilder.append("  boolean isBstackOptionEmpty = false;");
        accessibilityCapsBuilder.append("  bstackOptions = (java.util.Map/*<String, Object>*/) $2.getCapability(\"bstack:options\");");
        // When the map already exists, the puts below go into the map returned by getCapability
        // and $2 is not replaced. Only a newly created map needs a copy of $2 that carries it.
        accessibilityCapsBuilder.append("  if (bstackOptions == null) {");
        accessibilityCapsBuilder.append("      isBstackOptionEmpty = true;");
        accessibilityCapsBuilder.append("      bstackOptions = new java.util.HashMap/*<String, Object>*/();");
        accessibilityCapsBuilder.append("  }");
        accessibilityCapsBuilder.append("  bstackOptions.put(\"accessibility\", \"true\");");
        accessibilityCapsBuilder.append(
                "  bstackOptions.put(\"accessibilityOptions\", "
                        + "com.browserstack.config.BrowserStackConfig.getInstance().getAccessibilityConfiguration());");
        if (projectName != null) {
            accessibilityCapsBuilder.append("  bstackOptions.put(\"projectName\", \"" + projectName + "\");");
        }
        if (buildName != null) {
            accessibilityCapsBuilder.append("  bstackOptions.put(\"buildName\", \"" + buildName + "\");");
        }
        accessibilityCapsBuilder.append("  if (isBstackOptionEmpty) {");
        accessibilityCapsBuilder.append("    org.openqa.selenium.MutableCapabilities userCaps "
                        + "= new org.openqa.selenium.MutableCapabilities($2);");
        accessibilityCapsBuilder.append("    userCaps.setCapability(\"bstack:options\", bstackOptions);");
        accessibilityCapsBuilder.append("    $2 = userCaps;");
        accessibilityCapsBuilder.append("  }");
        accessibilityCapsBuilder.append("}");
        accessibilityCapsBuilder.append("catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);}");
        return accessibilityCapsBuilder.toString();
    }

    /**
     * Returns injected source that sets accessibility as flat
     * "browserstack.accessibilityOptions.*" capabilities in the JSON Wire style and replaces $2
     * with the merged result. The flag selects DesiredCapabilities or MutableCapabilities for the
     * emitted locals.
     */
    private String modifyAccessibilityCapsJsonWp(boolean isLowSeleniumVersion) {
        StringBuilder accessibilityCapsBuilder = new StringBuilder();
        String projectName =
                browserStackConfig.getCapabilities() != null
                        && browserStackConfig.getCapabilities().get("projectName") != null
                        ? browserStackConfig.getCapabilities().get("projectName").toString()
                        : null;
        String buildName = UtilityMethods.getStaticBuildName(browserStackConfig);
        HashMap<String, Object> accessibilityOptions = browserStackConfig.accessibilityOptions;
        accessibilityCapsBuilder.append("try {");
        if (isLowSeleniumVersion) {
            accessibilityCapsBuilder.append(
                    "org.openqa.selenium.remote.DesiredCapabilities userCaps "
                            + "= new org.openqa.selenium.remote.DesiredCapabilities($2);");
            accessibilityCapsBuilder.append(
                    "org.openqa.selenium.remote.DesiredCapabilities accessibilityCaps "
                            + "= new org.openqa.selenium.remote.DesiredCapabilities();");
        } else {
            accessibilityCapsBuilder.append(
                    "org.openqa.selenium.MutableCapabilities userCaps "
                            + "= new org.openqa.selenium.MutableCapabilities($2);");
            accessibilityCapsBuilder.append(
                    "org.openqa.selenium.MutableCapabilities accessibilityCaps = new org.openqa.selenium.MutableCapabilities();");
        }
        BrowserStackConfig.getJsonWireHashMap();
        accessibilityOptions.forEach((key, value) -> {
            if (key.equals("includeIssueType")) {
                // includeIssueType must hold a HashMap; any other type makes the cast throw here,
                // while the source is being built, not inside the injected try.
                HashMap<String, Object> issueTypeMap =
                        (HashMap<String, Object>) accessibilityOptions.get("includeIssueType");
                issueTypeMap.forEach(
                        (k, v) -> {
                            // Nested entries are flattened one level. A key "x" under
                            // includeIssueType becomes
                            // "browserstack.accessibilityOptions.includeIssueType.x".
                            String capName1 = String.format("browserstack.accessibilityOptions.includeIssueType.%s", k);
                            accessibilityCapsBuilder.append(String.format("accessibilityCaps.setCapability(\"%s\", \"%s\");", capName1, v));
                        });
            } else {
                String capName = String.format("browserstack.accessibilityOptions.%s", key);
                accessibilityCapsBuilder.append(
                        String.format("accessibilityCaps.setCapability(\"%s\", \"%s\");", capName, value));
            }
        });
        accessibilityCapsBuilder.append(
                "accessibilityCaps.setCapability(\"browserstack.accessibility\", \"true\");");
        if (projectName != null) {
            accessibilityCapsBuilder.append(String.format("userCaps.setCapability(\"%s\", \"%s\");", "project", projectName));
        }
        if (buildName != null) {
            accessibilityCapsBuilder.append(String.format("userCaps.setCapability(\"%s\", \"%s\");", "build", buildName));
        }
        // Accessibility caps are the merge argument, so they overwrite user values on conflicting
        // keys.
        accessibilityCapsBuilder.append("$2 = userCaps.merge(accessibilityCaps);");
        accessibilityCapsBuilder.append("}");
        accessibilityCapsBuilder.append("catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);}");
        return accessibilityCapsBuilder.toString();
    }
}
