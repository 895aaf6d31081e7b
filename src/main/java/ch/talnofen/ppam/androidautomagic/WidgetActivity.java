package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.common.gesture.GestureType;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.widget.ColorAndNumberProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.CommonProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.ElementProperties;
import ch.talnofen.ppam.androidautomagic.model.widget.ExtendedElement;
import ch.talnofen.ppam.androidautomagic.model.widget.FillProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.ImageElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ImageProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.LayoutConstraint;
import ch.talnofen.ppam.androidautomagic.model.widget.ListElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ListProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.Property;
import ch.talnofen.ppam.androidautomagic.model.widget.PropertyType;
import ch.talnofen.ppam.androidautomagic.model.widget.ShapeElement;
import ch.talnofen.ppam.androidautomagic.model.widget.TextPropertyKey;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.model.widget.WidgetElement2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoListener;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Edits one custom widget: its name, size and refresh, its elements and their properties, and the
 * clickable cells with the action each runs. The widget is edited as a copy and put into the
 * service on save, which stores it with the flows.
 */
public class WidgetActivity extends Activity implements UndoListener {

    public static final String EXTRA_WIDGET_NAME = "widget.name";

    /**
     * US symbols keep the dot as decimal separator, so Double.parseDouble reads the text back. At
     * most three decimals are shown, e.g. 2.5 shows "2.5", 1.0 shows "1" and 0.12345 shows
     * "0.123".
     */
    public static final DecimalFormat DOUBLE_FORMAT = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Holds only the resumed editor: it is set in onResume and cleared in onPause. The weak
     * reference does not keep a closed editor alive.
     */
    private static WeakReference<WidgetActivity> shown = new WeakReference<WidgetActivity>(null);

    private Widget original;
    private Widget widget;

    private EditText nameEditText;
    private EditText widthEditText;
    private EditText heightEditText;
    private CheckBox autoRefreshCheckBox;
    private EditText autoRefreshFrequencyEditText;
    private ImageView previewImageView;
    private ArrayAdapter<String> elementAdapter;
    private final UndoManager undoManager = new UndoManager();

