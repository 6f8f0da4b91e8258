package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.patch.BrowserStackClass;
import com.browserstack.patch.BrowserStackPatch;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import org.json.JSONObject;

/**
 * Rewrites classes as they load: builds the capabilities payload and applies the
 * driver-service, browser-stack, driver and remote-element patches.
 */
public class DriverServiceTransformer implements ClassFileTransformer {

    //region Static Members

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    //endregion

    //region Fields

    private BrowserStackConfig browserStackConfig;

    //endregion
    
    
    private JSONObject getPlaywrightCaps(){
        JSONObject capabilitiesObject = new JSONObject();

        capabilitiesObject.put("browserstack.username", getBrowserStackConfig().getUserName());
        capabilitiesObject.put("browserstack.accessKey", getBrowserStackConfig().getAccessKey());



        // A build identifier that is null or the literal text "null" (any case) is left out.
        if (browserStackConfig.getBuildIdentifier() != null && !browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")) {
            capabilitiesObject.put("browserstack.buildIdentifier", getBrowserStackConfig().getBuildIdentifier());
        }


        if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
            capabilitiesObject.put("browserstack.local", getBrowserStackConfig().getBrowserstackLocal());

            if(
                (LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null) ||
                (browserStackConfig.getBrowserStackLocalOptions() != null && browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") != null)
            ){
                // The identifier is always read from the local options, even when only the
                // LocalFactory condition matched.
                capabilitiesObject.put("browserstack.localIdentifier", browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier"));
            }
            
         }

        getBrowserStackConfig().getCapabilities()
                .forEach((key, capValue) -> {{
                    HashMap<String, String> jsonWireHashMap = getBrowserStackConfig().getJsonWireHashMap();
                    // Keys are translated through the JSON-wire map before the checks below, so
                    // "buildName" and "projectName" are matched after translation.
                    key = jsonWireHashMap.containsKey(key) ? jsonWireHashMap.get(key) : key;
                    if (Objects.equals(key, "buildName"))
                    {
                        // The build name is stored under both "build" and "buildName"; project
                        // name below is handled the same way.
                        capabilitiesObject.put("build", capValue.toString());
                        capabilitiesObject.put(key, capValue.toString());
                    }
                    else if (Objects.equals(key, "projectName"))
                    {
                        capabilitiesObject.put("project", capValue.toString());
                        capabilitiesObject.put(key, capValue.toString());
                    }
                    else if (capValue instanceof Boolean)
                    {
                        capabilitiesObject.put((String) key, (Object) capValue);
                    }
                    else if (capValue instanceof HashMap)
                    {
                        HashMap<String, Object> map = (HashMap<String, Object>) capValue ;
                        JSONObject jsonValue = new JSONObject(map);
                        capabilitiesObject.put(key, jsonValue);
                    }
                    else if (capValue instanceof ArrayList)
                    {
                        capabilitiesObject.put((String) key, (Object) capValue);
                    }
                    else
                    {
                        capabilitiesObject.put(key, capValue.toString());
                    }
                }
        });

        // The environment variable wins over the system property, and "0" is used when neither is
        // set. The value must parse as an int and be a valid index into the platforms list, or
        // parseInt or get throws.
        String platformIndex = (System.getenv("platformIndex") != null) ? System.getenv("platformIndex") : System.getProperty("platformIndex") ;

        if(platformIndex == null){
            platformIndex = "0";
        }

        if (getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty()){
            Platform platform = (Platform) getBrowserStackConfig().getPlatforms().get(Integer.parseInt(platformIndex));

            if(platform.getOs() != null){
                capabilitiesObject.put("os", platform.getOs());
            }

            if(platform.getOsVersion() != null){
                capabilitiesObject.put("os_version", platform.getOsVersion());
            }

            // These two keys are set even when the values are null; org.json's put with a null
            // value removes the key instead.
            capabilitiesObject.put("browser", platform.getBrowser());
            capabilitiesObject.put("browser_version", platform.getBrowserVersion());

            // Platform capabilities are written after the global ones, so a platform value
            // replaces a global value stored under the same key.
            platform.getCapabilities()
                    .forEach((capName, capValue) -> {{
                        HashMap<String, String> jsonWireHashMap = getBrowserStackConfig().getJsonWireHashMap();
                        capName = jsonWireHashMap.containsKey(capName) ? jsonWireHashMap.get(capName) : capName;

                        if (capValue instanceof Boolean)
                        {
                            capabilitiesObject.put((String) capName, (Object) capValue);
                        }
                        else if (capValue instanceof HashMap)
                        {
                            HashMap<String, Object> map = (HashMap<String, Object>) capValue ;
                            JSONObject jsonValue = new JSONObject(map);
                            capabilitiesObject.put(capName, jsonValue);
                        }
                        else if (capValue instanceof ArrayList)
                        {
                            capabilitiesObject.put((String) capName, (Object) capValue);
                        }
                        else
                        {
                            capabilitiesObject.put(capName, capValue.toString());
                        }
                    }});
        }

        return capabilitiesObject;
    }


    //region Private Methods

	private void transformDriverService( String className, byte[] byteCode, 
									CtClass ctClass, CtMethod[] ctMethods, 
									CtConstructor[] ctConstructors) throws CannotCompileException {
        // Only findDefaultExecutable in the listed classes is changed; the temp-executable code
        // runs before its own body.
        if (Arrays.asList(Constants.MODIFY_EXECUTABLE_CLASS).contains(className)) {
			for (CtMethod method : ctMethods) {
				if (method.getMethodInfo().getName().equalsIgnoreCase("findDefaultExecutable")){
                    String builder = createTempExecutable();
					method.insertBefore(builder);	
				}
			}
		}
	}

    private void transformBrowserStack(String className, byte[] byteCode,
                                    CtClass ctClass, CtMethod[] ctMethods,
                                    CtConstructor[] ctConstructors) throws CannotCompileException, NotFoundException{
        if(BrowserStackClass.shouldPatchClass(className)) {
            for (CtMethod method : ctMethods) {
                if (BrowserStackClass.shouldPatchMethod(className, method.getMethodInfo().getName())) {

                    for(BrowserStackPatch bstackPatch : BrowserStackClass.getMethod(className, method.getMethodInfo().getName()).getPatches()) {
                        if(bstackPatch.shouldPatch()) {

                            // For each patch that opts in, the prefix is applied before the
                            // postfix, in the order getPatches returns.
                            bstackPatch.applyPrefix(method);
                            bstackPatch.applyPostfix(method);

                        }
                    }   
                    
                }   
            }
        }
    }

    private void transformWebDriversForStatic(String className, byte[] byteCode,
                                    CtClass ctClass, CtMethod[] ctMethods,
                                    CtConstructor[] ctConstructors) throws CannotCompileException {
        if (Arrays.asList(Constants.MODIFY_DRIVER_CLASSES).contains(className)) {
            StringBuilder builder = new StringBuilder();
            // Starts empty so the error log still has a value if the failure comes before the
            // first method is named.
            String methodName = "";
            try {
                for (CtMethod meth : ctMethods) {
                    boolean isPublic = Modifier.isPublic(meth.getModifiers());
                    boolean isStatic = Modifier.isStatic(meth.getModifiers());
                    if (isPublic && !isStatic ) {
                        ArrayList<String> variableNames = new ArrayList<String>();
                        String returnType = meth.getReturnType().getName();
                        methodName = meth.getName();
                        String type = className.replace("/", ".");
                        // Prepended to every public instance method. When this thread's static
                        // flag is "true", the call goes to the driver mapped to this thread. The
                        // thread id is narrowed to int to match the map key.
                        builder.append("if(com.browserstack.utils.BrowserStackDriverMap.getStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId())) == \"true\") {");
                        builder.append("    " + type + " bstack_driver = (" + type + ") com.browserstack.utils.BrowserStackDriverMap.getBrowserStackDriverMap().get(Integer.valueOf((int) Thread.currentThread().getId()));");
                        // The hashCode check stops the mapped driver from forwarding to itself,
                        // which would recurse forever.
                        builder.append("    if (bstack_driver != null && bstack_driver.hashCode() != this.hashCode()) {");
                        // Javassist names parameters $1..$n. For example, two parameters give "$1,
                        // $2".
                        for (int paramIndex = 0; paramIndex < meth.getParameterTypes().length; paramIndex++) {
                            variableNames.add("$" + (paramIndex + 1));
                        }  
                        String variableName = String.join(", ", variableNames);
                        // A void method needs an explicit return so the original body is skipped
                        // after forwarding.
                        if (returnType.equals("void")) { 
                            builder.append("    bstack_driver." + methodName + "(" + variableName + ")" + ";");
                            builder.append("    return;");
                        } else {
                            builder.append("    return bstack_driver." + methodName + "(" + variableName + ")" + ";");
                        }
                        builder.append("    }");
                        builder.append("}");
                        meth.insertBefore(builder.toString());
                        // A fresh builder per method, so each insertion holds only its own block.
                        builder = new StringBuilder();
                    }
                }
            } catch (Throwable e) {
                LOGGER.error(String.format("Could not add static driver patch to - %s %s", className + "-" + methodName, e.toString()));
            }
        }
    }

    private void transformRemoteWebElement(String className, byte[] byteCode,
                                    CtClass ctClass, CtMethod[] ctMethods,
                                    CtConstructor[] ctConstructors) {
        // Runs only for RemoteWebElement, and only when patching, Percy and a TestNG framework are
        // all enabled.
        if (!className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebElement") ||
                !getBrowserStackConfig().shouldPatch() ||
                !getBrowserStackConfig().getPercy() ||
                !getBrowserStackConfig().getFramework().contains("testng")) {
            return;
        }

        PercyCaptureMode percyCaptureMode = getBrowserStackConfig().getPercyCaptureMode();

        for (CtMethod method : ctMethods) {
            String methodName = method.getName();
            try {
                // An unmapped capture mode falls back to an empty list, so no method is patched.
                if (Percy.elementTransforms.getOrDefault(
                        percyCaptureMode, Arrays.asList(new String[0])).contains(methodName)) {
                    // insertAfter runs the capture once the method's own body has returned
                    // normally.
                    method.insertAfter(getPercyAutoCapturePatch(methodName));
                }
            } catch (Throwable e) {
                LOGGER.error("Could not patch RemoteWebElement " + methodName + " with percy");
            }
        }
    }

    //endregion

}
