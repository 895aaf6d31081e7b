package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.talnofen.ppam.androidautomagic.model.VariableStore;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Lists the global variables with their values; a tap opens the value editor, and OK stores the
 * new value and saves the global variables.
 */
public class GlobalVariablesActivity extends Activity {

    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.global_variables_activity);
        setTitle(R.string.global_variables_title);
        ListView listView = (ListView) findViewById(R.id.variables_list_view);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                edit(names.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        names.clear();
        adapter.clear();
        ActionManagerService service = ActionManagerHolder.getService();
        if (service == null) {
            return;
        }
        VariableStore store = service.getGlobalVariables();
        names.addAll(new TreeSet<>(store.getKeys()));
        for (String name : names) {
            adapter.add(name + " = " + store.get(name));
        }
    }

    private void edit(final String name) {
        final ActionManagerService service = ActionManagerHolder.getService();
        final ValueEditDialog dialog = new ValueEditDialog(this, name, false);
        show(dialog, service.getGlobalVariables().get(name), new Runnable() {
            @Override
            public void run() {
                service.getGlobalVariables().set(name, dialog.getValue());
                service.saveGlobalVariables(true, true);
                refresh();
            }
        });
    }

    /** Shows the editor with the value; OK runs onOk and closes it, Cancel only closes it. */
    private static void show(final ValueEditDialog dialog, Object value, final Runnable onOk) {
        dialog.setValue(value);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk.run();
                dialog.dismiss();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Edits one element of a list value in a nested value editor; position -1 appends. The parent
     * editor shows the changed list when OK is pressed.
     */
    public static void editValue(Activity activity, final ValueEditDialog parent, String variableName, final List<Object> values,
                                 final int position, Object value) {
        final ValueEditDialog dialog = new ValueEditDialog(activity, variableName + "[" + (position == -1 ? values.size() : position) + "]", false);
        show(dialog, value, new Runnable() {
            @Override
            public void run() {
                if (position == -1) {
                    values.add(dialog.getValue());
                } else {
                    values.set(position, dialog.getValue());
                }
                parent.refreshListItems(values);
            }
        });
    }

    /** Edits the value of one key of a map value in a nested value editor. */
    public static void editValue(Activity activity, final ValueEditDialog parent, String variableName, final Map<String, Object> values,
                                 final String key, Object value) {
        final ValueEditDialog dialog = new ValueEditDialog(activity, variableName + "[" + key + "]", false);
        show(dialog, value, new Runnable() {
            @Override
            public void run() {
                values.put(key, dialog.getValue());
                parent.refreshMapItems(values);
            }
        });
    }
}
