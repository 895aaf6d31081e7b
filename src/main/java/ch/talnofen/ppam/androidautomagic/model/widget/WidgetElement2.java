/*
 * Operations each widget element provides: naming, parent link, properties, links, name matching,
 * hit tests, resizing and moving, drawing fill and overlay, and copying.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Canvas;

import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.HashSet;

public interface WidgetElement2 extends Describable
{
  String getName();

  void setName(String name);

  void setParent(Widget widget);

  ElementProperties getProperties();

  HashSet<String> getLinks();

  boolean matches(StringMatcher stringMatcher);

  boolean hitTest(float x, float y);

  boolean hitHandle(float x, float y, float zoomFactor);

  /**
   * Resizing runs startDrag first, then drag for each new point, then endDrag.
   */
  void startDrag(float x, float y, float zoomFactor);

  void drag(float x, float y, float zoomFactor);

  void endDrag(float x, float y, float zoomFactor);

  void move(float dx, float dy);

  void drawFill(Canvas gc, Widget widget);

  void draw(Canvas gc, float zoomFactor, Widget widget);

  WidgetElement2 copy();
}
