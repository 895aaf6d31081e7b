/*
 * Receives the UndoManager whenever it notifies its listeners, which it holds only weakly.
 */
package ch.talnofen.ppam.androidautomagiclib.util.undo;

public interface UndoListener {
    void onChanged(UndoManager undoManager);
}
