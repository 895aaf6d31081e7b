/*
 * Declares the contract shared by every trigger: compatibility checks, the settings-screen
 * lifecycle, registration with the ActionManagerService, the attached flows, and the enabled and
 * default-name state. The triggers above implement it by listening for intents or sensor events
 * between register and unregister and running their flows on a match. initSettingsView fills the
 * screen, and saveSettingsView copies its values back into the trigger.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.ActionConfiguration;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.LayoutProvider;
import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.Set;

public interface Trigger2 extends Describable, LayoutProvider, ActionConfiguration, Nameable, Comparable {
    /**
     * A shared zero-length string array.
     */
    String[] EMPTY_STRINGS = new String[0];

    Disclaimer checkCompatibility(Context context);

    void handleActivityResult(TriggerActivity triggerActivity, ViewGroup settingsView, int requestCode, int resultCode, Intent intent);

    /**
     * origConfig is the trigger being edited. An implementation may read its settings only when it
     * is of the implementation's own type.
     */
    void initSettingsView(TriggerActivity triggerActivity, ViewGroup settingsView, Trigger2 origConfig);

    void createSettingsView(TriggerActivity triggerActivity, LinearLayout parentView);

    void fillSettingsView(TriggerActivity triggerActivity, LinearLayout settingsView, Trigger2 config);

    void setEnabledByService(boolean enabledByService, ActionManagerService actionManagerService);

    boolean isUseDefaultName();

    boolean matchesFilter(StringMatcher stringMatcher);

    /**
     * Implementations build the name from a string resource, optionally filled with their own
     * settings.
     */
    String getDefaultName(Context context);

    void saveSettingsView(ViewGroup settingsView);

    void updateSettingsView(TriggerActivity triggerActivity, LinearLayout settingsView, Trigger2 config);

    void onAttach(ActionManagerService actionManagerService);

    void setUseDefaultName(boolean useDefaultName);

    /**
     * Implementations return false when they cannot start listening, for example on an API level
     * that is too old or on a device without the sensor.
     */
    boolean register(ActionManagerService actionManagerService);

    void onDetach(ActionManagerService actionManagerService);

    void addFlow(Flow flow);

    /**
     * Implementations undo register, such as removing the trigger listener or cancelling a sensor
     * request.
     */
    void unregister(ActionManagerService actionManagerService);

    void removeFlow(Flow flow);

    /**
     * Implementations check this on each event and skip their flows while it is false, even when
     * they are registered.
     */
    boolean isEnabled();

    Set<Flow> getFlows();

    boolean hasFlows();

    /**
     * True while at least one attached flow is enabled, so the trigger should be listening.
     */
    boolean isActive();
}
