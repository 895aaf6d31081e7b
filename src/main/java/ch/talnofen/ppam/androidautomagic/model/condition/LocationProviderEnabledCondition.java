/*
 * A flow condition that passes when a chosen location provider is enabled on the device. execute
 * asks the system LocationManager and reports its answer to the flow. createView fills a spinner
 * with the device's provider list, shown with localized labels where they exist. It keeps that
 * list in the providers field. readFromView maps the selected spinner position back into the list
 * to pick provider, so it only changes anything after createView has run. writeXml and readXml
 * persist the provider name as text, and equals and hashCode include it.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LocationProviderEnabledCondition extends Condition {

    /**
     * Holds a LocationManager provider name as stored in XML; new conditions use the network
     * provider.
     */
    private String provider = LocationManager.NETWORK_PROVIDER;

    /**
     * The provider list from the last createView call. Spinner positions index into it, and it
     * stays null until createView runs.
     */
    private List<String> providers;

    public LocationProviderEnabledCondition() {
    }

    @Override
    public String getDefaultName(Context context) {
        return resolveDefaultName(context, provider);
    }

    /**
     * Looks up the label under "LocationProvider." plus the raw name and falls back to the raw
     * name. For example, "gps" is looked up as "LocationProvider.gps" and shown as "gps" if no
     * label exists.
     */
    private String resolveDefaultName(Context context, String provider) {
        return context.getResources().getString(
                R.string.condition_location_provider_enabled_default_name,
                LocalizedLabels.getLabelOrDefault("LocationProvider." + provider, provider));
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        // The action manager serves as the Context for getting the location service during
        // execution.
        LocationManager locationManager = (LocationManager) executionContext.getActionManager().getSystemService(Context.LOCATION_SERVICE);

        boolean result = locationManager.isProviderEnabled(provider);

        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, result, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService managerService, XmlSerializer serializer, boolean onlyMetaDataAndSettings) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // The element name must match the "provider" branch in readXml.
        serializer.startTag("", "provider").text(String.valueOf(provider)).endTag("", "provider");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("condition".equals(parser.getName())) {
                    return;
                }
                currentName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                if (currentName != null) {
                    if ("useDefaultName".equals(currentName)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(currentName)) {
                        name = value;
                    } else if ("provider".equals(currentName)) {
                        // Any text is accepted. A name the device does not list is still kept, and
                        // createView then leaves the spinner's selection unchanged.
                        provider = value;
                    }
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup conditionFrame,
                           Condition2 lastCondition) {
        // The location service is taken from the ActionManagerService, while the layout inflater
        // below comes from the activity itself.
        Context context = conditionActivity.getActionManagerService();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        providers = locationManager.getAllProviders();
        // A local final copy lets the anonymous listener use the list. It keeps this list even if
        // a later createView call replaces the field.
        final List<String> providers_ = providers;

        // Built in the same order as providers, so spinner position i shows the label for
        // providers.get(i).
        List<String> providerNames = new ArrayList<>();
        for (String provider : providers) {
            providerNames.add(LocalizedLabels.getLabelOrDefault("LocationProvider." + provider, provider));
        }

        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_location_provider_enabled, conditionFrame);

        final Spinner locationProviderSpinner = (Spinner) conditionFrame.findViewById(R.id.location_provider_spinner);

        ArrayAdapter<String> locationProviderSpinnerAdapter = new ArrayAdapter<>(conditionActivity,
                android.R.layout.simple_spinner_item, providerNames);
        locationProviderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationProviderSpinner.setAdapter(locationProviderSpinnerAdapter);

        if (lastCondition instanceof LocationProviderEnabledCondition) {
            LocationProviderEnabledCondition previousLocationProviderCondition = (LocationProviderEnabledCondition) lastCondition;
            // indexOf returns -1 when the previous provider is not on this device; the selection
            // is then left unchanged.
            int index = providers.indexOf(previousLocationProviderCondition.provider);
            if (index != -1) {
                locationProviderSpinner.setSelection(index);
            }
        } else {
            // New conditions preselect the network provider when the device offers it.
            int index = providers.indexOf(LocationManager.NETWORK_PROVIDER);
            if (index != -1) {
                locationProviderSpinner.setSelection(index);
            }
        }

        // Keeps the suggested default name in step with the spinner by mapping the selected
        // position back to a provider name.
        locationProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                conditionActivity.setDefaultName(resolveDefaultName(conditionActivity,
                        providers_.get(locationProviderSpinner.getSelectedItemPosition())));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        // Sets the initial default name from whatever the preselection above left selected.
        conditionActivity.setDefaultName(resolveDefaultName(conditionActivity,
                providers.get(locationProviderSpinner.getSelectedItemPosition())));
    }

    @Override
    public void readFromView(ViewGroup conditionFrame) {
        // Without a prior createView there is no list to index, so provider keeps its loaded or
        // default value.
        if (providers != null) {
            Spinner locationProviderSpinner = (Spinner) conditionFrame.findViewById(R.id.location_provider_spinner);
            provider = providers.get(locationProviderSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LocationProviderEnabledCondition that = (LocationProviderEnabledCondition) o;

        // Equality adds a string comparison of provider names to the base class check.
        return provider.equals(that.provider);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the base hash with the provider name's hash using the usual 31 multiplier,
        // consistent with equals.
        result = 31 * result + provider.hashCode();
        return result;
    }
}
