/*
 * Lists Google Drive files that match one or more absolute glob patterns and stores them as a list
 * in a flow variable. execute hands the work to a BackgroundTask2: loadFileList resolves
 * placeholders, waits for the network, splits each pattern into a directory and a file-name glob,
 * lists that directory through ContentLengthUtils and keeps titles the glob matches. onFinished
 * then stores the list under the resolved variable name and reports to the flow, turning failures
 * into ActionException. The four settings fields are shared by execute, writeXml/readXml,
 * createEditorView/readEditorView, equals/hashCode and matchesFilter. The editor uses request code
 * 10 for the Drive file picker and 11 for the account chooser, and onActivityResult also handles
 * results for code 12.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.GoogleDriveFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.drive.ContentLengthUtils;
import ch.talnofen.ppam.androidautomagic.util.drive.GoogleDriveFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.UserRecoverableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action for fetching a file listing.
 */
public class GoogleDriveInitVariableFileListAction extends AbstractGoogleAccountAction {

    private static final Logger logger = Logger.getLogger(GoogleDriveInitVariableFileListAction.class.getName());

    /**
     * Account name used to build the Drive client in execute. equals and hashCode call methods on
     * it, so it must stay non-null.
     */
    private String deviceAccount = "";

    /**
     * Name of the variable that receives the list. It may hold placeholders that are resolved at
     * run time, and the default matches the one the editor shows for a new action.
     */
    private String variableName = "file_list";

    private String filePattern = "";

