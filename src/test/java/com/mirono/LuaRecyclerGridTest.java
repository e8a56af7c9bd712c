/*
 * Drives a LuaRecyclerGrid created from a Lua layout table in setUp. The layout is a 400x400 grid
 * plus a global row template: a 100-pixel-high LinearLayout holding a name TextView and an icon
 * ImageView. Tests pass row tables and callbacks to the grid from Lua, then call layout() so four
 * rows are attached, and read them back through view(), icon() and texts(). The tests cover
 * binding of row values, adapter change events, spacing as the span count changes, the linear
 * mode, and Lua callbacks for create, bind, recycle and image loading.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okio.Buffer;

/** Job 15: a LuaRecyclerGrid driven from Lua; rows are 100 px high in a 400 x 400 grid. */
@RunWith(RobolectricTestRunner.class)
public class LuaRecyclerGridTest {
    /**
     * A new activity and grid are made before each test, so state set from Lua never carries over.
     */
    private LuaActivity a;
    private LuaRecyclerGrid grid;

    private Object lua(String code) throws Exception {
        return a.getLuaState().doString(code);
    }

    @Before
    public void setUp() throws Exception {
        a = Robolectric.buildActivity(Main.class).setup().get();
        // The global row template gives the name TextView the text colour 0xffcc0000, and rows
        // without their own colour must keep it.
        grid = (LuaRecyclerGrid) lua("local ids, LinearLayout = {}, luajava.bindClass('android.widget.LinearLayout')\n"
                + "activity:setContentView(loadlayout({luajava.bindClass('com.mirono.LuaRecyclerGrid'), id = 'grid', layout_width = 400, layout_height = 400}, ids))\n"
                + "row = {LinearLayout, layout_width = 'fill', layout_height = 100,\n"
                + "  {luajava.bindClass('android.widget.TextView'), id = 'name', textColor = 0xffcc0000}, {luajava.bindClass('android.widget.ImageView'), id = 'icon'}}\n"
                + "grid = ids.grid return grid");
    }

    /**
     * An exact 400x400 measure and layout makes the RecyclerView attach children; with 100-pixel
     * rows, four are visible.
     */
    private void layout() {
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        grid.measure(spec, spec);
        grid.layout(0, 0, 400, 400);
    }

    /**
     * In the row template, child index 0 is the name TextView and index 1 is the icon ImageView.
     */
    private View view(int child, int index) {
        return ((ViewGroup) grid.getChildAt(child)).getChildAt(index);
    }

    private Drawable icon(int child) {
        return ((ImageView) view(child, 1)).getDrawable();
    }

