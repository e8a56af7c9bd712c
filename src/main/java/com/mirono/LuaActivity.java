/*
 * Hosts a Lua state that builds this activity's screen. onCreate installs a process-wide crash
 * handler, creates the state, defines loadlayout through a LuaLayout bound to this activity, and
 * then runs assets/main.lua. A failure while loading or running the script goes to sendError and
 * does not end the activity. Other classes reach the state, the Android context and error
 * reporting through the LuaContext methods, and sendMsg and sendError both log before posting a
 * toast to the main thread.
 */
package com.mirono;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.luajava.LuaState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An activity whose screen a Lua script builds. Scripts see the globals activity (this) and
 * loadlayout(layout, ids, parentClass), and reach Java through luajava.
 */
public class LuaActivity extends AppCompatActivity implements LuaContext {
    private static final String TAG = "lua";
    /**
     * Assigned in onCreate, so getLuaState returns null before then.
     */
    private LuaState L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context app = getApplicationContext();
        // Any crash from here on opens UncaughtExceptionActivity in a new task and ends this
        // process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Intent intent = new Intent(app, UncaughtExceptionActivity.class);
            intent.putExtra("info", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + "\n" + thread.getName() + ": " + e);
            intent.putExtra("trace", Log.getStackTraceString(e));
            // Starting an activity from a non-activity context such as the application context
            // requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
            Process.killProcess(Process.myPid());
        });

        L = new LuaState();
        L.setGlobal("activity", this);
        try {
            // loadlayout is defined before main.lua runs so the script can call it; the LuaLayout
            // lives in a local that the function captures.
            L.doString("local layout = luajava.newInstance('com.mirono.LuaLayout', activity)\n"
                    + "function loadlayout(...) return layout:load(...) end", "loadlayout");
            L.doString(readAsset("main.lua"), "main.lua");
        } catch (Exception e) {
            sendError("main.lua", e);
        }
    }

    private String readAsset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // Bytes are collected first and decoded as UTF-8 once, so a character split across two
            // reads stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    @Override
    public LuaState getLuaState() {
        return L;
    }

    @Override
    public Context getContext() {
        return this;
    }

    public void sendMsg(String msg) {
        Log.i(TAG, msg);
        // Callers report from worker threads too; the toast needs the main thread.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void sendError(String title, Exception e) {
        Log.e(TAG, title, e);
        // For an exception without a message the toast reads "title: null".
        runOnUiThread(() -> Toast.makeText(this, title + ": " + e.getMessage(), Toast.LENGTH_LONG).show());
    }
}
