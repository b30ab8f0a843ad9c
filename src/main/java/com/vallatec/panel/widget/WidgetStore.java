package com.vallatec.panel.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Everything the widget knows about itself lives here: the account token, each widget's pick
 * and the last answer from the api.
 */
final class WidgetStore {

    static final String SITE = "https://panel.example";

    private static final String PREFS = "panel.widget";

    private WidgetStore() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean linked(Context ctx) {
        return prefs(ctx).getString("token", null) != null;
    }

    /** Which server a given widget shows. "all" (or nothing on record) means every server. */
    static String pick(Context ctx, int appWidgetId) {
        // The default is "all", so picked() is the only way to tell an explicit choice from none.
        return prefs(ctx).getString("pick_" + appWidgetId, "all");
    }

    static boolean picked(Context ctx, int appWidgetId) {
        return prefs(ctx).contains("pick_" + appWidgetId);
    }

    static void setPick(Context ctx, int appWidgetId, String value) {
        // Null or empty is stored as "all".
        prefs(ctx).edit().putString("pick_" + appWidgetId, value == null || value.isEmpty() ? "all" : value).apply();
    }

    /** A widget was removed from the home screen; drop its old pick so ids can be reused cleanly. */
    static void forget(Context ctx, int appWidgetId) {
        prefs(ctx).edit().remove("pick_" + appWidgetId).apply();
    }

    /** Remembers the widget that asked to be set up, one at a time. */
    static void setPending(Context ctx, int appWidgetId) {
        // There is a single slot, so a newer request overwrites an older one.
        prefs(ctx).edit().putInt("pending_widget", appWidgetId).apply();
    }

    static int pending(Context ctx) {
        return prefs(ctx).getInt("pending_widget", 0);
    }

    static void clearPending(Context ctx) {
        prefs(ctx).edit().remove("pending_widget").apply();
    }

    /** Last successful response from the widget endpoint, as the endpoint returned it. */
    static String cached(Context ctx) {
        return prefs(ctx).getString("last", null);
    }

    static long cachedAt(Context ctx) {
        return prefs(ctx).getLong("last_at", 0);
    }

    /** Whether the last refresh failed, by a refusal from the api or no answer at all. */
    static boolean lastFailed(Context ctx) {
        return prefs(ctx).getBoolean("last_failed", false);
    }

    /**
     * Trades a code from the site for a token.
     *
     * @return an error to show the user, or null on success.
     */
    static String claim(Context ctx, String raw) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(SITE + "/api/widget/claim").openConnection();
            // Connect and read time out at 8 seconds each.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");

            JSONObject body = new JSONObject()
                    .put("code", raw)
                    .put("label", (Build.MANUFACTURER + " " + Build.MODEL).trim());

            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes("UTF-8"));
            }

            int status = c.getResponseCode();
            // Only 201 is success. Every status other than 429 and 410 is shown as an invalid
            // code.
            if (status == HttpURLConnection.HTTP_CREATED) {
                JSONObject reply = new JSONObject(read(c.getInputStream()));
                // The token and the normalized code are stored together. claimedAlready() compares
                // against this pair.
                prefs(ctx).edit()
                        .putString("token", reply.getString("token"))
                        .putString("claimed", norm(raw))
                        // Whatever was cached belonged to whoever was linked before.
                        .remove("last").remove("last_at")
                        .apply();
                return null;
            }
            if (status == 429) return "Too many tries. Wait a few minutes and try again.";
            if (status == HttpURLConnection.HTTP_GONE)
                return "That code has expired or was already used. Make a new one on the site.";
            return "That code isn't valid. Check it and try again.";
        } catch (Exception e) {
            // Any exception lands here, including a bad reply body after a 201.
            return "Couldn't reach Acme Cloud. Check your connection and try again.";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 8DQK 37PM and 8dqk37pm are the same code. */
    private static String norm(String raw) {
        // For example, "8dqk-37pm " becomes "8DQK37PM".
        return raw == null ? "" : raw.toUpperCase().replace("-", "").replace(" ", "").trim();
    }

    /** Was this the code that is already linked? */
    static boolean claimedAlready(Context ctx, String raw) {
        return linked(ctx) && norm(raw).equals(prefs(ctx).getString("claimed", null));
    }

    /** Blocking. Call from a worker thread. */
    static void refresh(Context ctx) {
        SharedPreferences p = prefs(ctx);
        final String token = p.getString("token", null);
        // Without a token nothing is fetched and no failure is recorded.
        if (token == null) return;

        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(SITE + "/api/widget/servers").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Authorization", "Bearer " + token);

            int status = c.getResponseCode();
            // last_failed is reset only by a 200.
            if (status == HttpURLConnection.HTTP_OK) {
                p.edit().putString("last", read(c.getInputStream()))
                        .putLong("last_at", System.currentTimeMillis())
                        .putBoolean("last_failed", false)
                        .apply();
            } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The token is no longer accepted. Don't keep polling with a dead key.
                p.edit().clear().apply();
            } else {
                // The api answered and refused.
                p.edit().putBoolean("last_failed", true).apply();
            }
        } catch (Exception ignored) {
            // No network, or the api is down. The last good answer stays up, and the widget marks itself stale.
            p.edit().putBoolean("last_failed", true).apply();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
