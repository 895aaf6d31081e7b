/*
 * Sends an email through the Gmail SMTP server as one step of a flow, signing in either with an
 * OAuth2 token for a Google account on the device or with an account name and password. execute
 * hands the work to a BackgroundTask2, which waits for the network, resolves every text field
 * against the flow's variables, checks the attachments and then sends. Its onFinished reports
 * success or failure back to the flow. The editor side fills the views in createEditorView, starts
 * the account, file and contact pickers, and receives their results in onActivityResult by request
 * code; readEditorView copies the views back into the fields. writeXml and readXml persist every
 * field except the password, which lives encrypted in private shared preferences under a key built
 * from the action's name; clearPassword removes that entry.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.mail.OAuthMailSender;
import ch.talnofen.ppam.androidautomagic.mail.PasswordMailSender;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.MessageFormat;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action which sends an email to an email address using a Gmail account.
 */
public class MailGmailAction extends Action {
    /**
     * Shared by all instances; each log call checks isLoggable first, so message strings are only
     * built when that level is enabled.
     */
    private static final Logger logger = Logger.getLogger(MailGmailAction.class.getName());

    /**
     * Selects the sign-in path in execute: true uses an OAuth2 token for deviceAccount on port 587
     * by default, false uses mailAccount and password on port 465 by default. writeXml also uses
     * it to decide whether the stored password is kept or removed.
     */
    private boolean oauth = false;
    /**
     * Name of a Google account on the device, matched exactly by findAccount. In the OAuth path it
     * is used as it stands, without variable resolution, both as the SMTP login and as the sender
     * address.
     */
    private String deviceAccount = "";
    /**
     * Login and sender address for the password path; like the other text fields, it may hold
     * variables that execute resolves against the flow context at send time.
     */
    private String mailAccount = "";
    /**
     * Never written into the flow XML: writeXml stores it encrypted in the private ActionMailGmail
     * preferences, and readXml reloads it as soon as the name element is read.
     */
    private String password = "";
    /**
     * May hold several addresses; the contact picker appends to it when the text ends with a
     * comma.
     */
    private String receiver = "";
    private String replyTo = "";
    private String subject = "";
    private String body = "";
    private MessageFormat contentMimeType = MessageFormat.TEXT_PLAIN;
    /**
     * Files to attach, separated by commas or newlines; execute turns newlines into commas before
     * splitting, and rejects paths that are missing or are directories.
     */
    private String attachments = "";

    /**
     * Built from the current subject and receiver through the same format string the editor uses,
     * so the label follows both values.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, subject, receiver);
    }

    /**
     * Fills the action_mail_gmail_default_name resource with subject as the first format argument
     * and receiver as the second; the editor also calls it with the live field text before
     * anything is saved.
     */
    private String buildDisplayName(Context context, String subject, String receiver) {
        return context.getResources().getString(R.string.action_mail_gmail_default_name, subject, receiver);
    }

