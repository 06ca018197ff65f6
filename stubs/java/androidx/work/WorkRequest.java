// Small working replacement of androidx.work (not served here): only what RestartWorker uses.
package androidx.work;

import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {

    final Class<? extends Worker> workerClass;
    final long initialDelayMillis;
    final long intervalMillis;
    final Data inputData;

    WorkRequest(Builder<?, ?> builder) {
        workerClass = builder.workerClass;
        initialDelayMillis = builder.initialDelayMillis;
        intervalMillis = builder.intervalMillis;
        inputData = builder.inputData;
    }

    public abstract static class Builder<B extends Builder<B, W>, W extends WorkRequest> {

        final Class<? extends Worker> workerClass;
        long initialDelayMillis;
        long intervalMillis;
        boolean expedited;
        Data inputData = new Data.Builder().build();

        Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        abstract B self();

        public abstract W build();

        /**
         * The tag is discarded here, while WorkManager stores it on the request.
         */
        public B addTag(String tag) {
            return self();
        }

        public B setExpedited(OutOfQuotaPolicy policy) {
            expedited = true;
            return self();
        }

        public B setInputData(Data data) {
            inputData = data;
            return self();
        }

        /**
         * Constraints are ignored, so work runs once its delay passes, unlike WorkManager, which
         * waits until they hold.
         */
        public B setConstraints(Constraints constraints) {
            return self();
        }

        public B setInitialDelay(long duration, TimeUnit unit) {
            initialDelayMillis = unit.toMillis(duration);
            return self();
        }
    }
}
