// Stand-in for the Lua runtime (LuaJava), part of the com.luajava stand-in over LuaJ: LuaJ's
// luajava library, loading classes through the app's class loader, with the coercions that turn
// Lua values into com.luajava types and Lua tables or functions into Java interfaces.
package org.luaj.vm2.lib.jse;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class LuajavaBridge extends LuajavaLib {
    private static final Set<Class<?>> prepared = ConcurrentHashMap.newKeySet();

    /** Lua values that {@code accepts} become {@code coerce}'s result; nil becomes null. */
    public static void toJava(Class<?> type, Predicate<LuaValue> accepts, Function<LuaValue, Object> coerce) {
        CoerceLuaToJava.COERCIONS.put(type, new CoerceLuaToJava.Coercion() {
            public int score(LuaValue value) {
                if (accepts.test(value)) return 0;
                return value.isnil() ? CoerceLuaToJava.SCORE_NULL_VALUE : CoerceLuaToJava.SCORE_UNCOERCIBLE;
            }

            public Object coerce(LuaValue value) {
                return accepts.test(value) ? coerce.apply(value) : null;
            }
        });
    }

    /** Java objects of exactly this class enter Lua as {@code coerce}'s result. */
    public static void toLua(Class<?> type, Function<Object, LuaValue> coerce) {
        CoerceJavaToLua.COERCIONS.put(type, (CoerceJavaToLua.Coercion) coerce::apply);
    }

    /** An instance of {@code type} whose methods call the function, or the table's function of the same name. */
    public static Object proxy(LuaValue value, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(value, args);
            LuaValue f = value.isfunction() ? value : value.get(method.getName());
            LuaValue result = LuaValue.NIL;
            if (f.isfunction()) {
                LuaValue[] a = new LuaValue[args == null ? 0 : args.length];
                for (int i = 0; i < a.length; i++) a[i] = CoerceJavaToLua.coerce(args[i]);
                result = f.invoke(a).arg1();
            }
            return CoerceLuaToJava.coerce(result, method.getReturnType());
        });
    }

    /** Lets a Lua table or function stand where the methods of c take an interface. */
    public static void prepare(Class<?> c) {
        if (!prepared.add(c)) return;
        for (Method m : c.getMethods()) prepare(m.getParameterTypes());
        for (Constructor<?> k : c.getConstructors()) prepare(k.getParameterTypes());
    }

    private static void prepare(Class<?>[] types) {
        for (Class<?> t : types) {
            Object known = CoerceLuaToJava.COERCIONS.get(t);
            if (!t.isInterface() || (known != null && !(known instanceof CoerceLuaToJava.ObjectCoercion))) continue;
            CoerceLuaToJava.Coercion plain = new CoerceLuaToJava.ObjectCoercion(t);
            CoerceLuaToJava.COERCIONS.put(t, new CoerceLuaToJava.Coercion() {
                public int score(LuaValue value) {
                    return value.istable() || value.isfunction() ? 1 : plain.score(value);
                }

                public Object coerce(LuaValue value) {
                    return value.istable() || value.isfunction() ? proxy(value, t) : plain.coerce(value);
                }
            });
        }
    }

    public Varargs invoke(Varargs args) {
        try {
            if (opcode == BINDCLASS || opcode == NEWINSTANCE) prepare(classForName(args.checkjstring(1)));
            else if (opcode == NEW) prepare((Class<?>) args.checkuserdata(1, Class.class));
        } catch (ClassNotFoundException e) {
            // LuaJ itself reports the missing class below.
        }
        return super.invoke(args);
    }

    protected Class classForName(String name) throws ClassNotFoundException {
        return Class.forName(name, true, LuajavaBridge.class.getClassLoader());
    }
}
