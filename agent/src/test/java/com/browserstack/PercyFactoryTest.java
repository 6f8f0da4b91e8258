/*
 * Serves a fixed status and body from a JDK HttpServer on a free local port under the
 * project-token path, and points BROWSERSTACK_STANDIN_URL at it by writing into the map behind
 * System.getenv. It then calls the private fetchPercyToken on a PercyFactory created without a
 * constructor. The previous variable value is restored and the server stopped in finally.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.browserstack.config.BrowserStackConfig;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** PercyFactory.fetchPercyToken against a local token endpoint (BROWSERSTACK_STANDIN_URL). */
class PercyFactoryTest {

    @Test
    void theTokenInTheAnswerIsReturned() throws Exception {
        assertEquals("auto_1f2e", fetchToken(200, "{\"token\":\"auto_1f2e\"}"));
    }

    @Test
    void anAnswerWithoutTokenGivesNoTokenRatherThanTheTextNull() throws Exception {
        // The answer is 200 but has no token key, so the expected result is null, not the
        // four-letter string null.
        assertNull(fetchToken(200, "{\"project_name\":\"Shop\"}"));
    }

    @Test
    void aRefusalGivesNoToken() throws Exception {
        // A 401 gives null even though the body is valid JSON.
        assertNull(fetchToken(401, "{\"error\":\"Unauthorized\"}"));
    }

    private static String fetchToken(int status, String answer) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/app_percy/get_project_token", x -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the response is not chunked.
            x.sendResponseHeaders(status, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        Map<String, String> env = writableEnvironment();
        // put returns the earlier value, or null if the variable was absent, so the finally block
        // knows how to restore it.
        String before = env.put("BROWSERSTACK_STANDIN_URL", "http://localhost:" + server.getAddress().getPort());
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            HashMap<String, Object> capabilities = new HashMap<>();
            capabilities.put("projectName", "Shop");
            config.setCapabilities(capabilities);
            // An instance without running the constructor, which would go on to start Percy.
            Object factory = unsafe().allocateInstance(PercyFactory.class);
            Method fetch = PercyFactory.class.getDeclaredMethod("fetchPercyToken", BrowserStackConfig.class);
            fetch.setAccessible(true);
            return (String) fetch.invoke(factory, config);
        } finally {
            // Remove the variable if it did not exist before, otherwise put the old value back, so
            // later tests see the original environment.
            if (before == null) {
                env.remove("BROWSERSTACK_STANDIN_URL");
            } else {
                env.put("BROWSERSTACK_STANDIN_URL", before);
            }
            server.stop(0);
        }
    }

    /** The map behind System.getenv(): Constants.address reads the stand-in address from the environment only. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> writableEnvironment() throws Exception {
        Map<String, String> env = System.getenv();
        // Reads the private field m of the read-only map returned by System.getenv; changes made
        // through it show up in later getenv calls in this JVM.
        return (Map<String, String>) unsafe().getObject(env, unsafe().objectFieldOffset(env.getClass().getDeclaredField("m")));
    }

    private static sun.misc.Unsafe unsafe() throws Exception {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        return (sun.misc.Unsafe) theUnsafe.get(null);
    }
}
