/*
 * Represents one patchable method of a registered class together with the ordered list of patches
 * to inject into it. getMethodFor first registers the owning class, then creates the method once
 * per class-and-method key and attaches it to that class. As a result, this registry and the
 * class's own method map hold the same object.
 */
package com.browserstack.patch;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.DriverServiceTransformer;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowserStackMethod {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
    private static HashMap<String, BrowserStackMethod> instancesMap_ = new HashMap<String, BrowserStackMethod>();

    private String name_ = "";
    private BrowserStackClass class_;
    /**
     * Patches keep insertion order, and the same patch can be added more than once.
     */
    private ArrayList<BrowserStackPatch> patches_ = new ArrayList<BrowserStackPatch>();

    public BrowserStackMethod(String name_, BrowserStackClass class_) {
        this.name_ = name_;
        this.class_ = class_;
    }

    /**
     * The shared map is keyed by the class and method name; a method is created and attached to
     * the class only on the first request for that pair.
     */
    public static synchronized BrowserStackMethod getMethodFor(BrowserStackType bStackType) {
        BrowserStackClass class_ = BrowserStackClass.getClassFor(bStackType);

        return instancesMap_.computeIfAbsent(
                class_.getName() + "#" + bStackType.method_,
                k -> class_.addMethod(new BrowserStackMethod(bStackType.method_, class_)));
    }

    public String getName() {
        return name_;
    }

    public BrowserStackClass getClass_() {
        return class_;
    }

    public ArrayList<BrowserStackPatch> getPatches() {
        return patches_;
    }

    public void addPatch(BrowserStackPatch patch_) {
        patches_.add(patch_);
    }
}
