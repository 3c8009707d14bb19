/*
 * Formats a boxed byte as two lowercase hex digits; both switch branches use the same format, so
 * the index never changes the output.
 */
package app.quarantine;

import functions.UnaryFunction;

public final class ByteHexFormatter implements UnaryFunction {
    public final int index;

    public ByteHexFormatter(
        int i
    ) {
        this.index = i;
    }

    @Override
    public final Object invoke(
        Object value
    ) {
        Byte byteValue = (Byte) value;
        switch (this.index) {
            case 0:
                // Example: byte 10 gives "0a" and byte -1 gives "ff".
                return String.format("%02x", byteValue);
            default:
                return String.format("%02x", byteValue);
        }
    }
}
