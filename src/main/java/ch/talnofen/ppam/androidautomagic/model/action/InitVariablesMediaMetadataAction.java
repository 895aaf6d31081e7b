/*
 * Reads a media file's metadata into flow-local variables and provides the editor and XML
 * persistence for the single file path setting that drives it. At run time, execute checks the
 * Android version and then hands off to a BackgroundTask2. Its doInBackground resolves the path,
 * opens the file in a MediaMetadataRetriever and builds a map from variable key to value. Its
 * onFinished then merges that map into the flow context and calls flow.actionFinished with or
 * without an error. getVariables advertises the same keys, with the same API-level gates that the
 * extraction uses.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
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
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GpsCoordinateParser;
import ch.talnofen.ppam.androidautomagiclib.util.OrientationInputStream;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action that initializes variables with the metadata of a media file.
 */
public class InitVariablesMediaMetadataAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariablesMediaMetadataAction.class.getName());
    /**
     * Raw path as the user entered it; it may contain variable references that are only resolved
     * against the flow context at run time. It is persisted as the "path" element, compared in
     * equals and hashCode, and assumed non-null there.
     */
    private String filePath = "";

    /**
     * Returns a warning disclaimer below API 10 (GINGERBREAD_MR1), the same limit that execute
     * enforces, and null otherwise.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.GINGERBREAD_MR1) {
            return new Disclaimer(
                    Disclaimer.DisclaimerType.WARNING,
                    context.getString(
                            R.string.action_does_not_work_prior_to_api_version,
                            "2.3.3 (Gingerbread, API 10)"
                    )
            );
        } else {
            return null;
        }
    }

    /**
     * Uses the stored filePath, not the editor field, so the name reflects the last saved
     * configuration.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, filePath);
    }

    /**
     * Shared by getDefaultName and the editor's text watcher, so the live name shown while typing
     * is formatted exactly like the saved default name.
     */
    private String buildDisplayName(Context context, String filePath) {
        return context.getResources().getString(R.string.action_init_variables_media_metadata_default_name, filePath);
    }

    @Override
    public void execute(
            final Flow flow,
            final FlowContext flowContext,
            FlowConnection prevFlowConnection,
            final FlowItem flowItem,
            final ExecutionContext executionContext
    ) {
        final FlowContext currentFlowContext = flowContext;
        final ActionManagerService service = executionContext.getActionManager();

        // Below API 10 the flow is finished at once with an ActionException and no extraction is
        // attempted; otherwise the work moves into a background task.
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion < Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this)
                                + " this action does not work on Android API version < 2.3.3 (Gingerbread, API 10)"
                );
            }
            // Finishing with an exception still completes the action, so the flow engine gets
            // exactly one actionFinished for this run on this path.
            flow.actionFinished(
                    currentFlowContext,
                    prevFlowConnection,
                    (ActionElement) flowItem,
                    InitVariablesMediaMetadataAction.this,
                    new ActionException(service.getString(
                            R.string.action_does_not_work_prior_to_api_version,
                            "2.3.3 (Gingerbread, API 10)"
                    )),
                    executionContext
            );
        } else {
            executeMetadataExtraction(
                    flow,
                    flowContext,
                    prevFlowConnection,
                    flowItem,
                    executionContext
            );
        }
    }

    /**
     * Starts a task whose doInBackground returns the metadata map that onFinished later reads back
     * through getResult. All flow completion for the supported-version path happens in onFinished.
     */
    private void executeMetadataExtraction(
            final Flow flow,
            final FlowContext flowContext,
            final FlowConnection prevFlowConnection,
            final FlowItem flowItem,
            final ExecutionContext executionContext
    ) {
        final ActionManagerService service = executionContext.getActionManager();
        new BackgroundTask2<Object>() {

            @Override
            public Object doInBackground() throws IOException {
                return extractMetadata();
            }

            // Builds one map entry per metadata key; the retriever returns null for keys the file
            // lacks, and those entries are stored as null rather than left out. Exceptions from
            // setDataSource or from the retriever propagate out of doInBackground, and onFinished
            // handles them through getResult.
            public HashMap<String, Object> extractMetadata() throws IOException {

                // Variable references in the path are substituted here, so each run can target a
                // different file.
                final String resolvedFilePath = VariableResolver.formatWithFlowContext(
                        flowContext,
                        filePath
                );

                final Uri pathUri = Uri.parse(resolvedFilePath);
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                try {
                    // Uri.parse on a plain path such as "/sdcard/Music/a.mp3" yields a null
                    // scheme, so bare paths and file: URIs both go through the path overload of
                    // setDataSource.
                    if ((pathUri.getScheme() == null) || "file".equals(pathUri.getScheme())) {
                        metadataRetriever.setDataSource(resolvedFilePath);
                    } else if ("content".equals(pathUri.getScheme())) {
                        // content: URIs need a Context to reach the content resolver; the service
                        // supplies it.
                        metadataRetriever.setDataSource(service, Uri.parse(resolvedFilePath));
                    } else {
                        // Any other scheme, for example http, is treated as a remote URL; the
                        // overload taking a header map only exists from API 14, so older versions
                        // fail with an ActionException.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            setUrlDataSource(resolvedFilePath, metadataRetriever);
                        } else {
                            throw new ActionException("URLs require at least Android 4+");
                        }
                    }

                    HashMap<String, Object> result = new HashMap<String, Object>();
                    // Numeric-looking keys go through parseValue so flows receive numbers, while
                    // free-text keys such as album or artist are stored as the raw strings.
                    result.put(
                            Variables.MEDIA_CD_TRACK_NUMBER.getKey(),
                            parseValue(
                                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)
                            )
                    );
                    result.put(
                            Variables.MEDIA_ALBUM.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                    );
                    result.put(
                            Variables.MEDIA_ARTIST.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    );
                    result.put(
                            Variables.MEDIA_AUTHOR.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR)
                    );
                    result.put(
                            Variables.MEDIA_COMPOSER.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER)
                    );
                    // METADATA_KEY_DATE is a formatted string, so it is converted to epoch
                    // milliseconds by parseDateTime, or null when no pattern fits.
                    result.put(
                            Variables.MEDIA_DATE.getKey(),
                            parseDateTime(
                                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
                            )
                    );
                    result.put(
                            Variables.MEDIA_GENRE.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
                    );
                    result.put(
                            Variables.MEDIA_TITLE.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    );
                    result.put(
                            Variables.MEDIA_YEAR.getKey(),
                            parseValue(
                                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
                            )
                    );
                    result.put(
                            Variables.MEDIA_DURATION.getKey(),
                            parseValue(
                                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            )
                    );
                    result.put(
                            Variables.MEDIA_NUM_TRACKS.getKey(),
                            parseValue(
                                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS)
                            )
                    );
                    result.put(
                            Variables.MEDIA_WRITER.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER)
                    );
                    result.put(
                            Variables.MEDIA_MIMETYPE.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                    );
                    result.put(
                            Variables.MEDIA_ALBUMARTIST.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
                    );
                    result.put(
                            Variables.MEDIA_DISC_NUMBER.getKey(),
                            parseValue(
                                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER)
                            )
                    );
                    result.put(
                            Variables.MEDIA_COMPILATION.getKey(),
                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION)
                    );

                    // These checks use the same version gates as getVariables, so a key is only
                    // filled on versions where getVariables also reports it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        putApi14Metadata(metadataRetriever, result);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        putApi15Metadata(metadataRetriever, result);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        putApi17Metadata(metadataRetriever, result);
                    }

                    // Embedded artwork is optional; with no picture the album-art key is absent
                    // from the map entirely.
                    byte[] pictureBytes = metadataRetriever.getEmbeddedPicture();
                    if (pictureBytes != null) {
                        Bitmap bitmap = BitmapUtils.decodeOrientedBitmap(
                                new OrientationInputStream(new ByteArrayInputStream(pictureBytes)),
                                null,
                                null
                        );
                        // A decoded bitmap is registered with the execution context; when decoding
                        // yields null, the key is still put, with a null value.
                        if (bitmap != null) {
                            executionContext.trackBitmap(bitmap);
                        }
                        result.put(
                                Variables.MEDIA_ALBUM_ART.getKey(),
                                bitmap
                        );
                    }

                    return result;
                } finally {
                    // Runs on success and on every exception, so the retriever's native resources
                    // are always released before the map or error leaves this method.
                    metadataRetriever.release();
                }
            }

            // The header map is empty, so the URL is requested without extra HTTP headers.
            private void setUrlDataSource(final String resolvedFilePath, final MediaMetadataRetriever metadataRetriever) {
                metadataRetriever.setDataSource(
                        resolvedFilePath,
                        new HashMap<String, String>()
                );
            }

            // Returns null and non-numeric strings unchanged; for example "3" becomes the number
            // Values.asNumber produces, while "3/12" stays a string if Values.isNumeric rejects
            // it.
            private Object parseValue(final String value) {
                if ((value == null) || !Values.isNumeric(value)) {
                    return value;
                } else {
                    return Values.asNumber(value);
                }
            }

            // Yields true when the retriever returned any string for the key and false when it
            // returned null; the string's content is not inspected.
            private Boolean hasValue(final String value) {
                return value != null;
            }

            // Turns the retriever's location string into an android.location.Location, or returns
            // null when the value is absent or GpsCoordinateParser throws; parse failures are only
            // logged at FINE and never fail the action.
            private Object parseLocation(final String value) {
                if (value == null) {
                    return null;
                } else {
                    try {
                        GpsCoordinateParser gpsCoordinateParser = new GpsCoordinateParser(value);
                        // "Media" is just the provider label stored on the Location object.
                        Location location = new Location("Media");
                        location.setLatitude(gpsCoordinateParser.getLatitude());
                        location.setLongitude(gpsCoordinateParser.getLongitude());
                        // Altitude is only set when the string carried a third component, so
                        // Location.hasAltitude stays false otherwise.
                        if (gpsCoordinateParser.hasDistance()) {
                            location.setAltitude(gpsCoordinateParser.getDistance());
                        }
                        return location;
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, InitVariablesMediaMetadataAction.this)
                                            + " Could not parse location '" + value + "'"
                            );
                        }
                        return null;
                    }
                }
            }

            // Tries three patterns from most to least specific and returns the first match as
            // epoch milliseconds, parsed in the default time zone. For example,
            // "20150314T102030.000" matches the first pattern, and "2015" fails the first two and
            // matches the "yyyy" fallback, giving midnight on January 1 of that year.
            private Object parseDateTime(final String value) {
                if (value == null) {
                    return null;
                } else {
                    try {
                        // A new SimpleDateFormat is created per call because instances are not
                        // thread-safe and this runs inside the background task.
                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS");
                        dateTimeFormat.setLenient(true);
                        return dateTimeFormat.parse(value).getTime();
                    } catch (Exception e1) {
                        // Second attempt handles plain ISO dates such as "2015-03-14".
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            return dateFormat.parse(value).getTime();
                        } catch (Exception e2) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, InitVariablesMediaMetadataAction.this)
                                                + " Could not parse date/time '" + value + "'"
                                );
                            }
                            // Last resort for values holding only a year; when this also fails the
                            // date variable is set to null.
                            try {
                                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
                                return yearFormat.parse(value).getTime();
                            } catch (Exception e3) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, InitVariablesMediaMetadataAction.this)
                                                    + " Could not parse date/time '" + value + "'"
                                    );
                                }
                                return null;
                            }
                        }
                    }
                }
            }

            // Keys added in API 14; the caller only invokes this at that level or above.
            private void putApi14Metadata(final MediaMetadataRetriever metadataRetriever, final HashMap<String, Object> result) {
                result.put(
                        Variables.MEDIA_HAS_AUDIO.getKey(),
                        hasValue(
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
                        )
                );
                result.put(
                        Variables.MEDIA_HAS_VIDEO.getKey(),
                        hasValue(
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
                        )
                );
                result.put(
                        Variables.MEDIA_VIDEO_WIDTH.getKey(),
                        parseValue(
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        )
                );
                result.put(
                        Variables.MEDIA_VIDEO_HEIGHT.getKey(),
                        parseValue(
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        )
                );
                result.put(
                        Variables.MEDIA_BITRATE.getKey(),
                        parseValue(
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                        )
                );
            }

            // Location key added in API 15 (ICE_CREAM_SANDWICH_MR1).
            private void putApi15Metadata(final MediaMetadataRetriever metadataRetriever, final HashMap<String, Object> result) {
                result.put(
                        Variables.MEDIA_LOCATION.getKey(),
                        parseLocation(
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                        )
                );
            }

            // Rotation is stored as the raw string returned by the retriever, not converted by
            // parseValue.
            private void putApi17Metadata(final MediaMetadataRetriever metadataRetriever, final HashMap<String, Object> result) {
                result.put(
                        Variables.MEDIA_VIDEO_ROTATION.getKey(),
                        metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                );
            }

            // Every failure of the extraction ends here, including a null result and anything
            // thrown by getResult or variable merging. The flow is then finished with an
            // ActionException that wraps the cause, so it is never left unfinished.
            @SuppressWarnings("unchecked")
            @Override
            protected void onFinished() {
                try {
                    HashMap<String, Object> metadata = (HashMap<String, Object>) Preconditions.requireNonNull(getResult());

                    // putAllLocal writes into the flow's local scope, so entries with null values
                    // are also handed to it.
                    flowContext.getVariables().putAllLocal(metadata);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesMediaMetadataAction.this)
                                        + " failed",
                                e
                        );
                    }
                    // finishAction must be called exactly once per run. The success call is after
                    // the try block, so this call and the success call never both run.
                    flow.actionFinished(
                            flowContext,
                            prevFlowConnection,
                            (ActionElement) flowItem,
                            InitVariablesMediaMetadataAction.this,
                            new ActionException(
                                    "Could not extract media metadata, file format might not be supported",
                                    e
                            ),
                            executionContext
                    );
                    return;
                }

                // Reached only when the merge succeeded; a null error marks the action as
                // successful.
                flow.actionFinished(
                        flowContext,
                        prevFlowConnection,
                        (ActionElement) flowItem,
                        InitVariablesMediaMetadataAction.this,
                        null,
                        executionContext
                );
            }
        }.start();
    }

    /**
     * The element names written here must match the tag names checked in readXml, or saved
     * settings are lost on re-import.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportForWidget) throws IOException {
        // name and useDefaultName are inherited fields; they are written alongside this action's
        // own path.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "path").text(filePath).endTag("", "path");
    }

    /**
     * Reads child elements until the closing "action" tag, so the caller's parser is positioned
     * right after this action's element.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        int eventType;

        // currentTag remembers the last opened element so the following TEXT event can be routed
        // to the matching field; unknown tags are ignored.
        do {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // An element with no text produces no TEXT event, so the corresponding field
                    // keeps its previous value, for example "" for filePath.
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("path".equals(currentTag)) {
                            filePath = text;
                        }
                    }
                    break;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Returning on the closing "action" tag stops the loop before it consumes
                    // elements that belong to the next action.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag on every other end tag keeps whitespace between elements
                    // from being assigned to the field that just closed.
                    currentTag = null;
                    break;
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Inflates the editor layout into parent and wires the path field, the live default-name
     * update and the file picker button.
     */
    @Override
    public void createEditorView(
            final ActionActivity activity,
            ViewGroup parent,
            ActionConfig actionConfig
    ) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_init_variables_media_metadata, parent);

        final EditText filePathEditText = (EditText) parent.findViewById(R.id.file_path_edit_text);
        Button filePickerButton = (Button) parent.findViewById(R.id.file_picker_button);

        // When the config being edited is of another action type, the field starts empty instead
        // of reusing its values.
        if (actionConfig instanceof InitVariablesMediaMetadataAction) {
            InitVariablesMediaMetadataAction action = (InitVariablesMediaMetadataAction) actionConfig;
            filePathEditText.setText(action.filePath);
        } else {
            filePathEditText.setText("");
        }

        // Recomputes the default name on every edit so the editor shows the name the action would
        // get with the text as currently typed.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                activity.setDefaultName(buildDisplayName(activity, filePathEditText.getText().toString()));
            }
        };

        ScriptHelper.attach(activity.getApplicationContext(), filePathEditText);
        filePathEditText.addTextChangedListener(textWatcher);

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);

                // FilePickerActivity.extractPath reduces the field text to a path; the picker is
                // only preselected when that path is not blank.
                String fp = FilePickerActivity.extractPath(filePathEditText.getText().toString());
                if (!"".equals(fp.trim())) {
                    intent.putExtra("selectedFile", fp);
                }

                // Request code 9 is the value that onActivityResult checks to recognize this
                // picker's reply.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        // Sets the name once after the initial setText calls, because the watcher was not attached
        // when the field was first filled.
        activity.setDefaultName(buildDisplayName(activity, filePathEditText.getText().toString()));
    }

    /**
     * Only a RESULT_OK reply with request code 9 and a non-null "selectedFile" extra changes the
     * field; every other result is ignored.
     */
    @Override
    public void onActivityResult(
            ActionActivity activity,
            ViewGroup parent,
            int requestCode,
            int resultCode,
            Intent data
    ) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 9) {
                    if (data != null) {
                        String selectedFilePath = data.getStringExtra("selectedFile");
                        if (selectedFilePath != null) {
                            EditText filePathEditText = (EditText) parent.findViewById(R.id.file_path_edit_text);
                            // Setting the text fires the watcher added in createEditorView, so the
                            // default name follows the picked file.
                            filePathEditText.setText(selectedFilePath);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Copies the edited path into filePath; the text is stored raw, with variables still
     * unresolved.
     */
    @Override
    public void readEditorView(ViewGroup parent) {
        EditText filePathEditText = (EditText) parent.findViewById(R.id.file_path_edit_text);
        filePath = filePathEditText.getText().toString();
    }

    /**
     * Two actions are equal only when they share the exact class, pass the superclass comparison
     * and hold the same raw filePath.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        InitVariablesMediaMetadataAction that = (InitVariablesMediaMetadataAction) o;

        if (!filePath.equals(that.filePath)) {
            return false;
        }

        return true;
    }

    /**
     * Combines the superclass hash with filePath, matching the fields compared in equals.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + filePath.hashCode();
        return result;
    }

    /**
     * Lets a search hit on either the action's name or its configured path.
     */
    @Override
    public boolean matchesFilter(StringMatcher sm) {
        return sm.matches(getName(), filePath);
    }

    /**
     * Starts from the superclass set and adds every key that extractMetadata can put, so flow
     * editors can offer them.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> outputVariables = super.getVariables();
        outputVariables.add(Variables.MEDIA_CD_TRACK_NUMBER);
        outputVariables.add(Variables.MEDIA_ALBUM);
        outputVariables.add(Variables.MEDIA_ARTIST);
        outputVariables.add(Variables.MEDIA_AUTHOR);
        outputVariables.add(Variables.MEDIA_COMPOSER);
        outputVariables.add(Variables.MEDIA_DATE);
        outputVariables.add(Variables.MEDIA_GENRE);
        outputVariables.add(Variables.MEDIA_TITLE);
        outputVariables.add(Variables.MEDIA_YEAR);
        outputVariables.add(Variables.MEDIA_DURATION);
        outputVariables.add(Variables.MEDIA_NUM_TRACKS);
        outputVariables.add(Variables.MEDIA_WRITER);
        outputVariables.add(Variables.MEDIA_MIMETYPE);
        outputVariables.add(Variables.MEDIA_ALBUMARTIST);
        outputVariables.add(Variables.MEDIA_DISC_NUMBER);
        outputVariables.add(Variables.MEDIA_COMPILATION);

        // These gates mirror the API-level checks in extractMetadata; changing one side without
        // the other would advertise variables that are never set, or hide ones that are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            outputVariables.add(Variables.MEDIA_HAS_AUDIO);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            outputVariables.add(Variables.MEDIA_HAS_VIDEO);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            outputVariables.add(Variables.MEDIA_VIDEO_WIDTH);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            outputVariables.add(Variables.MEDIA_VIDEO_HEIGHT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            outputVariables.add(Variables.MEDIA_BITRATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            outputVariables.add(Variables.MEDIA_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            outputVariables.add(Variables.MEDIA_VIDEO_ROTATION);
        }

        // Listed unconditionally, although the variable is only set when the file has embedded
        // artwork.
        outputVariables.add(Variables.MEDIA_ALBUM_ART);

        return outputVariables;
    }

}
