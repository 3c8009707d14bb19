// Stand-in for the collections library's paired-entry buffer used by ApkInspector; not the library's code.
package containers;

public class RingBuffer {
    public final Object[] entries;
    public int size;

    public RingBuffer(int capacity) {
        this.entries = new Object[capacity << 1];
    }

    public void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size);
        }
        System.arraycopy(entries, (index + 1) << 1, entries, index << 1, (size - index - 1) << 1);
        size--;
        entries[size << 1] = null;
        entries[(size << 1) + 1] = null;
    }
}
