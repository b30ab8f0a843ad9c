package com.vallatec.panel.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallatec.panel.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Links the widget to an account and lets the user choose which server a widget shows.
 *
 * It can also be opened without a widget id. Then it only links the account and offers to pin
 * a widget to the home screen.
 */
public class WidgetSetupActivity extends Activity {

    /** Marks a launch from the widget itself, which isn't a system configure request, so getAction() alone can't tell it apart. */
    static final String EXTRA_FROM_WIDGET = "com.vallatec.panel.widget.FROM_WIDGET";

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean placing;

    private TextView status;
    private EditText code;
    private Button link;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_widget_setup);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // True only for a system configure request. It decides whether choose() just finishes back
        // to the launcher or goes to the home screen.
        placing = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction());
        boolean fromWidget = extras != null && extras.getBoolean(EXTRA_FROM_WIDGET, false);

        // Set before any early return, so a configure launch that is backed out of or stops at the
        // tamper notice reports cancel, with the widget id, to the widget host.
        setResult(RESULT_CANCELED, result());

        status = findViewById(R.id.setup_status);
        code = findViewById(R.id.setup_code);
        link = findViewById(R.id.setup_link);

        // Tampered installs get no link flow. Say so instead of silently doing nothing.
        if (!Integrity.genuine(this)) {
            // The scheme is stripped for display only.
            status.setText("This copy of the app has been modified, so its widget is switched off. "
                    + "Get the real app from " + WidgetStore.SITE.replace("https://", "") + "/android");
            code.setEnabled(false);
            link.setEnabled(false);
            findViewById(R.id.setup_account).setEnabled(false);
            return;
        }

        // Pending is recorded only for a configure request or a tap on the widget, so a plain
        // launch that happens to carry an id doesn't change which widget waits for setup.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && (placing || fromWidget))
            WidgetStore.setPending(this, widgetId);

        // Without a widget id, fall back to the widget waiting for setup, or the only one placed.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId = targetWidget();

        link.setOnClickListener(v -> claim(code.getText().toString()));
        findViewById(R.id.setup_account).setOnClickListener(v -> openSite(true));
        findViewById(R.id.setup_get_code).setOnClickListener(v -> openSite(false));

        // A flamingpanel: link from the site carries the code, so it never has to be typed.
        // Claim it only on a fresh start, and not again if it is already linked.
        Uri uri = intent.getData();
        // Only the flamingpanel scheme counts. A link without a code parameter leaves this null
        // and falls through to the linked check.
        String fromSite = uri != null && "flamingpanel".equals(uri.getScheme())
                ? uri.getQueryParameter("code") : null;
        if (fromSite != null) {
            code.setText(fromSite);
            // The code comparison is on the normalized form, so a differently spaced or cased copy
            // of the linked code skips the claim. A recreated activity doesn't claim again.
            if (WidgetStore.claimedAlready(this, fromSite)) linked();
            else if (saved == null) claim(fromSite);
        } else if (WidgetStore.linked(this)) {
            linked();
        }
    }

    /** The widget to pick a server for, or invalid if it should stay unconfigured. */
    private int targetWidget() {
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        int[] ids = wm.getAppWidgetIds(new ComponentName(this, PanelWidget.class));
        // This is 0 when nothing is pending. It only counts if a placed widget still has that id.
        int pending = WidgetStore.pending(this);

        // Only ever configure the widget we were asked about. Picking up "the first one" would guess wrong.
        for (int id : ids)
            if (id == pending) return id;
        // With a single widget placed, that one is meant.
        return ids.length == 1 ? ids[0] : AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    private void openSite(boolean linkMode) {
        startActivity(AppOpen.intent(this, WidgetStore.SITE + "/dashboard/settings?section=widget"
                + (linkMode ? "&link=1" : "")));
    }

    private void claim(String pasted) {
        // A null or blank code shows a prompt and makes no network call.
        String value = pasted == null ? "" : pasted.trim();
        if (value.isEmpty()) {
            status.setText("Enter the code from the site.");
            return;
        }

        // Disabled while the claim runs so a second tap can't start a parallel claim. It is
        // re-enabled on success and on error.
        link.setEnabled(false);
        status.setText("Linking…");

        // The claim blocks on the network, so it runs off the main thread and posts the result
        // back.
        new Thread(() -> {
            String error = WidgetStore.claim(this, value);
            runOnUiThread(() -> {
                link.setEnabled(true);
                if (error != null) {
                    status.setText(error);
                } else {
                    linked();
                }
            });
        }).start();
    }

    /** Linked. Now the user picks which server the widget shows. */
    private void linked() {
        findViewById(R.id.setup_form).setVisibility(android.view.View.GONE);
        findViewById(R.id.setup_intro).setVisibility(android.view.View.GONE);
        ((TextView) findViewById(R.id.setup_title)).setText("Choose what the widget shows");
        status.setText("Loading your servers…");

        // Keep the widget refreshing in the background.
        WidgetWorker.schedule(this);

        // The cache is read after refresh. It holds the new answer, the previous one if the
        // refresh failed, or nothing if a fresh claim just cleared it. Anything unparseable lands
        // in the catch below.
        new Thread(() -> {
            WidgetStore.refresh(this);
            String json = WidgetStore.cached(this);
            runOnUiThread(() -> showChoices(json));
        }).start();
    }

    private void showChoices(String cached) {
        // The thread can finish after the user has left this screen.
        if (isFinishing()) return;

        LinearLayout list = findViewById(R.id.setup_choices);
        list.removeAllViews();
        list.setVisibility(android.view.View.VISIBLE);

        // No widget to pick a server for: say the account is linked and offer to pin one
        // rather than a list nobody can use.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            ((TextView) findViewById(R.id.setup_title)).setText("Linked");
            status.setText("Linked. Add the widget to your home screen; tap it to choose all servers or one.");
            PanelWidget.renderAll(this);
            offerPin();
            showClose();
            return;
        }

        // Null unless this widget has a stored pick, so a fresh widget shows no "(now)" even
        // though pick() would report "all".
        String selected = WidgetStore.picked(this, widgetId)
                ? WidgetStore.pick(this, widgetId) : null;

        // Always offered, even when the server list fails to load.
        list.addView(choice("All servers", "all", "all".equals(selected)));

        try {
            JSONObject root = new JSONObject(cached);
            JSONArray servers = root.getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                String uuid = server.optString("id");
                // Entries without an id have nothing to store as a pick, so they are skipped.
                if (!uuid.isEmpty())
                    list.addView(choice(server.optString("name", "Server"), uuid, uuid.equals(selected)));
            }
            if (servers.length() == 0)
                status.setText("You have no servers yet. The widget will list them once you make one.");
            else
                status.setText("Tap one. You can change it later by tapping the orange line on the widget.");
        } catch (Exception e) {
            status.setText("Couldn't load your servers. Choose All servers for now, or try again later.");
        }
    }

    private Button choice(String label, String value, boolean current) {
        Button b = new Button(this);
        b.setText(current ? label + "  (now)" : label);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTextColor(android.graphics.Color.WHITE);
        b.setBackgroundResource(R.drawable.panel_widget_button);

        // 52 dp tall with a 10 dp gap. At density 2.0 that is 104 px and 20 px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int) (52 * density));
        lp.topMargin = (int) (10 * density);
        b.setLayoutParams(lp);

        b.setOnClickListener(v -> choose(value));
        return b;
    }

    private void choose(String value) {
        WidgetStore.setPick(this, widgetId, value);
        WidgetStore.clearPending(this);
        WidgetWorker.refreshNow(this);
        PanelWidget.renderAll(this);

        // Set before finishing so a widget being placed is kept by the host.
        setResult(RESULT_OK, result());

        // A widget being placed goes back to the launcher on finish. Otherwise go to the home
        // screen so the updated widget is in view.
        if (placing) finish();
        else {
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finishAndRemoveTask();
        }
    }

    /** Android 8 lets an app pin its own widget, so there is no hunting through the launcher's menu. */
    private void offerPin() {
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        // Both pinning calls need API 26. The version check runs first so the support query never
        // runs on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !wm.isRequestPinAppWidgetSupported()) return;
        // Offered only when no widget is placed yet.
        if (wm.getAppWidgetIds(new ComponentName(this, PanelWidget.class)).length > 0) return;

        Button pin = findViewById(R.id.setup_pin);
        pin.setVisibility(android.view.View.VISIBLE);
        pin.setOnClickListener(v -> {
            wm.requestPinAppWidget(new ComponentName(this, PanelWidget.class), null, null);
            // Hidden after one request so it can't be sent twice.
            pin.setVisibility(android.view.View.GONE);
        });
    }

    /** Shows a button that closes this screen. */
    private void showClose() {
        Button close = findViewById(R.id.setup_close);
        close.setVisibility(android.view.View.VISIBLE);
        close.setOnClickListener(v -> finish());
    }

    private Intent result() {
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }
}
