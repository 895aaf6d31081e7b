/*
 * Runs flows when Wi-Fi drops from a network whose SSID matches a configured glob list, or from
 * any network when "all" is set. After register adds the trigger as a listener,
 * ActionManagerService passes it the broadcasts named by getActions. handleIntent records the SSID
 * and BSSID of the current connection in fields and sets connected. On a network disconnect, or
 * when Wi-Fi is switched off, it calls executeIfMatched, which clears that state, matches the
 * remembered SSID and runs flows with SSID and BSSID variables. The settings allSsids and ssidList
 * are saved and loaded through writeXml/readXml, edited through initSettingsView/saveSettingsView,
 * and compared in equals/hashCode; the runtime connection fields are left out of all of these.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WifiSsidPicker;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WifiDisconnectedTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(WifiDisconnectedTrigger.class.getName());

    /**
     * When true every SSID matches, and ssidList is ignored both for matching and for the display
     * name.
     */
    private boolean allSsids;

    /**
     * Glob patterns, resolved through VariableResolver and split by ListParser.parseLine at match
     * time; it starts empty so equals and hashCode can call methods on it in a fresh instance.
     */
    private String ssidList = "";

    /**
     * Runtime state: set once a connection with a non-empty SSID and BSSID has been seen, and
     * cleared by executeIfMatched, so one drop fires flows at most once.
     */
    private boolean connected;

    /**
     * SSID and BSSID of the last recorded connection; they become flow variables and are reset
     * after each evaluation.
     */
    private String bssid = "";
    private String ssid = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, allSsids, ssidList);
    }

    /**
     * Takes its inputs as parameters instead of reading the fields, so the settings view can
     * preview the name from unsaved widget values; for example, all=false and ssidList
     * "Home*,Office" fill the format string with "Home*,Office".
     */
    private String buildDisplayName(Context context, boolean allSsids, String ssidList) {
        if (allSsids) {
            return context.getResources().getString(R.string.trigger_wifi_disconnected_default_name, context.getResources().getString(R.string.trigger_wifi_disconnected_all));
        } else {
            return context.getResources().getString(R.string.trigger_wifi_disconnected_default_name, ssidList);
        }
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver receiver, Intent intent) {
        // This literal is the network state change broadcast, which carries the NetworkInfo used
        // below.
        if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
            if (isEnabled()) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // SSID and BSSID are read from WifiManager, not from the intent; a null WifiInfo
                // yields empty strings, which the next test treats as not connected.
                WifiManager wifiManager = (WifiManager) actionManagerService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wifiManager.getConnectionInfo();
                String newSsid = (wi != null) ? SsidUtil.unquote(wi.getSSID()) : "";
                String newBssid = (wi != null) ? SsidUtil.unquote(wi.getBSSID()) : "";

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " current wifi info: " + newSsid + "/" + newBssid + "(" + intent.getStringExtra(WifiManager.EXTRA_BSSID) + ")");
                }

                // A connection is recorded only when both identifiers are non-empty, so a
                // "connected" event without usable info leaves the earlier state untouched.
                if (networkInfo != null && networkInfo.isConnected() && !"".equals(newBssid) && !"".equals(newSsid)) {
                    bssid = newBssid;
                    ssid = newSsid;
                    connected = true;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " connected with " + ssid + "/" + bssid);
                    }
                } else if (networkInfo != null && !networkInfo.isConnected() && connected) {
                    // Fires only when a connection was recorded earlier; because executeIfMatched
                    // clears connected, repeated disconnect broadcasts do not run the flows again.
                    executeIfMatched(actionManagerService);
                }
                // Every STATE_CHANGE counts as handled while the trigger is enabled, even when no
                // state changed.
                return true;
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

        } else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
            // Switching Wi-Fi off counts as a disconnect; a missing extra defaults to
            // WIFI_STATE_UNKNOWN and so never matches DISABLED.
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {
                if (connected && isEnabled()) {
                    executeIfMatched(actionManagerService);
                }
            }
            // This path also checks isEnabled(), so a disabled trigger runs no matching and no
            // flows when Wi-Fi is turned off.
            return true;
        } else if ("android.net.wifi.supplicant.STATE_CHANGE".equals(intent.getAction())) {
            // While connected, a COMPLETED supplicant event refreshes the stored SSID and BSSID,
            // so a change of access point during a connection updates the values reported at
            // disconnect.
            if (connected) {
                SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                if (supl_state == SupplicantState.COMPLETED) {
                    WifiManager wifiManager = (WifiManager) actionManagerService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wifiManager.getConnectionInfo();
                    String newSsid = (wi != null) ? SsidUtil.unquote(wi.getSSID()) : "";
                    String newBssid = (wi != null) ? SsidUtil.unquote(wi.getBSSID()) : "";

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " current wifi info after supplicant event: " + newSsid + "/" + newBssid);
                    }

                    // Unlike the STATE_CHANGE branch, empty values from a null WifiInfo are stored
                    // here as they are.
                    connected = true;
                    ssid = newSsid;
                    bssid = newBssid;
                }
            }
        }
        // Supplicant events and unknown actions report not handled.
        return false;
    }

    private void executeIfMatched(ActionManagerService actionManagerService) {
        // Cleared first, so the connection is used up whether or not the SSID matches.
        connected = false;
        boolean ssidMatches = allSsids;
        if (!allSsids) {
            // the last connected SSID has to match one of the configured wildcards
            for (String ssidWildcard : ListParser.parseLine(VariableResolver.formatWithService(actionManagerService, this, ssidList))) {
                // String.matches needs the whole SSID to match the pattern; for example, ssid
                // "HomeNet" matches "Home*" from "Home*,Office" and the loop stops there.
                if (ssid.matches(GlobUtils.globToRegex(ssidWildcard))) {
                    ssidMatches = true;
                    break;
                }
            }
        }
        if (ssidMatches) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }
            ExecutionContext executionContext = new ExecutionContext(actionManagerService);

            // Built on the global variables, and SSID and BSSID are added before the flows start,
            // so flows see the network that was lost.
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
            variables.set(Variables.BSSID, bssid);
            variables.set(Variables.SSID, ssid);

            Trigger.executeFlows(executionContext, this, variables);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " SSID matches = false (" + ssid + ", " + ssidList + ")");
            }
        }

        // Reset so a later evaluation only sees values recorded by a newer connection.
        bssid = "";
        ssid = "";
    }

    /**
     * The first literal is the network state change action; the three entries match the three
     * branches of handleIntent.
     */
    private final static String[] ACTIONS = new String[]{"android.net.wifi.STATE_CHANGE",
            WifiManager.WIFI_STATE_CHANGED_ACTION,
            WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
    };

    @Override
    public String[] getActions() {
        return ACTIONS;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean saveAdditionalInfo) throws IOException {
        // Only settings are written; tag names must match the ones readXml looks for, and the
        // runtime connection state is not saved.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "all").text(String.valueOf(allSsids)).endTag("", "all");
        serializer.startTag("", "ssidList").text(ssidList).endTag("", "ssidList");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Text is assigned to the most recently opened tag; unknown tags are ignored, and missing
        // tags leave fields at their current values. The loop ends on the closing trigger tag or
        // at end of document.
        String lastTagName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                lastTagName = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (lastTagName != null) {
                    if ("useDefaultName".equals(lastTagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(lastTagName)) {
                        name = text;
                    } else if ("enabled".equals(lastTagName)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("all".equals(lastTagName)) {
                        allSsids = Boolean.parseBoolean(text);
                    } else if ("ssidList".equals(lastTagName)) {
                        ssidList = text;
                    }
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                // Stops on the trigger's own end tag, so the caller continues after this trigger's
                // element.
                if ("trigger".equals(parser.getName())) {
                    break;
                }
                // text after a closing tag belongs to no property
                lastTagName = null;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup view, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_wifi_disconnected, view);

        final CheckBox allSsidsCheckBox = (CheckBox) view.findViewById(R.id.all_ssids_check_box);
        final EditText ssidListEditText = (EditText) view.findViewById(R.id.ssid_list_edit_text);
        final Button pickSsidButton = (Button) view.findViewById(R.id.pick_ssid_button);

        if (trigger instanceof WifiDisconnectedTrigger) {
            WifiDisconnectedTrigger wifiDisconnectedTrigger = (WifiDisconnectedTrigger) trigger;
            allSsidsCheckBox.setChecked(wifiDisconnectedTrigger.allSsids);
            ssidListEditText.setText(String.valueOf(wifiDisconnectedTrigger.ssidList));
        } else {
            // Set default values for a new trigger
            allSsidsCheckBox.setChecked(true);
        }

        ScriptHelper.attach(triggerActivity, ssidListEditText);

        // The initial enabled state is set here because the checkbox listener only reacts to later
        // changes.
        ssidListEditText.setEnabled(!allSsidsCheckBox.isChecked());
        pickSsidButton.setEnabled(!allSsidsCheckBox.isChecked());

        WifiSsidPicker.bindMultiChoiceSsids(triggerActivity, ssidListEditText, pickSsidButton);

        allSsidsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ssidListEditText.setEnabled(!allSsidsCheckBox.isChecked());
                pickSsidButton.setEnabled(!allSsidsCheckBox.isChecked());
                triggerActivity.setDefaultName(buildDisplayName(triggerActivity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
            }
        });

        ssidListEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDisplayName(triggerActivity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
            }
        });

        // Sets the name once for the initial widget values, before any listener has fired.
        triggerActivity.setDefaultName(buildDisplayName(triggerActivity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
    }

    @Override
    public void saveSettingsView(ViewGroup view) {
        EditText ssidListEditText = (EditText) view.findViewById(R.id.ssid_list_edit_text);
        ssidList = ssidListEditText.getText().toString();

        CheckBox allSsidsCheckBox = (CheckBox) view.findViewById(R.id.all_ssids_check_box);
        allSsids = allSsidsCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WifiDisconnectedTrigger that = (WifiDisconnectedTrigger) o;

        if (allSsids != that.allSsids) return false;
        if (!ssidList.equals(that.ssidList)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal triggers get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (allSsids ? 1 : 0);
        result = 31 * result + ssidList.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The filter is checked against the name and the raw, unresolved SSID list.
        return stringMatcher.matches(getName(), ssidList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the two variables that executeIfMatched sets to those of the base class.
        Set<SettingKey> dataKeys = super.getVariables();
        dataKeys.add(Variables.BSSID);
        dataKeys.add(Variables.SSID);
        return dataKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup view) {
        // Coarse location is requested from API level O_MR1 onward; older versions need nothing
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION);
        } else {
            return EMPTY_RESULT;
        }
    }
}
