/*
 * Builds a dialog that edits one variable value as a string, number, boolean, date, location, list
 * or map, chosen by a type spinner whose index picks which input layout is visible. The caller
 * constructs the dialog, calls setValue to load a value, wires the exposed OK and Cancel buttons
 * itself, and reads the result back with getValue. List and map values are held as working copies
 * in listValues and mapValues, which the row adapters, the item click handlers, the drag handler,
 * the add buttons and getValue all share. Editing or adding a single element is passed on to
 * GlobalVariablesActivity.editValue together with this dialog and the backing collection. setValue
 * must run before the add buttons respond, because that is where their click listeners are
 * attached.
 */
package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DialogHelper;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import com.mobeta.android.dslv.DragSortListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Spinner indexes 0 to 6 map in order to the string, number, boolean, date, location, list and map
 * layouts; onItemSelected, setValue and getValue all rely on this same numbering, so reordering
 * the labels means changing all three.
 */
public class ValueEditDialog extends Dialog {

  private static final Logger LOGGER = Logger.getLogger(ValueEditDialog.class.getName());

  /**
   * Used only for display, in list and map rows and in the text offered for the clipboard; the
   * pattern includes milliseconds, so timestamps are shown to the millisecond.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  
  /**
   * Working copy of a list value, or null until setValue gets a List, the add button is pressed or
   * getValue is called with the list type selected; positions in listAdapter rows match indexes
   * here one to one.
   */
  private List<Object> listValues;
  /**
   * Working copy of a map value that keeps insertion order, or null until it is needed; rows in
   * mapAdapter are entries of this map, so deleting or adding keys here has to be followed by
   * refreshMapItems.
   */
  private Map<String, Object> mapValues;
  private LinearLayout listLayout;
  private ListView listView;
  private ArrayAdapterWithFilter<Pair<String, Object>> listAdapter;
  private Button addValueButton;
  private LinearLayout mapLayout;
  private ListView mapListView;
  private ArrayAdapterWithFilter<Entry<String, Object>> mapAdapter;
  private Button addMapValueButton;
  private Activity activity;
  private String variableName;
  private Spinner typeSpinner;
  private LinearLayout stringLayout;
  private EditText stringEdit;
  private LinearLayout numberLayout;
  private EditText numberEdit;
  private LinearLayout booleanLayout;
  private RadioButton trueRadio;
  private RadioButton falseRadio;
  private View dateView;
  private DatePicker datePicker;
  private TimePicker timePicker;
  private LinearLayout locationLayout;
  private EditText locationEdit;
  private Button okButton;
  private Button cancelButton;

  /**
   * hideTypeSelection hides only the spinner; its selection is still set by setValue and read by
   * getValue, so the dialog then keeps the type of whatever value was loaded.
   */
  public ValueEditDialog(Activity activity, String variableName, boolean hideTypeSelection) {
    super(activity);

    this.activity = activity;
    this.variableName = variableName;
    
    // Must come before any findViewById call, since all lookups below search this content view.
    setContentView(R.layout.change_variable_value_dialog);
    setTitle(variableName);

    typeSpinner = (Spinner) findViewById(R.id.type_spinner);
    ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                                                                new String[] {
                                                                    "字符串",
                                                                    "数字",
                                                                    "布尔值",
                                                                    "日期",
                                                                    "位置",
                                                                    "列表",
                                                                    "映射"
                                                                });
    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(typeAdapter);
    if (hideTypeSelection) {
      typeSpinner.setVisibility(View.GONE);
    }
    // Hides all seven type layouts and then shows only the one for the chosen index, so exactly
    // one input area is visible; an index outside 0 to 6 would leave all of them hidden.
    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        stringLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        booleanLayout.setVisibility(View.GONE);
        dateView.setVisibility(View.GONE);
        locationLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        mapLayout.setVisibility(View.GONE);

