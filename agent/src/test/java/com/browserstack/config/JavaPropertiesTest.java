package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The command line each per-platform child JVM is started with: this JVM's own, rebuilt. */
class JavaPropertiesTest {

    @Test
    void theChildRunsTheSameJavaClassPathJvmOptionsAndMainCommand() throws Exception {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        List<String> command = Arrays.asList(JavaProperties.getProcessCommandLine());

        assertEquals(System.getProperty("java.home") + "/bin/java", command.get(0));
        assertEquals(Arrays.asList("-classpath", runtime.getClassPath()), command.subList(1, 3));
        // The JVM options carry -javaagent, so each child is patched too.
        List<String> jvmOptions = runtime.getInputArguments();
        assertEquals(jvmOptions, command.subList(3, 3 + jvmOptions.size()));

        // Then the main command (here surefire's booter jar and its arguments), the jar preceded by -jar.
        List<String> main = new ArrayList<>(command.subList(3 + jvmOptions.size(), command.size()));
        for (int i = 0; i < main.size(); i++) {
            if (main.get(i).contains(".jar")) {
                assertEquals("-jar", main.get(i - 1), main.toString());
                main.remove(--i);
            }
        }
        assertEquals(System.getProperty("sun.java.command"), String.join(" ", main));
    }

    @Test
    void onlyAMainJarIsPrecededByJar() throws Exception {
        Method processed = JavaProperties.class.getDeclaredMethod("getProcessedCommand", String.class);
        processed.setAccessible(true);
        assertEquals(Arrays.asList("example.Main", "lib/data.jar"), processed.invoke(null, "example.Main lib/data.jar"));
        assertEquals(Arrays.asList("-jar", "app.jar", "other.jar"), processed.invoke(null, "app.jar other.jar"));
    }
}
