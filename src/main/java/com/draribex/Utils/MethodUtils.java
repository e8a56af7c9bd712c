/*
 * Loads a class by name, creates an instance through its no-argument constructor, and calls a
 * one-String method declared on that class, even a private one. It returns the method's String
 * result, and any failure is rethrown unchecked.
 */
package com.draribex.Utils;

import java.lang.reflect.Method;

public class MethodUtils {
    public static String GetMethod(String ClassName, String MethodName, String data) {
        try {
            Class<?> cls = Class.forName(ClassName);
            Method m = cls.getDeclaredMethod(MethodName, String.class);
            m.setAccessible(true);
            return (String) m.invoke(cls.newInstance(), data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
