/*
 * A LinearLayout that narrows its width before the normal measuring. The width is capped at the
 * smaller of 500 dp and 90% of the screen width, and then at the parent's limit when that is
 * smaller. The parent's measure mode is kept.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout
{

  public MaxWidthLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    DisplayMetrics dm = getResources().getDisplayMetrics();

    int wMode = MeasureSpec.getMode(widthMeasureSpec);

    // For example, at density 2.0 and widthPixels 720 this gives 1000, while 90% of the screen is
    // 648, so the cap becomes 648.
    int maxWidth = (int) (500 * dm.density);
    int maxContentWidth = dm.widthPixels * 90 / 100;
    if (maxWidth >= maxContentWidth)
    {
      maxWidth = maxContentWidth;
    }
    // Under UNSPECIFIED the parent sets no limit, so its size value is ignored.
    if (wMode != MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(widthMeasureSpec) < maxWidth)
    {
      maxWidth = MeasureSpec.getSize(widthMeasureSpec);
    }
    // Keeping the mode means EXACTLY forces this width, while AT_MOST lets the children measure
    // narrower.
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, wMode);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
