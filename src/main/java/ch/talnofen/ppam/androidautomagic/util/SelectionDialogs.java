package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class contains dialogs for selection purposes.
 */
public final class SelectionDialogs {

    /**
     * Shows a dialog with a list of checkboxes.
     *
     * @param activity    the Activity
     * @param textView    the TextView that contain the text to parse - when the user clicks Ok, the TextView are
     *                    updated with a string representation of the selected items
     * @param title       the dialog title
     * @param allItems    the list of all items
     * @param extraItem   an extra item, null means no extra item
     * @param isMultiline if true the TextView is interpreted as multiline context separated by <code>'\n'</code>
     */
    public static void showMultiSelectDialog(final Activity activity, final TextView textView, final String title, final List<String> allItems, final String extraItem, final boolean isMultiline) {
        showMultiSelectDialogSeparated(activity, textView, title, allItems, extraItem, true, isMultiline);
    }

    /**
     * Shows a dialog with a list of checkboxes for the keys of a map, with the values shown as descriptions.
     *
     * @param isSorted           whether to sort the elements or not
     * @param activity           the Activity
     * @param textView           the TextView that contain the text to parse - when the user clicks Ok, the TextView are
     *                           updated with a string representation of the selected items
     * @param trimStringsFromMap if true, the items parsed from the TextView are trimmed
     * @param title              the dialog title
     * @param allValues          the map of values (key -> description)
     * @param extraItem          an extra item, null means no extra item
     * @param isMultiline        if true the TextView is interpreted as multiline context separated by <code>'\n'</code>
     */
    public static void showMapMultiSelectDialog(final boolean isSorted, final Activity activity, final TextView textView, final boolean trimStringsFromMap, final String title, final Map<String, String> allValues, final String extraItem, final boolean isMultiline) {
        final Set<String> allItems;
        if (isSorted) {
            // In a case-insensitive TreeSet, keys that differ only in case collapse into one
            // entry. Only the first one added survives, so an item parsed from the text view can
            // hide a map key of other casing.
            allItems = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        } else {
            allItems = new LinkedHashSet<String>();
        }

        final String textViewText = textView.getText().toString().trim();
        // In multiline mode, newlines become commas first so one list parser handles both formats.
        // For example "a\nb" is parsed like "a,b".
        final List<String> selectedItems = ListParser.parseLine(isMultiline ? textViewText.replace('\n', ',') : textViewText);

        final Set<String> selectedItemsSet = new LinkedHashSet<String>();

        // The extra item is added before the parsed items, so it is always first in the selected
        // set. That makes it the target of the scroll-to-first-selected step below.
        if (extraItem != null) {
            allItems.add(extraItem);
            selectedItemsSet.add(extraItem);
        }

        // Blank entries are skipped, so empty text or stray separators add neither rows nor
        // selections. Items typed but not in the map still get rows, with an empty description.
        for (String selectedItem : selectedItems) {
            if (!"".equals(selectedItem.trim())) {
                if (trimStringsFromMap) {
                    allItems.add(selectedItem.trim());
                    selectedItemsSet.add(selectedItem.trim());
                } else {
                    allItems.add(selectedItem);
                    selectedItemsSet.add(selectedItem);
                }
            }
        }

        // Map keys are added last; in the unsorted case the extra item and parsed selections
        // therefore appear above them.
        allItems.addAll(allValues.keySet());

        // This array is the adapter's fixed row order. The scroll search below indexes into it,
        // not into the filtered view.
        final String all[] = allItems.toArray(new String[allItems.size()]);

        final ArrayAdapterWithFilter<String> adapter = new ArrayAdapterWithFilter<String>(activity, R.layout.small_font_multiselection_list_row, all) {

            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.small_font_multiselection_list_row, null);
                }
                final CheckedTextView checkedTextView = (CheckedTextView) convertView;
                final String item = getItem(index);
                final String description = allValues.get(item);
                final String descriptionString = (description == null ? "" : description);

