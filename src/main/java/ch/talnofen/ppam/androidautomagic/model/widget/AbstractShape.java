/*
 * Base behaviour for widget elements whose whole state lives in an ElementProperties bag, which
 * the constructor subscribes to so changes reach onPropertyChanged. Geometry is not kept between
 * calls: hit tests, resizing, moving and drawing each reload bounds from the properties. Incoming
 * points are mapped into the unrotated frame by reversing ROTATION about the pivot, which is the
 * top-left corner plus ROTATIONX and ROTATIONY. writeXml and readXml turn the bag into typed
 * property elements and back, with writeExtras and readExtras as export hooks. Resizing needs
 * startDrag before any drag call.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.XmlParserUtils;
import ch.talnofen.ppam.androidautomagiclib.util.XmlPathMatcher;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class AbstractShape implements WidgetElement2, PropertyChangeListener
{
  /**
   * Tag paths, outermost first, that readXml compares with its stack of open tags to find a
   * property value or an export block.
   */
  private static final String[] propertyPath = new String[]{"element", "properties", "property"};
  private static final String[] exportPath = new String[]{"element", "properties", "export"};

  public static final Object lock = new Object();

  private static final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  static
  {
    selectionPaint.setColor(Color.argb(150, 170, 170, 0));
    selectionPaint.setStyle(Paint.Style.STROKE);
    selectionPaint.setStrokeWidth(5);
  }

  private static final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  static
  {
    outlinePaint.setColor(Color.argb(100, 255, 255, 255));
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(2);
  }

  /**
   * Divides the width by the zoom so the stroke keeps the same on-screen thickness, e.g. zoom 2
   * gives 2.5; the one shared Paint is rewritten on every call.
   */
  static Paint getSelectionPaint(float zoomFactor)
  {
    selectionPaint.setStrokeWidth(5 / zoomFactor);
    return selectionPaint;
  }

  static Paint getOutlinePaint(float zoomFactor)
  {
    outlinePaint.setStrokeWidth(2 / zoomFactor);
    return outlinePaint;
  }

  private Widget parent;

  /**
   * Scratch array that toLocal fills and returns, so each call overwrites the previous result;
   * callers read both values at once.
   */
  private float[] pointBuffer = new float[2];

  /**
   * Working rectangle; the methods here reload it from the properties before use, while
   * EmptyElement sets it from the widget size.
   */
  protected RectF bounds = new RectF();
  private RectF handleBounds = new RectF();

  protected ElementProperties properties;

  protected AbstractShape(String name)
  {
    properties = new ElementProperties(this);
    properties.setString(CommonProperty.NAME, name);

    // Subscribed only after the initial name is stored, so that first write is not routed to
    // onPropertyChanged while a subclass is still being built.
    properties.addListener(this);
  }

  public String getName()
  {
    return Preconditions.requireNonNull(properties.getString(CommonProperty.NAME));
  }

  public void setName(String name)
  {
    properties.setString(CommonProperty.NAME, name);
  }

  public Widget getParent()
  {
    return parent;
  }

  public void setParent(Widget parent)
  {
    this.parent = parent;
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    onPropertyChanged(evt.getPropertyName());
  }

  protected abstract void onPropertyChanged(String property);

  public ElementProperties getProperties()
  {
    return properties;
  }

  /**
   * Writes each property as name, type and text, with keys sorted so the output order is stable,
   * e.g. name before width; a value that is not Integer, Boolean, Double or String produces no
   * element. Extras go inside the properties tag, which is where readXml's export path looks for
   * them.
   */
  public void writeXml(ActionManagerService managerService, XmlSerializer serializer, boolean forExport) throws IOException
  {
    serializer.startTag("", "properties");

    ArrayList<String> propertyList = new ArrayList<String>();
    HashMap<String, Object> values = properties.getValues();
    propertyList.addAll(values.keySet());
    Collections.sort(propertyList);

    for (String property : propertyList)
    {
      Object value = values.get(property);

      if (value instanceof Integer)
      {
        serializer.startTag("", "property")
            .attribute("", "name", property)
            .attribute("", "type", "integer")
            .text(String.valueOf(value))
            .endTag("", "property");
      }
      else if (value instanceof Boolean)
      {
        serializer.startTag("", "property")
            .attribute("", "name", property)
            .attribute("", "type", "boolean")
            .text(String.valueOf(value))
            .endTag("", "property");
      }
      else if (value instanceof Double)
      {
        serializer.startTag("", "property")
            .attribute("", "name", property)
            .attribute("", "type", "double")
            .text(String.valueOf(value))
            .endTag("", "property");
      }
      else if (value instanceof String)
      {
        serializer.startTag("", "property")
            .attribute("", "name", property)
            .attribute("", "type", "string")
            .text((String) value)
            .endTag("", "property");
      }
    }

    if (forExport)
    {
      writeExtras(managerService, serializer);
    }

    serializer.endTag("", "properties");
  }

  /**
   * Expects the parser on the start tag of this element; the stack is seeded with "element" so it
   * mirrors the open tags, and the loop stops when that element's end tag empties the stack or the
   * document ends.
   */
  public void readXml(ActionManagerService managerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException
  {
    Stack<String> path = new Stack<String>();

    path.push("element");

    StringBuilder content = new StringBuilder(100);
    String key = null;
    String valueType = null;

    while (true)
    {
      int eventType = parser.next();

      if (eventType == XmlPullParser.START_TAG)
      {
        path.push(parser.getName());

        // Text is collected per tag, so a property's value is only the text inside its own
        // element.
        content.setLength(0);

        if (XmlPathMatcher.matches(propertyPath, path))
        {
          key = parser.getAttributeValue("", "name");
          valueType = parser.getAttributeValue("", "type");
        }
        else if (XmlPathMatcher.matches(exportPath, path))
        {
          if (importState.isImporting())
          {
            readExtras(managerService, parser, importState);
          }
          else
          {
            XmlParserUtils.skipElement(parser, "export");
          }

          // readExtras or skipElement is expected to consume the export element through its end
          // tag, so its name is popped here and not at an END_TAG.
          path.pop();
        }
      }
      else if (eventType == XmlPullParser.TEXT)
      {
        content.append(parser.getText());
      }
      else if (eventType == XmlPullParser.END_TAG)
      {
        // Still matches because the property tag is popped only afterwards; an unknown type drops
        // the value, and a malformed number throws NumberFormatException.
        if (XmlPathMatcher.matches(propertyPath, path))
        {
          String value = content.toString();

          if ("integer".equals(valueType))
          {
            properties.putInt(key, Integer.parseInt(value));
          }
          else if ("boolean".equals(valueType))
          {
            properties.putBoolean(key, Boolean.parseBoolean(value));
          }
          else if ("double".equals(valueType))
          {
            properties.putDouble(key, Double.parseDouble(value));
          }
          else if ("string".equals(valueType))
          {
            properties.putString(key, value);
          }
        }

        path.pop();

        if (path.isEmpty())
        {
          break;
        }
      }
      else if (eventType == XmlPullParser.END_DOCUMENT)
      {
        break;
      }
    }
  }

  /**
   * True when the point, with rotation undone, lies inside the bounds; RectF.contains excludes the
   * right and bottom edges and any empty rectangle.
   */
  public boolean hitTest(float x, float y)
  {
    bounds = properties.readBounds(bounds);

    float[] localPoint = toLocal(x, y);

    return bounds.contains(localPoint[0], localPoint[1]);
  }

  // Maps a point into the element's unrotated coordinate space.
  private float[] toLocal(float x, float y)
  {
    bounds = properties.readBounds(bounds);

    float[] localPoint = pointBuffer;
    localPoint[0] = x;
    localPoint[1] = y;

    float angle = (float) properties.getDoubleOrDefault(CommonProperty.ROTATION, 0.0d);

    if (!MathUtils.isZero(angle))
    {
      if (rotationMatrix == null)
      {
        rotationMatrix = new Matrix();
      }

      float rotateX = (float) properties.getDoubleOrDefault(CommonProperty.ROTATIONX, 0.0d);
      float rotateY = (float) properties.getDoubleOrDefault(CommonProperty.ROTATIONY, 0.0d);

      // The negative angle undoes the drawn rotation: with 90 degrees and the pivot at (0,0), the
      // point (0,10) maps to (10,0). The matrix is created on first need and dropped once the
      // angle returns to zero.
      rotationMatrix.setRotate(-angle, bounds.left + rotateX, bounds.top + rotateY);
      rotationMatrix.mapPoints(pointBuffer);
    }
    else if (rotationMatrix != null)
    {
      rotationMatrix = null;
    }

    return pointBuffer;
  }

  public boolean hitHandle(float x, float y, float zoomFactor)
  {
    bounds = properties.readBounds(bounds);

    float[] localPoint = toLocal(x, y);

    // The resize handle is a square of side 40/zoom in the bottom-right corner, so it stays 40
    // pixels on screen; bounds (0,0,150,100) at zoom 1 give (110,60,150,100). draw outlines the
    // same square.
    handleBounds.set(bounds.right - 40 / zoomFactor, bounds.bottom - 40 / zoomFactor, bounds.right, bounds.bottom);

    return handleBounds.contains(localPoint[0], localPoint[1]);
  }

  /**
   * Local coordinates of the previous drag point, set by startDrag and advanced by each drag.
   */
  private float lastX;
  private float lastY;
  private Matrix rotationMatrix;

  public void startDrag(float x, float y, float zoomFactor)
  {
    float[] localPoint = toLocal(x, y);

    float localX = localPoint[0];
    float localY = localPoint[1];

    lastX = localX;
    lastY = localY;
  }

  /**
   * Resizes rather than moves: only the right and bottom edges shift by the local delta, e.g.
   * bounds (0,0,150,100), last point (150,100) and new point (100,130) give (0,0,100,130).
   */
  public void drag(float x, float y, float zoomFactor)
  {
    float[] localPoint = toLocal(x, y);

    float localX = localPoint[0];
    float localY = localPoint[1];

    bounds = properties.readBounds(bounds);

    bounds.right += localX - lastX;
    bounds.bottom += localY - lastY;

    // Dragging past the left or top edge leaves zero width or height rather than a flipped
    // rectangle.
    if (bounds.width() < 0)
    {
      bounds.right = bounds.left;
    }

    if (bounds.height() < 0)
    {
      bounds.bottom = bounds.top;
    }

    properties.setBounds(bounds);

    lastX = localX;
    lastY = localY;
  }

  public void endDrag(float x, float y, float zoomFactor)
  {
  }

  /**
   * Translates in the caller's coordinates without the rotation mapping that drag uses.
   */
  public void move(float dx, float dy)
  {
    bounds = properties.readBounds(bounds);

    bounds.offset(dx, dy);

    properties.setBounds(bounds);
  }

  /**
   * Draws only the editing overlay: the pivot marker in unrotated space, then the frame and handle
   * under the rotation, which restore removes again.
   */
  public void draw(Canvas gc, float zoomFactor, Widget widget)
  {
    bounds = properties.readBounds(bounds);

    float angle = (float) properties.getDoubleOrDefault(CommonProperty.ROTATION, 0.0d);

    gc.save();

    float rotateX = (float) properties.getDoubleOrDefault(CommonProperty.ROTATIONX, 0.0d);
    float rotateY = (float) properties.getDoubleOrDefault(CommonProperty.ROTATIONY, 0.0d);

    // The pivot marker, radius 7/zoom, appears whenever any rotation value is non-zero, even when
    // the angle itself is zero.
    if (!MathUtils.isZero(angle) || !MathUtils.isZero(rotateX) || !MathUtils.isZero(rotateY))
    {
      gc.drawCircle(bounds.left + rotateX, bounds.top + rotateY, 7 / zoomFactor, getSelectionPaint(zoomFactor));
    }

    if (!MathUtils.isZero(angle))
    {
      gc.rotate(angle, bounds.left + rotateX, bounds.top + rotateY);
    }

    gc.drawRect(bounds, getSelectionPaint(zoomFactor));

    handleBounds.set(bounds.right - 40 / zoomFactor, bounds.bottom - 40 / zoomFactor, bounds.right, bounds.bottom);
    gc.drawRect(handleBounds, getSelectionPaint(zoomFactor));

    gc.restore();
  }

  public boolean matches(StringMatcher stringMatcher)
  {
    return stringMatcher.matches(getName());
  }

  /**
   * Export hooks that do nothing here; writeXml calls writeExtras only for export, and readXml
   * calls readExtras only while importing.
   */
  public void writeExtras(ActionManagerService managerService, XmlSerializer serializer) throws IOException
  {
  }

  public void readExtras(ActionManagerService managerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException
  {
  }
}
