package com.vallatec.apkupdate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/**
 * Receives the OS installer's result for a session the plugin opened.
 *
 * <p>When the installer needs the user's consent, it is asked for directly or by notification.
 * Failures other than a user cancel are logged and reported; the current version keeps running.
 */
public class InstallResultReceiver extends BroadcastReceiver {

    /** Notification id (and request code) of the install-ready notification. */
    static final int NOTE_READY = 0x41504B01;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String version = intent.getStringExtra("version");
        if (status == PackageInstaller.STATUS_SUCCESS) {
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirm intent there is nothing to show and nothing is reported.
            if (confirm == null) return;
            // Required to start an activity from a receiver's context.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // In the foreground, open the OS consent screen directly; otherwise (or if that
            // launch fails) post a tap-to-install notification.
            Log.i(ApkUpdater.TAG, "update " + version + ": asking the user to confirm ("
                    + (ApkUpdater.isForeground() ? "installer screen" : "notification") + ")");
            if (ApkUpdater.isForeground()) {
                Intent direct = new Intent(confirm);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) direct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    ctx.startActivity(direct);
                    return;
                } catch (Exception e) {
                    // Launch refused; fall through to the notification.
                }
            }
            // FLAG_IMMUTABLE keeps the wrapped confirm intent unchangeable; the fixed request code
            // and notification id make a newer confirm replace the older one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pending = PendingIntent.getActivity(ctx, NOTE_READY, confirm, flags);
            ApkUpdater.notify(ctx, NOTE_READY, "Update ready – Install",
                    "Version " + version + " is downloaded and checked. Tap to install.", pending);
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.w(ApkUpdater.TAG, "update " + version + " not installed: status " + status + " " + message);
        // The user declined the install screen: not reported.
        if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            // Config is reloaded here; when it is null, report does nothing.
            ApkUpdater.report(ctx, ApkUpdater.Config.load(ctx), version, "failed",
                    "status " + status + ": " + message);
        }
    }
}
