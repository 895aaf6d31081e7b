/*
 * Writes text into a file whose path is resolved from the flow context, either appending or
 * overwriting, on a BackgroundTask2 that reports back through flow.actionFinished. The path, text
 * and append setting are edited through createEditorView and readEditorView. A file picker in the
 * editor returns its choice through onActivityResult. The settings are stored with writeXml and
 * readXml and compared by equals and hashCode.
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
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WriteToFileAction extends Action {

  private static final Logger logger = Logger.getLogger(WriteToFileAction.class.getName());

  private String path = "";

  private String text = "";

  /**
   * Chooses between the append and overwrite default names and is passed to openOutputStream when
   * the file is opened.
   */
  private boolean append = true;

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, path, text, append);
  }

  /**
   * Both resources receive the text first and the path second; unlike the HTTP action, the text is
   * inserted without truncation.
   */
  private String buildDefaultName(Context context, String path, String text, boolean append) {
    if (append) {
      return context.getResources().getString(R.string.action_write_to_file_append_default_name, text, path);
    } else {
      return context.getResources().getString(R.string.action_write_to_file_overwrite_default_name, text, path);
    }
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext,
                      final FlowConnection connection,
                      final FlowItem item, final ExecutionContext executionContext) {

    BackgroundTask2<String> task = new BackgroundTask2<String>() {

      @Override
      public String doInBackground() throws IOException {
        // Starts as null so the finally block can close quietly even when resolving the path or
        // opening the file throws.
        BufferedWriter writer = null;

        try {
          // The path is resolved on every run, so flow variables can choose a different file each
          // time.
          String resolvedPath = VariableResolver.formatWithFlowContext(flowContext, path);

          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, WriteToFileAction.this) + " path " + resolvedPath);
          }

          //noinspection IOResourceOpenedButNotSafelyClosed
          writer = new BufferedWriter(new OutputStreamWriter(new VirtualFile(resolvedPath).openOutputStream(append)));
          // The text is always resolved against the flow context; there is no setting to write it
          // literally.
          writer.append(VariableResolver.formatWithFlowContext(flowContext, text));
          // The explicit close flushes the buffer and lets a write error fail the task; the quiet
          // close in finally covers the paths that throw before this line.
          writer.close();

        } finally {
          FileUtils.closeQuietly(writer);
        }
        // No result value is produced; only success or failure reaches onFinished.
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          getResult();
          // On success actionFinished gets a null error; on failure the raw Throwable is passed
          // on, not wrapped in an ActionException.
          flow.actionFinished(flowContext, connection, (ActionElement) item, WriteToFileAction.this, null, executionContext);

        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, WriteToFileAction.this), t);
          }
          flow.actionFinished(flowContext, connection, (ActionElement) item, WriteToFileAction.this, t, executionContext);
        }
      }

    };

    task.start();
  }

  @Override
  public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean forExport)
      throws IOException {
    // Tag names must match the ones readXml looks for.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "path").text(path).endTag("", "path");
    serializer.startTag("", "text").text(text).endTag("", "text");
    serializer.startTag("", "append").text(String.valueOf(append)).endTag("", "append");
  }

  @Override
  public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState)
      throws IOException, XmlPullParserException {
    String fieldName = null;

    // Same scheme as in the other actions: read until the closing action tag, track the current
    // element name, and reset it on every end tag so stray text is ignored.
    while (true) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        break;
      } else if (eventType == XmlPullParser.END_TAG) {
        if ("action".equals(parser.getName())) {
          break;
        }
        fieldName = null;
      } else if (eventType == XmlPullParser.START_TAG) {
        fieldName = parser.getName();
      } else if (eventType == XmlPullParser.TEXT) {
        String text = parser.getText();

        if (fieldName != null) {
          if ("useDefaultName".equals(fieldName)) {
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(fieldName)) {
            name = text;
          } else if ("path".equals(fieldName)) {
            path = text;
          } else if ("text".equals(fieldName)) {
            this.text = text;
          } else if ("append".equals(fieldName)) {
            // Any value other than "true" (ignoring case) turns append off, which makes the next
            // run overwrite.
            append = Boolean.parseBoolean(text);
          }
        }
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, final ViewGroup parent, final ActionConfig actionConfig) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_write_to_file, parent);

    final EditText path = (EditText) parent.findViewById(R.id.file_path_edit_text);
    final Button filePickerButton = (Button) parent.findViewById(R.id.file_picker_button);
    final EditText text = (EditText) parent.findViewById(R.id.text_edit_text);
    final CheckBox append = (CheckBox) parent.findViewById(R.id.append_check_box);

    // New actions default to file.txt in the external storage root with append checked; the text
    // field is left empty.
    if (actionConfig instanceof WriteToFileAction) {
      WriteToFileAction action = (WriteToFileAction) actionConfig;
      path.setText(String.valueOf(action.path));
      text.setText(String.valueOf(action.text));
      append.setChecked(action.append);
    } else {
      path.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/file.txt");
      append.setChecked(true);
    }

    ScriptHelper.attach(activity.getApplicationContext(), path);
    ScriptHelper.attach(activity.getApplicationContext(), text);

    // The current path is handed to the picker as selectedFile only when it is not blank; request
    // code 9 must match the check in onActivityResult.
    filePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent getContentIntent =
            new Intent(activity, FilePickerActivity.class);
        String selectedFile = path.getText().toString();
        if (!"".equals(selectedFile.trim())) {
          getContentIntent.putExtra("selectedFile", selectedFile);
        }

        ActivityLauncher.startActivityForResultSafely(activity, getContentIntent, 9);
      }
    });

    // The default name depends on the path, the text and the append flag, so text edits and
    // checkbox changes both rebuild it from the current widget values.
    final SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildDefaultName(activity, path.getText().toString(), text.getText().toString(),
            append.isChecked()));
      }
    };

    append.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setDefaultName(buildDefaultName(activity, path.getText().toString(), text.getText().toString(),
            append.isChecked()));
      }
    });

    path.addTextChangedListener(simpleTextWatcher);
    text.addTextChangedListener(simpleTextWatcher);

    // Sets the name once up front, so it is correct before the user edits anything.
    activity.setDefaultName(buildDefaultName(activity, path.getText().toString(),
        text.getText().toString(), append.isChecked()));
  }

  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
    // Only a successful result for request code 9 with data is used; a missing selectedFile extra
    // leaves the path unchanged. Setting the text fires the path watcher, which also refreshes the
    // default name.
    if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
      String fileAsString = data.getStringExtra("selectedFile");
      if (fileAsString != null) {
        EditText filePath = (EditText) parent.findViewById(R.id.file_path_edit_text);
        filePath.setText(fileAsString);
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup parent) {
    // Reads back the same view ids that createEditorView filled, overwriting all three settings.
    path = ((EditText) parent.findViewById(R.id.file_path_edit_text)).getText().toString();
    text = ((EditText) parent.findViewById(R.id.text_edit_text)).getText().toString();
    append = ((CheckBox) parent.findViewById(R.id.append_check_box)).isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Compares path, text and append after the base class check; hashCode uses the same fields, so
    // equal actions hash equally.
    if (!super.equals(o)) return false;

    WriteToFileAction that = (WriteToFileAction) o;

    if (append != that.append) return false;
    if (!path.equals(that.path)) return false;
    if (!text.equals(that.text)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + path.hashCode();
    result = 31 * result + text.hashCode();
    result = 31 * result + (append ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // The append flag is not searchable; only the name, path and text are matched.
    return stringMatcher.matches(getName(), path, text);
  }
}
