/*
 * Builds a RecyclerView from Lua inside the Main activity and gives it a LuaCustRecyclerAdapter
 * whose callbacks are Lua functions. show runs the setup through the activity's LuaState and
 * returns the list. It then measures and lays out the list at 400 x 400 pixels, which creates and
 * binds the items synchronously. The tests then read the resulting child views and the latest
 * toast.
 */
package com.draribex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirono.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 16: a LuaCustRecyclerAdapter whose AdapterCreator is a Lua table. */
@RunWith(RobolectricTestRunner.class)
public class LuaCustRecyclerAdapterTest {

    private RecyclerView show(String creator) throws Exception {
        Main a = Robolectric.buildActivity(Main.class).setup().get();
        // loadlayout gets no parentClass here, so the root gets plain ViewGroup.LayoutParams of
        // 400 x 400. The chunk's return value comes back to Java as the RecyclerView.
        RecyclerView rv = (RecyclerView) a.getLuaState().doString("local ids = {}\n"
                + "local RecyclerView = luajava.bindClass('androidx.recyclerview.widget.RecyclerView')\n"
                + "Holder = luajava.bindClass('com.draribex.adapter.LuaCustRecyclerHolder')\n"
                + "TextView = luajava.bindClass('android.widget.TextView')\n"
                + "activity:setContentView(loadlayout({RecyclerView, id = 'rv', layout_width = 400, layout_height = 400}, ids))\n"
                + "ids.rv:setLayoutManager(luajava.newInstance('androidx.recyclerview.widget.LinearLayoutManager', activity))\n"
                + "ids.rv:setAdapter(luajava.newInstance('com.draribex.adapter.LuaCustRecyclerAdapter', activity, " + creator + "))\n"
                + "return ids.rv");
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // RecyclerView adds item views only during layout, so these two calls make the children
        // exist for the assertions.
        rv.measure(spec, spec);
        rv.layout(0, 0, 400, 400);
        return rv;
    }

    @Test
    public void countsTypesHoldersAndBindingComeFromLua() throws Exception {
        // getItemViewType returns pos % 2 + 5, so positions 0, 1 and 2 get types 5, 6 and 5, and
        // each item's text is "type:pos".
        RecyclerView rv = show("{getItemCount = function() return 3 end,\n"
                + " getItemViewType = function(pos) return pos % 2 + 5 end,\n"
                + " onCreateViewHolder = function(parent, type) return luajava.new(Holder, luajava.new(TextView, activity)) end,\n"
                + " onBindViewHolder = function(holder, pos) holder.itemView:setText(holder:getItemViewType() .. ':' .. pos) end}");
        assertEquals(3, rv.getChildCount());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 3; i++) s.append(((TextView) rv.getChildAt(i)).getText()).append(' ');
        assertEquals("5:0 6:1 5:2 ", s.toString());
    }

    @Test
    public void failingCreatorIsReportedAndLeavesBlankHolder() throws Exception {
        RecyclerView rv = show("{getItemCount = function() return 1 end,\n"
                + " onCreateViewHolder = function(parent, type) error('no holder') end}");
        // A plain View as the child shows that a failed creator still leaves a blank holder in
        // place.
        assertEquals(View.class, rv.getChildAt(0).getClass());
        String toast = ShadowToast.getTextOfLatestToast();
        // The check pins only the callback name at the start and the Lua error message inside, not
        // the exact format between them.
        assertTrue(toast, toast.startsWith("onCreateViewHolder") && toast.contains("no holder"));
    }
}
