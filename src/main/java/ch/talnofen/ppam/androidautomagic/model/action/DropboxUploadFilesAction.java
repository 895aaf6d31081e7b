/*
 * Uploads local files and folders to a Dropbox path as a flow action, and also supplies the
 * action's editor UI and XML persistence. execute posts an ongoing notification and hands the work
 * to a BackgroundTask2, whose doInBackground resolves variables in both paths, parses the source
 * list and waits for the network. It then lists the local entries and either uploads one file
 * straight to the target path or copies every entry into a target folder, recursing through
 * directories. A CopyListener updates the notification builder that execute created, and the flow
 * context's stop flag cancels the work. onFinished removes the notification and reports success or
 * a wrapped error to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.support.v4.app.NotificationCompat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.dropbox.ApiException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.AuthException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DropboxUploadFilesAction extends DropboxAction {

  private static final Logger LOGGER = Logger.getLogger(DropboxUploadFilesAction.class.getName());

  /**
   * Raw source list text, which may hold variables that are resolved only in execute. equals and
   * hashCode dereference these three fields, so they must never be null.
   */
  private String sourcePathList = "";
  private String dropboxPath = "";
  private boolean showProgress = true;

  @Override
  public String getDefaultName(Context context) {
    // Built from the unresolved texts, so variables appear in the name as written.
    return formatDefaultName(context, sourcePathList, dropboxPath);
  }

  private String formatDefaultName(Context context, String sourcePathList, String dropboxPath) {
    return context.getResources().getString(R.string.action_dropbox_upload_files_default_name, sourcePathList, dropboxPath);
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();

    // The starting title fills the title placeholder with a "starting" label, and the content
    // placeholder is empty until the first file begins.
    String title = service.getResources().getString(R.string.uploading_notification_title, service.getResources().getString(R.string.uploading_notification_starting));
    String content = service.getResources().getString(R.string.uploading_notification_content, "");
    @SuppressWarnings({"deprecation"})final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent notificationIntent = new Intent(service, FlowListActivity.class);
    notificationIntent.putExtra("flow.name", flow.getName());
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code equals notificationId. FLAG_CANCEL_CURRENT replaces any earlier
    // PendingIntent with that code, so the flow.name extra always matches this run.
    @SuppressWarnings({"deprecation"})final PendingIntent contentIntent = PendingIntent.getActivity(service, getName().hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    final NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
            .setSmallIcon(R.drawable.ic_stat_clock)
            .setTicker((CharSequence) title)
            .setContentTitle((CharSequence) title)
            .setContentText((CharSequence) content)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true);

    // Derived from the action name, so actions with equal names share one notification slot.
    final int notificationId = getName().hashCode();

    // With showProgress off, no notification is ever posted, but the builder is still created
    // because the listener's closures capture it.
    if (showProgress) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From Android O onward, a notification needs a channel before it can be shown.
        NotificationHelper.createNotificationChannel(service, builder, "PROGRESS", service.getString(R.string.notification_channel_progress), null, 2, false, false, false);
      }
      notificationManager.notify(notificationId, builder.build());
    }

    // onFinished reads the outcome of doInBackground through getResult, so errors thrown here
    // reach the flow only through that method.
    new BackgroundTask2<String>() {

      @Override
      public String doInBackground() throws AuthException, ApiException, IOException {
        // Resolution happens on every run against the current flow context. The stored fields keep
        // their variable syntax for the editor and XML.
        String sourcePathListText = VariableResolver.formatWithFlowContext(flowContext, sourcePathList);
        String dropboxPathText = VariableResolver.formatWithFlowContext(flowContext, dropboxPath);

        // The check runs after resolution, so a variable that resolves to empty text also fails
        // here.
        if ("".equals(sourcePathListText)) {
          throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
        }

        if ("".equals(dropboxPathText)) {
          throw new ActionException(service.getResources().getString(R.string.path_on_server_must_not_be_empty));
        }

        // Splits the list text into separate paths. Each entry is trimmed and validated in the
        // loop below.
        ArrayList<String> sourcePaths = ListParser.parseLine(sourcePathListText);

        // Waits up to 10000 ms for connectivity, then fails the action.
        if (!NetworkUtils.waitForNetwork(service, 10000L)) {
          throw new ActionException(service.getString(R.string.network_not_available));
        }

        DropboxClient dbx = loadSession(executionContext);

        ArrayList<VirtualFile> fileEntries = new ArrayList<>();

        // All paths are validated before any upload starts. One blank or relative entry fails the
        // whole action, even when other entries are valid.
        for (String sourcePath : sourcePaths) {
          sourcePath = sourcePath.trim();
          if ("".equals(sourcePath)) {
            throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
          }

          if (!sourcePath.startsWith("/")) {
            throw new ActionException(service.getResources().getString(R.string.path_must_be_absolute, sourcePath));
          }

          ArrayList<VirtualFile> listFiles = FileUtils.listFiles(sourcePath);
          // Sorting happens per source path, so the final order follows the list first and the
          // sort order within each path second.
          Collections.sort(listFiles);
          fileEntries.addAll(listFiles);
        }

        // Shares builder, notificationManager and contentIntent with execute, so every update
        // rewrites the same notification.
        final CopyListener copyListener = new CopyListener() {

          @Override
          public void onFileStart(VirtualFile fileEntry) {
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormatter.format(flow, DropboxUploadFilesAction.this) + " File started " + fileEntry);
            }

            if (showProgress) {
              // Each new file resets the title to an empty percentage. The content shows the path
              // shortened to 35 characters.
              String notificationTitle = service.getResources().getString(R.string.uploading_notification_title, "");
              String notificationContent = service.getResources().getString(R.string.uploading_notification_content, PathUtils.abbreviatePath(fileEntry, 35));

              builder.setContentTitle((CharSequence) notificationTitle)
                      .setContentText((CharSequence) notificationContent)
                      .setContentIntent(contentIntent);

              notificationManager.notify(notificationId, builder.build());
            }
          }

          @Override
          public void onProgress(VirtualFile fileEntry, int percentCompleted) {
            if (showProgress) {
              String notificationTitle = service.getResources().getString(R.string.uploading_notification_title, "" + percentCompleted + "%");
              String notificationContent = service.getResources().getString(R.string.uploading_notification_content, fileEntry.getName());

              builder.setContentTitle((CharSequence) notificationTitle)
                      .setContentText((CharSequence) notificationContent)
                      .setContentIntent(contentIntent);

              notificationManager.notify(notificationId, builder.build());
            }

            // Stop is checked after the notification update. The thrown exception unwinds through
            // the upload into the StopRequestedException branch of onFinished.
            if (flowContext.isStopped()) {
              throw new StopRequestedException("stop requested by user");
            }
          }

        };

        // Polled between files and directory children. Unlike the stop check in onProgress, it
        // only skips the remaining work, so the action can still finish without an error.
        final Condition cancelCondition = new Condition() {

          @Override
          public boolean isMet() {
            return flowContext.isStopped();
          }

        };

        // A null result means nothing exists at the target path yet.
        DropboxFile targetFile = findRemoteFile(dbx, dropboxPathText);
        // Example: a single source /sdcard/a.txt with a missing target /backup/b.txt is uploaded
        // as /backup/b.txt. If the target is an existing folder /backup, the else branch stores it
        // as a child named a.txt.
        if (isSingleFileCopy(fileEntries, targetFile)) {
          VirtualFile fileEntry = fileEntries.get(0);

          // Only the single-entry path checks for existence here. In the folder branch, an entry
          // is used as listed.
          if (!fileEntry.exists()) {
            throw new ActionException(service.getResources().getString(R.string.file_does_not_exist, fileEntry.getPath()));
          }

          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(flow, DropboxUploadFilesAction.this) + " Copy " + fileEntry.getPath() + " to " + dropboxPathText);
          }
          copyEntry(dbx, fileEntry, dropboxPathText, cancelCondition, copyListener);

        } else {
          // A missing target becomes a folder before any entry is copied into it.
          if (targetFile == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormatter.format(flow, DropboxUploadFilesAction.this) + " Creating target directory " + dropboxPathText);
            }
            dbx.createFolder(dropboxPathText);
          }
          for (VirtualFile fileEntry : fileEntries) {
            // A met condition skips each remaining entry instead of leaving the loop. The result
            // is the same, since nothing more is uploaded.
            if (!cancelCondition.isMet()) {
              // The remote name is the target folder joined with the entry's own name, so the
              // local parent directories are not reproduced.
              String targetFileName = new VirtualFile(PathUtils.joinPaths(dropboxPathText, fileEntry.getName())).getPath();
              if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(flow, DropboxUploadFilesAction.this) + " Copy " + fileEntry.getPath() + " to " + targetFileName);
              }
              copyEntry(dbx, fileEntry, targetFileName, cancelCondition, copyListener);
            }
          }
        }

        // The result value is unused. Only a thrown exception changes the outcome reported in
        // onFinished.
        return null;
      }

      @Override
      protected void onFinished() {
        // The notification is cancelled before the result is read, so it disappears whether the
        // upload succeeded or failed.
        try {
          if (showProgress) {
            notificationManager.cancel(notificationId);
          }

          // Rethrows any exception raised in doInBackground into the catch branches below. Success
          // reports a null error.
          getResult();
          flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxUploadFilesAction.this, null, executionContext);
        } catch (ApiException e) {
          // Any ApiException is reported as lost Dropbox access, with a localized message and the
          // original as the cause.
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, DropboxUploadFilesAction.this) + " Dropbox unlinked. Please Login to Dropbox in the actions settings page.", e);
          }

          flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxUploadFilesAction.this, new ActionException(executionContext.getActionManager().getString(R.string.dropbox_is_not_accessible_please_grant_access), e), executionContext);

        } catch (StopRequestedException e) {

          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(flow, DropboxUploadFilesAction.this), e);
          }

          // A stop is passed to the flow unwrapped, unlike the other failures.
          flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxUploadFilesAction.this, e, executionContext);

        } catch (Throwable e) {

          // Everything else is wrapped with its own message, including ActionExceptions thrown by
          // doInBackground's validation.
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, DropboxUploadFilesAction.this), e);
          }

          flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxUploadFilesAction.this, new ActionException(e.getMessage(), e), executionContext);

        }
      }
    }.start();
  }

  /**
   * Returns the remote metadata, or null when the AuthException reports not found. Other
   * AuthExceptions, ApiException and IOException propagate to the caller.
   */
  private static DropboxFile findRemoteFile(DropboxClient dbx, String targetPath) throws AuthException, ApiException, IOException {
    DropboxFile remoteFile;
    try {
      remoteFile = dbx.getMetadata(targetPath);
    } catch (AuthException e) {
      if (e.isNotFound()) {
        remoteFile = null;
      } else {
        throw e;
      }
    }
    return remoteFile;
  }

  /**
   * True only for exactly one entry, and then when the target is missing, or when the entry is a
   * file and the target is not a folder. A single directory with a missing target therefore
   * becomes the target folder itself, and its children are copied into it.
   */
  private static boolean isSingleFileCopy(ArrayList<VirtualFile> fileEntries, DropboxFile remoteFile) {
    if (fileEntries.size() != 1) {
      return false;
    }

    VirtualFile fileEntry = fileEntries.get(0);

    if (remoteFile == null) {
      return true;
    }

    return fileEntry.isFile() && !remoteFile.isFolder();
  }

  /**
   * Recursive. Cancellation is checked on entry and before each child, and the method returns
   * quietly, with no exception. A directory's remote folder is created only if the lookup finds
   * nothing. A null child list copies nothing.
   */
  private static void copyEntry(DropboxClient dbx, VirtualFile fileEntry, String targetFileName, Condition cancelCondition, CopyListener copyListener) throws AuthException, ApiException, IOException {
    if (cancelCondition.isMet()) {
      return;
    }

    if (fileEntry.isDirectory()) {
      DropboxFile targetFile = findRemoteFile(dbx, targetFileName);
      if (targetFile == null) {
        dbx.createFolder(targetFileName);
      }

      List<VirtualFile> fileEntries = fileEntry.listFiles();

      if (fileEntries != null) {
        for (VirtualFile childEntry : fileEntries) {
          if (cancelCondition.isMet()) {
            return;
          }
          String childTargetFile = new VirtualFile(PathUtils.joinPaths(targetFileName, childEntry.getName())).getPath();
          // The listener receives the parent directory, not the child, before each child is
          // copied.
          copyListener.onFileStart(fileEntry);
          copyEntry(dbx, childEntry, childTargetFile, cancelCondition, copyListener);
        }
      }
    } else {
      // Plain files go straight to uploadFile. copyEntry itself calls onFileStart only from the
      // directory loop above.
      uploadFile(dbx, fileEntry, targetFileName, cancelCondition, copyListener);
    }
  }

  /**
   * The threshold is strictly greater than, so a file of exactly 157286400 bytes uses the
   * single-request upload. The returned DropboxFile is only logged.
   */
  public static void uploadFile(DropboxClient dbx, VirtualFile fileEntry, String targetFileName, Condition cancelCondition, CopyListener copyListener) throws IOException {
    // files larger than 150 MB are uploaded in chunks
    if (fileEntry.length() > 157286400L) {
      DropboxFile dropboxFile = dbx.uploadChunked(targetFileName, fileEntry, cancelCondition, copyListener);
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.log(Level.FINE, "Uploaded chunked dropboxFile: " + dropboxFile);
      }
    } else {
      DropboxFile dropboxFile = dbx.upload(targetFileName, fileEntry, cancelCondition, copyListener);
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.log(Level.FINE, "Uploaded dropboxFile: " + dropboxFile);
      }
    }
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean dependentAction) throws IOException {
    // Writes the tag names that readXml looks for. The service and dependentAction arguments are
    // not used.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "sourcePathList").text(sourcePathList).endTag("", "sourcePathList");
    serializer.startTag("", "dropboxPath").text(dropboxPath).endTag("", "dropboxPath");
    serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
    // currentTag is cleared at every end tag, so whitespace text between elements is not assigned
    // to a field. Text under unknown tags is ignored.
    String currentTag = null;
    while (true) {
      int eventType = parser.next();

      if (eventType == XmlPullParser.END_DOCUMENT) {
        break;
      }

      switch (eventType) {
        case XmlPullParser.START_TAG:
          currentTag = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          // Reading stops at the closing action tag, which leaves the parser positioned for the
          // caller.
          if ("action".equals(parser.getName())) {
            return;
          }
          currentTag = null;
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();

          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              // Boolean.parseBoolean returns false for any text other than "true", ignoring case.
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              name = text;
            } else if ("sourcePathList".equals(currentTag)) {
              sourcePathList = text;
            } else if ("dropboxPath".equals(currentTag)) {
              dropboxPath = text;
            } else if ("showProgress".equals(currentTag)) {
              showProgress = Boolean.parseBoolean(text);
            }
          }
          break;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, final ViewGroup parent, ActionConfig actionConfig) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating into parent attaches the views, which is why the lookups below search parent.
    inflater.inflate(R.layout.action_dropbox_upload_files, parent);

    final Button dropboxAuthenticateButton = (Button) parent.findViewById(R.id.dropbox_authentication_button);
    final EditText sourcePathListEditText = (EditText) parent.findViewById(R.id.source_path_list_edit_text);
    Button sourceFilePickerButton = (Button) parent.findViewById(R.id.source_file_picker_button);
    final EditText dropboxPathEditText = (EditText) parent.findViewById(R.id.dropbox_path_edit_text);
    Button dropboxPickerButton = (Button) parent.findViewById(R.id.dropbox_file_picker_button);
    CheckBox showProgressCheckBox = (CheckBox) parent.findViewById(R.id.show_progress_notification_check_box);

    // An existing configuration fills the fields. Otherwise the defaults mirror the field
    // initializers, with progress shown.
    if (actionConfig instanceof DropboxUploadFilesAction) {
      DropboxUploadFilesAction dropboxUploadAction2 = (DropboxUploadFilesAction) actionConfig;

      sourcePathListEditText.setText(dropboxUploadAction2.sourcePathList);
      dropboxPathEditText.setText(dropboxUploadAction2.dropboxPath);
      showProgressCheckBox.setChecked(dropboxUploadAction2.showProgress);
    } else {
      sourcePathListEditText.setText("");
      dropboxPathEditText.setText("");
      showProgressCheckBox.setChecked(true);
    }

    ScriptHelper.attach(activity.getApplicationContext(), sourcePathListEditText);
    ScriptHelper.attach(activity.getApplicationContext(), dropboxPathEditText);

    // Either field's edits recompute the default name from the current raw texts of both fields.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(formatDefaultName(activity, sourcePathListEditText.getText().toString(), dropboxPathEditText.getText().toString()));
      }
    };
    sourcePathListEditText.addTextChangedListener(textWatcher);
    dropboxPathEditText.addTextChangedListener(textWatcher);

    sourceFilePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
        String currentPath = sourcePathListEditText.getText().toString();
        // Only the last entry of the comma list seeds the picker's initial selection.
        filePickerIntent.putExtra("selectedFile", ListParser.lastField(currentPath));
        filePickerIntent.putExtra("selectDirectories", true);
        ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 9);
      }
    });

    dropboxPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // verified guards the remote picker, because browsing Dropbox needs a verified session.
        // Otherwise a toast asks the user to authenticate.
        if (!verified) {
          Toast.makeText(activity, R.string.dropbox_authentication_request_label, Toast.LENGTH_LONG).show();
        } else {
          Intent filePickerIntent = new Intent(activity, DropboxFilePickerActivity.class);
          String currentPath = dropboxPathEditText.getText().toString();
          // A blank path is not sent, so the picker opens at its own starting location.
          if (!"".equals(currentPath.trim())) {
            filePickerIntent.putExtra("selectedFile", currentPath);
          }
          filePickerIntent.putExtra("selectDirectories", true);
          // Request code 10 routes the result to the Dropbox branch of onActivityResult. The local
          // picker above uses 9.
          ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 10);
        }
      }
    });

    dropboxAuthenticateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startOAuth(activity);
      }
    });

    // Token verification runs only when credentials are stored. It receives both buttons, which it
    // may update.
    if (hasStoredCredentials(activity)) {
      verifyToken(activity, dropboxAuthenticateButton, dropboxPickerButton);
    }

    // Sets the name once for the initial texts. Later changes come from the text watcher.
    activity.setDefaultName(formatDefaultName(activity, sourcePathListEditText.getText().toString(), dropboxPathEditText.getText().toString()));
  }

  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
    // Request code 9 is the local file picker.
    if (resultCode == Activity.RESULT_OK && requestCode == 9) {

      if (data != null) {
        String selectedFileString = data.getStringExtra("selectedFile");
        if (selectedFileString != null) {
          EditText sourcePathListEditText = (EditText) parent.findViewById(R.id.source_path_list_edit_text);
          String sourcePathList = sourcePathListEditText.getText().toString();

          // A trailing comma means the user wants another entry. Example: "/a, " becomes "/a, "
          // plus the escaped "/b", while "/a" is replaced by the escaped "/b" alone. The untrimmed
          // text is kept when appending.
          if (sourcePathList.trim().endsWith(",")) {
            sourcePathListEditText.setText(sourcePathList + ListParser.escape(selectedFileString));
          } else {
            sourcePathListEditText.setText(ListParser.escape(selectedFileString));
          }
        }
      }

    } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {

      // Request code 10 replaces the Dropbox path entirely with the picked remote path.
      if (data != null) {
        String selectedFileString = data.getStringExtra("selectedFile");
        if (selectedFileString == null) {
          return;
        }

        EditText dropboxPathEditText = (EditText) parent.findViewById(R.id.dropbox_path_edit_text);
        dropboxPathEditText.setText(selectedFileString);
      }

    }
  }

  @Override
  public void readEditorView(ViewGroup parent) {
    EditText sourcePathListEditText = (EditText) parent.findViewById(R.id.source_path_list_edit_text);
    // Copies raw text with no checks. Emptiness and absolute paths are validated only at run time
    // in execute.
    sourcePathList = sourcePathListEditText.getText().toString();

    EditText dropboxPathEditText = (EditText) parent.findViewById(R.id.dropbox_path_edit_text);
    dropboxPath = dropboxPathEditText.getText().toString();

    CheckBox showProgressCheckBox = (CheckBox) parent.findViewById(R.id.show_progress_notification_check_box);
    showProgress = showProgressCheckBox.isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The superclass state must match as well as the three fields below, and hashCode combines the
    // same values.
    if (!super.equals(o)) {
      return false;
    }

    DropboxUploadFilesAction that = (DropboxUploadFilesAction) o;

    if (showProgress != that.showProgress) {
      return false;
    }
    if (!dropboxPath.equals(that.dropboxPath)) {
      return false;
    }
    if (!sourcePathList.equals(that.sourcePathList)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + sourcePathList.hashCode();
    result = 31 * result + dropboxPath.hashCode();
    // The standard 31-multiplier combination, with true counted as 1 and false as 0.
    result = 31 * result + (showProgress ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // Matches against the raw, unresolved path texts as well as the name.
    return stringMatcher.matches(getName(), sourcePathList, dropboxPath);
  }
}
