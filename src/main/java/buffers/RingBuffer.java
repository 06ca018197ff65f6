package buffers;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public final class RingBuffer implements Iterable<Object> {

    public final Object[] items;

    public RingBuffer(int capacity) {

        items = new Object[capacity];
    }

    @Override
    public final Iterator<Object> iterator() {

        return Arrays.stream(items).filter(Objects::nonNull).iterator();
    }
}
