package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Sets up a toggle widget placed on the home screen: the picked global variable, the label and the
 * small size are stored under the widget's id, where ToggleAppWidgetProvider reads them.
 */
public class ToggleAppWidgetConfigureActivity extends Activity {

    /**
     * Stays invalid until onCreate reads the launcher's id. pick() keys everything by it.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pressing back leaves the home-screen widget unplaced
        setResult(RESULT_CANCELED);
        setContentView(R.layout.toggle_appwidget_configure_activity);
        setTitle(R.string.toggle_appwidget_configure_title);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id there is nothing to configure, and the cancelled result stands.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        ArrayList<String> names = new ArrayList<String>();
        ActionManagerService service = ActionManagerHolder.getService();
        // Without the running service the list stays empty, and nothing can be picked.
        if (service != null) {
            names.addAll(service.getGlobalVariables().getKeys());
        }
        // Case is ignored, so "alpha" sorts before "Beta".
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        ListView listView = (ListView) findViewById(R.id.global_variable_list_view);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(adapter.getItem(position));
            }
        });
    }

    private void pick(String globalVariableName) {
        // The label and the size are read at the moment a variable is picked. Keys end in the
        // widget id, e.g. "toggle_app_widget_text_42" for widget 42.
        PreferencesUtils.saveEditor(getSharedPreferences("ToggleAppWidget", MODE_PRIVATE).edit()
                .putString("toggle_app_widget_global_variable_" + appWidgetId, globalVariableName)
                .putString("toggle_app_widget_text_" + appWidgetId, ((EditText) findViewById(R.id.label_edit_text)).getText().toString())
                .putBoolean("toggle_app_widget_small_" + appWidgetId, ((CheckBox) findViewById(R.id.small_check_box)).isChecked()));
        // The widget is drawn from the stored values before the launcher gets the OK, which must
        // carry the same id.
        ToggleAppWidgetProvider.refreshWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }
}
