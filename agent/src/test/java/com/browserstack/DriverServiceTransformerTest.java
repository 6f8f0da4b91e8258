/*
 * Checks the Java source text that DriverServiceTransformer's private methods produce by calling
 * them through reflection, compiling each returned snippet with javassist into a throwaway static
 * method, and running it. The tests compare the objects that method builds with the inputs they
 * started from. All tests share the BrowserStackConfig singleton, so each one first resets
 * capabilities and the Selenium version, and afterwards clears local testing, the app options and
 * any LocalFactory that startedTunnel installed. The JUnit 5 case instead patches
 * TestMethodTestDescriptor itself, loads it in its own loader, and checks that the session
 * registered in BrowserStackDriverMap ends up marked failed.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.utils.BrowserStackDriverMap;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.Loader;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The source snippets DriverServiceTransformer builds, compiled with javassist into a method whose
 * parameter is named capabilities (as in RemoteWebDriver's constructor) and run.
 */
class DriverServiceTransformerTest {

    /**
     * A process-wide singleton, so anything set here carries into later tests unless the before
     * and after hooks undo it.
     */
    private final BrowserStackConfig config = BrowserStackConfig.getInstance();
    private final DriverServiceTransformer transformer = new DriverServiceTransformer();

    @BeforeEach
    void plainConfig() {
        config.setCapabilities(new HashMap<>());
        config.setSeleniumVersion("4.8.3");
        // The transformer is handed the same singleton, so whatever a test sets on config is what
        // the called methods read.
        transformer.setBrowserStackConfig(config);
    }

    @AfterEach
    void noTunnel() throws Exception {
        config.setBrowserstackLocal(false);
        config.setAppOptions(null);
        // A null target writes the static field; without this, the factory from startedTunnel
        // would still give a tunnel identifier to later tests.
        setField(LocalFactory.class, null, "instance", null);
    }

