/*
 * Base for actions that set an on/off state for the Wear device named in wearDevice. It holds the
 * device text and the flag, while subclasses supply the default-name text and the label shown in
 * the editor. createEditorView reuses the boolean-state layout, shows its device row, and keeps
 * the activity's default name in step with every edit. readEditorView copies the widgets back into
 * the two fields, and writeXml and readXml persist them under matching tag names.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class WearDeviceAction extends Action {

  /**
   * Empty when the field was left blank, which the editor shows with the all-wear-devices hint. It
   * must stay non-null for equals and hashCode.
   */
  protected String wearDevice = "";
  /**
   * Defaults to true, matching the on radio button that the editor checks for a new action.
   */
  protected boolean enabled = true;

  @Override
  public String getDefaultName(@NonNull Context context) {
    return buildDefaultName(context, wearDevice, enabled);
  }

  /**
   * Subclasses build the name from the values passed in rather than from the fields, so the editor
   * can preview names from unsaved widget state.
   */
  protected abstract String buildDefaultName(@NonNull Context context, @NonNull String wearDevice, boolean enabled);

  @Override
  public void writeXml(@NonNull ActionManagerService actionManager, @NonNull XmlSerializer serializer, boolean backup) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
    serializer.startTag("", "name").text(name).endTag("", "name");
    // The tag is "enable", not the field name. readXml looks for the same string, so both must
    // change together.
    serializer.startTag("", "enable").text(String.valueOf(enabled)).endTag("", "enable");
  }

  @Override
  public void readXml(@NonNull ActionManagerService actionManager, @NonNull XmlPullParser parser, @NonNull ImportState importState) throws IOException, XmlPullParserException {
    // currentTag is cleared on every end tag, so whitespace TEXT between elements is ignored.
    // Parsing ends at the closing action tag or at document end, and unknown tags are skipped.
    String currentTag = null;
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
        case XmlPullParser.START_TAG:
          currentTag = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          currentTag = null;
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              name = text;
            } else if ("wearDevice".equals(currentTag)) {
              wearDevice = text;
            } else if ("enable".equals(currentTag)) {
              // Boolean.parseBoolean returns false for anything other than "true" in any case, so
              // a malformed value turns the state off.
              enabled = Boolean.parseBoolean(text);
            }
          }
          break;
      }
    }
  }

  @Override
  public void createEditorView(@NonNull final ActionActivity activity, @NonNull ViewGroup actionEditor, @Nullable ActionConfig config) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    inflater.inflate(R.layout.action_set_boolean_state, actionEditor);

    // Makes the device row of the boolean-state layout visible. The hint appears while the field
    // is empty.
    actionEditor.findViewById(R.id.wear_device_linear_layout).setVisibility(View.VISIBLE);
    final EditText wearDeviceEditText = (EditText) actionEditor.findViewById(R.id.wear_device_edit_text);
    wearDeviceEditText.setHint(R.string.all_wear_devices);
    final Button wearDevicePickerButton = (Button) actionEditor.findViewById(R.id.wear_device_picker_button);

    final TextView settingNameTextView = (TextView) actionEditor.findViewById(R.id.setting_name_text_view);
    final RadioButton onRadioButton = (RadioButton) actionEditor.findViewById(R.id.on_radio_button);
    RadioButton offRadioButton = (RadioButton) actionEditor.findViewById(R.id.off_radio_button);

    settingNameTextView.setText(getSettingLabel(activity));

    // Only the matching radio button is checked. For a new action the on button is checked,
    // agreeing with the default of enabled.
    if (config instanceof WearDeviceAction) {
      WearDeviceAction action = (WearDeviceAction) config;
      wearDeviceEditText.setText(action.wearDevice);
      if (action.enabled) {
        onRadioButton.setChecked(true);
      } else {
        offRadioButton.setChecked(true);
      }
    } else {
      wearDeviceEditText.setText("");
      onRadioButton.setChecked(true);
    }

    ScriptHelper.attach(activity, wearDeviceEditText);

    wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The current text goes to the chooser, and the chosen item replaces it. That fires the
        // text watcher below, which refreshes the name.
        WearDeviceChooser.pickWearDevice(activity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
          @Override
          public void onItemChosen(String item) {
            wearDeviceEditText.setText(item);
          }
        });
      }
    });

    wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        // The name is rebuilt from the current text and the on button's state, so it never relies
        // on the saved fields.
        activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString(), onRadioButton.isChecked()));
      }
    });

    // enabled is derived from the on button alone, so changes to its checked state are the ones
    // that matter for the name.
    onRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString(), onRadioButton.isChecked()));
      }
    });
    // Sets the initial name for the loaded state, because the listeners were attached after the
    // widgets were filled and none has fired yet.
    activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString(), onRadioButton.isChecked()));
  }

  /**
   * Supplies the text for the setting-name TextView, which depends on the subclass.
   */
  protected abstract String getSettingLabel(@NonNull ActionActivity activity);

  @Override
  public void readEditorView(@NonNull ViewGroup actionEditor) {
    this.wearDevice = ((EditText) actionEditor.findViewById(R.id.wear_device_edit_text)).getText().toString();
    // Off is stored as enabled == false; the off button itself is never read.
    this.enabled = ((RadioButton) actionEditor.findViewById(R.id.on_radio_button)).isChecked();
  }

  /**
   * Compares the superclass state, then the device and flag. The getClass() test keeps different
   * subclasses with the same values from being equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    WearDeviceAction that = (WearDeviceAction) o;

    if (enabled != that.enabled) return false;
    return wearDevice.equals(that.wearDevice);

  }

  /**
   * Combines the same fields that equals compares, using multiply-by-31, so equal actions hash
   * alike.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + wearDevice.hashCode();
    result = 31 * result + (enabled ? 1 : 0);
    return result;
  }
}
