/*
 * Sets Android auto sync either through the device-wide master switch or for chosen accounts and
 * sync authorities, and keeps that choice in four fields. Execution, XML storage and the editor
 * screen all share those fields. execute reads them: global mode flips the master switch on the
 * calling thread, while account mode resolves flow variables in the two pattern strings, then
 * walks the accounts and visible sync adapters in a background task and reports to the flow when
 * it finishes. writeXml and readXml use the same tag names. createEditorView fills the screen from
 * a prior config, and readEditorView copies the widgets back into the fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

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
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action to set the auto sync state for one or all accounts
 *
 */
public class SetAutoSyncStateAction extends Action {

    /**
     * Every call is guarded by isLoggable, so message strings are only built when that level is
     * on.
     */
    private static final Logger LOG = Logger.getLogger(SetAutoSyncStateAction.class.getName());

    /**
     * Target state: true turns sync on and false turns it off, both for the master switch and for
     * each matching authority.
     */
    private boolean enableSync = true;
    /**
     * True selects the master switch and ignores accounts and syncAuthorities; false applies the
     * change per account.
     */
    private boolean global = true;
    /**
     * Pattern text matched against "label:name" keys of accounts; it may contain flow variables,
     * which are resolved at run time. It must stay non-null, since equals and hashCode call
     * methods on it.
     */
    private String accounts = "";
    /**
     * Pattern text matched against sync adapter authorities, also resolved for flow variables; it
     * must stay non-null for the same reason as accounts.
     */
    private String syncAuthorities = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, enableSync, global, accounts, syncAuthorities);
    }

    /**
     * Takes explicit values rather than the fields, so the editor can preview unsaved widget
     * states. Global mode fills one placeholder with the on/off text. Account mode fills three:
     * the on/off text, the raw accounts text and the raw authorities text, without variable
     * resolution.
     */
    private String buildDefaultName(Context context, boolean enableSync, boolean global, String accounts, String syncAuthorities) {
        if (global) {
            return context.getResources().getString(R.string.action_set_auto_sync_state_default_name,
                    enableSync ? context.getResources().getString(R.string.on) : context.getResources().getString(R.string.off));
        } else {
            return context.getResources().getString(R.string.action_set_auto_sync_state_for_accounts_default_name,
                    enableSync ? context.getResources().getString(R.string.on) : context.getResources().getString(R.string.off), accounts, syncAuthorities);
        }
    }

    /**
     * Both modes end the flow step through flow.actionFinished, passing null on success or the
     * failure. Global mode finishes before returning. Account mode returns at once and finishes
     * later from the background task's onFinished.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        if (global) {
            try {
                // Changes only the device-wide setting; the per-account flags are left as they
                // are.
                ContentResolver.setMasterSyncAutomatically(enableSync);
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
            } catch (Exception e) {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("Could not " + (enableSync ? "enable" : "disable") + " auto sync"), executionContext);
            }
        } else {
            // Captured before the task starts because the background code uses it as the Context
            // for the account manager and the label lookup.
            final ActionManagerService actionManager = executionContext.getActionManager();

            new BackgroundTask2() {

                @Override
                public Object doInBackground() {
                    return syncAccounts();
                }

                public Void syncAccounts() {
                    // Variables are resolved on each run, so the effective pattern can differ
                    // between runs of the same action.
                    String resolvedAccounts = VariableResolver.formatWithFlowContext(flowContext, accounts);
                    String resolvedSyncAuthorities = VariableResolver.formatWithFlowContext(flowContext, syncAuthorities);

                    AccountManager accountManager = AccountManager.get(actionManager);
                    Account[] allAccounts = Preconditions.requireNonNull(accountManager).getAccounts();

                    // Maps account type to a display label; accounts whose type has no entry are
                    // skipped entirely and are never matched or logged.
                    HashMap<String, String> labelCache = AccountPickerHelper.getAccountTypeLabels(actionManager);

                    Bundle params = new Bundle();
                    params.putBoolean("force", true);

                    for (Account account : allAccounts) {
                        String accountTypeValue;
                        String accountTypeLabel = labelCache.get(account.type);
                        if (accountTypeLabel != null) {
                            // The match key is the label, a colon and the account name: an account
                            // with label L and name N gives "L:N". Patterns must therefore be
                            // written against labels, not raw account types.
                            accountTypeValue = accountTypeLabel + ":" + account.name;
                        } else {
                            continue;
                        }

                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(flow, SetAutoSyncStateAction.this) + " Checking account " + accountTypeValue);
                        }

                        if (GlobUtils.matchesAnyGlob(accountTypeValue, resolvedAccounts)) {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, LogFormatter.format(flow, SetAutoSyncStateAction.this) + " Account matches pattern " + resolvedAccounts);
                            }

                            // For a matched account, an adapter is considered only if it is user
                            // visible, belongs to this account's type and has an authority that
                            // matches the resolved authority patterns.
                            for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
                                if (syncAdapterType.isUserVisible() && syncAdapterType.accountType.equals(account.type) && GlobUtils.matchesAnyGlob(syncAdapterType.authority, resolvedSyncAuthorities)) {
                                    if (LOG.isLoggable(Level.FINE)) {
                                        LOG.log(Level.FINE, LogFormatter.format(flow, SetAutoSyncStateAction.this) + " Authority " + syncAdapterType.authority + " matches pattern " + resolvedSyncAuthorities);
                                    }

                                    // getIsSyncable returns a positive value only when the account
                                    // is syncable for that authority. Zero (not syncable) and
                                    // negative (unknown) results are skipped, so no auto sync flag
                                    // is set for them.
                                    if (ContentResolver.getIsSyncable(account, syncAdapterType.authority) > 0) {
                                        ContentResolver.setSyncAutomatically(account, syncAdapterType.authority, enableSync);
                                        if (LOG.isLoggable(Level.INFO)) {
                                            LOG.log(Level.INFO, LogFormatter.format(flow, SetAutoSyncStateAction.this) + " Turning auto sync for "  + accountTypeValue + '/' + syncAdapterType.authority + ' ' + (enableSync ? "on" : "off"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The task reports no value on success. A run that finds no matching account
                    // or authority also ends here, with no error.
                    return null;
                }

                // getResult is called inside the try, so any Throwable it raises goes to the
                // catch, which logs it at SEVERE and passes it to the flow as the failure.
                // Otherwise the step finishes with no error.
                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetAutoSyncStateAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormatter.format(flow, SetAutoSyncStateAction.this) + " failed", e);
                        }
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetAutoSyncStateAction.this, e, executionContext);
                    }
                }
            }.start();
        }
    }

    /**
     * Writes the name fields and then the four settings. The tag names must match the ones readXml
     * checks, or a saved value keeps its default on load.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean isForFile) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "enable").text(String.valueOf(enableSync)).endTag("", "enable");
        serializer.startTag("", "global").text(String.valueOf(global)).endTag("", "global");
        serializer.startTag("", "accounts").text(accounts).endTag("", "accounts");
        serializer.startTag("", "syncAuthorities").text(syncAuthorities).endTag("", "syncAuthorities");
    }

    /**
     * Reads until the closing "action" tag or the end of the document. The last opened tag is
     * remembered, so the next text event goes to the matching field. Unknown tags are ignored, and
     * fields whose tags are missing keep their current values.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            // Boolean.parseBoolean yields true only for "true" in any letter case;
                            // other text such as "1" or "yes" gives false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("enable".equals(tagName)) {
                            enableSync = Boolean.parseBoolean(text);
                        } else if ("global".equals(tagName)) {
                            global = Boolean.parseBoolean(text);
                        } else if ("accounts".equals(tagName)) {
                            accounts = text;
                        } else if ("syncAuthorities".equals(tagName)) {
                            syncAuthorities = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag keeps whitespace text between a closing tag and the next
                    // opening tag out of the last field.
                    tagName = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflates the editor and fills it from actionConfig when that is the same action type. It
     * then wires listeners that keep the account section's visibility and the default-name preview
     * in step with the widgets.
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig actionConfig) {
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.action_set_auto_sync_state, parent);

        final RadioButton onRadioButton = (RadioButton) parent.findViewById(R.id.on_radio_button);
        final RadioButton offRadioButton = (RadioButton) parent.findViewById(R.id.off_radio_button);

        final RadioButton globalRadioButton = (RadioButton) parent.findViewById(R.id.global_radio_button);
        final RadioButton specificRadioButton = (RadioButton) parent.findViewById(R.id.specific_radio_button);

        final LinearLayout specificLinearLayout = (LinearLayout) parent.findViewById(R.id.specific_linear_layout);

        final EditText accountsEditText = (EditText) parent.findViewById(R.id.accounts_edit_text);
        Button accountPickerButton = (Button) parent.findViewById(R.id.account_picker_button);

        final EditText syncAuthoritiesEditText = (EditText) parent.findViewById(R.id.sync_authorities_edit_text);
        Button syncAuthoritiesPickerButton = (Button) parent.findViewById(R.id.sync_authorities_picker_button);

        // When actionConfig is of another type, the radio buttons and text fields keep whatever
        // state the layout gives them.
        if (actionConfig instanceof SetAutoSyncStateAction) {
            SetAutoSyncStateAction otherAction = (SetAutoSyncStateAction) actionConfig;

            if (otherAction.enableSync) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }

            if (otherAction.global) {
                globalRadioButton.setChecked(true);
            } else {
                specificRadioButton.setChecked(true);
            }

            accountsEditText.setText(otherAction.accounts);
            syncAuthoritiesEditText.setText(otherAction.syncAuthorities);
        }

        // Run after prefilling, so the account section is hidden exactly when global is checked.
        updateVisibility(globalRadioButton, specificLinearLayout);

        ScriptHelper.attach(activity.getApplicationContext(), accountsEditText);
        ScriptHelper.attach(activity.getApplicationContext(), syncAuthoritiesEditText);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked(), globalRadioButton.isChecked(), accountsEditText.getText().toString(), syncAuthoritiesEditText.getText().toString()));
            }
        };

        // Only the on and global buttons carry this listener. The off and specific buttons reach
        // it only when their change also flips one of those two.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVisibility(globalRadioButton, specificLinearLayout);

                activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked(), globalRadioButton.isChecked(), accountsEditText.getText().toString(), syncAuthoritiesEditText.getText().toString()));
            }
        };

        // Listeners are attached after prefilling, so the setChecked and setText calls above do
        // not fire them; the final setDefaultName call sets the preview for the initial state.
        onRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        globalRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);

        accountPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only if the account permission check passes; otherwise the
                // click does nothing more here.
                if (PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    // Request code 12 is the same one onActivityResult checks for.
                    AccountPickerHelper.showAccountPicker(activity, accountsEditText, 12);
                }
            }
        });

        syncAuthoritiesPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    AccountPickerHelper.showSyncAuthorityPicker(activity, syncAuthoritiesEditText);
                }
            }
        });

        accountsEditText.addTextChangedListener(textWatcher);
        syncAuthoritiesEditText.addTextChangedListener(textWatcher);

        activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked(), globalRadioButton.isChecked(), accountsEditText.getText().toString(), syncAuthoritiesEditText.getText().toString()));
    }

    private void updateVisibility(RadioButton globalRadioButton, LinearLayout specificLinearLayout) {
        // GONE removes the account section from the layout entirely while global mode is on.
        specificLinearLayout.setVisibility(globalRadioButton.isChecked() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup root, int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 12) && (data != null)) {
            EditText accountsEditText = (EditText) root.findViewById(R.id.accounts_edit_text);
            AccountPickerHelper.showAccountPicker(activity, accountsEditText, 12);
        }
    }

    /**
     * enableSync and global are true only when the on and global buttons are checked, so if
     * neither button of a pair is checked, the field reads as false.
     */
    @Override
    public void readEditorView(ViewGroup parent) {
        enableSync = ((RadioButton) parent.findViewById(R.id.on_radio_button)).isChecked();
        global = ((RadioButton) parent.findViewById(R.id.global_radio_button)).isChecked();

        EditText accountsEditText = (EditText) parent.findViewById(R.id.accounts_edit_text);
        accounts = accountsEditText.getText().toString();

        EditText syncAuthoritiesEditText = (EditText) parent.findViewById(R.id.sync_authorities_edit_text);
        syncAuthorities = syncAuthoritiesEditText.getText().toString();
    }

    /**
     * Compares the base fields through super.equals, then all four settings, with the string
     * fields compared by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SetAutoSyncStateAction that = (SetAutoSyncStateAction) o;

        if (enableSync != that.enableSync) {
            return false;
        }
        if (global != that.global) {
            return false;
        }
        if (!accounts.equals(that.accounts)) {
            return false;
        }
        return syncAuthorities.equals(that.syncAuthorities);
    }

    /**
     * Combines the same fields that equals compares, so equal actions get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enableSync ? 1 : 0);
        result = 31 * result + (global ? 1 : 0);
        result = 31 * result + accounts.hashCode();
        result = 31 * result + syncAuthorities.hashCode();
        return result;
    }

    /**
     * The filter searches the name and the raw pattern texts, not their variable-resolved forms.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), accounts, syncAuthorities);
    }

    /**
     * The account permission is requested in both modes, including global mode, which does not
     * read accounts.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(Permission.GET_ACCOUNTS);
    }
}
