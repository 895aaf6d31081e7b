package ch.talnofen.ppam.androidautomagiclib.util.undo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Keeps a linear history of root transactions, capped at 100. index points at the last applied
 * transaction and is -1 when nothing can be undone.
 */
public class UndoManager {

    private static final Logger logger = Logger.getLogger(UndoManager.class.getName());

    /**
     * Holds the stack of open transactions. Only its bottom element is stored in history.
     */
    private Stack<UndoTransaction> transactions;
    private ArrayList<UndoTransaction> history;
    private int index;
    /**
     * isBusy reports true only while undo or redo is replaying actions.
     */
    private boolean busy;
    private LinkedHashSet<WeakReference<UndoListener>> listeners = new LinkedHashSet<WeakReference<UndoListener>>();

    public UndoManager() {
        reset();
    }

    public void reset() {
        transactions = new Stack<UndoTransaction>();
        history = new ArrayList<UndoTransaction>();
        busy = false;
        index = -1;
    }

    /**
     * Returns name so the caller can pass it back to end. Calls to begin and end must nest like
     * brackets.
     */
    public String begin(String name) {
        UndoTransaction transaction = new UndoTransaction(name);
        if (transactions.isEmpty()) {
            // we are in a real transaction. Remove all "redos"
            for (int i = history.size() - 1; i >= index + 1; i--) {
                history.remove(i);
            }

            history.add(transaction);
            index++;
            transactions.push(transaction);
        } else {
            // we are in a sub transaction. Add to the parent as an entry
            transactions.peek().addEntry(transaction);
            transactions.push(transaction);
        }

        return name;
    }

    /**
     * Throws if no transaction is open or if the innermost open one has a different name.
     */
    public void end(String name) {
        if (transactions.isEmpty()) {
            throw new IllegalArgumentException("No undo transaction available");
        }
        UndoTransaction transaction = transactions.pop();
        if (!transaction.getName().equals(name)) {
            throw new IllegalArgumentException("Ended wrong transaction, expected " + transaction.getName() + " but got " + name);
        }

        // A root transaction with no entries, or only noop entries, is dropped from history
        // instead of becoming an empty undo step. Listeners are not notified in that case.
        if (transactions.isEmpty() && transaction.isNoop()) {
            // Remove empty transactions
            history.remove(history.size() - 1);
            index--;
        } else if (transactions.isEmpty()) {
            // we were in the root coming out now again
            notifyListeners();
        }
        // Runs on every end, including nested ones.
        trimHistory();
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean canUndo() {
        return index >= 0;
    }

    public String getCurrentName() {
        if (transactions.isEmpty()) {
            return null;
        }
        return transactions.peek().getName();
    }

    public boolean canRedo() {
        return index < history.size() - 1 || index == -1 && !history.isEmpty();
    }

    public void addAction(UndoableAction action) {
        if (transactions.isEmpty()) {
            throw new RuntimeException("missed to start a transaction!");
        }
        transactions.peek().addEntry(action);
    }

    private void trimHistory() {
        // Keeps at most 100 transactions, dropping the oldest first and shifting index down with
        // them.
        while (history.size() > 100) {
            removeOldest();
        }
    }

    private void removeOldest() {
        UndoableAction remove = history.remove(0);
        index--;
    }

    public void undo() {
        busy = true;
        // One call reverts selection-only transactions until it has reverted one structural
        // transaction or reaches the start of history. For example, with history [S, sel, sel] and
        // index 2, it undoes both sel entries and then S, leaving index at -1.
        while (index >= 0) {
            UndoTransaction action = history.get(index);
            action.undo();
            index--;

            // there might be many small changes in one undo transaction
            // for example deleting many rows. One undo transaction can contain many deletes
            // We only want to stop when we find a entry which makes a structural change
            if (action.getType() == ChangeKind.STRUCTURAL) {
                break;
            }
        }
        busy = false;
        notifyListeners();
    }

    public void redo() {
        busy = true;
        // Mirrors undo: it reapplies forward and stops after the first structural transaction or
        // at the end of history.
        while (history.size() > index + 1) {
            // up
            index++;
            UndoTransaction action = history.get(index);

            // redo
            action.redo();

            // there might be many small small entries in one stack and one transaction
            // for example deleting many rows.
            // We only want to stop when the transaction makes a structural change
            if (action.getType() == ChangeKind.STRUCTURAL) {
                break;
            }
        }
        busy = false;
        notifyListeners();
    }

    public void addListener(UndoListener listener) {
        // Listeners are held weakly. A listener referenced only here may be collected and is then
        // silently skipped.
        listeners.add(new WeakReference<UndoListener>(listener));
    }

    public void removeListener(UndoListener listener) {
        // Besides the given listener, this also prunes references whose listener was already
        // collected.
        Iterator<WeakReference<UndoListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<UndoListener> next = iterator.next();
            if (next.get() == null) {
                iterator.remove();
            } else if (next.get() == listener) {
                iterator.remove();
            }
        }
    }

    public void notifyListeners() {
        // Iterates over a copy so onChanged may add or remove listeners.
        ArrayList<WeakReference<UndoListener>> list = new ArrayList<WeakReference<UndoListener>>(listeners);
        for (int i = 0; i < list.size(); i++) {
            UndoListener listener = list.get(i).get();
            if (listener != null) {
                listener.onChanged(this);
            }
        }
    }

    //========================================================================================
    // Enum
    //========================================================================================
    public enum ChangeKind {
        STRUCTURAL, SELECTION
    }

}
