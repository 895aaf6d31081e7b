/*
 * Deletes files and whole directory trees on an FTP server as one step of a flow, using plain FTP,
 * implicit TLS or explicit TLS. execute resolves flow variables in the stored settings. It then
 * runs the connect, list and delete work on a BackgroundTask2 and reports success or an
 * ActionException back to the flow from onFinished, while an ongoing notification names the
 * directory being removed. The editor methods copy the fields to and from a layout, and writeXml
 * and readXml persist them. The password is kept out of the XML and stored encrypted in
 * preferences under a key derived from the action name. equals, hashCode and matchesFilter work
 * over the same fields.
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
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.FtpProtocol;
import ch.talnofen.ppam.androidautomagic.model.PrivacyMode;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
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
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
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
 * Action that deletes files on a ftp, ftps or ftpes server.
 */
public class FtpDeleteFilesAction extends Action {

  private static final Logger logger = Logger.getLogger(FtpDeleteFilesAction.class.getName());

  /**
   * Chooses the client execute builds: FTPS gives an implicit-TLS FTPSClient, FTPES an explicit
   * one, and any other value a plain FTPClient.
   */
  private FtpProtocol protocol = FtpProtocol.FTP;
  /**
   * When false, TLS sessions get an accept-all trust manager and no hostname verifier. Plain FTP
   * ignores this flag.
   */
  private boolean verifyCertificates = true;
  /**
   * Data-channel protection requested after login. CLEAR sends neither PBSZ nor PROT, and plain
   * FTP never sends them.
   */
  private PrivacyMode protType = PrivacyMode.CLEAR;
  private String server = "";
  /**
   * The editor swaps this between 21 and 990 when the protocol moves to or from FTPS. Both readXml
   * and readEditorView fall back to 21 on text that is not a number.
   */
  private int port = 21;
  private String username = "";
  /**
   * writeXml never emits this as a tag. It is stored encrypted in the "ActionFTPDeleteFiles"
   * preferences under the action name plus ".password".
   */
  private String password = "";
  /**
   * Entries are separated as ListParser reads them, and each must be absolute. A trailing
   * separator selects the whole directory's contents; otherwise the last segment is a glob over
   * names in its parent.
   */
  private String serverPathList = "";
  private boolean defineControlEncoding = false;
  /**
   * Applied to the client only when defineControlEncoding is true, and it may hold flow variables.
   */
  private String controlEncoding = "ISO-8859-1";
  /**
   * Gates posting the notification, updating it per directory, and cancelling it in onFinished.
   */
  private boolean showProgress = true;

  @Override
  public String getDefaultName(Context context) {
  	// Uses the saved fields; the editor calls buildDefaultName with live widget values instead so
  	// the name follows edits.
  	return buildDefaultName(context, protocol, server, port, username, serverPathList);
  }

  /**
   * Formats the resource with five arguments in this order: protocol value, server, port as text,
   * username, path list.
   */
  private String buildDefaultName(Context context, FtpProtocol protocol, String server, int port, String username, String serverPathList) {
    return context.getResources().getString(R.string.action_ftp_delete_files_default_name, protocol.getValue(), server, String.valueOf(port), username, serverPathList);
  }

  /**
   * Returns as soon as the background task is started. The flow learns the outcome only through
   * flow.actionFinished, called from onFinished. The notification builder, manager and id made
   * here are shared with the task so deleteDirectory can update the same notification.
   */
  @Override
  public void execute(final Flow flow,
                      final FlowContext flowContext,
                      final FlowConnection flowConnection,
                      final FlowItem flowItem,
                      final ExecutionContext executionContext) {
    final ActionManagerService actionManagerService = executionContext.getActionManager();

    String notificationText = actionManagerService.getResources().getString(R.string.deleting_notification_title, actionManagerService.getResources().getString(R.string.deleting_notification_starting));
    String notificationDescription = actionManagerService.getResources().getString(R.string.deleting_notification_content, "");

    final NotificationManager notificationManager = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent intent = new Intent(actionManagerService, FlowListActivity.class);
    intent.putExtra("flow.name", flow.getName());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Both the request code and the notification id come from the action name's hash, so runs of
    // actions with the same name share one notification slot. FLAG_CANCEL_CURRENT replaces any
    // earlier pending intent with this flow's name extra.
    final PendingIntent pendingIntent = PendingIntent.getActivity(actionManagerService, getName().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

    final int notificationId = getName().hashCode();
    final NotificationCompat.Builder builder =
        new NotificationCompat.Builder(actionManagerService);
    builder.setSmallIcon(R.drawable.ic_stat_clock);
    builder.setTicker(notificationText);
    builder.setContentTitle(notificationText);
    builder.setContentText(notificationDescription);
    builder.setWhen(System.currentTimeMillis());
    builder.setContentIntent(pendingIntent);
    // Ongoing keeps it from being swiped away while work runs, and alert-once lets deleteDirectory
    // refresh the text silently. onFinished removes it.
    builder.setOngoing(true);
    builder.setOnlyAlertOnce(true);

    if (showProgress) {
      // Notification channels exist only from Android O on; older versions post without one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper.createNotificationChannel(actionManagerService, builder, "PROGRESS", actionManagerService.getString(R.string.notification_channel_progress),
            null, 2, false, false, false);
      }

      // With showProgress off the builder is still created but never posted, and every later
      // notify or cancel checks the same flag.
      notificationManager.notify(notificationId, builder.build());
    }

