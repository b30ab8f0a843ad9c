// A small working replacement of androidx.work (WorkManager), which no reachable registry serves:
// work that runs every interval while its constraints hold.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {

    final Class<? extends Worker> worker;
    final long intervalMillis;
    final Constraints constraints;

    private PeriodicWorkRequest(Builder b) {
        worker = b.worker;
        intervalMillis = b.intervalMillis;
        constraints = b.constraints;
    }

    public static final class Builder {
        private final Class<? extends Worker> worker;
        private final long intervalMillis;
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends Worker> worker, long interval, TimeUnit unit) {
            this.worker = worker;
            // Unlike androidx.work, which raises any interval under 15 minutes to 15 minutes, this
            // stub keeps the interval as given.
            this.intervalMillis = unit.toMillis(interval);
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
