package com.mirono;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

/**
 * Shown in place of an image while it loads: a plain light grey.
 */
public class LoadingDrawable extends ColorDrawable {

    public LoadingDrawable(Context context) {
        super(0xFFE0E0E0);
    }
}
