package lib.common.util.codec;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** Keeps up to capacity recycled items, each under the size it was recycled with. Thread-safe. */
public final class SizedBufferPool<T> {
    private final int capacity;
    private final Map<Integer, ArrayDeque<T>> items = new HashMap<Integer, ArrayDeque<T>>();
    private int count;

    public SizedBufferPool(int capacity) {
        this.capacity = capacity;
    }

    /** An item recycled under exactly this size, or null. */
    public synchronized T obtain(int size) {
        ArrayDeque<T> queue = items.get(size);
        if (queue == null || queue.isEmpty()) {
            return null;
        }
        count--;
        return queue.poll();
    }

    public synchronized void recycle(int size, T item) {
        if (item == null || count >= capacity) {
            return;
        }
        ArrayDeque<T> queue = items.get(size);
        if (queue == null) {
            queue = new ArrayDeque<T>();
            items.put(size, queue);
        }
        for (T kept : queue) {
            if (kept == item) {
                return;
            }
        }
        queue.add(item);
        count++;
    }
}
