package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.junit5.JunitExecutionListener;
import com.browserstack.junit5.JunitPatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Rewrites classes from Cucumber, the JUnit Platform and Maven Surefire with Javassist as they
 * load. Each transform method acts only on its own class names, which arrive in JVM internal slash
 * form. browserStackConfig is dereferenced without a null check, so it must be set before any
 * transform runs.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
    private BrowserStackConfig browserStackConfig;

    private void transformPluginOption(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {
        // The testng and non-testng branches exclude each other, so each run patches the reporter
        // file through only one of PluginOption or RuntimeOptionsBuilder.
        if (className.equalsIgnoreCase("io/cucumber/core/options/PluginOption") && browserStackConfig.getFramework().contains("testng")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                if (descriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/String;)V")) {
                    // Inserted code runs before the constructor body, so reassigning the parameter
                    // changes the value the body stores. Javassist can only resolve parameters by
                    // name when the target class has a local variable table.
                    ctConstructor.insertBefore("argument = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(pluginClass, argument);\n");
                }
            }
        } else if (className.equalsIgnoreCase("io/cucumber/core/options/RuntimeOptionsBuilder") && !browserStackConfig.getFramework().contains("testng")) {
            for (CtMethod ctMethod: declaredMethods) {
                if (ctMethod.getName().equalsIgnoreCase("addPluginName")) {
                    // The injected source names the addPluginName parameter, so that name must
                    // match the loaded Cucumber version. 6.2.0 is where it switches between
                    // pluginSpecification and name. A missing "cucumber" key passes null to the
                    // comparison.
                    if (!UtilityMethods.isComparableVersionSmall((String)browserStackConfig.getFrameworkVersionMap().get("cucumber"), "6.2.0")) {
                        ctMethod.insertBefore(" pluginSpecification = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(pluginSpecification);\n");
                    } else {
                        ctMethod.insertBefore(" name = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(name);\n");
                    }
                }
            }
        }

    }

    private void transformDefaultParallelExecutionConfiguration(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {
        if (className.equalsIgnoreCase("org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                StringBuilder code = new StringBuilder();
                String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                // Only patched when platformIndex is set and a parallel count exists. Running
                // before the body makes the constructor store the overridden pool size. For
                // example, a count of 5 yields "maxPoolSize = 5;".
                if (descriptor.equalsIgnoreCase("(IIIII)V") && (platformIndex != null) && browserStackConfig.getNumberOfParallels() != null) {
                    code.append("maxPoolSize = " + browserStackConfig.getNumberOfParallels().toString() + ";");
                    code.append("minimumRunnable = 0;");
                    ctConstructor.insertBefore(code.toString());
                }

            }

        }

    }

    /**
     * Any Throwable from injected code is printed to stdout instead of propagating into the host
     * framework's method.
     */
    private String wrapWithTryCatch(String defaultCode) {
        return "try {\n" + defaultCode + "} catch (java.lang.Throwable e) { java.lang.System.out.println(\"error in patching\" + e.toString() + \" \" +   e.getMessage()); } \n";
    }

    private void transformJunitExecution(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException, NotFoundException {
        String junit5Version = browserStackConfig.getJunit5Version();

        try {
            if (className.equalsIgnoreCase("org/junit/platform/launcher/core/ExecutionListenerAdapter")) {
                for (CtMethod ctMethod: declaredMethods) {
                    if (ctMethod.getName().equals("executionStarted")) {
                        StringBuilder patchCode = new StringBuilder().append(JunitExecutionListener.getTestTagsPatchCode())
                                .append(JunitExecutionListener.getClassAndMethodPatchCode())
                                .append(JunitPatchUtils.getScopesPatchCode())
                                .append(JunitPatchUtils.getDisplayNamePatchCode())
                                .append("  com.browserstack.junit5.JunitExecutionListener.executionStarted(testDescriptor.isTest(), testDescriptor.getUniqueId().toString(), _bStackDisplayName, _bStackClassName, _bStackTestTags, _bStackMethod, scopes, (java.lang.Object) testDescriptor, _bStackParentDisplayName); \n ");
                        // The appended fragments declare the _bStack locals and scopes that the
                        // final call reads, so they must come before it in this order.
                        ctMethod.insertBefore(patchCode.toString());
                    } else if (ctMethod.getName().equals("executionFinished")) {
                        StringBuilder patchCode = new StringBuilder()
                                .append("  java.lang.String _bStackTestStatus = testExecutionResult.getStatus().toString(); \n ")
                                .append("  java.lang.Throwable _bStackThrowable = testExecutionResult.getThrowable().orElse(null); \n ")
                                .append(JunitExecutionListener.getParentIdPatchCode())
                                .append("  com.browserstack.junit5.JunitExecutionListener.executionFinished(testDescriptor.isTest(), testDescriptor.getUniqueId().toString(), _bStackParentId, _bStackTestStatus, (java.lang.Throwable) _bStackThrowable); \n ");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    }

                    if (ctMethod.getName().equals("executionSkipped")) {
                        StringBuilder patchCode = new StringBuilder().append(JunitExecutionListener.getTestTagsPatchCode())
                                .append(JunitExecutionListener.getClassAndMethodPatchCode())
                                .append(JunitExecutionListener.getParentIdPatchCode())
                                .append(JunitPatchUtils.getScopesPatchCode())
                                .append(JunitPatchUtils.getDisplayNamePatchCode())
                                .append("  com.browserstack.junit5.JunitExecutionListener.executionSkipped(testDescriptor.isTest(), testDescriptor.getUniqueId().toString(), _bStackDisplayName, _bStackClassName, _bStackTestTags, _bStackParentId, _bStackMethod, scopes ); \n ");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    }
                }
            } else if (className.equalsIgnoreCase(JunitPatchUtils.getClassDescriptorClass())) {
                for (CtMethod ctMethod: declaredMethods) {
                    if (ctMethod.getName().equals("invokeMethodInExtensionContext")) {
                        // The generic type sits in a comment because the Javassist compiler does
                        // not accept generics.
                        StringBuilder patchBefore = new StringBuilder().append("com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) context.getTestClass().orElse(null), null); ");
                        StringBuilder patchInsert = new StringBuilder().append("com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) context); ");

                        // For JUnit 5 versions up to 5.5.0, a Throwable handler is added.
                        // Javassist requires that catch code to end by throwing or returning. It
                        // is added before the inserts, so it wraps only the original body.
                        if (!UtilityMethods.isComparableVersionLarge(junit5Version, "5.5.0")) {
                            ctMethod.addCatch(JunitPatchUtils.getHookFailCatchCode(), ClassPool.getDefault().get("java.lang.Throwable"));
                        }
                        ctMethod.insertBefore(wrapWithTryCatch(patchBefore.toString()));
                        // Without asFinally, code from insertAfter runs only on normal return, so
                        // a throwing hook never reaches hookFinish here.
                        ctMethod.insertAfter(wrapWithTryCatch(patchInsert.toString()));

                    } else if (ctMethod.getName().contains("lambda$invokeBeforeAllMethods")) {
                        StringBuilder patchBefore = new StringBuilder().append(" com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) extensionContext.getTestClass().orElse(null), extensionContext.getUniqueId().toString());");
                        StringBuilder patchInsert = new StringBuilder().append(" com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) extensionContext);");

                        if (!UtilityMethods.isComparableVersionLarge(junit5Version, "5.5.0")) {
                            ctMethod.addCatch(JunitPatchUtils.getHookFailCatchCode(), ClassPool.getDefault().get("java.lang.Throwable"));
                        }

                        ctMethod.insertBefore(wrapWithTryCatch(patchBefore.toString()));
                        ctMethod.insertAfter(wrapWithTryCatch(patchInsert.toString()));
                    }
                    else if (ctMethod.getName().equals("invokeBeforeAllMethodExecutionExceptionHandlers")) {
                        StringBuilder patchCode = new StringBuilder()
                            .append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));

                    } else if (ctMethod.getName().contains(JunitPatchUtils.getAfterAllMethodName()) && ctMethod.getSignature().startsWith("(Ljava/lang/reflect/Method;")) {

                        StringBuilder patchBefore = new StringBuilder().append(" com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) extensionContext.getTestClass().orElse(null), extensionContext.getUniqueId().toString());");
                        StringBuilder patchInsert = new StringBuilder().append(" com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) extensionContext);");

                        if (!UtilityMethods.isComparableVersionLarge(junit5Version, "5.5.0")) {
                            ctMethod.addCatch(JunitPatchUtils.getHookFailCatchCode(), ClassPool.getDefault().get("java.lang.Throwable"));
                        }

                        ctMethod.insertBefore(wrapWithTryCatch(patchBefore.toString()));
                        ctMethod.insertAfter(wrapWithTryCatch(patchInsert.toString()));
                    } else if (ctMethod.getName().equals("invokeAfterAllMethodExecutionExceptionHandlers")) {
                        StringBuilder patchCode = new StringBuilder()
                            .append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    }
                }
            } else if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")) {
                for (CtMethod ctMethod: declaredMethods) {
                    if (ctMethod.getName().equals("invokeBeforeEachExecutionExceptionHandlers")) {
                        StringBuilder patchCode = new StringBuilder()
                            .append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    } else if (ctMethod.getName().equals("invokeAfterEachExecutionExceptionHandlers")) {
                         StringBuilder patchCode = new StringBuilder()
                                .append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                        ctMethod.insertBefore(wrapWithTryCatch(patchCode.toString()));
                    }
                }
            } else if (className.equalsIgnoreCase("org/junit/platform/launcher/core/LauncherDiscoveryRequestBuilder")) {
                String rerunTests = browserStackConfig.getRerunTests();

                // With no rerun list, build() is left untouched.
                if (rerunTests != null) {
                    String[] rerunTestSplit = JunitExecutionListener.getRerunTests(rerunTests);
                    for (CtMethod ctMethod: declaredMethods) {
                        if (ctMethod.getName().equals("build")) {
                            // The filter goes in before build() runs, so the discovery request it
                            // returns already reflects the rerun list.
                            ctMethod.insertBefore(JunitPatchUtils.getRerunTestsPatchCode(rerunTestSplit));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure while patching a JUnit class is logged at debug level and not passed to
            // the caller. Methods already modified before the failure stay modified on ctClass.
            LOGGER.debug("Exception in patching Junit Execution " + e.getMessage());
        }

    }

    private void transformBooterDeserializer(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {

        if (className.equalsIgnoreCase("org/apache/maven/surefire/booter/BooterDeserializer")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                StringBuilder code = new StringBuilder();
                String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                if (descriptor.equalsIgnoreCase("(Ljava/io/InputStream;)V") && (platformIndex != null) && browserStackConfig.getNumberOfParallels() != null) {
                    // A single parallel leaves Surefire's own settings unchanged.
                    if (browserStackConfig.getNumberOfParallels().intValue() > 1) {
                        // perCoreThreadCount false makes the thread count absolute instead of
                        // multiplied by CPU cores.
                        code.append("properties.getProperties().put(\"perCoreThreadCount\", Boolean.toString(false));\n");
                        if (browserStackConfig.getFramework().contains("cucumber")) {
                            code.append("properties.getProperties().put(\"parallel\", \"methods\");\n");
                            // The count is baked into the generated source as a literal. For
                            // example, 4 yields Integer.toString(4).
                            code.append("properties.getProperties().put(\"threadcountmethods\", Integer.toString(" + browserStackConfig.getNumberOfParallels() + "));\n");
                        } else {
                            code.append("properties.getProperties().put(\"parallel\", \"classes\");\n");
                            code.append("properties.getProperties().put(\"threadcountclasses\", Integer.toString(" + browserStackConfig.getNumberOfParallels() + "));\n");
                        }
                        // Inserted after the body, so these puts override values the constructor
                        // read from the stream.
                        ctConstructor.insertAfter(code.toString());
                    }
                }
            }
        }
    }

    private void transformSurefireReports(String className, byte[] classfileBuffer, CtClass ctClass, CtMethod[] declaredMethods, CtConstructor[] declaredConstructors) throws CannotCompileException {
        // Must name a parameter of the patched constructors: name for junit4, source otherwise.
        String varToBeModified = "source";
        if (browserStackConfig.getFramework().contains("junit4")) {
            varToBeModified = "name";
        }

        if (className.equalsIgnoreCase("org/apache/maven/surefire/api/report/SimpleReportEntry")) {

            for (CtConstructor ctConstructor : declaredConstructors) {

                String descriptor = ctConstructor.getMethodInfo().getDescriptor();
                // Covers the two constructor shapes in the api.report package, with and without
                // the leading RunMode and Long arguments.
                if (descriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/api/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")
                        || descriptor.equalsIgnoreCase("(Lorg/apache/maven/surefire/api/report/RunMode;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/api/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    // The empty catch leaves the original value if renaming fails.
                    ctConstructor.insertBefore("try { " + varToBeModified + " = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(" + varToBeModified + "); } catch (java.lang.Throwable e) {} \n");
                }
            }
        } else if (className.equalsIgnoreCase("org/apache/maven/surefire/report/SimpleReportEntry")) {
            for (CtConstructor ctConstructor : declaredConstructors) {
                // The checks are ordered: 3.0.0-M3 or later expects the eight-argument form, 2.20
                // or later the six-argument form, and any version the five-argument form. A
                // missing "surefire-api" key passes null to the comparisons.
                if (!UtilityMethods.isComparableVersionSmall((String)browserStackConfig.getFrameworkVersionMap().get("surefire-api"), "3.0.0-M3") && ctConstructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    ctConstructor.insertBefore("try { " + varToBeModified + " = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(" + varToBeModified + "); } catch (java.lang.Throwable e) {} \n");
                } else if (!UtilityMethods.isComparableVersionSmall((String)browserStackConfig.getFrameworkVersionMap().get("surefire-api"), "2.20") && ctConstructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    ctConstructor.insertBefore("try { " + varToBeModified + " = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(" + varToBeModified + "); } catch (java.lang.Throwable e) {} \n");
                } else if (ctConstructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;)V")) {
                    ctConstructor.insertBefore("try { " + varToBeModified + " = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(" + varToBeModified + "); } catch (java.lang.Throwable e) {} \n");
                }
            }
        }
    }
}
