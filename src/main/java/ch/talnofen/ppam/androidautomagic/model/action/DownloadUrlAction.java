/*
 * Defines a flow action that downloads a URL into a file, along with its editor screen and its XML
 * form. At run time, execute posts an ongoing notification and starts a background task. That task
 * resolves variables in the URL, directory and filename, waits for a network, and streams the HTTP
 * body into the target file while updating a percentage notification. On completion it clears the
 * notification, stores the file path in the flow variables, and reports success or the error to
 * the flow. The four settings fields are the shared state: readEditorView and readXml fill them,
 * while writeXml, equals, hashCode, matchesFilter and execute read them.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.support.v4.app.NotificationCompat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PercentCalculator;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Flow action whose url, directory and filename settings are stored as unresolved templates;
 * variables in them are resolved only when execute runs, so the same action can target different
 * files on each run.
 */
public class DownloadUrlAction extends Action {

    private static final Logger logger = Logger.getLogger(DownloadUrlAction.class.getName());

    /**
     * Every setting starts as an empty string rather than null, because equals, hashCode and
     * formatDisplayName call methods on these fields directly.
     */
    private String url = "";
    private String directory = "";
    private String filename = "";
    /**
     * Gates every notification call in execute and onFinished; when false, nothing is posted,
     * updated or cancelled.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(final Context context) {
        return formatDisplayName(context, url, directory, filename);
    }

    /**
     * Builds the label from the raw setting text, adding a slash only when a filename is set:
     * directory "/sdcard/Download" with filename "" gives "/sdcard/Download", and with "a.zip"
     * gives "/sdcard/Download/a.zip".
     */
    private String formatDisplayName(final Context context, final String url, final String directory, final String filename) {
        return context.getResources().getString(R.string.action_download_url_default_name,
                url,
                directory + ("".equals(filename) ? "" : ("/" + filename)));
    }

