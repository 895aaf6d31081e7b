/*
 * Defines a flow action that connects to an FTP, implicit-TLS FTPS or explicit-TLS FTPES server
 * and walks each configured directory path one folder at a time, changing into each folder and
 * creating it only when that fails. The configuration lives in plain fields: the editor view fills
 * them through readEditorView, writeXml and readXml persist them, and execute resolves them
 * against flow variables before using them on a background task. The password is kept out of the
 * XML and stored encrypted in SharedPreferences under a key built from the action name, so readXml
 * restores it only when it reads the name element. Success or failure of the background work
 * reaches the flow through onFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A action that creates directories on a FTP server.
 */
public class FtpCreateDirectoriesAction extends Action {

  private static final Logger logger = Logger.getLogger(FtpCreateDirectoriesAction.class.getName());

  /**
   * Chooses the client class and the TLS mode in execute; its ordinal is also used as the editor
   * spinner position, so the spinner entries must follow the enum's declaration order.
   */
  private FtpProtocol protocol = FtpProtocol.FTP;
  /**
   * When false, TLS clients get an accept-all trust manager and no hostname verifier; plain FTP
   * ignores this flag.
   */
  private boolean verifyCertificates = true;
  /**
   * PROT level sent after login on TLS connections; CLEAR skips both PBSZ and PROT.
   */
  private PrivacyMode protType = PrivacyMode.CLEAR;

  private String server = "";
  /**
   * Falls back to 21 wherever the stored or typed text is not a number (readXml, readEditorView,
   * the editor's name preview).
   */
  private int port = 21;
  private String username = "";
  /**
   * writeXml never puts this into the XML; it goes encrypted into SharedPreferences keyed by the
   * action name.
   */
  private String password = "";
  /**
   * Parsed as a list line; each entry is one path split into folders on '/', or on '\' when a
   * backslash appears anywhere in the resolved text. May hold flow variables.
   */
  private String serverDirectories = "";
  /**
   * Only when true is controlEncoding applied to the client; otherwise the library default is
   * kept.
   */
  private boolean defineControlEncoding = false;
  private String controlEncoding = "ISO-8859-1";

  @Override
  public String getDefaultName(Context context) {
    // Uses the saved fields, while the editor listeners call buildDefaultName with live widget
    // values so the preview and the saved name come from the same format.
    return buildDefaultName(context, protocol, server, port, username, serverDirectories);
  }

  /**
   * Fills the localized format with the protocol value, server, port as text, username and the raw
   * directory list, in that order; variables are not resolved here.
   */
  private String buildDefaultName(Context context, FtpProtocol protocol, String server,
                                  int port, String username, String serverDirectories) {
    return context.getResources().getString(R.string.action_ftp_create_directories_default_name,
        protocol.getValue(),
        server,
        String.valueOf(port),
        username,
        serverDirectories);
  }