    @Test
    void decimalOptionsKeepTheirValues() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("idleTimeout", 1.5);
        options.put("ratio", 2.5f);
        options.put("retries", 3);
        // Using the prefix bstack, the tests read the built map from the variable
        // bstackoptionsMap. The map only equals the input if each literal keeps its type: 1.5 must
        // come back as a Double, 2.5f as a Float and 3 as an Integer, since Float and Double
        // values never equal each other.
        String snippet = (String) call("parseOptionsToInjectInBuilder", "bstack", options, new StringBuilder());
        assertEquals(options, run(snippet, "bstackoptionsMap"));
    }

    @Test
    void optionTextWithBackslashesOrQuotesIsKeptAsWritten() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        // The Java literal holds C:\new\app.apk; if it were pasted into the snippet unescaped, the
        // \n would compile to a newline and the map would differ.
        options.put("app", "C:\\new\\app.apk");
        // Quotes that are not escaped would end the generated string literal early, and the
        // snippet would not compile.
        options.put("name", "say \"hi\"");
        String snippet = (String) call("parseOptionsToInjectInBuilder", "bstack", options, new StringBuilder());
        assertEquals(options, run(snippet, "bstackoptionsMap"));
    }

    @Test
    void nestedMapsWithDottedKeysAreKept() throws Exception {
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("download.default_directory", "/tmp/downloads");
        HashMap<String, Object> nested = new HashMap<>();
        nested.put("profile.content_settings", prefs);
        HashMap<String, Object> options = new HashMap<>();
        options.put("prefs", nested);
        // Two levels of nested maps whose keys contain dots; these keys must stay whole and not be
        // split into further levels.
        String snippet = (String) call("parseOptionsToInjectInBuilder", "chromeOptions", options, new StringBuilder());
        assertEquals(options, run(snippet, "chromeOptionsoptionsMap"));
    }

    @Test
    void aWindowsAppPathIsKeptAsWritten() throws Exception {
        HashMap<String, String> appOptions = new HashMap<>();
        appOptions.put("app", "C:\\apps\\new.apk");
        config.setAppOptions(appOptions);
        // modifyBrowserStackCaps takes no arguments, and its snippet writes into the parameter
        // itself, so capabilities is what gets returned.
        Capabilities caps = (Capabilities) run((String) call("modifyBrowserStackCaps"), "capabilities");
        assertEquals("C:\\apps\\new.apk", caps.getCapability("app"));
    }

    @Test
    void jsonWireCapsSendTheTunnelsIdentifierWhenOnlyTheLocalFactoryHoldsIt() throws Exception {
        // Local options are null here, so the identifier can only come from the LocalFactory
        // instance.
        startedTunnel("tunnel-7");
        Capabilities caps = (Capabilities) run((String) call("modifyBrowserStackCaps"), "capabilities");
        assertEquals("tunnel-7", caps.getCapability("browserstack.localIdentifier"));
    }

    @Test
    void w3cCapsSendTheTunnelsIdentifierWhenOnlyTheLocalFactoryHoldsIt() throws Exception {
        startedTunnel("tunnel-7");
        // W3C capabilities nest the identifier under bstack:options as localIdentifier, whereas
        // JSON wire uses the flat browserstack.localIdentifier key.
        Capabilities caps = (Capabilities) run((String) call("modifyBrowserStackW3CCaps"), "capabilities");
        assertEquals("tunnel-7", ((Map<?, ?>) caps.getCapability("bstack:options")).get("localIdentifier"));
    }

    @Test
    void playwrightCapsSendTheTunnelsIdentifierWhenOnlyTheLocalFactoryHoldsIt() throws Exception {
        startedTunnel("tunnel-7");
        // Playwright capabilities come back as a JSONObject directly, so nothing needs compiling.
        JSONObject caps = (JSONObject) call("getPlaywrightCaps");
        assertEquals("tunnel-7", caps.get("browserstack.localIdentifier"));
    }

    @Test
    void aJunit5TestThatThrowsWithoutAMessageLeavesItsSessionFailed() throws Exception {
        config.setFramework("junit5");
        config.setJunit5Version("5.10.2");
        // A separate pool that also searches the system class path, so the patched descriptor does
        // not touch the default pool that run uses.
        ClassPool pool = new ClassPool(true);
        CtClass descriptor = pool.get("org.junit.jupiter.engine.descriptor.TestMethodTestDescriptor");
        call("transformTestMethodTestDescriptor", "org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor", null,
                descriptor, descriptor.getDeclaredMethods(), descriptor.getDeclaredConstructors());
        Loader loader = new Loader(getClass().getClassLoader(), pool);
        // Delegating these packages makes the patched class share the test's BrowserStackDriverMap
        // state and RemoteWebDriver class; without this it would update a copy of the map of its
        // own.
        loader.delegateLoadingOf("com.browserstack.");
        loader.delegateLoadingOf("org.openqa.");
        Class<?> patched = loader.loadClass(descriptor.getName());
        Method handlers = patched.getDeclaredMethod("invokeTestExecutionExceptionHandlers",
                loader.loadClass("org.junit.jupiter.engine.extension.ExtensionRegistry"),
                loader.loadClass("org.junit.jupiter.api.extension.ExtensionContext"), Throwable.class);
        handlers.setAccessible(true);
        // The map is keyed by the thread id cast to int, which the patched code is expected to
        // look up on this same thread.
        int thread = (int) Thread.currentThread().getId();
        TestNgCurrentRemoteWebdriver session = new TestNgCurrentRemoteWebdriver(
                (RemoteWebDriver) unsafe().allocateInstance(RemoteWebDriver.class), thread, "session-1", null, null, null);
        BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(thread, session);
        try {
            // Registry and context are null, and the exception has no message, which is the case
            // being checked.
            handlers.invoke(unsafe().allocateInstance(patched), null, null, new NullPointerException());
        } catch (InvocationTargetException e) {
            // JUnit's own handler code after the patch has no registry to work with.
        } finally {
            // Removed in finally, so a failing invoke does not leave the entry behind for other
            // tests.
            BrowserStackDriverMap.removeFromTestNgCurrentRemoteWebdriverHashMap(thread);
        }
        assertEquals("failed", session.getSessionStatus());
    }

    /** Local testing on, no local options, and a LocalFactory (made without starting a process) holding the identifier. */
    private void startedTunnel(String localIdentifier) throws Exception {
        config.setBrowserstackLocal(true);
        config.setBrowserStackLocalOptions(null);
        // Allocated without its constructor, so no tunnel process starts; only the identifier
        // field gets set.
        Object factory = unsafe().allocateInstance(LocalFactory.class);
        setField(LocalFactory.class, factory, "localIdentifier", localIdentifier);
        setField(LocalFactory.class, null, "instance", factory);
    }

    /**
     * Runs the first declared method whose name and argument count match. If two overloads share a
     * count, which one runs depends on the order getDeclaredMethods returns. Exceptions the method
     * throws arrive wrapped in InvocationTargetException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : DriverServiceTransformer.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(transformer, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object run(String snippet, String result) throws Exception {
        // The nanoTime suffix gives every compiled class a new name, so repeated calls never
        // define the same class twice.
        CtClass patched = ClassPool.getDefault().makeClass("com.browserstack.Patched" + System.nanoTime());
        // The snippet must be plain statements, and result must name a variable that it declares,
        // or capabilities itself.
        patched.addMethod(CtNewMethod.make("public static Object m(org.openqa.selenium.Capabilities capabilities) {\n"
                + snippet + "\n return " + result + "; }", patched));
        // Defined next to the test class in its loader and package, and run against an empty
        // MutableCapabilities.
        return patched.toClass(DriverServiceTransformerTest.class).getMethod("m", Capabilities.class)
                .invoke(null, new MutableCapabilities());
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static sun.misc.Unsafe unsafe() throws Exception {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        return (sun.misc.Unsafe) theUnsafe.get(null);
    }
}
