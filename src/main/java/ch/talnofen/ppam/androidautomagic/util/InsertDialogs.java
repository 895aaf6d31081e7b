/*
 * Builds pick-list dialogs that either insert snippets, function signatures or variable names into
 * an EditText or copy a variable name to the clipboard. The snippet and function dialogs follow
 * one pattern: an ArrayAdapterWithFilter renders and searches the items,
 * FilteredListDialogs.createFilteredListDialog builds the dialog and hands back its ListView
 * through a one-element array, and a click listener edits the text. The variable dialogs first ask
 * getRequirements which variable keys the selected flow element can see, found by walking flow
 * connections backwards in markReachableFlows. They then list the matching placeholders, with a
 * title checkbox that switches between the available set and the full set.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.FlowActivity;
import ch.talnofen.ppam.androidautomagic.FlowEditView;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.TriggerGroupNode;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionDefinition;
import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds static dialog builders only; no instance state survives between calls.
 */
public final class InsertDialogs {

  /**
   * Offers a fixed list of built-in snippets plus any extra ones, and replaces the current
   * selection of editText with the chosen snippet text.
   */
  public static void showSnippetDialog(final Activity caller, final EditText editText, PickerDialog... additionalDialogs) {

    // List order is display order: built-in operators, expressions, function examples and control
    // structures come first.
    final ArrayList<PickerDialog> dialogs = new ArrayList<>();

    dialogs.add(new PickerDialog(";", 1, 1));
    dialogs.add(new PickerDialog("()", 1, 1));
    dialogs.add(new PickerDialog("{}", 1, 1));
    dialogs.add(new PickerDialog("\"\"", 1, 1));
    
    dialogs.add(new PickerDialog(" = ", 3, 3));
    dialogs.add(new PickerDialog(" AND ", 5, 5));
    dialogs.add(new PickerDialog(" OR ", 4, 4));
    dialogs.add(new PickerDialog(" XOR ", 5, 5));
    dialogs.add(new PickerDialog(" NOT ", 5, 5));
    dialogs.add(new PickerDialog(" == ", 4, 4));
    dialogs.add(new PickerDialog(" != ", 4, 4));
    dialogs.add(new PickerDialog(" < ", 3, 3));
    dialogs.add(new PickerDialog(" <= ", 4, 4));
    dialogs.add(new PickerDialog(" > ", 3, 3));
    dialogs.add(new PickerDialog(" >= ", 4, 4));
    
    dialogs.add(new PickerDialog("[1 to 10]", 6, 8));

    dialogs.add(new PickerDialog("a=1+2", 0, 1));
    dialogs.add(new PickerDialog("b=a+1", 0, 1));
    dialogs.add(new PickerDialog("c=(a+1)*(b-3)", 0, 1));

    dialogs.add(new PickerDialog("global_a=1", 7, 8));
    
    dialogs.add(new PickerDialog("a=sqrt(9)", 0, 1));
    dialogs.add(new PickerDialog("tomorrow=addDays(triggertime, 1)", 0, 8));
    dialogs.add(new PickerDialog("yesterday=addDays(triggertime, -1)", 0, 9));
    dialogs.add(new PickerDialog("now=getDate()", 0, 3));
    dialogs.add(new PickerDialog("c=replace(\"hello automagic\", \"automagic\", \"world\")", 0, 1));
    dialogs.add(new PickerDialog("variable=getValue(\"variable\", 0) + 1", 0, 8));
    dialogs.add(new PickerDialog("nested=sqrt(pow(5, 2))", 0, 6));
    dialogs.add(new PickerDialog("matches(weather, \"(?i).*rain.*\")", 8, 15));
    dialogs.add(new PickerDialog("weather=evaluateXPathAsString(response, \"//forecast_conditions[1]/condition/@data\")", 30, 38));
    dialogs.add(new PickerDialog("matches(evaluateXPathAsString(response, \"//forecast_conditions[1]/condition/@data\"), \"(?i).*rain.*\")", 92, 96));

    // These three entries use the one-argument constructor, so no selection offsets are passed
    // here.
    dialogs.add(new PickerDialog("audioManager=callJavaMethod(getContext(), \"android.content.Context\", \"getSystemService(java.lang.String)\", \"audio\");\n"));
    dialogs.add(new PickerDialog("activityManager=callJavaMethod(getContext(), \"android.content.Context\", \"getSystemService(java.lang.String)\", \"activity\");\n"));
    dialogs.add(new PickerDialog("packageManager=callJavaMethod(getContext(), \"android.content.Context\", \"getPackageManager()\");\n"));

    dialogs.add(new PickerDialog("if ()\n{\n}", 4, 4));
    dialogs.add(new PickerDialog("if ()\n{\n}\nelse\n{\n}", 4, 4));
    dialogs.add(new PickerDialog("for (i in list)\n{\n}", 10, 14));
    dialogs.add(new PickerDialog("for (i in [1 to 10])\n{\n}", 23, 23));
    dialogs.add(new PickerDialog("while (condition)\n{\n}", 7, 16));

    // Extra dialogs are appended after the built-ins, so they appear at the bottom of the
    // unfiltered list.
    Collections.addAll(dialogs, additionalDialogs);

    final ArrayAdapterWithFilter<PickerDialog> listAdapter = new ArrayAdapterWithFilter<PickerDialog>(caller, R.layout.snippet_info_dialog_item, android.R.id.text1, dialogs) {

      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The base view binds the item's toString; rewriting text1 makes the row show getText()
        // whatever toString returns.
        View view = super.getView(position, convertView, parent);
        if (view != null) {
          TextView text1 = (TextView) view.findViewById(android.R.id.text1);
          text1.setText(getItem(position).getText());
        }

        return view;
      }

      @Override
      protected String toSearchString(PickerDialog pickerDialog) {
        // The filter matches against the raw snippet text; a null item maps to an empty search
        // string instead of failing.
        if (pickerDialog != null) {
          return pickerDialog.getText();
        }
        return "";
      }
    };

