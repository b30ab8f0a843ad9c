package com.vallatec.panel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// What this exposes to the WebView, over the Capacitor bridge:
//   - setUpdateToken(): store the update token where the updater reads it; the preferences
//     file and key are named by meta-data in the app's manifest.
//   - info(): the package name and version of the installed app.
@CapacitorPlugin(name = "FleetApp")
public class FleetAppPlugin extends Plugin {

    // Manifest meta-data, or an empty bundle when the app declares none.
    private Bundle meta() throws PackageManager.NameNotFoundException {
        // With GET_META_DATA, metaData is still null when the manifest declares no meta-data,
        // which meta() turns into an empty bundle.
        ApplicationInfo ai = getContext().getPackageManager()
                .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        return ai.metaData == null ? new Bundle() : ai.metaData;
    }

    @PluginMethod
    public void setUpdateToken(PluginCall call) {
        // A missing "token" defaults to "", so it is rejected by the empty check like an empty
        // one; anything over 4000 characters is rejected too.
        String token = call.getString("token", "");
        if (token == null || token.isEmpty() || token.length() > 4000) {
            call.reject("bad token");
            return;
        }
        try {
            Bundle m = meta();
            String prefs = m.getString("com.vallatec.apkupdate.TOKEN_PREFS");
            String key   = m.getString("com.vallatec.apkupdate.TOKEN_KEY");
            // Both names must be present, or there is no preferences file and key to write to.
            if (prefs == null || key == null) {
                call.reject("no token store in the manifest");
                return;
            }
            // apply() writes to disk in the background, so the call resolves before the write is
            // finished.
            getContext().getSharedPreferences(prefs, Context.MODE_PRIVATE)
                    .edit().putString(key, token).apply();
            call.resolve();
        } catch (Exception e) {
            // Every failure, including the package lookup, gives the page this same message and no
            // exception detail.
            call.reject("token not stored");
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject r = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            r.put("package", pi.packageName);
            r.put("version", pi.versionName);
        } catch (Exception e) { /* version unknown, still resolve so the page does not hang */ }
        // "kit" is always set, even when the version lookup failed.
        r.put("kit", "native-app-kit/1");
        call.resolve(r);
    }
}
