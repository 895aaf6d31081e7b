package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Sets transmitted_bytes, received_bytes and total_bytes to the bytes that the device sent and
 * received over WiFi or the mobile network between two dates. The dates are read from the two
 * named variables. Reading the statistics needs usage access.
 */
public class InitVariablesNetworkStatisticsAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariablesNetworkStatisticsAction.class.getName());

    private boolean wifi = true;
    private String startVariable = Variables.START.getKey();
    private String endVariable = Variables.END.getKey();

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, wifi, startVariable, endVariable);
    }

    private String buildDefaultName(Context context, boolean wifi, String startVariable, String endVariable) {
        return context.getResources().getString(R.string.action_init_variables_network_statistics_default_name,
                context.getString(wifi ? R.string.network_type_wifi : R.string.network_type_mobile), startVariable, endVariable);
    }

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "6.0 (Marshmallow, API 23)"));
        }
        return null;
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        new BackgroundTask2<NetworkStats.Bucket>() {
            @Override
            public NetworkStats.Bucket doInBackground() throws Exception {
                String resolvedStartVariable = VariableResolver.formatWithFlowContext(flowContext, startVariable);
                String resolvedEndVariable = VariableResolver.formatWithFlowContext(flowContext, endVariable);
                Object start = flowContext.getVariables().get(resolvedStartVariable);
                Object end = flowContext.getVariables().get(resolvedEndVariable);
                if (!(start instanceof Long) || !(end instanceof Long)) {
                    throw new ActionException("Variables " + resolvedStartVariable + " and " + resolvedEndVariable + " must contain dates but contain " + start + " and " + end);
                }

                NetworkStatsManager networkStatsManager = (NetworkStatsManager) executionContext.getActionManager().getSystemService(Context.NETWORK_STATS_SERVICE);
                return networkStatsManager.querySummaryForDevice(wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                        null, (Long) start, (Long) end);
            }

            @Override
            protected void onFinished() {
                try {
                    NetworkStats.Bucket bucket = getResult();
                    long transmitted = bucket != null ? bucket.getTxBytes() : 0;
                    long received = bucket != null ? bucket.getRxBytes() : 0;
                    flowContext.getVariables().set(Variables.TRANSMITTED_BYTES, transmitted);
                    flowContext.getVariables().set(Variables.RECEIVED_BYTES, received);
                    flowContext.getVariables().set(Variables.TOTAL_BYTES, transmitted + received);

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, InitVariablesNetworkStatisticsAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesNetworkStatisticsAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, InitVariablesNetworkStatisticsAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "wifi").text(String.valueOf(wifi)).endTag("", "wifi");
        serializer.startTag("", "startVariable").text(startVariable).endTag("", "startVariable");
        serializer.startTag("", "endVariable").text(endVariable).endTag("", "endVariable");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if ("useDefaultName".equals(tagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tagName)) {
                        name = text;
                    } else if ("wifi".equals(tagName)) {
                        wifi = Boolean.parseBoolean(text);
                    } else if ("startVariable".equals(tagName)) {
                        startVariable = text;
                    } else if ("endVariable".equals(tagName)) {
                        endVariable = text;
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_init_variables_network_statistics, parent);

        final RadioButton wifiRadioButton = (RadioButton) parent.findViewById(R.id.wifi_radio_button);
        final RadioButton mobileRadioButton = (RadioButton) parent.findViewById(R.id.mobile_radio_button);
        final EditText startVariableEditText = (EditText) parent.findViewById(R.id.start_variable_edit_text);
        final EditText endVariableEditText = (EditText) parent.findViewById(R.id.end_variable_edit_text);

        if (actionConfig instanceof InitVariablesNetworkStatisticsAction) {
            InitVariablesNetworkStatisticsAction action = (InitVariablesNetworkStatisticsAction) actionConfig;
            wifiRadioButton.setChecked(action.wifi);
            mobileRadioButton.setChecked(!action.wifi);
            startVariableEditText.setText(action.startVariable);
            endVariableEditText.setText(action.endVariable);
        } else {
            wifiRadioButton.setChecked(true);
            startVariableEditText.setText(Variables.START.getKey());
            endVariableEditText.setText(Variables.END.getKey());
        }

        ScriptHelper.attach(activity.getApplicationContext(), startVariableEditText);
        ScriptHelper.attach(activity.getApplicationContext(), endVariableEditText);

        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, wifiRadioButton.isChecked(),
                        startVariableEditText.getText().toString(), endVariableEditText.getText().toString()));
            }
        };
        startVariableEditText.addTextChangedListener(textWatcher);
        endVariableEditText.addTextChangedListener(textWatcher);
        wifiRadioButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                textWatcher.afterTextChanged(null);
            }
        });

        textWatcher.afterTextChanged(null);
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        wifi = ((RadioButton) parent.findViewById(R.id.wifi_radio_button)).isChecked();
        startVariable = ((EditText) parent.findViewById(R.id.start_variable_edit_text)).getText().toString();
        endVariable = ((EditText) parent.findViewById(R.id.end_variable_edit_text)).getText().toString();
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(false, false, false, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariablesNetworkStatisticsAction that = (InitVariablesNetworkStatisticsAction) o;
        return wifi == that.wifi && startVariable.equals(that.startVariable) && endVariable.equals(that.endVariable);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (wifi ? 1 : 0);
        result = 31 * result + startVariable.hashCode();
        result = 31 * result + endVariable.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), startVariable, endVariable);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.TRANSMITTED_BYTES);
        variables.add(Variables.RECEIVED_BYTES);
        variables.add(Variables.TOTAL_BYTES);
        return variables;
    }
}
