/*
 * Draws one bitmap held in a flow variable onto a copy of another and stores the result back under
 * the base image's variable name. The settings are kept as strings and enums so they can be
 * edited, saved to XML, read back and compared. Variable names, offsets and opacity may contain
 * placeholders, which are resolved against the flow context only when the action runs. execute
 * does the drawing in a background task, then reports completion or failure to the flow from
 * onFinished. createEditorView fills the editor from an existing configuration or from defaults
 * and wires its widgets together, and readEditorView later copies the widget contents back into
 * the fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.AlignmentPosition;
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
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.PorterDuffExampleView;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.NumberFormatter;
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
 * The seven fields below are the whole configuration, and writeXml, readXml, readEditorView,
 * equals and hashCode each handle all seven, so a new setting has to be added in all of those
 * places.
 */
public class CombineImagesAction extends Action {

    /**
     * Used only in onFinished, to log failures at FINE level.
     */
    private static final Logger logger = Logger.getLogger(CombineImagesAction.class.getName());

    /**
     * Name of the variable holding the base image; its bitmap is copied and drawn on, and the
     * result is written back under this same resolved name.
     */
    private String baseImageVariable = Variables.DEFAULT_VARIABLE.getKey();
    /**
     * Name of the variable holding the image that is drawn on top of the base.
     */
    private String overlayImageVariable = "image2_data";
    /**
     * Blend rule used when drawing the overlay; SRC_OVER layers the overlay over the base.
     */
    private CombineMode mode = CombineMode.SRC_OVER;
    /**
     * Edge or centre of the base image that the overlay is aligned to before the offsets are
     * applied.
     */
    private AlignmentPosition gravityType = AlignmentPosition.TOP_LEFT;
    /**
     * Offsets and opacity are kept as text so they may contain placeholders; they become numbers
     * only in execute.
     */
    private String xOffset = "0";
    private String yOffset = "0";
    /**
     * Opacity from 0 to 1 as text; the editor checks that range, and execute scales the value to
     * an alpha from 0 to 255.
     */
    private String opacity = "1";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, baseImageVariable, overlayImageVariable, mode);
    }

    /**
     * Formats the localized default name from the two variable names and the label found under
     * "CombineImageMode." plus the mode's constant name. The editor calls it with the current
     * widget contents, so the name follows edits before they are saved.
     */
    private String buildDefaultName(Context context, String baseImageVariable, String overlayImageVariable, CombineMode mode) {
        return context.getResources().getString(R.string.action_combine_images_default_name, baseImageVariable, overlayImageVariable, LocalizedLabels.getLabel("CombineImageMode." + mode));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection inFlowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // Kept so the anonymous task can pass this action to the flow callbacks, where this would
        // refer to the task.
        final CombineImagesAction action = this;

        // The work runs in doInBackground, then onFinished hands the stored result to the flow;
        // the two fields below carry values from the first step to the second.
        new BackgroundTask2<Void>() {

            private Bitmap combinedBitmap;
            // Resolved name of the base variable that was read; onFinished stores the result under
            // it.
            private String baseImageVariableUnescaped;

            private float xOffsetNumber;
            private float yOffsetNumber;

            @Override
            public Void doInBackground() {
                // Placeholders are resolved before the number is parsed, so a setting built from
                // placeholders takes its value from the flow context of this run.
                final double opacity = Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, CombineImagesAction.this.opacity));

                baseImageVariableUnescaped = VariableResolver.formatWithFlowContext(flowContext, baseImageVariable);
                final String overlayImageVariableUnescaped = VariableResolver.formatWithFlowContext(flowContext, overlayImageVariable);

                // Both lookups must yield a Bitmap; a missing variable (null) or a value of
                // another type throws an ActionException naming the resolved variable.
                final Object baseImage = flowContext.getVariables().get(baseImageVariableUnescaped);
                if (!(baseImage instanceof Bitmap)) {
                    throw new ActionException("Variable " + baseImageVariableUnescaped + " does not contain an image");
                }
                Bitmap baseBitmap = (Bitmap) baseImage;
                final Object overlayImage = flowContext.getVariables().get(overlayImageVariableUnescaped);
                if (!(overlayImage instanceof Bitmap)) {
                    throw new ActionException("Variable " + overlayImageVariableUnescaped + " does not contain an image");
                }
                Bitmap overlayBitmap = (Bitmap) overlayImage;

                // Drawing happens on a mutable ARGB_8888 copy, because a Canvas needs a mutable
                // bitmap; the bitmaps held in the two variables are not drawn on.
                combinedBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);

                Canvas canvas = new Canvas(combinedBitmap);
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);

                // White is used, with the opacity as alpha. The cast truncates, so opacity 0.5
                // gives alpha 127 and opacity 1 gives 255.
                paint.setARGB((int) (opacity * 255), 255, 255, 255);
                // The mode decides how the overlay pixels (the source) combine with the copied
                // base pixels (the destination).
                paint.setXfermode(new PorterDuffXfermode(mode.getPorterDuffMode()));

                xOffsetNumber = (float) Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, CombineImagesAction.this.xOffset));
                yOffsetNumber = (float) Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, CombineImagesAction.this.yOffset));

                float x;
                float y;

                // Offsets are added for left, top and centre alignment and subtracted for right
                // and bottom alignment, so a positive offset moves the overlay away from the edge
                // it is aligned to.
                switch (gravityType) {
                    case TOP_LEFT:
                        x = xOffsetNumber;
                        y = yOffsetNumber;
                        break;
                    case TOP_CENTER:
                        // The centring term uses integer division, which truncates toward zero. A
                        // base width of 101 with an overlay width of 50 gives 51 / 2 = 25. An
                        // overlay of 101 over a base of 50 gives -51 / 2 = -25, which places the
                        // overlay partly past the left edge.
                        x = xOffsetNumber + (baseBitmap.getWidth() - overlayBitmap.getWidth()) / 2;
                        y = yOffsetNumber;
                        break;
                    case TOP_RIGHT:
                        // Example: base width 200, overlay width 50 and offset 10 give x = 200 -
                        // 50 - 10 = 140, leaving 10 pixels between the right edges of the overlay
                        // and the base.
                        x = baseBitmap.getWidth() - overlayBitmap.getWidth() - xOffsetNumber;
                        y = yOffsetNumber;
                        break;
                    case CENTER_LEFT:
                        x = xOffsetNumber;
                        y = yOffsetNumber + (baseBitmap.getHeight() - overlayBitmap.getHeight()) / 2;
                        break;
                    case CENTER_RIGHT:
                        x = baseBitmap.getWidth() - overlayBitmap.getWidth() - xOffsetNumber;
                        y = yOffsetNumber + (baseBitmap.getHeight() - overlayBitmap.getHeight()) / 2;
                        break;
                    case CENTER_CENTER:
                        x = xOffsetNumber + (baseBitmap.getWidth() - overlayBitmap.getWidth()) / 2;
                        y = yOffsetNumber + (baseBitmap.getHeight() - overlayBitmap.getHeight()) / 2;
                        break;
                    case BOTTOM_LEFT:
                        x = xOffsetNumber;
                        y = baseBitmap.getHeight() - overlayBitmap.getHeight() - yOffsetNumber;
                        break;
                    case BOTTOM_CENTER:
                        x = xOffsetNumber + (baseBitmap.getWidth() - overlayBitmap.getWidth()) / 2;
                        y = baseBitmap.getHeight() - overlayBitmap.getHeight() - yOffsetNumber;
                        break;
                    case BOTTOM_RIGHT:
                        x = baseBitmap.getWidth() - overlayBitmap.getWidth() - xOffsetNumber;
                        y = baseBitmap.getHeight() - overlayBitmap.getHeight() - yOffsetNumber;
                        break;
                    // Reached only for a constant not handled above; the overlay is then drawn at
                    // the top-left corner and the offsets are ignored.
                    default:
                        x = 0;
                        y = 0;
                        break;
                }

                // Parts of the overlay that fall outside the base are clipped, so the result keeps
                // the base image's size.
                canvas.drawBitmap(overlayBitmap, x, y, paint);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called before anything is stored; if it throws, the catch below
                    // reports the failure and the base variable keeps its old value.
                    getResult();
                    // The combined image replaces the base image under the resolved name, so later
                    // actions see the result in that same variable.
                    flowContext.getVariables().set(baseImageVariableUnescaped, combinedBitmap);
                    if (combinedBitmap != null) {
                        executionContext.trackBitmap(combinedBitmap);
                    }

                    flow.actionFinished(flowContext, inFlowConnection, (ActionElement) flowItem, action, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, action), e);
                    }
                    flow.actionFinished(flowContext, inFlowConnection, (ActionElement) flowItem, action, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes each setting as a child element holding text, and readXml reads the same element
     * names back. Mode and alignment are stored by constant name, so reordering those constants
     * leaves saved actions intact but renaming them does not.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExternalStorage) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "variableBaseImage").text(baseImageVariable).endTag("", "variableBaseImage");
        serializer.startTag("", "variableOverlayImage").text(overlayImageVariable).endTag("", "variableOverlayImage");
        serializer.startTag("", "mode").text(mode.name()).endTag("", "mode");
        serializer.startTag("", "gravityType").text(gravityType.name()).endTag("", "gravityType");
        serializer.startTag("", "xOffset").text(xOffset).endTag("", "xOffset");
        serializer.startTag("", "yOffset").text(yOffset).endTag("", "yOffset");
        serializer.startTag("", "opacity").text(String.valueOf(opacity)).endTag("", "opacity");
    }

    /**
     * Reads child elements until the closing action element or the end of the document. Element
     * order does not matter, unknown element names are ignored, and a field whose element is
     * absent keeps its current value.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String attributeName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    attributeName = parser.getName();
                    break;
                // Closing any other element clears the name, so whitespace text between elements
                // is not taken as a value.
                case XmlPullParser.END_TAG:
                    // Only the closing action tag falls through to the return below.
                    if (!"action".equals(parser.getName())) {
                        attributeName = null;
                        break;
                    }
                    // the end of the action element ends reading
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if (attributeName != null) {
                        if ("useDefaultName".equals(attributeName)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(attributeName)) {
                            name = value;
                        } else if ("variableBaseImage".equals(attributeName)) {
                            baseImageVariable = value;
                        } else if ("variableOverlayImage".equals(attributeName)) {
                            overlayImageVariable = value;
                        } else if ("mode".equals(attributeName)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // constant, and it propagates out of readXml; the same holds for
                            // gravityType below.
                            mode = CombineMode.valueOf(value);
                        } else if ("gravityType".equals(attributeName)) {
                            gravityType = AlignmentPosition.valueOf(value);
                        } else if ("xOffset".equals(attributeName)) {
                            xOffset = value;
                        } else if ("yOffset".equals(attributeName)) {
                            yOffset = value;
                        } else if ("opacity".equals(attributeName)) {
                            opacity = value;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the layout and fills the widgets from actionConfig when it is a
     * CombineImagesAction, or otherwise from the same defaults as the fields. Then attaches the
     * listeners that keep the preview, the seek bar and the default name in step.
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup actionTypeEditLayout, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_combine_images, actionTypeEditLayout);

        final EditText baseImageEditText = (EditText) actionTypeEditLayout.findViewById(R.id.variable_base_image_edit_text);
        final EditText overlayImageEditText = (EditText) actionTypeEditLayout.findViewById(R.id.variable_overlay_image_edit_text);
        final Spinner modeSpinner = (Spinner) actionTypeEditLayout.findViewById(R.id.combine_image_mode_spinner);
        // Spinner position is treated as the enum ordinal here and in readEditorView, so the
        // spinner has to list the constants in declaration order.
        SpinnerUtils.populateEnumSpinner(activity, modeSpinner, "CombineImageMode.", CombineMode.class);

        final PorterDuffExampleView dstPorterDuffExampleView = (PorterDuffExampleView) actionTypeEditLayout.findViewById(R.id.dst_porter_duff_example_view);
        final PorterDuffExampleView srcPorterDuffExampleView = (PorterDuffExampleView) actionTypeEditLayout.findViewById(R.id.src_porter_duff_example_view);
        final PorterDuffExampleView resultPorterDuffExampleView = (PorterDuffExampleView) actionTypeEditLayout.findViewById(R.id.result_porter_duff_example_view);
        // The first two previews are fixed to the DST and SRC modes; only the result preview
        // changes with the selected mode.
        dstPorterDuffExampleView.setMode2(PorterDuff.Mode.DST);
        srcPorterDuffExampleView.setMode1(PorterDuff.Mode.CLEAR);
        srcPorterDuffExampleView.setMode2(PorterDuff.Mode.SRC);

        final Spinner gravityTypeSpinner = (Spinner) actionTypeEditLayout.findViewById(R.id.gravity_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, gravityTypeSpinner, "GravityType.", AlignmentPosition.class);

        final EditText xOffsetEditText = (EditText) actionTypeEditLayout.findViewById(R.id.x_offset_edit_text);
        final EditText yOffsetEditText = (EditText) actionTypeEditLayout.findViewById(R.id.y_offset_edit_text);
        final EditText opacityEditText = (EditText) actionTypeEditLayout.findViewById(R.id.opacity_edit_text);
        final SeekBar opacitySeekBar = (SeekBar) actionTypeEditLayout.findViewById(R.id.opacity_seek_bar);

        // The class check shows the settings of an existing action and keeps a configuration of
        // another action type from being cast.
        if (actionConfig instanceof CombineImagesAction) {
            CombineImagesAction combineImagesAction = (CombineImagesAction) actionConfig;

            baseImageEditText.setText(combineImagesAction.baseImageVariable);
            overlayImageEditText.setText(combineImagesAction.overlayImageVariable);
            modeSpinner.setSelection(combineImagesAction.mode.ordinal());
            gravityTypeSpinner.setSelection(combineImagesAction.gravityType.ordinal());
            xOffsetEditText.setText(combineImagesAction.xOffset);
            yOffsetEditText.setText(combineImagesAction.yOffset);
            opacityEditText.setText(combineImagesAction.opacity);
            // A literal opacity is shown with two decimals and mirrored on the seek bar, so 0.5
            // gives progress 50, with 1.0 as the default passed for unparsable text. Text with a
            // placeholder is left as typed.
            if (!VariableResolver.containsPlaceholder(combineImagesAction.opacity)) {
                final double value = EditTextValidator.parseDoubleOrDefault(combineImagesAction.opacity, 1.0);
                opacitySeekBar.setProgress((int) Math.round(value * 100));
                opacityEditText.setText(NumberFormatter.formatTwoDecimals(value));
            }
        } else {
            // These are the same defaults as the field initializers, so the editor for a new
            // action matches an unsaved new action.
            baseImageEditText.setText(Variables.DEFAULT_VARIABLE.getKey());
            overlayImageEditText.setText("image2_data");
            modeSpinner.setSelection(CombineMode.SRC_OVER.ordinal());
            gravityTypeSpinner.setSelection(AlignmentPosition.TOP_LEFT.ordinal());
            xOffsetEditText.setText("0");
            yOffsetEditText.setText("0");
            opacityEditText.setText("1.00");
            opacitySeekBar.setProgress(100);
        }

        // Sets the result preview once for the initial selection; the listener below keeps it
        // current afterwards.
        resultPorterDuffExampleView.setMode2(CombineMode.values()[modeSpinner.getSelectedItemPosition()].getPorterDuffMode());

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each mode change also rebuilds the default name, using the variable names
                // currently validated in the two text fields.
                resultPorterDuffExampleView.setMode2(CombineMode.values()[modeSpinner.getSelectedItemPosition()].getPorterDuffMode());
                activity.setDefaultName(
                  buildDefaultName(
                    activity,
                    EditTextValidator.validateVariableName(baseImageEditText, true),
                    EditTextValidator.validateVariableName(overlayImageEditText, true),
                    CombineMode.values()[modeSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // A one-element array lets both anonymous listeners share and change the flag, which stops
        // the seek bar and the text field from updating each other in a loop.
        final boolean[] progressUpdating = {false};
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write to the text field, and only while the field holds no
                // placeholder that would be overwritten; progress 37 writes 0.37 as two decimals.
                if (fromUser && !VariableResolver.containsPlaceholder(opacityEditText.getText().toString())) {
                    if (!progressUpdating[0]) {
                        progressUpdating[0] = true;
                        opacityEditText.setText(NumberFormatter.formatTwoDecimals(progress / 100.0));
                        opacityEditText.setError(null);
                        progressUpdating[0] = false;
                    }
                }
            }
        });

        ScriptHelper.attach(activity, xOffsetEditText);
        ScriptHelper.attach(activity, yOffsetEditText);
        ScriptHelper.attach(activity, opacityEditText);

        // One watcher checks both offset fields whenever either one changes; the range passed
        // covers every finite double.
        SimpleTextWatcher offsetTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.validateDoubleText(xOffsetEditText, -Double.MAX_VALUE, Double.MAX_VALUE, true);
                EditTextValidator.validateDoubleText(yOffsetEditText, -Double.MAX_VALUE, Double.MAX_VALUE, true);
            }
        };

        xOffsetEditText.addTextChangedListener(offsetTextWatcher);
        yOffsetEditText.addTextChangedListener(offsetTextWatcher);

        opacityEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!progressUpdating[0]) {
                    progressUpdating[0] = true;
                    // Typed text is checked against 0 to 1 and drives the seek bar, so 0.25 sets
                    // progress 25. When the seek bar listener wrote the text, the flag is already
                    // set, and the progress the user dragged to is not reset from the rounded
                    // text.
                    String valueString = EditTextValidator.validateDoubleField(opacityEditText, 0.0, 1.0, 1.0, true);
                    final double value = EditTextValidator.parseDoubleOrDefault(valueString, 1.0);
                    opacitySeekBar.setProgress((int) Math.round(value * 100));
                    progressUpdating[0] = false;
                }

                // Runs on every change, including those made by the seek bar, so the bar is
                // disabled as soon as the text contains a brace.
                updateSeekBarState(opacityEditText, opacitySeekBar);
            }
        });

        // Sets the default name for the initial widget contents.
        activity.setDefaultName(buildDefaultName(
          activity,
          EditTextValidator.validateVariableName(baseImageEditText, true),
          EditTextValidator.validateVariableName(overlayImageEditText, true),
          CombineMode.values()[modeSpinner.getSelectedItemPosition()]));
    }

    /**
     * The seek bar is enabled only while the text holds no "{". This is a plain character test,
     * not the placeholder check used elsewhere in this class.
     */
    private void updateSeekBarState(EditText valueField, SeekBar seekBar) {
        seekBar.setEnabled(!valueField.getText().toString().contains("{"));
    }

    /**
     * Copies the widget contents into the fields as typed, with no validation here; spinner
     * positions are mapped back through enum ordinals.
     */
    @Override
    public void readEditorView(ViewGroup actionTypeEditLayout) {
        EditText baseImageEditText = (EditText) actionTypeEditLayout.findViewById(R.id.variable_base_image_edit_text);
        baseImageVariable = baseImageEditText.getText().toString();
        EditText overlayImageEditText = (EditText) actionTypeEditLayout.findViewById(R.id.variable_overlay_image_edit_text);
        overlayImageVariable = overlayImageEditText.getText().toString();
        Spinner modeSpinner = (Spinner) actionTypeEditLayout.findViewById(R.id.combine_image_mode_spinner);
        mode = CombineMode.values()[modeSpinner.getSelectedItemPosition()];
        Spinner gravityTypeSpinner = (Spinner) actionTypeEditLayout.findViewById(R.id.gravity_type_spinner);
        gravityType = AlignmentPosition.values()[gravityTypeSpinner.getSelectedItemPosition()];
        EditText xOffsetEditText = (EditText) actionTypeEditLayout.findViewById(R.id.x_offset_edit_text);
        xOffset = xOffsetEditText.getText().toString();
        EditText yOffsetEditText = (EditText) actionTypeEditLayout.findViewById(R.id.y_offset_edit_text);
        yOffset = yOffsetEditText.getText().toString();
        EditText opacityEditText = (EditText) actionTypeEditLayout.findViewById(R.id.opacity_edit_text);
        opacity = opacityEditText.getText().toString();
    }

    /**
     * Equality covers the superclass state and all seven settings, compared as stored text, so an
     * opacity of 0.5 and one of 0.50 count as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        CombineImagesAction that = (CombineImagesAction) o;

        if (!baseImageVariable.equals(that.baseImageVariable)) {
            return false;
        }
        if (!overlayImageVariable.equals(that.overlayImageVariable)) {
            return false;
        }
        if (mode != that.mode) {
            return false;
        }
        if (gravityType != that.gravityType) {
            return false;
        }
        if (!xOffset.equals(that.xOffset)) {
            return false;
        }
        if (!yOffset.equals(that.yOffset)) {
            return false;
        }
        return opacity.equals(that.opacity);
    }

    /**
     * Combines the same fields as equals, so equal actions get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + baseImageVariable.hashCode();
        result = 31 * result + overlayImageVariable.hashCode();
        result = 31 * result + mode.hashCode();
        result = 31 * result + gravityType.hashCode();
        result = 31 * result + xOffset.hashCode();
        result = 31 * result + yOffset.hashCode();
        result = 31 * result + opacity.hashCode();
        return result;
    }

    /**
     * Only the name, the two variable names and the three numeric settings are searched; mode and
     * alignment are not.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), baseImageVariable, overlayImageVariable, xOffset, yOffset, opacity);
    }

    /**
     * Declares the base image variable as holding a bitmap, because execute writes the result
     * there. A name containing a placeholder is skipped since it is known only at run time, and
     * the overlay variable, which is only read, is not added.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> set = super.getVariables();

        if (!VariableResolver.containsPlaceholder(baseImageVariable)) {
            set.add(new SettingKey(baseImageVariable, SettingKey.ValueType.BITMAP));
        }

        return set;
    }

    /**
     * Each constant wraps the Porter-Duff mode used by execute and by the preview. Its name is
     * what writeXml stores and, after the "CombineImageMode." prefix, the key of its label.
     */
    private enum CombineMode {
        ADD(PorterDuff.Mode.ADD),
        CLEAR(PorterDuff.Mode.CLEAR),
        DARKEN(PorterDuff.Mode.DARKEN),
        DST(PorterDuff.Mode.DST),
        DST_ATOP(PorterDuff.Mode.DST_ATOP),
        DST_IN(PorterDuff.Mode.DST_IN),
        DST_OUT(PorterDuff.Mode.DST_OUT),
        DST_OVER(PorterDuff.Mode.DST_OVER),
        LIGHTEN(PorterDuff.Mode.LIGHTEN),
        MULTIPLY(PorterDuff.Mode.MULTIPLY),
        OVERLAY(PorterDuff.Mode.OVERLAY),
        SCREEN(PorterDuff.Mode.SCREEN),
        SRC(PorterDuff.Mode.SRC),
        SRC_ATOP(PorterDuff.Mode.SRC_ATOP),
        SRC_IN(PorterDuff.Mode.SRC_IN),
        SRC_OUT(PorterDuff.Mode.SRC_OUT),
        SRC_OVER(PorterDuff.Mode.SRC_OVER),
        XOR(PorterDuff.Mode.XOR),
        ;

        private PorterDuff.Mode porterDuffMode;

        private CombineMode(PorterDuff.Mode porterDuffMode) {
            this.porterDuffMode = porterDuffMode;
        }

        public PorterDuff.Mode getPorterDuffMode() {
            return porterDuffMode;
        }
    }
}
