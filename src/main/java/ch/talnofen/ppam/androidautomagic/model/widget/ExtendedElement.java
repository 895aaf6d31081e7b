/*
 * Draws a text element with optional fill and outline passes. Typeface, paints and layouts are
 * built lazily from the element's properties and cached in fields. onPropertyChanged clears only
 * the caches that the changed property affects, and the next drawFill rebuilds them. drawFill also
 * resolves variable placeholders in the text through the action manager service and reuses the
 * result for up to one second. draw adds a preview rectangle for the padded inner area on top of
 * the superclass drawing.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.trigger.EmptyTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.HashSet;

public class ExtendedElement extends WidgetElement {

    /**
     * Holds the four padding values as insets (left, top, right, bottom), not as a rectangle. It
     * is reused on every draw, so width() and height() on it mean nothing.
     */
    private RectF textPadding = new RectF();

    /**
     * Cached fill paint. It is rebuilt only after onPropertyChanged nulls it, so colour, size and
     * shadow changes appear on the next draw after that.
     */
    private TextPaint textPaint;
    /**
     * Cached outline paint, built like textPaint but with STROKE style and the outline colour,
     * width and shadow.
     */
    private TextPaint strokePaint;
    private Typeface typeface;
    /**
     * Wrapped multiline layouts for the fill and outline passes. They depend on the text, the
     * paint and the inner width, so they are cleared by width/height changes, by paint-affecting
     * changes and whenever text is re-resolved.
     */
    private StaticLayout fillLayout;
    private StaticLayout strokeLayout;

    /**
     * Lazily computed result of getLinks; null means it must be extracted again from TEXT.
     */
    private HashSet<String> variableNames;
    /**
     * Placeholder-resolution cache. resolvedText is reused while the TEXT property still equals
     * lastSourceText and fewer than 1000 ms have passed since lastResolveTime.
     */
    private String resolvedText;
    private long lastResolveTime;
    private String lastSourceText;

    /**
     * Seeds every text property with a default; TEXT starts as the element name. drawFill's own
     * fallbacks (e.g. size 30) apply only when a property is absent, not to elements built here.
     */
    public ExtendedElement(String name) {
        super(name);

        getProperties().setString(TextPropertyKey.TEXT, name);
        getProperties().setDouble(TextPropertyKey.TEXTSIZE, 50d);
        getProperties().setDouble(TextPropertyKey.TEXTSCALEX, 1d);
        getProperties().setDouble(TextPropertyKey.TEXTSKEWX, 0d);
        getProperties().setString(TextPropertyKey.TEXTALIGN, Alignment.LEFT.getValue());
        getProperties().setString(TextPropertyKey.VERTICALTEXTALIGN, VerticalAlignment.TOP.getValue());
        getProperties().setString(TextPropertyKey.TYPEFACE, FontFamily.SANSSERIF.getValue());
        getProperties().setString(TextPropertyKey.TEXTSTYLE, TextStyle.NORMAL.getValue());

        getProperties().setDouble(TextPropertyKey.TEXTPADDINGLEFT, 0d);
        getProperties().setDouble(TextPropertyKey.TEXTPADDINGRIGHT, 0d);
        getProperties().setDouble(TextPropertyKey.TEXTPADDINGTOP, 0d);
        getProperties().setDouble(TextPropertyKey.TEXTPADDINGBOTTOM, 0d);

        getProperties().setBoolean(TextPropertyKey.MULTILINE, false);
        getProperties().setBoolean(TextPropertyKey.UNDERLINE, false);
        getProperties().setBoolean(TextPropertyKey.STRIKETHROUGH, false);
        getProperties().setBoolean(TextPropertyKey.FAKEBOLD, false);
        getProperties().setBoolean(TextPropertyKey.CLIP, false);
    }

    public ExtendedElement() {
        this("");
    }

    /**
     * Builds a fresh element for its name and defaults, then swaps in an ElementProperties built
     * from this element's properties. The listener is removed from the discarded defaults and
     * registered on the new set, so only changes to the copy's own properties reach the copy's
     * onPropertyChanged.
     */
    @Override
    public WidgetElement2 copy() {
        ExtendedElement e = new ExtendedElement(getName());
        e.properties.removeListener(e);
        e.properties = new ElementProperties(e, getProperties());
        e.properties.addListener(e);
        return e;
    }

    @Override
    protected void onPropertyChanged(String propertyName) {
        // Bounds are read on every draw, so a move (x or y) invalidates nothing.
        if ("x".equals(propertyName)
                || "y".equals(propertyName)) {
            // relevant properties for pre calculations did not change
        } else if ("width".equals(propertyName)
                || "height".equals(propertyName)) {
            // needs plain layout recalculation
            fillLayout = null;
            // Width and height affect only the wrap width of the multiline layouts; paints and the
            // typeface stay valid.
            strokeLayout = null;
        } else {
            // Any other property may change text, font, colour or style, so every derived cache is
            // dropped, including the extracted variable names. resolvedText is kept, but drawFill
            // re-resolves once TEXT no longer equals lastSourceText.
            textPaint = null;
            strokePaint = null;
            fillLayout = null;
            strokeLayout = null;
            typeface = null;
            variableNames = null;
        }
    }

    /**
     * Setting resolvedText to null makes the next drawFill take the resolve branch immediately,
     * without waiting out the 1000 ms window.
     */
    public void clearResolvedText() {
        this.resolvedText = null;
    }

    @Override
    public HashSet<String> getLinks() {
        HashSet<String> variableNames = this.variableNames;
        if (variableNames != null) {
            return variableNames;
        }

        this.variableNames =
                VariableResolver.extractVariableNames(Preconditions.firstNonNull(getProperties().getString(TextPropertyKey.TEXT), ""));
        return this.variableNames;
    }

    @Override
    public void drawFill(Canvas canvas, Widget widget) {
        ElementProperties properties = getProperties();

        // Nothing is drawn without properties or when VISIBLE is explicitly false; VISIBLE
        // defaults to true.
        if (properties == null) {
            return;
        }

        if (!properties.getBooleanOrDefault(CommonProperty.VISIBLE, true)) {
            return;
        }

        String text = properties.getString(TextPropertyKey.TEXT);

        long time = System.currentTimeMillis();
        // Re-resolves when there is no cached result, the text is null, the text differs from the
        // last resolved source, or 1000 ms or more have passed. Example: resolved at t=5000, a
        // draw at 5999 reuses the cache, while one at 6000 satisfies 5000 <= 5000 and resolves
        // again.
        if (resolvedText == null || text == null || !text.equals(lastSourceText) || lastResolveTime <= time - 1000L) {
            // Layouts are cleared because they hold the old text; they are rebuilt below from
            // whichever text this call ends up drawing.
            fillLayout = null;
            strokeLayout = null;

            // Text without placeholders, or any text while no service is available, is drawn as
            // stored and the cache fields keep their previous values. Such text therefore enters
            // this branch again on every draw.
            if (VariableResolver.containsPlaceholder(text)) {
                ActionManagerService actionManagerService = ActionManagerHolder.getService();

                if (actionManagerService != null) {
                    // Resolution runs in a fresh ExecutionContext with only the service's global
                    // variables plus a new EmptyTrigger with an empty name.
                    EmptyTrigger trigger = new EmptyTrigger("");
                    lastSourceText = text;
                    text = VariableResolver.formatTemplate(
                            new ExecutionContext(actionManagerService),
                            new Variables(
                                    actionManagerService.getGlobalVariables(),
                                    trigger
                            ),
                            text
                    );
                    resolvedText = text;
                    lastResolveTime = time;
                }
            }
        } else {
            text = resolvedText;
        }

        // Padding, rotation, text style, fill and outline values are re-read on every call. Only
        // some of them are actually applied each time, because the cached paints keep the values
        // they were built with.
        bounds = properties.readBounds(bounds);
        double textPaddingLeft = properties.getDoubleOrDefault(TextPropertyKey.TEXTPADDINGLEFT, 0d);
        double textPaddingRight = properties.getDoubleOrDefault(TextPropertyKey.TEXTPADDINGRIGHT, 0d);
        double textPaddingTop = properties.getDoubleOrDefault(TextPropertyKey.TEXTPADDINGTOP, 0d);
        double textPaddingBottom = properties.getDoubleOrDefault(TextPropertyKey.TEXTPADDINGBOTTOM, 0d);
        textPadding.set((float) textPaddingLeft, (float) textPaddingTop, (float) textPaddingRight, (float) textPaddingBottom);

        float rotation = (float) properties.getDoubleOrDefault(CommonProperty.ROTATION, 0d);

        boolean isMultiline = properties.getBooleanOrDefault(TextPropertyKey.MULTILINE, false);
        boolean isUnderlined = properties.getBooleanOrDefault(TextPropertyKey.UNDERLINE, false);
        boolean isWintStrikethrough = properties.getBooleanOrDefault(TextPropertyKey.STRIKETHROUGH, false);
        boolean isFakeBold = properties.getBooleanOrDefault(TextPropertyKey.FAKEBOLD, false);
        boolean isClip = properties.getBooleanOrDefault(TextPropertyKey.CLIP, false);

        double textSize = properties.getDoubleOrDefault(TextPropertyKey.TEXTSIZE, 30d);
        String alignValue = properties.getStringOrDefault(TextPropertyKey.TEXTALIGN, Alignment.LEFT.getValue());
        String verticalAlignValue = properties.getStringOrDefault(TextPropertyKey.VERTICALTEXTALIGN,
                VerticalAlignment.TOP.getValue());
        String fontTypeface = properties.getStringOrDefault(TextPropertyKey.TYPEFACE, FontFamily.SANSSERIF.getValue());
        String textStyle = properties.getStringOrDefault(TextPropertyKey.TEXTSTYLE, TextStyle.NORMAL.getValue());
        double textScaleX = properties.getDoubleOrDefault(TextPropertyKey.TEXTSCALEX, 1d);
        double textSkewX = properties.getDoubleOrDefault(TextPropertyKey.TEXTSKEWX, 0d);

        boolean drawFill = properties.getBooleanOrDefault(FillProperty.FILL, false);
        int fillColor = properties.getIntOrDefault(FillProperty.FILLCOLOR, 0xFFFFFFFF);
        boolean hasFillShadow = properties.getBooleanOrDefault(FillProperty.FILLSHADOW, false);
        int fillShadowColor = properties.getIntOrDefault(FillProperty.FILLSHADOWCOLOR, 0xFFFFFFFF);
        double fillShadowRadius = properties.getDoubleOrDefault(FillProperty.FILLSHADOWRADIUS, 0d);
        double fillShadowOffsetX = properties.getDoubleOrDefault(FillProperty.FILLSHADOWOFFSETX, 0d);
        double fillShadowOffsetY = properties.getDoubleOrDefault(FillProperty.FILLSHADOWOFFSETY, 0d);

        boolean drawOutline = properties.getBooleanOrDefault(FillProperty.OUTLINE, false);
        int outlineColor = properties.getIntOrDefault(FillProperty.OUTLINECOLOR, 0xFFFFFFFF);
        double outlineThickness = properties.getDoubleOrDefault(FillProperty.OUTLINEWIDTH, 1);
        boolean hasOutlineShadow = properties.getBooleanOrDefault(FillProperty.OUTLINESHADOW, false);
        int outlineShadowColor = properties.getIntOrDefault(FillProperty.OUTLINESHADOWCOLOR, 0xFFFFFFFF);
        double outlineShadowRadius = properties.getDoubleOrDefault(FillProperty.OUTLINESHADOWRADIUS, 0d);
        double outlineShadowOffsetX = properties.getDoubleOrDefault(FillProperty.OUTLINESHADOWOFFSETX, 0d);
        double outlineShadowOffsetY = properties.getDoubleOrDefault(FillProperty.OUTLINESHADOWOFFSETY, 0d);

        TextPaint textPaint = this.textPaint;
        Typeface typeface = this.typeface;
        if (typeface == null) {
            // The style is picked by matching textStyle against the TextStyle values; any
            // unrecognised string gives Typeface.NORMAL. The family comes from TypefaceCache,
            // which is passed SANS_SERIF as its second argument.
            typeface = Typeface.create(
                    TypefaceCache.INSTANCE.getTypeface(fontTypeface, Typeface.SANS_SERIF),
                    textStyle.equals(TextStyle.BOLD.getValue()) ? Typeface.BOLD :
                            textStyle.equals(TextStyle.ITALIC.getValue()) ? Typeface.ITALIC :
                                    textStyle.equals(TextStyle.BOLD_ITALIC.getValue()) ? Typeface.BOLD_ITALIC :
                                            Typeface.NORMAL
            );
            this.typeface = typeface;
        }

        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setColor(fillColor);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize((float) textSize);
            textPaint.setTypeface(typeface);
            textPaint.setUnderlineText(isUnderlined);
            textPaint.setStrikeThruText(isWintStrikethrough);
            textPaint.setFakeBoldText(isFakeBold);
            // A shadow layer is set only when the shadow is enabled and its radius is non-zero;
            // offsets and colour alone have no effect.
            if (hasFillShadow && !MathUtils.isZero(fillShadowRadius)) {
                textPaint.setShadowLayer((float) fillShadowRadius, (float) fillShadowOffsetX,
                        (float) fillShadowOffsetY, fillShadowColor);
            }
            textPaint.setTextScaleX((float) textScaleX);
            textPaint.setTextSkewX((float) textSkewX);

            this.textPaint = textPaint;
        }

        TextPaint strokePaint = this.strokePaint;

        if (strokePaint == null) {
            strokePaint = new TextPaint();
            strokePaint.setColor(outlineColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setTextSize((float) textSize);
            strokePaint.setTypeface(typeface);
            strokePaint.setUnderlineText(isUnderlined);
            strokePaint.setStrikeThruText(isWintStrikethrough);
            strokePaint.setFakeBoldText(isFakeBold);
            // On Android a stroke width of 0 means a one-pixel hairline at any scale. Mapping 0 to
            // 0.01 keeps a zero outline width scaled like any other width.
            strokePaint.setStrokeWidth((float) (outlineThickness == 0 ? 0.01 : outlineThickness));
            if (hasOutlineShadow && !MathUtils.isZero(outlineShadowRadius)) {
                strokePaint.setShadowLayer((float) outlineShadowRadius, (float) outlineShadowOffsetX,
                        (float) outlineShadowOffsetY, outlineShadowColor);
            }
            strokePaint.setTextScaleX((float) textScaleX);
            strokePaint.setTextSkewX((float) textSkewX);
            this.strokePaint = strokePaint;
        }

        // Every transform and clip below is undone by the single restore at the end of the method.
        canvas.save();

        // Rotates about the element's top-left corner shifted by ROTATIONX and ROTATIONY. For
        // example, left 100, top 50, rotationX 20 and rotationY 0 give the pivot (120, 50).
        if (!MathUtils.isZero(rotation)) {
            float rotationX = (float) properties.getDoubleOrDefault(CommonProperty.ROTATIONX, 0d);
            float rotationY = (float) properties.getDoubleOrDefault(CommonProperty.ROTATIONY, 0d);
            canvas.rotate(rotation,
                    bounds.left + rotationX,
                    bounds.top + rotationY);
        }

        // The clip is applied after the rotation, so the clip rectangle turns with the text.
        if (isClip) {
            canvas.clipRect(bounds);
        }

        // Multiline text is wrapped with a StaticLayout whose origin is moved to the padded
        // top-left corner. A nested save keeps this translation out of the outer state.
        if (isMultiline) {
            canvas.save();
            canvas.translate(bounds.left + textPadding.left, bounds.top + textPadding.top);

            // Wrap width is the bounds width minus the horizontal padding, floored at 0. For
            // example, width 100 with padding 10 and 20 gives 70, and padding larger than the
            // width gives 0.
            int width = Math.max(0, (int) (bounds.width() - textPadding.left - textPadding.right));
            if (drawFill) {
                // Paints are shared with single-line mode, which sets other alignments. Horizontal
                // alignment here comes from the layout, so the paint must be reset to LEFT.
                textPaint.setTextAlign(Paint.Align.LEFT);

                if (fillLayout == null) {
                    Layout.Alignment align;
                    // LEFT and CENTER map to their layout alignments; any other value, including
                    // unknown ones, becomes ALIGN_OPPOSITE.
                    if (alignValue.equals(Alignment.LEFT.getValue())) {
                        align = Layout.Alignment.ALIGN_NORMAL;
                    } else if (alignValue.equals(Alignment.CENTER.getValue())) {
                        align = Layout.Alignment.ALIGN_CENTER;
                    } else {
                        align = Layout.Alignment.ALIGN_OPPOSITE;
                    }

                    fillLayout = new StaticLayout(Preconditions.firstNonNull(text, ""),
                            textPaint,
                            width,
                            align,
                            1,
                            0f,
                            false);
                }

                // Vertical placement shifts the layout inside the padded height. With inner height
                // 200 and a layout 60 tall, BOTTOM translates 140 and MIDDLE translates 100 - 30 =
                // 70. layoutHeight / 2 is integer division, so a height of 61 still subtracts 30.
                if (verticalAlignValue.equals(VerticalAlignment.BOTTOM.getValue())) {
                    int layoutHeight = fillLayout.getHeight();
                    canvas.translate(0, bounds.height() - textPadding.top - textPadding.bottom - layoutHeight);
                } else if (verticalAlignValue.equals(VerticalAlignment.MIDDLE.getValue())) {
                    int layoutHeight = fillLayout.getHeight();
                    canvas.translate(0, (bounds.height() - textPadding.top - textPadding.bottom) / 2f - layoutHeight / 2);
                }

                fillLayout.draw(canvas);
            }

            if (drawOutline) {
                strokePaint.setTextAlign(Paint.Align.LEFT);

                if (strokeLayout == null) {
                    Layout.Alignment align;
                    if (alignValue.equals(Alignment.LEFT.getValue())) {
                        align = Layout.Alignment.ALIGN_NORMAL;
                    } else if (alignValue.equals(Alignment.CENTER.getValue())) {
                        align = Layout.Alignment.ALIGN_CENTER;
                    } else {
                        align = Layout.Alignment.ALIGN_OPPOSITE;
                    }

                    strokeLayout = new StaticLayout(Preconditions.firstNonNull(text, ""),
                            strokePaint,
                            width,
                            align,
                            1,
                            0f,
                            false);
                }

                // When the fill has already been drawn, the canvas is already shifted by the fill
                // layout's height. The outline reuses that offset so it lands exactly on the fill;
                // it computes its own offset only when it is drawn alone.
                if (!drawFill) {
                    if (verticalAlignValue.equals(VerticalAlignment.BOTTOM.getValue())) {
                        int layoutHeight = strokeLayout.getHeight();
                        canvas.translate(0, bounds.height() - textPadding.top - textPadding.bottom - layoutHeight);
                    } else if (verticalAlignValue.equals(VerticalAlignment.MIDDLE.getValue())) {
                        int layoutHeight = strokeLayout.getHeight();
                        canvas.translate(0, (bounds.height() - textPadding.top - textPadding.bottom) / 2f - layoutHeight / 2);
                    }
                }

                strokeLayout.draw(canvas);
            }
            // Undoes the multiline translations; the outer save still holds the rotation and clip.
            canvas.restore();
        } else {
            Paint.Align textAlign;
            // As in multiline mode, any value other than LEFT or CENTER means RIGHT.
            if (alignValue.equals(Alignment.LEFT.getValue())) {
                textAlign = Paint.Align.LEFT;
            } else if (alignValue.equals(Alignment.CENTER.getValue())) {
                textAlign = Paint.Align.CENTER;
            } else {
                textAlign = Paint.Align.RIGHT;
            }

            // The x anchor inside the padded area matches the paint's alignment. For example,
            // width 200 with padding 10 and 30 gives CENTER offset 80, so text is centred at left
            // + 90, and RIGHT offset 160.
            float offset;
            if (textAlign == Paint.Align.LEFT) {
                offset = 0f;
            } else if (textAlign == Paint.Align.CENTER) {
                offset = (bounds.width() - (textPadding.left + textPadding.right)) / 2f;
            } else {
                offset = bounds.width() - (textPadding.left + textPadding.right);
            }

            float textY = 0f;

            if (drawFill) {
                textPaint.setTextAlign(textAlign);

                // top is y + textSize * 0.93, bottom is y + descent
                if (verticalAlignValue.equals(VerticalAlignment.BOTTOM.getValue())) {
                    // The baseline sits one descent above the inner bottom edge, so descenders end
                    // at the padding.
                    textY = bounds.bottom - textPadding.bottom - textPaint.getFontMetrics().descent;
                } else if (verticalAlignValue.equals(VerticalAlignment.MIDDLE.getValue())) {
                    // Ascent is negative, so subtracting (descent + ascent) / 2 centres the glyph
                    // box. Example: inner top 0, inner height 100, ascent -40 and descent 10 give
                    // baseline 50 + 15 = 65.
                    textY = bounds.top + textPadding.top +
                            (bounds.height() - (textPadding.top + textPadding.bottom)) / 2f -
                            (textPaint.descent() + textPaint.ascent()) / 2f;
                } else {
                    // The top baseline uses a fixed 0.93 × text size instead of the font's ascent;
                    // size 50 puts it 46.5 below the inner top.
                    textY = bounds.top + textPadding.top + textPaint.getTextSize() * 0.93f;
                }

                canvas.drawText(Preconditions.firstNonNull(text, ""), bounds.left + offset + textPadding.left, textY, textPaint);
            }

            if (drawOutline) {
                strokePaint.setTextAlign(textAlign);
                // When the fill was drawn, its textY is reused so fill and outline overlap
                // exactly.
                if (!drawFill) {
                    if (verticalAlignValue.equals(VerticalAlignment.BOTTOM.getValue())) {
                        textY = bounds.bottom - textPadding.bottom - strokePaint.getFontMetrics().descent;
                    } else if (verticalAlignValue.equals(VerticalAlignment.MIDDLE.getValue())) {
                        textY = bounds.top + textPadding.top +
                                (bounds.height() - (textPadding.top + textPadding.bottom)) / 2f -
                                (strokePaint.descent() + strokePaint.ascent()) / 2f;
                    } else {
                        textY = bounds.top + textPadding.top + strokePaint.getTextSize() * 0.93f;
                    }
                }
                canvas.drawText(Preconditions.firstNonNull(text, ""), bounds.left + offset + textPadding.left, textY, strokePaint);
            }
        }

        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas, float scale, Widget widget) {
        super.draw(canvas, scale, widget);

        bounds = getProperties().readBounds(bounds);

        double textPaddingLeft = getProperties().getDoubleOrDefault(TextPropertyKey.TEXTPADDINGLEFT, 0d);
        double textPaddingRight = getProperties().getDoubleOrDefault(TextPropertyKey.TEXTPADDINGRIGHT, 0d);
        double textPaddingTop = getProperties().getDoubleOrDefault(TextPropertyKey.TEXTPADDINGTOP, 0d);
        double textPaddingBottom = getProperties().getDoubleOrDefault(TextPropertyKey.TEXTPADDINGBOTTOM, 0d);
        textPadding.set((float) textPaddingLeft, (float) textPaddingTop, (float) textPaddingRight, (float) textPaddingBottom);

        float rotation = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATION, 0d);

        // draw padding

        canvas.save();

        if (!MathUtils.isZero(rotation)) {
            float rotationX = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATIONX, 0d);
            float rotationY = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATIONY, 0d);
            canvas.rotate(rotation,
                    bounds.left + rotationX,
                    bounds.top + rotationY);
        }

        if (textPadding.left != 0 || textPadding.top != 0
                || textPadding.right != 0 || textPadding.bottom != 0) {
            // The inner rectangle is the bounds inset by the four padding values, drawn with the
            // outline paint AbstractShape supplies for this scale.
            canvas.drawRect(new RectF(bounds.left + textPadding.left,
                    bounds.top + textPadding.top,
                    bounds.right - textPadding.right,
                    bounds.bottom - textPadding.bottom),
                    AbstractShape.getOutlinePaint(scale));
        }

        canvas.restore();
    }

    @Override
    public boolean matches(StringMatcher matcher) {
        // Matches against the name and the raw TEXT property, not the resolved text, so values
        // substituted for placeholders are not searched.
        return matcher.matches(getName(), getProperties().getStringOrDefault(TextPropertyKey.TEXT, ""));
    }

}
