package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a stream line by line on its own thread, such as the output of a running process, and
 * hands each line to a listener.
 */
public class LineConsumer {

    private static final Logger LOG = Logger.getLogger(LineConsumer.class.getName());

    public interface LineListener {
        void onLine(LineConsumer reader, String line);
    }

    private final InputStream stream;
    /**
     * With 0 or less no line is kept, since each added line makes the size exceed the limit and is
     * dropped again.
     */
    private final int maxLines;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private final LineListener listener;
    /**
     * Volatile because stop() sets it on another thread than the reading one.
     */
    private volatile boolean stopped;

    /**
     * The last maxLines lines read are kept for getLines().
     */
    public LineConsumer(InputStream stream, int maxLines, LineListener listener) {
        this.stream = stream;
        this.maxLines = maxLines;
        this.listener = listener;
    }

    public void start() {
        Thread consumerThread = new Thread() {
            @Override
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                try {
                    String line;
                    while (!stopped && (line = reader.readLine()) != null) {
                        // Locked on the deque because getLines() copies it from other threads
                        // while this one appends.
                        synchronized (lines) {
                            lines.addLast(line);
                            if (lines.size() > maxLines) {
                                lines.removeFirst();
                            }
                        }
                        // The listener runs on the reader thread outside the lock, so a slow
                        // listener delays reading but never blocks getLines().
                        listener.onLine(LineConsumer.this, line);
                    }
                } catch (IOException e) {
                    // closing the stream in stop() ends a blocked read this way
                    if (!stopped && LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "Reading lines failed", e);
                    }
                } finally {
                    // Closing the reader closes the stream as well, also when stop() has already
                    // closed it.
                    FileUtils.closeQuietly(reader);
                }
            }
        };
        // Daemon so an unfinished stream never keeps the JVM alive.
        consumerThread.setDaemon(true);
        consumerThread.start();
    }

    /**
     * A copy, oldest line first, so the caller can iterate while reading goes on.
     */
    public ArrayList<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /**
     * No further lines are delivered; the stream is closed to end a read that is waiting.
     */
    public void stop() {
        stopped = true;
        FileUtils.closeQuietly(stream);
    }
}
