/*
 * Defines a flow action that sets the device ringer mode through AudioManager. The chosen
 * RingerMode is its only own configuration. The editor fills a spinner with a localized label for
 * each RingerMode constant in declaration order, so spinner positions and enum ordinals stand for
 * each other when selecting and reading back. writeXml and readXml store the mode by its constant
 * name under ringerMode, beside the inherited useDefaultName and name, and getRequiredPermissions
 * sets one flag from Android N on.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.RingerMode;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetRingerModeAction extends Action {

  /**
   * Defaults to NORMAL, which is also what the editor selects for an action that has no stored
   * configuration of this type.
   */
  private RingerMode ringerMode = RingerMode.NORMAL;

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, ringerMode);
  }

  /**
   * The label key is built from the constant name, so NORMAL looks up RingerMode.NORMAL; renaming
   * a constant needs a matching label key.
   */
  private String buildDefaultName(Context context, RingerMode ringerMode) {
    return context.getResources().getString(R.string.action_set_ringer_mode_default_name,
                                            LocalizedLabels.getLabel("RingerMode." + ringerMode.name()));
  }

  @Override
  public void execute(Flow flow,
                      FlowContext flowContext,
                      FlowConnection flowConnection,
                      FlowItem lastExecutedItem,
                      ExecutionContext context) {

    final AudioManager audioManager = (AudioManager) context.getActionManager().getSystemService(Context.AUDIO_SERVICE);
    // getValue supplies the int that AudioManager expects; the mode is applied before the flow is
    // told the action finished with no error.
    audioManager.setRingerMode(ringerMode.getValue());

    flow.actionFinished(flowContext, flowConnection, (ActionElement) lastExecutedItem, this, null, context);
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeNonPortable) throws IOException {
    serializer.startTag("", "useDefaultName")
        .text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name")
        .text(name).endTag("", "name");
    // Stores name() rather than the ordinal or getValue, so readXml can restore the mode with
    // valueOf no matter how the constants are ordered.
    serializer.startTag("", "ringerMode")
        .text(ringerMode.name()).endTag("", "ringerMode");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String currentTagName = null;

    // Uses the same tag-tracking loop as the other readers: it stops at the action end tag or the
    // end of the document, ignores unknown tags, and leaves ringerMode unchanged when its tag is
    // missing.
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.END_DOCUMENT:
          return;
        case XmlPullParser.START_TAG:
          currentTagName = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String textValue = parser.getText();
          if (currentTagName != null) {
            if ("useDefaultName".equals(currentTagName)) {
              useDefaultName = Boolean.parseBoolean(textValue);
            } else if ("name".equals(currentTagName)) {
              name = textValue;
            } else if ("ringerMode".equals(currentTagName)) {
              // valueOf throws IllegalArgumentException for text that matches no constant, and
              // that exception propagates out of readXml.
              ringerMode = RingerMode.valueOf(textValue);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          // text after a closing tag belongs to no element
          currentTagName = null;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup root, ActionConfig actionConfig) {
    final LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_set_ringer_mode, root);

    final Spinner spinner = (Spinner) root.findViewById(R.id.ringer_mode_spinner);

    // Labels are built in RingerMode.values() order, so adapter index i holds the constant with
    // ordinal i; setSelection and getSelectedItemPosition below depend on that match.
    final String[] labels = new String[RingerMode.values().length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = LocalizedLabels.getLabel("RingerMode." + RingerMode.values()[i].name());
    }

    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(actionActivity,
                                                                 android.R.layout.simple_spinner_item,
                                                                 labels);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(arrayAdapter);

    // An existing action of this type selects its stored mode; any other config starts at NORMAL.
    if (actionConfig instanceof SetRingerModeAction) {
      spinner.setSelection(((SetRingerModeAction) actionConfig).ringerMode.ordinal());
    } else {
      spinner.setSelection(RingerMode.NORMAL.ordinal());
    }

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Maps the current spinner position back to its constant to preview the default name
        // before readEditorView stores the mode.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, RingerMode.values()[spinner.getSelectedItemPosition()]));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Sets the default name for the initial selection right away instead of waiting for a
    // selection callback.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, RingerMode.values()[spinner.getSelectedItemPosition()]));
  }

  @Override
  public void readEditorView(ViewGroup root) {
    final Spinner spinner = (Spinner) root.findViewById(R.id.ringer_mode_spinner);
    // The selected position indexes values() directly, relying on the label order built in
    // createEditorView.
    ringerMode = RingerMode.values()[spinner.getSelectedItemPosition()];
  }

  @SuppressWarnings("SimplifiableIfStatement")
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SetRingerModeAction that = (SetRingerModeAction) o;

    // Enum constants are single instances, so == is enough to compare the two modes.
    return ringerMode == that.ringerMode;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // An enum's hashCode is identity-based and can differ from one process run to the next, so
    // this hash should not be stored.
    result = 31 * result + ringerMode.hashCode();
    return result;
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup root) {
    // The third flag is true only on Android N, API 24, or later; every other flag is false and
    // the permission array is empty.
    return new RequiredPermissions(false, false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N, false, new Permission[0]);
  }
}
