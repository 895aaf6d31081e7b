/*
 * Configures and runs a flow action that downloads files and directories from an FTP, FTPS or
 * FTPES server into a local directory, then reports the outcome to the flow. The editor view fills
 * the fields, and the XML read and write methods save them; the password is kept in encrypted
 * shared preferences and is not written to the XML. When execute runs, it posts an optional
 * progress notification and starts a background task. That task resolves flow variables, connects
 * and logs in, and then handles each comma-separated server entry. For each entry it downloads the
 * matching files, and then copies the matching directories recursively. The task's onFinished
 * callback clears the notification and calls flow.actionFinished with either no error or the
 * wrapped failure.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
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
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.FtpProtocol;
import ch.talnofen.ppam.androidautomagic.model.PrivacyMode;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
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
 * Flow action whose configuration lives in the fields below. The same fields feed the default
 * name, the XML, equals, hashCode and the background transfer.
 */
public class FtpDownloadFilesAction extends Action {
  private static final Logger LOGGER = Logger.getLogger(FtpDownloadFilesAction.class.getName());

  /**
   * Selects the client type in runTask: FTPS builds an implicit-TLS FTPSClient, FTPES builds an
   * explicit one, and anything else builds a plain FTPClient.
   */
  private FtpProtocol protocol = FtpProtocol.FTP;
  /**
   * Used only for the TLS protocols. When false, an accept-all trust manager is installed and no
   * hostname verifier is set.
   */
  private boolean verifyCertificates = true;
  /**
   * Data-channel protection level. It is sent with PBSZ/PROT only for TLS protocols and only when
   * it is not CLEAR.
   */
  private PrivacyMode protType = PrivacyMode.CLEAR;
  private String server = "";
  /**
   * Defaults to 21. The editor swaps it to 990 and back when the protocol changes between FTPS and
   * the others, but only if the user left the opposite default untouched.
   */
  private int port = 21;
  private String username = "";
  /**
   * Kept out of the XML. writeXml stores it encrypted in shared preferences under the action name,
   * and readXml restores it when the name tag is read.
   */
  private String password = "";
  private String localDirectory = "";
  /**
   * A single line of one or more server paths, split by ListParser.parseLine. Each entry is either
   * a directory ending in a separator or a directory followed by a glob file mask.
   */
  private String serverPathList = "";
  private boolean defineControlEncoding = false;
  /**
   * Applied to the client only when defineControlEncoding is true. Otherwise the client keeps its
   * own default.
   */
  private String controlEncoding = "ISO-8859-1";
  /**
   * When false, no notification is posted, updated or cancelled at any stage of the transfer.
   */
  private boolean showProgress = true;

  @Override
  public String getDefaultName(Context context) {
    // Builds the name from the stored fields. The editor calls buildDefaultName directly with the
    // unsaved widget values so that the name updates as the user types.
    return buildDefaultName(context, protocol, server, port, username, localDirectory, serverPathList);
  }

  /**
   * Fills the six placeholders of the localized name template in a fixed order: protocol value,
   * server, port as text, user, local directory and server path list.
   */
  private String buildDefaultName(Context context,
                                  FtpProtocol protocol, String server, int port, String userName, String localDirectory, String serverFile) {
    return context.getResources().getString(R.string.action_ftp_download_files_default_name,
        protocol.getValue(), server, String.valueOf(port), userName, localDirectory, serverFile);
  }

