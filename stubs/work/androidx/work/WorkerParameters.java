// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// what a Worker is created with.
package androidx.work;

public final class WorkerParameters {

    WorkerParameters() {
    }
}
