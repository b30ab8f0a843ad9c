// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// what a new periodic request does to a scheduled one of the same name.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP
}
