/*
 * A RecyclerView holder that keeps the item view it is given and adds nothing.
 */
package com.draribex.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LuaCustRecyclerHolder extends RecyclerView.ViewHolder {

    public LuaCustRecyclerHolder(View itemView) {
        super(itemView);
    }
}
