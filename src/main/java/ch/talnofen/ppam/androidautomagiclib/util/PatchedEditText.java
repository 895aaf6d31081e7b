/*
 * An EditText whose context-menu actions, such as paste, never throw out of onTextContextMenuItem.
 * An exception from the normal handling is logged at FINE, the Editable held before the action is
 * set back as the text, and the item is reported as handled.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class PatchedEditText extends EditText
{

  @NonNls
  private static final Logger LOG = Logger.getLogger(PatchedEditText.class.getName());

  public PatchedEditText(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public PatchedEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public boolean onTextContextMenuItem(int id)
  {
    // Read before calling super so the text can be set back if the action fails partway.
    Editable text = getText();
    try
    {
      return super.onTextContextMenuItem(id);
    }
    catch (Exception ex)
    {
      if (LOG.isLoggable(Level.FINE))
      {
        LOG.log(Level.FINE, "Handling crash in edit text", ex);
      }

      setText(text);

      // Returning true reports the item as consumed, so nothing else tries to handle it.
      return true;
    }
  }
}
