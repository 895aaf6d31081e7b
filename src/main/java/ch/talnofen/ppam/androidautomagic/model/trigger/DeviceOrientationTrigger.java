/*
 * Fires a trigger's flows when the device's accelerometer reading enters one of the selected
 * orientations. register stores the service, starts accelerometer updates and holds a partial wake
 * lock, and unregister undoes both. onSensorChanged takes at most one sample per second, checks it
 * against the six orientation flags and the negate flag through isOrientationMatch, and runs the
 * flows only on a change from not matching to matching. The same flags are saved and loaded as
 * XML, edited through a checkbox view, summarised by describeOrientations as the default name, and
 * compared in equals and hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.DeviceOrientation;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.a.Vector3;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A device orientation detector
 */
public class DeviceOrientationTrigger extends Trigger implements SensorEventListener {

  /**
   * Shared by all instances; every message is prefixed with LogFormatter's rendering of the
   * trigger.
   */
  private static final Logger LOG = Logger.getLogger(DeviceOrientationTrigger.class.getName());

  /**
   * Each flag selects one orientation that counts as a match, and any number may be set; a new
   * instance selects face down only.
   */
  private boolean faceUp = false;
  private boolean faceDown = true;
  private boolean faceLeft = false;
  private boolean faceRight = false;
  private boolean standingUpright = false;
  private boolean standingUpsideDown = false;

  /**
   * When set, a sample matches only if it fits none of the selected orientations.
   */
  private boolean negate = false;

  /**
   * Previous accepted sample, used to detect the change into a matching orientation; register
   * replaces it with a fresh Vector3.
   */
  private Vector3 lastVector = new Vector3();
  /**
   * Time of the last processed sample in milliseconds; starting it at construction means samples
   * within the first second are dropped.
   */
  private long lastEventTime = System.currentTimeMillis();
  private ActionManagerService service;
  /**
   * Held from a successful listener registration until unregister, and null outside that span.
   */
  private PowerManager.WakeLock wakeLock;

