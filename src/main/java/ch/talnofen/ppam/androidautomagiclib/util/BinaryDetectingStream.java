package ch.talnofen.ppam.androidautomagiclib.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through unchanged and notes whether a NUL byte went by, which text files don't
 * contain, so a reader can refuse binary content after reading it.
 */
public class BinaryDetectingStream extends FilterInputStream {

    private final boolean detect;
    /**
     * Once true, it stays true for the rest of the stream.
     */
    private boolean binary;

    public BinaryDetectingStream(InputStream in, boolean detect) {
        super(in);
        this.detect = detect;
    }

    public boolean isBinary() {
        return binary;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream is -1, not 0, so reaching the end never marks the stream as binary.
        if (detect && b == 0) {
            binary = true;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (detect) {
            // Checks only the n bytes actually read. At end of stream n is -1 and the loop does
            // not run.
            for (int i = offset; i < offset + n; i++) {
                if (buffer[i] == 0) {
                    binary = true;
                    break;
                }
            }
        }
        return n;
    }
}
