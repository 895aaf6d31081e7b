/*
 * Transforms an image held in a flow variable as one action step, then writes the result back
 * under the same variable name. It can scale, rotate, mirror, center crop-scale, or crop to a
 * rectangle. Numeric settings are kept as strings so they can hold variable placeholders, which
 * are resolved only when the action runs. createEditorView fills the editor widgets and keeps the
 * visible section and default name current, and readEditorView copies the widgets back into the
 * fields. writeXml and readXml persist those same fields by tag name. execute builds the bitmap in
 * a BackgroundTask2, then stores it along with its width and height before reporting back to the
 * flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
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
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one configured image operation; only the fields belonging to the selected operation are
 * read at run time, but every field is persisted, edited and compared, so switching operations
 * keeps the other sections' values.
 */
public class ModifyImageAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(ModifyImageAction.class.getName());

    /**
     * Declaration order matters: the editor spinners are selected and read by ordinal, so
     * reordering constants changes which entry maps to which operation. The XML stores name()
     * instead, so renaming a constant makes readXml's valueOf throw for saved actions and changes
     * the label key looked up in buildDefaultName.
     */
    private enum ImageOperation {
        SCALE,
        ROTATE,
        MIRROR,
        CROP_SCALE,
        CROP_TO_SELECTION,
    }

    /**
     * Each constant maps to a fixed matrix rotation in createBitmap: +90, -90 or 180 degrees.
     */
    private enum RotateAmount {
        ROTATE_CW_90,
        ROTATE_CCW_90,
        ROTATE_180,
    }

    /**
     * Horizontal mirroring negates x and vertical mirroring negates y in createBitmap's matrix.
     */
    private enum MirrorType {
        MIRROR_HORIZONTALLY,
        MIRROR_VERTICALLY,
    }

    /**
     * Name of the flow variable that both supplies the source bitmap and receives the result; it
     * may contain placeholders, which are resolved per execution.
     */
    private String variableName = Variables.DEFAULT_VARIABLE.getKey();

    /**
     * These defaults must match the values set in createEditorView's else branch, so that a new
     * action and a fresh editor start out identical.
     */
    private ImageOperation operation = ImageOperation.SCALE;
    /**
     * With only width enabled, height follows the image's aspect ratio. If both are disabled,
     * SCALE returns the source bitmap unchanged.
     */
    private boolean scaleWidthEnabled = true;
    private String scaleWidthValue = "320";
    private boolean scaleHeightEnabled = false;
    private String scaleHeightValue = "240";
    private RotateAmount rotateAmount = RotateAmount.ROTATE_CW_90;
    private MirrorType mirrorType = MirrorType.MIRROR_HORIZONTALLY;
    /**
     * Target size passed to BitmapUtils.centerCropBitmap; both dimensions are always used, unlike
     * the optional scale pair.
     */
    private String cropScaleWidthValue = "320";
    private String cropScaleHeightValue = "240";
    /**
     * Crop rectangle origin and size in source pixels, resolved and truncated to int at run time
     * and handed to BitmapUtils.cropBitmap.
     */
    private String cropToSelectionXValue = "0";
    private String cropToSelectionYValue = "0";
    private String cropToSelectionWidthValue = "100";
    private String cropToSelectionHeightValue = "100";

    /**
     * Builds the list label from the stored fields; the editor instead calls buildDefaultName
     * directly with live widget values.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, variableName, operation, scaleWidthEnabled, scaleWidthValue, scaleHeightEnabled, scaleHeightValue, rotateAmount, mirrorType, cropScaleWidthValue, cropScaleHeightValue);
    }

    /**
     * Returns the localized default-name resource filled with the variable name and an operation
     * summary. For CROP_TO_SELECTION, or for SCALE with neither dimension enabled, no case assigns
     * a summary, so it stays empty.
     */
    private String buildDefaultName(Context context, String variable, ImageOperation operation, boolean scaleWidthEnabled, String scaleWidthValue, boolean scaleHeightEnabled, String scaleHeightValue, RotateAmount rotateAmount, MirrorType mirrorType, String cropScaleWidthValue, String cropScaleHeightValue) {
        String operationName = "";
        switch (operation) {
            case SCALE:
                // Example: width enabled as "320" and height disabled gives the operation label
                // followed by the width 320, with a fixed marker text shown in place of the height
                // number.
                if (scaleWidthEnabled && scaleHeightEnabled) {
                    operationName = LocalizedLabels.getLabel("ImageOperation." + operation.name()) + "(宽:" + scaleWidthValue + " ,高:" + scaleHeightValue + ")";
                } else if (scaleWidthEnabled) {
                    operationName = LocalizedLabels.getLabel("ImageOperation." + operation.name()) + "(宽:" + scaleWidthValue + " ,高:等比)";
                } else if (scaleHeightEnabled) {
                    operationName = LocalizedLabels.getLabel("ImageOperation." + operation.name()) + "(宽:等比, 高:" + scaleHeightValue + ")";
                }
                break;
            case ROTATE:
                // The bracketed part is the localized label for the chosen rotation, looked up
                // with the enum constant name as key.
                operationName = LocalizedLabels.getLabel("ImageOperation." + operation.name()) + "(" + LocalizedLabels.getLabel("RotateAmount." + rotateAmount.name()) + ")";
                break;
            case MIRROR:
                operationName = LocalizedLabels.getLabel("ImageOperation." + operation.name()) + "(" + LocalizedLabels.getLabel("MirrorType." + mirrorType.name()) + ")";
                break;
            case CROP_SCALE:
                // Both crop-scale dimensions are always shown, since that operation always uses
                // both.
                operationName = LocalizedLabels.getLabel("ImageOperation." + operation.name()) + "(宽:" + cropScaleWidthValue + " ,高:" + cropScaleHeightValue + ")";
                break;
        }
        // The variable is passed through as typed, so placeholders appear unresolved in the name.
        return context.getResources().getString(R.string.action_modify_image_default_name, variable, operationName);
    }

    /**
     * Schedules the transform and returns immediately; the outcome reaches the flow through
     * flow.actionFinished inside onFinished, not through this method's return.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        BackgroundTask2<Bitmap> task = new BackgroundTask2<Bitmap>() {
            // Set by createBitmap and read in onFinished, so the result is stored under the exact
            // name that was resolved when the source was read.
            String resolvedName;

            @Override
            public Bitmap doInBackground() {
                // Whatever this returns, or throws, is what getResult hands to onFinished.
                return createBitmap();
            }

            @SuppressWarnings("synthetic-access")
            public Bitmap createBitmap() {
                // Resolves the name first, before any check can throw.
                resolvedName = VariableResolver.formatWithFlowContext(flowContext, variableName);
                Object variableValue = flowContext.getVariables().get(resolvedName);
                // Also covers a missing variable, since a null value fails instanceof. The
                // resulting exception reaches onFinished's catch and is reported to the flow as
                // the action's failure.
                if (!(variableValue instanceof Bitmap)) {
                    throw new ActionException("Variable " + resolvedName + " does not contain an image");
                }

                Bitmap image = (Bitmap) variableValue;
                Bitmap resultBitmap = null;
                switch (operation) {
                    case SCALE:
                        // -1 marks a dimension as not requested; only enabled dimensions are
                        // resolved, so a placeholder in a disabled field is never evaluated.
                        int newWidth = -1;
                        if (scaleWidthEnabled) {
                            String resolvedScaleWidth = VariableResolver.formatWithFlowContext(flowContext, scaleWidthValue);

                            Number scaleWidthNumber = Values.asNumber(resolvedScaleWidth);
                            // intValue drops any fraction of the parsed number.
                            newWidth = scaleWidthNumber.intValue();
                        }

                        int newHeight = -1;
                        if (scaleHeightEnabled) {
                            String resolvedScaleHeight = VariableResolver.formatWithFlowContext(flowContext, scaleHeightValue);
                            Number scaleHeightNumber = Values.asNumber(resolvedScaleHeight);
                            newHeight = scaleHeightNumber.intValue();
                        }

                        // Reached only when at least one dimension was requested; otherwise the
                        // else branch hands back the same source bitmap object.
                        if (newWidth != -1 || newHeight != -1) {
                            // a missing dimension keeps the aspect ratio
                            if (newWidth != -1 && newHeight == -1) {
                                // Integer arithmetic truncates. A 1000x750 image scaled to width
                                // 320 gets 320*750/1000 = 240, and a 1000x333 image gets
                                // 106560/1000 = 106.
                                newHeight = newWidth * image.getHeight() / image.getWidth();
                            } else if (newHeight != -1 && newWidth == -1) {
                                // Mirror of the width case: a 1000x750 image with height 240 gets
                                // width 240*1000/750 = 320.
                                newWidth = newHeight * image.getWidth() / image.getHeight();
                            }
                            // The final argument turns on bilinear filtering when resizing.
                            resultBitmap = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
                        } else {
                            resultBitmap = image;
                        }
                        break;
                    case ROTATE:
                        // A fresh Matrix per operation; the MIRROR case reassigns this same local,
                        // which is declared here in the shared switch scope.
                        Matrix m = new Matrix();
                        switch (rotateAmount) {
                            case ROTATE_CW_90:
                                m.postRotate(90);
                                break;
                            case ROTATE_CCW_90:
                                m.postRotate(-90);
                                break;
                            case ROTATE_180:
                                m.postRotate(180);
                                break;
                        }
                        // createBitmap maps the full source through the matrix and shifts the
                        // result into positive coordinates, so a 90-degree turn of 400x300 yields
                        // 300x400 with no manual translation.
                        resultBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
                        break;
                    case MIRROR:
                        m = new Matrix();
                        switch (mirrorType) {
                            case MIRROR_HORIZONTALLY:
                                // A scale of -1 flips around the origin; createBitmap repositions
                                // the flipped pixels, so the output keeps the source size.
                                m.postScale(-1f, 1f);
                                break;
                            case MIRROR_VERTICALLY:
                                m.postScale(1f, -1f);
                                break;
                        }
                        resultBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
                        break;
                    case CROP_SCALE:
                        String resolvedCropScaleWidth = VariableResolver.formatWithFlowContext(flowContext, cropScaleWidthValue);

                        Number cropScaleWidthNumber = Values.asNumber(resolvedCropScaleWidth);
                        // Unlike SCALE, both crop-scale dimensions are always resolved and used.
                        int cropScaleWidth = cropScaleWidthNumber.intValue();

                        String resolvedCropScaleHeight = VariableResolver.formatWithFlowContext(flowContext, cropScaleHeightValue);

                        Number cropScaleHeightNumber = Values.asNumber(resolvedCropScaleHeight);
                        int cropScaleHeight = cropScaleHeightNumber.intValue();

                        // The resizing and cropping themselves happen in BitmapUtils; this case
                        // only resolves the two target dimensions.
                        resultBitmap = BitmapUtils.centerCropBitmap(image, cropScaleWidth, cropScaleHeight);
                        break;
                    // All four rectangle values are resolved from placeholders on each run, so the
                    // selection can depend on earlier flow results.
                    case CROP_TO_SELECTION:
                        String resolvedCropSelectionX = VariableResolver.formatWithFlowContext(flowContext, cropToSelectionXValue);

                        Number cropSelectionXNumber = Values.asNumber(resolvedCropSelectionX);
                        int cropSelectionX = cropSelectionXNumber.intValue();

                        String resolvedCropSelectionY = VariableResolver.formatWithFlowContext(flowContext, cropToSelectionYValue);

                        Number cropSelectionYNumber = Values.asNumber(resolvedCropSelectionY);
                        int cropSelectionY = cropSelectionYNumber.intValue();

                        String resolvedCropSelectionWidth = VariableResolver.formatWithFlowContext(flowContext, cropToSelectionWidthValue);

                        Number cropSelectionWidthNumber = Values.asNumber(resolvedCropSelectionWidth);
                        int cropSelectionWidth = cropSelectionWidthNumber.intValue();

                        String resolvedCropSelectionHeight = VariableResolver.formatWithFlowContext(flowContext, cropToSelectionHeightValue);

                        Number cropSelectionHeightNumber = Values.asNumber(resolvedCropSelectionHeight);
                        int cropSelectionHeight = cropSelectionHeightNumber.intValue();

                        // The rectangle is passed as resolved, with no clamping to the image
                        // bounds here.
                        resultBitmap = BitmapUtils.cropBitmap(image, cropSelectionX, cropSelectionY, cropSelectionWidth, cropSelectionHeight);
                        break;
                }
                return resultBitmap;
            }

            // Completion step: it stores the produced bitmap and reports either success or failure
            // to the flow.
            @SuppressWarnings("synthetic-access")
            @Override
            protected void onFinished() {
                try {
                    // getResult yields what doInBackground returned. Any failure thrown here or
                    // below falls into the catch and is reported as an ActionException.
                    Bitmap result = getResult();
                    // Overwrites the source variable; a null result is stored as null as well.
                    flowContext.getVariables().set(resolvedName, result);
                    // The size variables and the bitmap tracking are updated only for a real
                    // bitmap, so a null result leaves the previous width and height values in
                    // place.
                    if (result != null) {
                        executionContext.trackBitmap(result);
                        // Stored as long, matching the value type used for these numeric
                        // variables.
                        flowContext.getVariables().set(Variables.IMAGE_WIDTH, (long) result.getWidth());
                        flowContext.getVariables().set(Variables.IMAGE_HEIGHT, (long) result.getHeight());
                    }
                    // A null exception argument tells the flow that this action succeeded.
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ModifyImageAction.this, null, executionContext);
                } catch (Throwable t) {
                    // Logs at FINE only; the failure is still passed on to the flow below in every
                    // case.
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, ModifyImageAction.this), t);
                    }
                    // Wraps the throwable so the flow always receives an ActionException that
                    // carries the original as its cause.
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ModifyImageAction.this, new ActionException(t.getMessage(), t), executionContext);
                }
            }
        };

        // Nothing runs until start is called; the anonymous task's fields and callbacks are all
        // set up before this.
        task.start();
    }

    /**
     * Writes one child element per setting; each tag name here must match a branch in readXml, or
     * that value is lost on reload.
     */
    @Override
    public void writeXml(ActionManagerService amService, XmlSerializer serializer, boolean compressed) throws IOException {
        // Booleans are written as "true" or "false" text, which readXml parses back with
        // Boolean.parseBoolean.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
        // Enums are written by constant name, not ordinal, so saved files survive reordering but
        // not renaming.
        serializer.startTag("", "operation").text(operation.name()).endTag("", "operation");
        serializer.startTag("", "scaleWidth").text(String.valueOf(scaleWidthEnabled)).endTag("", "scaleWidth");
        serializer.startTag("", "scaleWidthValue").text(scaleWidthValue).endTag("", "scaleWidthValue");
        serializer.startTag("", "scaleHeight").text(String.valueOf(scaleHeightEnabled)).endTag("", "scaleHeight");
        serializer.startTag("", "scaleHeightValue").text(scaleHeightValue).endTag("", "scaleHeightValue");
        serializer.startTag("", "rotateAmount").text(rotateAmount.name()).endTag("", "rotateAmount");
        serializer.startTag("", "mirrorType").text(mirrorType.name()).endTag("", "mirrorType");
        serializer.startTag("", "cropScaleWidthValue").text(cropScaleWidthValue).endTag("", "cropScaleWidthValue");
        serializer.startTag("", "cropScaleHeightValue").text(cropScaleHeightValue).endTag("", "cropScaleHeightValue");
        serializer.startTag("", "cropToSelectionXValue").text(cropToSelectionXValue).endTag("", "cropToSelectionXValue");
        serializer.startTag("", "cropToSelectionYValue").text(cropToSelectionYValue).endTag("", "cropToSelectionYValue");
        serializer.startTag("", "cropToSelectionWidthValue").text(cropToSelectionWidthValue).endTag("", "cropToSelectionWidthValue");
        serializer.startTag("", "cropToSelectionHeightValue").text(cropToSelectionHeightValue).endTag("", "cropToSelectionHeightValue");
    }

    /**
     * Reads child elements until the closing "action" tag or the document end, assigning each
     * element's text to the field matching its tag. Unknown tags are ignored, and settings whose
     * elements are absent keep their current values.
     */
    @Override
    public void readXml(ActionManagerService amService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            // Any pull-parser exception propagates to the caller, leaving the fields read so far
            // already assigned.
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (event == XmlPullParser.END_TAG) {
                // Only the enclosing action's end tag stops the loop; other end tags just close a
                // setting.
                if ("action".equals(parser.getName())) {
                    break;
                }
                // Clearing the tag means whitespace text between elements is not assigned to the
                // previous setting.
                currentTag = null;
            } else if (event == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (event == XmlPullParser.TEXT) {
                String text = parser.getText();
                // Text is applied only while inside a setting element; an element with empty
                // content produces no text event, so its field keeps its prior value.
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("variable".equals(currentTag)) {
                        variableName = text;
                    } else if ("operation".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException for an unknown constant name,
                        // which aborts the whole read.
                        operation = ImageOperation.valueOf(text);
                    } else if ("scaleWidth".equals(currentTag)) {
                        scaleWidthEnabled = Boolean.parseBoolean(text);
                    } else if ("scaleWidthValue".equals(currentTag)) {
                        scaleWidthValue = text;
                    } else if ("scaleHeight".equals(currentTag)) {
                        scaleHeightEnabled = Boolean.parseBoolean(text);
                    } else if ("scaleHeightValue".equals(currentTag)) {
                        scaleHeightValue = text;
                    } else if ("rotateAmount".equals(currentTag)) {
                        rotateAmount = RotateAmount.valueOf(text);
                    } else if ("mirrorType".equals(currentTag)) {
                        mirrorType = MirrorType.valueOf(text);
                    } else if ("cropScaleWidthValue".equals(currentTag)) {
                        cropScaleWidthValue = text;
                    } else if ("cropScaleHeightValue".equals(currentTag)) {
                        cropScaleHeightValue = text;
                    } else if ("cropToSelectionXValue".equals(currentTag)) {
                        cropToSelectionXValue = text;
                    } else if ("cropToSelectionYValue".equals(currentTag)) {
                        cropToSelectionYValue = text;
                    } else if ("cropToSelectionWidthValue".equals(currentTag)) {
                        cropToSelectionWidthValue = text;
                    } else if ("cropToSelectionHeightValue".equals(currentTag)) {
                        cropToSelectionHeightValue = text;
                    }
                }
            }
        }
    }

    /**
     * Inflates the editor, fills it from config when config is a ModifyImageAction or otherwise
     * from defaults, then wires listeners. Order matters: values are set before the listeners are
     * attached, so filling the widgets triggers no name updates, and the final call sets the
     * initial default name.
     */
    @Override
    public void createEditorView(ActionActivity context, ViewGroup actionSettingsView, ActionConfig config) {
        final ActionActivity activity = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_modify_image, actionSettingsView);

        final EditText variableEdit = actionSettingsView.findViewById(R.id.variable_edit_text);
        final Spinner operationSpinner = actionSettingsView.findViewById(R.id.image_operation_type_spinner);
        // The spinner is filled with enum constants under the given label prefix; later code
        // indexes values() by spinner position, which assumes the entries follow declaration
        // order.
        SpinnerUtils.populateEnumSpinner(context, operationSpinner, "ImageOperation.", ImageOperation.class);
        final LinearLayout scaleSettingsLayout = actionSettingsView.findViewById(R.id.scale_settings_linear_layout);
        final CheckBox scaleWidthCheckBox = actionSettingsView.findViewById(R.id.scale_width_check_box);
        final EditText scaleWidthEdit = actionSettingsView.findViewById(R.id.scale_width_edit_text);
        final CheckBox scaleHeightCheckBox = actionSettingsView.findViewById(R.id.scale_height_check_box);
        final EditText scaleHeightEdit = actionSettingsView.findViewById(R.id.scale_height_edit_text);
        final LinearLayout rotateSettingsLayout = actionSettingsView.findViewById(R.id.rotate_settings_linear_layout);
        final Spinner rotateAmountSpinner = actionSettingsView.findViewById(R.id.image_rotate_amount_spinner);
        SpinnerUtils.populateEnumSpinner(context, rotateAmountSpinner, "RotateAmount.", RotateAmount.class);
        final LinearLayout flipSettingsLayout = actionSettingsView.findViewById(R.id.flip_settings_linear_layout);
        final Spinner flipTypeSpinner = actionSettingsView.findViewById(R.id.image_flip_type_spinner);
        SpinnerUtils.populateEnumSpinner(context, flipTypeSpinner, "MirrorType.", MirrorType.class);
        final LinearLayout cropScaleSettingsLayout = actionSettingsView.findViewById(R.id.crop_scale_settings_linear_layout);
        final EditText cropScaleWidthEdit = actionSettingsView.findViewById(R.id.crop_scale_width_edit_text);
        final EditText cropScaleHeightEdit = actionSettingsView.findViewById(R.id.crop_scale_height_edit_text);
        final LinearLayout cropToSelectionSettingsLayout = actionSettingsView.findViewById(R.id.crop_to_selection_settings_linear_layout);
        final EditText cropToSelectionXEdit = actionSettingsView.findViewById(R.id.crop_to_selection_x_edit_text);
        final EditText cropToSelectionYEdit = actionSettingsView.findViewById(R.id.crop_to_selection_y_edit_text);
        final EditText cropToSelectionWidthEdit = actionSettingsView.findViewById(R.id.crop_to_selection_width_edit_text);
        final EditText cropToSelectionHeightEdit = actionSettingsView.findViewById(R.id.crop_to_selection_height_edit_text);

        // Any other config type, including null, falls through to the default values.
        if (config instanceof ModifyImageAction) {
            ModifyImageAction action = (ModifyImageAction) config;
            variableEdit.setText(action.variableName);
            // Selection is by ordinal, the same index that readEditorView and the listeners
            // convert back with values().
            operationSpinner.setSelection(action.operation.ordinal());
            scaleWidthCheckBox.setChecked(action.scaleWidthEnabled);
            scaleWidthEdit.setText(action.scaleWidthValue);
            scaleHeightCheckBox.setChecked(action.scaleHeightEnabled);
            scaleHeightEdit.setText(action.scaleHeightValue);
            rotateAmountSpinner.setSelection(action.rotateAmount.ordinal());
            flipTypeSpinner.setSelection(action.mirrorType.ordinal());
            cropScaleWidthEdit.setText(action.cropScaleWidthValue);
            cropScaleHeightEdit.setText(action.cropScaleHeightValue);
            cropToSelectionXEdit.setText(action.cropToSelectionXValue);
            cropToSelectionYEdit.setText(action.cropToSelectionYValue);
            cropToSelectionWidthEdit.setText(action.cropToSelectionWidthValue);
            cropToSelectionHeightEdit.setText(action.cropToSelectionHeightValue);
        } else {
            variableEdit.setText(Variables.DEFAULT_VARIABLE.getKey());
            operationSpinner.setSelection(ImageOperation.SCALE.ordinal());
            scaleWidthCheckBox.setChecked(true);
            scaleWidthEdit.setText("320");
            scaleHeightCheckBox.setChecked(false);
            scaleHeightEdit.setText("240");
            rotateAmountSpinner.setSelection(RotateAmount.ROTATE_CW_90.ordinal());
            flipTypeSpinner.setSelection(MirrorType.MIRROR_HORIZONTALLY.ordinal());
            cropScaleWidthEdit.setText("320");
            cropScaleHeightEdit.setText("240");
            cropToSelectionXEdit.setText("0");
            cropToSelectionYEdit.setText("0");
            cropToSelectionWidthEdit.setText("100");
            cropToSelectionHeightEdit.setText("100");
        }

        // Called once here because listeners are not attached yet, so the correct section must be
        // shown explicitly for the loaded values.
        updateSettingsVisibility(operationSpinner, scaleSettingsLayout, scaleWidthCheckBox, scaleWidthEdit, scaleHeightCheckBox, scaleHeightEdit, rotateSettingsLayout, flipSettingsLayout, cropScaleSettingsLayout, cropToSelectionSettingsLayout);

        // The crop-to-selection fields get the script helper too, even though they have no text
        // watcher; their values never appear in the default name.
        ScriptHelper.attach(context, variableEdit);
        ScriptHelper.attach(context, scaleWidthEdit);
        ScriptHelper.attach(context, scaleHeightEdit);
        ScriptHelper.attach(context, cropScaleWidthEdit);
        ScriptHelper.attach(context, cropScaleHeightEdit);
        ScriptHelper.attach(context, cropToSelectionXEdit);
        ScriptHelper.attach(context, cropToSelectionYEdit);
        ScriptHelper.attach(context, cropToSelectionWidthEdit);
        ScriptHelper.attach(context, cropToSelectionHeightEdit);

        // Shared by all three spinners: any selection change re-evaluates section visibility and
        // the default name from the current widget values.
        final AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSettingsVisibility(
                        operationSpinner,
                        scaleSettingsLayout,
                        scaleWidthCheckBox,
                        scaleWidthEdit,
                        scaleHeightCheckBox,
                        scaleHeightEdit,
                        rotateSettingsLayout,
                        flipSettingsLayout,
                        cropScaleSettingsLayout,
                        cropToSelectionSettingsLayout
                );

                // The live widget values pass through EditTextValidator before reaching
                // buildDefaultName; the fields themselves are only updated in readEditorView.
                activity.setDefaultName(buildDefaultName(
                        activity,
                        EditTextValidator.validateVariableName(variableEdit, true),
                        ImageOperation.values()[operationSpinner.getSelectedItemPosition()],
                        scaleWidthCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        scaleHeightCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleHeightEdit, 0, Integer.MAX_VALUE, 240, true),
                        RotateAmount.values()[rotateAmountSpinner.getSelectedItemPosition()],
                        MirrorType.values()[flipTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateIntField(cropScaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        EditTextValidator.validateIntField(cropScaleHeightEdit, 0, Integer.MAX_VALUE, 240, true)
                ));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // Shared by both scale checkboxes; toggling one enables or disables its edit field through
        // updateSettingsVisibility and changes the summary between a number and the aspect-ratio
        // marker.
        final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSettingsVisibility(
                        operationSpinner,
                        scaleSettingsLayout,
                        scaleWidthCheckBox,
                        scaleWidthEdit,
                        scaleHeightCheckBox,
                        scaleHeightEdit,
                        rotateSettingsLayout,
                        flipSettingsLayout,
                        cropScaleSettingsLayout,
                        cropToSelectionSettingsLayout
                );

                activity.setDefaultName(buildDefaultName(
                        activity,
                        EditTextValidator.validateVariableName(variableEdit, true),
                        ImageOperation.values()[operationSpinner.getSelectedItemPosition()],
                        scaleWidthCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        scaleHeightCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleHeightEdit, 0, Integer.MAX_VALUE, 240, true),
                        RotateAmount.values()[rotateAmountSpinner.getSelectedItemPosition()],
                        MirrorType.values()[flipTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateIntField(cropScaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        EditTextValidator.validateIntField(cropScaleHeightEdit, 0, Integer.MAX_VALUE, 240, true)
                ));
            }
        };

        scaleWidthCheckBox.setOnCheckedChangeListener(checkedListener);
        // Text watchers are attached only to the fields that feed buildDefaultName; the
        // crop-to-selection edits have none.
        scaleWidthEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(
                        activity,
                        EditTextValidator.validateVariableName(variableEdit, true),
                        ImageOperation.values()[operationSpinner.getSelectedItemPosition()],
                        scaleWidthCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        scaleHeightCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleHeightEdit, 0, Integer.MAX_VALUE, 240, true),
                        RotateAmount.values()[rotateAmountSpinner.getSelectedItemPosition()],
                        MirrorType.values()[flipTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateIntField(cropScaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        EditTextValidator.validateIntField(cropScaleHeightEdit, 0, Integer.MAX_VALUE, 240, true)
                ));
            }
        });

        scaleHeightCheckBox.setOnCheckedChangeListener(checkedListener);
        scaleHeightEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(
                        activity,
                        EditTextValidator.validateVariableName(variableEdit, true),
                        ImageOperation.values()[operationSpinner.getSelectedItemPosition()],
                        scaleWidthCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        scaleHeightCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleHeightEdit, 0, Integer.MAX_VALUE, 240, true),
                        RotateAmount.values()[rotateAmountSpinner.getSelectedItemPosition()],
                        MirrorType.values()[flipTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateIntField(cropScaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        EditTextValidator.validateIntField(cropScaleHeightEdit, 0, Integer.MAX_VALUE, 240, true)
                ));
            }
        });

        // Crop-scale edits affect only the CROP_SCALE summary, but the name is rebuilt from all
        // widgets every time.
        cropScaleHeightEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(
                        activity,
                        EditTextValidator.validateVariableName(variableEdit, true),
                        ImageOperation.values()[operationSpinner.getSelectedItemPosition()],
                        scaleWidthCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        scaleHeightCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleHeightEdit, 0, Integer.MAX_VALUE, 240, true),
                        RotateAmount.values()[rotateAmountSpinner.getSelectedItemPosition()],
                        MirrorType.values()[flipTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateIntField(cropScaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        EditTextValidator.validateIntField(cropScaleHeightEdit, 0, Integer.MAX_VALUE, 240, true)
                ));
            }
        });

        cropScaleWidthEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(
                        activity,
                        EditTextValidator.validateVariableName(variableEdit, true),
                        ImageOperation.values()[operationSpinner.getSelectedItemPosition()],
                        scaleWidthCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        scaleHeightCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleHeightEdit, 0, Integer.MAX_VALUE, 240, true),
                        RotateAmount.values()[rotateAmountSpinner.getSelectedItemPosition()],
                        MirrorType.values()[flipTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateIntField(cropScaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        EditTextValidator.validateIntField(cropScaleHeightEdit, 0, Integer.MAX_VALUE, 240, true)
                ));
            }
        });

        // Attached after the selections were set, so the initial setSelection calls do not trigger
        // this listener.
        operationSpinner.setOnItemSelectedListener(itemListener);
        rotateAmountSpinner.setOnItemSelectedListener(itemListener);
        flipTypeSpinner.setOnItemSelectedListener(itemListener);

        // The variable field is attached a second time here, this time with the application
        // context.
        ScriptHelper.attach(context.getApplicationContext(), variableEdit);
        variableEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(
                        activity,
                        EditTextValidator.validateVariableName(variableEdit, true),
                        ImageOperation.values()[operationSpinner.getSelectedItemPosition()],
                        scaleWidthCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        scaleHeightCheckBox.isChecked(),
                        EditTextValidator.validateIntField(scaleHeightEdit, 0, Integer.MAX_VALUE, 240, true),
                        RotateAmount.values()[rotateAmountSpinner.getSelectedItemPosition()],
                        MirrorType.values()[flipTypeSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateIntField(cropScaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                        EditTextValidator.validateIntField(cropScaleHeightEdit, 0, Integer.MAX_VALUE, 240, true)
                ));
            }
        });

        // Sets the initial default name for the loaded or default values, since no listener has
        // fired yet.
        context.setDefaultName(buildDefaultName(
                context,
                EditTextValidator.validateVariableName(variableEdit, true),
                ImageOperation.values()[operationSpinner.getSelectedItemPosition()],
                scaleWidthCheckBox.isChecked(),
                EditTextValidator.validateIntField(scaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                scaleHeightCheckBox.isChecked(),
                EditTextValidator.validateIntField(scaleHeightEdit, 0, Integer.MAX_VALUE, 240, true),
                RotateAmount.values()[rotateAmountSpinner.getSelectedItemPosition()],
                MirrorType.values()[flipTypeSpinner.getSelectedItemPosition()],
                EditTextValidator.validateIntField(cropScaleWidthEdit, 0, Integer.MAX_VALUE, 320, true),
                EditTextValidator.validateIntField(cropScaleHeightEdit, 0, Integer.MAX_VALUE, 240, true)
        ));
    }

    /**
     * Shows exactly one settings layout for the selected operation and hides the other four. Only
     * the SCALE case updates the enabled state of the width and height edits; in other cases they
     * are hidden and their enabled state is left as it was.
     */
    private void updateSettingsVisibility(
            final Spinner operationSpinner,
            final LinearLayout scaleSettingsLayout,
            final CheckBox scaleWidthCheckBox,
            final EditText scaleWidthEdit,
            final CheckBox scaleHeightCheckBox,
            final EditText scaleHeightEdit,
            final LinearLayout rotateSettingsLayout,
            final LinearLayout flipSettingsLayout,
            final LinearLayout cropScaleSettingsLayout,
            final LinearLayout cropToSelectionSettingsLayout
    ) {
        // Maps the spinner position back to the enum by ordinal; an empty selection would give
        // position -1 and fail here.
        ImageOperation selectedOperation = ImageOperation.values()[operationSpinner.getSelectedItemPosition()];
        switch (selectedOperation) {
            case SCALE:
                scaleSettingsLayout.setVisibility(View.VISIBLE);
                rotateSettingsLayout.setVisibility(View.GONE);
                flipSettingsLayout.setVisibility(View.GONE);
                cropScaleSettingsLayout.setVisibility(View.GONE);
                cropToSelectionSettingsLayout.setVisibility(View.GONE);
                // Each edit follows its checkbox, so a disabled dimension cannot be typed into
                // while it is ignored at run time.
                scaleWidthEdit.setEnabled(scaleWidthCheckBox.isChecked());
                scaleHeightEdit.setEnabled(scaleHeightCheckBox.isChecked());
                break;
            case ROTATE:
                scaleSettingsLayout.setVisibility(View.GONE);
                rotateSettingsLayout.setVisibility(View.VISIBLE);
                flipSettingsLayout.setVisibility(View.GONE);
                cropScaleSettingsLayout.setVisibility(View.GONE);
                cropToSelectionSettingsLayout.setVisibility(View.GONE);
                break;
            case MIRROR:
                scaleSettingsLayout.setVisibility(View.GONE);
                rotateSettingsLayout.setVisibility(View.GONE);
                flipSettingsLayout.setVisibility(View.VISIBLE);
                cropScaleSettingsLayout.setVisibility(View.GONE);
                cropToSelectionSettingsLayout.setVisibility(View.GONE);
                break;
            case CROP_SCALE:
                scaleSettingsLayout.setVisibility(View.GONE);
                rotateSettingsLayout.setVisibility(View.GONE);
                flipSettingsLayout.setVisibility(View.GONE);
                cropScaleSettingsLayout.setVisibility(View.VISIBLE);
                cropToSelectionSettingsLayout.setVisibility(View.GONE);
                break;
            case CROP_TO_SELECTION:
                scaleSettingsLayout.setVisibility(View.GONE);
                rotateSettingsLayout.setVisibility(View.GONE);
                flipSettingsLayout.setVisibility(View.GONE);
                cropScaleSettingsLayout.setVisibility(View.GONE);
                cropToSelectionSettingsLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Copies every widget back into the fields as raw text, with no validation or placeholder
     * resolution; values are checked only when the action runs.
     */
    @Override
    public void readEditorView(ViewGroup actionSettingsView) {
        variableName = ((EditText) actionSettingsView.findViewById(R.id.variable_edit_text)).getText().toString();
        // The position-to-enum mapping must mirror the setSelection calls in createEditorView.
        operation = ImageOperation.values()[((Spinner) actionSettingsView.findViewById(R.id.image_operation_type_spinner)).getSelectedItemPosition()];
        scaleWidthEnabled = ((CheckBox) actionSettingsView.findViewById(R.id.scale_width_check_box)).isChecked();
        scaleWidthValue = ((EditText) actionSettingsView.findViewById(R.id.scale_width_edit_text)).getText().toString();
        scaleHeightEnabled = ((CheckBox) actionSettingsView.findViewById(R.id.scale_height_check_box)).isChecked();
        scaleHeightValue = ((EditText) actionSettingsView.findViewById(R.id.scale_height_edit_text)).getText().toString();
        rotateAmount = RotateAmount.values()[((Spinner) actionSettingsView.findViewById(R.id.image_rotate_amount_spinner)).getSelectedItemPosition()];
        mirrorType = MirrorType.values()[((Spinner) actionSettingsView.findViewById(R.id.image_flip_type_spinner)).getSelectedItemPosition()];
        cropScaleWidthValue = ((EditText) actionSettingsView.findViewById(R.id.crop_scale_width_edit_text)).getText().toString();
        cropScaleHeightValue = ((EditText) actionSettingsView.findViewById(R.id.crop_scale_height_edit_text)).getText().toString();
        cropToSelectionXValue = ((EditText) actionSettingsView.findViewById(R.id.crop_to_selection_x_edit_text)).getText().toString();
        cropToSelectionYValue = ((EditText) actionSettingsView.findViewById(R.id.crop_to_selection_y_edit_text)).getText().toString();
        cropToSelectionWidthValue = ((EditText) actionSettingsView.findViewById(R.id.crop_to_selection_width_edit_text)).getText().toString();
        cropToSelectionHeightValue = ((EditText) actionSettingsView.findViewById(R.id.crop_to_selection_height_edit_text)).getText().toString();
    }

    /**
     * Compares the superclass state and then every setting field, including those of operations
     * that are not selected, so two actions differing only in a hidden section are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Defers to the superclass for its own state before comparing this class's fields.
        if (!super.equals(o)) return false;

        ModifyImageAction that = (ModifyImageAction) o;

        if (scaleHeightEnabled != that.scaleHeightEnabled) return false;
        if (scaleWidthEnabled != that.scaleWidthEnabled) return false;
        // String fields are compared with equals on this object's value, which assumes they are
        // non-null; every assignment in this class sets non-null text.
        if (!cropScaleHeightValue.equals(that.cropScaleHeightValue)) return false;
        if (!cropScaleWidthValue.equals(that.cropScaleWidthValue)) return false;
        if (!cropToSelectionHeightValue.equals(that.cropToSelectionHeightValue)) return false;
        if (!cropToSelectionWidthValue.equals(that.cropToSelectionWidthValue)) return false;
        if (!cropToSelectionXValue.equals(that.cropToSelectionXValue)) return false;
        if (!cropToSelectionYValue.equals(that.cropToSelectionYValue)) return false;
        if (mirrorType != that.mirrorType) return false;
        if (operation != that.operation) return false;
        if (rotateAmount != that.rotateAmount) return false;
        if (!scaleHeightValue.equals(that.scaleHeightValue)) return false;
        if (!scaleWidthValue.equals(that.scaleWidthValue)) return false;
        if (!variableName.equals(that.variableName)) return false;

        return true;
    }

    /**
     * Combines the superclass hash with the same fields that equals compares, keeping the two
     * consistent.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + variableName.hashCode();
        result = 31 * result + operation.hashCode();
        result = 31 * result + (scaleWidthEnabled ? 1 : 0);
        result = 31 * result + scaleWidthValue.hashCode();
        result = 31 * result + (scaleHeightEnabled ? 1 : 0);
        result = 31 * result + scaleHeightValue.hashCode();
        result = 31 * result + rotateAmount.hashCode();
        result = 31 * result + mirrorType.hashCode();
        result = 31 * result + cropScaleWidthValue.hashCode();
        result = 31 * result + cropScaleHeightValue.hashCode();
        result = 31 * result + cropToSelectionXValue.hashCode();
        result = 31 * result + cropToSelectionYValue.hashCode();
        result = 31 * result + cropToSelectionWidthValue.hashCode();
        result = 31 * result + cropToSelectionHeightValue.hashCode();
        return result;
    }

    /**
     * Searches the name, variable and the scale and crop-scale text values; the crop-to-selection
     * values and the enum choices are not searched.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), variableName, scaleWidthValue, scaleHeightValue, cropScaleWidthValue, cropScaleHeightValue);
    }

    /**
     * Extends the superclass's set with the bitmap variable this action reads and writes, plus the
     * size variables set on success.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> usedVariables = super.getVariables();

        // A name containing a placeholder is only known at run time, so it cannot be declared as a
        // fixed BITMAP variable.
        if (!VariableResolver.containsPlaceholder(variableName)) {
            usedVariables.add(new SettingKey(variableName, SettingKey.ValueType.BITMAP));
        }

        // Declared unconditionally, although onFinished writes them only when a non-null bitmap
        // was produced.
        usedVariables.add(Variables.IMAGE_WIDTH);
        usedVariables.add(Variables.IMAGE_HEIGHT);
        return usedVariables;
    }
}