        if (pos == 0) {
          stringLayout.setVisibility(View.VISIBLE);
        } else if (pos == 1) {
          numberLayout.setVisibility(View.VISIBLE);
        } else if (pos == 2) {
          booleanLayout.setVisibility(View.VISIBLE);
        } else if (pos == 3) {
          dateView.setVisibility(View.VISIBLE);
        } else if (pos == 4) {
          locationLayout.setVisibility(View.VISIBLE);
        } else if (pos == 5) {
          listLayout.setVisibility(View.VISIBLE);
        } else if (pos == 6) {
          mapLayout.setVisibility(View.VISIBLE);
        }
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    stringLayout = (LinearLayout) findViewById(R.id.type_string_linear_layout);
    stringEdit = (EditText) findViewById(R.id.string_edit_text);

    numberLayout = (LinearLayout) findViewById(R.id.type_number_linear_layout);
    numberEdit = (EditText) findViewById(R.id.number_edit_text);

    booleanLayout = (LinearLayout) findViewById(R.id.type_boolean_linear_layout);
    trueRadio = (RadioButton) findViewById(R.id.true_radio_button);
    falseRadio = (RadioButton) findViewById(R.id.false_radio_button);

    dateView = findViewById(R.id.type_date_view);
    datePicker = (DatePicker) findViewById(R.id.date_picker);
    timePicker = (TimePicker) findViewById(R.id.time_picker);

    // Both pickers go through the same helper before use; timePicker then follows the device's 12
    // or 24 hour setting.
    DialogHelper.fixPickerLayout(datePicker);
    DialogHelper.fixPickerLayout(timePicker);

    timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(activity));

    locationLayout = (LinearLayout) findViewById(R.id.type_location_linear_layout);
    locationEdit = (EditText) findViewById(R.id.location_edit_text);

    // The list and map views are set up here, but their add buttons get click listeners only in
    // setValue.
    initListView(activity, variableName);
    initMapView(activity, variableName);

    // No listeners are attached to OK or Cancel in this class; the caller gets them through
    // getOkButton and getCancelButton.
    okButton = (Button) findViewById(R.id.ok_button);
    cancelButton = (Button) findViewById(R.id.cancel_button);
  }

  /**
   * Sets up the list editor: a footer row holding the add button, an adapter that draws each
   * element with its index label, a tap menu for copy, change and delete, and drag reordering on
   * newer platforms.
   */
  private void initListView(final Activity activity, final String variableName) {
    listLayout = (LinearLayout) findViewById(R.id.type_list_linear_layout);
    listView = (ListView) findViewById(R.id.list_values_list);
    View addValueFooter = getLayoutInflater().inflate(R.layout.add_value_list_footer, null);
    addValueButton = (Button) addValueFooter.findViewById(R.id.add_value_button);
    // The footer is added without data, so for its row getItemAtPosition returns null, which the
    // click handler below checks for.
    listView.addFooterView(addValueFooter);

    // Rows are Pair objects whose first part is the index label built in refreshListItems, such as
    // "0:", and whose second part is the element itself.
    listAdapter = new ArrayAdapterWithFilter<Pair<String, Object>>(activity, R.layout.edit_list_list_row,
                                                                   R.id.name_text_view) {

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled row views are reused; only a null convertView inflates a new row, so each
        // branch below must set the visibility of both the text and the image view.
        if (v == null) {
          LayoutInflater vi = getLayoutInflater();
          v = vi.inflate(R.layout.edit_list_list_row, null);
        }

        Pair<String, Object> pair = getItem(position);

        TextView nameTextView = (TextView) v.findViewById(R.id.name_text_view);
        TextView valueTextView = (TextView) v.findViewById(R.id.value_text_view);
        ImageView imageView = (ImageView) v.findViewById(R.id.value_image_view);

        nameTextView.setText(pair.getFirst());

        Object value = pair.getSecond();
        if (value instanceof Nameable) {
          valueTextView.setText(((Nameable) value).getName());
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        } else if (value instanceof Long) {
          valueTextView.setText(String.valueOf(value));
          // A Long that counts as a timestamp shows its raw number on the first line and the
          // formatted date below it.
          if (DebugActivity.isDateTimestamp(value)) {
            valueTextView.setText(valueTextView.getText() + "\n" + DATE_FORMAT.format(new Date((Long) value)));
          }
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        } else if (value instanceof Location) {
          valueTextView.setText(VariableResolver.formatLocation((Location) value));
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        } else if (value instanceof Bitmap) {
          imageView.setImageBitmap((Bitmap) value);
          valueTextView.setVisibility(View.GONE);
          imageView.setVisibility(View.VISIBLE);
        } else if (value instanceof List) {
          // Nested lists are described with a 200 limit and then cut to 200 characters with a
          // "..." suffix, which keeps big lists to one short row.
          valueTextView.setText(FormatUtils.truncateWithSuffix(ObjectDumper.describeList((List<?>) value,
                                                                                         200), 200, "..."));
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        } else {
          valueTextView.setText(String.valueOf(value));
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        }

        return v;
      }
    };
    listView.setAdapter(listAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Taps on the footer row give null here and end the handler early.
        final Pair<String, Object> pair = (Pair<String, Object>) parent.getItemAtPosition(position);
        if (pair == null) {
          return;
        }
        final String key = pair.getFirst();
        final Object value = pair.getSecond();

        // Builds the text to copy using the same rules as the row display, except that a timestamp
        // is shown only as the formatted date and a Bitmap has no text, so it gets an empty
        // string.
        String valueStr;
        if (value instanceof Nameable) {
          valueStr = ((Nameable) value).getName();
        } else if (value instanceof Long) {
          valueStr = String.valueOf(value);
          if (DebugActivity.isDateTimestamp(value)) {
            valueStr = DATE_FORMAT.format(new Date((Long) value));
          }
        } else if (value instanceof Location) {
          valueStr = VariableResolver.formatLocation((Location) value);
        } else if (value instanceof Bitmap) {
          valueStr = "";
        } else {
          valueStr = String.valueOf(value);
        }
        
        final String value2 = valueStr;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.select_action_title);

        // A Bitmap element has no text to copy or edit, so its menu offers delete only, as item 0.
        if (value instanceof Bitmap) {
          builder.setItems(new String[] {
              activity.getString(R.string.delete_value)
          }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (which == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.delete_value_dialog_title).setMessage(activity.getString(R.string.delete_value_dialog_message)).
                    setPositiveButton(R.string.ok,
                                      new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                          if (listValues == null) {
                                            return;
                                          }
                                          // Removes by the position captured when the row was
                                          // tapped, then rebuilds every row so the index labels
                                          // shift down; for [a, b, c], deleting position 1 leaves
                                          // [a, c] labeled "0:" and "1:".
                                          listValues.remove(position);
                                          refreshListItems(listValues);
                                        }
                                      }).
                    setNegativeButton(R.string.cancel,
                                      new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                      }
                    ).setCancelable(true).show();

              }
            }
          });
        } else {
          // Menu items in order: 0 copies the text, 1 edits the element, and any other index, here
          // 2, asks to confirm a delete.
          builder.setItems(new String[] {
              activity.getString(R.string.copy_to_clipboard, FormatUtils.truncateWithSuffix(value2, 100, "...")),
              activity.getString(R.string.change_value),
              activity.getString(R.string.delete_value)
          }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (which == 0) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the full value2 text, while the menu entry above shows it cut to 100
                // characters.
                clipboard.setText(value2);
                Toast.makeText(activity,
                               activity.getString(R.string.copied_to_clipboard, value2),
                               Toast.LENGTH_LONG).show();
              } else if (which == 1) {
                if (listValues == null) {
                  return;
                }

                // Passes this dialog, the working list and the tapped position so the element can
                // be changed in place in listValues.
                GlobalVariablesActivity.editValue(activity, ValueEditDialog.this,
                                               variableName,
                                               listValues, position, value);
              } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.delete_value_dialog_title).setMessage(activity.getString(R.string.delete_value_dialog_message)).
                    setPositiveButton(R.string.ok,
                                      new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                          if (listValues == null) {
                                            return;
                                          }
                                          listValues.remove(position);
                                          refreshListItems(listValues);
                                        }
                                      }).
                    setNegativeButton(R.string.cancel,
                                      new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                      }
                    ).setCancelable(true).show();

              }
            }
          });
        }
        AlertDialog chooserDialog = builder.create();
        chooserDialog.show();
      }
    });

    // Drag sorting is turned on only from Ice Cream Sandwich upward; on older platforms the list
    // can still be edited, but not reordered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      enableDragSorting();
    }
  }

  /**
   * Requires the list_values_list view in the layout to be a DragSortListView, or the cast fails.
   */
  private void enableDragSorting() {
    final DragSortListView dragSortListView = (DragSortListView) listView;
    dragSortListView.setDropListener(new DragSortListView.DropListener() {

      @Override
      public void drop(int from, int to) {
        // drop(from, to) moves one element: for [a, b, c], drop(0, 2) removes a to give [b, c] and
        // inserts it at index 2 to give [b, c, a]; the rows are then rebuilt so their index labels
        // match.
        if (listValues == null) {
          return;
        }
        Object removed = listValues.get(from);

        listValues.remove(from);
        listValues.add(to, removed);

        refreshListItems(listValues);
      }
    });
  }

  /**
   * Sets up the map editor like the list editor, but rows are live map entries and edits and
   * deletes work by key instead of position.
   */
  private void initMapView(final Activity activity, final String variableName) {
    mapLayout = (LinearLayout) findViewById(R.id.type_map_linear_layout);
    mapListView = (ListView) findViewById(R.id.map_values_list);
    View addValueFooter = getLayoutInflater().inflate(R.layout.add_value_list_footer, null);
    addMapValueButton = (Button) addValueFooter.findViewById(R.id.add_value_button);
    mapListView.addFooterView(addValueFooter);

    // Rows are the Entry objects of mapValues, so the key shown and the key removed on delete come
    // from the same entry.
    mapAdapter = new ArrayAdapterWithFilter<Entry<String, Object>>(activity, R.layout.edit_map_list_row,
                                                                   R.id.name_text_view) {

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
          LayoutInflater vi = getLayoutInflater();
          v = vi.inflate(R.layout.edit_map_list_row, null);
        }

        // Drawing follows the same type rules as the list rows: name, timestamp with date,
        // formatted location, image, truncated list text or String.valueOf.
        Entry<String, Object> entry = getItem(position);

        TextView nameTextView = (TextView) v.findViewById(R.id.name_text_view);
        TextView valueTextView = (TextView) v.findViewById(R.id.value_text_view);
        ImageView imageView = (ImageView) v.findViewById(R.id.value_image_view);

        nameTextView.setText(entry.getKey());

        Object value = entry.getValue();
        if (value instanceof Nameable) {
          valueTextView.setText(((Nameable) value).getName());
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        } else if (value instanceof Long) {
          valueTextView.setText(String.valueOf(value));
          if (DebugActivity.isDateTimestamp(value)) {
            valueTextView.setText(valueTextView.getText() + "\n" + DATE_FORMAT.format(new Date((Long) value)));
          }
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        } else if (value instanceof Location) {
          valueTextView.setText(VariableResolver.formatLocation((Location) value));
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        } else if (value instanceof Bitmap) {
          imageView.setImageBitmap((Bitmap) value);
          valueTextView.setVisibility(View.GONE);
          imageView.setVisibility(View.VISIBLE);
        } else if (value instanceof List) {
          valueTextView.setText(FormatUtils.truncateWithSuffix(ObjectDumper.describeList((List<?>) value,
                                                                                         200), 200, "..."));
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        } else {
          valueTextView.setText(String.valueOf(value));
          valueTextView.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
        }

        return v;
      }
    };
    mapListView.setAdapter(mapAdapter);

    mapListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Returns early for the footer row, which was added without data.
        final Entry<String, Object> entry = (Entry<String, Object>) parent.getItemAtPosition(position);
        if (entry == null) {
          return;
        }
        final String key = entry.getKey();
        final Object value = entry.getValue();

        // Copy text for the value part, built with the same rules as in the list editor; a Bitmap
        // gives an empty string and so gets a delete-only menu.
        String valueStr;
        if (value instanceof Nameable) {
          valueStr = ((Nameable) value).getName();
        } else if (value instanceof Long) {
          valueStr = String.valueOf(value);
          if (DebugActivity.isDateTimestamp(value)) {
            valueStr = DATE_FORMAT.format(new Date((Long) value));
          }
        } else if (value instanceof Location) {
          valueStr = VariableResolver.formatLocation((Location) value);
        } else if (value instanceof Bitmap) {
          valueStr = "";
        } else {
          valueStr = String.valueOf(value);
        }
        
        final String value2 = valueStr;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.select_action_title);

        if (value instanceof Bitmap) {
          builder.setItems(new String[] {
              activity.getString(R.string.delete_value)
          }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (which == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.delete_value_dialog_title).setMessage(activity.getString(R.string.delete_value_dialog_message)).
                    setPositiveButton(R.string.ok,
                                      new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                          if (mapValues == null) {
                                            return;
                                          }
                                          // Removes by key, so the delete still hits the right
                                          // entry even if the rows were rebuilt after the menu
                                          // opened.
                                          mapValues.remove(key);
                                          refreshMapItems(mapValues);
                                        }
                                      }).
                    setNegativeButton(R.string.cancel,
                                      new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                      }).setCancelable(true).show();

              }
            }
          });
        } else {
          // Menu items in order: 0 copies the key, 1 copies the value text, 2 edits the value, and
          // any other index, here 3, asks to confirm a delete.
          builder.setItems(new String[] {
              activity.getString(R.string.copy_to_clipboard, FormatUtils.truncateWithSuffix(key, 100, "...")),
              activity.getString(R.string.copy_to_clipboard, FormatUtils.truncateWithSuffix(value2, 100, "...")),
              activity.getString(R.string.change_value),
              activity.getString(R.string.delete_value)
          }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (which == 0) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(key);
                Toast.makeText(activity,
                               activity.getString(R.string.copied_to_clipboard, key),
                               Toast.LENGTH_LONG).show();
              } else if (which == 1) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(value2);
                Toast.makeText(activity,
                               activity.getString(R.string.copied_to_clipboard, value2),
                               Toast.LENGTH_LONG).show();
              } else if (which == 2) {
                if (mapValues == null) {
                  return;
                }

                // Passes the working map and the tapped key, so the edit targets that key in
                // mapValues.
                GlobalVariablesActivity.editValue(activity, ValueEditDialog.this,
                                               variableName,
                                               mapValues, key, value);
              } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.delete_value_dialog_title).setMessage(activity.getString(R.string.delete_value_dialog_message)).
                    setPositiveButton(R.string.ok,
                                      new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                          if (mapValues == null) {
                                            return;
                                          }
                                          mapValues.remove(key);
                                          refreshMapItems(mapValues);
                                        }
                                      }).
                    setNegativeButton(R.string.cancel,
                                      new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                      }
                    ).setCancelable(true).show();

              }
            }
          });
        }
        AlertDialog chooserDialog = builder.create();
        chooserDialog.show();
      }
    });
  }

  /**
   * The caller attaches its own listener, usually calling getValue on OK.
   */
  public Button getOkButton() {
    return okButton;
  }

  public Button getCancelButton() {
    return cancelButton;
  }

  public void setValue(Object value) {
    setValue(value, false);
  }

  /**
   * Picks the spinner index and the visible layout from the runtime type of value and fills the
   * matching input; preserveText keeps the text already typed, but it is honored only in the
   * number, Bitmap and plain string branches. Besides loading the value, it attaches the click
   * listeners of both add buttons.
   */
  public void setValue(final Object value, final boolean preserveText) {
    // Numbers are checked first, so a numeric timestamp becomes a date and not a number, and
    // Boolean, Location, List and Map follow; null and any other type fall through to the string
    // editor.
    if (Values.isNumeric(value)) {
      if (DebugActivity.isDateTimestamp(value)) {
        // Visibility is set directly to the same result onItemSelected gives for index 3, so the
        // layout is right at once.
        typeSpinner.setSelection(3);
        stringLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        booleanLayout.setVisibility(View.GONE);
        dateView.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        mapLayout.setVisibility(View.GONE);

        try {
          // The number is truncated to a long of milliseconds; Calendar.MONTH is zero-based, which
          // matches what DatePicker.updateDate expects, so no offset is needed here.
          long time = Values.asNumber(value).longValue();
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(new Date(time));
          datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
          timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
          timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        } catch (Exception e) {
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, "Could not convert value to date: " + value, e);
          }
        }
      } else {
        typeSpinner.setSelection(1);
        stringLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.VISIBLE);
        booleanLayout.setVisibility(View.GONE);
        dateView.setVisibility(View.GONE);
        locationLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        mapLayout.setVisibility(View.GONE);
  
        if (!preserveText) {
          try {
            numberEdit.setText(String.valueOf(Values.asNumber(value)));
            // Places the cursor after the text so typing appends to the number.
            numberEdit.setSelection(numberEdit.getText().length());
          } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
              LOGGER.log(Level.SEVERE, "Could not convert value to number: " + value, e);
            }
          }
        }
      }
    } else if (value instanceof Boolean) {
      typeSpinner.setSelection(2);
      stringLayout.setVisibility(View.GONE);
      numberLayout.setVisibility(View.GONE);
      booleanLayout.setVisibility(View.VISIBLE);
      dateView.setVisibility(View.GONE);
      locationLayout.setVisibility(View.GONE);
      listLayout.setVisibility(View.GONE);
      mapLayout.setVisibility(View.GONE);

      // Only Boolean.TRUE checks the true button; any other Boolean checks false.
      if (Boolean.TRUE.equals(value)) {
        trueRadio.setChecked(true);
      } else {
        falseRadio.setChecked(true);
      }
    } else if (value instanceof Location) {
      typeSpinner.setSelection(4);
      stringLayout.setVisibility(View.GONE);
      numberLayout.setVisibility(View.GONE);
      booleanLayout.setVisibility(View.GONE);
      dateView.setVisibility(View.GONE);
      locationLayout.setVisibility(View.VISIBLE);
      listLayout.setVisibility(View.GONE);
      mapLayout.setVisibility(View.GONE);

      Location l = (Location) value;
      // Writes the coordinates as "latitude,longitude" without spaces, the text that getValue
      // reads back through readLatLng.
      locationEdit.setText(String.valueOf(l.getLatitude()) + "," + String.valueOf(l.getLongitude()));
    } else if (value instanceof List) {
      // Copies the incoming list, so deletes, moves and adds in the dialog change only listValues
      // until getValue returns it.
      listValues = new ArrayList<Object>((List<?>) value);
      typeSpinner.setSelection(5);
      stringLayout.setVisibility(View.GONE);
      numberLayout.setVisibility(View.GONE);
      booleanLayout.setVisibility(View.GONE);
      dateView.setVisibility(View.GONE);
      locationLayout.setVisibility(View.GONE);
      listLayout.setVisibility(View.VISIBLE);
      mapLayout.setVisibility(View.GONE);

      refreshListItems(listValues);
    } else if (value instanceof Map) {
      // Copies into a LinkedHashMap, which keeps the incoming iteration order for the rows and for
      // the last-entry rule in the map add button; the unchecked cast assumes String keys.
      mapValues = new LinkedHashMap<String, Object>((Map<String, ?>) value);
      typeSpinner.setSelection(6);
      stringLayout.setVisibility(View.GONE);
      numberLayout.setVisibility(View.GONE);
      booleanLayout.setVisibility(View.GONE);
      dateView.setVisibility(View.GONE);
      locationLayout.setVisibility(View.GONE);
      listLayout.setVisibility(View.GONE);
      mapLayout.setVisibility(View.VISIBLE);

      refreshMapItems(mapValues);
    } else if (value instanceof Bitmap) {
      typeSpinner.setSelection(0);
      stringLayout.setVisibility(View.VISIBLE);
      numberLayout.setVisibility(View.GONE);
      booleanLayout.setVisibility(View.GONE);
      dateView.setVisibility(View.GONE);
      locationLayout.setVisibility(View.GONE);
      listLayout.setVisibility(View.GONE);
      mapLayout.setVisibility(View.GONE);

      if (!preserveText) {
        stringEdit.setText("");
      }
    } else {
      typeSpinner.setSelection(0);
      stringLayout.setVisibility(View.VISIBLE);
      numberLayout.setVisibility(View.GONE);
      booleanLayout.setVisibility(View.GONE);
      dateView.setVisibility(View.GONE);
      locationLayout.setVisibility(View.GONE);
      listLayout.setVisibility(View.GONE);
      mapLayout.setVisibility(View.GONE);

      if (!preserveText) {
        // A null value shows an empty field and not the text "null".
        stringEdit.setText(value != null ? String.valueOf(value) : "");
        stringEdit.setSelection(stringEdit.getText().length());
      }
    }

    // Attached here, not in initListView, so it closes over the current activity and variableName
    // fields; it creates listValues on demand when the list is empty or was never loaded.
    addValueButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        if (listValues == null) {
          listValues = new ArrayList<Object>();
        }

        // a new list value defaults to the type of the first element
        Object newValue = "";
        // The new element copies the kind of element 0: a timestamp gives the current time,
        // another number gives 0L, a Boolean gives true, and a list or map gives an empty one; an
        // empty list or any other type gives "".
        if (!listValues.isEmpty()) {
          Object example = listValues.get(0);

          if (Values.isNumeric(example)) {
            if (DebugActivity.isDateTimestamp(example)) {
              newValue = System.currentTimeMillis();
            } else {
              newValue = 0L;
            }
          } else if (example instanceof Boolean) {
            newValue = true;
          } else if (example instanceof List<?>) {
            newValue = new ArrayList<Object>();
          } else if (example instanceof Map<?, ?>) {
            newValue = new LinkedHashMap<String, Object>();
          }
        }
        // Position -1 stands for a new element, as opposed to the index of an existing one passed
        // from the row menu.
        GlobalVariablesActivity.editValue(activity, ValueEditDialog.this,
                                       variableName, listValues, -1, newValue);
      }
    });

    addMapValueButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.enter_map_key_title);

        // Asks for the key first, prefilled with "key" and the cursor placed after its three
        // characters; the text is used as typed, so an empty key or an existing key is passed on
        // unchanged.
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.simple_edit_dialog, null);
        final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);
        editText.requestFocus();
        editText.setText("key");
        editText.setSelection(3);
        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            String newKey = editText.getText().toString();

            if (mapValues == null) {
              mapValues = new LinkedHashMap<String, Object>();
            }

            // a new map value defaults to the type of the last entry
            Object newValue = "";
            if (!mapValues.isEmpty()) {
              // Copies the values into a LinkedList only to reach the last one; with LinkedHashMap
              // order this is the most recently inserted key, so for {a=1, b=true} a new entry
              // defaults to true.
              Object example = new LinkedList<Object>(mapValues.values()).getLast();

              if (Values.isNumeric(example)) {
                if (DebugActivity.isDateTimestamp(example)) {
                  newValue = System.currentTimeMillis();
                } else {
                  newValue = 0L;
                }
              } else if (example instanceof Boolean) {
                newValue = true;
              } else if (example instanceof List<?>) {
                newValue = new ArrayList<Object>();
              } else if (example instanceof Map<?, ?>) {
                newValue = new LinkedHashMap<String, Object>();
              }
            }
            // Hands over the working map, the new key and the default value for the entry to be
            // edited.
            GlobalVariablesActivity.editValue(activity, ValueEditDialog.this,
                                           variableName, mapValues, newKey, newValue);
          }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
          }
        });

        AlertDialog alert = builder.create();
        // Asks the keyboard to show as soon as the key prompt opens; requireNonNull turns a
        // missing window into an immediate failure.
        Preconditions.requireNonNull(alert.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alert.show();
      }
    });
  }

  /**
   * Rebuilds every map row from the current entry set in iteration order; notification is paused
   * while adding, so each add does not trigger a redraw, and one notifyDataSetChanged at the end
   * redraws once.
   */
  protected void refreshMapItems(Map<String, Object> mapValues) {
    mapAdapter.setNotifyOnChange(false);
    mapAdapter.clear();

    for (Entry<String, Object> entry : mapValues.entrySet()) {
      mapAdapter.add(entry);
    }

    mapAdapter.notifyDataSetChanged();
  }

  /**
   * Rebuilds every list row, labeling each element with its index and a colon, so [x, y] becomes
   * rows "0:" x and "1:" y; it must run after any change to listValues, or row positions stop
   * matching list indexes.
   */
  protected void refreshListItems(List<Object> listValues) {
    listAdapter.setNotifyOnChange(false);
    listAdapter.clear();

    for (int i = 0; i < listValues.size(); i++) {
      Pair<String, Object> pair = new Pair<String, Object>(i + ":", listValues.get(i));
      listAdapter.add(pair);
    }

    listAdapter.notifyDataSetChanged();
  }

  /**
   * Builds the result from whichever input belongs to the selected spinner index, no matter what
   * type was loaded; for lists and maps it returns the working collection itself and not a copy.
   */
  public Object getValue() {
    if (typeSpinner.getSelectedItemPosition() == 1) {
      // An empty or whitespace-only number field gives null, while text that fails to parse is
      // logged and gives 0L.
      if (numberEdit.getText().toString().trim().length() == 0) {
        return null;
      }
      try {
        return Values.asNumber(numberEdit.getText());
      } catch (Exception e) {
        if (LOGGER.isLoggable(Level.SEVERE)) {
          LOGGER.log(Level.SEVERE, "Could not convert value to number: " + numberEdit.getText(), e);
        }
        return 0L;
      }
    } else if (typeSpinner.getSelectedItemPosition() == 2) {
      return trueRadio.isChecked();
    } else if (typeSpinner.getSelectedItemPosition() == 3) {
      // DatePicker months are zero-based, so the +1 converts them to the 1-based month passed
      // here, with March turning from 2 into 3; seconds and milliseconds are fixed at 0, so the
      // result is whole minutes in milliseconds.
      return DateFormatUtil.createCalendar(datePicker.getYear(), datePicker.getMonth() + 1,
                                           datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                                           timePicker.getCurrentMinute(), 0, 0).getTimeInMillis();
    } else if (typeSpinner.getSelectedItemPosition() == 4) {
      // Index 0 of the returned array is used as latitude and index 1 as longitude, and the
      // Location is built with provider name "Script".
      double[] latLng = EditTextValidator.readLatLng(locationEdit, 0, 0);

      Location l = new Location("Script");
      l.setLatitude(latLng[0]);
      l.setLongitude(latLng[1]);

      return l;
    } else if (typeSpinner.getSelectedItemPosition() == 5) {
      // A list or map type chosen with nothing loaded gives an empty collection, which is also
      // kept so later adds go into the same object.
      if (listValues == null) {
        listValues = new ArrayList<Object>();
      }
      return listValues;
    } else if (typeSpinner.getSelectedItemPosition() == 6) {
      if (mapValues == null) {
        mapValues = new LinkedHashMap<String, Object>();
      }
      return mapValues;
    } else {
      // Index 0, or no selection at all, returns the raw text, including an empty string.
      return stringEdit.getText().toString();
    }
  }

}
