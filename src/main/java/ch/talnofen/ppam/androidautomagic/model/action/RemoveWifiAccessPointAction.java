/*
 * Defines a flow action that deletes a saved Wi-Fi network whose SSID matches a setting that may
 * contain flow variables. execute first resolves the SSID and switches Wi-Fi on in a background
 * task, waiting up to about ten seconds. onFinished then searches the configured networks, removes
 * the first match and saves the configuration, reporting exactly one outcome to the flow. The ssid
 * string is shared by the editor views, XML persistence, the default name, equality and search
 * filtering.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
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
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WifiSsidPicker;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RemoveWifiAccessPointAction extends Action {

    /**
     * Static and shared; used only to log exceptions caught in onFinished.
     */
    private static final Logger logger = Logger.getLogger(RemoveWifiAccessPointAction.class.getName());

    /**
     * Unresolved SSID as entered; variable references are resolved only at execution time.
     */
    private String ssid = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, ssid);
    }

    private String buildDefaultName(Context context, String ssid) {
        return context.getResources().getString(R.string.action_remove_wifi_access_point_default_name, ssid);
    }

    /**
     * Needs no root; the work is split so the blocking wait runs in doInBackground and the network
     * lookup and removal run in onFinished.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem callingFlowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        // Uses the application context for the Wi-Fi service rather than the service context.
        final WifiManager wifiManager = (WifiManager) actionManager.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        new BackgroundTask2<Object>() {

            // Carries the resolved SSID from doInBackground to the matching in onFinished.
            private String ssidToRemove;

            @Override
            public Object doInBackground() throws InterruptedException {
                ssidToRemove = VariableResolver.formatWithFlowContext(flowContext, ssid);

                // Wi-Fi is switched on when it is off and is not switched back off afterwards.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }

                // wait up to 10 seconds for wifi to come up
                int i = 0;
                // Polls once per second for at most 10 tries, about 10 seconds. If Wi-Fi is still
                // off after that, the loop ends anyway and onFinished proceeds without an error
                // from this step.
                while (!wifiManager.isWifiEnabled() && i < 10) {
                    i++;

                    // An interrupt ends the wait with InterruptedException, which getResult
                    // rethrows in onFinished.
                    Thread.sleep(1000);
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();

                    // A null list is reported as Wi-Fi not being available.
                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    if (configuredNetworks != null) {
                        boolean found = false;
                        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                            // Configured SSIDs are stored in quotes, so they are unquoted before
                            // an exact, case-sensitive comparison with the resolved value.
                            String configuredSSID = SsidUtil.unquote(wifiConfiguration.SSID);
                            // Only the first match is removed; the break leaves any later entry
                            // with the same SSID in place.
                            if (ssidToRemove.equals(configuredSSID)) {
                                found = true;
                                // A false result from removeNetwork fails the action; on success,
                                // saveConfiguration stores the removal.
                                if (!wifiManager.removeNetwork(wifiConfiguration.networkId)) {
                                    Throwable exception = new ActionException("Could not remove wifi access point: " + ssid);
                                    flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RemoveWifiAccessPointAction.this, exception, executionContext);
                                    return;
                                } else {
                                    wifiManager.saveConfiguration();
                                }
                                break;
                            }
                        }
                        // Reached when the list has no entry with this SSID, including when the
                        // list is empty.
                        if (!found) {
                            Throwable exception = new ActionException("Unknown wifi access point: " + ssid);
                            flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RemoveWifiAccessPointAction.this, exception, executionContext);
                            return;
                        }
                    } else {
                        Throwable exception = new ActionException("Wifi not available");
                        flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RemoveWifiAccessPointAction.this, exception, executionContext);
                        return;
                    }

                    // Success is reported only after a match was removed and saved.
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RemoveWifiAccessPointAction.this, null, executionContext);

                } catch (Throwable t) {
                    // Catches exceptions rethrown by getResult as well as those from the Wi-Fi
                    // calls, logs them and passes them to the flow.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, RemoveWifiAccessPointAction.this) + " Could not set wifi access point priority", t);
                    }

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RemoveWifiAccessPointAction.this, t, executionContext);
                }
            }

        }.start();
    }

    /**
     * Writes three child elements in a fixed order; readXml accepts them in any order.
     */
    @Override
    public void writeXml(final ActionManagerService context, XmlSerializer serializer, boolean serializeForConfiguration) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "ssid").text(String.valueOf(ssid)).endTag("", "ssid");
    }

    /**
     * Reads child-element text until the closing action tag or the end of the document. Unknown
     * tags and whitespace between elements are ignored. An empty ssid element produces no TEXT
     * event, so ssid keeps its previous value.
     */
    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentValueName = null;

        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                currentValueName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                currentValueName = null;

                if ("action".equals(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (currentValueName != null) {
                    if ("useDefaultName".equals(currentValueName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentValueName)) {
                        name = text;
                    } else if ("ssid".equals(currentValueName)) {
                        ssid = text;
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parentView, ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_remove_wifi_access_point, parentView);

        final EditText ssidEditText = (EditText) parentView.findViewById(R.id.ssid_edit_text);
        Button pickSsidButton = (Button) parentView.findViewById(R.id.pick_ssid_button);

        // When config is not of this type the field is left as the layout provides it, not
        // cleared.
        if (config instanceof RemoveWifiAccessPointAction) {
            RemoveWifiAccessPointAction removeWifiAccessPointAction = (RemoveWifiAccessPointAction) config;

            ssidEditText.setText(removeWifiAccessPointAction.ssid);
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), ssidEditText);

        WifiSsidPicker.bindConfiguredSsids(actionActivity, ssidEditText, pickSsidButton);

        ssidEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, ssidEditText.getText().toString()));
            }
        });

        // setText ran before the watcher was added, so the initial default name is set here once.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, ssidEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup parentView) {
        // Requires that createEditorView has already inflated the layout into this parentView.
        ssid = ((EditText) parentView.findViewById(R.id.ssid_edit_text)).getText().toString();
    }

    /**
     * Equal when the base-class state matches and ssid matches exactly; hashCode mixes the same
     * fields so equal actions hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RemoveWifiAccessPointAction that = (RemoveWifiAccessPointAction) o;

        return ssid.equals(that.ssid);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ssid.hashCode();
        return result;
    }

    /**
     * A search matches on either the current name or the raw, unresolved ssid text.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), ssid);
    }
}
