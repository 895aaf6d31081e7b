/*
 * Runs this trigger's flows when a media button key is released, either for one chosen key or for
 * any key. register adds the trigger as a listener on the service and registers
 * MediaButtonReceiver with AudioManager. A static counter shared by all instances tracks how many
 * are registered, so unregister releases the receiver only when the last one leaves. handleIntent
 * filters ACTION_MEDIA_BUTTON intents, pulls out the KeyEvent and passes the key code, name, press
 * duration and device id to the flows. The settings screen and the XML methods edit and store
 * allEvents and mediaButtonKey.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.MediaButtonReceiver;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MediaButtonEventTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(MediaButtonEventTrigger.class.getName());

    /**
     * When true, every released key runs the flows and mediaButtonKey is ignored.
     */
    private boolean allEvents;

    /**
     * The only key that matches while allEvents is false.
     */
    private MediaKeyCode mediaButtonKey = MediaKeyCode.KEYCODE_HEADSETHOOK;

    // number of registered triggers sharing the media button receiver
    private static int activeRegistrations;

    /**
     * A per-instance flag, so repeated register or unregister calls change the shared counter at
     * most once in each direction.
     */
    private boolean registered = false;

    /**
     * Returns the shared count; for example it is 2 while two triggers are registered and not yet
     * unregistered.
     */
    public static int getActiveRegistrations() {
        return activeRegistrations;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, allEvents, mediaButtonKey);
    }

    /**
     * With allEvents set, the key is left out and the all-key-events text is used; otherwise the
     * label is looked up by the constant name with the "MediaButtonKey." prefix.
     */
    private String buildDisplayName(Context context, boolean newAllEvents, MediaKeyCode newMediaButtonKey) {
        return context.getResources().getString(R.string.trigger_media_button_event_default_name,
                newAllEvents ? context.getResources().getText(R.string.all_key_events) :
                        LocalizedLabels.getLabel("MediaButtonKey." + newMediaButtonKey.name()));
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // The listener and the AudioManager receiver are added on every call, even when this
        // instance is already counted.
        actionManagerService.addTriggerListener(this);

        AudioManager audioManager = (AudioManager) actionManagerService.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(actionManagerService,
                MediaButtonReceiver.class));

        // Counts this instance only on its first registration.
        if (!registered) {
            registered = true;
            activeRegistrations++;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Only a counted instance decrements the counter. With triggers A and B registered the
        // count is 2; unregistering A leaves 1 and keeps the receiver, unregistering B reaches 0
        // and releases it. A second unregister of the same trigger changes nothing.
        if (registered) {
            registered = false;
            activeRegistrations--;
            // the receiver is released only once the last trigger is gone
            if (activeRegistrations == 0) {
                AudioManager audioManager = (AudioManager) actionManagerService.getSystemService(Context.AUDIO_SERVICE);
                audioManager.unregisterMediaButtonEventReceiver(new ComponentName(actionManagerService,
                        MediaButtonReceiver.class));
            }
        }

        // The listener is removed whether or not this instance was counted.
        actionManagerService.removeTriggerListener(this);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver,
                                     Intent intent) {
        // Intents with any other action skip all processing and return false.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            if (!isEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            KeyEvent event;
            // A failure while reading the extra is logged, and the intent still counts as handled.
            try {
                event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " Could not access key event", e);
                }
                return true;
            }

            // A missing key event is logged and also returns true, without running flows.
            if (event == null) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " Keyevent is missing");
                }
                return true;
            }

            // Only ACTION_UP passes, so a press, which sends both a down and an up event, runs the
            // flows once. allEvents skips the key comparison.
            if ((event.getAction() == KeyEvent.ACTION_UP) &&
                (allEvents || (event.getKeyCode() == mediaButtonKey.getKeyCode()))) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables vars = new Variables(actionManagerService.getGlobalVariables(), this);
                vars.set(Variables.KEY_CODE, event.getKeyCode());
                // KeyEvent.keyCodeToString exists from API 12 (HONEYCOMB_MR1), so older platforms
                // get no key name variable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                    putKeyName(event, vars);
                }
                // The time from key down to this event in milliseconds; a down time of 5000 and an
                // event time of 5320 give 320.
                vars.set(Variables.KEY_DURATION, event.getEventTime() - event.getDownTime());
                vars.set(Variables.DEVICE_ID, event.getDeviceId());
                executeFlows(executionContext, this, vars);
            }

            // True for every ACTION_MEDIA_BUTTON intent seen while enabled, whether or not the key
            // matched.
            return true;
        }

        return false;
    }

    private void putKeyName(KeyEvent event, Variables vars) {
        String keyName = KeyEvent.keyCodeToString(event.getKeyCode());
        vars.set(Variables.KEY_CODE_NAME, keyName);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean exportFiles)
            throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        // Stores the key as its enum name, which readXml turns back into a constant with valueOf.
        xmlSerializer.startTag("", "allEvents").text(String.valueOf(allEvents)).endTag("", "allEvents");
        xmlSerializer.startTag("", "mediaButtonKey").text(mediaButtonKey.name()).endTag("", "mediaButtonKey");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlParser, ImportState importState)
            throws IOException, XmlPullParserException {
        String tagName = null;
        // The same tag-tracking loop as in other triggers: text goes to the field named by the
        // last start tag, and the closing trigger tag ends the read.
        while (true) {
            int eventType = xmlParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = xmlParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String value = xmlParser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(tagName)) {
                            name = value;
                        } else if ("enabled".equals(tagName)) {
                            enabled = Boolean.parseBoolean(value);
                        } else if ("allEvents".equals(tagName)) {
                            allEvents = Boolean.parseBoolean(value);
                        } else if ("mediaButtonKey".equals(tagName)) {
                            // Throws IllegalArgumentException if the stored name is not a
                            // MediaKeyCode constant.
                            mediaButtonKey = MediaKeyCode.valueOf(value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(xmlParser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup layoutView,
                                 Trigger2 trigger) {

        LayoutInflater layoutInflater =
                (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_media_button_event, layoutView);

        final RadioButton specificKeyEventState = (RadioButton) layoutView.findViewById(R.id.specific_key_event_radio_button);
        final RadioButton allEventsState = (RadioButton) layoutView.findViewById(R.id.all_key_events_radio_button);
        final LinearLayout specificKeyEventLayout =
                (LinearLayout) layoutView.findViewById(R.id.specific_key_event_linear_layout);
        final Spinner mediaButtonEventType = (Spinner) layoutView.findViewById(R.id.media_key_event_spinner);

        // Spinner positions are used as ordinals into MediaKeyCode.values(), so the spinner must
        // list the constants in declaration order.
        SpinnerUtils.populateEnumSpinner(triggerActivity, mediaButtonEventType, "MediaButtonKey.",
                MediaKeyCode.class);

        // An existing trigger of this type supplies its choice; otherwise the default is a
        // specific key, HEADSETHOOK.
        if (trigger instanceof MediaButtonEventTrigger) {
            MediaButtonEventTrigger mediaButtonTrigger = (MediaButtonEventTrigger) trigger;

            if (mediaButtonTrigger.allEvents) {
                allEventsState.setChecked(true);
            } else {
                specificKeyEventState.setChecked(true);
            }

            mediaButtonEventType.setSelection(mediaButtonTrigger.mediaButtonKey.ordinal());
        } else {
            specificKeyEventState.setChecked(true);

            mediaButtonEventType.setSelection(MediaKeyCode.KEYCODE_HEADSETHOOK.ordinal());
        }

        // Called once before the listener is attached, so the key picker's visibility matches the
        // radio buttons from the start.
        updateSpecificKeyVisibility(allEventsState, specificKeyEventLayout);

        allEventsState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSpecificKeyVisibility(allEventsState, specificKeyEventLayout);
                // Only the all-events button has a listener; toggling it fires both when it is
                // checked and when it is cleared, which covers both radio choices.
                triggerActivity.setDefaultName(buildDisplayName(triggerActivity, allEventsState.isChecked(),
                        MediaKeyCode.values()[mediaButtonEventType.getSelectedItemPosition()]));
            }
        });

        mediaButtonEventType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                triggerActivity.setDefaultName(buildDisplayName(triggerActivity, allEventsState.isChecked(),
                        MediaKeyCode.values()[mediaButtonEventType.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        triggerActivity.setDefaultName(
                buildDisplayName(triggerActivity, allEventsState.isChecked(),
                        MediaKeyCode.values()[mediaButtonEventType.getSelectedItemPosition()]));
    }

    private void updateSpecificKeyVisibility(final RadioButton allEventsState,
                                             final LinearLayout specificKeyEventLayout) {
        // GONE hides the key picker and removes its space from the layout while all events are
        // chosen.
        if (allEventsState.isChecked()) {
            specificKeyEventLayout.setVisibility(View.GONE);
        } else {
            specificKeyEventLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void saveSettingsView(ViewGroup layoutView) {
        final RadioButton allEventsState = (RadioButton) layoutView.findViewById(R.id.all_key_events_radio_button);
        final Spinner mediaButtonKeyId = (Spinner) layoutView.findViewById(R.id.media_key_event_spinner);

        // A single isChecked check decides allEvents; the spinner value is saved either way, so
        // the chosen key stays if allEvents is later cleared.
        allEvents = allEventsState.isChecked();

        mediaButtonKey =
                MediaKeyCode.values()[mediaButtonKeyId.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        if (!super.equals(o)) return false;

        MediaButtonEventTrigger that = (MediaButtonEventTrigger) o;

        // Adds the two settings of this class to the superclass comparison.
        if (allEvents != that.allEvents) return false;
        return mediaButtonKey == that.mediaButtonKey;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the same fields that equals compares.
        result = 31 * result + (allEvents ? 1 : 0);
        result = 31 * result + mediaButtonKey.hashCode();
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> requiredFeatures = super.getVariables();
        requiredFeatures.add(Variables.KEY_CODE);
        // Uses the same API check as handleIntent, so KEY_CODE_NAME is listed only where it is
        // actually set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            requiredFeatures.add(Variables.KEY_CODE_NAME);
        }
        requiredFeatures.add(Variables.KEY_DURATION);
        requiredFeatures.add(Variables.DEVICE_ID);
        return requiredFeatures;
    }

    @Override
    public String[] getActions() {
        // Returns an empty array, so this trigger reports no action strings.
        return new String[0];
    }

    /**
     * Wraps the platform KeyEvent codes that can be chosen. Constant names are persisted in XML
     * and used in label keys, so renaming a constant breaks loading of saved triggers. Declaration
     * order must match the spinner positions.
     */
    private enum MediaKeyCode {
        KEYCODE_HEADSETHOOK(KeyEvent.KEYCODE_HEADSETHOOK),
        KEYCODE_MEDIA_PLAY(KeyEvent.KEYCODE_MEDIA_PLAY),
        KEYCODE_MEDIA_PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
        KEYCODE_MEDIA_PAUSE(KeyEvent.KEYCODE_MEDIA_PAUSE),
        KEYCODE_MEDIA_STOP(KeyEvent.KEYCODE_MEDIA_STOP),
        KEYCODE_MEDIA_PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
        KEYCODE_MEDIA_NEXT(KeyEvent.KEYCODE_MEDIA_NEXT),
        KEYCODE_MEDIA_FAST_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
        KEYCODE_MEDIA_REWIND(KeyEvent.KEYCODE_MEDIA_REWIND),
        KEYCODE_MEDIA_EJECT(KeyEvent.KEYCODE_MEDIA_EJECT),
        KEYCODE_MEDIA_CLOSE(KeyEvent.KEYCODE_MEDIA_CLOSE),
        KEYCODE_MEDIA_RECORD(KeyEvent.KEYCODE_MEDIA_RECORD),
        KEYCODE_MEDIA_AUDIO_TRACK(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);

        private int keyCode;

        MediaKeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        public int getKeyCode() {
            return keyCode;
        }
    }
}
