// Stand-in for the Lua runtime (LuaJava): a Lua function called from Java, over LuaJ.
package com.luajava;

import org.luaj.vm2.LuaValue;

public class LuaFunction<T> extends LuaObject {

    LuaFunction(LuaValue value) {
        super(value);
    }

    /** Java arguments enter Lua as Lua values; the first result comes back as Java. */
    @SuppressWarnings("unchecked")
    public T call(Object... args) throws LuaException {
        LuaValue[] a = new LuaValue[args.length];
        for (int i = 0; i < a.length; i++) a[i] = LuaState.toLua(args[i]);
        try {
            return (T) LuaState.toJava(value.invoke(a).arg1());
        } catch (RuntimeException e) {
            throw new LuaException(e);
        }
    }
}
