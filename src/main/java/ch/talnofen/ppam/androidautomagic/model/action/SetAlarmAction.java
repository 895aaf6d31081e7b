/*
 * Fires an alarm through the system alarm-clock intent as one step of a flow. Every setting except
 * the two flags is kept as text, so it can hold flow variables. These are resolved, and the hour
 * and minutes turned into numbers, only at execution. The settings are written to and read back
 * from XML, shown in an editor form by createEditorView, and stored again by readEditorView. The
 * form's listeners rebuild the suggested display name whenever a field changes. A ringtone picker
 * started with request code 5 answers through onActivityResult. The readable ringtone name rides
 * as a tag on the ringtone field until readEditorView copies it into alarmName.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one configured alarm; the field values below are the defaults of a new action, and
 * createEditorView repeats them for a form opened without an existing configuration.
 */
public class SetAlarmAction extends Action {

  private static final Logger logger = Logger.getLogger(SetAlarmAction.class.getName());

  /**
   * Message shown with the alarm; may contain flow placeholders that are resolved only when the
   * action runs.
   */
  private String label = "";

  /**
   * Kept as text rather than a number so a placeholder can stand here; converted with
   * Values.asNumber at execution time.
   */
  private String hour = "6";

  private String minutes = "30";

  /**
   * Readable ringtone name used only to build the display name; it is never resolved or sent with
   * the intent.
   */
  private String alarmName = "";

  /**
   * Ringtone URI as text; blank means no ringtone extra is sent, and the literal "silent" is what
   * the picker leaves when no sound was chosen.
   */
  private String alarmUri = "";

  private boolean vibrate = false;

  private boolean skipUi = true;

