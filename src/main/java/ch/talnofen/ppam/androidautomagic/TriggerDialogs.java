/*
 * Builds the modal dialogs for triggers: a multi-select list of existing triggers with usage
 * counts and a long-press Edit/Copy/Delete menu, a picker that starts a new trigger of a chosen
 * type, and a single-choice trigger type picker. Each dialog inflates the same filtered list
 * layout and wires a show/clear filter panel whose text drives the adapter's filter. Each dialog
 * keeps its AlertDialog in a one-element array so that listeners registered before create() can
 * dismiss it later. Results go back through TriggerSelectionCallback or TriggerTypeCallback. The
 * existing-trigger dialog keeps its pending choices in a HashSet, and reportSelection copies that
 * set out at each hand-off.
 */
package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.ComponentTag;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.ppam.androidautomagic.util.FilterableListAdapter;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static dialog builders and the two callback interfaces they report to, so callers
 * never need an instance.
 */
public final class TriggerDialogs {

    /**
     * Lists every trigger from actionManagerService, sorted by name, with preselectedTriggers
     * checked. Tapping a row toggles it, OK reports the set, and Cancel or back calls onCancelled.
     * preselectedTriggers must be non-null, because HashSet.addAll throws on null.
     */
    public static void showTriggerSelectionDialog(final Activity activity,
                                                  final ActionManagerService actionManagerService,
                                                  List<Trigger2> preselectedTriggers,
                                                  final TriggerSelectionCallback callback) {
        // Sorting this copy leaves the service's map untouched. Its order is also the adapter's
        // unfiltered order, which the scroll step at the end relies on through indexOf.
        final List<Trigger2> triggers = new ArrayList<Trigger2>(actionManagerService.getTriggers().values());
        Collections.sort(triggers, new Comparator<Trigger2>() {
            @Override
            public int compare(Trigger2 trigger1, Trigger2 trigger2) {
                // Ignoring case keeps "alarm" and "Alarm" next to each other. Every trigger name
                // must be non-null or the sort throws.
                return trigger1.getName().compareToIgnoreCase(trigger2.getName());
            }
        });

        // The light theme needs its own pair of flow colours. The dark theme uses the generic
        // object enabled and disabled text colours.
        boolean check = AutomagicApplication.isLightTheme(activity);
        final int disabledFlowColor;
        final int enabledFlowColor;
        if (check) {
            disabledFlowColor = activity.getResources().getColor(R.color.flow_name_disabled_color_light);
            enabledFlowColor = activity.getResources().getColor(R.color.flow_name_enabled_color_light);
        } else {
            disabledFlowColor = activity.getResources().getColor(R.color.object_disabled_text_color);
            enabledFlowColor = activity.getResources().getColor(R.color.object_enabled_text_color);
        }

        // Duplicates in the preselection collapse here. Membership depends on Trigger2's equals
        // and hashCode, for both the checkmarks and the toggling.
        final HashSet<Trigger2> selected = new HashSet<Trigger2>();
        selected.addAll(preselectedTriggers);

        // The labels are built once per opening, so getView does no resource lookups or usage
        // counting while scrolling. The counts shown are the ones current when the dialog opened.
        final HashMap<Trigger2, SpannableString> spannedNames = new HashMap<Trigger2, SpannableString>();
        for (Trigger2 trigger : triggers) {
            int flowCount = actionManagerService.getUsageCount(trigger);
            String usedNTimes = activity.getResources().getQuantityString(R.plurals.used_n_times, flowCount, flowCount);
            String name = trigger.getName();
            // For a name of length 4 used in 2 flows, indices 0–3 hold the name, index 4 holds the
            // newline, and the bracketed usage text runs from 5 to the end. The two spans below
            // colour those two parts separately.
            SpannableString spannableName = new SpannableString(name + "\n[" + usedNTimes + "]");
            // An empty name gets no name span. The usage span still starts at index 1, just past
            // the newline.
            if (name.length() > 0) {
                // A trigger that no flow uses shows its name in the disabled colour. For example,
                // a count of 0 picks disabledFlowColor and a count of 2 picks enabledFlowColor.
                int foregroundColor = flowCount > 0 ? enabledFlowColor : disabledFlowColor;
                spannableName.setSpan(new ForegroundColorSpan(foregroundColor), 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            spannableName.setSpan(new ForegroundColorSpan(disabledFlowColor), name.length() + 1, spannableName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannedNames.put(trigger, spannableName);
        }

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.filtered_selection_list_layout, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is only created at the end of the method. Menu handlers defined before then
        // read it from this slot when they run.
        final AlertDialog[] dialogs = new AlertDialog[1];

        // Rows show a trigger's precomputed label and a checkmark. The check state comes from the
        // selected set, not from the ListView's choice mode.
        final ArrayAdapterWithFilter<Trigger2> adapter = new ArrayAdapterWithFilter<Trigger2>(activity, R.layout.trigger_list_row, R.id.name_text_view, triggers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.trigger_list_row, null);
                }

                // The cast holds only while the root of trigger_list_row is a CheckedTextView.
                CheckedTextView itemText = (CheckedTextView) convertView;
                Trigger2 item = getItem(position);

                itemText.setText(spannedNames.get(item));
                // Recycled views keep their old check state, so it is set again on every bind. A
                // toggle shows only after notifyDataSetChanged re-binds the rows.
                itemText.setChecked(selected.contains(item));

                return convertView;
            }

            @Override
            protected String toSearchString(Trigger2 el) {
                // The filter matches against all the lines the trigger's matchesFilter feeds into
                // the collector, lowercased, rather than only the name.
                if (el == null) {
                    return "";
                } else {
                    StringMatcher.LineCollector lineCollector = new StringMatcher.LineCollector();
                    el.matchesFilter(lineCollector);
                    return lineCollector.getText().toLowerCase();
                }
            }
        };

        final View filterPanel;
        final EditText filterEditText;
        ImageButton showFilterButton;
        ImageButton clearFilterButton;

        View titleView = layoutInflater.inflate(R.layout.filtered_dialog_title, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.title_text_view);
        titleTextView.setText(R.string.select_existing_trigger_title);
        showFilterButton = (ImageButton) titleView.findViewById(R.id.show_filter_button);
        builder.setCustomTitle(titleView);

        ListView triggerList = (ListView) view.findViewById(R.id.list);
        // Below Lollipop the list gets an explicit background colour. Newer versions keep the
        // layout's own background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // pre Lollipop
            //noinspection deprecation
            triggerList.setBackgroundColor(activity.getResources().getColor(R.color.object_background_enabled));
        }

