/*
 * Runs flows when the service hands over a broadcast whose action equals the single storage-media
 * action this trigger was configured with. register() and unregister() add and remove it as a
 * trigger listener of the service, and getActions() reports the one action it wants.
 * handleIntent() checks the action and the enabled state before running the flows with variables
 * taken from the intent. The action is chosen in a spinner from the storage-media list of
 * BroadcastActions and stored as the broadcast element in XML. It also takes part in equals and
 * hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.util.BroadcastActions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class StorageMediaEventTrigger extends Trigger implements TriggerListener {

    private static final Logger LOG = Logger.getLogger(StorageMediaEventTrigger.class.getName());

    /**
     * Fixed list of selectable actions. The spinner shows their labels in the same order, so
     * spinner positions index this array in saveSettingsView.
     */
    private static String[] BROADCAST_ACTIONS = BroadcastActions
            .getActions(BroadcastActions.ActionCategory.STORAGE_MEDIA);

    /**
     * Empty until readXml or saveSettingsView sets it.
     */
    private String broadcastAction = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, broadcastAction);
    }

    private String buildDefaultName(Context context, String broadcastAction) {
        return context.getResources().getString(R.string.trigger_external_media_default_name,
                LocalizedLabels.getLabel(broadcastAction));
    }

    @Override
    public boolean register(final ActionManagerService actionManagerService) {
        // Registration has no failing case here, so it always returns true, and events then arrive
        // through handleIntent.
        actionManagerService.addTriggerListener(this);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(final ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(final ActionManagerService actionManagerService,
            final BroadcastReceiver broadcastReceiver, final Intent intent) {

        // Returns true only when the action matched and the flows were started. A matching intent
        // on a disabled trigger returns false, just like a different action.
        if (broadcastAction.equals(intent.getAction())) {
            boolean enabled = isEnabled();
            if (!enabled) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE,
                            LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

            // The intent's data is passed on as a string.
            variables.set(Variables.DATA_STRING, intent.getDataString());
            // READ_ONLY is set only when the broadcast carries the read-only extra, so flows may
            // find it unset.
            if (intent.hasExtra("read-only")) {
                variables.set(Variables.READ_ONLY, intent.getBooleanExtra("read-only", false));
            }

            Trigger.executeFlows(executionContext, this, variables);

            return true;
        } else {
            return false;
        }

    }

    @Override
    public String[] getActions() {
        // Wraps the configured action in a one-element array, so the trigger reports exactly one
        // action.
        return new String[] { broadcastAction };
    }

    @Override
    public void writeXml(final ActionManagerService actionManagerService,
                          final XmlSerializer serializer,
                          final boolean toClipboard) throws IOException {

        // Writes the settings as sibling elements that readXml matches by tag name.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "broadcast").text(broadcastAction).endTag("", "broadcast");
    }

    @Override
    public void readXml(final ActionManagerService actionManagerService,
                            final XmlPullParser parser, final ImportState importState)
            throws IOException, XmlPullParserException {

        String name = null;
        // Each text event is assigned by the name of the last start tag, until the closing trigger
        // element or the end of the document. Unknown tags are skipped.
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                if (name != null) {
                    if ("useDefaultName".equals(name)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(name)) {
                        this.name = value;
                    } else if ("enabled".equals(name)) {
                        enabled = Boolean.parseBoolean(value);
                    } else if ("broadcast".equals(name)) {
                        // The value is taken as is, so an action outside BROADCAST_ACTIONS can be
                        // loaded.
                        broadcastAction = value;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    break;
                }
                // Clearing the name at every end tag keeps whitespace between elements from
                // overwriting the previous field.
                name = null;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity,
                                  ViewGroup parent, final Trigger2 trigger) {

        LayoutInflater inflater = (LayoutInflater) triggerActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //noinspection ConstantConditions
        inflater.inflate(R.layout.trigger_storage_media_event, parent);

        final Spinner broadcastSpinner = (Spinner) parent.findViewById(R.id.broadcast_spinner);

        // Spinner entries are the localized labels of BROADCAST_ACTIONS, kept in array order.
        List<String> broadcastList = new ArrayList<>();
        for (String broadcastAction : BROADCAST_ACTIONS) {
            broadcastList.add(LocalizedLabels.getLabel(broadcastAction));
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(triggerActivity,
                android.R.layout.simple_spinner_item, broadcastList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        broadcastSpinner.setAdapter(spinnerArrayAdapter);

        // An existing trigger of this type preselects its stored action through that action's
        // index in BROADCAST_ACTIONS. Any other trigger starts at the first entry.
        if (trigger instanceof StorageMediaEventTrigger) {
            StorageMediaEventTrigger storageMediaTrigger = (StorageMediaEventTrigger) trigger;
            broadcastSpinner.setSelection(
                    Arrays.asList(BROADCAST_ACTIONS).indexOf(storageMediaTrigger.broadcastAction));
        } else {
            broadcastSpinner.setSelection(0);
        }
        // Keeps the default-name preview in line with the selection. The value passed on is the
        // shown label text, not the action string.
        broadcastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                        broadcastSpinner.getSelectedItem() == null ? ""
                                : broadcastSpinner.getSelectedItem().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                broadcastSpinner.getSelectedItem() == null ? ""
                        : broadcastSpinner.getSelectedItem().toString()));
    }

    @Override
    public void saveSettingsView(final ViewGroup parent) {
        Spinner eventSpinner = (Spinner) parent.findViewById(R.id.broadcast_spinner);
        // Maps the spinner position back to the action string, which works only because the
        // spinner and BROADCAST_ACTIONS share the same order.
        broadcastAction = BROADCAST_ACTIONS[eventSpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Classes must match exactly, and the action string takes part both here and in hashCode
        // below, which keeps the two consistent.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        StorageMediaEventTrigger that = (StorageMediaEventTrigger) o;

        return broadcastAction.equals(that.broadcastAction);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + broadcastAction.hashCode();
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the data-string and read-only variables filled in handleIntent to the set returned
        // by the base class.
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.DATA_STRING);
        variables.add(Variables.READ_ONLY);
        return variables;
    }
}
