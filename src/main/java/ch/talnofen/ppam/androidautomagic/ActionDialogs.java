/*
 * Builds the modal dialogs used to choose an action: a list of existing action configs with their
 * usage counts, a list of action types for creating a new action, and a list of action types for
 * changing a type. Each dialog inflates the shared filtered list layout and wires a filter panel
 * whose text drives the adapter's filter. Results go back through a listener, or by starting
 * ActionActivity with request code 4. Single-element arrays carry the selection and the created
 * AlertDialog into anonymous listeners that are built before the dialog exists. The
 * existing-action picker sends its result through deliverSelectedAction, which falls back to the
 * service's do-nothing action, and its long-press menu can delete an action after
 * confirmDeleteAction lists where it is used.
 */
package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields, so each call builds a fresh dialog and shares no state with other calls.
 */
public final class ActionDialogs {

    /**
     * Callback for the existing-action picker. onActionSelected fires on OK and before the edit or
     * copy screens open, and onCancel fires on the negative button or when the dialog is
     * cancelled.
     */
    public interface ActionSelectionListener {
        /**
         * When called through deliverSelectedAction, this receives either a registered action or
         * the service's do-nothing action, never null.
         */
        void onActionSelected(ActionConfig newAction);

        void onCancel();
    }

    /**
     * Callback for the type dialog. onActionTypeSelected gets the class behind the clicked row,
     * and onCancel fires only when that dialog is cancelled.
     */
    public interface ActionTypeSelectionListener {
        void onActionTypeSelected(Class<? extends ActionConfig> actionType);

        void onCancel();
    }

