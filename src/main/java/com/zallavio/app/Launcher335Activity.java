/*
 * Entry activity that clears the WebView cache once per cache epoch. It then forwards the incoming
 * link, or the default runtime URL, to MainActivity and finishes itself.
 */
package com.zallavio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public final class Launcher335Activity extends Activity {
    private static final Uri RUNTIME_URL = Uri.parse("https://app-host.example/app.html?ceapp=410");
    /**
     * Any stored epoch below this triggers clearing: a fresh install reads 0, so it clears once
     * and stores 359, and later launches skip the step.
     */
    private static final int RUNTIME_CACHE_EPOCH = 359;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("cruise_empire_runtime", MODE_PRIVATE);
        if (prefs.getInt("cache_epoch", 0) < RUNTIME_CACHE_EPOCH) {
            try {
                WebView cleaner = new WebView(this);
                cleaner.clearCache(true);
                cleaner.clearHistory();
                cleaner.destroy();
            } catch (Throwable ignored) {}
            // The epoch is recorded even if clearing threw, so clearing is attempted only once per
            // epoch.
            prefs.edit().putInt("cache_epoch", RUNTIME_CACHE_EPOCH).apply();
        }
        Intent incoming = getIntent();
        Uri data = incoming == null ? null : incoming.getData();
        if (data == null) data = RUNTIME_URL;
        Intent launch = new Intent(this, MainActivity.class)
                .setData(data)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launch);
        finish();
    }
}
