/*
 * Uploads local files and folders to Google Drive as a flow action, and also supplies the action's
 * editor screen and its XML form. execute posts an ongoing notification and starts a background
 * task. That task resolves the configured paths, lists the local sources and chooses between a
 * single-file upload and a copy into a target folder. It then walks the sources through copyEntry
 * and uploadFile, skipping remote files whose size and MD5 sum already match. Progress and
 * cancellation run through a CopyListener and a Condition that both read the flow context's stop
 * flag, and onFinished clears the notification and reports success or a wrapped error to the flow.
 * The four configuration fields are shared by the editor methods, readXml, writeXml, equals,
 * hashCode and matchesFilter.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.accounts.AccountManager;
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
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.GoogleDriveFilePickerActivity;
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
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.drive.ContentLengthUtils;
import ch.talnofen.ppam.androidautomagic.util.drive.GoogleDriveFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.Digests;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.UserRecoverableException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Flow action whose configuration is the account, the local source list, the Drive target path and
 * the progress flag; one instance is both the stored configuration and the runner of each
 * execution.
 */
public class GoogleDriveUploadFilesAction extends AbstractGoogleAccountAction {

    private static final Logger LOG = Logger.getLogger(GoogleDriveUploadFilesAction.class.getName());

    /**
     * Account name handed to ContentLengthUtils and to the Drive file picker; an empty string
     * until the editor or readXml sets it.
     */
    private String deviceAccount = "";
    /**
     * Unresolved list of absolute local paths, separated by commas as parsed by ListParser;
     * variables in it are resolved only at execution time.
     */
    private String sourcePathList = "";
    /**
     * Unresolved Drive target; a trailing slash marks it as a folder, and "/" stands for the Drive
     * root.
     */
    private String googleDrivePath = "";
    /**
     * When false, no notification is posted, updated or cancelled, but the upload itself runs the
     * same.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        // Built from the raw, unresolved fields, so the name shows any variable placeholders
        // rather than their values.
        return buildDefaultName(context, sourcePathList, googleDrivePath);
    }

    /**
     * Shared by getDefaultName and the editor's text watcher, so the saved name and the live
     * preview use the same format string.
     */
    private String buildDefaultName(Context context, String source, String target) {
        return context.getResources().getString(
                R.string.action_google_drive_upload_files_default_name, source, target);
    }