    // The one-element array works as an out parameter: createFilteredListDialog stores the
    // ListView it builds in slot 0, which is only read after that call returns.
    @SuppressWarnings("UnusedAssignment") final ListView[] listViewArray = new ListView[1];
    final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(caller, listAdapter, listViewArray, caller.getString(R.string.insert_snippet_title));

    // The click listener can only be attached once the dialog exists, because the ListView comes
    // from it.
    final ListView listView = listViewArray[0];
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final PickerDialog pickerDialog = (PickerDialog) parent.getItemAtPosition(position);

        // The dialog is closed first; the text edit and the keyboard request follow.
        dialog.dismiss();

        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        // getSelectionStart and getSelectionEnd return -1 when the field has no selection, and the
        // guard skips the insert then; a range with start after end is skipped too.
        if (start != -1 && end != -1 && start <= end) {
          // Replaces the selected range, which is empty when only a caret is set, with the snippet
          // text.
          Preconditions.requireNonNull(editText.getEditableText()).replace(start, end, pickerDialog.getText());
          // Both offsets count from where the snippet begins; with the caret at 10 and offsets 1
          // and 1 the cursor ends at 11, inside the first character pair of the snippet.
          editText.setSelection(start + pickerDialog.getSelectionStartOffset(), start + pickerDialog.getSelectionEndOffset());
          editText.requestFocus();
        }

