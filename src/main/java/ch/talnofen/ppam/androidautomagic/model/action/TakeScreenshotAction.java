/*
 * Takes a screenshot as a flow action, and also supplies the action's editor screen and its XML
 * persistence. Execution first resolves the configured path against flow variables inside a
 * BackgroundTask2. When that finishes, it registers a callback and the system screen-capture
 * intent with ActivityResultProxyActivity under a fresh request code, then starts that proxy
 * activity. When the user grants capture, the callback sizes the output from the display's real
 * size and the chosen resolution, and hands a MediaProjection to ScreenshotRecorder, which writes
 * the target image and uses a temporary video in the external cache dir. Outcomes end the action
 * through flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.ActivityResultProxyActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ImageSize;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.ScreenshotRecorder;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DisplayHelper;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action that takes a screenshot of the screen and stores it in a file.
 */
public class TakeScreenshotAction extends Action {
    private static final Logger LOGGER = Logger.getLogger(TakeScreenshotAction.class.getName());

    /**
     * Request codes for the proxy activity start here and are handed out by post-increment in
     * takeScreenshot, so each capture request made in one process run gets its own code. Being
     * static, the counter is shared by all instances of this action.
     */
    private static int nextRequestCode = 1_000_000;

    /**
     * Selects the output size through scaleWidth/scaleHeight. The editor spinner is built in
     * ImageSize.values() order, so a spinner position equals the constant's ordinal. XML stores it
     * by enum name.
     */
    private ImageSize resolution = ImageSize.HD_720P;

    /**
     * Target image path, which may contain variable placeholders resolved at execution time. A
     * path without VirtualFile.ABSOLUTE_PATH_PREFIX is taken relative to external storage.
     */
    private String filePath = "";


    /**
     * Returns a warning disclaimer below API 21, where execute always fails, and null from API 21
     * on.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, filePath);
    }

    /**
     * Shared by getDefaultName and the editor's text watcher, so the suggested name follows the
     * path field while the user types.
     */
    private String buildDefaultName(Context context, String filePath) {
        return context.getResources().getString(
                R.string.action_take_screenshot_default_name, filePath);
    }

