package com.vallatec.panel.widget;

import android.content.Context;
import android.content.Intent;

// Builds the intent a widget tap uses to open a path in the app.
final class AppOpen {
    private AppOpen() {}

    /**
     * The "open_path" extra must match MainActivity.EXTRA_PATH, which still applies its own path
     * checks.
     */
    static Intent intent(Context c, String url) {
        // Strip our own origin; anything that is not a path opens the dashboard.
        String path = url.startsWith(WidgetStore.SITE) ? url.substring(WidgetStore.SITE.length()) : url;
        if (!path.startsWith("/")) path = "/dashboard";
        // Targets MainActivity by class name within this app's own package.
        return new Intent()
                .setClassName(c, c.getPackageName() + ".MainActivity")
                .putExtra("open_path", path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
