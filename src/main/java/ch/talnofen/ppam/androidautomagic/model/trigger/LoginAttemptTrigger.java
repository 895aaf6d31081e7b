/*
 * Runs flows on device login attempts, announced to it as broadcasts carrying this app's own
 * action strings. successfulAfterFailed chooses the success broadcast; otherwise failures are
 * watched, firing on each one when onEveryFailedAttempt is set and otherwise only when the attempt
 * number carried by the broadcast equals failedAttemptCount. Failure runs receive that number as a
 * local variable, which getVariables also declares. checkCompatibility warns when the app's device
 * admin is inactive or lacks the login-watch policy, pointing to the preferences screen. The
 * settings view, saveSettingsView and the XML methods all read and write the same three settings.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.AutomagicDeviceAdminReceiver;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LoginAttemptTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(LoginAttemptTrigger.class.getName());

    /**
     * Default mode watches failed attempts and fires on each of them.
     */
    private boolean successfulAfterFailed = false;
    private boolean onEveryFailedAttempt = true;
    /**
     * Zero until set; the settings view and readXml both read the count with a lower bound of 1
     * and a fallback argument of 3.
     */
    private int failedAttemptCount = 0;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // The app's device admin receiver component identifies the admin whose state is checked.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(context, AutomagicDeviceAdminReceiver.class);
        // The active-admin check comes first; only when it passes on API 11 or later is the policy
        // grant checked, since hasGrantedPolicy exists from that level on. Both warnings carry an
        // intent that opens the preferences screen.
        if (!devicePolicyManager.isAdminActive(componentName)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getResources().getString(R.string.device_admin_required_disclaimer),
                    PreferencesActivity.createIntent(context));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && needsRefresh(context, devicePolicyManager)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getResources().getString(R.string.device_admin_refresh_required_disclaimer),
                    PreferencesActivity.createIntent(context));
        }

        return null;
    }

    /**
     * True when the active admin has not been granted the policy for watching logins.
     */
    private boolean needsRefresh(Context context, DevicePolicyManager devicePolicyManager) {
        ComponentName componentName = new ComponentName(context, AutomagicDeviceAdminReceiver.class);
        return !devicePolicyManager.hasGrantedPolicy(componentName, DeviceAdminInfo.USES_POLICY_WATCH_LOGIN);
    }

    @Override
    public String getDefaultName(Context context) {
        return describeAttempt(context,
                successfulAfterFailed,
                onEveryFailedAttempt,
                failedAttemptCount);
    }

    /**
     * Picks the name by priority: success mode first, then every-failure mode, then an ordinal for
     * the count. Counts 1, 2 and 3 have their own strings; any other count, such as 5 or 0, uses
     * the formatted string with the number, for example "5".
     */
    private String describeAttempt(Context context,
                                   boolean successfulAfterFailed,
                                   boolean onEveryFailedAttempt,
                                   int failedAttemptCount) {
        String defaultName;
        if (successfulAfterFailed) {
            defaultName = context.getResources().getString(
                    R.string.trigger_login_attempt_successful_after_failed_default_name);
        } else if (onEveryFailedAttempt) {
            defaultName = context.getResources().getString(
                    R.string.trigger_login_attempt_failed_default_name);
        } else {
            switch (failedAttemptCount) {
                case 1:
                    defaultName = context.getResources().getString(
                            R.string.trigger_login_attempt_failed_1st_time_default_name);
                    break;
                case 2:
                    defaultName = context.getResources().getString(
                            R.string.trigger_login_attempt_failed_2nd_time_default_name);
                    break;
                case 3:
                    defaultName = context.getResources().getString(
                            R.string.trigger_login_attempt_failed_3rd_time_default_name);
                    break;
                default:
                    defaultName = context.getResources().getString(
                            R.string.trigger_login_attempt_failed_nth_time_default_name,
                            String.valueOf(failedAttemptCount));
                    break;
            }
        }

        return defaultName;
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Only subscribes; no device state needs to be recorded, and getActions asks for no
        // broadcast actions.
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
        String intentAction = intent.getAction();
        // Only one of the two actions is matched, chosen by mode, so in success mode failure
        // broadcasts are ignored and vice versa.
        String loginAction = successfulAfterFailed
                ? "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOGIN_ATTEMPT_SUCCESSFUL"
                : "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOGIN_ATTEMPT_FAILED";
        if (loginAction.equals(intentAction)) {
            // A disabled trigger returns false, but only after the action has matched.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            // In success mode every success broadcast fires, and no attempt variable is set.
            if (successfulAfterFailed) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                Trigger.executeFlows(executionContext, this, localVariables);
                return true;
            } else {
                // The attempt number comes from the "failed_attempt" extra and is taken as 1 when
                // the extra is absent.
                int failedAttemptNumber = intent.getIntExtra("failed_attempt", 1);
                if (onEveryFailedAttempt) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                    // Exposes the attempt number to the flows under the failed-login-attempt
                    // variable.
                    localVariables.set(Variables.FAILED_LOGIN_ATTEMPT, failedAttemptNumber);
                    Trigger.executeFlows(executionContext, this, localVariables);
                    return true;
                } else if (failedAttemptCount == failedAttemptNumber) {
                    // Count mode fires only on exact equality: with failedAttemptCount 3, attempts
                    // 1 and 2 fall through to return false, attempt 3 fires and attempt 4 does
                    // not.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                    localVariables.set(Variables.FAILED_LOGIN_ATTEMPT, failedAttemptNumber);
                    Trigger.executeFlows(executionContext, this, localVariables);
                    return true;
                }
            }
        }
        // Reached for other actions and for failures whose number does not match the configured
        // count.
        return false;
    }

    @Override
    public String[] getActions() {
        // No broadcast actions are requested from the service for this trigger.
        return EMPTY_STRINGS;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean deepCopy) throws IOException {
        // Six elements are written as text; readXml recognises the same names.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "successfulAfterFailed").text(String.valueOf(successfulAfterFailed)).endTag("", "successfulAfterFailed");
        serializer.startTag("", "onEveryFailedAttempt").text(String.valueOf(onEveryFailedAttempt)).endTag("", "onEveryFailedAttempt");
        serializer.startTag("", "failedAttemptCount").text(String.valueOf(failedAttemptCount)).endTag("", "failedAttemptCount");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        String name = null;
        // Same scheme as the other triggers: the last start tag's name routes the text to a field,
        // end tags clear it, and the closing "trigger" tag ends reading.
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
                        } else if ("successfulAfterFailed".equals(name)) {
                            successfulAfterFailed = Boolean.parseBoolean(text);
                        } else if ("onEveryFailedAttempt".equals(name)) {
                            onEveryFailedAttempt = Boolean.parseBoolean(text);
                        } else if ("failedAttemptCount".equals(name)) {
                            // The count goes through parseIntInRange with bounds 1 to
                            // Integer.MAX_VALUE and fallback argument 3, the same arguments the
                            // settings view uses.
                            failedAttemptCount = EditTextValidator.parseIntInRange(text, 1, Integer.MAX_VALUE, 3);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name stops whitespace between elements from overwriting the
                    // field just read.
                    name = null;
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup previewRoot, final Trigger2 triggerToEdit) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to previewRoot, so every view below is looked up there.
        inflater.inflate(R.layout.trigger_login_attempt, previewRoot);

        final RadioButton successfulRadioButton = (RadioButton) previewRoot.findViewById(R.id.successful_after_failed_radio_button);
        final RadioButton failedRadioButton = (RadioButton) previewRoot.findViewById(R.id.failed_radio_button);
        final LinearLayout failedLayout = (LinearLayout) previewRoot.findViewById(R.id.login_attempt_failed_linear_layout);
        final RadioButton onEveryFailedAttemptCheckBox = (RadioButton) previewRoot.findViewById(R.id.on_every_failed_attempt_radio_button);
        final RadioButton afterFailedAttemptCheckBox = (RadioButton) previewRoot.findViewById(R.id.after_failed_attempts_radio_button);
        final EditText failedAttemptNumber = (EditText) previewRoot.findViewById(R.id.failed_attempt_number_edit_text);

        // An edited trigger copies its three settings into the views; a new one starts in failure
        // mode, firing on every attempt, with 3 prefilled as the count.
        if (triggerToEdit instanceof LoginAttemptTrigger) {
            LoginAttemptTrigger triggerToEditCasted = (LoginAttemptTrigger) triggerToEdit;

            if (triggerToEditCasted.successfulAfterFailed) {
                successfulRadioButton.setChecked(true);
            } else {
                failedRadioButton.setChecked(true);
            }
            if (triggerToEditCasted.onEveryFailedAttempt) {
                onEveryFailedAttemptCheckBox.setChecked(true);
            } else {
                afterFailedAttemptCheckBox.setChecked(true);
            }
            failedAttemptNumber.setText(String.valueOf(triggerToEditCasted.failedAttemptCount));
        } else {
            failedRadioButton.setChecked(true);
            onEveryFailedAttemptCheckBox.setChecked(true);
            failedAttemptNumber.setText(String.valueOf(3));
        }

        // Visibility is set once before the listeners exist, so the first layout matches the
        // loaded settings.
        updateFieldVisibility(successfulRadioButton, failedLayout, onEveryFailedAttemptCheckBox, failedAttemptNumber);

        // Shared by the two mode radios: it refreshes visibility and the suggested name from the
        // current views. onCheckedChanged reports unchecking as well as checking.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldVisibility(successfulRadioButton, failedLayout, onEveryFailedAttemptCheckBox, failedAttemptNumber);
                triggerActivity.setDefaultName(describeAttempt(triggerActivity,
                        successfulRadioButton.isChecked(),
                        onEveryFailedAttemptCheckBox.isChecked(),
                        EditTextValidator.readIntInRange(failedAttemptNumber, 1, Integer.MAX_VALUE, 3)));
            }
        };
        successfulRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        onEveryFailedAttemptCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        // Editing the count refreshes the suggested name, reading the field with the same bounds
        // and fallback as saving.
        failedAttemptNumber.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(describeAttempt(triggerActivity,
                        successfulRadioButton.isChecked(),
                        onEveryFailedAttemptCheckBox.isChecked(),
                        EditTextValidator.readIntInRange(failedAttemptNumber, 1, Integer.MAX_VALUE, 3)));
            }
        });

        // Sets the suggested name once for the initial state, since none of the listeners has
        // fired yet.
        triggerActivity.setDefaultName(describeAttempt(triggerActivity,
                successfulRadioButton.isChecked(),
                onEveryFailedAttemptCheckBox.isChecked(),
                EditTextValidator.readIntInRange(failedAttemptNumber, 1, Integer.MAX_VALUE, 3)));
    }

    /**
     * Success mode hides the whole failure section; every-failure mode hides only the count field,
     * since the count is not used then.
     */
    private void updateFieldVisibility(RadioButton successfulRadioButton, LinearLayout failedLayout, RadioButton onEveryFailedAttemptCheckBox, EditText failedAttemptNumber) {
        failedLayout.setVisibility(successfulRadioButton.isChecked() ? View.GONE : View.VISIBLE);
        failedAttemptNumber.setVisibility(onEveryFailedAttemptCheckBox.isChecked() ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the same three views the settings view fills, with the same count bounds and fallback.
     */
    @Override
    public void saveSettingsView(ViewGroup previewRoot) {
        RadioButton successfulRadioButton = (RadioButton) previewRoot.findViewById(R.id.successful_after_failed_radio_button);
        successfulAfterFailed = successfulRadioButton.isChecked();

        RadioButton onEveryFailedAttemptRadioButton = (RadioButton) previewRoot.findViewById(R.id.on_every_failed_attempt_radio_button);
        onEveryFailedAttempt = onEveryFailedAttemptRadioButton.isChecked();

        EditText failedAttemptNumber = (EditText) previewRoot.findViewById(R.id.failed_attempt_number_edit_text);
        failedAttemptCount = EditTextValidator.readIntInRange(failedAttemptNumber, 1, Integer.MAX_VALUE, 3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LoginAttemptTrigger that = (LoginAttemptTrigger) o;

        // Equality extends the base comparison with all three settings.
        if (failedAttemptCount != that.failedAttemptCount) return false;
        if (onEveryFailedAttempt != that.onEveryFailedAttempt) return false;
        if (successfulAfterFailed != that.successfulAfterFailed) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals.
        int result = super.hashCode();
        result = 31 * result + (successfulAfterFailed ? 1 : 0);
        result = 31 * result + (onEveryFailedAttempt ? 1 : 0);
        result = 31 * result + failedAttemptCount;
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the failed-login-attempt variable to the base set and returns it; the variable is
        // declared in every mode, though only failure runs set it.
        Set<SettingKey> capabilities = super.getVariables();
        capabilities.add(Variables.FAILED_LOGIN_ATTEMPT);
        return capabilities;
    }

}
