package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A trigger which listens to the device storage low/ok broadcasts.
 */
public class DeviceStorageSpaceLowOkayTrigger extends Trigger implements TriggerListener {

  private static final Logger LOG = Logger.getLogger(DeviceStorageSpaceLowOkayTrigger.class.getName());

  /**
   * true selects ACTION_DEVICE_STORAGE_LOW and false selects ACTION_DEVICE_STORAGE_OK. getActions,
   * handleIntent and the default name are all derived from this one flag.
   */
  private boolean deviceStorageLow = true;

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, deviceStorageLow);
  }

  /**
   * Takes the flag as a parameter so the editor can show a name for the unsaved radio selection.
   */
  private String buildDefaultName(Context context, boolean deviceStorageLow) {
    return context.getResources().getString(R.string.trigger_device_storage_space_low_okay_default_name, LocalizedLabels.getLabel(deviceStorageLow ?
        Intent.ACTION_DEVICE_STORAGE_LOW : Intent.ACTION_DEVICE_STORAGE_OK));
  }

  @Override
  public boolean register(ActionManagerService ams) {
    // Registration has no precondition and always succeeds; delivery depends on the service using
    // getActions.
    ams.addTriggerListener(this);
    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
    }
    return true;
  }

  @Override
  public void unregister(ActionManagerService ams) {
    ams.removeTriggerListener(this);
    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  @Override
  public boolean handleIntent(ActionManagerService ams, BroadcastReceiver broadcastReceiver, Intent intent) {
    // Only the single action selected by deviceStorageLow is handled. Broadcasts for the other
    // action are ignored.
    final String tmp = deviceStorageLow ? Intent.ACTION_DEVICE_STORAGE_LOW : Intent.ACTION_DEVICE_STORAGE_OK;
    if (!tmp.equals(intent.getAction())) {
      return false;
    }
    // This check comes before isInitialStickyBroadcast, which needs a receiver; without a receiver
    // the intent is not handled.
    if (broadcastReceiver == null) {
      return false;
    }
    // The sticky replay delivered on registration reports the current state, not a change, so it
    // must not fire flows.
    if (broadcastReceiver.isInitialStickyBroadcast()) {
      return false;
    }

    if (!isEnabled()) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
      }
      return false;
    }
    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
    }
    executeFlows(new ExecutionContext(ams), this, new Variables(ams.getGlobalVariables(), this));

    return true;
  }

  @Override
  public String[] getActions() {
    // Must stay consistent with the action checked in handleBroadcast: exactly one action, chosen
    // by deviceStorageLow.
    return new String[]{(deviceStorageLow ? Intent.ACTION_DEVICE_STORAGE_LOW : Intent.ACTION_DEVICE_STORAGE_OK)};
  }

  @Override
  public void writeXml(ActionManagerService ams, XmlSerializer out, boolean forExport) throws IOException {
    // Element names must match those read in readXml; forExport is not used.
    out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    out.startTag("", "name").text(name).endTag("", "name");
    out.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    out.startTag("", "deviceStorageLow").text(String.valueOf(deviceStorageLow)).endTag("", "deviceStorageLow");
  }

  @Override
  public void readXml(ActionManagerService ams, XmlPullParser in, ImportState importState) throws IOException, XmlPullParserException {
    // The parsing rules match the other triggers. A missing deviceStorageLow element keeps the
    // default true.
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
              useDefaultName = Boolean.parseBoolean(value);
            } else if ("name".equals(tag)) {
              name = value;
            } else if ("enabled".equals(tag)) {
              enabled = Boolean.parseBoolean(value);
            } else if ("deviceStorageLow".equals(tag)) {
              deviceStorageLow = Boolean.parseBoolean(value);
            }
          }
          break;

        case XmlPullParser.END_TAG:
          if ("trigger".equals(in.getName())) {
            return;
          }
          // Clearing the tag stops whitespace after a child's end tag from being parsed into that
          // child's field.
          tag = null;
          break;

        case XmlPullParser.END_DOCUMENT:
          // A document without a closing trigger tag ends reading without an error.
          return;
      }
    }
  }

  @SuppressWarnings("UnnecessaryLocalVariable")
  @Override
  public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup rootView, Trigger2 pointing) {
    final LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.trigger_device_storage_low_okay, rootView);

    final RadioButton deviceStorageSpaceLowRadioButton = (RadioButton) rootView.findViewById(R.id.device_storage_space_low_radio_button);
    final RadioButton deviceStorageSpaceOkayRadioButton = (RadioButton) rootView.findViewById(R.id.device_storage_space_okay_radio_button);

    if (pointing instanceof DeviceStorageSpaceLowOkayTrigger) {
      final DeviceStorageSpaceLowOkayTrigger deviceStorageTrigger = (DeviceStorageSpaceLowOkayTrigger) pointing;
      if (deviceStorageTrigger.deviceStorageLow) {
        deviceStorageSpaceLowRadioButton.setChecked(true);
      } else {
        deviceStorageSpaceOkayRadioButton.setChecked(true);
      }
    } else {
      // A new trigger defaults to storage low, matching the field default.
      deviceStorageSpaceLowRadioButton.setChecked(true);
    }

    // A listener on only the "low" button is enough. In a radio group, checking "okay" unchecks
    // "low", and that change fires this listener.
    deviceStorageSpaceLowRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the "low" button directly, so both the check and the uncheck events give the
        // correct name.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, deviceStorageSpaceLowRadioButton.isChecked()));
      }
    });

    triggerActivity.setDefaultName(buildDefaultName(triggerActivity, deviceStorageSpaceLowRadioButton.isChecked()));
  }

  @Override
  public void saveSettingsView(ViewGroup rootView) {
    final RadioButton deviceStorageSpaceLowRadioButton = (RadioButton) rootView.findViewById(R.id.device_storage_space_low_radio_button);

    // The "okay" state is stored as not low. Only the "low" button is read.
    deviceStorageLow = deviceStorageSpaceLowRadioButton.isChecked();
  }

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

    DeviceStorageSpaceLowOkayTrigger that = (DeviceStorageSpaceLowOkayTrigger) o;

    if (deviceStorageLow != that.deviceStorageLow) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (deviceStorageLow ? 1 : 0);
    return result;
  }
}
