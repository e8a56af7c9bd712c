/*
 * Covers the LuaCoding singleton: text codecs called from a Lua script, the device cast dialog
 * listing fake renderers from LocalNetwork, and edgeToEdge's effect on the status bar. rows()
 * idles the main looper, finds the cast list in the latest dialog, and measures and lays it out at
 * 480x800 so its rows exist as children to inspect and click. Renderers added to LocalNetwork are
 * removed in a finally block so they cannot reach other tests.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.cast.dlna.dmc.DLNACastManager;
import com.android.cast.dlna.dmc.LocalNetwork;
import com.android.cast.dlna.dmc.LocalRenderer;
import com.twilight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LuaCodingTest {
    private final LuaActivity a = Robolectric.buildActivity(Main.class).setup().get();

    /** Job 8: known values, then each decoded back, from a Lua script. */
    @Test
    public void codecsFromLua() throws Exception {
        // Eight values are encoded, joined with '|', and then followed by each one decoded back,
        // so one string checks both directions.
        Object r = a.getLuaState().doString(String.join("\n",
                "local C = luajava.bindClass('com.mirono.LuaCoding').INSTANCE",
                "local t = {C:getMD5('abc'), C:encodeToBase64('hello'), C:encodeToUrl('a b&c=中'),",
                "  C:encodeToBase58('hello world'), C:encodeToUnicode('中A'), C:encodeToDes('hello', '12345678'),",
                "  C:encodeToBase16384('abc'), C:encodeToMorse('SOS hi')}",
                "return table.concat(t, '|')..'|'..C:decodeFromBase64(t[2])..C:decodeFromUrl(t[3])",
                "  ..C:decodeFromBase58(t[4])..C:decodeFromUnicode(t[5])..C:decodeFromDes(t[6], '12345678')",
                "  ..C:decodeFromBase16384(t[7])..C:decodeFromMorse(t[8])"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72|aGVsbG8=|a+b%26c%3D%E4%B8%AD|StV1DL6CwTryKyV|"
                + "\\u4e2d\\u0041|uhbGoCVxJa8=|晘琰\u3d03|... --- ... / .... ..|"
                + "helloa b&c=中hello world中AhelloabcSOS HI", r);
        assertEquals("xA\\uZZZZ\\u12", LuaCoding.INSTANCE.decodeFromUnicode("x\\u0041\\uZZZZ\\u12"));
    }

    /** Jobs 11 and 12. */
    @Test
    public void deviceCastListsCastsAndUnregisters() {
        LocalRenderer tv = new LocalRenderer("uuid:tv-1", "TV"), box = new LocalRenderer("uuid:box", "Box");
        LocalNetwork.INSTANCE.add(tv);
        try {
            // The URL contains a space; clicking the TV row must cast it percent-encoded as a%20b.
            LuaCoding.INSTANCE.deviceCast(a, "http://127.0.0.1/a b.mp4", "film");
            RecyclerView list = rows(1);
            assertEquals("TV", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
            list.getChildAt(0).performClick();
            assertEquals(List.of("http://127.0.0.1/a%20b.mp4"), tv.getPlayedUrls());
            assertEquals("投屏成功", ShadowToast.getTextOfLatestToast());

            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            // After the first dialog is dismissed, binding the service and searching with box
            // added must not add a row to that dialog's list, which stays at one item.
            DLNACastManager cast = DLNACastManager.getInstance();
            cast.bindCastService(a);
            LocalNetwork.INSTANCE.add(box);
            cast.search(null, 30);
            cast.unbindCastService(a);
            assertEquals(1, list.getAdapter().getItemCount());

            // A blank URL still opens the dialog, now with two rows; clicking one shows the
            // invalid-address toast, and the TV's played list stays at one entry.
            LuaCoding.INSTANCE.deviceCast(a, " ", null);
            rows(2).getChildAt(0).performClick();
            assertEquals("投屏地址无效", ShadowToast.getTextOfLatestToast());
            assertEquals(1, tv.getPlayedUrls().size());
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            LocalNetwork.INSTANCE.remove(tv);
            LocalNetwork.INSTANCE.remove(box);
        }

        // The colour is read first so the test can show that edgeToEdge changed it from
        // non-transparent to transparent.
        int before = a.getWindow().getStatusBarColor();
        LuaCoding.INSTANCE.edgeToEdge(a);
        assertNotEquals(Color.TRANSPARENT, before);
        assertEquals(Color.TRANSPARENT, a.getWindow().getStatusBarColor());
    }

    /**
     * Idles first so the dialog and its adapter exist; without measure and layout the RecyclerView
     * would have no child views.
     */
    private RecyclerView rows(int count) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.cast_device_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(count, list.getChildCount());
        return list;
    }
}