    BackgroundTask2<Void> backgroundTask2 = new BackgroundTask2<Void>() {
      // Volatile because deleteFiles assigns it on the worker thread while cancel reads it from a
      // separate thread.
      private volatile FTPClient ftpClient;

      @Override
      public Void doInBackground() throws IOException {
        // The finally block disconnects when deleteFiles throws partway, for example after a
        // failed login or delete. On the normal path deleteFiles has already disconnected, which
        // is why isConnected is checked first.
        try {
          return deleteFiles();
        } finally {
          if (ftpClient != null && ftpClient.isConnected()) {
            ftpClient.disconnect();
          }
        }
      }

      @SuppressWarnings({"ConstantConditions", "OctalInteger"})
      public Void deleteFiles() throws IOException {
        // Variables are resolved on each run, so the values come from the flow context at that
        // moment. Port, protocol and the boolean options are used as stored.
        String usernameR = VariableResolver.formatWithFlowContext(flowContext, username);
        String passwordR = VariableResolver.formatWithFlowContext(flowContext, password);
        String serverR = VariableResolver.formatWithFlowContext(flowContext, server);
        String serverPathListR = VariableResolver.formatWithFlowContext(flowContext, serverPathList);
        String controlEncodingR = VariableResolver.formatWithFlowContext(flowContext, controlEncoding);

        // Rejects an empty list before waiting for the network. The per-entry check further down
        // catches blank entries inside a non-empty list, such as the second one in "/a/,".
        if ("".equals(serverPathListR)) {
          throw new ActionException(actionManagerService.getResources().getString(R.string.path_on_server_must_not_be_empty));
        }
        ArrayList<String> serverPathListS = ListParser.parseLine(serverPathListR);

        // Waits up to 10000 ms for connectivity before giving up with an ActionException.
        if (!NetworkUtils.waitForNetwork(actionManagerService, 10000L)) {
          throw new ActionException(actionManagerService.getString(R.string.network_not_available));
        }

        // Constructor argument true selects implicit TLS from the first byte; false, in the FTPES
        // branch, upgrades a plain control connection. Passing null as trust manager keeps the
        // library's default checking.
        if (protocol == FtpProtocol.FTPS) {
          ftpClient = new org.apache.commons.net.ftp.FTPSClient(true);
          ((FTPSClient) ftpClient).setTrustManager(verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
        } else if (protocol == FtpProtocol.FTPES) {
          ftpClient = new org.apache.commons.net.ftp.FTPSClient(false);
          ((FTPSClient) ftpClient).setTrustManager(verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
        } else {
          ftpClient = new FTPClient();
        }

        // Adds the platform's default HTTPS hostname check on top of the default trust manager,
        // but only when verification is on.
        if (ftpClient instanceof FTPSClient && verifyCertificates) {
          ((FTPSClient) ftpClient).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }

        // Set before connect so that it applies from the server's first reply onward.
        if (defineControlEncoding) {
          ftpClient.setControlEncoding(controlEncodingR);
        }

        ftpClient.connect(serverR, port);
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
          ftpClient.disconnect();

          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, FtpDeleteFilesAction.this) + " Connection refused.");
          }
          throw new ActionException(actionManagerService.getString(R.string.connection_refused, "ftp://" + serverR + ":" + port));
        }