    /**
     * currentAction is checked initially and may be null or no longer registered; in either case
     * OK delivers the do-nothing action. Only OK, edit and copy deliver a selection, and a row
     * click just moves the check mark.
     */
    public static void showExistingActionPicker(final Activity activity,
                                                final ActionManagerService actionManagerService,
                                                final ActionConfig currentAction,
                                                final ActionSelectionListener listener) {
        // Sorting works on this copy of the service's values, and the adapter and the delete path
        // both operate on this list.
        final ArrayList<ActionConfig> outputs =
                new ArrayList<>(actionManagerService.getActions().values());
        // The sort is case-insensitive by name, so "alpha", "Beta", "charlie" keep that order
        // rather than putting "Beta" first.
        Collections.sort(outputs, new Comparator<ActionConfig>() {
            public int compare(ActionConfig a1, ActionConfig a2) {
                return compareByName(a1, a2);
            }

            public int compareByName(ActionConfig a1, ActionConfig a2) {
                return a1.getName().compareToIgnoreCase(a2.getName());
            }
        });

        boolean isLightTheme = AutomagicApplication.isLightTheme(activity);

        // The disabled colour marks names of unused actions and the whole usage line; the enabled
        // colour marks names of used actions.
        final int disabledTextColor = activity.getResources().getColor(isLightTheme ? R.color.flow_name_disabled_color_light : R.color.object_disabled_text_color);
        final int enabledTextColor = activity.getResources().getColor(isLightTheme ? R.color.flow_name_enabled_color_light : R.color.object_enabled_text_color);

        // The array holds the current selection so the click listener can change it and getView
        // can read it.
        final ActionConfig[] selectedAction = new ActionConfig[] {currentAction};

        // The styled row texts are built once here, so getView does not recount usages for every
        // row it draws.
        final Map<ActionConfig, CharSequence> actionTextMap = new HashMap<>();

        for (ActionConfig output : outputs) {

            // The count is flow usages plus widget usages; a total of zero draws the name in the
            // disabled colour.
            int usageCount = actionManagerService.countFlowUsages(output) + actionManagerService.countWidgetUsages(output);

            String actionName = output.getName();
            // The plural form is chosen by usageCount, which is also passed as the format
            // argument, so 1 and 3 can use different wordings.
            String usage =  "[" + activity.getResources().getQuantityString(R.plurals.used_n_times, usageCount, usageCount) + "]";

            // The row text is the name, a newline, then the bracketed usage. For the name "Wifi"
            // (length 4), the name span covers 0–4 and the usage span runs from 5 to the end,
            // skipping the newline at index 4.
            SpannableString spannableString = new SpannableString(actionName + "\n" + usage);
            // An empty name gets no name span, and the usage span then starts at index 1, right
            // after the newline.
            if (actionName.length() > 0) {
                spannableString.setSpan(new ForegroundColorSpan(usageCount > 0 ? enabledTextColor : disabledTextColor), 0, actionName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            spannableString.setSpan(new ForegroundColorSpan(disabledTextColor), actionName.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionTextMap.put(output, spannableString);
        }

        final View listLayout = activity.getLayoutInflater().inflate(R.layout.filtered_selection_list_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The dialog is stored here after create, so the long-press menu can dismiss the picker.
        final AlertDialog[] dialogs = new AlertDialog[1];

        final ArrayAdapterWithFilter<ActionConfig> adapter = new ArrayAdapterWithFilter<ActionConfig>(activity, R.layout.action_list_row, R.id.name_text_view, outputs) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;

                // Reused rows are kept, and new ones come from action_list_row, whose root must be
                // a CheckedTextView because of the cast below.
                if (convertView == null) {
                    view = activity.getLayoutInflater().inflate(R.layout.action_list_row, null);
                } else {
                    view = convertView;
                }

                CheckedTextView checkedTextView = (CheckedTextView) view;

                ActionConfig item = getItem(position);
                // The do-nothing entry is shown as a blank row rather than with its name and usage
                // text.
                if (item instanceof DoNothingAction) {
                    checkedTextView.setText("");
                } else {
                    checkedTextView.setText(actionTextMap.get(item));
                }
                // The check uses reference equality with the current selection, and the click
                // listener calls notifyDataSetChanged so the marks are redrawn.
                checkedTextView.setChecked(item == selectedAction[0]);

                return view;
            }

            @Override
            protected String toSearchString(ActionConfig item) {
                if (item != null) {
                    StringMatcher.LineCollector lineCollector = new StringMatcher.LineCollector();
                    item.matchesFilter(lineCollector);
                    return lineCollector.getText().toLowerCase();
                } else {
                    return "";
                }
            }
        };

        View customTitleView = activity.getLayoutInflater().inflate(R.layout.filtered_dialog_title, null);

        ((TextView) customTitleView.findViewById(R.id.title_text_view)).setText(R.string.select_existing_action_title);

        ImageButton showFilterButton = customTitleView.findViewById(R.id.show_filter_button);

        builder.setCustomTitle(customTitleView);

        final ListView listView = listLayout.findViewById(R.id.list);
        // Below Lollipop the list background is set explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listView.setBackgroundColor(activity.getResources().getColor(R.color.object_background_enabled));
        }

        final View filterPanel = listLayout.findViewById(R.id.filter_panel);
        final EditText filterEditText = listLayout.findViewById(R.id.filter_edit_text);
        final ImageButton clearFilterButton = listLayout.findViewById(R.id.clear_filter_button);

        View separator = listLayout.findViewById(R.id.separator);
        // The separator stays hidden until the filter panel is opened and is hidden again by the
        // clear button.
        separator.setVisibility(View.GONE);

        // Opens the filter panel, focuses its field and asks the input method to show the keyboard
        // for it.
        showFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listLayout.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                filterPanel.setVisibility(View.VISIBLE);
                filterEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(filterEditText, 0);
            }
        });

        // Emptying the text first fires the watcher, which resets the filter to the full list
        // before the panel is hidden.
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listLayout.findViewById(R.id.separator).setVisibility(View.GONE);
                filterEditText.setText("");
                filterPanel.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
            }
        });

        // Every edit re-runs the adapter's filter with the whole current text.
        filterEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }
        });

        listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.list_separator)));
        listView.setDividerHeight(2);
        listView.setHeaderDividersEnabled(true);
        // Below M, empty non-selectable header and footer views are added so dividers show above
        // the first and below the last row. They shift positions by one, which is why clicks look
        // items up with getItemAtPosition instead of indexing outputs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listView.addHeaderView(new View(activity), null, false);
        }
        listView.setFooterDividersEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listView.addFooterView(new View(activity), null, false);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A click only moves the selection; nothing reaches the listener until OK, edit or
                // copy.
                selectedAction[0] = (ActionConfig) parent.getItemAtPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
        // The do-nothing row has no menu, so the long press returns false and is not consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                final ActionConfig item = (ActionConfig) parent.getItemAtPosition(position);
                if (!(item instanceof DoNothingAction)) {
                    // The menu order (edit, copy, delete) must match switch cases 0, 1 and 2.
                    final String[] menuItems = new String[] {
                            activity.getResources().getString(R.string.edit),
                            activity.getResources().getString(R.string.copy),
                            activity.getResources().getString(R.string.delete),
                    };

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.popup_menu_title)
                            .setItems(menuItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int menuItemPosition) {
                                    switch (menuItemPosition) {
                                        case 0:
                                            // The caller first receives the action, then the
                                            // picker closes and ActionActivity opens on that
                                            // action by name with request code 4.
                                            deliverSelectedAction(item, listener, actionManagerService);
                                            dialogs[0].dismiss();

                                            Intent intent = new Intent(activity, ActionActivity.class);
                                            intent.putExtra("action.name", item.getName());
                                            ActivityLauncher.startActivityForResultSafely(activity, intent, 4);
                                            break;
                                        case 1:
                                            deliverSelectedAction(item, listener, actionManagerService);
                                            dialogs[0].dismiss();

                                            Intent copyIntent = new Intent(activity, ActionActivity.class);
                                            copyIntent.putExtra("action.name", item.getName());
                                            // Same as edit, plus the "copy" extra.
                                            copyIntent.putExtra("copy", true);
                                            ActivityLauncher.startActivityForResultSafely(activity, copyIntent, 4);
                                            break;
                                        case 2:
                                            // Delete leaves the picker open; the row is removed
                                            // from the adapter only if the user confirms.
                                            confirmDeleteAction(adapter, activity, actionManagerService, item);
                                            break;
                                    }
                                }
                            })
                            .show();

                    // Returning true marks the long press as handled.
                    return true;
                } else {
                    return false;
                }
            }
        });

        builder.setView(listLayout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // If the selected action was deleted from this dialog, selectedAction still points
                // to it, but containsValue then fails, so the do-nothing action is delivered
                // instead.
                deliverSelectedAction(selectedAction[0], listener, actionManagerService);
            }
        });

        // The negative button and cancelling both report onCancel, so the caller always gets a
        // reply.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });

        // The neutral button closes the picker and opens the type list; that dialog uses this
        // listener only for onCancel.
        builder.setNeutralButton(R.string.new_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showNewActionTypeDialog(activity, listener);
            }
        });

        dialogs[0] = builder.create();
        // The zero spacing lays the list out without extra dialog padding around the view set on
        // the builder.
        dialogs[0].setView(listLayout, 0, 0, 0, 0);
        DialogUtils.showWithKeyboard(dialogs[0], filterEditText);
        dialogs[0].show();

        // Scrolls to the preselected action's position in the sorted list.
        listView.setSelection(outputs.indexOf(selectedAction[0]));
    }

    /**
     * Lists the registered action types. Clicking one closes the dialog and opens ActionActivity
     * with the type's class name as preselectedActionType, under request code 4; the listener only
     * hears onCancel.
     */
    private static void showNewActionTypeDialog(final Activity activity,
                                                final ActionSelectionListener listener) {

        final ArrayList<TaggedComparableItem<Class<? extends ActionConfig>>> values = ComponentRegistry.INSTANCE.listAvailableActions(DoNothingAction.class);

        final FilterableListAdapter<Class<? extends ActionConfig>> adapter = new FilterableListAdapter<Class<? extends ActionConfig>>(activity, R.layout.component_type_list_row, R.id.name_text_view, values) {

            @Override
            protected String toSearchString(TaggedComparableItem<Class<? extends ActionConfig>> item) {
                if (item != null) {
                    return item.getName().toLowerCase();
                } else {
                    return "";
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View customTitleView = activity.getLayoutInflater().inflate(R.layout.filtered_dialog_title_tags, null);
        ((TextView) customTitleView.findViewById(R.id.title_text_view)).setText(R.string.select_action_type_title);
        ImageButton selectTagsButton = customTitleView.findViewById(R.id.select_tags_button);
        ImageButton showFilterButton = customTitleView.findViewById(R.id.show_filter_button);
        builder.setCustomTitle(customTitleView);

        View listLayout = activity.getLayoutInflater().inflate(R.layout.filtered_selection_list_layout, null);

        final View filterPanel = listLayout.findViewById(R.id.filter_panel);
        
        ListView listView = listLayout.findViewById(R.id.list);
        final EditText filterEditText = listLayout.findViewById(R.id.filter_edit_text);
        final ImageButton clearFilterButton = listLayout.findViewById(R.id.clear_filter_button);

        // The separator is hidden here, and unlike in the picker no button shows it again.
        listLayout.findViewById(R.id.separator).setVisibility(View.GONE);

        showFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filterPanel.setVisibility(View.VISIBLE);
                filterEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(filterEditText, 0);
            }
            
        });

        // Opens a grid of the sorted tag titles. Choosing title T fills the filter with "tag:T "
        // and puts the cursor at the end, so the user can keep typing after the tag.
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
            public void onClick(View v) {
                // Clearing the text resets the filter through the watcher before the panel is
                // hidden.
                filterEditText.setText("");
                filterPanel.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
            }
        });

        filterEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }
        });

        listView.setAdapter(adapter);

        builder.setView(listLayout);

        // There are no buttons, so a row click or a cancel are the only ways out, and only the
        // cancel is reported to the listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });

        // The dialog is stored here after create, so the item click can dismiss it.
        final AlertDialog[] dialogs = new AlertDialog[1];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TaggedComparableItem<Class<? extends ActionConfig>> item = (TaggedComparableItem<Class<? extends ActionConfig>>) parent.getItemAtPosition(position);
                
                Intent intent = new Intent(activity, ActionActivity.class);
                // Class.getName gives the binary class name that ActionActivity receives as the
                // preselected type.
                intent.putExtra("preselectedActionType", item.getValue().getName());
                // The dialog is dismissed before the activity starts.
                dialogs[0].dismiss();
                ActivityLauncher.startActivityForResultSafely(activity, intent, 4);
            }
        });

        dialogs[0] = builder.create();
        dialogs[0].setView(listLayout, 0, 0, 0, 0);
        DialogUtils.showWithKeyboard(dialogs[0], filterEditText);
        dialogs[0].show();
    }

    /**
     * Same list as the new-type dialog, but with check marks. The current type is marked by its
     * localized name, and a click reports the chosen class to the listener.
     */
    public static void showActionTypeDialog(final Activity activity,
                                            final Class<? extends ActionConfig> currentActionType,
                                            final ActionTypeSelectionListener listener) {

        // The current type's localized name is looked up; if the class has no entry this is null,
        // so no row is checked and the list is not scrolled.
        final String[] selectedActionName = new String[] { ComponentRegistry.INSTANCE.getLocalizedActionNamesByClass().get(currentActionType) };

        final ArrayList<TaggedComparableItem<Class<? extends ActionConfig>>> values = ComponentRegistry.INSTANCE.listAvailableActions(DoNothingAction.class);

        final FilterableListAdapter<Class<? extends ActionConfig>> adapter = new FilterableListAdapter<Class<? extends ActionConfig>>(activity, R.layout.component_type_list_row_checked, R.id.name_text_view, values) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter builds the row; only CheckedTextView rows get a check state.
                View view = super.getView(position, convertView, parent);

                if (view instanceof CheckedTextView) {
                    CheckedTextView checkedTextView = (CheckedTextView) view;
                    // The match is on the display name string, not on the class itself.
                    checkedTextView.setChecked(getItem(position).getName().equals(selectedActionName[0]));
                }

                return view;
            }

            @Override
            protected String toSearchString(TaggedComparableItem<Class<? extends ActionConfig>> item) {
                if (item != null) {
                    return item.getName().toLowerCase();
                } else {
                    return "";
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View customTitleView = activity.getLayoutInflater().inflate(R.layout.filtered_dialog_title_tags, null);
        ((TextView) customTitleView.findViewById(R.id.title_text_view)).setText(R.string.select_action_type_title);
        ImageButton selectTagsButton = customTitleView.findViewById(R.id.select_tags_button);
        ImageButton showFilterButton = customTitleView.findViewById(R.id.show_filter_button);
        builder.setCustomTitle(customTitleView);

        View listLayout = activity.getLayoutInflater().inflate(R.layout.filtered_selection_list_layout, null);

        final View filterPanel = listLayout.findViewById(R.id.filter_panel);
        
        ListView listView = listLayout.findViewById(R.id.list);
        final EditText filterEditText = listLayout.findViewById(R.id.filter_edit_text);
        final ImageButton clearFilterButton = listLayout.findViewById(R.id.clear_filter_button);

        listLayout.findViewById(R.id.separator).setVisibility(View.GONE);

        showFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filterPanel.setVisibility(View.VISIBLE);
                filterEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(filterEditText, 0);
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
            public void onClick(View v) {
                filterEditText.setText("");
                filterPanel.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
            }
        });

        filterEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }
        });

        listView.setAdapter(adapter);

        builder.setView(listLayout);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });

        final AlertDialog[] dialogs = new AlertDialog[1];

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TaggedComparableItem<Class<? extends ActionConfig>> item = (TaggedComparableItem<Class<? extends ActionConfig>>) parent.getItemAtPosition(position);
                // The type is reported first and the dialog closed afterwards; there is no OK
                // button to confirm.
                listener.onActionTypeSelected(item.getValue());
                dialogs[0].dismiss();
            }
        });

        dialogs[0] = builder.create();
        dialogs[0].setView(listLayout, 0, 0, 0, 0);
        DialogUtils.showWithKeyboard(dialogs[0], filterEditText);
        dialogs[0].show();
        
        // After showing, the list scrolls to the first row whose name matches the current type.
        // The list has no header view, so index i in values is also its list position.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getName().equals(selectedActionName[0])) {
                listView.setSelection(i);
                break;
            }
        }
    }

    /**
     * The listener always gets a non-null action: the given one if the service still holds it,
     * otherwise the do-nothing action.
     */
    private static void deliverSelectedAction(ActionConfig selectedAction,
                                              ActionSelectionListener listener,
                                              ActionManagerService actionManagerService) {
        // containsValue catches both a null selection and an action removed since the dialog
        // opened.
        if ((selectedAction != null) && actionManagerService.getActions().containsValue(selectedAction)) {
            listener.onActionSelected(selectedAction);
        } else {
            listener.onActionSelected(actionManagerService.getDoNothingAction());
        }
    }

    /**
     * Asks for confirmation before deleting. The message names the flows and widgets that use the
     * action, with a per-owner count taken from the size of each usage set.
     */
    private static void confirmDeleteAction(final ArrayAdapterWithFilter<ActionConfig> outputListAdapter,
                                            final Activity activity,
                                            final ActionManagerService actionManagerService,
                                            final ActionConfig action) {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(activity);

        confirmDialogBuilder.setTitle(R.string.delete_action);

        final Map<Flow, ? extends Set<?>> usagesByFlow = actionManagerService.findFlowUsages(action);
        final Map<Widget, ? extends Set<?>> usagesByWidget = actionManagerService.findWidgetUsages(action);

        String message;
        // With no usages the plain message is used; otherwise one of three messages, depending on
        // whether flows, widgets or both use the action.
        if (usagesByFlow.isEmpty() && usagesByWidget.isEmpty()) {
            message = activity.getString(R.string.delete_action_confirmation_message, action.getName());
        } else {
            StringBuilder flowsUsingConfigBuilder = new StringBuilder(200);
            for (Map.Entry<Flow, ? extends Set<?>> entry : usagesByFlow.entrySet()) {
                // Each entry adds "Name [count], ", for example "Flow A [2], Flow B [1], ", and
                // the last two characters are then cut to leave "Flow A [2], Flow B [1]".
                flowsUsingConfigBuilder.append(entry.getKey().getName()).append(" [").append(entry.getValue().size()).append("], ");
            }
            if (flowsUsingConfigBuilder.length() > 0) {
                flowsUsingConfigBuilder.delete(flowsUsingConfigBuilder.length() - 2, flowsUsingConfigBuilder.length());
            }

            StringBuilder widgetsUsingConfigBuilder = new StringBuilder(200);
            for (Map.Entry<Widget, ? extends Set<?>> entry : usagesByWidget.entrySet()) {
                widgetsUsingConfigBuilder.append(entry.getKey().getName()).append(" [").append(entry.getValue().size()).append("], ");
            }
            if (widgetsUsingConfigBuilder.length() > 0) {
                widgetsUsingConfigBuilder.delete(widgetsUsingConfigBuilder.length() - 2, widgetsUsingConfigBuilder.length());
            }

            // Both lists are passed only when both are non-empty. Reaching the final else means
            // only widgets use the action.
            if (!usagesByFlow.isEmpty() && !usagesByWidget.isEmpty()) {
                message = activity.getString(R.string.delete_used_action_confirmation_message_flow_widget,
                        action.getName(), flowsUsingConfigBuilder.toString(), widgetsUsingConfigBuilder.toString());
            } else if (!usagesByFlow.isEmpty()) {
                message = activity.getString(R.string.delete_used_action_confirmation_message_flow,
                        action.getName(), flowsUsingConfigBuilder.toString());
            } else {
                message = activity.getString(R.string.delete_used_action_confirmation_message_widget,
                        action.getName(), widgetsUsingConfigBuilder.toString());
            }
        }

        confirmDialogBuilder.setMessage(message);
        confirmDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The action is removed from the service first, then from the adapter so its row
                // disappears from the still-open picker.
                actionManagerService.removeAction(action);
                outputListAdapter.remove(action);
            }
        });
        // Cancel does nothing beyond the dialog's own dismissal.
        confirmDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        confirmDialogBuilder.create().show();
    }

}
