/*
 * Runs a flow action that sets the device wallpaper from an image file, and provides the editor
 * that configures it. `execute` refuses the lock-screen target below API 24. Otherwise it starts a
 * background task that resolves flow variables in the path, streams the file into
 * `WallpaperManager`, and closes the stream. `onFinished` then stores the resolved path in
 * `WALLPAPER_PATH` on success and reports success or the error to the flow through
 * `actionFinished`. The target and path live in two fields that are saved to XML, read back by tag
 * name, and filled from an inflated layout whose spinner position indexes the enum. An image
 * picker launched with request code 9 fills the path field through `onActivityResult`.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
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
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetWallpaperAction extends Action {

    private static final Logger log = Logger.getLogger(SetWallpaperAction.class.getName());

    /**
     * The target screen, SYSTEM by default. The editor sets the spinner by `ordinal()` and reads
     * it back through `values()[position]`, so spinner entries must stay in enum declaration
     * order.
     */
    private WallpaperType wallpaperType = WallpaperType.SYSTEM;
    /**
     * The raw path as configured, which may contain variable expressions. It is resolved only at
     * execution time, and the resolved form is what goes into `WALLPAPER_PATH`.
     */
    private String path = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, wallpaperType, path);
    }

    /**
     * Takes type and path as parameters instead of reading the fields, so the editor can preview
     * the name from unsaved widget values. The label key is built from the constant name, for
     * example "WallpaperType.LOCK".
     */
    private String buildDefaultName(Context context, WallpaperType wallpaperType, String path) {
        return context.getString(R.string.action_set_wallpaper_default_name,
                LocalizedLabels.getLabel("WallpaperType." + wallpaperType.name()), PathUtils.getFileName(path));
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        // The action manager service serves as the `Context` both for the wallpaper manager and
        // for the error string below.
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(actionManager);

        // Targeting only the lock screen needs the flag-taking `setStream` overload, which exists
        // from API 24. Older devices finish the action at once with an `ActionException`, and no
        // background task is started.
        if (wallpaperType == WallpaperType.LOCK && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(
                            actionManager.getString(
                                    R.string.option_does_not_work_prior_to_api_version, "7.0 (Nougat, API 24)")),
                    executionContext);
        } else {
            new BackgroundTask2<Void>() {

                // Kept as a field of the task so `onFinished` can publish the exact path that was
                // used.
                private String resolvedPath;

                @Override
                public Void doInBackground() throws IOException {
                    resolvedPath = VariableResolver.formatWithFlowContext(context, path);

                    InputStream inputStream = null;
                    try {
                        // A path that cannot be opened throws `IOException` here, before any
                        // wallpaper call, so the current wallpaper stays untouched.
                        inputStream = new VirtualFile(resolvedPath).openInputStream();

                        if (wallpaperType == WallpaperType.LOCK) {
                            // API 24 or above, checked before starting the task
                            setLockStream(wallpaperManager, inputStream);
                        } else if (wallpaperType == WallpaperType.SYSTEM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // use specific wallpaper type on API24 and above,
                            // older version can only set one wallpaper
                            setSystemStream(wallpaperManager, inputStream);
                        } else {
                            // Reached only for SYSTEM below API 24, because LOCK is handled above
                            // and the enum has two values; the single-argument overload sets the
                            // one wallpaper those versions have.
                            wallpaperManager.setStream(inputStream);
                        }
                    } finally {
                        // Runs whether or not `setStream` threw, so the file stream is closed on
                        // every path out of the task.
                        FileUtils.closeQuietly(inputStream);
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // Called before the variable is set, so if it throws, the catch reports
                        // the error and `WALLPAPER_PATH` keeps its previous value.
                        getResult();

                        context.getVariables().set(Variables.WALLPAPER_PATH, resolvedPath);

                        flow.actionFinished(context, connection, (ActionElement) item, SetWallpaperAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (log.isLoggable(Level.SEVERE)) {
                            log.log(Level.SEVERE, LogFormatter.format(flow, SetWallpaperAction.this) + " Could not set wallpaper ", e);
                        }
                        flow.actionFinished(context, connection, (ActionElement) item, SetWallpaperAction.this, e, executionContext);
                    }
                }

            }.start();
        }
    }

    /**
     * Sets the wallpaper of the lock screen only (API 24 and above).
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void setLockStream(WallpaperManager wallpaperManager, InputStream inputStream) throws IOException {
        // Passing null as the crop hint uses the whole image, and false turns off backup of the
        // new wallpaper.
        wallpaperManager.setStream(inputStream, null, false, WallpaperManager.FLAG_LOCK);
    }

    /**
     * Sets the wallpaper of the home screen only (API 24 and above).
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void setSystemStream(WallpaperManager wallpaperManager, InputStream inputStream) throws IOException {
        wallpaperManager.setStream(inputStream, null, false, WallpaperManager.FLAG_SYSTEM);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport)
            throws IOException {
        // `readXml` matches elements by tag name, not by position, so the element order written
        // here does not matter for reading back.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "wallpaperType").text(wallpaperType.name()).endTag("", "wallpaperType");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "path").text(path).endTag("", "path");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Consumes parser events until the enclosing "action" element ends or the document ends,
        // assigning text to whichever known tag is open.
        String currentTag = null;
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                // text after an end tag belongs to no element
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("wallpaperType".equals(currentTag)) {
                        // A stored name that is not a constant makes `valueOf` throw
                        // `IllegalArgumentException`, which escapes `readXml` unchecked.
                        wallpaperType = WallpaperType.valueOf(text);
                    } else if ("path".equals(currentTag)) {
                        path = text;
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup container, ActionConfig currentActionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_wallpaper, container);

        final Spinner typeSpinner = container.findViewById(R.id.wallpaper_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, typeSpinner, "WallpaperType.Long.", WallpaperType.class);

        final EditText pathEditText = container.findViewById(R.id.file_path_edit_text);
        Button imagePickerButton = container.findViewById(R.id.file_picker_button);

        // Editing an existing configuration shows its values; any other config, including null,
        // gets SYSTEM and an empty path.
        if (currentActionConfig instanceof SetWallpaperAction) {
            final SetWallpaperAction action = (SetWallpaperAction) currentActionConfig;

            typeSpinner.setSelection(action.wallpaperType.ordinal());
            pathEditText.setText(action.path);
        } else {
            typeSpinner.setSelection(WallpaperType.SYSTEM.ordinal());
            pathEditText.setText("");
        }

        ScriptHelper.attach(activity.getApplicationContext(), pathEditText);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both listeners rebuild the default name from the live widget values, so the
                // preview tracks edits before `readEditorView` stores them.
                activity.setDefaultName(buildDefaultName(activity, WallpaperType.values()[typeSpinner.getSelectedItemPosition()], pathEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        imagePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 9 is the value `onActivityResult` checks for; the two must be
                // changed together.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });


        pathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, WallpaperType.values()[typeSpinner.getSelectedItemPosition()], pathEditText.getText().toString()));
            }
        });

        // Sets the default name once up front, so it is correct even if the user changes nothing.
        activity.setDefaultName(buildDefaultName(activity, WallpaperType.values()[typeSpinner.getSelectedItemPosition()], pathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup container, int requestCode, int resultCode, Intent data) {
        // Results with another request code or a non-OK result are ignored, leaving the path field
        // as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    // A null path, from a URI the helper cannot map to a path, leaves the field
                    // unchanged.
                    String path = ActivityResultHelper.getPath(activity, selectedImage);
                    if (path == null) {
                        return;
                    }

                    EditText pathEditText = container.findViewById(R.id.file_path_edit_text);
                    // Setting the text fires the path watcher, so the default name also follows
                    // the picked file.
                    pathEditText.setText(path);
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup container) {
        final Spinner listSpinner = container.findViewById(R.id.wallpaper_type_spinner);
        // Copies widget state into the fields; the spinner position becomes the enum constant by
        // index.
        wallpaperType = WallpaperType.values()[listSpinner.getSelectedItemPosition()];
        final EditText pathEditText = container.findViewById(R.id.file_path_edit_text);
        path = pathEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers superclass state plus target and path; `hashCode` below combines the
        // same values, so the two stay consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetWallpaperAction that = (SetWallpaperAction) o;

        if (wallpaperType != that.wallpaperType) return false;
        return path.equals(that.path);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + wallpaperType.hashCode();
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // Both the display name and the raw, unresolved path are offered to the filter.
        return filter.matches(getName(), path);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> permissions = super.getVariables();
        // Adds `WALLPAPER_PATH` to the set from the superclass, declaring it as a variable this
        // action sets on success.
        permissions.add(Variables.WALLPAPER_PATH);
        return permissions;
    }

    /**
     * Declaration order is part of the editor contract, because positions and ordinals are used
     * interchangeably.
     */
    @SuppressWarnings("unused")
    private enum WallpaperType {
        SYSTEM,
        LOCK,
    }

}
