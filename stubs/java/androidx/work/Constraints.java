// Small working replacement of androidx.work (not served here): only what RestartWorker uses.
package androidx.work;

public final class Constraints {

    public static final class Builder {

        public Constraints build() {
            return new Constraints();
        }
    }
}
