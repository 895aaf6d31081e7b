package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NetworkType;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Runs its flows when the mobile data network changes to one of the selected types. The types are
 * the NetworkType constants, whose order is that of the telephony network type codes; the editor
 * is the one of the mobile data network type condition.
 */
public class MobileDatanetworkTypeTrigger extends Trigger {

    private static final Logger logger = Logger.getLogger(MobileDatanetworkTypeTrigger.class.getName());

    /**
     * The check box of each NetworkType, in constant order.
     */
    private static final int[] CHECK_BOX_IDS = {
            R.id.datanetwork_type_unknown_check_box, R.id.datanetwork_type_gprs_check_box, R.id.datanetwork_type_edge_check_box,
            R.id.datanetwork_type_umts_check_box, R.id.datanetwork_type_cdma_check_box, R.id.datanetwork_type_evdo_0_check_box,
            R.id.datanetwork_type_evdo_a_check_box, R.id.datanetwork_type_1xrtt_check_box, R.id.datanetwork_type_hsdpa_check_box,
            R.id.datanetwork_type_hsupa_check_box, R.id.datanetwork_type_hspa_check_box, R.id.datanetwork_type_iden_check_box,
            R.id.datanetwork_type_evdo_b_check_box, R.id.datanetwork_type_lte_check_box, R.id.datanetwork_type_ehrpd_check_box,
            R.id.datanetwork_type_hspap_check_box};

    /**
     * One flag per NetworkType, indexed by ordinal. onNetworkType uses the telephony type code as
     * that index, so code n reads networkTypes[n].
     */
    private boolean[] networkTypes = new boolean[NetworkType.values().length];

    private PhoneStateListener phoneStateListener;

    /**
     * Null means no callback has come since register, so onNetworkType only records the type and
     * runs no flows.
     */
    private Integer lastNetworkType;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, networkTypes);
    }

    /**
     * Works on the flags passed in rather than the field, so the editor can name unsaved check box
     * states. The flags are read by ordinal, so the array needs one entry per NetworkType. With
     * nothing selected the name uses the "never" text.
     */
    private String buildDefaultName(Context context, boolean[] types) {
        StringBuilder sb = new StringBuilder(20);
        for (NetworkType type : NetworkType.values()) {
            if (types[type.ordinal()]) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + type));
            }
        }
        if (sb.length() == 0) {
            sb.append(context.getString(R.string.never));
        }
        return context.getResources().getString(R.string.trigger_mobile_datanetwork_type_default_name, sb.toString());
    }

    @Override
    public boolean register(final ActionManagerService actionManagerService) {
        final TelephonyManager telephonyManager = (TelephonyManager) actionManagerService.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener reports the type the network has at registration first; that one only
        // becomes the previous type.
        lastNetworkType = null;
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                onNetworkType(actionManagerService, networkType);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Null before register and after unregister, so a repeated unregister only logs.
        if (phoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) actionManagerService.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * The type is recorded before the enabled check, so a trigger enabled later compares against
     * the current type and not a stale one.
     */
    private void onNetworkType(ActionManagerService actionManagerService, int networkType) {
        Integer previousNetworkType = lastNetworkType;
        lastNetworkType = networkType;
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }
        // Only a change into a selected type counts; types without a constant match none.
        if (previousNetworkType != null && previousNetworkType != networkType
                && networkType >= 0 && networkType < networkTypes.length && networkTypes[networkType]) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }
            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
            // previousNetworkType is never null here. Both variables hold the raw telephony codes;
            // a change from code 3 to code 13 gets here only if networkTypes[13] is set, and a
            // repeat of 13 does not.
            variables.set(Variables.PREVIOUS_MOBILE_NETWORK_TYPE, previousNetworkType);
            variables.set(Variables.MOBILE_NETWORK_TYPE, networkType);
            Trigger.executeFlows(executionContext, this, variables);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        // Each element is named after its constant and matched back by readXml. Renaming a
        // constant leaves its saved flag false on the next read.
        for (NetworkType type : NetworkType.values()) {
            serializer.startTag("", type.name()).text(String.valueOf(networkTypes[type.ordinal()])).endTag("", type.name());
        }
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads until the closing trigger tag or the end of the document. Unknown tags are
        // skipped, and fields missing from the XML keep their current values.
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        // parseBoolean gives false for any text except "true", in any case.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else {
                        for (NetworkType type : NetworkType.values()) {
                            if (type.name().equals(currentTag)) {
                                networkTypes[type.ordinal()] = Boolean.parseBoolean(text);
                            }
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                // Clearing the tag keeps whitespace text between elements from overwriting the
                // last field read.
                currentTag = null;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, final ViewGroup settingsView, Trigger2 previous) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_mobile_datanetwork_type, settingsView);

        // Starts from the previous trigger's flags when it has this type, and from this one's
        // otherwise; the array is only read here.
        boolean[] types = previous instanceof MobileDatanetworkTypeTrigger ? ((MobileDatanetworkTypeTrigger) previous).networkTypes : networkTypes;
        CompoundButton.OnCheckedChangeListener nameUpdater = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildDefaultName(activity, readCheckBoxes(settingsView)));
            }
        };
        // Check box i stands for flag i, so CHECK_BOX_IDS must keep NetworkType order and length.
        for (int i = 0; i < CHECK_BOX_IDS.length; i++) {
            CheckBox checkBox = (CheckBox) settingsView.findViewById(CHECK_BOX_IDS[i]);
            checkBox.setChecked(types[i]);
            checkBox.setOnCheckedChangeListener(nameUpdater);
        }
        activity.setDefaultName(buildDefaultName(activity, types));
    }

    private static boolean[] readCheckBoxes(ViewGroup settingsView) {
        boolean[] types = new boolean[CHECK_BOX_IDS.length];
        for (int i = 0; i < CHECK_BOX_IDS.length; i++) {
            types[i] = ((CheckBox) settingsView.findViewById(CHECK_BOX_IDS[i])).isChecked();
        }
        return types;
    }

    @Override
    public void saveSettingsView(ViewGroup settingsView) {
        // The new array's length follows CHECK_BOX_IDS, not NetworkType.
        networkTypes = readCheckBoxes(settingsView);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.PREVIOUS_MOBILE_NETWORK_TYPE);
        variables.add(Variables.MOBILE_NETWORK_TYPE);
        return variables;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        // The listener and the last type are left out, so registering does not change equality;
        // hashCode uses the same fields.
        return Arrays.equals(networkTypes, ((MobileDatanetworkTypeTrigger) o).networkTypes);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(networkTypes);
    }
}