  @Override
  public Disclaimer createDefaultSettings(Context context) {
    // Below API 9 a warning disclaimer is returned; on newer versions null means nothing needs to
    // be shown.
    final int apiVersion = Build.VERSION.SDK_INT;
    if (apiVersion < 9) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version,
              "2.3 (Gingerbread, API 9)"));
    }
    return null;
  }

  @Override
  public String getDefaultName(final Context context) {
    return buildDisplayName(context, label, hour, minutes, alarmName, vibrate);
  }

  private String buildDisplayName(final Context context, final String label, final String hour, final String minutes, final String alarmName,
                                  final boolean vibrate) {
    // An empty alarmName falls back to the localized default text, so the name never shows a blank
    // slot; for example alarmName "" with vibrate true gives the default text followed by ", " and
    // the vibrate label.
    final String theAlarmName = alarmName.equals("") ? context.getString(R.string.text_default) : alarmName;
    final String nameWithVibrate = vibrate ? theAlarmName + ", " + context.getString(R.string.vibrate_check_box) : theAlarmName;
    // The format resource receives four arguments in this order: label, hour, minutes and the
    // ringtone part with its optional vibrate suffix.
    return context.getResources().getString(R.string.action_set_alarm_default_name, label, hour, minutes, nameWithVibrate);
  }

  @Override
  public void execute(Flow flow, FlowContext flowContext, FlowConnection previousFlowConnection,
                      FlowItem flowItem, final ExecutionContext executionContext) {
    ActionManagerService actionManagerService = executionContext.getActionManager();
    final int apiVersion = Build.VERSION.SDK_INT;
    // On old platforms the flow is still told the action finished, with an ActionException, so the
    // flow is not left waiting for a result.
    if (apiVersion < 9) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 2.3 (Gingerbread, API 9)");
      }
      flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, this,
              new ActionException(actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version,
                      "2.3 (Gingerbread, API 9)")), executionContext);
    } else {
      setAlarm(flow, flowContext, previousFlowConnection, flowItem, executionContext);
    }
  }

  private void setAlarm(final Flow flow, final FlowContext flowContext, final FlowConnection previousFlowConnection,
                        final FlowItem flowItem, final ExecutionContext executionContext) {
    // Resolves the four text settings against the flow's variables at run time; vibrate and skipUi
    // are booleans and are used as stored.
    final String theLabel = VariableResolver.formatWithFlowContext(flowContext, label);
    final String theHour = VariableResolver.formatWithFlowContext(flowContext, hour);
    final String theMinutes = VariableResolver.formatWithFlowContext(flowContext, minutes);
    final String theAlarmUri = VariableResolver.formatWithFlowContext(flowContext, alarmUri);

    final Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE,
              LogFormatter.format(flow, this) + " setting alarm: label: " + theLabel + ", hour: " + theHour
                  + ", minutes: " + theMinutes);
    }
    try {
      alarmIntent.putExtra(AlarmClock.EXTRA_MESSAGE, theLabel);
      // A value that resolves to something Values.asNumber cannot handle throws here, and the
      // catch block below reports it to the flow.
      alarmIntent.putExtra(AlarmClock.EXTRA_HOUR, Values.asNumber(theHour).intValue());
      alarmIntent.putExtra(AlarmClock.EXTRA_MINUTES, Values.asNumber(theMinutes).intValue());
      // A URI that is empty or only whitespace adds no ringtone extra at all, leaving the choice
      // of sound to the alarm app.
      if (!"".equals(theAlarmUri.trim())) {
        alarmIntent.putExtra(AlarmClock.EXTRA_RINGTONE, theAlarmUri);
      }
      alarmIntent.putExtra(AlarmClock.EXTRA_VIBRATE, vibrate);
      alarmIntent.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi);
      // The activity is started through the action manager instead of from within an activity's
      // task, so the intent asks for a new task.
      alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      executionContext.getActionManager().startActivity(alarmIntent);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(flow, this), e);
      }
      flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, this, e, executionContext);
      return;
    }
    flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, this, null, executionContext);
  }

  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean simpleMode) throws IOException {
    // Elements are written flat with no enclosing tag of their own; readXml relies on a
    // surrounding "action" end tag to know where to stop.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");

    serializer.startTag("", "label").text(label).endTag("", "label");
    serializer.startTag("", "hour").text(hour).endTag("", "hour");
    serializer.startTag("", "minutes").text(minutes).endTag("", "minutes");
    serializer.startTag("", "alarmName").text(alarmName).endTag("", "alarmName");
    serializer.startTag("", "alarmUri").text(String.valueOf(alarmUri)).endTag("", "alarmUri");
    serializer.startTag("", "vibrate").text(String.valueOf(vibrate)).endTag("", "vibrate");
    // The tag is spelled "skipUI" while the field is skipUi; readXml must use the same spelling or
    // the flag falls back to its default.
    serializer.startTag("", "skipUI").text(String.valueOf(skipUi)).endTag("", "skipUI");
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState)
      throws IOException, XmlPullParserException {
    // Remembers the most recent start tag and assigns the next text event to the matching field;
    // unknown tags are ignored, and an empty element produces no text event, so its field keeps
    // its current value.
    String curTag = null;
    int eventType = parser.next();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          curTag = parser.getName();
          break;
        case XmlPullParser.TEXT:
          final String curTagValue = parser.getText();
          if (curTag != null) {
            if ("useDefaultName".equals(curTag)) {
              // Boolean.parseBoolean yields false for anything other than "true" in any letter
              // case, so a damaged value turns the flag off rather than failing.
              useDefaultName = Boolean.parseBoolean(curTagValue);
            } else if ("name".equals(curTag)) {
              name = curTagValue;
            } else if ("label".equals(curTag)) {
              label = curTagValue;
            } else if ("hour".equals(curTag)) {
              hour = curTagValue;
            } else if ("minutes".equals(curTag)) {
              minutes = curTagValue;
            } else if ("alarmName".equals(curTag)) {
              alarmName = curTagValue;
            } else if ("alarmUri".equals(curTag)) {
              alarmUri = curTagValue;
            } else if ("vibrate".equals(curTag)) {
              vibrate = Boolean.parseBoolean(curTagValue);
            } else if ("skipUI".equals(curTag)) {
              skipUi = Boolean.parseBoolean(curTagValue);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // Stops at the closing "action" tag so the caller's parser continues right after this
          // action's data.
          if ("action".equals(parser.getName())) {
            return;
          }
          // Clearing the tag keeps whitespace text between elements from overwriting the field of
          // the element that just closed.
          curTag = null;
          break;
      }
      eventType = parser.next();
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, final ViewGroup rootView,
                            final ActionConfig actionConfig) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout is inflated straight into rootView, so the views below are looked up from
    // rootView.
    layoutInflater.inflate(R.layout.action_set_alarm, rootView);

    final EditText labelEditText = (EditText) rootView.findViewById(R.id.label_edit_text);
    final EditText hourEditText = (EditText) rootView.findViewById(R.id.hour_edit_text);
    final EditText minutesEditText = (EditText) rootView.findViewById(R.id.minutes_edit_text);
    final Button selectAlarmButton = (Button) rootView.findViewById(R.id.select_alarm_button);
    final EditText alarmUriEditText = (EditText) rootView.findViewById(R.id.alarm_uri_edit_text);
    final CheckBox vibrateCheckBox = (CheckBox) rootView.findViewById(R.id.vibrate_check_box);
    final CheckBox skipUiCheckBox = (CheckBox) rootView.findViewById(R.id.skip_ui_check_box);

    // An existing SetAlarmAction fills the form from its fields; any other config gets the same
    // defaults as a new instance.
    if (actionConfig instanceof SetAlarmAction) {
      final SetAlarmAction setAlarmActionConfig = (SetAlarmAction) actionConfig;

      labelEditText.setText(setAlarmActionConfig.label);
      hourEditText.setText(setAlarmActionConfig.hour);
      minutesEditText.setText(setAlarmActionConfig.minutes);
      alarmUriEditText.setText(setAlarmActionConfig.alarmUri);
      // The ringtone field's tag with key R.id.label carries the readable ringtone name that
      // buildDisplayName and readEditorView read.
      alarmUriEditText.setTag(R.id.label, setAlarmActionConfig.alarmName);
      vibrateCheckBox.setChecked(setAlarmActionConfig.vibrate);
      skipUiCheckBox.setChecked(setAlarmActionConfig.skipUi);
    } else {
      labelEditText.setText("");
      hourEditText.setText("6");
      minutesEditText.setText("30");
      alarmUriEditText.setText("");
      alarmUriEditText.setTag(R.id.label, "");
      vibrateCheckBox.setChecked(false);
      skipUiCheckBox.setChecked(true);
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), labelEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), hourEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), minutesEditText);
    ScriptHelper.attach(actionActivity, alarmUriEditText);

    // One watcher is shared by the label, hour and minutes fields; each edit rebuilds the
    // suggested name from the current form state.
    final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDisplayName(
                actionActivity,
                labelEditText.getText().toString(),
                hourEditText.getText().toString(),
                minutesEditText.getText().toString(),
                String.valueOf(alarmUriEditText.getTag(R.id.label)),
                vibrateCheckBox.isChecked()
        ));
      }
    };
    labelEditText.addTextChangedListener(textWatcher);
    hourEditText.addTextChangedListener(textWatcher);
    minutesEditText.addTextChangedListener(textWatcher);

    selectAlarmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                actionActivity.getResources().getString(R.string.select_sound_title));

        try {
          // If the current text cannot be parsed, the extra is skipped and the picker opens
          // without a preselected sound.
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alarmUriEditText.getText().toString()));
        } catch (Exception e) {
          // Ignore
        }

        // The default entry is hidden, so the picker returns either a concrete ringtone URI or
        // null for silence; request code 5 must match the check in onActivityResult.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 5);
      }
    });

    alarmUriEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // The tag must be refreshed before the name is rebuilt, because buildDisplayName reads it
        // as the ringtone part.
        alarmUriEditText.setTag(R.id.label, describeRingtone(actionActivity, alarmUriEditText.getText().toString()));
        actionActivity.setDefaultName(buildDisplayName(
                actionActivity,
                labelEditText.getText().toString(),
                hourEditText.getText().toString(),
                minutesEditText.getText().toString(),
                String.valueOf(alarmUriEditText.getTag(R.id.label)),
                vibrateCheckBox.isChecked()
        ));
      }
    });

    vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        actionActivity.setDefaultName(buildDisplayName(
                actionActivity,
                labelEditText.getText().toString(),
                hourEditText.getText().toString(),
                minutesEditText.getText().toString(),
                String.valueOf(alarmUriEditText.getTag(R.id.label)),
                vibrateCheckBox.isChecked()
        ));
      }
    });

    // Sets the suggested name once from the loaded values, since the listeners only fire on later
    // changes.
    actionActivity.setDefaultName(buildDisplayName(
            actionActivity,
            labelEditText.getText().toString(),
            hourEditText.getText().toString(),
            minutesEditText.getText().toString(),
            String.valueOf(alarmUriEditText.getTag(R.id.label)),
            vibrateCheckBox.isChecked()
    ));
  }

  @Override
  public void readEditorView(final ViewGroup rootView) {
    label = ((EditText) rootView.findViewById(R.id.label_edit_text)).getText().toString();
    hour = ((EditText) rootView.findViewById(R.id.hour_edit_text)).getText().toString();
    minutes = ((EditText) rootView.findViewById(R.id.minutes_edit_text)).getText().toString();
    alarmUri = ((EditText) rootView.findViewById(R.id.alarm_uri_edit_text)).getText().toString();
    // alarmName comes from the field's tag rather than its text, so it holds the readable ringtone
    // name and not the URI.
    alarmName = String.valueOf(rootView.findViewById(R.id.alarm_uri_edit_text).getTag(R.id.label));
    vibrate = ((CheckBox) rootView.findViewById(R.id.vibrate_check_box)).isChecked();
    skipUi = ((CheckBox) rootView.findViewById(R.id.skip_ui_check_box)).isChecked();
  }

  @Override
  public boolean equals(Object o) {
    // Compares the superclass state plus all seven settings; hashCode mixes exactly the same
    // fields, so equal actions get equal hashes.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    final SetAlarmAction that = (SetAlarmAction) o;

    if (vibrate != that.vibrate) {
      return false;
    }
    if (skipUi != that.skipUi) {
      return false;
    }
    if (!label.equals(that.label)) {
      return false;
    }
    if (!hour.equals(that.hour)) {
      return false;
    }
    if (!minutes.equals(that.minutes)) {
      return false;
    }
    if (!alarmName.equals(that.alarmName)) {
      return false;
    }
    return alarmUri.equals(that.alarmUri);

  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier combination, with each boolean counted as 1 or 0.
    int result = super.hashCode();
    result = 31 * result + label.hashCode();
    result = 31 * result + hour.hashCode();
    result = 31 * result + minutes.hashCode();
    result = 31 * result + alarmName.hashCode();
    result = 31 * result + alarmUri.hashCode();
    result = 31 * result + (vibrate ? 1 : 0);
    result = 31 * result + (skipUi ? 1 : 0);
    return result;
  }

  @Override
  public void onActivityResult(ActionActivity actionActivity, ViewGroup rootView, int requestCode, int resultCode, Intent data) {
    // Only a successful result for request code 5, the ringtone picker, is handled; anything else
    // leaves the form unchanged.
    if (resultCode == Activity.RESULT_OK && requestCode == 5) {
      if (data != null) {
        final Uri uri =
                data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        final EditText alarmUriEditText = (EditText) rootView.findViewById(R.id.alarm_uri_edit_text);
        if (uri != null) {
          final Ringtone ringtone = RingtoneManager.getRingtone(actionActivity, uri);
          if (ringtone != null) {
            // The tag is set directly only when the ringtone can be loaded; the setText below also
            // fires the field's watcher, which recomputes the tag from the same text.
            alarmUriEditText.setTag(R.id.label, describeRingtone(actionActivity, uri.toString()));
          }
          alarmUriEditText.setText(uri.toString());
        } else {
          // A null picked URI means silence was chosen; the field gets the literal "silent", which
          // describeRingtone maps back to the silent label.
          alarmUriEditText.setTag(R.id.label, actionActivity.getString(R.string.silent));
          alarmUriEditText.setText("silent");
        }
      }
    }
  }

  /**
   * Turns ringtone text into a readable name: "silent" gives the silent label, blank gives the
   * default label, text with a placeholder gives an empty string because the sound is only known
   * at run time, and anything else is looked up as a ringtone URI.
   */
  private static String describeRingtone(Context context, final String ringtoneUriSpec) {
    try {
      if ("silent".equals(ringtoneUriSpec.trim())) {
        return context.getString(R.string.silent);
      } else if ("".equals(ringtoneUriSpec.trim())) {
        return context.getString(R.string.text_default);
      } else if (ch.talnofen.ppam.androidautomagic.util.VariableResolver.containsPlaceholder(ringtoneUriSpec)) {
        return "";
      } else {
        final Uri ringtoneUri = Uri.parse(ringtoneUriSpec);
        final Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        if (ringtone != null) {
          final String ringtoneTitle = ringtone.getTitle(context);
          if (ringtoneTitle.equals(ringtoneUri.getLastPathSegment())) {
            return ringtoneUriSpec;
          } else {
            return ringtoneTitle;
          }
        } else {
          // A URI for which no ringtone can be obtained is described as silent.
          return context.getString(R.string.silent);
        }
      }
    } catch (Exception e) {
      // Any failure in parsing or lookup yields an empty name instead of breaking the editor.
      return "";
    }
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Only the name, label, hour and minutes are searched; the ringtone and flags are not part of
    // the filter.
    return stringMatcher.matches(getName(), label, hour, minutes);
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup rootView) {
    // No permissions are listed; the second argument is true only from Android Q onward.
    return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
  }

}