    /**
     * The setters store raw text; any variable references inside it are resolved only when execute
     * runs, not here.
     */
    public void setMailAccount(String mailAccount) {
        this.mailAccount = mailAccount;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns at once. The work runs in a BackgroundTask2 started at the end, and the flow learns
     * of success or failure only from onFinished, so returning from this method does not mean the
     * mail was sent.
     */
    @Override
    public void execute(
            final Flow flow,
            final FlowContext flowContext,
            final FlowConnection connection,
            final FlowItem item,
            final ExecutionContext executionContext) {

        // Serves as the Context for the network wait, the preferences, the account manager and the
        // string resources, because the action itself holds no Context.
        final ActionManagerService actionManager = executionContext.getActionManager();

        new BackgroundTask2() {
            // Kept as fields of the task rather than as locals so that onFinished can quote the
            // resolved address in the invalid-address message; both are assigned before any
            // sending starts.
            String resolvedReceiver;
            String resolvedReplyTo;

            @Override
            public Object doInBackground() throws AuthenticatorException, OperationCanceledException, IOException, URISyntaxException, MessagingException {
                return send();
            }

            // The steps run in a fixed order: wait for the network, resolve every text field,
            // check all attachments, then sign in and send. Any failure throws and skips the rest,
            // so no mail goes out when even one attachment fails the checks.
            public Void send() throws AuthenticatorException, OperationCanceledException, IOException, URISyntaxException, MessagingException {
                // Waits up to 10000 ms, ten seconds, for connectivity; a false result becomes an
                // ActionException carrying the localized network message.
                if (!NetworkUtils.waitForNetwork(actionManager, 10000L)) {
                    throw new ActionException(actionManager.getString(R.string.network_not_available));
                }

                // Each field is resolved against this flow run's variables at send time, so the
                // same action can send different content on each run.
                String resolvedMailAccount = VariableResolver.formatWithFlowContext(flowContext, mailAccount);
                String resolvedPassword = VariableResolver.formatWithFlowContext(flowContext, password);
                resolvedReceiver = VariableResolver.formatWithFlowContext(flowContext, receiver);
                resolvedReplyTo = VariableResolver.formatWithFlowContext(flowContext, replyTo);
                String resolvedSubject = VariableResolver.formatWithFlowContext(flowContext, subject);
                String resolvedBody = VariableResolver.formatWithFlowContext(flowContext, body);
                // Newlines become commas, so a list typed one file per line parses the same as a
                // comma list; for example, "a.txt\nb.txt" becomes "a.txt,b.txt" and yields two
                // files.
                String resolvedAttachments = VariableResolver.formatWithFlowContext(flowContext, attachments).replace('\n', ',');

                ArrayList<VirtualFile> attachmentFiles = new ArrayList<VirtualFile>();
                for (String attachment : ListParser.parseLine(resolvedAttachments)) {
                    VirtualFile file = new VirtualFile(attachment);
                    // These checks run before any connection is opened, so a bad entry stops the
                    // send with the offending path in the message, even though the senders are
                    // later told to ignore missing attachments.
                    if (!file.exists()) {
                        throw new ActionException("File to attach does not exist: " + file);
                    }
                    if (file.isDirectory()) {
                        throw new ActionException("Can not attach directory: " + file);
                    }
                    attachmentFiles.add(file);
                }

                // Both branches start from the Gmail SMTP host and differ in default port,
                // credentials and sender class.
                if (oauth) {
                    String smtpHost = "smtp.gmail.com";
                    int smtpPort = 587;

                    // An optional preference overrides the host and, when it gives one, the port;
                    // the value is parsed as the authority of an smtp URI. For example,
                    // "relayhost:2525" gives host relayhost and port 2525, while "relayhost" alone
                    // leaves getPort at -1 and keeps 587.
                    String alternateGmailHostWorkaround = PreferenceManager.getDefaultSharedPreferences(actionManager).getString("alternate_gmail_host_workaround", "");
                    if (!"".equals(alternateGmailHostWorkaround.trim())) {
                        URI uri = new URI("smtp://" + alternateGmailHostWorkaround);
                        smtpHost = uri.getHost();
                        int newPort = uri.getPort();
                        if (newPort != -1) {
                            smtpPort = newPort;
                        }
                    }

                    AccountManager accountManager = AccountManager.get(actionManager);
                    // A missing account gets one message when the name is empty and another when
                    // the name is not among the device's Google accounts.
                    Account account = findAccount(accountManager, deviceAccount);
                    if (account == null) {
                        if ("".equals(deviceAccount)) {
                            throw new ActionException("Please select a valid account");
                        } else {
                            throw new ActionException("Account " + deviceAccount + " does not exist, please select a valid account");
                        }
                    }

                    // getResult blocks until the account manager answers, which is only acceptable
                    // because this runs on the background thread. The scope limits the token to
                    // sending mail, and true asks the system to notify the user if sign-in is
                    // needed.
                    Bundle getAuthTokenBundle = accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/gmail.send", true, null, null).getResult();

                    // The first token may be a cached one. Invalidating it for the Google account
                    // type means the second request below cannot hand back that same cached value.
                    String oauthToken1 = getAuthTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
                    if (oauthToken1 != null) {
                        accountManager.invalidateAuthToken("com.google", oauthToken1);
                    }

                    getAuthTokenBundle = accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/gmail.send", true, null, null).getResult();

                    String oauthToken = getAuthTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // A null token after the fresh request stops the action with a login message
                    // instead of attempting to send.
                    if (oauthToken == null) {
                        throw new ActionException("Authentication failed when sending mail, please login again");
                    }

                    // The unresolved deviceAccount is the login paired with the token, and it is
                    // passed to send again as the from address.
                    OAuthMailSender mailService = new OAuthMailSender(smtpHost, smtpPort, deviceAccount, oauthToken);

                    mailService.send(
                            resolvedSubject,
                            resolvedBody,
                            contentMimeType,
                            deviceAccount,
                            resolvedReceiver,
                            resolvedReplyTo,
                            attachmentFiles,
                            OAuthMailSender.MissingAttachmentMode.IGNORE_MISSING);
                } else {
                    // Port 465 is the default here, against 587 on the OAuth path. The same
                    // preference override applies, so a port set there replaces the default on
                    // both paths.
                    String smtpHost = "smtp.gmail.com";
                    int smtpPort = 465;

                    String alternateGmailHostWorkaround = PreferenceManager.getDefaultSharedPreferences(actionManager).getString("alternate_gmail_host_workaround", "");
                    if (!"".equals(alternateGmailHostWorkaround.trim())) {
                        URI uri = new URI("smtp://" + alternateGmailHostWorkaround);
                        smtpHost = uri.getHost();
                        int newPort = uri.getPort();
                        if (newPort != -1) {
                            smtpPort = newPort;
                        }
                    }

                    // Uses the resolved account and password, so both may come from flow
                    // variables.
                    PasswordMailSender mailService = new PasswordMailSender(smtpHost, smtpPort, resolvedMailAccount, resolvedPassword);

                    mailService.send(
                            resolvedSubject,
                            resolvedBody,
                            contentMimeType,
                            resolvedMailAccount,
                            resolvedReceiver,
                            resolvedReplyTo,
                            attachmentFiles,
                            PasswordMailSender.MissingAttachmentMode.IGNORE_MISSING);
                }

                // The value is unused; onFinished calls getResult only to bring back an exception.
                return null;
            }

            // Calls getResult to surface any exception from send, then reports to
            // flow.actionFinished: a null error on success, a localized ActionException for
            // authentication or address failures, and otherwise the original throwable. The
            // specific catch clauses must stay ahead of the Throwable clause.
            @Override
            protected void onFinished() {
                try {
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, MailGmailAction.this, null, executionContext);
                } catch (AuthenticationFailedException e) {
                    // Login failures are logged at INFO with a hint about app-specific passwords,
                    // then reported with the Gmail authentication message, with the cause kept
                    // attached.
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, MailGmailAction.this)
                                + " Login failed. Please verify your username and password. Generate an app specific password if you have enabled 2-step verification.", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, MailGmailAction.this,
                            new ActionException(actionManager.getString(R.string.authentication_failed_gmail), e), executionContext);
                } catch (AddressException e) {
                    // Reported with the resolved receiver text inserted into the localized
                    // invalid-address message, keeping the cause attached.
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, MailGmailAction.this) + " Mail address is not valid: " + resolvedReceiver + ".", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, MailGmailAction.this,
                            new ActionException(actionManager.getString(R.string.invalid_email_address, resolvedReceiver), e), executionContext);
                } catch (Throwable t) {
                    // Everything else, including an ActionException from the checks in send, is
                    // logged at SEVERE and passed to the flow unchanged.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, MailGmailAction.this), t);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, MailGmailAction.this, t, executionContext);
                }
            }
        }.start();
    }

    /**
     * Scans the device's Google accounts for an exact, case-sensitive name match and returns null
     * when none matches, including when the device has no such accounts. The editor callers wrap
     * it in a catch for SecurityException.
     */
    private Account findAccount(AccountManager accountManager, String accountName) {
        Account account = null;
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account a : accounts) {
            if (accountName.equals(a.name)) {
                account = a;
                break;
            }
        }
        return account;
    }

    /**
     * Writes one element per field except the password. The password goes to the ActionMailGmail
     * private preferences under getName() plus ".password" with newlines flattened: encrypted in
     * password mode, removed in OAuth mode. readXml and clearPassword build the same key, so the
     * three must stay in step. Preference errors are only logged, and the XML elements are already
     * written by then.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean simpleMode) throws IOException {
        // These element names are the tag names readXml matches; renaming one on either side loses
        // that field on import.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "oauth").text(String.valueOf(oauth)).endTag("", "oauth");
        serializer.startTag("", "deviceAccount").text(deviceAccount).endTag("", "deviceAccount");
        serializer.startTag("", "mailAccount").text(mailAccount).endTag("", "mailAccount");
        serializer.startTag("", "receiver").text(receiver).endTag("", "receiver");
        serializer.startTag("", "replyTo").text(replyTo).endTag("", "replyTo");
        serializer.startTag("", "subject").text(subject).endTag("", "subject");
        serializer.startTag("", "body").text(body).endTag("", "body");
        // The enum constant's name is written and readXml turns it back with valueOf, so renaming
        // a MessageFormat constant would make existing saved values unreadable.
        serializer.startTag("", "contentMimeType").text(contentMimeType.name()).endTag("", "contentMimeType");
        serializer.startTag("", "attachments").text(attachments).endTag("", "attachments");

        try {
            SharedPreferences prefs = actionManager.getSharedPreferences("ActionMailGmail", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (oauth) {
                editor.remove(PreferencesUtils.flattenNewlines(getName() + ".password"));
                PreferencesUtils.saveEditor(editor);
            } else {
                editor.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionMailGmail", password));
                PreferencesUtils.saveEditor(editor);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    /**
     * A pull loop that remembers the last opened tag and applies the next text event to the
     * matching field. It returns at the closing action tag or at the end of the document. An
     * element with no text yields no TEXT event, so that field keeps its current value.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag after each closing tag keeps whitespace between elements
                    // from being applied to the previous field.
                    currentTag = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            // The stored password is looked up as soon as the name is known,
                            // because the key comes from getName(). A password element that comes
                            // later in the same XML overwrites the loaded value.
                            name = text;

                            try {
                                SharedPreferences prefs = actionManager.getSharedPreferences("ActionMailGmail", Context.MODE_PRIVATE);
                                String encryptedPassword = prefs.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                                if (encryptedPassword != null) {
                                    // Decryption or preference errors are logged and leave
                                    // password at its current value, so an unreadable entry does
                                    // not stop the import.
                                    password = CryptoUtils.decrypt("ActionMailGmail", encryptedPassword);
                                }
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, LogFormatter.format(this), e);
                                }
                            }

                        } else if ("oauth".equals(currentTag)) {
                            oauth = Boolean.parseBoolean(text);
                        } else if ("deviceAccount".equals(currentTag)) {
                            deviceAccount = text;
                        } else if ("mailAccount".equals(currentTag)) {
                            mailAccount = text;
                        } else if ("password".equals(currentTag)) {
                            password = text;
                        } else if ("receiver".equals(currentTag)) {
                            receiver = text;
                        } else if ("replyTo".equals(currentTag)) {
                            replyTo = text;
                        } else if ("subject".equals(currentTag)) {
                            subject = text;
                        } else if ("body".equals(currentTag)) {
                            body = text;
                        } else if ("contentMimeType".equals(currentTag)) {
                            contentMimeType = MessageFormat.valueOf(text);
                        } else if ("attachments".equals(currentTag)) {
                            attachments = text;
                        }
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    /**
     * Removes only the stored encrypted password for this action's current name, using the same
     * key as writeXml; errors are logged, not thrown.
     */
    public void clearPassword(ActionManagerService actionManager) {
        try {
            SharedPreferences prefs = actionManager.getSharedPreferences("ActionMailGmail", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PreferencesUtils.flattenNewlines(getName() + ".password"));
            PreferencesUtils.saveEditor(editor);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    /**
     * Inflates the layout into rootView, copies values from currentAction when it is a
     * MailGmailAction, wires up validation, the pickers and name updates, and then sets the
     * initial default name. Request codes 12, 9, 10 and 11 used here are the ones onActivityResult
     * dispatches on.
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup rootView, ActionConfig currentAction) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_mail_gmail, rootView);

        final RadioButton oauthRadioButton = rootView.findViewById(R.id.oauth_radio_button);
        RadioButton passwordRadioButton = rootView.findViewById(R.id.password_radio_button);
        final LinearLayout oauthLinearLayout = rootView.findViewById(R.id.oauth_linear_layout);
        final LinearLayout passwordLinearLayout = rootView.findViewById(R.id.password_linear_layout);
        final EditText deviceAccountEditText = rootView.findViewById(R.id.device_account_edit_text);
        Button deviceAccountPickerButton = rootView.findViewById(R.id.device_account_picker_button);
        EditText mailAccountEditText = rootView.findViewById(R.id.mail_account_edit_text);
        EditText passwordEditText = rootView.findViewById(R.id.password_edit_text);
        final EditText receiverEditText = rootView.findViewById(R.id.receiver_edit_text);
        Button receiverPickerButton = rootView.findViewById(R.id.receiver_picker_button);
        final EditText replyToEditText = rootView.findViewById(R.id.reply_to_edit_text);
        Button replyToPickerButton = rootView.findViewById(R.id.reply_to_picker_button);
        final EditText subjectEditText = rootView.findViewById(R.id.subject_edit_text);
        final EditText bodyEditText = rootView.findViewById(R.id.body_edit_text);

        final Spinner contentMimeTypeEditText = rootView.findViewById(R.id.content_mime_type_spinner);
        // The selection below is set by ordinal, and readEditorView reads it back through
        // MessageFormat.values(), so the spinner entries must follow the enum's declaration order.
        SpinnerUtils.populateEnumSpinner(activity, contentMimeTypeEditText, "MailContentMimeType.", MessageFormat.class);
        final EditText attachmentsEditText = rootView.findViewById(R.id.attachment_file_list_edit_text);
        Button filePickerButton = rootView.findViewById(R.id.file_picker_button);

        // For any other currentAction the fields stay empty and neither radio button is checked,
        // so updateAuthVisibility shows the password section.
        if (currentAction instanceof MailGmailAction) {
            MailGmailAction action = (MailGmailAction) currentAction;
            deviceAccountEditText.setText(action.deviceAccount);
            mailAccountEditText.setText(action.mailAccount);
            passwordEditText.setText(action.password);
            receiverEditText.setText(action.receiver);
            replyToEditText.setText(action.replyTo);
            subjectEditText.setText(action.subject);
            bodyEditText.setText(action.body);
            contentMimeTypeEditText.setSelection(action.contentMimeType.ordinal());
            attachmentsEditText.setText(action.attachments);

            if (action.oauth) {
                oauthRadioButton.setChecked(true);
            } else {
                passwordRadioButton.setChecked(true);
            }
        }

        // Both contact-picker buttons are hidden when no installed activity handles picking an
        // email from contacts, so they can only be clicked when such a picker exists.
        List<ResolveInfo> emailAppList = activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI), 0);
        receiverPickerButton.setVisibility(emailAppList.isEmpty() ? View.GONE : View.VISIBLE);
        replyToPickerButton.setVisibility(emailAppList.isEmpty() ? View.GONE : View.VISIBLE);

        // Flags the account field at once when its text names no Google account; a
        // SecurityException from listing accounts is logged so the editor still opens.
        try {
            validateAccount(activity, deviceAccountEditText);
        } catch (SecurityException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not validate account", e);
            }
        }

        // deviceAccountEditText gets no script helper; execute likewise uses deviceAccount without
        // variable resolution.
        ScriptHelper.attach(activity.getApplicationContext(), mailAccountEditText);
        ScriptHelper.attach(activity.getApplicationContext(), passwordEditText);
        ScriptHelper.attach(activity.getApplicationContext(), receiverEditText);
        ScriptHelper.attach(activity.getApplicationContext(), replyToEditText);
        ScriptHelper.attach(activity.getApplicationContext(), subjectEditText);
        ScriptHelper.attach(activity.getApplicationContext(), bodyEditText);
        ScriptHelper.attach(activity.getApplicationContext(), attachmentsEditText);

        // Called once before the listeners are set, so the initial checked state already decides
        // which section is visible.
        updateAuthVisibility(oauthRadioButton, oauthLinearLayout, passwordLinearLayout);

        // Recomputes the default name from subject and receiver whenever any of the watched fields
        // changes.
        SimpleTextWatcher displayNameTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                activity.setDefaultName(buildDisplayName(activity, subjectEditText.getText().toString(), receiverEditText.getText().toString()));
            }
        };

        // Ignores its arguments and rereads oauthRadioButton, so it gives the same result
        // whichever of the two buttons fires it.
        CompoundButton.OnCheckedChangeListener authCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    validateAccount(activity, deviceAccountEditText);
                } catch (SecurityException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not validate account", e);
                    }
                }
                updateAuthVisibility(oauthRadioButton, oauthLinearLayout, passwordLinearLayout);
            }
        };
        oauthRadioButton.setOnCheckedChangeListener(authCheckChangeListener);
        passwordRadioButton.setOnCheckedChangeListener(authCheckChangeListener);

        receiverEditText.addTextChangedListener(displayNameTextWatcher);
        subjectEditText.addTextChangedListener(displayNameTextWatcher);
        bodyEditText.addTextChangedListener(displayNameTextWatcher);
        attachmentsEditText.addTextChangedListener(displayNameTextWatcher);

        deviceAccountPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser starts only when the accounts permission is granted; its result
                // arrives in onActivityResult with request code 12.
                if (ch.talnofen.ppam.androidautomagic.util.PermissionUtils.hasRequiredPermissions(activity, new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    AccountPickerHelper.startAccountChooser(activity, new String[]{"com.google"}, 12);
                }
            }
        });

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last entry of the current list is passed as the starting selection; the
                // result arrives with request code 9.
                Intent intent = new Intent(activity, FilePickerActivity.class);
                String files = attachmentsEditText.getText().toString();
                intent.putExtra("selectedFile", ListParser.lastField(files));
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        receiverPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent contactEmailIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
                    // Request code 10 fills the receiver; the reply-to button below uses 11 for
                    // the same picker.
                    activity.startActivityForResult(contactEmailIntent, 10);
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not show email picker", e);
                    }
                }
            }
        });

        replyToPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent contactEmailIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
                    activity.startActivityForResult(contactEmailIntent, 11);
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not show email picker", e);
                    }
                }
            }
        });

        // Sets the name once for the loaded values, because the watchers were added after setText
        // and only fire on later edits.
        activity.setDefaultName(buildDisplayName(activity, subjectEditText.getText().toString(), receiverEditText.getText().toString()));
    }

    /**
     * Only sets or clears an error hint on the field; it neither changes the text nor blocks
     * saving.
     */
    private void validateAccount(ActionActivity activity, EditText deviceAccountEditText) {
        AccountManager accountManager = AccountManager.get(activity);
        Account account = findAccount(accountManager, deviceAccountEditText.getText().toString());

        if (account == null) {
            deviceAccountEditText.setError(activity.getString(R.string.select_an_account));
        } else {
            deviceAccountEditText.setError(null);
        }
    }

    /**
     * Exactly one of the two sections is visible at a time, chosen by the OAuth radio button
     * alone.
     */
    private void updateAuthVisibility(RadioButton oauthRadioButton, LinearLayout oauthLinearLayout, LinearLayout passwordLinearLayout) {
        oauthLinearLayout.setVisibility(oauthRadioButton.isChecked() ? View.VISIBLE : View.GONE);
        passwordLinearLayout.setVisibility(oauthRadioButton.isChecked() ? View.GONE : View.VISIBLE);
    }

    /**
     * Dispatches on request code and acts only on RESULT_OK; canceled results and unknown codes
     * change nothing.
     */
    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup rootView, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            String accountName = null;
            if (data != null) {
                // authAccount is the account-name extra. If it is missing, the field keeps its
                // text and a token is still requested for that text.
                accountName = data.getStringExtra("authAccount");
                EditText deviceAccountEditText = rootView.findViewById(R.id.device_account_edit_text);
                if (accountName != null) {
                    deviceAccountEditText.setText(accountName);
                }
                // Requesting a token here, with an activity at hand, lets the system show any
                // permission prompt before the flow later runs in the background.
                requestAuthToken(activity, deviceAccountEditText);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            if (data != null) {
                String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText attachmentsEditText = rootView.findViewById(R.id.attachment_file_list_edit_text);
                    String files = attachmentsEditText.getText().toString();

                    // Picking a file appends only when the text ends with a separator; otherwise
                    // the whole field is replaced by the escaped path. For example, "a.txt," plus
                    // b.txt becomes a list of a.txt and b.txt, while "a.txt" plus b.txt becomes
                    // just b.txt.
                    if (files.endsWith(",")) {
                        List<String> directoriesList = ListParser.parseLine(files.substring(0, files.length() - 1).trim());
                        directoriesList.add(selectedFile);
                        attachmentsEditText.setText(ListParser.joinFields(directoriesList));
                        attachmentsEditText.setSelection(attachmentsEditText.getText().length());
                    } else if (files.endsWith("\n")) {
                        String commaDirectories = files.replace('\n', ',');
                        List<String> directoriesList = ListParser.parseLine(commaDirectories.substring(0, commaDirectories.length() - 1).trim());
                        directoriesList.add(selectedFile);
                        attachmentsEditText.setText(ListParser.joinFieldsWithSeparator(directoriesList, "\n"));
                        attachmentsEditText.setSelection(attachmentsEditText.getText().length());
                    } else {
                        attachmentsEditText.setText(ListParser.escape(selectedFile));
                        attachmentsEditText.setSelection(attachmentsEditText.getText().length());
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            if (data != null) {
                try {
                    Uri contactUri = data.getData();
                    if (contactUri != null) {
                        // Only the ADDRESS column, index 1, is read, and only the first row is
                        // used.
                        String[] projection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS};
                        Cursor cursor = activity.getContentResolver().query(contactUri, projection, null, null, null);

                        if (cursor != null) {
                            try {
                                if (cursor.moveToNext()) {
                                    String email = cursor.getString(1);

                                    if (email != null) {
                                        EditText receiverEditText = rootView.findViewById(R.id.receiver_edit_text);
                                        String value = receiverEditText.getText().toString().trim();

                                        // Trimmed text ending in a comma gets the picked address
                                        // appended to the parsed list; any other text, including
                                        // empty text, is replaced by the address.
                                        if (value.endsWith(",")) {
                                            List<String> receiverList = ListParser.parseLine(value.substring(0, value.length() - 1));
                                            receiverList.add(email);
                                            receiverEditText.setText(ListParser.joinFields(receiverList));
                                            receiverEditText.setSelection(receiverEditText.getText().length());
                                        } else {
                                            receiverEditText.setText(email);
                                        }
                                    }
                                }
                            } finally {
                                // Closed in finally so the cursor is released even when reading a
                                // row or setting the text throws.
                                cursor.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Failed to pick email address", e);
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            // Same steps as the receiver case, applied to the reply-to field.
            if (data != null) {
                try {
                    Uri contactUri = data.getData();
                    if (contactUri != null) {
                        String[] projection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS};
                        Cursor cursor = activity.getContentResolver().query(contactUri, projection, null, null, null);

                        if (cursor != null) {
                            try {
                                if (cursor.moveToNext()) {
                                    String email = cursor.getString(1);

                                    if (email != null) {
                                        EditText replyToEditText = rootView.findViewById(R.id.reply_to_edit_text);
                                        String value = replyToEditText.getText().toString().trim();

                                        if (value.endsWith(",")) {
                                            List<String> receiverList = ListParser.parseLine(value.substring(0, value.length() - 1));
                                            receiverList.add(email);
                                            replyToEditText.setText(ListParser.joinFields(receiverList));
                                            replyToEditText.setSelection(replyToEditText.getText().length());
                                        } else {
                                            replyToEditText.setText(email);
                                        }
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Failed to pick email address", e);
                    }
                }
            }
        }
    }

    /**
     * Empty text only sets an error. Otherwise a modal progress dialog is shown and getAuthToken
     * runs with the activity so the system can prompt the user. The callback dismisses the dialog,
     * keeps the name on success, clears it on cancellation or error, and then revalidates.
     */
    private void requestAuthToken(final ActionActivity activity, final EditText deviceAccountEditText) {
        final String accountName = deviceAccountEditText.getText().toString();
        if ("".equals(accountName)) {
            deviceAccountEditText.setError(activity.getString(R.string.select_an_account));
        } else {
            AccountManager accountManager = AccountManager.get(activity);
            Account account = findAccount(accountManager, accountName);

            final ProgressDialog progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.progress_please_wait_message), true);

            AccountManagerCallback<Bundle> authAccountCallback = new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                    try {
                        // dismiss can throw IllegalArgumentException when the dialog's window is
                        // no longer attached; that is ignored so the result is still handled.
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) { /* ignore */ }

                    try {
                        Bundle result = accountManagerFuture.getResult();
                        String oauthToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                        // A null token is only logged and the account name is kept; execute
                        // fetches its own token at send time.
                        if (oauthToken == null) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, "OAuth Token is not available");
                            }
                        }
                        deviceAccountEditText.setText(accountName);
                        validateAccount(activity, deviceAccountEditText);
                    } catch (OperationCanceledException e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Operation cancelled", e);
                        }
                        deviceAccountEditText.setText("");
                        validateAccount(activity, deviceAccountEditText);
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Failed to get OAuth token", e);
                        }
                        deviceAccountEditText.setText("");
                        validateAccount(activity, deviceAccountEditText);
                    }
                }
            };

            // With a null handler the callback runs on the main thread, which it needs because it
            // changes views.
            accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/gmail.send", null, activity, authAccountCallback, null);
        }
    }

    /**
     * Copies every view value back into the fields, the inverse of the fill in createEditorView;
     * the OAuth radio state alone decides oauth.
     */
    @Override
    public void readEditorView(ViewGroup rootView) {
        oauth = ((RadioButton) rootView.findViewById(R.id.oauth_radio_button)).isChecked();
        deviceAccount = ((EditText) rootView.findViewById(R.id.device_account_edit_text)).getText().toString();
        mailAccount = ((EditText) rootView.findViewById(R.id.mail_account_edit_text)).getText().toString();
        password = ((EditText) rootView.findViewById(R.id.password_edit_text)).getText().toString();
        receiver = ((EditText) rootView.findViewById(R.id.receiver_edit_text)).getText().toString();
        replyTo = ((EditText) rootView.findViewById(R.id.reply_to_edit_text)).getText().toString();
        subject = ((EditText) rootView.findViewById(R.id.subject_edit_text)).getText().toString();
        body = ((EditText) rootView.findViewById(R.id.body_edit_text)).getText().toString();
        contentMimeType = MessageFormat.values()[((Spinner) rootView.findViewById(R.id.content_mime_type_spinner)).getSelectedItemPosition()];
        attachments = ((EditText) rootView.findViewById(R.id.attachment_file_list_edit_text)).getText().toString();
    }

    /**
     * Compares the superclass state and every field, including password, so two actions that
     * differ only in password are unequal; hashCode mixes the same fields so the two stay
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MailGmailAction that = (MailGmailAction) o;

        if (oauth != that.oauth) return false;
        if (!deviceAccount.equals(that.deviceAccount)) return false;
        if (!mailAccount.equals(that.mailAccount)) return false;
        if (!password.equals(that.password)) return false;
        if (!receiver.equals(that.receiver)) return false;
        if (!replyTo.equals(that.replyTo)) return false;
        if (!subject.equals(that.subject)) return false;
        if (!body.equals(that.body)) return false;
        if (contentMimeType != that.contentMimeType) return false;
        return attachments.equals(that.attachments);
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier mix: for example, from a superclass hash of 1, oauth true gives
        // 31 * 1 + 1 = 32 before deviceAccount is folded in.
        int result = super.hashCode();
        result = 31 * result + (oauth ? 1 : 0);
        result = 31 * result + deviceAccount.hashCode();
        result = 31 * result + mailAccount.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + receiver.hashCode();
        result = 31 * result + replyTo.hashCode();
        result = 31 * result + subject.hashCode();
        result = 31 * result + body.hashCode();
        result = 31 * result + contentMimeType.hashCode();
        result = 31 * result + attachments.hashCode();
        return result;
    }

    /**
     * Matches the name and the text fields only; password, the oauth flag and the content format
     * take no part in the search.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), deviceAccount, mailAccount, receiver, replyTo, subject, body, attachments);
    }

    /**
     * Always asks for the accounts permission, whatever the sign-in mode, because the editor
     * checks the device account on opening and on every mode toggle.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup rootView) {
        return new RequiredPermissions(Permission.GET_ACCOUNTS);
    }
}
