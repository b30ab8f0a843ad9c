/*
 * Launches the main activity through Launch.start with an optional open path and an optional deep
 * link. Each test then reads the WebView's last loaded URL to see where the page went. The default
 * is the site root. A valid path opens under the site, and the update link opens the update page.
 * Paths that start with two slashes, contain a backslash or lack a leading slash fall back to the
 * root.
 */
package com.vallatec.panel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.vallatec.apkupdate.ApkUpdatePlugin;

import host.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsThePanelWithBothPlugins() throws Exception {
        ActivityController<?> app = Launch.start(null, null);
        assertEquals(ApkUpdatePlugin.class, Launch.bridge(app).getPlugin("ApkUpdate").getClass());
        assertEquals(FleetAppPlugin.class, Launch.bridge(app).getPlugin("FleetApp").getClass());
        assertEquals("https://panel.example", loaded(app));
    }

    static String loaded(ActivityController<?> app) {
        return shadowOf(Launch.bridge(app).getWebView()).getLastLoadedUrl();
    }

    @Test
    public void openPathAndUpdateLinksNavigateWithinTheSite() throws Exception {
        ActivityController<?> app = Launch.start("/servers", null);
        assertEquals("https://panel.example/servers", loaded(app));

        // Delivers a new intent to the running activity. The main looper is idled before the URL
        // is read.
        app.newIntent(MainActivity.openPath(RuntimeEnvironment.getApplication(), "/dashboard/settings"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://panel.example/dashboard/settings", loaded(app));

        // The update deep link wins over the open path given with it.
        assertEquals("https://panel.example/app-update",
                loaded(Launch.start("/servers", "com.vallatec.panel://update")));

        for (String path : new String[] {"//evil.example", "/a\\b", "servers"}) {
            // The path is the assertion message, so a failure names the input that escaped the
            // site.
            assertEquals(path, "https://panel.example", loaded(Launch.start(path, null)));
        }
    }
}