        filterPanel = view.findViewById(R.id.filter_panel);
        filterEditText = (EditText) view.findViewById(R.id.filter_edit_text);
        clearFilterButton = (ImageButton) view.findViewById(R.id.clear_filter_button);

        // hide separator at the top
        view.findViewById(R.id.separator).setVisibility(View.GONE);

        // Opening the filter also shows the separator that was hidden above. It then focuses the
        // field and asks for the soft keyboard.
        showFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                filterPanel.setVisibility(View.VISIBLE);
                filterEditText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(filterEditText, 0);
            }
        });

        // Setting the text to "" fires afterTextChanged, which re-runs the filter with an empty
        // query before the panel is hidden.
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.separator).setVisibility(View.GONE);
                filterEditText.setText("");
                filterPanel.setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
            }
        });

        filterEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Filter.filter runs asynchronously, so the list updates shortly after each
                // keystroke rather than inside this call.
                adapter.getFilter().filter(s);
            }
        });

        triggerList.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.list_separator)));
        // The divider is 2 pixels high in the list_separator colour.
        triggerList.setDividerHeight(2);
        triggerList.setHeaderDividersEnabled(true);
        // Below Marshmallow an empty, non-selectable header and footer are added so dividers also
        // appear above the first row and below the last. These extra views shift list positions by
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // pre Marshmallow
            triggerList.addHeaderView(new View(activity), null, false);
        }
        triggerList.setFooterDividersEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// pre Marshmallow
            triggerList.addFooterView(new View(activity), null, false);
        }

        triggerList.setAdapter(adapter);
        triggerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition resolves through any header view, so the position maps to the
                // right trigger whether or not the header was added.
                Trigger2 trigger = ((Trigger2) parent.getItemAtPosition(position));
                if (selected.contains(trigger)) {
                    selected.remove(trigger);
                } else {
                    selected.add(trigger);
                }
                // This re-binds the visible rows so getView reflects the changed set.
                adapter.notifyDataSetChanged();
            }
        });
        // A long press opens an Edit/Copy/Delete menu for that row. Returning true consumes the
        // event, so the tap toggle does not also fire.
        triggerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Trigger2 selectedTrigger = ((Trigger2) parent.getItemAtPosition(position));
                String[] items = new String[]{activity.getResources().getString(R.string.edit),
                        activity.getResources().getString(R.string.copy),
                        activity.getResources().getString(R.string.delete)};
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.popup_menu_title)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The which values 0, 1 and 2 follow the order of items above:
                                // edit, copy, delete.
                                switch (which) {
                                    case 0: {
                                        // The pending selection is reported before dismissing so
                                        // toggles made so far reach the caller. dismiss() does not
                                        // fire the cancel listener, so onCancelled is not called
                                        // here. TriggerActivity opens the trigger by name with
                                        // request code 3.
                                        reportSelection(selected, callback);
                                        dialogs[0].dismiss();
                                        Intent intent = new Intent(activity, TriggerActivity.class);
                                        intent.putExtra("trigger.name", selectedTrigger.getName());
                                        ActivityLauncher.startActivityForResultSafely(activity, intent, 3);
                                        break;
                                    }
                                    case 1: {
                                        reportSelection(selected, callback);
                                        dialogs[0].dismiss();
                                        Intent intent = new Intent(activity, TriggerActivity.class);
                                        intent.putExtra("trigger.name", selectedTrigger.getName());
                                        // It is the same launch as Edit, plus the "copy" flag.
                                        intent.putExtra("copy", true);
                                        ActivityLauncher.startActivityForResultSafely(activity, intent, 3);
                                        break;
                                    }
                                    case 2: {
                                        // Delete reports the selection but leaves this dialog
                                        // open. The confirmation dialog then removes the trigger
                                        // from the set and the adapter if the user confirms.
                                        reportSelection(selected, callback);
                                        confirmDeleteTrigger(adapter, selected, activity, actionManagerService, selectedTrigger);
                                        break;
                                    }
                                }
                            }
                        })
                        .show();
                return true;
            }
        });
        builder.setView(view);

        // The set is reported as is, including an empty set when everything was unchecked.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportSelection(selected, callback);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancelled();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        });
        // The button closes this dialog, reports the selection, then chains into the new-trigger
        // type picker with the same callback.
        builder.setNeutralButton(R.string.new_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportSelection(selected, callback);
                showNewTriggerDialog(activity, callback);
            }
        });

        // The dialog is stored before it is shown, so every handler that reads the slot finds it
        // set.
        dialogs[0] = builder.create();

        // Setting the view again with zero spacing places the list flush inside the dialog frame.
        dialogs[0].setView(view, 0, 0, 0, 0);
        DialogUtils.showWithKeyboard(dialogs[0], filterEditText);
        dialogs[0].show();

        // Scrolls to the preselected trigger that comes first in sort order. If triggers at
        // indices 7 and 3 are selected, the minimum is 3. With nothing selected the value stays at
        // MAX_VALUE, which fails the bound check, so the list does not scroll.
        int firstSelectedIndex = Integer.MAX_VALUE;
        for (Trigger2 t : selected) {
            firstSelectedIndex = Math.min(firstSelectedIndex, triggers.indexOf(t));
        }
        if (firstSelectedIndex < adapter.getCount()) {
            triggerList.setSelection(firstSelectedIndex);
        }
    }

    /**
     * Lists the available trigger types for a new trigger. Picking one opens TriggerActivity with
     * the type's class name under "preselectedTriggerType" and request code 3, then closes. This
     * path calls no selection callback; only back or an outside touch reaches
     * callback.onCancelled.
     */
    private static void showNewTriggerDialog(final Activity activity, final TriggerSelectionCallback callback) {
        ArrayList<TaggedComparableItem<Class<? extends Trigger2>>> availableTriggers = ComponentRegistry.INSTANCE.listAvailableTriggers(new Class[0]);
        final FilterableListAdapter<Class<? extends Trigger2>> adapter = new FilterableListAdapter<Class<? extends Trigger2>>(activity, R.layout.component_type_list_row, R.id.name_text_view, availableTriggers) {
            @Override
            protected String toSearchString(TaggedComparableItem<Class<? extends Trigger2>> el) {
                if (el == null) {
                    return "";
                } else {
                    // Types are searched only by their displayed name, lowercased.
                    return el.getName().toLowerCase();
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        final View filterPanel;
        final EditText filterEditText;
        ImageButton showFilterButton;
        ImageButton clearFilterButton;

        final ImageButton selectTagsButton;

        View titleView = layoutInflater.inflate(R.layout.filtered_dialog_title_tags, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.title_text_view);
        titleTextView.setText(R.string.select_trigger_type_title);
        selectTagsButton = (ImageButton) titleView.findViewById(R.id.select_tags_button);
        showFilterButton = (ImageButton) titleView.findViewById(R.id.show_filter_button);
        builder.setCustomTitle(titleView);

        final View view = layoutInflater.inflate(R.layout.filtered_selection_list_layout, null);

        filterPanel = view.findViewById(R.id.filter_panel);
        ListView triggerTypeList = (ListView) view.findViewById(R.id.list);
        filterEditText = (EditText) view.findViewById(R.id.filter_edit_text);
        clearFilterButton = (ImageButton) view.findViewById(R.id.clear_filter_button);

        // hide separator at the top
        view.findViewById(R.id.separator).setVisibility(View.GONE);

        // Unlike the existing-trigger dialog, this one never shows the top separator.
        showFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPanel.setVisibility(View.VISIBLE);
                filterEditText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                inputMethodManager.showSoftInput(filterEditText, 0);
            }
        });

        // Choosing a tag writes "tag:" plus the tag title and a space into the filter box. That
        // fires afterTextChanged and runs the filter. The cursor moves to the end so more words
        // can be typed after it.
        selectTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectionDialogs.showGridSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        filterPanel.setVisibility(View.VISIBLE);
                        filterEditText.requestFocus();
                        filterEditText.setText("tag:" + item + " ");
                        filterEditText.setSelection(filterEditText.getText().length());
                    }
                }, activity.getString(R.string.tags), ComponentTag.getSortedTitles());
            }
        });

        // Clearing the text re-runs the filter with an empty query, so every type is listed again
        // before the panel hides.
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterEditText.setText("");
                filterPanel.setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
            }
        });

        filterEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }
        });

        triggerTypeList.setAdapter(adapter);

        builder.setView(view);
        // There are no buttons, so leaving without a choice is only possible by cancelling, which
        // reports onCancelled.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        });

        final AlertDialog[] dialogs = new AlertDialog[1];

        triggerTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent triggerEditIntent = new Intent(activity, TriggerActivity.class);
                // The unchecked cast relies on every adapter item being a TaggedComparableItem of
                // a Trigger2 class.
                TaggedComparableItem<Class<? extends Trigger2>> selectedItem = (TaggedComparableItem<Class<? extends Trigger2>>) parent.getItemAtPosition(position);
                triggerEditIntent.putExtra("preselectedTriggerType", selectedItem.getValue().getName());
                ActivityLauncher.startActivityForResultSafely(activity, triggerEditIntent, 3);
                // dismiss() after the launch does not fire the cancel listener, so a chosen type
                // never triggers onCancelled.
                dialogs[0].dismiss();
            }
        });

        dialogs[0] = builder.create();

        dialogs[0].setView(view, 0, 0, 0, 0);
        DialogUtils.showWithKeyboard(dialogs[0], filterEditText);
        dialogs[0].show();
    }

    /**
     * Single-choice picker for a trigger type. The row whose displayed name equals the localized
     * name of preSelectedType is shown checked and scrolled to. Tapping a row passes its class to
     * onTypeSelected and closes the dialog; back or an outside touch calls onCancelled.
     */
    public static void showTriggerTypeSelectionDialog(final Activity activity, final Class<? extends Trigger2> preSelectedType, final TriggerTypeCallback callback) {

        // Held in a one-element array so the adapter's getView can read it. If the preselected
        // type has no localized name this is null, and no row is shown checked.
        final String[] selectedTypeName = new String[]{ComponentRegistry.INSTANCE.getLocalizedTriggerNamesByClass().get(preSelectedType)};

        // The same list backs both the adapter and the final scroll search, so an index found
        // there is an unfiltered position.
        final ArrayList<TaggedComparableItem<Class<? extends Trigger2>>> availableTriggers = ComponentRegistry.INSTANCE.listAvailableTriggers(new Class[0]);
        final FilterableListAdapter<Class<? extends Trigger2>> adapter = new FilterableListAdapter<Class<? extends Trigger2>>(activity, R.layout.component_type_list_row_checked, R.id.name_text_view, availableTriggers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Rows are checked only when the row layout's view is a CheckedTextView. Otherwise
                // the view is returned as the base adapter built it.
                if (view instanceof CheckedTextView) {
                    CheckedTextView checkedTextView = (CheckedTextView) view;
                    // Rows are matched by localized name, not by class. A null selectedTypeName
                    // equals no name, so no row is checked.
                    checkedTextView.setChecked(getItem(position).getName().equals(selectedTypeName[0]));
                }
                return view;
            }

            @Override
            protected String toSearchString(TaggedComparableItem<Class<? extends Trigger2>> el) {
                if (el == null) {
                    return "";
                } else {
                    return el.getName().toLowerCase();
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        final View filterPanel;
        final EditText filterEditText;
        ImageButton showFilterButton;
        ImageButton clearFilterButton;

        ImageButton selectTagsButton;

        View titleView = layoutInflater.inflate(R.layout.filtered_dialog_title_tags, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.title_text_view);
        titleTextView.setText(R.string.select_trigger_type_title);
        selectTagsButton = (ImageButton) titleView.findViewById(R.id.select_tags_button);
        showFilterButton = (ImageButton) titleView.findViewById(R.id.show_filter_button);
        builder.setCustomTitle(titleView);

        final View view = layoutInflater.inflate(R.layout.filtered_selection_list_layout, null);

        filterPanel = view.findViewById(R.id.filter_panel);
        ListView triggerTypeList = (ListView) view.findViewById(R.id.list);
        filterEditText = (EditText) view.findViewById(R.id.filter_edit_text);
        clearFilterButton = (ImageButton) view.findViewById(R.id.clear_filter_button);

        // hide separator at the top
        view.findViewById(R.id.separator).setVisibility(View.GONE);

        showFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPanel.setVisibility(View.VISIBLE);
                filterEditText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                inputMethodManager.showSoftInput(filterEditText, 0);
            }
        });

        selectTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectionDialogs.showGridSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        filterPanel.setVisibility(View.VISIBLE);
                        filterEditText.requestFocus();
                        filterEditText.setText("tag:" + item + " ");
                        filterEditText.setSelection(filterEditText.getText().length());
                    }
                }, activity.getString(R.string.tags), ComponentTag.getSortedTitles());
            }
        });

        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterEditText.setText("");
                filterPanel.setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
            }
        });

        filterEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }
        });

        triggerTypeList.setAdapter(adapter);

        builder.setView(view);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        });

        final AlertDialog[] dialogs = new AlertDialog[1];

        triggerTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The callback gets the Class itself, not its name, and is called before the
                // dialog is dismissed.
                TaggedComparableItem<Class<? extends Trigger2>> selected = (TaggedComparableItem<Class<? extends Trigger2>>) parent.getItemAtPosition(position);
                callback.onTypeSelected(selected.getValue());
                dialogs[0].dismiss();
            }
        });

        dialogs[0] = builder.create();

        dialogs[0].setView(view, 0, 0, 0, 0);
        DialogUtils.showWithKeyboard(dialogs[0], filterEditText);
        dialogs[0].show();

        // Scrolls to the first type whose name matches the preselected name. If none matches, the
        // loop ends without scrolling.
        for (int i = 0; i < availableTriggers.size(); i++) {
            if (availableTriggers.get(i).getName().equals(selectedTypeName[0])) {
                triggerTypeList.setSelection(i);
                break;
            }
        }
    }

    /**
     * The callback gets a new ArrayList, so it may keep or modify the list without touching the
     * dialog's live set. Its order follows HashSet iteration, not the sorted display.
     */
    private static void reportSelection(Collection<Trigger2> pendingSelection, TriggerSelectionCallback callback) {
        ArrayList<Trigger2> newSelectedTriggers = new ArrayList<Trigger2>(pendingSelection);
        callback.onTriggersSelected(newSelectedTriggers);
    }

    /**
     * Asks before deleting a trigger. When flows use the trigger, the warning names those flows.
     * On OK the trigger is removed from the service, the pending selection and the adapter, so the
     * open list updates at once.
     */
    private static void confirmDeleteTrigger(final ArrayAdapterWithFilter<Trigger2> adapter,
                                             final HashSet<Trigger2> selected,
                                             Activity activity,
                                             final ActionManagerService actionManagerService,
                                             final Trigger2 trigger) {
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(activity);
        deleteBuilder.setTitle(R.string.delete_trigger_title);

        String message;
        Set<Flow> usages = trigger.getFlows();
        // With flows "A" and "B" the loop builds "A, B, ". Cutting the last 2 characters leaves
        // "A, B". The cut runs only when at least one flow was appended, so it never goes below
        // index 0.
        if (!usages.isEmpty()) {
            StringBuilder usedInFlowsStringBuilder = new StringBuilder(200);
            for (Flow flow : usages) {
                usedInFlowsStringBuilder.append(flow.getName()).append(", ");
            }
            usedInFlowsStringBuilder.delete(usedInFlowsStringBuilder.length() - 2, usedInFlowsStringBuilder.length());
            message = activity.getString(R.string.delete_used_trigger_confirmation_message, trigger.getName(), usedInFlowsStringBuilder.toString());
        } else {
            message = activity.getResources().getString(R.string.delete_trigger_confirmation_message, trigger.getName());
        }

        deleteBuilder.setMessage(message);
        deleteBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionManagerService.removeTrigger(trigger);
                selected.remove(trigger);
                // Removing the trigger from the adapter refreshes the visible list. Its
                // spannedNames entry stays in place but is no longer read.
                adapter.remove(trigger);
            }
        });
        // Cancel only closes the confirmation dialog and leaves the selection dialog unchanged.
        deleteBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no action
            }
        });
        deleteBuilder.create().show();
    }

    /**
     * Receives the result of showTriggerTypeSelectionDialog: either one chosen class or a
     * cancellation.
     */
    public interface TriggerTypeCallback {

        void onTypeSelected(Class<? extends Trigger2> type);

        void onCancelled();

    }

    /**
     * Receives results from showTriggerSelectionDialog. onTriggersSelected can be called more than
     * once per opening: Delete reports while the dialog stays open, then OK reports again. After
     * New, a cancelled type picker can follow a report with onCancelled.
     */
    public interface TriggerSelectionCallback {
        void onTriggersSelected(ArrayList<Trigger2> selectedTriggers);

        void onCancelled();
    }

}
