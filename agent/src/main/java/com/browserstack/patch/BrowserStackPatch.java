/*
 * Holds source snippets that Javassist injects at the start and end of a method. Each snippet is
 * wrapped in a try/catch that logs any Throwable at debug level, so an error inside injected code
 * does not escape the patched method. A ShouldPatch callback decides at injection time whether to
 * apply the patch, and by default it reads the global config's shouldPatch flag.
 */
package com.browserstack.patch;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import javassist.CtMethod;

public class BrowserStackPatch {
    public static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackPatch.class);
    /**
     * Evaluated on each applyPrefix or applyPostfix call, not when the patch is constructed.
     */
    private ShouldPatch shouldPatch_;

    private String prefix = "";
    private String postfix = "";

    public BrowserStackPatch(String prefix, String postfix) {
        this(prefix, postfix, () -> BrowserStackConfig.getInstance().shouldPatch());
    }

    public BrowserStackPatch(String prefix, String postfix, ShouldPatch shouldPatch_) {
        this.prefix = prefix;
        this.postfix = postfix;
        this.shouldPatch_ = shouldPatch_;
    }

    /**
     * The catch block refers to LOGGER by its fully qualified name because the snippet is compiled
     * inside the target class, so LOGGER has to stay public. The method's long name is written in
     * as a literal, for example "for prefix a.B.m(int)".
     */
    private String applyErrorHandling(String patchString, CtMethod method, String type_) {
        StringBuilder builder = new StringBuilder();
        builder.append("try {\n");
        builder.append(patchString);
        builder.append("} catch (Throwable _bStackPatchException) {\n");
        builder.append(String.format("com.browserstack.patch.BrowserStackPatch.LOGGER.debug(\"Error:\" + " +
            "_bStackPatchException +\" for %s %s\");\n", type_, method.getLongName()));
        builder.append("}\n");
        return builder.toString();
    }

    public Boolean applyPrefix(CtMethod method_) {
        // A null snippet skips injection entirely, and if insertBefore fails to compile the
        // snippet, the error is logged instead of thrown.
        if (shouldPatch() && prefix != null) {
            String wrappedPrefix = applyErrorHandling(prefix, method_, "prefix");
            try {
                LOGGER.trace("Adding postfix " + wrappedPrefix + "for " + method_.getLongName());
                method_.insertBefore(wrappedPrefix);
            } catch (Exception ex) {
                LOGGER.debug("Failed to add prefix for " + method_.getName() + " " + ex);
            }
        }

        return false;
    }

    public Boolean applyPostfix(CtMethod method_) {
        if (shouldPatch() && postfix != null) {
            String wrappedPostfix = applyErrorHandling(postfix, method_, "postfix");
            try {
                LOGGER.trace("Adding postfix " + wrappedPostfix + "for " + method_.getLongName());
                // Javassist's insertAfter runs the snippet at the method's normal return points.
                method_.insertAfter(wrappedPostfix);
            } catch (Exception ex) {
                LOGGER.debug("Failed to add postfix for " + method_.getLongName() + " " + ex);
            }
        }

        return false;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public boolean shouldPatch() {
        return shouldPatch_.execute();
    }
}
