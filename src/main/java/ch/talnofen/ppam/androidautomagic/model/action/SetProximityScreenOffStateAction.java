/*
 * Defines a flow action that turns the proximity-based screen-off lock on or off, with a second
 * flag for whether a reset notification is shown. The two booleans are the action's whole
 * configuration. The editor view seeds its radio buttons and check box from them, and
 * readEditorView copies the widgets back. writeXml and readXml store them under the tags enable
 * and showResetNotification, next to the inherited useDefaultName and name. execute hands both to
 * ProximityScreenOff and reports the outcome to the flow, and equals and hashCode include both
 * flags.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.ProximityScreenOff;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(value = SupportHintType.UNOFFICIAL, toAPI = 19)
public class SetProximityScreenOffStateAction extends Action {
  private static final Logger LOGGER = Logger.getLogger(SetProximityScreenOffStateAction.class.getName());

  /**
   * Both flags default to true, which is also what the editor shows for an action that has no
   * stored configuration of this type.
   */
  private boolean enabled = true;
  private boolean showResetNotification = true;

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, enabled);
  }

  /**
   * Takes the flag as a parameter instead of reading the field, so the editor can preview a name
   * from the current radio selection before readEditorView has stored it; true fills the format
   * with the enable string, false with the disable string.
   */
  private String buildDefaultName(Context context, boolean enabled) {
    return context.getResources().getString(R.string.action_set_proximity_screen_off_state_default_name,
        context.getResources().getString(enabled ? R.string.enable : R.string.disable));
  }

  @Override
  public void execute(Flow flow,
                      FlowContext flowContext,
                      FlowConnection flowConnection,
                      FlowItem lastExecutedItem,
                      ExecutionContext context) {
    final ActionManagerService service = context.getActionManager();
    // A failure while setting the lock is reported to the flow rather than thrown: the success
    // path passes null as the error, and the catch passes the caught exception.
    try {
      ProximityScreenOff.setScreenOffLock(service,
          getName(),
          enabled,
          showResetNotification);

      flow.actionFinished(flowContext, flowConnection, (ActionElement) lastExecutedItem, this, null, context);
    } catch (Exception e) {
      flow.actionFinished(flowContext, flowConnection, (ActionElement) lastExecutedItem, this, e, context);
    }
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeNonPortable) throws IOException {
    // Writes four sibling elements with no namespace, with booleans stored as the text true or
    // false; readXml matches these exact tag names, so renaming one here needs the same change
    // there.
    serializer.startTag("", "useDefaultName")
        .text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name")
        .text(name).endTag("", "name");
    serializer.startTag("", "enable")
        .text(String.valueOf(enabled)).endTag("", "enable");
    serializer.startTag("", "showResetNotification")
        .text(String.valueOf(showResetNotification)).endTag("", "showResetNotification");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // Holds the most recent start tag so that the following text event is assigned to the right
    // field; every end tag resets it.
    String currentTagName = null;

    // Reads until the end tag of the action element or the end of the document, so the caller must
    // have positioned the parser inside the action element. Unknown tags are ignored, and a
    // missing tag leaves that field at its current value.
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
            } else if ("enable".equals(currentTagName)) {
              // Boolean.parseBoolean returns true only for the text true, ignoring case, so any
              // other text, for example yes, yields false.
              enabled = Boolean.parseBoolean(textValue);
            } else if ("showResetNotification".equals(currentTagName)) {
              showResetNotification = Boolean.parseBoolean(textValue);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // Only an end tag named action stops the read; end tags of the inner elements fall
          // through and clear currentTagName.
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
    inflater.inflate(R.layout.action_set_proximity_screen_off_state, root);

    final RadioButton onButton = (RadioButton) root.findViewById(R.id.on_radio_button);
    final RadioButton offButton = (RadioButton) root.findViewById(R.id.off_radio_button);
    final CheckBox resetNotificationCheckBox = (CheckBox) root.findViewById(R.id.show_reset_proximity_screen_off_check_box);

    // An existing action of this type shows its stored flags; any other config starts at On with
    // the notification box checked, the same as the field defaults.
    if (actionConfig instanceof SetProximityScreenOffStateAction) {
      final SetProximityScreenOffStateAction proximityScreenOffStateAction = (SetProximityScreenOffStateAction) actionConfig;
      if (proximityScreenOffStateAction.enabled) {
        onButton.setChecked(true);
      } else {
        offButton.setChecked(true);
      }
      resetNotificationCheckBox.setChecked(proximityScreenOffStateAction.showResetNotification);
    } else {
      onButton.setChecked(true);
      resetNotificationCheckBox.setChecked(true);
    }

    // One listener serves both radio buttons and reads onButton instead of the isChecked argument,
    // because the event also fires for the button that is being unchecked.
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, onButton.isChecked()));
      }
    };

    onButton.setOnCheckedChangeListener(onCheckedChangeListener);
    offButton.setOnCheckedChangeListener(onCheckedChangeListener);

    // Sets the default name once for the initial selection, because the setChecked calls above ran
    // before any listener was attached.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, onButton.isChecked()));
  }

  @Override
  public void readEditorView(ViewGroup root) {
    final RadioButton onButton = (RadioButton) root.findViewById(R.id.on_radio_button);
    // Only the On button is read; Off being selected is inferred from On being unchecked.
    enabled = onButton.isChecked();
    final CheckBox resetNotificationCheckBox = (CheckBox) root.findViewById(R.id.show_reset_proximity_screen_off_check_box);
    showResetNotification = resetNotificationCheckBox.isChecked();
  }

  @SuppressWarnings("SimplifiableIfStatement")
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The inherited state is compared first; only then are the two flags checked.
    if (!super.equals(o)) return false;

    SetProximityScreenOffStateAction that = (SetProximityScreenOffStateAction) o;

    if (enabled != that.enabled) return false;
    return showResetNotification == that.showResetNotification;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Each flag adds 1 or 0 after multiplying by 31; for example, a super hash of 0 with both
    // flags true gives (0 * 31 + 1) * 31 + 1 = 32.
    result = 31 * result + (enabled ? 1 : 0);
    result = 31 * result + (showResetNotification ? 1 : 0);
    return result;
  }
}
