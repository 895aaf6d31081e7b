/*
 * Runs automation flows when a listed volume key is pressed, released, or held for at least a set
 * time, on Android 8.0 (API 26) and later. register checks the version and a permission, then
 * hooks the trigger into KeyEventManager. From then on, onKeyEvent filters each key event and
 * either runs flows at once or starts a background delay that a key release cancels. executeFlows
 * fills the key variables and hands them to the inherited flow runner. The settings view edits the
 * key list, the down/up/both choice and the minimum duration, and writeXml/readXml persist those
 * fields together with the name, enabled and useDefaultName.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.KeyEventManager;
import ch.talnofen.ppam.androidautomagic.util.KeyEventManager.KeyEventListener;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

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

/**
 * Trigger which occurs when the volume buttons are (long) pressed.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class VolumeLongPressEventTrigger extends Trigger implements KeyEventListener {
    private static final Logger logger = Logger.getLogger(VolumeLongPressEventTrigger.class.getName());

    /**
     * Glob list matched against the key name passed as source, after variables in it are resolved
     * at each event; the default matches the settings view's default for a new trigger.
     */
    private String keyList = "VOLUME_DOWN";
    /**
     * keyDown and keyUp together encode the three radio choices: down only, up only, or both true
     * for down-and-up.
     */
    private boolean keyDown = true;
    private boolean keyUp = false;
    /**
     * Milliseconds; the settings view and readXml both read it with 500 as the lower value, and
     * values above 500 switch onKeyEvent to delayed or measured firing.
     */
    private long minimumPressDuration = 500L;

    /**
     * Delay started by the latest qualifying down event; set back to null when a release or
     * unregister cancels it.
     */
    private BackgroundTask2<Void> pendingDelay;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Below API 26 the trigger is flagged with a warning; a null result means no disclaimer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.trigger_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        // Passes keyDown && keyUp as the both flag, so a trigger set to down-and-up is described
        // with the key_down_and_up text rather than key_down.
        return buildDescription(context, keyList, keyDown, keyUp, keyDown && keyUp, minimumPressDuration);
    }

    /**
     * Shared by getDefaultName and every settings listener, so the saved name and the live preview
     * are built the same way.
     */
    private String buildDescription(Context context, String keyList, boolean keyDown, boolean keyUp, boolean keyDownAndUp, long minimumPressDuration) {
        // Checked in order both, down, up; if neither flag is set the event part is empty.
        String eventName = keyDownAndUp
                ? context.getResources().getString(R.string.key_down_and_up)
                : keyDown
                ? context.getResources().getString(R.string.key_down)
                : keyUp
                ? context.getResources().getString(R.string.key_up)
                : "";

        // Only the emptiness check trims; a non-blank list is shown as typed. Reassigning keyList
        // here changes the parameter, not the field.
        if ("".equals(keyList.trim())) {
            keyList = context.getResources().getString(R.string.none);
        }

        return context.getResources().getString(R.string.trigger_volume_long_press_event_default_name, keyList, eventName, DurationFormatter.format(minimumPressDuration));
    }

    @Override
    public boolean register(ActionManagerService service) {
        // The version check runs before the permission check, so on older devices only the version
        // error is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " this option does not work on Android API version < 8.0 (Oreo, API 26)");
            }

            // The notification is tied to the first attached flow, or to none if the trigger has
            // no flows.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            service.showErrorNotification(service.getString(R.string.error_title),
                    service.getString(R.string.option_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)"),
                    flow, -1);
            return false;
        }

        // Without this permission, registration is refused before KeyEventManager is touched.
        if (!PermissionUtils.hasPermission(service, Permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER)) {
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            service.showErrorNotification(service.getString(R.string.error_title),
                    service.getString(R.string.permission_missing_no_click_text, service.getString(R.string.permission_set_volume_key_long_press_listener)),
                    flow, -1);
            return false;
        }

        try {
            // On success this trigger starts receiving onKeyEvent callbacks until unregister.
            KeyEventManager.INSTANCE.register(service, this);
            return true;
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this) + " could not register trigger", e);
            }

            // Any exception from KeyEventManager is logged and reported, and false tells the
            // caller the trigger is not active.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            service.showErrorNotification(service.getString(R.string.error_title),
                    service.getString(R.string.could_not_register_trigger, getName()),
                    flow, -1);
            return false;
        }
    }

    @Override
    public void unregister(ActionManagerService service) {
        // Below API 26 register never adds the listener, so there is nothing to remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                KeyEventManager.INSTANCE.unregister(service, this);
                // Cancelling the pending delay keeps a held key from running flows after the
                // trigger was removed.
                if (pendingDelay != null) {
                    pendingDelay.cancel();
                    pendingDelay = null;
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, LogFormatter.format(this) + " could not deregister trigger", e);
                }
                // Returning here skips the deregistered log, so that message appears only when
                // removal succeeded.
                return;
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onKeyEvent(final ActionManagerService service, final KeyEvent event, final String source) {
        // A registered but disabled trigger still receives events and drops them here.
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        // Resolved per event, so a list built from variables follows their current values; a list
        // that resolves to blank matches nothing.
        final String currentKeyList = VariableResolver.formatWithService(service, this, keyList);

        if ("".equals(currentKeyList.trim())) {
            return;
        }

        if (event.isCanceled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " ignoring cancelled event " + event);
            }
            return;
        }

        // Only the first down of a held key counts; the auto-repeat downs that follow are dropped.
        if (event.getRepeatCount() > 0) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " ignoring repeated events");
            }
            return;
        }

        // Any release cancels the pending delay, even for a key not in the list. Example: with
        // 2000 ms, a release after one second stops the delay, so no flows run.
        if (event.getAction() == KeyEvent.ACTION_UP && pendingDelay != null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " cancelling delay for event " + event);
            }
            pendingDelay.cancel();
            pendingDelay = null;
        }

        if (GlobUtils.matchesAnyGlob(source, currentKeyList)) {

            // Exactly 500 ms, or less, falls through to immediate firing on the chosen edges.
            if (minimumPressDuration > 500L) {
                // With down or down-and-up, a qualifying press starts the delay instead of firing.
                if ((keyDown && event.getAction() == KeyEvent.ACTION_DOWN)) {

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " starting delay for event " + event);
                    }

                    // Replaces the reference; a release sees this task and cancels it.
                    pendingDelay = new BackgroundTask2<Void>() {

                        @Override
                        public Void doInBackground() throws InterruptedException {
                            // Sleeps only the part above 500 ms: for 2000 ms it sleeps 1500 ms.
                            Thread.sleep(Math.max(minimumPressDuration - 500L, 0L));
                            return null;
                        }

                        @Override
                        protected void onFinished() {
                            try {
                                // getResult is called before running flows, so an interruption
                                // reported through its exceptions skips executeFlows.
                                getResult();

                                // Runs with the original down event, so KEY_ACTION_DOWN is true.
                                // For an initial down, event and down times match, so KEY_DURATION
                                // is 0.
                                executeFlows(service, event, source);

                            } catch (InterruptedException ex) {
                                // nothing to do
                            } catch (Throwable ex) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, LogFormatter.format(VolumeLongPressEventTrigger.this) + " Could not handle key event", ex);
                                }
                            }
                        }
                    };
                    pendingDelay.start();
                } else if ((keyUp && event.getAction() == KeyEvent.ACTION_UP) && (event.getEventTime() - event.getDownTime()) >= minimumPressDuration) {
                    executeFlows(service, event, source);
                }
            } else if ((keyDown && event.getAction() == KeyEvent.ACTION_DOWN) || (keyUp && event.getAction() == KeyEvent.ACTION_UP)) {
                executeFlows(service, event, source);
            }
        }
    }

    /**
     * source here is the event source, the name of the pressed key. KEY_DOWN and
     * KEY_UP say which edge fired, so flows set for both can tell them apart.
     */
    private void executeFlows(ActionManagerService service, KeyEvent event, String source) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }

        // Each firing gets a fresh context and variable set layered over the global variables, so
        // runs do not share key values.
        final ExecutionContext context = new ExecutionContext(service);
        final Variables parameters = new Variables(service.getGlobalVariables(), this);

        parameters.set(Variables.KEY_CODE, event.getKeyCode());
        parameters.set(Variables.KEY_CODE_NAME, source);
        // Hold time in milliseconds, taken from the event itself rather than from the configured
        // minimum.
        parameters.set(Variables.KEY_DURATION, event.getEventTime() - event.getDownTime());
        parameters.set(Variables.DEVICE_ID, event.getDeviceId());
        parameters.set(Variables.KEY_ACTION_DOWN, event.getAction() == KeyEvent.ACTION_DOWN);
        parameters.set(Variables.KEY_ACTION_UP, event.getAction() == KeyEvent.ACTION_UP);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " key event: " + event);
        }

        // Overload inherited from Trigger that does the actual running of this trigger's flows.
        executeFlows(context, this, parameters);
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportOnlyEnabled) throws IOException {
        // Tag names must match the ones readXml compares against, or the values are lost on
        // import.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "keyList").text(keyList).endTag("", "keyList");
        serializer.startTag("", "keyDown").text(String.valueOf(keyDown)).endTag("", "keyDown");
        serializer.startTag("", "keyUp").text(String.valueOf(keyUp)).endTag("", "keyUp");
        serializer.startTag("", "minimumPressDuration").text(String.valueOf(minimumPressDuration)).endTag("", "minimumPressDuration");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Tracks the open element so the following text node can be routed to the field of the
        // same name.
        String lastTagName = null;
        int eventType;
        // Reads on until this trigger's closing tag; unknown tags are skipped because their text
        // matches no branch.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            final String text;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    lastTagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    if (lastTagName != null) {
                        if ("useDefaultName".equals(lastTagName)) {
                            this.useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(lastTagName)) {
                            this.name = text;
                        } else if ("enabled".equals(lastTagName)) {
                            this.enabled = Boolean.parseBoolean(text);
                        } else if ("keyList".equals(lastTagName)) {
                            this.keyList = text;
                        } else if ("keyDown".equals(lastTagName)) {
                            this.keyDown = Boolean.parseBoolean(text);
                        } else if ("keyUp".equals(lastTagName)) {
                            this.keyUp = Boolean.parseBoolean(text);
                        } else if ("minimumPressDuration".equals(lastTagName)) {
                            // Parsed with the same range arguments the settings view uses, so
                            // imported and edited durations pass the same check.
                            this.minimumPressDuration = EditTextValidator.parseDurationInRange(text, 500L, Integer.MAX_VALUE, 500L);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Ends reading at the trigger's own closing tag, leaving the parser there for
                    // the caller.
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // Cleared after each element so whitespace between tags is not taken as a
                    // value for the previous tag.
                    lastTagName = null;
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup viewGroup, Trigger2 editedTrigger) {
        final LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_volume_long_press_event, viewGroup);

        final EditText keyListEditText = (EditText) viewGroup.findViewById(R.id.key_list_edit_text);
        Button keyListButton = (Button) viewGroup.findViewById(R.id.key_list_button);
        final RadioButton keyDownRadio = (RadioButton) viewGroup.findViewById(R.id.key_down_radio_button);
        final RadioButton keyUpRadio = (RadioButton) viewGroup.findViewById(R.id.key_up_radio_button);
        final RadioButton keyDownAndUpRadio = (RadioButton) viewGroup.findViewById(R.id.key_down_and_up_radio_button);
        final EditText minimumPressDurationEdit = (EditText) viewGroup.findViewById(R.id.minimum_press_duration_edit_text);

        // Copies the edited trigger's settings; any other trigger type gets the same defaults as
        // the field initializers.
        if (editedTrigger instanceof VolumeLongPressEventTrigger) {
            final VolumeLongPressEventTrigger volumeKeyLongPressTrigger = (VolumeLongPressEventTrigger) editedTrigger;

            keyListEditText.setText(volumeKeyLongPressTrigger.keyList);
            // Maps the two flags back to one radio; a trigger with neither flag set, as XML can
            // produce, shows as key up.
            if (volumeKeyLongPressTrigger.keyDown && volumeKeyLongPressTrigger.keyUp) {
                keyDownAndUpRadio.setChecked(true);
            } else if (volumeKeyLongPressTrigger.keyDown) {
                keyDownRadio.setChecked(true);
            } else {
                keyUpRadio.setChecked(true);
            }
            minimumPressDurationEdit.setText(DurationFormatter.format(volumeKeyLongPressTrigger.minimumPressDuration));

        } else {
            keyListEditText.setText("VOLUME_DOWN");
            keyDownRadio.setChecked(true);
            minimumPressDurationEdit.setText(DurationFormatter.format(500L));
        }

        // The text fields get their values before the listeners below are attached, so filling
        // them fires no name updates.
        ScriptHelper.attach(triggerActivity, keyListEditText);

        // Each listener rebuilds the default name from the current widget values, not from this
        // trigger's fields.
        keyListEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDescription(triggerActivity,
                        keyListEditText.getText().toString(),
                        keyDownRadio.isChecked(),
                        keyUpRadio.isChecked(),
                        keyDownAndUpRadio.isChecked(),
                        EditTextValidator.readDurationInRange(minimumPressDurationEdit, 500L, Integer.MAX_VALUE, 500L)));
            }
        });

        minimumPressDurationEdit.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDescription(triggerActivity,
                        keyListEditText.getText().toString(),
                        keyDownRadio.isChecked(),
                        keyUpRadio.isChecked(),
                        keyDownAndUpRadio.isChecked(),
                        EditTextValidator.readDurationInRange(minimumPressDurationEdit, 500L, Integer.MAX_VALUE, 500L)));
            }
        });

        CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDescription(triggerActivity,
                        keyListEditText.getText().toString(),
                        keyDownRadio.isChecked(),
                        keyUpRadio.isChecked(),
                        keyDownAndUpRadio.isChecked(),
                        EditTextValidator.readDurationInRange(minimumPressDurationEdit, 500L, Integer.MAX_VALUE, 500L)));
            }
        };

        // Offers the two volume keys; the picked names are written into the key list field.
        keyListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> choices = new ArrayList<>(Arrays.asList("VOLUME_DOWN", "VOLUME_UP"));
                SelectionDialogs.showMultiSelectDialogSeparated(triggerActivity, keyListEditText, triggerActivity.getString(R.string.pick_key), choices, null, false, false);
            }
        });

        keyDownRadio.setOnCheckedChangeListener(changeListener);
        keyUpRadio.setOnCheckedChangeListener(changeListener);
        keyDownAndUpRadio.setOnCheckedChangeListener(changeListener);

        // Sets the default name once for the initial widget state, since the setText calls above
        // ran before any listener existed.
        triggerActivity.setDefaultName(buildDescription(triggerActivity,
                keyListEditText.getText().toString(),
                keyDownRadio.isChecked(),
                keyUpRadio.isChecked(),
                keyDownAndUpRadio.isChecked(),
                EditTextValidator.readDurationInRange(minimumPressDurationEdit, 500L, Integer.MAX_VALUE, 500L)));
    }

    @Override
    public void saveSettingsView(ViewGroup viewGroup) {
        EditText keyListEditText = (EditText) viewGroup.findViewById(R.id.key_list_edit_text);

        this.keyList = keyListEditText.getText().toString();

        // Down-and-up sets both flags. Example: both checked gives keyDown=true and keyUp=true;
        // only key up checked gives false and true.
        final boolean keyDownAndUp = ((RadioButton) viewGroup.findViewById(R.id.key_down_and_up_radio_button)).isChecked();

        this.keyDown = keyDownAndUp || ((RadioButton) viewGroup.findViewById(R.id.key_down_radio_button)).isChecked();
        this.keyUp = keyDownAndUp || ((RadioButton) viewGroup.findViewById(R.id.key_up_radio_button)).isChecked();

        this.minimumPressDuration = EditTextValidator.readDurationInRange((EditText) viewGroup.findViewById(R.id.minimum_press_duration_edit_text),
                500L, Integer.MAX_VALUE, 500L);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Settings from the Trigger base class must match too before the fields of this type are
        // compared.
        if (!super.equals(o)) return false;

        VolumeLongPressEventTrigger that = (VolumeLongPressEventTrigger) o;

        if (keyDown != that.keyDown) return false;
        if (keyUp != that.keyUp) return false;
        if (minimumPressDuration != that.minimumPressDuration) return false;
        return keyList.equals(that.keyList);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + keyList.hashCode();
        result = 31 * result + (keyDown ? 1 : 0);
        result = 31 * result + (keyUp ? 1 : 0);
        // Folds the long's high and low halves into an int, as Long.hashCode does.
        result = 31 * result + (int) (minimumPressDuration ^ (minimumPressDuration >>> 32));
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // Search checks both the name and the raw key list, before any variables are resolved.
        return matcher.matches(getName(), keyList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the six keys executeFlows sets; both places must change together for flows to see
        // new variables.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.KEY_CODE);
        result.add(Variables.KEY_CODE_NAME);
        result.add(Variables.KEY_DURATION);
        result.add(Variables.DEVICE_ID);
        result.add(Variables.KEY_ACTION_DOWN);
        result.add(Variables.KEY_ACTION_UP);
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // No requirement is reported where the trigger cannot run anyway.
            return EMPTY_RESULT;
        } else {
            // Passes one boolean flag as true and an empty Permission array.
            return new RequiredPermissions(false, false, false, false, true, new Permission[0]);
        }
    }
}
