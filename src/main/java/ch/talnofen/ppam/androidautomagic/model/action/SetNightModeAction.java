/*
 * Sets the system UI night mode through UiModeManager to the one AutoSetting value the action
 * holds, and handles saving, editing and comparing that value. The editor spinner lists its labels
 * in AutoSetting.values() order, so spinner position and enum ordinal are used interchangeably
 * when preselecting, naming and reading the choice. The XML stores the enum name rather than a
 * position, and it is parsed back with valueOf.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.UiModeManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.model.AutoSetting;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetNightModeAction extends Action {

  /**
   * NO is also the spinner's preselection for a new action.
   */
  private AutoSetting nightMode = AutoSetting.NO;

  @Override
  public String getDefaultName(Context context) {
    return getNightModeName(context, nightMode);
  }

  /**
   * The label key is "NightMode." followed by the enum name; for example, NO looks up
   * "NightMode.NO" in LocalizedLabels, and the result is inserted into the default-name format.
   */
  private String getNightModeName(Context context, AutoSetting nightMode) {
    return context.getResources().getString(R.string.action_set_night_mode_default_name, LocalizedLabels.getLabel("NightMode." + nightMode.name()));
  }

  /**
   * Runs synchronously: the enum's code goes straight to setNightMode, and the action then
   * finishes with no error. An exception thrown by setNightMode leaves execute instead of reaching
   * actionFinished.
   */
  @Override
  public void execute(Flow flow, FlowContext flowContext, FlowConnection fromFlowConnection, FlowItem flowItem, ExecutionContext executionContext) {
    ActionManagerService actionManagerService = executionContext.getActionManager();
    UiModeManager uiModeManager = (UiModeManager) actionManagerService.getSystemService(Context.UI_MODE_SERVICE);
    uiModeManager.setNightMode(nightMode.getCode());

    flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, this, null, executionContext);
  }

  /**
   * Writes three child elements as text, with nightMode written as the enum name that readXml
   * later gives to valueOf.
   */
  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forClone) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "nightMode").text(nightMode.name()).endTag("", "nightMode");
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // Reads until the closing action tag or the end of the document. tagName holds the element
    // that is open at the moment and is cleared on each end tag, so whitespace text between
    // elements is not stored in a field. Unknown tags are skipped, and a nightMode text that is
    // not an AutoSetting name makes valueOf throw IllegalArgumentException.
    String tagName = null;
    while (true) {
      switch (parser.next()) {
        case XmlPullParser.START_TAG:
          tagName = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String textValue = parser.getText();
          if (tagName != null) {
            if ("useDefaultName".equals(tagName)) {
              useDefaultName = Boolean.parseBoolean(textValue);
            } else if ("name".equals(tagName)) {
              name = textValue;
            } else if ("nightMode".equals(tagName)) {
              nightMode = AutoSetting.valueOf(textValue);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          tagName = null;
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig config) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_set_night_mode, parent);

    final Spinner spinner = (Spinner) parent.findViewById(R.id.night_mode_spinner);
    AutoSetting[] values = AutoSetting.values();
    String[] labels = new String[values.length];
    for (int i = 0, valuesLength = values.length; i < valuesLength; i++) {
      AutoSetting setting = values[i];
      labels[i] = LocalizedLabels.getLabel("NightMode." + setting.name());
    }
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels);
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);

    // When an existing SetNightModeAction is being edited, its value is preselected; otherwise NO
    // is.
    if (config instanceof SetNightModeAction) {
      SetNightModeAction nightModeAction = (SetNightModeAction) config;
      spinner.setSelection(nightModeAction.nightMode.ordinal());
    } else {
      spinner.setSelection(AutoSetting.NO.ordinal());
    }

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The suggested default name follows each new selection by mapping the spinner position
        // back to its enum value.
        activity.setDefaultName(getNightModeName(activity, AutoSetting.values()[spinner.getSelectedItemPosition()]));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // nothing selected
      }
    });
  }

  @Override
  public void readEditorView(ViewGroup actionView) {
    Spinner nightModeSpinner = (Spinner) actionView.findViewById(R.id.night_mode_spinner);
    // Stores the chosen value by position; this relies on the labels having been built in values()
    // order.
    nightMode = AutoSetting.values()[nightModeSpinner.getSelectedItemPosition()];
  }

  @SuppressWarnings("SimplifiableIfStatement")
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

    final SetNightModeAction that = (SetNightModeAction) o;

    return nightMode == that.nightMode;

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + nightMode.hashCode();
    return result;
  }
}
