/*
 * Builds the dialogs for choosing conditions: a filterable list of existing conditions with usage
 * counts, a list of condition types for creating a new one, and a type list with one type already
 * checked. The three dialogs are built the same way. Each inflates a custom title and a list
 * layout, wires a hidden filter panel whose text drives the adapter's filter, creates the
 * AlertDialog, stores it in a one-element array so listeners built earlier can dismiss it, and
 * shows it. Results reach the caller through ConditionListener or ConditionTypeListener, or
 * through ConditionActivity started for result with request code 6. Long-press edit, copy and
 * delete in the existing-condition list go through dispatchConditionSelection and
 * confirmDeleteCondition.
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
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.condition.DoNothingCondition;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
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
 * Has no fields; each dialog keeps its state in locals and in one-element arrays captured by its
 * anonymous listeners.
 */
public final class ConditionDialogs {

  /**
   * actionOnCancel is the row checked when the dialog opens, and OK reports it if the user taps
   * nothing else. Tapping a row only moves the check mark. OK, Cancel, back and New each end the
   * dialog through actionListener or the type dialog.
   */
  public static void showExistingConditionDialog(final Activity activity, final ActionManagerService actionManagerService, final Condition2 actionOnCancel, final ConditionListener actionListener) {

    // The sorted copy is the adapter's data and also the list searched by indexOf at the end, so
    // both use the same order.
    final ArrayList<Condition2> conditions = new ArrayList<>(actionManagerService.getConditions().values());
    Collections.sort(conditions, new Comparator<Condition2>() {
      @Override
      public int compare(Condition2 dispatch1, Condition2 dispatch2) {
        return compareByName(dispatch1, dispatch2);
      }

      private int compareByName(Condition2 dispatch1, Condition2 dispatch2) {
        // The comparison ignores case, so "apple" sorts before "Banana".
        return dispatch1.getName().compareToIgnoreCase(dispatch2.getName());
      }
    });

    // The theme flag picks a pair of text colours from the light or the dark palette.
    final boolean lightTheme = ch.talnofen.ppam.androidautomagic.AutomagicApplication.isLightTheme(activity);

    final int disabledColor = activity.getResources().getColor(lightTheme ? R.color.flow_name_disabled_color_light : R.color.object_disabled_text_color);
    final int enabledColor = activity.getResources().getColor(lightTheme ? R.color.flow_name_enabled_color_light : R.color.object_enabled_text_color);

    // A one-element array lets the anonymous listeners replace the selection. getView reads it to
    // place the check mark, and the OK button reads it to report the choice.
    final Condition2[] conditionSelection = {actionOnCancel};

    // Titles are built once per condition before the adapter exists, so getView only looks them
    // up.
    final HashMap<Condition2, CharSequence> conditionTitles = new HashMap<>();

    for (Condition2 condition : conditions) {
      int executionCount = actionManagerService.getUsageCount(condition);
      String name = condition.getName();
      // The quantity string is picked by executionCount and also formatted with it. The title
      // becomes the name, a newline, then that text in brackets.
      String executionCountFormatted = activity.getResources().getQuantityString(R.plurals.used_n_times, executionCount, executionCount);
      SpannableString spannableString = new SpannableString(name + "\n[" + executionCountFormatted + "]");
      // The name is drawn in the enabled colour only if the condition is used at least once. An
      // empty name is skipped, so no span has zero length.
      if (name.length() > 0) {
        spannableString.setSpan(new ForegroundColorSpan(executionCount > 0 ? enabledColor : disabledColor), 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      }
      // The second span starts one character past the name, which skips the newline. For the name
      // "Foo" it runs from index 4 to the end and greys the bracketed count.
      spannableString.setSpan(new ForegroundColorSpan(disabledColor), name.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      conditionTitles.put(condition, spannableString);
    }

    final View dialogContent = activity.getLayoutInflater().inflate(R.layout.filtered_selection_list_layout, null);

    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

    // The dialog is created only near the end, so long-press handlers reach it through this
    // holder. It must be filled before any of them can run.
    @SuppressWarnings("unchecked") final AlertDialog[] dialogAccessor = new AlertDialog[1];

    final ArrayAdapterWithFilter<Condition2> conditionListAdapter;
    conditionListAdapter = new ArrayAdapterWithFilter<Condition2>(activity, R.layout.condition_list_row, R.id.name_text_view, conditions) {

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. A new row is inflated only when the list has no view to reuse.
        if (convertView == null) {
          convertView = activity.getLayoutInflater().inflate(R.layout.condition_list_row, null);
        }

        CheckedTextView view = (CheckedTextView) convertView;

        Condition2 action = getItem(position);

        // A DoNothingCondition row shows empty text instead of its precomputed title.
        if (action instanceof DoNothingCondition) {
          view.setText("");
        } else {
          view.setText(conditionTitles.get(action));
        }

        // The check uses identity, so only the exact object held in conditionSelection is marked.
        view.setChecked(action == conditionSelection[0]);

        return convertView;
      }

      @Override
      protected String toSearchString(Condition2 element) {
        if (element != null) {
          StringMatcher.LineCollector lineCollector = new StringMatcher.LineCollector();
          element.matches(lineCollector);
          return lineCollector.getText().toLowerCase();
        } else {
          return "";
        }
      }
    };

    View filteredTitleLayout = activity.getLayoutInflater().inflate(R.layout.filtered_dialog_title, null);
    ((TextView) filteredTitleLayout.findViewById(R.id.title_text_view)).setText(R.string.select_existing_condition_title);

    final ImageButton showFilterButton = (ImageButton) filteredTitleLayout.findViewById(R.id.show_filter_button);

    dialogBuilder.setCustomTitle(filteredTitleLayout);

    final ListView listView = (ListView) dialogContent.findViewById(R.id.list);
    // The list gets an explicit background colour only below Lollipop.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      listView.setBackgroundColor(activity.getResources().getColor(R.color.object_background_enabled));
    }
    final View filterPanel = dialogContent.findViewById(R.id.filter_panel);
    final EditText filterEditText = (EditText) dialogContent.findViewById(R.id.filter_edit_text);
    final ImageButton clearFilterButton = (ImageButton) dialogContent.findViewById(R.id.clear_filter_button);

    // The separator stays hidden until the filter panel is opened, and clearing the filter hides
    // it again.
    dialogContent.findViewById(R.id.separator).setVisibility(View.GONE);

    showFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opening the filter shows the separator and panel, focuses the text field and raises the
        // soft keyboard for it.
        dialogContent.findViewById(R.id.separator).setVisibility(View.VISIBLE);
        filterPanel.setVisibility(View.VISIBLE);
        filterEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterEditText, 0);
      }
    });

    clearFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogContent.findViewById(R.id.separator).setVisibility(View.GONE);
        // Emptying the text fires the watcher below, which re-filters with no text, before the
        // panel is hidden and the keyboard closed.
        filterEditText.setText("");
        filterPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
      }
    });

    filterEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable text) {
        // Every edit re-runs the adapter filter on the whole current text.
        conditionListAdapter.getFilter().filter(text);
      }
    });

    listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.list_separator)));
    listView.setDividerHeight(2);
    listView.setHeaderDividersEnabled(true);
    // Below Android M an empty, non-selectable header view is added, and a footer view likewise
    // below.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      listView.addHeaderView(new View(activity), null, false);
    }
    listView.setFooterDividersEnabled(true);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      listView.addFooterView(new View(activity), null, false);
    }

    listView.setAdapter(conditionListAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getItemAtPosition is used instead of the raw adapter because the position counts the
        // header view added below M.
        Condition2 condition = (Condition2) parent.getItemAtPosition(position);
        conditionSelection[0] = condition;
        // A tap only records the choice and redraws the check marks. The dialog stays open until a
        // button is pressed.
        conditionListAdapter.notifyDataSetChanged();
      }

    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        final Condition2 action = (Condition2) parent.getItemAtPosition(position);

        // Returning false for a DoNothingCondition leaves the long press unconsumed, and no
        // options menu opens.
        if (action instanceof DoNothingCondition) {
          return false;
        }

        String[] options = new String[]{activity.getResources().getString(R.string.edit), activity.getResources().getString(R.string.copy), activity.getResources().getString(R.string.delete)};

        AlertDialog.Builder optionsChooserBuilder = new AlertDialog.Builder(activity).setTitle(R.string.popup_menu_title).setItems(options, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // which indexes the options array: 0 edit, 1 copy, 2 delete. Edit and copy first
            // report the condition through dispatchConditionSelection and dismiss this dialog.
            // They then open ConditionActivity for it, and copy adds the "copy" flag. Delete asks
            // for confirmation and leaves this dialog open.
            switch (which) {
            case 0:
              dispatchConditionSelection(action, actionListener, actionManagerService);
              dialogAccessor[0].dismiss();
              Intent editIntent = new Intent(activity, ch.talnofen.ppam.androidautomagic.ConditionActivity.class);
              editIntent.putExtra("condition.name", action.getName());
              ActivityLauncher.startActivityForResultSafely(activity, editIntent, 6);
              return;
            case 1:
              dispatchConditionSelection(action, actionListener, actionManagerService);
              dialogAccessor[0].dismiss();
              Intent copyIntent = new Intent(activity, ch.talnofen.ppam.androidautomagic.ConditionActivity.class);
              copyIntent.putExtra("condition.name", action.getName());
              copyIntent.putExtra("copy", true);
              ActivityLauncher.startActivityForResultSafely(activity, copyIntent, 6);
              return;
            case 2:
              confirmDeleteCondition(conditionListAdapter, activity, actionManagerService, action);
              return;
            default:
              break;
            }
          }
        });
        optionsChooserBuilder.show();
        return true;
      }

    });

    dialogBuilder.setView(dialogContent);

    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The current selection may be null or deleted in the meantime. dispatchConditionSelection
        // then reports the service's default condition instead.
        dispatchConditionSelection(conditionSelection[0], actionListener, actionManagerService);
      }
    });

    dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancel and the back or outside cancel both end in actionListener.onCancel.
        actionListener.onCancel();
      }
    });

    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        actionListener.onCancel();
      }
    });

    dialogBuilder.setNeutralButton(R.string.new_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The New button hands actionListener to the type dialog. There, only a cancel reaches
        // onCancel, and picking a type starts ConditionActivity instead.
        showConditionTypeDialog(activity, actionListener);
      }
    });

    dialogAccessor[0] = dialogBuilder.create();
    // Setting the content again on the created dialog, with zero spacing, places the list flush to
    // the dialog edges.
    dialogAccessor[0].setView(dialogContent, 0, 0, 0, 0);

    DialogUtils.showWithKeyboard(dialogAccessor[0], filterEditText);

    dialogAccessor[0].show();

    // The initially checked condition is looked up in the sorted list. indexOf returns -1 when
    // that condition is null or not in the list.
    int selection = conditions.indexOf(conditionSelection[0]);
    listView.setSelection(selection);

  }

  /**
   * Lists the condition types from the registry. Picking one starts ConditionActivity with that
   * type's class name as preselectedConditionType, using request code 6, then closes the dialog.
   * conditionListener only hears a cancel.
   */
  private static void showConditionTypeDialog(final Activity activity, final ConditionListener conditionListener) {

    final ArrayList<TaggedComparableItem<Class<? extends Condition2>>> conditionTypes = ComponentRegistry.INSTANCE.listAvailableConditions(DoNothingCondition.class);

    final ArrayAdapterWithFilter<TaggedComparableItem<Class<? extends Condition2>>> adapter = new FilterableListAdapter<Class<? extends Condition2>>(activity, R.layout.component_type_list_row, R.id.name_text_view, conditionTypes) {
      @Override
      protected String toSearchString(TaggedComparableItem<Class<? extends Condition2>> element) {
        if (element != null) {
          // Type rows are filtered by their lowercased display name alone.
          return element.getName().toLowerCase();
        } else {
          return "";
        }
      }
    };

    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

    View dialogTitle = activity.getLayoutInflater().inflate(R.layout.filtered_dialog_title_tags, null);
    ((TextView) dialogTitle.findViewById(R.id.title_text_view)).setText(R.string.select_condition_type_title);

    // The view with id select_tags_button opens the tag grid. The one with id show_filter_button
    // only reveals the filter panel.
    ImageButton showFilterButton = (ImageButton) dialogTitle.findViewById(R.id.select_tags_button);
    ImageButton tagShowButton = (ImageButton) dialogTitle.findViewById(R.id.show_filter_button);

    dialogBuilder.setCustomTitle(dialogTitle);

    final View dialogContent = activity.getLayoutInflater().inflate(R.layout.filtered_selection_list_layout, null);

    final View filterPanel = dialogContent.findViewById(R.id.filter_panel);
    final ListView listView = (ListView) dialogContent.findViewById(R.id.list);
    final EditText filterEditText = (EditText) dialogContent.findViewById(R.id.filter_edit_text);
    final ImageButton clearFilterButton = (ImageButton) dialogContent.findViewById(R.id.clear_filter_button);

    // In this dialog the separator is hidden once and nothing shows it again.
    dialogContent.findViewById(R.id.separator).setVisibility(View.GONE);

    tagShowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        filterPanel.setVisibility(View.VISIBLE);
        filterEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterEditText, 0);
      }
    });

    showFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SelectionDialogs.showGridSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
          @Override
          public void onItemChosen(String name) {
            filterPanel.setVisibility(View.VISIBLE);
            filterEditText.requestFocus();
            // A chosen tag fills the filter with "tag:" plus the tag name and a trailing space,
            // which triggers the watcher. The cursor is then put at the end so typing can continue
            // after it.
            filterEditText.setText("tag:" + name + " ");
            filterEditText.setSelection(filterEditText.getText().length());
          }
        }, activity.getString(R.string.tags), ch.talnofen.ppam.androidautomagic.model.ComponentTag.getSortedTitles());
      }
    });

    clearFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        filterEditText.setText("");
        filterPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
      }
    });

    filterEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable text) {
        adapter.getFilter().filter(text);
      }
    });

    listView.setAdapter(adapter);

    dialogBuilder.setView(dialogContent);

    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        conditionListener.onCancel();
      }
    });
    // The dialog holder is filled below, before the dialog is shown, so the item click can dismiss
    // it.
    @SuppressWarnings("unchecked") final AlertDialog[] dialogAccessor = new AlertDialog[1];

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, ch.talnofen.ppam.androidautomagic.ConditionActivity.class);

        // getValue holds the condition class, and getName on it gives the fully qualified class
        // name passed in the extra.
        @SuppressWarnings("unchecked") TaggedComparableItem<Class<Condition2>> type = (TaggedComparableItem<Class<Condition2>>) parent.getItemAtPosition(position);
        intent.putExtra("preselectedConditionType", type.getValue().getName());
        ActivityLauncher.startActivityForResultSafely(activity, intent, 6);
        dialogAccessor[0].dismiss();
      }

    });

    dialogAccessor[0] = dialogBuilder.create();
    dialogAccessor[0].setView(dialogContent, 0, 0, 0, 0);

    DialogUtils.showWithKeyboard(dialogAccessor[0], filterEditText);

    dialogAccessor[0].show();

  }

  /**
   * Like the type dialog, but the row for the given class is checked and scrolled to. A pick is
   * returned through onTypeSelected, and no activity starts. A class missing from the registry's
   * name map yields null, so no row is checked and nothing is scrolled.
   */
  public static void showPreselectedConditionTypeDialog(final Activity activity, final Class<? extends Condition2> condition, final ConditionTypeListener conditionTypeListener) {
    // The preselected type is matched by its localized display name, not by class, for both the
    // check mark and the scroll.
    final String[] selectedCondition = {ComponentRegistry.INSTANCE.getLocalizedConditionNamesByClass().get(condition)};

    final ArrayList<TaggedComparableItem<Class<? extends Condition2>>> conditionTypes = ComponentRegistry.INSTANCE.listAvailableConditions(DoNothingCondition.class);

    final ArrayAdapterWithFilter<TaggedComparableItem<Class<? extends Condition2>>> adapter = new FilterableListAdapter<Class<? extends Condition2>>(activity, R.layout.component_type_list_row_checked, R.id.name_text_view, conditionTypes) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // The row is built by the superclass. Only a CheckedTextView row gets a check state.
        View view = super.getView(position, convertView, parent);
        if (view instanceof CheckedTextView) {
          final CheckedTextView check = (CheckedTextView) view;
          TaggedComparableItem<Class<? extends Condition2>> type = getItem(position);
          // Checks the row whose localized name equals the preselected one; with no preselected
          // name no row is checked.
          check.setChecked(((type.getName().equals(selectedCondition[0]))));
        }
        return view;
      }

      @Override
      protected String toSearchString(TaggedComparableItem<Class<? extends Condition2>> element) {
        if (element != null) {
          return element.getName().toLowerCase();
        } else {
          return "";
        }
      }
    };

    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

    View dialogTitle = activity.getLayoutInflater().inflate(R.layout.filtered_dialog_title_tags, null);
    ((TextView) dialogTitle.findViewById(R.id.title_text_view)).setText(R.string.select_condition_type_title);

    ImageButton showFilterButton = (ImageButton) dialogTitle.findViewById(R.id.select_tags_button);
    ImageButton tagShowButton = (ImageButton) dialogTitle.findViewById(R.id.show_filter_button);

    dialogBuilder.setCustomTitle(dialogTitle);

    final View dialogContent = activity.getLayoutInflater().inflate(R.layout.filtered_selection_list_layout, null);

    final View filterPanel = dialogContent.findViewById(R.id.filter_panel);
    final ListView listView = (ListView) dialogContent.findViewById(R.id.list);
    final EditText filterEditText = (EditText) dialogContent.findViewById(R.id.filter_edit_text);
    final ImageButton clearFilterButton = (ImageButton) dialogContent.findViewById(R.id.clear_filter_button);

    dialogContent.findViewById(R.id.separator).setVisibility(View.GONE);

    tagShowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        filterPanel.setVisibility(View.VISIBLE);
        filterEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterEditText, 0);
      }
    });

    showFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SelectionDialogs.showGridSelectDialog(activity, new SelectionDialogs.ItemChoiceListener() {
          @Override
          public void onItemChosen(String name) {
            filterPanel.setVisibility(View.VISIBLE);
            filterEditText.requestFocus();
            filterEditText.setText("tag:" + name + " ");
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
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
      }
    });

    filterEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable text) {
        adapter.getFilter().filter(text);
      }
    });

    listView.setAdapter(adapter);

    dialogBuilder.setView(dialogContent);

    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        conditionTypeListener.onCancel();
      }
    });
    @SuppressWarnings("unchecked") final AlertDialog[] dialogAccessor = new AlertDialog[1];

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The picked type's class goes to the listener, and the dialog is dismissed right after.
        @SuppressWarnings("unchecked") TaggedComparableItem<Class<? extends Condition2>> conditionType = (TaggedComparableItem<Class<? extends Condition2>>) parent.getItemAtPosition(position);
        conditionTypeListener.onTypeSelected(conditionType.getValue());
        dialogAccessor[0].dismiss();
      }

    });

    dialogAccessor[0] = dialogBuilder.create();
    dialogAccessor[0].setView(dialogContent, 0, 0, 0, 0);

    DialogUtils.showWithKeyboard(dialogAccessor[0], filterEditText);

    dialogAccessor[0].show();

    // A linear search finds the first type whose name matches. Its index in the unfiltered list is
    // used to scroll, after the dialog is shown.
    for (int i = 0; i < conditionTypes.size(); i++) {
      if (conditionTypes.get(i).getName().equals(selectedCondition[0])) {
        listView.setSelection(i);
        break;
      }
    }
  }

  // Falls back to the service's default condition when the selection is missing or no longer registered
  private static void dispatchConditionSelection(Condition2 selectedCondition, ConditionListener conditionListener, ActionManagerService actionManagerService) {
    // containsValue matches by equals over all registered conditions. A condition removed from the
    // service, for example through the long-press delete, fails it and falls back to the default
    // condition.
    if (selectedCondition != null && actionManagerService.getConditions().containsValue(selectedCondition)) {
      conditionListener.onConditionSelected(selectedCondition);
    } else {
      conditionListener.onConditionSelected(actionManagerService.getDoNothingCondition());
    }
  }

  private static void confirmDeleteCondition(final ArrayAdapterWithFilter<Condition2> conditionListAdapter, Activity activity, final ActionManagerService actionManagerService, final Condition2 action) {
    AlertDialog.Builder confirmationBuilder = new AlertDialog.Builder(activity);
    confirmationBuilder.setTitle(R.string.delete_condition);

    String message;
    // The map links each flow using the condition to a set whose size is shown beside the flow
    // name.
    Map<Flow, ? extends Set<?>> flowsOfCondition = actionManagerService.getFlowsUsingCondition(action);
    if (!flowsOfCondition.isEmpty()) {
      // For flows "A" with 2 entries and "B" with 1, the loop builds "A [2], B [1], ".
      StringBuilder flowsSb = new StringBuilder(200);
      for (Map.Entry<Flow, ? extends Set<?>> e : flowsOfCondition.entrySet()) {
        flowsSb.append(e.getKey().getName());
        flowsSb.append(" [").append(e.getValue().size()).append("], ");
      }
      // Removes the trailing ", ", giving "A [2], B [1]". This only runs for a non-empty map, so
      // at least one entry and its separator were appended.
      flowsSb.delete(flowsSb.length() - 2, flowsSb.length());
      message = activity.getString(R.string.delete_used_condition_confirmation_message, action.getName(), flowsSb.toString());
    } else {
      // An unused condition gets the simpler message that names only the condition.
      message = activity.getString(R.string.delete_condition_confirmation_message, action.getName());
    }

    confirmationBuilder.setMessage(message);
    confirmationBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The condition is removed from the service first, then from the adapter, so the open
        // selection list updates in place without a reload.
        actionManagerService.removeCondition(action);
        conditionListAdapter.remove(action);
      }
    });

    // Cancel only closes the confirmation, and the condition is kept.
    confirmationBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    confirmationBuilder.create().show();
  }

  /**
   * Callback for showPreselectedConditionTypeDialog. onTypeSelected gets the picked class, and
   * onCancel fires when the dialog is cancelled.
   */
  public interface ConditionTypeListener {
    void onTypeSelected(Class<? extends Condition2> type);

    void onCancel();
  }

  /**
   * Callback for showExistingConditionDialog. onConditionSelected receives the chosen condition or
   * the service's default condition. onCancel fires on Cancel, back, or a cancelled type dialog.
   */
  public interface ConditionListener {
    void onConditionSelected(Condition2 condition);

    void onCancel();
  }
}