    @Override
    public void execute(final Flow flow, final FlowContext context,
                        final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        final String startingNotificationTitle = service.getResources().getString(R.string.downloading_notification_title, service.getResources().getString(R.string.downloading_notification_starting));
        final String startingNotificationContent = service.getResources().getString(R.string.downloading_notification_content, "");

        final NotificationManager notificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens the flow list for this flow; CLEAR_TOP reuses an already
        // open list instead of stacking another one.
        Intent intent = new Intent(service, FlowListActivity.class);
        intent.putExtra("flow.name", flow.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // the flow name extra always belongs to the current run.
        final PendingIntent pendingIntent = PendingIntent.getActivity(service, getName().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setSmallIcon(R.drawable.ic_stat_clock);
        builder.setTicker(startingNotificationTitle);
        builder.setContentTitle(startingNotificationTitle);
        builder.setContentText(startingNotificationContent);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        // Ongoing keeps the notification from being swiped away while the download runs, and
        // only-alert-once stops each progress update from sounding again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        // The same name hash is used as the pending intent request code, so two actions with the
        // same name share one notification slot and overwrite each other's progress.
        final int notificationId = getName().hashCode();

        if (showProgress) {
            // From Android 8 onward a notification needs a channel, so one is created before the
            // first notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(service, builder, "PROGRESS", service.getString(R.string.notification_channel_progress), null, NotificationManager.IMPORTANCE_LOW, false, false, false);
            }

            // Posted before the background task starts, so the user sees a starting state even
            // while variables are resolved and the network is awaited.
            notificationManager.notify(notificationId, builder.build());
        }

        // download runs through doInBackground, and onFinished then reads its outcome through
        // getResult; failures in download are reported as exceptions, never as a return value.
        new BackgroundTask2() {

            // Written by download and read by onFinished; it stays null when download fails before
            // the target file is resolved.
            private VirtualFile file;

            @Override
            public Object doInBackground() throws IOException {
                return download();
            }

            public String download() throws IOException {
                final String realUrl = VariableResolver.formatWithFlowContext(context, url);
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, DownloadUrlAction.this) + " realUrl = " + realUrl);
                }

                final String path = Uri.parse(realUrl).getLastPathSegment();
                // The raw filename is checked here, so a filename setting that holds only a
                // variable counts as set even if it later resolves to an empty string.
                if (path == null && "".equals(filename)) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, DownloadUrlAction.this) + " file of url '" + realUrl + "' can not be determined.");
                    }
                    throw new ActionException("Download failed");
                }

                final String realDirectoryPath = VariableResolver.formatWithFlowContext(context, directory);
                final VirtualFile realDirectory = new VirtualFile(realDirectoryPath);
                // The directory is checked and never created, and this happens before any network
                // wait, so a wrong path fails right away.
                if (!realDirectory.exists()) {
                    throw new ActionException(service.getResources().getString(R.string.directory_does_not_exist, realDirectoryPath));
                }
                final String realFilename = "".equals(filename) ? path : VariableResolver.formatWithFlowContext(context, filename);

                file = new VirtualFile(realDirectory, realFilename);
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, DownloadUrlAction.this) + " file = " + file);
                }

                // Once the target name is known, the starting notification is refreshed to show
                // it.
                if (showProgress) {
                    final String progressNotificationContent = service.getResources().getString(R.string.downloading_notification_content, realFilename);

                    builder.setContentText(progressNotificationContent);
                    notificationManager.notify(notificationId, builder.build());
                }

                // If no network arrives within the timeout, the action fails before any connection
                // is opened.
                if (!NetworkUtils.waitForNetwork(service, 10000L)) {
                    throw new ActionException(service.getString(R.string.network_not_available));
                }

                // A URL whose scheme gives a connection that is not an HttpURLConnection makes
                // this cast throw, and the action then fails through onFinished.
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(realUrl).openConnection();
                // The file is opened for writing only once the response stream is available, so a
                // failed connection or error response leaves an existing file untouched.
                OutputStream fileOutputStream = null;
                InputStream inputStream = null;
                try {
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    // getContentLength returns -1 when the server sends no length, and that value
                    // is passed on to the percent calculation as it is.
                    long contentLength = urlConnection.getContentLength();

                    int serverResponseCode = urlConnection.getResponseCode();
                    // follow a single redirect manually
                    if (serverResponseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || serverResponseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        // Without a Location header the 3xx status is kept and handled like any
                        // other non-OK response below.
                        final String newUrl = urlConnection.getHeaderField("Location");
                        if (newUrl != null) {
                            urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.connect();

                            // Length and status are read again so that the progress and status
                            // checks below describe the redirected response, not the redirect.
                            contentLength = urlConnection.getContentLength();

                            serverResponseCode = urlConnection.getResponseCode();
                        }
                    }

                    // A non-OK status is only logged here; for 4xx and 5xx statuses getInputStream
                    // below throws IOException, which ends the download, while other statuses such
                    // as 204 are read as normal.
                    if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, DownloadUrlAction.this) + " Download failed with HTTP response code " + serverResponseCode);
                        }

                        // The error body is read only so that it can be logged at FINE level.
                        InputStream errorStream = urlConnection.getErrorStream();
                        if (errorStream != null) {
                            byte[] data = FileUtils.readBytes(errorStream);
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, DownloadUrlAction.this) + " Error data " + new String(data));
                            }
                        }
                    }

                    long totalReceived = 0;
                    int lastPercent = 0;
                    inputStream = urlConnection.getInputStream();
                    fileOutputStream = file.openOutputStream(false);
                    byte[] buffer = new byte[8192];
                    int length;
                    // Copies in 8192-byte chunks, adding each chunk's length to the running total
                    // that drives the percentage.
                    while ((length = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                        totalReceived += length;

                        final int percent = PercentCalculator.percent(totalReceived, contentLength);
                        // Posts only when the percentage changes and is above zero: if several
                        // reads in a row stay at 25, only the first of them posts, and a zero
                        // result never does.
                        if (percent > 0 && percent != lastPercent && showProgress) {
                            lastPercent = percent;

                            final String progressNotificationTitle = service.getResources().getString(R.string.downloading_notification_title, percent + "%");
                            final String progressNotificationContent = service.getResources().getString(R.string.downloading_notification_content, realFilename);

                            builder.setContentTitle(progressNotificationTitle);
                            builder.setContentText(progressNotificationContent);
                            builder.setContentIntent(pendingIntent);

                            notificationManager.notify(notificationId, builder.build());
                        }

                        // The stop flag is checked after each chunk is written, so a stopped flow
                        // ends the loop, and the file keeps the bytes received so far.
                        if (context.isStopped()) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(flow, DownloadUrlAction.this) + " Aborting file transfer of " + realUrl);
                            }
                            break;
                        }
                    }
                    // The explicit close lets write errors on close propagate as a failure;
                    // closeQuietly in finally covers the exception paths and is harmless after
                    // this close.
                    fileOutputStream.close();

                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, DownloadUrlAction.this) + " File downloaded successfully.");
                    }
                } finally {
                    FileUtils.closeQuietly(fileOutputStream);
                    FileUtils.closeQuietly(inputStream);
                }

                // A normal return means success; the result value itself is not used by
                // onFinished.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    if (showProgress) {
                        // The notification is cancelled before the result is checked, so it
                        // disappears on failure as well as on success.
                        notificationManager.cancel(notificationId);
                    }

                    // Called before FILE_PATH is set, so if it throws, the variable is left unset
                    // and the catch block reports the throwable to the flow.
                    getResult();

                    if (file != null) {
                        context.getVariables().set(Variables.FILE_PATH, file.getPath());
                    }

                    // A null error argument tells the flow that the action succeeded.
                    flow.actionFinished(context, connection, (ActionElement) item, DownloadUrlAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, DownloadUrlAction.this), t);
                    }
                    // Catching Throwable makes sure the flow is always told the action finished,
                    // even on unexpected errors.
                    flow.actionFinished(context, connection, (ActionElement) item, DownloadUrlAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(final ActionManagerService service, final XmlSerializer serializer, final boolean encrypt) throws IOException {
        // The tag names written here are the ones readXml matches; readXml does not depend on
        // their order.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "url").text(url).endTag("", "url");
        serializer.startTag("", "directory").text(directory).endTag("", "directory");
        serializer.startTag("", "filename").text(filename).endTag("", "filename");
        serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
    }

    @Override
    public void readXml(final ActionManagerService service, final XmlPullParser parser, final ImportState importState)
            throws IOException, XmlPullParserException {
        // Holds the most recent start tag name, so the next text event is assigned to the setting
        // with that name.
        String tag = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Stops at the end of the enclosing action element, leaving the parser on that
                    // end tag for the caller.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no property
                    tag = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    // Text with no current tag is ignored; unknown tags are ignored too, and a tag
                    // that is missing or empty leaves its field at the current value.
                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            // Boolean.parseBoolean treats anything other than "true", in any
                            // letter case, as false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tag)) {
                            name = text;
                        } else if ("url".equals(tag)) {
                            url = text;
                        } else if ("directory".equals(tag)) {
                            directory = text;
                        } else if ("filename".equals(tag)) {
                            filename = text;
                        } else if ("showProgress".equals(tag)) {
                            showProgress = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup parent, final ActionConfig existingConfig) {
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into parent, which is why each view below is looked up
        // on parent.
        layoutInflater.inflate(R.layout.action_download_url, parent);

        final EditText urlEditText = (EditText) parent.findViewById(R.id.url_edit_text);
        final EditText directoryEditText = (EditText) parent.findViewById(R.id.directory_edit_text);
        final Button filePickerButton = (Button) parent.findViewById(R.id.directory_file_picker_button);
        final EditText filenameEditText = (EditText) parent.findViewById(R.id.filename_edit_text);
        final CheckBox showProgressCheckBox = (CheckBox) parent.findViewById(R.id.show_progress_notification_check_box);

        // Editing an existing action copies its raw templates into the fields; a new action gets
        // the defaults below.
        if (existingConfig instanceof DownloadUrlAction) {
            final DownloadUrlAction action = (DownloadUrlAction) existingConfig;

            urlEditText.setText(action.url);
            directoryEditText.setText(action.directory);
            showProgressCheckBox.setChecked(action.showProgress);
            filenameEditText.setText(action.filename);

        } else {
            urlEditText.setText("http://");
            // A new action defaults to the Download folder on external storage.
            directoryEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), "Download").getPath());
            showProgressCheckBox.setChecked(true);
            filenameEditText.setText("");
        }

        ScriptHelper.attach(activity.getApplicationContext(), urlEditText);
        ScriptHelper.attach(activity.getApplicationContext(), directoryEditText);
        ScriptHelper.attach(activity.getApplicationContext(), filenameEditText);

        // Opens a directory-only picker that starts at the current directory text.
        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(activity, FilePickerActivity.class);
                intent.putExtra("selectedFile", directoryEditText.getText().toString());
                intent.putExtra("selectDirectories", true);
                intent.putExtra("showFoldersOnly", true);

                // Request code 9 must match the case in onActivityResult that writes the chosen
                // directory back.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        // Keeps the default name in step with whatever is typed in any of the three fields.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                activity.setDefaultName(formatDisplayName(activity, urlEditText.getText().toString(),
                        directoryEditText.getText().toString(),
                        filenameEditText.getText().toString()));
            }
        };
        urlEditText.addTextChangedListener(textWatcher);
        directoryEditText.addTextChangedListener(textWatcher);
        filenameEditText.addTextChangedListener(textWatcher);

        // The fields were filled before the watchers were added, so the default name is set once
        // here for the starting values.
        activity.setDefaultName(formatDisplayName(activity, urlEditText.getText().toString(),
                directoryEditText.getText().toString(),
                filenameEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(final ActionActivity activity, final ViewGroup parent, final int requestCode,
                                 final int resultCode, final Intent data) {
        // Cancelled or failed picker results leave the directory field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 9:
                    if (data != null) {
                        final String selectedFile = data.getStringExtra("selectedFile");
                        if (selectedFile != null) {
                            // The field is looked up again on parent because the views from
                            // createEditorView are not kept.
                            final EditText directoryEditText = (EditText) parent.findViewById(R.id.directory_edit_text);
                            directoryEditText.setText(selectedFile);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void readEditorView(final ViewGroup parent) {
        url = ((EditText) parent.findViewById(R.id.url_edit_text)).getText().toString();
        directory = ((EditText) parent.findViewById(R.id.directory_edit_text)).getText().toString();
        showProgress = ((CheckBox) parent.findViewById(R.id.show_progress_notification_check_box)).isChecked();
        filename = ((EditText) parent.findViewById(R.id.filename_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final DownloadUrlAction action = (DownloadUrlAction) o;

        if (showProgress != action.showProgress) return false;
        if (!url.equals(action.url)) return false;
        if (!directory.equals(action.directory)) return false;
        return filename.equals(action.filename);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + directory.hashCode();
        result = 31 * result + filename.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(final StringMatcher searchStringMatcher) {
        return searchStringMatcher.matches(getName(),
                url,
                directory,
                filename);
    }

    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> requiredFeatures = super.getVariables();
        requiredFeatures.add(Variables.FILE_PATH);
        return requiredFeatures;
    }

    @Override
    public ArrayList<AffixWrapper> getEntries() {
        ArrayList<AffixWrapper> encodingFunctions = new ArrayList<>();
        encodingFunctions.add(new AffixWrapper("encodeURL(", ")"));
        encodingFunctions.add(new AffixWrapper("encodeURLForm(", ")"));
        return encodingFunctions;
    }
}
