package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user pick a custom widget. Placed on the home screen, the picked widget is bound to the
 * new home-screen id; with the extra "pick_widget_name_only" the name is only returned in
 * "widget_name".
 */
public class CustomAppWidgetConfigureActivity extends Activity {

    public static final String EXTRA_PICK_WIDGET_NAME_ONLY = "pick_widget_name_only";
    public static final String EXTRA_WIDGET_NAME = "widget_name";

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean pickNameOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pressing back leaves the home-screen widget unplaced
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_list_activity);
        setTitle(R.string.pick_widget_title);

        pickNameOnly = getIntent().getBooleanExtra(EXTRA_PICK_WIDGET_NAME_ONLY, false);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without the name-only extra this is a home-screen configuration and needs the id it
        // configures. With no id it closes, and the cancelled result set above stays.
        if (!pickNameOnly && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // With no running service the list stays empty and the empty view shows.
        ArrayList<String> names = new ArrayList<String>();
        ActionManagerService service = ActionManagerHolder.getService();
        if (service != null) {
            names.addAll(service.getWidgets().keySet());
        }
        // Case-insensitive order, so "alarm" sorts next to "Alarm" rather than after every
        // capitalised name.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        ListView listView = (ListView) findViewById(R.id.widget_list_view);
        listView.setEmptyView(findViewById(R.id.empty_text_view));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(adapter.getItem(position));
            }
        });
    }

    public void pick(String widgetName) {
        Intent result = new Intent();
        // A name-only pick just returns the name and binds nothing.
        if (pickNameOnly) {
            result.putExtra(EXTRA_WIDGET_NAME, widgetName);
        } else {
            ActionManagerService service = ActionManagerHolder.getService();
            Widget widget = service == null ? null : service.getWidgets().get(widgetName);
            // A name that the service no longer has leaves the screen open, and the result stays
            // cancelled.
            if (widget == null) {
                return;
            }
            // The id is added before the update because updateAppWidget finds the widget by the
            // home-screen id.
            widget.getWidgetIds().add(appWidgetId);
            service.setModified(true);
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            CustomAppWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId);
            widget.refresh(service, null);
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
