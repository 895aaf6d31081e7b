/*
 * Deletes the Dropbox files and folders named in a configured path list, optionally showing an
 * ongoing notification while it runs. It also provides editor UI and XML storage for the list and
 * the progress flag. execute posts the notification on the calling thread, then a BackgroundTask2
 * resolves variables and waits for the network. It expands every entry through
 * DropboxDownloadFilesAction.resolveSourceFiles, and only after all entries are expanded does it
 * delete the collected files one by one. onFinished cancels the notification and reports the
 * outcome to the flow once. The editor either appends picked paths to the list or replaces it.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.support.v4.app.NotificationCompat;

import android.app.Activity;
import android.app.Notification;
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
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.dropbox.ApiException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.AuthException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DropboxDeleteFilesAction extends DropboxAction {

    private static final Logger logger = Logger.getLogger(DropboxDeleteFilesAction.class.getName());

    /**
     * Raw list text as typed, possibly holding flow variables; it is parsed only during execution.
     */
    private String pathList = "";
    /**
     * Controls whether the notification is posted and cancelled; it defaults to true, as does the
     * editor's checkbox for a new action.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        return getDefaultName(context, pathList);
    }

    /**
     * Formats the delete default-name resource with the given raw list text, which the editor
     * passes live while typing.
     */
    private String getDefaultName(Context context, String directories) {
        return context.getResources().getString(R.string.action_dropbox_delete_files_default_name, directories);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // The title fills its placeholder with the starting string and the content uses an empty
        // argument; neither changes during the run, because the notification is posted only once.
        String title = service.getResources().getString(R.string.deleting_notification_title, service.getResources().getString(R.string.downloading_notification_starting));
        String text = service.getResources().getString(R.string.deleting_notification_content, "");

        final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens the flow list with the flow's name as an extra; the flags
        // start it as a new task and clear the activities above it.
        Intent notificationIntent = new Intent(service, FlowListActivity.class);
        notificationIntent.putExtra("flow.name", flow.getName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the name's hash, so actions with the same name share one
        // PendingIntent slot, and FLAG_CANCEL_CURRENT replaces the earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(service, getName().hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setSmallIcon(R.drawable.ic_stat_clock);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(contentIntent);
        // Ongoing, so the user cannot swipe it away while deletion runs, and it alerts only once.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        final Notification notification = builder.build();
        // The same hash serves as the notification id, so onFinished cancels this notification;
        // two running actions with the same name share one notification.
        final int notificationId = getName().hashCode();
        // All posting is skipped when showProgress is false, matching the guarded cancel in
        // onFinished.
        if (showProgress) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from Android O onward, so the channel is
                // created only there.
                NotificationHelper.createNotificationChannel(service, builder, "PROGRESS", service.getString(R.string.notification_channel_progress), null, 2, false, false, false);
            }
            notificationManager.notify(notificationId, notification);
        }

        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws AuthException, ApiException, IOException {
                final String resolvedPathList = ch.talnofen.ppam.androidautomagic.util.VariableResolver.formatWithFlowContext(
                        flowContext, DropboxDeleteFilesAction.this.pathList);

                // This check runs before parsing and before the network wait, so an empty resolved
                // text fails immediately.
                if ("".equals(resolvedPathList)) {
                    throw new ActionException(service.getResources().getString(R.string.path_on_server_must_not_be_empty));
                }

                final ArrayList<String> filePathList = ListParser.parseLine(resolvedPathList);

                // waitForNetwork gets a 10000L limit; a false result aborts before any Dropbox
                // call.
                if (!NetworkUtils.waitForNetwork(service, 10000L)) {
                    throw new ActionException(service.getString(R.string.network_not_available));
                }

                final DropboxClient client = loadSession(executionContext);

                // Targets from every entry are collected first, so a validation or resolution
                // error in any entry aborts before a single delete; failures during the deletes
                // themselves can still leave the run half done.
                final ArrayList<DropboxFile> filesToDelete = new ArrayList<>();

                for (String filePath : filePathList) {
                    // Entries are trimmed, and an entry that is blank after trimming fails the
                    // whole action.
                    filePath = filePath.trim();
                    if ("".equals(filePath)) {
                        throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
                    }

                    // A relative entry stops the run before anything is deleted.
                    if (!filePath.startsWith("/")) {
                        throw new ActionException(service.getResources().getString(R.string.path_must_be_absolute, filePath));
                    }

                    // Reuses DropboxDownloadFilesAction.resolveSourceFiles, so what one entry
                    // expands to is defined there.
                    ArrayList<DropboxFile> files = DropboxDownloadFilesAction.resolveSourceFiles(client, filePath);

                    // Sorted by name with String.compareTo, which is case-sensitive: "B.txt" comes
                    // before "a.txt" because uppercase letters sort first. This order holds within
                    // one entry only; entries keep their list order.
                    Collections.sort(files, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareFiles((DropboxFile) lhs, (DropboxFile) rhs);
                        }

                        public int compareFiles(DropboxFile lhs, DropboxFile rhs) {
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    });

                    filesToDelete.addAll(files);
                }

                // Reads the flow context's stop state, checked before each delete.
                Condition stopCondition = new Condition() {
                    @Override
                    public boolean isMet() {
                        return flowContext.isStopped();
                    }
                };

                for (final DropboxFile fileToDelete : filesToDelete) {
                    // Once the flow is stopped, the remaining files are skipped, but the loop
                    // still completes and returns null, so nothing here throws for a stop.
                    if (!stopCondition.isMet()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, DropboxDeleteFilesAction.this) + " Delete " + fileToDelete.getPathDisplay());
                        }

                        // Each file is deleted by its display path, which must not be null.
                        client.delete(Preconditions.requireNonNull(fileToDelete.getPathDisplay()));
                    }
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Cancelled before getResult, so the notification disappears on every outcome,
                    // whether success or failure.
                    if (showProgress) {
                        notificationManager.cancel(notificationId);
                    }

                    getResult();

                    flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxDeleteFilesAction.this, null, executionContext);
                } catch (ApiException e) {
                    // API failures are reported as lost Dropbox access, with a localized
                    // grant-access message that wraps the original.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, DropboxDeleteFilesAction.this) + " Dropbox unlinked. "
                                + "Please Login to Dropbox in the actions settings page.", e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxDeleteFilesAction.this, new ActionException(executionContext.getActionManager().getString(
                            R.string.dropbox_is_not_accessible_please_grant_access), e), executionContext);
                } catch (StopRequestedException e) {
                    // A stop request is logged only at FINE and handed to the flow unwrapped.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, DropboxDeleteFilesAction.this), e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxDeleteFilesAction.this, e, executionContext);
                } catch (Throwable e) {
                    // Any other failure is logged as SEVERE and handed on wrapped in a new
                    // ActionException carrying its message.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, DropboxDeleteFilesAction.this), e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxDeleteFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportForCloud) throws IOException {
        // Writes four sibling elements whose names readXml matches exactly.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "dropboxPathList").text(pathList).endTag("", "dropboxPathList");
        serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text is expected; it is null between elements, so whitespace
        // between tags is not assigned.
        String currentTagName = null;
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                // Reading ends at the end of the document or at the closing action tag.
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    // Unknown tags are ignored, and an element with no text keeps the field's
                    // current value.
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("dropboxPathList".equals(currentTagName)) {
                            pathList = text;
                        } else if ("showProgress".equals(currentTagName)) {
                            showProgress = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Reset on every end tag.
                    currentTagName = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig forView) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_dropbox_delete_files, viewGroup);

        final Button authenticationButton = viewGroup.findViewById(R.id.dropbox_authentication_button);
        final EditText pathListEditText = viewGroup.findViewById(R.id.dropbox_path_list_edit_text);
        final Button fileSelectButton = viewGroup.findViewById(R.id.dropbox_file_picker_button);
        final CheckBox showProgressCheckBox = viewGroup.findViewById(R.id.show_progress_notification_check_box);

        // Values come from forView only when it is this same action type; otherwise the field is
        // empty and progress is checked.
        if (forView instanceof DropboxDeleteFilesAction) {
            DropboxDeleteFilesAction castedAction = (DropboxDeleteFilesAction) forView;

            pathListEditText.setText(castedAction.pathList);
            showProgressCheckBox.setChecked(castedAction.showProgress);
        } else {
            pathListEditText.setText("");
            showProgressCheckBox.setChecked(true);
        }

        ScriptHelper.attach(activity.getApplicationContext(), pathListEditText);

        // Added after the initial setText, so it does not fire for the preloaded value; the name
        // for that value is set at the end of this method.
        pathListEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(getDefaultName(activity, pathListEditText.getText().toString()));
            }
        });

        fileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // verified is inherited state; the picker is refused with a toast until the token
                // check has set it.
                if (!verified) {
                    Toast.makeText(activity, R.string.dropbox_authentication_request_label, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(activity, DropboxFilePickerActivity.class);
                String currentFile = pathListEditText.getText().toString();
                if (!"".equals(currentFile.trim())) {
                    // Only the last entry of the list is passed as the starting selection.
                    intent.putExtra("selectedFile", ListParser.lastField(currentFile));
                }
                intent.putExtra("selectDirectories", true);
                // Request code 10 must match the check in onActivityResult.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
            }
        });

        authenticationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOAuth(activity);
            }
        });

        // Token verification runs only when credentials are stored.
        if (hasStoredCredentials(activity)) {
            verifyToken(activity, authenticationButton, fileSelectButton);
        }

        activity.setDefaultName(getDefaultName(activity, pathListEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup viewGroup, int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 10 and a non-null "selectedFile" extra
        // changes the field.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                if (data != null) {
                    final String newValue = data.getStringExtra("selectedFile");
                    if (newValue != null) {
                        EditText pathListEditText = viewGroup.findViewById(R.id.dropbox_path_list_edit_text);
                        String oldValue = pathListEditText.getText().toString();
                        // a trailing comma means the picked path is appended to the list
                        if (oldValue.trim().endsWith(",")) {
                            // The old text is kept untrimmed and the escaped path is added with no
                            // separator of its own, since the comma is already there: "/a," with a
                            // picked "/b" gives "/a," followed by the escaped "/b".
                            pathListEditText.setText(oldValue + ListParser.escape(newValue));
                        } else {
                            // Without a trailing comma, the whole list is replaced by the single
                            // escaped path.
                            pathListEditText.setText(ListParser.escape(newValue));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        EditText pathListEditText = viewGroup.findViewById(R.id.dropbox_path_list_edit_text);
        // Raw text is stored with no trimming or validation; all checks run in execute.
        pathList = pathListEditText.getText().toString();

        CheckBox showProgressCheckBox = viewGroup.findViewById(R.id.show_progress_notification_check_box);
        showProgress = showProgressCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DropboxDeleteFilesAction that = (DropboxDeleteFilesAction) o;

        // Both fields join the base equality; hashCode combines the same two, so equal actions
        // hash alike.
        return showProgress == that.showProgress && pathList.equals(that.pathList);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + pathList.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher m) {
        // Only the name and the raw list text reach the matcher; showProgress plays no part in
        // filtering.
        return m.matches(getName(), pathList);
    }
}
