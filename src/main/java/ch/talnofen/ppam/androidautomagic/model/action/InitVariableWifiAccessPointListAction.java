/*
 * Fills a list variable with the SSIDs of the device's saved WiFi networks, keeping all of them or
 * only those whose configuration status is, or is not, DISABLED. The action has two settings, the
 * criteria and the target variable name. The editor view shows them in a spinner and a text field,
 * readEditorView copies them back, and writeXml and readXml persist them as the constant name and
 * raw text. At run time execute hands the work to a background task. The task checks the WiFi
 * state and collects the SSIDs into a list it owns, then its finish callback stores that list
 * under the configured name and reports the outcome to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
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
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariableWifiAccessPointListAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariableWifiAccessPointListAction.class.getName());

    /**
     * Which saved networks to keep, defaulting to all of them. It is persisted by constant name,
     * so a stored name that no longer matches a constant makes valueOf in readXml throw. The
     * editor maps it by ordinal instead.
     */
    private WifiAccessPointListCriteria criteria = WifiAccessPointListCriteria.ALL_CONFIGURED;

    /**
     * Holds the name of the variable that receives the SSID list, not the list itself. It may
     * contain a placeholder, which getVariables handles differently.
     */
    private String ssidList = Variables.ACCESS_POINTS.getKey();

    /**
     * Constant order matters. The editor turns a spinner position into a constant through
     * values(), and ordinal() picks the initial spinner selection.
     */
    private enum WifiAccessPointListCriteria {
        ALL_CONFIGURED,
        ENABLED,
        DISABLED
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, criteria, ssidList);
    }

    /**
     * Takes the criteria and variable name as parameters rather than reading the fields, so the
     * editor can preview a name from unsaved widget values. The criteria label is looked up under
     * the prefix plus the constant name, e.g. WifiAccessPointListCriteria.ENABLED.
     */
    private String buildDefaultName(Context context, WifiAccessPointListCriteria criteria, String ssidList) {
        return context.getResources().getString(R.string.action_init_variable_wifi_access_point_list_default_name, LocalizedLabels.getLabel("WifiAccessPointListCriteria." + criteria.name()), ssidList);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection inputConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        new BackgroundTask2() {
            // Filled by doInBackground and read by onFinished. It stays empty when no network
            // matches or the saved-network list is null, and the empty list is still stored.
            private ArrayList<String> ssids = new ArrayList<>();

            @Override
            public Object doInBackground() {
                final WifiManager wifiManager = (WifiManager) actionManager.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // DISABLING, DISABLED and UNKNOWN fail at once. ENABLING falls through to the wait
                // loop below, and any other state goes straight to collecting.
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN) {
                    throw new ActionException("WiFi is not turned on");
                }

                // wait up to 30 seconds for WiFi to finish enabling
                int count = 0;
                // The limit is checked after each one-second sleep, so the exception comes when
                // count reaches 31, after about 31 seconds. If the state leaves ENABLING sooner,
                // the loop ends without error whatever the new state is.
                while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                    ThreadUtils.sleep(1000);
                    count++;
                    if (count > 30) {
                        throw new ActionException("Timeout while waiting for WiFi to become enabled");
                    }
                }

                // The three branches differ only in their status filter. ALL_CONFIGURED keeps
                // every saved network, ENABLED keeps any status other than DISABLED, and DISABLED
                // keeps only that status, so the last two split one saved list between them.
                switch (criteria) {
                    case ALL_CONFIGURED:
                        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
                        // getConfiguredNetworks can return null; the branch then adds nothing
                        // instead of failing.
                        if (wifiConfigs != null) {
                            for (WifiConfiguration wifiConfig : wifiConfigs) {
                                ssids.add(SsidUtil.unquote(wifiConfig.SSID));
                            }
                        }
                        break;
                    case ENABLED:
                        List<WifiConfiguration> fWifiConfigs = wifiManager.getConfiguredNetworks();
                        if (fWifiConfigs != null) {
                            for (WifiConfiguration wifiConfig : fWifiConfigs) {
                                if (wifiConfig.status != WifiConfiguration.Status.DISABLED) {
                                    ssids.add(SsidUtil.unquote(wifiConfig.SSID));
                                }
                            }
                        }
                        break;
                    case DISABLED:
                        List<WifiConfiguration> dWifiConfigs = wifiManager.getConfiguredNetworks();
                        if (dWifiConfigs != null) {
                            for (WifiConfiguration wifiConfig : dWifiConfigs) {
                                if (wifiConfig.status == WifiConfiguration.Status.DISABLED) {
                                    ssids.add(SsidUtil.unquote(wifiConfig.SSID));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // The SSIDs reach onFinished through the ssids field, not through this return
                // value.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called only for its effect. If it throws, the variable is never set and the
                    // throwable goes to the catch below.
                    getResult();
                    flowContext.getVariables().set(ssidList, ssids);
                    // A null error argument reports success. The catch passes the throwable
                    // instead, so the flow hears of completion on both paths.
                    flow.actionFinished(flowContext, inputConnection, (ActionElement) flowItem, InitVariableWifiAccessPointListAction.this, null, executionContext);
                } catch (Throwable th) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariableWifiAccessPointListAction.this) + " Could not get configured wifi networks", th);
                    }
                    flow.actionFinished(flowContext, inputConnection, (ActionElement) flowItem, InitVariableWifiAccessPointListAction.this, th, executionContext);
                }
            }
        }.start();

    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean isTransferToOtherDevice) throws IOException {
        // Writes the four settings as sibling elements. readXml matches them by tag name, so their
        // order is not relied on when reading back.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "wifiAccessPointListCriteria").text(criteria.name()).endTag("", "wifiAccessPointListCriteria");
        serializer.startTag("", "variableSSIDList").text(ssidList).endTag("", "variableSSIDList");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        // Reads until the closing action tag or the end of the document. currentTag holds the last
        // opened element and is cleared on every end tag, so whitespace between elements is not
        // assigned to a setting.
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String currentValue = parser.getText();
                // Unknown tags are ignored. An empty element produces no TEXT event, so its field
                // keeps its current value.
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(currentValue);
                    } else if ("name".equals(currentTag)) {
                        name = currentValue;
                    } else if ("wifiAccessPointListCriteria".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // constant, and that ends reading with the exception.
                        criteria = WifiAccessPointListCriteria.valueOf(currentValue);
                    } else if ("variableSSIDList".equals(currentTag)) {
                        ssidList = currentValue;
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup parent, final ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_init_variable_wifi_access_point_list, parent);

        final Spinner criteriaSpinner = (Spinner) parent.findViewById(R.id.wifi_access_point_list_criteria_spinner);
        final EditText variableSSIDListEditText = (EditText) parent.findViewById(R.id.variable_ssid_list_edit_text);

        // Labels the spinner entries under the same key prefix that buildDefaultName uses.
        SpinnerUtils.populateEnumSpinner(activity, criteriaSpinner, "WifiAccessPointListCriteria.", WifiAccessPointListCriteria.class);

        // An existing action of this type seeds the widgets from its settings. Anything else gets
        // the same defaults as the field initialisers.
        if (actionConfig instanceof InitVariableWifiAccessPointListAction) {
            InitVariableWifiAccessPointListAction initWifiAccessPointListAction = (InitVariableWifiAccessPointListAction) actionConfig;
            criteriaSpinner.setSelection(initWifiAccessPointListAction.criteria.ordinal());
            variableSSIDListEditText.setText(initWifiAccessPointListAction.ssidList);
        } else {
            criteriaSpinner.setSelection(WifiAccessPointListCriteria.ALL_CONFIGURED.ordinal());
            variableSSIDListEditText.setText(Variables.ACCESS_POINTS.getKey());
        }

        // Both listeners rebuild the default name from the current widgets, so it follows edits
        // before readEditorView stores them.
        criteriaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentAdapterView, View view, int position, long id) {
                activity.setDefaultName(buildDefaultName(activity,
                        WifiAccessPointListCriteria.values()[criteriaSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(variableSSIDListEditText, false)));
            }

            public void onNothingSelected(AdapterView<?> parentAdapterView) {
                // do nothing
            }
        });

        variableSSIDListEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity,
                        WifiAccessPointListCriteria.values()[criteriaSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(variableSSIDListEditText, false)));
            }
        });

        // Sets the default name once now, so it appears before either listener has fired.
        activity.setDefaultName(buildDefaultName(activity,
                WifiAccessPointListCriteria.values()[criteriaSpinner.getSelectedItemPosition()],
                EditTextValidator.validateVariableName(variableSSIDListEditText, false)));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        Spinner criteriaSpinner = (Spinner) parent.findViewById(R.id.wifi_access_point_list_criteria_spinner);
        EditText variableSSIDListEditText = (EditText) parent.findViewById(R.id.variable_ssid_list_edit_text);

        // Spinner position 1 becomes ENABLED here. This holds only while the spinner lists the
        // constants in declaration order.
        criteria = WifiAccessPointListCriteria.values()[criteriaSpinner.getSelectedItemPosition()];
        ssidList = variableSSIDListEditText.getText().toString();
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

        InitVariableWifiAccessPointListAction that = (InitVariableWifiAccessPointListAction) o;

        // Compares the same two settings that hashCode mixes in, so equal actions get equal
        // hashes.
        if (!ssidList.equals(that.ssidList)) {
            return false;
        }
        return criteria == that.criteria;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + criteria.hashCode();
        result = 31 * result + ssidList.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // A hit on either the action name or the target variable name counts as a match.
        return stringMatcher.matches(getName(), ssidList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> result = super.getVariables();

        // Only a literal variable name is declared, typed as a LIST. A name containing a
        // placeholder is left out of the set.
        if (!VariableResolver.containsPlaceholder(ssidList)) {
            result.add(new SettingKey(ssidList, SettingKey.ValueType.LIST));
        }

        return result;
    }

}
