/*
 * Tests an accelerometer reading against any of six orientations chosen by the user. The six flags
 * are set from checkboxes in createView and readFromView and stored by writeXml and readXml. They
 * also shape the default name, equals and hashCode. execute registers a one-shot listener that
 * decides either on the eleventh sensor reading or when a 5000 ms delayed call feeds it a null
 * event, whichever comes first. It stores the last vector in the ORIENTATION_X, ORIENTATION_Y and
 * ORIENTATION_Z variables, then reports the result. When there is no sensor manager, no
 * accelerometer or the registration fails, execute reports false at once.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.DeviceOrientation;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.a.Vector3;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DeviceOrientationCondition extends Condition {

  private static final Logger LOGGER = Logger.getLogger(DeviceOrientationCondition.class.getName());

  /**
   * Each flag enables one DeviceOrientation, and the condition is true when the reading matches
   * any enabled one; with all six false it can only evaluate to false.
   */
  private boolean faceUp = false;
  private boolean faceDown = false;
  private boolean faceLeft = false;
  private boolean faceRight = false;
  private boolean standingUpright = false;
  private boolean standingUpsideDown = false;

  @Override
  public Disclaimer getWarning(Context context) {
    PackageManager packageManager = context.getPackageManager();

    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_accelerometer));
    }

    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    return buildName(context, faceUp, faceDown, faceLeft, faceRight, standingUpright, standingUpsideDown);
  }

  /**
   * The flags arrive as parameters so createView can pass live checkbox states before readFromView
   * has copied them into the fields. For example, face up plus standing upright yields both
   * localized names joined by ", ", inserted into the default-name template.
   */
  private String buildName(Context context,
                           boolean faceUp,
                           boolean faceDown,
                           boolean faceLeft,
                           boolean faceRight,
                           boolean standingUpright,
                           boolean standingUpsideDown) {
    StringBuilder orientationNames = new StringBuilder(100);
    if (faceUp) {
      orientationNames.append(context.getString(R.string.face_up));
      orientationNames.append(", ");
    }
    if (faceDown) {
      orientationNames.append(context.getString(R.string.face_down));
      orientationNames.append(", ");
    }
    if (faceLeft) {
      orientationNames.append(context.getString(R.string.face_left));
      orientationNames.append(", ");
    }
    if (faceRight) {
      orientationNames.append(context.getString(R.string.face_right));
      orientationNames.append(", ");
    }
    if (standingUpright) {
      orientationNames.append(context.getString(R.string.standing_upright));
      orientationNames.append(", ");
    }
    if (standingUpsideDown) {
      orientationNames.append(context.getString(R.string.standing_upside_down));
      orientationNames.append(", ");
    }
    // A trailing separator exists only if at least one name was appended. With no flags set the
    // builder is empty, and deleting from length - 2 would throw, so in that case the empty list
    // is inserted unchanged.
    if (orientationNames.indexOf(", ") != -1) {
      orientationNames.delete(orientationNames.length() - 2, orientationNames.length());
    }

    return context.getResources().getString(R.string.condition_device_orientation_default_name, orientationNames.toString());
  }

  @Override
  public void execute(
      final Flow flow,
      final FlowContext flowContext,
      final FlowConnection flowConnection,
      final FlowItem flowItem,
      final ExecutionContext executionContext) {
    final ActionManagerService actionManager = executionContext.getActionManager();
    final SensorManager sensorManager = (SensorManager) actionManager.getSystemService(Context.SENSOR_SERVICE);

    // A missing sensor manager or accelerometer is not treated as an error: the flow gets false
    // with a null exception, so the false branch is taken rather than an error path.
    if (sensorManager == null) {
      if (LOGGER.isLoggable(Level.WARNING)) LOGGER.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
      flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, false, null, executionContext);
      return;
    }

    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    if (accelerometer == null) {
      if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, LogFormatter.format(this) + " no accelerometer found");
      flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, false, null, executionContext);
      return;
    }

    // Handler() binds to the calling thread's Looper, so execute must run on a thread that has
    // one; the timeout Runnable posted below runs on that thread.
    final Handler handler = new Handler();
    final SensorEventListener accelerometerEventListener = new SensorEventListener() {
      // The listener keeps its own state per execute call: finished makes sure the result is
      // reported once, eventCount counts readings, and the vector holds the latest values.
      boolean finished = false;
      int eventCount = 0;
      Vector3 deviceOrientationVector = new Vector3();

      public void onSensorChanged(SensorEvent sensorEvent) {
        // A null event is the timeout marker and carries no values, so the vector keeps the last
        // real reading, or its initial state if no reading ever arrived.
        if (sensorEvent != null) {
          deviceOrientationVector.set(sensorEvent.values[0],
              sensorEvent.values[1],
              sensorEvent.values[2]);
        }

        // Decide after 10 readings, or when the delayed null event signals the timeout
        if (sensorEvent == null || eventCount >= 10) {
          // The delayed null call still fires after a count-based decision because the Runnable is
          // never removed. This check makes that late call, or any event already queued, return
          // without reporting a second time.
          if (finished) {
            return;
          }
          finished = true;

          // Unregistering first stops further readings from arriving after the decision.
          sensorManager.unregisterListener(this);

          if (executionContext.getActionManager().isDebugEnabled()) {
            if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, LogFormatter.format(DeviceOrientationCondition.this) + " " + deviceOrientationVector);
          }

          // Both branches store the same vector, so the orientation variables hold the deciding
          // reading whether the condition is true or false.
          if (isMatchingOrientation(deviceOrientationVector)) {
            flowContext.getVariables().set(Variables.ORIENTATION_X, deviceOrientationVector.getX());
            flowContext.getVariables().set(Variables.ORIENTATION_Y, deviceOrientationVector.getY());
            flowContext.getVariables().set(Variables.ORIENTATION_Z, deviceOrientationVector.getZ());
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, DeviceOrientationCondition.this, true, null, executionContext);
          } else {
            flowContext.getVariables().set(Variables.ORIENTATION_X, deviceOrientationVector.getX());
            flowContext.getVariables().set(Variables.ORIENTATION_Y, deviceOrientationVector.getY());
            flowContext.getVariables().set(Variables.ORIENTATION_Z, deviceOrientationVector.getZ());
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, DeviceOrientationCondition.this, false, null, executionContext);
          }
        } else {
          // Readings are only counted until the limit: after the tenth event eventCount is 10, so
          // the eleventh event stores its values and takes the decision branch above.
          eventCount++;

          if (actionManager.isDebugEnabled()) {
            if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, LogFormatter.format(DeviceOrientationCondition.this) + " " + new Vector3(sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]));
          }
        }
      }

      public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, LogFormatter.format(flow, DeviceOrientationCondition.this) + " Sensor " + sensor.getType() + " accuracy: " + accuracy);
      }
    };
    // The 5000 ms timeout is posted only when registration succeeds. If registration fails, no
    // readings will ever come, so false is reported immediately without a timeout.
    if (sensorManager.registerListener(accelerometerEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          accelerometerEventListener.onSensorChanged(null);
        }
      }, 5000);
    } else {
      if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, LogFormatter.format(this) + " Could not register for sensor events.");
      flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, false, null, executionContext);
    }
  }

  /**
   * Checks each enabled orientation in turn and returns on the first match. The order only decides
   * which check short-circuits; the result is the OR of all enabled matches.
   */
  private boolean isMatchingOrientation(Vector3 v) {
    if (faceDown && DeviceOrientation.FACE_DOWN.matches(v)) {
      return true;
    }
    if (faceUp && DeviceOrientation.FACE_UP.matches(v)) {
      return true;
    }
    if (faceLeft && DeviceOrientation.FACE_LEFT.matches(v)) {
      return true;
    }
    if (faceRight && DeviceOrientation.FACE_RIGHT.matches(v)) {
      return true;
    }
    if (standingUpright && DeviceOrientation.STANDING_UPRIGHT.matches(v)) {
      return true;
    }
    if (standingUpsideDown && DeviceOrientation.STANDING_UPSIDE_DOWN.matches(v)) {
      return true;
    }

    return false;
  }

  /**
   * Writes the name settings and all six flags as separate boolean elements. No single
   * deviceOrientation element is written, although readXml still accepts one.
   */
  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean includeResetId) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "orientationFaceUp").text(String.valueOf(faceUp)).endTag("", "orientationFaceUp");
    serializer.startTag("", "orientationFaceDown").text(String.valueOf(faceDown)).endTag("", "orientationFaceDown");
    serializer.startTag("", "orientationFaceLeft").text(String.valueOf(faceLeft)).endTag("", "orientationFaceLeft");
    serializer.startTag("", "orientationFaceRight").text(String.valueOf(faceRight)).endTag("", "orientationFaceRight");
    serializer.startTag("", "orientationStandingUpright").text(String.valueOf(standingUpright)).endTag("", "orientationStandingUpright");
    serializer.startTag("", "orientationStandingUpsideDown").text(String.valueOf(standingUpsideDown)).endTag("", "orientationStandingUpsideDown");
  }

  /**
   * Reads until the END_TAG of "condition" or the end of the document. Each TEXT event is applied
   * to the most recent start tag. A single "deviceOrientation" element sets one flag to true
   * without clearing the others. Each orientation* element sets its flag through
   * Boolean.parseBoolean, so any text other than "true" (in any case) yields false.
   */
  @Override
  public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String currentElementName = null;
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.END_DOCUMENT:
          return;
        case XmlPullParser.START_TAG:
          currentElementName = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String value = parser.getText();
          if (currentElementName != null) {
            if ("useDefaultName".equals(currentElementName)) {
              useDefaultName = Boolean.parseBoolean(value);
            } else if ("name".equals(currentElementName)) {
              name = value;
            } else if ("deviceOrientation".equals(currentElementName)) {
              // Enum valueOf throws IllegalArgumentException for a name that is not a
              // DeviceOrientation constant, and the exception leaves readXml.
              DeviceOrientation deviceOrientation = DeviceOrientation.valueOf(value);
              switch (deviceOrientation) {
                case FACE_UP:
                  faceUp = true;
                  break;
                case FACE_DOWN:
                  faceDown = true;
                  break;
                case FACE_LEFT:
                  faceLeft = true;
                  break;
                case FACE_RIGHT:
                  faceRight = true;
                  break;
                case STANDING_UPRIGHT:
                  standingUpright = true;
                  break;
                case STANDING_UPSIDE_DOWN:
                  standingUpsideDown = true;
                  break;
              }
            } else if ("orientationFaceUp".equals(currentElementName)) {
              faceUp = Boolean.parseBoolean(value);
            } else if ("orientationFaceDown".equals(currentElementName)) {
              faceDown = Boolean.parseBoolean(value);
            } else if ("orientationFaceLeft".equals(currentElementName)) {
              faceLeft = Boolean.parseBoolean(value);
            } else if ("orientationFaceRight".equals(currentElementName)) {
              faceRight = Boolean.parseBoolean(value);
            } else if ("orientationStandingUpright".equals(currentElementName)) {
              standingUpright = Boolean.parseBoolean(value);
            } else if ("orientationStandingUpsideDown".equals(currentElementName)) {
              standingUpsideDown = Boolean.parseBoolean(value);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          if ("condition".equals(parser.getName())) {
            return;
          }
          // Clearing the name at each end tag keeps whitespace text between elements from being
          // applied to the element that just closed.
          currentElementName = null;
          break;
      }
    }
  }

  /**
   * Inflates the layout into targetViewGroup and looks the checkboxes up there, so readFromView
   * must later receive the same group. Every checkbox change rebuilds the default name from the
   * live checkbox states rather than from the fields.
   */
  @Override
  public void createView(
      final ConditionActivity conditionActivity,
      ViewGroup targetViewGroup,
      Condition2 condition) {
    LayoutInflater layoutInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    layoutInflater.inflate(R.layout.condition_device_orientation, targetViewGroup);

    final CheckBox faceUpCheckBox = (CheckBox) targetViewGroup.findViewById(R.id.orientation_face_up_check_box);
    final CheckBox faceDownCheckBox = (CheckBox) targetViewGroup.findViewById(R.id.orientation_face_down_check_box);
    final CheckBox faceLeftCheckBox = (CheckBox) targetViewGroup.findViewById(R.id.orientation_face_left_check_box);
    final CheckBox faceRightCheckBox = (CheckBox) targetViewGroup.findViewById(R.id.orientation_face_right_check_box);
    final CheckBox standingUprightCheckBox = (CheckBox) targetViewGroup.findViewById(R.id.orientation_standing_upright_check_box);
    final CheckBox standingUpsideDownCheckBox = (CheckBox) targetViewGroup.findViewById(R.id.orientation_standing_upside_down_check_box);

    // The checkboxes copy the given condition's flags only when it is a
    // DeviceOrientationCondition; any other condition falls back to face up alone being checked.
    if (condition instanceof DeviceOrientationCondition) {
      DeviceOrientationCondition cond = (DeviceOrientationCondition) condition;
      faceUpCheckBox.setChecked(cond.faceUp);
      faceDownCheckBox.setChecked(cond.faceDown);
      faceLeftCheckBox.setChecked(cond.faceLeft);
      faceRightCheckBox.setChecked(cond.faceRight);
      standingUprightCheckBox.setChecked(cond.standingUpright);
      standingUpsideDownCheckBox.setChecked(cond.standingUpsideDown);
    } else {
      faceUpCheckBox.setChecked(true);
      faceDownCheckBox.setChecked(false);
      faceLeftCheckBox.setChecked(false);
      faceRightCheckBox.setChecked(false);
      standingUprightCheckBox.setChecked(false);
      standingUpsideDownCheckBox.setChecked(false);
    }

    // One shared listener serves all six boxes, because the name always depends on all six states
    // together, not on the box that changed.
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        conditionActivity.setDefaultName(buildName(conditionActivity,
            faceUpCheckBox.isChecked(),
            faceDownCheckBox.isChecked(),
            faceLeftCheckBox.isChecked(),
            faceRightCheckBox.isChecked(),
            standingUprightCheckBox.isChecked(),
            standingUpsideDownCheckBox.isChecked()));
      }
    };

    faceUpCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    faceDownCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    faceLeftCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    faceRightCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    standingUprightCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    standingUpsideDownCheckBox.setOnCheckedChangeListener(checkedChangeListener);

    // The setChecked calls above run before any listener is attached, so they trigger nothing;
    // this call sets the default name for the initial state.
    conditionActivity.setDefaultName(buildName(conditionActivity,
        faceUpCheckBox.isChecked(),
        faceDownCheckBox.isChecked(),
        faceLeftCheckBox.isChecked(),
        faceRightCheckBox.isChecked(),
        standingUprightCheckBox.isChecked(),
        standingUpsideDownCheckBox.isChecked()));
  }

  /**
   * Copies the checkbox states into the flags. The IDs must match those looked up in createView,
   * or the wrong flag would be stored.
   */
  @Override
  public void readFromView(ViewGroup targetViewGroup) {
    faceUp = ((CheckBox) targetViewGroup.findViewById(R.id.orientation_face_up_check_box)).isChecked();
    faceDown = ((CheckBox) targetViewGroup.findViewById(R.id.orientation_face_down_check_box)).isChecked();
    faceLeft = ((CheckBox) targetViewGroup.findViewById(R.id.orientation_face_left_check_box)).isChecked();
    faceRight = ((CheckBox) targetViewGroup.findViewById(R.id.orientation_face_right_check_box)).isChecked();
    standingUpright = ((CheckBox) targetViewGroup.findViewById(R.id.orientation_standing_upright_check_box)).isChecked();
    standingUpsideDown = ((CheckBox) targetViewGroup.findViewById(R.id.orientation_standing_upside_down_check_box)).isChecked();
  }

  /**
   * Equal only for the exact same class, after the superclass comparison and with all six flags
   * equal, so subclasses never compare equal to this class.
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

    final DeviceOrientationCondition that = (DeviceOrientationCondition) o;

    if (faceDown != that.faceDown) {
      return false;
    }
    if (faceLeft != that.faceLeft) {
      return false;
    }
    if (faceRight != that.faceRight) {
      return false;
    }
    if (faceUp != that.faceUp) {
      return false;
    }
    if (standingUpright != that.standingUpright) {
      return false;
    }
    //noinspection SimplifiableIfStatement
    if (standingUpsideDown != that.standingUpsideDown) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the superclass hash with the same six flags that equals compares, each as 0 or 1
    // multiplied in by 31, so equal objects get equal hashes.
    int result = super.hashCode();
    result = 31 * result + (faceUp ? 1 : 0);
    result = 31 * result + (faceDown ? 1 : 0);
    result = 31 * result + (faceLeft ? 1 : 0);
    result = 31 * result + (faceRight ? 1 : 0);
    result = 31 * result + (standingUpright ? 1 : 0);
    result = 31 * result + (standingUpsideDown ? 1 : 0);
    return result;
  }

  /**
   * Adds the three orientation variables that execute writes on every evaluation, true or false,
   * to the keys reported by the superclass.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> keys = super.getVariables();

    keys.add(Variables.ORIENTATION_X);
    keys.add(Variables.ORIENTATION_Y);
    keys.add(Variables.ORIENTATION_Z);

    return keys;
  }
}