  /**
   * Returns at once: the network work runs on a BackgroundTask2 and the outcome is reported to the
   * flow from onFinished, never from this method.
   */
  @Override
  public void execute(final Flow flow,
                      final FlowContext flowContext,
                      final FlowConnection prevConnection,
                      final FlowItem item,
                      final ExecutionContext executionContext) {
    final ActionManagerService actionManager = executionContext.getActionManager();

    BackgroundTask2<Void> backgroundTask = new BackgroundTask2<Void>() {

      // Set inside createDirectories on the worker thread and read by cancel from the caller's
      // thread; it stays null until the client is built, so an early cancel only sets the task's
      // cancel state.
      private FTPClient ftpClient;

      // The finally block disconnects whenever the socket is still open, which covers every throw
      // after connect (login, binary mode, folder creation, logout), since those paths throw
      // without closing the connection themselves.
      @Override
      public Void doInBackground() throws IOException {
        try {
          return createDirectories();
        } finally {
          if (ftpClient != null && ftpClient.isConnected()) {
            ftpClient.disconnect();
          }
        }
      }

      public Void createDirectories() throws IOException {
        // Resolved per run, so one action can target different servers and folders per flow
        // context; port and protocol are used as stored.
        String resolvedUsername = VariableResolver.formatWithFlowContext(flowContext, username);
        String resolvedPassword = VariableResolver.formatWithFlowContext(flowContext, password);
        String resolvedServer = VariableResolver.formatWithFlowContext(flowContext, server);
        String resolvedServerDirectories = VariableResolver.formatWithFlowContext(flowContext, serverDirectories);
        final String resolvedControlEncoding = VariableResolver.formatWithFlowContext(flowContext, controlEncoding);

        // Kept as the int code of the separator and cast back to char wherever it is used.
        int sep = '/';

        // Waits up to 10000 ms for a network before any client is created; timing out throws a
        // localized ActionException and no connection is opened.
        if (!NetworkUtils.waitForNetwork(actionManager, 10000)) {
          throw new ActionException(actionManager.getString(R.string.network_not_available));
        }

        // Passing true makes the client negotiate TLS right at connect (implicit FTPS); the FTPES
        // branch passes false so the session starts plain and is upgraded by the library. A null
        // trust manager when verifying keeps the library's default.
        if (protocol == FtpProtocol.FTPS) {
          ftpClient = new FTPSClient(true);
          ((FTPSClient) ftpClient).setTrustManager(verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
        } else if (protocol == FtpProtocol.FTPES) {
          ftpClient = new FTPSClient(false);
          ((FTPSClient) ftpClient).setTrustManager(verifyCertificates ? null : TrustManagerUtils.getAcceptAllTrustManager());
        } else {
          ftpClient = new FTPClient();
        }
        // Hostname checking is added only together with certificate verification, so turning
        // verification off removes both checks.
        if (ftpClient instanceof FTPSClient && verifyCertificates) {
          ((FTPSClient) ftpClient).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        // Must come before connect, because the encoding governs how the control channel decodes
        // replies from the very first one.
        if (defineControlEncoding) {
          ftpClient.setControlEncoding(resolvedControlEncoding);
        }

        ftpClient.connect(resolvedServer, port);
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
          ftpClient.disconnect();
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, FtpCreateDirectoriesAction.this)
                                   + " Connection refused.");
          }
          throw new ActionException(actionManager.getString(R.string.connection_refused,
              "ftp://" + resolvedServer + ":" + port));
        }

        // A rejected login only throws; the finally block in doInBackground then disconnects.
        if (!ftpClient.login(resolvedUsername, resolvedPassword)) {
          throw new ActionException(actionManager.getString(R.string.login_failed));
        }

        // Binary type is requested for the session; a refused TYPE command aborts the action.
        if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
          throw new ActionException(actionManager.getString(R.string.setting_binary_mode_failed));
        }

        // Passive mode makes the client open any data connections, set after login and before the
        // directory walk.
        ftpClient.enterLocalPassiveMode();

        // PBSZ must be sent before PROT in FTP over TLS, so the two calls keep this order; a plain
        // FTPClient never reaches here even if protType is not CLEAR.
        if ((ftpClient instanceof FTPSClient) && (protType != PrivacyMode.CLEAR)) {
          FTPSClient ftpsClient = (FTPSClient) ftpClient;
          ftpsClient.execPBSZ(0);
          ftpsClient.execPROT(protType.getCode());
        }

        // One backslash anywhere switches every entry to '\'. Example: "a/b,c\d" gives separator
        // '\', so "a/b" becomes a single folder name.
        if (resolvedServerDirectories.contains("\\")) {
          sep = '\\';
        }

