/*
 * Runs one flow step that queries an Android content provider and stores the returned rows,
 * reshaped, in a flow variable. The settings live in plain fields. createEditorView fills a form
 * from them and readEditorView copies the form back. writeXml and readXml persist them under
 * matching tag names, and equals and hashCode compare them. At run time execute resolves
 * placeholders in each setting against the flow context and runs the query on a background task.
 * onFinished then reshapes the rows according to ResultType and resumes the flow through
 * flow.actionFinished, passing along any Throwable. Each of the three enabled flags decides
 * whether its text is sent to the provider or replaced by null.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.EmptyTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An Action that query all kinds of data from a ContentProvider
 * <p>
 */
@SuppressWarnings("PMD.ExcessiveClassLength")
public class QueryContentProviderAction extends Action {

  /**
   * Used for the severe log entry when a run fails in execute and for the warning when column
   * names cannot be loaded in the editor.
   */
  private static final Logger LOGGER = Logger.getLogger(QueryContentProviderAction.class.getName());

  /**
   * Content URI template, empty by default; it is resolved against the flow context on every run
   * before Uri.parse sees it.
   */
  private String uri = "";
  /**
   * When false, the projection text is ignored and a null projection is passed, so the provider
   * decides which columns come back.
   */
  private boolean projectionEnabled = false;
  /**
   * Column list text, split into separate elements by ListParser.parseLine at run time and passed
   * as the projection array.
   */
  private String projection = "";
  /**
   * Gates both selection and selectionArgs, so arguments typed while this is false are never sent.
   */
  private boolean selectionEnabled = false;
  private String selection = "";
  /**
   * Argument list text, parsed like the projection; its elements are bound in order to the ?
   * placeholders of the selection.
   */
  private String selectionArgs = "";
  private boolean sortOrderEnabled = false;
  private String sortOrder = "";
  /**
   * Decides how the loaded rows are reshaped before storage; persisted by its constant name and
   * shown in the spinner by its ordinal.
   */
  private ResultType resultType = ResultType.TABLE;
  /**
   * The header row is added before reshaping, so it affects every result type; with SINGLE it
   * would make the first column name the result, which is why the editor forces it off for SINGLE.
   */
  private boolean includeHeaderRow = true;
  /**
   * Output variable name, itself resolved against the flow context before the value is stored.
   */
  private String variable = Variables.RESULT.getKey();

  /**
   * Spinner position and ordinal are used interchangeably, and readXml looks constants up by name,
   * so reordering constants changes which type a stored spinner index maps to, and renaming one
   * makes existing XML fail in valueOf.
   */
  public enum ResultType {
    TABLE,
    TABLE_TRANSPOSED,
    LIST,
    SINGLE,
    TEXT
  }

