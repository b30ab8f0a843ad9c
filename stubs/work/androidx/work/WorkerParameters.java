// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// what a Worker is created with.
package androidx.work;

public final class WorkerParameters {

    final String name;

    WorkerParameters(String name) {
        this.name = name;
    }
}
