// Small working replacement of androidx.work (not served here): only what RestartWorker uses.
package androidx.work;

import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {

    final Class<? extends Worker> workerClass;
    final long initialDelayMillis;
    final long intervalMillis;

    WorkRequest(Builder<?, ?> builder) {
        workerClass = builder.workerClass;
        initialDelayMillis = builder.initialDelayMillis;
        intervalMillis = builder.intervalMillis;
    }

    public abstract static class Builder<B extends Builder<B, W>, W extends WorkRequest> {

        final Class<? extends Worker> workerClass;
        long initialDelayMillis;
        long intervalMillis;

        Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        abstract B self();

        public abstract W build();

        public B addTag(String tag) {
            return self();
        }

        public B setExpedited(OutOfQuotaPolicy policy) {
            return self();
        }

        public B setInputData(Data data) {
            return self();
        }

        public B setConstraints(Constraints constraints) {
            return self();
        }

        public B setInitialDelay(long duration, TimeUnit unit) {
            initialDelayMillis = unit.toMillis(duration);
            return self();
        }
    }
}
