/*
 * Requests a manual sync for every account and sync authority that match two glob patterns, and
 * reports the outcome to the running flow. execute hands the scan to a BackgroundTask2:
 * doInBackground walks the accounts and their sync adapters, and onFinished calls
 * flow.actionFinished with either null or the thrown error. The two pattern fields are the
 * action's only own state. writeXml and readXml persist them, createEditorView and readEditorView
 * move them to and from the editor, and equals, hashCode and matchesFilter compare and search
 * them.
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
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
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

public class RequestSyncAction extends Action {

    private static final Logger logger = Logger.getLogger(RequestSyncAction.class.getName());

    /**
     * Both patterns start empty and are only ever assigned strings. equals and hashCode
     * dereference them without null checks, so they must stay non-null.
     */
    private String accountsPattern = "";
    private String syncAuthoritiesPattern = "";

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context, this.accountsPattern, this.syncAuthoritiesPattern);
    }

    /**
     * The patterns are taken as parameters rather than read from the fields, so the editor can
     * preview a name from text that has not been saved yet.
     */
    private String buildDefaultName(final Context context,
                                    final String accountsPattern,
                                    final String syncAuthoritiesPattern) {
        return context.getResources().getString(R.string.action_request_sync_default_name, accountsPattern, syncAuthoritiesPattern);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        // The account and sync-adapter scan runs in doInBackground. onFinished then reports to the
        // flow, success or failure, so the flow only continues after the scan has ended.
        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() {
                // Variables in the stored patterns are resolved against the flow context on every
                // run, so the same action can match different accounts in different runs.
                final String actualAccountsPattern = VariableResolver.formatWithFlowContext(context, accountsPattern);
                final String actualSyncAuthoritiesPattern = VariableResolver.formatWithFlowContext(context, syncAuthoritiesPattern);

                Account[] accounts = Preconditions.requireNonNull(AccountManager.get(service)).getAccounts();
                HashMap<String, String> accountTypesTitle = AccountPickerHelper.getAccountTypeLabels(service);
                Bundle extras = new Bundle();
                // SYNC_EXTRAS_MANUAL marks each request as user-initiated, which makes the sync
                // ignore the auto-sync settings and backoff. One Bundle is shared by every request
                // made in this run.
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                for (Account account : accounts) {
                    String accountTypeTitle = accountTypesTitle.get(account.type);
                    // Accounts whose type has no entry in the label map are skipped entirely and
                    // are never tested against the pattern.
                    if (accountTypeTitle != null) {
                        // The pattern is matched against "label:name". For example, label "Google"
                        // and account name "user" give "Google:user", which the glob "Google:*"
                        // matches.
                        String accountTitle = accountTypeTitle + ":" + account.name;
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, RequestSyncAction.this) + " Checking account " + accountTitle);
                        }
                        if (GlobUtils.matchesAnyGlob(accountTitle, actualAccountsPattern)) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, RequestSyncAction.this) + " Account matches pattern " + actualAccountsPattern);
                            }
                            //noinspection ConstantConditions
                            for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
                                if (syncAdapterType.isUserVisible() && syncAdapterType.accountType.equals(account.type)) {
                                    if (GlobUtils.matchesAnyGlob(syncAdapterType.authority, actualSyncAuthoritiesPattern)) {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.log(Level.FINE, LogFormatter.format(flow, RequestSyncAction.this) + " Authority " + syncAdapterType.authority + " matches pattern " + actualSyncAuthoritiesPattern);
                                        }
                                        //noinspection ConstantConditions
                                        int isSyncable = ContentResolver.getIsSyncable(account, syncAdapterType.authority);
                                        if (isSyncable > 0) {
                                            ContentResolver.requestSync(account, syncAdapterType.authority, extras);
                                            if (logger.isLoggable(Level.INFO)) {
                                                logger.log(Level.INFO, LogFormatter.format(flow, RequestSyncAction.this) + " Requesting sync " + accountTitle + ", " + syncAdapterType.authority);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // There is no result value. Any exception thrown above leaves doInBackground and
                // is handled in onFinished.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called before success is reported, so if it throws, the catch
                    // block reports that Throwable to the flow instead of null.
                    getResult();
                    flow.actionFinished(context, connection, (ActionElement) item, RequestSyncAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, RequestSyncAction.this) + " failed", t);
                    }
                    // The failure is passed to actionFinished rather than rethrown, so the flow
                    // decides how to go on after an error.
                    flow.actionFinished(context, connection, (ActionElement) item, RequestSyncAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(final ActionManagerService service,
                           final XmlSerializer serializer,
                           boolean writePublicInformationOnly) throws IOException {
        // Writes four child elements. Their tag names must match the ones readXml recognises, or
        // the values are lost on the next import.
        serializer
                .startTag("", "useDefaultName").text(String.valueOf(this.useDefaultName)).endTag("", "useDefaultName")
                .startTag("", "name").text(this.name).endTag("", "name")
                .startTag("", "accounts").text(this.accountsPattern).endTag("", "accounts")
                .startTag("", "syncAuthorities").text(this.syncAuthoritiesPattern).endTag("", "syncAuthorities");
    }

    @Override
    public void readXml(ActionManagerService service,
                            XmlPullParser parser,
                            final ImportState importState) throws IOException, XmlPullParserException {
        // currentTag holds the most recent start tag, and the next text event is stored into the
        // field of that name. Unknown tags are ignored. An empty element yields no text event, so
        // its field keeps its current value.
        String currentTag = null;

        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing "action" tag, which leaves the parser
                    // positioned for the caller. End of document also stops the loop, so a
                    // truncated file cannot spin it forever.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text between elements belongs to no tag
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // parseBoolean gives true only for "true", in any letter case. Any
                            // other text, including whitespace around it, gives false.
                            this.useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            this.name = text;
                        } else if ("accounts".equals(currentTag)) {
                            this.accountsPattern = text;
                        } else if ("syncAuthorities".equals(currentTag)) {
                            this.syncAuthoritiesPattern = text;
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity,
                               final ViewGroup viewParent,
                               ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_request_sync, viewParent);

        final EditText accountsEditText = (EditText) viewParent.findViewById(R.id.accounts_edit_text);
        Button accountPickerButton = (Button) viewParent.findViewById(R.id.account_picker_button);

        final EditText syncAuthoritiesEditText = (EditText) viewParent.findViewById(R.id.sync_authorities_edit_text);
        Button syncAuthoritiesPickerButton = (Button) viewParent.findViewById(R.id.sync_authorities_picker_button);

        // Existing values are loaded only when the config is a RequestSyncAction. Otherwise both
        // fields keep whatever the layout provides.
        if (actionConfig instanceof RequestSyncAction) {
            RequestSyncAction requestSyncAction = (RequestSyncAction) actionConfig;
            accountsEditText.setText(requestSyncAction.accountsPattern);
            syncAuthoritiesEditText.setText(requestSyncAction.syncAuthoritiesPattern);
        }

        ScriptHelper.attach(activity.getApplicationContext(), accountsEditText);
        ScriptHelper.attach(activity.getApplicationContext(), syncAuthoritiesEditText);

        // One watcher serves both fields. On any edit it rebuilds the default name from the
        // current text of both, never from the saved fields.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, accountsEditText.getText().toString(), syncAuthoritiesEditText.getText().toString()));
            }
        };

        accountPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when checkPermissions returns true for GET_ACCOUNTS.
                // Otherwise the click does nothing more here.
                if (PermissionUtils
                        .checkPermissions(activity,
                                new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    // Request code 12 must match the value checked in onActivityResult.
                    AccountPickerHelper.showAccountPicker(activity, accountsEditText, 12);
                }
            }
        });

        syncAuthoritiesPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionUtils
                        .checkPermissions(activity,
                                new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    AccountPickerHelper.showSyncAuthorityPicker(activity, syncAuthoritiesEditText);
                }
            }
        });

        // The watchers are attached after the fields were prefilled, so that setText did not
        // trigger them. The call below sets the initial default name instead.
        accountsEditText.addTextChangedListener(textWatcher);
        syncAuthoritiesEditText.addTextChangedListener(textWatcher);

        activity.setDefaultName(buildDefaultName(activity, accountsEditText.getText().toString(), syncAuthoritiesEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(final ActionActivity activity,
                                 final ViewGroup viewParent,
                                 final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // Only an OK result for request code 12 that carries data reopens the account picker for
        // the accounts field, using the same code. All other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 12 && data != null) {
            AccountPickerHelper.showAccountPicker(activity, (EditText) viewParent.findViewById(R.id.accounts_edit_text), requestCode);
        }
    }

    @Override
    public void readEditorView(ViewGroup viewParent) {
        // Copies the editor text back into the fields, reversing the prefill done in
        // createEditorView.
        EditText accountsEditText = (EditText) viewParent.findViewById(R.id.accounts_edit_text);
        this.accountsPattern = accountsEditText.getText().toString();

        EditText syncAuthoritiesEditText = (EditText) viewParent.findViewById(R.id.sync_authorities_edit_text);
        this.syncAuthoritiesPattern = syncAuthoritiesEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two actions are equal only if they share the exact class, superclass state and both
        // pattern strings.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RequestSyncAction that = (RequestSyncAction) o;
        if (!this.accountsPattern.equals(that.accountsPattern)) return false;
        return this.syncAuthoritiesPattern.equals(that.syncAuthoritiesPattern);
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, using the usual multiply-by-31 scheme, so
        // equal actions get equal hashes.
        int result = super.hashCode();
        result = 31 * result + this.accountsPattern.hashCode();
        result = 31 * result + this.syncAuthoritiesPattern.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(final StringMatcher stringMatcher) {
        // A filter hit on the name or on either pattern string selects this action.
        return stringMatcher.matches(getName(), this.accountsPattern, this.syncAuthoritiesPattern);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewParent) {
        // GET_ACCOUNTS is required whatever the editor shows; viewParent is not consulted.
        return new RequiredPermissions(Permission.GET_ACCOUNTS);
    }
}
