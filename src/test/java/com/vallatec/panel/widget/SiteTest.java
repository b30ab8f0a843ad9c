/*
 * Base for the widget tests. Before each test it starts a site server and takes the application
 * and the shadow AppWidgetManager, and after each test it stops the server. It offers two waits.
 * await polls a condition while idling the main looper. awaitWork queues a marker job behind the
 * pending refresh work and blocks until that job runs. text and shows read a view by id from a
 * painted widget or an activity.
 */
package com.vallatec.panel.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import site.PanelServer;

/** The widget tests' common part: the site answering, the app, and the launcher's widgets. */
abstract class SiteTest {

    PanelServer server;
    Application app;
    ShadowAppWidgetManager widgets;

    @Before
    public void start() throws Exception {
        server = PanelServer.start();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round so
     * posted work can finish. The final check lets a late success pass and turns a timeout into a
     * failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Released by Drained, which the replacement WorkManager runs after the work queued before it. */
    static final Semaphore drained = new Semaphore(0);

    /**
     * WorkManager builds workers by reflection. Drained must stay public and static, with this
     * two-argument constructor.
     */
    public static class Drained extends Worker {
        public Drained(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            drained.release();
            return Result.success();
        }
    }

    /** Waits for the refreshes queued so far, so none repaints the widget while a test reads or taps it. */
    void awaitWork() throws InterruptedException {
        WorkManager.getInstance(app).enqueueUniqueWork("test-drained", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(Drained.class).build());
        // Each call waits for the permit its own marker releases. If the marker never runs, the
        // test fails after 20 seconds instead of hanging.
        assertTrue("timed out", drained.tryAcquire(20, TimeUnit.SECONDS));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown. INVISIBLE and GONE both count as hidden.
     */
    static boolean shows(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
