// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// what a new one-off request does to a waiting one of the same name.
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE
}
