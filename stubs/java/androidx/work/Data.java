// Small working replacement of androidx.work (not served here): only what RestartWorker uses.
package androidx.work;

public final class Data {

    public static final class Builder {

        public Data build() {
            return new Data();
        }
    }
}
