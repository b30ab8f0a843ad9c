// Stand-in for Capacitor's Android bridge (not served by a reachable registry): an Activity whose
// content is a WebView on the start URL from assets/capacitor.config.json, with the registered
// plugins on its bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        pluginClasses.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        try {
            bridge = new Bridge(this, webView, pluginClasses);
            webView.loadUrl(new JSONObject(config()).getJSONObject("server").getString("url"));
        } catch (Exception e) {
            throw new IllegalStateException("the bridge could not start", e);
        }
    }

    private String config() throws Exception {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
