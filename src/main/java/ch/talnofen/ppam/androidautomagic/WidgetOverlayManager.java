/*
 * Shows rendered widgets as floating system windows, keyed by overlay name, and turns taps, long
 * presses, double taps and swipes on their cells into intents for ActionManagerService.
 * showOverlay builds window parameters from an OverlayInfo, then inflates or reuses the overlay
 * view. It fills the image with a supplied bitmap or the widget's own rendering, wires touch cells
 * through addClickRows and bindClickCells, and then adds, re-adds or relays out the window. The
 * overlays map is the shared state: refreshOverlay, refreshMatchingOverlays and the
 * configuration-change receiver all replay showOverlay on entries already stored there, while
 * hideOverlay, removeAllOverlays and clearPreviews take views off the screen and out of the map.
 * showOverlay and hideOverlay finish by calling updateConfigurationReceiver, which registers one
 * broadcast receiver when the map has entries and unregisters it when the map is empty.
 */
package ch.talnofen.ppam.androidautomagic;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.model.widget.ElementProperties;
import ch.talnofen.ppam.androidautomagic.model.widget.ExtendedElement;
import ch.talnofen.ppam.androidautomagic.model.widget.FillProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.LayoutConstraint;
import ch.talnofen.ppam.androidautomagic.model.widget.TextPropertyKey;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.a.Vector3;
import ch.talnofen.ppam.androidautomagic.common.gesture.GestureType;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The private constructor means instances are created only inside this class, and the class
 * creates only the one held in instance, so all callers share one overlays map.
 */
public final class WidgetOverlayManager implements WidgetOverlayHandler {

    @NonNull
    private static final Logger logger = Logger.getLogger(WidgetOverlayManager.class.getName());

    @NonNull
    public static final WidgetOverlayManager instance = new WidgetOverlayManager();

    @NonNull
    private final HashMap<String, OverlayInfo> overlays = new HashMap<>();
    /**
     * Non-null while a configuration-change receiver is registered with the service;
     * updateConfigurationReceiver is the only place that sets or clears it.
     */
    private BroadcastReceiver configurationReceiver;

    private WidgetOverlayManager() {
    }

