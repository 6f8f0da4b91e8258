/*
 * Checks that TestNGUtils still builds a "test_run" object for a method that has no @Test of its
 * own and inherits one from its class. It covers both a result event and the report of a disabled
 * method. The TestNG interfaces are dynamic proxies whose answers come from one shared map, filled
 * in the static block.
 */
package com.browserstack.testNgListeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.testng.ITestClass;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.internal.ConstructorOrMethod;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

class TestNGUtilsTest {

    // TestNG runs public methods of a class annotated with @Test, though the methods carry none.
    @org.testng.annotations.Test
    public static class ClassAnnotated {
        public void login() {
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answers.containsKey(method.getName()) ? answers.get(method.getName())
                        : method.getReturnType() == boolean.class ? (Object) false
                        : method.getReturnType() == int.class ? (Object) 0
                        : method.getReturnType() == long.class ? (Object) 0L : null);
    }

    /**
     * One map answers ITestResult, ITestContext and ITestNGMethod alike, so for example getName
     * returns "login" and getXmlTest the Login XmlTest on all three.
     */
    private static final Map<String, Object> answers = new HashMap<>();
    static {
        XmlSuite suite = new XmlSuite();
        suite.setName("Suite");
        // The suite file name is an absolute path made from the parent of the working directory
        // plus "proj/testng.xml".
        suite.setFileName(Paths.get("../").toAbsolutePath().normalize() + "/proj/testng.xml");
        XmlTest xmlTest = new XmlTest(suite);
        xmlTest.setName("Login");
        try {
            // getMethod throws a checked exception, which a static initializer must wrap.
            answers.put("getConstructorOrMethod", new ConstructorOrMethod(ClassAnnotated.class.getMethod("login")));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        answers.put("getMethodName", "login");
        answers.put("getName", "login");
        answers.put("getGroups", new String[0]);
        answers.put("getParameters", new Object[0]);
        answers.put("getStatus", ITestResult.SUCCESS);
        answers.put("isSuccess", true);
        answers.put("getCurrentXmlTest", xmlTest);
        answers.put("getXmlTest", xmlTest);
        // The test class gets a map of its own, because its getName has to return the class name
        // rather than "login".
        answers.put("getTestClass", stub(ITestClass.class, new HashMap<String, Object>() {{
            put("getName", "a.LoginTest");
            put("getXmlTest", xmlTest);
        }}));
        // The proxies read the map at call time, so the context stub also sees "getMethod", which
        // is added on the next line.
        answers.put("getTestContext", stub(ITestContext.class, answers));
        answers.put("getMethod", stub(ITestNGMethod.class, answers));
    }

    @Test
    void testEventOfAMethodWithoutItsOwnTestAnnotationKeepsTheTestRun() {
        // The event type string is "TestRunStarted", and null is passed as the second argument.
        JSONObject started = TestNGUtils.populateTestDataForBSTestOps(stub(ITestResult.class, answers), null, "TestRunStarted");
        // The second argument prints the whole JSON when the assertion fails.
        assertNotNull(started.get("test_run"), started.toString());
        assertEquals("login", ((JSONObject) started.get("test_run")).get("name"));
    }

    @Test
    void disabledTestWithoutItsOwnTestAnnotationKeepsTheTestRun() {
        ITestContext context = (ITestContext) answers.get("getTestContext");
        JSONObject disabled = TestNGUtils.reportDisabledTests(context, (ITestNGMethod) answers.get("getMethod"));
        assertNotNull(disabled.get("test_run"), disabled.toString());
        // The disabled report names the run after the method with " [ enabled = false ]" appended.
        assertEquals("login [ enabled = false ]", ((JSONObject) disabled.get("test_run")).get("name"));
    }
}