  @Override
  public void execute(
      Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem fromItem, final ExecutionContext executionContext) {
    final ActionManagerService actionManager = executionContext.getActionManager();

    // The ticker and the initial title use the "starting" text, and the content text starts empty.
    // transferFile later replaces both with a percentage and the local file name.
    String notificationTickerText = actionManager.getResources().getString(
        R.string.downloading_notification_title,
        actionManager.getResources().getString(R.string.downloading_notification_starting));
    String notificationText = actionManager.getResources().getString(
        R.string.downloading_notification_content, "");
    final NotificationManager notificationManager =
        (NotificationManager) actionManager.getSystemService(Context.NOTIFICATION_SERVICE);

    // Tapping the notification opens the flow list for this flow. CLEAR_TOP reuses an existing
    // instance instead of stacking a new one.
    Intent notificationIntent = new Intent(actionManager, FlowListActivity.class);
    notificationIntent.putExtra("flow.name", flow.getName());
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code comes from the action name's hash, and FLAG_CANCEL_CURRENT replaces any
    // earlier intent for that code. Two actions with the same name therefore share one pending
    // intent.
    final PendingIntent pendingIntent = PendingIntent.getActivity(actionManager, getName().hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    final NotificationCompat.Builder builder = new NotificationCompat.Builder(actionManager);
    builder.setSmallIcon(R.drawable.ic_stat_clock);
    builder.setTicker(notificationTickerText);
    builder.setContentTitle(notificationTickerText);
    builder.setContentText(notificationText);
    builder.setWhen(System.currentTimeMillis());
    builder.setContentIntent(pendingIntent);
    // The notification is marked ongoing so the user cannot swipe it away mid-transfer. It alerts
    // only once even though it is re-posted for every percentage change.
    builder.setOngoing(true);
    builder.setOnlyAlertOnce(true);

    // This is the same hash as the pending-intent request code. Every notify and the final cancel
    // use this id, so all updates replace one notification.
    final int notificationId = getName().hashCode();
    if (showProgress) {
      // From Android O on, a notification needs a channel, so a low-importance progress channel is
      // registered on the builder before the first notify.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper.createNotificationChannel(actionManager, builder, "PROGRESS", actionManager.getString(R.string.notification_channel_progress), null, NotificationManager.IMPORTANCE_LOW, false, false, false);
      }

      notificationManager.notify(notificationId, builder.build());
    }

    // Runs the whole FTP session off the calling thread. The transfer helpers and onFinished
    // capture the builder, the notification objects and the flow arguments from execute.
    BackgroundTask2<Void> backgroundTransferTask = new BackgroundTask2() {
      // Shared by runTask, the helpers and cancel(). It stays null until runTask gets past the
      // local checks and the network wait.
      private FTPClient ftpClient;

      @Override
      public Object doInBackground() throws IOException {
        // The finally block tears the connection down on every exit path, including exceptions and
        // stops. The isConnected check skips it after the normal logout/disconnect in runTask.
        try {
          return runTask();
        } finally {
          if (ftpClient != null && ftpClient.isConnected()) {
            ftpClient.disconnect();
          }
        }
      }

      // Connection order matters: connect, check the reply, log in, switch to binary, enter
      // passive mode, then set protection. Only after that are the entries processed in list
      // order. Any failure throws, which aborts the remaining entries.
      public Void runTask() throws IOException {
        // Variables are resolved on every run, so the stored fields keep their unresolved
        // templates. The port is not resolved and is used as stored.
        String usernameCopy = VariableResolver.formatWithFlowContext(flowContext, username);
        String passwordCopy = VariableResolver.formatWithFlowContext(flowContext, password);
        String serverCopy = VariableResolver.formatWithFlowContext(flowContext, server);
        String localDirectoryCopy = VariableResolver.formatWithFlowContext(flowContext, localDirectory);
        String serverPathListCopy = VariableResolver.formatWithFlowContext(flowContext, serverPathList);
        String controlEncodingCopy = VariableResolver.formatWithFlowContext(flowContext, controlEncoding);

        // The local directory is only checked for existence and readability. Missing
        // subdirectories are created later with FileUtils.mkdirs.
        VirtualFile localDirectoryFile = new VirtualFile(localDirectoryCopy);
        if (!localDirectoryFile.exists()) {
          throw new ActionException(actionManager.getString(R.string.local_file_does_not_exist));
        }
        if (!localDirectoryFile.canRead()) {
          throw new ActionException(actionManager.getResources().getString(R.string.local_file_can_not_be_read));
        }
        // Rejects an empty list up front. A list that parses into blank entries is caught again
        // per entry inside the loop.
        if ("".equals(serverPathListCopy)) {
          throw new ActionException(actionManager.getResources().getString(R.string.path_on_server_must_not_be_empty));
        }

        ArrayList<String> serverPathList = ListParser.parseLine(serverPathListCopy);

        // The run fails if waitForNetwork returns false for the limit of 10000 it is given. This
        // happens before any client is created, so the finally block sees ftpClient as null.
        if (!NetworkUtils.waitForNetwork(actionManager, 10000)) {
          throw new ActionException(actionManager.getString(R.string.network_not_available));
        }
        if (protocol == FtpProtocol.FTPS) {
          // Passing true makes FTPSClient open TLS immediately on connect (implicit mode). The
          // false below negotiates TLS after connecting (explicit mode).
          ftpClient = new FTPSClient(true);
          ((FTPSClient) ftpClient).setTrustManager(verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
        } else if (protocol == FtpProtocol.FTPES) {
          ftpClient = new FTPSClient(false);
          ((FTPSClient) ftpClient).setTrustManager(verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
        } else {
          ftpClient = new FTPClient();
        }
        // The platform's default HTTPS hostname verifier is installed only when verification is
        // enabled. With verification off, neither the certificate nor the host name is checked.
        if (ftpClient instanceof FTPSClient && verifyCertificates) {
          ((FTPSClient) ftpClient).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        // The encoding is set before connect so that it applies to every control-channel command
        // and reply, including the file names returned by listings.
        if (defineControlEncoding) {
          ftpClient.setControlEncoding(controlEncodingCopy);
        }

        ftpClient.connect(serverCopy, port);
        // A non-2xx greeting means the server refused the session. The socket is closed here
        // because the exception skips the normal logout path.
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
          ftpClient.disconnect();
          if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Connection refused.");
          }
          throw new ActionException(actionManager.getString(R.string.connection_refused, protocol.getValue() + "://" + serverCopy + ":" + port));
        }
        if (!ftpClient.login(usernameCopy, passwordCopy)) {
          throw new ActionException(actionManager.getString(R.string.login_failed));
        }
        // Binary mode keeps file bytes unchanged. This matters because the size from the listing
        // is used as the denominator for the percentage.
        if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
          throw new ActionException(actionManager.getString(R.string.setting_binary_mode_failed));
        }
        // Passive mode makes the client open the data connections itself. Listings and retrieves
        // depend on it from here on.
        ftpClient.enterLocalPassiveMode();
        if (ftpClient instanceof FTPSClient && protType != PrivacyMode.CLEAR) {
          FTPSClient ftpSClient = (FTPSClient) ftpClient;
          // PBSZ 0 has to be sent before PROT on a TLS connection. Without it, servers reject the
          // PROT command.
          ftpSClient.execPBSZ(0);
          ftpSClient.execPROT(protType.getCode());
        }
        for (String serverFileEntry : serverPathList) {
          String serverFile = serverFileEntry.trim();
          // An entry that is blank after trimming aborts the whole action, even if the entries
          // before it already downloaded.
          if ("".equals(serverFile)) {
            throw new ActionException(actionManager.getResources().getString(R.string.path_on_server_must_not_be_empty));
          }

          String dir;
          Pattern compiledFilePattern;

          // One backslash anywhere switches the separator for the whole entry. That separator also
          // joins every remote path built from it, including those in recursive subdirectories.
          char separator = serverFile.contains("\\") ? '\\' : '/';

          // a trailing separator selects the whole directory, otherwise the last segment is a file mask
          if (serverFile.endsWith(String.valueOf(separator))) {
            dir = serverFile.substring(0, serverFile.length() - 1);
            compiledFilePattern = Pattern.compile(".*");
          } else {
            dir = StringUtils.substringBeforeLast(serverFile, separator);
            String file = StringUtils.substringAfterLast(serverFile, separator);
            String mask = GlobUtils.globToRegex(file);
            compiledFilePattern = Pattern.compile(mask);
          }

          // The working directory is changed first so that the workaround listing below, which
          // takes no path, lists this directory.
          if (!ftpClient.changeWorkingDirectory(StringUtils.emptyToRoot(dir))) {
            throw new ActionException(actionManager.getString(R.string.could_not_change_to_directory, serverFile));
          }

          // The matches of every entry land directly in the same local directory. A later entry
          // with a file of the same name therefore writes over the earlier file.
          VirtualFile targetDirectory = new VirtualFile(localDirectoryCopy);
          FTPFile[] files;
          SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(actionManager);
          // The app preference chooses between listing the current working directory and listing
          // by explicit path. Both are meant to list dir.
          if (sharedPrefs.getBoolean("ftp_list_files_workaround", false)) {
            files = ftpClient.listFiles();
          } else {
            files = ftpClient.listFiles(StringUtils.emptyToRoot(dir));
          }
          // First pass: only plain files that match the mask are downloaded. Symbolic links and
          // unknown entries are only logged at FINE, and directories wait for the second pass.
          for (FTPFile file : files) {
            if (file != null && compiledFilePattern.matcher(file.getName()).matches()) {
              if (file.isFile()) {

                // The remote path is rebuilt from dir and the entry name. The local target is the
                // entry name under the local directory, and the listing size drives the progress
                // percentage.
                transferFile(ftpClient, dir + separator + file.getName(), PathUtils.resolveChildPath(targetDirectory, file.getName()), file.getSize());

              } else if (file.isSymbolicLink()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                  LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Skipping symbolic link " + file.getName());
                }
              } else if (file.isUnknown()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                  LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Skipping unknown filetype " + file.getName());
                }
              }
            }
          }

          // Second pass: matching directories are copied recursively after all files of this
          // level. The mask filters only these top-level names, while transferDirectory copies
          // everything beneath them.
          for (FTPFile file : files) {
            if (file != null && compiledFilePattern.matcher(file.getName()).matches()) {
              if (file.isDirectory()) {
                VirtualFile targetSubDirectory = PathUtils.resolveChildPath(targetDirectory, file.getName());
                FileUtils.mkdirs(targetSubDirectory);
                transferDirectory(ftpClient, dir + separator + file.getName(), targetSubDirectory, separator);
              }
            }
          }

        }
        // A rejected QUIT fails the action even though every file has already been downloaded.
        if (!ftpClient.logout()) {
          throw new ActionException(actionManager.getString(R.string.logout_failed));
        }
        ftpClient.disconnect();


        return null;
      }