    /**
     * Creates the overlay named by overlayInfo, or updates it when the name is already stored, so
     * it serves both first display and redraws. A repeat call reuses the existing view and window
     * unless a window-level property changed. The variableAccessorInstanceName argument is not
     * read.
     */
    @Override
    public void showOverlay(@NonNull ActionManagerService aams, @SuppressWarnings("UnusedParameters") @NonNull String variableAccessorInstanceName, @NonNull final OverlayInfo overlayInfo, @Nullable Bitmap bitmap) {
        // Width and height are truncated to whole pixels for the window, e.g. 250.7 becomes 250.
        final int width = (int) overlayInfo.getWidth();
        final int height = (int) overlayInfo.getHeight();

        final WindowManager.LayoutParams params;

        // Clickable overlays get touchable windows; the other branch builds the same type and
        // flags except for the added FLAG_NOT_TOUCHABLE, so touches on a non-clickable overlay
        // pass through to whatever lies beneath.
        if (overlayInfo.isClickable()) {
            int type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            int flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            // TYPE_SYSTEM_ERROR is kept only when the overlay must show over the lock screen;
            // otherwise the type falls back to TYPE_SYSTEM_ALERT.
            if (overlayInfo.isShowWhenLocked()) {
                flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            if (overlayInfo.isLayoutNoLimits()) {
                flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }

            // Later checks override earlier choices: on Android O and newer the type becomes
            // TYPE_APPLICATION_OVERLAY whatever was picked above, and the accessibility check
            // after it can replace even that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The accessibility overlay type is chosen only while an accessibility service
                // instance exists, the same test used below to pick the window manager.
                if (overlayInfo.isAccessibilityOverlay() && AccessibilityService.instance != null) {
                    type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                }
            }

            params = new WindowManager.LayoutParams(
                    width,
                    height,
                    type,
                    flags,
                    PixelFormat.TRANSLUCENT);

            // Called after the constructor because it writes into the finished params object.
            enableDisplayCutoutLayout(params);
        } else {
            int type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            int flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            ;

            if (overlayInfo.isShowWhenLocked()) {
                flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            if (overlayInfo.isLayoutNoLimits()) {
                flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (overlayInfo.isAccessibilityOverlay() && AccessibilityService.instance != null) {
                    type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                }
            }

            params = new WindowManager.LayoutParams(
                    width,
                    height,
                    type,
                    flags,
                    PixelFormat.TRANSLUCENT);

            enableDisplayCutoutLayout(params);
        }

        // Gravity also decides how x and y are read: with RIGHT or BOTTOM gravity the offsets
        // count from that edge, which the drag handlers account for.
        params.gravity = overlayInfo.getGravity();

        final AccessibilityService as = AccessibilityService.instance;
        final WindowManager wm;
        // Must match the window type test above, because a window of accessibility-overlay type
        // has to be added through the accessibility service's own window manager rather than the
        // app service's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && overlayInfo.isAccessibilityOverlay() && as != null) {
            wm = (WindowManager) as.getSystemService(Context.WINDOW_SERVICE);
        } else {
            wm = (WindowManager) aams.getSystemService(Context.WINDOW_SERVICE);
        }

        // Looked up before the new info is stored, so it still holds the previous state for this
        // name, or null on first display.
        final OverlayInfo existingOverlayInfo = overlays.get(overlayInfo.getName());

        LayoutInflater inflater = (LayoutInflater) aams.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view;
        // First display inflates a fresh layout; previews also get a border background so they
        // stand out from real overlays.
        if (existingOverlayInfo == null) {
            view = inflater.inflate(R.layout.custom_appwidget, null);
            if (overlayInfo.isPreview()) {
                Drawable background = aams.getResources().getDrawable(R.drawable.overlay_preview_border);
                //noinspection deprecation
                view.setBackgroundDrawable(background);
            }
        } else {
            // showOverlay sets the view before every put into the map, so a stored entry has one;
            // requireNonNull turns a violation into an immediate failure.
            view = Preconditions.requireNonNull(existingOverlayInfo.getView());
            // When both old and new info are movable, the position the user dragged to is carried
            // over, so a redraw does not snap the window back to its configured place.
            if (existingOverlayInfo.isMovable() && overlayInfo.isMovable()) {
                overlayInfo.setX(existingOverlayInfo.getX());
                overlayInfo.setY(existingOverlayInfo.getY());
            }
        }

        final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        // An unknown widget name shows a generated message widget instead of failing; that widget
        // is also what addClickRows reads its click cells from.
        Widget widget = aams.getWidgets().get(overlayInfo.getWidgetName());
        if (widget == null) {
            widget = createMessageWidget(aams, overlayInfo, aams.getString(R.string.widget_not_available, overlayInfo.getWidgetName()));
        }

        // A caller-supplied bitmap wins; otherwise the widget renders itself into a new bitmap.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(widget.renderToBitmap((Bitmap) null));
        }

