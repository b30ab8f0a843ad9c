// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// runs each request's Worker on its own background thread, one-offs at once and periodic work
// every interval, by unique name.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WorkManager {

    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "work-manager");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Future<?>> work = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new WorkManager(app);
        return instance;
    }

    /** REPLACE: a one-off of this name that is still waiting is dropped. */
    public synchronized void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        Future<?> waiting = work.get(name);
        if (waiting != null) waiting.cancel(false);
        work.put(name, executor.submit(() -> run(name, request.worker)));
    }

    public synchronized void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy,
            PeriodicWorkRequest request) {
        // KEEP: work of this name that is still scheduled is left alone.
        Future<?> scheduled = work.get(name);
        if (scheduled != null && !scheduled.isDone()) return;
        work.put(name, executor.scheduleAtFixedRate(() -> {
            if (request.constraints.network != NetworkType.CONNECTED || connected()) run(name, request.worker);
        }, request.intervalMillis, request.intervalMillis, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancelUniqueWork(String name) {
        Future<?> existing = work.remove(name);
        if (existing != null) existing.cancel(false);
    }

    private boolean connected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private void run(String name, Class<? extends Worker> type) {
        try {
            type.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters()).doWork();
        } catch (Exception e) {
            Log.w("WorkManager", name + " failed", e);
        }
    }
}