      // Besides flagging the task as cancelled, cancel disconnects on a separate thread so the
      // caller does not wait on socket teardown. Closing the socket makes a blocked read or
      // command in the worker fail with an IOException.
      @Override
      public void cancel() {
        super.cancel();
        new Thread() {
          @Override
          public void run() {
            try {
              if (ftpClient != null) {
                ftpClient.disconnect();
              }
            } catch (IOException e) {
              if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Could not disconnect.");
              }
            }
          }
        }.start();
      }

      // Copies the full contents of a remote directory without any mask. Like the top level, it
      // handles files first and then recurses into subdirectories. The recursion depth follows the
      // remote tree.
      private void transferDirectory(FTPClient ftpClient, String dir, VirtualFile toDirectory, char separator) throws IOException {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Transferring directory " + dir + " to " + toDirectory.getPath());
        }

        // Same working-directory step as in runTask, so the workaround listing lists this
        // directory. It also leaves the session inside the deepest directory visited.
        if (!ftpClient.changeWorkingDirectory(dir)) {
          throw new ActionException(actionManager.getString(R.string.could_not_change_to_directory, dir));
        }

        FTPFile[] files;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(actionManager);
        if (sharedPrefs.getBoolean("ftp_list_files_workaround", false)) {
          files = ftpClient.listFiles();
        } else {
          files = ftpClient.listFiles(dir);
        }
        // Same skipping rules as the top level. Symbolic links are never followed, which also
        // keeps link loops from recursing.
        for (FTPFile file : files) {
          if (file != null) {
            if (file.isFile()) {
              transferFile(ftpClient, dir + separator + file.getName(), PathUtils.resolveChildPath(toDirectory, file.getName()), file.getSize());
            } else if (file.isSymbolicLink()) {
              if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Skipping symbolic link " + dir + separator + file.getName());
              }
            } else if (file.isUnknown()) {
              if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Skipping unknown filetype " + dir + separator + file.getName());
              }
            }
          }
        }
        // Each subdirectory is created locally before recursing, so the local tree mirrors the
        // remote one level by level.
        for (FTPFile file : files) {
          if (file != null) {
            if (file.isDirectory()) {
              VirtualFile targetSubDirectory = PathUtils.resolveChildPath(toDirectory, file.getName());
              FileUtils.mkdirs(targetSubDirectory);
              transferDirectory(ftpClient, dir + separator + file.getName(), targetSubDirectory, separator);
            }
          }
        }
      }

      // Streams one remote file into one local file while updating the notification and checking
      // for a stop request after every chunk. The pending FTP command is completed only after both
      // streams are closed.
      private void transferFile(FTPClient ftpClient, String serverFile, VirtualFile localFile, long size) throws IOException {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Transferring file " + serverFile + " to " + localFile.getPath());
        }

        // The notification is reset to 0% with the new file name before any bytes arrive, so it
        // never shows the previous file's percentage.
        if (showProgress) {
          String notificationTitleString = actionManager.getResources().getString(R.string.downloading_notification_title, "0%");
          String notificationContentString = actionManager.getResources().getString(R.string.downloading_notification_content, localFile.getName());

          builder.setContentTitle(notificationTitleString);
          builder.setContentText(notificationContentString);
          builder.setContentIntent(pendingIntent);

          notificationManager.notify(notificationId, builder.build());
        }

        OutputStream fileOut = null;
        InputStream fileIn = null;
        try {
          // With Commons Net, retrieveFileStream returns null when the server refuses the
          // transfer. The reply code and text are then put into the error.
          fileIn = ftpClient.retrieveFileStream(serverFile);

          if (fileIn == null) {
            throw new ActionException(actionManager.getString(R.string.ftp_command_failed, ftpClient.getReplyCode(), ftpClient.getReplyString()));
          }

          long byteCount = 0;
          // The local file is opened only after the remote stream exists. A refused transfer
          // therefore creates no local file.
          fileOut = localFile.openOutputStream(false);
          byte[] b = new byte[8192];
          int a;
          int oldPercent = 0;
          while ((a = fileIn.read(b)) != -1) {
            fileOut.write(b, 0, a);
            byteCount += a;

            // The listing size is the denominator. How a size of zero or a size smaller than the
            // real byte count is handled is left to PercentCalculator.
            int percent = PercentCalculator.percent(byteCount, size);

            // The notification is re-posted only when the percentage changes and is above zero. A
            // file of many 8192-byte chunks therefore triggers at most one update per distinct
            // percentage instead of one per chunk.
            if (percent > 0 && percent != oldPercent) {
              if (showProgress) {
                String notificationTitleString = actionManager.getResources().getString(R.string.downloading_notification_title, percent + "%");
                String notificationContentString = actionManager.getResources().getString(R.string.downloading_notification_content, localFile.getName());

                builder.setContentTitle(notificationTitleString);
                builder.setContentText(notificationContentString);
                builder.setContentIntent(pendingIntent);

                notificationManager.notify(notificationId, builder.build());
              }

              oldPercent = percent;
            }

            // The stop flag is polled once per chunk. A stop request ends the transfer within one
            // read, and the exception skips completePendingCommand and the remaining files.
            if (flowContext.isStopped()) {
              if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " Aborting file transfer of " + localFile.getName());
              }
              throw new StopRequestedException("Aborted transfer at file " + serverFile);
            }

          }
          // Both streams are closed explicitly so that close errors surface. The closeQuietly
          // calls in finally only cover the exception paths.
          fileIn.close();
          fileOut.close();

        } finally {
          FileUtils.closeQuietly(fileIn);
          FileUtils.closeQuietly(fileOut);
        }

        // Commons Net requires this call after retrieveFileStream and after the stream is closed.
        // It reads the server's transfer-complete reply. Skipping it would leave that reply unread
        // and desynchronize the next command.
        boolean success = ftpClient.completePendingCommand();

        if (!success) {
          throw new ActionException("Failed finishing file transfer");
        }
      }

      // Runs after the background work ends. On every path it reports to flow.actionFinished with
      // a null error on success or an ActionException otherwise.
      @Override
      protected void onFinished() {
        try {
          if (showProgress) {
            // The notification is cancelled first so it disappears whether the task succeeded,
            // failed or was stopped.
            notificationManager.cancel(notificationId);
          }

          // getResult is called only so that a failure from the background work surfaces here. The
          // return value is ignored, and anything thrown is caught below.
          getResult();

          flow.actionFinished(flowContext, connection, (ActionElement) fromItem, FtpDownloadFilesAction.this, null, executionContext);
        } catch (StopRequestedException e) {
          if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpDownloadFilesAction.this) + " " + e.getMessage());
          }

          // A stop is logged at INFO and passed on as an ActionException that carries the stop
          // message and the original exception as cause.
          flow.actionFinished(flowContext, connection, (ActionElement) fromItem, FtpDownloadFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
        } catch (final Throwable t) {
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpDownloadFilesAction.this), t);
          }

          // Any other failure, including the I/O and ActionException errors from runTask, is
          // wrapped in a new ActionException with the same message.
          flow.actionFinished(flowContext, connection, (ActionElement) fromItem, FtpDownloadFilesAction.this, new ActionException(t.getMessage(), t), executionContext);
        }
      }

    };
    // The task is started first and then registered with the flow context so that the worker
    // registry can find it later.
    backgroundTransferTask.start();
    WorkerRegistry.getInstance().register(flowContext, backgroundTransferTask);
  }

  /**
   * Writes every configuration field as a child element of the caller's open tag. The password
   * goes into encrypted shared preferences instead of the XML.
   */
  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean crossProfile) throws IOException {
    // The tag names and value forms here must match the branches in readXml. Enums are written by
    // name() because readXml parses them with valueOf.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "protocol").text(protocol.name()).endTag("", "protocol");
    serializer.startTag("", "verifyCertificates").text(String.valueOf(verifyCertificates)).endTag("", "verifyCertificates");
    serializer.startTag("", "protType").text(protType.name()).endTag("", "protType");
    serializer.startTag("", "server").text(server).endTag("", "server");
    serializer.startTag("", "port").text(String.valueOf(port)).endTag("", "port");
    serializer.startTag("", "username").text(username).endTag("", "username");
    serializer.startTag("", "localDirectory").text(localDirectory).endTag("", "localDirectory");
    serializer.startTag("", "serverPathList").text(serverPathList).endTag("", "serverPathList");
    serializer.startTag("", "defineControlEncoding").text(String.valueOf(defineControlEncoding)).endTag("", "defineControlEncoding");
    serializer.startTag("", "controlEncoding").text(controlEncoding).endTag("", "controlEncoding");
    serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");

    try {
      SharedPreferences prefs = actionManager.getSharedPreferences("ActionFTPDownloadFiles", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      // The key is derived from the current name. readXml and removeStoredPassword must use the
      // same name to find the entry, so renaming an action without rewriting leaves the old key
      // behind.
      edit.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionFTPDownloadFiles", password));
      PreferencesUtils.saveEditor(edit);
    } catch (final Exception e) {
      if (LOGGER.isLoggable(Level.SEVERE)) {
        LOGGER.log(Level.SEVERE, LogFormatter.format(this), e);
      }
    }

  }

  /**
   * Pull-parses elements until the closing action tag or the end of the document. Each text event
   * is assigned to the field named by the most recent start tag. Tags it does not recognize are
   * ignored.
   */
  @Override
  public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String currentTagName = null;
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.END_DOCUMENT:
          return;

        case XmlPullParser.START_TAG:
          currentTagName = parser.getName();
          break;

        // The tag name is reset on every end tag, so whitespace between elements is not assigned
        // to the previous field. An empty element produces no text event and leaves its field at
        // the current value.
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          currentTagName = null;
          break;

        case XmlPullParser.TEXT:

          String innerText = parser.getText();

          if (currentTagName != null) {
            if ("useDefaultName".equals(currentTagName)) {
              useDefaultName = Boolean.parseBoolean(innerText);
            } else if ("name".equals(currentTagName)) {
              // The name is the lookup key for the stored password, so the password is restored as
              // soon as the name is read. A missing entry keeps the current password.
              name = innerText;
              try {
                SharedPreferences prefs = actionManager.getSharedPreferences("ActionFTPDownloadFiles", Context.MODE_PRIVATE);
                String crypted = prefs.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                if (crypted != null) {
                  password = CryptoUtils.decrypt("ActionFTPDownloadFiles", crypted);
                }
              } catch (final Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                  LOGGER.log(Level.SEVERE, LogFormatter.format(this), e);
                }
              }
            } else if ("protocol".equals(currentTagName)) {
              // valueOf throws on a name that is not a FtpProtocol constant, and the exception
              // leaves this method. The same applies to protType below.
              protocol = FtpProtocol.valueOf(innerText);
            } else if ("verifyCertificates".equals(currentTagName)) {
              verifyCertificates = Boolean.parseBoolean(innerText);
            } else if ("protType".equals(currentTagName)) {
              protType = PrivacyMode.valueOf(innerText);
            } else if ("server".equals(currentTagName)) {
              server = innerText;
            } else if ("port".equals(currentTagName)) {
              // A non-numeric port falls back to 21 instead of failing the import.
              port = EditTextValidator.parseIntOrDefault(innerText, 21);
            } else if ("username".equals(currentTagName)) {
              username = innerText;
            } else if ("password".equals(currentTagName)) {
              password = innerText;
            } else if ("localDirectory".equals(currentTagName)) {
              localDirectory = innerText;
            } else if ("serverPathList".equals(currentTagName)) {
              serverPathList = innerText;
            } else if ("defineControlEncoding".equals(currentTagName)) {
              defineControlEncoding = Boolean.parseBoolean(innerText);
            } else if ("controlEncoding".equals(currentTagName)) {
              controlEncoding = innerText;
            } else if ("showProgress".equals(currentTagName)) {
              showProgress = Boolean.parseBoolean(innerText);
            }
          }
          break;
      }
    }
  }

  /**
   * Deletes the encrypted password entry for the current name. Errors are only logged, so the
   * caller is not told whether the entry was removed.
   */
  public void removeStoredPassword(ActionManagerService actionManager) {
    try {
      SharedPreferences prefs = actionManager.getSharedPreferences("ActionFTPDownloadFiles", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      edit.remove(PreferencesUtils.flattenNewlines(getName() + ".password"));
      PreferencesUtils.saveEditor(edit);
    } catch (final Exception e) {
      if (LOGGER.isLoggable(Level.SEVERE)) {
        LOGGER.log(Level.SEVERE, LogFormatter.format(this), e);
      }
    }
  }

  /**
   * Inflates the editor and fills it from an existing configuration or with defaults. It then
   * wires listeners that keep the default name, the port and the visibility of the TLS and
   * encoding fields in step with the input.
   */
  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup root, ActionConfig currentActionConfig) {

    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    layoutInflater.inflate(R.layout.action_ftp_download_files, root);

    final Spinner protocolSpinner = (Spinner) root.findViewById(R.id.ftp_protocol_spinner);
    // Spinner positions are treated as enum ordinals here, in readEditorView and in the listeners.
    // The populated order must therefore match the declaration order of FtpProtocol and
    // PrivacyMode.
    SpinnerUtils.populateEnumSpinner(activity,
        protocolSpinner,
        "FTPProtocol.",
        FtpProtocol.class);
    final CheckBox verifyCertificatesCheckBox = (CheckBox) root.findViewById(R.id.verify_certificates_ftps_check_box);
    final LinearLayout protTypeLinearLayout = (LinearLayout) root.findViewById(R.id.ftps_prot_type_linear_layout);
    final Spinner protTypeSpinner = (Spinner) root.findViewById(R.id.ftps_prot_type_spinner);
    SpinnerUtils.populateEnumSpinner(activity,
        protTypeSpinner,
        "FTPSProtType.",
        PrivacyMode.class);
    final EditText serverEditText = (EditText) root.findViewById(R.id.server_edit_text);
    final EditText portEditText = (EditText) root.findViewById(R.id.port_edit_text);
    final EditText usernameEditText = (EditText) root.findViewById(R.id.username_edit_text);
    final EditText passwordEditText = (EditText) root.findViewById(R.id.password_edit_text);
    final EditText localDirectoryEditText = (EditText) root.findViewById(R.id.local_directory_edit_text);
    final Button filePickerButton = (Button) root.findViewById(R.id.file_picker_button);
    final EditText serverPathListEditText = (EditText) root.findViewById(R.id.server_path_list_edit_text);
    final Button serverFilePickerButton = (Button) root.findViewById(R.id.server_file_picker_button);
    final CheckBox defineControlEncodingCheckBox = (CheckBox) root.findViewById(R.id.define_control_encoding_check_box);
    final EditText controlEncodingEditText = (EditText) root.findViewById(R.id.control_encoding_edit_text);
    final Button controlEncodingPickerButton = (Button) root.findViewById(R.id.control_encoding_picker_button);
    final CheckBox showProgressNotificationCheckBox = (CheckBox) root.findViewById(R.id.show_progress_notification_check_box);

    // Existing values are loaded before the listeners are attached, so filling the fields does not
    // trigger the text watcher.
    if (currentActionConfig instanceof FtpDownloadFilesAction) {
      final FtpDownloadFilesAction action = (FtpDownloadFilesAction) currentActionConfig;

      protocolSpinner.setSelection(action.protocol.ordinal());
      verifyCertificatesCheckBox.setChecked(action.verifyCertificates);
      protTypeSpinner.setSelection(action.protType.ordinal());
      serverEditText.setText(action.server);
      portEditText.setText(String.valueOf(action.port));
      usernameEditText.setText(action.username);
      passwordEditText.setText(action.password);
      localDirectoryEditText.setText(action.localDirectory);
      serverPathListEditText.setText(action.serverPathList);
      defineControlEncodingCheckBox.setChecked(action.defineControlEncoding);
      controlEncodingEditText.setText(action.controlEncoding);
      showProgressNotificationCheckBox.setChecked(action.showProgress);
    } else {
      protocolSpinner.setSelection(FtpProtocol.FTP.ordinal());
      verifyCertificatesCheckBox.setChecked(true);
      protTypeSpinner.setSelection(PrivacyMode.CLEAR.ordinal());
      showProgressNotificationCheckBox.setChecked(true);
    }

    // Visibility is applied once here for the initial values, and again on every protocol or
    // checkbox change.
    updateFieldVisibility(protocolSpinner, verifyCertificatesCheckBox, protTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);
    ScriptHelper.attach(activity.getApplicationContext(), usernameEditText);
    ScriptHelper.attach(activity.getApplicationContext(), passwordEditText);
    ScriptHelper.attach(activity.getApplicationContext(), serverEditText);
    ScriptHelper.attach(activity.getApplicationContext(), localDirectoryEditText);
    ScriptHelper.attach(activity.getApplicationContext(), serverPathListEditText);

    // One watcher is shared by all text fields that appear in the default name. Any edit rebuilds
    // the name from the live widget values, and a port that cannot be read falls back to 21.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        activity.setDefaultName(buildDefaultName(activity, FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()],
            serverEditText.getText().toString(),
            EditTextValidator.readInt(portEditText, 21),
            usernameEditText.getText().toString(),
            localDirectoryEditText.getText().toString(),
            serverPathListEditText.getText().toString()));
      }
    };

    protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // Starts at the current selection so the first callback, which Android fires for the initial
      // selection, does not touch the port.
      int lastPosition = protocolSpinner.getSelectedItemPosition();

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The port is adjusted only on a real change, and only from one default to the other. For
        // example, switching to FTPS turns "21" into "990", switching back turns "990" into "21",
        // and a custom port such as "2121" is kept.
        if (lastPosition != protocolSpinner.getSelectedItemPosition()) {
          lastPosition = protocolSpinner.getSelectedItemPosition();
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

        // Runs on every callback, including the initial one, so visibility and the default name
        // also follow programmatic selections.
        updateFieldVisibility(protocolSpinner, verifyCertificatesCheckBox, protTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);
        activity.setDefaultName(buildDefaultName(activity, FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()],
            serverEditText.getText().toString(),
            EditTextValidator.readInt(portEditText, 21),
            usernameEditText.getText().toString(),
            localDirectoryEditText.getText().toString(),
            serverPathListEditText.getText().toString()));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    serverEditText.addTextChangedListener(textWatcher);
    portEditText.addTextChangedListener(textWatcher);
    usernameEditText.addTextChangedListener(textWatcher);
    localDirectoryEditText.addTextChangedListener(textWatcher);
    serverPathListEditText.addTextChangedListener(textWatcher);

    // Opens the local picker limited to folders and starts it at the current text. Request code 9
    // is matched in onActivityResult to fill the local directory.
    filePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("selectedFile", localDirectoryEditText.getText().toString());

        intent.putExtra("selectDirectories", true);
        intent.putExtra("showFoldersOnly", true);

        ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
      }
    });

    // Opens the remote browser with the unsaved connection settings from the form. The result
    // comes back under request code 10.
    serverFilePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final String serverCopy = serverEditText.getText().toString();
        final int portCopy = EditTextValidator.readInt(portEditText, 21);
        final String usernameCopy = usernameEditText.getText().toString();
        final String passwordCopy = passwordEditText.getText().toString();

        Intent intent = new Intent(activity, FTPFilePickerActivity.class);
        String serverList = serverPathListEditText.getText().toString();
        // The browser starts at the last path of the list. Nothing is passed when the list is
        // blank.
        if (!"".equals(serverList.trim())) {
          intent.putExtra("selectedFile", ListParser.lastField(serverList));
        }
        intent.putExtra("selectDirectories", true);

        intent.putExtra("protocol", FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()].getValue());
        intent.putExtra("verifyCertificates", verifyCertificatesCheckBox.isChecked());
        intent.putExtra("protType", PrivacyMode.values()[protTypeSpinner.getSelectedItemPosition()].getCode());
        intent.putExtra("server", serverCopy);
        intent.putExtra("port", portCopy);
        intent.putExtra("username", usernameCopy);
        if (defineControlEncodingCheckBox.isChecked()) {
          intent.putExtra("control_encoding", controlEncodingEditText.getText().toString());
        }
        // The password is handed over through a static field of the picker activity rather than as
        // an intent extra.
        FTPFilePickerActivity.password = passwordCopy;

        ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
      }
    });

    defineControlEncodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateFieldVisibility(protocolSpinner, verifyCertificatesCheckBox, protTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);
      }
    });

    // Offers every charset name the runtime reports. The dialog receives the encoding field and
    // the current text as the preselected choice.
    controlEncodingPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SelectionDialogs.showSingleSelectDialog(activity,
            controlEncodingEditText,
            activity.getString(R.string.pick_encoding),
            new ArrayList<>(Charset.availableCharsets().keySet()),
            controlEncodingEditText.getText().toString());

      }
    });

    // Sets the default name once for the initial values, because the watcher and the listener only
    // fire on later changes.
    activity.setDefaultName(buildDefaultName(activity, FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()],
        serverEditText.getText().toString(),
        EditTextValidator.readInt(portEditText, 21),
        usernameEditText.getText().toString(),
        localDirectoryEditText.getText().toString(),
        serverPathListEditText.getText().toString()));
  }

  /**
   * Reads the current widget state instead of the fields, so it reflects unsaved edits.
   */
  private void updateFieldVisibility(Spinner protocolSpinner, CheckBox verifyCertificatesCheckBox, LinearLayout protTypeLinearLayout, CheckBox defineControlEncodingCheckBox, EditText controlEncodingEditText, Button controlEncodingPickerButton) {
    // Certificate and protection options are hidden only for plain FTP. FTPS and FTPES both show
    // them.
    verifyCertificatesCheckBox.setVisibility((FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()] == FtpProtocol.FTP ? View.GONE : View.VISIBLE));
    protTypeLinearLayout.setVisibility((FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()] == FtpProtocol.FTP ? View.GONE : View.VISIBLE));
    // The encoding field and its picker stay visible but can only be used while the checkbox is
    // ticked.
    controlEncodingEditText.setEnabled(defineControlEncodingCheckBox.isChecked());
    controlEncodingPickerButton.setEnabled(defineControlEncodingCheckBox.isChecked());
  }

  /**
   * Handles results from the two pickers started in createEditorView. Results that are cancelled,
   * have no data or have no selectedFile are ignored.
   */
  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup root, int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && requestCode == 9) {
      if (data != null) {
        String selectedFile = data.getStringExtra("selectedFile");
        if (selectedFile != null) {
          EditText localDirectoryEditText = (EditText) root.findViewById(R.id.local_directory_edit_text);
          localDirectoryEditText.setText(selectedFile);
        }
      }
    } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
      if (data != null) {
        String selectedFile = data.getStringExtra("selectedFile");
        if (selectedFile != null) {
          EditText serverPathListEditText = (EditText) root.findViewById(R.id.server_path_list_edit_text);
          String currentText = serverPathListEditText.getText().toString();
          // A list ending with a comma (trailing spaces ignored) gets the escaped pick appended,
          // so "a.txt," becomes "a.txt," followed by the pick. Otherwise the whole list is
          // replaced by the escaped pick.
          if (currentText.trim().endsWith(",")) {
            serverPathListEditText.setText(currentText + ListParser.escape(selectedFile));
          } else {
            serverPathListEditText.setText(ListParser.escape(selectedFile));
          }
        }
      }
    }
  }

  /**
   * Copies every widget back into the fields without validating them. An empty server or path list
   * is caught only when the action runs.
   */
  @Override
  public void readEditorView(ViewGroup root) {
    Spinner protocolSpinner = (Spinner) root.findViewById(R.id.ftp_protocol_spinner);
    protocol = FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()];
    CheckBox verifyCertificatesCheckBox = (CheckBox) root.findViewById(R.id.verify_certificates_ftps_check_box);
    verifyCertificates = verifyCertificatesCheckBox.isChecked();
    Spinner protTypeSpinner = (Spinner) root.findViewById(R.id.ftps_prot_type_spinner);
    protType = PrivacyMode.values()[protTypeSpinner.getSelectedItemPosition()];

    EditText serverEditText = (EditText) root.findViewById(R.id.server_edit_text);
    server = serverEditText.getText().toString();
    EditText portEditText = (EditText) root.findViewById(R.id.port_edit_text);
    // An empty or non-numeric port is stored as 21.
    port = EditTextValidator.parseIntOrDefault(portEditText.getText().toString(), 21);
    EditText usernameEditText = (EditText) root.findViewById(R.id.username_edit_text);
    username = usernameEditText.getText().toString();
    EditText passwordEditText = (EditText) root.findViewById(R.id.password_edit_text);
    password = passwordEditText.getText().toString();
    EditText localDirectoryEditText = (EditText) root.findViewById(R.id.local_directory_edit_text);
    localDirectory = localDirectoryEditText.getText().toString();
    EditText serverPathListEditText = (EditText) root.findViewById(R.id.server_path_list_edit_text);
    serverPathList = serverPathListEditText.getText().toString();
    CheckBox defineControlEncodingCheckBox = (CheckBox) root.findViewById(R.id.define_control_encoding_check_box);
    defineControlEncoding = defineControlEncodingCheckBox.isChecked();
    EditText controlEncodingEditText = (EditText) root.findViewById(R.id.control_encoding_edit_text);
    controlEncoding = controlEncodingEditText.getText().toString();
    CheckBox showProgressNotificationCheckBox = (CheckBox) root.findViewById(R.id.show_progress_notification_check_box);
    showProgress = showProgressNotificationCheckBox.isChecked();
  }

  /**
   * Compares every configuration field, including the password. super.equals covers whatever the
   * base class compares.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The base class check comes first, so fields declared there take part in equality before any
    // field of this class.
    if (!super.equals(o)) {
      return false;
    }

    FtpDownloadFilesAction that = (FtpDownloadFilesAction) o;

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
    if (!localDirectory.equals(that.localDirectory)) {
      return false;
    }
    if (!serverPathList.equals(that.serverPathList)) {
      return false;
    }
    return controlEncoding.equals(that.controlEncoding);

  }

  /**
   * Uses the same fields as equals, combined with the usual 31-multiplier scheme, so equal actions
   * always have equal hashes.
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
    result = 31 * result + localDirectory.hashCode();
    result = 31 * result + serverPathList.hashCode();
    result = 31 * result + (defineControlEncoding ? 1 : 0);
    result = 31 * result + controlEncoding.hashCode();
    result = 31 * result + (showProgress ? 1 : 0);
    return result;
  }

  /**
   * The filter checks the name, server, user and server path list. The password, the local
   * directory and the protocol settings are not searched.
   */
  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    return matcher.matches(getName(), server, username, serverPathList);
  }
}