    /**
     * When true, each list entry is a four-element list of attributes; when false, each entry is a
     * path string.
     */
    private boolean includeFileAttributes = false;

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored, unresolved setting values, so placeholders appear in the name as typed.
        return buildDefaultName(context, variableName, filePattern);
    }

    /**
     * Shared by getDefaultName and the editor's text watcher, so the suggested name while typing
     * matches the name built from the saved settings.
     */
    private String buildDefaultName(Context context, String variableNameValue, String filePatternValue) {
        return context.getResources().getString(R.string.action_google_drive_init_variables_file_list_default_name,
                variableNameValue, filePatternValue);
    }

    /**
     * Returns at once; the flow learns of completion only through flow.actionFinished, which
     * onFinished calls exactly once on success or failure.
     */
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        new BackgroundTask2() {
            // Set in loadFileList and read in onFinished, so the result is stored under the name
            // as it was resolved when the run started.
            private String resolvedVariableName;

            @Override
            public Object doInBackground() throws GoogleAuthException, IOException {
                return loadFileList();
            }

            public ArrayList loadFileList() throws GoogleAuthException, IOException {
                resolvedVariableName = VariableResolver.formatWithFlowContext(context, variableName);
                String resolvedFilePatterns = VariableResolver.formatWithFlowContext(context, filePattern);


                // Waits up to 10000 ms for a connection and fails the action instead of attempting
                // the listing offline.
                if (!NetworkUtils.waitForNetwork(actionManagerService, 10000L)) {
                    throw new ActionException(actionManagerService.getString(R.string.network_not_available));
                }

                // One client is created per run and reused for every pattern.
                ContentLengthUtils googleAccountUtils = new ContentLengthUtils(actionManagerService, deviceAccount);

                ArrayList<Object> result = new ArrayList<Object>();

                for (String filePattern : ListParser.parseLine(resolvedFilePatterns)) {
                    // One relative pattern fails the whole action, and results already collected
                    // for earlier patterns are discarded.
                    if (!filePattern.startsWith(VirtualFile.separator)) {
                        throw new ActionException("File pattern must be an absolute path");
                    }

                    // The leading-separator check guarantees an index of at least 0. For "/x.txt"
                    // dirPattern becomes the empty string and the name pattern "x.txt".
                    int lastIndexOfPathSeparator = filePattern.lastIndexOf(VirtualFile.separator);
                    String dirPattern = filePattern.substring(0, lastIndexOfPathSeparator);
                    String fileNamePattern = filePattern.substring(lastIndexOfPathSeparator + 1);

                    // A pattern ending in the separator, such as "/Docs/", leaves an empty name
                    // and is rejected.
                    if ("".equals(fileNamePattern.trim())) {
                        throw new ActionException("File pattern must specify a file (directly or as a glob)");
                    }

                    // Only the file-name part is trimmed; spaces in dirPattern are passed on
                    // unchanged to listByPath.
                    String fileRegexp = GlobUtils.globToRegex(fileNamePattern.trim());

                    Pattern compiledPattern = Pattern.compile(fileRegexp);

                    // Only dirPattern is sent to Drive; glob filtering happens locally on the
                    // returned titles.
                    ArrayList<GoogleDriveFile> files = googleAccountUtils.listByPath(dirPattern);


                    if (includeFileAttributes) {
                        ArrayList<ArrayList<Object>> flattenedFiles = new ArrayList<ArrayList<Object>>();

                        for (GoogleDriveFile file : files) {
                            // Joined with a literal "/", so a root pattern (empty dirPattern)
                            // yields "/x.txt".
                            String filePathName = dirPattern + "/" + file.getTitle();

                            // matches() requires the whole title to match, so "*.pdf" does not
                            // select "a.pdf.bak".
                            if (compiledPattern.matcher(file.getTitle()).matches()) {
                                ArrayList<Object> fileData = new ArrayList<Object>();

                                // Row layout is path, "dir" or "file", modified time in millis,
                                // size (zero when unknown). Consumers read fields by position, so
                                // this order must not change.
                                fileData.add(filePathName);
                                fileData.add(describeFileType(file));
                                fileData.add(file.getModifiedMillis());
                                fileData.add(file.getFileSizeOrZero());

                                flattenedFiles.add(fileData);
                            }
                        }
                        result.addAll(flattenedFiles);

                    } else {
                        ArrayList<String> filePaths = new ArrayList<String>();

                        for (GoogleDriveFile file : files) {
                            String filePathName = dirPattern + "/" + file.getTitle();
                            if (compiledPattern.matcher(file.getTitle()).matches()) {
                                filePaths.add(filePathName);
                            }
                        }

                        result.addAll(filePaths);
                    }
                }

                return result;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult rethrows a failure from the background work, which skips the
                    // variable assignment and routes the failure to one of the catches below.
                    ArrayList<Object> result = (ArrayList<Object>) getResult();

                    // Set before actionFinished so the next actions in the flow already see the
                    // list.
                    context.getVariables().set(resolvedVariableName, result);

                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveInitVariableFileListAction.this, null, executionContext);
                } catch (StopRequestedException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveInitVariableFileListAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveInitVariableFileListAction.this, e, executionContext);
                } catch (GooglePlayServicesNotAvailableException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveInitVariableFileListAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveInitVariableFileListAction.this, new ActionException("Google Play Services is not available on this device", e), executionContext);
                } catch (UserRecoverableException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveInitVariableFileListAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveInitVariableFileListAction.this, new ActionException("Could not access Google Drive, please login", e), executionContext);
                } catch (UserRecoverableAuthException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveInitVariableFileListAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveInitVariableFileListAction.this, new ActionException("Could not access Google Drive, please login", e), executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, GoogleDriveInitVariableFileListAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveInitVariableFileListAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        }.start();
    }

    /**
     * A null file is also reported as "dir", since isNullOrFolder covers both cases.
     */
    private static String describeFileType(GoogleDriveFile file) {
        if (GoogleDriveFile.isNullOrFolder(file)) {
            return "dir";
        } else {
            return "file";
        }
    }

    /**
     * Writes flat elements with no wrapper. The tag names, including "variable" for variableName,
     * must stay in step with readXml.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean export) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "deviceAccount").text(deviceAccount).endTag("", "deviceAccount");
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
        serializer.startTag("", "filePattern").text(filePattern).endTag("", "filePattern");
        serializer.startTag("", "includeFileAttributes").text(String.valueOf(includeFileAttributes)).endTag("", "includeFileAttributes");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Remembers the last start tag and assigns the next text to the matching field. It stops
        // at the closing "action" tag or at document end. Absent or empty elements produce no
        // text, so their fields keep their prior values.
        String currentTag = null;

        while (true) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    break;
                }
                // text after a closing tag belongs to no element
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                // Whitespace that follows a closing tag arrives with currentTag null and is
                // ignored, as is text inside unknown tags.
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("deviceAccount".equals(currentTag)) {
                        deviceAccount = text;
                    } else if ("variable".equals(currentTag)) {
                        variableName = text;
                    } else if ("filePattern".equals(currentTag)) {
                        filePattern = text;
                    } else if ("includeFileAttributes".equals(currentTag)) {
                        includeFileAttributes = Boolean.parseBoolean(text);
                    }
                }
            }
        }
    }

    /**
     * Inflates the editor, fills it from the edited action or from defaults, wires the watchers
     * and buttons, then runs an access check and sets the initial default name. readEditorView
     * later copies the same views back into the fields.
     */
    @Override
    public void createEditorView(final ActionActivity activity,
                                 final ViewGroup main,
                                 ActionConfig actionToEdit) {

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_google_drive_init_variable_file_list, main);

        final Button pickDeviceAccountButton = (Button) main.findViewById(R.id.device_account_picker_button);
        final EditText deviceAccountEditText = (EditText) main.findViewById(R.id.device_account_edit_text);
        final EditText variableEditText = (EditText) main.findViewById(R.id.variable_edit_text);
        final EditText filePatternEditText = (EditText) main.findViewById(R.id.file_pattern_edit_text);
        final Button chooseGoogleDriveFilesButton = (Button) main.findViewById(R.id.google_drive_file_picker_button);
        final CheckBox includeFileAttributesCheckBox = (CheckBox) main.findViewById(R.id.include_file_attributes_check_box);

        // A null or different action type falls back to values equal to the field initializers.
        if (actionToEdit instanceof GoogleDriveInitVariableFileListAction) {
            GoogleDriveInitVariableFileListAction tma = (GoogleDriveInitVariableFileListAction) actionToEdit;
            deviceAccountEditText.setText(tma.deviceAccount);
            variableEditText.setText(String.valueOf(tma.variableName));
            filePatternEditText.setText(String.valueOf(tma.filePattern));
            includeFileAttributesCheckBox.setChecked(tma.includeFileAttributes);
        } else {
            deviceAccountEditText.setText("");
            variableEditText.setText("file_list");
            filePatternEditText.setText("");
            includeFileAttributesCheckBox.setChecked(false);
        }

        ScriptHelper.attach(activity.getApplicationContext(), variableEditText);
        ScriptHelper.attach(activity.getApplicationContext(), filePatternEditText);

        // One watcher serves both fields and always rebuilds the name from both current texts.
        final SimpleTextWatcher filePatternTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, variableEditText.getText().toString(), filePatternEditText.getText().toString()));
            }
        };

        variableEditText.addTextChangedListener(filePatternTextWatcher);
        filePatternEditText.addTextChangedListener(filePatternTextWatcher);

        // Opens the Drive picker under request code 10 with the typed account, preselects the last
        // entry of the current pattern list if any, and allows directories to be chosen.
        chooseGoogleDriveFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickFileIntent = new Intent(activity, GoogleDriveFilePickerActivity.class);

                String filePatterns = filePatternEditText.getText().toString();
                pickFileIntent.putExtra("account", deviceAccountEditText.getText().toString());
                if (!"".equals(filePatterns.trim())) {
                    pickFileIntent.putExtra("selectedFile", ListParser.lastField(
                            filePatterns));
                }
                pickFileIntent.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(activity, pickFileIntent, 10);
            }
        });

        // Does nothing unless the GET_ACCOUNTS permission check passes. If the system chooser
        // (code 11) throws, it falls back to a dialog of Google account names with empty
        // descriptions, and then rechecks access.
        pickDeviceAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    try {
                        AccountPickerHelper.startAccountChooser(activity, new String[]{"com.google"}, 11);
                    } catch (Exception e) {
                        ArrayList<String> accountNames = AccountPickerHelper.getGoogleAccountNames(activity);

                        HashMap<String, String> accounts = new HashMap<String, String>();
                        for (String accountName : accountNames) {
                            accounts.put(accountName, "");
                        }

                        SelectionDialogs.ItemChoiceListener itemChoiceListener = new SelectionDialogs.ItemChoiceListener() {
                            @Override
                            public void onItemChosen(String item) {
                                deviceAccountEditText.setText(item);
                                testGoogleDriveAccess(activity, deviceAccountEditText, chooseGoogleDriveFilesButton);
                            }
                        };

                        SelectionDialogs.showMapSingleChoiceDialog(activity, itemChoiceListener, activity.getString(R.string.pick_account_title), accounts, deviceAccountEditText.getText().toString());
                    }
                }
            }
        });

        // Runs the access check as the editor opens, so the picker button and error state reflect
        // the stored account.
        testGoogleDriveAccess(activity, deviceAccountEditText, chooseGoogleDriveFilesButton);

        activity.setDefaultName(buildDefaultName(activity, variableEditText.getText().toString(), filePatternEditText.getText().toString()));
    }

    /**
     * Dispatches on request code. 11 brings a chosen account, 10 a picked file or directory, and
     * 12 enables the picker on success or disables it and flags the account field on any other
     * result.
     */
    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup main, int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 11)) {
            if (data != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                EditText deviceAccountEditText = (EditText) main.findViewById(R.id.device_account_edit_text);
                Button chooseGoogleDriveFilesButton = (Button) main.findViewById(R.id.google_drive_file_picker_button);
                // A missing account name keeps the current text, but access is still rechecked.
                if (accountName != null) {
                    deviceAccountEditText.setText(accountName);
                }

                testGoogleDriveAccess(activity, deviceAccountEditText, chooseGoogleDriveFilesButton);
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 12)) {
            EditText deviceAccountEditText = (EditText) main.findViewById(R.id.device_account_edit_text);
            Button chooseGoogleDriveFilesButton = (Button) main.findViewById(R.id.google_drive_file_picker_button);

            chooseGoogleDriveFilesButton.setEnabled(true);
            deviceAccountEditText.setError(null);

            Toast.makeText(activity, R.string.google_drive_access_successful, Toast.LENGTH_SHORT).show();
        } else if ((resultCode != Activity.RESULT_OK) && (requestCode == 12)) {
            EditText deviceAccountEditText = (EditText) main.findViewById(R.id.device_account_edit_text);
            Button chooseGoogleDriveFilesButton = (Button) main.findViewById(R.id.google_drive_file_picker_button);

            chooseGoogleDriveFilesButton.setEnabled(false);
            deviceAccountEditText.setError(activity.getString(R.string.google_drive_access_failed));
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10 && data != null) {

            String selectedFile = data.getStringExtra("selectedFile");

            boolean isDirectory = data.getBooleanExtra("is_directory", false);

            if (selectedFile != null) {

                if (isDirectory) {
                    if (selectedFile.endsWith("/")) {
                        selectedFile = selectedFile + '*';
                    } else {
                        selectedFile = selectedFile + "/*";
                    }
                }

                EditText filePatternEditText = (EditText) main.findViewById(R.id.file_pattern_edit_text);

                String currentFilePatterns = filePatternEditText.getText().toString();
                if (currentFilePatterns.trim().endsWith(",")) {
                    filePatternEditText.setText(currentFilePatterns + ListParser.escape(selectedFile));
                } else {
                    filePatternEditText.setText(ListParser.escape(selectedFile));
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup main) {
        final EditText deviceAccountEditText = (EditText) main.findViewById(R.id.device_account_edit_text);
        final EditText variableEditText = (EditText) main.findViewById(R.id.variable_edit_text);
        final EditText filePatternEditText = (EditText) main.findViewById(R.id.file_pattern_edit_text);
        final CheckBox includeFileAttributesCheckBox = (CheckBox) main.findViewById(R.id.include_file_attributes_check_box);

        deviceAccount = deviceAccountEditText.getText().toString();
        variableName = variableEditText.getText().toString();
        filePattern = filePatternEditText.getText().toString();
        includeFileAttributes = includeFileAttributesCheckBox.isChecked();
    }

    /**
     * Declares the variable as LIST type only for a literal name, since a placeholder name is
     * known only at run time.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> results = super.getVariables();

        if (!VariableResolver.containsPlaceholder(variableName)) {
            results.add(new SettingKey(variableName,
                    SettingKey.ValueType.LIST));
        }

        return results;
    }

    /**
     * Compares the same four fields that hashCode mixes in; adding a setting needs both methods
     * updated together.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GoogleDriveInitVariableFileListAction that = (GoogleDriveInitVariableFileListAction) o;

        if (includeFileAttributes != that.includeFileAttributes) return false;
        if (!deviceAccount.equals(that.deviceAccount)) return false;
        if (!variableName.equals(that.variableName)) return false;
        return filePattern.equals(that.filePattern);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + deviceAccount.hashCode();
        result = 31 * result + variableName.hashCode();
        result = 31 * result + filePattern.hashCode();
        result = 31 * result + (includeFileAttributes ? 1 : 0);
        return result;
    }

    /**
     * Text search covers the name and the three string settings, but not the attributes checkbox.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), deviceAccount, variableName, filePattern);
    }
}
