/*
 * Shows the on/off state of a named global variable held by the running action manager service as
 * a home-screen widget, and lets a tap send a toggle request for that variable. Each received
 * broadcast leads to onUpdate for every instance of this provider, and onUpdate calls
 * refreshWidget once per widget id. refreshWidget reads that widget's variable name, label and
 * size flag from the "ToggleAppWidget" preferences, using keys that end in the widget id, and
 * pushes freshly built RemoteViews. onDeleted removes the same three keys when widgets are
 * removed.
 */
package ch.talnofen.ppam.androidautomagic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;

public class ToggleAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Any intent delivered here, not only update actions, redraws all instances of this
        // widget, so every broadcast this provider receives refreshes the shown states.
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, ToggleAppWidgetProvider.class)));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            refreshWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Public and static so a single widget can be redrawn from outside the provider. For widget id
     * 7 it reads "toggle_app_widget_global_variable_7", "toggle_app_widget_text_7" and
     * "toggle_app_widget_small_7".
     */
    public static void refreshWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        ActionManagerService service = ActionManagerHolder.getService();

        if (service != null) {
            SharedPreferences preferences = context.getSharedPreferences("ToggleAppWidget", Context.MODE_PRIVATE);
            String globalVariableName = preferences.getString("toggle_app_widget_global_variable_" + appWidgetId, null);
            String text = preferences.getString("toggle_app_widget_text_" + appWidgetId, null);
            boolean small = preferences.getBoolean("toggle_app_widget_small_" + appWidgetId, false);

            // A widget with no configured variable name gets no view update at all.
            if (globalVariableName != null) {
                // Only a value equal to Boolean.TRUE counts as enabled; a missing entry, a null or
                // a non-Boolean value shows the disabled state.
                final boolean enabled = Boolean.TRUE.equals(service.getGlobalVariables().get(globalVariableName));

                Intent intent = new Intent(context, ActionManagerService.class);
                intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.TOGGLE_GLOBAL_VARIABLE");
                intent.putExtra("toggle_widget_global_variable_name", globalVariableName);

                // The request code adds the widget id to the name's hash, so separate widget and
                // variable pairs get separate PendingIntents; the int sum may wrap around.
                // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same code, so the
                // attached variable name stays current.
                PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId + globalVariableName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                RemoteViews views = new RemoteViews(context.getPackageName(), small ? R.layout.toggle_appwidget_small : R.layout.toggle_appwidget);

                views.setOnClickPendingIntent(R.id.button, pendingIntent);
                views.setTextViewText(R.id.button, text);

                // Exactly one state image is visible at a time; INVISIBLE rather than GONE keeps
                // the space of the hidden image in the layout.
                if (enabled) {
                    views.setViewVisibility(R.id.state_enabled_image_view, View.VISIBLE);
                    views.setViewVisibility(R.id.state_disabled_image_view, View.INVISIBLE);
                } else {
                    views.setViewVisibility(R.id.state_enabled_image_view, View.INVISIBLE);
                    views.setViewVisibility(R.id.state_disabled_image_view, View.VISIBLE);
                }

                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

        } else {
            // service not available: show the unavailable message on the button
            SharedPreferences notFunctionalPreferences = context.getSharedPreferences("ToggleAppWidget", Context.MODE_PRIVATE);
            // The configured size is still honoured, so the fallback view uses the same layout as
            // the working widget.
            boolean small = notFunctionalPreferences.getBoolean("toggle_app_widget_small_" + appWidgetId, false);
            RemoteViews views = new RemoteViews(context.getPackageName(), small ? R.layout.toggle_appwidget_small : R.layout.toggle_appwidget);
            views.setTextViewText(R.id.button, context.getString(R.string.unavailable_message));

            // A non-null default is used here so the hashCode call below always has a string to
            // work on.
            String globalVariableName = notFunctionalPreferences.getString("toggle_app_widget_global_variable_" + appWidgetId, "");

            Intent intent = new Intent(context, ActionManagerService.class);
            intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.TOGGLE_GLOBAL_VARIABLE");
            intent.putExtra("toggle_widget_global_variable_name", globalVariableName);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId + globalVariableName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.button, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences preferences = context.getSharedPreferences("ToggleAppWidget",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        // Removes exactly the three per-widget keys that refreshWidget reads, one set per deleted
        // id.
        for(int appWidgetId : appWidgetIds) {
            editor.remove("toggle_app_widget_global_variable_" + appWidgetId);
            editor.remove("toggle_app_widget_text_" + appWidgetId);
            editor.remove("toggle_app_widget_small_" + appWidgetId);
        }

        PreferencesUtils.saveEditor(editor);

        super.onDeleted(context, appWidgetIds);
    }

}