        // The soft keyboard is requested 200 ms later, after the dialog has gone; this runs
        // whether or not the insert above took place.
        editText.postDelayed(new Runnable() {
          @Override
          public void run() {
            InputMethodManager mgr = (InputMethodManager) caller.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editText, 0);
          }
        }, 200);
      }
    });

    dialog.show();
  }

  /**
   * Uses the default snippet title and leaves the current selection as it is.
   */
  public static void showSnippetDialog(final Activity activity, final EditText editText, ArrayList<PickerDialog> snippets) {
    showSnippetDialog(activity, activity.getString(R.string.insert_snippet_title), editText, snippets, false);
  }
  
  /**
   * Unlike the varargs overload, the caller supplies the whole list and each item's inserter
   * decides how the text changes.
   */
  public static void showSnippetDialog(final Activity activity, String title, final EditText editText, ArrayList<PickerDialog> snippets, final boolean selectAllTextBeforeAddingSnippet) {
    
    final ArrayAdapterWithFilter<PickerDialog> listAdapter = new ArrayAdapterWithFilter<PickerDialog>(activity, R.layout.snippet_info_dialog_item, android.R.id.text1, snippets) {

      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view != null) {
          TextView text1 = (TextView) view.findViewById(android.R.id.text1);
          text1.setText(getItem(position).getText());
        }

        return view;
      }

      @Override
      protected String toSearchString(PickerDialog pickerDialog) {
        if (pickerDialog != null) {
          return pickerDialog.getText();
        }
        return "";
      }
    };

    @SuppressWarnings("UnusedAssignment") final ListView[] listViewArray = new ListView[1];
    final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(activity, listAdapter, listViewArray, title);

    final ListView listView = listViewArray[0];
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        // Selecting everything first means the inserter sees the entire content as the current
        // selection.
        if (selectAllTextBeforeAddingSnippet) {
          editText.selectAll();
        }

        final PickerDialog pickerDialog = (PickerDialog) parent.getItemAtPosition(position);

        // The inserter receives the item itself together with the activity and the field, so each
        // snippet can carry its own insertion logic.
        pickerDialog.getInserter().insert(pickerDialog, activity, editText);

        // Here the dialog is dismissed after the insert, the reverse of the varargs overload.
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * Should be called from the UI thread, as it displays a dialog. 
   * 
   * @param activity the activity to use
   * @param editText the edit text to manipulate
   * @param functionDefinitions the function definitions to use
   */
  public static void showFunctionDialog(final Activity activity, final EditText editText, final FunctionDefinition[]... functionDefinitions) {
    // The public entry point always inserts at the existing selection, never over the whole text.
    showFunctionDialog(activity, editText, false, functionDefinitions);
  }

  /**
   * Should be called from the UI thread, as it displays a dialog. 
   * 
   * @param activity the activity to use
   * @param editText the edit text to manipulate
   * @param selectAllBeforeDisplayingFunction whether the whole text is selected before the function is inserted
   * @param functionDefinitions the function definitions to use
   */
  private static void showFunctionDialog(final Activity activity, final EditText editText, final boolean selectAllBeforeDisplayingFunction, final FunctionDefinition[]... functionDefinitions) {
    // Evaluated once per dialog: for a "zh" default locale rows and search use the full
    // description, otherwise the short help and short description.
    final boolean notChinese = !"zh".equals(Locale.getDefault().getLanguage());

    final ArrayList<FunctionDefinition> infos = new ArrayList<>();
    // All passed arrays are flattened in the given order; a definition present in two arrays
    // appears twice.
    for (FunctionDefinition[] definition : functionDefinitions) {
      infos.addAll(Arrays.asList(definition));
    }

    // Removal goes through the iterator, since removing from the list inside a for-each loop would
    // throw ConcurrentModificationException.
    for (Iterator<FunctionDefinition> iterator = infos.iterator(); iterator.hasNext(); ) {
      FunctionDefinition functionDefinition = iterator.next();
      // Definitions whose owner is HIDDEN or UNOFFICIAL never reach the list.
      if (functionDefinition.getOwner() == FunctionDefinition.Visibility.HIDDEN || functionDefinition.getOwner() == FunctionDefinition.Visibility.UNOFFICIAL) {
        iterator.remove();
      }
    }

    final ArrayAdapterWithFilter<FunctionDefinition> listAdapter
        = new ArrayAdapterWithFilter<FunctionDefinition>(activity,
                                                         R.layout.function_info_dialog_item,
                                                         android.R.id.text1,
                                                         infos) {

      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        if (view != null) {
          TextView text1 = (TextView) view.findViewById(android.R.id.text1);
          TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text_view);

          final FunctionDefinition functionInfo = getItem(position);

          // The top line shows the signature; the description line below follows the locale choice
          // made above.
          text1.setText(functionInfo.getSignatureText());

          if (notChinese) {
            descriptionTextView.setText(functionInfo.getShortHelp());
          } else {
            descriptionTextView.setText(functionInfo.getDescriptionSpanned());
          }
        }

        return view;
      }

      @Override
      protected String toSearchString(FunctionDefinition functionDefinition) {
        if (functionDefinition != null) {
          // The search key is the signature text, a space, then the description, all lowercased
          // with the default locale, so typing part of either the name or the description finds
          // the function.
          return (functionDefinition.getSignatureHighlight().getText() + ' ' + (notChinese
                  ? functionDefinition.getShortDescription()
                  : functionDefinition.getDescription())).toLowerCase();
        }
        return "";
      }
    };

    @SuppressWarnings("UnusedAssignment") final ListView[] listViewArray = new ListView[1];
    // Same out-parameter handshake as in the snippet dialog; listViewArray[0] is filled by this
    // call.
    final AlertDialog dialog = FilteredListDialogs.createFilteredListDialog(activity, listAdapter, listViewArray, activity.getString(R.string.insert_function_title));

    final ListView listView = listViewArray[0];
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        if (selectAllBeforeDisplayingFunction) {
          editText.selectAll();
        }

        final FunctionDefinition functionDefinition = (FunctionDefinition) parent.getItemAtPosition(position);
        // The object from getPosition inserts the signature highlight, so the placement rules live
        // with each function definition rather than here.
        functionDefinition.getPosition().insert(functionDefinition.getSignatureHighlight(), activity, editText);

        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * By default only the predecessors of the selected element count, not the element itself.
   */
  public static HashSet<SettingKey> getRequirements() {
    return getRequirements(false);
  }

  /**
   * With all set to true the selected element's own variables are counted too. The result always
   * contains TRIGGER, TRIGGERTIME and FLOW_NAME, and holds only these three when no flow editor or
   * no selected element is present.
   */
  public static HashSet<SettingKey> getRequirements(boolean all) {
    HashSet<SettingKey> availableVariables;

    // The editor comes from a static accessor and is null when no flow editor is available.
    final FlowEditView flowEditView = FlowActivity.getFlowEditView();
    if (flowEditView != null) {
      final ArrayList<FlowItem> flowItems = flowEditView.getFlow().getContainers();

      final FlowItem selectedFlowContainer = flowEditView.getSelectedFlowContainer();
      if (selectedFlowContainer != null) {
        availableVariables = new HashSet<>(Arrays.asList(Variables.TRIGGER, Variables.TRIGGERTIME, Variables.FLOW_NAME));

        // The set doubles as the visited set for the recursive walk and as the result.
        final HashSet<FlowItem> reacableFlowItems = new HashSet<>();
        // When all is false the start is not pre-added, yet it can still enter the set if a loop
        // in the flow leads back to it.
        if (all) {
          reacableFlowItems.add(selectedFlowContainer);
        }
        boolean exceptionPresent = markReachableFlows(reacableFlowItems, selectedFlowContainer, flowItems);

        // Trigger groups contribute the variables of each of their triggers, conditions and
        // actions their own; other item types contribute nothing.
        for (final FlowItem reacableFlowItem : reacableFlowItems) {
          if (reacableFlowItem instanceof TriggerGroupNode) {
            for (final Trigger2 trigger : ((TriggerGroupNode) reacableFlowItem).getTriggers()) {
              availableVariables.addAll(trigger.getVariables());
            }
          } else if (reacableFlowItem instanceof ConditionElement) {
            availableVariables.addAll(((ConditionElement) reacableFlowItem).getCondition().getVariables());
          } else if (reacableFlowItem instanceof ActionElement) {
            availableVariables.addAll(((ActionElement) reacableFlowItem).getAction().getVariables());
          }
        }
        
        // Any EXCEPTION connection met on the way to the selected element makes the error message
        // and stack trace variables available.
        if (exceptionPresent) {
          availableVariables.add(Variables.ERROR_MESSAGE);
          availableVariables.add(Variables.EXCEPTION_STACKTRACE);
        }
      } else {
        availableVariables = new HashSet<>(Arrays.asList(Variables.TRIGGER, Variables.TRIGGERTIME, Variables.FLOW_NAME));
      }
    } else {
      availableVariables = new HashSet<>(Arrays.asList(Variables.TRIGGER, Variables.TRIGGERTIME, Variables.FLOW_NAME));
    }
    return availableVariables;
  }

  /**
   * Collects, depth first, every item from which startFlowItem can be reached along connections,
   * and returns true if any connection walked into a collected item or the start is of type
   * EXCEPTION. Example: with A connected to B and B to C, starting at C adds B, then recursing
   * from B adds A, and the walk from A finds no parents.
   */
  private static boolean markReachableFlows(final HashSet<FlowItem> reachableFlowItems, final FlowItem startFlowItem, final ArrayList<FlowItem> flowItems) {
    final HashSet<FlowItem> parentFlowItems = new HashSet<>();
    boolean exceptionPresent = false;
    // Each container is scanned for connections that target the start item; the break means only
    // the first such connection per container is looked at, so its type alone sets the exception
    // flag for that container.
    for (final FlowItem flowItem : flowItems) {
      final List<FlowConnection> connections = flowItem.getConnections();
      for (final FlowConnection connection : connections) {
        if (connection.getTarget() == startFlowItem) {
          parentFlowItems.add(flowItem);
          if (connection.getType() == ConnectionType.EXCEPTION) {
            exceptionPresent = true;
          }
          break;
        }
      }
    }
        
    // Items already in the set are not expanded again, which ends the recursion on cycles and
    // expands each item at most once.
    for (final FlowItem parentFlowItem : parentFlowItems) {
      if (!reachableFlowItems.contains(parentFlowItem)) {
        reachableFlowItems.add(parentFlowItem);

        // An exception edge found anywhere deeper in the walk is passed up to the caller.
        if (markReachableFlows(reachableFlowItems, parentFlowItem, flowItems)) {
          exceptionPresent = true;
        }
      }
    }
    return exceptionPresent;
  }

  /**
   * Inserts the chosen placeholder into editText at the current selection; group variables are
   * always included.
   */
  public static void showVariableDialog(final Activity activity, final EditText editText) {

    HashSet<SettingKey> availableVariables = getRequirements();
    // The available and full placeholder sets are both computed up front, so toggling the checkbox
    // only swaps lists without asking the flow again.
    TreeSet<String> availableVariablesSorted = Variables.collectPlaceholders(true, availableVariables, true);
    TreeSet<String> allVariablesSorted = Variables.collectPlaceholders(true, availableVariables, false);

    // The adapter clears and adds on the list it is given, so it gets its own copy; it starts out
    // showing the available variables.
    final ArrayList<String> pickerVariableList = new ArrayList<>(availableVariablesSorted);

    final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(activity, R.layout.variable_info_dialog_item, android.R.id.text1, pickerVariableList) {
      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        String name = getItem(position);
        text1.setText(name);
        return view;
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    View titleView = layoutInflater.inflate(R.layout.variable_dialog_title, null);
    CheckBox onlyAvailableVariablesCheckBox = (CheckBox) titleView.findViewById(R.id.only_available_variables_check_box);
    // Each toggle empties the adapter and refills it from the matching precomputed set.
    onlyAvailableVariablesCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
          listAdapter.clear();
          for (String variableName : availableVariablesSorted) {
            listAdapter.add(variableName);
          }
        } else {
          listAdapter.clear();
          for (String variableName : allVariablesSorted) {
            listAdapter.add(variableName);
          }
        }
      }
    });
    builder.setCustomTitle(titleView);

    // A list set through setAdapter closes the dialog after a click, so the listener only handles
    // the insert.
    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int position) {
        // The clicked position indexes the adapter's current contents, which follow the checkbox
        // state.
        String pickedVariableName = Preconditions.requireNonNull(listAdapter.getItem(position));

        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        if (start != -1 && end != -1 && start <= end) {
          Preconditions.requireNonNull(editText.getEditableText()).replace(start, end, pickedVariableName);
          // The caret goes right after the inserted name with nothing selected; start 5 and a
          // 9-character name put it at 14.
          editText.setSelection(start + pickedVariableName.length(), start + pickedVariableName.length());
          editText.requestFocus();

          // Here the keyboard is requested only when the insert actually happened.
          editText.postDelayed(new Runnable() {
            @Override
            public void run() {
              InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
              mgr.showSoftInput(editText, 0);
            }
          }, 200);
        }
      }
    });

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Variant without a text field: the chosen name is copied to the clipboard, optionally after
   * choosing a wrapped form. A non-null additionalVariables set is merged into both the available
   * and the full list, and includeGroupVariables controls the placeholder collection.
   */
  public static void showVariableDialog(final Context context, final boolean includeGroupVariables, final Set<String> additionalVariables, final ArrayList<AffixWrapper> affixWrappers) {
    HashSet<SettingKey> availableVariables = getRequirements();
    TreeSet<String> availableVariablesSorted = Variables.collectPlaceholders(includeGroupVariables, availableVariables, true);
    TreeSet<String> allVariablesSorted = Variables.collectPlaceholders(includeGroupVariables, availableVariables, false);

    if (additionalVariables != null) {
      availableVariablesSorted.addAll(additionalVariables);
      allVariablesSorted.addAll(additionalVariables);
    }

    final ArrayList<String> pickerVariableList = new ArrayList<>(availableVariablesSorted);

    final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(context, R.layout.variable_info_dialog_item, android.R.id.text1, pickerVariableList) {
      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        String name = getItem(position);
        text1.setText(name);
        return view;
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View titleView = layoutInflater.inflate(R.layout.variable_dialog_title, null);
    CheckBox onlyAvailableVariablesCheckBox = (CheckBox) titleView.findViewById(R.id.only_available_variables_check_box);
    onlyAvailableVariablesCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
          listAdapter.clear();
          for (String variableName : availableVariablesSorted) {
            listAdapter.add(variableName);
          }
        } else {
          listAdapter.clear();
          for (String variableName : allVariablesSorted) {
            listAdapter.add(variableName);
          }
        }
      }
    });
    builder.setCustomTitle(titleView);

    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int position) {
          String pickedVariableName = Preconditions.requireNonNull(listAdapter.getItem(position));

          // A name containing a comma, or having no wrappers at all, goes straight to the
          // clipboard; otherwise a second list offers the raw name followed by each wrapped form
          // in wrapper order.
          if (pickedVariableName.contains(",") || affixWrappers == null || affixWrappers.isEmpty()) {
            // Uses the android.text ClipboardManager, whose setText stores plain text.
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(pickedVariableName);
            Toast.makeText(context, R.string.pick_variable_done_message, Toast.LENGTH_LONG).show();
          } else {
            // Index 0 always holds the unwrapped name, so the second dialog always offers it as
            // its first entry.
            final ArrayList<String> problemIds = new ArrayList<>();
            problemIds.add(pickedVariableName);
            for (AffixWrapper affixWrapper : affixWrappers) {
              problemIds.add(affixWrapper.wrap(pickedVariableName));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The array shown in the dialog is also read in the click handler, so the 'which'
            // index maps back to exactly the string the user saw.
            final String[] items = problemIds.toArray(new String[problemIds.size()]);
            builder.setTitle(R.string.process_variable_title).setItems(items,
                                       new DialogInterface.OnClickListener() {
                                         public void onClick(final DialogInterface dialogInterface, int which) {
                                           // The 'which' argument contains the index position
                                           // of the selected item
                                           String clickedItem = items[which];
                                           ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                           clipboardManager.setText(clickedItem);
                                           Toast.makeText(context, R.string.pick_variable_done_message, Toast.LENGTH_LONG).show();
                                           dialogInterface.dismiss();
                                         }
                                       }).setCancelable(true);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
          }
        }
    });

    // The first-level dialog is built and shown here; the second one is created only when a name
    // is picked.
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }
  
}
