/*
 * Lists Dropbox folders for entries whose names match one or more absolute glob patterns, and
 * stores the matching paths, optionally with type, size and modification time, as a list variable
 * in the flow context. execute hands the network work to a background task, whose onFinished step
 * writes the variable and reports success or failure back to the flow. The three settings are
 * saved and loaded through writeXml and readXml. They are edited through createEditorView,
 * onActivityResult (fed by the Dropbox file picker) and readEditorView. equals, hashCode,
 * matchesFilter and getVariables are all based on the same settings.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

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
import ch.talnofen.ppam.androidautomagic.DropboxFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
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
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.dropbox.ApiException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.AuthException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DropboxInitVariableFileListAction extends DropboxAction {

  private static final Logger logger = Logger.getLogger(DropboxInitVariableFileListAction.class.getName());

  /**
   * Name of the list variable that receives the result; it may contain variable references, which
   * are resolved only when the action runs.
   */
  private String variableName = "file_list";
  /**
   * One or more absolute path patterns in ListParser list syntax; the last segment of each may be
   * a glob.
   */
  private String filePattern = "";
  /**
   * When true, each result element is a four-item list instead of a plain path string.
   */
  private boolean includeFileAttributes = false;

  @Override
  public String getDefaultName(Context context) {
    // Built from the raw, unresolved settings, so references such as variable placeholders appear
    // as typed.
    return formatDescription(context, variableName, filePattern);
  }

  private String formatDescription(Context context, String variableName, String filePattern) {
    return context.getResources().getString(R.string.action_dropbox_init_variables_file_list_default_name, variableName, filePattern);
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();
    // doInBackground does the network work off the caller's thread; onFinished then handles the
    // result and any failure raised while fetching it.
    new BackgroundTask2(){

      // Kept as a task field so onFinished stores the list under the same name that was resolved
      // at the start of loadFiles.
      private String resolvedVariableName;

      @Override
      public Object doInBackground() throws AuthException, ApiException, IOException {
        return loadFiles();
      }

      public ArrayList loadFiles() throws AuthException, ApiException, IOException {
        // Both settings are resolved against the flow context at run time, so the same action can
        // target different variables or folders per run.
        resolvedVariableName = VariableResolver.formatWithFlowContext(flowContext, variableName);
        String filePattern = VariableResolver.formatWithFlowContext(flowContext, DropboxInitVariableFileListAction.this.filePattern);

        // Waits at most 10000 ms (10 seconds) for connectivity and then fails with a localized
        // error instead of trying Dropbox offline.
        if (!NetworkUtils.waitForNetwork(service, 10000L)) {
          throw new ActionException(service.getString(R.string.network_not_available));
        }

        DropboxClient client = loadSession(executionContext);

        ArrayList names = new ArrayList();
        for (String globString : ListParser.parseLine(filePattern)) {
          // Relative entries are rejected because the base folder is cut off at the last
          // separator, which must exist.
          if (!globString.startsWith(VirtualFile.separator)) {
            throw new ActionException("File pattern must be an absolute path");
          }
          int idx = globString.lastIndexOf(VirtualFile.separator);
          String baseDir = globString.substring(0, idx);
          String glob = globString.substring(idx + 1);
          if ("".equals(glob.trim())) {
            throw new ActionException("File pattern must specify a file (directly or as a glob)");
          }
          // The glob is trimmed and converted to a regex. That regex is matched against each
          // entry's name only, not against its full path.
          String regexGlob = GlobUtils.globToRegex(glob.trim());
          Pattern pattern = Pattern.compile(regexGlob);
          // Any client failure here aborts the whole run, so a single bad folder leaves the
          // variable unchanged.
          ArrayList<DropboxFile> entries = client.listFolder(baseDir);

          // Each match becomes [path, "dir" or "file", size, modified time], in that order.
          if (includeFileAttributes) {
            ArrayList subn = new ArrayList();
            for (DropboxFile entry : entries) {
              String fullFileName = entry.getPathDisplay();
              if (pattern.matcher(entry.getName()).matches()) {
                ArrayList attributes = new ArrayList();
                attributes.add(fullFileName);
                attributes.add(describeEntryType(entry));
                attributes.add(entry.getSize());
                attributes.add(entry.getModifiedTime());
                subn.add(attributes);
              }
            }
            // Results of later patterns are appended after earlier ones. A file matched by two
            // patterns therefore appears twice.
            names.addAll(subn);
          }
          else {
            ArrayList subn = new ArrayList();
            for (DropboxFile entry : entries) {
              if (pattern.matcher(entry.getName()).matches()) {
                subn.add(entry.getPathDisplay());
              }
            }
            // The plain variant holds only the display path of each matching entry.
            names.addAll(subn);
          }
        }
        return names;
      }

      @Override
      protected void onFinished() {
        try {
          ArrayList names = (ArrayList) getResult();

          // Only reached when getResult succeeds, so the variable is written only on a complete
          // listing, and replaced with an empty list when nothing matched.
          flowContext.getVariables().set(resolvedVariableName, names);

          // A null error tells the flow the action succeeded so it continues with the next
          // element.
          flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxInitVariableFileListAction.this, null, executionContext);
        } catch (ApiException ae) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, DropboxInitVariableFileListAction.this)
                + " Dropbox unlinked. Please Login to Dropbox in the actions settings page.", ae);
          }

          flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxInitVariableFileListAction.this, new ActionException(executionContext.getActionManager().getString(R.string.dropbox_is_not_accessible_please_grant_access), ae), executionContext);
        } catch (StopRequestedException t) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, DropboxInitVariableFileListAction.this), t);
          }

          flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxInitVariableFileListAction.this, t, executionContext);

        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, DropboxInitVariableFileListAction.this), t);
          }

          flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxInitVariableFileListAction.this, new ActionException(t.getMessage(), t), executionContext);
        }
      }

    }.start();
  }

  private static String describeEntryType(DropboxFile entry) {
    // These strings form the second item of each attribute list.
    return entry.isFolder() ? "dir" : "file";
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean clone) throws IOException {
    // Element names here must match the ones readXml checks; the order does not matter when
    // reading.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    serializer.startTag("", "filePattern").text(filePattern).endTag("", "filePattern");
    serializer.startTag("", "includeFileAttributes").text(String.valueOf(includeFileAttributes)).endTag("", "includeFileAttributes");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String element = null;

    // Remembers the current start tag and assigns the next text event to the matching setting. An
    // empty element produces no text event, so its setting keeps its previous value; unknown
    // elements are ignored.
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          element = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (element != null) {
            if ("useDefaultName".equals(element)) {
              useDefaultName = Boolean.parseBoolean(text);
            }
            else if ("name".equals(element)) {
              name = text;
            }
            else if ("variable".equals(element)) {
              variableName = text;
            }
            else if ("filePattern".equals(element)) {
              filePattern = text;
            }
            else if ("includeFileAttributes".equals(element)) {
              includeFileAttributes = Boolean.parseBoolean(text);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // The closing action tag ends this action's settings, leaving the parser positioned
          // after it for the caller.
          if ("action".equals(parser.getName())) {
            return;
          }
          // text between elements belongs to no setting
          element = null;
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, final ViewGroup parentView, ActionConfig currentSubtypeInstance) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_dropbox_init_variable_file_list, parentView);

    final Button dropboxAuthenticationButton = (Button) parentView.findViewById(R.id.dropbox_authentication_button);
    final EditText variableEditText = (EditText) parentView.findViewById(R.id.variable_edit_text);
    final EditText filePatternEditText = (EditText) parentView.findViewById(R.id.file_pattern_edit_text);
    final Button dropboxFilePickerButton = (Button) parentView.findViewById(R.id.dropbox_file_picker_button);
    final CheckBox includeFileAttributesCheckBox = (CheckBox) parentView.findViewById(R.id.include_file_attributes_check_box);

    // Editing an existing action of this type shows its stored values; any other instance starts
    // from the same defaults as the fields.
    if (currentSubtypeInstance instanceof DropboxInitVariableFileListAction) {
      variableEditText.setText(String.valueOf(((DropboxInitVariableFileListAction) currentSubtypeInstance).variableName));
      filePatternEditText.setText(String.valueOf(((DropboxInitVariableFileListAction) currentSubtypeInstance).filePattern));
      includeFileAttributesCheckBox.setChecked(((DropboxInitVariableFileListAction) currentSubtypeInstance).includeFileAttributes);
    }
    else {
      variableEditText.setText("file_list");
      filePatternEditText.setText("");
      includeFileAttributesCheckBox.setChecked(false);
    }

    ScriptHelper.attach(activity.getApplicationContext(), variableEditText);
    ScriptHelper.attach(activity.getApplicationContext(), filePatternEditText);

    // Keeps the default name shown in the editor in step with what is typed in either field.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        activity.setDefaultName(formatDescription(activity, variableEditText.getText().toString(), filePatternEditText.getText().toString()));
      }
    };
    variableEditText.addTextChangedListener(textWatcher);
    filePatternEditText.addTextChangedListener(textWatcher);

    dropboxFilePickerButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The picker is only opened once the Dropbox connection has been verified; otherwise the
        // user is asked to authenticate first.
        if (!verified) {
          Toast.makeText(activity, R.string.dropbox_authentication_request_label, Toast.LENGTH_LONG).show();
        } else {
          Intent fileManagerIntent = new Intent(activity, DropboxFilePickerActivity.class);
          String filePattern = filePatternEditText.getText().toString();
          if (!"".equals(filePattern.trim())) {
            // Only the last entry of the pattern list is passed to the picker as its starting
            // selection.
            String selectedFile = ListParser.lastField(filePattern);
            fileManagerIntent.putExtra("selectedFile", selectedFile);
          }
          fileManagerIntent.putExtra("selectDirectories", true);

          // Request code 10 must match the check in onActivityResult.
          ActivityLauncher.startActivityForResultSafely(activity, fileManagerIntent, 10);
        }
      }

    });

    dropboxAuthenticationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startOAuth(activity);
      }
    });

    // Token verification is attempted only when credentials are already stored; otherwise the user
    // must start authentication with the button.
    if (hasStoredCredentials(activity)) {
      verifyToken(activity, dropboxAuthenticationButton, dropboxFilePickerButton);
    }

    // Sets the default name once for the initial field values, because the text watcher only fires
    // on later edits.
    activity.setDefaultName(formatDescription(activity, variableEditText.getText().toString(), filePatternEditText.getText().toString()));
  }

  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup parentView, int requestCode, int resultCode, Intent data) {
    // Results with other request codes, or that were cancelled, are ignored.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 10 && data != null) {
        String filePath = data.getStringExtra("selectedFile");
        boolean directorySelected = data.getBooleanExtra("is_directory", false);
        if (filePath != null) {
          if (directorySelected) {
            if (filePath.endsWith("/")) {
              filePath = filePath + '*';
            } else {
              filePath = filePath + "/*";
            }
          }
          EditText filePatternEditText = (EditText) parentView.findViewById(R.id.file_pattern_edit_text);
          String filePattern = filePatternEditText.getText().toString();
          // A trailing comma means the user started a new list entry, so the escaped path is
          // appended; otherwise the whole field is replaced by the pick.
          if (filePattern.trim().endsWith(",")) {
            filePatternEditText.setText(filePattern + ListParser.escape(filePath));
          }
          else {
            filePatternEditText.setText(ListParser.escape(filePath));
          }
        }
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup parentView) {
    // Copies the raw field text into the settings; no validation happens here, so pattern errors
    // surface only when the action runs.
    EditText variableEditText = (EditText) parentView.findViewById(R.id.variable_edit_text);
    EditText filePatternEditText = (EditText) parentView.findViewById(R.id.file_pattern_edit_text);
    CheckBox includeFileAttributesCheckBox = (CheckBox) parentView.findViewById(R.id.include_file_attributes_check_box);

    variableName = variableEditText.getText().toString();
    filePattern = filePatternEditText.getText().toString();
    includeFileAttributes = includeFileAttributesCheckBox.isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The base class comparison runs before the three settings specific to this action are
    // compared.
    if (!super.equals(o)) {
      return false;
    }

    DropboxInitVariableFileListAction action = (DropboxInitVariableFileListAction) o;

    if (includeFileAttributes != action.includeFileAttributes) {
      return false;
    }
    if (!variableName.equals(action.variableName)) {
      return false;
    }
    return filePattern.equals(action.filePattern);
  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals compares, so equal actions hash alike.
    int result = super.hashCode();
    result = 31 * result + variableName.hashCode();
    result = 31 * result + filePattern.hashCode();
    result = 31 * result + (includeFileAttributes ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Lets searches find the action by its name, target variable or pattern text.
    return stringMatcher.matches(getName(), variableName, filePattern);
  }

  @Override
  public Set<SettingKey> getVariables() {
    // Declares the unresolved variable name as a list-valued variable; nothing is added when the
    // name is empty.
    final Set<SettingKey> keys = super.getVariables();
    if (!android.text.TextUtils.isEmpty(variableName)) {
      keys.add(new SettingKey(variableName, SettingKey.ValueType.LIST));
    }
    return keys;
  }
}
