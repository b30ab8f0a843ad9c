// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// a piece of work done synchronously on a background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {

    private final Context context;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return context;
    }

    public abstract Result doWork();

    public static final class Result {
        private Result() {}

        public static Result success() {
            return new Result();
        }
    }
}
