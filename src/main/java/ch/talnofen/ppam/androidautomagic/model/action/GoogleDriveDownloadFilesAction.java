/*
 * Defines an automation action that downloads one or more Google Drive paths to a local file or
 * folder, and the editor and XML handling for its four settings. When run, execute posts an
 * ongoing notification and then starts a background task. The task resolves variables in the
 * paths, waits for network and expands each remote path by glob. It then downloads either onto a
 * single file or into a folder, recursing into remote folders and skipping local files whose size
 * and MD5 already match. The copy listener and the stop condition both poll the flow context's
 * stop flag. onFinished removes the notification and reports success or the mapped error to the
 * flow. The settings fields are read and written by writeXml/readXml and the editor methods, and
 * they feed equals, hashCode and matchesFilter.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.GoogleDriveFilePickerActivity;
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
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.drive.ContentLengthUtils;
import ch.talnofen.ppam.androidautomagic.util.drive.GoogleDriveFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.Digests;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.UserRecoverableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GoogleDriveDownloadFilesAction extends AbstractGoogleAccountAction {

  /**
   * Every log call below is guarded by isLoggable, so messages are only built when that level is
   * enabled.
   */
  private static final Logger LOG = Logger.getLogger(GoogleDriveDownloadFilesAction.class.getName());

  /**
   * equals and hashCode call methods on these strings, so they must stay non-null; each starts as
   * an empty string and is only replaced by editor text or parsed XML text.
   */
  private String deviceAccount = "";
  private String targetPath = "";
  /**
   * A comma-separated list of remote paths that may contain variables; it is split by ListParser
   * at run time, not when saved.
   */
  private String googleDrivePathList = "";
  /**
   * Controls every notification update in execute and its listener; it is read again on the
   * background thread, not copied when the action starts.
   */
  private boolean showProgress = true;

  @Override
  public String getDefaultName(Context context) {
    // Uses the raw settings with unresolved variables, so the name shows what the user typed
    // rather than the resolved paths.
    return buildDefaultName(context, googleDrivePathList, targetPath);
  }

  /**
   * Rejects names that would escape or break the target folder once joined as a child path: empty,
   * "." and "..", any '/', and NUL. Each name comes from the remote listing, so this check runs
   * before any VirtualFile is built from it.
   */
  private static String checkedLocalFileName(String fileName) {
    // A null title is rejected as well, so an entry without a title stops the whole task instead
    // of producing a path ending in "null".
    if (fileName == null || "".equals(fileName) || ".".equals(fileName) || "..".equals(fileName) || fileName.indexOf('/') != -1
        || fileName.indexOf('\0') != -1) {
      throw new ActionException("Invalid file name: " + fileName);
    }
    return fileName;
  }

  private String buildDefaultName(Context context, String googleDrivePathList, String targetPath) {
    // Shared by getDefaultName and the editor's text watcher, so the suggested name follows edits
    // to either field live.
    return context.getResources().getString(R.string.action_google_drive_download_files_default_name, googleDrivePathList, targetPath);
  }

  @Override
  public void execute(final Flow flow, final FlowContext context, FlowConnection flowConnection, FlowItem flowElement, final ExecutionContext executionContext) {
    // The service serves as Context for resources, system services and the intent, and it is
    // captured by the background task below.
    final ActionManagerService service = executionContext.getActionManager();

    // The first title is filled with the "starting" text and the content with an empty string;
    // later updates from the copy listener overwrite both.
    final String title = service.getResources().getString(R.string.downloading_notification_title,
        service.getResources().getString(R.string.downloading_notification_starting));
    final String content = service.getResources().getString(R.string.downloading_notification_content, "");

    final NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent notificationIntent = new Intent(service, FlowListActivity.class);
    notificationIntent.putExtra("flow.name", flow.getName());
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so the
    // "flow.name" extra always names the flow currently running.
    final PendingIntent contentIntent = PendingIntent.getActivity(service, getName().hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    final NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
    builder.setSmallIcon(R.drawable.ic_stat_clock);
    builder.setTicker(title);
    builder.setContentTitle(title);
    builder.setContentText(content);
    builder.setWhen(System.currentTimeMillis());
    builder.setContentIntent(contentIntent);
    // Ongoing keeps the notification from being swiped away during the transfer, and
    // only-alert-once stops each progress update from sounding again.
    builder.setOngoing(true);
    builder.setOnlyAlertOnce(true);

    // The same name hash as the request code above; actions whose names hash to the same value
    // share one notification slot and one pending intent.
    final int notificationId = getName().hashCode();
    if (showProgress) {
      // From Android O onward a notification needs a channel, so the builder is attached to a
      // low-importance "PROGRESS" channel before it is first posted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper.createNotificationChannel(service, builder, "PROGRESS", service.getString(R.string.notification_channel_progress),
            null, NotificationManager.IMPORTANCE_LOW, false, false, false);
      }

      // Posted on the calling thread before the task starts, so the notification appears even
      // while the network wait below is still running.
      mNotificationManager.notify(notificationId, builder.build());
    }

    // doInBackground does the work off the calling thread; onFinished reads its outcome through
    // getResult, which is where any exception thrown here resurfaces.
    new BackgroundTask2() {
      @Override
      public Object doInBackground() throws GoogleAuthException, IOException {
        // Variables are resolved against the flow context at each run, so a variable that is empty
        // at run time fails the empty checks below even if the setting itself is filled.
        String endpoint = VariableResolver.formatWithFlowContext(context, googleDrivePathList);
        String targetFolder = VariableResolver.formatWithFlowContext(context, targetPath);

        if ("".equals(endpoint)) {
          throw new ActionException(service.getResources().getString(R.string.path_on_server_must_not_be_empty));
        }

        if ("".equals(targetFolder)) {
          throw new ActionException(service.getResources().getString(R.string.target_path_must_not_be_empty));
        }

        ArrayList<String> pathsOnServer = ListParser.parseLine(endpoint);

        // Waits at most 10000 ms, that is ten seconds, for a connection before failing the action.
        if (!NetworkUtils.waitForNetwork(service, 10000L)) {
          throw new ActionException(service.getString(R.string.network_not_available));
        }

        // One instance is built per run and passed down through every listing and download call,
        // including the recursion.
        ContentLengthUtils driveService = new ContentLengthUtils(service, deviceAccount);

        ArrayList<GoogleDriveFile> sourceEntries = new ArrayList<>();
        for (String pathOnServer : pathsOnServer) {
          String path = pathOnServer.trim();
          if ("".equals(path)) {
            throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
          }

          if (!path.startsWith("/")) {
            throw new ActionException(service.getResources().getString(R.string.path_must_be_absolute, path));
          }
          ArrayList<GoogleDriveFile> sourceEntriesOfEndpoint = driveService.listByGlob(path);
          // Sorting happens per path, so entries are ordered by title within one glob, but the
          // combined list keeps the order of the paths as given; String.compareTo is
          // case-sensitive, so "B.txt" sorts before "a.txt".
          Collections.sort(sourceEntriesOfEndpoint, new Comparator<GoogleDriveFile>() {
            public int compare(GoogleDriveFile o1, GoogleDriveFile o2) {
              GoogleDriveFile gdf1 = o1;
              GoogleDriveFile gdf2 = o2;
              return gdf1.getTitle().compareTo(gdf2.getTitle());
            }
          });
          sourceEntries.addAll(sourceEntriesOfEndpoint);
        }

        // Both callbacks update the builder shared with execute and repost it under the same id,
        // so they replace the one notification rather than adding new ones.
        final CopyListener copyListener = new CopyListener() {
          @Override
          public void onFileStart(VirtualFile path) {
            if (LOG.isLoggable(Level.FINE)) {
              LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this) + " File started " + path);
            }
            if (showProgress) {
              final String title = service.getResources().getString(R.string.downloading_notification_title, "");
              // The local path is shortened to 35 characters to fit the notification text.
              final String content = service.getResources().getString(R.string.downloading_notification_content, PathUtils.abbreviatePath(path, 35));

              builder.setContentTitle(title);
              builder.setContentText(content);
              builder.setContentIntent(contentIntent);
              mNotificationManager.notify(notificationId, builder.build());
            }
          }

          @Override
          public void onProgress(VirtualFile entry, int progress) {
            if (showProgress) {
              final String title = service.getResources().getString(R.string.downloading_notification_title, progress + "%");
              final String content = service.getResources().getString(R.string.downloading_notification_content, entry.getName());

              builder.setContentTitle(title);
              builder.setContentText(content);
              builder.setContentIntent(contentIntent);
              mNotificationManager.notify(notificationId, builder.build());
            }

            // Throwing here aborts the file in the middle of the copy; the StopRequestedException
            // reaches onFinished through getResult and is passed to the flow as the failure.
            if (context.isStopped()) {
              throw new StopRequestedException("stop requested by user");
            }
          }
        };

        // Polled between entries and at each recursion step; unlike onProgress it returns quietly,
        // so a stop seen there ends the task with a null result and the flow is told the action
        // finished without error.
        final Condition stopCondition = new Condition() {
          @Override
          public boolean isMet() {
            return context.isStopped();
          }
        };

        VirtualFile destinationEntry = new VirtualFile(targetFolder);
        // In single-file mode the target path names the file itself and the remote title is
        // ignored: one remote "/Docs/report.pdf" with a nonexistent target "/sdcard/r.pdf" is
        // written as r.pdf.
        if (isSingleFileDownload(sourceEntries, destinationEntry)) {
          GoogleDriveFile sourceEntry = sourceEntries.get(0);

          if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this) + " Copy " + sourceEntry.getTitle() + " to " + destinationEntry);
          }
          downloadEntry(driveService, sourceEntry, destinationEntry, stopCondition, copyListener);
        } else {
          // With zero matching entries this branch still creates the target directory and then
          // downloads nothing.
          if (!destinationEntry.exists()) {
            if (LOG.isLoggable(Level.FINE)) {
              LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this) + " Creating target directory " + destinationEntry);
            }
            FileUtils.mkdirs(destinationEntry);
          }
          for (GoogleDriveFile sourceEntry : sourceEntries) {
            if (stopCondition.isMet()) {
              break;
            }
            // A title such as "../x" throws here, which ends the whole run, not just this entry.
            VirtualFile targetFileEntry = new VirtualFile(destinationEntry, checkedLocalFileName(sourceEntry.getTitle()));

            if (LOG.isLoggable(Level.FINE)) {
              LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this) + " Copy " + sourceEntry.getTitle() + " to " + targetFileEntry);
            }

            downloadEntry(driveService, sourceEntry, targetFileEntry, stopCondition, copyListener);
          }
        }

        return null;
      }

      // Recursive: a folder entry becomes a local directory whose children are downloaded into it
      // one by one, and a file entry is copied unless the local copy already matches.
      private void downloadEntry(ContentLengthUtils service, GoogleDriveFile sourceEntry, VirtualFile destinationEntry, Condition stopCondition, CopyListener copyListener)
          throws GoogleAuthException, IOException {
        // Checked again at every level of recursion, so a stop request ends deep folder walks
        // without listing any more folders.
        if (stopCondition.isMet()) {
          return;
        }
        if (GoogleDriveFile.isNullOrFolder(sourceEntry)) {
          if (!destinationEntry.exists()) {
            FileUtils.mkdir(destinationEntry);
          }
          ArrayList<GoogleDriveFile> entries;

          // Listing the children of this entry; each child is handled by the same method, so
          // nested folders are mirrored to any depth.
          entries = service.listFiles(sourceEntry, null, null, null);

          for (GoogleDriveFile entry : entries) {
            if (stopCondition.isMet()) {
              break;
            }
            String fileName = checkedLocalFileName(entry.getTitle());
            VirtualFile targetFileEntry = new VirtualFile(destinationEntry, fileName);

            downloadEntry(service, entry, targetFileEntry, stopCondition, copyListener);
          }
        } else {
          // The MD5 of the local file is only computed after the cheap size check passes; for
          // example, a 1024-byte local file against a remote size of 1024 is hashed, while any
          // other length is downloaded right away.
          if (destinationEntry.exists() && sourceEntry.getFileSize() != null && destinationEntry.length() == sourceEntry.getFileSize()) {
            String sourceEntryMd5 = sourceEntry.getMd5Checksum();
            byte[] md5Bytes = Digests.md5(destinationEntry);
            String destinationEntryMd5 = Digests.toHex(md5Bytes);

            // If the remote checksum is null, equals returns false and the file is downloaded
            // again rather than skipped.
            if (destinationEntryMd5.equals(sourceEntryMd5)) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Local (" + destinationEntry + ") and remote file have the same size and the same MD5 sum, skipping");
              }
              return;
            }
          }

          // Called before the stream is opened, so the notification already shows this file if
          // opening fails.
          copyListener.onFileStart(destinationEntry);

          InputStream in = service.openDownloadStream(sourceEntry);
          try {
            OutputStream os;
            os = destinationEntry.openOutputStream(false);
            try {
              // When the remote size is null, Long.MAX_VALUE is passed as the expected length in
              // place of a real size.
              FileUtils.copyWithProgress(in, os, destinationEntry, sourceEntry.getFileSize() != null ? sourceEntry.getFileSize() : Long.MAX_VALUE,
                  stopCondition, copyListener);
            } finally {
              // The inner finally closes the output first; the outer finally still closes the
              // input if opening the output threw.
              FileUtils.close(os);
            }
          } finally {
            FileUtils.closeQuietly(in);
          }
        }
      }

      // Treats the target path as the file itself only when there is exactly one source entry and
      // either nothing exists there yet or a plain file is being copied onto an existing
      // file. Any other case, including zero entries, goes to the folder branch. That branch
      // creates the directory and places each entry inside it.
      private boolean isSingleFileDownload(ArrayList<GoogleDriveFile> sourceEntries, VirtualFile destinationEntry) {
        if (sourceEntries.size() != 1) {
          return false;
        }
        GoogleDriveFile sourceEntry = sourceEntries.get(0);
        if (!destinationEntry.exists()) {
          return true;
        } else if (!GoogleDriveFile.isNullOrFolder(sourceEntry) && destinationEntry.isFile()) {
          return true;
        }

        return false;
      }

      @Override
      protected void onFinished() {
        // The notification is cancelled before getResult, so it is removed whether the task
        // succeeded, was stopped or failed.
        try {
          if (showProgress) {
            mNotificationManager.cancel(notificationId);
          }
          getResult();
          // Reached only when getResult did not throw; the null exception argument marks success
          // for the flow.
          flow.actionFinished(context, flowConnection, (ActionElement) flowElement, GoogleDriveDownloadFilesAction.this, null, executionContext);
        } catch (StopRequestedException e) {
          if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this), e);
          }
          // The stop exception is handed to the flow as is, without being wrapped.
          flow.actionFinished(context, flowConnection, (ActionElement) flowElement, GoogleDriveDownloadFilesAction.this, e, executionContext);
        } catch (GooglePlayServicesNotAvailableException e) {
          if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this), e);
          }
          // This exception and the two recoverable cases below are wrapped in an ActionException
          // with a fixed message that keeps the original as its cause.
          flow.actionFinished(context, flowConnection, (ActionElement) flowElement, GoogleDriveDownloadFilesAction.this,
              new ActionException("Google Play Services is not available on this device", e), executionContext);
        } catch (UserRecoverableException e) {
          if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this), e);
          }
          flow.actionFinished(context, flowConnection, (ActionElement) flowElement, GoogleDriveDownloadFilesAction.this,
              new ActionException("Could not access Google Drive, please login", e), executionContext);
        } catch (UserRecoverableAuthException e) {
          if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this), e);
          }
          flow.actionFinished(context, flowConnection, (ActionElement) flowElement, GoogleDriveDownloadFilesAction.this,
              new ActionException("Could not access Google Drive, please login", e), executionContext);
        } catch (Throwable e) {
          if (LOG.isLoggable(Level.SEVERE)) {
            LOG.log(Level.SEVERE, LogFormatter.format(flow, GoogleDriveDownloadFilesAction.this), e);
          }
          flow.actionFinished(context, flowConnection, (ActionElement) flowElement, GoogleDriveDownloadFilesAction.this, new ActionException(e.getMessage(), e),
              executionContext);
        }
      }
    }.start();

  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean backup) throws IOException {
    // useDefaultName and name are inherited fields, written alongside this action's four settings
    // so readXml can restore all six.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");

    serializer.startTag("", "deviceAccount").text(deviceAccount).endTag("", "deviceAccount");
    serializer.startTag("", "targetPath").text(targetPath).endTag("", "targetPath");
    serializer.startTag("", "googleDrivePathList").text(googleDrivePathList).endTag("", "googleDrivePathList");
    serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
    // tag remembers the last opened element so the following text is assigned to the matching
    // field; elements with other names are ignored.
    String tag = null;
    while (true) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        tag = parser.getName();
      } else if (eventType == XmlPullParser.TEXT) {
        String value = parser.getText();
        // An empty element produces no text event, so its field keeps the value it had before,
        // such as the empty default.
        if (tag != null) {
          if ("useDefaultName".equals(tag)) {
            useDefaultName = Boolean.parseBoolean(value);
          } else if ("name".equals(tag)) {
            name = value;
          } else if ("deviceAccount".equals(tag)) {
            deviceAccount = value;
          } else if ("targetPath".equals(tag)) {
            targetPath = value;
          } else if ("googleDrivePathList".equals(tag)) {
            googleDrivePathList = value;
          } else if ("showProgress".equals(tag)) {
            // Boolean.parseBoolean gives true only for "true" in any case; any other text turns
            // progress off.
            showProgress = Boolean.parseBoolean(value);
          }
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        // Reading stops at the closing "action" element, so the caller's parser resumes after this
        // action.
        if ("action".equals(parser.getName())) {
          break;
        }
        // text between elements belongs to no field
        tag = null;
      } else if (eventType == XmlPullParser.END_DOCUMENT) {
        break;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig actionConfig) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_google_drive_download_files, parent);

    final Button deviceAccountPickerButton = (Button) parent.findViewById(R.id.device_account_picker_button);
    final EditText deviceAccountEditText = (EditText) parent.findViewById(R.id.device_account_edit_text);
    final EditText targetPathEditText = (EditText) parent.findViewById(R.id.target_path_edit_text);
    Button targetFilePickerButton = (Button) parent.findViewById(R.id.target_file_picker_button);

    final EditText googleDrivePathListEditText = (EditText) parent.findViewById(R.id.google_drive_path_list_edit_text);
    final Button googleDriveFilePickerButton = (Button) parent.findViewById(R.id.google_drive_file_picker_button);

    final CheckBox showProgressNotificationCheckBox = (CheckBox) parent.findViewById(R.id.show_progress_notification_check_box);

    // When the config is null or a different action type, the fields start blank and the progress
    // box is checked, which matches the defaults of a new instance.
    if (actionConfig instanceof GoogleDriveDownloadFilesAction) {
      GoogleDriveDownloadFilesAction config = (GoogleDriveDownloadFilesAction) actionConfig;
      deviceAccountEditText.setText(config.deviceAccount);
      targetPathEditText.setText(config.targetPath);
      googleDrivePathListEditText.setText(config.googleDrivePathList);
      showProgressNotificationCheckBox.setChecked(config.showProgress);
    } else {
      deviceAccountEditText.setText("");
      targetPathEditText.setText("");
      googleDrivePathListEditText.setText("");
      showProgressNotificationCheckBox.setChecked(true);
    }

    ScriptHelper.attach(activity.getApplicationContext(), targetPathEditText);

    ScriptHelper.attach(activity.getApplicationContext(), googleDrivePathListEditText);

    // A single watcher serves both fields; each edit rebuilds the default name from the current
    // text of both.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildDefaultName(activity, googleDrivePathListEditText.getText().toString(), targetPathEditText.getText().toString()));
      }
    };

    targetPathEditText.addTextChangedListener(textWatcher);
    googleDrivePathListEditText.addTextChangedListener(textWatcher);

    // Request code 9 is handled in onActivityResult, where the picked path replaces the target
    // field.
    targetFilePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent pickFileIntent = new Intent(activity, FilePickerActivity.class);

        pickFileIntent.putExtra("selectedFile", targetPathEditText.getText().toString());
        pickFileIntent.putExtra("selectDirectories", true);
        ActivityLauncher.startActivityForResultSafely(activity, pickFileIntent, 9);
      }
    });

    // Request code 10; the current account is passed along, and only the last path of a non-empty
    // list is given as the starting selection.
    googleDriveFilePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent pickFileIntent = new Intent(activity, GoogleDriveFilePickerActivity.class);

        String googleDrivePathList = googleDrivePathListEditText.getText().toString();

        pickFileIntent.putExtra("account", deviceAccountEditText.getText().toString());
        if (!"".equals(googleDrivePathList.trim())) {
          pickFileIntent.putExtra("selectedFile", ListParser.lastField(googleDrivePathList));
        }
        pickFileIntent.putExtra("selectDirectories", true);
        ActivityLauncher.startActivityForResultSafely(activity, pickFileIntent, 10);
      }
    });

    // Request code 11; nothing happens without the GET_ACCOUNTS permission, and if the system
    // chooser throws, a simple dialog lists the Google accounts with the current text preselected.
    deviceAccountPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (PermissionUtils.hasRequiredPermissions(activity, new RequiredPermissions(Permission.GET_ACCOUNTS))) {
          try {
            AccountPickerHelper.startAccountChooser(activity, new String[]{"com.google"}, 11);
          } catch (Exception e) {
            ArrayList<String> googleAccountNames = AccountPickerHelper.getGoogleAccountNames(activity);

            HashMap<String, String> accounts = new HashMap<>();
            for (String account : googleAccountNames) {
              // The dialog takes a map, so each account name is stored with an empty value.
              accounts.put(account, "");
            }

            SelectionDialogs.showMapSingleChoiceDialog(activity, new SelectionDialogs.ItemChoiceListener() {
              @Override
              public void onItemChosen(String selectedItem) {
                deviceAccountEditText.setText(selectedItem);
                testGoogleDriveAccess(activity, deviceAccountEditText, googleDriveFilePickerButton);
              }
            }, activity.getString(R.string.pick_account_title), accounts, deviceAccountEditText.getText().toString());
          }
        }
      }
    });

    // Access is tested once when the editor opens, using whatever account was filled in above.
    testGoogleDriveAccess(activity, deviceAccountEditText, googleDriveFilePickerButton);

    // Set once here because the text watchers only fire on later edits.
    activity.setDefaultName(buildDefaultName(activity, googleDrivePathListEditText.getText().toString(), targetPathEditText.getText().toString()));
  }

  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent result) {
    // Results are routed by request code: 9 target picker, 11 account chooser, 12 access check, 10
    // Drive picker.
    if ((resultCode == Activity.RESULT_OK) && (requestCode == 9)) {
      if (result != null) {
        String selectedFile = result.getStringExtra("selectedFile");
        if (selectedFile != null) {
          EditText targetPathEditText = (EditText) parent.findViewById(R.id.target_path_edit_text);
          targetPathEditText.setText(selectedFile);
        }
      }
    } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 11)) {
      if (result != null) {
        String accountName = result.getStringExtra("authAccount");

        EditText deviceAccountEditText = (EditText) parent.findViewById(R.id.device_account_edit_text);
        Button googleDriveFilePickerButton = (Button) parent.findViewById(R.id.google_drive_file_picker_button);

        if (accountName != null) {
          deviceAccountEditText.setText(accountName);
        }
        // The access test runs even when no account name came back, so the field is checked as it
        // stands.
        testGoogleDriveAccess(activity, deviceAccountEditText, googleDriveFilePickerButton);
      }
    } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 12)) {
      EditText deviceAccountEditText = (EditText) parent.findViewById(R.id.device_account_edit_text);
      Button googleDriveFilePickerButton = (Button) parent.findViewById(R.id.google_drive_file_picker_button);
      // A successful check on code 12 enables the Drive picker and clears the account error; a
      // failed one below disables it and sets the error.
      googleDriveFilePickerButton.setEnabled(true);
      deviceAccountEditText.setError(null);
      Toast.makeText(activity, R.string.google_drive_access_successful, Toast.LENGTH_SHORT).show();
    } else if ((resultCode != Activity.RESULT_OK) && (requestCode == 12)) {
      EditText deviceAccountEditText = (EditText) parent.findViewById(R.id.device_account_edit_text);
      Button googleDriveFilePickerButton = (Button) parent.findViewById(R.id.google_drive_file_picker_button);
      googleDriveFilePickerButton.setEnabled(false);
      deviceAccountEditText.setError(activity.getString(R.string.google_drive_access_failed));
    } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 10)) {
      if (result != null) {
        String selectedFile = result.getStringExtra("selectedFile");
        if (selectedFile != null) {
          EditText googleDrivePathListEditText = (EditText) parent.findViewById(R.id.google_drive_path_list_edit_text);

          String text = googleDrivePathListEditText.getText().toString();
          // If the list ends with a comma, trailing spaces ignored, the escaped pick is appended,
          // for example "/a, " plus "/b" gives "/a, /b"; otherwise the pick replaces the whole
          // list, so "/a" becomes "/b".
          if (text.trim().endsWith(",")) {
            googleDrivePathListEditText.setText(text + ListParser.escape(selectedFile));
          } else {
            googleDrivePathListEditText.setText(ListParser.escape(selectedFile));
          }
        }
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup parent) {
    // Copies the four widgets back into the fields; the name settings are not read here.
    deviceAccount = ((EditText) parent.findViewById(R.id.device_account_edit_text)).getText().toString();
    googleDrivePathList = ((EditText) parent.findViewById(R.id.google_drive_path_list_edit_text)).getText().toString();
    targetPath = ((EditText) parent.findViewById(R.id.target_path_edit_text)).getText().toString();
    showProgress = ((CheckBox) parent.findViewById(R.id.show_progress_notification_check_box)).isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Equality combines the inherited state with all four settings; hashCode below mixes in the
    // same four fields, so equal actions hash equally.
    if (!super.equals(o)) return false;

    GoogleDriveDownloadFilesAction that = (GoogleDriveDownloadFilesAction) o;

    if (showProgress != that.showProgress) return false;
    if (!deviceAccount.equals(that.deviceAccount)) return false;
    if (!googleDrivePathList.equals(that.googleDrivePathList)) return false;
    if (!targetPath.equals(that.targetPath)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + deviceAccount.hashCode();
    result = 31 * result + targetPath.hashCode();
    result = 31 * result + googleDrivePathList.hashCode();
    result = 31 * result + (showProgress ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    // Filtering searches the name, account, path list and target path; the showProgress setting is
    // not matched.
    return matcher.matches(getName(), deviceAccount, googleDrivePathList, targetPath);
  }
}
