package core;

import buffers.RingBuffer;

import java.util.ArrayDeque;

public abstract class SharedState {

    public static int offset;

    public static final RingBuffer buffer;

    public static final Object lock;

    static {
        new ArrayDeque<>();
        offset = -100;
        buffer = new RingBuffer(0);
        lock = new Object();
    }

}
