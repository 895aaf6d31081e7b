/*
 * Turns byte arrays pushed by a producer thread into an InputStream that a consumer thread reads
 * byte by byte. write hands each array through a fair queue of capacity one, so a writer blocks
 * while an earlier chunk is still queued and not yet taken. finish enqueues an end marker that
 * makes read return -1 from then on, and close makes later writes fail.
 */
package ch.talnofen.ppam.androidautomagic.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

public class ChunkedInputStream extends InputStream {

    private boolean ended;

    private volatile boolean closed;

    private ArrayBlockingQueue<Chunk> chunks = new ArrayBlockingQueue<>(1, true);

    private byte[] chunk;
    private int chunkPosition;

    @Override
    public int read() throws IOException {
        // Once the end marker was seen, every later read returns -1 without touching the queue.
        if (ended) {
            return -1;
        }

        while (true) {
            if (chunk == null) {
                try {
                    Chunk newChunk = chunks.take();
                    chunk = newChunk.data;
                    chunkPosition = 0;

                    // The end marker's own data is never returned; taking it ends the stream at
                    // once.
                    if (newChunk.last) {
                        ended = true;
                        return -1;
                    }
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            if (chunk != null && chunkPosition < chunk.length) {
                return chunk[chunkPosition++] & 0xff;
            } else {
                // An exhausted or zero-length chunk is dropped and the loop takes the next one, so
                // an empty write yields no bytes rather than an end of stream.
                chunk = null;
            }
        }
    }

    public void write(byte[] data) throws InterruptedException {
        if (closed) {
            throw new InterruptedException("Stream was closed by reader");
        }

        chunks.put(new Chunk(false, data));
    }

    public void finish() throws InterruptedException {
        if (!closed) {
            chunks.put(new Chunk(true, new byte[0]));
        }
    }

    @Override
    public void close() throws IOException {
        super.close();

        closed = true;

        if (chunks.size() > 0) {
            chunks.clear();
        }
    }

    private static class Chunk {
        private boolean last;
        private byte[] data;

        private Chunk(boolean last, byte[] data) {
            this.last = last;
            this.data = data;
        }
    }
}
