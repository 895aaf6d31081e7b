/*
 * Configures and runs a flow action that uploads one local file to an FTP, implicit FTPS or
 * explicit FTPS server. The settings live in the instance fields. The editor view fills them
 * through readEditorView, and writeXml and readXml persist them, with the password kept encrypted
 * in shared preferences rather than in the XML. execute resolves flow variables, then runs the
 * whole transfer on a BackgroundTask2 whose onFinished reports success or failure back to the
 * flow. When showProgress is on, an ongoing notification keyed by the action name is updated as
 * bytes are sent and removed when the task finishes.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FTPFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.FtpProtocol;
import ch.talnofen.ppam.androidautomagic.model.PrivacyMode;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PercentCalculator;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FtpUploadFileAction extends Action {

    /**
     * Every log call below is guarded by isLoggable, so message strings are only built when that
     * level is enabled.
     */
    private static final Logger logger = Logger.getLogger(FtpUploadFileAction.class.getName());

    /**
     * Selects the client type in execute: FTP gives a plain FTPClient, FTPS an FTPSClient in
     * implicit mode, and FTPES one in explicit mode. The editor indexes FtpProtocol.values() by
     * spinner position, so the enum order must match the spinner order.
     */
    private FtpProtocol protocol = FtpProtocol.FTP;
    /**
     * Only used for FTPS and FTPES. When false, the client gets the accept-all trust manager and
     * no hostname verifier is set.
     */
    private boolean verifyCertificates = true;
    /**
     * CLEAR means no PBSZ or PROT command is sent after login. Any other value sends PBSZ 0 and
     * then PROT with this value's code, on FTPS clients only.
     */
    private PrivacyMode protType = PrivacyMode.CLEAR;
    /**
     * server, username, password, localPath, serverPath and controlEncoding may contain flow
     * variables and are resolved only when execute runs. port and protocol are used exactly as
     * stored.
     */
    private String server = "";
    /**
     * Default FTP control port. readXml and readEditorView fall back to 21 when the text is not a
     * number, and the editor swaps it with 990 when FTPS is chosen.
     */
    private int port = 21;
    private String username = "";
    /**
     * Not written by writeXml. It is saved encrypted in the ActionFTPUploadFile preferences under
     * the action name plus ".password", and readXml restores it when the name element is read.
     */
    private String password = "";
    private String localPath = "";
    /**
     * Full remote path including the file name. execute splits it at the last separator and
     * rejects it when it is empty after variable resolution.
     */
    private String serverPath = "";
    private boolean defineControlEncoding = false;
    /**
     * Applied to the client only when defineControlEncoding is true; otherwise the library's own
     * default stays in effect.
     */
    private String controlEncoding = "ISO-8859-1";
    /**
     * Governs both the initial notification and every progress update during the upload. When
     * false, no notification is posted or cancelled.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        // Built from the stored settings; the editor computes the same text from the live field
        // values through buildDefaultName.
        return buildDefaultName(context, protocol, server, port, username, localPath, serverPath);
    }

    /**
     * Shared by getDefaultName and the editor listeners, so the suggested name is built the same
     * way everywhere. The port is passed as a string; for example, port 2121 becomes "2121".
     */
    private String buildDefaultName(Context context, FtpProtocol protocol, String server, int port, String username, String localPath, String serverPath) {
        return context.getResources().getString(
                R.string.action_ftp_upload_file_default_name,
                protocol.getValue(),
                server,
                String.valueOf(port),
                username,
                localPath,
                serverPath);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // Sets up the notification on the calling thread, then moves all network and file work
        // onto a background task. execute returns before the upload finishes, and the flow is
        // resumed from onFinished.
        final ActionManagerService service = executionContext.getActionManager();

        // The title shows the starting text until the first progress percentage replaces it. The
        // content shows an empty file name until doInBackground knows the local file.
        final String notificationText = service.getResources().getString(R.string.uploading_notification_title, service.getResources().getString(R.string.uploading_notification_starting));
        final String uploadingFile = service.getResources().getString(R.string.uploading_notification_content, "");

        final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent intent = new Intent(service, FlowListActivity.class);
        intent.putExtra("flow.name", flow.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the action name's hash. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with that code, so tapping the notification opens the flow list for this
        // flow's name.
        final PendingIntent pIntent = PendingIntent.getActivity(service, getName().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_clock);
        notificationBuilder.setTicker((CharSequence) (notificationText));
        notificationBuilder.setContentTitle((CharSequence) (notificationText));
        notificationBuilder.setContentText((CharSequence) (uploadingFile));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(pIntent);
        // Ongoing keeps the notification in place while uploading until onFinished cancels it.
        // Alerting only once keeps the frequent progress updates silent.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);

        // Same hash as the pending intent's request code. Two actions with the same name share one
        // notification slot, so one can replace or cancel the other's notification.
        final int notificationId = getName().hashCode();
        if (showProgress) {
            // Notification channels exist from Android O onward, so the low-importance progress
            // channel is attached to the builder before the first notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(service, notificationBuilder, "PROGRESS", service.getString(R.string.notification_channel_progress), null,
                        NotificationManager.IMPORTANCE_LOW, false, false, false);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        // Runs the upload on a worker thread. doInBackground throws on failure, cancel interrupts
        // a transfer by closing the connection, and onFinished reports the outcome to the flow.
        BackgroundTask2<Void> backgroundTask = new BackgroundTask2<Void>() {
            // Written by doInBackground and read by cancel from another thread. It stays null
            // until the client is created, in which case cancel has nothing to close.
            private FTPClient ftp;

            @Override
            public Void doInBackground() throws IOException {
                // Variables are resolved here, at run time, so each execution uses the flow
                // context's current values. The resolved locals shadow the action's fields for the
                // rest of this method.
                final String username = VariableResolver.formatWithFlowContext(flowContext, FtpUploadFileAction.this.username);
                final String password = VariableResolver.formatWithFlowContext(flowContext, FtpUploadFileAction.this.password);
                final String server = VariableResolver.formatWithFlowContext(flowContext, FtpUploadFileAction.this.server);
                final String localPath = VariableResolver.formatWithFlowContext(flowContext, FtpUploadFileAction.this.localPath);
                final String serverPath = VariableResolver.formatWithFlowContext(flowContext, FtpUploadFileAction.this.serverPath);
                final String controlEncoding = VariableResolver.formatWithFlowContext(flowContext, FtpUploadFileAction.this.controlEncoding);

                // These three checks run before any network wait, so a missing or unreadable file,
                // or an empty server path, fails at once with a localized message.
                VirtualFile localFile = new VirtualFile(localPath);
                if (!localFile.exists()) {
                    throw new ActionException(service.getString(R.string.local_file_does_not_exist));
                } else if (!localFile.canRead()) {
                    throw new ActionException(service.getResources().getString(R.string.local_file_can_not_be_read));
                } else if ("".equals(serverPath)) {
                    throw new ActionException(service.getResources().getString(R.string.path_on_server_must_not_be_empty));
                }

                // Replaces the empty file name in the notification with the local file's name now
                // that it is known.
                if (showProgress) {
                    String uploadingFile = service.getResources().getString(R.string.uploading_notification_content, localFile.getName());
                    notificationBuilder.setContentText((CharSequence) (uploadingFile));
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }

                // Waits up to 10000 ms for connectivity. If none appears, the action fails before
                // the file or any socket is opened.
                if (!NetworkUtils.waitForNetwork(service, 10000L)) {
                    throw new ActionException(service.getString(R.string.network_not_available));
                }

                // Declared outside the try so the finally block can close it on every exit path,
                // including exceptions thrown before the transfer loop.
                InputStream in = null;
                try {
                    in = localFile.openInputStream();

                    // FTPS uses FTPSClient(true), which speaks TLS from the first byte of the
                    // connection. FTPES uses FTPSClient(false), which starts in plain text and
                    // upgrades to TLS. A null trust manager leaves the library default in place.
                    if (protocol == FtpProtocol.FTPS) {
                        FTPSClient ftps = new FTPSClient(true);
                        ftps.setTrustManager(verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
                        ftp = ftps;
                    } else if (protocol == FtpProtocol.FTPES) {
                        FTPSClient ftps = new FTPSClient(false);
                        ftps.setTrustManager(verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
                        ftp = ftps;
                    } else {
                        ftp = new FTPClient();
                    }
                    // Hostname checking is added only for the TLS clients, and only when
                    // certificates are verified.
                    if (ftp instanceof FTPSClient && verifyCertificates) {
                        ((FTPSClient) ftp).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                    }

                    // Must be set before connect so the control channel uses this charset for
                    // commands and replies from the start, for example with non-ASCII file names.
                    if (defineControlEncoding) {
                        ftp.setControlEncoding(controlEncoding);
                    }
                    ftp.connect(server, port);
                    // After connection attempt, you should check the reply code to verify success.
                    int reply = ftp.getReplyCode();

                    if (!FTPReply.isPositiveCompletion(reply)) {
                        ftp.disconnect();
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, FtpUploadFileAction.this) + " Connection refused.");
                        }
                        throw new ActionException(service.getString(R.string.connection_refused, "ftp://" + server + ":" + port));
                    }

                    // A false login result fails the action; the finally block then closes the
                    // connection, which is still open.
                    if (!ftp.login(username, password)) {
                        throw new ActionException(service.getString(R.string.login_failed));
                    }

                    // A server path containing any backslash is split at backslashes; otherwise it
                    // is split at slashes.
                    char fileSeparator;
                    if (serverPath.contains("\\")) {
                        fileSeparator = '\\';
                    } else {
                        fileSeparator = '/';
                    }

                    String remotePath = StringUtils.substringBeforeLast(serverPath, fileSeparator);
                    String remoteFilename = StringUtils.substringAfterLast(serverPath, fileSeparator);

                    // The directory part goes through emptyToRoot before the change. A refused
                    // change fails the action before any data is sent, and the message shows the
                    // directory text as it was before conversion.
                    if (!ftp.changeWorkingDirectory(StringUtils.emptyToRoot(remotePath))) {
                        throw new ActionException(service.getString(R.string.could_not_change_to_directory, remotePath));
                    }

                    // Binary type sends the bytes unchanged, without the line-ending conversion
                    // that ASCII type can apply.
                    if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                        throw new ActionException(service.getString(R.string.setting_binary_mode_failed));
                    }

                    // Passive mode makes the client open the data connection to the server, rather
                    // than the server connecting back to the device.
                    ftp.enterLocalPassiveMode();

                    // PBSZ 0 is sent before PROT because PROT is only accepted once a protection
                    // buffer size has been set. With CLEAR, neither command is sent.
                    if (ftp instanceof FTPSClient && protType != PrivacyMode.CLEAR) {
                        FTPSClient ftps = (FTPSClient) ftp;
                        ftps.execPBSZ(0);
                        ftps.execPROT(protType.getCode());
                    }

                    // Opens the data connection for the remote file name in the current working
                    // directory. The stream must be closed, and completePendingCommand then
                    // called, to read the transfer's final reply.
                    OutputStream output = ftp.storeFileStream(remoteFilename);

                    // A null stream means the server rejected the store command; the reply code
                    // and text go into the message.
                    if (output == null) {
                        throw new ActionException(service.getString(R.string.ftp_command_failed, ftp.getReplyCode(), ftp.getReplyString()));
                    }

                    // Copies in 8192-byte chunks and counts the bytes sent, deriving a percentage
                    // against the file length read before the copy starts.
                    long numberOfBytesRead = 0;
                    long length = localFile.length();
                    byte[] buffer = new byte[8192];
                    int lastPercentage = 0;
                    boolean aborted = false;
                    while (true) {
                        int read = in.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                        numberOfBytesRead += read;
                        int percent = PercentCalculator.percent(numberOfBytesRead, length);
                        // A notification is posted only when the percentage is above zero and
                        // differs from the last one posted. The notify rate is therefore bounded
                        // by percentage steps rather than by chunk count.
                        if (percent > 0 && percent != lastPercentage && showProgress) {
                            String uploadingFile = service.getResources().getString(R.string.uploading_notification_title, percent + "%");
                            String uploadingFileTo = service.getResources().getString(R.string.uploading_notification_content, remoteFilename);
                            notificationBuilder.setContentTitle((CharSequence) (uploadingFile));
                            notificationBuilder.setContentText((CharSequence) (uploadingFileTo));
                            notificationBuilder.setContentIntent(pIntent);
                            notificationManager.notify(notificationId, notificationBuilder.build());
                            lastPercentage = percent;
                        }
                        // The stop flag is checked after each chunk. A stop breaks the loop, but
                        // the streams are still closed and the session ended below, so the method
                        // returns normally and the flow gets no error.
                        if (flowContext.isStopped()) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(flow, FtpUploadFileAction.this) + " Aborting file transfer of " + localPath);
                            }
                            aborted = true;
                            break;
                        }
                    }
                    // Closing the output ends the data connection, which the server needs before
                    // it sends the final reply read by completePendingCommand.
                    in.close();
                    output.close();

                    if (!ftp.completePendingCommand()) {
                        throw new ActionException("Failed finishing file transfer");
                    }

                    // logout and this disconnect run only on the normal path; after an exception,
                    // the finally block disconnects instead.
                    if (!ftp.logout()) {
                        throw new ActionException(service.getString(R.string.logout_failed));
                    }

                    ftp.disconnect();

                    if (aborted) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, FtpUploadFileAction.this) + " File " + localPath + " aborted while transferring.");
                        }
                    } else {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, FtpUploadFileAction.this) + " File " + localPath + " successfully uploaded.");
                        }
                    }
                } finally {
                    // Runs after both success and failure. in may already be closed by the normal
                    // path, and disconnect is skipped when no client exists or the connection is
                    // already closed.
                    FileUtils.closeQuietly(in);
                    if (ftp != null && ftp.isConnected()) {
                        ftp.disconnect();
                    }
                }
                return null;
            }

            @Override
            public void cancel() {
                // Closing the client's sockets from another thread makes a blocked read, write or
                // reply wait in doInBackground fail with an IOException, which ends the upload as
                // a failure.
                super.cancel();
                // The field is copied once so the null check and the disconnect act on the same
                // client, even while doInBackground may still be assigning it.
                final FTPClient client = ftp;
                if (client == null) {
                    return;
                }
                // The disconnect runs on its own thread, so cancel returns without waiting for the
                // sockets to close.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            client.disconnect();
                        } catch (IOException e) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(flow, FtpUploadFileAction.this) + " Could not disconnect.");
                            }
                        }
                    }
                }.start();
            }

            @Override
            protected void onFinished() {
                try {
                    // The notification is removed before the outcome is reported, whether the task
                    // succeeded or failed.
                    if (showProgress) {
                        notificationManager.cancel(notificationId);
                    }
                    // getResult is called only for its failure. Any Throwable it raises reaches
                    // the flow wrapped in an ActionException; otherwise the flow continues with a
                    // null error.
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, FtpUploadFileAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, FtpUploadFileAction.this), e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, FtpUploadFileAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        };
        // The task is started before it is registered, so it may already be running, or even
        // finished, when the registry records it for this flow context.
        backgroundTask.start();
        WorkerRegistry.getInstance().register(flowContext, backgroundTask);
    }

    /**
     * Writes the settings as XML elements and stores the encrypted password in the shared preferences.
     */
    @Override
    public void writeXml(ActionManagerService parent, XmlSerializer serializer, boolean isTransferData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "protocol").text(protocol.name()).endTag("", "protocol");
        serializer.startTag("", "verifyCertificates").text(String.valueOf(verifyCertificates)).endTag("", "verifyCertificates");
        serializer.startTag("", "protType").text(protType.name()).endTag("", "protType");
        serializer.startTag("", "server").text(server).endTag("", "server");
        serializer.startTag("", "port").text(String.valueOf(port)).endTag("", "port");
        serializer.startTag("", "username").text(username).endTag("", "username");
        serializer.startTag("", "localPath").text(localPath).endTag("", "localPath");
        serializer.startTag("", "serverPath").text(serverPath).endTag("", "serverPath");
        serializer.startTag("", "defineControlEncoding").text(String.valueOf(defineControlEncoding)).endTag("", "defineControlEncoding");
        serializer.startTag("", "controlEncoding").text(controlEncoding).endTag("", "controlEncoding");
        serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
        try {
            // Uses the same key that readXml and deletePassword use: the action name plus
            // ".password", with newlines flattened. A failure is logged and swallowed, so the XML
            // written above is kept even when the password could not be stored.
            final SharedPreferences settings = parent.getSharedPreferences("ActionFTPUploadFile", Context.MODE_PRIVATE);
            final SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionFTPUploadFile", password));
            PreferencesUtils.saveEditor(preferencesEditor);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    @Override
    public void readXml(ActionManagerService parent, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // name holds the element whose text is expected. It is set on each start tag and cleared
        // on each end tag, so whitespace text between elements is ignored.
        String name = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                // An empty element such as an empty server element produces no TEXT event, so the
                // matching field keeps its previous value.
                if (name != null) {
                    if ("useDefaultName".equals(name)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(name)) {
                        // The stored password is looked up as soon as the name is known; a later
                        // password element in the same XML overrides it.
                        this.name = text;
                        try {
                            final SharedPreferences settings = parent.getSharedPreferences("ActionFTPUploadFile", Context.MODE_PRIVATE);
                            String encryptedPassword = settings.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                            if (encryptedPassword != null) {
                                password = CryptoUtils.decrypt("ActionFTPUploadFile", encryptedPassword);
                            }
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, LogFormatter.format(this), e);
                            }
                        }
                    } else if ("protocol".equals(name)) {
                        // valueOf throws IllegalArgumentException for an unknown enum name, which
                        // ends parsing with that exception; protType behaves the same way.
                        protocol = FtpProtocol.valueOf(text);
                    } else if ("verifyCertificates".equals(name)) {
                        verifyCertificates = Boolean.parseBoolean(text);
                    } else if ("protType".equals(name)) {
                        protType = PrivacyMode.valueOf(text);
                    } else if ("server".equals(name)) {
                        server = text;
                    } else if ("port".equals(name)) {
                        // Non-numeric port text falls back to 21 instead of failing the import.
                        port = EditTextValidator.parseIntOrDefault(text, 21);
                    } else if ("username".equals(name)) {
                        username = text;
                    } else if ("password".equals(name)) {
                        password = text;
                    } else if ("localPath".equals(name)) {
                        localPath = text;
                    } else if ("serverPath".equals(name)) {
                        serverPath = text;
                    } else if ("defineControlEncoding".equals(name)) {
                        defineControlEncoding = Boolean.parseBoolean(text);
                    } else if ("controlEncoding".equals(name)) {
                        controlEncoding = text;
                    } else if ("showProgress".equals(name)) {
                        showProgress = Boolean.parseBoolean(text);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Reading stops at the closing action tag or at the end of the document, leaving
                // the parser positioned on that event.
                if ("action".equals(parser.getName())) {
                    break;
                }
                name = null;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Removes the same preference key that writeXml stores the password under; errors are logged,
     * not thrown.
     */
    public void deletePassword(ActionManagerService parent) {
        try {
            final SharedPreferences settings = parent.getSharedPreferences("ActionFTPUploadFile", Context.MODE_PRIVATE);
            final SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.remove(PreferencesUtils.flattenNewlines(getName() + ".password"));
            PreferencesUtils.saveEditor(preferencesEditor);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup actionLayout, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into actionLayout, so every findViewById below searches the action's own
        // fields.
        inflater.inflate(R.layout.action_ftp_upload_file, actionLayout);

        final Spinner protocolSpinner = actionLayout.findViewById(R.id.ftp_protocol_spinner);
        // Spinner entries follow the enum order, which is why selections below are set and read by
        // ordinal.
        SpinnerUtils.populateEnumSpinner(activity, protocolSpinner, "FTPProtocol.", FtpProtocol.class);

        final CheckBox verifyCertificatesCheckBox = actionLayout.findViewById(R.id.verify_certificates_ftps_check_box);

        final LinearLayout ftpsProtTypeLinearLayout = actionLayout.findViewById(R.id.ftps_prot_type_linear_layout);
        final Spinner ftpsProtTypeSpinner = actionLayout.findViewById(R.id.ftps_prot_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, ftpsProtTypeSpinner, "FTPSProtType.", PrivacyMode.class);

        final EditText serverEditText = actionLayout.findViewById(R.id.server_edit_text);
        final EditText portEditText = actionLayout.findViewById(R.id.port_edit_text);
        final EditText usernameEditText = actionLayout.findViewById(R.id.username_edit_text);
        final EditText passwordEditText = actionLayout.findViewById(R.id.password_edit_text);
        final EditText localFileEditText = actionLayout.findViewById(R.id.local_file_edit_text);
        final Button filePickerButton = actionLayout.findViewById(R.id.file_picker_button);
        final EditText serverPathEditText = actionLayout.findViewById(R.id.server_path_edit_text);
        final Button serverFilePickerButton = actionLayout.findViewById(R.id.server_file_picker_button);
        final CheckBox defineControlEncodingCheckBox = actionLayout.findViewById(R.id.define_control_encoding_check_box);
        final EditText controlEncodingEditText = actionLayout.findViewById(R.id.control_encoding_edit_text);
        final Button controlEncodingPickerButton = actionLayout.findViewById(R.id.control_encoding_picker_button);
        final CheckBox showProgressCheckBox = actionLayout.findViewById(R.id.show_progress_notification_check_box);

        // An existing FtpUploadFileAction is copied into the fields. Otherwise only the spinners
        // and check boxes get defaults, and the text fields keep whatever the layout provides.
        if (actionConfig instanceof FtpUploadFileAction) {
            FtpUploadFileAction ftpUploadFileAction = (FtpUploadFileAction) actionConfig;
            protocolSpinner.setSelection(ftpUploadFileAction.protocol.ordinal());
            verifyCertificatesCheckBox.setChecked(ftpUploadFileAction.verifyCertificates);
            ftpsProtTypeSpinner.setSelection(ftpUploadFileAction.protType.ordinal());
            serverEditText.setText(ftpUploadFileAction.server);
            portEditText.setText(String.valueOf(ftpUploadFileAction.port));
            usernameEditText.setText(ftpUploadFileAction.username);
            passwordEditText.setText(ftpUploadFileAction.password);
            localFileEditText.setText(ftpUploadFileAction.localPath);
            serverPathEditText.setText(ftpUploadFileAction.serverPath);
            defineControlEncodingCheckBox.setChecked(ftpUploadFileAction.defineControlEncoding);
            controlEncodingEditText.setText(ftpUploadFileAction.controlEncoding);
            showProgressCheckBox.setChecked(ftpUploadFileAction.showProgress);
        } else {
            protocolSpinner.setSelection(FtpProtocol.FTP.ordinal());
            verifyCertificatesCheckBox.setChecked(true);
            ftpsProtTypeSpinner.setSelection(PrivacyMode.CLEAR.ordinal());
            showProgressCheckBox.setChecked(true);
        }

        // Applied once after the initial values are set, so visibility and enablement match them
        // before any listener fires.
        updateFieldStates(protocolSpinner, verifyCertificatesCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox,
                controlEncodingEditText, controlEncodingPickerButton);

        // These five fields are the ones execute resolves against the flow context, apart from the
        // control encoding.
        ScriptHelper.attach(activity.getApplicationContext(), usernameEditText);
        ScriptHelper.attach(activity.getApplicationContext(), passwordEditText);
        ScriptHelper.attach(activity.getApplicationContext(), serverEditText);
        ScriptHelper.attach(activity.getApplicationContext(), localFileEditText);
        ScriptHelper.attach(activity.getApplicationContext(), serverPathEditText);

        // One watcher, shared by the text fields, recomputes the suggested name from the live
        // values and reads an unparsable port as 21.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity,
                        FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()],
                        serverEditText.getText().toString(),
                        EditTextValidator.readInt(portEditText, 21),
                        usernameEditText.getText().toString(),
                        localFileEditText.getText().toString(),
                        serverPathEditText.getText().toString()));
            }
        };

        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Initialised to the position selected above, so the spinner's first callback after
            // setup does not touch the port.
            int selectedPosition = protocolSpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The port is rewritten only on a real protocol change, and only while it still
                // holds the other default. FTP to FTPS turns 21 into 990, and leaving FTPS turns
                // 990 back into 21; a custom port such as 2121 is left alone.
                if (selectedPosition != protocolSpinner.getSelectedItemPosition()) {
                    selectedPosition = protocolSpinner.getSelectedItemPosition();
                    if (FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()] == FtpProtocol.FTPS) {
                        if (portEditText.getText().toString().equals("21")) {
                            portEditText.setText("990");
                        }
                    } else {
                        if (portEditText.getText().toString().equals("990")) {
                            portEditText.setText("21");
                        }
                    }
                }
                updateFieldStates(protocolSpinner, verifyCertificatesCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText,
                        controlEncodingPickerButton);
                activity.setDefaultName(buildDefaultName(activity,
                        FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()],
                        serverEditText.getText().toString(),
                        EditTextValidator.readInt(portEditText, 21),
                        usernameEditText.getText().toString(),
                        localFileEditText.getText().toString(),
                        serverPathEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        serverEditText.addTextChangedListener(textWatcher);
        portEditText.addTextChangedListener(textWatcher);
        usernameEditText.addTextChangedListener(textWatcher);
        localFileEditText.addTextChangedListener(textWatcher);
        serverPathEditText.addTextChangedListener(textWatcher);

        filePickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);

                intent.putExtra("selectedFile", localFileEditText.getText().toString());

                // Request code 9 is matched in onActivityResult to fill the local file field.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        // Reads the current, unsaved field values, so the picker connects with whatever the user
        // has typed so far.
        final View.OnClickListener ftpPickerListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String server = serverEditText.getText().toString();
                final int port = EditTextValidator.readInt(portEditText, 21);
                final String username = usernameEditText.getText().toString();
                final String password = passwordEditText.getText().toString();

                Intent intent = new Intent(activity, FTPFilePickerActivity.class);

                String path = serverPathEditText.getText().toString();

                // A blank path is not passed, so the picker starts from its own default location.
                if (!"".equals(path.trim())) {
                    intent.putExtra("selectedFile", path);
                }

                intent.putExtra("selectDirectories", true);
                // Protocol and protection mode are passed as their value and code, not as enum
                // names.
                intent.putExtra("protocol", FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()].getValue());
                intent.putExtra("verifyCertificates", verifyCertificatesCheckBox.isChecked());
                intent.putExtra("protType", PrivacyMode.values()[ftpsProtTypeSpinner.getSelectedItemPosition()].getCode());
                intent.putExtra("server", server);
                intent.putExtra("port", port);
                intent.putExtra("username", username);
                if (defineControlEncodingCheckBox.isChecked()) {
                    intent.putExtra("control_encoding", controlEncodingEditText.getText().toString());
                }
                // the password is handed over through a static field instead of an intent extra
                FTPFilePickerActivity.password = password;

                // Request code 10 routes the picked path into the server path field.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
            }
        };

        serverFilePickerButton.setOnClickListener(ftpPickerListener);

        defineControlEncodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldStates(protocolSpinner, verifyCertificatesCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox,
                        controlEncodingEditText, controlEncodingPickerButton);
            }
        });

        controlEncodingPickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lists every charset name the runtime supports, in the sorted order of
                // Charset.availableCharsets, with the current text preselected.
                List<String> common = new ArrayList<String>(Charset.availableCharsets().keySet());
                SelectionDialogs.showSingleSelectDialog(activity, controlEncodingEditText, activity.getString(R.string.pick_encoding),
                        common, controlEncodingEditText.getText().toString());
            }
        });

        // Sets the initial suggested name once all fields hold their starting values.
        activity.setDefaultName(buildDefaultName(activity,
                FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()],
                serverEditText.getText().toString(),
                EditTextValidator.readInt(portEditText, 21),
                usernameEditText.getText().toString(),
                localFileEditText.getText().toString(),
                serverPathEditText.getText().toString()));
    }

    /**
     * The certificate check box and protection-mode row are shown for FTPS and FTPES and hidden
     * for plain FTP. The encoding field and its picker are enabled only while the define check box
     * is ticked.
     */
    private void updateFieldStates(Spinner protocolSpinner, CheckBox verifyCertificatesCheckBox, LinearLayout ftpsProtTypeLinearLayout,
                                   CheckBox defineControlEncodingCheckBox, EditText controlEncodingEditText, Button controlEncodingPickerButton) {
        verifyCertificatesCheckBox.setVisibility(FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()] == FtpProtocol.FTP
                ? View.GONE : View.VISIBLE);
        ftpsProtTypeLinearLayout.setVisibility(FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()] != FtpProtocol.FTP
                ? View.VISIBLE : View.GONE);
        controlEncodingEditText.setEnabled(defineControlEncodingCheckBox.isChecked());
        controlEncodingPickerButton.setEnabled(defineControlEncodingCheckBox.isChecked());
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup actionLayout, int requestCode, int resultCode, Intent data) {
        // Results are ignored unless OK. Request code 9 fills the local file field and 10 the
        // server path field; a missing selectedFile extra leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            if (data != null) {
                String selectedFileName = data.getStringExtra("selectedFile");
                if (selectedFileName != null) {
                    ((EditText) actionLayout.findViewById(R.id.local_file_edit_text)).setText(selectedFileName);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            if (data != null) {
                String selectedFileName = data.getStringExtra("selectedFile");
                if (selectedFileName != null) {
                    ((EditText) actionLayout.findViewById(R.id.server_path_edit_text)).setText(selectedFileName);
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup actionLayout) {
        final Spinner protocolSpinner = actionLayout.findViewById(R.id.ftp_protocol_spinner);
        // Reads every value back from the views, indexing the enums by spinner position. The port
        // falls back to 21 for non-numeric text.
        protocol = FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()];

        final CheckBox verifyCertificatesCheckBox = actionLayout.findViewById(R.id.verify_certificates_ftps_check_box);
        verifyCertificates = verifyCertificatesCheckBox.isChecked();

        final Spinner ftpsProtTypeSpinner = actionLayout.findViewById(R.id.ftps_prot_type_spinner);
        protType = PrivacyMode.values()[ftpsProtTypeSpinner.getSelectedItemPosition()];

        final EditText serverEditText = actionLayout.findViewById(R.id.server_edit_text);
        server = serverEditText.getText().toString();

        final EditText portEditText = actionLayout.findViewById(R.id.port_edit_text);
        port = EditTextValidator.parseIntOrDefault(portEditText.getText().toString(), 21);

        final EditText usernameEditText = actionLayout.findViewById(R.id.username_edit_text);
        username = usernameEditText.getText().toString();

        final EditText passwordEditText = actionLayout.findViewById(R.id.password_edit_text);
        password = passwordEditText.getText().toString();

        final EditText localFileEditText = actionLayout.findViewById(R.id.local_file_edit_text);
        localPath = localFileEditText.getText().toString();

        final EditText serverPathEditText = actionLayout.findViewById(R.id.server_path_edit_text);
        serverPath = serverPathEditText.getText().toString();

        final CheckBox defineControlEncodingCheckBox = actionLayout.findViewById(R.id.define_control_encoding_check_box);
        defineControlEncoding = defineControlEncodingCheckBox.isChecked();

        final EditText controlEncodingEditText = actionLayout.findViewById(R.id.control_encoding_edit_text);
        controlEncoding = controlEncodingEditText.getText().toString();

        final CheckBox showProgressCheckBox = actionLayout.findViewById(R.id.show_progress_notification_check_box);
        showProgress = showProgressCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        FtpUploadFileAction that = (FtpUploadFileAction) o;

        if (verifyCertificates != that.verifyCertificates) {
            return false;
        }
        if (port != that.port) {
            return false;
        }
        if (defineControlEncoding != that.defineControlEncoding) {
            return false;
        }
        if (showProgress != that.showProgress) {
            return false;
        }
        if (protocol != that.protocol) {
            return false;
        }
        if (protType != that.protType) {
            return false;
        }
        // String fields are compared with equals directly, which needs them to be non-null. They
        // start as empty strings and are assigned only from parser text or editor text.
        if (!server.equals(that.server)) {
            return false;
        }
        if (!username.equals(that.username)) {
            return false;
        }
        if (!password.equals(that.password)) {
            return false;
        }
        if (!localPath.equals(that.localPath)) {
            return false;
        }
        if (!serverPath.equals(that.serverPath)) {
            return false;
        }
        return controlEncoding.equals(that.controlEncoding);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, multiplying by 31 at each step, so equal
        // actions get equal hash codes.
        int result = super.hashCode();
        result = 31 * result + protocol.hashCode();
        result = 31 * result + (verifyCertificates ? 1 : 0);
        result = 31 * result + protType.hashCode();
        result = 31 * result + server.hashCode();
        result = 31 * result + port;
        result = 31 * result + username.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + localPath.hashCode();
        result = 31 * result + serverPath.hashCode();
        result = 31 * result + (defineControlEncoding ? 1 : 0);
        result = 31 * result + controlEncoding.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

	@Override
	public boolean matchesFilter(StringMatcher pattern) {
		// Searches the name, server, user name and both paths; the password, port and protocol are
		// not matched.
		return pattern.matches(getName(), server, username, localPath, serverPath);
	}
}