    private String texts() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) s.append(((TextView) view(i, 0)).getText());
        return s.toString();
    }

    private static Bitmap bitmap(int color) {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Samples one inner pixel of the 4x4 test bitmaps, which are a single colour throughout.
     */
    private static int pixel(Drawable d) {
        return ((BitmapDrawable) d).getBitmap().getPixel(1, 1);
    }

    @Test
    public void rowValuesReachViewsById() throws Exception {
        File file = new File(a.getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            Buffer png = new Buffer();
            bitmap(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
            server.enqueue(new MockResponse.Builder().body(png).build());
            String cached = server.url("/green.png").toString();
            LuaBitmap.getBitmap(a, cached); // downloads into the cache that the default loader reads
            // The rows, in order, are a full property table with onClick, a plain string, and
            // icons given as a file path, a cached URL, an uncached URL and a table with an
            // unknown key.
            lua(String.format("grid:setAdapter(row, {\n"
                    + "{name = {text = 'Hi', textSize = 30, textColor = 0xff00cc00, onClick = function(v) clicked = v end}, icon = '%s'},\n"
                    + "{name = 'Two', icon = '%s'}, {name = 'Three', icon = '%s'}, {name = 'Four', icon = {bogus = 1}}})",
                    file.getPath(), cached, server.url("/new.png")));
            layout();
            assertNull(icon(0)); // the loaders hand their drawables to the main thread
            // Polls the looper up to 1000 times, 10 ms apart, until the first three icons are set.
            for (int i = 0; i < 1000 && (icon(0) == null || icon(1) == null || icon(2) == null); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        TextView hi = (TextView) view(0, 0);
        assertEquals(30f, hi.getTextSize(), 0f);
        // Colours with their alpha byte keep it, from a row's table and from the layout table.
        assertEquals(0xff00cc00, hi.getCurrentTextColor());
        assertEquals(0xffcc0000, ((TextView) view(1, 0)).getCurrentTextColor());
        hi.performClick();
        assertEquals(hi, lua("return clicked"));
        // Binding the onClick row left nothing on the Lua stack.
        assertThrows(IndexOutOfBoundsException.class, () -> a.getLuaState().getLuaObject(-1));
        assertEquals(Color.RED, pixel(icon(0)));
        assertEquals(Color.GREEN, pixel(icon(1)));
        // An http(s) image missing from the cache shows the loading placeholder.
        assertTrue(icon(2) instanceof LoadingDrawable);
        // The property no setter takes is reported; the row's other key still binds.
        assertEquals("HiTwoThreeFour", texts());
        // The unknown key bogus is reported under the setter name Bogus, capitalised.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid setter 'Bogus'"));
    }

    @Test
    public void dataChangesKeepLuaRowsAndPositionsInStep() throws Exception {
        lua("grid:setAdapter(row, {{name = 'b'}, {name = 'd'}})");
        StringBuilder log = new StringBuilder();
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() { log.append("* "); }
            public void onItemRangeInserted(int p, int n) { log.append("+").append(p).append(n).append(" "); }
            public void onItemRangeRemoved(int p, int n) { log.append("-").append(p).append(n).append(" "); }
        });
        String names = " local s = '' for _, r in ipairs(grid:getAdapter():getData()) do s = s .. r.name end return s";
        // Starting from [b, d], the steps are: add x gives +21 [b d x]; insert(0, a) gives +01;
        // insert(2, c) gives +21 [a b c d x]; remove(4) gives -41; addAll of e and f gives +42,
        // ending as abcdef. Each log entry is the position followed by the count.
        assertEquals("abcdef", lua("grid:add({name = 'x'}) grid:insert(0, {name = 'a'}) grid:insert(2, {name = 'c'})"
                + " grid:remove(4) grid:addAll({{name = 'e'}, {name = 'f'}})" + names));
        assertEquals("+21 +01 +21 -41 +42 ", log.toString());
        layout();
        // Only four 100-pixel rows fit in 400 pixels, so only abcd are attached.
        assertEquals("abcd", texts());
        assertEquals("z", lua("grid:replaceAll({{name = 'z'}})" + names));
        layout();
        assertEquals("z", texts());
        lua("grid:clear()");
        layout();
        // replaceAll and clear each fire one plain onChanged, logged as "* ", instead of ranged
        // events.
        assertEquals("+21 +01 +21 -41 +42 * * ", log.toString());
        assertEquals(0, grid.getChildCount());
    }

    /**
     * With null, it reads the offsets the layout manager applied; otherwise it asks the given
     * decoration directly. Each child is written as left, right, top, bottom.
     */
    private String offsets(RecyclerView.ItemDecoration edgeless) {
        StringBuilder s = new StringBuilder();
        RecyclerView.LayoutManager lm = grid.getLayoutManager();
        Rect r = new Rect();
        for (int i = 0; i < 4; i++) {
            View c = grid.getChildAt(i);
            r.setEmpty();
            if (edgeless != null) edgeless.getItemOffsets(r, c, grid, new RecyclerView.State());
            else r.set(lm.getLeftDecorationWidth(c), lm.getTopDecorationHeight(c), lm.getRightDecorationWidth(c), lm.getBottomDecorationHeight(c));
            s.append(r.left).append(',').append(r.right).append(',').append(r.top).append(',').append(r.bottom).append(' ');
        }
        return s.toString();
    }

    @Test
    public void gridSpansGapsAndLinearFollowLua() throws Exception {
        lua("local rows = {} for i = 1, 8 do rows[i] = {name = 'r' .. i} end grid:setAdapter(row, rows) grid:setGrid(3) grid:setGap(30)");
        layout();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // With edges every edge and gap is 30 and only the first row has a top offset; without, the outer edges are 0.
        assertEquals("30,10,30,30 20,20,30,30 10,30,30,30 30,10,0,30 ", offsets(null));
        // Without edges, the left offset is col*10 and the right is 30 - (col+1)*10, and only rows
        // after the first get a top of 30.
        assertEquals("0,20,0,0 10,10,0,0 20,0,0,0 0,20,30,0 ", offsets(new LuaRecyclerGrid.GridSpacingItemDecoration(3, 30, false)));

        // Two spans in portrait and four in landscape; the change only takes effect when
        // onConfigurationChanged runs.
        lua("grid:setGrid(2, 4)");
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("+land");
        grid.onConfigurationChanged(a.getResources().getConfiguration());
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        layout();
        // With 4 spans, column 3 gets left 30 - 90/4 = 30 - 22 = 8 by integer division and right
        // 4*30/4 = 30.
        assertTrue(offsets(null).endsWith(" 8,30,30,30 ")); // the gap follows the new span

        lua("grid:setLinear(false)");
        grid.onConfigurationChanged(a.getResources().getConfiguration()); // rotation keeps the list
        LinearLayoutManager lm = (LinearLayoutManager) grid.getLayoutManager();
        // setLinear(false) switches to a horizontal plain LinearLayoutManager, and a later
        // configuration change must not bring the grid back.
        assertTrue(!(lm instanceof GridLayoutManager) && lm.getOrientation() == RecyclerView.HORIZONTAL);
    }

    @Test
    public void callbacksImageLoaderAndScrollReachLua() throws Exception {
        lua("local rows = {} for i = 1, 20 do rows[i] = {name = 'r' .. i, icon = 'u' .. i} end grid:setAdapter(row, rows)\n"
                + "created, bound = 0, ''\n"
                + "grid:setOnCreate(function(parent, type) created = created + 1 end)\n"
                + "grid:setOnBind(function(holder, pos) bound = bound .. pos end)\n"
                + "grid:setOnRecycled(function(tag) recycled = recycled or tostring(tag.name:getText()) end)\n"
                + "grid:setImageLoader(function(view, url) view:setContentDescription(url) end)");
        layout();
        // At 400 pixels, four holders are created and positions 0 to 3 are bound, concatenated as
        // 0123.
        assertEquals("4 0123", lua("return created .. ' ' .. bound"));
        assertEquals("u1", view(0, 1).getContentDescription());
        lua("grid:scrollTo(15)");
        // The looper is advanced 5 seconds so the scroll to item 15 can finish, and rows scrolled
        // off are recycled, which reports the first row's name to onRecycled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(15, ((LinearLayoutManager) grid.getLayoutManager()).findLastCompletelyVisibleItemPosition());
        assertEquals("r1", lua("return recycled"));
    }
}
