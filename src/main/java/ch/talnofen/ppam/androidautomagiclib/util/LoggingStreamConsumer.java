/*
 * Drains an InputStream on a background daemon thread, logging each chunk read at INFO level with
 * a prefix and, when capture is on, accumulating the text for getOutput. The buffer is the state
 * shared between that thread and callers, and appends to it and reads of it happen under lock.
 * start may be called only once; getOutput can be called at any time and returns whatever has been
 * captured so far.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingStreamConsumer {

    private static final Logger LOG = Logger.getLogger(LoggingStreamConsumer.class.getName());

    private final Object lock = new Object();

    private final boolean capture;

    private InputStream stream;

    private String prefix;

    private boolean trimLines;

    /**
     * Stays null unless capture is true.
     */
    private StringBuilder buffer;

    private Thread thread;

    public LoggingStreamConsumer(InputStream stream, String prefix, boolean trimLines, boolean capture) {
        this.stream = stream;
        this.prefix = prefix;
        this.trimLines = trimLines;
        this.capture = capture;

        if (capture) {
            synchronized (lock) {
                buffer = new StringBuilder(100);
            }
        }
    }

    public LoggingStreamConsumer(InputStream stream) {
        this(stream, "", false, false);
    }

    public String getOutput() {
        synchronized (lock) {
            // Returns "" when nothing is being captured.
            return Preconditions.firstNonNull(buffer, "").toString();
        }
    }

    public void start() {
        if (thread != null) {
            throw new IllegalStateException("consumer can only be executed once");
        }
        // Reads up to 8 K chars at a time in the default charset. Chunk boundaries need not match
        // line breaks, so trimLines trims each chunk, not each line.
        Thread consumerThread = new Thread() {
            @Override
            public void run() {
                InputStreamReader reader = new InputStreamReader(stream);
                try {
                    char[] buf = new char[8 * 1024];
                    for (; ; ) {
                        int len = reader.read(buf);
                        if (len == -1) {
                            break;
                        }
                        String s = new String(buf, 0, len);
                        if (trimLines) {
                            s = s.trim();
                        }
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, prefix + s);
                        }
                        if (capture && buffer != null) {
                            synchronized (lock) {
                                buffer.append(s);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read failure is logged and ends the thread; the reader, and with it the
                    // underlying stream, is closed either way.
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "LoggingStreamConsumer failed", e);
                    }
                } finally {
                    FileUtils.closeQuietly(reader);
                }
            }
        };
        // Daemon status keeps this thread from holding the JVM open if the stream never ends.
        consumerThread.setDaemon(true);
        consumerThread.start();
        thread = consumerThread;
    }

}
