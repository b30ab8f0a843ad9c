/*
 * Hosts the Capacitor WebView and steers it to site paths. A launch or new intent carrying the
 * open_path extra, or a link whose host is update, becomes a same-origin URL that is loaded into
 * the page. The two bridge plugins are registered before the bridge starts. The updater is told
 * when the app opens and when it enters or leaves the foreground.
 */
package com.vallatec.panel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.vallatec.apkupdate.ApkUpdatePlugin;
import com.vallatec.apkupdate.ApkUpdater;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * AppOpen writes this key as the literal "open_path", so both must change together.
     */
    static final String EXTRA_PATH = "open_path";

    /**
     * With SINGLE_TOP and this activity already on top, the intent arrives through onNewIntent
     * rather than onCreate, and both paths end in go().
     */
    static Intent openPath(Context context, String path) {
        return new Intent(context, MainActivity.class)
                .putExtra(EXTRA_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    static final String SITE = "https://panel.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the kit's plugins before super.onCreate() so Capacitor's bridge sees them.
        registerPlugin(ApkUpdatePlugin.class);
        registerPlugin(FleetAppPlugin.class);

        super.onCreate(savedInstanceState);

        ApkUpdater.onAppOpen(this);

        go(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        go(intent);
    }

    private void go(Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra(EXTRA_PATH);

        // A link whose host is "update" opens the app-update page.
        Uri data = intent.getData();
        // The update host overrides any path extra carried by the same intent.
        if (data != null && "update".equals(data.getHost())) path = "/app-update";

        // For example, "/servers" loads SITE + "/servers", while null, "servers", "//x" or any
        // path containing a backslash loads nothing.
        if (path == null || !path.startsWith("/") || path.startsWith("//")
                || path.contains("\\")) return; // only ever a same-origin path - no scheme or host
        String url = SITE + path;
        try {
            WebView webView = getBridge().getWebView();
            // The load is posted to run on the WebView's own thread; if getting the WebView
            // throws, the current page stays as it is.
            webView.post(() -> webView.loadUrl(url));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ApkUpdater.setForeground(true);
    }

    @Override
    public void onPause() {
        // Foreground is cleared before super.onPause(), mirroring onResume, which sets it after
        // super.onResume().
        ApkUpdater.setForeground(false);
        super.onPause();
    }
}
