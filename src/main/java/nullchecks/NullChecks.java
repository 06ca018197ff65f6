/*
 * Throws NullPointerException for null values, with messages that name either the value or the
 * calling method and parameter. It cuts this class's own frames from the stack trace, so the trace
 * starts at the caller.
 */
package nullchecks;

import java.util.Arrays;

public abstract class NullChecks {

    public static void checkNotNull(Object obj) {

        if (obj == null) {

            NullPointerException npe = new NullPointerException();

            trimStackTrace(npe);

            throw npe;
        }

    }

    public static void checkNotNullWithMessage(Object obj, String s) {

        if (obj == null) {

            // The message is the given name followed by " must not be null", so s must itself be
            // non-null.
            NullPointerException npe = new NullPointerException(s
                    .concat(" must not be null"));

            trimStackTrace(npe);

            throw npe;
        }

    }

    public static void checkParameterNotNull(Object obj, String name) {

        if (obj == null) {

            // The array lists the innermost frames first, starting with getStackTrace itself and
            // then this class's frames.
            StackTraceElement[] stack = Thread.currentThread()
                    .getStackTrace();

            String nullChecks = NullChecks.class.getName();

            int i = 0;

            // skip the frames above this class, then the frames of this class
            while (!stack[i].getClassName().equals(nullChecks)) {
                i++;
            }

            while (stack[i].getClassName().equals(nullChecks)) {
                i++;
            }

            // The first frame past this class is the method that called the check. For example, a
            // null parameter id in Foo.bar gives "...method Foo.bar, parameter id".
            StackTraceElement element = stack[i];

            String message =
                    "Parameter specified as non-null is null: method "
                            + element.getClassName() + '.'
                            + element.getMethodName()
                            + ", parameter " + name;

            NullPointerException npe = new NullPointerException(message);

            trimStackTrace(npe);

            throw npe;
        }
    }

    // drops every frame up to and including the last one of this class
    public static void trimStackTrace(NullPointerException npe) {

        String nullChecks = NullChecks.class.getName();

        StackTraceElement[] stack = npe.getStackTrace();

        // Starting at -1 keeps the whole trace when no frame belongs to this class, because the
        // copy then begins at index 0.
        int i = -1;

        // Example: for a trace [NullChecks.checkNotNull, App.run, ...], i ends at 0 and the copy
        // starts at App.run.
        for (int j = 0, length = stack.length; j < length; j++) {

            String className = stack[j].getClassName();

            if (nullChecks.equals(className)) {
                i = j;
            }
        }

        npe.setStackTrace(Arrays.copyOfRange(stack, i + 1,
                stack.length));
    }

    /**
     * Zero-length array; being empty, it can be shared without copying.
     */
    public static final Object[] EMPTY_ARGS = new Object[0];
}
