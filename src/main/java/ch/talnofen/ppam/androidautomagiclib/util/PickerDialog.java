package ch.talnofen.ppam.androidautomagiclib.util;

import android.app.Activity;
import android.text.Editable;
import android.widget.EditText;

/**
 * A text to insert into an edit text, such as a script snippet or a function signature, with the
 * part to select after inserting and the callback that inserts it (which may first open a picker
 * to fill in a value).
 */
public class PickerDialog {

    public interface PickerCallback {
        void insert(PickerDialog picker, Activity activity, EditText editText);
    }

    /**
     * Replaces the current selection of the edit text with the text and selects the picker's
     * range inside it.
     */
    public static final PickerCallback DEFAULT_CALLBACK = new PickerCallback() {
        @Override
        public void insert(PickerDialog picker, Activity activity, EditText editText) {
            // Both are -1 when the edit text has no cursor or selection, and nothing is inserted
            // then.
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            Editable editable = editText.getEditableText();
            if (start < 0 || end < 0 || editable == null) {
                return;
            }
            // A selection made backwards has its start after its end; replace needs them in order.
            if (start > end) {
                int swap = start;
                start = end;
                end = swap;
            }
            editable.replace(start, end, picker.getText());
            // Offsets count from the insertion start, e.g. "f()" with offsets 2 and 2 inserted at
            // 10 puts the caret at 12, between the brackets.
            editText.setSelection(start + picker.getSelectionStartOffset(), start + picker.getSelectionEndOffset());
            editText.requestFocus();
        }
    };

    /**
     * Opens no picker: the text is inserted like DEFAULT_CALLBACK does.
     */
    public static final PickerCallback NO_CALLBACK = DEFAULT_CALLBACK;

    private final String text;
    private final int selectionStartOffset;
    private final int selectionEndOffset;
    private final PickerCallback inserter;

    /**
     * The caret goes to the end of the inserted text.
     */
    public PickerDialog(String text) {
        // Example: "abc" gives offsets 3 and 3, a caret right after the c.
        this(text, text.length(), text.length());
    }

    public PickerDialog(String text, int selectionStartOffset, int selectionEndOffset) {
        this(text, selectionStartOffset, selectionEndOffset, DEFAULT_CALLBACK);
    }

    /**
     * Offsets should lie in 0 to text.length() so the selection stays inside the inserted text.
     */
    public PickerDialog(String text, int selectionStartOffset, int selectionEndOffset, PickerCallback inserter) {
        this.text = text;
        this.selectionStartOffset = selectionStartOffset;
        this.selectionEndOffset = selectionEndOffset;
        this.inserter = inserter;
    }

    public String getText() {
        return text;
    }

    public int getSelectionStartOffset() {
        return selectionStartOffset;
    }

    public int getSelectionEndOffset() {
        return selectionEndOffset;
    }

    public PickerCallback getInserter() {
        return inserter;
    }

    @Override
    public String toString() {
        return text;
    }
}
