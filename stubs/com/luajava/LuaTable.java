// Stand-in for the Lua runtime (LuaJava): a Lua table seen as a Java Map, over LuaJ. Keys and
// values are converted both ways on each access.
package com.luajava;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LuaTable<K, V> extends AbstractMap<K, V> {
    final LuaValue value;

    LuaTable(LuaValue value) {
        this.value = value;
    }

    /**
     * This stub ignores L, so the new table belongs to no Lua state until it is passed into one,
     * unlike LuaJava, which creates the table in L.
     */
    public LuaTable(LuaState L) {
        this(new org.luaj.vm2.LuaTable());
    }

    public int length() {
        return value.length();
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        return (V) LuaState.toJava(value.get(LuaState.toLua(key)));
    }

    @Override
    public V put(K key, V v) {
        V old = get(key);
        value.set(LuaState.toLua(key), LuaState.toLua(v));
        return old;
    }

    @Override
    public void clear() {
        for (LuaValue k : keys()) value.set(k, LuaValue.NIL);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> entries = new LinkedHashSet<>();
        for (LuaValue k : keys()) {
            entries.add(new SimpleImmutableEntry<>((K) LuaState.toJava(k), (V) LuaState.toJava(value.get(k))));
        }
        return entries;
    }

    private List<LuaValue> keys() {
        List<LuaValue> keys = new ArrayList<>();
        for (Varargs n = value.next(LuaValue.NIL); !n.arg1().isnil(); n = value.next(n.arg1())) {
            keys.add(n.arg1());
        }
        return keys;
    }
}
