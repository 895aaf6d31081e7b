/*
 * Shows a dialog that lets the user pick a widget, one of its elements and one of that element's
 * properties, and, when updateOnSelect is set, view and edit a value for that property. Choices
 * cascade one way: picking a widget fills the element spinner, picking an element fills the
 * property spinner, and picking a property shows the one editor row that fits its type. Shared
 * state is the selected widget plus the spinners themselves, whose current items are read back by
 * the public getters. The OK and Cancel buttons are handed out without listeners, so the caller
 * decides what happens on close.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.WidgetActivity;
import ch.talnofen.ppam.androidautomagic.colorpicker.views.ColorPanelView;
import ch.talnofen.ppam.androidautomagic.colorpicker.views.ColorPickerView;
import ch.talnofen.ppam.androidautomagic.model.widget.CommonProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.LayoutConstraint;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.model.widget.WidgetElement2;
import ch.talnofen.ppam.androidautomagic.model.widget.EmptyElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ShapeElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ImageElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ListElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ExtendedElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ColorAndNumberProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.ImageProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.Property;
import ch.talnofen.ppam.androidautomagic.model.widget.ListProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.FillProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.TextPropertyKey;
import ch.talnofen.ppam.androidautomagic.model.widget.font.Fonts;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagiclib.util.ColorFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The caller reads the result after the user confirms, through getWidgetName, getElementName,
 * getPropertyName and getPropertyValue.
 */
public class WidgetSelectionDialog extends Dialog {

    /**
     * One editor row per value kind; updatePropertyValueViews hides all six and then shows at most
     * one.
     */
    private final LinearLayout        propertyValueSpinnerLayout;
    private final LinearLayout        propertyValueStringLayout;
    private final LinearLayout        propertyValueIntegerLayout;
    private final LinearLayout        propertyValueDoubleLayout;
    private final LinearLayout        propertyValueBooleanLayout;
    private final LinearLayout        propertyValueColorLayout;
    private final Spinner             propertyValueSpinner;
    private final EditText            propertyValueStringEdit;
    private final EditText            propertyValueIntegerEdit;
    private final EditText            propertyValueDoubleEdit;
    private final RadioButton         trueRadioButton;
    private final RadioButton         falseRadioButton;
    private final ColorPanelView      colorPanel;
    private final EditText            colorEditText;
    /**
     * These three spinners form the selection chain; each one's listener refills the next spinner
     * down.
     */
    private Spinner                   widgetSpinner;
    private Spinner                   elementSpinner;
    private Spinner                   propertySpinner;
    /**
     * Set from the widget spinner's choice and read by both populate methods to find elements by
     * name.
     */
    private Widget                    selectedWidget;
    private Button                    okButton;
    private Button                    cancelButton;
    /**
     * When false, no value editor is ever shown and getPropertyValue returns null, so the dialog
     * only names a widget, element and property.
     */
    private boolean                   updateOnSelect;

