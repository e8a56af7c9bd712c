/*
 * Shows the crash message and stack trace passed in the "info" and "trace" extras, with buttons to
 * relaunch the app or copy both texts.
 */
package com.mirono;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.twilight.R;

public class UncaughtExceptionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String info = getIntent().getStringExtra("info");
        String trace = getIntent().getStringExtra("trace");
        setContentView(R.layout.crash_layout);
        TextView text = findViewById(R.id.crash_text);
        text.setText(info);
        text = findViewById(R.id.crash_trace);
        text.setText(trace);

        var btnReboot = findViewById(R.id.btn_reboot);
        btnReboot.setOnClickListener(p -> {
            // Main is started in a new task before System.exit(1) ends this process, so Main comes
            // up in a new process.
            Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            System.exit(1);
        });

        var btnCopy = findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(p -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard text is info, a blank line, then trace; an absent extra shows as the
            // word null.
            clipboard.setText(getIntent().getStringExtra("info") + "\n\n" + getIntent().getStringExtra("trace"));
        });
    }
}
