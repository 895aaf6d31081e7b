package ch.talnofen.ppam.androidautomagic;

import android.view.View;

/**
 * The settings of one custom widget overlay, as the show actions give them, together with the
 * view that shows it. The position changes when the user drags a movable overlay.
 */
public class OverlayInfo {

    private final String name;
    private final String widgetName;
    private final int gravity;
    private final double width;
    private final double height;
    /**
     * x and y are the only settings that change after construction, when a movable overlay is
     * dragged.
     */
    private double x;
    private double y;
    private final boolean movable;
    private final double alpha;
    private final boolean clickable;
    private final boolean stretch;
    private final boolean showWhenLocked;
    private final boolean layoutNoLimits;
    private final boolean accessibilityOverlay;
    private final boolean preview;
    /**
     * Null until setView is called.
     */
    private View view;

    /**
     * Values are stored as given, with no range check. For example, an alpha outside 0..1 is kept
     * as it is.
     */
    public OverlayInfo(String name, String widgetName, int gravity, double width, double height, double x, double y,
                       boolean movable, double alpha, boolean clickable, boolean stretch, boolean showWhenLocked,
                       boolean layoutNoLimits, boolean accessibilityOverlay, boolean preview) {
        this.name = name;
        this.widgetName = widgetName;
        this.gravity = gravity;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.movable = movable;
        this.alpha = alpha;
        this.clickable = clickable;
        this.stretch = stretch;
        this.showWhenLocked = showWhenLocked;
        this.layoutNoLimits = layoutNoLimits;
        this.accessibilityOverlay = accessibilityOverlay;
        this.preview = preview;
    }

    /**
     * The overlay's name is its id on the watch.
     */
    public String getName() {
        return name;
    }

    public String getWidgetName() {
        return widgetName;
    }

    public int getGravity() {
        return gravity;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public boolean isMovable() {
        return movable;
    }

    /**
     * The opacity from 0 (invisible) to 1 (opaque).
     */
    public double getAlpha() {
        return alpha;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isStretch() {
        return stretch;
    }

    public boolean isShowWhenLocked() {
        return showWhenLocked;
    }

    public boolean isLayoutNoLimits() {
        return layoutNoLimits;
    }

    public boolean isAccessibilityOverlay() {
        return accessibilityOverlay;
    }

    public boolean isPreview() {
        return preview;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
