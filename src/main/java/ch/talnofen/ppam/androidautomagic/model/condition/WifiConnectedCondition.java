/*
 * Decides whether the device is connected to Wi-Fi, either to any network or to one whose SSID
 * matches a user-entered pattern list, and reports the result to the flow. execute starts a
 * background task that may pause a second based on the static lastCheckTime. The task then checks
 * connectivity through ConnectivityManager and reads the SSID and BSSID from WifiManager, storing
 * both as flow variables on a match. The completion handler passes the verdict kept in ssidMatches
 * to Flow.conditionEvaluated. The allSsids flag and ssidList are written to and read from XML,
 * edited through a checkbox and a text field kept in step, and both take part in equals and
 * hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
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
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WifiSsidPicker;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WifiConnectedCondition extends Condition {

    private static final Logger logger = Logger.getLogger(WifiConnectedCondition.class.getName());

    /**
     * Time in milliseconds compared with the current time before each check; at its starting value
     * of 0 the difference is huge, so no pause happens.
     */
    public static long lastCheckTime = 0;

    /**
     * When true, any connected network with a non-empty SSID matches and ssidList is ignored at
     * run time, though it is still saved.
     */
    private boolean allSsids;
    private String ssidList = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, allSsids, ssidList);
    }

    /**
     * Takes the settings as parameters so createView can preview the name from unsaved widget
     * state; when all SSIDs are chosen, the list text is replaced by the "all" string resource.
     */
    private String buildDefaultName(Context context, boolean allSsids, String ssidList) {
        if (allSsids) {
            return context.getResources().getString(R.string.condition_wifi_connected_default_name, context.getResources().getString(R.string.condition_wifi_connected_all));
        } else {
            return context.getResources().getString(R.string.condition_wifi_connected_default_name, ssidList);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        new BackgroundTask2<Void>() {

            // Set on the background thread and read by onFinished; it stays false when Wi-Fi is
            // not connected or no connection info is available.
            boolean ssidMatches = false;

            @Override
            public Void doInBackground() {
                // wait a second if the last check was less than a second ago
                if (System.currentTimeMillis() - lastCheckTime < 1000) {
                    // The pause is a fixed 1000 ms, not the remainder: a check 400 ms after
                    // lastCheckTime still sleeps a full second.
                    ThreadUtils.sleep(1000);
                }
                boolean wifiNetworkConnected = false;
                ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                //noinspection deprecation
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // A missing NetworkInfo is treated as not connected.
                if (wifiNetworkInfo != null) {
                    wifiNetworkConnected = wifiNetworkInfo.isConnected();
                }
                if (wifiNetworkConnected) {
                    WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wi = wifiManager.getConnectionInfo();
                    if (wi != null) {
                        String ssid = SsidUtil.unquote(wi.getSSID());
                        // Result for the all-SSIDs case: any non-empty unquoted SSID counts as a
                        // match.
                        ssidMatches = !"".equals(ssid);
                        if (!allSsids) {
                            // Variables in the list are resolved on each run and ListParser splits
                            // the line into patterns. Each glob becomes a regex, and
                            // String.matches requires the whole SSID to match. The first hit ends
                            // the loop.
                            String ssidPattern = VariableResolver.formatWithFlowContext(flowContext, ssidList);
                            ssidMatches = false;
                            for (String pattern : ListParser.parseLine(ssidPattern)) {
                                if (ssid.matches(GlobUtils.globToRegex(pattern))) {
                                    ssidMatches = true;
                                    break;
                                }
                            }
                        }

                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(WifiConnectedCondition.this) + " SSID matches = " + ssidMatches);
                        }
                        // BSSID and SSID are written only on a match; on a non-match nothing is
                        // written, so earlier values stay as they were.
                        if (ssidMatches) {
                            flowContext.getVariables().set(Variables.BSSID, wi.getBSSID());
                            flowContext.getVariables().set(Variables.SSID, ssid);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The Void value is discarded; a Throwable from here or from reporting is
                    // logged and reported as false with the throwable attached.
                    getResult();
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, WifiConnectedCondition.this, ssidMatches, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, WifiConnectedCondition.this) + " failed", t);
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, WifiConnectedCondition.this, false, t, executionContext);
                }
            }
        }.start();

    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeSettingsAndValues) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // The flag is written under the element name all, which readXml maps back to allSsids.
        serializer.startTag("", "all").text(String.valueOf(allSsids)).endTag("", "all");
        serializer.startTag("", "ssidList").text(ssidList).endTag("", "ssidList");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Parses like WifiAvailableCondition: text applies to the latest start tag until an end
        // tag clears it, and reading stops at the closing condition tag or the document end. Only
        // the ssidList element name is recognised for the list here.
        String currentName = null;
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("all".equals(currentName)) {
                            allSsids = Boolean.parseBoolean(text);
                        } else if ("ssidList".equals(currentName)) {
                            ssidList = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentName = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity activity, ViewGroup container, Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.condition_wifi_connected, container);

        final CheckBox allSsidsCheckBox = (CheckBox) container.findViewById(R.id.all_ssids_check_box);
        final EditText ssidListEditText = (EditText) container.findViewById(R.id.ssid_list_edit_text);
        final Button pickSsidButton = (Button) container.findViewById(R.id.pick_ssid_button);

        // An existing condition restores its flag and list; a new one, or one of another type,
        // starts with all SSIDs checked.
        if (condition instanceof WifiConnectedCondition) {
            WifiConnectedCondition wifiConnectedCondition = (WifiConnectedCondition) condition;
            allSsidsCheckBox.setChecked(wifiConnectedCondition.allSsids);
            ssidListEditText.setText(String.valueOf(wifiConnectedCondition.ssidList));
        } else {
            allSsidsCheckBox.setChecked(true);
        }
        // The list field and the picker are enabled only while the all-SSIDs box is unchecked; the
        // checkbox listener reapplies this rule and refreshes the default name.
        ssidListEditText.setEnabled(!allSsidsCheckBox.isChecked());
        pickSsidButton.setEnabled(!allSsidsCheckBox.isChecked());

        ScriptHelper.attach(activity.getApplicationContext(), ssidListEditText);
        WifiSsidPicker.bindMultiChoiceSsids(activity, ssidListEditText, pickSsidButton);

        allSsidsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ssidListEditText.setEnabled(!allSsidsCheckBox.isChecked());
                pickSsidButton.setEnabled(!allSsidsCheckBox.isChecked());
                activity.setDefaultName(buildDefaultName(activity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
            }
        });
        ssidListEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
            }
        });
        // Sets the starting default name from the initial widget state.
        activity.setDefaultName(buildDefaultName(activity, allSsidsCheckBox.isChecked(), ssidListEditText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup container) {
        EditText ssidListEditText = (EditText) container.findViewById(R.id.ssid_list_edit_text);

        // The list text is kept even when all SSIDs is checked, so it reappears when the condition
        // is edited again and the box is unticked.
        ssidList = ssidListEditText.getText().toString();

        CheckBox addSsidCheckBox = (CheckBox) container.findViewById(R.id.all_ssids_check_box);
        allSsids = addSsidCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WifiConnectedCondition that = (WifiConnectedCondition) o;

        // Both settings take part in equality and must stay in step with hashCode.
        if (allSsids != that.allSsids) return false;
        if (!ssidList.equals(that.ssidList)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The flag adds 1 or 0 to the 31-based hash. For example, a super hash of 7 with allSsids
        // true gives 31*7+1 = 218 before ssidList is mixed in.
        result = 31 * result + (allSsids ? 1 : 0);
        result = 31 * result + ssidList.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Search covers the name and the list text but not the flag.
        return stringMatcher.matches(getName(), ssidList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds only the two variables execute can set, both written only on a match.
        Set<SettingKey> fieldKeys = super.getVariables();
        fieldKeys.add(Variables.BSSID);
        fieldKeys.add(Variables.SSID);
        return fieldKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup container) {
        // Coarse location is required only from API level 27 (O_MR1) on; older versions get the
        // inherited empty result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION);
        }
        return EMPTY_RESULT;
    }

}
