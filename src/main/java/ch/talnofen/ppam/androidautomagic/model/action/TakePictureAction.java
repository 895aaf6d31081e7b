package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Takes a picture with the back or front camera, without a preview on screen, and stores the JPEG
 * in a file. The file path may contain variables.
 */
public class TakePictureAction extends Action {

    private boolean frontCamera = false;
    private String filePath = "/storage/emulated/0/Pictures/picture.jpg";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, filePath);
    }

    private String buildDefaultName(Context context, String filePath) {
        return context.getResources().getString(R.string.action_take_picture_default_name, filePath);
    }

    private static int findCamera(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final File file = new File(VariableResolver.formatWithFlowContext(flowContext, filePath));
        if (!PermissionUtils.hasStoragePermission(executionContext.getActionManager())) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("Can not store picture. Storage access is not granted."), executionContext);
            return;
        }
        int cameraId = findCamera(frontCamera);
        if (cameraId == -1) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("No camera found"), executionContext);
            return;
        }
        final Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("Could not open camera", e), executionContext);
            return;
        }
        try {
            // A camera takes no picture without a preview; an off-screen texture takes it.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            camera.release();
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("Could not open camera", e), executionContext);
            return;
        }
        try {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                camera.release();
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                    flow.actionFinished(flowContext, connection, (ActionElement) item, TakePictureAction.this, null, executionContext);
                } catch (IOException e) {
                    flow.actionFinished(flowContext, connection, (ActionElement) item, TakePictureAction.this,
                            new ActionException("Could not store picture in " + file, e), executionContext);
                }
            }
        });
        } catch (RuntimeException e) {
            camera.release();
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("Could not take picture", e), executionContext);
        }
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        return new RequiredPermissions(false, false, new Permission[]{Permission.CAMERA});
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "frontCamera").text(String.valueOf(frontCamera)).endTag("", "frontCamera");
        serializer.startTag("", "filePath").text(String.valueOf(filePath)).endTag("", "filePath");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
            } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(tagName)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(tagName)) {
                    name = text;
                } else if ("frontCamera".equals(tagName)) {
                    frontCamera = Boolean.parseBoolean(text);
                } else if ("filePath".equals(tagName)) {
                    filePath = text;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                tagName = null;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_take_picture, viewGroup);

        CheckBox frontCameraCheckBox = (CheckBox) viewGroup.findViewById(R.id.front_camera_check_box);
        final EditText filePathEditText = (EditText) viewGroup.findViewById(R.id.file_path_edit_text);
        if (actionConfig instanceof TakePictureAction) {
            frontCameraCheckBox.setChecked(((TakePictureAction) actionConfig).frontCamera);
            filePathEditText.setText(((TakePictureAction) actionConfig).filePath);
        } else {
            filePathEditText.setText(filePath);
        }
        filePathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, filePathEditText.getText().toString()));
            }
        });
        activity.setDefaultName(buildDefaultName(activity, filePathEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        frontCamera = ((CheckBox) viewGroup.findViewById(R.id.front_camera_check_box)).isChecked();
        filePath = ((EditText) viewGroup.findViewById(R.id.file_path_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TakePictureAction that = (TakePictureAction) o;
        return frontCamera == that.frontCamera && filePath.equals(that.filePath);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + (frontCamera ? 1 : 0)) + filePath.hashCode();
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), filePath);
    }
}
