/*
 * Defines a trigger that runs its flows when a key event matches a configured list of key names,
 * and can consume the event. Registration keeps a static count of these triggers and asks the
 * running accessibility service instance, if any, to refresh each time the count changes.
 * handleKeyEvent resolves variables in the key list, matches the key name, checks the event
 * direction and runs the flows with key-specific variables. The same settings move between the
 * fields, the XML written by writeXml and read by readXml, and the editor widgets filled by
 * initSettingsView and read back by saveSettingsView. The default name is built from the fields,
 * or live from the widgets while editing.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BitFlags;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class KeyEventTrigger extends Trigger {

    private static final Logger LOGGER = Logger.getLogger(KeyEventTrigger.class.getName());

    /**
     * Shared by all instances. Each register call on API 18 or later raises it, and each
     * unregister on those versions lowers it, so it tracks how many of these triggers are
     * registered.
     */
    public static int registrationCount = 0;

    /**
     * Key names to match, kept exactly as entered. Variables in it are resolved at event time, and
     * the result is passed to GlobUtils.matchesAnyGlob with the key name. A blank list never
     * matches.
     */
    private String keyList = "VOLUME_DOWN";

    /**
     * Together with keyUp this selects the direction: down only, up only, or both when both are
     * true. If XML sets both to false, no event runs flows, and the default name gets an empty
     * direction label.
     */
    private boolean keyDown = true;

    private boolean keyUp = false;

    /**
     * Returned by handleKeyEvent whenever the key name matches, whatever the event's direction.
     */
    private boolean blockEvent = false;

    /**
     * Checks in a fixed order and always returns a disclaimer. It gives a warning below API 18 and
     * an info pointing to preferences when the accessibility service isn't running. It gives a
     * refresh warning when the running service lacks key filtering capability, and otherwise the
     * general lock-out warning.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        //noinspection SimplifiableIfStatement
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.3 (Jelly Bean, API 18)"));
        } else if (!ch.talnofen.ppam.androidautomagic.AccessibilityService.isRunning()) {
            return new Disclaimer(DisclaimerType.INFO, context.getResources().getString(R.string.enable_accessibility), PreferencesActivity.createIntent(context));
        } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isKeyEventFilteringEnabled()) {
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.accessibility_refresh_required_disclaimer), PreferencesActivity.createIntent(context));
        } else {
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.key_event_lock_out_disclaimer));
        }
    }

    // true when the running service lacks the key event filtering capability
    private boolean isKeyEventFilteringEnabled() {
        // With no running instance this yields false. Otherwise the capability bit is tested with
        // BitFlags.containsFlags on the service info's capabilities.
        ch.talnofen.ppam.androidautomagic.AccessibilityService instance = ch.talnofen.ppam.androidautomagic.AccessibilityService.instance;
        if (instance != null) {
            AccessibilityServiceInfo serviceInfo = instance.getServiceInfo();
            // noinspection SimplifiableIfStatement
            if (BitFlags.containsFlags(serviceInfo.getCapabilities(), AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        // The combined down-and-up flag is derived from both fields, matching how the editor
        // passes its third radio button.
        return buildDefaultName(context, keyList, keyDown, keyUp, keyDown && keyUp, blockEvent);
    }

    /**
     * The combined case is tested first, so both flags true gives the down-and-up label rather
     * than the down label, and neither set gives an empty label. Example: keyList "VOLUME_UP" with
     * keyDown true, keyUp false and blockEvent false formats trigger_key_event_default_name with
     * "VOLUME_UP" and the key_down text.
     */
    private String buildDefaultName(Context context, String keyList, boolean keyDown, boolean keyUp, boolean keyDownAndUp, boolean blockEvent) {
        final String keyDirectionStr;
        //noinspection ConstantConditions
        if (keyDownAndUp) {
            keyDirectionStr = context.getResources().getString(R.string.key_down_and_up);
        } else if (keyDown) {
            keyDirectionStr = context.getResources().getString(R.string.key_down);
        } else if (keyUp) {
            keyDirectionStr = context.getResources().getString(R.string.key_up);
        } else {
            keyDirectionStr = "";
        }
        final String keyListStr;
        // Trimming only tests for blankness; a non-blank list is shown untrimmed. A blank list is
        // shown as the "none" string.
        if ("".equals(keyList.trim())) {
            keyListStr = context.getResources().getString(R.string.none);
        } else {
            keyListStr = keyList;
        }
        // Both format strings take the same two arguments; only the blocking wording differs.
        if (blockEvent) {
            return context.getResources().getString(R.string.trigger_key_event_block_default_name, keyListStr, keyDirectionStr);
        } else {
            return context.getResources().getString(R.string.trigger_key_event_default_name, keyListStr, keyDirectionStr);
        }
    }

    @Override
    public boolean register(ActionManagerService context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(this) + " this option does not work on Android API version < 4.3 (Jelly Bean, API 18)");
            }
            // The error notification is tied to the first attached flow, or to none when the
            // trigger has no flows. The count is not raised on this path.
            final Flow flow;
            if (getFlows().isEmpty()) {
                flow = null;
            } else {
                //noinspection RedundantCast
                flow = getFlows().iterator().next();
            }
            context.showErrorNotification(context.getString(R.string.error_title), context.getString(R.string.option_does_not_work_prior_to_api_version, "4.3 (Jelly Bean, API 18)"), flow, -1);
            return false;
        } else {
            // The count is raised before refresh is called, so the instance refreshes with the new
            // value already in place.
            registrationCount++;

            ch.talnofen.ppam.androidautomagic.AccessibilityService instance = ch.talnofen.ppam.androidautomagic.AccessibilityService.instance;
            if (instance != null) {
                instance.refresh();
            }

            return true;
        }
    }

    @Override
    public void unregister(ActionManagerService context) {
        // Mirrors register: the count only changes on API 18 and later, where register raised it.
        // The log line is written on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            registrationCount--;

            ch.talnofen.ppam.androidautomagic.AccessibilityService instance = ch.talnofen.ppam.androidautomagic.AccessibilityService.instance;
            if (instance != null) {
                instance.refresh();
            }
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }


    /**
     * Returns true only when the event should be consumed. That requires the trigger to be
     * enabled, the resolved key list to be non-blank, the key name to match it and blockEvent to
     * be set. Flows run only if the action matches a selected direction. A matching key in the
     * other direction still returns blockEvent, so a down-only blocking trigger consumes both the
     * down and the up event of that key.
     */
    public boolean handleKeyEvent(ActionManagerService context, KeyEvent event, String keyName) {
        if (!isEnabled()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }

        // Resolved on every event, so variables in the key list can change which keys match at
        // runtime.
        final String keyListVariablesResolved = VariableResolver.formatWithService(context, this, keyList);
        if ("".equals(keyListVariablesResolved.trim())) {
            return false;
        }
        final boolean match = GlobUtils.matchesAnyGlob(keyName, keyListVariablesResolved);

        if (match) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }
            boolean executeFlows = false;
            // Actions other than ACTION_DOWN and ACTION_UP, such as ACTION_MULTIPLE, never run
            // flows.
            if (keyDown && event.getAction() == KeyEvent.ACTION_DOWN) {
                executeFlows = true;
            } else if (keyUp && event.getAction() == KeyEvent.ACTION_UP) {
                executeFlows = true;
            }
            if (executeFlows) {
                // Each run gets a fresh execution context and a variables scope built over the
                // global variables and this trigger, holding the details of this event.
                ExecutionContext executionContext = new ExecutionContext(context);
                Variables extendedVars = new Variables(context.getGlobalVariables(), this);
                extendedVars.set(Variables.KEY_CODE, event.getKeyCode());
                extendedVars.set(Variables.KEY_CODE_NAME, keyName);
                // Milliseconds since the key went down. A key released 350 ms after being pressed
                // gives 350 on its up event, while the initial down event gives 0 because both
                // times are equal.
                extendedVars.set(Variables.KEY_DURATION, event.getEventTime() - event.getDownTime());
                extendedVars.set(Variables.DEVICE_ID, event.getDeviceId());
                extendedVars.set(Variables.KEY_ACTION_DOWN, event.getAction() == KeyEvent.ACTION_DOWN);
                extendedVars.set(Variables.KEY_ACTION_UP, event.getAction() == KeyEvent.ACTION_UP);
                Trigger.executeFlows(executionContext, this, extendedVars);
            }
            return blockEvent;
        }
        return false;
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean isLocalContext) throws IOException {
        // Writes seven child elements as text. readXml recognizes the same tag names, so renaming
        // one here needs the same change there. Booleans written with String.valueOf read back
        // through Boolean.parseBoolean.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "keyList").text(keyList).endTag("", "keyList");
        serializer.startTag("", "keyDown").text(String.valueOf(keyDown)).endTag("", "keyDown");
        serializer.startTag("", "keyUp").text(String.valueOf(keyUp)).endTag("", "keyUp");
        serializer.startTag("", "blockEvent").text(String.valueOf(blockEvent)).endTag("", "blockEvent");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads child elements until the closing trigger tag or the end of the document. It
        // remembers the last start tag so the following text goes to the matching field. An
        // element with no text produces no TEXT event and leaves its field unchanged. Unknown tags
        // are ignored.
        String currentTag = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping at the trigger's own end tag leaves the parser positioned for the
                // caller to continue with the rest of the document.
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                // Cleared at each end tag, so whitespace between elements is not assigned to the
                // previous field.
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                final String value = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        // Boolean.parseBoolean turns anything other than "true", in any case, into
                        // false.
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(currentTag)) {
                        name = value;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(value);
                    } else if ("keyList".equals(currentTag)) {
                        keyList = value;
                    } else if ("keyDown".equals(currentTag)) {
                        keyDown = Boolean.parseBoolean(value);
                    } else if ("keyUp".equals(currentTag)) {
                        keyUp = Boolean.parseBoolean(value);
                    } else if ("blockEvent".equals(currentTag)) {
                        blockEvent = Boolean.parseBoolean(value);
                    }
                }
            }
        }

    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup editor, final Trigger2 editedTrigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_key_event, editor);

        final EditText keyListEditText = (EditText) editor.findViewById(R.id.key_list_edit_text);
        Button keyListButton = (Button) editor.findViewById(R.id.key_list_button);
        final RadioButton keyDownRadioButton = (RadioButton) editor.findViewById(R.id.key_down_radio_button);
        final RadioButton keyUpRadioButton = (RadioButton) editor.findViewById(R.id.key_up_radio_button);
        final RadioButton keyDownAndUpRadioButton = (RadioButton) editor.findViewById(R.id.key_down_and_up_radio_button);
        final CheckBox blockEventCheckBox = (CheckBox) editor.findViewById(R.id.block_event_check_box);

        // Copies settings from the edited trigger when it is a key event trigger. With neither
        // direction flag set, the up button is checked. Otherwise it uses the same defaults as the
        // fields.
        if (editedTrigger instanceof KeyEventTrigger) {
            KeyEventTrigger trigger = (KeyEventTrigger) editedTrigger;
            keyListEditText.setText(trigger.keyList);
            if (trigger.keyDown && trigger.keyUp) {
                keyDownAndUpRadioButton.setChecked(true);
            } else if (trigger.keyDown) {
                keyDownRadioButton.setChecked(true);
            } else {
                keyUpRadioButton.setChecked(true);
            }
            blockEventCheckBox.setChecked(trigger.blockEvent);
        } else {
            keyListEditText.setText("VOLUME_DOWN");
            keyDownRadioButton.setChecked(true);
            blockEventCheckBox.setChecked(false);
        }

        ScriptHelper.attach(activity, keyListEditText);

        // Listeners are attached after the initial values are set, so filling the widgets does not
        // fire them. The explicit call at the end of the method sets the first default name.
        keyListEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                activity.setDefaultName(buildDefaultName(activity, keyListEditText.getText().toString(), keyDownRadioButton.isChecked(), keyUpRadioButton.isChecked(), keyDownAndUpRadioButton.isChecked(), blockEventCheckBox.isChecked()));
            }
        });

        // Shared by all three radio buttons and the checkbox. Each change rebuilds the default
        // name from the current state of every widget.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildDefaultName(activity, keyListEditText.getText().toString(), keyDownRadioButton.isChecked(), keyUpRadioButton.isChecked(), keyDownAndUpRadioButton.isChecked(), blockEventCheckBox.isChecked()));
            }
        };

        keyListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offers the key code names in the map's iteration order, with the key list edit
                // text passed to the dialog as its target.
                LinkedHashMap nameMap = ReflectionUtils.getKeyCodeNames(false);

                SelectionDialogs.showMultiSelectDialogSeparated(activity, keyListEditText, activity.getString(R.string.pick_key), new ArrayList(nameMap.keySet()), null, false, false);
            }
        });

        keyDownRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        keyUpRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        keyDownAndUpRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        blockEventCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        activity.setDefaultName(buildDefaultName(activity, keyListEditText.getText().toString(), keyDownRadioButton.isChecked(), keyUpRadioButton.isChecked(), keyDownAndUpRadioButton.isChecked(), blockEventCheckBox.isChecked()));

    }

    /**
     * Maps the three radio buttons back to two flags. For example, checking down-and-up saves
     * keyDown true and keyUp true. The key list is saved exactly as typed, without trimming.
     */
    @Override
    public void saveSettingsView(ViewGroup editor) {
        final EditText editKeyListEditText = (EditText) editor.findViewById(R.id.key_list_edit_text);

        keyList = editKeyListEditText.getText().toString();

        final RadioButton editKeyDownAndUpRadioButton = (RadioButton) editor.findViewById(R.id.key_down_and_up_radio_button);
        final RadioButton editKeyDownRadioButton = (RadioButton) editor.findViewById(R.id.key_down_radio_button);
        keyDown = editKeyDownAndUpRadioButton.isChecked() || editKeyDownRadioButton.isChecked();

        final RadioButton editKeyUpRadioButton = (RadioButton) editor.findViewById(R.id.key_up_radio_button);
        keyUp = editKeyDownAndUpRadioButton.isChecked() || editKeyUpRadioButton.isChecked();

        final CheckBox blockEventCheckBox = (CheckBox) editor.findViewById(R.id.block_event_check_box);
        blockEvent = blockEventCheckBox.isChecked();

    }

    /**
     * Requires the exact same class and equal base state, then compares the four key settings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        KeyEventTrigger that = (KeyEventTrigger) o;

        return keyDown == that.keyDown && keyUp == that.keyUp && blockEvent == that.blockEvent && keyList.equals(that.keyList);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal triggers get equal hash
        // codes.
        int result = super.hashCode();
        result = 31 * result + keyList.hashCode();
        result = 31 * result + (keyDown ? 1 : 0);
        result = 31 * result + (keyUp ? 1 : 0);
        result = 31 * result + (blockEvent ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Filtering looks only at the displayed name, not at the key list.
        return stringMatcher.matches(getName());
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Advertises the six variables that handleKeyEvent sets on each run, so this list must
        // stay in step with the extendedVars.set calls there.
        final Set<SettingKey> keys = super.getVariables();
        keys.add(Variables.KEY_CODE);
        keys.add(Variables.KEY_CODE_NAME);
        keys.add(Variables.KEY_DURATION);
        keys.add(Variables.DEVICE_ID);
        keys.add(Variables.KEY_ACTION_DOWN);
        keys.add(Variables.KEY_ACTION_UP);
        return keys;
    }

}
