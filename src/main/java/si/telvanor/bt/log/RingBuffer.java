/*
 * Keeps the most recent items up to a fixed capacity in an array, overwriting the oldest when
 * full. head is the next slot to write, tail the oldest item, and count the number held. Every
 * method is synchronized on the instance.
 */
package si.telvanor.bt.log;

/**
 * Fixed-size buffer set-up as a ring:<br/>
 * add to buffer
 * head = ((head + 1) % size);<br/>
 * when full, the oldest item is overwritten
 * tail = ((tail + 1) % size);<br/>
 * empty
 * (count == 0)<br/>
 * full
 * (count == size);<br/>
 * 
 */
public class RingBuffer<T> {

    private final T[] slots;

    private int head;
    private int tail;
    private int count;

    /**
     * size must be at least 1, because add takes indexes modulo the array length.
     */
    public RingBuffer(final int size) {
        this.slots = (T[]) new Object[size];
        this.head = 0;
        this.tail = 0;
        this.count = 0;
    }

    public synchronized void add(final T item) {
        slots[head] = item;
        head = (head + 1) % slots.length;
        if (count == slots.length)
            tail = (tail + 1) % slots.length;
        else
            count++;
    }

    public synchronized Object[] snapshot() {
        final Object[] items = new Object[count];
        // tail moves only once the buffer is full, so tail < head means not yet full. Otherwise
        // head equals tail and the items wrap around the end of the array. Example with size 3
        // after adding a, b, c, d: head is 1 and tail is 1, so slots 1 and 2 give b and c, then
        // slot 0 gives d, returning b, c, d.
        if (count != 0)
            if (tail < head) {
                final int length = head - tail;
                System.arraycopy(slots, tail, items, 0, length);
            } else { /* full state */
                final int front = slots.length - tail;
                System.arraycopy(slots, tail, items, 0, front);
                System.arraycopy(slots, 0, items, front, head);
            }
        return items;
    }

    public synchronized Object[] snapshotAndClear(final boolean mutate) {
        final Object[] items = snapshot();
        if (mutate) {
            head = 0;
            tail = 0;
            count = 0;
            for (int i = 0, length = slots.length; i < length; i++)
                slots[i] = null;
        }
        return items;
    }

    public synchronized int size() {
        return count;
    }
}
