/*
 * Gives direct access to the internal buffer of a ByteArrayOutputStream, either raw or as a slice
 * covering only the bytes written so far.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.io.ByteArrayOutputStream;

public class BufferAccessStream extends ByteArrayOutputStream {

    public byte[] getBuffer() {
        return buf;
    }

    public ByteArraySlice toSlice() {
        return new ByteArraySlice(buf, 0, size());
    }

}
