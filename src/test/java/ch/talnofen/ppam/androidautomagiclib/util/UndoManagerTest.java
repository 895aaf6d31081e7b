package ch.talnofen.ppam.androidautomagiclib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UndoManagerTest {

    private final List<String> items = new ArrayList<>();

    /**
     * Adds the item at once as the change being recorded. Returns an action that removes the item
     * on undo and adds it again on redo.
     */
    private UndoableAction add(final String item, UndoManager.ChangeKind kind) {
        items.add(item);
        return new UndoableAction(item, kind) {
            @Override
            public void undo() {
                items.remove(item);
            }

            @Override
            public void redo() {
                items.add(item);
            }
        };
    }

    @Test
    public void undoRevertsSelectionStepsUpToOneStructuralStep() {
        UndoManager undoManager = new UndoManager();
        undoManager.end(undoManager.begin("add"));
        assertFalse("an empty transaction is no undo step", undoManager.canUndo());

        String name = undoManager.begin("add");
        undoManager.addAction(add("flow", UndoManager.ChangeKind.STRUCTURAL));
        undoManager.end(name);
        name = undoManager.begin("select");
        undoManager.addAction(add("selected", UndoManager.ChangeKind.SELECTION));
        undoManager.end(name);

        // One undo reverts the selection step and the structural step before it, so both items go.
        undoManager.undo();
        assertTrue(items.isEmpty());
        assertFalse(undoManager.canUndo());

        // Redo brings back only the structural step, so the selection step can still be redone.
        undoManager.redo();
        assertEquals(List.of("flow"), items);
        assertTrue(undoManager.canRedo());
    }

    @Test(expected = IllegalArgumentException.class)
    public void endingAnotherTransactionFails() {
        UndoManager undoManager = new UndoManager();
        undoManager.begin("outer");
        undoManager.begin("inner");
        // Transactions nest, and end has to name the innermost open one.
        undoManager.end("outer");
    }
}
