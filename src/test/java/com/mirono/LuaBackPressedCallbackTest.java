/*
 * Runs a Lua snippet that adds a LuaBackPressedCallback, wrapping a Lua function, to the
 * activity's OnBackPressedDispatcher, and then fires a back press from Java. The global backs
 * counts calls and comes back as a Long. The activity must not be finishing, so the registered
 * callback handled the press instead of the default back behaviour.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 27: a LuaBackPressedCallback a script adds to the back dispatcher runs its function. */
@RunWith(RobolectricTestRunner.class)
public class LuaBackPressedCallbackTest {
    @Test
    public void backCallsLuaFunction() throws Exception {
        LuaActivity a = Robolectric.buildActivity(Main.class).setup().get();
        a.getLuaState().doString("backs = 0\n"
                + "activity:getOnBackPressedDispatcher():addCallback(activity,"
                + " luajava.newInstance('com.mirono.LuaBackPressedCallback', function() backs = backs + 1 end))");
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1L, a.getLuaState().doString("return backs"));
        assertFalse(a.isFinishing());
    }
}
