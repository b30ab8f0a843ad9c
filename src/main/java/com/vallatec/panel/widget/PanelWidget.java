/*
 * Draws the home screen widget from what WidgetStore holds and hands all fetching to WidgetWorker.
 * The system widget callbacks render each instance, schedule or cancel the periodic work, ask for
 * an immediate refresh and drop per-widget state on delete. The refresh button comes back through
 * onReceive as a custom broadcast. render() picks one screen in order: a notice for a copy failing
 * the signature check, a link prompt, a loading or failure notice, a missing or empty list, or up
 * to four server rows. Each tap target gets its own request code so targets do not replace one
 * another.
 */
package com.vallatec.panel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import com.vallatec.panel.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// The home screen widget. Paints from WidgetStore; fetching is left to WidgetWorker.
public class PanelWidget extends AppWidgetProvider {

    /**
     * Custom action that only this provider handles; the refresh button's broadcast names this
     * class explicitly.
     */
    static final String ACTION_REFRESH = "com.vallatec.panel.widget.REFRESH";

    // The layout's four rows: container, status dot, name, status text.
    private static final int[][] ROWS = {
            {R.id.row1, R.id.row1_dot, R.id.row1_name, R.id.row1_status},
            {R.id.row2, R.id.row2_dot, R.id.row2_name, R.id.row2_status},
            {R.id.row3, R.id.row3_dot, R.id.row3_name, R.id.row3_status},
            {R.id.row4, R.id.row4_dot, R.id.row4_name, R.id.row4_status},
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // paint whatever we have immediately, then ask for something fresher.
        for (int id : ids) manager.updateAppWidget(id, render(context, id));
        // make sure the periodic work is scheduled, and refresh now so a new widget
        // shows real data without waiting for the next scheduled run.
        WidgetWorker.schedule(context);
        WidgetWorker.refreshNow(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed; onUpdate also schedules, so either path sets up
        // the periodic work.
        WidgetWorker.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // last widget removed.
        WidgetWorker.cancel(context);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Clears what WidgetStore keeps for each removed widget id.
        for (int id : ids) WidgetStore.forget(context, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and the rest; the
        // refresh action is not one of them, so it is checked here.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) WidgetWorker.refreshNow(context);
    }

    /** Repaints every widget. */
    static void renderAll(Context context) {
        // Looks up every placed instance of this provider, so one call repaints all widgets with
        // the same stored data.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(
                new ComponentName(context, PanelWidget.class))) {
            manager.updateAppWidget(id, render(context, id));
        }
    }

