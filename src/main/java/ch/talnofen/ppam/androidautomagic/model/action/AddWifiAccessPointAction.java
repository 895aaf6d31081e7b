/*
 * Adds a Wi-Fi network configuration to the device and can then connect to it, as one step of a
 * flow. The SSID, security label, password and activate flag are set through createEditorView and
 * readEditorView and persisted by writeXml and readXml. The password is not written to the XML but
 * kept encrypted in a private SharedPreferences file under a key derived from the action name. At
 * run time execute resolves variables in the strings, switches Wi-Fi on, rejects an SSID that is
 * already configured, builds a WifiConfiguration for the parsed SecurityType and adds it,
 * optionally enables it, then reports success or the thrown error to the flow through
 * actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AddWifiAccessPointAction extends Action {

    private static final Logger logger = Logger.getLogger(AddWifiAccessPointAction.class.getName());

    private String ssid = "";
    /**
     * Starts as the NONE label, which is blank, so SecurityType.parse maps it back to NONE.
     */
    private String securityType = SecurityType.NONE.getLabel();
    /**
     * Held unencrypted in memory; only the SharedPreferences copy is encrypted.
     */
    private String password = "";
    private boolean activate = true;

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored fields; the editor recomputes the same text from the live field contents
        // instead.
        return formatDefaultName(context, ssid, securityType);
    }

    /**
     * Shared by getDefaultName and the editor's text watcher, so both produce the same format from
     * an SSID and a security label.
     */
    private String formatDefaultName(Context context, String ssid, String securityType) {
        Resources resources = context.getResources();
        return resources.getString(R.string.action_add_wifi_access_point_default_name, ssid, securityType);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem item, final ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        final Context context = actionManagerService.getApplicationContext();
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        new BackgroundTask2() {

            // These shadow the outer fields with resolved values, so the configured templates stay
            // untouched and every run resolves them again against the current flow context.
            private String password;
            private String securityType;
            private String ssid;

            @Override
            public Object doInBackground() throws InterruptedException {
                password = VariableResolver.formatWithFlowContext(flowContext, AddWifiAccessPointAction.this.password);
                securityType = VariableResolver.formatWithFlowContext(flowContext, AddWifiAccessPointAction.this.securityType);
                ssid = VariableResolver.formatWithFlowContext(flowContext, AddWifiAccessPointAction.this.ssid);

                // getConfiguredNetworks is only consulted after this, because it is checked for
                // null below when Wi-Fi is unavailable.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }

                // wait up to 10 seconds for wifi to come up
                for (int i = 0; !wifiManager.isWifiEnabled() && i < 10; i++) {
                    // Polls once per second for at most 10 checks, so a radio that never comes up
                    // costs about 10 seconds. Execution then continues and relies on the null
                    // check below; an interrupt propagates as InterruptedException.
                    Thread.sleep(1000L);
                }

                List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                if (wifiConfigurations == null) {
                    throw new ActionException("Wifi is not available");
                }
                for (WifiConfiguration configuration : wifiConfigurations) {
                    // Stored SSIDs pass through SsidUtil.unquote before an exact, case-sensitive
                    // comparison with the resolved SSID. A match aborts before anything is added.
                    String configuredSSID = SsidUtil.unquote(configuration.SSID);
                    if (ssid.equals(configuredSSID)) {
                        throw new ActionException("Configuration for access point already exists");
                    }
                }

                // Parsing happens after the duplicate check but before any change to the device,
                // so an unsupported label leaves the configuration list untouched.
                SecurityType conversionSecurityType = SecurityType.parse(securityType);

                if (conversionSecurityType == null) {
                    throw new ActionException("Security type " + securityType + " not supported");
                }
                // In every branch the SSID goes through formatKey with no allowed hex lengths, so
                // it is never taken as hex: "Home" becomes "\"Home\"", while an empty SSID stays
                // empty.
                WifiConfiguration wifiConfiguration = new WifiConfiguration();
                if (conversionSecurityType == SecurityType.NONE) {
                    wifiConfiguration.SSID = formatKey(ssid);
                    wifiConfiguration.hiddenSSID = true;
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                else if (conversionSecurityType == SecurityType.WEP) {
                    wifiConfiguration.SSID = formatKey(ssid);
                    wifiConfiguration.hiddenSSID = true;
                    // A WEP key of exactly 10, 26 or 58 hex digits is passed raw, for example
                    // 0123456789. Any other value, such as secret, is wrapped in quotes as
                    // "\"secret\"".
                    wifiConfiguration.wepKeys[0] = formatKey(password, 10, 26, 58);
                    wifiConfiguration.wepTxKeyIndex = 0;
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                }
                else if (conversionSecurityType == SecurityType.WPA) {
                    wifiConfiguration.SSID = formatKey(ssid);
                    wifiConfiguration.hiddenSSID = true;
                    // Exactly 64 hex digits are passed raw as a key; any other passphrase is
                    // quoted.
                    wifiConfiguration.preSharedKey = formatKey(password, 64);
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                    wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                }

                int netId = wifiManager.addNetwork(wifiConfiguration);
                // addNetwork signals failure with -1, which aborts before saving or enabling.
                if (netId == -1) {
                    throw new ActionException("Failed to add configuration");
                }
                boolean result = wifiManager.saveConfiguration();
                // A false result from saveConfiguration is only logged; the action still continues
                // and can succeed.
                if (!result && logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, LogFormatter.format(flow, AddWifiAccessPointAction.this) + " saving configuration returned false");
                }

                if (activate) {
                    // If the configuration object carries a network id other than -1, that id is
                    // used instead of the one addNetwork returned.
                    if (wifiConfiguration.networkId != -1) {
                        netId = wifiConfiguration.networkId;
                    }
                    result = wifiManager.enableNetwork(netId, true);
                    if (!result) {
                        throw new ActionException("Failed to enable configuration");
                    }
                }

                // The result value is unused; success is signalled by the absence of an exception.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The catch block below handles a failure from the background work surfacing
                    // from getResult, so both outcomes reach actionFinished exactly once and the
                    // flow can continue.
                    getResult();
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) item, AddWifiAccessPointAction.this, null, executionContext);
                }
                catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, AddWifiAccessPointAction.this) + " Could not add wifi access point ", t);
                    }
                    // The throwable is handed to the flow rather than rethrown.
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) item, AddWifiAccessPointAction.this, t, executionContext);
                }
            }
        }.start();
    }

    /**
     * Returns the key unchanged only when it is entirely hex of one of the given lengths;
     * otherwise it quotes it. With no lengths it always quotes.
     */
    private String formatKey(String key, int... allowedLengths) {
        if (isHexKey(key, allowedLengths)) {
            return key;
        }
        else {
            return quote(key);
        }
    }

    private String quote(String s) {
        // An empty value stays empty rather than becoming a pair of quotes.
        if ("".equals(s)) {
            return "";
        }
        // The value passes through SsidUtil.unquote before the surrounding quotes are added.
        return "\"" + SsidUtil.unquote(s) + "\"";
    }

    private boolean isHexKey(String wepKey, int... allowedLengths) {
        for (int len : allowedLengths) {
            // String.matches requires the whole string to match, so "0123456789" passes for length
            // 10 but "0123456789A" does not.
            if (wepKey.matches("[0-9A-Fa-f]{" + len + "}")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean includePasswords) throws IOException {
        // includePasswords is not consulted; the password never appears in the XML.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "ssid").text(String.valueOf(ssid)).endTag("", "ssid");
        serializer.startTag("", "securityType").text(securityType).endTag("", "securityType");
        serializer.startTag("", "activate").text(String.valueOf(activate)).endTag("", "activate");

        try {
            // The key is the action name plus ".password" with newlines flattened, so renaming an
            // action changes where its password is stored. Errors are only logged, so the XML is
            // still written.
            SharedPreferences sharedPreferences = actionManagerService.getSharedPreferences("ActionAddWifiAccessPoint", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionAddWifiAccessPoint", password));
            PreferencesUtils.saveEditor(editor);
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Text is assigned to whichever element last opened. Clearing lastTag on each end tag
        // keeps whitespace between elements from overwriting values.
        String lastTag = null;

        while (true) {
            int next = parser.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }
            else if (next == XmlPullParser.START_TAG) {
                lastTag = parser.getName();
            }
            else if (next == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (lastTag == null) {
                    // do nothing
                }
                else if ("useDefaultName".equals(lastTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                }
                else if ("name".equals(lastTag)) {
                    name = text;
                    // The stored password is looked up as soon as the name is read, because its
                    // key derives from getName().
                    try {
                        SharedPreferences sharedPreferences = actionManagerService.getSharedPreferences("ActionAddWifiAccessPoint", Context.MODE_PRIVATE);
                        String storedPassword = sharedPreferences.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                        if (storedPassword != null) {
                            password = CryptoUtils.decrypt("ActionAddWifiAccessPoint", storedPassword);
                        }
                    }
                    catch (Exception e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(this), e);
                        }
                    }
                }
                else if ("ssid".equals(lastTag)) {
                    ssid = text;
                }
                else if ("securityType".equals(lastTag)) {
                    securityType = text;
                }
                else if ("password".equals(lastTag)) {
                    // A password element still overrides the stored value when it comes after the
                    // name element.
                    password = text;
                }
                else if ("activate".equals(lastTag)) {
                    activate = Boolean.parseBoolean(text);
                }
            }
            else if (next == XmlPullParser.END_TAG) {
                // Parsing stops at the closing action tag or at the end of the document, whichever
                // comes first.
                if ("action".equals(parser.getName())) {
                    break;
                }
                lastTag = null;
            }
        }
    }

    @Override
    public void onServiceBound(ActionManagerService actionManagerService) {
        try {
            SharedPreferences sharedPreferences = actionManagerService.getSharedPreferences("ActionAddWifiAccessPoint", Context.MODE_PRIVATE);
            // Stores the password under the same name-derived key that serialize writes, so the
            // entry stays available until the action is written again.
            PreferencesUtils.saveEditor(sharedPreferences.edit().putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionAddWifiAccessPoint", password)));
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig actionConfig) {
        // The layout is inflated into the parent, so the views are found through the parent.
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_add_wifi_access_point, parent);

        final EditText ssidEdit = (EditText) parent.findViewById(R.id.ssid_edit_text);
        final EditText securityEdit = (EditText) parent.findViewById(R.id.security_edit_text);
        Button pickSecurityButton = (Button) parent.findViewById(R.id.pick_security_button);
        final EditText passwordEdit = (EditText) parent.findViewById(R.id.password_edit_text);
        final CheckBox activateAccessPointsCheckBox = (CheckBox) parent.findViewById(R.id.activate_access_points_check_box);

        // Prefills the fields from an existing configuration of this type; for any other config
        // the activate box defaults to checked, matching the field default.
        if (actionConfig instanceof AddWifiAccessPointAction) {
            AddWifiAccessPointAction wifiAccessPointAction = (AddWifiAccessPointAction) actionConfig;
            ssidEdit.setText(wifiAccessPointAction.ssid);
            securityEdit.setText(wifiAccessPointAction.securityType);
            passwordEdit.setText(wifiAccessPointAction.password);
            activateAccessPointsCheckBox.setChecked(wifiAccessPointAction.activate);
        }
        else {
            activateAccessPointsCheckBox.setChecked(true);
        }

        // The password field gets no ScriptHelper, unlike the SSID and security fields.
        ScriptHelper.attach(actionActivity.getApplicationContext(), ssidEdit);
        ScriptHelper.attach(actionActivity.getApplicationContext(), securityEdit);

        pickSecurityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys are stored labels: "" parses to NONE, "WEP" to WEP and "WPA" to WPA through
                // SecurityType.parse. The current field text is passed as the preselection.
                HashMap<String, String> options = new HashMap<String, String>();
                options.put("", LocalizedLabels.isChineseLocale() ? "无" : "None");
                options.put("WEP", "WEP");
                options.put("WPA", "WPA/WPA2 PSK");
                SelectionDialogs.showMapSingleSelectDialog(actionActivity, securityEdit, actionActivity.getString(R.string.security_label), options, securityEdit.getText().toString());
            }
        });

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the suggested name whenever the SSID or security text changes.
                actionActivity.setDefaultName(formatDefaultName(actionActivity, ssidEdit.getText().toString(), securityEdit.getText().toString()));
            }
        };
        ssidEdit.addTextChangedListener(textWatcher);
        securityEdit.addTextChangedListener(textWatcher);

        // Sets the initial suggestion, since the watcher only fires on later edits.
        actionActivity.setDefaultName(formatDefaultName(actionActivity, ssidEdit.getText().toString(), securityEdit.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        // Raw text is kept; variables are resolved only in execute.
        ssid = ((EditText) parent.findViewById(R.id.ssid_edit_text)).getText().toString();
        securityType = ((EditText) parent.findViewById(R.id.security_edit_text)).getText().toString();
        password = ((EditText) parent.findViewById(R.id.password_edit_text)).getText().toString();
        activate = ((CheckBox) parent.findViewById(R.id.activate_access_points_check_box)).isChecked();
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

        AddWifiAccessPointAction that = (AddWifiAccessPointAction) o;

        if (activate != that.activate) {
            return false;
        }
        // String fields are compared with equals directly, so they are expected non-null; the
        // editor's toString results and the parser's text satisfy this.
        if (!securityType.equals(that.securityType)) {
            return false;
        }
        if (!password.equals(that.password)) {
            return false;
        }
        if (!ssid.equals(that.ssid)) {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal actions hash alike.
        int result = super.hashCode();
        result = 31 * result + ssid.hashCode();
        result = 31 * result + securityType.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + (activate ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The password is left out of filter matching.
        return stringMatcher.matches(getName(), ssid, securityType);
    }

    private static enum SecurityType {
        /**
         * Each label is what a new action stores and what parse maps back to the same constant.
         */
        WEP("WEP"), WPA("WPA/WPA2 PSK"), NONE("");

        private String label;

        private SecurityType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public static SecurityType parse(String string) {
            // Checks run in order and match substrings case-insensitively: "WEP/WPA" gives WEP,
            // "wpa2" and "psk" give WPA, and "  " gives NONE. Something like "OPEN" gives null,
            // which execute reports as unsupported.
            if (string.toUpperCase().contains("WEP")) {
                return SecurityType.WEP;
            }
            else if (string.toUpperCase().contains("WPA") || string.toUpperCase().contains("PSK")) {
                return SecurityType.WPA;
            }
            else if ("".equals(string.trim())) {
                return SecurityType.NONE;
            }
            else {
                return null;
            }
        }
    }
}
