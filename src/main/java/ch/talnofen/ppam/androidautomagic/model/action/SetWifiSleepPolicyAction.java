package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.WifiPolicy;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action that writes the global setting wifi_sleep_policy on a background task, then reports the
 * result to the flow.
 */
public class SetWifiSleepPolicyAction extends Action {

    private static final Logger logger = Logger.getLogger(SetWifiSleepPolicyAction.class.getName());

    private WifiPolicy policy = WifiPolicy.ALWAYS;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, policy);
    }

    private String buildDefaultName(Context context, WifiPolicy policy) {
        return context.getString(R.string.action_set_wifi_sleep_policy_default_name,
                LocalizedLabels.getLabel("WifiPolicy." + policy.name()));
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        return new RequiredPermissions(true, false, EMPTY_ITEMS);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection lastConnection,
                        final FlowItem nextFlowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() {
                SettingsWriter.GlobalSettingsWriter.setGlobalSetting(actionManagerService, Settings.Global.WIFI_SLEEP_POLICY, policy.getValue());
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    flow.actionFinished(flowContext, lastConnection, (ActionElement) nextFlowItem, SetWifiSleepPolicyAction.this,
                            null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetWifiSleepPolicyAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, lastConnection, (ActionElement) nextFlowItem, SetWifiSleepPolicyAction.this,
                            t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean includeExternalData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "wifiPolicy").text(policy.name()).endTag("", "wifiPolicy");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xpp,
                        ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        boolean done = false;
        String currentTag = null;

        while (!done && (eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xpp.getName();
                    break;

                case XmlPullParser.END_TAG:
                    if ("action".equals(xpp.getName())) {
                        done = true;
                    }
                    currentTag = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("wifiPolicy".equals(currentTag)) {
                            policy = WifiPolicy.valueOf(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_wifi_sleep_policy, viewGroup);

        final Spinner policySpinner = (Spinner) viewGroup.findViewById(R.id.wifi_sleep_policy_spinner);

        // Spinner positions are the enum ordinals.
        final WifiPolicy[] policies = WifiPolicy.values();
        String[] labels = new String[policies.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = LocalizedLabels.getLabel("WifiPolicy." + policies[i].name());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionActivity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        policySpinner.setAdapter(adapter);

        if (actionConfig instanceof SetWifiSleepPolicyAction) {
            policySpinner.setSelection(((SetWifiSleepPolicyAction) actionConfig).policy.ordinal());
        } else {
            policySpinner.setSelection(WifiPolicy.ALWAYS.ordinal());
        }

        policySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, policies[policySpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        actionActivity.setDefaultName(buildDefaultName(actionActivity, policies[policySpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        Spinner policySpinner = (Spinner) viewGroup.findViewById(R.id.wifi_sleep_policy_spinner);
        policy = WifiPolicy.values()[policySpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;
        if (!super.equals(that)) return false;

        return policy == ((SetWifiSleepPolicyAction) that).policy;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + policy.hashCode();
        return result;
    }
}
