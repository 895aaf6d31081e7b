package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fires flows when the active network's type changes to one of the selected types, comparing
 * against the type seen at the previous broadcast or at registration.
 */
public class ActiveNetworkTypeTrigger extends Trigger implements TriggerListener {

	private static final Logger logger = Logger.getLogger(ActiveNetworkTypeTrigger.class.getName());

	/**
	 * Only the connectivity broadcast is requested; handleIntent checks the action again and
	 * returns false for any other.
	 */
	private static final String[] actions = { ConnectivityManager.CONNECTIVITY_ACTION };

	/**
	 * Several types may be selected at once; none means no active network, mapped to type -1.
	 * Defaults select only mobile, matching the defaults shown in createView.
	 */
	private boolean noneSelected = false;
	private boolean mobileSelected = true;
	private boolean wifiSelected = false;
	private boolean wimaxSelected = false;
	private boolean bluetoothSelected = false;
	private boolean ethernetSelected = false;

	/**
	 * Baseline for detecting a change; set at registration and after every broadcast, cleared on
	 * unregister so a later registration starts fresh.
	 */
	private NetworkInfo lastNetworkInfo;

	@Override
	public String getDefaultName(Context context) {
		// Built from the saved fields, so the name follows readXml and saveSettingsView; the
		// editor builds it from the check boxes instead.
		return buildDefaultName(context, noneSelected, mobileSelected, wifiSelected, wimaxSelected, bluetoothSelected,
				ethernetSelected);
	}

	/**
	 * Joins the selected type names with ", " in a fixed order, for example mobile and wifi give
	 * "Mobile, Wifi" inside the default name template; with nothing selected the list is empty.
	 */
	private String buildDefaultName(Context context, boolean aNone, boolean aMobile, boolean aWifi, boolean aWimax,
			boolean aBluetooth, boolean aEthernet) {
		// 20 is only the starting capacity; the builder grows when more names are appended.
		StringBuilder networkTypeNames = new StringBuilder(20);

		if (aNone) {
			networkTypeNames.append(context.getResources().getString(R.string.network_type_none));
		}

		if (aMobile) {
			if (networkTypeNames.length() > 0) {
				networkTypeNames.append(", ");
			}
			networkTypeNames.append(context.getResources().getString(R.string.network_type_mobile));
		}

		if (aWifi) {
			if (networkTypeNames.length() > 0) {
				networkTypeNames.append(", ");
			}
			networkTypeNames.append(context.getResources().getString(R.string.network_type_wifi));
		}

		if (aWimax) {
			if (networkTypeNames.length() > 0) {
				networkTypeNames.append(", ");
			}
			networkTypeNames.append(context.getResources().getString(R.string.network_type_wimax));
		}

		if (aBluetooth) {
			if (networkTypeNames.length() > 0) {
				networkTypeNames.append(", ");
			}
			networkTypeNames.append(context.getResources().getString(R.string.network_type_bluetooth));
		}

		if (aEthernet) {
			if (networkTypeNames.length() > 0) {
				networkTypeNames.append(", ");
			}
			networkTypeNames.append(context.getResources().getString(R.string.network_type_ethernet));
		}

		// The joined list is the single format argument of the template; with nothing selected it
		// is an empty string.
		return context.getResources().getString(R.string.trigger_active_network_type_default_name,
				networkTypeNames.toString());
	}

