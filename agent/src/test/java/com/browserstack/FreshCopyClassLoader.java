package com.browserstack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Defines its own copy of one class from the parent's class file, so it initialises again; every other class comes from the parent. */
public class FreshCopyClassLoader extends ClassLoader {
    private final String name;

    public FreshCopyClassLoader(ClassLoader parent, String name) {
        super(parent);
        this.name = name;
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        if (!className.equals(name)) {
            return super.loadClass(className, resolve);
        }
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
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
}
