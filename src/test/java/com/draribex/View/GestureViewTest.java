/*
 * Sends synthetic touch sequences to a GestureView that fills a 1000 x 1000 activity. The tests
 * compare the listener callbacks, window brightness and stream volume against exact expectations.
 * The listener is a dynamic proxy: three getters return fixed values, and every other call is
 * recorded with its arguments in calls. touch keeps the current gesture's down time, so later
 * events belong to the same gesture. idle advances the main looper clock, so timed callbacks such
 * as long press and single-tap confirmation can fire.
 */
package com.draribex.View;

import static android.view.MotionEvent.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** Job 19: touches on a 1000 x 1000 GestureView reach its listener as player gestures. */
@RunWith(RobolectricTestRunner.class)
public class GestureViewTest {
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    private final GestureView g = new GestureView(a);
    private final List<String> calls = new ArrayList<>();
    /**
     * Down time of the gesture in progress; every event of one gesture carries it.
     */
    private long down;

    @Before
    public void attach() {
        g.setGestureListener((GestureView.GestureListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GestureView.GestureListener.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        // Current position 100000 ms, the point the progress drag starts from.
                        case "getCurrent": return 100000;
                        case "getDuration": return 1200000; // 20 min: multiplier 3
                        case "getActivityWindow": return a.getWindow();
                    }
                    // Every other call is recorded as its name plus its arguments, for example
                    // "onGestureVolume[13, 15]".
                    calls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
        a.setContentView(g, new ViewGroup.LayoutParams(1000, 1000));
        // Runs the pending layout, so the view has its 1000 x 1000 size before any touch.
        idle(0);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == ACTION_DOWN) down = now;
        g.dispatchTouchEvent(MotionEvent.obtain(down, now, action, x, y, 0));
    }

    /** Down at the first point, moves through the rest, up at the last: one point is a tap. */
    private void drag(float... xy) {
        touch(ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(ACTION_MOVE, xy[i], xy[i + 1]);
        touch(ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    @Test
    public void dragsSetBrightnessVolumeAndProgress() {
        // Left half (x 200): a 150 px upward drag sets window brightness to 0.8 and reports it
        // once.
        drag(200, 600, 200, 580, 200, 450);
        assertEquals(0.8f, a.getWindow().getAttributes().screenBrightness, 1e-6f);
        AudioManager audio = a.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Right half: starting from volume 7, a 200 px upward drag ends at 13, and the callback
        // also gets 15.
        drag(800, 600, 800, 580, 800, 400);
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A leftward drag through three moves yields two progress reports, 60000 and then 0. The
        // release repeats the last position in onGestureProgressUp.
        drag(600, 500, 580, 500, 500, 500, 100, 500);
        assertEquals(Arrays.asList("onDown", "onGestureBrightness[0.8]", "onScrollGestureEnd", "onActionUp",
                "onDown", "onGestureVolume[13, 15]", "onScrollGestureEnd", "onActionUp",
                "onDown", "onGestureProgress[60000, 1200000]", "onGestureProgress[0, 1200000]",
                "onGestureProgressUp[0, 1200000]", "onScrollGestureEnd", "onActionUp"), calls);
        // A first scroll past the slop only diagonally still picks a mode; the later steps are under the slop.
        drag(200, 600, 210, 586, 210, 576);
        // The change starts from the 0.8 left by the first drag, which is why the expected value
        // is 0.848.
        assertEquals(0.848f, a.getWindow().getAttributes().screenBrightness, 1e-6f);
    }

    @Test
    public void tapsAndPressesUntilDisabled() {
        touch(ACTION_DOWN, 500, 500);
        // Holding 1000 ms before release produces the show-press and long-press callbacks.
        idle(1000);
        touch(ACTION_UP, 500, 500);
        idle(500);
        drag(500, 500);
        // The single tap is reported only after this wait, once no second tap came in time.
        idle(500);
        drag(500, 500);
        idle(100);
        // A second tap 100 ms after the first makes a double tap. onGestureDoubleTap comes on the
        // second down, before its onDown, and each event of that tap also reports
        // onDoubleTapEvent.
        drag(500, 500);
        idle(500);
        assertEquals(Arrays.asList("onDown", "onShowPress", "onLongPress", "onActionUp",
                "onDown", "onActionUp", "onGestureSingleTap",
                "onDown", "onActionUp", "onGestureDoubleTap", "onDoubleTapEvent", "onDown", "onActionUp", "onDoubleTapEvent"), calls);

        calls.clear();
        g.setGestureEnable(false);
        drag(500, 500);
        drag(200, 600, 200, 580, 200, 450);
        idle(500);
        assertEquals(Arrays.asList(), calls);
        // -1 is the window's no-override brightness, so disabled drags left it untouched.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
    }
}
