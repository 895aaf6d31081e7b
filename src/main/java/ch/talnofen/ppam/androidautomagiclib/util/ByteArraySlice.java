package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * A range of a byte array, shared rather than copied.
 */
public final class ByteArraySlice {

    /**
     * Writes to the array show through the slice. offset and length are not checked against the
     * array.
     */
    public final byte[] data;
    public final int offset;
    public final int length;

    public ByteArraySlice(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
