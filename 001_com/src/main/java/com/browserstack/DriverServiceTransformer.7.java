package com.browserstack;

import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;

/**
 * Rewrites framework classes at load time with Javassist. Each helper compares the slash-separated
 * internal class name and leaves every other class untouched, so all helpers can run on every
 * class. Injected snippets are compiled as source, so every name in them must resolve in the
 * target method's scope.
 */
public class DriverServiceTransformer implements ClassFileTransformer {

    private void transformSerenityEventBus(
            String className,
            byte[] byteCode,
            CtClass ctClass,
            CtMethod[] ctMethods,
            CtConstructor[] ctConstructors
    ) throws Exception {
        // Only the single-String overload is patched, because the snippet reads the parameter by
        // its source name currentTestName. If that name can't be resolved, insertBefore throws and
        // the exception propagates out of this method.
        if(className.equalsIgnoreCase("net/thucydides/core/steps/session/TestSessionContext")){
            for(CtMethod method: ctMethods) {
                if(method.getName().equalsIgnoreCase("setCurrentTestName")
                        && method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V") ){
                    StringBuilder allEventPublisherStringBuilder = new StringBuilder();
                    allEventPublisherStringBuilder.append("try {\n");
                    allEventPublisherStringBuilder.append("     com.browserstack.utils.CurrentTestMap.setSerenity4CurrentTestName(currentTestName);\n");
                    // Failures are swallowed so the tracking call can never break Serenity's own
                    // setter.
                    allEventPublisherStringBuilder.append("} catch (java.lang.Throwable e) {}\n");
                    method.insertBefore(allEventPublisherStringBuilder.toString());
                }
            }
        }

        // Descriptors list each supported signature explicitly. Serenity ships Story and step
        // types under both net/thucydides/core and net/thucydides/model, and an unlisted signature
        // is left unpatched without any error.
        if(className.equalsIgnoreCase("net/thucydides/core/steps/StepEventBus")){
            for(CtMethod method: ctMethods){
                if(method.getName().equalsIgnoreCase("updateStoryUnderTest") &&
                        (method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/core/model/Story;)V") ||
                                method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/model/domain/Story;)V")) ){
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    abstractEventPublisherStringBuilder.append("try {\n");
                    abstractEventPublisherStringBuilder.append("    com.browserstack.serenityListeners.SerenityEventListener.testStoryStarted();\n");
                    // Unlike the test-name hook, failures here are printed, but they still never
                    // reach the caller.
                    abstractEventPublisherStringBuilder.append("} catch (java.lang.Throwable e) {\n");
                    abstractEventPublisherStringBuilder.append("      e.printStackTrace();\n");
                    abstractEventPublisherStringBuilder.append("}\n");
                    method.insertBefore(abstractEventPublisherStringBuilder.toString());
                }

                if(method.getName().equalsIgnoreCase("testStarted") ) {
                    // The true flag marks the overload that carries a ZonedDateTime, so the
                    // listener patch can use that extra argument.
                    if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V") ||
                            method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;)V")){
                        method.insertBefore(SerenityEventListener.getTestStartedPatch(false));
                    } else if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/time/ZonedDateTime;)V") ) {
                        method.insertBefore(SerenityEventListener.getTestStartedPatch(true));
                    }
                }

                if(method.getName().equalsIgnoreCase("testFinished")) {
                    if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Z)V") ) {
                        method.insertBefore(SerenityEventListener.getTestFinishedPatch(false));
                    } else if (method.getMethodInfo().getDescriptor().equalsIgnoreCase("(ZLjava/time/ZonedDateTime;)V")) {
                        method.insertBefore(SerenityEventListener.getTestFinishedPatch(true));
                    }
                }
                // A test failure is reported through the same finished patch as the plain (Z)V
                // testFinished.
                if(method.getName().equalsIgnoreCase("testFailed") &&
                        method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/Throwable;)V") ) {
                    method.insertBefore(SerenityEventListener.getTestFinishedPatch(false));
                }

                if(method.getName().equalsIgnoreCase("stepStarted")) {
                    if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/core/steps/ExecutedStepDescription;Z)V") ) {
                        method.insertBefore(SerenityEventListener.getStepMethodPatch("START", false));
                    } else if (method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/model/steps/ExecutedStepDescription;ZLjava/time/ZonedDateTime;)V") ) {
                        method.insertBefore(SerenityEventListener.getStepMethodPatch("START", true));
                    }
                }

                if(method.getName().equalsIgnoreCase("stepFinished")) {
                    if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("()V")) {
                        method.insertBefore(SerenityEventListener.getStepMethodPatch("FINISH",false));
                    } else if(method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/util/List;Ljava/time/ZonedDateTime;)V")) {
                        method.insertBefore(SerenityEventListener.getStepMethodPatch("FINISH",true));
                    }
                }

                // The two accepted stepFailed signatures take different argument lists, yet both
                // get the same patch with the flag set to false.
                if(method.getName().equalsIgnoreCase("stepFailed") &&
                        (method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/core/steps/StepFailure;)V")
                                || method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lnet/thucydides/model/steps/StepFailure;Ljava/util/List;)V"))){
                    method.insertBefore(SerenityEventListener.getStepMethodPatch("FAILED", false));
                }

                if(method.getName().equalsIgnoreCase("stepIgnored") &&
                        method.getMethodInfo().getDescriptor().equalsIgnoreCase("()V")){
                    method.insertBefore(SerenityEventListener.getStepMethodPatch("IGNORED", false));
                }

                if(method.getName().equalsIgnoreCase("stepPending") &&
                        method.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;)V")){
                    method.insertBefore(SerenityEventListener.getStepMethodPatch("PENDING", false));
                }
            }
        }
    }

    private void transformTestNGCucumberRunner(
            String className,
            byte[] byteCode,
            CtClass ctClass,
            CtMethod[] ctMethods,
            CtConstructor[] ctConstructors
    ) throws Exception{
        String classPath = JavaProperties.getClassPath();
        // This branch applies only when the classpath is known and the cucumber-core jar version
        // compares small against 4.8.1. Otherwise the old runner's event bus matches none of the
        // later branches and stays unpatched.
        if(classPath != null && UtilityMethods.isComparableVersionSmall(UtilityMethods.getJarVersion(classPath,"cucumber-core"),"4.8.1")
                && className.equalsIgnoreCase("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus")) {

            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("send")) {
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    abstractEventPublisherStringBuilder.append("try {");
                    // The code runs at the start of send, before the event is dispatched, so
                    // listeners see a step start before any plugin does.
                    abstractEventPublisherStringBuilder.append("if(event instanceof cucumber.api.event.TestStepStarted) {\n");
                    abstractEventPublisherStringBuilder.append("cucumber.api.event.TestStepStarted testStepEvent = (cucumber.api.event.TestStepStarted) event;\n");
                    abstractEventPublisherStringBuilder.append("String sessionName = testStepEvent.getTestCase().getName();\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(sessionName);\n");
                    abstractEventPublisherStringBuilder.append(" } else if (event instanceof cucumber.api.event.TestStepFinished){ \n");
                    abstractEventPublisherStringBuilder.append("cucumber.api.event.TestStepFinished testStepEvent = (cucumber.api.event.TestStepFinished) event;\n");
                    // Only Gherkin steps are reported on finish; hook steps are skipped by the
                    // instanceof check.
                    abstractEventPublisherStringBuilder.append("  if(testStepEvent.testStep instanceof cucumber.runner.PickleStepTestStep) {\n");
                    abstractEventPublisherStringBuilder.append("    cucumber.runner.PickleStepTestStep pickleStepTestStep = (cucumber.runner.PickleStepTestStep) testStepEvent.testStep;\n");
                    abstractEventPublisherStringBuilder.append("    com.browserstack.utils.CucumberUtilityMethods.testStepFinishedListener( testStepEvent.result.getStatus().firstLetterCapitalizedName(), testStepEvent.result.getErrorMessage(), pickleStepTestStep.getStepText());\n");
                    abstractEventPublisherStringBuilder.append("  }\n");
                    abstractEventPublisherStringBuilder.append(" }\n");
                    abstractEventPublisherStringBuilder.append("} catch (java.lang.Throwable e) {}");

                    method.insertBefore(abstractEventPublisherStringBuilder.toString());
                }
            }
        } else if(className.equalsIgnoreCase("io/cucumber/core/runtime/ThreadLocalRunnerSupplier$LocalEventBus")) {

            // This branch is not version-gated and covers the io.cucumber package layout.
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("send")) {
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    abstractEventPublisherStringBuilder.append("try {");
                    abstractEventPublisherStringBuilder.append("if(event instanceof io.cucumber.plugin.event.TestStepStarted) {\n");
                    abstractEventPublisherStringBuilder.append("io.cucumber.plugin.event.TestStepStarted testStepEvent = (io.cucumber.plugin.event.TestStepStarted) event;\n");
                    abstractEventPublisherStringBuilder.append("String sessionName = testStepEvent.getTestCase().getName();\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(sessionName);\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.stepStartedHandler(testStepEvent);\n");
                    abstractEventPublisherStringBuilder.append(" } else if (event instanceof io.cucumber.plugin.event.TestStepFinished){ \n");
                    // The utility listener is called before TestCaseListener for the same finished
                    // event. Both sit in one try, so if the first call throws, the second is
                    // skipped.
                    abstractEventPublisherStringBuilder.append("com.browserstack.utils.CucumberUtilityMethods.testStepFinishedListener((io.cucumber.plugin.event.TestStepFinished) event);\n");
                    abstractEventPublisherStringBuilder.append("io.cucumber.plugin.event.TestStepFinished testStepEvent = (io.cucumber.plugin.event.TestStepFinished) event;\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.stepFinishedHandler(testStepEvent);\n");
                    abstractEventPublisherStringBuilder.append(" } else if (event instanceof io.cucumber.plugin.event.TestCaseStarted){ \n");
                    abstractEventPublisherStringBuilder.append("io.cucumber.plugin.event.TestCaseStarted testCaseEvent = (io.cucumber.plugin.event.TestCaseStarted) event;\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.caseStartedHandler(testCaseEvent);\n");
                    abstractEventPublisherStringBuilder.append(" } else if (event instanceof io.cucumber.plugin.event.TestCaseFinished){ \n");
                    abstractEventPublisherStringBuilder.append("io.cucumber.plugin.event.TestCaseFinished testCaseEvent = (io.cucumber.plugin.event.TestCaseFinished) event;\n");
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.caseFinishedHandler(testCaseEvent);\n");
                    abstractEventPublisherStringBuilder.append(" }\n");
                    abstractEventPublisherStringBuilder.append("} catch (java.lang.Throwable e) {}");

                    method.insertBefore(abstractEventPublisherStringBuilder.toString());
                }
            }

        } else if(className.equalsIgnoreCase("cucumber/runtime/java/JavaHookDefinition")){
            // No try/catch wraps this snippet, so an exception in it propagates out of the hook's
            // execute.
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("execute")) {
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    // Only @After hooks trigger a step-start notification, using the scenario's
                    // name.
                    abstractEventPublisherStringBuilder.append("if (method.getDeclaredAnnotations() != null) {\n");
                    abstractEventPublisherStringBuilder.append("for(int i= 0; i< method.getDeclaredAnnotations().length; i++){\n" +
                            "            if ((method.getDeclaredAnnotations()[i].annotationType() != null) && (method.getDeclaredAnnotations()[i].annotationType().equals(cucumber.api.java.After.class))) {\n" +
                            "                com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(scenario.getName());\n" +
                            "            }\n" +
                            "        }\n");
                    abstractEventPublisherStringBuilder.append("}\n");

                    method.insertBefore(abstractEventPublisherStringBuilder.toString());
                }
            }
        } else if(className.equalsIgnoreCase("cucumber/runtime/Runtime")){
            for (CtMethod method : ctMethods) {
                if (method.getName().equalsIgnoreCase("addStepToCounterAndResult")) {
                    // Step and hook results feed the same status call with an empty third
                    // argument.
                    method.insertBefore("com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");");
                }
                if (method.getName().equalsIgnoreCase("addHookToCounterAndResult")) {
                    method.insertBefore("com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");");
                }
            }
        } else if(className.equalsIgnoreCase("io/cucumber/plugin/event/TestSourceRead")){
            for(CtConstructor constructor : ctConstructors){
                String constructorDescriptor = constructor.getMethodInfo().getDescriptor();

                // Only the (Instant, URI, String) constructor is patched.
                if(constructorDescriptor.equalsIgnoreCase("(Ljava/time/Instant;Ljava/net/URI;Ljava/lang/String;)V")){
                    StringBuilder abstractEventPublisherStringBuilder = new StringBuilder();
                    abstractEventPublisherStringBuilder.append("com.browserstack.cucumberListeners.TestCaseListener.featureStartedHandler(this);\n");
                    // The handler is added with insertAfter, so it receives the object only after
                    // the constructor body has run, and only when that body returns normally.
                    constructor.insertAfter(abstractEventPublisherStringBuilder.toString());
                }
            }
        }
    }

    private void transformDataProviderAnnotation(
            String className, byte[] byteCode,
            CtClass ctClass,
            CtMethod[] ctMethods,
            CtConstructor[] ctConstructors) throws CannotCompileException {

        if (className.equalsIgnoreCase("org/testng/internal/annotations/DataProviderAnnotation")){
            for(CtMethod method: ctMethods) {
                // Inserting return true at method entry means isParallel always reports true,
                // whatever the annotation declared.
                if(method.getName().equalsIgnoreCase("isParallel")){
                    method.insertBefore("return true;\n");
                }
            }
        }
    }

    private void transformLog4TestngLogger(String className,
                                           byte[] byteCode,
                                           CtClass ctClass,
                                           CtMethod[] ctMethods,
                                           CtConstructor[] ctConstructors) throws CannotCompileException {

        if (className.equalsIgnoreCase("org/testng/log4testng/Logger")){
            for(CtMethod method: ctMethods) {

                // Membership here is case-sensitive, unlike the equalsIgnoreCase checks elsewhere.
                // Overloads that share a listed name are all patched.
                if(Arrays.asList(Constants.MODIFY_LOG4TESTNG_METHODS).contains(method.getName())){
                    StringBuilder patchLogsPublisherStringBuilder = new StringBuilder();
                    patchLogsPublisherStringBuilder.append("try {");
                    // The level string is the logger method's name upper-cased, so warn becomes
                    // "WARN". It is spliced between quotes in the generated source.
                    patchLogsPublisherStringBuilder.append("  com.browserstack.utils.LogReportingAPI.logToObservability(\"" + method.getName().toUpperCase() +  "\", message);");
                    patchLogsPublisherStringBuilder.append("} catch (java.lang.Throwable e) {}");

                    String patch = patchLogsPublisherStringBuilder.toString();
                    try {
                        method.insertBefore(patch);
                    } catch(CannotCompileException e) {
                        // parameter name not available: refer to the first argument positionally
                        method.insertBefore(patch.replace("message", "$1"));
                    }
                }

            }
        }
    }

}
