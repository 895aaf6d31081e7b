/*
 * Fires flows when a Wi-Fi tethering (access point) state broadcast reports a new state that is
 * ticked in this trigger. It works like the Wi-Fi state trigger, but it listens for an action and
 * extras named by literal strings and accepts two numeric codes per state. The four flags are
 * filled from the settings checkboxes, saved and loaded as XML child elements of the same names,
 * compared in equals and hashCode, and tested in handleIntent. A match stores the previous and new
 * codes in variables and calls Trigger.executeFlows.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Wifi tethering state (AP) trigger
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class WifiTetheringStateTrigger extends Trigger implements TriggerListener {

	private static final Logger logger = Logger.getLogger(WifiTetheringStateTrigger.class.getName());

	/**
	 * getActions returns this array unchanged; handleIntent tests against the same literal.
	 */
	private static final String[] intentActions = new String[] { "android.net.wifi.WIFI_AP_STATE_CHANGED" };

	private boolean stateEnabling;

	/**
	 * A new trigger reacts only to the enabled state, the same box initSettingsView ticks when no
	 * settings are supplied.
	 */
	private boolean stateEnabled = true;

	private boolean stateDisabling;

	private boolean stateDisabled;

	@Override
	public String getDefaultName(Context context) {
		return buildStateName(context, stateEnabling, stateEnabled, stateDisabling, stateDisabled);
	}

	/**
	 * Works from parameters so that unsaved checkbox states can be previewed. It reuses the Wi-Fi
	 * state labels, joined by ", " in the order enabling, enabled, disabling, disabled, and
	 * formats them into the tethering default-name string. For example, with enabled and disabling
	 * ticked, the result is the enabled label, ", ", then the disabling label. With no state
	 * ticked, an empty list is formatted in.
	 */
	private String buildStateName(Context context, boolean stateEnabling, boolean stateEnabled, boolean stateDisabling, boolean stateDisabled) {
		StringBuilder s = new StringBuilder(20);

		if (stateEnabling) {
			s.append(context.getResources().getString(R.string.wifi_state_enabling));
		}
		if (stateEnabled) {
			if (s.length() > 0) {
				s.append(", ");
			}
			s.append(context.getResources().getString(R.string.wifi_state_enabled));
		}
		if (stateDisabling) {
			if (s.length() > 0) {
				s.append(", ");
			}
			s.append(context.getResources().getString(R.string.wifi_state_disabling));
		}
		if (stateDisabled) {
			if (s.length() > 0) {
				s.append(", ");
			}
			s.append(context.getResources().getString(R.string.wifi_state_disabled));
		}

		return context.getResources().getString(R.string.trigger_wifi_tethering_state_default_name, s.toString());
	}

	public WifiTetheringStateTrigger() {
		super();
	}

	@Override
	public boolean register(ActionManagerService actionManagerService) {
		actionManagerService.addTriggerListener((TriggerListener) this);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " registered");
		}

		return true;
	}

	@Override
	public void unregister(ActionManagerService actionManagerService) {
		actionManagerService.removeTriggerListener((TriggerListener) this);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
		}
	}

	@Override
	public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
		// Returns false, leaving the intent unhandled, for other actions, for a null receiver, and
		// for the initial sticky broadcast delivered on registration.
		if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction()) && broadcastReceiver != null && !broadcastReceiver.isInitialStickyBroadcast()) {
			// A missing extra reads as -1, which matches no code below, so the broadcast is taken
			// as handled without running flows.
			int previousWifiState = intent.getIntExtra("previous_wifi_state", -1);
			int wifiState = intent.getIntExtra("wifi_state", -1);

			// both the 10..13 and the 0..3 state codes are accepted
			if (!((wifiState == 12 && stateEnabling) || (wifiState == 2 && stateEnabling) || (wifiState == 13 && stateEnabled) || (wifiState == 3 && stateEnabled) || (wifiState == 10 && stateDisabling) || (wifiState == 0 && stateDisabling) || (wifiState == 11 && stateDisabled) || (wifiState == 1 && stateDisabled))) {
				// Reached when the code is not tied to a ticked state. Codes 12 or 2 select
				// enabling, 13 or 3 enabled, 10 or 0 disabling, and 11 or 1 disabled. With only
				// stateEnabled set, a code of 11 returns true here and no flow runs.
				return true;
			}

			ExecutionContext parentExecutionContext = new ExecutionContext(actionManagerService);
			Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
			// The raw codes are stored unchanged, so flows see whichever numbering the broadcast
			// used.
			variables.set(Variables.PREVIOUS_WIFI_TETHERING_STATE, Integer.valueOf(previousWifiState));
			variables.set(Variables.WIFI_TETHERING_STATE, Integer.valueOf(wifiState));

			Trigger.executeFlows(parentExecutionContext, this, variables);

			return true;
		} else {
			return false;
		}
	}

	@Override
	public String[] getActions() {
		return intentActions;
	}

	@Override
	public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean backup) throws IOException {
		// Writes child elements only. Their names are the ones readXml matches, and booleans are
		// written as "true" or "false".
		serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
		serializer.startTag("", "name").text(name).endTag("", "name");
		serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
		serializer.startTag("", "stateEnabling").text(String.valueOf(stateEnabling)).endTag("", "stateEnabling");
		serializer.startTag("", "stateEnabled").text(String.valueOf(stateEnabled)).endTag("", "stateEnabled");
		serializer.startTag("", "stateDisabling").text(String.valueOf(stateDisabling)).endTag("", "stateDisabling");
		serializer.startTag("", "stateDisabled").text(String.valueOf(stateDisabled)).endTag("", "stateDisabled");
	}

	@Override
	public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
		// Holds the name of the open element. It is reset at every end tag, so text between
		// elements never reaches a field.
		String name = null;
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}

			switch (type) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					// Stops at the closing trigger element or, if there is none, at the end of the
					// document.
					if ("trigger".equals(parser.getName())) {
						return;
					}
					name = null;
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					// Elements not listed are ignored, and absent ones keep their present values.
					// Any text except "true", ignoring letter case, parses as false.
					if (name != null) {
						if ("useDefaultName".equals(name)) {
							useDefaultName = Boolean.parseBoolean(text);
						} else if ("name".equals(name)) {
							this.name = text;
						} else if ("enabled".equals(name)) {
							enabled = Boolean.parseBoolean(text);
						} else if ("stateEnabling".equals(name)) {
							stateEnabling = Boolean.parseBoolean(text);
						} else if ("stateEnabled".equals(name)) {
							stateEnabled = Boolean.parseBoolean(text);
						} else if ("stateDisabling".equals(name)) {
							stateDisabling = Boolean.parseBoolean(text);
						} else if ("stateDisabled".equals(name)) {
							stateDisabled = Boolean.parseBoolean(text);
						}
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void initSettingsView(final TriggerActivity activity, ViewGroup viewGroup, Trigger2 settings) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Uses its own layout but the same checkbox IDs as the Wi-Fi state trigger, and
		// saveSettingsView relies on those IDs.
		inflater.inflate(R.layout.trigger_wifi_tethering_state, viewGroup);

		final CheckBox enablingCheckBox = (CheckBox) viewGroup.findViewById(R.id.wifi_state_enabling_check_box);
		final CheckBox enabledCheckBox = (CheckBox) viewGroup.findViewById(R.id.wifi_state_enabled_check_box);
		final CheckBox disablingCheckBox = (CheckBox) viewGroup.findViewById(R.id.wifi_state_disabling_check_box);
		final CheckBox disabledCheckBox = (CheckBox) viewGroup.findViewById(R.id.wifi_state_disabled_check_box);

		// Settings of another trigger type fall back to the field defaults. Checked states are set
		// before any listener exists, so no name update fires until the call at the end.
		if (settings instanceof WifiTetheringStateTrigger) {
			WifiTetheringStateTrigger wifiStateTrigger = (WifiTetheringStateTrigger) settings;

			enablingCheckBox.setChecked(wifiStateTrigger.stateEnabling);
			enabledCheckBox.setChecked(wifiStateTrigger.stateEnabled);
			disablingCheckBox.setChecked(wifiStateTrigger.stateDisabling);
			disabledCheckBox.setChecked(wifiStateTrigger.stateDisabled);
		} else {
			enablingCheckBox.setChecked(false);
			enabledCheckBox.setChecked(true);
			disablingCheckBox.setChecked(false);
			disabledCheckBox.setChecked(false);
		}

		// One listener is shared by all four boxes. Each toggle recomputes the previewed default
		// name from the boxes and leaves the fields untouched until saveSettingsView.
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				activity.setDefaultName(buildStateName(activity, enablingCheckBox.isChecked(), enabledCheckBox.isChecked(), disablingCheckBox.isChecked(), disabledCheckBox.isChecked()));
			}
		};

		enablingCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		enabledCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		disablingCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		disabledCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		activity.setDefaultName(buildStateName(activity, enablingCheckBox.isChecked(), enabledCheckBox.isChecked(), disablingCheckBox.isChecked(), disabledCheckBox.isChecked()));
	}

	@Override
	public void saveSettingsView(ViewGroup viewGroup) {
		// Needs the layout from initSettingsView inside viewGroup; copies the UI state into the
		// fields.
		stateEnabling = ((CheckBox) viewGroup.findViewById(R.id.wifi_state_enabling_check_box)).isChecked();
		stateEnabled = ((CheckBox) viewGroup.findViewById(R.id.wifi_state_enabled_check_box)).isChecked();
		stateDisabling = ((CheckBox) viewGroup.findViewById(R.id.wifi_state_disabling_check_box)).isChecked();
		stateDisabled = ((CheckBox) viewGroup.findViewById(R.id.wifi_state_disabled_check_box)).isChecked();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Base-class equality must hold first; then the same four flags that hashCode folds in are
		// compared.
		if (!super.equals(o)) return false;

		WifiTetheringStateTrigger that = (WifiTetheringStateTrigger) o;

		if (stateDisabled != that.stateDisabled) return false;
		if (stateDisabling != that.stateDisabling) return false;
		if (stateEnabled != that.stateEnabled) return false;
		//noinspection RedundantIfStatement
		if (stateEnabling != that.stateEnabling) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (stateEnabling ? 1 : 0);
		result = 31 * result + (stateEnabled ? 1 : 0);
		result = 31 * result + (stateDisabling ? 1 : 0);
		result = 31 * result + (stateDisabled ? 1 : 0);
		return result;
	}

	@Override
	public Set<SettingKey> getVariables() {
		// The set from the base class gets the two keys that handleIntent writes.
		Set<SettingKey> v = super.getVariables();
		v.add(Variables.PREVIOUS_WIFI_TETHERING_STATE);
		v.add(Variables.WIFI_TETHERING_STATE);
		return v;
	}

}
