package ch.talnofen.ppam.androidautomagic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import ch.talnofen.ppam.androidautomagic.common.gesture.GestureType;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;

/**
 * Shows a custom widget on the home screen: the image that the widget saved last, with one click
 * cell for each clickable cell of the widget. A click sends WIDGET_CLICK_CELL to the service, which
 * runs the cell's action. The widget is bound to a home-screen id in CustomAppWidgetConfigureActivity.
 */
public class CustomAppWidgetProvider extends AppWidgetProvider {

    /**
     * Indexed by the number of cells in a row: row0 for an empty row, up to row8 for eight cells.
     */
    private static final int[] ROW_LAYOUTS = {R.layout.custom_appwidget_click_row0, R.layout.custom_appwidget_click_row1,
            R.layout.custom_appwidget_click_row2, R.layout.custom_appwidget_click_row3, R.layout.custom_appwidget_click_row4,
            R.layout.custom_appwidget_click_row5, R.layout.custom_appwidget_click_row6, R.layout.custom_appwidget_click_row7,
            R.layout.custom_appwidget_click_row8};

    /**
     * One click view per column: cell x of a row uses CELL_IDS[x], so a row can hold at most eight
     * cells.
     */
    private static final int[] CELL_IDS = {R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4, R.id.b_5, R.id.b_6, R.id.b_7, R.id.b_8};

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        ActionManagerService service = ActionManagerHolder.getService();
        if (service != null) {
            for (Widget widget : service.getWidgets().values()) {
                for (int appWidgetId : appWidgetIds) {
                    widget.getWidgetIds().remove(appWidgetId);
                }
            }
            service.setModified(true);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Returns the custom widget that is shown under the home-screen id, or null.
     */
    public static Widget findWidget(ActionManagerService service, int appWidgetId) {
        // Without a service, or for an id bound to no widget, the result is null. The first widget
        // holding the id wins.
        if (service != null) {
            for (Widget widget : service.getWidgets().values()) {
                if (widget.getWidgetIds().contains(appWidgetId)) {
                    return widget;
                }
            }
        }
        return null;
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_appwidget);
        Widget widget = findWidget(ActionManagerHolder.getService(), appWidgetId);
        if (widget != null) {
            Uri imageUri = widget.getImageUri();
            // The image the widget saved is preferred. Without one, the widget is drawn now.
            if (imageUri != null) {
                views.setImageViewUri(R.id.image_view, imageUri);
            } else {
                views.setImageViewBitmap(R.id.image_view, widget.renderToBitmap(null));
            }

            // Clearing first stops the click rows of an earlier update from piling up.
            views.removeAllViews(R.id.click_rows_linear_layout);
            ArrayList<ArrayList<Widget.ClickableActions>> rows = widget.getClickableRows();
            for (int y = 0; y < rows.size(); y++) {
                ArrayList<Widget.ClickableActions> row = rows.get(y);
                // A row with nine or more cells has no layout and gets no click row.
                if (row.size() >= ROW_LAYOUTS.length) {
                    continue;
                }
                RemoteViews rowViews = new RemoteViews(context.getPackageName(), ROW_LAYOUTS[row.size()]);
                for (int x = 0; x < row.size(); x++) {
                    if (row.get(x).hasAction(GestureType.CLICK)) {
                        Intent intent = new Intent(context, ActionManagerService.class);
                        intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL");
                        intent.setData(Uri.parse("automagic://widget/" + appWidgetId + "/" + x + "/" + y));
                        intent.putExtra("widget.source", widget.getName());
                        intent.putExtra("gesture_type", GestureType.CLICK.name());
                        intent.putExtra("x", x);
                        intent.putExtra("y", y);
                        rowViews.setOnClickPendingIntent(CELL_IDS[x], PendingIntent.getService(context, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    }
                }
                views.addView(R.id.click_rows_linear_layout, rowViews);
            }
        } else {
            // An id bound to no widget shows an empty image and no click cells.
            views.setImageViewBitmap(R.id.image_view, null);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
