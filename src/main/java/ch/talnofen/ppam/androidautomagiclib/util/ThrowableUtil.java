package ch.talnofen.ppam.androidautomagiclib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for throwables.
 */
public final class ThrowableUtil {

    private ThrowableUtil() {
    }

    /**
     * The stack trace as printed by printStackTrace, causes included.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        // Flushed before the writer is read, so all printed text is included.
        printWriter.flush();
        return writer.toString();
    }
}
