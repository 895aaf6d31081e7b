/*
 * Element that always spans its whole widget: hitTest and draw take the parent or widget size,
 * move does nothing and hitHandle always refuses, so it can be neither moved nor resized. drawFill
 * paints a rectangle, rounded if set, inset by the margins, using a Paint kept until any property
 * change clears it. The constructor seeds a translucent grey fill with 20-unit corner radii and
 * zero margins.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;

import java.util.HashSet;

public class EmptyElement extends AbstractShape
{
  private Paint fillPaint;

  public EmptyElement()
  {
    this("");
  }

  public EmptyElement(String name)
  {
    super(name);

    ElementProperties p = getProperties();

    p.setBoolean(CommonProperty.VISIBLE, true);

    p.setBoolean(LayoutConstraint.FILL, true);
    p.setInt(LayoutConstraint.FILLCOLOR, Color.argb(100, 127, 127, 127));
    p.setBoolean(LayoutConstraint.ROUNDEDCORNERS, true);
    p.setDouble(LayoutConstraint.CORNERRADIUSX, 20.0);
    p.setDouble(LayoutConstraint.CORNERRADIUSY, 20.0);

    p.setDouble(LayoutConstraint.MARGINLEFT, 0.0);
    p.setDouble(LayoutConstraint.MARGINRIGHT, 0.0);
    p.setDouble(LayoutConstraint.MARGINTOP, 0.0);
    p.setDouble(LayoutConstraint.MARGINBOTTOM, 0.0);
  }

  @Override
  public WidgetElement2 copy()
  {
    EmptyElement copy = new EmptyElement(getName());

    // Moves the subscription from the bag the constructor built to the copied bag, so the
    // discarded bag no longer calls back into the copy.
    copy.properties.removeListener(copy);
    copy.properties = new ElementProperties(copy, getProperties());
    copy.properties.addListener(copy);

    return copy;
  }

  public boolean hitTest(float x, float y)
  {
    Widget parent = getParent();

    if (parent != null)
    {
      // Without a parent, the bounds left by the last hit test or draw are used.
      bounds.set(0, 0, parent.getWidth(), parent.getHeight());
    }

    return bounds.contains(x, y);
  }

  @Override
  protected void onPropertyChanged(String property)
  {
    // Any change clears the cached Paint, so the next drawFill rebuilds it with the current fill
    // colour.
    fillPaint = null;
  }

  @Override
  public void drawFill(Canvas gc, Widget widget)
  {
    ElementProperties p = getProperties();

    boolean fill = p.getBooleanOrDefault(LayoutConstraint.FILL, false);
    int fillColor = p.getIntOrDefault(LayoutConstraint.FILLCOLOR, Color.WHITE);
    boolean roundedCorners = p.getBooleanOrDefault(LayoutConstraint.ROUNDEDCORNERS, false);
    float rx = (float) p.getDoubleOrDefault(LayoutConstraint.CORNERRADIUSX, 0.0d);
    float ry = (float) p.getDoubleOrDefault(LayoutConstraint.CORNERRADIUSY, 0.0d);

    float marginLeft = (float) p.getDoubleOrDefault(LayoutConstraint.MARGINLEFT, 0.0d);
    float marginRight = (float) p.getDoubleOrDefault(LayoutConstraint.MARGINRIGHT, 0.0d);
    float marginTop = (float) p.getDoubleOrDefault(LayoutConstraint.MARGINTOP, 0.0d);
    float marginBottom = (float) p.getDoubleOrDefault(LayoutConstraint.MARGINBOTTOM, 0.0d);

    Paint fillPaint = this.fillPaint;

    if (fillPaint == null)
    {
      fillPaint = new Paint();
      fillPaint.setColor(fillColor);
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setAntiAlias(true);

      this.fillPaint = fillPaint;
    }

    gc.save();

    // Inset by the margins, e.g. a 200 by 100 widget with 10 on each side fills (10,10,190,90).
    bounds.set(marginLeft, marginTop, widget.getWidth() - marginRight, widget.getHeight() - marginBottom);

    if (fill)
    {
      // Rounded corners need both radii non-zero; otherwise a plain rectangle is drawn.
      if (roundedCorners && !MathUtils.isZero(rx) && !MathUtils.isZero(ry))
      {
        gc.drawRoundRect(bounds, rx, ry, fillPaint);
      }
      else
      {
        gc.drawRect(bounds, fillPaint);
      }
    }

    gc.restore();
  }

  /**
   * Selection frame around the full widget, without the resize handle or rotation that
   * AbstractShape draws.
   */
  public void draw(Canvas gc, float zoomFactor, Widget widget)
  {
    bounds.set(0, 0, widget.getWidth(), widget.getHeight());

    gc.save();

    gc.drawRect(bounds, getSelectionPaint(zoomFactor));

    gc.restore();
  }

  public boolean hitHandle(float x, float y, float zoomFactor)
  {
    return false;
  }

  public void move(float dx, float dy)
  {
    // no moving implemented
  }

  public HashSet<String> getLinks()
  {
    return null;
  }
}
