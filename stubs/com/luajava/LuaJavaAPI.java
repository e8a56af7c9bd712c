// Stand-in for the Lua runtime (LuaJava): reflection helpers used by the Lua bindings.
package com.luajava;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class LuaJavaAPI {
    /** The public methods of clazz called name; only static ones when isStatic. */
    public static List<Method> getMethod(Class<?> clazz, String name, boolean isStatic) {
        List<Method> methods = new ArrayList<>();
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && (!isStatic || Modifier.isStatic(m.getModifiers()))) methods.add(m);
        }
        return methods;
    }
}