    /**
     * Views are looked up before any spinner is filled, because the populate calls below touch the
     * element, property and value views.
     */
    public WidgetSelectionDialog(final Context context, final ActionManagerService actionManagerService, final boolean updateOnSelect) {
        super(context);

        this.updateOnSelect = updateOnSelect;

        setContentView(R.layout.selection_callback_widget_dialog);
        setTitle(R.string.selection_callback_widget_dialog_title);

        widgetSpinner = (Spinner) findViewById(R.id.widget_spinner);
        elementSpinner = (Spinner) findViewById(R.id.element_spinner);
        propertySpinner = (Spinner) findViewById(R.id.property_spinner);

        propertyValueSpinnerLayout = (LinearLayout) findViewById(R.id.property_value_spinner_linear_layout);
        propertyValueStringLayout = (LinearLayout) findViewById(R.id.property_value_string_linear_layout);
        propertyValueIntegerLayout = (LinearLayout) findViewById(R.id.property_value_integer_linear_layout);
        propertyValueDoubleLayout = (LinearLayout) findViewById(R.id.property_value_double_linear_layout);
        propertyValueBooleanLayout = (LinearLayout) findViewById(R.id.property_value_boolean_linear_layout);
        propertyValueColorLayout = (LinearLayout) findViewById(R.id.property_value_color_linear_layout);

        propertyValueSpinner = (Spinner) findViewById(R.id.property_value_spinner);
        propertyValueStringEdit = (EditText) findViewById(R.id.property_value_string_edit_text);
        propertyValueIntegerEdit = (EditText) findViewById(R.id.property_value_integer_edit_text);
        propertyValueDoubleEdit = (EditText) findViewById(R.id.property_value_double_edit_text);

        trueRadioButton = (RadioButton) findViewById(R.id.property_value_boolean_true_radio_button);
        falseRadioButton = (RadioButton) findViewById(R.id.property_value_boolean_false_radio_button);

        colorPanel = (ColorPanelView) findViewById(R.id.property_value_color_panel_view);
        colorEditText = (EditText) findViewById(R.id.property_value_color_edit_text);

        // Hooks the color panel and color text field together once, so later code that sets either
        // one keeps the other in step.
        bindColorListeners();

        final ArrayList<String> widgetNames = new ArrayList<String>(actionManagerService.getWidgets().keySet());
        // Names are sorted case-insensitively, so "alpha", "Beta" and "gamma" list in that order
        // rather than with "Beta" first.
        Collections.sort(widgetNames, String.CASE_INSENSITIVE_ORDER);
        final ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, widgetNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetSpinner.setAdapter(dataAdapter);
        // A new widget choice replaces selectedWidget and rebuilds the element list, which in turn
        // rebuilds the property list.
        widgetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                String item = (String) adapterView.getItemAtPosition(i);
                selectedWidget = actionManagerService.getWidgets().get(item);
                populateElementSpinner();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });

        // With no widgets the dialog closes at once and the constructor returns early, so okButton
        // and cancelButton stay null and their getters return null.
        if (widgetNames.isEmpty()) {
            dismiss();
            return;
        }

        //noinspection SuspiciousMethodCalls
        selectedWidget = actionManagerService.getWidgets().get(widgetNames.get(0));
        // Fills the element spinner right away for the first sorted widget rather than waiting for
        // the spinner's listener to report the initial selection.
        populateElementSpinner();

        // The buttons are only looked up here; callers attach their own click handlers through the
        // getters.
        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
    }

    /**
     * Links the color panel and the color text field in both directions: a picked color is written
     * to both, and typed text repaints the panel.
     */
    private void bindColorListeners() {
        colorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated without a parent, so the view is placed only by the AlertDialog's
                // setView below.
                View view = Preconditions.requireNonNull(getLayoutInflater().inflate(R.layout.color_picker_dialog, null));
                ColorPickerView colorPickerView = Preconditions.requireNonNull(view.findViewById(R.id.color_picker_view));

                colorPickerView.setAlphaSliderVisible(true);

                final ColorPanelView oldColorPanel = (ColorPanelView) view.findViewById(R.id.old_color_panel);
                final ColorPanelView newColorPanel = (ColorPanelView) view.findViewById(R.id.new_color_panel);

                // Pads the old/new preview row by the picker's drawing offset on both sides, so
                // the preview panels line up with the picker's drawn area.
                final LinearLayout oldColorLayout = (LinearLayout) oldColorPanel.getParent();
                if (oldColorLayout != null) {
                    oldColorLayout.setPadding(
                            Math.round(colorPickerView.getDrawingOffset()), 0,
                            Math.round(colorPickerView.getDrawingOffset()), 0);
                }

                // The new-color panel tracks the picker live, while the old-color panel keeps the
                // starting color for comparison.
                colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(final int newColor) {
                        newColorPanel.setColor(newColor);
                    }
                });

                // Both the picker and the old preview start from the panel's current color, so
                // cancelling leaves the user's previous color unchanged.
                oldColorPanel.setColor(colorPanel.getColor());
                colorPickerView.setColor(colorPanel.getColor(), true);

                AlertDialog.Builder pickColorDialogBuilder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.pick_a_color_title)
                        .setView(view)

                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // On OK the color is written to both the panel and the text; the text
                            // change also triggers the watcher below, which parses the same value
                            // back into the panel.
                            public void onClick(final DialogInterface dialog, final int which) {
                                final int newColor = newColorPanel.getColor();
                                colorPanel.setColor(newColor);
                                colorEditText.setText(ColorFormatter.format(newColor));
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        });

                // Cancel does nothing, so closing the picker by either route keeps the earlier
                // color.
                pickColorDialogBuilder
                        .setCancelable(true)
                        .show();

            }
        });

        // Repaints the panel on every edit, so a partly typed value shows white until it parses as
        // a color.
        SimpleTextWatcher colorTextWatcher = new SimpleTextWatcher() {
            public void afterTextChanged(final Editable s) {
                // das Feld immer solange als weiss interpretieren bis es korrekte Daten enthält
                int colorValue = EditTextValidator.readColor(colorEditText, Color.WHITE);
                colorPanel.setColor(colorValue);
            }
        };

        colorEditText.addTextChangedListener(colorTextWatcher);
    }

    /**
     * Lists the element names of selectedWidget in the widget's own order and resets the property
     * list to match the new widget.
     */
    private void populateElementSpinner() {
        ArrayList<WidgetElement2> elements = selectedWidget.getElements();
        ArrayList<String> elementNames = new ArrayList<String>();
        for (WidgetElement2 widgetElement : elements) {
            elementNames.add(widgetElement.getName());
        }

        final ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, elementNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        elementSpinner.setAdapter(dataAdapter);
        // Only the element spinner's contents change here; the widget itself is still taken from
        // selectedWidget.
        elementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                populatePropertySpinner();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });

        // Called directly so the property list matches the first element at once, instead of
        // relying on the listener for the initial selection.
        populatePropertySpinner();
    }

    /**
     * Builds the list of properties that fit the selected element's class and shows them by key.
     */
    private void populatePropertySpinner() {

        String selectedElementName = (String) elementSpinner.getSelectedItem();

        WidgetElement2 selectedElement = null;

        // Elements are matched by name and the first match wins, so with duplicate names only the
        // first element's class decides the property list.
        for (WidgetElement2 element : selectedWidget.getElements()) {
            if (element.getName().equals(selectedElementName)) {
                selectedElement = element;
                break;
            }
        }

        ArrayList<Property> allProperties = new ArrayList<Property>();

        // The first instanceof branch that matches chooses the property groups; an element of none
        // of these classes, or no match at all, yields an empty property list.
        if (selectedElement instanceof EmptyElement) {
            for (Property property : LayoutConstraint.values()) {
                allProperties.add(property);
            }
        } else if (selectedElement instanceof ExtendedElement) {
            for (Property property : CommonProperty.values()) {
                allProperties.add(property);
            }

            for (Property property : FillProperty.values()) {
                allProperties.add(property);
            }

            for (Property property : TextPropertyKey.values()) {
                allProperties.add(property);
            }
        } else if (selectedElement instanceof ListElement) {
            for (Property property : CommonProperty.values()) {
                allProperties.add(property);
            }

            for (Property property : FillProperty.values()) {
                allProperties.add(property);
            }

            for (Property property : ListProperty.values()) {
                allProperties.add(property);
            }
        } else if (selectedElement instanceof ShapeElement) {
            for (Property property : CommonProperty.values()) {
                allProperties.add(property);
            }

            for (Property property : FillProperty.values()) {
                allProperties.add(property);
            }

            for (Property property : ColorAndNumberProperty.values()) {
                allProperties.add(property);
            }
        } else if (selectedElement instanceof ImageElement) {
            for (Property property : CommonProperty.values()) {
                allProperties.add(property);
            }

            for (Property property : ImageProperty.values()) {
                allProperties.add(property);
            }
        }

        // hidden properties are not offered for selection
        Iterator<Property> it = allProperties.iterator();
        // Removal goes through the iterator, because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        while(it.hasNext()){
            Property property = it.next();

            if ( property.isHidden() ) {
                it.remove();
            }
        }

        // The rows show getKey() instead of the default toString(), both in the closed spinner
        // and in the drop-down.
        final ArrayAdapter<Property> dataAdapter =
            new ArrayAdapter<Property>(getContext(), android.R.layout.simple_spinner_item, allProperties) {
                // Both view overrides rely on super reusing convertView and binding the item
                // first; only the text is then replaced with the key.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView result = (TextView) super.getView(position, convertView, parent);
                    if (result != null) {
                        result.setText(Preconditions.requireNonNull(getItem(position)).getKey());
                    }
                    return result;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView result = (TextView) super.getDropDownView(position, convertView, parent);
                    if (result != null) {
                        result.setText(Preconditions.requireNonNull(getItem(position)).getKey());
                    }
                    return result;
                }
            };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        propertySpinner.setAdapter(dataAdapter);
        // Value editors refresh on each property choice only when updateOnSelect is set; otherwise
        // all value rows stay as laid out.
        propertySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                if (updateOnSelect) {
                    updatePropertyValueViews();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });

        // Shows the editor for the first property right away, so the value area matches the
        // freshly filled list.
        if (updateOnSelect) {
            updatePropertyValueViews();
        }
    }

    /**
     * Hides every value row, looks up the selected element and property again, then shows one row
     * chosen by the property's type and fills it from the element's stored value or a default.
     */
    private void updatePropertyValueViews() {
        propertyValueSpinnerLayout.setVisibility(View.GONE);
        propertyValueStringLayout.setVisibility(View.GONE);
        propertyValueIntegerLayout.setVisibility(View.GONE);
        propertyValueDoubleLayout.setVisibility(View.GONE);
        propertyValueBooleanLayout.setVisibility(View.GONE);
        propertyValueColorLayout.setVisibility(View.GONE);

        // The element is found through the spinner's current selection, not through a stored
        // field, so it always matches what is on screen.
        String selectedElementName = getElementName();

        WidgetElement2 selectedElement = null;

        for (WidgetElement2 element : selectedWidget.getElements()) {
            if (element.getName().equals(selectedElementName)) {
                selectedElement = element;
                break;
            }
        }

        // With no element or no property selected the method stops here, leaving all six value
        // rows hidden.
        if (selectedElement == null) {
            return;
        }

        Property selectedProperty = (Property) propertySpinner.getSelectedItem();

        if (selectedProperty == null) {
            return;
        }

        switch (selectedProperty.getType()) {
            case STRING:
                // Typeface gets a merged list: its fixed option names first, then the names from
                // Fonts that are not already listed. For options ["A","B"] and fonts {"B","C"} the
                // list becomes ["A","B","C"].
                if (selectedProperty == TextPropertyKey.TYPEFACE) {
                    String[] baseValues = TextPropertyKey.TYPEFACE.getOptionNames();

                    final List<String> fontList = new ArrayList<String>();

                    if ( baseValues != null ) {
                        fontList.addAll(Arrays.asList(baseValues));
                    }

                    TreeSet<String> availableFontNames = Fonts.getFontNames();

                    // Removing the fixed names first keeps each name in the list only once; the
                    // TreeSet keeps the added font names sorted.
                    availableFontNames.removeAll(fontList);

                    fontList.addAll(availableFontNames);

                    propertyValueSpinnerLayout.setVisibility(View.VISIBLE);

                    final ArrayAdapter<String> dataAdapter =
                            new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, fontList);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    propertyValueSpinner.setAdapter(dataAdapter);

                    // With no stored value the first list entry is the default, so a fresh element
                    // shows the first fixed option.
                    String propertyValue = selectedElement.getProperties().getStringOrDefault(selectedProperty, fontList.get(0));

                    // A stored name not in the list leaves the spinner at its default position
                    // rather than throwing.
                    int propertyIndex = fontList.indexOf(propertyValue);
                    if (propertyIndex >= 0) {
                        propertyValueSpinner.setSelection(propertyIndex);
                    }
                } else {

                    // Properties with option names get a spinner; those without get a free text
                    // field.
                    String[] values = selectedProperty.getOptionNames();
                    if (values != null) {
                        propertyValueSpinnerLayout.setVisibility(View.VISIBLE);

                        final ArrayAdapter<String> dataAdapter =
                            new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        propertyValueSpinner.setAdapter(dataAdapter);

                        String propertyValue = selectedElement.getProperties().getStringOrDefault(selectedProperty, values[0]);

                        // Arrays.binarySearch only finds the stored value reliably when the option
                        // names are sorted in ascending order; a negative result leaves the
                        // spinner at its default position.
                        int propertyIndex = Arrays.binarySearch(values, propertyValue);
                        if (propertyIndex >= 0) {
                            propertyValueSpinner.setSelection(propertyIndex);
                        }
                    } else {
                        propertyValueStringLayout.setVisibility(View.VISIBLE);
                        // A missing string value shows as an empty field.
                        propertyValueStringEdit.setText(selectedElement.getProperties().getStringOrDefault(selectedProperty, ""));
                    }
                }

                break;
            case INTEGER:
                propertyValueIntegerLayout.setVisibility(View.VISIBLE);
                // Missing integers show as "0".
                propertyValueIntegerEdit.setText(String.valueOf(selectedElement.getProperties().getIntOrDefault(selectedProperty, 0)));
                break;
            case DOUBLE:
                propertyValueDoubleLayout.setVisibility(View.VISIBLE);
                // The double is shown through the shared DOUBLE_FORMAT, so the text matches how
                // WidgetActivity formats doubles.
                propertyValueDoubleEdit.setText(WidgetActivity.DOUBLE_FORMAT.format(selectedElement.getProperties().getDoubleOrDefault(selectedProperty, 0d)));
                break;
            case BOOLEAN:
                propertyValueBooleanLayout.setVisibility(View.VISIBLE);
                // Exactly one radio button is checked, and a missing value counts as false.
                if (selectedElement.getProperties().getBooleanOrDefault(selectedProperty, false)) {
                    trueRadioButton.setChecked(true);
                } else {
                    falseRadioButton.setChecked(true);
                }
                break;
            case COLOR:
                propertyValueColorLayout.setVisibility(View.VISIBLE);
                // A missing color defaults to 0, and both the text and the panel are set so they
                // agree before the user edits either one.
                int colorValue = selectedElement.getProperties().getIntOrDefault(selectedProperty, 0);
                colorEditText.setText(ColorFormatter.format(colorValue));
                colorPanel.setColor(colorValue);
                break;
            default:
                break;
        }
    }

    /**
     * Name of the widget shown in the widget spinner, or null if it has no selection.
     */
    public String getWidgetName() {
        return (String) widgetSpinner.getSelectedItem();
    }

    /**
     * Name shown in the element spinner; updatePropertyValueViews also uses it to find the
     * element.
     */
    public String getElementName() {
        return (String) elementSpinner.getSelectedItem();
    }

    /**
     * Returns the selected property's key, the same text the property spinner shows, or null when
     * nothing is selected.
     */
    public String getPropertyName() {
        Property selectedProperty = (Property) propertySpinner.getSelectedItem();

        if (selectedProperty != null) {
            return selectedProperty.getKey();
        }

        return null;
    }

    /**
     * Reads the current value from the editor matching the property type; it returns null when
     * updateOnSelect is off, when no property is selected, or for any other type.
     */
    public Object getPropertyValue() {

        if (!updateOnSelect) {
            return null;
        }

        Property selectedProperty = (Property) propertySpinner.getSelectedItem();

        if (selectedProperty == null) {
            return null;
        }

        switch (selectedProperty.getType()) {
            case STRING:
                // A string property with options returns the value spinner's selected item;
                // otherwise it returns the raw text of the string field.
                return selectedProperty.getOptions() != null
                        ? propertyValueSpinner.getSelectedItem()
                        : propertyValueStringEdit.getText().toString();
            case DOUBLE:
                // Unparsable number text falls back to 0.0 for doubles and 0 for integers, rather
                // than failing.
                return  EditTextValidator.readDouble(propertyValueDoubleEdit, 0.0);
            case INTEGER:
                return EditTextValidator.readInt(propertyValueIntegerEdit, 0);
            case COLOR:
                // Color comes back as the field's text, not as a parsed int, so the caller must
                // parse it.
                return colorEditText.getText().toString();
            case BOOLEAN:
                // Boolean is read from the true button alone; an unchecked true button means
                // false.
                return trueRadioButton.isChecked();
            default:
                return null;
        }
    }

    /**
     * Null when the constructor returned early because no widgets existed.
     */
    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
