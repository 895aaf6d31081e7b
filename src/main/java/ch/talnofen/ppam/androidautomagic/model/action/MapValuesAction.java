/*
 * Turns one input text into an output variable by looking it up in a multi-line key-to-value map
 * kept as plain text. At execution a background task resolves variables in the input and in the
 * output name. It then scans the map for the first key glob that matches the input, and on finish
 * stores the result in the flow's variables before reporting to the flow. Inputs with no match go
 * into a class-wide list that the editor's button offers as new map lines. The three settings
 * round-trip through XML tags and the editor fields, and feed the display name, equality and
 * filter matching.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MapValuesAction extends Action {
  private static final Logger logger = Logger.getLogger(MapValuesAction.class.getName());

  /**
   * Static, so values collected while any map action runs are offered in every editor; compute
   * skips duplicates and keeps at most 20 entries, evicting index 0, the oldest, first.
   */
  private static ArrayList<String> unmappedValues = new ArrayList<String>();

  private String inputValue = "";
  private String valueMap = "";
  /**
   * The output defaults to the key of Variables.MAPPED_VALUE, matching the editor's default for a
   * new action.
   */
  private String outputVariable = Variables.MAPPED_VALUE.getKey();

  @Override
  public String getDefaultName(Context context) {
    return buildDisplayName(context, inputValue, valueMap, outputVariable);
  }

  /**
   * The parameters shadow the fields: getDefaultName passes the stored settings, the editor passes
   * live field text. The map is cut to 30 characters plus "...", so a 45-character map shows as
   * 33, and newlines become spaces so the name stays on one line.
   */
  private String buildDisplayName(Context context, String inputValue, String valueMap, String outputVariable) {
    if (valueMap.length() > 30) {
      valueMap = valueMap.substring(0, 30) + "...";
    }
    valueMap = valueMap.replace('\n', ' ');

    return context.getResources().getString(R.string.action_map_values_default_name, inputValue, valueMap, outputVariable);
  }

  @Override
  public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    // doInBackground resolves the input and looks it up; onFinished then writes the variable and
    // reports to the flow, with the two fields carrying the results between the steps.
    new BackgroundTask2() {

      String outputVar;
      String mappedValue;

      @Override
      public Object doInBackground() throws IOException {
        return compute();
      }

      public Void compute() throws IOException {
        String inputVal = VariableResolver.formatWithFlowContext(context, inputValue);
        outputVar = VariableResolver.formatWithFlowContext(context, outputVariable);
        // Newlines become spaces so a multi-line input stays one entry in unmappedValues; the
        // editor later turns it into a single "key=>" map line, and a newline there would split
        // it.
        inputVal = inputVal.replace('\n', ' ');

        // A null result means no map line matched; the null is still stored into the output
        // variable in onFinished.
        mappedValue = findMappedValue(context, inputVal);

        // remember the most recent values without a mapping so they can be added in the editor
        if (mappedValue == null && !unmappedValues.contains(inputVal)) {
          unmappedValues.add(inputVal);
          // For example, the 21st distinct unmatched value raises the size to 21, so the oldest is
          // dropped, leaving 20.
          if (unmappedValues.size() > 20) {
            unmappedValues.remove(0);
          }
        }

        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // If getResult throws, the variable is not set and the catch hands the throwable to the
          // flow instead.
          getResult();

          context.getVariables().set(outputVar, mappedValue);

          // A null error argument reports success.
          flow.actionFinished(context, connection, (ActionElement) item, MapValuesAction.this, null, executionContext);
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, MapValuesAction.this) + " failed", t);
          }
          // The flow is told the action finished in both branches, here with the failure attached.
          flow.actionFinished(context, connection, (ActionElement) item, MapValuesAction.this, t, executionContext);
        }
      }
    }.start();
  }

  // each line of the map has the form "key1,key2=>value", keys may contain wildcards
  private String findMappedValue(FlowContext context, String inputValue) throws IOException {
    // Lines are scanned top to bottom and the first match wins. For each line with "=>", the key
    // part gets variable resolution and is split into a list by ListParser, and each item is
    // turned from a glob into a regex. String.matches needs the whole input to match. For
    // "a*,b=>x", the input "abc" matches "a*" and "b" matches "b", so both give "x", and only that
    // value is then resolved.
    BufferedReader reader = new BufferedReader(new StringReader(valueMap));
    String line;
    while ((line = reader.readLine()) != null) {
      // Only the first "=>" splits the line, so "k=>a=>b" maps key "k" to value "a=>b"; lines
      // without it are skipped.
      int arrowIndex = line.indexOf("=>");
      if (arrowIndex != -1) {
        String key = line.substring(0, arrowIndex);
        String value = line.substring(arrowIndex + 2);

        String resolvedKey = VariableResolver.formatWithFlowContext(context, key);

        for (String testKey : ListParser.parseLine(resolvedKey)) {
          if (inputValue.matches(GlobUtils.globToRegex(testKey))) {
            return VariableResolver.formatWithFlowContext(context, value);
          }
        }
      }
    }

    // Reached when no line matches, including an empty map.
    return null;
  }

  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean template) throws IOException {
    // These tag names must match the ones readXml looks for, or a saved setting is lost on reload.
    serializer.startTag("", "useDefaultName");
    serializer.text(String.valueOf(useDefaultName));
    serializer.endTag("", "useDefaultName");
    serializer.startTag("", "name");
    serializer.text(name);
    serializer.endTag("", "name");
    serializer.startTag("", "value");
    serializer.text(inputValue);
    serializer.endTag("", "value");
    serializer.startTag("", "map");
    serializer.text(valueMap);
    serializer.endTag("", "map");
    serializer.startTag("", "variable");
    serializer.text(outputVariable);
    serializer.endTag("", "variable");
  }

  @Override
  public void readXml(ActionManagerService actionManager, XmlPullParser parser, final ImportState importState) throws IOException, XmlPullParserException {
    // Reads events until the enclosing action's end tag or the document's end. Text goes to the
    // field named by the most recently opened tag, and unknown tags are ignored. A tag that is
    // absent, or that yields no text event, leaves its field at its current value.
    String currentName = null;
    while (true) {
      int eventType = parser.next();

      switch (eventType) {
        case XmlPullParser.END_DOCUMENT: {
          return;
        }

        case XmlPullParser.START_TAG: {
          currentName = parser.getName();
          break;
        }

        case XmlPullParser.TEXT: {
          String value = parser.getText();
          if (currentName != null) {
            if ("useDefaultName".equals(currentName)) {
              useDefaultName = Boolean.parseBoolean(value);
            } else if ("name".equals(currentName)) {
              name = value;
            } else if ("value".equals(currentName)) {
              inputValue = value;
            } else if ("map".equals(currentName)) {
              valueMap = value;
            } else if ("variable".equals(currentName)) {
              outputVariable = value;
            }
          }
          break;
        }

        case XmlPullParser.END_TAG: {
          // Returning here leaves the parser just past this action's closing tag for the caller.
          if ("action".equals(parser.getName())) {
            return;
          }
          // Cleared so whitespace text between elements is not assigned to the element that just
          // closed.
          currentName = null;
          break;
        }
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig action) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_map_values, parent);

    final EditText inputValueEditText = (EditText) parent.findViewById(R.id.input_value_edit_text);
    final EditText valueMapEditText = (EditText) parent.findViewById(R.id.map_edit_text);
    final Button addUnmappedButton = (Button) parent.findViewById(R.id.add_unmapped_values_button);
    final EditText outputVariableEditText = (EditText) parent.findViewById(R.id.output_variable_edit_text);

    if (action instanceof MapValuesAction) {
      MapValuesAction mapValuesAction = (MapValuesAction) action;
      inputValueEditText.setText(mapValuesAction.inputValue);
      valueMapEditText.setText(mapValuesAction.valueMap);
      outputVariableEditText.setText(mapValuesAction.outputVariable);
    } else {
      inputValueEditText.setText("input");
      // The sample shows the syntax: one mapping per line, several keys separated by commas.
      valueMapEditText.setText("key1=>value1\nkey2=>value2\nkey3,key4=>value3");
      outputVariableEditText.setText(Variables.MAPPED_VALUE.getKey());
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), inputValueEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), valueMapEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), outputVariableEditText);

    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        // The output name passes through EditTextValidator.validateVariableName before it goes
        // into the display name.
        actionActivity.setDefaultName(buildDisplayName(actionActivity, inputValueEditText.getText().toString(),
                valueMapEditText.getText().toString(), EditTextValidator.validateVariableName(outputVariableEditText, true)));
      }
    };

    addUnmappedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        if (unmappedValues.isEmpty()) {
          DialogUtils.showMessageDialog(actionActivity,
                  actionActivity.getString(R.string.no_unmapped_values_collected_yet_title),
                  actionActivity.getString(R.string.no_unmapped_values_collected_yet_message));
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(actionActivity);
          builder.setTitle(R.string.pick_unmapped_value_title);

          // The dialog's which argument is a position in this array, and the click handler uses it
          // directly as an index into unmappedValues.
          String[] knownUnmatchedValues = unmappedValues.toArray(new String[unmappedValues.size()]);
          builder.setItems(knownUnmatchedValues, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The picked value is appended as a new line with an empty value, ready to be filled
              // in: "a=>1" plus "foo" gives "a=>1\nfoo=>", and an empty map gives "\nfoo=>". It is
              // then removed from the list so it is not offered again.
              String mapValue = valueMapEditText.getText().toString().trim();
              String key = unmappedValues.get(which);
              mapValue = mapValue + "\n" + key + "=>";
              dialog.dismiss();
              unmappedValues.remove(which);
              valueMapEditText.setText(mapValue);
            }
          });
          builder.create().show();
        }
      }
    });

    // Watchers are added only after the fields are filled, so the initial setText calls do not
    // fire them; the name is then set once explicitly.
    inputValueEditText.addTextChangedListener(textWatcher);
    valueMapEditText.addTextChangedListener(textWatcher);
    outputVariableEditText.addTextChangedListener(textWatcher);
    actionActivity.setDefaultName(buildDisplayName(actionActivity, inputValueEditText.getText().toString(),
            valueMapEditText.getText().toString(), EditTextValidator.validateVariableName(outputVariableEditText, true)));
  }

  @Override
  public void readEditorView(final ViewGroup parent) {

    // Copies the raw field text back into the settings without further validation.
    EditText valueEditText = (EditText) parent.findViewById(R.id.input_value_edit_text);
    inputValue = valueEditText.getText().toString();

    EditText valueMapEditText = (EditText) parent.findViewById(R.id.map_edit_text);
    valueMap = valueMapEditText.getText().toString();

    EditText variableEditText = (EditText) parent.findViewById(R.id.output_variable_edit_text);
    outputVariable = variableEditText.getText().toString();
  }

  @Override
  public boolean equals(Object o) {
    // Equal only for the exact same class with equal base state and equal input, map and output
    // name; hashCode uses the same three strings so the two stay consistent.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    MapValuesAction that = (MapValuesAction) o;

    if (!valueMap.equals(that.valueMap)) {
      return false;
    }
    if (!inputValue.equals(that.inputValue)) {
      return false;
    }
    if (!outputVariable.equals(that.outputVariable)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + inputValue.hashCode();
    result = 31 * result + valueMap.hashCode();
    result = 31 * result + outputVariable.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Filtering searches the name and all three settings, including the whole map text.
    return stringMatcher.matches(getName(), inputValue, valueMap, outputVariable);
  }

  @Override
  public Set<SettingKey> getVariables() {
    // Adds the output variable as a STRING to the set from the base class, so it counts among the
    // variables this action provides.
    Set<SettingKey> requiredVariables = super.getVariables();
    requiredVariables.add(new SettingKey(outputVariable, SettingKey.ValueType.STRING));
    return requiredVariables;
  }
}
