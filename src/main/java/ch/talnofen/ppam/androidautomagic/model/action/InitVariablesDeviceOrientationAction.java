/*
 * Reads the device orientation once and stores azimuth, pitch and roll in three flow variables
 * whose names are configurable and may contain placeholders. execute resolves those names on a
 * background task, then in onFinished starts a one-shot orientation measurement bounded by the
 * configured timeout. The first sector reading or error reports back to the flow through
 * actionFinished, and any Throwable raised while starting the measurement is reported the same
 * way. The names and the timeout are shared state: writeXml and readXml persist them,
 * createEditorView and readEditorView edit them, and equals, hashCode, matchesFilter and
 * getVariables all read them.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.OrientationSensors;
import ch.talnofen.ppam.androidautomagic.util.OrientationSensors.OrientationListener;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariablesDeviceOrientationAction extends Action {
  final static Logger logger = Logger.getLogger(InitVariablesDeviceOrientationAction.class.getName());

  /**
   * Default names are templates that are resolved against the flow context on every run, so they
   * may contain placeholders instead of literal variable names.
   */
  String azimuthVariableName = "azimuth";
  String pitchVariableName = "pitch";
  String rollVariableName = "roll";

  /**
   * Timeout in milliseconds. readXml and readEditorView both bound it to the range 2000 to 3600000
   * (one hour), with 10000 as the default they pass.
   */
  long timeout = 10000;

  @Override
  public Disclaimer createDefaultSettings(Context context) {
    // Only the first missing feature is reported. A device without both sensors gets just the
    // accelerometer warning, and null means no disclaimer.
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
      return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_accelerometer));
    }

    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
      return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_compass));
    }

    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, azimuthVariableName, pitchVariableName, rollVariableName);
  }

  /**
   * Takes the names as parameters rather than reading the fields, so the editor can build the name
   * from unsaved text-field values.
   */
  private String buildDefaultName(Context context, String azimuthVariableName, String pitchVariableName, String rollVariableName) {
    return context.getResources().getString(R.string.action_init_variable_device_orientation_default_name, azimuthVariableName, pitchVariableName, rollVariableName);
  }

  @Override
  public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {

    // Captured before the task starts because measureOrientationOnce needs it later, from inside
    // onFinished.
    final ActionManagerService service = executionContext.getActionManager();

    new BackgroundTask2() {

      // Written by doInBackground and read later by onFinished and the listener callbacks, which
      // store the measured values under these resolved names.
      public String azimuthName;
      public String pitchName;
      public String rollName;

      @Override
      public Object doInBackground() {
        return resolveVariables();
      }

      // The Void result carries nothing; the three resolved names are passed on through the task's
      // fields instead.
      public Void resolveVariables() {
        azimuthName = VariableResolver.formatWithFlowContext(context, azimuthVariableName);
        pitchName = VariableResolver.formatWithFlowContext(context, pitchVariableName);
        rollName = VariableResolver.formatWithFlowContext(context, rollVariableName);
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // The result is discarded. Any Throwable raised here skips the measurement and falls
          // into the catch below, which finishes the action with that Throwable as its error.
          getResult();

          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, InitVariablesDeviceOrientationAction.this) + " Going to measure the device orientation");
          }

          // The configured timeout limits how long the measurement may take. Completion is
          // reported only from the listener callbacks, not from this method's return.
          OrientationSensors.measureOrientationOnce(service, 1000, timeout, new OrientationListener() {
            // only the first measurement or error completes the action
            private volatile boolean measured = false;

            @Override
            public void onError(String errorMessage) {
              // The check and the set are two separate steps. The flag lets only the first
              // callback that reaches this point finish the action, so an error arriving after a
              // reading, or a reading after an error, is ignored.
              if (!measured) {
                measured = true;

                if (logger.isLoggable(Level.FINE)) {
                  logger.log(Level.FINE, LogFormatter.format(flow, InitVariablesDeviceOrientationAction.this) + " " + errorMessage);
                }
                flow.actionFinished(context, connection, (ActionElement) item, InitVariablesDeviceOrientationAction.this, new ActionException(errorMessage), executionContext);
              }
            }

            // Left empty on purpose: values are stored only from onSectorOrientation, so a plain
            // orientation event never completes the action.
            @Override
            public void onOrientation(double azimuth, double pitch, double roll) {
            }

            @Override
            public void onSectorOrientation(double azimuth, double pitch, double roll, int sectorAzimuth, int sectorPitch, int sectorRoll) {
              if (!measured) {
                measured = true;

                if (logger.isLoggable(Level.INFO)) {
                  logger.log(Level.INFO, LogFormatter.format(flow, InitVariablesDeviceOrientationAction.this) + " Measured azimuth=" + azimuth + ", pitch=" + pitch + ", roll=" + roll);
                }
                // Values are stored as doubles under the names resolved at the start of this run.
                // getVariables declares these same names with the FLOAT type.
                context.getVariables().set(azimuthName, azimuth);
                context.getVariables().set(pitchName, pitch);
                context.getVariables().set(rollName, roll);

                // A null error reports success. The flow then continues with the variables already
                // set.
                flow.actionFinished(context, connection, (ActionElement) item, InitVariablesDeviceOrientationAction.this, null, executionContext);
              }
            }
          }, context);
        }
        catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesDeviceOrientationAction.this) + " failed", t);
          }
          // The raw Throwable becomes the action's error, after it is logged at SEVERE with its
          // stack trace.
          flow.actionFinished(context, connection, (ActionElement) item, InitVariablesDeviceOrientationAction.this, t, executionContext);
        }
      }

    }.start();
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean concise) throws IOException {
    // Tag names here must match the ones readXml looks for, or a saved setting will be silently
    // dropped on import.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "variableAzimuth").text(azimuthVariableName).endTag("", "variableAzimuth");
    serializer.startTag("", "variablePitch").text(pitchVariableName).endTag("", "variablePitch");
    serializer.startTag("", "variableRoll").text(rollVariableName).endTag("", "variableRoll");
    serializer.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // Holds the name of the most recent start tag, so text is assigned to the element it appears
    // in.
    String tag = null;

    while (true) {
      int next = parser.next();

      switch (next) {
        case XmlPullParser.START_TAG:
          tag = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          // Reading stops at the enclosing action element's end tag. Any other end tag clears tag,
          // so whitespace text between elements is not assigned to the element before it.
          if ("action".equals(parser.getName())) {
            return;
          }
          tag = null;
          break;
        case XmlPullParser.TEXT:
          final String text = parser.getText();
          // Text under an unrecognised tag is ignored, and a missing element leaves its field at
          // the current value.
          if (tag != null) {
            if ("useDefaultName".equals(tag)) {
              useDefaultName = Boolean.parseBoolean(text);
            }
            else if ("name".equals(tag)) {
              name = text;
            }
            else if ("variableAzimuth".equals(tag)) {
              azimuthVariableName = text;
            }
            else if ("variablePitch".equals(tag)) {
              pitchVariableName = text;
            }
            else if ("variableRoll".equals(tag)) {
              rollVariableName = text;
            }
            else if ("timeout".equals(tag)) {
              // Uses the same bounds and default as readEditorView, so an imported timeout gets
              // the same range handling as an edited one.
              timeout = EditTextValidator.parseLongInRange(text, 2000, 3600000L, 10000);
            }
          }
          break;
        // Also stops at the end of the document, so a truncated file cannot loop forever.
        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup rootView, ActionConfig config) {
    LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_init_variables_device_orientation, rootView);

    final EditText azimuthEdit = (EditText) rootView.findViewById(R.id.variable_azimuth_edit_text);
    final EditText pitchEdit = (EditText) rootView.findViewById(R.id.variable_pitch_edit_text);
    final EditText rollEdit = (EditText) rootView.findViewById(R.id.variable_roll_edit_text);

    final EditText timeoutEdit = (EditText) rootView.findViewById(R.id.timeout_edit_text);

    // config is the action being edited if there is one. Otherwise the fields show the predefined
    // Variables keys and the 10000 ms default timeout.
    if (config instanceof InitVariablesDeviceOrientationAction) {
      InitVariablesDeviceOrientationAction runFlowAction = (InitVariablesDeviceOrientationAction) config;
      azimuthEdit.setText(runFlowAction.azimuthVariableName);
      pitchEdit.setText(runFlowAction.pitchVariableName);
      rollEdit.setText(runFlowAction.rollVariableName);

      timeoutEdit.setText(DurationFormatter.format(runFlowAction.timeout));
    }
    else {
      azimuthEdit.setText(Variables.AZIMUTH.getKey());
      pitchEdit.setText(Variables.PITCH.getKey());
      rollEdit.setText(Variables.ROLL.getKey());

      timeoutEdit.setText(DurationFormatter.format(10000));
    }

    // One watcher is shared by all three name fields. Editing any of them rebuilds the default
    // name from all three current values, not just the edited one.
    final SimpleTextWatcher variableWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity,
            EditTextValidator.validateVariableName(azimuthEdit, true),
            EditTextValidator.validateVariableName(pitchEdit, true),
            EditTextValidator.validateVariableName(rollEdit, true)));
      }
    };

    ScriptHelper.attach(actionActivity.getApplicationContext(), azimuthEdit);
    ScriptHelper.attach(actionActivity.getApplicationContext(), pitchEdit);
    ScriptHelper.attach(actionActivity.getApplicationContext(), rollEdit);

    azimuthEdit.addTextChangedListener(variableWatcher);
    pitchEdit.addTextChangedListener(variableWatcher);
    rollEdit.addTextChangedListener(variableWatcher);

    timeoutEdit.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // The return value is discarded here; readEditorView reads and bounds the field again when
        // the settings are stored.
        EditTextValidator.readDurationInRange(timeoutEdit, 2000, 3600000L, 10000);
      }
    });

    // Set once at creation so the default name matches the prefilled text before the user edits
    // anything.
    actionActivity.setDefaultName(buildDefaultName(actionActivity,
        EditTextValidator.validateVariableName(azimuthEdit, true),
        EditTextValidator.validateVariableName(pitchEdit, true),
        EditTextValidator.validateVariableName(rollEdit, true)));
  }

  @Override
  public void readEditorView(ViewGroup rootView) {
    final EditText azimuthEdit = (EditText) rootView.findViewById(R.id.variable_azimuth_edit_text);
    final EditText pitchEdit = (EditText) rootView.findViewById(R.id.variable_pitch_edit_text);
    final EditText rollEdit = (EditText) rootView.findViewById(R.id.variable_roll_edit_text);

    // Names are stored exactly as typed. The validation calls in createEditorView only feed the
    // default name and do not change what is saved here.
    azimuthVariableName = azimuthEdit.getText().toString();
    pitchVariableName = pitchEdit.getText().toString();
    rollVariableName = rollEdit.getText().toString();

    final EditText timeoutEdit = (EditText) rootView.findViewById(R.id.timeout_edit_text);

    timeout = EditTextValidator.readDurationInRange(timeoutEdit, 2000, 3600000L, 10000);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }

    // Base-class state is compared first, and only then this action's own fields.
    if (!super.equals(o)) {
      return false;
    }

    InitVariablesDeviceOrientationAction that = (InitVariablesDeviceOrientationAction) o;

    if (timeout != that.timeout) {
      return false;
    }

    if (!azimuthVariableName.equals(that.azimuthVariableName)) {
      return false;
    }

    if (!pitchVariableName.equals(that.pitchVariableName)) {
      return false;
    }

    return rollVariableName.equals(that.rollVariableName);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + azimuthVariableName.hashCode();
    result = 31 * result + pitchVariableName.hashCode();
    result = 31 * result + rollVariableName.hashCode();
    // Folds the 64-bit timeout into an int by XOR of its upper and lower halves, the same formula
    // Long.hashCode uses.
    result = 31 * result + (int) (timeout ^ (timeout >>> 32));
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Filtering matches on the display name and the three variable names only, never on the
    // timeout.
    return stringMatcher.matches(getName(), azimuthVariableName, pitchVariableName, rollVariableName);
  }

  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> variables = super.getVariables();

    // A name containing a placeholder is only known at run time, so it cannot be declared. Only
    // literal names are added, each with type FLOAT.
    if (!VariableResolver.containsPlaceholder(azimuthVariableName)) {
      variables.add(new SettingKey(azimuthVariableName, ValueType.FLOAT));
    }

    if (!VariableResolver.containsPlaceholder(pitchVariableName)) {
      variables.add(new SettingKey(pitchVariableName, ValueType.FLOAT));
    }

    if (!VariableResolver.containsPlaceholder(rollVariableName)) {
      variables.add(new SettingKey(rollVariableName, ValueType.FLOAT));
    }

    return variables;
  }

}
