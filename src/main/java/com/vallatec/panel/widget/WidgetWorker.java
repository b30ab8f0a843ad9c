/*
 * Runs one refresh of the widget data and then redraws the widgets through PanelWidget.renderAll,
 * and schedules such runs with WorkManager under two unique names. The periodic job runs every
 * thirty minutes and only while the device is connected, while the one-off job replaces any
 * one-off still waiting. The fetch is skipped when the integrity check fails, but the redraw runs
 * either way.
 */
package com.vallatec.panel.widget;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Polls the widget endpoint: every thirty minutes while the device is online, or once on demand.
 */
public class WidgetWorker extends Worker {

    private static final String PERIODIC = "panel-widget-refresh";
    private static final String NOW = "panel-widget-refresh-now";

    public WidgetWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        if (Integrity.genuine(ctx)) WidgetStore.refresh(ctx);
        PanelWidget.renderAll(ctx);
        // Success is returned even if the fetch failed, because refresh records that in
        // last_failed itself, so WorkManager does not retry.
        return Result.success();
    }

    /** Idempotent: KEEP leaves an already scheduled refresh alone. */
    static void schedule(Context ctx) {
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(WidgetWorker.class, 30, TimeUnit.MINUTES)
                        .setConstraints(net)
                        .build());
    }

    /** Refreshes right away, replacing a one-off refresh that is still waiting. */
    static void refreshNow(Context ctx) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOW,
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WidgetWorker.class).build());
    }

    /**
     * Cancels only the periodic job, so a queued one-off under NOW still runs.
     */
    static void cancel(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC);
    }
}
