/*
 * Deletes the files and directory trees named in a comma-separated list of absolute paths,
 * optionally showing an ongoing notification while it runs. execute builds and posts the
 * notification on the calling thread. A BackgroundTask2 then resolves variables, validates and
 * expands every entry, and deletes the results; onFinished removes the notification and reports
 * success or the failure to the flow. The editor fills its widgets from a previous config or a
 * sample path, and a file picker started with request code 9 appends to or replaces the list.
 * readEditorView copies the widgets back into the fields, and writeXml and readXml store the four
 * fields under tags of the same names.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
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
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DeleteFilesAction extends Action {

  private static final Logger LOGGER = Logger.getLogger(DeleteFilesAction.class.getName());
  /**
   * Stored as typed, possibly containing variables; it is resolved against the flow context only
   * when the action runs.
   */
  private String pathList = "";

  private boolean showProgress = true;

  public DeleteFilesAction() {
  }

  @Override
  public String getDefaultName(Context context) {
    return getDefaultName(context, pathList);
  }

  private String getDefaultName(Context context, String pathList) {
    return context.getResources().getString(R.string.action_delete_files_default_name, pathList);
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection,
                      final FlowItem resultConnection, final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();

    // Both strings are built with an empty argument here; once the background task has the
    // resolved list, the content text is rebuilt with it.
    final String notificationText = service.getResources().getString(R.string.deleting_notification_title, "");
    String notificationTitle = service.getResources().getString(R.string.deleting_notification_content, "");

    final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context
        .NOTIFICATION_SERVICE);

    final Intent notificationIntent = new Intent(service, FlowListActivity.class);
    notificationIntent.putExtra("flow.name", flow.getName());
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code and the notification id both come from getName().hashCode(), so actions
    // with the same name share one notification slot, and FLAG_CANCEL_CURRENT replaces any earlier
    // PendingIntent made with that code.
    final PendingIntent contentIntent = PendingIntent.getActivity(service, getName().hashCode(), notificationIntent,
        PendingIntent.FLAG_CANCEL_CURRENT);

    final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);
    notificationBuilder.setSmallIcon(R.drawable.ic_stat_clock);
    notificationBuilder.setTicker(notificationText);
    notificationBuilder.setContentTitle(notificationText);
    notificationBuilder.setContentText(notificationTitle);
    notificationBuilder.setWhen(System.currentTimeMillis());
    notificationBuilder.setContentIntent(contentIntent);
    // Ongoing means the user cannot swipe it away during deletion; onFinished cancels it on both
    // success and failure.
    notificationBuilder.setOngoing(true);
    notificationBuilder.setOnlyAlertOnce(true);

    final Notification notification = notificationBuilder.build();
    final int notificationId = getName().hashCode();
    if (showProgress) {
      // Notification channels exist only from Android O on, so older versions post the
      // notification without creating one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper.createNotificationChannel(service, notificationBuilder, "PROGRESS",
            service.getString(R.string.notification_channel_progress), null, NotificationManager
                .IMPORTANCE_LOW, false, false, false);
      }
      notificationManager.notify(notificationId, notification);
    }

    new BackgroundTask2() {

      @Override
      public Object doInBackground() throws IOException {
        // Resolution happens on the background thread and shadows the field, so the stored
        // unresolved text stays unchanged for the next run.
        String pathList = VariableResolver.formatWithFlowContext(flowContext, DeleteFilesAction.this.pathList);

        // A list that resolves to nothing fails before any notification update or file access.
        if ("".equals(pathList)) {
          throw new ActionException(
              service.getResources().getString(R.string.source_path_list_must_not_be_empty));
        }

        // The builder made before the task started is reused, and the notification is reposted
        // under the same id so the existing entry shows the resolved list.
        if (showProgress) {
          String notificationTitle = service.getResources().getString(R.string
              .deleting_notification_content, pathList);
          notificationBuilder.setContentText(notificationTitle);
          notificationManager.notify(notificationId, notificationBuilder.build());
        }

        ArrayList<String> sourceParts = ListParser.parseLine(pathList);
        ArrayList<VirtualFile> sourceFiles = new ArrayList<>();
        // Every entry is validated and expanded in this loop before the deletion loop starts, so a
        // blank or relative entry anywhere in the list stops the action with nothing deleted.
        for (String sourcePathString : sourceParts) {
          sourcePathString = sourcePathString.trim();
          // Entries are trimmed first, so an entry of only spaces counts as empty and aborts the
          // whole action.
          if ("".equals(sourcePathString)) {
            throw new ActionException(
                service.getResources().getString(R.string.source_path_list_must_not_be_empty));
          }
          if (!sourcePathString.startsWith("/")) {
            throw new ActionException(
                service.getResources().getString(R.string.path_must_be_absolute, sourcePathString));
          }

          // One entry can yield several files, which are sorted per entry and then appended, so
          // deletion follows the list order first and the sorted order within each entry.
          ArrayList<VirtualFile> newFiles = FileUtils.listFiles(sourcePathString);
          Collections.sort(newFiles);
          sourceFiles.addAll(newFiles);
        }

        for (VirtualFile sourceFile : sourceFiles) {
          // Existence is checked inside the deletion loop, so a missing file ends the action after
          // the earlier files in the list are already gone.
          if (!sourceFile.exists()) {
            throw new ActionException(
                service.getResources().getString(R.string.file_does_not_exist, sourceFile.getNormalizedPath()));
          }

          if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(flow, DeleteFilesAction.this) + " Deleting " +
                sourceFile);
          }

          // Removes sourceFile and, for a directory, the tree below it, with Condition.NEVER
          // passed as the cancel condition.
          FileUtils.deleteTreeCancellable(sourceFile, Condition.NEVER);
        }
        // The return value is not used; onFinished calls getResult only so that a failure thrown
        // here reaches its catch blocks.
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          if (showProgress) {
            // Cancelled before getResult so the notification is removed even when the background
            // work failed.
            notificationManager.cancel(notificationId);
          }

          // Any exception from doInBackground surfaces here, which routes it to the catch blocks
          // instead of reporting success.
          getResult();

          flow.actionFinished(flowContext, flowConnection, (ActionElement) resultConnection,
              DeleteFilesAction.this, null, executionContext);
        } catch (StopRequestedException e) {
          // A stop request is logged at INFO while other failures are logged at FINE; both are
          // passed to the flow wrapped in an ActionException that carries the original message and
          // cause.
          if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(flow, DeleteFilesAction.this) + " " + e
                .getMessage());
          }
          flow.actionFinished(flowContext, flowConnection, (ActionElement) resultConnection,
              DeleteFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
        } catch (Throwable t) {
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(flow, DeleteFilesAction.this), t);
          }
          flow.actionFinished(flowContext, flowConnection, (ActionElement) resultConnection,
              DeleteFilesAction.this, new ActionException(t.getMessage(), t), executionContext);
        }
      }

    }.start();
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer out, boolean filterSensitiveData) throws IOException {
    // The useDefaultName flag is written under useDefaultName, and loadFromXml reads it back from the
    // same tag.
    out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    out.startTag("", "name").text(name).endTag("", "name");
    out.startTag("", "pathList").text(pathList).endTag("", "pathList");
    out.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState)
      throws XmlPullParserException, IOException {
    // Holds the most recent start tag, so each TEXT event is assigned to the element it appears
    // in; tags that never produce text, and unknown tags, leave the fields at their current
    // values.
    String name = null;
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.END_DOCUMENT:
          return;
        case XmlPullParser.START_TAG:
          name = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (name != null) {
            if ("useDefaultName".equals(name)) {
              // Boolean.parseBoolean yields true only for "true", ignoring case, so any other
              // text, such as "yes", reads as false.
              this.useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(name)) {
              this.name = text;
            } else if ("pathList".equals(name)) {
              this.pathList = text;
            } else if ("showProgress".equals(name)) {
              this.showProgress = Boolean.parseBoolean(text);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // Returning at the closing action tag stops the parser there, so the caller can go on
          // reading after this action's element.
          if ("action".equals(parser.getName())) {
            return;
          }
          // text after a closing tag belongs to no element
          name = null;
          break;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig previousActionConfig) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_delete_files, viewGroup);

    final EditText pathList = (EditText) viewGroup.findViewById(R.id.path_list_edit_text);
    Button filePickerButton = (Button) viewGroup.findViewById(R.id.file_picker_button);
    CheckBox showProgressNotificationCheckBox = (CheckBox) viewGroup.findViewById(R.id
        .show_progress_notification_check_box);

    // Editing an existing delete-files action restores its list and checkbox; any other case
    // starts from a sample folder under external storage, with the progress notification on.
    if (previousActionConfig instanceof DeleteFilesAction) {
      DeleteFilesAction deleteFilesAction = (DeleteFilesAction) previousActionConfig;
      pathList.setText(deleteFilesAction.pathList);
      showProgressNotificationCheckBox.setChecked(deleteFilesAction.showProgress);
    } else {
      File sdCard = Environment.getExternalStorageDirectory();
      pathList.setText(new VirtualFile(sdCard, activity.getString(R.string
          .sample_file_source_folder)).getNormalizedPath());

      showProgressNotificationCheckBox.setChecked(true);
    }

    ScriptHelper.attach(activity.getApplicationContext(), pathList);

    pathList.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        // The suggested name follows the typed text on every change, using the raw unresolved
        // list.
        activity.setDefaultName(DeleteFilesAction.this.getDefaultName(activity, pathList.getText()
            .toString()));
      }
    });

    filePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
        // The picker opens at the last entry of the current list, so adding several paths starts
        // each time near the one added before.
        filePickerIntent.putExtra("selectedFile", ListParser.lastField(pathList.getText().toString()));
        filePickerIntent.putExtra("selectDirectories", true);

        // Request code 9 must match the case handled in onActivityResult.
        ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 9);
      }
    });

    activity.setDefaultName(getDefaultName(activity, pathList.getText().toString()));
  }

  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup viewGroup, int requestCode,
                               int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 9: {
          if (data != null) {
            String selectedFile = data.getStringExtra("selectedFile");
            if (selectedFile != null) {
              EditText pathList = (EditText) viewGroup.findViewById(R
                  .id.path_list_edit_text);

              String pathListString = pathList.getText().toString();
              // If the text ends with a comma after trimming, the picked path is appended as a new
              // entry; otherwise it replaces the whole list, e.g. "/a," plus "/b" gives "/a,/b",
              // while "/a" plus "/b" gives just "/b".
              if (pathListString.trim().endsWith(",")) {
                pathList.setText(pathListString + ListParser.escape(selectedFile));
              } else {
                pathList.setText(ListParser.escape(selectedFile));
              }
            }
          }
          break;
        }
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup viewGroup) {
    EditText pathList = (EditText) viewGroup.findViewById(R.id.path_list_edit_text);
    // The fields change only here, so edits reach execute and writeXml only after the editor is
    // read back.
    this.pathList = pathList.getText().toString();

    CheckBox showProgressNotificationCheckBox = (CheckBox) viewGroup.findViewById(R.id
        .show_progress_notification_check_box);
    showProgress = showProgressNotificationCheckBox.isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The name and the default-name flag are compared by the base class before the fields of this
    // class.
    if (!super.equals(o)) return false;

    DeleteFilesAction that = (DeleteFilesAction) o;

    if (showProgress != that.showProgress) return false;
    //noinspection RedundantIfStatement
    if (!pathList.equals(that.pathList)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + pathList.hashCode();
    result = 31 * result + (showProgress ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher filter) {
    // Filtering checks the name and the raw, unresolved path list.
    return filter.matches(getName(), pathList);
  }

}