    private static PendingIntent openUrl(Context c, String url, int req) {
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent that has the same
        // request code and an equal intent. Intents to MainActivity differ only in the open_path
        // extra, so each target needs its own request code or the last one written wins.
        return PendingIntent.getActivity(c, req, AppOpen.intent(c, url),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent setup(Context c, int widgetId) {
        // The per-widget data URI keeps each widget's intent distinct under Intent.filterEquals,
        // which ignores extras. NEW_TASK with CLEAR_TASK opens setup in a fresh task.
        return PendingIntent.getActivity(c, widgetId + 10000,
                new Intent(c, WidgetSetupActivity.class)
                        .setData(Uri.parse("flamingpanel-widget://setup/" + widgetId))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                        .putExtra(WidgetSetupActivity.EXTRA_FROM_WIDGET, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Collapses the widget to one message by hiding all four rows and the more label. It leaves
     * the pick label and click targets alone, so callers set those themselves.
     */
    private static void message(RemoteViews v, String text) {
        v.setViewVisibility(R.id.widget_message, android.view.View.VISIBLE);
        v.setTextViewText(R.id.widget_message, text);
        for (int[] row : ROWS) v.setViewVisibility(row[0], android.view.View.GONE);
        v.setViewVisibility(R.id.widget_more, android.view.View.GONE);
    }

    static RemoteViews render(Context c, int widgetId) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.panel_widget);
        // The refresh and header targets and the blank timestamp are set before any early return,
        // so every screen keeps them.
        v.setOnClickPendingIntent(R.id.widget_refresh,
                PendingIntent.getBroadcast(c, 901, new Intent(c, PanelWidget.class)
                        .setAction(ACTION_REFRESH),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        v.setOnClickPendingIntent(R.id.widget_header,
                openUrl(c, WidgetStore.SITE + "/dashboard", 902));
        v.setTextViewText(R.id.widget_updated, "");
        v.setViewVisibility(R.id.widget_pick, android.view.View.GONE);

        // A build that is not the real app must not read a token or render a server.
        if (!Integrity.genuine(c)) {
            message(v, "This copy of the app has been modified. Get the real app from "
                    + "panel.example/android");
            return v;
        }

        // When not linked, the root, header and message all open setup for this widget id.
        if (!WidgetStore.linked(c)) {
            message(v, "Tap to link your servers");
            PendingIntent setup = setup(c, widgetId);
            v.setOnClickPendingIntent(R.id.widget_root, setup);
            v.setOnClickPendingIntent(R.id.widget_header, setup);
            v.setOnClickPendingIntent(R.id.widget_message, setup);
            return v;
        }

        String pick = WidgetStore.pick(c, widgetId);
        // Default label for a widget showing all servers; it is replaced below when the widget is
        // pinned to one server.
        v.setViewVisibility(R.id.widget_pick, android.view.View.VISIBLE);
        v.setTextViewText(R.id.widget_pick, "All servers \u00b7 Change");
        v.setOnClickPendingIntent(R.id.widget_pick, setup(c, widgetId));

        String cached = WidgetStore.cached(c);
        if (cached == null) {
            // linked but never fetched- either just linked, or the first fetch failed
            message(v, WidgetStore.lastFailed(c)
                    ? "Can't reach Hostdeck yet. Tap \u21bb to try again."
                    : "Loading your servers\u2026");
            return v;
        }

        // A timestamp of zero or less shows no time: with 0 and a failed last fetch, the label
        // reads only "Offline · ".
        long age = WidgetStore.cachedAt(c);
        String when = age > 0 ? DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(new Date(age)) : "";
        v.setTextViewText(R.id.widget_updated,
                (WidgetStore.lastFailed(c) ? "Offline \u00b7 " : "") + when);

        // Any JSON error here, such as a missing servers array or a players value that is not a
        // number, falls to the catch and shows the refresh prompt.
        try {
            JSONArray servers = new JSONObject(cached).getJSONArray("servers");

            // a widget pinned to one server shows only that one; if it is gone,
            // the widget asks to choose again.
            if (!"all".equals(pick)) {
                // Keeps every server whose id matches; if two share the id, both stay and the
                // label takes the first one's name.
                JSONArray one = new JSONArray();
                for (int i = 0; i < servers.length(); i++) {
                    if (pick.equals(servers.getJSONObject(i).optString("id"))) {
                        one.put(servers.getJSONObject(i));
                    }
                }
                if (one.length() == 0) {
                    message(v, "The server this widget showed is gone. Tap to choose again.");
                    v.setOnClickPendingIntent(R.id.widget_message, setup(c, widgetId));
                    v.setTextViewText(R.id.widget_pick, "Choose a server");
                    return v;
                }
                v.setTextViewText(R.id.widget_pick,
                        one.getJSONObject(0).optString("name", "Server") + " \u00b7 Change");
                servers = one;
            }

            // An empty list reaches this point only when all servers are shown, since a pinned
            // widget with no match has already returned above.
            if (servers.length() == 0) {
                message(v, "No servers yet. Tap to create one.");
                v.setOnClickPendingIntent(R.id.widget_message, openUrl(c,
                        WidgetStore.SITE + "/dashboard/servers/new", 903));
                return v;
            }

            v.setViewVisibility(R.id.widget_message, android.view.View.GONE);
            // Fills rows in list order and hides the rows past the last server.
            for (int i = 0; i < ROWS.length; i++) {
                if (i >= servers.length()) {
                    v.setViewVisibility(ROWS[i][0], android.view.View.GONE);
                    continue;
                }
                JSONObject s = servers.getJSONObject(i);
                String state = s.optString("state", "offline");
                String url = s.optString("open_url", WidgetStore.SITE + "/dashboard");

                int colour;
                String status;
                switch (state) {
                    case "running":
                        colour = Color.rgb(74, 222, 128);
                        // Example: players 3 with max_players 10 gives "3/10 playing", players 3
                        // with max_players null gives "3 playing", and null players gives
                        // "Running".
                        status = s.isNull("players") ? "Running"
                                : s.getInt("players") + (s.isNull("max_players") ? ""
                                : "/" + s.getInt("max_players")) + " playing";
                        break;
                    case "starting":
                        colour = Color.rgb(251, 191, 36);
                        status = "Starting";
                        break;
                    case "sleeping": {
                        // with a wake URL, tapping the row wakes the server.
                        colour = Color.rgb(167, 139, 250);
                        String wake = s.optString("wake_url", "");
                        if (!wake.isEmpty()) url = wake;
                        status = wake.isEmpty() ? "Sleeping" : "Sleeping \u00b7 tap to wake";
                        break;
                    }
                    // Any other state, including a missing one that defaults to "offline", is
                    // shown as Offline.
                    default:
                        colour = Color.rgb(107, 114, 128);
                        status = "Offline";
                }

                v.setViewVisibility(ROWS[i][0], android.view.View.VISIBLE);
                v.setTextColor(ROWS[i][1], colour);
                v.setTextViewText(ROWS[i][2], s.optString("name", "Server"));
                v.setTextViewText(ROWS[i][3], status);
                // Each widget's rows use their own request codes, 20000 + widgetId * 4 + row, so
                // one widget's rows never take another's targets (901–904 are the shared links).
                v.setOnClickPendingIntent(ROWS[i][0], openUrl(c, url,
                        20000 + widgetId * ROWS.length + i));
            }

            // Counts servers that do not fit in the rows: six servers leave 2 and show "+2 more",
            // while three give -1 and keep the label hidden.
            int hidden = servers.length() - ROWS.length;
            v.setViewVisibility(R.id.widget_more, hidden > 0 ? android.view.View.VISIBLE
                    : android.view.View.GONE);
            if (hidden > 0) {
                v.setTextViewText(R.id.widget_more, "+" + hidden + " more");
                v.setOnClickPendingIntent(R.id.widget_more,
                        openUrl(c, WidgetStore.SITE + "/dashboard", 904));
            }
        } catch (Exception e) {
            // cache that does not parse: ask for a refresh, which rewrites it.
            message(v, "Tap \u21bb to refresh");
        }
        return v;
    }
}
