// Small working replacement of androidx.work (not served here): only what RestartWorker uses.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {

    PeriodicWorkRequest(Builder builder) {
        super(builder);
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {

        // the flex period is accepted and not used: each run starts at the interval's beginning
        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatIntervalUnit,
                       long flexInterval, TimeUnit flexIntervalUnit) {
            super(workerClass);
            intervalMillis = repeatIntervalUnit.toMillis(repeatInterval);
        }

        @Override
        Builder self() {
            return this;
        }

        @Override
        public PeriodicWorkRequest build() {
            if (expedited) {
                throw new IllegalArgumentException("PeriodicWorkRequests cannot be expedited");
            }
            return new PeriodicWorkRequest(this);
        }
    }
}
