/*
 * Decides whether a saved Wi-Fi network whose SSID matches the configured text is currently
 * connected or enabled. execute hands the lookup to a BackgroundTask2 and reports the outcome to
 * the flow from onFinished, so the flow is notified when the task finishes. isSsidConfigured
 * resolves flow variables in the SSID, scans the system's list of configured networks and checks
 * the status of the first match. The SSID text is stored by writeXml and readXml, edited through
 * createView and readFromView, and used by equals, hashCode and matches.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WifiSsidPicker;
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

public class WifiAccessPointEnabledCondition extends Condition {

    private static final Logger LOG = Logger.getLogger(WifiAccessPointEnabledCondition.class.getName());

    /**
     * Raw SSID as entered, possibly containing variables; it is resolved only at execution time.
     */
    private String ssid = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, ssid);
    }

    /**
     * Takes the SSID as a parameter so the editor can show a name for the text being typed before
     * readFromView stores it in the field.
     */
    private String buildDisplayName(Context context, String ssid) {
        return context.getResources().getString(R.string.condition_wifi_access_point_enabled_default_name, ssid);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection,
                        final FlowItem caller, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // The network lookup runs in doInBackground, and onFinished later fetches its value
        // through getResult.
        new BackgroundTask2<Boolean>() {

            @Override
            public Boolean doInBackground() {
                return checkSsid();
            }

            public Boolean checkSsid() {
                return isSsidConfigured(flow, flowContext, actionManagerService);
            }

            @Override
            protected void onFinished() {
                try {
                    // Boolean.TRUE.equals maps a null result to false. If getResult throws, the
                    // failure is logged at SEVERE and reported to the flow as false, with the
                    // throwable as the error.
                    Boolean result = getResult();
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) caller,
                            WifiAccessPointEnabledCondition.this, Boolean.TRUE.equals(result), null, executionContext);
                } catch (Throwable throwable) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(flow, WifiAccessPointEnabledCondition.this) + " failed", throwable);
                    }

                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) caller,
                            WifiAccessPointEnabledCondition.this, false, throwable, executionContext);
                }
            }
        }.start();
    }

    /**
     * A null list from getConfiguredNetworks is treated as no match, and so is a list with no
     * network of the resolved SSID.
     */
    private boolean isSsidConfigured(Flow flow, FlowContext flowContext, ActionManagerService actionManagerService) {
        WifiManager wifiManager = (WifiManager) actionManagerService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return false;
        }

        // Variables are resolved on each execution against the current flow context, so the same
        // condition can test different SSIDs across runs.
        String resolvedSsid = VariableResolver.formatWithFlowContext(flowContext, ssid);
        // only the first network with a matching SSID is considered
        for (WifiConfiguration configuredNetwork : configuredNetworks) {
            // Android reports UTF-8 SSIDs wrapped in double quotes, so the system value passes
            // through SsidUtil.unquote before an exact, case-sensitive equals comparison with the
            // resolved text.
            if (resolvedSsid.equals(SsidUtil.unquote(configuredNetwork.SSID))) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(flow, this) + " status: " + configuredNetwork.status);
                }
                // CURRENT means the device is connected to this network and ENABLED that it may
                // connect, so a match with either status gives true. A match with status DISABLED
                // gives false, and later networks with the same SSID are not checked.
                return configuredNetwork.status == WifiConfiguration.Status.CURRENT || configuredNetwork.status == WifiConfiguration.Status.ENABLED;
            }
        }
        return false;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean forVariable)
            throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "ssid").text(ssid).endTag("", "ssid");
    }

    /**
     * Reads sibling elements until the closing condition tag or the end of the document. An empty
     * ssid element produces no TEXT event, so the field keeps its prior value, which is an empty
     * string for a new instance.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState)
            throws IOException, XmlPullParserException {
        String lastTagName = null;
        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    lastTagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (lastTagName == null) {
                        break;
                    }
                    if ("useDefaultName".equals(lastTagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(lastTagName)) {
                        name = text;
                    } else if ("ssid".equals(lastTagName)) {
                        ssid = text;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // text between elements belongs to no tag
                    lastTagName = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup containerView, Condition2 condition) {
        LayoutInflater layoutInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_wifi_access_point_enabled, containerView);

        final EditText editText = (EditText) containerView.findViewById(R.id.ssid_edit_text);
        final Button scanButton = (Button) containerView.findViewById(R.id.pick_ssid_button);
        // Only a condition of this class supplies an initial SSID; for any other type the text
        // field keeps whatever the layout defines.
        if (condition instanceof WifiAccessPointEnabledCondition) {
            WifiAccessPointEnabledCondition wifiStateCondition = (WifiAccessPointEnabledCondition) condition;
            editText.setText(String.valueOf(wifiStateCondition.ssid));
        }

        ScriptHelper.attach(conditionActivity.getApplicationContext(), editText);

        WifiSsidPicker.bindSingleChoiceSsids(conditionActivity, editText, scanButton);

        // Every edit recomputes the default name from the current text, and the call after the
        // listener sets it once for the initial text.
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                conditionActivity.setDefaultName(buildDisplayName(conditionActivity, editText.getText().toString()));
            }
        });
        conditionActivity.setDefaultName(buildDisplayName(conditionActivity, editText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup containerView) {
        final EditText editText = (EditText) containerView.findViewById(R.id.ssid_edit_text);

        // Stores the text unresolved; variables are resolved only in isSsidConfigured.
        this.ssid = editText.getText().toString();
    }

    /**
     * Equality needs the same class, equal superclass state and an equal raw SSID string, before
     * any variables are resolved.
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

        WifiAccessPointEnabledCondition that = (WifiAccessPointEnabledCondition) o;

        return ssid.equals(that.ssid);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the SSID hash, matching the fields that equals
        // compares.
        int result = super.hashCode();
        result = 31 * result + ssid.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Offers both the name and the raw, unresolved SSID to the matcher.
        return stringMatcher.matches(getName(), ssid);
    }
}
