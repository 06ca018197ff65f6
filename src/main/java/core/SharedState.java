/*
 * Process-wide statics set once at class load: a mutable int starting at -100, a ring buffer built
 * with 0, and a lock object.
 */
package core;

import buffers.RingBuffer;

public abstract class SharedState {

    public static int initialValue;

    public static final RingBuffer buffer;

    public static final Object lock;

    static {
        initialValue = -100;
        buffer = new RingBuffer(0);
        lock = new Object();
    }

}
