package ch.talnofen.ppam.androidautomagic.logging;

import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Keeps the latest log lines of the app in memory, for the log screen and for actions that read
 * or clear the log. Writers and readers lock on the list.
 */
public class AppLogHandler extends Handler {

    /**
     * Older lines are dropped once the log holds this many.
     */
    private static final int MAX_LINES = 2000;

    /**
     * Guarded by its own monitor; see publish and getLines.
     */
    private final LinkedList<String> lines = new LinkedList<String>();

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        StringBuilder line = new StringBuilder(128);
        // Line shape: time, level name, message, then ": " and the throwable when there is one.
        line.append(LogFormatter.formatTime(record.getMillis())).append(' ').append(record.getLevel().getName()).append(' ');
        line.append(record.getMessage());
        if (record.getThrown() != null) {
            line.append(": ").append(record.getThrown());
        }
        synchronized (lines) {
            lines.add(line.toString());
            // Keeps at most MAX_LINES entries. The 2001st line drops the oldest one.
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }

    /**
     * Returns the live list, not a copy. Callers must hold its lock while reading or clearing it.
     */
    public LinkedList<String> getLines() {
        return lines;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