    /**
     * Returns as soon as the background task is started; the flow only learns the outcome later,
     * when onFinished calls flow.actionFinished.
     */
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {

        final ActionManagerService actionManager = executionContext.getActionManager();

        // The first title uses the "starting" wording; the progress callbacks later replace it
        // with a percentage.
        final String contentTitle = actionManager.getResources().getString(
                R.string.uploading_notification_title, actionManager.getResources().getString(
                        R.string.uploading_notification_starting));
        final String contentText = actionManager.getResources().getString(
                R.string.uploading_notification_content, "");

        final NotificationManager notificationManager = (NotificationManager) actionManager.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens the flow list with this flow's name; CLEAR_TOP reuses an
        // existing list screen instead of stacking another one.
        Intent flowListIntent = new Intent(actionManager, FlowListActivity.class);
        flowListIntent.putExtra("flow.name", flow.getName());
        flowListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the action name, and FLAG_CANCEL_CURRENT replaces any
        // pending intent left by an earlier run of the same action.
        final PendingIntent contentIntent = PendingIntent.getActivity(actionManager,
                getName().hashCode(), flowListIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Ongoing keeps the notification from being swiped away during the upload, and
        // only-alert-once keeps the frequent progress updates silent.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(actionManager)
                .setSmallIcon(R.drawable.ic_stat_clock)
                .setTicker((CharSequence) contentTitle)
                .setContentTitle((CharSequence) contentTitle)
                .setContentText((CharSequence) contentText)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        // Same hash as the pending-intent request code, so an action name maps to one notification
        // slot, and a second run of the same action overwrites the first one's notification.
        final int notificationId = getName().hashCode();

        if (showProgress) {
            // From Android O a notification needs a channel; a low-importance "PROGRESS" channel
            // is set on the builder before it is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(actionManager,
                        notificationBuilder, "PROGRESS",
                        actionManager.getString(R.string.notification_channel_progress),
                        null, NotificationManager.IMPORTANCE_LOW,
                        false, false, false);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        new BackgroundTask2() {

            @Override
            public Void doInBackground()
                    throws GoogleAuthException, IOException, ParseException {

                // The instance fields are read on the background thread at run time, so edits
                // saved before this point are picked up.
                String sourcePathList = GoogleDriveUploadFilesAction.this.sourcePathList;
                // Flow variables are substituted before validation, so a list that holds only a
                // variable which resolves to "" fails the emptiness check below.
                String resolvedSourcePathList = VariableResolver.formatWithFlowContext(context, sourcePathList);
                String driveTargetPath = GoogleDriveUploadFilesAction.this.googleDrivePath;
                driveTargetPath = VariableResolver.formatWithFlowContext(context, driveTargetPath);

                if ("".equals(resolvedSourcePathList)) {
                    throw new ActionException(actionManager.getResources().getString(
                            R.string.source_path_list_must_not_be_empty));
                }

                if ("".equals(driveTargetPath)) {
                    throw new ActionException(actionManager.getResources().getString(
                            R.string.path_on_server_must_not_be_empty));
                }

                // Splits the resolved list into single paths; for example
                // "/sdcard/a.txt,/sdcard/Pictures" gives two entries, each trimmed in the loop
                // below.
                List<String> sourcePaths = ListParser.parseLine(resolvedSourcePathList);

                // Waits up to 10000 ms, which is 10 seconds, for a connection before giving up
                // with an error.
                if (!NetworkUtils.waitForNetwork(actionManager, 10000L)) {
                    throw new ActionException(actionManager.getString(R.string.network_not_available));
                }

                // One client per run, bound to the configured account, is used for every Drive
                // lookup, listing, folder creation and upload below.
                ContentLengthUtils contentLengthUtils = new ContentLengthUtils(actionManager, deviceAccount);

                ArrayList<VirtualFile> sourceEntries = new ArrayList<>();
                // Any blank entry, such as the gap in "/a,,/b", or any relative path aborts the
                // whole action before anything is uploaded.
                for (String sourcePath : sourcePaths) {
                    sourcePath = sourcePath.trim();
                    if ("".equals(sourcePath)) {
                        throw new ActionException(actionManager.getResources().getString(
                                R.string.source_path_list_must_not_be_empty));
                    }
                    if (!sourcePath.startsWith("/")) {
                        throw new ActionException(actionManager.getResources().getString(
                                R.string.path_must_be_absolute, sourcePath));
                    }
                    // Entries are sorted per source path and then appended, so the overall order
                    // follows the list order first and the sort order second.
                    ArrayList<VirtualFile> entries = FileUtils.listFiles(sourcePath);
                    Collections.sort(entries);
                    sourceEntries.addAll(entries);
                }

                // Updates the shared notification builder from the upload thread; when a user stop
                // is seen, it also throws out of an upload in progress.
                CopyListener copyListener = new CopyListener() {
                    @Override
                    public void onFileStart(VirtualFile entry) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this)
                                    + " File started " + entry);
                        }
                        // At file start the percentage is left blank and the path is shortened to
                        // 35 characters for the content line.
                        if (showProgress) {
                            String ct = actionManager.getResources().getString(
                                    R.string.uploading_notification_title, "");
                            String ctt = actionManager.getResources().getString(
                                    R.string.uploading_notification_content, PathUtils.abbreviatePath(entry, 35));

                            notificationBuilder.setContentTitle((CharSequence) ct);
                            notificationBuilder.setContentText((CharSequence) ctt);
                            notificationBuilder.setContentIntent(contentIntent);
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        }
                    }

                    @Override
                    public void onProgress(VirtualFile copyEntry, int progressPercent) {
                        if (showProgress) {
                            String ct = actionManager.getResources().getString(
                                    R.string.uploading_notification_title, progressPercent + "%");
                            String ctt = actionManager.getResources().getString(
                                    R.string.uploading_notification_content, copyEntry.getName());

                            notificationBuilder.setContentTitle((CharSequence) ct);
                            notificationBuilder.setContentText((CharSequence) ctt);
                            notificationBuilder.setContentIntent(contentIntent);
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        }

                        // Checking the stop flag here aborts a single large upload mid-transfer;
                        // the StopRequestedException reaches onFinished and is passed to the flow
                        // unwrapped.
                        if (context.isStopped()) {
                            throw new StopRequestedException("stop requested by user");
                        }
                    }
                };

