/*
 * Checks whether Android automatic sync is on, either the device-wide master switch or one
 * account's setting for one sync authority, and reports the outcome to the running flow. execute
 * reads the master switch directly on the calling thread. In the specific mode it starts a
 * background task that resolves flow variables in the account and authority text, scans the device
 * accounts and their sync adapters, and reports from onFinished. The three settings fields are
 * saved by writeXml and restored by readXml, edited through createView and readFromView, and also
 * feed the default name, equals, hashCode and search matching.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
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

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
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

public class AutoSyncEnabledCondition extends Condition {

    private static final Logger LOG = Logger.getLogger(AutoSyncEnabledCondition.class.getName());

    /**
     * True selects the master sync switch; false selects the single account/authority pair. It
     * also picks the title form and decides whether the editor shows the account and authority
     * fields.
     */
    private boolean useGlobalSync = true;
    /**
     * Compared exactly with a built "label:name" string, where the label comes from
     * AccountPickerHelper's account type labels. It starts as an empty string rather than null
     * because equals and hashCode call methods on it.
     */
    private String accountName = "";
    /**
     * Compared exactly with SyncAdapterType.authority once flow variables have been resolved.
     */
    private String syncAuthority = "";

    @Override
    public String getDefaultName(Context context) {
        return buildTitle(context, useGlobalSync, accountName, syncAuthority);
    }

    /**
     * Takes the values as parameters instead of reading the fields, so the editor can build a live
     * title from widget state that is not yet saved. The global mode uses a fixed string.
     * Otherwise the account and authority are passed in that order to a format string.
     */
    private String buildTitle(Context context, boolean isUseGlobalSync, String accountName, String syncAuthority) {
        if (isUseGlobalSync) {
            return context.getResources().getString(R.string.condition_auto_sync_enabled_default_name);
        } else {
            return context.getResources().getString(R.string.condition_auto_sync_enabled_default_name_for_accounts_default_name, accountName, syncAuthority);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection,
                        final FlowItem flowElement, final ExecutionContext executionContext) {
        // The global check needs no account lookup and so runs synchronously. Any exception is
        // reported as a false result with an ActionException attached.
        if (useGlobalSync) {
            try {
                boolean enabled = ContentResolver.getMasterSyncAutomatically();

                //noinspection ConstantConditions
                flow.conditionEvaluated(flowContext, connection, (ConditionElement) flowElement, this, enabled, null, executionContext);
            } catch (Exception e) {
                //noinspection ConstantConditions
                flow.conditionEvaluated(flowContext, connection, (ConditionElement) flowElement, this, false, new ActionException("Could not check auto sync state", e), executionContext);
            }
        } else {
            // Captured for the background task, which passes it as the Context to AccountManager
            // and to the account type label lookup.
            final ActionManagerService actionManagerService = executionContext.getActionManager();

            // doInBackground does the scan and onFinished reports the result. A null result from
            // doInBackground means no account/adapter pair matched.
            new BackgroundTask2<Boolean>() {

                // Kept on the task rather than as locals so onFinished can put the resolved values
                // into its not-found message.
                String resolvedAccountName;
                String resolvedAuthority;

                @Override
                public Boolean doInBackground() {
                    resolvedAccountName = VariableResolver.formatWithFlowContext(flowContext, accountName);
                    resolvedAuthority = VariableResolver.formatWithFlowContext(flowContext, syncAuthority);

                    AccountManager accountManager = Preconditions.requireNonNull(AccountManager.get(actionManagerService));
                    Account[] accounts = accountManager.getAccounts();
                    HashMap<String, String> hashMap = AccountPickerHelper.getAccountTypeLabels(actionManagerService);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("force", true);

                    // An account whose type has no entry in the label map is skipped and can never
                    // match.
                    for (Account account : accounts) {
                        String accountLabel = hashMap.get(account.type);
                        if (accountLabel != null) {
                            // For example, label "Mail" and account name "a@x" give "Mail:a@x",
                            // which must equal the resolved account text character for character.
                            String accountNameAndLabel = accountLabel + ":" + account.name;

                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, LogFormatter.format(flow, AutoSyncEnabledCondition.this) + " Checking account " + accountNameAndLabel);
                            }

                            // An account can match by name and still have no matching adapter. In
                            // that case the loop goes on to the next account instead of stopping.
                            if (accountNameAndLabel.equals(resolvedAccountName)) {
                                if (LOG.isLoggable(Level.FINE)) {
                                    LOG.log(Level.FINE, LogFormatter.format(flow, AutoSyncEnabledCondition.this) + " Account matches pattern " + resolvedAccountName);
                                }

                                // An adapter counts only if it is user-visible, has the account's
                                // exact type, and has the exact resolved authority. The first
                                // adapter that passes decides the result.
                                for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
                                    if (syncAdapterType.isUserVisible() &&
                                            syncAdapterType.accountType.equals(account.type) &&
                                            syncAdapterType.authority.equals(resolvedAuthority)) {

                                        if (LOG.isLoggable(Level.FINE)) {
                                            LOG.log(Level.FINE, LogFormatter.format(flow, AutoSyncEnabledCondition.this) + " Authority " + syncAdapterType.authority + " matches pattern " + resolvedAuthority);
                                        }

                                        // Returns the per-account, per-authority sync setting,
                                        // which differs from the master switch read in the global
                                        // mode.
                                        return ContentResolver.getSyncAutomatically(account, syncAdapterType.authority);
                                    }
                                }
                            }
                        }
                    }

                    // Reached only when no account and adapter matched. onFinished turns this into
                    // a false result with a not-found error.
                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // Anything thrown inside this try falls to the catch below, which reports
                        // the condition again as false with the error attached. That includes a
                        // failure of getResult or of the first conditionEvaluated call.
                        Boolean enabled = getResult();
                        if (enabled == null) {
                            //noinspection ConstantConditions
                            flow.conditionEvaluated(flowContext, connection, (ConditionElement) flowElement, AutoSyncEnabledCondition.this, false, new ActionException("Account/authority not found: " + resolvedAccountName + "/" + resolvedAuthority), executionContext);
                        } else {
                            //noinspection ConstantConditions
                            flow.conditionEvaluated(flowContext, connection, (ConditionElement) flowElement, AutoSyncEnabledCondition.this, Boolean.TRUE.equals(enabled), null, executionContext);
                        }
                    } catch (Throwable t) {
                        // Logged only here, because this failure is the one raised while
                        // reporting, not while scanning.
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormatter.format(flow, AutoSyncEnabledCondition.this) + " failed", t);
                        }
                        //noinspection ConstantConditions
                        flow.conditionEvaluated(flowContext, connection, (ConditionElement) flowElement, AutoSyncEnabledCondition.this, false, new ActionException("Could not check auto sync state", t), executionContext);
                    }
                }
            }.start();
        }
    }

    /**
     * Writes five child elements in a fixed order. readXml does not depend on that order, since it
     * keys each value by its tag name.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean isExport) throws IOException {
        xmlSerializer
                .startTag("", "useDefaultName")
                .text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");
        xmlSerializer
                .startTag("", "name")
                .text(name)
                .endTag("", "name");
        xmlSerializer
                .startTag("", "global")
                .text(String.valueOf(useGlobalSync))
                .endTag("", "global");
        xmlSerializer
                .startTag("", "account")
                .text(accountName)
                .endTag("", "account");
        xmlSerializer.startTag("", "syncAuthority")
                .text(syncAuthority)
                .endTag("", "syncAuthority");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the most recent start tag. It is reset at every end tag, so whitespace
        // text between elements is not stored into the previous field.
        String tagName = null;
        int eventType;
        // Loops until the closing "condition" tag or the end of the document, and ignores unknown
        // tags. An empty element produces no TEXT event, so its field keeps its current value.
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case.
                            // Any other text, such as "yes", reads as false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("global".equals(tagName)) {
                            useGlobalSync = Boolean.parseBoolean(text);
                        } else if ("account".equals(tagName)) {
                            accountName = text;
                        } else if ("syncAuthority".equals(tagName)) {
                            syncAuthority = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returning here leaves the parser on the closing condition tag, so the caller
                    // can go on parsing from that point.
                    if ("condition".equals(xmlPullParser.getName())) {
                        // stop parsing if we reach this point. The data has been read.
                        return;
                    }
                    tagName = null;
                    break;
            }
        }
    }

    /**
     * Inflates the editor into parentLayout. When the passed condition is an
     * AutoSyncEnabledCondition, its saved values fill the widgets; otherwise the layout's own
     * defaults stay.
     */
    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup parentLayout, final Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_auto_sync_enabled, parentLayout);

        final RadioButton globalRadioButton = (RadioButton) parentLayout.findViewById(R.id.global_radio_button);
        final RadioButton specificRadioButton = (RadioButton) parentLayout.findViewById(R.id.specific_radio_button);
        final LinearLayout specificLinearLayout = (LinearLayout) parentLayout.findViewById(R.id.specific_linear_layout);
        final EditText accountEditText = (EditText) parentLayout.findViewById(R.id.account_edit_text);
        Button accountPickerButton = (Button) parentLayout.findViewById(R.id.account_picker_button);
        final EditText syncAuthorityEditText = (EditText) parentLayout.findViewById(R.id.sync_authority_edit_text);
        Button syncAuthorityPickerButton = (Button) parentLayout.findViewById(R.id.sync_authority_picker_button);

        if (condition instanceof AutoSyncEnabledCondition) {
            AutoSyncEnabledCondition typedCondition = (AutoSyncEnabledCondition) condition;

            if (typedCondition.useGlobalSync) {
                globalRadioButton.setChecked(true);
            } else {
                specificRadioButton.setChecked(true);
            }

            accountEditText.setText(typedCondition.accountName);
            syncAuthorityEditText.setText(typedCondition.syncAuthority);
        }

        // Applied once here for the initial radio state. The change listener is attached later and
        // would not fire for the prefilled state.
        updateSpecificVisibility(globalRadioButton, specificLinearLayout);

        ScriptHelper.attach(conditionActivity.getApplicationContext(), accountEditText);
        ScriptHelper.attach(conditionActivity.getApplicationContext(), syncAuthorityEditText);

        // One watcher is shared by both text fields. Any edit rebuilds the default name from the
        // current widget values, not from the saved fields.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildTitle(conditionActivity, globalRadioButton.isChecked(), accountEditText.getText().toString(), syncAuthorityEditText.getText().toString()));
            }
        };

        // Toggling the global button both shows or hides the specific fields and refreshes the
        // default name, because the title form depends on the mode.
        globalRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSpecificVisibility(globalRadioButton, specificLinearLayout);
                conditionActivity.setDefaultName(buildTitle(conditionActivity, globalRadioButton.isChecked(), accountEditText.getText().toString(), syncAuthorityEditText.getText().toString()));
            }
        });

        // The account picker opens only when PermissionUtils reports GET_ACCOUNTS as available.
        // Otherwise the click does nothing further here.
        accountPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionUtils.checkPermissions(conditionActivity, new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    AccountPickerHelper.showSyncAccountPicker(conditionActivity, accountEditText);
                }
            }
        });
        syncAuthorityPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountPickerHelper.showSyncAuthorityPickerWithoutAll(conditionActivity, syncAuthorityEditText);
            }
        });

        // The listeners are attached after the prefill setText calls, so filling the fields does
        // not trigger them. The initial name is set explicitly below instead.
        accountEditText.addTextChangedListener(textWatcher);
        syncAuthorityEditText.addTextChangedListener(textWatcher);

        conditionActivity.setDefaultName(buildTitle(conditionActivity, globalRadioButton.isChecked(), accountEditText.getText().toString(), syncAuthorityEditText.getText().toString()));
    }

    /**
     * Hides the account and authority fields while the global mode is checked, and shows them
     * otherwise.
     */
    private void updateSpecificVisibility(RadioButton globalRadioButton, LinearLayout specificLinearLayout) {
        specificLinearLayout.setVisibility(globalRadioButton.isChecked() ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks up the widgets by id in parentLayout, so it expects the layout that createView
     * inflated. It copies their current state into the three settings fields.
     */
    @Override
    public void readFromView(ViewGroup parentLayout) {
        RadioButton globalRadioButton = (RadioButton) parentLayout.findViewById(R.id.global_radio_button);
        EditText accountEditText = (EditText) parentLayout.findViewById(R.id.account_edit_text);
        EditText syncAuthorityEditText = (EditText) parentLayout.findViewById(R.id.sync_authority_edit_text);

        useGlobalSync = globalRadioButton.isChecked();
        accountName = accountEditText.getText().toString();
        syncAuthority = syncAuthorityEditText.getText().toString();
    }

    /**
     * Equal only when the superclass state matches and all three settings match exactly. String
     * comparison is case-sensitive.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AutoSyncEnabledCondition that = (AutoSyncEnabledCondition) o;

        if (useGlobalSync != that.useGlobalSync) return false;
        if (!accountName.equals(that.accountName)) return false;
        if (!syncAuthority.equals(that.syncAuthority)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 scheme, so equal
        // conditions give equal hashes.
        int result = super.hashCode();
        result = 31 * result + (useGlobalSync ? 1 : 0);
        result = 31 * result + accountName.hashCode();
        result = 31 * result + syncAuthority.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Lets a search find this condition by its name, account text or authority text.
        return stringMatcher.matches(getName(), accountName, syncAuthority);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parentLayout) {
        // Requires GET_ACCOUNTS in both modes, even though only the specific mode reads accounts.
        // parentLayout is not consulted.
        return new RequiredPermissions(Permission.GET_ACCOUNTS);
    }
}
