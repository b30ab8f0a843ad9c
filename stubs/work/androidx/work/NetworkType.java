// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// the network a piece of work waits for.
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
