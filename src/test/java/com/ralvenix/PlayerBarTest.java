/*
 * Drives PlayerBar the way Lua scripts do. Each test builds Main, creates the bar through luajava
 * in the activity's Lua state with a Java value passed in as the global input, and then calls bar
 * methods by evaluating Lua strings. One test writes a 65-second silent WAV, waits for the player
 * to prepare, then checks the seek range, time strings, play/pause icons, the download callback
 * and the restart after playback ends. The other checks the styling setters and the toast shown
 * when a Lua download listener raises an error. Asynchronous results are awaited by polling while
 * the main looper advances.
 */
package com.ralvenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.*;

import androidx.media3.common.Player;

import com.google.android.material.button.MaterialButton;
import com.mirono.LuaActivity;
import com.mirono.Main;
import com.twilight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.*;
import java.util.concurrent.*;

/** Job 18: PlayerBar driven from Lua in the running activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerBarTest {
    private final LuaActivity a = Robolectric.buildActivity(Main.class).setup().get();

    /**
     * Returns the chunk's return value as a Java object, so a string ending in return hands that
     * value back to the test.
     */
    private Object lua(String code) throws Exception {
        return a.getLuaState().doString(code);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls for up to 10 seconds, advancing the main looper 10 ms between checks and sleeping
        // 5 ms of real time; on timeout it returns quietly, so callers assert the condition again
        // afterwards.
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(5))
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private PlayerBar bar(Object input, String lua) throws Exception {
        // input is set before the chunk runs so the Lua text can read it; bar is assigned without
        // local, so later lua calls can keep using it.
        a.getLuaState().setGlobal("input", input);
        return (PlayerBar) lua("bar = luajava.newInstance('com.ralvenix.PlayerBar', activity)\n"
                + "activity:setContentView(bar)\n" + lua + " return bar");
    }

    @Test
    public void loadPlaySeekAndDownload() throws Exception {
        int n = 8000 * 65 * 2; // 65 s of 16-bit mono PCM silence at 8 kHz
        // n = 8000 * 65 * 2 = 1040000 data bytes. The RIFF size is 36 + n; the fmt chunk is 16
        // bytes. Its first little-endian int packs format 1 with 1 channel, then come 8000 Hz and
        // 16000 bytes per second, then an int packing block align 2 with 16 bits per sample. The
        // samples stay zero.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + n);
        b.put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001).putInt(8000).putInt(16000).putInt(0x100002);
        b.put("data".getBytes()).putInt(n);
        File wav = new File(a.getCacheDir(), "a.wav");
        try (FileOutputStream o = new FileOutputStream(wav)) { o.write(b.array()); }

        PlayerBar bar = bar(wav.getPath(), "bar:setPreparedCallback(function(p) prepared = p end) bar:load(input)");
        await(() -> lua("return prepared") != null);
        SeekBar seek = bar.findViewById(R.id.player_bar_slider);
        assertTrue(lua("return prepared") instanceof Player);
        assertTrue(seek.isEnabled());
        // The seek range is the duration in milliseconds, 1040000 / 16000 = 65 s = 65000, and
        // getDuration formats the same time as 01:05.
        assertEquals(65000, seek.getMax());
        assertEquals("01:05", lua("return bar:getDuration()"));

        MaterialButton play = bar.findViewById(R.id.player_bar_play_pause);
        lua("bar:start()");
        // The icon is identified by the resource it was created from: pause while playing, and
        // play_arrow after the click pauses.
        assertEquals(R.drawable.pause, shadowOf(play.getIcon()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.play_arrow, shadowOf(play.getIcon()).getCreatedFromResId());

        lua("bar:seekTo(30500) bar:setTitleText('T') bar:setAuthorText('A')\n"
                + "bar:setOnDownloadClickListener(function(m) music = m end)");
        // 30500 ms shows as 00:30, not 00:31, so the half second is dropped.
        assertEquals("00:30", lua("return bar:getCurrentPosition()"));
        bar.findViewById(R.id.player_bar_download).performClick();
        // The listener receives a Music built from the loaded path, 65000 ms, author A and title T
        // in that argument order; Music must compare by value for this equals to hold.
        assertEquals(new PlayerBar.Music(wav.getPath(), 65000, "A", "T"), lua("return music"));

        // Seeking to 200 ms before the end lets playback reach STATE_ENDED quickly.
        Player p = (Player) lua("bar:seekTo(64800) bar:start() return prepared");
        await(() -> p.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(Player.STATE_ENDED, p.getPlaybackState());
        play.performClick(); // played to its end: play starts again from the start
        // A restart is seen as playWhenReady set, a state other than ENDED and a position inside
        // the first second.
        assertTrue(p.getPlayWhenReady() && p.getPlaybackState() != Player.STATE_ENDED && p.getCurrentPosition() < 1000);
    }

    @Test
    public void settersAndListenerError() throws Exception {
        Bitmap red = Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // -65536 is 0xFFFF0000 as a signed int, the same value as Color.RED checked below.
        PlayerBar bar = bar(red, "bar:setTitleTextColor(-65536) bar:setTitleTextSize(20) bar:setIconSize(64) bar:setIconBitmap(input)\n"
                + "bar:setOnDownloadClickListener(function(m) error('boom') end)\n"
                + "bar:findViewById(" + R.id.player_bar_download + "):performClick()");
        // An error raised by the Lua listener does not escape performClick; it shows as a toast
        // that starts with 下载失败: and contains the Lua message.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("下载失败: .*boom"));

        TextView title = bar.findViewById(R.id.player_bar_title);
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(20f, title.getTextSize(), 0f);
        ImageView icon = bar.findViewById(R.id.player_bar_icon);
        assertEquals(64, icon.getLayoutParams().height);
        // The icon bitmap is polled for rather than read at once; the check passes when the centre
        // pixel of the shown drawable is red.
        await(() -> centre(icon) == Color.RED);
        assertEquals(Color.RED, centre(icon));

        MaterialButton play = bar.findViewById(R.id.player_bar_play_pause);
        assertNull(play.getIconTint()); // the play and pause placeholders show their own colours
        lua("bar:setButtonIconColor(0xff0000ff)");
        assertEquals(Color.BLUE, play.getIconTint().getDefaultColor());
    }

    private static int centre(ImageView v) {
        // Gives 0 when there is no BitmapDrawable or no bitmap; 0 never equals Color.RED, so the
        // await above keeps polling in that case.
        Bitmap b = v.getDrawable() instanceof BitmapDrawable d ? d.getBitmap() : null;
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