    /**
     * Below API 21 it finishes at once with an ActionException. Otherwise it returns as soon as
     * the capture request has started, and the flow is resumed later by one of the actionFinished
     * calls in takeScreenshot.
     */
    @Override
    public void execute(Flow flow,
                        final FlowContext context,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            flow.actionFinished(context, connection, (ActionElement) item, this,
                    new ActionException(context.getService().getString(
                            R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)")), executionContext);
        } else {
            takeScreenshot(flow, context, connection, item, executionContext);
        }
    }

    /**
     * Control passes through three stages: path resolution in the background task,
     * capture-permission request in onFinished, and recording in the proxy callback. Each stage
     * can end the action with an error.
     */
    private void takeScreenshot(Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {

        new BackgroundTask2() {
            @Override
            public Object doInBackground() {
                return resolveFile();
            }

            // For example, a resolved "Pictures/shot.png" becomes a file under the external
            // storage directory, while a value starting with the absolute prefix is used
            // unchanged.
            public VirtualFile resolveFile() {
                String resolvedFilePath = VariableResolver.formatWithFlowContext(context, filePath);

                if (!resolvedFilePath.startsWith(VirtualFile.ABSOLUTE_PATH_PREFIX)) {
                    return new VirtualFile(Environment.getExternalStorageDirectory(), resolvedFilePath);
                } else {
                    return new VirtualFile(resolvedFilePath);
                }
            }

            @Override
            protected void onFinished() {
                // If requireNonNull rejects a null result, or any later step throws, control
                // reaches the catch below. The action then finishes with that throwable.
                try {
                    final VirtualFile imageFile = Preconditions.requireNonNull((VirtualFile) getResult());

                    MediaProjectionManager systemService = (MediaProjectionManager) context.getService().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    Intent captureIntent = systemService.createScreenCaptureIntent();
                    // Captured as final so the callback can check that a delivered result belongs
                    // to this request.
                    final int requestCode = nextRequestCode++;
                    // The callback and the capture intent are registered before the proxy activity
                    // is started below.
                    ActivityResultProxyActivity.addRequest(requestCode, new ActivityResultProxyActivity.ResultCallback() {
                        @Override
                        public void onActivityResult(int proxyRequestCode, int resultCode, Intent data) {
                            // When the code differs, this callback does nothing, so this request
                            // does not end the action from here.
                            if (requestCode == proxyRequestCode) {
                                // A refusal or missing data takes the else branch. It sets status
                                // "cancel" and finishes without an error, so the flow continues.
                                if (resultCode == Activity.RESULT_OK && data != null) {
                                    MediaProjection mediaProjection = systemService.getMediaProjection(resultCode, data);

                                    ActionManagerService actionService = context.getService();
                                    Display display = ((WindowManager) actionService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                                    Point realSize = new Point();

                                    // getRealSize gives the full display size, including areas
                                    // taken by system decorations, so the capture covers the whole
                                    // screen.
                                    display.getRealSize(realSize);

                                    int width = resolution.scaleWidth(realSize.x, realSize.y);
                                    int height = resolution.scaleHeight(realSize.x, realSize.y);

                                    // Holds the temporary "TakeScreenshot.mp4" that
                                    // ScreenshotRecorder receives together with the image file.
                                    VirtualFile cacheDir = VirtualFile.fromFile(actionService.getExternalCacheDir());
                                    if (cacheDir == null) {
                                        if (LOGGER.isLoggable(Level.WARNING)) {
                                            LOGGER.log(Level.WARNING, "External cache dir currently not available");
                                        }
                                        // The action finishes with an error when the external
                                        // cache dir is unavailable.
                                        mediaProjection.stop();
                                        context.getVariables().set(Variables.SCREENSHOT_STATUS, "cancel");
                                        flow.actionFinished(context, connection, (ActionElement) item, TakeScreenshotAction.this,
                                                new ActionException("Could not take screenshot. External cache dir currently not available."), executionContext);
                                        return;
                                    }

                                    DisplayMetrics metrics = new DisplayMetrics();
                                    display.getMetrics(metrics);

                                    // Read before recording starts, so onError can choose its
                                    // message according to whether the screen was off at that
                                    // time.
                                    final int state = display.getState();

                                    // The third argument scales with the pixel count. For example,
                                    // a 720 * 1280 capture gives 720 * 1280 * 10 = 9,216,000.
                                    new ScreenshotRecorder(actionService,
                                            width, height, width * height * 10, metrics.densityDpi,
                                            mediaProjection,
                                            new VirtualFile(cacheDir, "TakeScreenshot.mp4"),
                                            imageFile,
                                            new ScreenshotRecorder.Callback() {
                                                @Override
                                                public void onError(Exception e) {
                                                    context.getVariables().set(Variables.SCREENSHOT_STATUS, "cancel");
                                                    // STATE_OFF means the screen was off, so the user is
                                                    // told to turn it on. Any other state suggests
                                                    // trying a different resolution.
                                                    if (state == Display.STATE_OFF) {
                                                        flow.actionFinished(context, connection, (ActionElement) item, TakeScreenshotAction.this,
                                                                new ActionException("Could not take screenshot. Please turn the screen on.", e), executionContext);
                                                    } else {
                                                        flow.actionFinished(context, connection, (ActionElement) item, TakeScreenshotAction.this,
                                                                new ActionException("Could not take screenshot. Please try another resolution.", e), executionContext);
                                                    }
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    context.getVariables().set(Variables.SCREENSHOT_STATUS, "ok");
                                                    // Publishes the resolved path, with variables
                                                    // substituted, rather than the configured template.
                                                    context.getVariables().set(Variables.SCREENSHOT_FILE, imageFile.getPath());
                                                    flow.actionFinished(context, connection, (ActionElement) item, TakeScreenshotAction.this, null, executionContext);
                                                }
                                            }
                                    ).start();
                                } else {
                                    context.getVariables().set(Variables.SCREENSHOT_STATUS, "cancel");
                                    flow.actionFinished(context, connection, (ActionElement) item, TakeScreenshotAction.this, null, executionContext);
                                }
                            }
                        }

                        // Failures reported by the proxy end the action with a wrapped error.
                        // SCREENSHOT_STATUS is not set on this path.
                        @Override
                        public void onError(Exception error) {
                            flow.actionFinished(context, connection, (ActionElement) item, TakeScreenshotAction.this,
                                    new ActionException("Could not take screenshot", error), executionContext);
                        }
                    }, captureIntent, null);
                    // The activity is started from a service context, which is why
                    // FLAG_ACTIVITY_NEW_TASK is required.
                    ActionManagerService service = executionContext.getActionManager();
                    Intent proxyIntent = new Intent(service, ActivityResultProxyActivity.class);
                    proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(proxyIntent);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, TakeScreenshotAction.this) + " failed", e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, TakeScreenshotAction.this, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes four elements whose tag names readXml matches exactly. The resolution is written as
     * its enum name, for ImageSize.valueOf to read back.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeVersion) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "resolution").text(String.valueOf(resolution.name())).endTag("", "resolution");
        serializer.startTag("", "path").text(filePath).endTag("", "path");
    }

    /**
     * Reads events until the closing "action" tag or the end of the document. Each text event is
     * assigned to the most recently opened tag. Resetting currentTag on every end tag keeps
     * whitespace between elements from overwriting fields. Unknown tags are ignored, and an
     * unknown resolution name makes valueOf throw.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("resolution".equals(currentTag)) {
                            resolution = ImageSize.valueOf(text);
                        } else if ("path".equals(currentTag)) {
                            filePath = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String tagName = parser.getName();
                    if ("action".equals(tagName)) {
                        return;
                    }
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup content, ActionConfig existingConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_take_screenshot, content);

        Spinner resolutionSpinner = (Spinner) content.findViewById(R.id.resolution_spinner);

        // Used only to preview, in each label, the pixel size that each resolution would produce
        // on this device.
        Point size = DisplayHelper.getDisplaySize(activity);

        final ImageSize[] resolutionValues = ImageSize.values();
        String[] resolutions = new String[resolutionValues.length];
        for (int i = 0, resolutionsLength = resolutionValues.length; i < resolutionsLength; i++) {
            ImageSize resolution = resolutionValues[i];
            // Each label is the localized resolution name followed by the scaled size in
            // parentheses, in values() order so that positions match ordinals.
            resolutions[i] = LocalizedLabels.getLabel("ScreenRecordingResolution." + resolution.name())
                    + " (" + resolution.scaleWidth(size.x, size.y) + " * " + resolution.scaleHeight(size.x, size.y) + ")";
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, resolutions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        resolutionSpinner.setAdapter(adapter);

        final EditText filePathEdit = (EditText) content.findViewById(R.id.file_path_edit_text);
        Button filePickerButton = (Button) content.findViewById(R.id.file_picker_button);

        // Shows an existing configuration. Otherwise it preselects HD_720P and suggests
        // screenshot.png in external storage.
        if (existingConfig instanceof TakeScreenshotAction) {
            TakeScreenshotAction screenshotAction = (TakeScreenshotAction) existingConfig;

            resolutionSpinner.setSelection(screenshotAction.resolution.ordinal());
            filePathEdit.setText(String.valueOf(screenshotAction.filePath));
        } else {
            resolutionSpinner.setSelection(ImageSize.HD_720P.ordinal());
            //noinspection deprecation
            filePathEdit.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/screenshot.png");
        }


        ScriptHelper.attach(activity.getApplicationContext(), filePathEdit);

        // Passes the current path to the picker only when it is not blank. Request code 9 is the
        // one onActivityResult checks.
        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                String filePath = filePathEdit.getText().toString();
                if (!"".equals(filePath.trim())) {
                    intent.putExtra("selectedFile", filePath);
                }
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        filePathEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, filePathEdit.getText().toString()));
            }
        });

        // Set once at startup, because the text watcher only fires on later edits.
        activity.setDefaultName(buildDefaultName(activity, filePathEdit.getText().toString()));
    }

    /**
     * Handles only the file-picker result (code 9, RESULT_OK, with data). Setting the text fires
     * the text watcher, which also refreshes the default name.
     */
    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup content, int requestCode,
                                 int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
            String filePath = data.getStringExtra("selectedFile");
            if (filePath != null) {
                EditText imageFileEdit = (EditText) content.findViewById(R.id.file_path_edit_text);
                imageFileEdit.setText(filePath);
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup content) {
        // Maps the spinner position back through values(), which relies on the order used to build
        // the labels.
        resolution = ImageSize.values()[((Spinner) content.findViewById(R.id.resolution_spinner)).getSelectedItemPosition()];
        filePath = ((EditText) content.findViewById(R.id.file_path_edit_text)).getText().toString();
    }

    /**
     * Two actions are equal only when the base class fields, the path and the resolution all
     * match. hashCode combines the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TakeScreenshotAction that = (TakeScreenshotAction) o;

        if (!filePath.equals(that.filePath)) return false;
        //noinspection RedundantIfStatement
        if (resolution != that.resolution) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + resolution.hashCode();
        result = 31 * result + filePath.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher searchTextMatcher) {
        // Searches both the action name and the raw, unresolved path.
        return searchTextMatcher.matches(getName(), filePath);
    }

    /**
     * Adds the status and file variables to the set returned by the base class, and returns that
     * same set.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> outputTypes = super.getVariables();
        outputTypes.add(Variables.SCREENSHOT_STATUS);
        outputTypes.add(Variables.SCREENSHOT_FILE);
        return outputTypes;
    }

    /**
     * The second flag is true only on API 29 (Q) and later. RequiredPermissions defines what the
     * two flags mean.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup content) {
        return new RequiredPermissions(
            false,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        );
    }
}
