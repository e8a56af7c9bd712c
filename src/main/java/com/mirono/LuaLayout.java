/*
 * Creates a View tree from a Lua table by reflection and recurses into child tables. load
 * instantiates the class at index 1 through its Context constructor and walks the string keys
 * once. It holds the sizes and the id aside and sends every other key to set. It then builds
 * LayoutParams for the parent's class, and loads and adds each child table with this view's class
 * as the child's parent. set picks a one-argument setter that fits the Lua value's type.
 */
package com.mirono;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.luajava.LuaJavaAPI;
import com.luajava.LuaState;
import com.luajava.LuaTable;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Builds the view a Lua layout table describes; LuaActivity exposes it as loadlayout(layout, ids,
 * parentClass). layout[1] is the view class, string keys are applied through setters ("text" calls
 * setText), "id" stores the view into ids under that name, and the tables at 2, 3, ... are children.
 * layout_width and layout_height ("fill", "wrap" or pixels, wrap by default) make LayoutParams of
 * parentClass.
 */
public class LuaLayout {
    private final Context context;

    public LuaLayout(Context context) {
        this.context = context;
    }

    public View load(LuaTable<Object, Object> layout, LuaTable<Object, Object> ids, Class<?> parent) throws Exception {
        // layout[1] must be a Java Class, and that class must have a (Context) constructor;
        // otherwise the cast or getConstructor throws.
        Class<?> type = (Class<?>) layout.get(1);
        View view = (View) type.getConstructor(Context.class).newInstance(context);
        Object width = null, height = null;
        for (Map.Entry<Object, Object> e : layout.entrySet()) {
            if (!(e.getKey() instanceof String)) continue;
            String key = (String) e.getKey();
            Object value = e.getValue();
            if (key.equals("layout_width")) {
                width = value;
            } else if (key.equals("layout_height")) {
                height = value;
            } else if (key.equals("id")) {
                // The Lua id name is not the Android id: each view gets a fresh generated id, and
                // Lua code finds the view through the ids table.
                view.setId(View.generateViewId());
                if (ids != null) ids.put(value, view);
            } else {
                set(view, key, value);
            }
        }
        // Sizes are applied after the loop because both must go into one LayoutParams, so their
        // order in the table doesn't matter.
        view.setLayoutParams(layoutParams(parent, size(width), size(height)));
        // Children come from the array part, starting at index 2, and entries there that are not
        // tables are skipped. A view with table children must be a ViewGroup, or the cast fails.
        // Passing ids down stores the children's ids in the same table.
        for (int i = 2; i <= layout.length(); i++) {
            Object child = layout.get(i);
            if (child instanceof LuaTable) {
                ((ViewGroup) view).addView(load((LuaTable<Object, Object>) child, ids, type));
            }
        }
        return view;
    }

    private static int size(Object value) {
        // For example, "fill" gives MATCH_PARENT (-1), nil gives WRAP_CONTENT (-2), and 400 gives
        // 400 pixels. Any other string fails the Number cast.
        if ("fill".equals(value) || "match".equals(value)) return ViewGroup.LayoutParams.MATCH_PARENT;
        if (value == null || "wrap".equals(value)) return ViewGroup.LayoutParams.WRAP_CONTENT;
        return ((Number) value).intValue();
    }

    /** The LayoutParams nested in the parent class or the nearest superclass that has one. */
    private static ViewGroup.LayoutParams layoutParams(Class<?> parent, int width, int height) throws Exception {
        // The search only climbs while the class is a ViewGroup. A null parent, as for a root
        // loaded without parentClass, skips the loop and gets plain ViewGroup.LayoutParams.
        for (Class<?> c = parent; c != null && ViewGroup.class.isAssignableFrom(c); c = c.getSuperclass()) {
            for (Class<?> inner : c.getDeclaredClasses()) {
                if (inner.getSimpleName().equals("LayoutParams")) {
                    return (ViewGroup.LayoutParams) inner.getConstructor(int.class, int.class).newInstance(width, height);
                }
            }
        }
        return new ViewGroup.LayoutParams(width, height);
    }

    private static void set(View view, String key, Object value) throws Exception {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        // Overloads are tried in the order LuaJavaAPI.getMethod gives them, and the first one
        // whose single parameter fits the value is called.
        for (Method m : LuaJavaAPI.getMethod(view.getClass(), name, false)) {
            if (m.getParameterCount() != 1) continue;
            Class<?> param = m.getParameterTypes()[0];
            // A Lua integer (Long) or float (Double) goes to any non-boolean primitive parameter,
            // converted by LuaState.convertLuaNumber. A Boolean goes only to a boolean parameter,
            // and other values match by isInstance.
            if (value instanceof Long && param.isPrimitive() && param != boolean.class) {
                m.invoke(view, LuaState.convertLuaNumber((Long) value, param));
                return;
            } else if (value instanceof Double && param.isPrimitive() && param != boolean.class) {
                m.invoke(view, LuaState.convertLuaNumber((Double) value, param));
                return;
            } else if (value instanceof Boolean && param == boolean.class
                    || value != null && param.isInstance(value)) {
                m.invoke(view, value);
                return;
            }
        }
        // Also reached for a nil value, which matches no branch above.
        throw new IllegalArgumentException("No setter " + name + " for " + value + " on " + view.getClass().getName());
    }
}
