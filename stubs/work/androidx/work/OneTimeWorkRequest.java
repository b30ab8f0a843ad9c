// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// work that runs once, at once.
package androidx.work;

public final class OneTimeWorkRequest {

    final Class<? extends Worker> worker;

    private OneTimeWorkRequest(Class<? extends Worker> worker) {
        this.worker = worker;
    }

    public static final class Builder {
        private final Class<? extends Worker> worker;

        public Builder(Class<? extends Worker> worker) {
            this.worker = worker;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(worker);
        }
    }
}
