// Stand-in for the Lua runtime (LuaJava): a Lua state over LuaJ's Globals, with a small value
// stack for the callers that build tables through it.
package com.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.luaj.vm2.lib.jse.LuajavaBridge;

import java.util.ArrayList;
import java.util.Map;

public class LuaState {
    static {
        LuajavaBridge.toJava(LuaTable.class, LuaValue::istable, LuaTable::new);
        LuajavaBridge.toJava(Map.class, LuaValue::istable, LuaTable::new);
        LuajavaBridge.toJava(LuaFunction.class, LuaValue::isfunction, LuaFunction::new);
        LuajavaBridge.toJava(LuaObject.class, v -> true, LuaObject::new);
        // LuaJ scores a number for a boolean parameter above an int one, so setGrid(2, 4) would
        // pick setGrid(int, boolean): only Lua booleans (and nil, as false) go to boolean parameters.
        LuajavaBridge.toJava(boolean.class, v -> v.isboolean() || v.isnil(), LuaValue::toboolean);
        LuajavaBridge.toLua(LuaTable.class, o -> ((LuaTable<?, ?>) o).value);
        LuajavaBridge.toLua(LuaFunction.class, o -> ((LuaObject) o).value);
        LuajavaBridge.toLua(LuaObject.class, o -> ((LuaObject) o).value);
    }

    private final Globals globals = JsePlatform.standardGlobals();
    private final ArrayList<LuaValue> stack = new ArrayList<>();

    public LuaState() {
        globals.load(new LuajavaBridge());
    }

    /** Runs a chunk and returns its first result as a Java value. */
    public Object doString(String chunk) throws LuaException {
        return doString(chunk, "string");
    }

    public Object doString(String chunk, String name) throws LuaException {
        try {
            return toJava(globals.load(chunk, name).call());
        } catch (RuntimeException e) {
            throw new LuaException(e);
        }
    }

    public void setGlobal(String name, Object value) {
        if (value != null) LuajavaBridge.prepare(value.getClass());
        globals.set(name, toLua(value));
    }

    public LuaObject getLuaObject(String globalName) {
        return new LuaObject(globals.get(globalName));
    }

    /** Negative indices count from the top of the stack (-1 is the top), positive from 1 at the bottom. */
    public LuaObject getLuaObject(int index) {
        return new LuaObject(stack.get(position(index)));
    }

    public void newTable() {
        stack.add(new org.luaj.vm2.LuaTable());
    }

    public void pop(int n) {
        for (int i = 0; i < n; i++) stack.remove(stack.size() - 1);
    }

    public void pushObjectValue(Object value) {
        stack.add(toLua(value));
    }

    /** t[name] = v, where t is at index and v on top of the stack, which is popped. */
    public void setField(int index, String name) {
        LuaValue table = stack.get(position(index));
        table.set(name, stack.remove(stack.size() - 1));
    }

    private int position(int index) {
        return index < 0 ? stack.size() + index : index - 1;
    }

    public static Number convertLuaNumber(Double number, Class<?> type) {
        return convert(number, type);
    }

    public static Number convertLuaNumber(Long number, Class<?> type) {
        return convert(number, type);
    }

    private static Number convert(Number n, Class<?> type) {
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        return n;
    }

    static LuaValue toLua(Object o) {
        return CoerceJavaToLua.coerce(o);
    }

    /**
     * Whole numbers that fit a long become Long, so narrowing keeps their low 32 bits (0xffcc0000);
     * other numbers Double; userdata its Java object.
     */
    static Object toJava(LuaValue v) {
        switch (v.type()) {
            case LuaValue.TNIL:
                return null;
            case LuaValue.TBOOLEAN:
                return v.toboolean();
            case LuaValue.TNUMBER:
                return v.islong() ? (Object) v.tolong() : (Object) v.todouble();
            case LuaValue.TSTRING:
                return v.tojstring();
            case LuaValue.TUSERDATA:
                return v.touserdata();
            case LuaValue.TTABLE:
                return new LuaTable<>(v);
            case LuaValue.TFUNCTION:
                return new LuaFunction<>(v);
            default:
                return new LuaObject(v);
        }
    }
}
