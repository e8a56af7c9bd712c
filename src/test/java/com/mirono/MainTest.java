/*
 * Starts Main and forces a 720x1280 layout so the RecyclerView creates its children. It then
 * checks the grid's item count and the text of its first item, and draws the whole content view
 * into a PNG under target/.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Job 1: Main runs main.lua, whose screen loadlayout builds; the screen is left in target/main.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    @Test
    public void startShowsMainLuaScreen() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View content = main.findViewById(android.R.id.content);
        // Measure and layout are driven by hand with exact specs; without a size the RecyclerView
        // lays out no children and getChildAt(0) has nothing to return.
        content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 720, 1280);

        // Depends on the layout's shape: the content's first child is a ViewGroup whose second
        // child is the grid, and any reordering breaks this chain of casts.
        RecyclerView grid = (RecyclerView) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(1);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Hello", ((TextView) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getText().toString());

        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(screen));
        // target/ is resolved against the working directory and must already exist, otherwise
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
