/*
 * Keeps a process-wide registry of classes marked for bytecode patching, keyed by dotted fully
 * qualified name, where each entry holds its patchable methods by name. getClassFor creates an
 * entry from a type descriptor or reuses an existing one. The static lookups first turn internal
 * class names into dotted form through BrowserStackType.processClassName and then read the same
 * map. A class must therefore be registered before its methods are queried.
 */
package com.browserstack.patch;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class BrowserStackClass {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackClass.class);

    /**
     * Every static lookup reads this map, but only getClassFor is synchronized.
     */
    private static HashMap<String, BrowserStackClass> instancesMap_ = new HashMap<String, BrowserStackClass>();

    private HashMap<String, BrowserStackMethod> methods_ = new HashMap<String, BrowserStackMethod>();
    private String name_ = "";

    public BrowserStackClass(String className) {
        name_ = className;
    }

    /**
     * Null or empty parts are dropped before joining, so library "", module "org.a" and class "B"
     * give the key "org.a.B". Later calls with the same parts return the same instance.
     */
    public static synchronized BrowserStackClass getClassFor(BrowserStackType bStackType) {
        // Construct fully qualified class name.
        List<String> fullyQualifiedName = new ArrayList<>(
                Arrays.asList(bStackType.library_, bStackType.module, bStackType.class_))
                    .stream()
                    .filter(el -> !UtilityMethods.isNullOrEmpty(el))
                    .collect(Collectors.toList());

        return instancesMap_.computeIfAbsent(
                String.join(".", fullyQualifiedName),
                k -> new BrowserStackClass(k));
    }

    public static boolean shouldPatchClass(String className) {
        className = BrowserStackType.processClassName(className);
        return instancesMap_.containsKey(className);
    }

    public static boolean shouldPatchMethod(String className, String methodName) {
        className = BrowserStackType.processClassName(className);
        // Precondition: the class must already be registered, as shouldPatchClass checks;
        // otherwise the get on the map yields null before containsKey runs.
        return instancesMap_.get(className).getMethods().containsKey(methodName);
    }

    public static BrowserStackMethod getMethod(String className, String methodName) {
        return instancesMap_.get(BrowserStackType.processClassName(className)).getMethods().get(methodName);
    }

    public static HashMap<String, BrowserStackClass> getAllClasses() {
        return instancesMap_;
    }

    public String getName() {
        return name_;
    }

    public HashMap<String, BrowserStackMethod> getMethods() {
        return methods_;
    }

    public BrowserStackMethod addMethod(BrowserStackMethod method_) {
        // If a method with the same name is already registered, the existing entry is kept, but
        // the argument is still returned.
        methods_.putIfAbsent(method_.getName(), method_);
        return method_;
    }

}
