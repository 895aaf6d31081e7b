package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the custom widgets. A click opens the widget in WidgetActivity, the menu adds a new one and
 * a long click offers to delete it.
 */
public class WidgetListActivity extends Activity {

    /**
     * Holds the resumed list weakly, so this static field never keeps a finished activity alive.
     * It is empty while no list is in the foreground.
     */
    private static WeakReference<WidgetListActivity> shown = new WeakReference<WidgetListActivity>(null);

    private ListView listView;
    private ArrayAdapter<String> adapter;

    /**
     * Lists the widgets again if the list is showing.
     */
    public static void notifyWidgetChanged() {
        // Read once, so the null check and the posted refresh use the same instance.
        final WidgetListActivity activity = shown.get();
        if (activity != null) {
            // The refresh runs later on the application handler rather than on the caller's
            // thread.
            AutomagicApplication.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.refresh();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_list_activity);
        setTitle(R.string.widgets_title);

        listView = (ListView) findViewById(R.id.widget_list_view);
        // The empty text shows in place of the list when there are no widgets.
        listView.setEmptyView(findViewById(R.id.empty_text_view));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WidgetListActivity.this, WidgetActivity.class);
                // Each item's text is the widget name, which is also its key in
                // service.getWidgets().
                intent.putExtra(WidgetActivity.EXTRA_WIDGET_NAME, adapter.getItem(position));
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(adapter.getItem(position));
                // Returning true consumes the long click, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so notifyWidgetChanged only refreshes a list in the
        // foreground. Refreshing on every resume picks up widgets added or changed in
        // WidgetActivity.
        shown = new WeakReference<WidgetListActivity>(this);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown.clear();
    }

    public void refresh() {
        // Without a service the list is shown empty.
        ActionManagerService service = ActionManagerHolder.getService();
        ArrayList<String> names = new ArrayList<String>();
        if (service != null) {
            names.addAll(service.getWidgets().keySet());
        }
        // Sorted ignoring case, e.g. "alpha", "Beta", "gamma".
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        adapter.clear();
        adapter.addAll(names);
    }

    private void confirmDelete(final String widgetName) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_widget_question, widgetName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteWidget(widgetName);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * If the name no longer maps to a widget, only the list is refreshed. Otherwise the widget is
     * removed, its cached images deleted and the configuration marked as modified.
     */
    public void deleteWidget(String widgetName) {
        ActionManagerService service = ActionManagerHolder.getService();
        if (service != null) {
            Widget widget = service.getWidgets().get(widgetName);
            if (widget != null) {
                service.removeWidget(widget);
                widget.deleteCachedImages(this);
                service.setModified(true);
            }
        }
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_widget) {
            // No widget name extra is given, so WidgetActivity starts a new widget.
            startActivity(new Intent(this, WidgetActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
