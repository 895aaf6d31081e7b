/*
 * A TimePicker that, only on SDK levels from ICE_CREAM_SANDWICH up to but not including
 * JELLY_BEAN, keeps an enclosing scrolling parent from taking over its gestures. It never
 * intercepts touches itself there, so its inner spinners get every event. On all other levels it
 * behaves exactly like TimePicker.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

public class TimePicker2 extends TimePicker
{

  public TimePicker2(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public TimePicker2(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
    {
      switch (event.getActionMasked())
      {
      case MotionEvent.ACTION_DOWN:
        ViewParent parent = getParent();
        if (parent != null)
        {
          // A ViewGroup keeps this disallow request until the gesture ends, so asking once on
          // ACTION_DOWN covers the whole drag.
          parent.requestDisallowInterceptTouchEvent(true);
        }
        break;
      }

      // Never intercepting leaves every event to the child views.
      return false;
    }
    else
    {
      return super.onInterceptTouchEvent(event);
    }
  }
}
