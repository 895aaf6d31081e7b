package ch.talnofen.ppam.androidautomagic.wear2.logging;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes the watch app's log records to the system log, where they can be read from a connected
 * computer. It takes the place of the platform's own root handler.
 */
public class RemoteLogHandler extends Handler {

    /**
     * The system log refuses tags longer than this.
     */
    private static final int MAX_TAG_LENGTH = 23;

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String message = record.getMessage();
        if (record.getThrown() != null) {
            message += "\n" + Log.getStackTraceString(record.getThrown());
        }
        // A null message with no throwable is logged as empty text.
        Log.println(toPriority(record.getLevel()), toTag(record.getLoggerName()), message == null ? "" : message);
    }

    /**
     * SEVERE maps to ERROR, WARNING to WARN and INFO to INFO. CONFIG and every finer level map to
     * DEBUG.
     */
    private static int toPriority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else {
            return Log.DEBUG;
        }
    }

    /**
     * The simple class name of the logger, e.g. "AutomagicWearService", cut to the allowed length.
     */
    private static String toTag(String loggerName) {
        // When there is no dot, lastIndexOf gives -1, so the whole name is kept. A null name gives
        // an empty tag.
        String tag = loggerName == null ? "" : loggerName.substring(loggerName.lastIndexOf('.') + 1);
        // A 30 character name keeps its first 23 characters.
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
