// Small working replacement of androidx.work (not served here): only what RestartWorker uses.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// Runs each enqueued worker on the main thread after its initial delay, a periodic one again every interval.
public class WorkManager {

    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object token = new Object();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    public void enqueue(WorkRequest request) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (request.intervalMillis > 0) {
                    handler.postDelayed(this, token, request.intervalMillis);
                }
                try {
                    request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(context, new WorkerParameters(request.inputData)).doWork();
                } catch (ReflectiveOperationException e) {
                    // A worker that cannot be constructed makes this throw on the main thread,
                    // whereas WorkManager marks such work as failed.
                    throw new IllegalStateException(e);
                }
            }
        };
        handler.postDelayed(run, token, request.initialDelayMillis);
    }

    public void cancelAllWork() {
        handler.removeCallbacksAndMessages(token);
    }
}
