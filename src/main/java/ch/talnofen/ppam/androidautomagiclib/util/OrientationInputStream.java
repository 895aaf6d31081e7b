/*
 * Passes reads through unchanged while copying up to the first 204800 bytes read into an internal
 * buffer. Once two bytes are buffered, it checks for the JPEG start marker 0xFF 0xD8 and drops the
 * buffer if the marker is missing. getOrientation parses the buffered copy with
 * ExifOrientationReader, so it must be called after enough of the image has been read. It returns
 * -1 when the buffer was dropped or the stream was closed.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OrientationInputStream extends FilterInputStream {

    private boolean notJpeg;
    private boolean headerChecked;

    /**
     * Next write position in buffer; it is also advanced by skip and rolled back by reset to
     * markedLength, so buffered bytes keep their stream offsets.
     */
    private int bufferedLength = 0;
    private int markedLength = 0;
    private byte[] buffer = new byte[200 * 1024];

    public OrientationInputStream(InputStream in) {
        super(in);
    }

    public int getOrientation() {
        if (buffer != null) {
            try {
                // The whole buffer is parsed, not just bufferedLength bytes; positions never
                // written hold zero.
                return ExifOrientationReader.readOrientation(new ByteArrayInputStream(buffer));
            } catch (IOException ignore) {
            }
        }

        return -1;
    }

    @Override
    public int available() throws IOException {
        return super.available();
    }

    @Override
    public void close() throws IOException {
        buffer = null;
        super.close();
    }

    @Override
    public synchronized void mark(int readLimit) {
        super.mark(readLimit);
        markedLength = bufferedLength;
    }

    @Override
    public boolean markSupported() {
        return super.markSupported();
    }

    @Override
    public int read() throws IOException {
        int readByte = super.read();

        // Copying stops silently once the buffer is full or dropped; the byte is returned either
        // way.
        if (readByte != -1 && buffer != null && bufferedLength < buffer.length) {
            buffer[bufferedLength] = (byte) readByte;
            bufferedLength++;

            if (!headerChecked && bufferedLength >= 2) {
                checkJpegHeader();
                // The header is checked only once, after the first two buffered bytes.
                headerChecked = true;
            }
        }

        return readByte;
    }

    private void checkJpegHeader() {
        if (buffer != null) {
            if (buffer[0] == (byte) 0xff && buffer[1] == (byte) 0xd8) {
                notJpeg = false;
            } else {
                notJpeg = true;
            }

            if (notJpeg) {
                buffer = null;
            }
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Reads from the wrapped stream directly, copying only as much as fits in the remaining
        // buffer space.
        int readBytes = in.read(buffer);
        if (readBytes > 0 && this.buffer != null && bufferedLength < this.buffer.length) {
            int num = Math.min(readBytes, this.buffer.length - bufferedLength);
            System.arraycopy(buffer, 0, this.buffer, bufferedLength, num);
            bufferedLength += num;

            if (!headerChecked && bufferedLength >= 2) {
                checkJpegHeader();
                headerChecked = true;
            }
        }
        return readBytes;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int readBytes = super.read(buffer, offset, count);
        if (readBytes > 0 && this.buffer != null && bufferedLength < this.buffer.length) {
            int num = Math.min(readBytes, this.buffer.length - bufferedLength);
            System.arraycopy(buffer, offset, this.buffer, bufferedLength, num);
            bufferedLength += num;

            if (!headerChecked && bufferedLength >= 2) {
                checkJpegHeader();
                headerChecked = true;
            }
        }
        return readBytes;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        bufferedLength = markedLength;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long skippedBytes = super.skip(byteCount);
        // Skipped bytes are not copied, but the write position still advances, leaving their slots
        // unwritten so later bytes land at their true offset.
        bufferedLength += skippedBytes;
        return skippedBytes;
    }
}
