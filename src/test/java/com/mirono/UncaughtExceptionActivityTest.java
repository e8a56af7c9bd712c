/*
 * Tests the crash path end to end. After Main starts, the default uncaught-exception handler in
 * place is called directly, and the activity intent it starts is checked for its info and trace
 * extras. UncaughtExceptionActivity is then launched with that intent to check its two texts, the
 * copy button and the reboot button. The reboot calls System.exit, so a SecurityManager that
 * throws from checkExit turns the exit into an exception the test can catch.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.TextView;

import com.twilight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.security.Permission;

/** Job 2: the crash screen. */
@RunWith(RobolectricTestRunner.class)
public class UncaughtExceptionActivityTest {
    @Test
    public void crashOpensScreenThatCopiesAndReboots() {
        // The earlier handler is saved and restored in finally so the handler Main installs does
        // not outlast this test.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        try {
            Robolectric.buildActivity(Main.class).setup();
            // The handler is invoked directly instead of throwing, so the test thread keeps
            // running and the activity it starts can be read back.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        Intent crash = app.getNextStartedActivity();
        assertEquals(UncaughtExceptionActivity.class.getName(), crash.getComponent().getClassName());
        String info = crash.getStringExtra("info"), trace = crash.getStringExtra("trace");
        // info ends with a newline, the thread name and the exception's toString; trace starts
        // with that toString and a frame in this test class, where the exception was created.
        assertTrue(info, info.endsWith("\n" + Thread.currentThread().getName() + ": java.lang.IllegalStateException: boom"));
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom\n\tat com.mirono.UncaughtExceptionActivityTest"));

        UncaughtExceptionActivity screen = Robolectric.buildActivity(UncaughtExceptionActivity.class, crash).setup().get();
        assertEquals(info, ((TextView) screen.findViewById(R.id.crash_text)).getText().toString());
        assertEquals(trace, ((TextView) screen.findViewById(R.id.crash_trace)).getText().toString());
        screen.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals(info + "\n\n" + trace, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        SecurityManager manager = System.getSecurityManager();
        // checkPermission is overridden to allow everything, so only exit is blocked; checkExit
        // puts the status in its message, so the catch can check that exit code 1 was used.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            screen.findViewById(R.id.btn_reboot).performClick();
            // Reached only if the click returned without calling System.exit.
            fail("Reboot did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            System.setSecurityManager(manager);
        }
        // Before exiting, the reboot starts Main with FLAG_ACTIVITY_NEW_TASK as its only flag.
        Intent reboot = app.getNextStartedActivity();
        assertEquals(Main.class.getName(), reboot.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, reboot.getFlags());
    }
}