  /**
   * Returns a warning when the device reports no accelerometer feature; otherwise returns an info
   * note naming the sensor and its power use from SensorUtils.
   */
  @Override
  public Disclaimer checkCompatibility(Context context) {
    final PackageManager packageManager = context.getPackageManager();
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
      return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_accelerometer));
    } else {
      return new Disclaimer(DisclaimerType.INFO, context.getString(R.string.trigger_sensor_power_consumption_1,
          context.getString(R.string.sensor_accelerometer), SensorUtils.getSensorPower(context, Sensor.TYPE_ACCELEROMETER)));
    }
  }

  @Override
  public String getDefaultName(Context context) {
    // Built from the saved fields; initSettingsView calls the same helper with checkbox states
    // instead.
    return describeOrientations(context, faceUp, faceDown, faceLeft, faceRight, standingUpright, standingUpsideDown, negate);
  }

  /**
   * Takes the flags as parameters so it can describe either saved fields or unsaved checkbox
   * states. With face up and standing upright selected and negate set, the text is the "not"
   * string, then '(', the face-up text, ", ", the standing-upright text and ')', and that text is
   * passed into the default-name format string.
   */
  private String describeOrientations(Context context, boolean faceUp, boolean faceDown,
                                      boolean faceLeft, boolean faceRight, boolean standingUpright,
                                      boolean standingUpsideDown, boolean negate) {
    final StringBuilder description = new StringBuilder(100);
    if (negate) {
      description.append(context.getString(R.string.not));
      description.append('(');
    }
    if (faceUp) {
      description.append(context.getString(R.string.face_up));
      description.append(", ");
    }
    if (faceDown) {
      description.append(context.getString(R.string.face_down));
      description.append(", ");
    }
    if (faceLeft) {
      description.append(context.getString(R.string.face_left));
      description.append(", ");
    }
    if (faceRight) {
      description.append(context.getString(R.string.face_right));
      description.append(", ");
    }
    if (standingUpright) {
      description.append(context.getString(R.string.standing_upright));
      description.append(", ");
    }
    if (standingUpsideDown) {
      description.append(context.getString(R.string.standing_upside_down));
      description.append(", ");
    }

    // Each selected orientation leaves a trailing ", ", so the last two characters are cut when
    // any separator exists; with nothing selected nothing is cut, and with negate the result is
    // just the "not" text and "()".
    if (description.indexOf(", ") != -1) {
      description.delete(description.length() - 2, description.length());
    }
    if (negate) {
      description.append(')');
    }

    return context.getResources().getString(R.string.trigger_device_orientation_default_name, description.toString());
  }

  @Override
  public boolean register(ActionManagerService ams) {
    // Set before the sensor checks so onSensorChanged has the service as soon as events arrive; it
    // stays set even when this method returns false.
    service = ams;

    final SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager == null) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
      }
      return false;
    }

    // A fresh vector makes the first sample after each registration be compared against it rather
    // than against a sample from an earlier registration.
    lastVector = new Vector3();

    final Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (defaultSensor == null) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.log(Level.WARNING, LogFormatter.format(this) + " no accelerometer found");
      }
      return false;
    }

    // SENSOR_DELAY_NORMAL sets the delivery rate; onSensorChanged then thins the events further to
    // one per second.
    if (!sensorManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.log(Level.FINE, LogFormatter.format(this) + " Could not register for sensor events.");
      }
    } else {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
      }

      // A partial wake lock keeps the CPU running while the screen is off so sensor events keep
      // being handled; it is acquired without a timeout, so only unregister releases it.
      final PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
      final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "AM:" + LogFormatter.format(this));
      wakeLock.acquire();
      this.wakeLock = wakeLock;
    }

    return true;
  }

  @Override
  public void unregister(ActionManagerService ams) {
    // The release runs inside try/catch so that a failure there cannot stop the listener from
    // being unregistered below; the field is cleared so a second unregister does not release
    // again.
    if (wakeLock != null) {
      try {
        wakeLock.release();
      } catch (Exception e) {
        if (LOG.isLoggable(Level.SEVERE)) {
          LOG.log(Level.SEVERE, "Could not release wakelock", e);

        }

      }
      wakeLock = null;
    }

    final SensorManager sensorManager = (SensorManager) ams.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager == null) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
      }
      return;
    }

    // Removes this listener from every sensor it was registered for on this manager.
    sensorManager.unregisterListener(this);

    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Drops any sample less than 1000 ms after the last processed one. For example, with the last
    // sample processed at 5000, a sample at 5800 is ignored and one at 6000 is processed, since
    // 6000 - 5000 is not below 1000.
    final long now = System.currentTimeMillis();
    if (now - lastEventTime < 1000) {
      return;
    }
    lastEventTime = now;

    final double x = event.values[0];
    final double y = event.values[1];
    final double z = event.values[2];

    final Vector3 vector = new Vector3(x, y, z);
    // Copied into a local so the null check and later use see the same value.
    final ActionManagerService ams = service;
    if (ams != null) {
      if (ams.isDebugEnabled() && LOG.isLoggable(Level.FINE)) {
        LOG.log(Level.FINE, LogFormatter.format(this) + " " + vector);
      }

      // Edge detection: flows run only when the previous sample did not match and this one does,
      // so holding the device in a matching orientation fires once and not on every sample.
      if (!isOrientationMatch(lastVector) && isOrientationMatch(vector)) {
        if (!isEnabled()) {
          if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
          }
          // This return skips the lastVector update at the end, so while disabled the stored
          // sample stays the last non-matching one and the next matching sample counts as a new
          // transition.
          return;
        }

        if (LOG.isLoggable(Level.FINE)) {
          LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }
        // Each run gets a new execution context and a variable scope built on the service's global
        // variables.
        executeFlows(new ExecutionContext(ams), this, new Variables(ams.getGlobalVariables(), this));
      }
    } else {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.log(Level.WARNING, LogFormatter.format(this) + " ams is not set.");
      }
    }
    // Stored whenever the method gets this far, including when the service is missing, so that the
    // next transition check compares against this sample.
    lastVector = vector;
  }

  /**
   * How a vector fits each orientation is decided by DeviceOrientation's matches. With no
   * orientation selected, this returns false for every vector when not negated and true for every
   * vector when negated.
   */
  private boolean isOrientationMatch(Vector3 vector) {
    if (negate) {
      // Every selected orientation is checked and the results are ORed, because the negated result
      // needs to know whether any of them matched.
      boolean matches = false;

      if (faceDown) {
        matches |= DeviceOrientation.FACE_DOWN.matches(vector);
      }
      if (faceUp) {
        matches |= DeviceOrientation.FACE_UP.matches(vector);
      }
      if (faceLeft) {
        matches |= DeviceOrientation.FACE_LEFT.matches(vector);
      }
      if (faceRight) {
        matches |= DeviceOrientation.FACE_RIGHT.matches(vector);
      }
      if (standingUpright) {
        matches |= DeviceOrientation.STANDING_UPRIGHT.matches(vector);
      }
      if (standingUpsideDown) {
        matches |= DeviceOrientation.STANDING_UPSIDE_DOWN.matches(vector);
      }

      return !matches;
    } else {
      // Returns at the first selected orientation that matches; the order of checks does not
      // change the result.
      if (faceDown) {
        if (DeviceOrientation.FACE_DOWN.matches(vector)) {
          return true;
        }
      }
      if (faceUp) {
        if (DeviceOrientation.FACE_UP.matches(vector)) {
          return true;
        }
      }
      if (faceLeft) {
        if (DeviceOrientation.FACE_LEFT.matches(vector)) {
          return true;
        }
      }
      if (faceRight) {
        if (DeviceOrientation.FACE_RIGHT.matches(vector)) {
          return true;
        }
      }
      if (standingUpright) {
        if (DeviceOrientation.STANDING_UPRIGHT.matches(vector)) {
          return true;
        }
      }
      if (standingUpsideDown) {
        if (DeviceOrientation.STANDING_UPSIDE_DOWN.matches(vector)) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Only logs; a change in accuracy does not affect matching.
    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, LogFormatter.format(this) + " Sensor " + sensor.getType() + " accuracy: " + accuracy);
    }
  }

  @Override
  public void writeXml(ActionManagerService ams, XmlSerializer out, boolean forExport) throws IOException {
    // Writes the flags as separate boolean tags that readXml reads back; no deviceOrientation tag
    // is written.
    out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    out.startTag("", "name").text(name).endTag("", "name");
    out.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    out.startTag("", "orientationFaceUp").text(String.valueOf(faceUp)).endTag("", "orientationFaceUp");
    out.startTag("", "orientationFaceDown").text(String.valueOf(faceDown)).endTag("", "orientationFaceDown");
    out.startTag("", "orientationFaceLeft").text(String.valueOf(faceLeft)).endTag("", "orientationFaceLeft");
    out.startTag("", "orientationFaceRight").text(String.valueOf(faceRight)).endTag("", "orientationFaceRight");
    out.startTag("", "orientationStandingUpright").text(String.valueOf(standingUpright)).endTag("", "orientationStandingUpright");
    out.startTag("", "orientationStandingUpsideDown").text(String.valueOf(standingUpsideDown)).endTag("", "orientationStandingUpsideDown");
    out.startTag("", "negate").text(String.valueOf(negate)).endTag("", "negate");
  }

  @Override
  public void readXml(ActionManagerService ams, XmlPullParser in, ImportState importState) throws IOException, XmlPullParserException {
    // Holds the name of the element whose text is being read; it is cleared at each end tag, so
    // whitespace between elements finds no tag and is ignored.
    String tag = null;
    while (true) {
      final int type = in.next();
      switch (type) {
        case XmlPullParser.START_TAG:
          tag = in.getName();
          break;

        case XmlPullParser.TEXT:
          final String value = in.getText();
          if (tag != null) {
            if ("useDefaultName".equals(tag)) {
              // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
              // text sets the flag to false. A tag that is absent leaves the field's current value
              // unchanged.
              useDefaultName = Boolean.parseBoolean(value);
            } else if ("name".equals(tag)) {
              name = value;
            } else if ("enabled".equals(tag)) {
              enabled = Boolean.parseBoolean(value);
            } else if ("deviceOrientation".equals(tag)) {
              // A single deviceOrientation value replaces the whole selection with one
              // orientation. A later orientationX tag can still change a flag, since tags are
              // applied in document order.
              faceUp = false;
              faceDown = false;
              faceLeft = false;
              faceRight = false;
              standingUpright = false;
              standingUpsideDown = false;

              // valueOf throws IllegalArgumentException for a name that is not a DeviceOrientation
              // constant, and that aborts the read.
              final DeviceOrientation orientation = DeviceOrientation.valueOf(value);
              switch (orientation) {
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
            } else if ("orientationFaceUp".equals(tag)) {
              faceUp = Boolean.parseBoolean(value);
            } else if ("orientationFaceDown".equals(tag)) {
              faceDown = Boolean.parseBoolean(value);
            } else if ("orientationFaceLeft".equals(tag)) {
              faceLeft = Boolean.parseBoolean(value);
            } else if ("orientationFaceRight".equals(tag)) {
              faceRight = Boolean.parseBoolean(value);
            } else if ("orientationStandingUpright".equals(tag)) {
              standingUpright = Boolean.parseBoolean(value);
            } else if ("orientationStandingUpsideDown".equals(tag)) {
              standingUpsideDown = Boolean.parseBoolean(value);
            } else if ("negate".equals(tag)) {
              negate = Boolean.parseBoolean(value);
            }
          }
          break;

        case XmlPullParser.END_TAG:
          // Stops at the end of the enclosing trigger element so the caller can go on parsing
          // after it; nested end tags only reset the current tag.
          if ("trigger".equals(in.getName())) {
            return;
          }
          tag = null;
          break;

        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  /**
   * Inflates the checkbox layout into rootView and fills it from pointing when pointing is this
   * type. Otherwise it uses defaults of face up only, which differ from the field default of face
   * down only.
   */
  @SuppressWarnings("UnnecessaryLocalVariable")
  @Override
  public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup rootView, Trigger2 pointing) {
    final LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.trigger_device_orientation, rootView);

    final CheckBox faceUpCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_face_up_check_box);
    final CheckBox faceDownCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_face_down_check_box);
    final CheckBox faceLeftCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_face_left_check_box);
    final CheckBox faceRightCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_face_right_check_box);
    final CheckBox standingUprightCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_standing_upright_check_box);
    final CheckBox standingUpsideDownCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_standing_upside_down_check_box);
    final CheckBox negateCheckBox = (CheckBox) rootView.findViewById(R.id.negate_check_box);

    if (pointing instanceof DeviceOrientationTrigger) {
      final DeviceOrientationTrigger deviceOrientationTrigger = (DeviceOrientationTrigger) pointing;

      faceUpCheckBox.setChecked(deviceOrientationTrigger.faceUp);
      faceDownCheckBox.setChecked(deviceOrientationTrigger.faceDown);
      faceLeftCheckBox.setChecked(deviceOrientationTrigger.faceLeft);
      faceRightCheckBox.setChecked(deviceOrientationTrigger.faceRight);
      standingUprightCheckBox.setChecked(deviceOrientationTrigger.standingUpright);
      standingUpsideDownCheckBox.setChecked(deviceOrientationTrigger.standingUpsideDown);
      negateCheckBox.setChecked(deviceOrientationTrigger.negate);
    } else {
      faceUpCheckBox.setChecked(true);
      faceDownCheckBox.setChecked(false);
      faceLeftCheckBox.setChecked(false);
      faceRightCheckBox.setChecked(false);
      standingUprightCheckBox.setChecked(false);
      standingUpsideDownCheckBox.setChecked(false);
      negateCheckBox.setChecked(false);
    }

    // One listener serves all seven boxes and rebuilds the default name from the current checkbox
    // states, so the name tracks edits before they are saved.
    final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        triggerActivity.setDefaultName(describeOrientations(triggerActivity, faceUpCheckBox.isChecked(), faceDownCheckBox.isChecked(), faceLeftCheckBox.isChecked(),
            faceRightCheckBox.isChecked(), standingUprightCheckBox.isChecked(), standingUpsideDownCheckBox.isChecked(), negateCheckBox.isChecked()));
      }
    };

    faceUpCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    faceDownCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    faceLeftCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    faceRightCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    standingUprightCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    standingUpsideDownCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    negateCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

    // Sets the name once for the initial states; setChecked above ran before the listener was
    // attached and so did not trigger it.
    triggerActivity.setDefaultName(describeOrientations(triggerActivity, faceUpCheckBox.isChecked(), faceDownCheckBox.isChecked(), faceLeftCheckBox.isChecked(),
        faceRightCheckBox.isChecked(), standingUprightCheckBox.isChecked(), standingUpsideDownCheckBox.isChecked(), negateCheckBox.isChecked()));
  }

  @Override
  public void saveSettingsView(ViewGroup rootView) {
    final CheckBox faceUpCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_face_up_check_box);
    final CheckBox faceDownCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_face_down_check_box);
    final CheckBox faceLeftCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_face_left_check_box);
    final CheckBox faceRightCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_face_right_check_box);
    final CheckBox standingUprightCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_standing_upright_check_box);
    final CheckBox standingUpsideDownCheckBox = (CheckBox) rootView.findViewById(R.id.orientation_standing_upside_down_check_box);
    final CheckBox negateCheckBox = (CheckBox) rootView.findViewById(R.id.negate_check_box);

    faceUp = faceUpCheckBox.isChecked();
    faceDown = faceDownCheckBox.isChecked();
    faceLeft = faceLeftCheckBox.isChecked();
    faceRight = faceRightCheckBox.isChecked();
    standingUpright = standingUprightCheckBox.isChecked();
    standingUpsideDown = standingUpsideDownCheckBox.isChecked();
    negate = negateCheckBox.isChecked();
  }

  /**
   * Two triggers are equal when the superclass fields and all seven flags agree; the last sample,
   * timing, service and wake lock are runtime state and are left out.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    DeviceOrientationTrigger that = (DeviceOrientationTrigger) o;

    if (negate != that.negate) {
      return false;
    }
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
    if (standingUpsideDown != that.standingUpsideDown) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (faceUp ? 1 : 0);
    result = 31 * result + (faceDown ? 1 : 0);
    result = 31 * result + (faceLeft ? 1 : 0);
    result = 31 * result + (faceRight ? 1 : 0);
    result = 31 * result + (standingUpright ? 1 : 0);
    result = 31 * result + (standingUpsideDown ? 1 : 0);
    result = 31 * result + (negate ? 1 : 0);
    return result;
  }
}
