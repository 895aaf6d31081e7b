/*
 * Keeps an undo and redo history for a TextView by watching its text changes and storing each
 * change as a start offset with the replaced and inserted text. The watcher merges quick typing or
 * deleting into one item. EditHistory keeps the items in a list with a cursor index that separates
 * undoable items from redoable ones. undo and redo write text back while a flag stops the watcher
 * from recording that write.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.LinkedList;

public class UndoRedoHelper
{
  private TextView textView;
  private EditHistory history;
  private TextChangeWatcher watcher;
  private boolean suppressChanges = false;

  public UndoRedoHelper(TextView view)
  {
    this.textView = view;
    history = new EditHistory();
    watcher = new TextChangeWatcher();
    textView.addTextChangedListener(watcher);
  }

  public void clearHistory()
  {
    history.clear();
  }

  public boolean canUndo()
  {
    return history.index > 0;
  }

  public void undo()
  {
    EditItem edit = history.stepBack();
    if (edit == null)
    {
      return;
    }

    Editable text = textView.getEditableText();
    int start = edit.start;
    // The item's after text currently sits at start, so it is swapped back for before. Typing ab
    // at 5 gives start 5, an empty before and after ab; undo then replaces 5 to 7 with nothing and
    // leaves the cursor at 5.
    int end = start + (edit.after != null ? edit.after.length() : 0);

    // Without this flag the watcher would record the undo itself as a new edit and drop the redo
    // items.
    suppressChanges = true;
    text.replace(start, end, edit.before);
    suppressChanges = false;

    Selection.setSelection(text, start + (edit.before != null ? edit.before.length() : 0));
  }

  public boolean canRedo()
  {
    return history.index < history.items.size();
  }

  public void redo()
  {
    EditItem edit = history.stepForward();
    if (edit == null)
    {
      return;
    }

    Editable text = textView.getEditableText();
    int start = edit.start;
    int end = start + (edit.before != null ? edit.before.length() : 0);

    suppressChanges = true;
    text.replace(start, end, edit.after);
    suppressChanges = false;

    Selection.setSelection(text, start + (edit.after != null ? edit.after.length() : 0));
  }

  private enum EditType
  {
    INSERT,
    DELETE,
    PASTE,
    NOT_DEF
  }

  private final class TextChangeWatcher implements TextWatcher
  {
    private CharSequence beforeText;
    private CharSequence afterText;
    private EditType lastEditType;
    private long lastEditTime;

    public TextChangeWatcher()
    {
      lastEditType = EditType.NOT_DEF;
      lastEditTime = 0;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int count, int before, int after)
    {
      if (suppressChanges)
      {
        return;
      }

      // The parameter named count is the start offset, and before is the number of replaced
      // characters, as TextWatcher passes them.
      beforeText = text.subSequence(count, count + before);
    }

    @Override
    public void onTextChanged(CharSequence text, int count, int before, int after)
    {
      if (suppressChanges)
      {
        return;
      }

      afterText = text.subSequence(count, count + after);
      final int start = count;
      recordChange(start);
    }

    private void recordChange(int start)
    {
      EditType type = classifyEdit();
      EditItem item = history.peekUndo();
      // Merging needs the same edit type other than PASTE, less than one second since the last
      // change, an existing item and no pending redo items, so an edit made after an undo starts a
      // new item.
      if (lastEditType == type && EditType.PASTE != type &&
          (System.currentTimeMillis() - lastEditTime) <= 1000 && item != null && !canRedo())
      {
        if (type == EditType.DELETE && start == item.start)
        {
          // Forward deletion stays at the same position, so the deleted text is appended.
          item.before = TextUtils.concat(item.before, beforeText);
        }
        else if (type == EditType.DELETE)
        {
          // Backspacing moves left, so the item start follows and the text is prepended: deleting
          // c at 9 and then b at 8 gives start 8 and before bc.
          item.start = start;
          item.before = TextUtils.concat(beforeText, item.before);
        }
        else
        {
          // Typing a at 5 and then b at 6 gives after ab.
          item.after = TextUtils.concat(item.after, afterText);
        }
      }
      else
      {
        history.add(new EditItem(start, beforeText, afterText));
      }

      lastEditType = type;
      lastEditTime = System.currentTimeMillis();
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
    }

    private EditType classifyEdit()
    {
      if (!TextUtils.isEmpty(beforeText) && TextUtils.isEmpty(afterText))
      {
        return EditType.DELETE;
      }
      if (TextUtils.isEmpty(beforeText) && !TextUtils.isEmpty(afterText))
      {
        return EditType.INSERT;
      }
      // A replacement with both sides non-empty, or a change with both sides empty, counts as
      // PASTE, which is never merged.
      return EditType.PASTE;
    }
  }

  private final class EditHistory
  {
    private int index = 0;
    private int limit = -1;
    private final LinkedList<EditItem> items = new LinkedList<EditItem>();

    private void clear()
    {
      index = 0;
      items.clear();
    }

    private void add(EditItem item)
    {
      // Adding after some undos first drops the redo items beyond index.
      while (items.size() > index)
      {
        items.removeLast();
      }
      items.add(item);
      index++;
      // limit starts at -1, which skips trimming. Trimming removes the oldest items and moves
      // index down with them.
      if (limit >= 0)
      {
        trimToLimit();
      }
    }

    private void trimToLimit()
    {
      while (items.size() > limit)
      {
        items.removeFirst();
        index--;
      }
      if (index < 0)
      {
        index = 0;
      }
    }

    private EditItem peekUndo()
    {
      if (index == 0)
      {
        return null;
      }
      return items.get(index - 1);
    }

    private EditItem stepBack()
    {
      if (index == 0)
      {
        return null;
      }

      index--;
      return items.get(index);
    }

    private EditItem stepForward()
    {
      if (index >= items.size())
      {
        return null;
      }

      EditItem edit = items.get(index);
      index++;
      return edit;
    }
  }

  private final class EditItem
  {
    private int start;
    private CharSequence before;
    private CharSequence after;

    public EditItem(int mmStart, CharSequence mmBefore, CharSequence mmAfter)
    {
      start = mmStart;
      before = mmBefore;
      after = mmAfter;
    }

    @Override
    public String toString()
    {
      return "EditItem{" + "mmStart=" + start + ", mmBefore=" + before + ", mmAfter=" + after + '}';
    }
  }
}