        // A false login leaves the socket open here; the finally block in doInBackground closes
        // it.
        if (!ftpClient.login(usernameR, passwordR)) {
          throw new ActionException(actionManagerService.getString(R.string.login_failed));
        }

        if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
          throw new ActionException(actionManagerService.getString(R.string.setting_binary_mode_failed));
        }

        // Passive mode affects the data connections opened later by listFiles.
        ftpClient.enterLocalPassiveMode();

        // PBSZ 0 has to precede PROT, and both only make sense on a TLS client, hence the
        // instanceof check. protType supplies the PROT code.
        if (ftpClient instanceof FTPSClient && protType != PrivacyMode.CLEAR) {
          FTPSClient ftpsClient = (FTPSClient) ftpClient;
          ftpsClient.execPBSZ(0);
          ftpsClient.execPROT(protType.getCode());
        }

        // Entries run in order, and the first failure throws. Deletions already done for earlier
        // entries or files stay done.
        for (String serverPathS : serverPathListS) {
          String serverPath = serverPathS.trim();
          if ("".equals(serverPath)) {
            throw new ActionException(actionManagerService.getResources().getString(R.string.path_on_server_must_not_be_empty));
          }

          if (!serverPath.startsWith("/")) {
            throw new ActionException(actionManagerService.getResources().getString(R.string.path_must_be_absolute, serverPath));
          }

          // Chosen per entry: any backslash in the path makes backslash the separator, both for
          // splitting and for building delete paths.
          char pathSeparator;
          Pattern globPattern;
          if (serverPath.contains("\\")) {
            pathSeparator = '\\';
          } else {
            pathSeparator = '/';
          }
          String serverDir;
          if (serverPath.endsWith(String.valueOf(pathSeparator))) {
            serverDir = serverPath.substring(0, serverPath.length() - 1);
            globPattern = Pattern.compile(".*");
          } else {
            serverDir = StringUtils.substringBeforeLast(serverPath, pathSeparator);
            String globFilePattern = StringUtils.substringAfterLast(serverPath, pathSeparator);
            globPattern = Pattern.compile(GlobUtils.globToRegex(globFilePattern));
          }

          // Changing directory first also serves the workaround branch below, whose parameterless
          // listFiles lists the working directory.
          if (!ftpClient.changeWorkingDirectory(StringUtils.emptyToRoot(serverDir))) {
            throw new ActionException(actionManagerService.getString(R.string.could_not_change_to_directory, serverPath));
          }

          FTPFile[] files;
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(actionManagerService);
          // App-wide preference switching between listing the working directory and listing by
          // explicit path. It is re-read for every entry and every recursed directory.
          boolean ftpListFilesWorkaround = sharedPreferences.getBoolean("ftp_list_files_workaround", false);
          if (ftpListFilesWorkaround) {
            files = ftpClient.listFiles();
          } else {
            files = ftpClient.listFiles(StringUtils.emptyToRoot(serverDir));
          }

          // First pass deletes matching plain files. Entries the listing parser could not read
          // arrive as null and are skipped, and matching is on the bare name.
          for (FTPFile ftpFile : files) {
            if (ftpFile != null && globPattern.matcher(ftpFile.getName()).matches() && ftpFile.isFile()) {
              if (!ftpClient.deleteFile(serverDir + pathSeparator + ftpFile.getName())) {
                throw new ActionException("Could not delete " + serverDir + pathSeparator + ftpFile.getName() + ": " + ftpClient.getReplyString());
              }
            }
          }

          // Second pass removes each matching directory together with all of its contents via
          // deleteDirectory, with no glob applied below that level.
          for (FTPFile ftpFile : files) {
            if (ftpFile != null && globPattern.matcher(ftpFile.getName()).matches() && ftpFile.isDirectory()) {
              deleteDirectory(ftpClient, serverDir + pathSeparator + ftpFile.getName(), pathSeparator);
            }
          }
        }

        // A failed logout turns the whole run into an error even though every deletion already
        // succeeded.
        if (!ftpClient.logout()) {
          throw new ActionException(actionManagerService.getString(R.string.logout_failed));
        }

        // Closing here means the finally block in doInBackground finds the client already
        // disconnected.
        ftpClient.disconnect();
        return null;
      }

      @Override
      public void cancel() {
        super.cancel();

        // Call ftpClient.disconnect() asynchronously
        new Thread() {
          @Override
          public void run() {
            // Reads the volatile field once so the null check and the disconnect act on the same
            // client. A null field means cancel came before the client was created.
            final FTPClient client = ftpClient;
            if (client == null) {
              return;
            }
            try {
              client.disconnect();
            } catch (IOException e) {
              if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, FtpDeleteFilesAction.this) + " Could not disconnect.");
              }
            }
          }
        }.start();
      }

      // Depth-first removal: it deletes every non-directory entry, recurses into each
      // subdirectory, then removes the now-empty directory itself. It changes the working
      // directory as it goes, which is harmless because callers always cd again or use full paths.
      private void deleteDirectory(FTPClient ftpClient, String path, char pathSeparator) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(flow, FtpDeleteFilesAction.this) + " Deleting directory " + path);
        }

        // The title is formatted with an empty argument, and the content shows the directory now
        // being removed.
        if (showProgress) {
          String progressText = actionManagerService.getResources().getString(R.string.deleting_notification_title, "");
          String progressDescription = actionManagerService.getResources().getString(R.string.deleting_notification_content, path);

          builder.setContentTitle(progressText);
          builder.setContentText(progressDescription);
          builder.setContentIntent(pendingIntent);
          notificationManager.notify(notificationId, builder.build());
        }

        if (!ftpClient.changeWorkingDirectory(path)) {
          throw new ActionException(actionManagerService.getString(R.string.could_not_change_to_directory, path));
        }

        FTPFile[] files;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(actionManagerService);
        boolean ftpListFilesWorkaround = sharedPreferences.getBoolean("ftp_list_files_workaround", false);
        if (ftpListFilesWorkaround) {
          files = ftpClient.listFiles();
        } else {
          files = ftpClient.listFiles(path);
        }

        for (FTPFile ftpFile : files) {
          // Anything that is not a directory is deleted here, including entries of other types
          // such as links. The top-level pass, by contrast, required isFile.
          if (ftpFile != null && !ftpFile.isDirectory()) {
            if (!ftpClient.deleteFile(path + pathSeparator + ftpFile.getName())) {
              throw new ActionException("Could not delete " + path + pathSeparator + ftpFile.getName() + ": " + ftpClient.getReplyString());
            }
          }
        }

        for (FTPFile ftpFile : files) {
          if (ftpFile != null && ftpFile.isDirectory()) {
            deleteDirectory(ftpClient, path + pathSeparator + ftpFile.getName(), pathSeparator);
          }
        }
        // RMD only works once the directory is empty, which the two loops above ensure. A refusal
        // reports the server's reply text.
        if (!ftpClient.removeDirectory(path)) {
          throw new ActionException("Could not remove directory " + path + ": " + ftpClient.getReplyString());
        }
      }

      @Override
      protected void onFinished() {
        try {
          if (showProgress) {
            notificationManager.cancel(notificationId);
          }
          getResult();
          flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, FtpDeleteFilesAction.this, null, executionContext);
        } catch (StopRequestedException ex) {
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, FtpDeleteFilesAction.this) + " " + ex.getMessage());
          }
          flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, FtpDeleteFilesAction.this, new ActionException(ex.getMessage(), ex), executionContext);
        } catch (Throwable t) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, FtpDeleteFilesAction.this), t);
          }
          flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, FtpDeleteFilesAction.this, new ActionException(t.getMessage(), t), executionContext);
        }
      }
    };
    // The task is registered with WorkerRegistry under this flow context once it has been started.
    backgroundTask2.start();
    WorkerRegistry.getInstance().register(flowContext, backgroundTask2);
  }

  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean newInstance) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");

    serializer.startTag("", "protocol").text(protocol.name()).endTag("", "protocol");
    serializer.startTag("", "verifyCertificates").text(String.valueOf(verifyCertificates)).endTag("", "verifyCertificates");
    serializer.startTag("", "protType").text(protType.name()).endTag("", "protType");
    serializer.startTag("", "server").text(server).endTag("", "server");
    serializer.startTag("", "port").text(String.valueOf(port)).endTag("", "port");
    serializer.startTag("", "username").text(username).endTag("", "username");
    serializer.startTag("", "serverPathList").text(serverPathList).endTag("", "serverPathList");
    serializer.startTag("", "defineControlEncoding").text(String.valueOf(defineControlEncoding)).endTag("", "defineControlEncoding");
    serializer.startTag("", "controlEncoding").text(controlEncoding).endTag("", "controlEncoding");
    serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");

    try {
      SharedPreferences sharedPreferences = actionManagerService.getSharedPreferences("ActionFTPDeleteFiles", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      // The key is the current name plus ".password", with newlines flattened. A renamed action
      // therefore stores and looks up its password under the new name.
      editor.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionFTPDeleteFiles", password));
      PreferencesUtils.saveEditor(editor);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(this), e);
      }
    }
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser xpp, ImportState iState) throws IOException, XmlPullParserException {
    String lastStartTag = null;
    int eventType = xpp.next();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.START_TAG:
          lastStartTag = xpp.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(xpp.getName())) {
            return;
          }
          lastStartTag = null;
          break;
        case XmlPullParser.TEXT:
          String value = xpp.getText();
          if (lastStartTag != null) {
            if ("useDefaultName".equals(lastStartTag)) {
              useDefaultName = Boolean.parseBoolean(value);
            } else if ("name".equals(lastStartTag)) {
              // The stored password is looked up as soon as the name is read, because its key
              // depends on the name. A "password" element appearing later would overwrite it, and
              // a missing entry leaves the current password unchanged.
              name = value;
              try {
                SharedPreferences sharedPreferences = actionManagerService.getSharedPreferences("ActionFTPDeleteFiles", Context.MODE_PRIVATE);
                String encryptedPassword = sharedPreferences.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                if (encryptedPassword != null) {
                  password = CryptoUtils.decrypt("ActionFTPDeleteFiles", encryptedPassword);
                }
              } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                  logger.log(Level.SEVERE, LogFormatter.format(this), e);
                }
              }
            } else if ("protocol".equals(lastStartTag)) {
              // Enum valueOf throws IllegalArgumentException for an unknown name, which aborts the
              // read.
              protocol = FtpProtocol.valueOf(value);
            } else if ("verifyCertificates".equals(lastStartTag)) {
              verifyCertificates = Boolean.parseBoolean(value);
            } else if ("protType".equals(lastStartTag)) {
              protType = PrivacyMode.valueOf(value);
            } else if ("server".equals(lastStartTag)) {
              server = value;
            } else if ("port".equals(lastStartTag)) {
              // Text that does not parse falls back to 21.
              port = EditTextValidator.parseIntOrDefault(value, 21);
            } else if ("username".equals(lastStartTag)) {
              username = value;
            } else if ("password".equals(lastStartTag)) {
              password = value;
            } else if ("serverPathList".equals(lastStartTag)) {
              serverPathList = value;
            } else if ("defineControlEncoding".equals(lastStartTag)) {
              defineControlEncoding = Boolean.parseBoolean(value);
            } else if ("controlEncoding".equals(lastStartTag)) {
              controlEncoding = value;
            } else if ("showProgress".equals(lastStartTag)) {
              showProgress = Boolean.parseBoolean(value);
            }
          }
          break;
        default:
          break;
      }
      eventType = xpp.next();
    }
  }

  /**
   * Removes the encrypted password stored under the current name. Errors are logged, not thrown.
   */
  public void deletePassword(ActionManagerService actionManagerService) {
    try {
      SharedPreferences sharedPreferences = actionManagerService.getSharedPreferences("ActionFTPDeleteFiles", Context.MODE_PRIVATE);
      PreferencesUtils.saveEditor(
          sharedPreferences.edit()
              .remove(PreferencesUtils.flattenNewlines(getName() + ".password"))
      );
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(this), e);
      }
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup contentView, ActionConfig actionConfig) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_ftp_delete_files, contentView);

    final Spinner ftpSpinner = (Spinner) contentView.findViewById(R.id.ftp_protocol_spinner);
    SpinnerUtils.populateEnumSpinner(actionActivity, ftpSpinner, "FTPProtocol.", FtpProtocol.class);
    final CheckBox verifyCertificatesCheckBox = (CheckBox) contentView.findViewById(R.id.verify_certificates_ftps_check_box);
    final LinearLayout protTypeLinearLayout = (LinearLayout) contentView.findViewById(R.id.ftps_prot_type_linear_layout);
    final Spinner protTypeSpinner = (Spinner) contentView.findViewById(R.id.ftps_prot_type_spinner);
    SpinnerUtils.populateEnumSpinner(actionActivity, protTypeSpinner, "FTPSProtType.", PrivacyMode.class);

    final EditText serverEditText = (EditText) contentView.findViewById(R.id.server_edit_text);
    final EditText portEditText = (EditText) contentView.findViewById(R.id.port_edit_text);
    final EditText usernameEditText = (EditText) contentView.findViewById(R.id.username_edit_text);
    final EditText passwordEditText = (EditText) contentView.findViewById(R.id.password_edit_text);

    final EditText serverPathListEditText = (EditText) contentView.findViewById(R.id.server_path_list_edit_text);
    Button serverFilePickerButton = (Button) contentView.findViewById(R.id.server_file_picker_button);

    final CheckBox defineControlEncodingCheckBox = (CheckBox) contentView.findViewById(R.id.define_control_encoding_check_box);
    final EditText controlEncodingEditText = (EditText) contentView.findViewById(R.id.control_encoding_edit_text);

    final Button controlEncodingPickerButton = (Button) contentView.findViewById(R.id.control_encoding_picker_button);

    final CheckBox showProgressCheckBox = (CheckBox) contentView.findViewById(R.id.show_progress_notification_check_box);

    // Spinner positions are treated as enum ordinals here and as indexes into values() everywhere
    // else, so the spinner items must stay in declaration order.
    if (actionConfig instanceof FtpDeleteFilesAction) {
      FtpDeleteFilesAction dft = (FtpDeleteFilesAction) actionConfig;
      ftpSpinner.setSelection(dft.protocol.ordinal());
      verifyCertificatesCheckBox.setChecked(dft.verifyCertificates);
      protTypeSpinner.setSelection(dft.protType.ordinal());
      serverEditText.setText(dft.server);
      portEditText.setText(String.valueOf(dft.port));
      usernameEditText.setText(dft.username);
      passwordEditText.setText(dft.password);
      serverPathListEditText.setText(dft.serverPathList);
      defineControlEncodingCheckBox.setChecked(dft.defineControlEncoding);
      controlEncodingEditText.setText(dft.controlEncoding);
      showProgressCheckBox.setChecked(dft.showProgress);
    } else {
      // Only the spinners and checkboxes get explicit defaults; text fields keep whatever the
      // layout provides.
      ftpSpinner.setSelection(FtpProtocol.FTP.ordinal());
      verifyCertificatesCheckBox.setChecked(true);
      protTypeSpinner.setSelection(PrivacyMode.CLEAR.ordinal());
      showProgressCheckBox.setChecked(true);
    }

    updateFieldVisibility(ftpSpinner, verifyCertificatesCheckBox, protTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);

    ScriptHelper.attach(actionActivity.getApplicationContext(), usernameEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), passwordEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), serverEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), serverPathListEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), controlEncodingEditText);

    // One watcher serves all four text fields whose values feed the default name.
    final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(
            actionActivity,
            FtpProtocol.values()[ftpSpinner.getSelectedItemPosition()],
            serverEditText.getText().toString(),
            EditTextValidator.readInt(portEditText, 21),
            usernameEditText.getText().toString(),
            serverPathListEditText.getText().toString()
        ));
      }
    };

    ftpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // Starts at the current selection, so the callback Android fires for the initial selection
      // does not touch the port; only a real change does.
      int lastPosition = ftpSpinner.getSelectedItemPosition();

      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (lastPosition != ftpSpinner.getSelectedItemPosition()) {
          lastPosition = ftpSpinner.getSelectedItemPosition();

          // Example: switching to FTPS while the port reads "21" sets "990"; switching away while
          // it reads "990" sets "21". Any other port text is left as typed.
          if (FtpProtocol.values()[ftpSpinner.getSelectedItemPosition()] == FtpProtocol.FTPS) {
            if (portEditText.getText().toString().equals("21")) {
              portEditText.setText("990");
            }
          } else {
            if (portEditText.getText().toString().equals("990")) {
              portEditText.setText("21");
            }
          }
        }

        updateFieldVisibility(ftpSpinner, verifyCertificatesCheckBox, protTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);

        actionActivity.setDefaultName(buildDefaultName(
            actionActivity,
            FtpProtocol.values()[ftpSpinner.getSelectedItemPosition()],
            serverEditText.getText().toString(),
            EditTextValidator.readInt(portEditText, 21),
            usernameEditText.getText().toString(),
            serverPathListEditText.getText().toString()
        ));
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    serverEditText.addTextChangedListener(textWatcher);
    portEditText.addTextChangedListener(textWatcher);
    usernameEditText.addTextChangedListener(textWatcher);
    serverPathListEditText.addTextChangedListener(textWatcher);

    serverFilePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Uses the raw widget text, so flow variables are not resolved for browsing.
        String serverR = serverEditText.getText().toString();
        int portR = EditTextValidator.readInt(portEditText, 21);
        String usernameR = usernameEditText.getText().toString();
        String passwordR = passwordEditText.getText().toString();

        Intent intent = new Intent(actionActivity, FTPFilePickerActivity.class);

        String serverPathListR = serverPathListEditText.getText().toString();
        // Only the last entry of the path list is handed to the picker as a starting selection.
        if (!"".equals(serverPathListR.trim())) {
          intent.putExtra("selectedFile", ListParser.lastField(serverPathListR));
        }
        intent.putExtra("selectDirectories", true);
        intent.putExtra("protocol", FtpProtocol.values()[ftpSpinner.getSelectedItemPosition()].getValue());
        intent.putExtra("verifyCertificates", verifyCertificatesCheckBox.isChecked());
        intent.putExtra("protType", PrivacyMode.values()[protTypeSpinner.getSelectedItemPosition()].getCode());
        intent.putExtra("server", serverR);
        intent.putExtra("port", portR);
        intent.putExtra("username", usernameR);
        if (defineControlEncodingCheckBox.isChecked()) {
          intent.putExtra("control_encoding", controlEncodingEditText.getText().toString());
        }
        // The password goes through the picker's static field rather than the intent, and must be
        // set before launch.
        FTPFilePickerActivity.password = passwordR;

        // Request code 10 is the one onActivityResult treats as a server-path selection.
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 10);
      }
    });

    defineControlEncodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateFieldVisibility(ftpSpinner, verifyCertificatesCheckBox, protTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEditText, controlEncodingPickerButton);
      }
    });

    controlEncodingPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Offers every charset name the device supports, with the current text as the preselected
        // choice.
        SelectionDialogs.showSingleSelectDialog(actionActivity, controlEncodingEditText, actionActivity.getString(R.string.pick_encoding),
            new ArrayList<>(Charset.availableCharsets().keySet()),
            controlEncodingEditText.getText().toString());
      }
    });

    actionActivity.setDefaultName(buildDefaultName(
        actionActivity,
        FtpProtocol.values()[ftpSpinner.getSelectedItemPosition()],
        serverEditText.getText().toString(),
        EditTextValidator.readInt(portEditText, 21),
        usernameEditText.getText().toString(),
        serverPathListEditText.getText().toString()
    ));
  }

  /**
   * The certificate checkbox and the protection row show only for FTPS and FTPES. The encoding
   * field and its picker are enabled only while the define-encoding box is checked.
   */
  private void updateFieldVisibility(Spinner ftpSpinner, CheckBox verifyCertificatesCheckBox, LinearLayout protTypeLinearLayout, CheckBox defineControlEncodingCheckBox, EditText controlEncodingEditText, Button controlEncodingPickerButton) {
    verifyCertificatesCheckBox.setVisibility(FtpProtocol.values()[ftpSpinner.getSelectedItemPosition()] == FtpProtocol.FTP ? View.GONE : View.VISIBLE);
    protTypeLinearLayout.setVisibility(FtpProtocol.values()[ftpSpinner.getSelectedItemPosition()] != FtpProtocol.FTP ? View.VISIBLE : View.GONE);
    controlEncodingEditText.setEnabled(defineControlEncodingCheckBox.isChecked());
    controlEncodingPickerButton.setEnabled(defineControlEncodingCheckBox.isChecked());
  }

  @Override
  public void onActivityResult(ActionActivity actionActivity, ViewGroup contentView, int requestCode, int resultCode, Intent data) {
    // Code 9 writes the selection into a local-directory field, and code 10 into the server path
    // list.
    if (resultCode == Activity.RESULT_OK && requestCode == 9) {
      if (data != null) {
        String filePath = data.getStringExtra("selectedFile");
        if (filePath != null) {
          final EditText localDirectoryEditText = (EditText) contentView.findViewById(R.id.local_directory_edit_text);
          localDirectoryEditText.setText(filePath);
        }
      }
    } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
      if (data != null) {
        String filePath = data.getStringExtra("selectedFile");
        if (filePath != null) {
          final EditText serverPathListEditText = (EditText) contentView.findViewById(R.id.server_path_list_edit_text);
          String existingPathList = serverPathListEditText.getText().toString();
          // Example: existing text "/a/, " trims to end in a comma, so the escaped pick is
          // appended after it. Text "/a/" is replaced entirely by the escaped pick.
          if (existingPathList.trim().endsWith(",")) {
            serverPathListEditText.setText(existingPathList + ListParser.escape(filePath));
          } else {
            serverPathListEditText.setText(ListParser.escape(filePath));
          }
        }
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup contentView) {
    final Spinner ftpSpinner = (Spinner) contentView.findViewById(R.id.ftp_protocol_spinner);
    protocol = FtpProtocol.values()[ftpSpinner.getSelectedItemPosition()];

    final CheckBox verifyCertificatesCheckBox = (CheckBox) contentView.findViewById(R.id.verify_certificates_ftps_check_box);
    verifyCertificates = verifyCertificatesCheckBox.isChecked();

    final Spinner protTypeSpinner = (Spinner) contentView.findViewById(R.id.ftps_prot_type_spinner);
    protType = PrivacyMode.values()[protTypeSpinner.getSelectedItemPosition()];

    final EditText serverEditText = (EditText) contentView.findViewById(R.id.server_edit_text);
    server = serverEditText.getText().toString();

    final EditText portEditText = (EditText) contentView.findViewById(R.id.port_edit_text);
    port = EditTextValidator.parseIntOrDefault(portEditText.getText().toString(), 21);

    final EditText usernameEditText = (EditText) contentView.findViewById(R.id.username_edit_text);
    username = usernameEditText.getText().toString();

    final EditText passwordEditText = (EditText) contentView.findViewById(R.id.password_edit_text);
    password = passwordEditText.getText().toString();

    final EditText serverPathListEditText = (EditText) contentView.findViewById(R.id.server_path_list_edit_text);
    serverPathList = serverPathListEditText.getText().toString();

    final CheckBox defineControlEncodingCheckBox = (CheckBox) contentView.findViewById(R.id.define_control_encoding_check_box);
    defineControlEncoding = defineControlEncodingCheckBox.isChecked();

    final EditText controlEncodingEditText = (EditText) contentView.findViewById(R.id.control_encoding_edit_text);
    controlEncoding = controlEncodingEditText.getText().toString();

    final CheckBox showProgressCheckBox = (CheckBox) contentView.findViewById(R.id.show_progress_notification_check_box);
    showProgress = showProgressCheckBox.isChecked();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    if (!super.equals(obj)) return false;

    FtpDeleteFilesAction that = (FtpDeleteFilesAction) obj;

    if (verifyCertificates != that.verifyCertificates) return false;
    if (port != that.port) return false;
    if (defineControlEncoding != that.defineControlEncoding) return false;
    if (showProgress != that.showProgress) return false;
    if (protocol != that.protocol) return false;
    if (protType != that.protType) return false;
    if (!server.equals(that.server)) return false;
    if (!username.equals(that.username)) return false;
    if (!password.equals(that.password)) return false;
    if (!serverPathList.equals(that.serverPathList)) return false;
    return controlEncoding.equals(that.controlEncoding);

  }

  @Override
  public int hashCode() {
    // Folds the same fields as equals with the usual multiply-by-31 chaining, booleans counting as
    // 1 or 0.
    int result = super.hashCode();
    result = 31 * result + protocol.hashCode();
    result = 31 * result + (verifyCertificates ? 1 : 0);
    result = 31 * result + protType.hashCode();
    result = 31 * result + server.hashCode();
    result = 31 * result + port;
    result = 31 * result + username.hashCode();
    result = 31 * result + password.hashCode();
    result = 31 * result + serverPathList.hashCode();
    result = 31 * result + (defineControlEncoding ? 1 : 0);
    result = 31 * result + controlEncoding.hashCode();
    result = 31 * result + (showProgress ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    // Searchable fields are name, server, username and path list; the password and encoding are
    // not.
    return matcher.matches(getName(), server, username, serverPathList);
  }
}
