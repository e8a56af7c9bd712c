// Stand-in for the Lua runtime (LuaJava): a reference to any Lua value, over LuaJ.
package com.luajava;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.LuajavaBridge;

public class LuaObject {
    final LuaValue value;

    LuaObject(LuaValue value) {
        this.value = value;
    }

    public LuaObject getField(String name) {
        return new LuaObject(value.get(name));
    }

    /** Null when the value is not a function. */
    public LuaFunction<?> getFunction() {
        return value.isfunction() ? new LuaFunction<>(value) : null;
    }

    public boolean isJavaObject() {
        return value.isuserdata();
    }

    public Object getObject() {
        return LuaState.toJava(value);
    }

    /** A proxy of the interface whose methods call the table's functions of the same names. */
    public Object createProxy(Class<?> type) {
        return LuajavaBridge.proxy(value, type);
    }
}
