/*
 * Switches the device's preferred mobile network mode to a stored integer, and offers an editor
 * spinner to pick that integer from a map of named modes. `execute` always sends two broadcasts
 * carrying the mode. With root enabled it then runs a background root command chosen by API level:
 * per active subscription on API 23 and up, or once on API 21 and 22. It finishes the flow after
 * that command, or at once when no root path applies. The editor fills `networkModeNames` from
 * NetworkUtils, and spinner position i stands for the i-th key in ascending order.
 * `getSelectedMode` and the preselection both depend on that one ordering. `readXml` and
 * `writeXml` persist `useDefaultName`, `name` and `networkMode`.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SetMobileNetworkModeAction extends Action {

    private static final Logger logger = Logger.getLogger(SetMobileNetworkModeAction.class.getName());

    /**
     * Mode value sent to the system. 0 is the fallback when stored XML text is not an integer and
     * when the spinner position has no matching key.
     */
    private int networkMode = 0;

    /**
     * Stays empty until buildEditor fills it, so the selection lookups only see real names after
     * the editor is built.
     */
    private TreeMap<Integer, String> networkModeNames = new TreeMap<>();

    /**
     * Always returns the same warning disclaimer, whatever the device's API level or root setting.
     */
    @Override
    public Disclaimer createDefaultSettings(final Context context) {
        return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                context.getString(R.string.supported_on_android_5_and_modified_roms_use_at_your_own_risk));
    }

    /**
     * Reads a fresh map from NetworkUtils instead of the `networkModeNames` field, so a name can
     * be built before any editor has filled that field.
     */
    @Override
    public String getDefaultName(final Context context) {
        return formatDefaultName(context, networkMode, NetworkUtils.getMobileNetworkModes());
    }

    @SuppressWarnings("ConstantConditions")
    private String formatDefaultName(final Context context, int aNetworkMode, TreeMap<Integer, String> aNetworkModeNames) {
        // A mode with no entry in the map falls back to the UNKNOWN label instead of failing.
        String s = aNetworkModeNames.get(aNetworkMode);
        if (s == null) {
            s = "MobileNetworkMode.UNKNOWN";
        }
        // The default label drops the first 18 characters and turns underscores into spaces, so
        // the fallback "MobileNetworkMode.UNKNOWN" becomes "UNKNOWN". Any name shorter than 18
        // characters would make substring throw.
        String label = LocalizedLabels.getLabelOrDefault(s, s.substring(18).replace('_', ' '));

        return context.getResources().getString(R.string.action_set_mobile_network_mode_default_name, label);
    }

    /**
     * The broadcasts go out on every call. At most one root branch runs after them, and every
     * branch finishes the flow with a null exception.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " Changing network mode to value " + networkMode);
        }

        // Both intents carry the same "networkMode" extra. No result is awaited from either of
        // them.
        Intent i = new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE");
        i.putExtra("networkMode", networkMode);
        service.sendBroadcast(i);

        i = new Intent("com.android.phone.CHANGE_NETWORK_MODE");
        i.putExtra("networkMode", networkMode);
        service.sendBroadcast(i);

        // API 28 and up with root: one special root command per active subscription, passing the
        // subscription id and the mode as strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && RootUtils.isRootEnabled(service)) {
            new BackgroundTask2<Object>() {

                @Override
                public Object doInBackground() throws PackageManager.NameNotFoundException, IOException {
                    SubscriptionManager subscriptionManager = (SubscriptionManager) service.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    for (SubscriptionInfo subscriptionInfo : subscriptionManager.getActiveSubscriptionInfoList()) {
                        RootUtils.runSpecialCommand(service, new String[]{"setMobileNetworkMode", "" + subscriptionInfo.getSubscriptionId(), "" + networkMode});
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    // `getResult` rethrows any failure from `doInBackground`. Both the success
                    // path and the catch path finish the flow with a null exception, so a failed
                    // command is only logged at SEVERE and the flow continues.
                    try {
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileNetworkModeAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetMobileNetworkModeAction.this), e);
                        }

                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileNetworkModeAction.this, null, executionContext);
                    }
                }
            }.start();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && RootUtils.isRootEnabled(service)) {
            new BackgroundTask2<Object>() {

                @Override
                public Object doInBackground() throws IOException {
                    // setPreferredNetworkType(int subId, int networkMode)
                    // service call phone <transactionCode> i32 <subId> i32 <networkMode>

                    SubscriptionManager subscriptionManager = (SubscriptionManager) service.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    for (SubscriptionInfo subscriptionInfo : subscriptionManager.getActiveSubscriptionInfoList()) {
                        // The lookup sits inside the loop, so the code is resolved again for each
                        // subscription.
                        int transactionCode = RootUtils.getTransactionCode(service, "com.android.internal.telephony.ITelephony", "setPreferredNetworkType", int.class, int.class);
                        String commandPrintText = transactionCode + "/" + networkMode;
                        // For code T, subscription 1 and mode 3, the command is "service call
                        // phone T i32 1 i32 3", and "T/3" is passed as the short text.
                        RootUtils.runSuCommandForOutput(Level.FINE, "service call phone " + transactionCode + " i32 " + subscriptionInfo.getSubscriptionId() + " i32 " + networkMode, commandPrintText);
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileNetworkModeAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetMobileNetworkModeAction.this), e);
                        }

                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileNetworkModeAction.this, null, executionContext);
                    }
                }
            }.start();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && RootUtils.isRootEnabled(service)) {
            new BackgroundTask2<Object>() {

                @Override
                public Object doInBackground() throws IOException {
                    int transactionCode = RootUtils.getTransactionCode(service, "com.android.internal.telephony.ITelephony", "setPreferredNetworkType", int.class);
                    String commandPrintText = transactionCode + "/" + networkMode;
                    RootUtils.runSuCommandForOutput(Level.FINE, "service call phone " + transactionCode + " i32 " + networkMode, commandPrintText);

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileNetworkModeAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetMobileNetworkModeAction.this), e);
                        }

                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileNetworkModeAction.this, null, executionContext);
                    }
                }
            }.start();
        } else {
            // Below API 21, or without root, only the broadcasts have been sent, and the flow
            // finishes at once.
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
        }
    }

    /**
     * Writes three flat elements. `readXml` matches elements by name, so their order does not
     * matter when reading.
     */
    @Override
    public void writeXml(final ActionManagerService service, final XmlSerializer serializer, final boolean shortVersion) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "networkMode").text(String.valueOf(networkMode)).endTag("", "networkMode");
    }

    @Override
    public void readXml(final ActionManagerService service, final XmlPullParser parser, final ImportState importState) throws IOException, XmlPullParserException {
        // `tag` holds the most recently opened element, and each text event is applied to it.
        // Unknown elements are ignored.
        String tag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if ("useDefaultName".equals(tag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tag)) {
                        name = text;
                    } else if ("networkMode".equals(tag)) {
                        // Text that does not parse as an integer yields mode 0.
                        networkMode = EditTextValidator.parseIntOrDefault(text, 0);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing action element or at the end of the document,
                    // whichever comes first.
                    if ("action".equals(parser.getName())) {
                        return;
                    }

                    // Clearing the tag stops whitespace text between elements from being assigned
                    // to the element that just closed.
                    tag = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup container, ActionConfig aConfig) {
        // Reloads the map, so the spinner entries, the preselection and `getSelectedMode` all use
        // the same ascending key order.
        networkModeNames = NetworkUtils.getMobileNetworkModes();

        List<CharSequence> networkModeList = new ArrayList<>();
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int deviceType = telephonyManager.getPhoneType();

        for (Map.Entry<Integer, String> integerStringEntry : networkModeNames.entrySet()) {
            int mode = integerStringEntry.getKey();

            // mode values supported by the phone type
            boolean supported;
            // GSM phones accept modes 0, 1, 2, 3, 9 and 10, and CDMA phones accept 4, 5, 6 and 8.
            // Every other phone type marks all modes unsupported. Unsupported modes stay in the
            // list and can still be chosen; they are only struck through.
            if (deviceType == TelephonyManager.PHONE_TYPE_GSM) {
                supported = (mode == 1
                        || mode == 3
                        || mode == 0
                        || mode == 9
                        || mode == 2
                        || mode == 10);
            } else if (deviceType == TelephonyManager.PHONE_TYPE_CDMA) {
                supported = (mode == 4
                        || mode == 5
                        || mode == 6
                        || mode == 8);
            } else {
                supported = false;
            }

            // Builds the label in the same way as `formatDefaultName`, so the spinner text matches
            // the default name.
            String nameStr = LocalizedLabels.getLabelOrDefault(integerStringEntry.getValue(), integerStringEntry.getValue().substring(18).replace('_', ' '));
            if (supported) {
                // bold supported technologies
                SpannableString spannableString = new SpannableString(nameStr);
                // The span covers the whole label, from 0 to its length.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, nameStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                networkModeList.add(spannableString);
            } else {
                SpannableString spannableString = new SpannableString(nameStr);
                spannableString.setSpan(new StrikethroughSpan(), 0, nameStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                networkModeList.add(spannableString);
            }
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_mobile_network_mode, container);

        final Spinner networkModeSpinner = (Spinner) container.findViewById(R.id.mobile_network_mode_spinner);

        ArrayAdapter<CharSequence> networkModeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, networkModeList);
        networkModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        networkModeSpinner.setAdapter(networkModeAdapter);

        // List index equals spinner position because both come from the map's key order. With keys
        // [0, 1, 3] and a stored mode of 3, index 2 is selected. A mode that is not in the map
        // leaves the spinner's default selection.
        if (aConfig instanceof SetMobileNetworkModeAction) {
            SetMobileNetworkModeAction setMobileNetworkModeAction = (SetMobileNetworkModeAction) aConfig;

            ArrayList<Integer> networkModes = new ArrayList<>(networkModeNames.keySet());
            int networkModeIndex = networkModes.indexOf(setMobileNetworkModeAction.networkMode);

            if (networkModeIndex != -1) {
                networkModeSpinner.setSelection(networkModeIndex);
            }
        }

        // Each new selection rewrites the activity's default name from the mode chosen in the
        // spinner.
        networkModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                activity.setDefaultName(formatDefaultName(activity, getSelectedMode(networkModeSpinner), networkModeNames));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        // Also sets the name right away, so it reflects the initial or preselected item even
        // before the listener fires.
        activity.setDefaultName(formatDefaultName(activity, getSelectedMode(networkModeSpinner), networkModeNames));
    }

    @Override
    public void readEditorView(final ViewGroup container) {
        // Relies on `networkModeNames` having been filled by `createEditorView`, since the
        // position is mapped through that map's keys.
        final Spinner networkModeSpinner = (Spinner) container.findViewById(R.id.mobile_network_mode_spinner);

        networkMode = getSelectedMode(networkModeSpinner);
    }


    /**
     * Equality adds only `networkMode` to the superclass comparison, and `hashCode` mixes in the
     * same field to stay consistent.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SetMobileNetworkModeAction that = (SetMobileNetworkModeAction) o;

        return networkMode == that.networkMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + networkMode;
        return result;
    }

    /**
     * Maps a spinner position to the key at that index in ascending order, so with keys [0, 1, 3],
     * position 1 gives 1. A position at or beyond the key count, as with an empty map, returns 0.
     */
    private int getSelectedMode(Spinner networkModeSpinner) {
        int selectedItemPosition = networkModeSpinner.getSelectedItemPosition();
        ArrayList<Integer> networkModes = new ArrayList<>(networkModeNames.keySet());
        if (networkModes.size() > selectedItemPosition) {
            return networkModes.get(selectedItemPosition);
        }

        return 0;
    }

    /**
     * Requests READ_PHONE_STATE no matter what the container holds.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup container) {
        return new RequiredPermissions(Permission.READ_PHONE_STATE);
    }
}
