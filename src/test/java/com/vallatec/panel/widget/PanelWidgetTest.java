/*
 * Drives the home-screen widget with the integrity check forced to pass, checking what it paints
 * and where its taps lead. Some tests place a real widget through the shadow AppWidgetManager and
 * wait on the refresh work and the site server. render instead writes the widget's preferences
 * directly and inflates PanelWidget.render for a fixed id, so the rendering rules can be checked
 * without the network. A tap clicks a view, idles the main looper and takes the activity the
 * application started.
 */
package com.vallatec.panel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallatec.panel.MainActivity;
import com.vallatec.panel.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import site.PanelServer;

/**
 * The widget package must be instrumented for the shadow to replace Integrity.genuine in its
 * classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GenuineIntegrity.class, instrumentedPackages = "com.vallatec.panel.widget")
public class PanelWidgetTest extends SiteTest {

    /** The intent a tap on this view starts. */
    Intent tap(View root, int id) {
        // The click handler only starts the activity once the main looper runs. Each call takes
        // one started activity off the queue.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notLinkedOpensSetupForThisWidget() throws Exception {
        int id = widgets.createWidget(PanelWidget.class, R.layout.panel_widget);
        awaitWork();
        View v = widgets.getViewFor(id);
        assertEquals("Tap to link your servers", text(v, R.id.widget_message));
        // The whole widget, its header and its message each open setup for this widget id, marked
        // as coming from the widget.
        for (int part : new int[] {R.id.widget_root, R.id.widget_header, R.id.widget_message}) {
            Intent setup = tap(v, part);
            assertEquals(WidgetSetupActivity.class.getName(), setup.getComponent().getClassName());
            assertEquals(id, setup.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertTrue(setup.getBooleanExtra(WidgetSetupActivity.EXTRA_FROM_WIDGET, false));
        }
    }

    @Test
    public void refreshButtonFetchesAndPaintsTheServers() throws Exception {
        // Linking before the widget is placed lets its first refresh fetch the servers.
        assertNull(WidgetStore.claim(app, "8DQK37PM"));
        int id = widgets.createWidget(PanelWidget.class, R.layout.panel_widget);
        // Waiting for the first fetch to be cached before renaming ensures that only the refresh
        // started by the button can show the new name.
        await(() -> WidgetStore.cached(app) != null);
        server.data.getJSONArray("accounts").getJSONObject(0).getJSONArray("servers").getJSONObject(0)
                .put("name", "Survival II");
        tap(widgets.getViewFor(id), R.id.widget_refresh);
        await(() -> text(widgets.getViewFor(id), R.id.row1_name).equals("Survival II"));
        // Ensures no queued refresh repaints the widget while its rows are being read.
        awaitWork();

        View v = widgets.getViewFor(id);
        // Each row is a dot, a name and a status. The expected status text and dot colour for each
        // server follow the site's data, in row order.
        int[][] rows = {
                {R.id.row1_dot, R.id.row1_name, R.id.row1_status}, {R.id.row2_dot, R.id.row2_name, R.id.row2_status},
                {R.id.row3_dot, R.id.row3_name, R.id.row3_status}, {R.id.row4_dot, R.id.row4_name, R.id.row4_status}};
        String[][] expected = {
                {"Survival II", "3/10 playing"}, {"Creative", "Starting"},
                {"Skyblock", "Sleeping \u00b7 tap to wake"}, {"Minigames", "Offline"}};
        int[] colours = {Color.rgb(74, 222, 128), Color.rgb(251, 191, 36), Color.rgb(167, 139, 250),
                Color.rgb(107, 114, 128)};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], text(v, rows[i][1]));
            assertEquals(expected[i][1], text(v, rows[i][2]));
            assertEquals(colours[i], ((TextView) v.findViewById(rows[i][0])).getCurrentTextColor());
        }
        // Four rows are painted. The site's other two servers are only counted here.
        assertEquals("+2 more", text(v, R.id.widget_more));
        assertNotEquals("", text(v, R.id.widget_updated));
        assertFalse(shows(v, R.id.widget_message));

        // A tap on a row passes the path to open as the open_path extra. Here the sleeping
        // server's row opens its wake page.
        assertEquals("/dashboard/servers/srv-3/wake", tap(v, R.id.row3).getStringExtra("open_path"));
        Intent open = tap(v, R.id.row1);
        // Feeding that tap's intent into a fresh MainActivity shows that the path loads under the
        // site.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://panel.example/dashboard/servers/srv-1",
                shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    }

    /**
     * Clears the widget preferences and sets a token of "t" and the last_failed flag. It then adds
     * an optional cache with a non-zero last_at and an optional pick for widget 7. Finally it
     * applies the RemoteViews for widget 7 into a FrameLayout, so no launcher or server is
     * involved.
     */
    View render(String cache, String pick, boolean failed) {
        WidgetStore.prefs(app).edit().clear().putString("token", "t")
                .putBoolean("last_failed", failed).commit();
        if (cache != null) WidgetStore.prefs(app).edit().putString("last", cache).putLong("last_at", 1).commit();
        if (pick != null) WidgetStore.setPick(app, 7, pick);
        return PanelWidget.render(app, 7).apply(app, new FrameLayout(app));
    }

    @Test
    public void renderRules() {
        // Alpha is running with 1 player and a null max_players. Beta has a state the widget
        // doesn't know.
        String two = "{\"servers\":[{\"id\":\"a\",\"name\":\"Alpha\",\"state\":\"running\",\"players\":1,"
                + "\"max_players\":null},{\"id\":\"b\",\"name\":\"Beta\",\"state\":\"weird\"}]}";
        // With pick "b" only Beta is shown, in row 1, and row 2 is hidden. Its unknown state is
        // painted as "Offline".
        View v = render(two, "b", false);
        assertEquals("Beta \u00b7 Change", text(v, R.id.widget_pick));
        assertEquals("Beta", text(v, R.id.row1_name));
        assertEquals("Offline", text(v, R.id.row1_status));
        assertFalse(shows(v, R.id.row2));

        // A pick that isn't in the cache gives the gone message, and the picker goes back to
        // "Choose a server".
        v = render(two, "gone", false);
        assertEquals("The server this widget showed is gone. Tap to choose again.", text(v, R.id.widget_message));
        assertEquals("Choose a server", text(v, R.id.widget_pick));

        // Four cases follow: an empty list, an unreadable cache, no cache yet, and no cache after
        // a failed fetch. Each has its own message.
        assertEquals("No servers yet. Tap to create one.",
                text(render("{\"servers\":[]}", null, false), R.id.widget_message));
        assertEquals("Tap \u21bb to refresh", text(render("{oops", null, false), R.id.widget_message));
        assertEquals("Loading your servers\u2026", text(render(null, null, false), R.id.widget_message));
        assertEquals("Can't reach Hostdeck yet. Tap \u21bb to try again.",
                text(render(null, null, true), R.id.widget_message));

        // With no pick, every server is shown. A null max_players leaves out the "/max" part,
        // giving "1 playing". A failed last fetch with a cache still paints rows but marks the
        // updated line "Offline · ".
        v = render(two, null, true);
        assertEquals("All servers \u00b7 Change", text(v, R.id.widget_pick));
        assertEquals("1 playing", text(v, R.id.row1_status));
        assertTrue(text(v, R.id.widget_updated).startsWith("Offline \u00b7 "));
    }

    @Test
    public void twoPinnedWidgetsEachOpenTheirOwnServer() {
        String two = "{\"servers\":[{\"id\":\"a\",\"open_url\":\"https://panel.example/s/a\"},"
                + "{\"id\":\"b\",\"open_url\":\"https://panel.example/s/b\"}]}";
        View first = render(two, "a", false);
        // Picks are kept per widget id. Widget 8 renders from the same cache as widget 7 with a
        // different pick.
        WidgetStore.setPick(app, 8, "b");
        View second = PanelWidget.render(app, 8).apply(app, new FrameLayout(app));
        // Each widget's row 1 opens its own server. The open_url is reduced to its path.
        assertEquals("/s/a", tap(first, R.id.row1).getStringExtra("open_path"));
        assertEquals("/s/b", tap(second, R.id.row1).getStringExtra("open_path"));
    }

    @Test
    public void refreshAnswers() throws Exception {
        assertNull(WidgetStore.claim(app, "8DQK37PM"));
        // The success below must clear this stale failure flag.
        WidgetStore.prefs(app).edit().putBoolean("last_failed", true).commit();
        WidgetStore.refresh(app);
        String cache = WidgetStore.cached(app);
        assertTrue(cache.contains("Survival"));
        assertFalse(WidgetStore.lastFailed(app));

        // With the server down the refresh records a failure but keeps the last good cache.
        server.stop();
        WidgetStore.refresh(app);
        assertTrue(WidgetStore.lastFailed(app));
        assertEquals(cache, WidgetStore.cached(app));

        // Reassigning the field makes the After method stop this new server. Against a freshly
        // started server, the refresh leaves the widget unlinked.
        server = PanelServer.start();
        WidgetStore.refresh(app);
        assertFalse(WidgetStore.linked(app));
    }

    @Test
    public void deletingAWidgetForgetsItsPick() {
        WidgetStore.setPick(app, 5, "srv-1");
        // This is the broadcast the launcher sends when widget 5 is removed, delivered straight to
        // onReceive.
        new PanelWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        assertFalse(WidgetStore.picked(app, 5));
    }
}
