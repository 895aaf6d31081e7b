/*
 * Fires flows when the device joins a Wi-Fi network whose SSID matches a configured list of
 * patterns, or any network when the all-SSIDs flag is set. Once registered as a listener with the
 * service, handleIntent receives network-state, Wi-Fi-state and supplicant-state broadcasts. It
 * keeps the current connection in connected, connectedSsid and connectedBssid, so repeated events
 * for the same network are dropped and a disconnect clears the record. A new connection goes to
 * runFlows, which checks the SSID against the list and starts flows with the SSID and BSSID as
 * variables. The settings view, XML import and export, equals and hashCode all work on the same
 * three configured fields: allSsids, ssidList and triggerOnBssidChanges.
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
import android.os.Bundle;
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
import ch.talnofen.ppam.androidautomagic.model.condition.WifiConnectedCondition;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.WifiSsidPicker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WifiConnectedTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(WifiConnectedTrigger.class.getName());

    /**
     * Broadcast actions the service is asked to deliver. handleIntent branches on each of these
     * three; for NETWORK_STATE_CHANGED_ACTION it compares against that constant's literal value,
     * android.net.wifi.STATE_CHANGE.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String[] actions = new String[]{
            WifiManager.NETWORK_STATE_CHANGED_ACTION,
            WifiManager.WIFI_STATE_CHANGED_ACTION,
            WifiManager.SUPPLICANT_STATE_CHANGED_ACTION,
    };

    /**
     * When true, runFlows skips the SSID list entirely and every connection counts as a match.
     */
    private boolean allSsids;
    /**
     * Comma-separated SSID patterns, resolved for variables and split by ListParser in runFlows.
     * It starts as the empty string, so a freshly created trigger can be compared, hashed and
     * described.
     */
    private String ssidList = "";

    /**
     * When false, moving to another access point (BSSID) of the same SSID while connected does not
     * rerun flows.
     */
    private boolean triggerOnBssidChanges = true;

    /**
     * Runtime connection record that is neither persisted nor compared. Unregister, disconnect and
     * Wi-Fi-disabled events reset all three fields together, so a stale network is not treated as
     * still connected.
     */
    private boolean connected = false;
    private String connectedBssid = "";
    private String connectedSsid = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context, allSsids, ssidList);
    }

    /**
     * Used by getDefaultName and by the settings view listeners. The listeners pass the unsaved
     * check box and text values, so the default name follows edits before they are saved. With all
     * SSIDs, the format argument is the localized "all" string instead of the raw list.
     */
    private String buildDescription(Context context, boolean pAllSsids, String pSsidList) {
        if (pAllSsids) {
            return context.getResources().getString(R.string.trigger_wifi_connected_default_name, context.getResources().getString(R.string.trigger_wifi_connected_all));
        } else {
            return context.getResources().getString(R.string.trigger_wifi_connected_default_name, pSsidList);
        }
    }

    @Override
    public boolean register(ActionManagerService pWifiMasterService) {
        // Adding the listener is what makes the service call handleIntent for this trigger. This
        // method reports success unconditionally.
        pWifiMasterService.addTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService pWifiMasterService) {
        // The listener is removed and then the connection record is cleared. After the next
        // registration, the record is rebuilt only from events that arrive after that point.
        pWifiMasterService.removeTriggerListener((TriggerListener) this);
        connected = false;
        connectedBssid = "";
        connectedSsid = "";
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService pWifiMasterService, BroadcastReceiver pBroadcastReceiver, Intent pIntent) {
        // Network state change branch. A disabled trigger returns false before touching the
        // connection record, so the record is not updated while the trigger is disabled.
        if ("android.net.wifi.STATE_CHANGE".equals(pIntent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }
            // isInitialStickyBroadcast is true for the replay of the last sticky broadcast that is
            // delivered right after a receiver registers. A null receiver makes the event go down
            // the live path below.
            if (pBroadcastReceiver != null && pBroadcastReceiver.isInitialStickyBroadcast()) {
                // the initial sticky broadcast only records the current connection, no flows are executed
                NetworkInfo networkInfo = pIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                WifiManager wifiManager = (WifiManager) pWifiMasterService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // SSID and BSSID come from WifiManager rather than from the intent. A missing
                // WifiInfo becomes empty strings, which the connected check below rejects.
                String ssid = wifiInfo == null ? "" : SsidUtil.unquote(wifiInfo.getSSID());
                String bssid = wifiInfo == null ? "" : SsidUtil.unquote(wifiInfo.getBSSID());

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " current wifi info: " + ssid + "/" + bssid + "(" + pIntent.getStringExtra(WifiManager.EXTRA_BSSID) + ")");
                }

                // All four conditions must hold; otherwise the record is left exactly as it was,
                // neither set nor cleared.
                if (networkInfo != null && networkInfo.isConnected() && !"".equals(bssid) && !"".equals(ssid)) {
                    connected = true;
                    connectedSsid = ssid;
                    connectedBssid = bssid;
                }
                return true;
            } else {
                Bundle extras = pIntent.getExtras();
                // Without extras there is no NetworkInfo to judge, so the event is consumed
                // without changing state.
                if (extras == null) {
                    return true;
                }
                NetworkInfo networkInfo = extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);

                WifiManager wifiManager = (WifiManager) pWifiMasterService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                String ssid = wifiInfo == null ? "" : SsidUtil.unquote(wifiInfo.getSSID());
                String bssid = wifiInfo == null ? "" : SsidUtil.unquote(wifiInfo.getBSSID());

                if (networkInfo != null && networkInfo.isConnected() && !"".equals(bssid) && !"".equals(ssid)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    // Same SSID and BSSID as the record means a repeated broadcast for an existing
                    // connection. For example, with Home/aa:bb recorded, an event for Home/aa:bb
                    // is ignored.
                    if (connected && connectedBssid.equals(bssid) && connectedSsid.equals(ssid)) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " event ignored since a connection already exists to the same network");
                        }
                        return true;
                    }

                    // Same SSID with a different BSSID means roaming between access points. With
                    // triggerOnBssidChanges false, the record keeps the old BSSID and no flows
                    // run. With true, the code falls through and flows run again, e.g. on a move
                    // from Home/aa:bb to Home/cc:dd.
                    if (connected && connectedSsid.equals(ssid) && !triggerOnBssidChanges) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " event ignored since a connection already exists to the same SSID");
                        }
                        return true;
                    }

                    // The record is updated before runFlows, so it reflects the new network even
                    // if the SSID then fails to match the list.
                    connected = true;
                    connectedSsid = ssid;
                    connectedBssid = bssid;
                    runFlows(pWifiMasterService, ssid, bssid);
                } else if (networkInfo != null && !networkInfo.isConnected() && connected) {
                    connected = false;
                    connectedSsid = "";
                    connectedBssid = "";
                }
                return true;
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(pIntent.getAction())) {
            // A missing extra defaults to WIFI_STATE_UNKNOWN, which leaves the record alone. Only
            // WIFI_STATE_DISABLED clears it, since turning Wi-Fi off ends any connection.
            int wifiState = pIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                if (connected) {
                    connected = false;
                    connectedSsid = "";
                    connectedBssid = "";
                }
            }
            return true;
        }else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(pIntent.getAction())) {
            // Supplicant events are considered only while a connection is recorded. A COMPLETED
            // state can mean association to a different access point or network, so it is checked
            // against the record with the same two rules as the network-state branch.
            if (connected) {
                SupplicantState supplicantState = pIntent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (supplicantState == SupplicantState.COMPLETED) {
                    WifiManager wifiManager = (WifiManager) pWifiMasterService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    String ssid = wifiInfo == null ? "" : SsidUtil.unquote(wifiInfo.getSSID());
                    String bssid = wifiInfo == null ? "" : SsidUtil.unquote(wifiInfo.getBSSID());

                    if (connectedBssid.equals(bssid) && connectedSsid.equals(ssid)) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " supplicant event ignored since a connection already exists to the same network");
                        }
                        return true;
                    }

                    if (connectedSsid.equals(ssid) && !triggerOnBssidChanges) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " supplicant event ignored since a connection already exists to the same SSID");
                        }
                        return true;
                    }

                    connected = true;
                    connectedSsid = ssid;
                    connectedBssid = bssid;

                    runFlows(pWifiMasterService, ssid, bssid);
                }
            }

            // This line is reached both after flows ran and when nothing changed, and it returns
            // false in both cases.
            return false;
        }
        // Any other action is not handled by this trigger and yields false.
        return false;
    }

    private void runFlows(ActionManagerService pWifiMasterService, String pSsid, String pBssid) {
        // Each list entry is turned into a regular expression by GlobUtils and matched against the
        // whole SSID with String.matches; the first hit stops the search. The list goes through
        // VariableResolver on every call, so any variables in it are evaluated at connection time
        // rather than when the list is saved.
        boolean ssidMatches = allSsids;
        if (!ssidMatches) {
            List<String> ssids = ListParser.parseLine(VariableResolver.formatWithService(pWifiMasterService, this, ssidList));
            for (String ssidEntry : ssids) {
                String regex = GlobUtils.globToRegex(ssidEntry);
                if (pSsid.matches(regex)) {
                    ssidMatches = true;
                    break;
                }
            }
        }
        if (ssidMatches) {
            // Stores the current time in the static field of WifiConnectedCondition just before
            // the flows are started.
            WifiConnectedCondition.lastCheckTime = System.currentTimeMillis();

            ExecutionContext pExecutionContext = new ExecutionContext(pWifiMasterService);
            // A fresh Variables object per run, layered on the service's global variables, carries
            // SSID and BSSID to the flows. getVariables declares the same two keys.
            Variables variables = new Variables(pWifiMasterService.getGlobalVariables(), this);
            variables.set(Variables.SSID, pSsid);
            variables.set(Variables.BSSID, pBssid);
            Trigger.executeFlows(pExecutionContext, this, variables);
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " SSID matches = false (" + connectedSsid + ", " + ssidList + ")");
        }
    }

    @Override
    public String[] getActions() {
        // The shared static array is returned directly, so a change made by any caller would
        // affect every instance.
        return actions;
    }

    @Override
    public void writeXml(ActionManagerService pWifiMasterService, XmlSerializer pXmlSerializer, boolean pForHash) throws IOException {
        // Writes the common trigger fields, then the three settings, as child elements. The tag
        // names must stay in step with readXml, and the connection record is not written.
        String namespace = "";

        pXmlSerializer.startTag(namespace, "useDefaultName").text(String.valueOf(useDefaultName)).endTag(namespace, "useDefaultName");
        pXmlSerializer.startTag(namespace, "name").text(name).endTag(namespace, "name");
        pXmlSerializer.startTag(namespace, "enabled").text(String.valueOf(enabled)).endTag(namespace, "enabled");

        pXmlSerializer.startTag(namespace, "all").text(String.valueOf(allSsids)).endTag(namespace, "all");
        pXmlSerializer.startTag(namespace, "ssidList").text(ssidList).endTag(namespace, "ssidList");
        pXmlSerializer.startTag(namespace, "triggerOnBSSIDChanges").text(String.valueOf(triggerOnBssidChanges)).endTag(namespace, "triggerOnBSSIDChanges");
    }

    @Override
    public void readXml(ActionManagerService pWifiMasterService, XmlPullParser pXmlPullParser, ImportState pImportState) throws IOException, XmlPullParserException {
        // Reads until the closing trigger tag or the end of the document. Text goes to whichever
        // element was last opened, and an end tag resets that name so whitespace between elements
        // is discarded. Unknown tags are skipped. An empty element yields no text event, so its
        // field keeps its current value. Boolean.parseBoolean turns anything other than a
        // case-insensitive true into false.
        String currentTagName = null;
        loop:
        while (true) {
            switch (pXmlPullParser.next()) {
                case XmlPullParser.START_TAG:
                    currentTagName = pXmlPullParser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(pXmlPullParser.getName())) {
                        break loop;
                    }
                    currentTagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = pXmlPullParser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("enabled".equals(currentTagName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("all".equals(currentTagName)) {
                            allSsids = Boolean.parseBoolean(text);
                        } else if ("ssidList".equals(currentTagName)) {
                            ssidList = text;
                        } else if ("triggerOnBSSIDChanges".equals(currentTagName)) {
                            triggerOnBssidChanges = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break loop;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity pTriggerActivity, ViewGroup pRoot, Trigger2 pTrigger) {
        // Fields are filled from pTrigger when it is of this class; otherwise both check boxes
        // default to checked and the list stays empty. Both listeners recompute the default name
        // from the current widget values, and the last line sets it once for the initial state.
        LayoutInflater inflater = (LayoutInflater) pTriggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_wifi_connected, pRoot);

        final CheckBox allSsidsCheckBox = (CheckBox) pRoot.findViewById(R.id.all_ssids_check_box);
        final EditText ssidListEditText = (EditText) pRoot.findViewById(R.id.ssid_list_edit_text);
        final Button pickSsidButton = (Button) pRoot.findViewById(R.id.pick_ssid_button);
        final CheckBox triggerOnBssidChangesCheckBox = (CheckBox) pRoot.findViewById(R.id.trigger_on_bssid_changes_check_box);

        if (pTrigger instanceof WifiConnectedTrigger) {
            WifiConnectedTrigger wifiStateTrigger = (WifiConnectedTrigger) pTrigger;
            allSsidsCheckBox.setChecked(wifiStateTrigger.allSsids);
            ssidListEditText.setText(String.valueOf(wifiStateTrigger.ssidList));
            triggerOnBssidChangesCheckBox.setChecked(wifiStateTrigger.triggerOnBssidChanges);
        } else {
            allSsidsCheckBox.setChecked(true);
            triggerOnBssidChangesCheckBox.setChecked(true);
        }

        ScriptHelper.attach(pTriggerActivity, ssidListEditText);

        // The list field and the picker are editable only when not matching all SSIDs, and the
        // check box listener repeats this on every change.
        ssidListEditText.setEnabled(!allSsidsCheckBox.isChecked());
        pickSsidButton.setEnabled(!allSsidsCheckBox.isChecked());

        WifiSsidPicker.bindMultiChoiceSsids(pTriggerActivity, ssidListEditText, pickSsidButton);

        allSsidsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
                ssidListEditText.setEnabled(!allSsidsCheckBox.isChecked());
                pickSsidButton.setEnabled(!allSsidsCheckBox.isChecked());
                pTriggerActivity.setDefaultName(buildDescription(pTriggerActivity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
            }
        });

        ssidListEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable pEditable) {
                pTriggerActivity.setDefaultName(buildDescription(pTriggerActivity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
            }
        });

        pTriggerActivity.setDefaultName(buildDescription(pTriggerActivity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
    }

    @Override
    public void saveSettingsView(ViewGroup pRoot) {
        // Copies widget values straight into the fields. It needs the layout that initSettingsView
        // inflated under pRoot, since findViewById returns null for an absent view.
        EditText ssidListEditText = (EditText) pRoot.findViewById(R.id.ssid_list_edit_text);
        ssidList = ssidListEditText.getText().toString();
        CheckBox allSsidsCheckBox = (CheckBox) pRoot.findViewById(R.id.all_ssids_check_box);
        allSsids = allSsidsCheckBox.isChecked();
        CheckBox triggerOnBssidChangesCheckBox = (CheckBox) pRoot.findViewById(R.id.trigger_on_bssid_changes_check_box);
        triggerOnBssidChanges = triggerOnBssidChangesCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object pO) {
        // Equality covers the superclass state and the three settings but not the runtime
        // connection record, so two triggers in different connection states still compare equal.
        // hashCode uses the same fields.
        if (this == pO) return true;
        if (pO == null || getClass() != pO.getClass()) return false;
        if (!super.equals(pO)) return false;

        WifiConnectedTrigger that = (WifiConnectedTrigger) pO;

        if (allSsids != that.allSsids) return false;
        if (triggerOnBssidChanges != that.triggerOnBssidChanges) return false;
        return ssidList.equals(that.ssidList);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (allSsids ? 1 : 0);
        result = 31 * result + ssidList.hashCode();
        result = 31 * result + (triggerOnBssidChanges ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filterMatcher) {
        // Filtering looks at the name and at the raw list, before any variable resolution.
        return filterMatcher.matches(getName(), ssidList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> dependencies = super.getVariables();
        dependencies.add(Variables.BSSID);
        dependencies.add(Variables.SSID);
        return dependencies;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup pRoot) {
        // From Android 8.1 (O_MR1) onward, coarse location permission is requested; earlier
        // versions require none here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            //noinspection SpellCheckingInspection
            return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION);
        } else {
            return EMPTY_RESULT;
        }
    }
}
