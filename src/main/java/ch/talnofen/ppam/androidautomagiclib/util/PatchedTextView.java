package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that recovers from index exceptions during measure, setGravity and setText by falling
 * back to plain text.
 */
public class PatchedTextView extends TextView
{

  public PatchedTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public PatchedTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec)
  {
    // on index errors, replace the text with its plain string form and measure again
    try
    {
      super.onMeasure(widthSpec, heightSpec);
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      // Dropping spans leaves only the characters. If the second measure throws as well, the
      // exception propagates.
      setText(getText().toString());
      super.onMeasure(widthSpec, heightSpec);
    }
    catch (IndexOutOfBoundsException ex)
    {
      setText(getText().toString());
      super.onMeasure(widthSpec, heightSpec);
    }
  }

  @Override
  public void setGravity(int gravity)
  {
    // on index errors, replace the text with its plain string form and try again
    try
    {
      super.setGravity(gravity);
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      setText(getText().toString());

      super.setGravity(gravity);
    }
    catch (IndexOutOfBoundsException ex)
    {
      setText(getText().toString());

      super.setGravity(gravity);
    }
  }

  @Override
  public void setText(CharSequence text, BufferType type)
  {
    // on index errors, fall back to the plain string form of the text
    try
    {
      super.setText(text, type);
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      // This goes through the single-argument setText, which comes back into this override with
      // the plain string.
      setText(text.toString());
    }
    catch (IndexOutOfBoundsException ex)
    {
      setText(text.toString());
    }
  }
}
