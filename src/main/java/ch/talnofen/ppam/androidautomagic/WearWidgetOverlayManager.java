/*
 * Shows, refreshes and hides widget overlays on wearable nodes by sending them messages and data
 * items. showOverlay turns a widget into a PNG asset and a field list describing position, size,
 * flags and clickable actions. It records the overlay in a static map keyed by node package and
 * overlay name, then sends both through WearMessenger. That map is shared by every caller of
 * INSTANCE. refreshOverlay and refreshOverlaysFor use it to resend overlays, and hideOverlay,
 * clearAll and clearPreviews remove entries and tell the nodes to drop them.
 */
package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.model.widget.ElementProperties;
import ch.talnofen.ppam.androidautomagic.model.widget.ExtendedElement;
import ch.talnofen.ppam.androidautomagic.model.widget.FillProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.LayoutConstraint;
import ch.talnofen.ppam.androidautomagic.model.widget.TextPropertyKey;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.model.widget.WidgetElement2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagic.common.gesture.GestureType;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public final class WearWidgetOverlayManager implements WidgetOverlayHandler {

    @SuppressWarnings("UnusedDeclaration")
    private static final Logger logger = Logger.getLogger(WearWidgetOverlayManager.class.getName());

    public static final WearWidgetOverlayManager INSTANCE = new WearWidgetOverlayManager();

    /**
     * Last shown OverlayInfo per node package and overlay name. Entries are added by showOverlay
     * and removed by the hide and clear calls.
     */
    private static final HashMap<OverlayKey, OverlayInfo> overlays = new HashMap<>();

    /**
     * Per-key rotating suffix for the asset data path; entries are created on the first show and
     * no method here removes them.
     */
    private static final HashMap<OverlayKey, AtomicInteger> overlayCounters = new HashMap<>();

    private WearWidgetOverlayManager() {
        // nothing to do
    }

    /**
     * Map key made of the target node's package name and the overlay id. Both must be non-null,
     * because equals and hashCode call them directly.
     */
    private static class OverlayKey {
        private String packageName;
        private String widgetId;

        public OverlayKey(final String pPackageName, final String pWidgetId) {
            packageName = pPackageName;
            widgetId = pWidgetId;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final OverlayKey that = (OverlayKey) obj;

            if (!packageName.equals(that.packageName)) {
                return false;
            }
            return widgetId.equals(that.widgetId);

        }

        @Override
        public int hashCode() {
            int result = packageName.hashCode();
            result = 31 * result + widgetId.hashCode();
            return result;
        }
    }

    @Override
    public void showOverlay(final ActionManagerService context, final String packageName, final OverlayInfo overlayInfo, final Bitmap previewImage) {
        // A widget name that no longer resolves is replaced by a placeholder showing a
        // not-available message, so an overlay is still sent.
        Widget currentWidget = context.getWidgets().get(overlayInfo.getWidgetName());
        if (currentWidget == null) {
            currentWidget = createPlaceholderWidget(context, overlayInfo, context.getString(R.string.widget_not_available, overlayInfo.getWidgetName()));
        }

        final ArrayList<ArrayList<Widget.ClickableActions>> clickableRows = currentWidget.getClickableRows();

        // Each clickable cell becomes a joined list of GESTURE:actionName entries, skipping
        // DoNothingAction. A cell with nothing left is sent as the single entry empty, and the
        // cells of a row are joined into one string per row.
        final ArrayList<ArrayList<String>> remoteClickableRows = new ArrayList<>();
        for (final ArrayList<Widget.ClickableActions> clickableRow : clickableRows) {
            final ArrayList<String> remoteClickableRow = new ArrayList<>();
            for (final Widget.ClickableActions clickableActions : clickableRow) {
                final ArrayList<String> remoteClickableActions = new ArrayList<>();
                for (final Map.Entry<GestureType, Widget.ClickableAction> action : clickableActions.getActions().entrySet()) {
                    final GestureType parameterType = action.getKey();
                    final ActionConfig actionConfig = action.getValue().getAction();
                    if (actionConfig instanceof DoNothingAction) {
                        continue;
                    }
                    remoteClickableActions.add(parameterType.name() + ":" + actionConfig.getName());
                }
                if (remoteClickableActions.isEmpty()) {
                    remoteClickableActions.add("empty");
                }
                remoteClickableRow.add(ListParser.joinFields(remoteClickableActions));
            }
            remoteClickableRows.add(remoteClickableRow);
        }

        // Recorded before anything is sent; a repeated show for the same key replaces the stored
        // info.
        overlays.put(new OverlayKey(packageName, overlayInfo.getName()), overlayInfo);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A supplied preview is used as is; otherwise the widget is rendered, so placeholder and
        // real widgets both yield an image.
        if (previewImage != null) {
            previewImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
        } else {
            final Bitmap bitmap = currentWidget.renderToBitmap((Bitmap) null);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        }

        final Asset asset = Asset.createFromBytes(baos.toByteArray());

        // The suffix cycles from 0 to 4. The first show for a key uses 0 and later ones use 1, 2,
        // 3, 4, then 0 again, giving five distinct data paths per overlay.
        AtomicInteger counter = overlayCounters.get(new OverlayKey(packageName, overlayInfo.getName()));
        if (counter == null) {
            counter = new AtomicInteger(0);
            overlayCounters.put(new OverlayKey(packageName, overlayInfo.getName()), counter);
        } else {
            int x = counter.get();
            counter.set((x + 1) % 5);
        }

        // Combines package name, overlay name and suffix, for example
        // /showCustomWidgetOverlay/pkg-clock-2. The same path is also sent as the third message
        // field.
        final String assetName = "/showCustomWidgetOverlay/" + packageName + "-" + overlayInfo.getName() + "-" + counter.get();
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(assetName);
        putDataMapRequest.getDataMap().putAsset("image", asset);
        // ts makes each item's content differ from the previous one, even when the image bytes are
        // identical.
        putDataMapRequest.getDataMap().putLong("ts", System.currentTimeMillis());

        final PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

        putDataRequest.setUrgent();

        // Fields are positional, so inserting or reordering one shifts every later field. The 13th
        // field is always an empty string, and the 14th is always true.
        final ArrayList<String> elements = new ArrayList<>();
        elements.add(overlayInfo.getName());
        elements.add(overlayInfo.getWidgetName());
        elements.add(assetName);
        elements.add(String.valueOf(overlayInfo.isClickable()));
        elements.add(String.valueOf(overlayInfo.isMovable()));
        elements.add(String.valueOf(overlayInfo.getAlpha()));
        elements.add(String.valueOf(overlayInfo.getGravity()));
        elements.add(String.valueOf(overlayInfo.getX()));
        elements.add(String.valueOf(overlayInfo.getY()));
        elements.add(String.valueOf(overlayInfo.getWidth()));
        elements.add(String.valueOf(overlayInfo.getHeight()));
        elements.add(String.valueOf(overlayInfo.isStretch()));
        elements.add("");
        elements.add(String.valueOf(true));
        elements.add(String.valueOf(overlayInfo.isPreview()));
        elements.add(String.valueOf(overlayInfo.isLayoutNoLimits()));
        // Clickable rows are nested twice more: the row strings are joined together, and that
        // result becomes a single field.
        final ArrayList<String> rows = new ArrayList<>();
        for (final ArrayList<String> remoteClickableRow : remoteClickableRows) {
            rows.add(ListParser.joinFields(remoteClickableRow));
        }
        elements.add(ListParser.joinFields(rows));
        elements.add(String.valueOf(currentWidget.isClickableFeedback()));

        WearMessenger.sendDataMessageAsync(context, new WearMessenger.SimpleNode(packageName), putDataRequest, "/showCustomWidgetOverlay", ListParser.joinFields(elements).getBytes());
    }

    /**
     * Removes the record and sends the hide message in every case, even when nothing was recorded;
     * it then returns null.
     */
    @Override
    public OverlayInfo hideOverlay(final ActionManagerService context, final String packageName, final String widgetId) {
        final OverlayInfo overlayInfo = overlays.remove(new OverlayKey(packageName, widgetId));
        WearMessenger.sendMessageAsync(context, new WearMessenger.SimpleNode(packageName), "/hideCustomWidgetOverlay", widgetId.getBytes());
        return overlayInfo;
    }

    /**
     * Resends a recorded overlay with a new preview image; an unknown key does nothing.
     */
    public void refreshOverlay(final ActionManagerService context, final String packageName, final String widgetId, final Bitmap previewImage) {
        final OverlayInfo info = overlays.get(new OverlayKey(packageName, widgetId));
        if (info != null) {
            showOverlay(context, packageName, info, previewImage);
        }
    }

    /**
     * Builds a widget of the overlay's size whose first element has zero margins. It adds one
     * filled white multiline text element with text size 30, inset 20 on each side, and relies on
     * a new Widget having at least one element. For a 300 by 200 overlay, the text box runs from
     * 20,20 to 280,180.
     */
    private static Widget createPlaceholderWidget(final Context context, final OverlayInfo info, final String text) {
        final Widget widget = new Widget(text);
        widget.setWidth((int) info.getWidth());
        widget.setHeight((int) info.getHeight());

        final WidgetElement2 widgetElement = widget.getElements().get(0);
        final ElementProperties elementProperties = widgetElement.getProperties();
        elementProperties.setDouble(LayoutConstraint.MARGINLEFT, 0d);
        elementProperties.setDouble(LayoutConstraint.MARGINRIGHT, 0d);
        elementProperties.setDouble(LayoutConstraint.MARGINTOP, 0d);
        elementProperties.setDouble(LayoutConstraint.MARGINBOTTOM, 0d);

        final ExtendedElement extendedElement = new ExtendedElement();
        extendedElement.getProperties().setBounds(new RectF(20, 20, widget.getWidth() - 20, widget.getHeight() - 20));
        extendedElement.getProperties().setBoolean(TextPropertyKey.MULTILINE, true);
        extendedElement.getProperties().setString(TextPropertyKey.TEXT, text);
        extendedElement.getProperties().setDouble(TextPropertyKey.TEXTSIZE, 30d);
        extendedElement.getProperties().setBoolean(FillProperty.FILL, true);
        extendedElement.getProperties().setInt(FillProperty.FILLCOLOR, Color.WHITE);
        widget.addElement(extendedElement);
        extendedElement.setParent(widget);

        return widget;
    }

    /**
     * Refreshes the widget overlay for all currently active overlays for the given widget (widget name matches)
     *
     * @param widget The updated widget
     * @param previewImage The new preview image for the given widget
     * @return true if at least one overlay was refreshed, false if no overlay was refreshed
     */
    public boolean refreshOverlaysFor(final Widget widget, final Bitmap previewImage) {
        // Without a running service nothing can be resent, so the method reports false.
        final ActionManagerService actionManagerService = ActionManagerHolder.getService();
        //noinspection SimplifiableIfStatement
        if (actionManagerService != null) {
            boolean changed = false;
            // Matching is by widget name, so every node and overlay showing that widget is
            // refreshed with the same preview image.
            for (Map.Entry<OverlayKey, OverlayInfo> entry : overlays.entrySet()) {
                if (entry.getValue().getWidgetName().equals(widget.getName())) {
                    refreshOverlay(actionManagerService, entry.getKey().packageName, entry.getKey().widgetId, previewImage);
                    changed = true;
                }
            }
            return changed;
        } else {
            return false;
        }
    }

    /**
     * Forgets every recorded overlay and sends the remove-all message with a null node; the
     * rotation counters are kept.
     */
    public void clearAll(final Context context) {
        overlays.clear();
        WearMessenger.sendMessageAsync(context, null, "/removeAllCustomWidgetOverlays", new byte[0]);
    }

    /**
     * Drops only entries marked as previews, through the iterator so the map can change during the
     * loop. It then sends the remove-previews message with a null node.
     */
    @Override
    public void clearPreviews(final Context context) {
        final Iterator<Map.Entry<OverlayKey, OverlayInfo>> iterator = overlays.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<OverlayKey, OverlayInfo> e = iterator.next();
            if (e.getValue().isPreview()) {
                iterator.remove();
            }
        }
        WearMessenger.sendMessageAsync(context, null, "/removeAllCustomWidgetOverlayPreviews", new byte[0]);
    }

    @Override
    public boolean hasOverlay(final String packageName, final String id) {
        return overlays.get(new OverlayKey(packageName, id)) != null;
    }

    /**
     * Returns overlay ids without duplicates, in the map's iteration order; an id shown on several
     * nodes appears once.
     */
    @Override
    public ArrayList<String> getOverlayNames() {
        final LinkedHashSet<String> widgetIds = new LinkedHashSet<>();
        for (final OverlayKey overlayKey : overlays.keySet()) {
            widgetIds.add(overlayKey.widgetId);
        }
        return new ArrayList<>(widgetIds);
    }

    /**
     * Reports false on every call, whatever overlays are recorded.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }
}
