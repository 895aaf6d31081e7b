/*
 * Groups undoable actions into one step that undoes them in reverse order and redoes them in
 * forward order; UndoManager adds nested sub-transactions to it as entries.
 */
package ch.talnofen.ppam.androidautomagiclib.util.undo;

import java.util.ArrayList;

public class UndoTransaction extends UndoableAction {

    private ArrayList<UndoableAction> entries = new ArrayList<UndoableAction>();

    public UndoTransaction(String name) {
        super(name, UndoManager.ChangeKind.STRUCTURAL);
    }

    public void addEntry(UndoableAction entry) {
        entries.add(entry);
    }

    @Override
    public UndoManager.ChangeKind getType() {
        // An empty transaction, or one holding only SELECTION entries, reports SELECTION even
        // though it was built as STRUCTURAL.
        for (UndoableAction entry : entries) {
            if (entry.getType() == UndoManager.ChangeKind.STRUCTURAL) {
                return UndoManager.ChangeKind.STRUCTURAL;
            }
        }
        return UndoManager.ChangeKind.SELECTION;
    }

    @Override
    public boolean isNoop() {
        // Also true when empty; UndoManager drops such a top-level transaction when it ends.
        for (UndoableAction entry : entries) {
            if (!entry.isNoop()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void undo() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            entries.get(i).undo();
        }
    }

    @Override
    public void redo() {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).redo();
        }
    }

}