    /**
     * Draws the preview again if an editor is showing.
     */
    public static void notifyWidgetChanged() {
        final WidgetActivity activity = shown.get();
        if (activity != null) {
            // This may be called from any thread, so the redraw is posted to the application
            // handler.
            AutomagicApplication.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.updatePreview();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_activity);

        ActionManagerService service = ActionManagerHolder.getService();
        String widgetName = getIntent().getStringExtra(EXTRA_WIDGET_NAME);
        // A missing service or name opens an empty new widget.
        original = service == null || widgetName == null ? null : service.getWidgets().get(widgetName);
        // An existing widget is edited as a copy, so leaving without saving keeps the original as
        // it was.
        widget = original != null ? new Widget(original, original.getName()) : new Widget("");
        setTitle(original != null ? R.string.edit_widget_title : R.string.add_widget_title);

        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        widthEditText = (EditText) findViewById(R.id.width_edit_text);
        heightEditText = (EditText) findViewById(R.id.height_edit_text);
        autoRefreshCheckBox = (CheckBox) findViewById(R.id.auto_refresh_check_box);
        autoRefreshFrequencyEditText = (EditText) findViewById(R.id.auto_refresh_frequency_edit_text);
        previewImageView = (ImageView) findViewById(R.id.preview_image_view);

        nameEditText.setText(widget.getName());
        widthEditText.setText(String.valueOf(widget.getWidth()));
        heightEditText.setText(String.valueOf(widget.getHeight()));
        autoRefreshCheckBox.setChecked(widget.isAutoRefresh());
        // Stored in milliseconds and shown in seconds, e.g. 3600000 shows as 3600.
        autoRefreshFrequencyEditText.setText(String.valueOf(widget.getAutoRefreshFrequency() / 1000L));

        ListView elementListView = (ListView) findViewById(R.id.element_list_view);
        elementAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        elementListView.setAdapter(elementAdapter);
        elementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter rows follow the order of widget.getElements(), so the position picks the
                // element.
                showPropertiesDialog(widget.getElements().get(position));
            }
        });

        findViewById(R.id.add_text_button).setOnClickListener(new AddElementListener(ExtendedElement.class));
        findViewById(R.id.add_rectangle_button).setOnClickListener(new AddElementListener(ListElement.class));
        findViewById(R.id.add_ellipse_button).setOnClickListener(new AddElementListener(ShapeElement.class));
        findViewById(R.id.add_image_button).setOnClickListener(new AddElementListener(ImageElement.class));
        findViewById(R.id.clickable_cells_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClickableCellsDialog();
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        updateElements();
        undoManager.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = new WeakReference<WidgetActivity>(this);
        // While this editor is resumed, LogRouter.activeLogger is its undoManager. onPause sets it
        // back to null.
        LogRouter.activeLogger = undoManager;
        updatePreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogRouter.activeLogger = null;
        shown.clear();
    }

    @Override
    public void onChanged(UndoManager manager) {
        // Menu items carry their enabled state, so the menu is rebuilt whenever undo or redo
        // becomes possible or impossible.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the ones onOptionsItemSelected checks.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.undo).setEnabled(undoManager.canUndo());
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.redo).setEnabled(undoManager.canRedo());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            undoManager.undo();
        } else if (item.getItemId() == 2) {
            undoManager.redo();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Undo and redo change the widget, so the list and the preview are rebuilt.
        updateElements();
        return true;
    }

    public Widget getWidget() {
        return widget;
    }

    private void readSize() {
        // A size never drops below 1: "0" or "-3" gives 1. The current size is passed as the
        // fallback for the parse.
        widget.setWidth(Math.max(1, EditTextValidator.parseIntOrDefault(widthEditText.getText().toString(), widget.getWidth())));
        widget.setHeight(Math.max(1, EditTextValidator.parseIntOrDefault(heightEditText.getText().toString(), widget.getHeight())));
    }

    void updatePreview() {
        // the size read for the preview is no change to undo
        LogRouter.suspend();
        readSize();
        LogRouter.resume();
        // The preview uses the size just read from the fields.
        Bitmap bitmap = widget.renderToBitmap(null);
        previewImageView.setImageBitmap(bitmap);
    }

    private void updateElements() {
        // The list is rebuilt from scratch, so list positions match element indexes.
        elementAdapter.clear();
        for (WidgetElement2 element : widget.getElements()) {
            elementAdapter.add(element.getName() + " (" + element.getClass().getSimpleName() + ")");
        }
        updatePreview();
    }

    private class AddElementListener implements View.OnClickListener {
        private final Class<? extends WidgetElement2> type;

        AddElementListener(Class<? extends WidgetElement2> type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            try {
                // the new element's default properties are part of the one step
                LogRouter.logInfo("add object");
                // The type needs a public no-argument constructor. Any reflective failure is
                // rethrown as an IllegalStateException.
                WidgetElement2 element = type.newInstance();
                // The number is the element count before adding, e.g. the third element gets 2.
                element.setName(getString(R.string.widget_element_default_name, widget.getElements().size()));
                widget.addElement(element);
                widget.setSelectedElement(element);
                LogRouter.logWarning("add object");
                updateElements();
                // The new element opens for editing straight away.
                showPropertiesDialog(element);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The property enums of the element's type; the background element takes the layout ones.
     */
    private static Property[][] propertiesOf(WidgetElement2 element) {
        if (element instanceof ExtendedElement) {
            return new Property[][]{CommonProperty.values(), FillProperty.values(), TextPropertyKey.values()};
        } else if (element instanceof ListElement) {
            return new Property[][]{CommonProperty.values(), FillProperty.values(), ListProperty.values()};
        } else if (element instanceof ShapeElement) {
            return new Property[][]{CommonProperty.values(), FillProperty.values(), ColorAndNumberProperty.values()};
        } else if (element instanceof ImageElement) {
            return new Property[][]{CommonProperty.values(), ImageProperty.values()};
        }
        return new Property[][]{LayoutConstraint.values()};
    }

    /**
     * Searches the element's groups in order and returns the first property with the key. Returns
     * null when the element's type declares no such key.
     */
    private static Property findProperty(WidgetElement2 element, String key) {
        for (Property[] properties : propertiesOf(element)) {
            for (Property property : properties) {
                if (property.getKey().equals(key)) {
                    return property;
                }
            }
        }
        return null;
    }

    private void showPropertiesDialog(final WidgetElement2 element) {
        final ElementProperties properties = element.getProperties();
        final ArrayList<String> keys = new ArrayList<String>();
        for (Property[] group : propertiesOf(element)) {
            for (Property property : group) {
                keys.add(property.getKey());
            }
        }
        // Keys are sorted alphabetically. Items, keys and the clicked index share this order.
        Collections.sort(keys);
        String[] items = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            Object value = properties.getValues().get(keys.get(i));
            // A property without a value shows an empty text after the colon.
            items[i] = keys.get(i) + ": " + (value != null ? value : "");
        }
        new AlertDialog.Builder(this)
                .setTitle(element.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showValueDialog(element, keys.get(which));
                    }
                })
                .setNeutralButton(R.string.remove_widget_element, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing an element refreshes the list and the preview.
                        widget.removeElement(element);
                        updateElements();
                    }
                })
                .show();
    }

    private void showValueDialog(final WidgetElement2 element, final String key) {
        final Object value = element.getProperties().getValues().get(key);
        final EditText editText = new EditText(this);
        // Doubles go through DOUBLE_FORMAT so the text parses back. A missing value gives an empty
        // field.
        editText.setText(value instanceof Double ? DOUBLE_FORMAT.format(value) : value != null ? String.valueOf(value) : "");
        // Only a current numeric value gets the number keyboard. A property without a value takes
        // any text.
        if (value instanceof Double || value instanceof Integer) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        new AlertDialog.Builder(this)
                .setTitle(key)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text that does not parse leaves the property as it was and shows a
                        // toast. The list is redrawn either way.
                        try {
                            setProperty(element, key, editText.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(WidgetActivity.this, getString(R.string.widget_property_invalid, key), Toast.LENGTH_LONG).show();
                        }
                        updateElements();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Sets the property from its text, in the type that the property holds now, or else in the type
     * that it declares.
     */
    public void setProperty(WidgetElement2 element, String key, String text) {
        ElementProperties properties = element.getProperties();
        Object value = properties.getValues().get(key);
        Property property = findProperty(element, key);
        // A key that the element's type does not declare is ignored.
        if (property == null) {
            return;
        }
        // The declared type counts only when no value is set. Otherwise the class of the set value
        // wins.
        PropertyType type = value == null ? property.getType() : null;
        if (value instanceof Integer || type == PropertyType.COLOR || type == PropertyType.INTEGER) {
            // Text starting with "#" is hex. It is parsed as a long so values above
            // Integer.MAX_VALUE fit, then cut to int: "#FF00FF00" is stored as -16711936. Other
            // text is decimal.
            properties.setInt(property, text.startsWith("#") ? (int) Long.parseLong(text.substring(1), 16) : Integer.parseInt(text));
        } else if (value instanceof Double || type == PropertyType.DOUBLE) {
            properties.setDouble(property, Double.parseDouble(text));
        } else if (value instanceof Boolean || type == PropertyType.BOOLEAN) {
            // Any text other than "true", ignoring case, gives false.
            properties.setBoolean(property, Boolean.parseBoolean(text));
        } else {
            // Everything else, including existing string values, is stored as text unchanged.
            properties.setString(property, text);
        }
    }

    private void showClickableCellsDialog() {
        final ArrayList<ArrayList<Widget.ClickableActions>> rows = widget.getClickableRows();
        final ArrayList<int[]> cells = new ArrayList<int[]>();
        ArrayList<String> items = new ArrayList<String>();
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < rows.get(y).size(); x++) {
                // Cells are stored as {x, y}: cell[1] picks the row and cell[0] the column.
                cells.add(new int[]{x, y});
                String description = rows.get(y).get(x).describeActions();
                // Labels count from 1, e.g. the cell at y 0, x 2 reads as row 1, cell 3.
                items.add(getString(R.string.widget_clickable_cell, y + 1, x + 1, description != null ? description : ""));
            }
        }
        // The actions follow the cells. Add row is at cells.size(); add cell, remove last row and
        // remove last cell are at +1, +2 and +3.
        items.add(getString(R.string.widget_add_clickable_row));
        // Those three act on the last row, so they are offered only when a row exists. This keeps
        // rows.size() - 1 at 0 or more.
        if (!rows.isEmpty()) {
            items.add(getString(R.string.widget_add_clickable_cell));
            items.add(getString(R.string.widget_remove_last_clickable_row));
            items.add(getString(R.string.widget_remove_last_clickable_cell));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.widget_clickable_cells)
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < cells.size()) {
                            int[] cell = cells.get(which);
                            showGestureChooser(rows.get(cell[1]).get(cell[0]));
                        } else if (which == cells.size()) {
                            ArrayList<Widget.ClickableActions> row = new ArrayList<Widget.ClickableActions>();
                            // A new row starts with one empty cell.
                            row.add(new Widget.ClickableActions());
                            widget.addClickableRow(row);
                        } else if (which == cells.size() + 1) {
                            widget.addClickableCell(rows.size() - 1, new Widget.ClickableActions());
                        } else if (which == cells.size() + 2) {
                            widget.removeLastClickableRow();
                        } else {
                            widget.removeLastClickableCell(rows.size() - 1);
                        }
                    }
                })
                .show();
    }

    private void showGestureChooser(final Widget.ClickableActions cell) {
        final GestureType[] gestures = GestureType.values();
        String[] items = new String[gestures.length];
        for (int i = 0; i < gestures.length; i++) {
            // Index i is both the item and the entry in gestures that the click uses.
            items[i] = LocalizedLabels.getLabel("GestureType." + gestures[i].name()) + ": " + cell.getActionDescription(gestures[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.widget_choose_click_action)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showActionChooser(cell, gestures[which]);
                    }
                })
                .show();
    }

    /**
     * Binds an action to the cell's gesture, or clears the gesture's action.
     */
    private void showActionChooser(final Widget.ClickableActions cell, final GestureType gesture) {
        ActionManagerService service = ActionManagerHolder.getService();
        // Without the service there are no actions to list, so nothing opens.
        if (service == null) {
            return;
        }
        final ArrayList<ActionConfig> actions = new ArrayList<ActionConfig>();
        ArrayList<String> names = new ArrayList<String>();
        // Actions and names are filled in the same loop, so the clicked index picks the action
        // behind the name.
        for (Map.Entry<String, ActionConfig> entry : service.getActions().entrySet()) {
            actions.add(entry.getValue());
            names.add(entry.getKey());
        }
        new AlertDialog.Builder(this)
                .setTitle(LocalizedLabels.getLabel("GestureType." + gesture.name()))
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cell.putAction(gesture, new Widget.ClickableAction(actions.get(which)));
                    }
                })
                .setNeutralButton(R.string.widget_clear_click_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears only this gesture. The cell's other gestures keep their actions.
                        cell.removeAction(gesture);
                    }
                })
                .show();
    }

    /**
     * Puts the edited widget into the service in place of the original and draws it. A widget
     * needs a name that no other widget has.
     */
    public boolean save() {
        ActionManagerService service = ActionManagerHolder.getService();
        String name = nameEditText.getText().toString().trim();
        // Without the service nothing is validated or saved.
        if (service == null) {
            return false;
        }
        if (name.isEmpty()) {
            nameEditText.setError(getString(R.string.widget_name_required));
            return false;
        }
        Widget existing = service.getWidgets().get(name);
        // Compared by identity: keeping the name of the widget being edited passes, while a name
        // taken by another widget fails.
        if (existing != null && existing != original) {
            nameEditText.setError(getString(R.string.widget_name_exists, name));
            return false;
        }
        // The fields are read into the widget only after all checks have passed.
        readSize();
        widget.setName(name);
        widget.setAutoRefresh(autoRefreshCheckBox.isChecked());
        // The product is a long, so large second counts do not overflow int. The fallback of 3600
        // s gives 3600000 ms.
        widget.setAutoRefreshFrequency(1000L * EditTextValidator.parseIntOrDefault(autoRefreshFrequencyEditText.getText().toString(), 3600));
        if (original != null) {
            // The original's widget ids are carried over to the edited copy before the original is
            // removed.
            widget.getWidgetIds().addAll(original.getWidgetIds());
            service.removeWidget(original);
        }
        service.addWidget(widget);
        service.setModified(true);
        service.updateWidget(widget);
        service.updateViews(false, true);
        setResult(RESULT_OK);
        finish();
        return true;
    }
}
