package ch.talnofen.ppam.androidautomagic.wear2.logging;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Keeps the latest formatted log lines of the watch app in memory, so that the main device can
 * fetch the watch log.
 */
public class MemoryLogHandler extends Handler {

    /**
     * Older lines are dropped once this many are kept.
     */
    private static final int MAX_LINES = 1000;

    /**
     * A LinkedList, so dropping the oldest line is cheap. Every access locks on the list itself.
     */
    private final LinkedList<String> lines = new LinkedList<>();

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // Without a formatter the raw message is kept, with its parameters left unfilled.
        String line = getFormatter() != null ? getFormatter().format(record) : record.getMessage();
        if (record.getThrown() != null) {
            // Adds only the throwable's toString, that is its class and message, and no stack
            // trace.
            line += ": " + record.getThrown();
        }
        synchronized (lines) {
            lines.add(line);
            // Drops the oldest lines so at most MAX_LINES (1000) stay.
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }

    /**
     * A copy, so the caller can use it while logging goes on.
     */
    public ArrayList<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
