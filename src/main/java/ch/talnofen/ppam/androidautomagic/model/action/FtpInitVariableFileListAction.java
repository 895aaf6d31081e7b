/*
 * Connects to an FTP, implicit-TLS FTPS or explicit-TLS FTPES server, lists the files matching one
 * or more absolute glob patterns, and stores the matches as a list in a flow variable. execute
 * runs the network work on a BackgroundTask2: loadFiles resolves placeholders, connects, logs in,
 * walks each pattern, and onFinished writes the variable and reports to the flow. The editor
 * methods fill an inflated layout from the fields, keep the default name and port in step with
 * edits, and read the layout back into the same fields. writeXml and readXml persist every field
 * except the password, which goes encrypted into shared preferences under a key built from the
 * action name.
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
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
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
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The configuration fields below are the single state shared by the editor, the XML round trip,
 * equals/hashCode and execution; execution reads them from the worker thread but never writes
 * them.
 */
public class FtpInitVariableFileListAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(FtpInitVariableFileListAction.class.getName());

    /**
     * Chooses the client built in loadFiles: a plain FTPClient, or an FTPSClient in implicit or
     * explicit mode.
     */
    private FtpProtocol protocol = FtpProtocol.FTP;
    /**
     * Only affects the two TLS protocols; false installs an accept-all trust manager and skips the
     * hostname verifier.
     */
    private boolean verifyCertificates = true;
    /**
     * Protection level sent with PROT after login on TLS connections; CLEAR sends neither PBSZ nor
     * PROT.
     */
    private PrivacyMode protType = PrivacyMode.CLEAR;
    private String server = "";
    /**
     * Used as given, without placeholder resolution; the editor swaps it between 21 and 990 when
     * the protocol changes.
     */
    private int port = 21;
    private String username = "";
    /**
     * Never written by writeXml; kept encrypted in shared preferences and read back when the name
     * is parsed.
     */
    private String password = "";
    /**
     * May contain placeholders, which are resolved at run time; getVariables only declares it when
     * it has none.
     */
    private String variable = "file_list";
    /**
     * A list of absolute path globs in ListParser format; each entry is listed on its own.
     */
    private String filePattern = "";
    /**
     * When set, each match becomes a four-element list instead of a bare path string.
     */
    private boolean includeFileAttributes;
    /**
     * Gates controlEncoding: when false the client keeps its own default control encoding.
     */
    private boolean defineControlEncoding = false;
    private String controlEncoding = "ISO-8859-1";

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored field values; the editor calls buildDefaultName with live widget values
        // instead.
        return buildDefaultName(context, protocol, server, port, username, variable, filePattern);
    }

    /**
     * Fills the six-argument name template from the given values, with the port turned into a
     * string, so stored and edited states produce names the same way.
     */
    private String buildDefaultName(Context context, FtpProtocol protocol, String server, int port, String username, String variable, String filePattern) {
        return context.getResources().getString(R.string.action_ftp_init_variable_file_list_default_name, protocol.getValue(), server, String.valueOf(port), username, variable, filePattern);
    }

    /**
     * Returns at once; the listing runs on a background task and the result reaches the flow only
     * through onFinished calling flow.actionFinished.
     */
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, ExecutionContext executionContext) {

        final ActionManagerService service = executionContext.getActionManager();

        @SuppressWarnings("unchecked")
        final BackgroundTask2<ArrayList> bt = new BackgroundTask2<ArrayList>() {

            // client is assigned inside loadFiles on the worker and read by cancel from another
            // thread; varName is set there too and used by onFinished to store the result.
            private FTPClient client;
            private String varName;

            @Override
            public ArrayList doInBackground() throws IOException {
                try {
                    return loadFiles();
                } finally {
                    if (client != null && client.isConnected()) {
                        client.disconnect();
                    }
                }
            }

            // Placeholders are resolved first, so every later step works with the run-time values;
            // the port is an int and is not resolved.
            public ArrayList loadFiles() throws IOException {
                String usernameValue = VariableResolver.formatWithFlowContext(context, username);
                String passwordValue = VariableResolver.formatWithFlowContext(context, password);
                String serverValue = VariableResolver.formatWithFlowContext(context, server);
                varName = VariableResolver.formatWithFlowContext(context, variable);
                String filePatternValue = VariableResolver.formatWithFlowContext(context, FtpInitVariableFileListAction.this.filePattern);
                String controlEncodingValue = VariableResolver.formatWithFlowContext(context, controlEncoding);

                // The emptiness check looks at the configured text before placeholder resolution,
                // not at filePatternValue.
                if ("".equals(FtpInitVariableFileListAction.this.filePattern)) {
                    throw new ActionException(service.getResources().getString(R.string.path_on_server_must_not_be_empty));
                }

                // Waits up to 10000 ms for a network; without one the action fails before any
                // client is created, so cancel finds nothing to disconnect.
                if (!NetworkUtils.waitForNetwork(service, 10000L)) {
                    throw new ActionException(service.getString(R.string.network_not_available));
                }

                // The boolean passed to FTPSClient selects implicit TLS from the first byte versus
                // a plain start upgraded by AUTH; a null trust manager keeps the default
                // certificate checks.
                if (protocol == FtpProtocol.FTPS) {
                    FTPSClient ftpsClient = new FTPSClient(true); // Implicit
                    ftpsClient.setTrustManager(!verifyCertificates ? TrustManagerUtils.getAcceptAllTrustManager() : null);
                    client = ftpsClient;
                } else if (protocol == FtpProtocol.FTPES) {
                    FTPSClient ftpsClient = new FTPSClient(false); // Explicit
                    ftpsClient.setTrustManager(!verifyCertificates ? TrustManagerUtils.getAcceptAllTrustManager() : null);
                    client = ftpsClient;
                } else {
                    client = new FTPClient();
                }
                if (client instanceof FTPSClient && verifyCertificates) {
                    ((FTPSClient) client).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                }
                // The control encoding must be set before connect so the greeting and all later
                // replies are decoded with it.
                if (defineControlEncoding) {
                    client.setControlEncoding(controlEncodingValue);
                }

                // The client is already stored in the field here, so a cancel during a blocking
                // connect can disconnect it.
                client.connect(serverValue, port);

                int reply = client.getReplyCode();

                if (!FTPReply.isPositiveCompletion(reply)) {
                    client.disconnect();
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpInitVariableFileListAction.this) + " Connection refused.");
                    }
                    throw new ActionException(service.getString(R.string.connection_refused, protocol.getValue() + "://" + serverValue + ":" + port));
                }

                // A failed login or binary switch raises an ActionException; the finally in
                // doInBackground then closes the still-open connection.
                if (!client.login(usernameValue, passwordValue)) {
                    throw new ActionException(service.getString(R.string.login_failed));
                }

                boolean success = client.setFileType(FTPClient.BINARY_FILE_TYPE);
                if (!success) {
                    throw new ActionException(service.getString(R.string.setting_binary_mode_failed));
                }

                // Passive mode makes the client open the data connection, which listFiles needs
                // for each directory listing.
                client.enterLocalPassiveMode();

                // PBSZ 0 must precede PROT on TLS links; plain FTPClient instances never reach
                // this, whatever protType holds.
                if (client instanceof FTPSClient) {
                    if (protType != PrivacyMode.CLEAR) {
                        FTPSClient ftpsClient = (FTPSClient) client;
                        ftpsClient.execPBSZ(0);
                        ftpsClient.execPROT(protType.getCode());
                    }
                }

                // Collects matches from all patterns in pattern order; overlapping patterns yield
                // duplicate entries, which are not removed.
                ArrayList files = new ArrayList();

                // a backslash anywhere in the pattern selects it as path separator
                String separator = "\\";
                if (!filePatternValue.contains("\\")) {
                    separator = "/";
                }

                // Each entry is handled on its own, with its own directory change, so patterns may
                // point into different directories.
                for (String onePathPattern : ListParser.parseLine(filePatternValue)) {

                    if (!onePathPattern.startsWith(separator)) {
                        throw new ActionException("File pattern must be an absolute path");
                    }

                    int lastSlashIndex = onePathPattern.lastIndexOf(separator);
                    String path = onePathPattern.substring(0, lastSlashIndex);
                    String fileWithGlobs = onePathPattern.substring(lastSlashIndex + 1);

                    // A pattern ending in the separator, such as "/pub/" or "/pub/  ", has no name
                    // part and is rejected.
                    if ("".equals(fileWithGlobs.trim())) {
                        throw new ActionException("File pattern must specify a file (directly or as a glob)");
                    }

                    if (!client.changeWorkingDirectory(StringUtils.emptyToRoot(path))) {
                        throw new ActionException(service.getString(R.string.could_not_change_to_directory, path));
                    }

                    // The trimmed glob becomes a regex that must match a listed name in full; the
                    // path part itself is never globbed.
                    Pattern regexPattern = Pattern.compile(GlobUtils.globToRegex(fileWithGlobs.trim()));

                    // Lists the working directory just entered; directories are matched by the
                    // same regex as files.
                    FTPFile[] forceFiles = client.listFiles();

                    // With attributes each row is [full path, "dir"/"file"/"other", size,
                    // timestamp in epoch millis].
                    if (includeFileAttributes) {
                        ArrayList oneFile = new ArrayList();
                        for (FTPFile ftpFile : forceFiles) {
                            if (regexPattern.matcher(ftpFile.getName()).matches()) {
                                ArrayList oneFileArray = new ArrayList();
                                // The full path is rebuilt as path + separator + name, so
                                // "/pub/data" and "a.csv" give "/pub/data/a.csv", and a root-level
                                // "/a.txt" gives back "/a.txt".
                                oneFileArray.add(path + separator + ftpFile.getName());
                                oneFileArray.add(getFileTypeName(ftpFile));
                                oneFileArray.add(ftpFile.getSize());
                                oneFileArray.add(ftpFile.getTimestamp().getTimeInMillis());
                                oneFile.add(oneFileArray);
                            }
                        }
                        files.addAll(oneFile);
                    } else {
                        ArrayList oneFile = new ArrayList();
                        for (FTPFile ftpFile : forceFiles) {
                            if (regexPattern.matcher(ftpFile.getName()).matches()) {
                                oneFile.add(path + separator + ftpFile.getName());
                            }
                        }
                        files.addAll(oneFile);
                    }
                }

                // A failed logout turns the whole run into an error, and the collected list is
                // never stored in the variable.
                if (!client.logout()) {
                    throw new ActionException(service.getString(R.string.logout_failed));
                }

                client.disconnect();

                return files;
            }

            // Disconnecting on a separate thread makes a blocked socket call on the worker fail
            // fast without blocking the caller of cancel; if cancel happens before the client has
            // been created, there is nothing to disconnect.
            @Override
            public void cancel() {
                super.cancel();
                // Reading the field once gives the null check and the disconnect thread the same
                // reference.
                final FTPClient ftpClient = client;
                if (ftpClient == null) {
                    return;
                }
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            ftpClient.disconnect();
                        } catch (IOException e) {
                            if (LOGGER.isLoggable(Level.INFO)) {
                                LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpInitVariableFileListAction.this) + " Could not disconnect.");
                            }
                        }
                    }
                } .start();
            }

            // Both the variable write and actionFinished are inside the try, so an exception from
            // getResult or from storing the variable reaches the flow as an ActionException rather
            // than escaping; stop requests are logged at INFO, other failures at FINE with the
            // stack trace.
            @Override
            protected void onFinished() {
                try {
                    ArrayList files = getResult();
                    // Replaces any earlier value of the resolved variable with the new list, which
                    // may be empty when nothing matched.
                    context.getVariables().set(varName, files);

                    flow.actionFinished(context, connection, (ActionElement) item, FtpInitVariableFileListAction.this, null, executionContext);
                } catch (StopRequestedException e) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, LogFormatter.format(flow, FtpInitVariableFileListAction.this) + " " + e.getMessage());
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, FtpInitVariableFileListAction.this, new ActionException(e.getMessage(), e), executionContext);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, FtpInitVariableFileListAction.this), t);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, FtpInitVariableFileListAction.this, new ActionException(t.getMessage(), t), executionContext);
                }
            }

        };
        // The task is started before it is registered with WorkerRegistry under this flow context.
        bt.start();

        WorkerRegistry.getInstance().register(context, bt);
    }

    /**
     * Anything neither a directory nor a regular file, such as a symbolic link or an unparsed
     * entry, is reported as "other".
     */
    private static String getFileTypeName(FTPFile ftpFile) {
        String fileType;
        if (ftpFile.isDirectory()) {
            fileType = "dir";
        } else if (ftpFile.isFile()) {
            fileType = "file";
        } else {
            fileType = "other";
        }
        return fileType;
    }

    /**
     * Every field except the password goes into the XML; the password is encrypted into the
     * preference file under the action name plus ".password".
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean exportImport) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "protocol").text(protocol.name()).endTag("", "protocol");
        xmlSerializer.startTag("", "verifyCertificates").text(String.valueOf(verifyCertificates)).endTag("", "verifyCertificates");
        xmlSerializer.startTag("", "protType").text(protType.name()).endTag("", "protType");
        xmlSerializer.startTag("", "server").text(server).endTag("", "server");
        xmlSerializer.startTag("", "port").text(String.valueOf(port)).endTag("", "port");
        xmlSerializer.startTag("", "username").text(username).endTag("", "username");
        xmlSerializer.startTag("", "variable").text(variable).endTag("", "variable");
        xmlSerializer.startTag("", "filePattern").text(filePattern).endTag("", "filePattern");
        xmlSerializer.startTag("", "includeFileAttributes").text(String.valueOf(includeFileAttributes)).endTag("", "includeFileAttributes");
        xmlSerializer.startTag("", "defineControlEncoding").text(String.valueOf(defineControlEncoding)).endTag("", "defineControlEncoding");
        xmlSerializer.startTag("", "controlEncoding").text(controlEncoding).endTag("", "controlEncoding");

        // Failures while storing the password are only logged, so the XML export still completes
        // without it.
        try {
            SharedPreferences sharedPreferences = service.getSharedPreferences("ActionFTPInitVariableFileList", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PreferencesUtils.flattenNewlines(getName() + ".password"), CryptoUtils.encrypt("ActionFTPInitVariableFileList", password));
            PreferencesUtils.saveEditor(editor);
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    /**
     * Reads child elements until the closing "action" tag; text is taken only while currentTag is
     * set, so whitespace after an end tag is ignored, and an empty element produces no text event
     * and leaves the field at its current value.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        String currentTag = null;
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            String value;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    value = xmlPullParser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(currentTag)) {
                            // The stored password is looked up as soon as the name is known, using
                            // the same name-based key writeXml uses; a later "password" element
                            // would overwrite it.
                            name = value;
                            try {
                                SharedPreferences sharedPreferences = service.getSharedPreferences("ActionFTPInitVariableFileList", Context.MODE_PRIVATE);
                                String encryptedPassword = sharedPreferences.getString(PreferencesUtils.flattenNewlines(getName() + ".password"), null);
                                if (encryptedPassword != null) {
                                    password = CryptoUtils.decrypt("ActionFTPInitVariableFileList", encryptedPassword);
                                }
                            } catch (Exception e) {
                                if (LOGGER.isLoggable(Level.SEVERE)) {
                                    LOGGER.log(Level.SEVERE, LogFormatter.format(this), e);
                                }
                            }
                        } else if ("protocol".equals(currentTag)) {
                            // Enum names are parsed with valueOf, so an unknown protocol or
                            // protection name throws IllegalArgumentException and aborts the read.
                            protocol = FtpProtocol.valueOf(value);
                        } else if ("verifyCertificates".equals(currentTag)) {
                            verifyCertificates = Boolean.parseBoolean(value);
                        } else if ("protType".equals(currentTag)) {
                            protType = PrivacyMode.valueOf(value);
                        } else if ("server".equals(currentTag)) {
                            server = value;
                        } else if ("port".equals(currentTag)) {
                            // A missing or non-numeric port falls back to 21.
                            port = EditTextValidator.parseIntOrDefault(value, 21);
                        } else if ("username".equals(currentTag)) {
                            username = value;
                        } else if ("password".equals(currentTag)) {
                            password = value;
                        } else if ("variable".equals(currentTag)) {
                            variable = value;
                        } else if ("filePattern".equals(currentTag)) {
                            filePattern = value;
                        } else if ("includeFileAttributes".equals(currentTag)) {
                            includeFileAttributes = Boolean.parseBoolean(value);
                        } else if ("defineControlEncoding".equals(currentTag)) {
                            defineControlEncoding = Boolean.parseBoolean(value);
                        } else if ("controlEncoding".equals(currentTag)) {
                            controlEncoding = value;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    currentTag = null;
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Removes the entry keyed by the current name; entries stored under earlier names stay in the
     * preference file.
     */
    public void clearStoredPassword(ActionManagerService service) {
        try {
            SharedPreferences sharedPreferences = service.getSharedPreferences("ActionFTPInitVariableFileList", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(PreferencesUtils.flattenNewlines(getName() + ".password"));
            PreferencesUtils.saveEditor(editor);
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, LogFormatter.format(this), e);
            }
        }
    }

    /**
     * Builds the editor: inflate, populate both enum spinners, fill the widgets from an existing
     * configuration or defaults, wire listeners, then set the initial default name.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup rootView, ActionConfig actionConfig) {

        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_ftp_init_variable_file_list, rootView);

        final Spinner protocolSpinner = (Spinner) rootView.findViewById(R.id.ftp_protocol_spinner);
        // The code relies on spinner positions matching enum ordinals, both in
        // setSelection(ordinal) and in values()[position].
        SpinnerUtils.populateEnumSpinner(actionActivity, protocolSpinner, "FTPProtocol.", FtpProtocol.class);

        final CheckBox verifyCertificatesBox = (CheckBox) rootView.findViewById(R.id.verify_certificates_ftps_check_box);

        final LinearLayout ftpsProtTypeLinearLayout = (LinearLayout) rootView.findViewById(R.id.ftps_prot_type_linear_layout);

        final Spinner protTypeSpinner = (Spinner) rootView.findViewById(R.id.ftps_prot_type_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, protTypeSpinner, "FTPSProtType.", PrivacyMode.class);

        final EditText serverEdit = (EditText) rootView.findViewById(R.id.server_edit_text);
        final EditText portEdit = (EditText) rootView.findViewById(R.id.port_edit_text);
        final EditText usernameEdit = (EditText) rootView.findViewById(R.id.username_edit_text);
        final EditText passwordEdit = (EditText) rootView.findViewById(R.id.password_edit_text);
        final EditText variableEdit = (EditText) rootView.findViewById(R.id.variable_edit_text);
        final EditText filePatternEdit = (EditText) rootView.findViewById(R.id.file_pattern_edit_text);

        final CheckBox includeFileAttributesBox = (CheckBox) rootView.findViewById(R.id.include_file_attributes_check_box);

        final Button serverFilePickerButton = (Button) rootView.findViewById(R.id.server_file_picker_button);

        final CheckBox defineControlEncodingCheckBox = (CheckBox) rootView.findViewById(R.id.define_control_encoding_check_box);
        final EditText controlEncodingEdit = (EditText) rootView.findViewById(R.id.control_encoding_edit_text);
        final Button controlEncodingPickerButton = (Button) rootView.findViewById(R.id.control_encoding_picker_button);

        // Any other configuration type gets only protocol, certificate, protection and attribute
        // defaults; text fields keep whatever the layout supplies.
        if (actionConfig instanceof FtpInitVariableFileListAction) {

            FtpInitVariableFileListAction action = (FtpInitVariableFileListAction) actionConfig;

            protocolSpinner.setSelection(action.protocol.ordinal());

            verifyCertificatesBox.setChecked(action.verifyCertificates);

            protTypeSpinner.setSelection(action.protType.ordinal());

            serverEdit.setText(action.server);
            portEdit.setText(String.valueOf(action.port));
            usernameEdit.setText(action.username);
            passwordEdit.setText(action.password);
            variableEdit.setText(String.valueOf(action.variable));
            filePatternEdit.setText(String.valueOf(action.filePattern));

            includeFileAttributesBox.setChecked(action.includeFileAttributes);

            defineControlEncodingCheckBox.setChecked(action.defineControlEncoding);
            controlEncodingEdit.setText(action.controlEncoding);
        } else {
            protocolSpinner.setSelection(FtpProtocol.FTP.ordinal());

            verifyCertificatesBox.setChecked(true);

            protTypeSpinner.setSelection(PrivacyMode.CLEAR.ordinal());

            includeFileAttributesBox.setChecked(false);
        }

        updateFieldVisibility(protocolSpinner, verifyCertificatesBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEdit, controlEncodingPickerButton);

        // Script support is attached to the five placeholder-capable text fields, not to port or
        // control encoding.
        ScriptHelper.attach(actionActivity.getApplicationContext(), usernameEdit);
        ScriptHelper.attach(actionActivity.getApplicationContext(), passwordEdit);
        ScriptHelper.attach(actionActivity.getApplicationContext(), serverEdit);
        ScriptHelper.attach(actionActivity.getApplicationContext(), variableEdit);
        ScriptHelper.attach(actionActivity.getApplicationContext(), filePatternEdit);

        // Recomputes the default name from live widget values on each text change, with 21 as the
        // port fallback.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(
                        buildDefaultName(actionActivity, FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()], serverEdit.getText().toString(), EditTextValidator.readInt(portEdit, 21), usernameEdit.getText().toString(), EditTextValidator.validateVariableName(variableEdit, true), filePatternEdit.getText().toString()));
            }
        };

        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Starting from the position current at creation keeps the first automatic
            // onItemSelected callback from touching the port.
            int selectedPosition = protocolSpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPosition != protocolSpinner.getSelectedItemPosition()) {
                    selectedPosition = protocolSpinner.getSelectedItemPosition();
                    // Only the exact text "21" or "990" is swapped, so a custom port survives a
                    // protocol change; switching from FTPS to FTPES also sets "990" back to "21".
                    if (FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()] == FtpProtocol.FTPS) {
                        if (portEdit.getText().toString().equals("21")) {
                            portEdit.setText("990");
                        }
                    } else {
                        if (portEdit.getText().toString().equals("990")) {
                            portEdit.setText("21");
                        }
                    }
                }
                // Visibility and default name are refreshed on every callback, including the first
                // one that skipped the port swap.
                updateFieldVisibility(protocolSpinner, verifyCertificatesBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEdit, controlEncodingPickerButton);
                actionActivity.setDefaultName(
                        buildDefaultName(actionActivity, FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()], serverEdit.getText().toString(), EditTextValidator.readInt(portEdit, 21), usernameEdit.getText().toString(), EditTextValidator.validateVariableName(variableEdit, true), filePatternEdit.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        serverEdit.addTextChangedListener(textWatcher);
        portEdit.addTextChangedListener(textWatcher);
        usernameEdit.addTextChangedListener(textWatcher);
        variableEdit.addTextChangedListener(textWatcher);
        filePatternEdit.addTextChangedListener(textWatcher);

        // Opens the server browser with the current, unsaved editor values so the user can pick a
        // file or directory; request code 10 is what onActivityResult handles.
        serverFilePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serverValue = serverEdit.getText().toString();
                int portValue = EditTextValidator.readInt(portEdit, 21);
                String usernameValue = usernameEdit.getText().toString();
                String passwordValue = passwordEdit.getText().toString();

                Intent ftpFilePickerIntent = new Intent(actionActivity, FTPFilePickerActivity.class);
                String patternValue = filePatternEdit.getText().toString();
                if (!"".equals(patternValue.trim())) {
                    // Only the last entry of a multi-entry pattern list is passed as the initial
                    // selection.
                    ftpFilePickerIntent.putExtra("selectedFile", ListParser.lastField(patternValue));
                }
                ftpFilePickerIntent.putExtra("selectDirectories", true);
                ftpFilePickerIntent.putExtra("protocol", FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()].getValue());
                ftpFilePickerIntent.putExtra("verifyCertificates", verifyCertificatesBox.isChecked());
                ftpFilePickerIntent.putExtra("protType", PrivacyMode.values()[protTypeSpinner.getSelectedItemPosition()].getCode());
                ftpFilePickerIntent.putExtra("server", serverValue);
                ftpFilePickerIntent.putExtra("port", portValue);
                ftpFilePickerIntent.putExtra("username", usernameValue);
                if (defineControlEncodingCheckBox.isChecked()) {
                    ftpFilePickerIntent.putExtra("control_encoding", controlEncodingEdit.getText().toString());
                }
                // The password goes through a static field on the picker activity instead of an
                // Intent extra.
                FTPFilePickerActivity.password = passwordValue;
                ActivityLauncher.startActivityForResultSafely(actionActivity, ftpFilePickerIntent, 10);
            }
        });

        defineControlEncodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldVisibility(protocolSpinner, verifyCertificatesBox, ftpsProtTypeLinearLayout, defineControlEncodingCheckBox, controlEncodingEdit, controlEncodingPickerButton);
            }
        });

        controlEncodingPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers every charset name the runtime knows, writes the pick into the encoding
                // field and preselects its current text.
                SelectionDialogs.showSingleSelectDialog(actionActivity, controlEncodingEdit, actionActivity.getString(R.string.pick_encoding), new ArrayList<String>(Charset.availableCharsets().keySet()), controlEncodingEdit.getText().toString());
            }
        });

        actionActivity.setDefaultName(
                buildDefaultName(actionActivity, FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()], serverEdit.getText().toString(), EditTextValidator.readInt(portEdit, 21), usernameEdit.getText().toString(), EditTextValidator.validateVariableName(variableEdit, true), filePatternEdit.getText().toString()));
    }

    /**
     * TLS-only options are hidden for plain FTP, and the encoding field and picker are enabled
     * only while the encoding checkbox is ticked.
     */
    private void updateFieldVisibility(Spinner protocolSpinner, CheckBox verifyCertificatesBox, LinearLayout ftpsProtTypeLinearLayout, CheckBox defineControlEncodingCheckBox, EditText controlEncodingEdit, Button controlEncodingPickerButton) {
        verifyCertificatesBox.setVisibility(FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()] != FtpProtocol.FTP ? View.VISIBLE : View.GONE);
        ftpsProtTypeLinearLayout.setVisibility(FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()] != FtpProtocol.FTP ? View.VISIBLE : View.GONE);
        controlEncodingEdit.setEnabled(defineControlEncodingCheckBox.isChecked());
        controlEncodingPickerButton.setEnabled(defineControlEncodingCheckBox.isChecked());
    }

    @Override
    public void onActivityResult(final ActionActivity actionActivity, ViewGroup rootView, int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 10) {
            if (intent != null) {
                String selectedPath = intent.getStringExtra("selectedFile");
                boolean isDirectory = intent.getBooleanExtra("is_directory", false);

                if (selectedPath != null) {
                    if (isDirectory) {
                        if (selectedPath.endsWith("/")) {
                            selectedPath = selectedPath + '*';
                        } else {
                            selectedPath = selectedPath + "/*";
                        }
                    }

                    final EditText filePatternEdit = (EditText) rootView.findViewById(R.id.file_pattern_edit_text);
                    String oldFilePattern = filePatternEdit.getText().toString();
                    // If the current text ends with a comma, ignoring trailing spaces, the escaped
                    // path is appended as a new list entry; otherwise it replaces the whole
                    // pattern.
                    if (oldFilePattern.trim().endsWith(",")) {
                        filePatternEdit.setText(oldFilePattern + ListParser.escape(selectedPath));
                    } else {
                        filePatternEdit.setText(ListParser.escape(selectedPath));
                    }
                }
            }
        }
    }

    /**
     * Copies every widget back into the fields; a non-numeric port becomes 21, and the encoding
     * text is kept even when its checkbox is off.
     */
    @Override
    public void readEditorView(ViewGroup rootView) {
        final Spinner protocolSpinner = (Spinner) rootView.findViewById(R.id.ftp_protocol_spinner);
        protocol = FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()];

        final CheckBox verifyCertificatesBox = (CheckBox) rootView.findViewById(R.id.verify_certificates_ftps_check_box);
        verifyCertificates = verifyCertificatesBox.isChecked();

        final Spinner ftpsProtTypeSpinner = (Spinner) rootView.findViewById(R.id.ftps_prot_type_spinner);
        protType = PrivacyMode.values()[ftpsProtTypeSpinner.getSelectedItemPosition()];

        final EditText serverEdit = (EditText) rootView.findViewById(R.id.server_edit_text);
        server = serverEdit.getText().toString();

        final EditText portEdit = (EditText) rootView.findViewById(R.id.port_edit_text);
        port = EditTextValidator.parseIntOrDefault(portEdit.getText().toString(), 21);

        final EditText usernameEdit = (EditText) rootView.findViewById(R.id.username_edit_text);
        username = usernameEdit.getText().toString();

        final EditText passwordEdit = (EditText) rootView.findViewById(R.id.password_edit_text);
        password = passwordEdit.getText().toString();

        final EditText variableEdit = (EditText) rootView.findViewById(R.id.variable_edit_text);
        variable = variableEdit.getText().toString();

        final EditText filePatternEdit = (EditText) rootView.findViewById(R.id.file_pattern_edit_text);
        filePattern = filePatternEdit.getText().toString();

        final CheckBox includeFileAttributesCheckBox = (CheckBox) rootView.findViewById(R.id.include_file_attributes_check_box);
        includeFileAttributes = includeFileAttributesCheckBox.isChecked();

        final CheckBox defineControlEncodingCheckBox = (CheckBox) rootView.findViewById(R.id.define_control_encoding_check_box);
        defineControlEncoding = defineControlEncodingCheckBox.isChecked();

        final EditText controlEncodingEdit = (EditText) rootView.findViewById(R.id.control_encoding_edit_text);
        controlEncoding = controlEncodingEdit.getText().toString();
    }

    /**
     * Compares every configuration field, password included, after the superclass check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        FtpInitVariableFileListAction that = (FtpInitVariableFileListAction) o;

        if (verifyCertificates != that.verifyCertificates) return false;
        if (port != that.port) return false;
        if (includeFileAttributes != that.includeFileAttributes) return false;
        if (defineControlEncoding != that.defineControlEncoding) return false;
        if (protocol != that.protocol) return false;
        if (protType != that.protType) return false;
        if (!server.equals(that.server)) return false;
        if (!username.equals(that.username)) return false;
        if (!password.equals(that.password)) return false;
        if (!variable.equals(that.variable)) return false;
        if (!filePattern.equals(that.filePattern)) return false;
        return controlEncoding.equals(that.controlEncoding);

    }

    /**
     * Combines the same fields equals compares, so equal actions produce equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + protocol.hashCode();
        result = 31 * result + protType.hashCode();
        result = 31 * result + (verifyCertificates ? 1 : 0);
        result = 31 * result + server.hashCode();
        result = 31 * result + port;
        result = 31 * result + username.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + variable.hashCode();
        result = 31 * result + filePattern.hashCode();
        result = 31 * result + (includeFileAttributes ? 1 : 0);
        result = 31 * result + (defineControlEncoding ? 1 : 0);
        result = 31 * result + controlEncoding.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Searches name, server, username, variable and pattern, but not password, protocol or
        // port.
        return stringMatcher.matches(getName(), server, username, variable, filePattern);
    }

    /**
     * Declares the target as a list variable only when its name is fixed; a name with placeholders
     * is unknown until run time.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> settingKeys = super.getVariables();

        if (!VariableResolver.containsPlaceholder(variable)) {
            settingKeys.add(new SettingKey(variable, SettingKey.ValueType.LIST));
        }

        return settingKeys;
    }
}
