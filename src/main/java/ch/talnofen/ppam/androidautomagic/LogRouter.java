/*
 * Forwards messages to a shared UndoManager held in activeLogger: logInfo opens a step with begin,
 * logWarning closes one with end, and logIfChanged calls end only when the message equals the
 * manager's current name. Each of these calls is dropped when no manager is set or when it reports
 * busy. suspend parks the manager so those calls become no-ops until resume restores it, and flush
 * asks it to notify its listeners.
 */
package ch.talnofen.ppam.androidautomagic;

import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;

public class LogRouter {
    public static UndoManager activeLogger;

    private static UndoManager suspendedLogger;

    public static void logInfo(String message) {
        if ((activeLogger != null) && !activeLogger.isBusy()) {
            activeLogger.begin(message);
        }
    }

    public static void logWarning(String message) {
        if ((activeLogger != null) && !activeLogger.isBusy()) {
            activeLogger.end(message);
        }
    }

    public static void logIfChanged(String message) {
        if ((activeLogger != null) && !activeLogger.isBusy()) {
            String lastMessage = activeLogger.getCurrentName();
            // message must be non-null, since equals is called on it.
            if (message.equals(lastMessage)) {
                activeLogger.end(message);
            }
        }
    }

    public static void flush() {
        if (activeLogger != null) {
            activeLogger.notifyListeners();
        }
    }

    public static void suspend() {
        if (activeLogger != null) {
            // A second suspend finds activeLogger already null and does nothing, so the parked
            // manager is kept.
            suspendedLogger = activeLogger;
            activeLogger = null;
        }
    }

    public static void resume() {
        // Without a prior suspend there is nothing parked, so the current activeLogger is left as
        // it is.
        if (suspendedLogger != null) {
            activeLogger = suspendedLogger;
            suspendedLogger = null;
        }
    }
}
