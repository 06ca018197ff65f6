// Small working replacement of androidx.work (not served here): only what RestartWorker uses.
package androidx.work;

import android.content.Context;

public abstract class Worker {

    private final Context context;
    private final Data inputData;

    public Worker(Context context, WorkerParameters params) {
        this.context = context;
        this.inputData = params.inputData;
    }

    public final Data getInputData() {
        return inputData;
    }

    public final Context getApplicationContext() {
        return context;
    }

    public abstract Result doWork();

    public static class Result {

        /**
         * Only success exists here; WorkManager's Result also offers failure and retry.
         */
        public static Result success() {
            return new Result();
        }
    }
}
