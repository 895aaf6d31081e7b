package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.AutomagicDeviceAdminReceiver;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Sets the PIN or password of the lock screen through the device admin; an empty password
 * removes it. The password is kept encrypted in the shared preferences, not in the flow file.
 */
public class SetLockPasswordAction extends Action {

    private static final Logger logger = Logger.getLogger(SetLockPasswordAction.class.getName());

    /**
     * Used both as the preferences file name and as the first argument to CryptoUtils.encrypt and
     * decrypt; renaming it orphans every stored password.
     */
    private static final String PREFERENCES = "ActionSetLockPassword";

    /**
     * Never written to the flow XML; it lives only in the preferences entry keyed by the action
     * name.
     */
    private String password = "";

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.action_set_lock_password_default_name);
    }

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Returns null when the admin is active, so no disclaimer is shown then.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!devicePolicyManager.isAdminActive(new ComponentName(context, AutomagicDeviceAdminReceiver.class))) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.device_admin_required_disclaimer), PreferencesActivity.createIntent(context));
        }
        return null;
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) actionManagerService.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin is checked at run time, because it may have been revoked after configuration.
        if (!devicePolicyManager.isAdminActive(new ComponentName(actionManagerService, AutomagicDeviceAdminReceiver.class))) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new MessageException(actionManagerService.getString(R.string.device_admin_disabled_message)), executionContext);
            return;
        }
        try {
            // The password is resolved against the flow context first; resetPassword returns false
            // when it does not meet the active policy, and throws on other failures, which the
            // catch below reports.
            if (devicePolicyManager.resetPassword(VariableResolver.formatWithFlowContext(flowContext, password), 0)) {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
            } else {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, new MessageException("The password does not meet the password policy"), executionContext);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " failed", e);
            }
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, e, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean includeExternalData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        try {
            // The password is stored under the action name plus ".password", with newlines
            // flattened. Two actions with the same name share one entry, and renaming an action
            // leaves the old entry behind.
            SharedPreferences.Editor editor = actionManagerService.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt(PREFERENCES, password));
            PreferencesUtils.saveEditor(editor);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        boolean done = false;
        String currentTag = null;

        // Stops at the closing "action" tag or at the end of the document, whichever comes first.
        while (!done && (eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xpp.getName();
                    break;

                case XmlPullParser.END_TAG:
                    if ("action".equals(xpp.getName())) {
                        done = true;
                    }
                    currentTag = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = xpp.getText();
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                        // The password is looked up as soon as the name is known. A missing entry
                        // leaves password as it was (empty for a new instance), and a failed
                        // decryption is logged and also leaves it unchanged.
                        try {
                            String encrypted = actionManagerService.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                                    .getString(PreferencesUtils.flattenNewlines(name + ".password"), null);
                            if (encrypted != null) {
                                password = CryptoUtils.decrypt(PREFERENCES, encrypted);
                            }
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, LogFormatter.format(this), e);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_lock_password, viewGroup);

        EditText passwordEditText = (EditText) viewGroup.findViewById(R.id.password_edit_text);
        if (actionConfig instanceof SetLockPasswordAction) {
            // For a new action the field stays empty, which on execute removes the lock password.
            passwordEditText.setText(((SetLockPasswordAction) actionConfig).password);
        }
        actionActivity.setDefaultName(getDefaultName(actionActivity));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        password = ((EditText) viewGroup.findViewById(R.id.password_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        // The password is compared as stored, not as resolved, so two actions with the same
        // expression are equal.
        return password.equals(((SetLockPasswordAction) o).password);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + password.hashCode();
    }
}
