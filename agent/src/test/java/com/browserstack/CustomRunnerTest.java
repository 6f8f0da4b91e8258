/*
 * Builds a CustomRunner for platforms "0" and "1" from a parent command that carries a jdwp agent
 * option. It then reads the private commandArray back through reflection to compare the results.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** A debugger option in the parent's command line: only the first platform's child keeps one. */
class CustomRunnerTest {

    @Test
    void platformZeroWaitsForADebuggerOnAFreePortTheOthersRunWithout() throws Exception {
        String[] parent = {"java", "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=5005", "-cp", "app.jar", "Main"};

        // Platform 0 keeps all five elements: the jdwp option stays in place but is rewritten to
        // suspend=y with address "*:" and a port.
        String[] first = command(new CustomRunner(parent, "0", "", "", "", "", ""));
        assertEquals(5, first.length);
        assertTrue(first[1].startsWith("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:"), first[1]);
        // Only a positive port after the last colon is required, not the parent's 5005.
        assertTrue(Integer.parseInt(first[1].substring(first[1].lastIndexOf(':') + 1)) > 0, first[1]);

        // Platform 1 drops the jdwp option and keeps the other four elements in their original
        // order.
        assertArrayEquals(new String[]{"java", "-cp", "app.jar", "Main"}, command(new CustomRunner(parent, "1", "", "", "", "", "")));
    }

    private static String[] command(CustomRunner runner) throws Exception {
        Field field = CustomRunner.class.getDeclaredField("commandArray");
        field.setAccessible(true);
        return (String[]) field.get(runner);
    }
}
