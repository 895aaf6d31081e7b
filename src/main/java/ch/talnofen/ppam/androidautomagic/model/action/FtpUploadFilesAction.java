/*
 * Defines a flow action that uploads local files and whole directory trees to a server over FTP,
 * FTPS or FTPES, together with its editor screen and its XML persistence. execute posts an ongoing
 * progress notification and then starts an anonymous BackgroundTask2. That task connects, logs in,
 * switches to binary passive mode and walks each configured local path, uploading matching files
 * and mirroring matching directories recursively; onFinished then reports the outcome to the Flow.
 * The configuration fields are filled either by readXml or by readEditorView from the widgets that
 * createEditorView sets up, and writeXml saves them again. The password stays out of the XML and
 * is kept encrypted in shared preferences, keyed by the action name. The task's single FTP client
 * is shared by the upload methods, by cancel and by the finally block that disconnects it.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.support.v4.app.NotificationCompat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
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
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PercentCalculator;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one upload configuration and runs it. The anonymous task in execute reads these instance
 * fields while it works, and the editor methods overwrite the same fields, so a run uses whatever
 * the fields hold at the moment each step reads them.
 */
public class FtpUploadFilesAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(FtpUploadFilesAction.class.getName());
    /**
     * Chooses the client in uploadFiles: FTPS builds an implicit-TLS FTPSClient, FTPES an
     * explicit-TLS one, and any other value a plain FTPClient. The editor spinner maps its
     * positions to this enum by ordinal.
     */
    private FtpProtocol protocol = FtpProtocol.FTP;
    /**
     * Used only for FTPS and FTPES. When false, an accept-all trust manager is installed. When
     * true, the platform's default HTTPS hostname verifier is added to the client.
     */
    private boolean verifyCertificates = true;
    /**
     * Sets data channel protection for the TLS protocols. CLEAR sends nothing extra; any other
     * value sends PBSZ 0 and then PROT with this value's code after login.
     */
    private PrivacyMode protType = PrivacyMode.CLEAR;
    private String server = "";
    /**
     * The default suits plain FTP. The editor swaps the text between 21 and 990 when FTPS is
     * chosen or left, and port text that does not parse falls back to 21 on read-back.
     */
    private int port = 21;
    private String username = "";
    /**
     * Kept in memory exactly as typed. writeXml leaves it out of the XML and stores it encrypted
     * in private shared preferences under the action's name; readXml restores it from there once
     * it has read the name.
     */
    private String password = "";
    /**
     * Remote target, resolved per run. If the resolved value contains a backslash, every remote
     * path under it is joined with backslashes. Before changing into it and listing it, the value
     * is passed through StringUtils.emptyToRoot, while file paths are built from it directly: an
     * empty value gives "/a.txt" for a local a.txt.
     */
    private String serverDirectory = "";
    /**
     * Parsed by ListParser into local paths. An entry ending in the separator uploads everything
     * inside that directory. For any other entry, its last segment is a glob matched against the
     * names in its parent directory.
     */
    private String localPathList = "";
    /**
     * The client's control encoding is changed only when this is true; it is then set to the
     * resolved controlEncoding, and otherwise the client keeps its own default.
     */
    private boolean defineControlEncoding = false;
    private String controlEncoding = "ISO-8859-1";
    /**
     * Governs the whole progress notification. When false, nothing is posted, updated or
     * cancelled.
     */
    private boolean showProgress = true;

    /**
     * Builds the display name from the saved fields. The editor calls the same helper with live
     * widget values, so the preview matches the name the saved action will get.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, protocol, server, port, username, serverDirectory, localPathList);
    }

    /**
     * All six configuration values go positionally into a single formatted string resource. The
     * port is converted to text before it is passed in.
     */
    private String buildDefaultName(Context context, FtpProtocol protocol, String server, int port,
                                    String username, String serverDirectory, String localPathList) {
        return context.getResources().getString(R.string.action_ftp_upload_files_default_name,
                protocol.getValue(),
                server,
                String.valueOf(port),
                username,
                serverDirectory,
                localPathList);
    }

    /**
     * Returns as soon as the upload task has started; the result reaches the flow later, through
     * flow.actionFinished in onFinished. The builder, notification manager, notification id and
     * content intent are created here and captured by the task, so the progress updates in
     * uploadFile modify this same builder.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection,
                          final FlowItem flowItem,
                          final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        // The first title puts the "starting" text where the percentage later goes, and the
        // content starts with an empty file name. uploadFile replaces both.
        final String title = service.getResources().getString(R.string.uploading_notification_title,
                service.getResources().getString(R.string.uploading_notification_starting));
        final String content = service.getResources().getString(R.string.uploading_notification_content, "");

        final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens the flow list for this flow. The request code is the hash
        // of the action name, and FLAG_CANCEL_CURRENT replaces any earlier pending intent with
        // that code, so actions with the same name share one intent.
        final Intent intent = new Intent(service, FlowListActivity.class);
        intent.putExtra("flow.name", flow.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(service,
                getName().hashCode(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        //noinspection deprecation
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setSmallIcon(R.drawable.ic_stat_clock)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        // Uses the same hash as the pending intent. uploadFile posts and onFinished cancels under
        // this id, so two actions with equal names would drive one notification.
        final int notificationId = getName().hashCode();
        if (showProgress) {
            // From Android 8.0 on, a notification needs a channel. A low-importance PROGRESS
            // channel is therefore created, with the builder passed along, before the first
            // notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(
                        service,
                        builder,
                        "PROGRESS",
                        service.getString(R.string.notification_channel_progress),
                        null,
                        NotificationManager.IMPORTANCE_LOW,
                        false,
                        false,
                        false
                );
            }

            // Posted before the task starts, so the notification is already visible while the task
            // waits for the network and connects.
            notificationManager.notify(notificationId, builder.build());
        }

        // Runs uploadFiles away from the calling thread. The ftpClient field is shared by
        // doInBackground, the upload helpers and cancel, and cancel may disconnect it from a
        // separate thread.
        final BackgroundTask2<Void> backgroundTask = new BackgroundTask2<Void>() {

            private FTPClient ftpClient;

            @Override
            public Void doInBackground() throws IOException {
                // The finally block disconnects on every exit, including an exception thrown in
                // the middle of a transfer. After a normal run, uploadFiles has already
                // disconnected, so isConnected is false and the block does nothing.
                try {
                    return uploadFiles();
                } finally {
                    if (ftpClient != null && ftpClient.isConnected()) {
                        ftpClient.disconnect();
                    }
                }
            }

            // The steps run in a fixed order: resolve settings, validate the path list, wait for
            // the network, build and configure the client, connect, check the greeting, log in,
            // set binary and passive mode, apply protection, then upload each local path. Any step
            // that fails throws, and every later step is skipped.
            public Void uploadFiles() throws IOException {

                // Text settings are resolved against the flow context on each run; port and the
                // boolean flags are used as stored.
                final String usernameResolved = VariableResolver.formatWithFlowContext(flowContext, username);
                final String passwordResolved = VariableResolver.formatWithFlowContext(flowContext, password);
                final String serverResolved = VariableResolver.formatWithFlowContext(flowContext, server);
                final String serverDirectoryResolved = VariableResolver.formatWithFlowContext(flowContext, serverDirectory);
                final String localPathListResolved = VariableResolver.formatWithFlowContext(flowContext, localPathList);
                final String controlEncodingResolved = VariableResolver.formatWithFlowContext(flowContext, controlEncoding);

                // The check runs after resolution, so a list whose variables resolve to an empty
                // string also fails here.
                if ("".equals(localPathListResolved)) {
                    throw new ActionException(service.getResources().getString(R.string.local_paths_must_not_be_empty));
                }

                final ArrayList<String> localPaths = ListParser.parseLine(localPathListResolved);

                // If the network wait returns false, the action ends before any client is created,
                // so cancel finds ftpClient still null.
                if (!NetworkUtils.waitForNetwork(service, 10000L)) {
                    throw new ActionException(service.getString(R.string.network_not_available));
                }

                // The constructor argument picks the TLS mode. FTPS encrypts the connection from
                // the first byte; FTPES connects in clear and upgrades afterwards. With
                // verifyCertificates off, the accept-all trust manager accepts any certificate the
                // server presents.
                if (protocol == FtpProtocol.FTPS) {
                    ftpClient = new FTPSClient(true);
                    ((FTPSClient) ftpClient).setTrustManager(
                            verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
                } else if (protocol == FtpProtocol.FTPES) {
                    ftpClient = new FTPSClient(false);
                    ((FTPSClient) ftpClient).setTrustManager(
                            verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
                } else {
                    ftpClient = new FTPClient();
                }
                // A hostname verifier is set only when certificates are verified; with
                // verification off, no verifier is set here.
                if (ftpClient instanceof FTPSClient && verifyCertificates) {
                    ((FTPSClient) ftpClient).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                }

                // Set before connect, so it already applies when the server greeting and the login
                // replies are read.
                if (defineControlEncoding) {
                    ftpClient.setControlEncoding(controlEncodingResolved);
                }

                // The stored port is used unresolved, and nothing here adapts it to the protocol.
                // FTPS still uses 21 unless the editor or the user changed it.
                ftpClient.connect(serverResolved, port);

                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpUploadFilesAction.this)
                                + " Connection refused.");
                    }
                    throw new ActionException(service.getString(R.string.connection_refused,
                            "ftp://" + serverResolved + ":" + port));
                }

                // login reports rejected credentials by returning false rather than throwing, so
                // each boolean result like this one is turned into an ActionException.
                if (!ftpClient.login(usernameResolved, passwordResolved)) {
                    throw new ActionException(service.getString(R.string.login_failed));
                }

                // Binary mode transfers file bytes unchanged; ASCII mode could rewrite line
                // endings in transit.
                if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
                    throw new ActionException(service.getString(R.string.setting_binary_mode_failed));
                }

                // In passive mode the device opens the data connections out to the server, instead
                // of the server connecting back to the device. The setting is local to the client
                // and applies to every later listing and transfer.
                ftpClient.enterLocalPassiveMode();

                // Only TLS clients with a level other than CLEAR send these commands. PBSZ 0 must
                // come before PROT, because FTPS servers accept a protection level only after a
                // buffer size has been set.
                if (ftpClient instanceof FTPSClient && protType != PrivacyMode.CLEAR) {
                    // Set protection buffer size
                    ((FTPSClient) ftpClient).execPBSZ(0);

                    // Set data channel protection level
                    ((FTPSClient) ftpClient).execPROT(protType.getCode());
                }

                // Chosen once from the resolved server directory. "C:\in" yields a backslash, so a
                // local a.txt goes to "C:\in\a.txt"; "/in" yields "/", giving "/in/a.txt". The
                // value is held as an int and cast back to char where it is concatenated, because
                // adding an int to a String appends its digits instead.
                int separatorChar;
                if (serverDirectoryResolved.contains("\\")) {
                    separatorChar = '\\';
                } else {
                    separatorChar = '/';
                }

                // Paths are handled in list order over one connection. A failure in one path
                // aborts all the rest, and files already uploaded stay on the server.
                for (String localPath : localPaths) {
                    // Trimmed so that spaces around an entry do not become part of the file or
                    // directory name.
                    localPath = localPath.trim();

                    final VirtualFile localParent;
                    final Pattern pattern;
                    if (localPath.endsWith(VirtualFile.separator)) {
                        localParent = new VirtualFile(
                                localPath.substring(0, localPath.length() - 1));
                        pattern = Pattern.compile(".*");
                    } else {
                        localParent = new VirtualFile(PathUtils.getParentPath(localPath));
                        final String fileName = PathUtils.getFileName(localPath);
                        pattern = Pattern.compile(GlobUtils.globToRegex(fileName));
                    }

                    // Done inside the loop because uploadDirectory changes the working directory
                    // as it descends. Each path must therefore start again from the target
                    // directory, and a failure here aborts the whole run.
                    final boolean changeWorkingDirectory = ftpClient.changeWorkingDirectory(StringUtils.emptyToRoot(serverDirectoryResolved));
                    if (!changeWorkingDirectory) {
                        throw new ActionException(service.getString(R.string.could_not_change_to_directory,
                                serverDirectoryResolved));
                    }

                    final FTPFile[] remoteFtpEntries;
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
                    // When the "ftp_list_files_workaround" preference is set, the working
                    // directory just entered is listed without a path argument instead of being
                    // named explicitly. Either way, the same directory is listed.
                    if (sharedPreferences.getBoolean("ftp_list_files_workaround", false)) {
                        remoteFtpEntries = ftpClient.listFiles();
                    } else {
                        remoteFtpEntries = ftpClient.listFiles(StringUtils.emptyToRoot(serverDirectoryResolved));
                    }

                    // Maps names to remote entries and is used only to decide whether a directory
                    // must be created. Null entries from the listing are skipped, and a repeated
                    // name overwrites the earlier entry.
                    final Map<String, FTPFile> remoteFtps = new HashMap<>();
                    for (FTPFile remoteFtpEntry : remoteFtpEntries) {
                        if (remoteFtpEntry != null) {
                            remoteFtps.put(remoteFtpEntry.getName(), remoteFtpEntry);
                        }
                    }

                    // A null local listing skips this path silently instead of failing the action.
                    List<VirtualFile> localChildren2 = localParent.listFiles();
                    if (localChildren2 == null) {
                        continue;
                    }

                    // First pass: every matching regular file is uploaded to the target directory
                    // under its local name, before any directory is visited.
                    for (VirtualFile localChild : localChildren2) {
                        final String localName = localChild.getName();

                        if (pattern.matcher(localName).matches()) {
                            if (localChild.isFile()) {
                                uploadFile(ftpClient, localChild, serverDirectoryResolved + (char) separatorChar + localName);
                            }
                        }
                    }

                    // Second pass: matching directories are mirrored recursively. A directory is
                    // created only when no remote entry of that name exists. If a plain file
                    // already holds the name, makeDirectory is skipped, and the change into that
                    // directory in uploadDirectory then fails with could_not_change_to_directory.
                    for (VirtualFile localChild : localChildren2) {
                        final String localName = localChild.getName();

                        if (pattern.matcher(localName).matches()) {
                            if (localChild.isDirectory()) {
                                final String directory = serverDirectoryResolved + VirtualFile.separator + localName;
                                if (remoteFtps.get(localName) == null) {
                                    if (!ftpClient.makeDirectory(directory)) {
                                        throw new ActionException(service.getString(R.string.creating_directory_failed));
                                    }
                                }
                                // The local directory is rebuilt from its parent and name. The
                                // remote path and the separator are passed down, so every lower
                                // level follows the same rules.
                                uploadDirectory(ftpClient, new VirtualFile(localParent, localName), directory, (char) separatorChar);
                            }
                        }

                    }

                }

                // A rejected logout also fails the action, even though all files have already been
                // stored.
                if (!ftpClient.logout()) {
                    throw new ActionException(service.getString(R.string.logout_failed));
                }

                ftpClient.disconnect();

                return null;
            }

            // Mirrors one local directory into ftpDirectory, with no name filter: first all files,
            // then all subdirectories, each created if missing and then entered. Recursion follows
            // the depth of the local tree, and every level changes the client's working directory.
            private void uploadDirectory(FTPClient ftpClient, VirtualFile localChild,
                                         String ftpDirectory, char separatorChar) throws IOException {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpUploadFilesAction.this)
                            + " Transferring directory " + localChild.getPath() + " to " + ftpDirectory);
                }

                // Entering the directory makes the workaround listing below refer to it. It also
                // stops early if the directory does not exist on the server.
                final boolean changeWorkingDirectory = ftpClient.changeWorkingDirectory(ftpDirectory);
                if (!changeWorkingDirectory) {
                    throw new ActionException(service.getString(R.string.could_not_change_to_directory,
                            ftpDirectory));
                }

                // The listing is repeated at each level because each directory has its own
                // children. As at the top level, it only decides whether subdirectories need
                // makeDirectory.
                final FTPFile[] remoteFtpEntries;
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
                if (sharedPreferences.getBoolean("ftp_list_files_workaround", false)) {
                    remoteFtpEntries = ftpClient.listFiles();
                } else {
                    remoteFtpEntries = ftpClient.listFiles(ftpDirectory);
                }

                final Map<String, FTPFile> remoteFtps = new HashMap<>();
                for (FTPFile remoteFtpEntry : remoteFtpEntries) {
                    if (remoteFtpEntry != null) {
                        remoteFtps.put(remoteFtpEntry.getName(), remoteFtpEntry);
                    }
                }

                // A null local listing returns without error, leaving the remote directory,
                // possibly just created, empty.
                final List<VirtualFile> localChildren = localChild.listFiles();
                if (localChildren == null) {
                    return;
                }

                for (VirtualFile rfe : localChildren) {
                    if (rfe.isFile()) {
                        uploadFile(ftpClient, rfe, ftpDirectory + separatorChar + rfe.getName());
                    }
                }

                for (VirtualFile rfe : localChildren) {
                    if (rfe.isDirectory()) {
                        final String directory = ftpDirectory + separatorChar + rfe.getName();
                        // Example: if "/up/photos" has no remote entry "2020", local photos/2020
                        // runs makeDirectory("/up/photos/2020") before recursing. A false result
                        // aborts the action.
                        if (remoteFtps.get(rfe.getName()) == null) {
                            if (!ftpClient.makeDirectory(directory)) {
                                throw new ActionException(service.getString(R.string.creating_directory_failed));
                            }
                        }
                        uploadDirectory(ftpClient, new VirtualFile(localChild, rfe.getName()), directory, separatorChar);
                    }
                }
            }

            // Streams one local file to ftpPath over a data connection. The notification is
            // updated whenever the percentage changes, and a stop request is checked after every
            // chunk. completePendingCommand runs only after both streams are closed.
            private void uploadFile(FTPClient ftpClient, VirtualFile localChild, String ftpPath) throws IOException {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpUploadFilesAction.this)
                            + " Transferring file " + localChild + " to " + ftpPath);
                }

                // Resets the notification to 0% with the new file name, so each file starts its
                // own progress count.
                if (showProgress) {
                    final String title2 = service.getResources().getString(R.string.uploading_notification_title, "0%");
                    final String content2 = service.getResources().getString(R.string.uploading_notification_content, localChild.getName());

                    builder.setContentTitle(title2);
                    builder.setContentText(content2);
                    builder.setContentIntent(contentIntent);

                    notificationManager.notify(notificationId, builder.build());
                }

                OutputStream ftpOs = null;
                InputStream ins = null;

                try {
                    // A null stream means the store command was rejected or the data connection
                    // could not be opened. The server's reply code and reply text go into the
                    // error.
                    ftpOs = ftpClient.storeFileStream(ftpPath);
                    if (ftpOs == null) {
                        throw new ActionException(service.getString(R.string.ftp_command_failed,
                                ftpClient.getReplyCode(),
                                ftpClient.getReplyString()));
                    }

                    ins = localChild.openInputStream();

                    // Progress is measured against localChild.length(), read before the transfer,
                    // using an 8192-byte buffer. An empty file reads -1 at once, so no percent is
                    // computed and the notification stays at 0% for that file.
                    long totalTransferred = 0;
                    final long totalSize = localChild.length();
                    final byte[] buffer = new byte[8192];
                    // last percentage shown in the notification
                    int lastPercent = 0;

                    while (true) {
                        int read = ins.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        ftpOs.write(buffer, 0, read);
                        totalTransferred += read;
                        final int percent = PercentCalculator.percent(totalTransferred, totalSize);
                        // Only a positive percent that differs from the last one shown triggers a
                        // notify. A 1 MiB file is read in 128 chunks, yet chunks that leave the
                        // percent unchanged post nothing.
                        if (percent > 0 && percent != lastPercent) {
                            if (showProgress) {
                                final String title2 = service.getResources().getString(R.string.uploading_notification_title, percent + "%");
                                final String content2 = service.getResources().getString(R.string.uploading_notification_content, localChild.getName());

                                builder.setContentTitle(title2);
                                builder.setContentText(content2);
                                builder.setContentIntent(contentIntent);

                                notificationManager.notify(notificationId, builder.build());
                                lastPercent = percent;
                            }
                        }

                        // Checked after each chunk, so a stop request takes effect within one
                        // buffer write. The exception passes through finally, which closes both
                        // streams, and doInBackground then disconnects.
                        if (flowContext.isStopped()) {
                            if (LOGGER.isLoggable(Level.INFO)) {
                                LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpUploadFilesAction.this)
                                        + " Aborting file transfer of " + localChild.getPath());
                            }

                            throw new ActionException("Aborted transfer at file " + localChild.getPath());
                        }
                    }

                    // On the normal path the streams are closed explicitly, so a failing close
                    // surfaces as an IOException. Closing the output stream ends the data
                    // transfer, which completePendingCommand needs before it can read the final
                    // reply. The quiet closes in finally cover the early exits.
                    ins.close();
                    ftpOs.close();
                } finally {
                    FileUtils.closeQuietly(ins);
                    FileUtils.closeQuietly(ftpOs);
                }

                // Reads the server's final reply to the store. A false result means the server did
                // not confirm the file, and the action fails.
                if (!ftpClient.completePendingCommand()) {
                    throw new ActionException("Failed finishing file transfer");
                }
            }

            // After the base cancel, the connection is closed on a new thread so that cancel
            // returns without waiting on socket I/O. Closing it makes any read or write blocked in
            // doInBackground fail, which ends the upload. A failed disconnect is only logged.
            @Override
            public void cancel() {
                super.cancel();

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // ftpClient is still null until uploadFiles builds it, for example
                            // during the network wait, and then there is nothing to close.
                            if (ftpClient != null) {
                                ftpClient.disconnect();
                            }
                        } catch (IOException e) {
                            if (LOGGER.isLoggable(Level.INFO)) {
                                LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpUploadFilesAction.this)
                                        + " Could not disconnect.");
                            }
                        }
                    }
                }.start();
            }

            // First clears the progress notification, then reports to the flow. On success,
            // actionFinished receives a null error. A StopRequestedException is logged at INFO and
            // any other throwable at FINE; both are wrapped in an ActionException that keeps the
            // original message and cause, then passed to actionFinished.
            @Override
            protected void onFinished() {
                try {
                    if (showProgress) {
                        notificationManager.cancel(notificationId);
                    }

                    // The Void result is discarded; the call matters only for what it throws,
                    // which the catch blocks below route to the flow.
                    this.getResult();

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, FtpUploadFilesAction.this, null, executionContext);
                } catch (StopRequestedException e) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpUploadFilesAction.this)
                                + " " + e.getMessage());
                    }

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, FtpUploadFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpUploadFilesAction.this), t);
                    }

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, FtpUploadFilesAction.this, new ActionException(t.getMessage(), t), executionContext);
                }
            }
        };

        // Registered under the flow context right after it starts.
        backgroundTask.start();

        WorkerRegistry.getInstance().register(flowContext, backgroundTask);
    }

    /**
     * Writes every setting except the password as a child element. Enums are written by name, so
     * readXml can restore them with valueOf. The password is encrypted by CryptoUtils into private
     * shared preferences under "<name>.password", with newlines flattened. A failure there is
     * logged at SEVERE and swallowed, so the XML is still written but the password is not stored.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean fullExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "protocol").text(protocol.name()).endTag("", "protocol");
        serializer.startTag("", "verifyCertificates").text(String.valueOf(verifyCertificates)).endTag("", "verifyCertificates");
        serializer.startTag("", "protType").text(protType.name()).endTag("", "protType");
        serializer.startTag("", "server").text(server).endTag("", "server");
        serializer.startTag("", "port").text(String.valueOf(port)).endTag("", "port");
        serializer.startTag("", "username").text(username).endTag("", "username");
        serializer.startTag("", "serverDirectory").text(serverDirectory).endTag("", "serverDirectory");
        serializer.startTag("", "localPathList").text(localPathList).endTag("", "localPathList");
        serializer.startTag("", "defineControlEncoding").text(String.valueOf(defineControlEncoding)).endTag("", "defineControlEncoding");
        serializer.startTag("", "controlEncoding").text(controlEncoding).endTag("", "controlEncoding");
        serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");

        try {
            final SharedPreferences preferences = service
                    .getSharedPreferences("ActionFTPUploadFiles", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PreferencesUtils.flattenNewlines(getName() + ".password"),
                    CryptoUtils.encrypt("ActionFTPUploadFiles", password));
            PreferencesUtils.saveEditor(editor);
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, LogFormatter.format(FtpUploadFilesAction.this), e);
            }
        }
    }

    /**
     * Reads events until the closing "action" tag or the end of the document, assigning each text
     * event to the most recent start tag's name. currentName is cleared at every end tag, so
     * whitespace between elements is ignored. Unknown element names are skipped. An unknown enum
     * name makes valueOf throw IllegalArgumentException, which ends the import.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentName = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentName = null;
                    break;
                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            //noinspection AssignmentToSuperclassField
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(currentName)) {
                            //noinspection AssignmentToSuperclassField
                            name = value;
                            // The stored password is looked up as soon as the name is known, using
                            // the same key as writeXml. If the XML also has a password element,
                            // the later of the two wins: after name, it replaces the decrypted
                            // value; before name, the decrypted value replaces it. Lookup or
                            // decryption errors are logged and leave the password unchanged.
                            try {
                                final SharedPreferences preferences = service
                                        .getSharedPreferences("ActionFTPUploadFiles", Context.MODE_PRIVATE);
                                final String encryptedPassword =
                                        preferences.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                                if (encryptedPassword != null) {
                                    password = CryptoUtils.decrypt("ActionFTPUploadFiles", encryptedPassword);
                                }
                            } catch (Exception e) {
                                if (LOGGER.isLoggable(Level.SEVERE)) {
                                    LOGGER.log(Level.SEVERE, LogFormatter.format(FtpUploadFilesAction.this), e);
                                }
                            }
                        } else if ("protocol".equals(currentName)) {
                            protocol = FtpProtocol.valueOf(value);
                        } else if ("verifyCertificates".equals(currentName)) {
                            verifyCertificates = Boolean.parseBoolean(value);
                        } else if ("protType".equals(currentName)) {
                            protType = PrivacyMode.valueOf(value);
                        } else if ("server".equals(currentName)) {
                            server = value;
                        } else if ("port".equals(currentName)) {
                            // Empty or non-numeric port text falls back to 21.
                            port = EditTextValidator.parseIntOrDefault(value, 21);
                        } else if ("username".equals(currentName)) {
                            username = value;
                        } else if ("password".equals(currentName)) {
                            password = value;
                        } else if ("serverDirectory".equals(currentName)) {
                            serverDirectory = value;
                        } else if ("localPathList".equals(currentName)) {
                            localPathList = value;
                        } else if ("defineControlEncoding".equals(currentName)) {
                            defineControlEncoding = Boolean.parseBoolean(value);
                        } else if ("controlEncoding".equals(currentName)) {
                            controlEncoding = value;
                        } else if ("showProgress".equals(currentName)) {
                            showProgress = Boolean.parseBoolean(value);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Deletes the encrypted password entry from the preferences file that writeXml uses; errors
     * are only logged. The key is built from getName(), so this must run while the action still
     * has the name the password was saved under.
     */
    public void removeStoredPassword(ActionManagerService service) {
        try {
            final SharedPreferences preferences = service.getSharedPreferences(
                    "ActionFTPUploadFiles", Context.MODE_PRIVATE);
            PreferencesUtils.saveEditor(preferences.edit().remove(PreferencesUtils.flattenNewlines(getName() + ".password")));
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, LogFormatter.format(FtpUploadFilesAction.this), e);
            }
        }
    }

    /**
     * Inflates the editor into parent and wires it up. Widgets are prefilled from actionConfig
     * when it is an upload action, otherwise from defaults. Listeners keep visibility, port and
     * the default name in step with edits, and two pickers are launched with request codes 9 and
     * 10, which onActivityResult handles. Every widget is found through parent, so readEditorView
     * and onActivityResult must receive the same parent.
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, final ActionConfig actionConfig) {
        final LayoutInflater layoutInflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        layoutInflater.inflate(R.layout.action_ftp_upload_files, parent);

        final Spinner ftpProtocolSpinner = (Spinner) parent.findViewById(R.id.ftp_protocol_spinner);
        // Both enum spinners are set by ordinal and read back through values()[position], so their
        // entries must stay in the enums' declaration order.
        SpinnerUtils.populateEnumSpinner(activity, ftpProtocolSpinner, "FTPProtocol.", FtpProtocol.class);

        final CheckBox verifyCertificatesCheckBox = (CheckBox) parent.findViewById(R.id.verify_certificates_ftps_check_box);

        final LinearLayout ftpsProtTypeLinearLayout = (LinearLayout) parent.findViewById(R.id.ftps_prot_type_linear_layout);

        final Spinner ftpsProtTypeSpinner = (Spinner) parent.findViewById(R.id.ftps_prot_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, ftpsProtTypeSpinner, "FTPSProtType.", PrivacyMode.class);

        final EditText serverEditText = (EditText) parent.findViewById(R.id.server_edit_text);
        final EditText portEditText = (EditText) parent.findViewById(R.id.port_edit_text);
        final EditText usernameEditText = (EditText) parent.findViewById(R.id.username_edit_text);
        final EditText passwordEditText = (EditText) parent.findViewById(R.id.password_edit_text);
        final EditText localPathListEditText = (EditText) parent.findViewById(R.id.local_path_list_edit_text);
        final Button filePickerButton = (Button) parent.findViewById(R.id.file_picker_button);
        final EditText serverDirectoryEditText = (EditText) parent.findViewById(R.id.server_directory_edit_text);
        final Button serverFilePickerButton = (Button) parent.findViewById(R.id.server_file_picker_button);
        final CheckBox defineControlEncodingCheckBox = (CheckBox) parent.findViewById(R.id.define_control_encoding_check_box);
        final EditText controlEncodingEditText = (EditText) parent.findViewById(R.id.control_encoding_edit_text);
        final Button controlEncodingPickerButton = (Button) parent.findViewById(R.id.control_encoding_picker_button);
        final CheckBox showProgressNotificationCheckBox = (CheckBox) parent.findViewById(R.id.show_progress_notification_check_box);

        if (actionConfig instanceof FtpUploadFilesAction) {
            final FtpUploadFilesAction action = (FtpUploadFilesAction) actionConfig;
            ftpProtocolSpinner.setSelection(action.protocol.ordinal());
            verifyCertificatesCheckBox.setChecked(action.verifyCertificates);
            ftpsProtTypeSpinner.setSelection(action.protType.ordinal());
            serverEditText.setText(action.server);
            portEditText.setText(String.valueOf(action.port));
            usernameEditText.setText(action.username);
            passwordEditText.setText(action.password);
            localPathListEditText.setText(action.localPathList);
            serverDirectoryEditText.setText(action.serverDirectory);
            defineControlEncodingCheckBox.setChecked(action.defineControlEncoding);
            controlEncodingEditText.setText(action.controlEncoding);
            showProgressNotificationCheckBox.setChecked(action.showProgress);
        } else {
            // With no existing upload configuration, only protocol, verification, protection level
            // and progress are set; the text fields keep whatever the layout gives them.
            ftpProtocolSpinner.setSelection(FtpProtocol.FTP.ordinal());
            verifyCertificatesCheckBox.setChecked(true);
            ftpsProtTypeSpinner.setSelection(PrivacyMode.CLEAR.ordinal());
            showProgressNotificationCheckBox.setChecked(true);
        }

        // Called once before any listener is attached, so the initial protocol and encoding
        // checkbox already show the right fields.
        updateFieldStates(ftpProtocolSpinner, verifyCertificatesCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);

        // ScriptHelper is attached to five text fields; the control encoding field is not among
        // them, although execute still resolves its value.
        ScriptHelper.attach(activity.getApplicationContext(), usernameEditText);
        ScriptHelper.attach(activity.getApplicationContext(), passwordEditText);
        ScriptHelper.attach(activity.getApplicationContext(), serverEditText);
        ScriptHelper.attach(activity.getApplicationContext(), localPathListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), serverDirectoryEditText);

        // Recomputes the preview name on every edit of the five text fields it is added to,
        // reading the port with 21 as the fallback.
        final SimpleTextWatcher defaultNameTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity,
                        FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()],
                        serverEditText.getText().toString(),
                        EditTextValidator.readInt(portEditText, 21),
                        usernameEditText.getText().toString(),
                        serverDirectoryEditText.getText().toString(),
                        localPathListEditText.getText().toString()
                ));
            }
        };

        ftpProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Starts at the position that is current when the listener is created. The selection
            // callback Android delivers right after setOnItemSelectedListener therefore leaves the
            // port alone; only a real change of protocol swaps it.
            int selectedPosition = ftpProtocolSpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                if (selectedPosition != ftpProtocolSpinner.getSelectedItemPosition()) {
                    selectedPosition = ftpProtocolSpinner.getSelectedItemPosition();
                    // Only the two standard values are swapped: with "21", switching to FTPS gives
                    // "990", and leaving FTPS with "990" gives "21". A custom port such as 2121 is
                    // kept. Switching from FTP to FTPES keeps 21, since only FTPS triggers the
                    // change.
                    if (FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()] == FtpProtocol.FTPS) {
                        if (portEditText.getText().toString().equals("21")) {
                            portEditText.setText("990");
                        }
                    } else {
                        if (portEditText.getText().toString().equals("990")) {
                            portEditText.setText("21");
                        }
                    }
                }
                // Runs on every selection callback, changed or not. The protocol is part of the
                // default name, and no text watcher sees a spinner change, so it must refresh the
                // name and the field visibility here.
                updateFieldStates(ftpProtocolSpinner, verifyCertificatesCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);
                activity.setDefaultName(buildDefaultName(activity,
                        FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()],
                        serverEditText.getText().toString(),
                        EditTextValidator.readInt(portEditText, 21),
                        usernameEditText.getText().toString(),
                        serverDirectoryEditText.getText().toString(),
                        localPathListEditText.getText().toString()
                ));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        serverEditText.addTextChangedListener(defaultNameTextWatcher);
        portEditText.addTextChangedListener(defaultNameTextWatcher);
        usernameEditText.addTextChangedListener(defaultNameTextWatcher);
        localPathListEditText.addTextChangedListener(defaultNameTextWatcher);
        serverDirectoryEditText.addTextChangedListener(defaultNameTextWatcher);

        // Opens the local picker at the last entry of the current list, with directories
        // selectable; the result comes back with request code 9.
        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(activity, FilePickerActivity.class);
                intent.putExtra("selectedFile",
                        ListParser.lastField(localPathListEditText.getText().toString()));
                intent.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        // Launches the remote directory picker with the raw field values, unresolved, so any
        // variables in server or credentials are passed as literal text. The password travels
        // through the static FTPFilePickerActivity.password field rather than an intent extra. The
        // encoding is added only when its checkbox is checked.
        final View.OnClickListener serverPickerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String serverResolved = serverEditText.getText().toString();
                final int portResolved = EditTextValidator.readInt(portEditText, 21);
                final String usernameResolved = usernameEditText.getText().toString();
                final String passwordResolved = passwordEditText.getText().toString();

                final Intent intent = new Intent(activity, FTPFilePickerActivity.class);

                final String serverDirectorySpec = serverDirectoryEditText.getText().toString();
                if (!"".equals(serverDirectorySpec.trim())) {
                    intent.putExtra("selectedFile", serverDirectorySpec);
                }
                intent.putExtra("selectDirectories", true);
                intent.putExtra("protocol",
                        FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()]
                                .getValue());
                intent.putExtra("verifyCertificates",
                        verifyCertificatesCheckBox.isChecked());
                intent.putExtra("protType",
                        PrivacyMode.values()[ftpsProtTypeSpinner.getSelectedItemPosition()]
                                .getCode());
                intent.putExtra("server", serverResolved);
                intent.putExtra("port", portResolved);
                intent.putExtra("username", usernameResolved);
                if (defineControlEncodingCheckBox.isChecked()) {
                    intent.putExtra("control_encoding",
                            controlEncodingEditText.getText().toString());
                }
                FTPFilePickerActivity.password = passwordResolved;
                ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
            }
        };
        serverFilePickerButton.setOnClickListener(serverPickerListener);

        // Toggling the checkbox only enables or disables the encoding field and its picker.
        // readEditorView saves the encoding text whatever the checkbox state.
        defineControlEncodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldStates(ftpProtocolSpinner, verifyCertificatesCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);
            }
        });

        controlEncodingPickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offers every charset name the runtime reports, preselecting the current text,
                // with the encoding field given as the dialog's target.
                SelectionDialogs.showSingleSelectDialog(activity,
                        controlEncodingEditText,
                        activity.getString(R.string.pick_encoding),
                        new ArrayList<>(Charset.availableCharsets().keySet()),
                        controlEncodingEditText.getText().toString());
            }
        });

        // Initial preview, computed after prefilling so that it reflects the loaded values.
        activity.setDefaultName(buildDefaultName(activity,
                FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()],
                serverEditText.getText().toString(),
                EditTextValidator.readInt(portEditText, 21),
                usernameEditText.getText().toString(),
                serverDirectoryEditText.getText().toString(),
                localPathListEditText.getText().toString()
        ));
    }

    /**
     * Plain FTP hides the certificate checkbox and the protection-level row, since only FTPS and
     * FTPES use them; GONE also removes them from the layout. The encoding field and its picker
     * are enabled exactly when the define-encoding checkbox is checked.
     */
    private void updateFieldStates(Spinner ftpProtocolSpinner, CheckBox verifyCertificatesCheckBox, LinearLayout ftpsProtTypeLinearLayout, CheckBox defineControlEncodingCheckBox, EditText controlEncodingEditText, Button controlEncodingPickerButton) {
        verifyCertificatesCheckBox.setVisibility(FtpProtocol.values()[ftpProtocolSpinner
                .getSelectedItemPosition()] == FtpProtocol.FTP ? LinearLayout.GONE
                : LinearLayout.VISIBLE);

        ftpsProtTypeLinearLayout.setVisibility(FtpProtocol.values()[ftpProtocolSpinner
                .getSelectedItemPosition()] == FtpProtocol.FTP ? LinearLayout.GONE
                : LinearLayout.VISIBLE);

        controlEncodingEditText.setEnabled(defineControlEncodingCheckBox.isChecked());
        controlEncodingPickerButton.setEnabled(defineControlEncodingCheckBox.isChecked());
    }

    /**
     * For request 9, the escaped pick is appended when the list's trimmed text ends with a comma,
     * and otherwise replaces the whole list. With "/a/x.txt," and a pick of "/b", the field
     * becomes "/a/x.txt," followed by the escaped "/b"; with "/a/x.txt" it becomes the escaped
     * "/b" alone. For request 10, the pick becomes the server directory. Cancelled results and
     * missing extras change nothing.
     */
    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK
                && requestCode == 9) {
            if (data != null) {
                final String selectedFilesString = data.getStringExtra("selectedFile");
                if (selectedFilesString != null) {
                    final EditText localPathListEditText = (EditText) parent.findViewById(R.id.local_path_list_edit_text);
                    final String localPathListString = localPathListEditText.getText().toString();
                    if (localPathListString.trim().endsWith(",")) {
                        localPathListEditText.setText(localPathListString
                                + ListParser.escape(selectedFilesString));
                    } else {
                        localPathListEditText.setText(ListParser.escape(selectedFilesString));
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == 10) {
            if (data != null) {
                final String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    final EditText serverDirectoryEditText = (EditText) parent.findViewById(R.id.server_directory_edit_text);
                    serverDirectoryEditText.setText(selectedFile);
                }
            }
        }
    }

    /**
     * Copies every widget back into the fields, reversing the prefill in createEditorView.
     * Spinners are mapped through values()[position], and a port that does not parse becomes 21.
     * Text is stored as typed, with variables left unresolved until execute.
     */
    @Override
    public void readEditorView(ViewGroup parent) {
        protocol =
                FtpProtocol.values()[((Spinner) parent.findViewById(R.id.ftp_protocol_spinner))
                        .getSelectedItemPosition()];
        verifyCertificates =
                ((CheckBox) parent.findViewById(R.id.verify_certificates_ftps_check_box)).isChecked();
        protType =
                PrivacyMode.values()[((Spinner) parent.findViewById(R.id.ftps_prot_type_spinner))
                        .getSelectedItemPosition()];
        server =
                ((EditText) parent.findViewById(R.id.server_edit_text)).getText().toString();
        port = EditTextValidator.parseIntOrDefault(((EditText) parent.findViewById(R.id.port_edit_text))
                .getText().toString(), 21);
        username =
                ((EditText) parent.findViewById(R.id.username_edit_text)).getText().toString();
        password =
                ((EditText) parent.findViewById(R.id.password_edit_text)).getText().toString();
        serverDirectory =
                ((EditText) parent.findViewById(R.id.server_directory_edit_text)).getText().toString();
        localPathList =
                ((EditText) parent.findViewById(R.id.local_path_list_edit_text)).getText().toString();
        defineControlEncoding =
                ((CheckBox) parent.findViewById(R.id.define_control_encoding_check_box)).isChecked();
        controlEncoding =
                ((EditText) parent.findViewById(R.id.control_encoding_edit_text)).getText().toString();
        showProgress =
                ((CheckBox) parent.findViewById(R.id.show_progress_notification_check_box)).isChecked();
    }

    /**
     * Requires the same concrete class and equal base state, then compares all twelve settings,
     * the password included. hashCode combines exactly the same fields, so equal actions hash
     * alike.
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

        final FtpUploadFilesAction that = (FtpUploadFilesAction) o;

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
        if (!server.equals(that.server)) {
            return false;
        }
        if (!username.equals(that.username)) {
            return false;
        }
        if (!password.equals(that.password)) {
            return false;
        }
        if (!serverDirectory.equals(that.serverDirectory)) {
            return false;
        }
        if (!localPathList.equals(that.localPathList)) {
            return false;
        }
        return controlEncoding.equals(that.controlEncoding);

    }

    /**
     * Folds the same twelve fields into the base hash with the multiplier 31. Each boolean adds 1
     * or 0, and the port adds its own value.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + protocol.hashCode();
        result = 31 * result + (verifyCertificates ? 1 : 0);
        result = 31 * result + protType.hashCode();
        result = 31 * result + server.hashCode();
        result = 31 * result + port;
        result = 31 * result + username.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + serverDirectory.hashCode();
        result = 31 * result + localPathList.hashCode();
        result = 31 * result + (defineControlEncoding ? 1 : 0);
        result = 31 * result + controlEncoding.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    /**
     * Filter text is matched against the name, server, username, server directory and local path
     * list; password, protocol and port are not searched.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), server, username, serverDirectory, localPathList);
    }

}