	@Override
	public boolean register(ActionManagerService actionManager) {
		ConnectivityManager cm = (ConnectivityManager) actionManager
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Seeds the baseline with the current network so that connectivity broadcasts arriving
		// right after registration, for the network already active, do not count as a change.
		lastNetworkInfo = cm.getActiveNetworkInfo();
		// A null active network leaves the baseline null, which handleIntent reads as type -1.
		// Registration always reports success.
		actionManager.addTriggerListener((TriggerListener) this);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " registered");
		}
		return true;
	}

	@Override
	public void unregister(ActionManagerService actionManager) {
		actionManager.removeTriggerListener((TriggerListener) this);
		// Cleared after the listener is removed, so the next register seeds a new baseline instead
		// of comparing with an old network.
		lastNetworkInfo = null;
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
		}
	}

	@Override
	public boolean handleIntent(ActionManagerService actionManager, BroadcastReceiver receiver, Intent i) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(i.getAction())) {
			return false;
		}

		ConnectivityManager cm = (ConnectivityManager) actionManager
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Runs before the comparison and queries ConnectivityManager on every broadcast, even with
		// FINE logging off.
		logNetworkState(cm, i);

		// The active network is read from ConnectivityManager, not from the intent extras, so the
		// comparison uses the state at handling time.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// -1 stands for no active network on either side, so going from no network to no network
		// counts as unchanged.
		int oldNetworkType = (lastNetworkInfo == null) ? -1 : lastNetworkInfo.getType();
		// For example, wifi before and no network now give TYPE_WIFI and -1; they differ, so flows
		// run only if none is selected.
		int newNetworkType = (networkInfo == null) ? -1 : networkInfo.getType();
		// Only the type is compared: a reconnect to another network of the same type, e.g. wifi to
		// wifi, never fires.
		if (oldNetworkType == newNetworkType) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " type stayed the same (" + oldNetworkType + ")");
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, LogFormatter.format(this) + " type changed from " + oldNetworkType + " to "
						+ newNetworkType);
			}

			// Matches the new type only; the old type plays no part, so leaving a selected type
			// fires only if the new type is also selected.
			if (((newNetworkType == -1) && noneSelected)
					|| ((newNetworkType == ConnectivityManager.TYPE_MOBILE) && mobileSelected)
					|| ((newNetworkType == ConnectivityManager.TYPE_WIFI) && wifiSelected)
					|| ((newNetworkType == ConnectivityManager.TYPE_WIMAX) && wimaxSelected)
					|| ((newNetworkType == ConnectivityManager.TYPE_BLUETOOTH) && bluetoothSelected)
					|| ((newNetworkType == ConnectivityManager.TYPE_ETHERNET) && ethernetSelected)) {
				// A new execution context per firing; nothing from an earlier broadcast carries
				// over.
				ExecutionContext executionContext = new ExecutionContext(actionManager);

				Variables variables = new Variables(actionManager.getGlobalVariables(), this);
				// With no active network, placeholder values are stored so every required variable
				// is still present for the flows.
				if (networkInfo == null) {
					// -1 is the same marker the comparison above uses for no network.
					variables.set(Variables.NETWORK_TYPE, Integer.valueOf(-1));
					variables.set(Variables.NETWORK_TYPE_NAME, "");
					variables.set(Variables.NETWORK_SUBTYPE, Integer.valueOf(0));
					variables.set(Variables.NETWORK_SUBTYPE_NAME, "");
					variables.set(Variables.NETWORK_STATE, NetworkInfo.State.UNKNOWN);
					// Unlike the other placeholders this one is null, so flows reading it get no
					// detailed state.
					variables.set(Variables.NETWORK_DETAILED_STATE, null);
					variables.set(Variables.NETWORK_EXTRA_INFO, "");
					variables.set(Variables.NETWORK_REASON, "");
				} else {
					variables.set(Variables.NETWORK_TYPE, Integer.valueOf(networkInfo.getType()));
					variables.set(Variables.NETWORK_TYPE_NAME, networkInfo.getTypeName());
					variables.set(Variables.NETWORK_SUBTYPE, Integer.valueOf(networkInfo.getSubtype()));
					variables.set(Variables.NETWORK_SUBTYPE_NAME, networkInfo.getSubtypeName());
					variables.set(Variables.NETWORK_STATE, networkInfo.getState());
					variables.set(Variables.NETWORK_DETAILED_STATE, networkInfo.getDetailedState());
					// The extra info for wifi holds the SSID, which is normalized before flows see
					// it.
					variables.set(Variables.NETWORK_EXTRA_INFO, SsidUtil.unquote(networkInfo.getExtraInfo()));
					variables.set(Variables.NETWORK_REASON, networkInfo.getReason());
				}

				Trigger.executeFlows(executionContext, this, variables);
			}
		}
		// The baseline is updated on every broadcast, whether or not flows ran, so each change is
		// reported only once.
		lastNetworkInfo = networkInfo;
		// Returns true for every connectivity broadcast, including sticky ones, unlike the headset
		// trigger.
		return true;
	}

	/**
	 * Logging only; every step is guarded by FINE except getAllNetworkInfo, which is queried on
	 * every broadcast.
	 */
	private void logNetworkState(ConnectivityManager cm, Intent i) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,
					LogFormatter.format(this) + " intent extras = " + ObjectDumper.describeBundle(i.getExtras()));
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(
					Level.FINE,
					LogFormatter.format(this) + " intent networkInfo = "
							+ i.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(
					Level.FINE,
					LogFormatter.format(this) + " intent other Info  = "
							+ i.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO));
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogFormatter.format(this) + " active networkInfo = "
					+ cm.getActiveNetworkInfo());
		}
		NetworkInfo[] allNetworkInfos = cm.getAllNetworkInfo();
		if (allNetworkInfos != null) {
			for (NetworkInfo info : allNetworkInfos) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogFormatter.format(this) + " all networkInfo    = " + info);
				}
			}
		}
	}

	@Override
	public String[] getActions() {
		// The same static array is returned to every caller and every instance.
		return actions;
	}

	@Override
	public void writeXml(ActionManagerService actionManager, XmlSerializer out, boolean direct) throws IOException {
		// Tag names are the keys readXml matches; a tag renamed here is no longer read back unless
		// readXml changes with it. lastNetworkInfo is not written, so it starts empty after a
		// load.
		out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
		out.startTag("", "name").text(name).endTag("", "name");
		out.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
		out.startTag("", "none").text(String.valueOf(noneSelected)).endTag("", "none");
		out.startTag("", "mobile").text(String.valueOf(mobileSelected)).endTag("", "mobile");
		out.startTag("", "wifi").text(String.valueOf(wifiSelected)).endTag("", "wifi");
		out.startTag("", "wimax").text(String.valueOf(wimaxSelected)).endTag("", "wimax");
		out.startTag("", "bluetooth").text(String.valueOf(bluetoothSelected)).endTag("", "bluetooth");
		out.startTag("", "ethernet").text(String.valueOf(ethernetSelected)).endTag("", "ethernet");
	}

	@Override
	public void readXml(ActionManagerService actionManager, XmlPullParser in, ImportState importState)
			throws IOException, XmlPullParserException {
		// Same tag-tracking parse as other triggers: text is applied to the last open element, and
		// parsing stops at the closing trigger tag.
		String lastName = null;
		// Ends at the closing trigger tag or at the end of the document, whichever comes first.
		while (true) {
			int eventType = in.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			} else if (eventType == XmlPullParser.START_TAG) {
				lastName = in.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("trigger".equals(in.getName())) {
					break;
				}
				// Cleared at every other end tag, so whitespace between elements is not applied to
				// the element just closed.
				lastName = null;
			} else if (eventType == XmlPullParser.TEXT) {
				String value = in.getText();
				if (lastName == null) {
					continue;
				}
				// Unlisted tags are ignored and absent tags leave the field unchanged.
				// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or empty
				// text reads as false.
				if ("useDefaultName".equals(lastName)) {
					useDefaultName = Boolean.parseBoolean(value);
				} else if ("name".equals(lastName)) {
					name = value;
				} else if ("enabled".equals(lastName)) {
					enabled = Boolean.parseBoolean(value);
				} else if ("none".equals(lastName)) {
					noneSelected = Boolean.parseBoolean(value);
				} else if ("mobile".equals(lastName)) {
					mobileSelected = Boolean.parseBoolean(value);
				} else if ("wifi".equals(lastName)) {
					wifiSelected = Boolean.parseBoolean(value);
				} else if ("wimax".equals(lastName)) {
					wimaxSelected = Boolean.parseBoolean(value);
				} else if ("bluetooth".equals(lastName)) {
					bluetoothSelected = Boolean.parseBoolean(value);
				} else if ("ethernet".equals(lastName)) {
					ethernetSelected = Boolean.parseBoolean(value);
				}
			}
		}
	}

	@Override
	public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
		LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated into parent, so the check boxes below are found through parent.
		inflater.inflate(R.layout.trigger_active_network_type, parent);

		final CheckBox noneCheckBox = (CheckBox) parent.findViewById(R.id.network_type_none_check_box);
		final CheckBox mobileCheckBox = (CheckBox) parent.findViewById(R.id.network_type_mobile_check_box);
		final CheckBox wifiCheckBox = (CheckBox) parent.findViewById(R.id.network_type_wifi_check_box);
		final CheckBox wimaxCheckBox = (CheckBox) parent.findViewById(R.id.network_type_wimax_check_box);
		final CheckBox bluetoothCheckBox = (CheckBox) parent.findViewById(R.id.network_type_bluetooth_check_box);
		final CheckBox ethernetCheckBox = (CheckBox) parent.findViewById(R.id.network_type_ethernet_check_box);

		// Copies the selections only from a trigger of this type; otherwise the fields' defaults,
		// mobile only, are shown.
		if (trigger instanceof ActiveNetworkTypeTrigger) {
			ActiveNetworkTypeTrigger networkTypeTrigger = (ActiveNetworkTypeTrigger) trigger;
			noneCheckBox.setChecked(networkTypeTrigger.noneSelected);
			mobileCheckBox.setChecked(networkTypeTrigger.mobileSelected);
			wifiCheckBox.setChecked(networkTypeTrigger.wifiSelected);
			wimaxCheckBox.setChecked(networkTypeTrigger.wimaxSelected);
			bluetoothCheckBox.setChecked(networkTypeTrigger.bluetoothSelected);
			ethernetCheckBox.setChecked(networkTypeTrigger.ethernetSelected);
		} else {
			noneCheckBox.setChecked(false);
			mobileCheckBox.setChecked(true);
			wifiCheckBox.setChecked(false);
			wimaxCheckBox.setChecked(false);
			bluetoothCheckBox.setChecked(false);
			ethernetCheckBox.setChecked(false);
		}

		// One shared listener rebuilds the default name from all six boxes, so the order in which
		// boxes change does not matter.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				triggerActivity.setDefaultName(buildDefaultName(triggerActivity, noneCheckBox.isChecked(),
						mobileCheckBox.isChecked(), wifiCheckBox.isChecked(), wimaxCheckBox.isChecked(),
						bluetoothCheckBox.isChecked(), ethernetCheckBox.isChecked()));
			}
		};
		noneCheckBox.setOnCheckedChangeListener(listener);
		mobileCheckBox.setOnCheckedChangeListener(listener);
		wifiCheckBox.setOnCheckedChangeListener(listener);
		wimaxCheckBox.setOnCheckedChangeListener(listener);
		bluetoothCheckBox.setOnCheckedChangeListener(listener);
		ethernetCheckBox.setOnCheckedChangeListener(listener);

		// Sets the name for the initial state, since the checks above were applied before the
		// listeners were attached.
		triggerActivity.setDefaultName(buildDefaultName(triggerActivity, noneCheckBox.isChecked(), mobileCheckBox.isChecked(),
				wifiCheckBox.isChecked(), wimaxCheckBox.isChecked(), bluetoothCheckBox.isChecked(),
				ethernetCheckBox.isChecked()));
	}

	@Override
	public void saveSettingsView(ViewGroup parent) {
		// Reads the boxes by the ids initSettingsView used, so it expects that layout already
		// inflated into this parent.
		this.noneSelected = ((CheckBox) parent.findViewById(R.id.network_type_none_check_box)).isChecked();
		this.mobileSelected = ((CheckBox) parent.findViewById(R.id.network_type_mobile_check_box)).isChecked();
		this.wifiSelected = ((CheckBox) parent.findViewById(R.id.network_type_wifi_check_box)).isChecked();
		this.wimaxSelected = ((CheckBox) parent.findViewById(R.id.network_type_wimax_check_box)).isChecked();
		this.bluetoothSelected = ((CheckBox) parent.findViewById(R.id.network_type_bluetooth_check_box)).isChecked();
		this.ethernetSelected = ((CheckBox) parent.findViewById(R.id.network_type_ethernet_check_box)).isChecked();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes instead of using instanceof keeps a subclass from equalling this
		// class, so equals stays symmetric.
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		// The base class compares the shared settings; only the selections are checked here.
		if (!super.equals(o)) {
			return false;
		}

		ActiveNetworkTypeTrigger that = (ActiveNetworkTypeTrigger) o;
		// Equality covers all six selections but not lastNetworkInfo, which is runtime state
		// rather than configuration.
		if (bluetoothSelected != that.bluetoothSelected) {
			return false;
		}
		if (ethernetSelected != that.ethernetSelected) {
			return false;
		}
		if (mobileSelected != that.mobileSelected) {
			return false;
		}
		if (noneSelected != that.noneSelected) {
			return false;
		}
		if (wifiSelected != that.wifiSelected) {
			return false;
		}
		if (wimaxSelected != that.wimaxSelected) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes in the six flags equals compares, so equal triggers hash alike. For example,
		// mobile alone gives 31^6 times the base hash plus 31^4, that is 923521.
		int result = super.hashCode();
		result = (31 * result) + (noneSelected ? 1 : 0);
		result = (31 * result) + (mobileSelected ? 1 : 0);
		result = (31 * result) + (wifiSelected ? 1 : 0);
		result = (31 * result) + (wimaxSelected ? 1 : 0);
		result = (31 * result) + (bluetoothSelected ? 1 : 0);
		result = (31 * result) + (ethernetSelected ? 1 : 0);
		return result;
	}

	@Override
	public Set<SettingKey> getVariables() {
		// Declares every variable handleBroadcast stores, including in the no-network branch, so
		// flows may use all of them.
		Set<SettingKey> result = super.getVariables();
		result.add(Variables.NETWORK_TYPE);
		result.add(Variables.NETWORK_TYPE_NAME);
		result.add(Variables.NETWORK_SUBTYPE);
		result.add(Variables.NETWORK_SUBTYPE_NAME);
		result.add(Variables.NETWORK_STATE);
		result.add(Variables.NETWORK_DETAILED_STATE);
		result.add(Variables.NETWORK_EXTRA_INFO);
		result.add(Variables.NETWORK_REASON);
		return result;
	}
}
