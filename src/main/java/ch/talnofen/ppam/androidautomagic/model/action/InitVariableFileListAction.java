/*
 * Scans the file system for files matching a list of absolute glob patterns and stores the sorted
 * matching paths, optionally with type, modified time and size, in a flow variable. execute runs
 * the scan in a BackgroundTask2; its onFinished sets the variable and reports success or the error
 * to the flow. When changesOnly is set, the action remembers the files seen on its previous run
 * and returns only new or changed ones, replacing that memory each run under a lock on the action.
 * Settings are saved through writeXml and readXml and edited through createEditorView,
 * onActivityResult and readEditorView.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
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
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFileFilter;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariableFileListAction extends Action {

  private static final Logger LOGGER = Logger.getLogger(InitVariableFileListAction.class.getName());

  /**
   * When true, each run returns only files that are new or changed since the previous run of this
   * same action object; unchanged and vanished files are left out.
   */
  private boolean changesOnly;

  /**
   * Raw variable name as configured; it may hold placeholders that are resolved against the flow
   * context on every run.
   */
  private String variable = "file_list";

  /**
   * Raw pattern list as configured; each entry must be an absolute path whose last segment may be
   * a glob.
   */
  private String filePattern = "";

  // used only for knowing which files existed
  private HashMap<String, FileState> knownFiles = new HashMap<>();

  /**
   * Switches the result from a list of path strings to a list of [path, type, lastModified,
   * length] lists.
   */
  private boolean includeFileAttributes = false;

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, variable, filePattern);
  }

  /**
   * Shared by getDefaultName and the editor's text watcher, so the name previewed while editing is
   * built the same way as the saved one.
   */
  private String buildDefaultName(Context context, String variable, String filePattern) {
    return context.getResources().getString(R.string.action_init_variable_file_list_default_name, variable, filePattern);
  }

  /**
   * Returns at once; the scan runs in the background and flow.actionFinished is called from
   * onFinished, with a null error on success or with the Throwable caught while getting the
   * result, setting the variable or finishing.
   */
  @Override
  public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    new BackgroundTask2<ArrayList>() {

      // Written in doInBackground and read in onFinished, so the log and the variable use the same
      // resolved name.
      private String variableName;

      @Override
      public ArrayList doInBackground() {
        variableName = VariableResolver.formatWithFlowContext(context, variable);

        // Shadows the field on purpose: the field keeps the raw text with placeholders, this local
        // holds the resolved text.
        String filePattern = VariableResolver.formatWithFlowContext(context, InitVariableFileListAction.this.filePattern);

        // Insertion-ordered and keyed by path relative to root, so a file matched by two
        // overlapping patterns ends up as one entry, the later put replacing the earlier state.
        HashMap<String, FileState> foundFiles = new LinkedHashMap<>();

        List<String> patterns = ListParser.parseLine(filePattern);
        VirtualFile root = new VirtualFile("/");

        for (String pattern : patterns) {
          // A single relative pattern aborts the whole run with an ActionException; no partial
          // list is produced.
          if (!pattern.startsWith(VirtualFile.separator)) {
            throw new ActionException("File pattern must be an absolute path");
          }

          int lastSlash = pattern.lastIndexOf(VirtualFile.separator);
          VirtualFile pathEntry = new VirtualFile(pattern.substring(0, lastSlash));
          final String matchedFileName = pattern.substring(lastSlash + 1);

          // A pattern ending in a separator, such as "/sdcard/", leaves an empty name and is
          // rejected.
          if ("".equals(matchedFileName.trim())) {
            throw new ActionException("File pattern must specify a file (directly or as a glob)");
          }

          // matches() is used below, so the glob must cover the whole file name, not just a part
          // of it.
          final Pattern compiledMatchedFileName = Pattern.compile(GlobUtils.globToRegex(matchedFileName.trim()));

          List<VirtualFile> fileEntries = pathEntry.listFiltered(new VirtualFileFilter() {
            @Override
            public boolean accept(VirtualFile fileEntry) {
              return compiledMatchedFileName.matcher(fileEntry.getName()).matches();
            }
          });

          // A null listing is treated as no matches rather than as an error.
          if (fileEntries != null) {
            for (VirtualFile fileEntry : fileEntries) {
              // Keys are stored relative to root so resolveChildPath can rebuild the same file
              // when the result is assembled.
              String filePath = PathUtils.getRelativePath(root, fileEntry);
              foundFiles.put(filePath, new FileState(filePath, fileEntry.length(), fileEntry.lastModified()));
            }
          }
        }

        ArrayList<VirtualFile> resultFiles = new ArrayList<>();

        // The lock is the action, not the task object, so overlapping runs of this action read
        // and replace knownFiles one at a time.
        synchronized (InitVariableFileListAction.this) {
          // Comparison against the previous run; on the first run knownFiles is empty, so every
          // found file counts as new and all are returned.
          if (changesOnly) {
            Set<String> newFiles = new LinkedHashSet<>();
            Set<String> modifiedFiles = new LinkedHashSet<>();
            Set<String> unmodifiedFiles = new LinkedHashSet<>();

            // Each found path is new if it was unknown, modified if its modified time or size
            // differs, otherwise unmodified; e.g. known size 10 and time 100 against found size 12
            // and time 100 makes it modified.
            for (String paths : foundFiles.keySet()) {
              if (knownFiles.containsKey(paths)) {
                FileState knownFile = knownFiles.get(paths);
                FileState foundFile = foundFiles.get(paths);

                if (knownFile.getModifiedTime() != foundFile.getModifiedTime()) {
                  modifiedFiles.add(paths);
                } else if (knownFile.getSize() != foundFile.getSize()) {
                  modifiedFiles.add(paths);
                } else {
                  unmodifiedFiles.add(paths);
                }
              } else {
                newFiles.add(paths);
              }
            }
            // After removing every path still present, the keys left in knownFiles are the files
            // that disappeared; they are used only for the "Removed files" log line.
            knownFiles.keySet().removeAll(foundFiles.keySet());
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormatter.format(flow, InitVariableFileListAction.this) + " Added files: " + newFiles);
            }
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormatter.format(flow, InitVariableFileListAction.this) + " Changed files: " + modifiedFiles);
            }
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormatter.format(flow, InitVariableFileListAction.this) + " Removed files: " + knownFiles.keySet());
            }
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormatter.format(flow, InitVariableFileListAction.this) + " Unmodified files: " + unmodifiedFiles);
            }

            // The whole map is replaced by the current scan, so the next run compares against this
            // one rather than against an accumulated history.
            knownFiles = foundFiles;

            // New files are added before modified ones, but this order is discarded by the sort
            // below.
            for (String filePath : newFiles) {
              resultFiles.add(PathUtils.resolveChildPath(root, filePath));
            }
            for (String filePath : modifiedFiles) {
              resultFiles.add(PathUtils.resolveChildPath(root, filePath));
            }
          } else {
            // Without changesOnly, knownFiles is neither read nor updated.
            for (String filePath : foundFiles.keySet()) {
              resultFiles.add(PathUtils.resolveChildPath(root, filePath));
            }
          }
        }

        // Case-insensitive order by full path, e.g. "/a/B.txt" sorts before "/a/c.txt" even though
        // 'B' and 'c' differ in case.
        Collections.sort(resultFiles, new Comparator<VirtualFile>() {
          @Override
          public int compare(VirtualFile o1, VirtualFile o2) {
            return o1.getPath().compareToIgnoreCase(o2.getPath());
          }
        });

        // Each inner list has four entries in a fixed order: path, file type, last modified time,
        // length.
        if (includeFileAttributes) {
          ArrayList<ArrayList<Object>> results = new ArrayList<>();

          for (VirtualFile fileEntry : resultFiles) {
            ArrayList<Object> fileInfo = new ArrayList<>();
            fileInfo.add(fileEntry.getPath());
            // The type value comes from the helper in InitVariablesFileInfoAction, so both actions
            // report types the same way.
            fileInfo.add(InitVariablesFileInfoAction.getFileType(fileEntry));
            fileInfo.add(fileEntry.lastModified());
            fileInfo.add(fileEntry.length());
            results.add(fileInfo);
          }

          return results;
        } else {
          ArrayList<String> results = new ArrayList<>();

          for (VirtualFile fileEntry : resultFiles) {
            results.add(fileEntry.getPath());
          }

          return results;
        }
      }

      // Runs after the background work; the variable is set before actionFinished so that later
      // actions in the flow can read it.
      @Override
      protected void onFinished() {
        try {
          ArrayList matchingFiles = getResult();
          if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(flow, InitVariableFileListAction.this) + " Variable '" + variableName + "'");
          }
          if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(flow, InitVariableFileListAction.this) + " Matching files: " + matchingFiles);
          }
          context.getVariables().set(variableName, matchingFiles);

          flow.actionFinished(context, connection, (ActionElement) item, InitVariableFileListAction.this, null, executionContext);
        } catch (Throwable t) {
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, InitVariableFileListAction.this), t);
          }

          flow.actionFinished(context, connection, (ActionElement) item, InitVariableFileListAction.this, t, executionContext);
        }
      }
    }.start();
  }

  /**
   * Writes the six configuration elements; knownFiles is not written, so the change-tracking state
   * lives only in memory.
   */
  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forceWrite) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "variable").text(variable).endTag("", "variable");
    serializer.startTag("", "filePattern").text(filePattern).endTag("", "filePattern");
    serializer.startTag("", "changesOnly").text(String.valueOf(changesOnly)).endTag("", "changesOnly");
    serializer.startTag("", "includeFileAttributes").text(String.valueOf(includeFileAttributes)).endTag("", "includeFileAttributes");
  }

  /**
   * Reads events until the closing "action" tag or the end of the document; text goes to the field
   * named by the most recently opened tag, unknown tags are ignored and absent tags leave the
   * current value in place.
   */
  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String field = null;

    while (true) {
      int eventType = parser.next();

      switch (eventType) {
        case XmlPullParser.START_TAG:
          field = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          // Clearing the field on every end tag keeps whitespace between elements from being
          // assigned to the previous field.
          field = null;
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (field != null) {
            if ("useDefaultName".equals(field)) {
              // Boolean.parseBoolean gives true only for "true" in any case; any other text,
              // including empty text, gives false.
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(field)) {
              name = text;
            } else if ("variable".equals(field)) {
              variable = text;
            } else if ("filePattern".equals(field)) {
              filePattern = text;
            } else if ("changesOnly".equals(field)) {
              changesOnly = Boolean.parseBoolean(text);
            } else if ("includeFileAttributes".equals(field)) {
              includeFileAttributes = Boolean.parseBoolean(text);
            }
          }
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  /**
   * Builds the editor: fills the widgets from configToEdit or from defaults, attaches script
   * helpers, keeps the default name in step with both text fields and wires the file picker.
   */
  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup placeHolder, ActionConfig configToEdit) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);

    layoutInflater.inflate(R.layout.action_init_variable_file_list, placeHolder);

    final EditText variableEditText = (EditText) placeHolder.findViewById(R.id.variable_edit_text);
    final EditText filePatternEditText = (EditText) placeHolder.findViewById(R.id.file_pattern_edit_text);
    final Button filePickerButton = (Button) placeHolder.findViewById(R.id.file_picker_button);
    final CheckBox changesOnlyCheckBox = (CheckBox) placeHolder.findViewById(R.id.file_list_changes_only_check_box);
    final CheckBox includeFileAttributesCheckBox = (CheckBox) placeHolder.findViewById(R.id.include_file_attributes_check_box);

    if (configToEdit instanceof InitVariableFileListAction) {
      InitVariableFileListAction initVariableFileListAction = (InitVariableFileListAction) configToEdit;

      // String.valueOf turns a null field into the text "null" instead of failing.
      variableEditText.setText(String.valueOf(initVariableFileListAction.variable));
      filePatternEditText.setText(String.valueOf(initVariableFileListAction.filePattern));
      changesOnlyCheckBox.setChecked(initVariableFileListAction.changesOnly);
      includeFileAttributesCheckBox.setChecked(initVariableFileListAction.includeFileAttributes);
    } else {
      variableEditText.setText("file_list");
      // New actions start with a sample path under external storage as the pattern.
      VirtualFile projectPath = new VirtualFile(Environment.getExternalStorageDirectory(), actionActivity.getString(R.string.sample_file_source));
      filePatternEditText.setText(projectPath.getPath());
      changesOnlyCheckBox.setChecked(false);
      includeFileAttributesCheckBox.setChecked(false);
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), variableEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), filePatternEditText);

    // One watcher serves both text fields, so editing either one rebuilds the default name from
    // both.
    SimpleTextWatcher defaultNameUpdater = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, EditTextValidator.validateVariableName(variableEditText, true),
            filePatternEditText.getText().toString()));
      }
    };

    variableEditText.addTextChangedListener(defaultNameUpdater);
    filePatternEditText.addTextChangedListener(defaultNameUpdater);

    // Opens the file picker with the current text as preselection; request code 9 must match the
    // check in onActivityResult.
    filePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(actionActivity, FilePickerActivity.class);
        intent.putExtra("selectedFile", filePatternEditText.getText().toString());
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
      }
    });

    // Sets the default name once after the fields are filled, since the watchers fire only on
    // later edits.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, EditTextValidator.validateVariableName(variableEditText, true),
        filePatternEditText.getText().toString()));
  }

  @Override
  public void onActivityResult(ActionActivity actionActivity, ViewGroup placeHolder, int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
      String selectedFilePath = data.getStringExtra("selectedFile");
      if (selectedFilePath != null) {
        VirtualFile fileEntry = new VirtualFile(selectedFilePath);
        if (fileEntry.isDirectory()) {
          if (selectedFilePath.endsWith("/")) {
            selectedFilePath = selectedFilePath + '*';
          } else {
            selectedFilePath = selectedFilePath + "/*";
          }
        }

        EditText filePatternEditText = (EditText) placeHolder.findViewById(R.id.file_pattern_edit_text);
        // A trailing comma means the user is adding another entry, so the escaped path is
        // appended; otherwise it replaces the whole text.
        if (filePatternEditText.getText().toString().trim().endsWith(",")) {
          filePatternEditText.setText(filePatternEditText.getText() + ListParser.escape(selectedFilePath));
        } else {
          filePatternEditText.setText(ListParser.escape(selectedFilePath));
        }
      }
    }
  }

  /**
   * Copies the widget state into the fields without validating it; checks on the pattern only
   * happen when the action runs.
   */
  @Override
  public void readEditorView(ViewGroup placeHolder) {
    EditText variableEditText = (EditText) placeHolder.findViewById(R.id.variable_edit_text);
    EditText filePatternEditText = (EditText) placeHolder.findViewById(R.id.file_pattern_edit_text);
    CheckBox changesOnlyCheckBox = (CheckBox) placeHolder.findViewById(R.id.file_list_changes_only_check_box);
    CheckBox includeFileAttributesCheckBox = (CheckBox) placeHolder.findViewById(R.id.include_file_attributes_check_box);

    variable = variableEditText.getText().toString();
    filePattern = filePatternEditText.getText().toString();
    changesOnly = changesOnlyCheckBox.isChecked();
    includeFileAttributes = includeFileAttributesCheckBox.isChecked();
  }

  /**
   * Equality covers the superclass state and the four configuration fields; knownFiles is
   * excluded, so the scan memory never affects comparison.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    InitVariableFileListAction that = (InitVariableFileListAction) o;

    if (changesOnly != that.changesOnly) return false;
    if (includeFileAttributes != that.includeFileAttributes) return false;
    if (!variable.equals(that.variable)) return false;
    if (!filePattern.equals(that.filePattern)) return false;

    return true;
  }

  /**
   * Uses the same fields as equals, so equal actions have equal hash codes.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + variable.hashCode();
    result = 31 * result + filePattern.hashCode();
    result = 31 * result + (changesOnly ? 1 : 0);
    result = 31 * result + (includeFileAttributes ? 1 : 0);
    return result;
  }

  /**
   * Lets a search match this action by its name, variable name or pattern text.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), variable, filePattern);
  }

  /**
   * The variable is declared as a list only when its name has no placeholder, since a placeholder
   * name is known only at run time.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> dependencies = super.getVariables();

    if (!VariableResolver.containsPlaceholder(variable)) {
      dependencies.add(new SettingKey(variable, SettingKey.ValueType.LIST));
    }

    return dependencies;
  }

  /**
   * Snapshot of one file's size and modified time, compared between runs to tell modified files
   * from unmodified ones.
   */
  private static class FileState implements Serializable {
    private String path;
    private long size;
    private long modifiedTime;

    private FileState(String path, long size, long modifiedTime) {
      this.path = path;
      this.size = size;
      this.modifiedTime = modifiedTime;
    }

    public long getSize() {
      return size;
    }

    public long getModifiedTime() {
      return modifiedTime;
    }
  }

}