        // Alpha in OverlayInfo is a fraction scaled to 0–255 and truncated, so 0.5 becomes (int)
        // 127.5 = 127. From Jelly Bean on it goes through setImageAlpha; older versions use the
        // deprecated setAlpha(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setOverlayAlpha(overlayInfo, imageView);
        } else {
            //noinspection deprecation
            imageView.setAlpha((int) (overlayInfo.getAlpha() * 255.0));
        }

        // FIT_XY stretches the image to the window's shape; FIT_CENTER keeps the aspect ratio and
        // may leave empty bands.
        if (overlayInfo.isStretch()) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Non-clickable overlays get neither cells nor a drag listener, matching their
        // FLAG_NOT_TOUCHABLE window.
        if (overlayInfo.isClickable()) {
            addClickRows(aams, inflater, wm, view, params, overlayInfo, widget, (LinearLayout) view.findViewById(R.id.click_rows_linear_layout));
        }

        // From here on the drag handlers installed above read and update params.x and params.y
        // directly.
        params.x = (int) overlayInfo.getX();
        params.y = (int) overlayInfo.getY();

        // The view is stored with the info before the window is added, so addOverlayView can drop
        // the entry again if adding throws.
        overlayInfo.setView(view);
        overlays.put(overlayInfo.getName(), overlayInfo);

        if (existingOverlayInfo == null) {
            addOverlayView(wm, overlayInfo, params);
        } else {
            // A change in any of these rebuilds the window by removing and re-adding the view; any
            // other change reuses the existing window and only needs the layout update below.
            if (!MathUtils.isEqual(existingOverlayInfo.getWidth(), overlayInfo.getWidth()) ||
                    !MathUtils.isEqual(existingOverlayInfo.getHeight(), overlayInfo.getHeight()) ||
                    existingOverlayInfo.isStretch() != overlayInfo.isStretch() ||
                    existingOverlayInfo.isAccessibilityOverlay() != overlayInfo.isAccessibilityOverlay() ||
                    existingOverlayInfo.isShowWhenLocked() != overlayInfo.isShowWhenLocked()) {
                wm.removeView(overlayInfo.getView());
                addOverlayView(wm, overlayInfo, params);
            }
        }
        // Runs on every path, including right after a fresh add, so the window always ends with
        // the params computed in this call.
        wm.updateViewLayout(overlayInfo.getView(), params);

        // Registers the configuration receiver if this is the first stored overlay; later calls
        // leave the registered receiver as it is.
        updateConfigurationReceiver(aams);
    }

    /**
     * Sets the cutout mode field by reflection so the overlay may extend into a display cutout. On
     * platform versions whose LayoutParams lack the field, the NoSuchFieldException is ignored and
     * nothing changes; any other reflection failure is only logged at FINE.
     */
    public static void enableDisplayCutoutLayout(android.view.WindowManager.LayoutParams layoutParams) {
        try {
            Field layoutInDisplayCutoutModeField = ReflectionUtils.findDeclaredField(layoutParams.getClass(), "layoutInDisplayCutoutMode");
            layoutInDisplayCutoutModeField.set(layoutParams, 1); // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        } catch (NoSuchFieldException ignored) {
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not enable layout in display cutout area", e);
            }
        }
    }

    /**
     * Adds the view while keeping the map consistent with the screen. If the window manager
     * rejects the view, for example for a missing overlay permission, the entry stored just before
     * is removed and the exception propagates to the caller of showOverlay.
     */
    private void addOverlayView(@NonNull WindowManager wm, @NonNull OverlayInfo overlayInfo, @NonNull WindowManager.LayoutParams params) {
        try {
            wm.addView(overlayInfo.getView(), params);
        } catch (RuntimeException e) {
            overlays.remove(overlayInfo.getName());
            throw e;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setOverlayAlpha(@NonNull OverlayInfo overlayInfo, @NonNull ImageView imageView) {
        imageView.setImageAlpha((int) (overlayInfo.getAlpha() * 255.0));
    }

    /**
     * Keeps one configuration-change receiver registered while overlays exist and unregisters it
     * once the map is empty. Repeated calls with a non-empty map do nothing after the first, since
     * the field is already set.
     */
    public void updateConfigurationReceiver(final @NonNull ActionManagerService aams) {
        if (overlays.size() > 0) {
            if (configurationReceiver == null) {
                configurationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "configuration change detected, updating overlay layout");
                        }

                        // On a configuration change such as a rotation, each stored overlay is
                        // shown again from its own info, so its image and layout are rebuilt for
                        // the new configuration.
                        for (OverlayInfo existingOverlayInfo : overlays.values()) {
                            refreshOverlay(aams, "", existingOverlayInfo.getName(), null);
                        }
                    }
                };
                aams.registerReceiver(configurationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            }
        } else {
            if (configurationReceiver != null) {
                // A failing unregister is only logged and the field is cleared anyway, so the next
                // call with overlays registers a fresh receiver.
                try {
                    aams.unregisterReceiver(configurationReceiver);
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not unregister configuration change receiver", e);
                    }
                }
                configurationReceiver = null;
            }
        }
    }

    /**
     * Removes the named overlay from the map and the screen and returns its info, or null when no
     * overlay had that name. The receiver is updated in both cases, so hiding the last overlay
     * unregisters it.
     */
    @Nullable
    @Override
    public OverlayInfo hideOverlay(@NonNull ActionManagerService aams, @SuppressWarnings("UnusedParameters") @NonNull String variableAccessorInstanceName, @NonNull final String overlayName) {
        final OverlayInfo overlayInfo = overlays.remove(overlayName);

        if (overlayInfo != null) {
            WindowManager wm = (WindowManager) aams.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(overlayInfo.getView());
        }

        updateConfigurationReceiver(aams);

        return overlayInfo;
    }

    /**
     * Re-runs showOverlay with the stored info object itself. showOverlay then finds that same
     * object under the name, so the position copy and the rebuild checks compare equal values and
     * the window is only relaid out. Unknown names are ignored.
     */
    public void refreshOverlay(@NonNull ActionManagerService aams, @SuppressWarnings("UnusedParameters") @NonNull String variableAccessorInstanceName, @NonNull final String overlayName, @Nullable Bitmap bitmap) {
        OverlayInfo existingOverlayInfo = overlays.get(overlayName);
        if (existingOverlayInfo != null) {
            showOverlay(aams, "", existingOverlayInfo, bitmap);
        }
    }

    /**
     * Builds a widget that only shows message text, sized like the overlay. For a 400 by 200
     * overlay the text element spans (20, 20) to (380, 180), a 20 px inset on every side. It reads
     * the first element of the new widget, so the Widget constructor must create at least one
     * element.
     */
    private Widget createMessageWidget(final Context aams, final OverlayInfo overlayInfo, final String message) {
        final Widget widget = new Widget(message);
        widget.setWidth((int) overlayInfo.getWidth());
        widget.setHeight((int) overlayInfo.getHeight());

        ElementProperties ep = widget.getElements().get(0).getProperties();

        ep.setDouble(LayoutConstraint.MARGINLEFT, 0d);
        ep.setDouble(LayoutConstraint.MARGINRIGHT, 0d);
        ep.setDouble(LayoutConstraint.MARGINTOP, 0d);
        ep.setDouble(LayoutConstraint.MARGINBOTTOM, 0d);

        ExtendedElement element = new ExtendedElement();
        element.getProperties().setBounds(new RectF(20, 20, widget.getWidth() - 20, widget.getHeight() - 20));
        element.getProperties().setBoolean(TextPropertyKey.MULTILINE, true);
        element.getProperties().setString(TextPropertyKey.TEXT, message);
        element.getProperties().setDouble(TextPropertyKey.TEXTSIZE, 30d);
        element.getProperties().setBoolean(FillProperty.FILL, true);
        element.getProperties().setInt(FillProperty.FILLCOLOR, Color.WHITE);
        widget.addElement(element);
        element.setParent(widget);
        return widget;
    }

    /**
     * Rebuilds the touch cells from the widget's clickable rows. Each row becomes one horizontal
     * layout with as many cells as it has actions, from 0 to 8; a row with more than 8 entries
     * adds no layout, so later rows move up. Every row gets height 1 and weight 1, so rows share
     * the height equally: 4 rows over 200 px give about 50 px each.
     */
    private void addClickRows(@NonNull final Context aams, @NonNull final LayoutInflater inflater, @NonNull final WindowManager wm, @NonNull final View view,
                                     @NonNull final WindowManager.LayoutParams params, @NonNull final OverlayInfo overlayInfo, @NonNull final Widget widget, LinearLayout clickRows) {
        // Clearing first matters on redraws, because the reused view still holds the rows from the
        // previous call.
        clickRows.removeAllViews();

        ArrayList<ArrayList<Widget.ClickableActions>> clickableRows = widget.getClickableRows();
        if (!clickableRows.isEmpty()) {
            for (int y = 0; y < clickableRows.size(); y++) {
                final ArrayList<Widget.ClickableActions> rowActions = clickableRows.get(y);
                // An empty row still adds a row without cells, so it takes its share of the height
                // and the rows below keep their grid position.
                if (rowActions.size() == 0) {
                    View row = inflater.inflate(R.layout.custom_appwidget_click_row0, null);
                    row.setPadding(0, 0, 0, 0);
                    clickRows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                } else if (rowActions.size() == 1) {
                    View row1 = inflater.inflate(R.layout.custom_appwidget_click_row1, null);
                    row1.setPadding(0, 0, 0, 0);
                    final int[] ids = {R.id.b_1};
                    bindClickCells(aams, wm, view, params, overlayInfo, widget, ids, y, row1, rowActions);
                    clickRows.addView(row1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                    // Without clickable feedback the cells lose their background, so presses leave
                    // no visible highlight; every branch below does the same.
                    if (!widget.isClickableFeedback()) {
                        for (int id: ids) {
                            row1.findViewById(id).setBackgroundResource(0);
                        }
                    }
                } else if (rowActions.size() == 2) {
                    View row2 = inflater.inflate(R.layout.custom_appwidget_click_row2, null);
                    row2.setPadding(0, 0, 0, 0);
                    final int[] ids = {R.id.b_1, R.id.b_2};
                    bindClickCells(aams, wm, view, params, overlayInfo, widget, ids, y, row2, rowActions);
                    clickRows.addView(row2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                    if (!widget.isClickableFeedback()) {
                        for (int id: ids) {
                            row2.findViewById(id).setBackgroundResource(0);
                        }
                    }
                } else if (rowActions.size() == 3) {
                    View row3 = inflater.inflate(R.layout.custom_appwidget_click_row3, null);
                    row3.setPadding(0, 0, 0, 0);
                    final int[] ids = {R.id.b_1, R.id.b_2, R.id.b_3};
                    bindClickCells(aams, wm, view, params, overlayInfo, widget, ids, y, row3, rowActions);
                    clickRows.addView(row3, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                    if (!widget.isClickableFeedback()) {
                        for (int id: ids) {
                            row3.findViewById(id).setBackgroundResource(0);
                        }
                    }
                } else if (rowActions.size() == 4) {
                    View row4 = inflater.inflate(R.layout.custom_appwidget_click_row4, null);
                    row4.setPadding(0, 0, 0, 0);
                    final int[] ids = {R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4};
                    bindClickCells(aams, wm, view, params, overlayInfo, widget, ids, y, row4, rowActions);
                    clickRows.addView(row4, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                    if (!widget.isClickableFeedback()) {
                        for (int id: ids) {
                            row4.findViewById(id).setBackgroundResource(0);
                        }
                    }
                } else if (rowActions.size() == 5) {
                    View row5 = inflater.inflate(R.layout.custom_appwidget_click_row5, null);
                    row5.setPadding(0, 0, 0, 0);
                    final int[] ids = {R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4, R.id.b_5};
                    bindClickCells(aams, wm, view, params, overlayInfo, widget, ids, y, row5, rowActions);
                    clickRows.addView(row5, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                    if (!widget.isClickableFeedback()) {
                        for (int id: ids) {
                            row5.findViewById(id).setBackgroundResource(0);
                        }
                    }
                } else if (rowActions.size() == 6) {
                    View row6 = inflater.inflate(R.layout.custom_appwidget_click_row6, null);
                    row6.setPadding(0, 0, 0, 0);
                    final int[] ids = {R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4, R.id.b_5, R.id.b_6};
                    bindClickCells(aams, wm, view, params, overlayInfo, widget, ids, y, row6, rowActions);
                    clickRows.addView(row6, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                    if (!widget.isClickableFeedback()) {
                        for (int id: ids) {
                            row6.findViewById(id).setBackgroundResource(0);
                        }
                    }
                } else if (rowActions.size() == 7) {
                    View row7 = inflater.inflate(R.layout.custom_appwidget_click_row7, null);
                    row7.setPadding(0, 0, 0, 0);
                    final int[] ids = {R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4, R.id.b_5, R.id.b_6, R.id.b_7};
                    bindClickCells(aams, wm, view, params, overlayInfo, widget, ids, y, row7, rowActions);
                    clickRows.addView(row7, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                    if (!widget.isClickableFeedback()) {
                        for (int id: ids) {
                            row7.findViewById(id).setBackgroundResource(0);
                        }
                    }
                } else if (rowActions.size() == 8) {
                    View row8 = inflater.inflate(R.layout.custom_appwidget_click_row8, null);
                    row8.setPadding(0, 0, 0, 0);
                    final int[] ids = {R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4, R.id.b_5, R.id.b_6, R.id.b_7, R.id.b_8};
                    bindClickCells(aams, wm, view, params, overlayInfo, widget, ids, y, row8, rowActions);
                    clickRows.addView(row8, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1));
                    if (!widget.isClickableFeedback()) {
                        for (int id: ids) {
                            row8.findViewById(id).setBackgroundResource(0);
                        }
                    }
                }
            }
        } else {
            // A widget without clickable rows can still be dragged as a whole when the overlay is
            // movable.
            if (overlayInfo.isMovable()) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    int savedX;
                    int savedY;
                    float downRawX;
                    float downRawY;
                    int touchSlop = ViewConfiguration.get(aams).getScaledTouchSlop();

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            // ACTION_DOWN falls through into the move case; there both deltas are
                            // zero, so the slop test fails and the window stays put.
                            case MotionEvent.ACTION_DOWN:
                                savedX = params.x;
                                savedY = params.y;
                                downRawX = event.getRawX();
                                downRawY = event.getRawY();
                            case MotionEvent.ACTION_MOVE:
                                // Deltas are measured from the down point, not from the previous
                                // event, and added to the saved start position, so rounding errors
                                // do not accumulate over a drag.
                                int dx = (int) (event.getRawX() - downRawX);
                                int dy = (int) (event.getRawY() - downRawY);

                                // With RIGHT gravity params.x counts from the right edge, so
                                // dragging 50 px to the right must lower x: dx becomes -50. BOTTOM
                                // gravity flips y the same way.
                                if ((params.gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                                    dx = -dx;
                                }

                                if ((params.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                                    dy = -dy;
                                }

                                // Moves only once the finger leaves the slop square; with a slop
                                // of 8 px, a 5 px jitter leaves the window where it was. The new
                                // offsets are written back to overlayInfo so a redraw keeps them.
                                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                                    params.x = savedX + dx;
                                    params.y = savedY + dy;

                                    overlayInfo.setX(params.x);
                                    overlayInfo.setY(params.y);

                                    wm.updateViewLayout(view, params);
                                }
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Wires each cell of one row to a gesture detector that sends a WIDGET_CLICK_CELL intent to
     * ActionManagerService for the gestures its actions ask for. Each intent carries the widget
     * name, the gesture type, the column x, the row index y and the last raw screen coordinates;
     * swipes add their velocities. ids and rowActions must match in length, since ids[x] and
     * rowActions.get(x) are read together.
     */
    private void bindClickCells(@NonNull final Context aams, @NonNull final WindowManager wm, @NonNull final View view,
                                      @NonNull final WindowManager.LayoutParams params, @NonNull final OverlayInfo overlayInfo,
                                      @NonNull final Widget widget, @NonNull final int[] ids, final int y, final @NonNull View row, @NonNull final ArrayList<Widget.ClickableActions> rowActions) {
        // Shared by every cell of this row; each cell's touch listener writes the raw coordinates
        // into it before the detector runs, so callbacks report where the current touch is.
        final int[] screenXY = new int[2];

        for (int x = 0; x < ids.length; x++) {
            final View b = row.findViewById(ids[x]);
            final Widget.ClickableActions ca = rowActions.get(x);
            if (!overlayInfo.isMovable()) {
                b.setClickable(true);
            }

            // Copy of the loop index that the anonymous listeners can capture.
            final int _x = x;
            final android.support.v4.view.GestureDetectorCompat gd = new android.support.v4.view.GestureDetectorCompat(aams, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on down makes the detector track the rest of the gesture,
                    // which tap, long press and fling detection all need.
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    b.setPressed(true);
                }

                @SuppressWarnings("SameReturnValue")
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // When the cell also has a double-click action, single taps are left to
                    // onSingleTapConfirmed below, which fires only after the double-tap timeout
                    // passes without a second tap.
                    if (!ca.hasAction(GestureType.DOUBLE_CLICK)) {
                        if (ca.hasAction(GestureType.CLICK)) {
                            Intent intent = new Intent(aams, ActionManagerService.class);
                            intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                            intent.putExtra("widget.source", widget.getName());
                            intent.putExtra("gesture_type", GestureType.CLICK.name());
                            intent.putExtra("x", _x);
                            intent.putExtra("y", y);
                            intent.putExtra("screen_x", screenXY[0]);
                            intent.putExtra("screen_y", screenXY[1]);

                            b.setPressed(false);
                            aams.startService(intent);
                            return true;
                        }
                    }
                    return false;
                }

                @SuppressWarnings("SameReturnValue")
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (ca.hasAction(GestureType.LONG_CLICK)) {
                        Intent intent = new Intent(aams, ActionManagerService.class);
                        intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                        intent.putExtra("widget.source", widget.getName());
                        intent.putExtra("gesture_type", GestureType.LONG_CLICK.name());
                        intent.putExtra("x", _x);
                        intent.putExtra("y", y);
                        intent.putExtra("screen_x", screenXY[0]);
                        intent.putExtra("screen_y", screenXY[1]);

                        b.setPressed(false);
                        aams.startService(intent);
                    }
                }

                @SuppressWarnings("SameReturnValue")
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Flings under 100 px/s on both axes are ignored. The velocity is normalized
                    // and matched against each axis by dot product with cos 20° ≈ 0.94. Example:
                    // (300, 100) has length ≈ 316 and direction (0.949, 0.316); its dot with right
                    // is 0.949 > 0.94, so it is a right swipe about 18° off axis. (300, 150) is
                    // about 27° off and matches no direction.
                    if (Math.abs(velocityX) >= 100 || Math.abs(velocityY) >= 100) {
                        float flingLength = (float) Math.hypot(velocityX, velocityY);
                        Vector3 flingDirection = new Vector3(velocityX / flingLength, velocityY / flingLength, 0);
                        // Screen y grows downward, so up is (0, -1) and a positive velocityY is a
                        // downward fling.
                        Vector3 upDirection = new Vector3(0, -1, 0);
                        Vector3 downDirection = new Vector3(0, 1, 0);
                        Vector3 leftDirection = new Vector3(-1, 0, 0);
                        final double maxDegrees = 20;
                        // Matches a direction when the normalized velocity lies within 20 degrees
                        // of it. Right is tested first,
                        // then left, up and down; the first direction that matches wins even if it
                        // has no action.
                        if (flingDirection.dot(new Vector3(1, 0, 0)) > Math.cos(Math.toRadians(maxDegrees))) {
                            if (ca.hasAction(GestureType.SWIPE_RIGHT)) {
                                Intent intent = new Intent(aams, ActionManagerService.class);
                                intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                                intent.putExtra("widget.source", widget.getName());
                                intent.putExtra("gesture_type", GestureType.SWIPE_RIGHT.name());
                                intent.putExtra("x", _x);
                                intent.putExtra("y", y);
                                intent.putExtra("screen_x", screenXY[0]);
                                intent.putExtra("screen_y", screenXY[1]);
                                intent.putExtra("swipe_velocity_x", velocityX);
                                intent.putExtra("swipe_velocity_y", velocityY);

                                b.setPressed(false);
                                aams.startService(intent);
                                return true;
                            }
                        } else if (flingDirection.dot(leftDirection) > Math.cos(Math.toRadians(maxDegrees))) {
                            if (ca.hasAction(GestureType.SWIPE_LEFT)) {
                                Intent intent = new Intent(aams, ActionManagerService.class);
                                intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                                intent.putExtra("widget.source", widget.getName());
                                intent.putExtra("gesture_type", GestureType.SWIPE_LEFT.name());
                                intent.putExtra("x", _x);
                                intent.putExtra("y", y);
                                intent.putExtra("screen_x", screenXY[0]);
                                intent.putExtra("screen_y", screenXY[1]);
                                intent.putExtra("swipe_velocity_x", velocityX);
                                intent.putExtra("swipe_velocity_y", velocityY);

                                b.setPressed(false);
                                aams.startService(intent);
                                return true;
                            }
                        } else if (flingDirection.dot(upDirection) > Math.cos(Math.toRadians(maxDegrees))) {
                            if (ca.hasAction(GestureType.SWIPE_UP)) {
                                Intent intent = new Intent(aams, ActionManagerService.class);
                                intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                                intent.putExtra("widget.source", widget.getName());
                                intent.putExtra("gesture_type", GestureType.SWIPE_UP.name());
                                intent.putExtra("x", _x);
                                intent.putExtra("y", y);
                                intent.putExtra("screen_x", screenXY[0]);
                                intent.putExtra("screen_y", screenXY[1]);
                                intent.putExtra("swipe_velocity_x", velocityX);
                                intent.putExtra("swipe_velocity_y", velocityY);

                                b.setPressed(false);
                                aams.startService(intent);
                                return true;
                            }
                        } else if (flingDirection.dot(downDirection) > Math.cos(Math.toRadians(maxDegrees))) {
                            if (ca.hasAction(GestureType.SWIPE_DOWN)) {
                                Intent intent = new Intent(aams, ActionManagerService.class);
                                intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                                intent.putExtra("widget.source", widget.getName());
                                intent.putExtra("gesture_type", GestureType.SWIPE_DOWN.name());
                                intent.putExtra("x", _x);
                                intent.putExtra("y", y);
                                intent.putExtra("screen_x", screenXY[0]);
                                intent.putExtra("screen_y", screenXY[1]);
                                intent.putExtra("swipe_velocity_x", velocityX);
                                intent.putExtra("swipe_velocity_y", velocityY);

                                b.setPressed(false);
                                aams.startService(intent);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            // The double-tap listener is attached only when a double-click action exists;
            // otherwise single taps go through onSingleTapUp without waiting for the double-tap
            // timeout.
            if (ca.hasAction(GestureType.DOUBLE_CLICK)) {
                final int __x = x;
                gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @SuppressWarnings("SameReturnValue")
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (ca.hasAction(GestureType.CLICK)) {
                            Intent intent = new Intent(aams, ActionManagerService.class);
                            intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                            intent.putExtra("widget.source", widget.getName());
                            intent.putExtra("gesture_type", GestureType.CLICK.name());
                            intent.putExtra("x", __x);
                            intent.putExtra("y", y);
                            intent.putExtra("screen_x", screenXY[0]);
                            intent.putExtra("screen_y", screenXY[1]);

                            b.setPressed(false);
                            aams.startService(intent);
                            return true;
                        }
                        return false;
                    }

                    @SuppressWarnings("SameReturnValue")
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (ca.hasAction(GestureType.DOUBLE_CLICK)) {
                            Intent intent = new Intent(aams, ActionManagerService.class);
                            intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                            intent.putExtra("widget.source", widget.getName());
                            intent.putExtra("gesture_type", GestureType.DOUBLE_CLICK.name());
                            intent.putExtra("x", __x);
                            intent.putExtra("y", y);
                            intent.putExtra("screen_x", screenXY[0]);
                            intent.putExtra("screen_y", screenXY[1]);

                            b.setPressed(false);
                            aams.startService(intent);
                            return true;
                        }
                        return false;
                    }

                    @SuppressWarnings("SameReturnValue")
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        // Claims every event of a double tap, so the detector reports the whole
                        // second tap as handled.
                        return true;
                    }
                });
            }
            // Lets onLongPress run only for cells that handle LONG_CLICK.
            gd.setIsLongpressEnabled(ca.hasAction(GestureType.LONG_CLICK));
            b.setOnTouchListener(new View.OnTouchListener() {
                int savedX;
                int savedY;
                float downRawX;
                float downRawY;
                int touchSlop = ViewConfiguration.get(aams).getScaledTouchSlop();

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stored before the detector runs, because its callbacks read screenXY
                    // synchronously during onTouchEvent.
                    screenXY[0] = (int) event.getRawX();
                    screenXY[1] = (int) event.getRawY();
                    boolean consumed = gd.onTouchEvent(event);
                    // Pressed state is also set by hand from the raw down and up events, so
                    // feedback appears at once rather than only when onShowPress fires.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        b.setPressed(true);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        b.setPressed(false);
                    }

                    // Cells with a swipe action never drag the window, so their flings reach the
                    // detector without moving it. Other cells of a movable overlay drag it with
                    // the same slop and gravity rules as the whole-view listener in addClickRows.
                    if (overlayInfo.isMovable() && !ca.hasSwipeAction()) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                savedX = params.x;
                                savedY = params.y;
                                downRawX = event.getRawX();
                                downRawY = event.getRawY();
                            case MotionEvent.ACTION_MOVE:
                                int dx = (int) (event.getRawX() - downRawX);
                                int dy = (int) (event.getRawY() - downRawY);

                                if ((params.gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                                    dx = -dx;
                                }

                                if ((params.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                                    dy = -dy;
                                }

                                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                                    params.x = savedX + dx;
                                    params.y = savedY + dy;

                                    overlayInfo.setX(params.x);
                                    overlayInfo.setY(params.y);

                                    // A drag clears the pressed highlight so the cell does not
                                    // look tapped while the window moves.
                                    b.setPressed(false);
                                    wm.updateViewLayout(view, params);
                                }
                        }
                    }

                    // The detector's result is true from the down event on, since onDown returns
                    // true.
                    return consumed;
                }
            });
        }
    }

    /**
     * Redraws every overlay showing the given widget, matched by widget name, with the supplied
     * bitmap, or with a fresh rendering when it is null. Returns false when the holder has no
     * service or no overlay uses the widget. Each stored overlay's widget name must be non-null,
     * since equals is called on it.
     */
    public boolean refreshMatchingOverlays(final @NonNull Widget widget, final @Nullable Bitmap bitmap) {
        ActionManagerService aams = ActionManagerHolder.getService();
        boolean overlayUpdatedOrShown = false;
        if (aams != null) {
            for (Map.Entry<String, OverlayInfo> entry : overlays.entrySet()) {
                if (entry.getValue().getWidgetName().equals(widget.getName())) {
                    refreshOverlay(aams, "", entry.getKey(), bitmap);
                    overlayUpdatedOrShown = true;
                }
            }
        }
        return overlayUpdatedOrShown;
    }

    /**
     * Removes every overlay view through the given context's window manager and empties the map;
     * removing through the iterator keeps the loop valid while entries are dropped.
     */
    public void removeAllOverlays(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Iterator<Map.Entry<String, OverlayInfo>> it = overlays.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, OverlayInfo> overlay = it.next();
            wm.removeView(overlay.getValue().getView());
            it.remove();
        }
    }

    @Override
    public void clearPreviews(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Iterator<Map.Entry<String, OverlayInfo>> it = overlays.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, OverlayInfo> overlay = it.next();
            if (overlay.getValue().isPreview()) {
                wm.removeView(overlay.getValue().getView());
                it.remove();
            }
        }
    }

    @Override
    public boolean hasOverlay(@SuppressWarnings("UnusedParameters") @NonNull String variableAccessorInstanceName, @NonNull String overlayName) {
        OverlayInfo info = overlays.get(overlayName);
        return info != null;
    }

    @NonNull
    @Override
    public ArrayList<String> getOverlayNames() {
        return new ArrayList<>(overlays.keySet());
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
