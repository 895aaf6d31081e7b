/*
 * Base for positioned elements that seeds defaults once AbstractShape has created the property
 * bag. The defaults are: visible, at the origin, 150 by 100 and unrotated; a white fill without
 * shadow; and an outline that is switched off but preset to width 1 and green. Both shadows are
 * preset to black, radius 3 and offset 2,2.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Color;

public abstract class WidgetElement extends AbstractShape
{
  protected WidgetElement(String name)
  {
    super(name);

    // Holds the shared AbstractShape.lock, so the defaults are written as one block with respect
    // to other code that synchronizes on it.
    synchronized (lock)
    {
      ElementProperties properties = getProperties();

      properties.setBoolean(CommonProperty.VISIBLE, true);
      properties.setDouble(CommonProperty.X, 0.0);
      properties.setDouble(CommonProperty.Y, 0.0);
      properties.setDouble(CommonProperty.WIDTH, 150.0);
      properties.setDouble(CommonProperty.HEIGHT, 100.0);
      properties.setDouble(CommonProperty.ROTATION, 0.0);
      properties.setDouble(CommonProperty.ROTATIONX, 0.0);
      properties.setDouble(CommonProperty.ROTATIONY, 0.0);

      properties.setBoolean(FillProperty.FILL, true);
      properties.setInt(FillProperty.FILLCOLOR, Color.WHITE);
      properties.setBoolean(FillProperty.FILLSHADOW, false);
      properties.setInt(FillProperty.FILLSHADOWCOLOR, Color.BLACK);
      properties.setDouble(FillProperty.FILLSHADOWRADIUS, 3.0);
      properties.setDouble(FillProperty.FILLSHADOWOFFSETX, 2.0);
      properties.setDouble(FillProperty.FILLSHADOWOFFSETY, 2.0);

      properties.setBoolean(FillProperty.OUTLINE, false);
      properties.setDouble(FillProperty.OUTLINEWIDTH, 1.0);
      properties.setInt(FillProperty.OUTLINECOLOR, Color.GREEN);
      properties.setBoolean(FillProperty.OUTLINESHADOW, false);
      properties.setInt(FillProperty.OUTLINESHADOWCOLOR, Color.BLACK);
      properties.setDouble(FillProperty.OUTLINESHADOWRADIUS, 3.0);
      properties.setDouble(FillProperty.OUTLINESHADOWOFFSETX, 2.0);
      properties.setDouble(FillProperty.OUTLINESHADOWOFFSETY, 2.0);
    }
  }
}