        // The working directory is not reset between entries, so a relative entry is resolved from
        // where the previous entry's walk ended, while an entry with a leading separator starts
        // from the root.
        List<String> paths = ListParser.parseLine(resolvedServerDirectories);
        for (String path : paths) {
          // LITERAL mode keeps '\' from being read as a regex escape; the same pattern is rebuilt
          // for each entry.
          Pattern p = Pattern.compile(String.valueOf((char) sep), Pattern.LITERAL);
          // Example: "/a/b" splits into "", "a", "b"; the leading empty segment handles the root,
          // and trailing empty segments are dropped by split.
          String[] folders = p.split(path);

          // Accumulates the path walked so far, with a trailing separator, only for error
          // messages. Example: "/a/b" failing at "b" reports "/a/b/".
          StringBuilder tmp = new StringBuilder();
          for (String folder : folders) {
            tmp.append(folder).append((char) sep);

            // Changing into the folder first leaves existing folders untouched; only when that
            // fails is the folder created and entered, so the next segment lands inside it.
            // changeWorkingDirectory gets the segment through emptyToRoot, makeDirectory gets the
            // raw segment.
            if (!ftpClient.changeWorkingDirectory(StringUtils.emptyToRoot(folder))) {
              if (!ftpClient.makeDirectory(folder)) {
                throw new ActionException(actionManager.getString(R.string.could_not_create_folder, tmp.toString()));
              }
              // Entering the new folder is required, since the next segment is created relative to
              // the current directory; failing here is reported as a creation failure.
              if (!ftpClient.changeWorkingDirectory(StringUtils.emptyToRoot(folder))) {
                throw new ActionException(actionManager.getString(R.string.could_not_create_folder, tmp.toString()));
              }
            }
          }
        }

