// Small working replacement of androidx.work (not served here): only what RestartWorker uses.
package androidx.work;

public final class WorkerParameters {

    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