                // Polled between entries, so a stop ends the walk at the next file boundary even
                // when no progress event fires.
                Condition cancelCondition = new Condition() {
                    @Override
                    public boolean isMet() {
                        return context.isStopped();
                    }
                };

                // Null means either the target does not exist yet or the target is "/", since
                // findFileByPath maps the root to null.
                GoogleDriveFile driveTargetFile = findFileByPath(contentLengthUtils, driveTargetPath);

                // For example, the single source "/sdcard/a.txt" with the missing target
                // "/Backup/b.txt" takes this branch and uploads under the name "b.txt".
                if (isSingleFileCopy(sourceEntries, driveTargetPath, driveTargetFile)) {

                    // upload a single file

                    VirtualFile sourceEntry = sourceEntries.get(0);
                    // Only the single-file branch checks existence up front; in the multi-file
                    // branch, missing entries are left to copyEntry.
                    if (!sourceEntry.exists()) {
                        throw new ActionException(actionManager.getResources().getString(
                                R.string.file_does_not_exist, sourceEntry.getPath()));
                    }
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this)
                                + " Copy " + sourceEntry.getPath() + " to " + driveTargetPath);
                    }

                    // A target ending in "/" keeps the local file name; otherwise the last path
                    // segment becomes the Drive file name.
                    String targetParentPath = PathUtils.getParentPath(driveTargetPath);
                    final String name;
                    if (driveTargetPath.endsWith("/")) {
                        name = sourceEntry.getName();
                    } else {
                        name = PathUtils.getFileName(driveTargetPath);
                    }

                    // A null parent is used throughout as the Drive root, and it stays null when
                    // the parent path is empty.
                    GoogleDriveFile parentTargetFile = null;

                    if (!"".equals(targetParentPath)) {
                        // The parent is created only when the lookup fails, so a missing chain of
                        // folders is built before the upload.
                        parentTargetFile = findFileByPath(contentLengthUtils, targetParentPath);
                        if (parentTargetFile == null) {
                            parentTargetFile = contentLengthUtils.getOrCreatePath(targetParentPath);
                        }
                    }

                    // Sibling listing of the target folder, which uploadFile searches by title to
                    // decide between updating an existing file and uploading a new one.
                    ArrayList<GoogleDriveFile> allEntries = contentLengthUtils.listFiles(parentTargetFile, null, null, null);

                    copyEntry(contentLengthUtils, sourceEntry, name, parentTargetFile, allEntries,
                            cancelCondition, copyListener);
                } else {

                    // copy multiple files

                    if ((driveTargetPath.length() > 1) && (driveTargetPath.endsWith("/"))) {
                        // Strips one trailing slash so that, for example, "/Backup/" becomes
                        // "/Backup" for the parent and name splitting below; "/" is kept as it is.
                        driveTargetPath = driveTargetPath.substring(0, driveTargetPath.length() - 1);
                    }

                    // make sure target exists and is a directory
                    if ((driveTargetFile == null) && (!"/".equals(driveTargetPath))) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this)
                                    + " Creating target directory " + driveTargetPath);
                        }

                        String targetParent = PathUtils.getParentPath(driveTargetPath);
                        GoogleDriveFile parentTargetFile = null;

                        if (!"".equals(targetParent)) {
                            parentTargetFile = findFileByPath(contentLengthUtils, targetParent);
                            if (parentTargetFile == null) {
                                parentTargetFile = contentLengthUtils.getOrCreatePath(targetParent);
                            }
                        }

                        // Creates only the last segment; the loop above has already ensured its
                        // parent exists.
                        driveTargetFile = contentLengthUtils.createFolder(parentTargetFile, PathUtils.getFileName(driveTargetPath));
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "Created folder '" + PathUtils.getFileName(driveTargetPath) + "'");
                        }
                    }

                    // Each top-level entry gets its own fresh listing of the target folder, so
                    // entries that reuse a name see folders created by earlier iterations.
                    for (VirtualFile sourceEntry : sourceEntries) {

                        // Stops at the next entry once a stop is requested; the break leads to a
                        // normal return, and onFinished reports it as success unless an exception
                        // was thrown.
                        if (cancelCondition.isMet()) {
                            break;
                        }

                        // Used only for the log message; the upload itself is addressed by the
                        // folder object and the entry name.
                        String destinationPath = PathUtils.joinPaths(driveTargetPath, sourceEntry.getName());
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this)
                                    + " Copy " + sourceEntry.getPath() + " to " + destinationPath);
                        }

                        ArrayList<GoogleDriveFile> allEntries = contentLengthUtils.listFiles(driveTargetFile,
                                null, null, null);

                        copyEntry(contentLengthUtils, sourceEntry, sourceEntry.getName(), driveTargetFile,
                                allEntries, cancelCondition, copyListener);
                    }
                }
                // BackgroundTask2 works with Void here; failures leave this method as exceptions
                // rather than as a return value.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    if (false) {
                        throw (GooglePlayServicesNotAvailableException) null;
                    }

                    if (false) {
                        throw (UserRecoverableException) null;
                    }

                    if (false) {
                        throw (UserRecoverableAuthException) null;
                    }

                    // Cancelled before getResult, so the notification disappears on success and on
                    // every failure alike.
                    if (showProgress) {
                        notificationManager.cancel(notificationId);
                    }

                    // The catch clauses below handle whatever getResult throws; reaching the next
                    // line means the upload ended without an exception.
                    getResult();
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveUploadFilesAction.this,
                            null, executionContext);
                } catch (StopRequestedException e) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this), e);
                    }
                    // A user stop is handed to the flow as the original exception, so it is not
                    // reported as an ActionException failure.
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveUploadFilesAction.this,
                            e, executionContext);
                } catch (GooglePlayServicesNotAvailableException e) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this), e);
                    }
                    // These account and services errors are logged at FINE and replaced by a
                    // fixed, readable message, with the cause kept as the inner exception.
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveUploadFilesAction.this,
                            new ActionException("Google Play Services is not available on this device", e),
                            executionContext);
                } catch (UserRecoverableException e) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveUploadFilesAction.this,
                            new ActionException("Could not access Google Drive, please login", e), executionContext);
                } catch (UserRecoverableAuthException e) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveUploadFilesAction.this,
                            new ActionException("Could not access Google Drive, please login", e), executionContext);
                } catch (Throwable e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(flow, GoogleDriveUploadFilesAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveUploadFilesAction.this,
                            new ActionException(e.getMessage(), e), executionContext);
                }
            }
        }.start();
    }

    /**
     * Returns null both for "/" and for a path that does not exist, so callers cannot tell the two
     * apart by the result alone and compare the path with "/" where it matters.
     */
    private static GoogleDriveFile findFileByPath(ContentLengthUtils ftpClient, String path)
            throws GoogleAuthException, IOException {
        if ("/".equals(path)) {
            return null;
        } else {
            try {
                // Only FileNotFoundException is treated as "not found"; auth and other IO errors
                // still propagate and fail the action.
                return ftpClient.getFileByPath(path);
            } catch (FileNotFoundException e) {
                // ignore
                return null;
            }
        }
    }

    /**
     * True only for exactly one source, and then if the target is missing and is not "/", or if
     * the source is a plain file, the existing target is not rejected by isNullOrFolder, and the
     * path has no trailing slash; && binds tighter than ||, which groups it that way.
     */
    private static boolean isSingleFileCopy(ArrayList<VirtualFile> sourceFiles, String targetPath, GoogleDriveFile targetFile) {
        // With two sources, or with one source and the target "/", the result is false and the
        // multi-file branch copies into a folder.
        return (sourceFiles.size() == 1)
                && ((targetFile == null) && (!"/".equals(targetPath))
                || (sourceFiles.get(0).isFile() && !GoogleDriveFile.isNullOrFolder(targetFile) && !targetPath.endsWith("/")));
    }

    /**
     * Recursively mirrors one local entry into targetDriveFile under the given name; allEntries
     * must be the current listing of targetDriveFile, as it is searched for same-named items.
     */
    private static void copyEntry(ContentLengthUtils contentLengthUtils, VirtualFile sourceEntry, String name, GoogleDriveFile targetDriveFile,
                                  ArrayList<GoogleDriveFile> allEntries, Condition cancelCondition, CopyListener copyListener)
            throws GoogleAuthException, IOException, ParseException {

        if (cancelCondition.isMet()) {
            return;
        }

        // A folder of the same title already in the target is reused, and the first match wins, so
        // running again merges into it rather than creating a duplicate.
        if (sourceEntry.isDirectory()) {

            GoogleDriveFile newTargetFile = null;
            for (GoogleDriveFile googleDriveFile : allEntries) {
                if (googleDriveFile.getTitle().equals(name)) {
                    newTargetFile = googleDriveFile;
                    break;
                }
            }

            ArrayList<GoogleDriveFile> newAllEntries = new ArrayList<>();
            // A newly created folder is empty, so its child listing stays the empty list and no
            // extra listing request is made.
            if (newTargetFile == null) {
                newTargetFile = contentLengthUtils.createFolder(targetDriveFile, name);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Created folder '" + name + "'");
                }
            } else {
                newAllEntries = contentLengthUtils.listFiles(newTargetFile, null, null, null);
            }

            List<VirtualFile> subEntries = sourceEntry.listFiles();
            // A null child list copies nothing but still leaves the Drive folder created or
            // reused.
            if (subEntries != null) {
                for (VirtualFile copyFileEntry : subEntries) {

                    if (cancelCondition.isMet()) {
                        break;
                    }

                    // The listener is told about the directory being walked, once before each
                    // child it copies.
                    copyListener.onFileStart(sourceEntry);
                    // Every child reuses the same newAllEntries snapshot, taken before the loop,
                    // so folders created for earlier children are not in it.
                    copyEntry(
                            contentLengthUtils, copyFileEntry, copyFileEntry.getName(), newTargetFile, newAllEntries,
                            cancelCondition, copyListener);
                }
            }
        } else {

            uploadFile(contentLengthUtils, sourceEntry, name, targetDriveFile, allEntries, cancelCondition,
                    copyListener);
        }
    }

    /**
     * Matches an existing Drive item by exact title among allEntries; if there are duplicates, the
     * first one is updated.
     */
    private static void uploadFile(ContentLengthUtils contentLengthUtils, VirtualFile sourceEntry, String name, GoogleDriveFile targetDriveFile,
                                   ArrayList<GoogleDriveFile> allEntries, Condition cancelCondition, CopyListener copyListener)
            throws GoogleAuthException, IOException, ParseException {

        GoogleDriveFile targetFile = null;
        for (GoogleDriveFile googleDriveFile : allEntries) {
            if (googleDriveFile.getTitle().equals(name)) {
                targetFile = googleDriveFile;
                break;
            }
        }

        if (targetFile != null) {
            Long fileSize = targetFile.getFileSize();
            // A missing remote size skips the comparison and always re-uploads; for example, a
            // 2048-byte local file against a 2048-byte remote file goes on to the MD5 check.
            if ((fileSize != null) && (fileSize == sourceEntry.length())) {
                String targetFileMd5Sum = targetFile.getMd5Checksum();
                // Reads the whole local file to hash it, and only when the sizes already match;
                // equal hex sums mean the upload is skipped.
                String md5String = Digests.toHex(Digests.md5(sourceEntry));
                if (md5String.equals(targetFileMd5Sum)) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "Local (" + sourceEntry
                                + ") and remote file have the same size and the same MD5 sum, skipping");
                    }
                    return;
                }
            }
            // Replaces the content of the existing Drive item instead of adding a second file with
            // the same title.
            contentLengthUtils.updateFileContent(targetFile, getMimeType(sourceEntry), sourceEntry, copyListener);
        } else {
            contentLengthUtils.uploadNewFile(targetDriveFile, name, getMimeType(sourceEntry), sourceEntry, copyListener);
        }
    }

    private static String getMimeType(VirtualFile sourceEntry) {
        String ext = PathUtils.getExtension(sourceEntry.getName());
        // Drops the first character of the extension, so ".pdf" becomes "pdf"; a name with no
        // extension gives "".
        ext = (ext.length() > 0) ? ext.substring(1) : "";

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Android's MimeTypeMap returns null for an unknown or empty extension, and that null is
        // passed on to the upload calls.
        return mime.getMimeTypeFromExtension(ext);
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer,
                          boolean fullExport) throws IOException {
        // The element names must match the tags that readXml recognises; useDefaultName and name
        // are fields inherited from the base action.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "deviceAccount").text(deviceAccount).endTag("", "deviceAccount");
        serializer.startTag("", "sourcePathList").text(sourcePathList).endTag("", "sourcePathList");
        serializer.startTag("", "googleDrivePath").text(googleDrivePath).endTag("", "googleDrivePath");
        serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser,
                            ImportState importState) throws IOException, XmlPullParserException {
        // Reads until the closing "action" tag or the end of the document, so one parser can be
        // shared across several actions in a single file.
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Only the latest start tag is remembered; nesting is not tracked, and unknown
                    // tags are ignored.
                    currentTag = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag makes any whitespace text between elements fall through
                    // without touching a field.
                    currentTag = null;
                    break;

                case XmlPullParser.TEXT:
                    // An empty element produces no TEXT event, so a field written as "" keeps its
                    // current value when read back.
                    String value = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Boolean.parseBoolean gives false for anything but "true", ignoring
                            // case.
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(currentTag)) {
                            name = value;
                        } else if ("deviceAccount".equals(currentTag)) {
                            deviceAccount = value;
                        } else if ("sourcePathList".equals(currentTag)) {
                            sourcePathList = value;
                        } else if ("googleDrivePath".equals(currentTag)) {
                            googleDrivePath = value;
                        } else if ("showProgress".equals(currentTag)) {
                            showProgress = Boolean.parseBoolean(value);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup viewGroup,
                                 final ActionConfig actionConfig) {
        // Inflates the form into viewGroup and looks the widgets up from it; onActivityResult and
        // readEditorView find the same widgets by these ids.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_google_drive_upload_files, viewGroup);

        final Button deviceAccountPickerButton = (Button) viewGroup.findViewById(R.id.device_account_picker_button);
        final EditText deviceAccountEditText = (EditText) viewGroup
                .findViewById(R.id.device_account_edit_text);
        final EditText sourcePathListEditText = (EditText) viewGroup.findViewById(R.id.source_path_list_edit_text);
        Button sourceFilePickerButton = (Button) viewGroup.findViewById(R.id.source_file_picker_button);
        final EditText googleDrivePathEditText = (EditText) viewGroup.findViewById(R.id.google_drive_path_edit_text);
        final Button googleDriveFilePickerButton = (Button) viewGroup.findViewById(R.id.google_drive_file_picker_button);
        final CheckBox showProgressNotificationCheckBox = (CheckBox) viewGroup
                .findViewById(R.id.show_progress_notification_check_box);

        // When editing an existing configuration of this type, its fields are shown; for a new
        // action the fields are empty and progress is ticked.
        if (actionConfig instanceof GoogleDriveUploadFilesAction) {
            GoogleDriveUploadFilesAction action = (GoogleDriveUploadFilesAction) actionConfig;
            deviceAccountEditText.setText(action.deviceAccount);
            sourcePathListEditText.setText(action.sourcePathList);
            googleDrivePathEditText.setText(action.googleDrivePath);
            showProgressNotificationCheckBox.setChecked(action.showProgress);
        } else {
            deviceAccountEditText.setText("");
            sourcePathListEditText.setText("");
            googleDrivePathEditText.setText("");
            showProgressNotificationCheckBox.setChecked(true);
        }

        // Only the two path fields get script support, which matches the fact that only they are
        // resolved through VariableResolver at run time.
        ScriptHelper.attach(activity.getApplicationContext(), sourcePathListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), googleDrivePathEditText);

        // Keeps the default name preview in step with the current text of both path fields on each
        // edit.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity,
                        sourcePathListEditText.getText().toString(),
                        googleDrivePathEditText.getText().toString()));
            }
        };
        sourcePathListEditText.addTextChangedListener(textWatcher);
        googleDrivePathEditText.addTextChangedListener(textWatcher);

        sourceFilePickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
                String sourcePathList = sourcePathListEditText.getText().toString();
                // The picker opens at the last entry of the list; request code 9 routes the result
                // back to onActivityResult.
                filePickerIntent.putExtra("selectedFile", ListParser.lastField(sourcePathList));
                filePickerIntent.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 9);
            }
        });

        googleDriveFilePickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent filePickerIntent = new Intent(activity, GoogleDriveFilePickerActivity.class);
                String googleDrivePath = googleDrivePathEditText.getText().toString();
                // The current account text is passed so the Drive picker browses that account; a
                // blank path is left out rather than sent as "".
                filePickerIntent.putExtra("account", deviceAccountEditText.getText().toString());
                if (!"".equals(googleDrivePath.trim())) {
                    filePickerIntent.putExtra("selectedFile", googleDrivePath);
                }
                filePickerIntent.putExtra("selectDirectories", true);
                // Request code 10 is handled in onActivityResult, which overwrites the Drive path
                // with the selection.
                ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 10);
            }
        });

        deviceAccountPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Permission permission = Permission.GET_ACCOUNTS;
                // Without the accounts permission, the click does nothing here.
                if (PermissionUtils.hasRequiredPermissions(activity, new RequiredPermissions(permission))) {
                    try {
                        String[] accountTypes = new String[]{"com.google"};
                        // Request code 11 brings the chosen account back through onActivityResult.
                        AccountPickerHelper.startAccountChooser(activity, accountTypes, 11);
                    } catch (Exception ex) {
                        ArrayList<String> accounts = AccountPickerHelper.getGoogleAccountNames(activity);
                        Map<String, String> items = new HashMap<>();
                        for (String account : accounts) {
                            items.put(account, "");
                        }
                        SelectionDialogs.showMapSingleChoiceDialog(activity,
                                new SelectionDialogs.ItemChoiceListener() {
                                    @Override
                                    public void onItemChosen(String item) {
                                        deviceAccountEditText.setText(item);
                                        // The access check is re-run at once for the newly chosen
                                        // account.
                                        testGoogleDriveAccess(activity, deviceAccountEditText, googleDriveFilePickerButton);
                                    }
                                }, activity.getString(R.string.pick_account_title), items,
                                deviceAccountEditText.getText().toString());
                    }
                }
            }
        });

        // Run on every editor open, so the Drive picker button reflects whether the current
        // account can reach Drive.
        testGoogleDriveAccess(activity, deviceAccountEditText, googleDriveFilePickerButton);

        // Set once up front because the text watcher fires only on later edits.
        activity.setDefaultName(buildDefaultName(activity,
                sourcePathListEditText.getText().toString(),
                googleDrivePathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup viewGroup, int requestCode, int resultCode, Intent data) {
        // Results are told apart by request code: 9 is the local picker, 10 the Drive picker, 11
        // the account chooser, and 12 the access check, whose success or failure toggles the
        // picker button.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9)) {
            if (data != null) {
                String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText sourcePathListEditText = (EditText) viewGroup.findViewById(R.id.source_path_list_edit_text);
                    String sourcePathList = sourcePathListEditText.getText().toString();
                    // A trimmed list ending in a comma gets the escaped selection appended, so
                    // "/a/x.txt," plus "/b" gives "/a/x.txt,/b"; otherwise the selection replaces
                    // the whole list.
                    if (sourcePathList.trim().endsWith(",")) {
                        sourcePathListEditText.setText(
                                sourcePathList + ListParser.escape(selectedFile));
                    } else {
                        sourcePathListEditText.setText(
                                ListParser.escape(selectedFile));
                    }
                }
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 11)) {
            if (data != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                final EditText deviceAccountEditText = (EditText) viewGroup.findViewById(
                        R.id.device_account_edit_text);
                final Button googleDriveFilePickerButton = (Button) viewGroup.findViewById(
                        R.id.google_drive_file_picker_button);

                // A missing account name leaves the field unchanged, but access is still
                // re-tested.
                if (accountName != null) {
                    deviceAccountEditText.setText(accountName);
                }

                testGoogleDriveAccess(activity, deviceAccountEditText, googleDriveFilePickerButton);
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 12)) {

            final EditText deviceAccountEditText = (EditText) viewGroup.findViewById(
                    R.id.device_account_edit_text);
            final Button googleDriveFilePickerButton = (Button) viewGroup.findViewById(
                    R.id.google_drive_file_picker_button);

            // Access succeeded: the Drive picker is enabled and any earlier error on the account
            // field is cleared.
            googleDriveFilePickerButton.setEnabled(true);
            deviceAccountEditText.setError(null);
            Toast.makeText(activity, R.string.google_drive_access_successful, Toast.LENGTH_SHORT).show();
        } else if ((resultCode != Activity.RESULT_OK) && (requestCode == 12)) {

            final EditText deviceAccountEditText = (EditText) viewGroup.findViewById(
                    R.id.device_account_edit_text);
            final Button googleDriveFilePickerButton = (Button) viewGroup.findViewById(
                    R.id.google_drive_file_picker_button);

            // Any non-OK result for code 12 disables the Drive picker and marks the account field
            // with an error.
            googleDriveFilePickerButton.setEnabled(false);
            deviceAccountEditText.setError(activity.getString(R.string.google_drive_access_failed));
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 10)) {
            if (data != null) {
                String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText googleDrivePathEditText = (EditText) viewGroup.findViewById(R.id.google_drive_path_edit_text);
                    googleDrivePathEditText.setText(selectedFile);
                }
            }
        }
    }

    /**
     * Copies the widget state into the fields; the XML, equals and the next execution all read
     * these values.
     */
    @Override
    public void readEditorView(ViewGroup viewGroup) {
        EditText deviceAccountEditText = (EditText) viewGroup.findViewById(R.id.device_account_edit_text);
        EditText sourcePathListEditText = (EditText) viewGroup.findViewById(R.id.source_path_list_edit_text);
        EditText googleDrivePathEditText = (EditText) viewGroup.findViewById(R.id.google_drive_path_edit_text);
        CheckBox showProgressNotificationCheckBox = (CheckBox) viewGroup.findViewById(
                R.id.show_progress_notification_check_box);

        deviceAccount = deviceAccountEditText.getText().toString();
        sourcePathList = sourcePathListEditText.getText().toString();
        googleDrivePath = googleDrivePathEditText.getText().toString();
        showProgress = showProgressNotificationCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        GoogleDriveUploadFilesAction action = (GoogleDriveUploadFilesAction) o;

        if (showProgress != action.showProgress) return false;
        // The string fields are compared with equals directly, so they must never be null; they
        // start as "" and are only set from widget text or parser text.
        if (!deviceAccount.equals(action.deviceAccount)) return false;
        if (!googleDrivePath.equals(action.googleDrivePath)) return false;
        //noinspection RedundantIfStatement
        if (!sourcePathList.equals(action.sourcePathList)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal actions get equal hashes.
        int result = super.hashCode();
        result = 31 * result + deviceAccount.hashCode();
        result = 31 * result + sourcePathList.hashCode();
        result = 31 * result + googleDrivePath.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Search covers the name and the three text fields; the progress flag is not searchable.
        return stringMatcher.matches(getName(), deviceAccount, googleDrivePath, sourcePathList);
    }
}
