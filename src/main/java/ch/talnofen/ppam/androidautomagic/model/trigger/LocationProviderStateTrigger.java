/*
 * Fires flows when a chosen location provider, GPS by default, changes into a configured enabled
 * or disabled state. register records the provider's current state and subscribes to the service.
 * handleIntent then reacts to provider-change broadcasts by comparing the fresh state with that
 * record and storing the fresh state afterwards, so only transitions can fire. initSettingsView
 * keeps the list of offered providers in providerNames, and saveSettingsView needs that list to
 * turn the spinner position back into a provider name; without a prior initSettingsView call the
 * stored provider is left unchanged. The settings are written and read as flat XML elements.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LocationProviderStateTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(LocationProviderStateTrigger.class.getName());

    /**
     * Broadcast actions reported through getActions; provider changes arrive under this single
     * action.
     */
    private static final String[] receiverActions = {
            LocationManager.PROVIDERS_CHANGED_ACTION
    };

    /**
     * Provider to watch, stored under the "provider" element; set from the spinner or from XML.
     */
    private String providerName = LocationManager.GPS_PROVIDER;
    /**
     * Target state; true fires on a change to enabled, false on a change to disabled. A fresh
     * instance starts with false, while a new trigger in the settings view starts with enabled
     * checked.
     */
    private boolean enableProvider;

    /**
     * Providers shown in the spinner, in the same order, so a spinner position indexes this list
     * directly; null until initSettingsView runs.
     */
    private List<String> providerNames;
    /**
     * Provider state seen at registration or at the last processed broadcast; the reference point
     * for detecting a change.
     */
    private boolean lastProviderEnabled;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Below API 9 a warning disclaimer is returned; null means there is nothing to warn about.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.trigger_does_not_work_prior_to_api_version, "2.3 (Gingerbread, API 9)"));
        }

        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return describeProvider(context, providerName, enableProvider);
    }

    /**
     * The provider label is looked up under "LocationProvider." plus the raw name, so "gps" uses
     * key "LocationProvider.gps", and falls back to the raw name; the state word is the localized
     * enabled or disabled string.
     */
    private String describeProvider(Context context, String providerName, boolean enableProvider) {
        return context.getResources().getString(
                R.string.trigger_location_provider_state_default_name,
                LocalizedLabels.getLabelOrDefault("LocationProvider." + providerName, providerName),
                context.getString(enableProvider ? R.string.enabled : R.string.disabled));
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        LocationManager locationManager = (LocationManager) actionManagerService.getSystemService(Context.LOCATION_SERVICE);
        // The current state is recorded before listening, so the first broadcast is compared
        // against the real state rather than the field's default false; a provider already on at
        // registration therefore does not fire on a broadcast that still reports it on.
        lastProviderEnabled = locationManager.isProviderEnabled(providerName);

        actionManagerService.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Other actions, a missing receiver and the sticky broadcast replayed on receiver
        // registration return false and leave the recorded state untouched, so a replay is not
        // taken for a change.
        if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()) || broadcastReceiver == null || broadcastReceiver.isInitialStickyBroadcast()) {
            return false;
        }

        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }

        LocationManager locationManager = (LocationManager) actionManagerService.getSystemService(Context.LOCATION_SERVICE);
        boolean providerEnabled = locationManager.isProviderEnabled(providerName);
        // fire only when the provider state changed into the configured state
        if (providerEnabled != lastProviderEnabled) {
            // Both tests must pass. With enableProvider true, a false-to-true change fires, while
            // a true-to-false change only updates the recorded state.
            if (providerEnabled == enableProvider) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                // Local variables are layered over the service's global variables and tied to this
                // trigger for the flow run.
                Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                Trigger.executeFlows(executionContext, this, localVariables);
            }
        }
        // Updated whether or not flows ran, so a later change back in the other direction is still
        // detected.
        lastProviderEnabled = providerEnabled;

        // True for every processed provider-change broadcast, including those that did not run any
        // flows.
        return true;
    }

    @Override
    public String[] getActions() {
        return receiverActions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean deepCopy) throws IOException {
        // Five elements are written as text; readXml matches these same element names.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "provider").text(String.valueOf(providerName)).endTag("", "provider");
        serializer.startTag("", "enable").text(String.valueOf(enableProvider)).endTag("", "enable");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        String name = null;
        // Remembers the element name from each start tag and applies the following text to the
        // matching field; unknown elements are skipped and text that is not "true" parses to
        // false. Reading stops at the closing "trigger" tag.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("enabled".equals(name)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("provider".equals(name)) {
                            providerName = text;
                        } else if ("enable".equals(name)) {
                            enableProvider = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name keeps whitespace text between elements from overwriting
                    // the field just read.
                    name = null;
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup previewRoot, final Trigger2 triggerToEdit) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a non-null root attaches the layout to previewRoot and returns
        // previewRoot, so the views are found there.
        ViewGroup locationProviderStateView = (ViewGroup) inflater.inflate(R.layout.trigger_location_provider_state, previewRoot);

        LocationManager locationManager = (LocationManager) triggerActivity.getSystemService(Context.LOCATION_SERVICE);
        // A null result leaves the provider list empty, which the later isEmpty guards handle.
        List<String> allProviders = locationManager.getAllProviders();
        final List<String> providers = new ArrayList<>();
        if (allProviders != null) {
            providers.addAll(allProviders);
            providers.remove(LocationManager.PASSIVE_PROVIDER); // the passive provider is not offered for selection
        }
        // Stored for saveSettingsView, which maps the spinner position back through this same
        // list.
        providerNames = providers;

        // Labels are built index for index with providers, so spinner position N shows the label
        // of providers.get(N).
        List<String> providerNamesLocalized = new ArrayList<>();
        for (String providerName : providers) {
            String localizedName = LocalizedLabels.getLabelOrDefault("LocationProvider." + providerName, providerName);
            providerNamesLocalized.add(localizedName);
        }

        final Spinner spinner = (Spinner) locationProviderStateView.findViewById(R.id.location_provider_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(triggerActivity, android.R.layout.simple_spinner_item, providerNamesLocalized);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final RadioButton enabledRadioButton = (RadioButton) locationProviderStateView.findViewById(R.id.enabled_radio_button);
        final RadioButton disabledRadioButton = (RadioButton) locationProviderStateView.findViewById(R.id.disabled_radio_button);

        // An edited trigger selects its provider only if the device still reports it; otherwise
        // the spinner keeps its current selection.
        if (triggerToEdit instanceof LocationProviderStateTrigger) {
            LocationProviderStateTrigger triggerToEditCasted = (LocationProviderStateTrigger) triggerToEdit;

            int index = providers.indexOf(triggerToEditCasted.providerName);
            if (index != -1) {
                spinner.setSelection(index);
            }
            if (triggerToEditCasted.enableProvider) {
                enabledRadioButton.setChecked(true);
            } else {
                disabledRadioButton.setChecked(true);
            }
        } else {
            // A new trigger defaults to GPS, if present, and to the enabled state.
            int index = providers.indexOf(LocationManager.GPS_PROVIDER);
            if (index != -1) {
                spinner.setSelection(index);
            }
            enabledRadioButton.setChecked(true);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recomputes the suggested name from the current spinner and radio state whenever
                // a provider is chosen.
                triggerActivity.setDefaultName(describeProvider(triggerActivity,
                        providers.get(spinner.getSelectedItemPosition()),
                        enabledRadioButton.isChecked()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        enabledRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A radio toggle can happen while the list is empty; the spinner then has no valid
                // selected position and indexing would fail, so the name is not updated.
                if (!providers.isEmpty()) {
                    triggerActivity.setDefaultName(describeProvider(triggerActivity,
                            providers.get(spinner.getSelectedItemPosition()),
                            enabledRadioButton.isChecked()));
                }
            }
        });

        // Indexes providers directly. Skipped if the device reports no providers besides passive,
        // since the list is then empty and the spinner has no selection.
        if (!providers.isEmpty()) {
            triggerActivity.setDefaultName(describeProvider(triggerActivity,
                    providers.get(spinner.getSelectedItemPosition()),
                    enabledRadioButton.isChecked()));
        }
    }

    @Override
    public void saveSettingsView(ViewGroup previewRoot) {
        // The provider is only taken from the spinner when a non-empty list exists; otherwise the
        // previous providerName is kept.
        if (providerNames != null && !providerNames.isEmpty()) {
            Spinner spinner = (Spinner) previewRoot.findViewById(R.id.location_provider_spinner);
            providerName = providerNames.get(spinner.getSelectedItemPosition());
        }

        RadioButton enabledRadioButton = (RadioButton) previewRoot.findViewById(R.id.enabled_radio_button);
        // Any state other than the enabled radio being checked saves false.
        enableProvider = enabledRadioButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LocationProviderStateTrigger that = (LocationProviderStateTrigger) o;

        if (enableProvider != that.enableProvider) return false;
        // Equality extends the base comparison with provider and target state only;
        // lastProviderEnabled and providerNames are runtime state and are ignored.
        if (!providerName.equals(that.providerName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, so equal triggers hash alike.
        int result = super.hashCode();
        result = 31 * result + providerName.hashCode();
        result = 31 * result + (enableProvider ? 1 : 0);
        return result;
    }

}
