/*
 * Draws a widget element as a plain or rounded rectangle with an optional fill and outline, each
 * optionally shadowed, rotated about a point relative to its top-left corner. The constructor
 * writes starting properties through ElementProperties, and every value is read from there at draw
 * time. The two paints are built lazily and cached until onPropertyChanged clears them for any
 * property other than position or size. copy swaps in a copy of this element's property map and
 * moves the listener onto it.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;

import org.eclipse.jdt.annotation.NonNull;

import java.util.HashSet;

public class ListElement extends WidgetElement {
	/**
	 * Cached paints; null means rebuild on the next drawFill from the current properties.
	 */
	private Paint fillPaint;
	private Paint outlinePaint2;
	
	public ListElement() {
		this("");
	}
	
	public ListElement(String name) {
		super(name);

		// These go through setInt, setDouble and setBoolean, so while an undo manager is active
		// and not busy, constructing an element also records undo entries.
		getProperties().setInt(FillProperty.FILLCOLOR, 0xff0000ff);
		getProperties().setBoolean(ListProperty.ROUNDEDCORNERS, true);
		getProperties().setDouble(ListProperty.CORNERRADIUSX, 20.0);
		getProperties().setDouble(ListProperty.CORNERRADIUSY, 20.0);
	}
	
	@Override
	public @NonNull WidgetElement2 copy() {
		final ListElement copy = new ListElement(getName());
		// The new element's own properties are dropped for a copy of this element's, so the
		// listener is moved onto the replacement or its property changes would not reach
		// onPropertyChanged.
		copy.properties.removeListener(copy);
		copy.properties = new ElementProperties(copy, getProperties());
		copy.properties.addListener(copy);
		return copy;
	}
	
	@Override
	protected void onPropertyChanged(@NonNull String propertyKey) {
		// position and size don't affect the paints; any other change resets them
		if (!"x".equals(propertyKey)
				&& !"y".equals(propertyKey)
				&& !"width".equals(propertyKey)
				&& !"height".equals(propertyKey)) {
			// Both paints are cleared together, even for properties that only affect one of them.
			fillPaint = null;
			outlinePaint2 = null;
		}
	}
	
	@Override
	public void drawFill(Canvas c, Widget widget) {
		if (!getProperties().getBooleanOrDefault(CommonProperty.VISIBLE, true)) {
			return;
		}
		
		// Bounds are refreshed on every draw because geometry changes do not clear the paint
		// cache.
		this.bounds = getProperties().readBounds(bounds);

		final float rotation = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATION, 0.0);

		// The default false here only applies when the key is absent; the constructor stores true.
		final boolean roundedCorners = getProperties().getBooleanOrDefault(ListProperty.ROUNDEDCORNERS, false);
		final float cornerRadiusX = (float) getProperties().getDoubleOrDefault(ListProperty.CORNERRADIUSX, 0.0);
		final float cornerRadiusY = (float) getProperties().getDoubleOrDefault(ListProperty.CORNERRADIUSY, 0.0);
		
		// fill formatting

		final boolean fill = getProperties().getBooleanOrDefault(FillProperty.FILL, false);
		final int fillColor = getProperties().getIntOrDefault(FillProperty.FILLCOLOR, 0xffffffff);

		final boolean fillShadow = getProperties().getBooleanOrDefault(FillProperty.FILLSHADOW, false);
		final int fillShadowColor = getProperties().getIntOrDefault(FillProperty.FILLSHADOWCOLOR, 0xffffffff);
		final double fillShadowRadius = getProperties().getDoubleOrDefault(FillProperty.FILLSHADOWRADIUS, 0.0);
		final double fillShadowOffsetX = getProperties().getDoubleOrDefault(FillProperty.FILLSHADOWOFFSETX, 0.0);
		final double fillShadowOffsetY = getProperties().getDoubleOrDefault(FillProperty.FILLSHADOWOFFSETY, 0.0);

		// outline formatting

		final boolean outline = getProperties().getBooleanOrDefault(FillProperty.OUTLINE, false);
		final int outlineColor = getProperties().getIntOrDefault(FillProperty.OUTLINECOLOR, 0xffffffff);
		final double outlineWidth = getProperties().getDoubleOrDefault(FillProperty.OUTLINEWIDTH, 0.0);

		final boolean outlineShadow = getProperties().getBooleanOrDefault(FillProperty.OUTLINESHADOW, false);
		final int outlineShadowColor = getProperties().getIntOrDefault(FillProperty.OUTLINESHADOWCOLOR, 0xffffffff);
		final double outlineShadowRadius = getProperties().getDoubleOrDefault(FillProperty.OUTLINESHADOWRADIUS, 0.0);
		final double outlineShadowOffsetX = getProperties().getDoubleOrDefault(FillProperty.OUTLINESHADOWOFFSETX, 0.0);
		final double outlineShadowOffsetY = getProperties().getDoubleOrDefault(FillProperty.OUTLINESHADOWOFFSETY, 0.0);
		
		
		// Formatting values above are read on every call but only used when a paint has to be
		// rebuilt.
		@NonNull Paint fillPaint2 = fillPaint;
		if (fillPaint2 == null) {
			fillPaint2 = new Paint();
			
			fillPaint2.setColor(fillColor);
			fillPaint2.setStyle(Style.FILL);
			fillPaint2.setAntiAlias(true);

			// A shadow is added only when enabled and its radius is non-zero.
			if (fillShadow && !MathUtils.isZero(fillShadowRadius)) {
				fillPaint2.setShadowLayer((float) fillShadowRadius, (float) fillShadowOffsetX, (float) fillShadowOffsetY, fillShadowColor);
			}
			fillPaint = fillPaint2;
		}
		
		@NonNull Paint outlinePaint2 = this.outlinePaint2;
		if (outlinePaint2 == null) {
			outlinePaint2 = new Paint();
			
			outlinePaint2.setColor(outlineColor);
			outlinePaint2.setStyle(Style.STROKE);
			outlinePaint2.setAntiAlias(true);
			// A width of exactly 0.0 is replaced by 0.01 before use.
			outlinePaint2.setStrokeWidth((float) ((outlineWidth == 0.0) ? 0.01 : outlineWidth));

			if (outlineShadow && !MathUtils.isZero(outlineShadowRadius)) {
				outlinePaint2.setShadowLayer((float) outlineShadowRadius, (float) outlineShadowOffsetX, (float) outlineShadowOffsetY, outlineShadowColor);
			}
			this.outlinePaint2 = outlinePaint2;
		}
		
		// save and restore keep the rotation from leaking into whatever draws on this canvas
		// afterwards.
		c.save();
		
		if (!MathUtils.isZero(rotation)) {
			final float rotationPointX = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATIONX, 0.0);
			final float rotationPointY = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATIONY, 0.0);
			// The pivot is relative to the element's top-left corner. Example: left 10, top 5,
			// ROTATIONX 15, ROTATIONY 10 rotates about (25, 15).
			c.rotate(rotation, bounds.left + rotationPointX, bounds.top + rotationPointY);
		}

		// Rounded drawing needs both radii non-zero; if either is zero the plain rectangle path is
		// used.
		if (roundedCorners && !MathUtils.isZero(cornerRadiusX) && !MathUtils.isZero(cornerRadiusY)) {
			if (fill) {
				c.drawRoundRect(bounds, cornerRadiusX, cornerRadiusY, fillPaint2);
			}
			if (outline) {
				// The outline is drawn after the fill so it stays visible on top of it.
				c.drawRoundRect(bounds, cornerRadiusX, cornerRadiusY, outlinePaint2);
			}
		} else {
			if (fill) {
				c.drawRect(bounds, fillPaint2);
			}
			if (outline) {
				c.drawRect(bounds, outlinePaint2);
			}
		}
		
		c.restore();
	}
	
	@Override
	public HashSet<String> getLinks() {
		return null;
	}
}
