/*
 * Runs a trigger's flows when a wired headset is plugged in or unplugged, whichever direction the
 * user chose. register adds the trigger as a listener on the ActionManagerService, and
 * handleIntent takes headset-plug broadcasts. For a matching state, handleIntent builds variables
 * holding the device name and microphone flag and executes the flows. The plugged flag is stored
 * in XML next to the name and enabled fields, is set from the settings radio buttons, and takes
 * part in equals and hashCode.
 */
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
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WiredHeadsetPluggedTrigger extends Trigger implements TriggerListener {

	private static final Logger logger = Logger.getLogger(WiredHeadsetPluggedTrigger.class.getName());

	/**
	 * getActions returns this shared array, which holds the single broadcast action the trigger
	 * handles.
	 */
	private static final String[] actions = { Intent.ACTION_HEADSET_PLUG };

	/**
	 * When true, the flows run on plug-in (state 1 or 2); when false, they run on unplug (state
	 * 0). New triggers default to plug-in.
	 */
	private boolean plugged = true;

	@Override
	public String getDefaultName(Context context) {
		return getDefaultName(context, plugged);
	}

	/**
	 * Takes the direction as a parameter so that the settings view can show a name for the radio
	 * choice before it is saved into plugged.
	 */
	private String getDefaultName(Context context, boolean pluggedSelected) {
		return context.getResources().getString(
				pluggedSelected ? R.string.trigger_wired_headset_plugged_default_name_plugged
						: R.string.trigger_wired_headset_plugged_default_name_unplugged);
	}

	@Override
	public boolean register(ActionManagerService actionManager) {
		// Returns true once the listener is added; no failure path is shown.
		actionManager.addTriggerListener((TriggerListener) this);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " registered");
		}
		return true;
	}

	@Override
	public void unregister(ActionManagerService actionManager) {
		actionManager.removeTriggerListener((TriggerListener) this);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
		}
	}

	@Override
	public boolean handleIntent(ActionManagerService actionManager, BroadcastReceiver receiver, Intent i) {
		// Any other action returns false right away, before the enabled check.
		if (!Intent.ACTION_HEADSET_PLUG.equals(i.getAction())) {
			return false;
		}

		// A null receiver, or the sticky broadcast replayed on registration, falls through to
		// return false. That stops the headset's current state at registration from firing the
		// flows.
		if ((receiver != null) && !receiver.isInitialStickyBroadcast()) {
			if (!isEnabled()) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
				}
				return false;
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
			}
			// extras: state (0 - unplugged, 1 or 2 - plugged), microphone, name (device name)
			int state = i.getIntExtra("state", -1);
			// Example: plugged=true with state 2 runs the flows. plugged=true with state 0 runs
			// nothing, but the method still returns true below.
			if (plugged) {
				if ((state == 1) || (state == 2)) {
					ExecutionContext executionContext = new ExecutionContext(actionManager);
					Variables variables = new Variables(actionManager.getGlobalVariables(), this);
					variables.set(Variables.NAME, i.getStringExtra("name"));
					// A missing microphone extra is stored as 0.
					variables.set(Variables.MICROPHONE, Integer.valueOf(i.getIntExtra("microphone", 0)));
					Trigger.executeFlows(executionContext, this, variables);
				}
			} else {
				if (state == 0) {
					ExecutionContext executionContext = new ExecutionContext(actionManager);
					Variables variables = new Variables(actionManager.getGlobalVariables(), this);
					variables.set(Variables.NAME, i.getStringExtra("name"));
					variables.set(Variables.MICROPHONE, Integer.valueOf(i.getIntExtra("microphone", 0)));
					Trigger.executeFlows(executionContext, this, variables);
				}
			}
			// Unknown states, including the -1 default when "state" is absent, are only logged. No
			// flows run, and true is still returned.
			if ((state != 0) && (state != 1) && (state != 2)) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " unsupported state " + state + " received.");
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String[] getActions() {
		return actions;
	}

	@Override
	public void writeXml(ActionManagerService actionManager, XmlSerializer out, boolean direct) throws IOException {
		// readXml matches elements by name, so the order written here does not have to match the
		// order read.
		out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
		out.startTag("", "name").text(name).endTag("", "name");
		out.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
		out.startTag("", "plugged").text(String.valueOf(plugged)).endTag("", "plugged");
	}

	@Override
	public void readXml(ActionManagerService actionManager, XmlPullParser in, ImportState importState)
			throws IOException, XmlPullParserException {
		// Holds the element whose text is being read. It is cleared on each end tag, so whitespace
		// between elements is ignored.
		String lastName = null;
		while (true) {
			int eventType = in.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			} else if (eventType == XmlPullParser.START_TAG) {
				lastName = in.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				// Stops at the closing trigger tag so that parsing of the enclosing document can
				// continue after this trigger.
				if ("trigger".equals(in.getName())) {
					break;
				}
				lastName = null;
			} else if (eventType == XmlPullParser.TEXT) {
				String value = in.getText();
				if (lastName == null) {
					continue;
				}
				if ("useDefaultName".equals(lastName)) {
					useDefaultName = Boolean.parseBoolean(value);
				} else if ("name".equals(lastName)) {
					name = value;
				} else if ("enabled".equals(lastName)) {
					enabled = Boolean.parseBoolean(value);
				} else if ("plugged".equals(lastName)) {
					// Any value other than "true" (case-insensitive) parses to false, which
					// selects unplug.
					plugged = Boolean.parseBoolean(value);
				}
			}
		}
	}

	@Override
	public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
		LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.trigger_wired_headset_plugged, parent);
		final RadioButton pluggedRadioButton = (RadioButton) parent.findViewById(R.id.wired_headset_plugged_radio_button);
		RadioButton unpluggedRadioButton = (RadioButton) parent.findViewById(R.id.wired_headset_unplugged_radio_button);
		// When the passed trigger is of another type, the plugged option is checked by default.
		if ((trigger instanceof WiredHeadsetPluggedTrigger)) {
			if (((WiredHeadsetPluggedTrigger) trigger).plugged) {
				pluggedRadioButton.setChecked(true);
			} else {
				unpluggedRadioButton.setChecked(true);
			}
		} else {
			pluggedRadioButton.setChecked(true);
		}

		// Recomputes the suggested name from the plugged button whenever its checked state
		// changes.
		pluggedRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				triggerActivity.setDefaultName(getDefaultName(triggerActivity, pluggedRadioButton.isChecked()));
			}
		});

		// Sets the initial suggested name, because the setChecked calls above ran before the
		// listener was attached.
		triggerActivity.setDefaultName(getDefaultName(triggerActivity, pluggedRadioButton.isChecked()));
	}

	@Override
	public void saveSettingsView(ViewGroup parent) {
		RadioButton pluggedRadioButton = (RadioButton) parent.findViewById(R.id.wired_headset_plugged_radio_button);
		// Unplug is stored as false whenever the plugged button is not checked.
		plugged = pluggedRadioButton.isChecked();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		// super compares the shared fields, and plugged then separates triggers that differ only
		// in direction.
		if (!super.equals(o)) {
			return false;
		}

		WiredHeadsetPluggedTrigger that = (WiredHeadsetPluggedTrigger) o;

		return plugged == that.plugged;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds plugged in as 1 or 0, so triggers that are equal under equals get the same hash.
		result = 31 * result + (plugged ? 1 : 0);
		return result;
	}

	@Override
	public Set<SettingKey> getVariables() {
		// Adds NAME and MICROPHONE to the set from super, since handleIntent sets both before
		// executing the flows.
		Set<SettingKey> result = super.getVariables();
		result.add(Variables.NAME);
		result.add(Variables.MICROPHONE);
		return result;
	}
}
