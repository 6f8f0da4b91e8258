package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transformer whose shown method builds Java source text, not bytecode; every statement it emits
 * refers to the locals declared in that text or to a capabilities variable of the code it is
 * placed into.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
    private BrowserStackConfig browserStackConfig;

    /**
     * Builds the Java source text that sets the BrowserStack W3C capabilities, from the configuration,
     * the capabilities and the platforms, for injection into the driver code.
     */
    private String modifyBrowserStackW3CCaps() {
        StringBuilder browserStackCapsBuilder = new StringBuilder();

        // The result is unused. The call comes before the lines that read the browserStackConfig
        // field directly.
        getBrowserStackConfig();

        HashMap<String, String> w3CHashMap = BrowserStackConfig.getW3CHashMap();
        browserStackCapsBuilder.append("org.openqa.selenium.MutableCapabilities browserstackDesiredCapabilities = new org.openqa.selenium.MutableCapabilities();\n");
        // Generic arguments are kept inside comments, so the emitted source uses raw types.
        browserStackCapsBuilder.append("java.util.HashMap/*<String,Object>*/ seleniumCapsMap = new java.util.HashMap/*<String,Object>*/();\n");

        browserStackCapsBuilder.append("    seleniumCapsMap.put(\"userName\", \"" + getBrowserStackConfig().getUserName() + "\");\n");
        browserStackCapsBuilder.append("    seleniumCapsMap.put(\"accessKey\", \"" + getBrowserStackConfig().getAccessKey() + "\");\n");

        if (getBrowserStackConfig().isTurboScaleSession()){
            HashMap<String, Object> turboScaleOptions = getBrowserStackConfig().getTurboScaleOptions();
            turboScaleOptions.forEach((capName, capValue) -> {
                if(Arrays.stream(Constants.ATS_SPECIFIC_CAPS)
                        .anyMatch(item -> item.equalsIgnoreCase(capName))){
                    browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capName + "\", \"" + capValue + "\");\n");
                }
            });
        }

        // Skipped when the identifier is null or is the text "null" in any letter case.
        if (this.browserStackConfig.getBuildIdentifier() != null && !this.browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")){
            browserStackCapsBuilder.append("        seleniumCapsMap.put(\"buildIdentifier\", \"" + getBrowserStackConfig().getBuildIdentifier() + "\");\n");
        }

        if(UtilityMethods.castNullToBoolean(this.browserStackConfig.getBrowserstackLocal())){
            browserStackCapsBuilder.append("    seleniumCapsMap.put(\"local\", \"" + getBrowserStackConfig().getBrowserstackLocal() + "\");\n");

            if ( (LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null)
            || (this.browserStackConfig.getBrowserStackLocalOptions() != null && this.browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") != null)){
                browserStackCapsBuilder.append("    seleniumCapsMap.put(\"localIdentifier\", \"" + (String) this.browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") + "\");\n");
            }
        }

        if (this.browserStackConfig.getAppOptions() != null && this.browserStackConfig.getAppOptions().containsKey("app")){
            String app = (String) getBrowserStackConfig().getAppOptions().get("app");
            String key = "appium:app";
            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability( \"" + key + "\", \"" + app + "\");\n");
        }

        getBrowserStackConfig().getCapabilities().forEach((key, value) -> {
            // W3C renaming happens before sanitising. For example, "bstack:options" becomes the
            // variable prefix "bstackoptions", so a map value is emitted as
            // bstackoptionsoptionsMap.
            String capabilityKey = w3CHashMap.containsKey(key) ? w3CHashMap.get(key): key;
            String sanitizeCapabilityKey = capabilityKey.replaceAll("[^a-zA-Z0-9]","");

            // Recording chromeOptions args is best effort. A non-map value or a missing "args"
            // entry is only logged, and the capability is still emitted below.
            try{
                if(key.equals("chromeOptions")){
                    Map<String, Object> chromeOption = (Map)value;
                    List<String> chromeOptionArgs = (List) chromeOption.get("args");
                    BrowserStackConfig.getInstance().setChromeOptionsArgs(chromeOptionArgs);
                }
            }
            catch (Exception e){
                LOGGER.debug("Unable to set chromeOptions");
            }

            // Keys not allowed at root go into seleniumCapsMap, which becomes bstack:options. The
            // exception is a key listed in APPIUM_ALLOWED_CAPS while an "app" option is set: it
            // goes top-level under its Appium-prefixed name.
            if (!UtilityMethods.checkIfCapAllowedAtRoot(capabilityKey)
                    && !(Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(capabilityKey)
                    && getBrowserStackConfig().getAppOptions() != null
                    && getBrowserStackConfig().getAppOptions().containsKey("app"))){
                if(value instanceof HashMap){
                    StringBuilder builder = new StringBuilder();
                    // The next appended line refers to <prefix>optionsMap, so the parsed text must
                    // declare a variable with exactly that name.
                    String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, value, builder);
                    browserStackCapsBuilder.append(parsedObjectString);
                    browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsMap );\n");
                } else if (value instanceof ArrayList) {
                    browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " + sanitizeCapabilityKey + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
                    ((ArrayList<?>) value).forEach(arrElement -> {
                        // Every element is emitted as a quoted literal, so numbers and booleans in
                        // lists arrive as strings.
                        browserStackCapsBuilder.append("       " + sanitizeCapabilityKey + "optionsArray.add(\"" + arrElement + "\"); \n");
                    });
                    browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsArray);\n");
                }
                else{
                    // Scalars are always quoted here, so a boolean or number inside bstack:options
                    // becomes a string.
                    browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", \"" + value + "\");\n");
                }
            }
            else {
                capabilityKey = prefixedKeyAppium(capabilityKey);
                if(value instanceof Boolean){
                    // Only top-level booleans are emitted unquoted and keep their type.
                    browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + value + ");\n");
                }
                else if(value instanceof HashMap){
                    StringBuilder builder = new StringBuilder();
                    String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, value, builder);
                    browserStackCapsBuilder.append(parsedObjectString);
                    browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsMap );\n");
                }
                else if(value instanceof ArrayList){
                    browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " + sanitizeCapabilityKey + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
                    ((ArrayList<?>)value).forEach(arrElement -> {
                        browserStackCapsBuilder.append("       " + sanitizeCapabilityKey + "optionsArray.add(\"" + arrElement + "\"); \n");
                    });
                    browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsArray);\n");
                }
                else{
                    browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", \"" + value + "\");\n");
                }
            }
        });

        browserStackCapsBuilder.append("    java.lang.String threadName = Thread.currentThread().getName();\n");
        // The emitted code takes the text after the last '@' of the thread name as the session
        // index. For "worker@2" it is "2". With no '@', split returns the whole name, which equals
        // sessionName, so the index stored under the thread name is "0".
        browserStackCapsBuilder.append("    java.lang.String [] threadSplit = threadName.split(\"[@]\");\n");
        browserStackCapsBuilder.append("    java.lang.String sessionCount = threadSplit[threadSplit.length -1];\n");
        browserStackCapsBuilder.append("    java.lang.String sessionName = Thread.currentThread().getName();\n");
        browserStackCapsBuilder.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
        browserStackCapsBuilder.append("    if(sessionName.equals(String.valueOf(sessionCount))) { \n");
        browserStackCapsBuilder.append("        System.setProperty(sessionName, String.valueOf(platformCount)); }\n");
        browserStackCapsBuilder.append("    else { \n");
        browserStackCapsBuilder.append("        System.setProperty(sessionName, sessionCount); }\n");


        // The environment variable wins over the system property. When set, it replaces the
        // thread-derived index for every thread.
        String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");
        if (platformIndex != null){
            browserStackCapsBuilder.append("    System.setProperty(sessionName, \"" + platformIndex + "\"); \n");
        }

        if(getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty()){
            getBrowserStackConfig().getPlatforms().forEach(platform -> {
                // Each platform becomes one emitted if-block, and platformCount rises after each
                // block at run time. The platform at position i (from 0) applies only to threads
                // whose stored index is "i". With three platforms, index "1" selects the second.
                browserStackCapsBuilder.append("    if(System.getProperty(sessionName).equals(String.valueOf(platformCount))) { \n");
                if(platform.getOs() != null) {
                    browserStackCapsBuilder.append("        seleniumCapsMap.put(\"os\", \"" + platform.getOs() + "\");\n");
                }
                if(platform.getOsVersion() != null){
                    browserStackCapsBuilder.append("        seleniumCapsMap.put(\"osVersion\", \"" + platform.getOsVersion() + "\");\n");
                }
                if(platform.getBrowser() != null){
                    String browser = platform.getBrowser();
                    browserStackCapsBuilder.append("        seleniumCapsMap.put(\"browserName\", \"" + browser + "\");\n");
                    browserStackCapsBuilder.append("        seleniumCapsMap.put(\"browser\", \"" + browser + "\");\n");
                }
                // Written even when absent, in which case the value is the text "null".
                browserStackCapsBuilder.append("        seleniumCapsMap.put(\"browserVersion\", \"" + platform.getBrowserVersion() + "\");\n");

                // Platform capabilities are emitted after the top-level ones. For the same key,
                // put and setCapability replace the earlier value, so the platform value wins.
                platform.getCapabilities().forEach((capName, capValue) -> {
                    String capabilityKey = w3CHashMap.containsKey(capName) ? w3CHashMap.get(capName): capName;
                    String sanitizeCapabilityKey = capabilityKey.replaceAll("[^a-zA-Z0-9]","");

                    try{
                        if(capName.equals("chromeOptions")){
                            Map<String, Object> chromeOption = (Map)capValue;
                            List<String> chromeOptionArgs = (List) chromeOption.get("args");
                            BrowserStackConfig.getInstance().setChromeOptionsArgs(chromeOptionArgs);
                        }
                    }
                    catch (Exception e){
                        LOGGER.debug("Unable to set chromeOptions");
                    }

                    if (!UtilityMethods.checkIfCapAllowedAtRoot(capabilityKey)
                            && !(Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(capabilityKey)
                            && getBrowserStackConfig().getAppOptions() != null
                            && getBrowserStackConfig().getAppOptions().containsKey("app"))) {
                        if (capValue instanceof HashMap) {
                            StringBuilder builder = new StringBuilder();
                            String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, capValue, builder);
                            browserStackCapsBuilder.append(parsedObjectString);
                            browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsMap );\n");
                        } else if (capValue instanceof ArrayList) {
                            browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " + sanitizeCapabilityKey + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
                            ((ArrayList<?>) capValue).forEach(arrElement -> {
                                browserStackCapsBuilder.append("       " + sanitizeCapabilityKey + "optionsArray.add(\"" + arrElement + "\"); \n");
                            });
                            browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsArray);\n");
                        } else {
                            browserStackCapsBuilder.append("    seleniumCapsMap.put(\"" + capabilityKey + "\", \"" + capValue + "\");\n");
                        }
                    }
                    else {
                        capabilityKey = prefixedKeyAppium(capabilityKey);
                        if(capValue instanceof Boolean){
                            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + capValue + ");\n");
                        }
                        else if(capValue instanceof HashMap){
                            StringBuilder builder = new StringBuilder();
                            String parsedObjectString = parseOptionsToInjectInBuilder(sanitizeCapabilityKey, capValue, builder);
                            browserStackCapsBuilder.append(parsedObjectString);
                            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsMap );\n");
                        }
                        else if(capValue instanceof ArrayList){
                            browserStackCapsBuilder.append("    java.util.ArrayList/*<String>*/ " + sanitizeCapabilityKey + "optionsArray = new java.util.ArrayList/*<String>*/();\n");
                            ((ArrayList<?>)capValue).forEach(arrElement -> {
                                browserStackCapsBuilder.append("       " + sanitizeCapabilityKey + "optionsArray.add(\"" + arrElement + "\"); \n");
                            });
                            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", " + sanitizeCapabilityKey + "optionsArray);\n");
                        }
                        else{
                            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"" + capabilityKey + "\", \"" + capValue + "\");\n");
                        }
                    }
                });
                browserStackCapsBuilder.append("    } \n");
                browserStackCapsBuilder.append("    platformCount = Integer.valueOf(platformCount.intValue() + 1); \n");
            });
        }

        // Selenium versions below 3.6.0 use the desiredCapabilities variable; later ones use
        // capabilities. Any existing bstack:options map is kept, and putAll lets the generated
        // values overwrite its entries.
        if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(),"3.6.0")){
            browserStackCapsBuilder.append("    if (desiredCapabilities.asMap().containsKey(\"bstack:options\")) {\n");
            browserStackCapsBuilder.append("        java.util.HashMap/*<String,Object>*/ capabilitiesObject = (java.util.HashMap/*<String,Object>*/) desiredCapabilities.getCapability(\"bstack:options\");\n");
            browserStackCapsBuilder.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", capabilitiesObject);\n");
            browserStackCapsBuilder.append("    } else {\n");
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", seleniumCapsMap); }\n");
            browserStackCapsBuilder.append("    org.openqa.selenium.MutableCapabilities mutableCapabilities = new org.openqa.selenium.MutableCapabilities(desiredCapabilities);\n");
            // a.merge(b) lets b's values win. Below 3.3.0 the user's desiredCapabilities override
            // the generated ones; from 3.3.0 the generated ones override the user's.
            if(UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(),"3.3.0")){
                browserStackCapsBuilder.append("    desiredCapabilities = browserstackDesiredCapabilities.merge(mutableCapabilities);\n");
            }
            else {
                browserStackCapsBuilder.append("    desiredCapabilities = mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
            }
        }
        else {
            // Copied to the top level from whichever platform block last set them. The value is
            // null when no platform set one.
            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"browserName\", seleniumCapsMap.get(\"browserName\"));\n");
            browserStackCapsBuilder.append("    browserstackDesiredCapabilities.setCapability(\"browserVersion\", seleniumCapsMap.get(\"browserVersion\"));\n");
            // This key contains literal quote characters, so it differs from bstack:options. Only
            // its sessionName is carried over, and the key is cleared from the copy below.
            browserStackCapsBuilder.append("    String bstackOptionsQuoted = \"\\\"bstack:options\\\"\";");
            browserStackCapsBuilder.append("    if (capabilities.asMap().containsKey(bstackOptionsQuoted)) {\n");
            browserStackCapsBuilder.append("        java.util.HashMap/*<String,Object>*/ quoteCapsObject = (java.util.HashMap/*<String,Object>*/) capabilities.getCapability(bstackOptionsQuoted);\n");
            browserStackCapsBuilder.append("        seleniumCapsMap.put(\"sessionName\", String.valueOf(quoteCapsObject.get(\"sessionName\")));\n");
            browserStackCapsBuilder.append("    }\n");
            browserStackCapsBuilder.append("    if (capabilities.asMap().containsKey(\"bstack:options\")) {\n");
            browserStackCapsBuilder.append("        java.util.HashMap/*<String,Object>*/ capabilitiesObject = (java.util.HashMap/*<String,Object>*/) capabilities.getCapability(\"bstack:options\");\n");
            browserStackCapsBuilder.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", capabilitiesObject);\n");
            browserStackCapsBuilder.append("    } else {\n");
            browserStackCapsBuilder.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", seleniumCapsMap);\n");
            browserStackCapsBuilder.append("    }\n");
            browserStackCapsBuilder.append("    org.openqa.selenium.MutableCapabilities mutableCapabilities = new org.openqa.selenium.MutableCapabilities(capabilities);\n");
            browserStackCapsBuilder.append("    try { \n");
            browserStackCapsBuilder.append("        if (capabilities.getCapability(bstackOptionsQuoted) != null) {\n");
            // The cast selects the String overload, since a bare null would be ambiguous. Setting
            // null drops the key from the copy.
            browserStackCapsBuilder.append("            mutableCapabilities.setCapability(bstackOptionsQuoted, (String) null);\n");
            browserStackCapsBuilder.append("        }\n");
            // moz:debuggerAddress is dropped unless the chosen browserName is firefox in any case.
            browserStackCapsBuilder.append("        if (capabilities.getCapability(\"moz:debuggerAddress\") != null && browserstackDesiredCapabilities.getCapability(\"browserName\") != null){ \n");
            browserStackCapsBuilder.append("            String browserName = java.lang.String.valueOf(browserstackDesiredCapabilities.getCapability(\"browserName\")); \n");
            browserStackCapsBuilder.append("            if (!browserName.equalsIgnoreCase(\"firefox\")){ \n mutableCapabilities.setCapability(\"moz:debuggerAddress\", (String) null); } \n");
            browserStackCapsBuilder.append("        } \n");
            // Any failure in this cleanup is swallowed, so the merge below still runs.
            browserStackCapsBuilder.append("    } catch (Throwable e) {} \n");
            // The generated capabilities are merged last, so they override the user's values for
            // the same key.
            browserStackCapsBuilder.append("    capabilities = mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
        }
        return browserStackCapsBuilder.toString();
    }

}
