/*
 * Adapts a RecyclerView to an AdapterCreator, passing each adapter call through. Any exception
 * from the creator is caught and, when an activity was given, reported through its sendError. A
 * fallback then keeps the list running: zero items, view type 0, or a blank holder.
 */
package com.draribex.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mirono.LuaActivity;

public class LuaCustRecyclerAdapter extends RecyclerView.Adapter<LuaCustRecyclerHolder> {

    AdapterCreator adapterCreator;
    /**
     * Null with the one-argument constructor, and then creator errors are dropped without a
     * report.
     */
    LuaActivity context;

    public LuaCustRecyclerAdapter(AdapterCreator adapterCreator) {
        this.adapterCreator = adapterCreator;
    }

    public LuaCustRecyclerAdapter(LuaActivity context, AdapterCreator adapterCreator) {
        this.adapterCreator = adapterCreator;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        try {
            // The creator's long is narrowed to int here, and the same happens for the view type.
            return (int) adapterCreator.getItemCount();
        } catch (Exception e) {
            if (context != null) {
                context.sendError("getItemCount", e);
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            return (int) adapterCreator.getItemViewType(position);
        } catch (Exception e) {
            if (context != null) {
                context.sendError("getItemViewType", e);
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(LuaCustRecyclerHolder holder, int position) {
        try {
            adapterCreator.onBindViewHolder(holder, position);
        } catch (Exception e) {
            if (context != null) {
                context.sendError("onBindViewHolder", e);
            }
        }
    }

    @Override
    public LuaCustRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LuaCustRecyclerHolder luaCustRecyclerHolder = null;
        try {
            luaCustRecyclerHolder = adapterCreator.onCreateViewHolder(parent, viewType);
        } catch (Exception e) {
            if (context != null) {
                context.sendError("onCreateViewHolder", e);
            }
        }
        // Covers both a creator that threw and one that returned null, because RecyclerView needs
        // a real holder. The blank View is sized by its new parent.
        if (luaCustRecyclerHolder == null) {
            return new LuaCustRecyclerHolder(new View(parent.getContext()));
        }
        return luaCustRecyclerHolder;
    }

    @Override
    public void onViewRecycled(LuaCustRecyclerHolder holder) {
        try {
            adapterCreator.onViewRecycled(holder);
        } catch (Exception e) {
            if (context != null) {
                context.sendError("onViewRecycled", e);
            }
        }
    }

    /**
     * Callbacks usually backed by script code, so any of them may throw; the adapter catches each
     * call.
     */
    public interface AdapterCreator {

        public long getItemCount();

        public long getItemViewType(int position);

        public void onBindViewHolder(LuaCustRecyclerHolder holder, int position);

        public LuaCustRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public void onViewRecycled(LuaCustRecyclerHolder holder);

    }

}
