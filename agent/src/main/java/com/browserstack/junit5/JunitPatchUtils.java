/*
 * Supplies JUnit 5 engine internals that differ by version, and builds Java source snippets for
 * insertion into engine methods. Every version choice goes through isVersionGreaterThan, which
 * reads the configured JUnit 5 version. The snippets are plain strings that compile only where the
 * names they use already exist, such as testDescriptor, this.selectors or the caught exception $e.
 * Code inserted after them can read the scopes and _bStack variables they declare.
 */
package com.browserstack.junit5;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.UtilityMethods;

public class JunitPatchUtils {

    /**
     * Passes the configured JUnit 5 version first and the given version second to
     * UtilityMethods.isComparableVersionLarge.
     */
    public static boolean isVersionGreaterThan(String versionToCheck) {
        String junit5Version = BrowserStackConfig.getInstance().getJunit5Version();
        return UtilityMethods.isComparableVersionLarge(junit5Version, versionToCheck);
    }

    public static String getClassDescriptorClass() {
        if (JunitPatchUtils.isVersionGreaterThan("5.6.0")) {
            return "org/junit/jupiter/engine/descriptor/ClassBasedTestDescriptor";
        } else {
            return "org/junit/jupiter/engine/descriptor/ClassTestDescriptor";
        }
    }

    public static String getAfterAllMethodName() {
        if (JunitPatchUtils.isVersionGreaterThan("5.1.0")) {
            return "lambda$invokeAfterAllMethods";
        } else {
            return "lambda$null";
        }
    }

    public static String getHookFailCatchCode() {
        StringBuilder catchCode = new StringBuilder();

        // The catch-handler body reports the exception to JunitExecutionListener.hookFail with a
        // null first argument and then rethrows it, so the hook still fails.
        catchCode.append("{ \n")
                .append("   com.browserstack.junit5.JunitExecutionListener.hookFail((Object) null, (java.lang.Throwable) $e); \n")
                .append("   throw $e; \n")
                .append("}");
        return catchCode.toString();
    }

    public static String getScopesPatchCode() {
        StringBuilder code = new StringBuilder();

        // Walks from the test's parent up to the root and collects display names innermost first,
        // skipping factory and template descriptors. For a method in a nested class, the list
        // starts with the nested class's display name, then the outer class, then higher
        // ancestors.
        code.append("   org.junit.platform.engine.TestDescriptor leaf = testDescriptor.getParent().orElse(null); \n")
                .append("   java.util.ArrayList/*<java.lang.String>*/\n scopes = new java.util.ArrayList/*<java.lang.String>*/(); \n")
                .append("   while (leaf != null) { \n")
                .append("       java.lang.String tdClassName = leaf.getClass().getName(); \n")
                .append("       if (!tdClassName.equals(\"org.junit.jupiter.engine.descriptor.TestFactoryTestDescriptor\") && !tdClassName.equals(\"org.junit.jupiter.engine.descriptor.TestTemplateTestDescriptor\")) { \n")
                .append("           scopes.add(leaf.getDisplayName()); \n")
                .append("       } \n")
                .append("       leaf = leaf.getParent().orElse(null); \n")
                .append("   } \n");
        return code.toString();
    }

    public static String getDisplayNamePatchCode() {
        StringBuilder code = new StringBuilder();

        // Only test-template invocations and dynamic tests get their parent's display name
        // prepended. For example, parent "add(int)" and invocation "[1] 5" give "add(int) [1] 5".
        // Other tests keep their own name.
        code.append("   java.lang.String _bStackDisplayName = testDescriptor.getDisplayName(); \n")
                .append("   java.lang.String _bStackParentDisplayName = null; \n")
                .append("   org.junit.platform.engine.TestDescriptor _bStackTestParent = testDescriptor.getParent().orElse(null); \n")
                .append("   if (testDescriptor.isTest() && _bStackTestParent != null) { \n")
                .append("       _bStackParentDisplayName = _bStackTestParent.getDisplayName(); \n")
                .append("       boolean _bStackTestTemplate = \"test-template-invocation\".equals(testDescriptor.getUniqueId().getLastSegment().getType()); \n")
                .append("       boolean _bStackDynamicTest = \"dynamic-test\".equals(testDescriptor.getUniqueId().getLastSegment().getType()); \n")
                .append("       if (_bStackTestTemplate || _bStackDynamicTest) { \n")
                .append("           _bStackDisplayName = _bStackParentDisplayName + \" \" + _bStackDisplayName; \n")
                .append("       } \n")
                .append("   } \n");

        return code.toString();
    }

    public static String getRerunTestsPatchCode(String[] testUniqueIds) {
        StringBuilder code = new StringBuilder();

        // Every existing selector is cleared first, so discovery selects only the listed unique
        // ids; an empty array leaves no selectors at all.
        code.append(" this.selectors.clear(); \n");
        for (String testUniqueId : testUniqueIds) {
            String selectCode = " this.selectors.add(org.junit.platform.engine.discovery.DiscoverySelectors.selectUniqueId(\"" +
                    testUniqueId +
                    "\")); \n";
            code.append(selectCode);
        }
        return code.toString();
    }

}
