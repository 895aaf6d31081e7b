/*
 * Base for one reversible change, carrying a name and a ChangeKind that UndoManager uses to decide
 * where undo and redo stop.
 */
package ch.talnofen.ppam.androidautomagiclib.util.undo;

public abstract class UndoableAction {

    private String name;
    private UndoManager.ChangeKind type;

    public UndoableAction(String name, UndoManager.ChangeKind type) {
        this.name = name;
        this.type = type;
    }

    public abstract void undo();

    public abstract void redo();

    public String getName() {
        return name;
    }

    public UndoManager.ChangeKind getType() {
        return type;
    }


    @Override
    public String toString() {
        return "UndoEntry{" +
                "name='" + name + '\'' +
                '}';
    }

    public boolean isNoop() {
        // Plain actions count as real changes, so a transaction holding one is kept.
        return false;
    }
}
