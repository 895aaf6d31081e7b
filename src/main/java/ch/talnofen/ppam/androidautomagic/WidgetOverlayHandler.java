/*
 * Operations for showing, querying, hiding and clearing widget overlays by target package name and
 * overlay id; WearWidgetOverlayManager implements it.
 */
package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.graphics.Bitmap;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;

public interface WidgetOverlayHandler {

    public void showOverlay(final ActionManagerService context, final String packageName, final OverlayInfo overlayInfo, final Bitmap previewImage);

    public boolean hasOverlay(final String packageName, final String id);

    /**
     * Returns the removed overlay's info; the wearable implementation returns null when none was
     * recorded.
     */
    public OverlayInfo hideOverlay(final ActionManagerService context, final String packageName, final String widgetId);

    public ArrayList<String> getOverlayNames();

    public boolean isAvailable();

    public void clearPreviews(final Context context);
}
