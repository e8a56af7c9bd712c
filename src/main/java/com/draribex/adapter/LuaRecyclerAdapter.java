/*
 * Shows a Lua array of row tables in a RecyclerView. Each holder gets a fresh Lua table that
 * loadlayout fills with views keyed by id. Binding pushes each row value into the view under the
 * same key: text, an image, or a nested table whose keys become setter or listener calls by
 * reflection. Edits go through Lua's table.insert and table.remove at index plus one, and each
 * notifies the RecyclerView unless notifying is off. By default, image paths are handed to
 * AsyncLoader, which starts one thread per request.
 */
package com.draribex.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirono.LoadingDrawable;
import com.mirono.LuaBitmap;
import com.mirono.LuaContext;
import com.luajava.LuaException;
import com.luajava.LuaFunction;
import com.luajava.LuaJavaAPI;
import com.luajava.LuaObject;
import com.luajava.LuaState;
import com.luajava.LuaTable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class LuaRecyclerAdapter extends RecyclerView.Adapter<LuaRecyclerAdapter.LuaViewHolder> {
    private final LuaState L;
    /**
     * These three are read as Lua globals once, in the constructor, so loadlayout and table must
     * exist before construction.
     */
    private final LuaFunction<View> loadlayout;
    private final LuaFunction insert;
    private final LuaFunction remove;
    /**
     * A 1-based Lua array, so adapter position p is row p + 1 throughout.
     */
    private final LuaTable<Integer, LuaTable<String, Object>> mBaseData;
    private final LuaContext mContext;
    private AdapterInterface adapterInterface = null;
    private LuaTable mLayout;
    private Class<ViewGroup> group;
    private ImageLoader defaultLoader;
    private boolean mNotifyOnChange = true;
    /**
     * Read and written by AsyncLoader threads at the same time, hence the synchronized map.
     */
    public Map<String, Boolean> loaded = Collections.synchronizedMap(new HashMap<>());

    public LuaRecyclerAdapter(LuaContext
                                      context, LuaTable
                                      layout, LuaTable<Integer, LuaTable<String, Object>>
                                      data, Class<ViewGroup> group) throws LuaException {
        this(context, layout, data);
        this.group = group;
    }

    public LuaRecyclerAdapter(LuaContext
                                      context, LuaTable
                                      layout) throws LuaException {
        this(context, layout, null);
    }

    public LuaRecyclerAdapter(LuaContext context, LuaTable layout, LuaTable<Integer, LuaTable<String, Object>> data) throws LuaException {
        mContext = context;
        mLayout = layout;
        L = context.getLuaState();
        // A null data argument gives an empty table, so getItemCount starts at 0.
        mBaseData = data == null ? new LuaTable<>(L) : data;
        loadlayout = (LuaFunction<View>) L.getLuaObject("loadlayout").getFunction();
        insert = L.getLuaObject("table").getField("insert").getFunction();
        remove = L.getLuaObject("table").getField("remove").getFunction();

        // Runs loadlayout once against a throwaway table, and any LuaException it raises leaves
        // the constructor. Popping the table keeps the Lua stack balanced.
        L.newTable();
        loadlayout.call(mLayout, L.getLuaObject(-1), RecyclerView.class);
        L.pop(1);

        setImageLoader(createDefaultImageLoader());
        this.notifyDataSetChanged();
    }

    /**
     * Holders already made keep their old views; only holders created from now on use the new
     * layout. No notify is sent.
     */
    public void setLayout(LuaTable layout) throws LuaException {
        mLayout = layout;
        L.newTable();
        loadlayout.call(mLayout, L.getLuaObject(-1), RecyclerView.class);
        L.pop(1);
    }

    private ImageLoader createDefaultImageLoader() {
        return new AsyncLoader(this);
    }

    public void setInterface(AdapterInterface adapterInterface) {
        this.adapterInterface = adapterInterface;
    }

    private int javaSetListener(Object obj, String methodName, Object value) throws LuaException {
        // For example, "onClick" becomes "setOnClickListener" and "onLongClick" becomes
        // "setOnLongClickListener".
        String mn = "setOn" + methodName.substring(2) + "Listener";
        Class clazz = obj.getClass();
        List<Method> methods = LuaJavaAPI.getMethod(clazz, mn, false);

        // Takes the first one-argument setter whose parameter is an interface and wraps a Lua
        // table {methodName = function} as a proxy of it. Returns 0 without error when none
        // matches.
        for (Method method : methods) {
            Class[] cs = method.getParameterTypes();
            if (cs.length == 1 && cs[0].isInterface()) {
                L.newTable();
                // setField pops the pushed value, so only the table is left to wrap and pop.
                L.pushObjectValue(value);
                L.setField(-2, methodName);
                LuaObject listener = L.getLuaObject(-1);
                L.pop(1);
                try {
                    method.invoke(obj, listener.createProxy(cs[0]));
                } catch (Exception e) {
                    throw new LuaException(e);
                }
                return 1;
            }
        }
        return 0;
    }

    private int javaSetMethod(Object object, String name, Object val) throws LuaException {
        // "textSize" becomes "setTextSize". A name already capitalised is used as it is.
        if (Character.isLowerCase(name.charAt(0))) {
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        String methodName = "set" + name;
        Class<?> objClass = object.getClass();
        List<Method> methods = LuaJavaAPI.getMethod(objClass, methodName, false);
        StringBuilder errors = new StringBuilder();
        for (Method method : methods) {

            Class<?>[] params = method.getParameterTypes();
            // 忽略不匹配参数个数
            if (params.length != 1) continue;

            Class<?> param = params[0];

            try {
                // Primitive parameters take only numbers or, for boolean, a Boolean. Lua numbers
                // go through convertLuaNumber for the parameter type: Double and Float by their
                // double value, every other Number by its long value.
                if (param.isPrimitive()) {
                    if (val instanceof Number) {
                        if (val instanceof Double || val instanceof Float) {
                            Number num = LuaState.convertLuaNumber(((Number) val).doubleValue(), param);
                            method.invoke(object, num);
                        } else if (val instanceof Long || val instanceof Integer) {
                            Number num = LuaState.convertLuaNumber(Long.valueOf(((Number) val).longValue()), param);
                            method.invoke(object, num);
                        } else {
                            method.invoke(object, LuaState.convertLuaNumber(Long.valueOf(((Number) val).longValue()), param));
                        }
                    } else if (val instanceof Boolean && param == boolean.class) {
                        method.invoke(object, val);
                    } else {
                        continue;
                    }
                    return 1;
                } else if (val == null || param.isAssignableFrom(val.getClass())) {
                    method.invoke(object, val);
                    return 1;
                }
            } catch (Exception e) {
                // 捕获所有异常，记录错误，继续尝试其他方法
                errors.append(" - Failed to invoke '")
                        .append(method.toGenericString())
                        .append("' with value '")
                        .append(val)
                        .append("': ")
                        .append(e.getMessage())
                        .append("\n");
                if (e instanceof InvocationTargetException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    errors.append("   (Caused by: ")
                            .append(targetException.toString())
                            .append(")\n");
                }
            }
        }

        // The method returns 1 or throws, never 0. An empty error list means no overload accepted
        // the value's type at all.
        if (errors.length() == 0) {
            throw new LuaException("Invalid setter '" + name +
                    "'. No method found that accepts the provided argument type: " +
                    (val != null ? val.getClass().getName() : "null"));
        } else {
            throw new LuaException("Invalid setter '" + name +
                    "'. Invalid Parameters.\n" +
                    "Could not find a suitable overload for value of type '" +
                    (val != null ? val.getClass().getName() : "null") +
                    "'.\n" +
                    "Failures:\n" + errors);
        }
    }

    private int javaSetter(Object obj, String methodName, Object value) throws LuaException {
        // A key must be longer than "on", so a bare "on" key goes to the setter path as "setOn".
        if (methodName.length() > 2 && methodName.startsWith("on") && value instanceof LuaFunction)
            return javaSetListener(obj, methodName, value);
        else {
            return javaSetMethod(obj, methodName, value);
        }
    }

    private void setFields(View v, LuaTable<String, Object> data) throws
            LuaException {
        // Keys must be Strings or the cast throws. Because setHelper catches errors, the first
        // failing key skips the entries after it.
        for (Map.Entry entry : data.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // Any case of "src" goes to setHelper, so a nested table can set a view's main content
            // next to its other properties.
            if (key.equalsIgnoreCase("src")) {
                setHelper(v, value);
            } else {
                javaSetter(v, key, value);
            }
        }
    }

    /**
     * Errors are reported through sendError, not thrown, so one bad value does not stop binding
     * the row. Values that fit none of the cases are ignored, and a null value on a TextView ends
     * in the catch.
     */
    private void setHelper(View view, Object value) {

        try {
            if (value instanceof LuaTable) {
                setFields(view, (LuaTable) value);
            } else if (view instanceof TextView) {
                if (value instanceof CharSequence) {
                    ((TextView) view).setText((CharSequence) value);
                } else {
                    ((TextView) view).setText(value.toString());
                }
            } else if (view instanceof ImageView) {
                if (value instanceof Bitmap) {
                    ((ImageView) view).setImageBitmap((Bitmap) value);
                } else if (value instanceof String) {
                    // The loader gets the ImageView; the default one sets the image later from
                    // another thread.
                    defaultLoader.loadImage((ImageView) view, (String) value);
                } else if (value instanceof Drawable) {
                    ((ImageView) view).setImageDrawable((Drawable) value);
                } else if (value instanceof Number) {
                    ((ImageView) view).setImageResource(((Number) value).intValue());
                }
            }
        } catch (Exception e) {
            mContext.sendError("setHelper", e);
        }
    }

    public void add(LuaTable<String, Object> data) throws Exception {
        insert.call(mBaseData, data);
        // After the append, the new row is last, so a length of 3 notifies position 2.
        if (mNotifyOnChange) this.notifyItemInserted(mBaseData.length() - 1);
    }

    public void addAll(LuaTable<Integer, LuaTable<String, Object>> data) throws Exception {
        int before = mBaseData.length();
        int add = data.length();
        for (int i = 1; i <= add; i++) {
            insert.call(mBaseData, data.get(i));
        }
        // With 5 rows before and 3 added, positions 5 to 7 are notified. Source rows are read from
        // 1 to its length.
        if (mNotifyOnChange) this.notifyItemRangeInserted(before, add);
    }

    public void clear() {
        mBaseData.clear();
        if (mNotifyOnChange) this.notifyDataSetChanged();
    }

    public void replaceAll(LuaTable<Integer, LuaTable<String, Object>> data) throws Exception {
        mBaseData.clear();
        int add = data.length();
        for (int i = 1; i <= add; i++) {
            insert.call(mBaseData, data.get(i));
        }
        if (mNotifyOnChange) this.notifyDataSetChanged();
    }

    public LuaTable<Integer, LuaTable<String, Object>> getData() {
        return mBaseData;
    }

    @Override
    public int getItemCount() {
        return mBaseData.length();
    }

    public void insert(int index, LuaTable<String, Object> data) throws Exception {
        // Lua indexes start at 1, so index 0 makes the row first and table.insert shifts the later
        // rows.
        insert.call(mBaseData, index + 1, data);
        if (mNotifyOnChange) this.notifyItemInserted(index);
    }

    @Override
    public void onBindViewHolder(LuaViewHolder holder, int position) {
        LuaObject tag = holder.tag;
        // A null row is logged and skipped, leaving the holder's old contents.
        LuaTable<String, Object> row = mBaseData.get(position + 1);
        if (row == null) {
            Log.i("lua", position + " is null");
            return;
        }
        for (String key : row.keySet()) {
            try {
                Object value = row.get(key);
                LuaObject viewObject = tag.getField(key);
                // Keys with no matching view in the tag table are skipped.
                if (viewObject.isJavaObject()) {
                    setHelper((View) viewObject.getObject(), value);
                }
            } catch (Exception e) {
                Log.i("lua", Objects.requireNonNull(e.getMessage()));
            }
        }
        // Runs after the built-in binding, so the hook sees, and can overwrite, what the row set.
        if (adapterInterface != null) adapterInterface.onBindViewHolder(holder, position);
    }

    @Override
    public LuaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LuaObject tag;
        // Each holder gets its own table; loadlayout fills it with id-to-view entries that
        // onBindViewHolder reads.
        L.newTable();
        tag = L.getLuaObject(-1);
        L.pop(1);
        // The hook runs before inflation and has no way to replace the holder.
        if (adapterInterface != null) adapterInterface.onCreateViewHolder(parent, viewType);
        try {
            View view = loadlayout.call(mLayout, tag, RecyclerView.class);
            return new LuaViewHolder(view, tag);
        } catch (LuaException e) {
            mContext.sendError("onCreateViewHolder", e);
            // On failure, the blank View keeps the empty tag, so binds find no views and set
            // nothing.
            return new LuaViewHolder(new View(mContext.getContext()), tag);
        }
    }

    @Override
    public void onViewRecycled(LuaViewHolder holder) {
        super.onViewRecycled(holder);
        if (adapterInterface != null) adapterInterface.onViewRecycled(holder.tag);
    }

    public void remove(int position) throws LuaException {
        // Same off-by-one mapping as insert; table.remove shifts the later rows down.
        remove.call(mBaseData, position + 1);
        if (mNotifyOnChange) this.notifyItemRemoved(position);
    }

    public LuaRecyclerAdapter setImageLoader(ImageLoader loader) {
        defaultLoader = loader;
        return this;
    }

    public void setNotifyOnChange(boolean flag) {
        mNotifyOnChange = flag;
        // Turning notifying back on refreshes the whole list, which covers edits made while it was
        // off.
        if (flag) this.notifyDataSetChanged();
    }

    public interface ImageLoader {
        /**
         * Called from setHelper during binding, on the thread that binds the row.
         */
        void loadImage(ImageView view, String url);
    }

    public interface AdapterInterface {
        void onBindViewHolder(LuaViewHolder holder, int position);

        void onCreateViewHolder(ViewGroup parent, int viewType);

        void onViewRecycled(LuaObject tag);
    }

    /**
     * The instance kept as the default loader only spawns workers; each loadImage call starts a
     * new thread with its own view, path and the adapter's context, and the drawable is set on the
     * main thread.
     */
    public static class AsyncLoader extends Thread implements ImageLoader {
        private final LuaRecyclerAdapter adapter;
        private ImageView imageView;
        private String mPath;
        private LuaContext mContext;

        AsyncLoader(LuaRecyclerAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Also overwrites this instance's context and path. A local path is decoded at once by
         * LuaBitmap on the calling thread.
         */
        public Drawable getBitmap(LuaContext context, String path) throws IOException {
            mContext = context;
            mPath = path;
            if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
                if (LuaBitmap.checkCache(context, path) && adapter.loaded.putIfAbsent(mPath, true) == null) {
                    return new BitmapDrawable(mContext.getContext().getResources(), LuaBitmap.getBitmap(context, path));
                }
                return new LoadingDrawable(mContext.getContext());
            } else {
                return new BitmapDrawable(mContext.getContext().getResources(), LuaBitmap.getBitmap(context, path));
            }
        }

        @Override
        public void loadImage(ImageView view, String url) {
            // A Thread can be started only once, so each request needs a new instance.
            AsyncLoader l = new AsyncLoader(adapter);
            l.imageView = view;
            l.mPath = url;
            l.mContext = adapter.mContext;
            l.start();
        }

        @Override
        public void run() {
            try {
                Drawable drawable = getBitmap(mContext, mPath);
                // Views may only be touched on the main thread, so only the drawable's creation
                // happens on this worker.
                new Handler(Looper.getMainLooper()).post(() -> imageView.setImageDrawable(drawable));
            } catch (IOException e) {
                mContext.sendError("AsyncLoader", e);
            }
        }
    }

    /**
     * tag is the table loadlayout filled, keeping id-to-view lookups per holder so rows can be
     * bound without searching the view tree.
     */
    public static class LuaViewHolder extends RecyclerView.ViewHolder {
        public LuaObject tag;

        public LuaViewHolder(View itemView, LuaObject tag) {
            super(itemView);
            this.tag = tag;
        }
    }
}
