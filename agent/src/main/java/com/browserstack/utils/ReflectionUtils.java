package com.browserstack.utils;

import java.lang.reflect.Field;

/**
 * Reflective access to private fields of framework classes.
 */
public class ReflectionUtils {
    /**
     * Returns the value of the named field declared on the target's class or one of its
     * superclasses; primitive values come boxed. Throws NoSuchFieldException when no class in the
     * chain declares it.
     */
    public static Object getField(String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        Class<?> clazz = target.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName + " in " + target.getClass().getName());
    }
}
