/*
 * Runs a flow action that changes the priority of a saved Wi-Fi network chosen by SSID, and
 * provides its editor. `execute` logs the settings, then a background task resolves variables in
 * the SSID, turns Wi-Fi on if needed, and polls for up to ten seconds. `onFinished` scans the
 * configured networks for the first whose unquoted SSID equals the resolved one, then sets its
 * priority, updates it and saves. Each outcome ends in exactly one `actionFinished` call: null on
 * success, an `ActionException` when the network list is null, the update fails or no SSID
 * matches, or any caught throwable. SSID and priority are saved as XML elements and edited through
 * a layout with an SSID picker.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WifiSsidPicker;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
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

@SupportHint(SupportHintType.UNOFFICIAL)
public class SetWifiAccessPointPriorityAction extends Action {

    private static final Logger log = Logger.getLogger(SetWifiAccessPointPriorityAction.class.getName());

    /**
     * The raw SSID, possibly containing variable expressions. It is compared after resolution,
     * character for character, with each configured SSID.
     */
    private String ssid = "";
    /**
     * Copied into `WifiConfiguration.priority`. The field starts at 1, while a new editor shows 0
     * and `readXml` passes 0 as the default for its priority text.
     */
    private int priority = 1;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, ssid, priority);
    }

    private String buildDefaultName(Context context, String ssid, int priority) {
        Resources resources = context.getResources();
        return resources.getString(R.string.action_set_wifi_access_point_priority_default_name, ssid, String.valueOf(priority));
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        if (log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, LogFormatter.format(flow, this) + " SSID = " + ssid + " priority = " + priority);
        }

        // The manager comes from the application context of the action manager service.
        final WifiManager wifiManager = (WifiManager) executionContext.getActionManager().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        new BackgroundTask2<Object>() {

            private String resolvedSsid;

            @Override
            public Object doInBackground() throws InterruptedException {
                resolvedSsid = VariableResolver.formatWithFlowContext(context, ssid);

                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }

                // Polls once per second, at most ten times, so the wait is about ten seconds. If
                // Wi-Fi is still off afterwards no error is raised here, and an interrupt during
                // sleep ends the task with `InterruptedException`.
                for (int i = 0; !wifiManager.isWifiEnabled() && i < 10; i++) {
                    Thread.sleep(1000);
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called first so that an error from the background step goes to the catch
                    // below before any network is touched.
                    getResult();

                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    // A null list from `getConfiguredNetworks` ends the action with "Wifi not
                    // available".
                    if (configuredNetworks == null) {
                        flow.actionFinished(context, connection, (ActionElement) item, SetWifiAccessPointPriorityAction.this, new ActionException("Wifi not available"), executionContext);
                        return;
                    }

                    boolean found = false;
                    for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                        // Configured SSIDs are unquoted before comparison, so a plain SSID typed
                        // or resolved by the user can match one stored in quoted form.
                        String configuredSsid = SsidUtil.unquote(wifiConfiguration.SSID);
                        if (!resolvedSsid.equals(configuredSsid)) {
                            continue;
                        }

                        found = true;
                        // Only the first matching network is changed, because the loop breaks
                        // after a successful update.
                        wifiConfiguration.priority = priority;
                        // `updateNetwork` returns -1 on failure; the action then ends with an
                        // error, and `saveConfiguration` is skipped.
                        if (wifiManager.updateNetwork(wifiConfiguration) == -1) {
                            flow.actionFinished(context, connection, (ActionElement) item, SetWifiAccessPointPriorityAction.this, new ActionException("Could not update wifi access point: " + ssid), executionContext);
                            return;
                        }
                        // Persists the updated network list after the change is accepted.
                        wifiManager.saveConfiguration();
                        break;
                    }

                    // No configured network matched the resolved SSID.
                    if (!found) {
                        flow.actionFinished(context, connection, (ActionElement) item, SetWifiAccessPointPriorityAction.this, new ActionException("Unknown wifi access point: " + ssid), executionContext);
                        return;
                    }

                    flow.actionFinished(context, connection, (ActionElement) item, SetWifiAccessPointPriorityAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (log.isLoggable(Level.SEVERE)) {
                        log.log(Level.SEVERE, LogFormatter.format(flow, SetWifiAccessPointPriorityAction.this) + " Could not set wifi access point priority", e);
                    }

                    flow.actionFinished(context, connection, (ActionElement) item, SetWifiAccessPointPriorityAction.this, e, executionContext);
                }
            }
        }.start();

    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // SSID and priority are written as text; `readXml` turns the priority back into an int.
        serializer.startTag("", "ssid").text(String.valueOf(ssid)).endTag("", "ssid");
        serializer.startTag("", "priority").text(String.valueOf(priority)).endTag("", "priority");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        // Reads until the "action" element or the document ends. Text counts only while a known
        // start tag is open, because each end tag clears it.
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
                // text after an end tag belongs to no element
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("ssid".equals(currentTag)) {
                        ssid = text;
                    } else if ("priority".equals(currentTag)) {
                        // The priority text is parsed through
                        // `EditTextValidator.parseIntOrDefault`, with 0 as its default argument.
                        priority = EditTextValidator.parseIntOrDefault(text, 0);
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup container, ActionConfig currentActionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_wifi_access_point_priority, container);

        final EditText ssidEditText = container.findViewById(R.id.ssid_edit_text);
        final Button ssidListButton = container.findViewById(R.id.pick_ssid_button);
        final EditText priorityEditText = container.findViewById(R.id.priority_edit_text);

        // An existing configuration fills both fields. Any other config leaves the SSID as the
        // layout provides it and shows priority 0.
        if (currentActionConfig instanceof SetWifiAccessPointPriorityAction) {
            final SetWifiAccessPointPriorityAction action = (SetWifiAccessPointPriorityAction) currentActionConfig;
            ssidEditText.setText(action.ssid);
            priorityEditText.setText(String.valueOf(action.priority));
        } else {
            priorityEditText.setText("0");
        }

        ScriptHelper.attach(activity.getApplicationContext(), ssidEditText);

        // Connects the pick button to the SSID field, so a picked network lands in `ssidEditText`.
        WifiSsidPicker.bindConfiguredSsids(activity, ssidEditText, ssidListButton);

        // One watcher serves both fields and always rebuilds the name from both current values,
        // whichever field changed.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, ssidEditText.getText().toString(), EditTextValidator.readInt(priorityEditText, 0)));
            }
        };

        ssidEditText.addTextChangedListener(watcher);
        priorityEditText.addTextChangedListener(watcher);

        // Sets the default name once before any edit, so it matches the initial field contents.
        activity.setDefaultName(buildDefaultName(activity, ssidEditText.getText().toString(), EditTextValidator.readInt(priorityEditText, 0)));
    }

    @Override
    public void readEditorView(ViewGroup container) {
        final EditText ssidEditText = container.findViewById(R.id.ssid_edit_text);
        ssid = ssidEditText.getText().toString();

        final EditText priorityEditText = container.findViewById(R.id.priority_edit_text);
        // `readInt` is given 0 as its default argument, the same value used when the name preview
        // is built.
        priority = EditTextValidator.readInt(priorityEditText, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality covers superclass state plus priority and SSID, the same values `hashCode`
        // combines.
        if (!super.equals(o)) return false;

        SetWifiAccessPointPriorityAction that = (SetWifiAccessPointPriorityAction) o;

        if (priority != that.priority) return false;
        return ssid.equals(that.ssid);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ssid.hashCode();
        // The int priority is added directly as its own hash contribution.
        result = 31 * result + priority;
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // Both the display name and the raw, unresolved SSID are offered to the filter.
        return filter.matches(getName(), ssid);
    }
}