  /**
   * Built from the saved fields; the editor builds its preview from the unsaved widget values
   * through the same helper.
   */
  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, uri, projectionEnabled, projection, selectionEnabled, selection, sortOrderEnabled, sortOrder, variable);
  }

  /**
   * Takes every input as a parameter so the editor can preview a name from widget contents before
   * they are saved to the fields. The fragment holds the projection or "*", the URI, then the
   * selection and sort order only when enabled, and it is inserted into a localized resource
   * string.
   */
  private String buildDefaultName(Context context, String uri, boolean projectionEnabled, String projection, boolean selectionEnabled, String selection, boolean sortOrderEnabled,
                                  String sortOrder, String variable) {
    final StringBuilder actionDetails = new StringBuilder(100);
    actionDetails.append(" - 项目");
    actionDetails.append(projectionEnabled ? projection : "*");
    actionDetails.append(' ');
    actionDetails.append("来自");
    actionDetails.append(uri);
    actionDetails.append(' ');
    if (selectionEnabled) {
      actionDetails.append("选择为");
      actionDetails.append(selection);
      actionDetails.append(' ');
    }
    if (sortOrderEnabled) {
      actionDetails.append("顺序为");
      actionDetails.append(sortOrder);
    }
    // At most one trailing space can be present, left by the URI or selection part when the sort
    // part is absent; with sort order enabled the text ends in the sort order and nothing is
    // removed.
    if (actionDetails.length() > 0) {
      if (actionDetails.charAt(actionDetails.length() - 1) == ' ') {
        actionDetails.deleteCharAt(actionDetails.length() - 1);
      }
    }
    return context.getResources().getString(R.string.action_query_content_provider_default_name, actionDetails.toString());
  }

  /**
   * Returns as soon as the background task is started. The variable is set and the flow is
   * continued only in onFinished, after the query has finished, so nothing after this call may
   * assume the result exists yet.
   */
  @SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "TryWithIdenticalCatches"})
  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection previousFlowConnection, final FlowItem currentFlowItem, final ExecutionContext executionContext) {
    // Captured here because the background task uses the service's content resolver, not the
    // editor's activity.
    final ActionManagerService actionManagerService = executionContext.getActionManager();

    new BackgroundTask2() {

      // Kept as fields of the task so that onFinished stores into the same name, and logs the same
      // URI, that loadRows resolved.
      String variableName;
      String uri;

      // Resolves each enabled setting, runs the query and copies every cursor row into plain
      // lists; a disabled part becomes null, so the provider applies no projection, filter or
      // ordering for it.
      public ArrayList<ArrayList<?>> loadRows() {
        variableName = VariableResolver.formatWithFlowContext(flowContext, variable);
        uri = VariableResolver.formatWithFlowContext(flowContext, QueryContentProviderAction.this.uri);

        final String completeProjection = projectionEnabled ? VariableResolver.formatWithFlowContext(flowContext, QueryContentProviderAction.this.projection) : null;
        final String completeSelection = selectionEnabled ? VariableResolver.formatWithFlowContext(flowContext, QueryContentProviderAction.this.selection) : null;
        // Arguments follow the selection flag, not a flag of their own, so a selection without
        // arguments simply resolves its argument text as well.
        final String completeSelectionArgs = selectionEnabled ? VariableResolver.formatWithFlowContext(flowContext, QueryContentProviderAction.this.selectionArgs) : null;
        final String completeSortOrder = sortOrderEnabled ? VariableResolver.formatWithFlowContext(flowContext, QueryContentProviderAction.this.sortOrder) : null;

        // A null string means the part was disabled and stays null instead of being parsed into an
        // empty list, which keeps "disabled" distinct from "enabled but empty".
        final ArrayList<String> projectionElements = completeProjection == null ? null : ListParser.parseLine(completeProjection);
        final ArrayList<String> selectionArgsElements = completeSelectionArgs == null ? null : ListParser.parseLine(completeSelectionArgs);

        // The query runs on the background thread through the service's resolver, so a slow
        // provider does not block the caller of execute.
        ContentResolver contentResolver = actionManagerService.getContentResolver();

        // ContentResolver.query may return null; that case yields an empty row list below rather
        // than an error.
        Cursor cursor = contentResolver.query(
            Uri.parse(uri),
            projectionElements == null ? null : projectionElements.toArray(new String[projectionElements.size()]),
            completeSelection,
            selectionArgsElements == null ? null : selectionArgsElements.toArray(new String[selectionArgsElements.size()]),
            completeSortOrder
        );

        // Each inner list is one row. The header row holds Strings, while data rows hold Long,
        // Double or String values depending on the column type.
        ArrayList<ArrayList<?>> rows = new ArrayList<ArrayList<?>>();

        // With no cursor nothing is added, not even a header: TABLE then stores an empty list and
        // SINGLE stores null.
        if (cursor != null) {
          try {
            // Added first, so the column names sit at index 0 of the table, at the start of the
            // flattened list and, after transposing, at the start of each column row.
            if (includeHeaderRow) {
              rows.add(new ArrayList<String>(Arrays.asList(cursor.getColumnNames())));
            }

            // Read once, because every row of a cursor has the same number of columns.
            int columnCount = cursor.getColumnCount();
            while (cursor.moveToNext()) {
              ArrayList<Object> row = new ArrayList<Object>();
              for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                // -1 matches no FIELD_TYPE constant, so before Honeycomb every cell takes the
                // default branch and is read as a String; null and blob columns take that branch
                // on every version.
                int columnType = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                  columnType = getColumnType(cursor, columnIndex);
                }
                switch (columnType) {
                  // Integers are boxed as Long and floats as Double, so the variable receives
                  // numbers rather than their text.
                  case Cursor.FIELD_TYPE_INTEGER:
                    row.add(cursor.getLong(columnIndex));
                    break;
                  case Cursor.FIELD_TYPE_FLOAT:
                    row.add(cursor.getDouble(columnIndex));
                    break;
                  default:
                    row.add(cursor.getString(columnIndex));
                }
              }

              rows.add(row);
            }
          } finally {
            // In finally, so the cursor is closed even when reading a cell throws.
            CursorUtils.close(cursor);
          }
        }

        return rows;
      }

      // Cursor.getType exists only from Honeycomb on; keeping it in its own annotated method
      // confines the newer call to the path guarded by the SDK_INT check in loadRows.
      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      private int getColumnType(Cursor cursor, int columnIndex) {
        return cursor.getType(columnIndex);
      }

      // Whatever is returned here is what getResult hands to onFinished.
      @Override
      public Object doInBackground() {
        return loadRows();
      }

      // Reshapes and stores the rows, then resumes the flow exactly once: with a null error on
      // success, or with the caught Throwable if casting, reshaping or storing fails, so a failed
      // run still continues the flow instead of leaving it waiting.
      @Override
      protected void onFinished() {
        try {
          @SuppressWarnings("unchecked")
          ArrayList<ArrayList<?>> result = Preconditions.requireNonNull((ArrayList) getResult());
          // Example with header on and rows [[_id,title],[1,A],[2,B]]: TABLE stores them
          // unchanged, TABLE_TRANSPOSED stores [[_id,1,2],[title,A,B]], LIST stores
          // [_id,title,1,A,2,B], SINGLE stores _id, and TEXT stores the rows joined by
          // ListParser.joinRecords with a comma separator.
          switch (resultType) {
            case TABLE:
              flowContext.getVariables().set(variableName, result);
              break;
            case TABLE_TRANSPOSED:
              flowContext.getVariables().set(variableName, transpose(result));
              break;
            case LIST:
              ArrayList<Object> list = new ArrayList<Object>();
              // Cells are appended row by row, left to right, so the column order of each row is
              // kept in the flat list.
              for (ArrayList<?> row : result) {
                for (Object cell : row) {
                  list.add(cell);
                }
              }
              flowContext.getVariables().set(variableName, list);
              break;
            case SINGLE:
              Object item = getFirstCell(result);
              flowContext.getVariables().set(variableName, item);
              break;
            case TEXT:
              flowContext.getVariables().set(variableName, ListParser.joinRecords(result, ","));
              break;
          }

          // A null error tells the flow that this action succeeded.
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, QueryContentProviderAction.this, null, executionContext);
        } catch (Throwable t) {
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, QueryContentProviderAction.this) + " Could not read data from " + uri, t);
          }

          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, QueryContentProviderAction.this, t, executionContext);
        }
      }

      // first cell of the first non-empty row, may be null
      private Object getFirstCell(ArrayList<ArrayList<?>> rows) {
        // Skips rows that have no cells, which only happens when the cursor has zero columns; an
        // empty list, from a null cursor or no matching rows with the header off, gives null.
        // Example: [[],[5,x]] gives 5.
        for (ArrayList<?> row : rows) {
          Iterator<?> iterator = row.iterator();
          if (iterator.hasNext()) {
            return iterator.next();
          }
        }
        return null;
      }
    }.start();
  }

  /**
   * Uses the first row's width as the column count and builds one output row per column, listing
   * that column's value from every input row in order; a 3-row, 2-column input gives 2 rows of 3.
   * Empty input, or an empty first row, gives an empty list. Rows from loadRows all share one
   * width, which this relies on.
   */
  private ArrayList<ArrayList<?>> transpose(ArrayList<ArrayList<?>> rows) {
    ArrayList<ArrayList<?>> transposed = new ArrayList<ArrayList<?>>();
    if (!rows.isEmpty()) {
      if (!rows.get(0).isEmpty()) {
        int columnCount = rows.get(0).size();
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
          ArrayList<Object> row = new ArrayList<Object>();
          for (ArrayList<?> rowItem : rows) {
            row.add(rowItem.get(columnIndex));
          }
          transposed.add(row);
        }
      }
    }
    return transposed;
  }

  /**
   * Each setting becomes one child element whose text holds its value; the tag names must stay
   * identical to those checked in readXml, and the result type is written by its enum constant
   * name.
   */
  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean exportToFile) throws IOException {
    // useDefaultName and name come from the base class but are persisted here alongside this
    // action's own settings.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

    serializer.startTag("", "name").text(name).endTag("", "name");

    serializer.startTag("", "uri").text(uri).endTag("", "uri");
    serializer.startTag("", "projectionEnabled").text(String.valueOf(projectionEnabled)).endTag("", "projectionEnabled");
    serializer.startTag("", "projection").text(projection).endTag("", "projection");
    serializer.startTag("", "selectionEnabled").text(String.valueOf(selectionEnabled)).endTag("", "selectionEnabled");
    serializer.startTag("", "selection").text(selection).endTag("", "selection");
    serializer.startTag("", "selectionArgs").text(selectionArgs).endTag("", "selectionArgs");
    serializer.startTag("", "sortOrderEnabled").text(String.valueOf(sortOrderEnabled)).endTag("", "sortOrderEnabled");
    serializer.startTag("", "sortOrder").text(sortOrder).endTag("", "sortOrder");
    serializer.startTag("", "queryContentProviderResultType").text(resultType.name()).endTag("", "queryContentProviderResultType");
    serializer.startTag("", "includeHeaderRow").text(String.valueOf(includeHeaderRow)).endTag("", "includeHeaderRow");
    serializer.startTag("", "variable").text(variable).endTag("", "variable");
  }

  /**
   * Pulls events until the end of input or the closing action tag and assigns the text of each
   * element to the field named by the most recent start tag. Unknown tags are skipped, and tags
   * that never appear leave the field at its current value.
   */
  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
    // Shadows the name field, which is why the name setting is assigned through this.name below.
    String name = null;
    while (true) {
      int eventType = parser.next();

      if (eventType == XmlPullParser.END_DOCUMENT) {
        // Stops at the end of input even when no closing action tag was seen.
        return;
      } else if (eventType == XmlPullParser.START_TAG) {
        name = parser.getName();
      } else if (eventType == XmlPullParser.END_TAG) {
        // Cleared on every end tag so that whitespace text between elements is not assigned to the
        // element that just closed.
        name = null;
        if ("action".equals(parser.getName())) {
          return;
        }
      } else if (eventType == XmlPullParser.TEXT) {
        String value = parser.getText();

        if (name == null) {
          // skip
        } else if ("useDefaultName".equals(name)) {
          useDefaultName = Boolean.parseBoolean(value);
        } else if ("name".equals(name)) {
          this.name = value;
        } else if ("uri".equals(name)) {
          uri = value;
        } else if ("projectionEnabled".equals(name)) {
          projectionEnabled = Boolean.parseBoolean(value);
        } else if ("projection".equals(name)) {
          projection = value;
        } else if ("selectionEnabled".equals(name)) {
          selectionEnabled = Boolean.parseBoolean(value);
        } else if ("selection".equals(name)) {
          selection = value;
        } else if ("selectionArgs".equals(name)) {
          selectionArgs = value;
        } else if ("sortOrderEnabled".equals(name)) {
          sortOrderEnabled = Boolean.parseBoolean(value);
        } else if ("sortOrder".equals(name)) {
          sortOrder = value;
        } else if ("queryContentProviderResultType".equals(name)) {
          // valueOf throws IllegalArgumentException for a name that is not a ResultType constant,
          // and that exception leaves readXml.
          resultType = ResultType.valueOf(value);
        } else if ("includeHeaderRow".equals(name)) {
          includeHeaderRow = Boolean.parseBoolean(value);
        } else if ("variable".equals(name)) {
          variable = value;
        } else {
          // skip
        }
      }
    }
  }

  /**
   * Inflates the form, fills it from initialActionConfig when that is this type and otherwise sets
   * defaults, then wires listeners that keep enabled states and the default-name preview in step
   * with the widgets. The fields change only when readEditorView runs.
   */
  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig initialActionConfig) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    //noinspection ConstantConditions
    layoutInflater.inflate(R.layout.action_query_content_provider, viewGroup);

    final Button pickTemplateButton = (Button) viewGroup.findViewById(R.id.pick_template_button);

    final EditText uriEdit = (EditText) viewGroup.findViewById(R.id.content_uri_edit_text);
    final CheckBox projectionEnabledBox = (CheckBox) viewGroup.findViewById(R.id.projection_enabled_check_box);
    final EditText projectionEdit = (EditText) viewGroup.findViewById(R.id.projection_edit_text);
    final Button pickProjectionButton = (Button) viewGroup.findViewById(R.id.pick_projection_button);
    final CheckBox selectionEnabledBox = (CheckBox) viewGroup.findViewById(R.id.selection_enabled_check_box);
    final EditText selectionEdit = (EditText) viewGroup.findViewById(R.id.selection_edit_text);
    final EditText selectionArgsEdit = (EditText) viewGroup.findViewById(R.id.selection_args_edit_text);
    final CheckBox sortOrderEnabledBox = (CheckBox) viewGroup.findViewById(R.id.sort_order_enabled_check_box);
    final EditText sortOrderEdit = (EditText) viewGroup.findViewById(R.id.sort_order_edit_text);
    final Spinner resultTypeSpinner = (Spinner) viewGroup.findViewById(R.id.query_content_provider_result_type_spinner);
    // Code below treats the spinner position as the ResultType ordinal, both when selecting and
    // when reading it.
    SpinnerUtils.populateEnumSpinner(actionActivity, resultTypeSpinner, "QueryContentProviderResultType.",
        ResultType.class);
    final CheckBox includeHeaderRowBox = (CheckBox) viewGroup.findViewById(R.id.include_header_row_check_box);
    final EditText variableEdit = (EditText) viewGroup.findViewById(R.id.variable_edit_text);

    // instanceof is false for null, so a new action takes the defaults branch. Widgets are filled
    // here before any listener is attached, so these changes fire no listener and the state is
    // refreshed explicitly afterwards.
    if (initialActionConfig instanceof QueryContentProviderAction) {
      QueryContentProviderAction queryContentProviderAction = (QueryContentProviderAction) initialActionConfig;
      uriEdit.setText(queryContentProviderAction.uri);
      projectionEnabledBox.setChecked(queryContentProviderAction.projectionEnabled);
      projectionEdit.setText(queryContentProviderAction.projection);
      selectionEnabledBox.setChecked(queryContentProviderAction.selectionEnabled);
      selectionEdit.setText(queryContentProviderAction.selection);
      selectionArgsEdit.setText(queryContentProviderAction.selectionArgs);
      sortOrderEnabledBox.setChecked(queryContentProviderAction.sortOrderEnabled);
      sortOrderEdit.setText(queryContentProviderAction.sortOrder);
      resultTypeSpinner.setSelection(queryContentProviderAction.resultType.ordinal());
      includeHeaderRowBox.setChecked(queryContentProviderAction.includeHeaderRow);
      variableEdit.setText(queryContentProviderAction.variable);
    } else {
      resultTypeSpinner.setSelection(ResultType.TABLE.ordinal());
      variableEdit.setText(Variables.RESULT.getKey());
    }

    pickTemplateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Presets are rebuilt on each click. The LinkedHashMap keeps their order, and a repeated
        // name would keep only the last preset with it; the names built in createPresets are
        // distinct.
        ArrayList<QueryPreset> presets = createPresets();

        final Map<String, QueryPreset> presetsByName = new LinkedHashMap<String, QueryPreset>();
        for (QueryPreset preset : presets) {
          presetsByName.put(preset.getName(), preset);
        }

        // The dialog takes a map, and only the keys are needed here, because the selected item is
        // looked up by name in presetsByName.
        Map<String, String> presetNamesWithEmptyValues = new LinkedHashMap<String, String>();
        for (QueryPreset preset : presets) {
          presetNamesWithEmptyValues.put(preset.getName(), "");
        }

        SelectionDialogs.showMapIndexedListDialog(actionActivity, new SelectionDialogs.IndexedItemListener() {
          @Override
          public void onItemSelected(int index, String item) {
            // The listeners are attached by the time this runs, so filling the widgets here also
            // refreshes enabled states and the default name.
            QueryPreset preset = presetsByName.get(item);

            uriEdit.setText(preset.getUri());
            projectionEnabledBox.setChecked(preset.isProjectionEnabled());
            projectionEdit.setText(preset.getProjection());
            selectionEnabledBox.setChecked(preset.isSelectionEnabled());
            selectionEdit.setText(preset.getSelection());
            selectionArgsEdit.setText(preset.getSelectionArgs());
            sortOrderEnabledBox.setChecked(preset.isSortOrderEnabled());
            sortOrderEdit.setText(preset.getSortOrder());
            resultTypeSpinner.setSelection(preset.getResultType().ordinal());
            includeHeaderRowBox.setChecked(preset.isIncludeHeaderRow());
            variableEdit.setText(preset.getVariable());
          }
        }, actionActivity.getString(R.string.pick_template_button),
            presetNamesWithEmptyValues,
            false);
      }
    });

    // Called directly because the setChecked and setSelection calls above ran before any listener
    // existed.
    updateEnabledStates(projectionEnabledBox, projectionEdit, pickProjectionButton, selectionEnabledBox, selectionEdit, selectionArgsEdit, sortOrderEnabledBox, sortOrderEdit, resultTypeSpinner, includeHeaderRowBox);

    ScriptHelper.attach(actionActivity, uriEdit);
    ScriptHelper.attach(actionActivity, projectionEdit);
    ScriptHelper.attach(actionActivity, selectionEdit);
    ScriptHelper.attach(actionActivity, selectionArgsEdit);
    ScriptHelper.attach(actionActivity, sortOrderEdit);
    ScriptHelper.attach(actionActivity, variableEdit);

    // Shared by all six text fields, so an edit in any of them rebuilds the name preview from the
    // current widget values.
    final TextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, uriEdit.getText().toString(), projectionEnabledBox.isChecked(), projectionEdit.getText().toString(),
            selectionEnabledBox.isChecked(), selectionEdit.getText().toString(), sortOrderEnabledBox.isChecked(), sortOrderEdit.getText().toString(), EditTextValidator.validateVariableName(variableEdit, true)));
      }
    };
    // Checkbox changes both toggle the dependent widgets and refresh the name, since the flags
    // decide which parts appear in it.
    final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateEnabledStates(projectionEnabledBox, projectionEdit, pickProjectionButton, selectionEnabledBox, selectionEdit, selectionArgsEdit, sortOrderEnabledBox, sortOrderEdit, resultTypeSpinner, includeHeaderRowBox);
        actionActivity.setDefaultName(buildDefaultName(actionActivity, uriEdit.getText().toString(), projectionEnabledBox.isChecked(), projectionEdit.getText().toString(),
            selectionEnabledBox.isChecked(), selectionEdit.getText().toString(), sortOrderEnabledBox.isChecked(), sortOrderEdit.getText().toString(), EditTextValidator.validateVariableName(variableEdit, true)));
      }
    };
    // The result type does not appear in the name, so a spinner change only refreshes enabled
    // states, mainly the header-row box.
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateEnabledStates(projectionEnabledBox, projectionEdit, pickProjectionButton, selectionEnabledBox, selectionEdit, selectionArgsEdit, sortOrderEnabledBox, sortOrderEdit, resultTypeSpinner, includeHeaderRowBox);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    };

    resultTypeSpinner.setOnItemSelectedListener(itemSelectedListener);
    projectionEnabledBox.setOnCheckedChangeListener(checkedChangeListener);
    selectionEnabledBox.setOnCheckedChangeListener(checkedChangeListener);
    sortOrderEnabledBox.setOnCheckedChangeListener(checkedChangeListener);

    uriEdit.addTextChangedListener(textWatcher);
    projectionEdit.addTextChangedListener(textWatcher);
    selectionEdit.addTextChangedListener(textWatcher);
    selectionArgsEdit.addTextChangedListener(textWatcher);
    sortOrderEdit.addTextChangedListener(textWatcher);
    variableEdit.addTextChangedListener(textWatcher);

    // Loads the column names of the entered URI so the user can choose the projection; a blank URI
    // is rejected with a dialog before any background work starts.
    pickProjectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String contentUri = uriEdit.getText().toString();
        if ("".equals(contentUri.trim())) {
          DialogUtils.showValidationDialog(actionActivity, actionActivity.getString(R.string.please_define_a_content_uri));
        } else {
          new BackgroundTask(actionActivity, actionActivity.getString(R.string.progress_please_wait_message), false) {
            @Override
            public Object doInBackground() {
              return loadColumnNames();
            }

            public ArrayList<String> loadColumnNames() {
              // No flow is running in the editor, so a dummy trigger and execution context are
              // built and only global variables are available for resolving the URI.
              Trigger dummyTrigger = new EmptyTrigger("");
              ActionManagerService actionManagerService = actionActivity.getActionManagerService();
              ExecutionContext dummyContext = new ExecutionContext(actionManagerService);
              Variables variables = new Variables(actionManagerService.getGlobalVariables(), dummyTrigger);
              String uri = VariableResolver.formatTemplate(dummyContext, variables, contentUri);
              // the selection matches no rows, only the column names are needed
              Cursor cursor = actionActivity.getContentResolver().query(Uri.parse(uri), null, "1=0", null, null);

              // A null cursor falls through to an empty list, which onFinished reports as missing
              // column information rather than as a missing provider.
              if (cursor != null) {
                try {
                  String[] columnNames = cursor.getColumnNames();
                  return new ArrayList<String>(Arrays.asList(columnNames));
                } finally {
                  CursorUtils.close(cursor);
                }
              }
              return new ArrayList<String>();
            }

            @Override
            protected void onFinished() {
              try {
                //noinspection ConstantConditions
                ArrayList<String> columnNames = (ArrayList<String>) getResult();
                // Null only when the background step produced no result; an empty list is reported
                // with the other message.
                if (columnNames == null) {
                  DialogUtils.showValidationDialog(actionActivity, actionActivity.getString(R.string.content_provider_not_found));
                } else if (columnNames.isEmpty()) {
                  DialogUtils.showValidationDialog(actionActivity, actionActivity.getString(R.string.could_not_load_column_information));
                } else {
                  // Offers the column names for multiple selection, with projectionEdit passed as
                  // the field the dialog works on.
                  SelectionDialogs.showMultiSelectDialog(actionActivity, projectionEdit, actionActivity.getString(R.string.select_columns_title), columnNames, null, false);
                }
              } catch (Throwable t) {
                // Any failure while reading the result or showing the dialog is logged and shown
                // with the same message as an empty column list.
                if (LOGGER.isLoggable(Level.WARNING)) {
                  LOGGER.log(Level.WARNING, "Could not query columns", t);
                }

                DialogUtils.showValidationDialog(actionActivity, actionActivity.getString(R.string.could_not_load_column_information));
              }
            }
          }.execute();
        }
      }
    });

    // Sets the first preview once every widget holds its starting value.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, uriEdit.getText().toString(), projectionEnabledBox.isChecked(), projectionEdit.getText().toString(),
        selectionEnabledBox.isChecked(), selectionEdit.getText().toString(), sortOrderEnabledBox.isChecked(), sortOrderEdit.getText().toString(),
        EditTextValidator.validateVariableName(variableEdit, true)));
  }

  /**
   * Enables each text field from its checkbox, with selection and arguments sharing one box, and
   * enables the column picker together with the projection field. The spinner position is used
   * directly as an ordinal, so it must be a valid selection. SINGLE also unchecks the header box,
   * since a header would make a column name the result; the other types leave its checked state as
   * it is.
   */
  @SuppressWarnings("PMD")
  private void updateEnabledStates(CheckBox projectionEnabledBox, EditText projectionEdit, Button pickProjectionButton, CheckBox selectionEnabledBox, EditText selectionEdit,
                                   EditText selectionArgsEdit, CheckBox sortOrderEnabledBox, EditText sortOrderEdit, Spinner resultTypeSpinner, CheckBox includeHeaderRowBox) {
    projectionEdit.setEnabled(projectionEnabledBox.isChecked());
    pickProjectionButton.setEnabled(projectionEnabledBox.isChecked());
    selectionEdit.setEnabled(selectionEnabledBox.isChecked());
    selectionArgsEdit.setEnabled(selectionEnabledBox.isChecked());
    sortOrderEdit.setEnabled(sortOrderEnabledBox.isChecked());
    ResultType selectedResultType = ResultType.values()[resultTypeSpinner.getSelectedItemPosition()];
    switch (selectedResultType) {
      case TABLE:
        includeHeaderRowBox.setEnabled(true);
        break;
      case TABLE_TRANSPOSED:
        includeHeaderRowBox.setEnabled(true);
        break;
      case LIST:
        includeHeaderRowBox.setEnabled(true);
        break;
      case SINGLE:
        includeHeaderRowBox.setEnabled(false);
        includeHeaderRowBox.setChecked(false);
        break;
      case TEXT:
        includeHeaderRowBox.setEnabled(true);
        break;
    }
  }

  /**
   * Reads every widget, disabled ones included, so text in a disabled field is saved while its
   * flag stays false and comes back when the box is checked again.
   */
  @Override
  public void readEditorView(ViewGroup actionView) {
    uri = ((EditText) actionView.findViewById(R.id.content_uri_edit_text)).getText().toString();
    projectionEnabled = ((CheckBox) actionView.findViewById(R.id.projection_enabled_check_box)).isChecked();
    projection = ((EditText) actionView.findViewById(R.id.projection_edit_text)).getText().toString();
    selectionEnabled = ((CheckBox) actionView.findViewById(R.id.selection_enabled_check_box)).isChecked();
    selection = ((EditText) actionView.findViewById(R.id.selection_edit_text)).getText().toString();
    selectionArgs = ((EditText) actionView.findViewById(R.id.selection_args_edit_text)).getText().toString();
    sortOrderEnabled = ((CheckBox) actionView.findViewById(R.id.sort_order_enabled_check_box)).isChecked();
    sortOrder = ((EditText) actionView.findViewById(R.id.sort_order_edit_text)).getText().toString();
    int selectedItemPosition = ((Spinner) actionView.findViewById(R.id.query_content_provider_result_type_spinner)).getSelectedItemPosition();
    resultType = ResultType.values()[selectedItemPosition];
    includeHeaderRow = ((CheckBox) actionView.findViewById(R.id.include_header_row_check_box)).isChecked();
    variable = ((EditText) actionView.findViewById(R.id.variable_edit_text)).getText().toString();
  }

  /**
   * Compares the base class state and then all eleven settings, the same set hashCode uses, so
   * equal objects always produce equal hashes.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    final QueryContentProviderAction that = (QueryContentProviderAction) o;

    if (includeHeaderRow != that.includeHeaderRow) {
      return false;
    }
    if (projectionEnabled != that.projectionEnabled) {
      return false;
    }
    if (selectionEnabled != that.selectionEnabled) {
      return false;
    }
    if (sortOrderEnabled != that.sortOrderEnabled) {
      return false;
    }
    if (!projection.equals(that.projection)) {
      return false;
    }
    if (resultType != that.resultType) {
      return false;
    }
    if (!selection.equals(that.selection)) {
      return false;
    }
    if (!selectionArgs.equals(that.selectionArgs)) {
      return false;
    }
    if (!sortOrder.equals(that.sortOrder)) {
      return false;
    }
    if (!uri.equals(that.uri)) {
      return false;
    }
    if (!variable.equals(that.variable)) {
      return false;
    }

    return true;
  }

  /**
   * Standard multiply-by-31 chain with booleans as 1 or 0. Example: with a base hash of 1 and uri
   * "a" (hash 97), the result is 31*1+97=128, and a true projectionEnabled then gives
   * 31*128+1=3969; overflow simply wraps.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + uri.hashCode();
    result = 31 * result + (projectionEnabled ? 1 : 0);
    result = 31 * result + projection.hashCode();
    result = 31 * result + (selectionEnabled ? 1 : 0);
    result = 31 * result + selection.hashCode();
    result = 31 * result + selectionArgs.hashCode();
    result = 31 * result + (sortOrderEnabled ? 1 : 0);
    result = 31 * result + sortOrder.hashCode();
    result = 31 * result + resultType.hashCode();
    result = 31 * result + (includeHeaderRow ? 1 : 0);
    result = 31 * result + variable.hashCode();
    return result;
  }

  /**
   * Text search covers the name and the six text settings; flags and the result type are never
   * matched.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), uri, projection, selection, selectionArgs, sortOrder, variable);
  }

  /**
   * Declares the unresolved output name with type OBJECT, since the stored value may be a list, a
   * number or text; a blank name declares nothing.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> result = super.getVariables();
    if (!variable.trim().isEmpty()) {
      result.add(new SettingKey(variable, SettingKey.ValueType.OBJECT));
    }
    return result;
  }

  /**
   * Builds the fixed templates offered by the template button, with labels chosen by locale. Each
   * preset sets all eleven editor settings; brace-enclosed names in them are left as written and
   * pass through VariableResolver with the rest of the text at run time.
   */
  private ArrayList<QueryPreset> createPresets() {
    ArrayList<QueryPreset> presets = new ArrayList<QueryPreset>();

    // Selects rows whose read column equals the argument "0", and with SINGLE and the header off
    // the variable gets the first cell of the only result row.
    QueryPreset preset = new QueryPreset(
        LocalizedLabels.isChineseLocale() ? "未读短信数量" : "Unread SMS Count",
        "content://sms/inbox",
        true,
        "count(*)",
        true,
        "read=?",
        "0",
        false,
        "",
        ResultType.SINGLE,
        false,
        "unread_sms_count"
    );
    presets.add(preset);

    // Projection and sort order both use the display-name column, whose name is switched on the
    // SDK version so that older devices get the column name they expect.
    preset = new QueryPreset(
        LocalizedLabels.isChineseLocale() ? "可用日历列表" : "List of available calendars",
        "content://com.android.calendar/calendars",
        true,
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 ? "displayName" : "calendar_displayName",
        false,
        "",
        "",
        true,
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 ? "displayName" : "calendar_displayName",
        ResultType.LIST,
        false,
        "calendar_list"
    );
    presets.add(preset);

    // The two path segments after "when" carry the same placeholder.
    preset = new QueryPreset(
        LocalizedLabels.isChineseLocale() ? "所有当前事件" : "All current calendar events",
        "content://com.android.calendar/instances/when/{triggertime}/{triggertime}",
        true,
        "title",
        false,
        "",
        "",
        false,
        "",
        ResultType.LIST,
        false,
        "event_titles"
    );
    presets.add(preset);

    // The placeholder is appended as one more path segment of the PhoneLookup filter URI, and
    // SINGLE keeps only the first match.
    preset = new QueryPreset(
        LocalizedLabels.isChineseLocale() ? "按电话号码你出联系人" : "Contact name by phone number",
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString() + "/{phone_number}",
        true,
        "display_name",
        false,
        "",
        "",
        false,
        "",
        ResultType.SINGLE,
        false,
        "contact_name"
    );
    presets.add(preset);

    // The argument wraps the placeholder in % wildcards, so the like selection matches any contact
    // name that contains the text.
    preset = new QueryPreset(
        LocalizedLabels.isChineseLocale() ? "按联系人名称列出电话号码" : "Phone numbers by contact name",
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(),
        true,
        "data1",
        true,
        "display_name like ?",
        "%{name}%",
        false,
        "",
        ResultType.LIST,
        false,
        "phone_number_list"
    );
    presets.add(preset);

    // Same lookup URI as the contact-name preset, but returns the photo_uri column.
    preset = new QueryPreset(
        LocalizedLabels.isChineseLocale() ? "按电话号码列出联系人照片(Android 3+)" : "Contact photo by phone number (Android 3+)",
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString() + "/{phone_number}",
        true,
        "photo_uri",
        false,
        "",
        "",
        false,
        "",
        ResultType.SINGLE,
        false,
        "contact_photo"
    );
    presets.add(preset);

    return presets;
  }

  /**
   * Carries one template's values for the editor widgets; it has no setters and is used only by
   * the template dialog.
   */
  private static final class QueryPreset {

    private String name;
    private String uri;
    private boolean projectionEnabled;
    private String projection;
    private boolean selectionEnabled;
    private String selection;
    private String selectionArgs;
    private boolean sortOrderEnabled;
    private String sortOrder;
    private ResultType resultType;
    private boolean includeHeaderRow;
    private String variable;

    /**
     * Arguments are positional and several share a type, so in createPresets swapping two strings
     * or two booleans still compiles but fills the wrong widget.
     */
    public QueryPreset(String name, String uri, boolean projectionEnabled, String projection, boolean selectionEnabled, String selection, String selectionArgs,
                       boolean sortOrderEnabled, String sortOrder, ResultType resultType, boolean includeHeaderRow, String variable) {
      this.name = name;
      this.uri = uri;
      this.projectionEnabled = projectionEnabled;
      this.projection = projection;
      this.selectionEnabled = selectionEnabled;
      this.selection = selection;
      this.selectionArgs = selectionArgs;
      this.sortOrderEnabled = sortOrderEnabled;
      this.sortOrder = sortOrder;
      this.resultType = resultType;
      this.includeHeaderRow = includeHeaderRow;
      this.variable = variable;
    }

    public String getName() {
      return name;
    }

    public String getUri() {
      return uri;
    }

    public boolean isProjectionEnabled() {
      return projectionEnabled;
    }

    public String getProjection() {
      return projection;
    }

    public boolean isSelectionEnabled() {
      return selectionEnabled;
    }

    public String getSelection() {
      return selection;
    }

    public String getSelectionArgs() {
      return selectionArgs;
    }

    public boolean isSortOrderEnabled() {
      return sortOrderEnabled;
    }

    public String getSortOrder() {
      return sortOrder;
    }

    public ResultType getResultType() {
      return resultType;
    }

    public boolean isIncludeHeaderRow() {
      return includeHeaderRow;
    }

    public String getVariable() {
      return variable;
    }

  }

}
