/*
 * Mutable holder that lets ByteReader methods advance a caller's offset; toString needs a non-null
 * value.
 */
package si.telvanor.bytes;

public final class Ref<T> {

    public T value;

    public Ref(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("Type: %s, Value: %s", this.value.getClass().getName(), this.value);
    }
}