        // A refused logout throws, and the finally block still disconnects.
        if (!ftpClient.logout()) {
          throw new ActionException(actionManager.getString(R.string.logout_failed));
        }
        // Disconnects on success; the finally block then sees the client is no longer connected
        // and skips a second disconnect.
        ftpClient.disconnect();
        return null;
      }

      // Marks the task cancelled, then closes the socket so a call blocked in createDirectories
      // fails with an IOException that reaches onFinished.
      @Override
      public void cancel() {
        super.cancel();

        // Copied to a local so the thread below uses one client even if the field changes.
        final FTPClient client = ftpClient;
        if (client == null) {
          return;
        }

        // Disconnect does socket I/O, so it runs on its own thread and cancel returns without
        // waiting; a failure is only logged.
        new Thread() {
          @Override
          public void run() {
            try {
              client.disconnect();
            } catch (IOException e) {
              if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, FtpCreateDirectoriesAction.this)
                                       + " Could not disconnect.");
              }
            }
          }
        }.start();
      }

      // getResult rethrows any exception from the background work. Success reports null to the
      // flow; a stop request is logged with its message at INFO, any other throwable with its
      // stack at FINE, and both are wrapped in ActionException so the flow always receives the
      // same exception type.
      @Override
      protected void onFinished() {
        try {
          getResult();
          flow.actionFinished(flowContext, prevConnection, (ActionElement) item, FtpCreateDirectoriesAction.this, null, executionContext);
        } catch (StopRequestedException e) {
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, FtpCreateDirectoriesAction.this) + " "
                                   + e.getMessage());
          }
          flow.actionFinished(flowContext, prevConnection, (ActionElement) item, FtpCreateDirectoriesAction.this,
              new ActionException(e.getMessage(), e), executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, FtpCreateDirectoriesAction.this), e);
          }
          flow.actionFinished(flowContext, prevConnection, (ActionElement) item, FtpCreateDirectoriesAction.this,
              new ActionException(e.getMessage(), e), executionContext);
        }
      }
    };

    // The running task is then registered with the worker registry under this flow context.
    backgroundTask.start();
    WorkerRegistry.getInstance().register(flowContext, backgroundTask);
  }

  /**
   * Writes every setting except the password as a child element, then stores the password
   * encrypted in the "ActionFTPCreateDirectories" preferences under the action name plus
   * ".password", with newlines flattened. Preference errors are logged and swallowed, so the XML
   * output still completes; the key follows the name at the time of writing.
   */
  @SuppressWarnings({"SpellCheckingInspection", "StatementWithEmptyBody"})
  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean writeInternalState) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "protocol").text(protocol.name()).endTag("", "protocol");
    serializer.startTag("", "verifyCertificates").text(String.valueOf(verifyCertificates)).endTag("", "verifyCertificates");
    serializer.startTag("", "protType").text(protType.name()).endTag("", "protType");
    serializer.startTag("", "server").text(server).endTag("", "server");
    serializer.startTag("", "port").text(String.valueOf(port)).endTag("", "port");
    serializer.startTag("", "username").text(username).endTag("", "username");
    serializer.startTag("", "serverDirectories").text(serverDirectories).endTag("", "serverDirectories");
    serializer.startTag("", "defineControlEncoding").text(String.valueOf(defineControlEncoding)).endTag("", "defineControlEncoding");
    serializer.startTag("", "controlEncoding").text(controlEncoding).endTag("", "controlEncoding");

    try {
      SharedPreferences prefs = actionManager.getSharedPreferences("ActionFTPCreateDirectories", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionFTPCreateDirectories", password));
      PreferencesUtils.saveEditor(editor);
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, LogFormatter.format(this), e);
      }
    }
  }

  /**
   * Pull-parser loop: a start tag records its name, the following text is applied to the matching
   * field, an end tag clears the name, and the loop returns at the closing action tag or the end
   * of the document. Elements without text keep their defaults, and unknown tags are skipped. Enum
   * values go through valueOf, which throws IllegalArgumentException for a name the enum lacks.
   */
  @SuppressWarnings({"SpellCheckingInspection", "UnnecessaryContinue", "UnusedDeclaration"})
  @Override
  public void readXml(ActionManagerService actionManager,
                      XmlPullParser parser,
                      @SuppressWarnings("UnusedParameters") ImportState importState) throws IOException, XmlPullParserException {
    String tagName = null;

    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          tagName = parser.getName();
          break;

        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (tagName != null) {
            if ("useDefaultName".equals(tagName)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(tagName)) {
              // The stored password is looked up as soon as the name is known, because the
              // preference key is derived from it; if no entry exists the field keeps its current
              // value.
              name = text;

              try {
                SharedPreferences prefs = actionManager.getSharedPreferences("ActionFTPCreateDirectories", Context.MODE_PRIVATE);
                String encryptedPassword = prefs.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                if (encryptedPassword != null) {
                  password = CryptoUtils.decrypt("ActionFTPCreateDirectories", encryptedPassword);
                }
              } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                  logger.log(Level.SEVERE, LogFormatter.format(this), e);
                }
              }
            } else if ("protocol".equals(tagName)) {
              protocol = FtpProtocol.valueOf(text);
            } else if ("verifyCertificates".equals(tagName)) {
              verifyCertificates = Boolean.parseBoolean(text);
            } else if ("protType".equals(tagName)) {
              protType = PrivacyMode.valueOf(text);
            } else if ("server".equals(tagName)) {
              server = text;
            } else if ("port".equals(tagName)) {
              // A non-numeric port falls back to 21 instead of failing the import.
              port = EditTextValidator.parseIntOrDefault(text, 21);
            } else if ("username".equals(tagName)) {
              username = text;
            } else if ("password".equals(tagName)) {
              password = text;
            } else if ("serverDirectories".equals(tagName)) {
              serverDirectories = text;
            } else if ("defineControlEncoding".equals(tagName)) {
              defineControlEncoding = Boolean.parseBoolean(text);
            } else if ("controlEncoding".equals(tagName)) {
              controlEncoding = text;
            } else {
              continue;
            }
          }
          break;

        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          // Clearing the tag name stops whitespace text between elements from being assigned to
          // the element that just closed.
          tagName = null;
          break;

        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  /**
   * Removes the encrypted password entry for the current name, using the same key format as
   * writeXml and readXml; errors are logged, not thrown.
   */
  public void clearPassword(ActionManagerService actionManager) {
    try {
      SharedPreferences prefs = actionManager.getSharedPreferences("ActionFTPCreateDirectories", Context.MODE_PRIVATE);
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
   * Inflates the layout, fills both spinners from their enums, loads values from the given action
   * when it is of this type or defaults otherwise, then wires listeners that keep field
   * visibility, the port default and the default-name preview in step with the widgets.
   */
  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig action) {
    ((LayoutInflater) activity.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_ftp_create_directories, parent);

    final Spinner ftpProtocolSpinner = (Spinner) parent.findViewById(R.id.ftp_protocol_spinner);
    SpinnerUtils.populateEnumSpinner(activity, ftpProtocolSpinner, "FTPProtocol.", FtpProtocol.class);

    final CheckBox verifyCertificatesFtpsCheckBox = (CheckBox) parent.findViewById(R.id.verify_certificates_ftps_check_box);
    final LinearLayout ftpsProtTypeLinearLayout = (LinearLayout) parent.findViewById(R.id.ftps_prot_type_linear_layout);
    final Spinner ftpsProtTypeSpinner = (Spinner) parent.findViewById(R.id.ftps_prot_type_spinner);
    SpinnerUtils.populateEnumSpinner(activity, ftpsProtTypeSpinner, "FTPSProtType.", PrivacyMode.class);

    final EditText serverEdit = (EditText) parent.findViewById(R.id.server_edit_text);
    final EditText portEdit = (EditText) parent.findViewById(R.id.port_edit_text);
    final EditText usernameEdit = (EditText) parent.findViewById(R.id.username_edit_text);
    final EditText passwordEdit = (EditText) parent.findViewById(R.id.password_edit_text);
    final EditText directoriesEdit = (EditText) parent.findViewById(R.id.server_directories_edit_text);
    final Button fileSystemPickerButton = (Button) parent.findViewById(R.id.server_file_picker_button);

    final CheckBox defineControlEncodingCheckBox = (CheckBox) parent.findViewById(R.id.define_control_encoding_check_box);
    final EditText controlEncodingEdit = (EditText) parent.findViewById(R.id.control_encoding_edit_text);
    final Button controlEncodingPickerButton = (Button) parent.findViewById(R.id.control_encoding_picker_button);

    if (action instanceof FtpCreateDirectoriesAction) {
      FtpCreateDirectoriesAction uploadAction = (FtpCreateDirectoriesAction) action;
      // Enum ordinals double as spinner positions here and in every lookup through values() below.
      ftpProtocolSpinner.setSelection(uploadAction.protocol.ordinal());
      verifyCertificatesFtpsCheckBox.setChecked(uploadAction.verifyCertificates);
      ftpsProtTypeSpinner.setSelection(uploadAction.protType.ordinal());
      serverEdit.setText(uploadAction.server);
      portEdit.setText(String.valueOf(uploadAction.port));
      usernameEdit.setText(uploadAction.username);
      passwordEdit.setText(uploadAction.password);
      directoriesEdit.setText(uploadAction.serverDirectories);
      defineControlEncodingCheckBox.setChecked(uploadAction.defineControlEncoding);
      controlEncodingEdit.setText(uploadAction.controlEncoding);
    } else {
      // A new action shows plain FTP, certificate checking on and CLEAR; the text fields keep the
      // layout's contents.
      ftpProtocolSpinner.setSelection(FtpProtocol.FTP.ordinal());
      verifyCertificatesFtpsCheckBox.setChecked(true);
      ftpsProtTypeSpinner.setSelection(PrivacyMode.CLEAR.ordinal());
    }

    // Applies visibility and enablement once for the loaded values, before any listener is
    // attached.
    updateFieldStates(ftpProtocolSpinner, verifyCertificatesFtpsCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEdit, controlEncodingPickerButton);

    // Script support is attached to the four text fields that execute resolves for variables,
    // apart from the control encoding.
    ScriptHelper.attach(activity.getApplicationContext(), usernameEdit);
    ScriptHelper.attach(activity.getApplicationContext(), passwordEdit);
    ScriptHelper.attach(activity.getApplicationContext(), serverEdit);
    ScriptHelper.attach(activity.getApplicationContext(), directoriesEdit);

    // Recomputes the default-name preview from the live widgets after every edit; an unparsable
    // port shows as 21.
    SimpleTextWatcher nameAdapter = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        activity.setDefaultName(buildDefaultName(activity,
            FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()],
            serverEdit.getText().toString(),
            EditTextValidator.readInt(portEdit, 21),
            usernameEdit.getText().toString(),
            directoriesEdit.getText().toString()));
      }
    };

    ftpProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      // Captured when the listener is created, after the selection above, so the selection event
      // fired on first layout does not trigger the port swap.
      int lastItemPosition = ftpProtocolSpinner.getSelectedItemPosition();

      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (lastItemPosition != ftpProtocolSpinner.getSelectedItemPosition()) {
          lastItemPosition = ftpProtocolSpinner.getSelectedItemPosition();
          // The port is swapped only while it still holds the other protocol's default, so a
          // custom port survives. Example: FTP with 21 switched to FTPS shows 990; FTPS with 990
          // switched to FTPES or FTP goes back to 21.
          if (FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()] == FtpProtocol.FTPS) {
            if (portEdit.getText().toString().equals("21")) {
              portEdit.setText("990");
            }
          } else if (portEdit.getText().toString().equals("990")) {
            portEdit.setText("21");
          }
        }

        updateFieldStates(ftpProtocolSpinner, verifyCertificatesFtpsCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEdit, controlEncodingPickerButton);

        activity.setDefaultName(buildDefaultName(activity,
            FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()],
            serverEdit.getText().toString(),
            EditTextValidator.readInt(portEdit, 21),
            usernameEdit.getText().toString(),
            directoriesEdit.getText().toString()));
      }

      public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
      }
    });
    serverEdit.addTextChangedListener(nameAdapter);
    portEdit.addTextChangedListener(nameAdapter);
    usernameEdit.addTextChangedListener(nameAdapter);
    directoriesEdit.addTextChangedListener(nameAdapter);

    // Hands the unsaved connection settings to the remote picker in directory mode; the password
    // travels in a static field of the picker, not as an extra. Request code 10 is the one
    // onActivityResult checks.
    fileSystemPickerButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String server = serverEdit.getText().toString();
        int port = EditTextValidator.readInt(portEdit, 21);
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        Intent intent = new Intent(activity, FTPFilePickerActivity.class);
        String currentFile = directoriesEdit.getText().toString();
        // A blank directory field sends no starting selection.
        if (!("".equals(currentFile.trim()))) {
          intent.putExtra("selectedFile", currentFile);
        }
        intent.putExtra("selectDirectories", true);
        intent.putExtra("protocol", FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()].getValue());
        intent.putExtra("verifyCertificates", verifyCertificatesFtpsCheckBox.isChecked());
        intent.putExtra("protType", PrivacyMode.values()[ftpsProtTypeSpinner.getSelectedItemPosition()].getCode());
        intent.putExtra("server", server);
        intent.putExtra("port", port);
        intent.putExtra("username", username);
        // The encoding is sent only while its checkbox is ticked, matching how execute applies it.
        if (defineControlEncodingCheckBox.isChecked()) {
          intent.putExtra("control_encoding", controlEncodingEdit.getText().toString());
        }
        FTPFilePickerActivity.password = password;
        ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
      }
    });

    // Only enablement of the encoding widgets depends on this box; the typed encoding is kept
    // while disabled.
    defineControlEncodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateFieldStates(ftpProtocolSpinner, verifyCertificatesFtpsCheckBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEdit, controlEncodingPickerButton);
      }
    });

    // Offers every charset name the runtime reports; the chosen name is written into the encoding
    // field.
    controlEncodingPickerButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        SelectionDialogs.showSingleSelectDialog(activity,
            controlEncodingEdit,
            activity.getString(R.string.pick_encoding),
            new ArrayList<>(Charset.availableCharsets().keySet()),
            controlEncodingEdit.getText().toString());
      }
    });

    // Sets the initial preview so the name reflects the loaded values before any edit.
    activity.setDefaultName(buildDefaultName(activity,
        FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()],
        serverEdit.getText().toString(),
        EditTextValidator.readInt(portEdit, 21),
        usernameEdit.getText().toString(),
        directoriesEdit.getText().toString()));
  }

  /**
   * Plain FTP hides the certificate checkbox and the PROT row, FTPS and FTPES show them; the
   * encoding field and its picker are enabled only while the checkbox is ticked.
   */
  private void updateFieldStates(Spinner ftpProtocolSpinner, CheckBox verifyCertificatesFtpsCheckBox, LinearLayout ftpsProtTypeLinearLayout, CheckBox defineControlEncodingCheckBox, EditText controlEncodingEdit, Button controlEncodingPickerButton) {
    verifyCertificatesFtpsCheckBox.setVisibility(
        FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()] == FtpProtocol.FTP ? View.GONE : View.VISIBLE);
    ftpsProtTypeLinearLayout.setVisibility(
        FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()] != FtpProtocol.FTP ? View.VISIBLE : View.GONE);

    controlEncodingEdit.setEnabled(defineControlEncodingCheckBox.isChecked());
    controlEncodingPickerButton.setEnabled(defineControlEncodingCheckBox.isChecked());
  }

  /**
   * Only a successful result for request code 10 with a non-null "selectedFile" replaces the
   * directory field, overwriting the whole list with that one path.
   */
  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
    if ((resultCode == Activity.RESULT_OK) && (requestCode == 10)) {
      if (data != null) {
        String file = data.getStringExtra("selectedFile");
        if (file != null) {
          EditText directoriesEdit = (EditText) parent.findViewById(R.id.server_directories_edit_text);
          directoriesEdit.setText(file);
        }
      }
    }
  }

  /**
   * Copies every widget back into the fields, hidden or disabled ones included, so certificate and
   * PROT settings are saved even for plain FTP; an unparsable port becomes 21.
   */
  @Override
  public void readEditorView(ViewGroup parent) {
    Spinner ftpProtocolSpinner = (Spinner) parent.findViewById(R.id.ftp_protocol_spinner);
    protocol = FtpProtocol.values()[ftpProtocolSpinner.getSelectedItemPosition()];

    CheckBox verifyCertificatesFtpsCheckBox = (CheckBox) parent.findViewById(R.id.verify_certificates_ftps_check_box);
    verifyCertificates = verifyCertificatesFtpsCheckBox.isChecked();

    Spinner ftpsProtTypeSpinner = (Spinner) parent.findViewById(R.id.ftps_prot_type_spinner);
    protType = PrivacyMode.values()[ftpsProtTypeSpinner.getSelectedItemPosition()];

    EditText serverEdit = (EditText) parent.findViewById(R.id.server_edit_text);
    server = serverEdit.getText().toString();

    EditText portEdit = (EditText) parent.findViewById(R.id.port_edit_text);
    port = EditTextValidator.parseIntOrDefault(portEdit.getText().toString(), 21);

    EditText usernameEdit = (EditText) parent.findViewById(R.id.username_edit_text);
    username = usernameEdit.getText().toString();

    EditText passwordEdit = (EditText) parent.findViewById(R.id.password_edit_text);
    password = passwordEdit.getText().toString();

    EditText serverDirectoriesEdit = (EditText) parent.findViewById(R.id.server_directories_edit_text);
    serverDirectories = serverDirectoriesEdit.getText().toString();

    CheckBox defineControlEncodingCheckBox = (CheckBox) parent.findViewById(R.id.define_control_encoding_check_box);
    defineControlEncoding = defineControlEncodingCheckBox.isChecked();

    EditText controlEncodingEdit = (EditText) parent.findViewById(R.id.control_encoding_edit_text);
    controlEncoding = controlEncodingEdit.getText().toString();
  }

  /**
   * Compares every setting, the password included, after the superclass check, and requires the
   * exact same class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    if (!super.equals(o)) return false;

    FtpCreateDirectoriesAction that = (FtpCreateDirectoriesAction) o;

    if (verifyCertificates != that.verifyCertificates) return false;
    if (port != that.port) return false;
    if (defineControlEncoding != that.defineControlEncoding) return false;
    if (protocol != that.protocol) return false;
    if (protType != that.protType) return false;
    if (!server.equals(that.server)) return false;
    if (!username.equals(that.username)) return false;
    if (!password.equals(that.password)) return false;
    if (!serverDirectories.equals(that.serverDirectories)) return false;
    return controlEncoding.equals(that.controlEncoding);

  }

  /**
   * Mixes the same fields as equals with the usual multiplier of 31, so equal actions hash alike.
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
    result = 31 * result + serverDirectories.hashCode();
    result = 31 * result + (defineControlEncoding ? 1 : 0);
    result = 31 * result + controlEncoding.hashCode();
    return result;
  }

  /**
   * Search covers the name, server, username and directory list; password, port and protocol are
   * not matched.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), server, username, serverDirectories);
  }
}
