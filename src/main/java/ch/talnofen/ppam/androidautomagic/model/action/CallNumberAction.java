/*
 * Places a phone call, or only opens the dialer, for a configured number as a flow action,
 * optionally on a chosen SIM. The sim, number and directlyInitiateCall settings are saved to XML
 * and edited through two text fields, pickers and a checkbox. execute resolves variables in sim
 * and number and builds the intent in a background task. It then starts the activity in onFinished
 * and reports to flow.actionFinished. In the editor, one text watcher keeps the activity's default
 * name in step with both fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ContactNumberPicker;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CallNumberAction extends Action {

  private static final Logger logger = Logger.getLogger(CallNumberAction.class.getName());

  /**
   * Defaults are empty strings. equals, hashCode and buildDefaultName call methods on sim and
   * number without null checks.
   */
  private String sim = "";
  private String number = "";
  private boolean directlyInitiateCall = true;

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, sim, number);
  }

  /**
   * Appends the SIM in parentheses only when it is not blank after trimming. The untrimmed value
   * is what gets appended. For example, number "123" with sim "SIM1" gives "123 (SIM1)", while sim
   * "  " gives just "123". The result is inserted into the localized name format.
   */
  private String buildDefaultName(Context context, String sim, String number) {
    String simPart = number;
    if (!"".equals(sim.trim())) {
      simPart += " (" + sim + ")";
    }

    return context.getResources().getString(R.string.action_call_number_default_name, simPart);
  }

  @Override
  public void execute(final Flow flow, final FlowContext fc, final FlowConnection incomingConnection, final FlowItem incomingItem, final ExecutionContext ec) {
    // Variable resolution and the SIM slot lookup happen in doInBackground. startActivity and
    // flow.actionFinished happen in onFinished.
    new BackgroundTask2<Intent>() {

      @Override
      public Intent doInBackground() {
        return buildCallIntent();
      }

      public Intent buildCallIntent() {
        final String sim = VariableResolver.formatWithFlowContext(fc, CallNumberAction.this.sim);
        // A slot index of -1 means no usable slot. In that case no slot extras are added below.
        final int simId = SimSubscriptionHelper.getSimSlotIndex(ec.getActionManager(), sim);

        final String numberStr = VariableResolver.formatWithFlowContext(fc, number);

        // ACTION_CALL places the call right away and needs CALL_PHONE. ACTION_DIAL only fills in
        // the dialer for the user to confirm.
        Intent callIntent = new Intent(directlyInitiateCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(flow, CallNumberAction.this) + " calling number " + numberStr + (directlyInitiateCall ? " (automatic call)" : " (dial only)"));
        }
        // Uri.fromParts encodes the number as the scheme-specific part. Characters such as '#' are
        // therefore escaped instead of starting a URI fragment.
        callIntent.setData(Uri.fromParts("tel", numberStr, null));
        // The activity is started from the action manager rather than an Activity, and a
        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The slot extras are only added for a direct call with a resolved slot. The same index
        // goes under two keys, and dial-only intents never carry a slot.
        if (directlyInitiateCall && (simId != -1)) {
          callIntent.putExtra("com.android.phone.extra.slot", simId);
          callIntent.putExtra("simSlot", simId);
        }

        return callIntent;
      }

      @Override
      protected void onFinished() {
        try {
          // A null intent is turned into an exception here. Any Throwable, from building the
          // intent or from startActivity (for example ActivityNotFoundException or a
          // SecurityException), is logged and passed unchanged as the action's error.
          Intent callIntent = Preconditions.requireNonNull(getResult());
          ec.getActionManager().startActivity(callIntent);
          flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, CallNumberAction.this, null, ec);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, CallNumberAction.this) + " failed", e);
          }
          flow.actionFinished(fc, incomingConnection, (ActionElement) incomingItem, CallNumberAction.this, e, ec);
        }
      }
    }.start();
  }

  /**
   * Writes five elements, each matched by a tag name in readXml. The sim and number values are
   * stored raw, before any variable resolution.
   */
  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportMode) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "sim").text(sim).endTag("", "sim");
    serializer.startTag("", "number").text(number).endTag("", "number");
    serializer.startTag("", "directlyInitiateCall").text(String.valueOf(directlyInitiateCall)).endTag("", "directlyInitiateCall");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // Same tag-tracking loop as the other actions. A tag with empty content produces no TEXT
    // event, so its field keeps its default. parseBoolean yields true only for "true" in any
    // letter case, so any other text becomes false.
    String tagName = null;
    int eventType;
    do {
      eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        tagName = parser.getName();
      } else if (eventType == XmlPullParser.END_TAG) {
        if ("action".equals(parser.getName())) {
          break;
        }
        tagName = null;
      } else if (eventType == XmlPullParser.TEXT) {
        String text = parser.getText();
        if (tagName != null) {
          if ("useDefaultName".equals(tagName)) {
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(tagName)) {
            name = text;
          } else if ("sim".equals(tagName)) {
            sim = text;
          } else if ("number".equals(tagName)) {
            number = text;
          } else if ("directlyInitiateCall".equals(tagName)) {
            directlyInitiateCall = Boolean.parseBoolean(text);
          }
        }
      }
    } while (eventType != XmlPullParser.END_DOCUMENT);
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup layout, ActionConfig actionConfig) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    inflater.inflate(R.layout.action_call_number, layout);

    final EditText simEditText = (EditText) layout.findViewById(R.id.sim_edit_text);
    Button pickSimButton = (Button) layout.findViewById(R.id.pick_sim_button);
    final EditText numberEditText = (EditText) layout.findViewById(R.id.number_edit_text);
    Button pickNumberButton = (Button) layout.findViewById(R.id.pick_number_button);
    CheckBox directlyInitiateCallCheckBox = (CheckBox) layout.findViewById(R.id.directly_initiate_call_check_box);

    // An existing configuration fills all three controls. A new one clears the number and checks
    // direct calling, leaving the SIM field as inflated.
    if (actionConfig instanceof CallNumberAction) {
      CallNumberAction callNumberAction = (CallNumberAction) actionConfig;
      simEditText.setText(callNumberAction.sim);
      numberEditText.setText(callNumberAction.number);
      directlyInitiateCallCheckBox.setChecked(callNumberAction.directlyInitiateCall);
    } else {
      numberEditText.setText("");
      directlyInitiateCallCheckBox.setChecked(true);
    }

    SimSelector.bindSimSelector(activity, simEditText, pickSimButton);
    ContactNumberPicker.bindContactPicker(activity, pickNumberButton);
    ScriptHelper.attach(activity.getApplicationContext(), simEditText);
    ScriptHelper.attach(activity.getApplicationContext(), numberEditText);
    // The watcher is shared by both fields and always reads both current texts, so the default
    // name reflects unsaved edits to either one.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildDefaultName(activity, simEditText.getText().toString(), numberEditText.getText().toString()));
      }
    };
    simEditText.addTextChangedListener(textWatcher);
    numberEditText.addTextChangedListener(textWatcher);

    // setText above ran before the watcher was attached and did not trigger it. This call sets the
    // initial default name.
    activity.setDefaultName(buildDefaultName(activity, simEditText.getText().toString(), numberEditText.getText().toString()));
  }

  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup layout, int requestCode, int resultCode, Intent data) {
    // Only request code 1 with RESULT_OK and non-null data is handled. The picked contact's number
    // is written into the number field.
    if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
      if (data != null) {
        EditText numberEditText = (EditText) layout.findViewById(R.id.number_edit_text);
        ContactNumberPicker.onContactPicked(activity, numberEditText, data, false);
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup layout) {
    // Copies the raw field text. Variable references are kept as typed and resolved only in
    // execute.
    EditText simEditText = (EditText) layout.findViewById(R.id.sim_edit_text);
    sim = simEditText.getText().toString();
    EditText numberEditText = (EditText) layout.findViewById(R.id.number_edit_text);
    number = numberEditText.getText().toString();
    CheckBox directlyInitiateCallCheckBox = (CheckBox) layout.findViewById(R.id.directly_initiate_call_check_box);
    directlyInitiateCall = directlyInitiateCallCheckBox.isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    CallNumberAction that = (CallNumberAction) o;

    // Compares all three settings on top of the superclass equality. hashCode mixes in the same
    // three values, so the two stay consistent.
    if (directlyInitiateCall != that.directlyInitiateCall) return false;
    if (!sim.equals(that.sim)) return false;
    return number.equals(that.number);

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + sim.hashCode();
    result = 31 * result + number.hashCode();
    result = 31 * result + (directlyInitiateCall ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Filtering matches the display name, the raw SIM text and the raw number text.
    return stringMatcher.matches(getName(), sim, number);
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup layout) {
    // READ_PHONE_STATE and CALL_PHONE are declared on every version. Only the second boolean
    // constructor argument changes, becoming true from Android 10 (API 29).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new RequiredPermissions(false, true, Permission.READ_PHONE_STATE, Permission.CALL_PHONE);
    } else {
      return new RequiredPermissions(false, false, Permission.READ_PHONE_STATE, Permission.CALL_PHONE);
    }
  }
}
