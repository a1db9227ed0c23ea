/*
 * Keeps a sliding window of the most recent values in an ArrayDeque and exposes it through the
 * Collection interface, oldest first.
 */
package app.ble.advert;

import androidx.annotation.NonNull;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The last {@code capacity} values appended, oldest first.
 */
final class FixedSizeBuffer<T> extends AbstractCollection<T> {
    private final ArrayDeque<T> values;
    private final int capacity;

    FixedSizeBuffer(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("Capacity must be positive.");
        this.capacity = capacity;
        this.values = new ArrayDeque<>(capacity);
    }

    /**
     * Appends the value, dropping the oldest one when the buffer is full.
     *
     * @return true once the buffer holds {@code capacity} values
     */
    boolean append(T value) {
        // At capacity the head is dropped before adding, so the size never exceeds capacity; with
        // capacity 3, appending a, b, c, d leaves b, c, d.
        if (values.size() == capacity) values.removeFirst();
        values.addLast(value);
        // Once the buffer is full, every later append also returns true.
        return values.size() == capacity;
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }

    @Override
    public int size() {
        return values.size();
    }
}