                final SpannableString coloredText = new SpannableString(item + '\n' + descriptionString);
                // Only the key, the text before the newline, is bold. The description follows on
                // its own line.
                coloredText.setSpan(new StyleSpan(Typeface.BOLD), 0, item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                checkedTextView.setText(coloredText);
                checkedTextView.setChecked(selectedItemsSet.contains(item));

                return convertView;
            }

            @Override
            protected String toSearchString(String t) {
                if (t != null) {
                    String description = allValues.get(t);
                    if (description == null) {
                        description = "";
                    }
                    // Filtering matches on key plus description together, lowercased, so typing
                    // part of a description also finds its row.
                    return (t + " " + description).toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final FilteredListDialogs.SelectAllController selectAllController = new FilteredListDialogs.SelectAllController() {

            @Override
            public void onSelectAllChanged(final boolean isChecked) {
                if (isChecked) {
                    // Select-all adds only map keys. Extra or typed items not in the map keep
                    // their current state.
                    selectedItemsSet.addAll(allValues.keySet());
                } else {
                    // Clearing also unchecks the extra item; the Ok handler adds it back, so it is
                    // always written out.
                    selectedItemsSet.clear();
                }
                adapter.notifyDataSetChanged();
            }
        };

        final ListView[] listViewHolder = new ListView[1];

        final AlertDialog alertDialog = FilteredListDialogs.createFilteredListDialogWithOptions(activity, adapter, listViewHolder, title, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // just close
            }
        }, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The extra item is always part of the result, even after the user unchecks it or
                // clears everything.
                if (extraItem != null) {
                    if (!selectedItemsSet.contains(extraItem)) {
                        selectedItemsSet.add(extraItem);
                    }
                }

                final String selectedItemsList = ListParser.joinFields(selectedItemsSet);
                // The list string is converted back to newline separation in multiline mode. This
                // is the inverse of the parsing step above.
                final String selectedItemsString = (isMultiline ? selectedItemsList.replace(',', '\n') : selectedItemsList);
                textView.setText(selectedItemsString);
            }
        }, 0, null, selectAllController);

        // The select-all box starts checked only when every map key is selected. An empty set
        // never counts, even for an empty map. It is set silently so the selection is not
        // overwritten.
        selectAllController.setCheckedSilently(!selectedItemsSet.isEmpty() && selectedItemsSet.containsAll(allValues.keySet()));

        // The holder is filled by createFilteredListDialogWithOptions, so it must be read only
        // after that call.
        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The item is read through the adapter position, not from the all array, so it
                // stays right while a filter is active.
                final String item = (String) parent.getItemAtPosition(position);

                if (selectedItemsSet.contains(item)) {
                    selectedItemsSet.remove(item);
                } else {
                    selectedItemsSet.add(item);
                }

                // After each toggle the select-all box is resynced using the same rule as at
                // startup, without firing onSelectAllChanged.
                selectAllController.setCheckedSilently(!selectedItemsSet.isEmpty() && selectedItemsSet.containsAll(allValues.keySet()));

                adapter.notifyDataSetChanged();
            }
        });

        // scroll to the first selected item
        if (!selectedItemsSet.isEmpty()) {
            // The selected set keeps insertion order, so the first entry is the extra item if
            // there is one, otherwise the first parsed item.
            final String firstSelectedItem = selectedItemsSet.iterator().next();
            for (int i = 0; i < all.length; i++) {
                if (all[i].equals(firstSelectedItem)) {
                    listView.setSelection(i);
                    break;
                }
            }
        }

        alertDialog.show();
    }

    /**
     * Shows a dialog with a list of checkboxes for the keys of a map, with the values shown as descriptions.
     * The selected keys are passed to the listener when the user clicks Ok.
     *
     * @param activity            the Activity
     * @param multiChoiceListener callback that receives the selected keys
     * @param isSorted            whether to sort the elements or not
     * @param title               the dialog title
     * @param allValues           the map of values (key -> description)
     */
    public static void showMapMultiSelectCallbackDialog(Activity activity, final MultiChoiceListener multiChoiceListener, final boolean isSorted, final String title, final Map<String, String> allValues) {
        final Set<String> allItems;
        if (isSorted) {
            allItems = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        } else {
            allItems = new LinkedHashSet<String>();
        }

        final Set<String> selectedItems = new LinkedHashSet<String>();

        allItems.addAll(allValues.keySet());

        final String all[] = allItems.toArray(new String[allItems.size()]);

        final ArrayAdapterWithFilter<String> adapter = new ArrayAdapterWithFilter<String>(activity, R.layout.small_font_multiselection_list_row, all) {

            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.small_font_multiselection_list_row, null);
                }
                final CheckedTextView checkedTextView = (CheckedTextView) convertView;
                final String item = getItem(index);
                final String description = allValues.get(item);
                final String descriptionString = (description == null ? "" : description);

                final SpannableString coloredText = new SpannableString(item + '\n' + descriptionString);
                coloredText.setSpan(new StyleSpan(Typeface.BOLD), 0, item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                checkedTextView.setText(coloredText);
                checkedTextView.setChecked(selectedItems.contains(item));

                return convertView;
            }

            @Override
            protected String toSearchString(String t) {
                if (t != null) {
                    String description = allValues.get(t);
                    if (description == null) {
                        description = "";
                    }
                    return (t + " " + description).toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final FilteredListDialogs.SelectAllController selectAllController = new FilteredListDialogs.SelectAllController() {

            @Override
            public void onSelectAllChanged(final boolean isChecked) {
                if (isChecked) {
                    selectedItems.addAll(allValues.keySet());
                } else {
                    selectedItems.clear();
                }
                adapter.notifyDataSetChanged();
            }
        };

        final ListView[] listViewHolder = new ListView[1];
        final AlertDialog alertDialog = FilteredListDialogs.createFilteredListDialogWithOptions(activity, adapter, listViewHolder, title, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // just close
            }
        }, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The returned string is discarded; only the array passed to the listener is used.
                ListParser.joinFields(selectedItems);
                // Keys are passed in the order they were checked, or in map key order after
                // select-all, not in display order.
                multiChoiceListener.onSelectionsChanged(selectedItems.toArray(new String[selectedItems.size()]));
            }
        }, 0, null, selectAllController);

        selectAllController.setCheckedSilently(!selectedItems.isEmpty() && selectedItems.containsAll(allValues.keySet()));

        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String item = (String) parent.getItemAtPosition(position);

                if (selectedItems.contains(item)) {
                    selectedItems.remove(item);
                } else {
                    selectedItems.add(item);
                }

                selectAllController.setCheckedSilently(!selectedItems.isEmpty() && selectedItems.containsAll(allValues.keySet()));

                adapter.notifyDataSetChanged();
            }
        });

        // scroll to the first selected item
        if (!selectedItems.isEmpty()) {
            final String firstSelectedItem = selectedItems.iterator().next();
            for (int i = 0; i < all.length; i++) {
                if (all[i].equals(firstSelectedItem)) {
                    listView.setSelection(i);
                    break;
                }
            }
        }

        alertDialog.show();
    }

    /**
     * Shows a dialog with a list of checkboxes.
     *
     * @param activity    the Activity
     * @param textView    the TextView that contain the text to parse - when the user clicks Ok, the TextView are
     *                    updated with a string representation of the selected items
     * @param title       the dialog title
     * @param allItems    the list of all items
     * @param extraItem   an extra item, null means no extra item
     * @param isSorted    whether to sort the elements or not
     * @param isMultiline if true the TextView is interpreted as multiline context separated by <code>'\n'</code>
     */
    public static void showMultiSelectDialogSeparated(final Activity activity, final TextView textView, final String title, final List<String> allItems, final String extraItem, final boolean isSorted, final boolean isMultiline) {
        showMultiSelectDialogFull(activity, textView, title, allItems, extraItem, isSorted, isMultiline, 0, null);
    }

    /**
     * Shows a dialog with a list of checkboxes.
     *
     * @param activity          the Activity
     * @param textView          the TextView that contain the text to parse - when the user clicks Ok, the TextView are
     *                          updated with a string representation of the selected items
     * @param title             the dialog title
     * @param allItems          the list of all items
     * @param extraItem         an extra item, null means no extra item
     * @param isSorted          whether to sort the elements or not
     * @param isMultiline       if true the TextView is interpreted as multiline context separated by
     *                          <code>'\n'</code>
     * @param neutralButtonText the text of the neutral button
     * @param neutralClickListener the click listener of the neutral button
     */
    public static void showMultiSelectDialogFull(final Activity activity, final TextView textView, final String title, final List<String> allItems, final String extraItem, final boolean isSorted, final boolean isMultiline, final int neutralButtonText, final DialogInterface.OnClickListener neutralClickListener) {
        // Unlike the map variant, parsed items are added untrimmed. " a" and "a" can therefore
        // become separate rows.
        final Set<String> sortedItems;
        if (isSorted) {
            sortedItems = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        } else {
            sortedItems = new LinkedHashSet<String>();
        }

        sortedItems.addAll(allItems);

        final String textViewText = textView.getText().toString().trim();
        final List<String> selectedItems = ListParser.parseLine(isMultiline ? textViewText.replace('\n', ',') : textViewText);

        final Set<String> selectedItemsSet = new LinkedHashSet<String>();

        if (extraItem != null) {
            sortedItems.add(extraItem);
            selectedItemsSet.add(extraItem);
        }

        for (String selectedItem : selectedItems) {
            if (!"".equals(selectedItem.trim())) {
                sortedItems.add(selectedItem);
                selectedItemsSet.add(selectedItem);
            }
        }

        final String all[] = sortedItems.toArray(new String[sortedItems.size()]);

        // The index defaults to 0 (top) when nothing is selected. Otherwise it is the first row in
        // display order that is selected, not the first parsed item.
        int selectedItemIndex = 0;

        for (int i = 0; i < all.length; i++) {
            if (selectedItemsSet.contains(all[i])) {
                selectedItemIndex = i;
                break;
            }
        }

        final ArrayAdapterWithFilter<String> adapter = new ArrayAdapterWithFilter<String>(activity, R.layout.small_font_multiselection_list_row, all) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.small_font_multiselection_list_row, null);
                }
                final CheckedTextView checkedTextView = (CheckedTextView) convertView;
                final String item = getItem(index);

                checkedTextView.setText(item);
                checkedTextView.setChecked(selectedItemsSet.contains(item));

                return convertView;
            }

            @Override
            protected String toSearchString(String t) {
                if (t != null) {
                    return t.toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final FilteredListDialogs.SelectAllController selectAllController = new FilteredListDialogs.SelectAllController() {

            @Override
            public void onSelectAllChanged(final boolean isChecked) {
                if (isChecked) {
                    // Select-all adds the caller's items, not parsed or extra rows that are
                    // missing from allItems.
                    selectedItemsSet.addAll(allItems);
                } else {
                    selectedItemsSet.clear();
                }
                adapter.notifyDataSetChanged();
            }
        };

        final ListView[] listViewHolder = new ListView[1];
        final AlertDialog alertDialog = FilteredListDialogs.createFilteredListDialogWithOptions(activity, adapter, listViewHolder, title, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // just close
            }
        }, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The set is copied so that adding the extra item on Ok does not change the
                // dialog's own selection state.
                final List<String> sortedSelectedItems = new ArrayList<>(selectedItemsSet);
                if (extraItem != null) {
                    if (!sortedSelectedItems.contains(extraItem)) {
                        sortedSelectedItems.add(extraItem);
                    }
                }

                final String selectedItemsList = ListParser.joinFields(sortedSelectedItems);
                final String selectedItemsString = (isMultiline ? selectedItemsList.replace(',', '\n') : selectedItemsList);
                textView.setText(selectedItemsString);
            }
        }, neutralButtonText, neutralClickListener, selectAllController);

        // Select-all is judged against allItems only, so extra rows that are selected or not do
        // not affect it.
        selectAllController.setCheckedSilently(!selectedItemsSet.isEmpty() && selectedItemsSet.containsAll(allItems));

        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String item = (String) parent.getItemAtPosition(position);

                if (selectedItemsSet.contains(item)) {
                    selectedItemsSet.remove(item);
                } else {
                    selectedItemsSet.add(item);
                }

                selectAllController.setCheckedSilently(!selectedItemsSet.isEmpty() && selectedItemsSet.containsAll(allItems));

                adapter.notifyDataSetChanged();
            }
        });

        // The selection is applied after show(), once the list is attached to the shown dialog.
        alertDialog.show();

        final ListView mylist = listViewHolder[0];
        mylist.setSelection(selectedItemIndex);
    }

    /**
     * Shows a dialog with a list from which an item can be chosen.
     *
     * @param activity   Activity
     * @param textView   TextView that contains the text that keeps the selection
     * @param title      the dialog title
     * @param values     a list of values to choose from
     * @param chosenItem the chosen item or null if nothing has been chosen
     */
    public static void showSingleSelectDialog(final Activity activity, final TextView textView, final String title, final List<String> values, final String chosenItem) {
        final Set<String> sortedValues = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        sortedValues.addAll(values);

        final String all[] = sortedValues.toArray(new String[sortedValues.size()]);
        // Binary search with the same case-insensitive comparator as the TreeSet, so the index
        // matches the sorted array. If chosenItem is absent, the result is negative (-(insertion
        // point) - 1) and is passed as-is to setSelection. A null chosenItem gives -1.
        final int selectedItemIndex = chosenItem == null ? -1 : Arrays.binarySearch(all, chosenItem, String.CASE_INSENSITIVE_ORDER);

        final ArrayAdapterWithFilter<String> adapter = new ArrayAdapterWithFilter<String>(activity, R.layout.small_font_singleselection_list_row, all) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.small_font_singleselection_list_row, null);
                }
                final CheckedTextView checkedTextView = (CheckedTextView) convertView;
                final String item = getItem(index);
                checkedTextView.setText(item);
                // The check mark uses exact equals, while the scroll index uses the
                // case-insensitive search. A case-different chosenItem scrolls to a row but leaves
                // it unchecked.
                checkedTextView.setChecked(item.equals(chosenItem));

                return convertView;
            }

            @Override
            protected String toSearchString(String t) {
                if (t != null) {
                    return t.toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final ListView[] listViewHolder = new ListView[1];
        final AlertDialog alertDialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViewHolder, title);

        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String item = (String) parent.getItemAtPosition(position);
                // Choosing a row writes it into the text view and closes the dialog at once; no Ok
                // button is needed.
                textView.setText(item);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

        final ListView mylist = listViewHolder[0];
        mylist.setSelection(selectedItemIndex);
    }

    /**
     * Shows a dialog with a list from which an item can be chosen.
     *
     * @param activity   Activity
     * @param listener   callback that is called when an item was chosen
     * @param title      the dialog title
     * @param values     a list of values to choose from
     * @param isSorted   whether to sort the elements or not
     * @param chosenItem the chosen item or null if nothing has been chosen
     */
    public static void showListSingleSelectDialog(final Activity activity, final ItemChoiceListener listener, final String title, final List<String> values, final boolean isSorted, final String chosenItem) {
        final String all[];
        final int selectedItemIndex;

        if (isSorted) {
            final Set<String> sortedValues = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            sortedValues.addAll(values);
            all = sortedValues.toArray(new String[sortedValues.size()]);
            // Index found with the set's case-insensitive comparator; a missing item gives a
            // negative insertion-point value, not -1.
            selectedItemIndex = chosenItem == null ? -1 : Arrays.binarySearch(all, chosenItem, String.CASE_INSENSITIVE_ORDER);
        } else {
            all = values.toArray(new String[values.size()]);
            // The unsorted branch uses exact equals via indexOf, so a case-different chosenItem
            // gives -1. The sorted branch would still find it.
            selectedItemIndex = values.indexOf(chosenItem);
        }

        final ArrayAdapterWithFilter<String> adapter = new ArrayAdapterWithFilter<String>(activity, R.layout.small_font_singleselection_list_row, all) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.small_font_singleselection_list_row, null);
                }
                final CheckedTextView checkedTextView = (CheckedTextView) convertView;
                final String item = getItem(index);
                checkedTextView.setText(item);
                checkedTextView.setChecked(item.equals(chosenItem));

                return convertView;
            }

            @Override
            protected String toSearchString(String t) {
                if (t != null) {
                    return t.toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final ListView[] listViewHolder = new ListView[1];
        final AlertDialog alertDialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViewHolder, title);

        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String item = (String) parent.getItemAtPosition(position);
                listener.onItemChosen(item);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

        final ListView mylist = listViewHolder[0];
        mylist.setSelection(selectedItemIndex);
    }

    /**
     * Shows a dialog with a list from which an item can be chosen.
     *
     * @param activity   Activity
     * @param listener   callback that is called when an item was chosen
     * @param title      the dialog title
     * @param values     a list of values to choose from
     * @param isSorted   whether to sort the elements or not
     * @param chosenItem the chosen item or null if nothing has been chosen
     */
    public static void showCharSequenceSingleSelectDialog(final Activity activity, final ItemChoiceListener listener, final String title, final List<? extends CharSequence> values, final boolean isSorted, final String chosenItem) {
        final CharSequence all[];
        // -1 stays when chosenItem is not found, and it is passed straight to setSelection.
        int selectedItemIndex = -1;

        if (isSorted) {
            // Values compare by their string form ignoring case. Sequences equal in text but with
            // different styling collapse into one.
            final Set<CharSequence> sortedValues = new TreeSet<CharSequence>(new Comparator<CharSequence>() {
                @Override
                public int compare(final CharSequence lhs, final CharSequence rhs) {
                    return lhs.toString().compareToIgnoreCase(rhs.toString());
                }
            });
            sortedValues.addAll(values);
            all = sortedValues.toArray(new CharSequence[sortedValues.size()]);
        } else {
            all = values.toArray(new CharSequence[values.size()]);
        }

        for (int i = 0; i < all.length; i++) {
            // The match uses the exact string form, not the sorting comparator.
            if (all[i].toString().equals(chosenItem)) {
                selectedItemIndex = i;
                break;
            }
        }

        final ArrayAdapterWithFilter<CharSequence> adapter = new ArrayAdapterWithFilter<CharSequence>(activity, R.layout.small_font_noselection_list_row, all) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.small_font_noselection_list_row, null);
                }
                final TextView textView = (TextView) convertView;
                final CharSequence item = getItem(index);
                textView.setText(item);

                return convertView;
            }

            @Override
            protected String toSearchString(final CharSequence charSequence) {
                if (charSequence != null) {
                    return charSequence.toString().toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final ListView[] listViewHolder = new ListView[1];
        final AlertDialog alertDialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViewHolder, title);

        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final CharSequence item = (CharSequence) parent.getItemAtPosition(position);
                // Only the plain string is reported, so any styling on the chosen item is dropped.
                listener.onItemChosen(item.toString());
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

        final ListView mylist = listViewHolder[0];
        mylist.setSelection(selectedItemIndex);
    }

    /**
     * Shows a dialog with a list from which an item can be chosen.
     *
     * @param activity Activity
     * @param listener callback that is called when an item was chosen
     * @param title    the dialog title
     * @param values   a list of values to choose from
     */
    public static void showGridSelectDialog(final Activity activity, final ItemChoiceListener listener, final String title, final List<? extends CharSequence> values) {
        final CharSequence all[];

        all = values.toArray(new CharSequence[values.size()]);

        final View dialogView = activity.getLayoutInflater().inflate(R.layout.grid_selection_list_layout, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);

        final GridView gridView = (GridView) dialogView.findViewById(R.id.grid);

        alertDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The view is set again with zero spacing so the grid fills the dialog without the default
        // inset.
        alertDialog.setView(dialogView, 0, 0, 0, 0);

        gridView.setAdapter(new ArrayAdapter<CharSequence>(activity, R.layout.small_font_noselection_list_row, all) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TextView textView = (TextView) super.getView(position, convertView, parent);
                // Padding from the row layout is removed so cells pack tightly in the grid.
                textView.setPadding(0, 0, 0, 0);
                return textView;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final CharSequence item = (CharSequence) parent.getItemAtPosition(position);
                listener.onItemChosen(item.toString());
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows a dialog with a list from whitch an item can be chosen.
     *
     * @param activity Activity
     * @param textView TextView that contains the text that keeps the selection
     * @param title    the dialog title
     * @param values   a map of values (key -> description)
     * @param key      the key
     */
    public static void showMapSingleSelectDialog(final Activity activity, final TextView textView, final String title, final Map<String, String> values, final String key) {
        final Set<String> allItems = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        allItems.addAll(values.keySet());

        final String all[] = allItems.toArray(new String[allItems.size()]);

        // The array is sorted case-insensitively, so the key is searched with that comparator. A
        // missing key gives a negative insertion-point result that reaches setSelection.
        final int selectedItemIndex = Arrays.binarySearch(all, key, String.CASE_INSENSITIVE_ORDER);

        final ArrayAdapterWithFilter<String> adapter = new ArrayAdapterWithFilter<String>(activity, R.layout.small_font_singleselection_list_row, all) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.small_font_singleselection_list_row, null);
                }
                final CheckedTextView checkedTextView = (CheckedTextView) convertView;
                final String item = getItem(index);
                final String description = values.get(item);
                final String descriptionString = (description == null ? "" : description);

                final SpannableString coloredText = new SpannableString(item + '\n' + descriptionString);
                coloredText.setSpan(new StyleSpan(Typeface.BOLD), 0, item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                checkedTextView.setText(coloredText);
                checkedTextView.setChecked(item.equals(key));

                return convertView;
            }

            @Override
            protected String toSearchString(String t) {
                if (t != null) {
                    String description = values.get(t);
                    if (description == null) {
                        description = "";
                    }
                    return (t + " " + description).toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final ListView[] listViewHolder = new ListView[1];
        final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViewHolder, title);

        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String item = (String) parent.getItemAtPosition(position);
                textView.setText(item);
                dialog.dismiss();
            }
        });

        dialog.show();

        final ListView mylist = listViewHolder[0];
        mylist.setSelection(selectedItemIndex);
    }

    /**
     * Shows a dialog with a list from whitch an item can be chosen.
     *
     * @param activity Activity
     * @param listener callback that is called when an item was chosen
     * @param title    the dialog title
     * @param values   a map of values (key -> description)
     * @param key      the key
     */
    public static void showMapSingleChoiceDialog(final Activity activity, final ItemChoiceListener listener, final String title, final Map<String, String> values, final String key) {
        showSortedMapSingleChoiceDialog(activity, listener, title, values, true, key);
    }

    /**
     * Shows a dialog with a list from whitch an item can be chosen.
     *
     * @param activity Activity
     * @param listener callback that is called when an item was chosen
     * @param title    the dialog title
     * @param values   a map of values (key -> description)
     * @param isSorted whether to sort the elements or not
     * @param key      the key
     */
    public static void showSortedMapSingleChoiceDialog(final Activity activity, final ItemChoiceListener listener, final String title, final Map<String, String> values, final boolean isSorted, final String key) {
        final String all[];

        if (isSorted) {
            final Set<String> allItems = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            allItems.addAll(values.keySet());
            all = allItems.toArray(new String[allItems.size()]);
        } else {
            final Set<String> keys = values.keySet();
            all = keys.toArray(new String[keys.size()]);
        }

        // The sorted array is searched with the same comparator that built it, because
        // binarySearch needs that ordering. The unsorted key order is searched linearly with exact
        // equals. Either branch can give a negative index when the key is absent.
        final int selectedItemIndex = isSorted ? Arrays.binarySearch(all, key, String.CASE_INSENSITIVE_ORDER) : Arrays.asList(all).indexOf(key);

        final ArrayAdapterWithFilter<String> adapter = new ArrayAdapterWithFilter<String>(activity, R.layout.small_font_singleselection_list_row, all) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.small_font_singleselection_list_row, null);
                }
                final CheckedTextView checkedTextView = (CheckedTextView) convertView;
                final String item = getItem(index);
                String description = values.get(item);
                if (description == null) {
                    description = "";
                }
                // Descriptions over 500 characters are cut to 500 characters plus "...". For
                // example 600 characters become 503. Filtering still searches the full
                // description.
                if (description.length() > 500) {
                    description = description.substring(0, 500) + "...";
                }

                final SpannableString coloredText = new SpannableString(item + '\n' + description);
                coloredText.setSpan(new StyleSpan(Typeface.BOLD), 0, item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                checkedTextView.setText(coloredText);
                checkedTextView.setChecked(item.equals(key));

                return convertView;
            }

            @Override
            protected String toSearchString(String t) {
                if (t != null) {
                    String description = values.get(t);
                    if (description == null) {
                        description = "";
                    }
                    return (t + " " + description).toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final ListView[] listViewHolder = new ListView[1];
        final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViewHolder, title);

        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String item = (String) parent.getItemAtPosition(position);
                listener.onItemChosen(item);
                dialog.dismiss();
            }
        });

        dialog.show();

        final ListView mylist = listViewHolder[0];
        mylist.setSelection(selectedItemIndex);
    }

    /**
     * Shows a dialog with a list from whitch an item can be chosen.
     *
     * @param activity Activity
     * @param listener callback that is called when an item was chosen
     * @param title    the dialog title
     * @param values   a map of values (key -> description)
     * @param isSorted whether to sort the elements or not
     */
    public static void showMapIndexedListDialog(final Activity activity, final IndexedItemListener listener, final String title, final Map<String, String> values, final boolean isSorted) {
        final String all[];

        if (isSorted) {
            final Set<String> allItems = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            allItems.addAll(values.keySet());
            all = allItems.toArray(new String[allItems.size()]);
        } else {
            final Set<String> keys = values.keySet();
            all = keys.toArray(new String[keys.size()]);
        }

        final ArrayAdapterWithFilter<String> adapter = new ArrayAdapterWithFilter<String>(activity, R.layout.component_type_list_row, all) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.component_type_list_row, null);
                }
                final TextView textView = (TextView) convertView;
                final String item = getItem(index);
                String description = values.get(item);
                if (description == null) {
                    description = "";
                }
                if (description.length() > 500) {
                    description = description.substring(0, 500) + "...";
                }

                final SpannableString coloredText = new SpannableString(item + '\n' + description);
                coloredText.setSpan(new StyleSpan(Typeface.BOLD), 0, item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                textView.setText(coloredText);

                return convertView;
            }

            @Override
            protected String toSearchString(String t) {
                if (t != null) {
                    String description = values.get(t);
                    if (description == null) {
                        description = "";
                    }
                    return (t + " " + description).toLowerCase();
                } else {
                    return "";
                }
            }
        };

        final ListView[] listViewHolder = new ListView[1];
        final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(activity, adapter, listViewHolder, title);

        final ListView listView = listViewHolder[0];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String key = (String) parent.getItemAtPosition(position);
                // The adapter's row id is passed as the index. The key is passed alongside so
                // callers need not rely on that id.
                listener.onItemSelected((int) id, key);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Listener for a multiselection dialog.
     */
    public static interface MultiChoiceListener {

        /**
         * Is called when the ok button was pressed.
         *
         * @param selections the selected items
         */
        public void onSelectionsChanged(String... selections);
    }


    /**
     * Listener for selections in dialogs.
     */
    public static interface ItemChoiceListener {

        /**
         * Is called when the use has selected an item.
         *
         * @param selection the item that was selected
         */
        public void onItemChosen(String selection);
    }

    /**
     * Listener for selections in dialogs.
     */
    public static interface IndexedItemListener {

        /**
         * Is called when the use has selected an item.
         *
         * @param index     the id of the chosen entry
         * @param selection the item that was selected
         */
        public void onItemSelected(int index, String selection);
    }
}
