/*
 * Draws an element as a filled and/or outlined oval or arc inside its bounds, each with an
 * optional shadow. drawFill reads every property on each draw, but the two Paint objects are built
 * only when missing and then kept in fields. onPropertyChanged discards them when a property other
 * than position or size changes, so the next draw rebuilds them from current values. copy hands
 * the property listener over to the new element as ImageElement does.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;

import java.util.HashSet;

public class ShapeElement extends WidgetElement {
    /**
     * Cached paints; null means rebuild from the current properties on the next drawFill.
     */
    private Paint fillPaint;
    private Paint strokePaint;

    public ShapeElement(String name) {
        super(name);

        // Defaults: opaque blue fill in ARGB and a 90 degree arc starting at angle 0, with arc
        // drawing itself switched off.
        getProperties().setInt(FillProperty.FILLCOLOR, 0xff0000ff);
        getProperties().setBoolean(ColorAndNumberProperty.ARC, false);
        getProperties().setBoolean(ColorAndNumberProperty.USECENTER, true);
        getProperties().setDouble(ColorAndNumberProperty.STARTANGLE, 0.0);
        getProperties().setDouble(ColorAndNumberProperty.SWEEPANGLE, 90.0);
    }

    public ShapeElement() {
        this("");
    }

    @Override
    public WidgetElement2 copy() {
        // Moves the new element's listener from its default properties to properties built from
        // this element's, so edits on the copy reach its own onPropertyChanged.
        ShapeElement newElement = new ShapeElement(getName());
        newElement.properties.removeListener(newElement);
        newElement.properties = new ElementProperties(newElement, properties);
        newElement.properties.addListener(newElement);
        return newElement;
    }

    @Override
    protected void onPropertyChanged(String propertyName) {
        // Bounds are read on every draw, so geometry changes keep the paints; any other change
        // drops both, including ones the paints do not use, such as rotation.
        if (!"x".equals(propertyName) && !"y".equals(propertyName) && !"width".equals(propertyName) && !"height".equals(propertyName)) {
            fillPaint = null;
            strokePaint = null;
        }
    }

    @Override
    public HashSet<String> getLinks() {
        return null;
    }

    @Override
    public void drawFill(Canvas canvas, Widget widget) {
        if (!getProperties().getBooleanOrDefault(CommonProperty.VISIBLE, true)) {
            return;
        }
        bounds = getProperties().readBounds(bounds);

        float rotation = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATION, 0.0d);
        boolean arc = getProperties().getBooleanOrDefault(ColorAndNumberProperty.ARC, false);
        boolean useCenter = getProperties().getBooleanOrDefault(ColorAndNumberProperty.USECENTER, false);
        float startAngle = (float) getProperties().getDoubleOrDefault(ColorAndNumberProperty.STARTANGLE, 0d);
        float sweepAngle = (float) getProperties().getDoubleOrDefault(ColorAndNumberProperty.SWEEPANGLE, 0d);

        boolean fill = getProperties().getBooleanOrDefault(FillProperty.FILL, false);
        int fillColor = getProperties().getIntOrDefault(FillProperty.FILLCOLOR, 0xffffffff);
        boolean fillShadow = getProperties().getBooleanOrDefault(FillProperty.FILLSHADOW, false);
        int fillShadowColor = getProperties().getIntOrDefault(FillProperty.FILLSHADOWCOLOR, 0xffffffff);
        double fillShadowRadius = getProperties().getDoubleOrDefault(FillProperty.FILLSHADOWRADIUS, 0.0);
        double fillShadowOffsetX = getProperties().getDoubleOrDefault(FillProperty.FILLSHADOWOFFSETX, 0.0);
        double fillShadowOffsetY = getProperties().getDoubleOrDefault(FillProperty.FILLSHADOWOFFSETY, 0.0);
        boolean outline = getProperties().getBooleanOrDefault(FillProperty.OUTLINE, false);
        int outlineColor = getProperties().getIntOrDefault(FillProperty.OUTLINECOLOR, 0xffffffff);
        double outlineWidth = getProperties().getDoubleOrDefault(FillProperty.OUTLINEWIDTH, 0.0);
        boolean outlineShadow = getProperties().getBooleanOrDefault(FillProperty.OUTLINESHADOW, false);
        int outlineShadowColor = getProperties().getIntOrDefault(FillProperty.OUTLINESHADOWCOLOR, 0xffffffff);
        double outlineShadowRadius = getProperties().getDoubleOrDefault(FillProperty.OUTLINESHADOWRADIUS, 0.0);
        double outlineShadowOffsetX = getProperties().getDoubleOrDefault(FillProperty.OUTLINESHADOWOFFSETX, 0.0);
        double outlineShadowOffsetY = getProperties().getDoubleOrDefault(FillProperty.OUTLINESHADOWOFFSETY, 0.0);

        // Each paint is built from values read in this call and kept until onPropertyChanged
        // clears it; a shadow is set only when enabled and its radius is non-zero.
        Paint localFillPaint = fillPaint;
        if (localFillPaint == null) {
            localFillPaint = new Paint();
            localFillPaint.setColor(fillColor);
            localFillPaint.setStyle(Style.FILL);
            localFillPaint.setAntiAlias(true);
            if (fillShadow && !MathUtils.isZero(fillShadowRadius)) {
                localFillPaint.setShadowLayer((float) fillShadowRadius, (float) fillShadowOffsetX, (float) fillShadowOffsetY, fillShadowColor);
            }
            fillPaint = localFillPaint;
        }
        Paint localStrokePaint = strokePaint;
        if (localStrokePaint == null) {
            localStrokePaint = new Paint();
            localStrokePaint.setColor(outlineColor);
            localStrokePaint.setStyle(Style.STROKE);
            localStrokePaint.setAntiAlias(true);
            // A stroke width of 0 would put Paint in hairline mode, one pixel wide at any scale,
            // so 0.01 is used instead.
            localStrokePaint.setStrokeWidth(outlineWidth != 0.0 ? (float) outlineWidth : 0.01f);
            if (outlineShadow && !MathUtils.isZero(outlineShadowRadius)) {
                localStrokePaint.setShadowLayer((float) outlineShadowRadius, (float) outlineShadowOffsetX, (float) outlineShadowOffsetY, outlineShadowColor);
            }
            strokePaint = localStrokePaint;
        }

        canvas.save();
        // Pivots on the top-left corner of bounds shifted by ROTATIONX and ROTATIONY; save and
        // restore keep the rotation local to this element.
        if (!MathUtils.isZero(rotation)) {
            float rotationx = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATIONX, 0.0d);
            float rotationy = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATIONY, 0.0d);
            canvas.rotate(rotation, bounds.left + rotationx, bounds.top + rotationy);
        }
        // Fill is drawn first so the outline lies on top. With arc set, drawArc takes startAngle
        // and sweepAngle in degrees, clockwise from the positive x axis, and useCenter closes the
        // arc as a wedge through the centre; otherwise the whole oval inscribed in bounds is
        // drawn.
        if (fill) {
            if (arc) {
                canvas.drawArc(bounds, startAngle, sweepAngle, useCenter, localFillPaint);
            } else {
                canvas.drawOval(bounds, localFillPaint);
            }
        }
        if (outline) {
            if (arc) {
                canvas.drawArc(bounds, startAngle, sweepAngle, useCenter, localStrokePaint);
            } else {
                canvas.drawOval(bounds, localStrokePaint);
            }
        }
        canvas.restore();
    }
}
