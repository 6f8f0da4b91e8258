package com.browserstack.logger;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.api.Test;

class BrowserstackLoggerFactoryTest {

    /** A copy of the class loaded where browserstack-logback.xml cannot be found still hands out loggers. */
    @Test
    void withoutTheLogbackResourceTheClassStillLoads() throws Exception {
        ClassLoader parent = BrowserstackLoggerFactoryTest.class.getClassLoader();
        String name = BrowserstackLoggerFactory.class.getName();
        ClassLoader hiding = new ClassLoader(parent) {
            @Override
            public URL getResource(String resource) {
                return resource.equals("browserstack-logback.xml") ? null : super.getResource(resource);
            }

            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        bytes.write(chunk, 0, n);
                    }
                    return defineClass(className, bytes.toByteArray(), 0, bytes.size());
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }
        };
        assertNotNull(Class.forName(name, true, hiding).getMethod("getLogger", Class.class).invoke(null, getClass()));
    }
}
