/*
 * Compares two bitmaps stored in flow variables pixel by pixel and writes a difference mask plus
 * match counts back to the flow. Each image is cropped by four insets given in pixels or percent.
 * The second crop is then scaled to the first crop's size, and every pixel pair is tested against
 * a tolerance on its normalized ARGB distance. A background task does the comparison and keeps its
 * outputs in its own fields; its finish callback stores them as variables and reports to the flow.
 * The settings are held as text so they can contain variable placeholders, and they round-trip
 * through writeXml/readXml and through createEditorView/readEditorView.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.colorpicker.views.ColorPanelView;
import ch.talnofen.ppam.androidautomagic.colorpicker.views.ColorPickerView;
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
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ColorFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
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
 * Each instance is both a saved configuration and its executor: execute reads these fields at run
 * time and resolves their placeholders against the flow context before using them.
 */
public class CompareImagesAction extends Action {

    private static final Logger logger = Logger.getLogger(CompareImagesAction.class.getName());

    /**
     * Name, possibly with placeholders, of the variable holding the first image; the same resolved
     * name later receives the difference mask, so after a successful run the original image in
     * that variable is replaced.
     */
    private String variableImage1;
    /**
     * Insets are text because they may hold placeholders or a trailing percent sign;
     * parseInsetPixels turns them into pixels relative to the image height for top/bottom and the
     * width for left/right.
     */
    private String topInsetImage1;
    private String leftInsetImage1;
    private String bottomInsetImage1;
    private String rightInsetImage1;

    /**
     * The second image may differ in size from the first, because its cropped region is rescaled
     * to the first crop's dimensions before comparing.
     */
    private String variableImage2;
    private String topInsetImage2;
    private String leftInsetImage2;
    private String bottomInsetImage2;
    private String rightInsetImage2;

    /**
     * Text form of the largest per-pixel distance still counted as equal; if the resolved text
     * cannot be parsed, 0 is used, which marks any change in any channel as a difference.
     */
    private String tolerance;

    /**
     * ARGB color painted into the mask wherever the two images differ.
     */
    private int differencesOutputColor;

    /**
     * These defaults match the values createEditorView shows when it gets no existing
     * configuration of this type, so a new action shows the values it holds.
     */
    public CompareImagesAction() {
        variableImage1 = Variables.DEFAULT_VARIABLE.getKey();
        topInsetImage1 = "0";
        leftInsetImage1 = "0";
        bottomInsetImage1 = "0";
        rightInsetImage1 = "0";

        variableImage2 = "image2_data";
        topInsetImage2 = "0";
        leftInsetImage2 = "0";
        bottomInsetImage2 = "0";
        rightInsetImage2 = "0";

        tolerance = "0";

        // Opaque red, the same value readXml falls back to for an unreadable color.
        differencesOutputColor = 0xFFFF0000;
    }

    @Override
    public String getDefaultName(Context context) {
        // Built from the raw, unresolved settings, so placeholders appear literally in the name.
        return buildDefaultName(context, variableImage1, variableImage2, tolerance, differencesOutputColor);
    }

    /**
     * Shared by getDefaultName and the editor listeners; the listeners pass the current field
     * texts rather than the saved fields, so the name follows edits before they are saved.
     */
    private String buildDefaultName(Context context, String image1, String image2, String tolerance, int differencesOutputColor) {
        Resources resources = context.getResources();
        return resources.getString(R.string.action_compare_images_default_name, image1, image2, tolerance, ColorFormatter.format(differencesOutputColor));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection startConnection, final FlowItem startFlowElement, final ExecutionContext executionContext) {
        // The work is split in two: doInBackground does the comparison and leaves its outputs in
        // fields of this anonymous task, and onFinished publishes them to the flow, so those
        // fields are the only link between the halves.
        new BackgroundTask2() {

            // The resolved names are kept so that onFinished writes the mask under exactly the
            // name the first image was read from.
            String image1Name;
            String image2Name;
            double toleranceValue;

            // Exactly one of the two counters is incremented per compared pixel, so their sum
            // equals the pixel count of the first image's cropped area.
            int matchingPixelCount = 0;
            int differingPixelCount = 0;

            Bitmap resultBitmap;

            @Override
            public Object doInBackground() {
                image1Name = VariableResolver.formatWithFlowContext(flowContext, variableImage1);
                image2Name = VariableResolver.formatWithFlowContext(flowContext, variableImage2);
                // Placeholders are resolved before parsing, so the tolerance can come from a
                // variable.
                toleranceValue = EditTextValidator.parseDoubleOrDefault(VariableResolver.formatWithFlowContext(flowContext, tolerance), 0);

                // A value that is not a Bitmap, null included, aborts with an ActionException
                // naming the variable.
                Object ownVariableValue1 = flowContext.getVariables().get(image1Name);
                if (!(ownVariableValue1 instanceof Bitmap)) {
                    throw new ActionException("Variable " + image1Name + " does not contain an image");
                }
                Bitmap image1 = (Bitmap) ownVariableValue1;

                Object ownVariableValue2 = flowContext.getVariables().get(image2Name);
                if (!(ownVariableValue2 instanceof Bitmap)) {
                    throw new ActionException("Variable " + image2Name + " does not contain an image");
                }
                Bitmap image2 = (Bitmap) ownVariableValue2;

                // Insets resolve against the uncropped size of their own image; for a 200x100
                // image with top "10%" and bottom "5", top becomes 10 px, bottom 5 px and the
                // cropped height 85.
                int image1Width = image1.getWidth();
                int image1Height = image1.getHeight();
                int topInset1 = parseInsetPixels(VariableResolver.formatWithFlowContext(flowContext, topInsetImage1), image1Height);
                int leftInset1 = parseInsetPixels(VariableResolver.formatWithFlowContext(flowContext, leftInsetImage1), image1Width);
                int bottomInset1 = parseInsetPixels(VariableResolver.formatWithFlowContext(flowContext, bottomInsetImage1), image1Height);
                int rightInset1 = parseInsetPixels(VariableResolver.formatWithFlowContext(flowContext, rightInsetImage1), image1Width);

                int image2Width = image2.getWidth();
                int image2Height = image2.getHeight();
                int topInset2 = parseInsetPixels(VariableResolver.formatWithFlowContext(flowContext, topInsetImage2), image2Height);
                int leftInset2 = parseInsetPixels(VariableResolver.formatWithFlowContext(flowContext, leftInsetImage2), image2Width);
                int bottomInset2 = parseInsetPixels(VariableResolver.formatWithFlowContext(flowContext, bottomInsetImage2), image2Height);
                int rightInset2 = parseInsetPixels(VariableResolver.formatWithFlowContext(flowContext, rightInsetImage2), image2Width);

                // Rejects crops with no area: width 100 with left "60" and right "40%" gives 100 -
                // 60 - 40 = 0, which throws.
                int croppedWidth1 = image1Width - leftInset1 - rightInset1;
                int croppedHeight1 = image1Height - topInset1 - bottomInset1;
                if (croppedWidth1 <= 0 || croppedHeight1 <= 0) {
                    throw new ActionException("Insets of image 1 are larger than the image itself. Width/Height: " + image1Width + "/" + image1Height + ", insets top/left/bottom/right: " + topInset1 + "/" + leftInset1 + "/" + bottomInset1 + "/" + rightInset1);
                }

                // Image 1 is cropped before image 2's insets are checked, so a bad inset on image
                // 2 fails only after this crop is made.
                Bitmap croppedImage1 = BitmapUtils.cropBitmap(image1, leftInset1, topInset1, croppedWidth1, croppedHeight1);

                int croppedWidth2 = image2Width - leftInset2 - rightInset2;
                int croppedHeight2 = image2Height - topInset2 - bottomInset2;
                if (croppedWidth2 <= 0 || croppedHeight2 <= 0) {
                    throw new ActionException("Insets of image 2 are larger than the image itself. Width/Height: " + image2Width + "/" + image2Height + ", insets top/left/bottom/right: " + topInset2 + "/" + leftInset2 + "/" + bottomInset2 + "/" + rightInset2);
                }

                // Dimensions are read back from the cropped bitmap; pixelCount1 sizes both pixel
                // arrays and the mask.
                final int width1 = croppedImage1.getWidth();
                final int height1 = croppedImage1.getHeight();
                final int pixelCount1 = width1 * height1;

                final int[] pixels1 = new int[pixelCount1];
                // With offset 0 and stride width1 the pixels are stored row by row, so the pixel
                // at (x, y) sits at index y * width1 + x.
                croppedImage1.getPixels(pixels1, 0, width1, 0, 0, width1, height1);

                Bitmap croppedImage2 = BitmapUtils.cropBitmap(image2, leftInset2, topInset2, croppedWidth2, croppedHeight2);

                final int width2 = croppedImage2.getWidth();
                final int height2 = croppedImage2.getHeight();

                // Filtered scaling to width1 x height1 makes pixels2 line up index for index with
                // pixels1, without keeping the aspect ratio; a 50x50 crop compared against a
                // 100x40 crop is stretched to 100x40.
                if (width1 != width2 || height1 != height2) {
                    croppedImage2 = Bitmap.createScaledBitmap(croppedImage2, width1, height1, true);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, CompareImagesAction.this) + " scaled second image to size of first image");
                    }
                }

                // Sized from image 1 because croppedImage2 now has image 1's dimensions; the same
                // stride keeps both arrays in the same layout.
                final int[] pixels2 = new int[pixelCount1];
                croppedImage2.getPixels(pixels2, 0, width1, 0, 0, width1, height1);

                int[] resultPixels = new int[pixels1.length];

                for (int i = 0; i < pixels1.length; ++i) {
                    final int c1 = pixels1[i];
                    final int c2 = pixels2[i];

                    // Channels are scaled to 0..1 so the tolerance does not depend on the 8-bit
                    // channel range.
                    final double a1 = Color.alpha(c1) / 255.0;
                    final double r1 = Color.red(c1) / 255.0;
                    final double g1 = Color.green(c1) / 255.0;
                    final double b1 = Color.blue(c1) / 255.0;

                    final double a2 = Color.alpha(c2) / 255.0;
                    final double r2 = Color.red(c2) / 255.0;
                    final double g2 = Color.green(c2) / 255.0;
                    final double b2 = Color.blue(c2) / 255.0;

                    final double ad = a2 - a1;
                    final double rd = r2 - r1;
                    final double gd = g2 - g1;
                    final double bd = b2 - b1;

                    // Euclidean distance over four normalized channels, from 0 to 2; opaque red
                    // against opaque black gives rd = -1 and distance 1.0, which differs at
                    // tolerance 0.5 but matches at 1.0 because the test is strictly greater-than,
                    // and any tolerance of 2 or more makes every pixel match.
                    double difference = Math.sqrt(ad * ad + rd * rd + gd * gd + bd * bd);
                    if (difference > toleranceValue) {
                        resultPixels[i] = differencesOutputColor;
                        ++differingPixelCount;
                    } else {
                        // Matching pixels stay fully transparent, so the mask shows only the
                        // differences.
                        resultPixels[i] = Color.TRANSPARENT;
                        ++matchingPixelCount;
                    }
                }

                // The mask has the size of image 1's cropped area, not of the original image 1.
                resultBitmap = Bitmap.createBitmap(resultPixels, width1, height1, Bitmap.Config.ARGB_8888);

                // The return value is not used; the outputs travel through this task's fields.
                return null;
            }

            // A trailing "%" means a share of maxSize, and whitespace around the number and before
            // the sign is dropped. Without the sign, the text is read as a plain pixel count.
            // Values.asInt does the number parsing in both cases.
            private int parseInsetPixels(String insetString, int maxSize) {
                String trimmedInset = insetString.trim();
                if (trimmedInset.endsWith("%")) {
                    int percentValue = Values.asInt(trimmedInset.substring(0, trimmedInset.length() - 1).trim());
                    // Multiplying before dividing keeps precision under integer division: "15%" of
                    // 250 is 15 * 250 = 3750, then / 100 = 37, whereas dividing first would give
                    // 0.
                    return percentValue * maxSize / 100;
                } else {
                    return Values.asInt(trimmedInset);
                }
            }

            // Called after doInBackground; both the success and the failure path end in one
            // actionFinished call, so the flow continues either way.
            @Override
            protected void onFinished() {
                try {
                    // Its value is ignored. It comes before any variable is written, so a
                    // Throwable it raises goes to the catch block without touching the variables.
                    getResult();

                    // Replaces the first image's value with the mask, as getVariables declares.
                    flowContext.getVariables().set(image1Name, resultBitmap);
                    flowContext.getVariables().set(Variables.EQUAL_PIXEL_COUNT, matchingPixelCount);
                    flowContext.getVariables().set(Variables.DIFFERENT_PIXEL_COUNT, differingPixelCount);

                    // Hands the mask to the execution context; the null check covers a run in
                    // which no mask was built.
                    if (resultBitmap != null) executionContext.trackBitmap(resultBitmap);

                    flow.actionFinished(flowContext, startConnection, (ActionElement) startFlowElement, CompareImagesAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, CompareImagesAction.this), e);
                    }
                    // Any Throwable is wrapped in an ActionException carrying its message and
                    // passed as the failure, so the flow's error handling takes over.
                    flow.actionFinished(flowContext, startConnection, (ActionElement) startFlowElement, CompareImagesAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExternalUse) throws IOException {
        // Writes one element per setting; readXml matches elements by tag name, so any tag renamed
        // here must be renamed there too.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "variableImage1").text(variableImage1).endTag("", "variableImage1");
        serializer.startTag("", "topInsetImage1").text(topInsetImage1).endTag("", "topInsetImage1");
        serializer.startTag("", "leftInsetImage1").text(leftInsetImage1).endTag("", "leftInsetImage1");
        serializer.startTag("", "bottomInsetImage1").text(bottomInsetImage1).endTag("", "bottomInsetImage1");
        serializer.startTag("", "rightInsetImage1").text(rightInsetImage1).endTag("", "rightInsetImage1");

        serializer.startTag("", "variableImage2").text(variableImage2).endTag("", "variableImage2");
        serializer.startTag("", "topInsetImage2").text(topInsetImage2).endTag("", "topInsetImage2");
        serializer.startTag("", "leftInsetImage2").text(leftInsetImage2).endTag("", "leftInsetImage2");
        serializer.startTag("", "bottomInsetImage2").text(bottomInsetImage2).endTag("", "bottomInsetImage2");
        serializer.startTag("", "rightInsetImage2").text(rightInsetImage2).endTag("", "rightInsetImage2");

        serializer.startTag("", "tolerance").text(tolerance).endTag("", "tolerance");

        // The color is stored as formatted text and read back with
        // EditTextValidator.parseColorOrDefault.
        serializer.startTag("", "differencesOutputColor").text(ColorFormatter.format(differencesOutputColor)).endTag("", "differencesOutputColor");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the last start tag; the next text event is assigned to the field
        // matching that tag.
        String lastStartTagName = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    lastStartTagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (lastStartTagName != null) {
                        // Text under tags not listed here is ignored, and an element with no text
                        // leaves the field's current value.
                        if ("useDefaultName".equals(lastStartTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(lastStartTagName)) {
                            name = text;
                        } else if ("variableImage1".equals(lastStartTagName)) {
                            variableImage1 = text;
                        } else if ("topInsetImage1".equals(lastStartTagName)) {
                            topInsetImage1 = text;
                        } else if ("leftInsetImage1".equals(lastStartTagName)) {
                            leftInsetImage1 = text;
                        } else if ("bottomInsetImage1".equals(lastStartTagName)) {
                            bottomInsetImage1 = text;
                        } else if ("rightInsetImage1".equals(lastStartTagName)) {
                            rightInsetImage1 = text;
                        } else if ("variableImage2".equals(lastStartTagName)) {
                            variableImage2 = text;
                        } else if ("topInsetImage2".equals(lastStartTagName)) {
                            topInsetImage2 = text;
                        } else if ("leftInsetImage2".equals(lastStartTagName)) {
                            leftInsetImage2 = text;
                        } else if ("bottomInsetImage2".equals(lastStartTagName)) {
                            bottomInsetImage2 = text;
                        } else if ("rightInsetImage2".equals(lastStartTagName)) {
                            rightInsetImage2 = text;
                        } else if ("tolerance".equals(lastStartTagName)) {
                            tolerance = text;
                        } else if ("differencesOutputColor".equals(lastStartTagName)) {
                            // Unreadable color text falls back to opaque red, the constructor
                            // default.
                            differencesOutputColor = EditTextValidator.parseColorOrDefault(text, 0xFFFF0000);
                        }
                    }
                    break;
                // Returns at the closing action tag. Other end tags clear the remembered name, so
                // whitespace text between elements is not assigned to the field that came before
                // it.
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    lastStartTagName = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup rootView, ActionConfig actionConfig) {
        // Inflates the layout into rootView, fills the fields, wires listeners that keep the
        // default name current, and sets the name once at the end.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_compare_images, rootView);

        final EditText variableImage1EditText = (EditText) rootView.findViewById(R.id.variable_image1_edit_text);
        final EditText topInsetImage1EditText = (EditText) rootView.findViewById(R.id.top_inset_image1_edit_text);
        final EditText leftInsetImage1EditText = (EditText) rootView.findViewById(R.id.left_inset_image1_edit_text);
        final EditText bottomInsetImage1EditText = (EditText) rootView.findViewById(R.id.bottom_inset_image1_edit_text);
        final EditText rightInsetImage1EditText = (EditText) rootView.findViewById(R.id.right_inset_image1_edit_text);

        final EditText variableImage2EditText = (EditText) rootView.findViewById(R.id.variable_image2_edit_text);
        final EditText topInsetImage2EditText = (EditText) rootView.findViewById(R.id.top_inset_image2_edit_text);
        final EditText leftInsetImage2EditText = (EditText) rootView.findViewById(R.id.left_inset_image2_edit_text);
        final EditText bottomInsetImage2EditText = (EditText) rootView.findViewById(R.id.bottom_inset_image2_edit_text);
        final EditText rightInsetImage2EditText = (EditText) rootView.findViewById(R.id.right_inset_image2_edit_text);

        final EditText toleranceEditText = (EditText) rootView.findViewById(R.id.tolerance_edit_text);

        final ColorPanelView differencesColorPanelView = (ColorPanelView) rootView.findViewById(R.id.differences_output_color_panel_view);
        final EditText differencesColorEditText = (EditText) rootView.findViewById(R.id.differences_output_color_edit_text);

        // Values come from the passed configuration when it is of this type; otherwise the same
        // defaults the constructor sets are shown.
        if (actionConfig instanceof CompareImagesAction) {
            final CompareImagesAction compareImageAction = (CompareImagesAction) actionConfig;
            variableImage1EditText.setText(compareImageAction.variableImage1);
            topInsetImage1EditText.setText(compareImageAction.topInsetImage1);
            leftInsetImage1EditText.setText(compareImageAction.leftInsetImage1);
            bottomInsetImage1EditText.setText(compareImageAction.bottomInsetImage1);
            rightInsetImage1EditText.setText(compareImageAction.rightInsetImage1);

            variableImage2EditText.setText(compareImageAction.variableImage2);
            topInsetImage2EditText.setText(compareImageAction.topInsetImage2);
            leftInsetImage2EditText.setText(compareImageAction.leftInsetImage2);
            bottomInsetImage2EditText.setText(compareImageAction.bottomInsetImage2);
            rightInsetImage2EditText.setText(compareImageAction.rightInsetImage2);

            toleranceEditText.setText(compareImageAction.tolerance);

            differencesColorPanelView.setColor(compareImageAction.differencesOutputColor);
            differencesColorEditText.setText(ColorFormatter.format(compareImageAction.differencesOutputColor));
        } else {
            variableImage1EditText.setText(Variables.DEFAULT_VARIABLE.getKey());
            topInsetImage1EditText.setText("0");
            leftInsetImage1EditText.setText("0");
            bottomInsetImage1EditText.setText("0");
            rightInsetImage1EditText.setText("0");

            variableImage2EditText.setText("image2_data");
            topInsetImage2EditText.setText("0");
            leftInsetImage2EditText.setText("0");
            bottomInsetImage2EditText.setText("0");
            rightInsetImage2EditText.setText("0");

            toleranceEditText.setText("0");

            differencesColorPanelView.setColor(0xFFFF0000);
            differencesColorEditText.setText(ColorFormatter.format(0xFFFF0000));
        }

        // A one-element array so the anonymous listeners can change it. It keeps the color panel
        // and the color text from updating each other in a loop: when the dialog sets the text,
        // the text watcher fires, sees true and does nothing.
        final boolean[] updating = {false};
        differencesColorPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = Preconditions.requireNonNull(inflater.inflate(R.layout.color_picker_dialog, null));
                final ColorPickerView colorPickerView = (ColorPickerView) dialogView.findViewById(R.id.color_picker_view);
                colorPickerView.setAlphaSliderVisible(true);
                final ColorPanelView oldColorPanelView = (ColorPanelView) dialogView.findViewById(R.id.old_color_panel);
                final ColorPanelView newColorPanelView = (ColorPanelView) dialogView.findViewById(R.id.new_color_panel);

                // Pads the row holding the old and new color panels by the picker's drawing offset
                // on both sides.
                final LinearLayout linearLayout = (LinearLayout) oldColorPanelView.getParent();
                if (linearLayout != null) {
                    linearLayout.setPadding(Math.round(colorPickerView.getDrawingOffset()), 0, Math.round(colorPickerView.getDrawingOffset()), 0);
                }

                // The new panel previews the color live while the picker moves.
                colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int newColor) {
                        newColorPanelView.setColor(newColor);
                    }
                });

                // The old panel keeps the current color for comparison, and the picker starts from
                // it.
                oldColorPanelView.setColor(differencesColorPanelView.getColor());
                colorPickerView.setColor(differencesColorPanelView.getColor(), true);

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.pick_a_color_title)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // Only the OK button applies the choice; cancelling leaves the panel
                            // and text unchanged.
                            public void onClick(DialogInterface dialog, int arg1) {
                                if (!updating[0]) {
                                    updating[0] = true;

                                    final int color = newColorPanelView.getColor();

                                    differencesColorPanelView.setColor(color);
                                    differencesColorEditText.setText(ColorFormatter.format(color));

                                    // The flag is reset before the name is rebuilt; by then the
                                    // text field already holds the new color, which readColor
                                    // reads back.
                                    updating[0] = false;

                                    String image1 = EditTextValidator.validateVariableName(variableImage1EditText, true);
                                    String image2 = EditTextValidator.validateVariableName(variableImage2EditText, true);
                                    String tolerance = EditTextValidator.validateDoubleField(toleranceEditText, 0d, Double.MAX_VALUE, 0d, true);
                                    // Unreadable text yields white here, unlike the red fallback
                                    // used in readXml.
                                    int outputColor = EditTextValidator.readColor(differencesColorEditText, 0xFFFFFFFF);

                                    activity.setDefaultName(buildDefaultName(activity, image1, image2, tolerance, outputColor));
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // ignore
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        // Typing a color updates the panel. When the text is not a valid color the panel shows
        // white, readColor's fallback, and readEditorView later saves that panel value.
        differencesColorEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!updating[0]) {
                    updating[0] = true;

                    int color = EditTextValidator.readColor(differencesColorEditText, 0xFFFFFFFF);
                    differencesColorPanelView.setColor(color);

                    updating[0] = false;

                    String image1 = EditTextValidator.validateVariableName(variableImage1EditText, true);
                    String image2 = EditTextValidator.validateVariableName(variableImage2EditText, true);
                    String tolerance = EditTextValidator.validateDoubleField(toleranceEditText, 0d, Double.MAX_VALUE, 0d, true);
                    int outputColor = EditTextValidator.readColor(differencesColorEditText, 0xFFFFFFFF);

                    activity.setDefaultName(buildDefaultName(activity, image1, image2, tolerance, outputColor));
                }
            }
        });

        // ScriptHelper is attached to the inset and tolerance fields only; the variable-name and
        // color fields do not get it.
        ScriptHelper.attach(activity, topInsetImage1EditText);
        ScriptHelper.attach(activity, leftInsetImage1EditText);
        ScriptHelper.attach(activity, bottomInsetImage1EditText);
        ScriptHelper.attach(activity, rightInsetImage1EditText);

        ScriptHelper.attach(activity, topInsetImage2EditText);
        ScriptHelper.attach(activity, leftInsetImage2EditText);
        ScriptHelper.attach(activity, bottomInsetImage2EditText);
        ScriptHelper.attach(activity, rightInsetImage2EditText);

        ScriptHelper.attach(activity, toleranceEditText);

        // One validator class is reused for all eight inset fields. On every edit it checks the
        // field as a percent field from 0 up to Double.MAX_VALUE. It does not touch the default
        // name, since insets are not part of it.
        class InsetPercentageTextWatcher extends SimpleTextWatcher {
            EditText editText;

            public InsetPercentageTextWatcher(EditText editText) {
                this.editText = editText;
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.validatePercentField(editText, 0d, Double.MAX_VALUE, 0d, true);
            }
        }

        topInsetImage1EditText.addTextChangedListener(new InsetPercentageTextWatcher(topInsetImage1EditText));
        leftInsetImage1EditText.addTextChangedListener(new InsetPercentageTextWatcher(leftInsetImage1EditText));
        bottomInsetImage1EditText.addTextChangedListener(new InsetPercentageTextWatcher(bottomInsetImage1EditText));
        rightInsetImage1EditText.addTextChangedListener(new InsetPercentageTextWatcher(rightInsetImage1EditText));

        topInsetImage2EditText.addTextChangedListener(new InsetPercentageTextWatcher(topInsetImage2EditText));
        leftInsetImage2EditText.addTextChangedListener(new InsetPercentageTextWatcher(leftInsetImage2EditText));
        bottomInsetImage2EditText.addTextChangedListener(new InsetPercentageTextWatcher(bottomInsetImage2EditText));
        rightInsetImage2EditText.addTextChangedListener(new InsetPercentageTextWatcher(rightInsetImage2EditText));

        // The tolerance is part of the default name, so each change to it rebuilds the name from
        // all current fields.
        toleranceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String image1 = EditTextValidator.validateVariableName(variableImage1EditText, true);
                String image2 = EditTextValidator.validateVariableName(variableImage2EditText, true);
                String tolerance = EditTextValidator.validateDoubleField(toleranceEditText, 0d, Double.MAX_VALUE, 0d, true);
                int outputColor = EditTextValidator.readColor(differencesColorEditText, 0xFFFFFFFF);

                activity.setDefaultName(buildDefaultName(activity, image1, image2, tolerance, outputColor));
            }
        });

        // Runs once after all fields are filled, so the name matches the shown values before any
        // edit.
        String image1 = EditTextValidator.validateVariableName(variableImage1EditText, true);
        String image2 = EditTextValidator.validateVariableName(variableImage2EditText, true);
        String tolerance = EditTextValidator.validateDoubleField(toleranceEditText, 0d, Double.MAX_VALUE, 0d, true);
        int outputColor = EditTextValidator.readColor(differencesColorEditText, 0xFFFFFFFF);

        activity.setDefaultName(buildDefaultName(activity, image1, image2, tolerance, outputColor));
    }

    @Override
    public void readEditorView(ViewGroup rootView) {
        // Copies the raw text without parsing, so placeholders and percent signs are kept for
        // resolution at run time.
        variableImage1 = ((EditText) rootView.findViewById(R.id.variable_image1_edit_text)).getText().toString();
        topInsetImage1 = ((EditText) rootView.findViewById(R.id.top_inset_image1_edit_text)).getText().toString();
        leftInsetImage1 = ((EditText) rootView.findViewById(R.id.left_inset_image1_edit_text)).getText().toString();
        bottomInsetImage1 = ((EditText) rootView.findViewById(R.id.bottom_inset_image1_edit_text)).getText().toString();
        rightInsetImage1 = ((EditText) rootView.findViewById(R.id.right_inset_image1_edit_text)).getText().toString();

        variableImage2 = ((EditText) rootView.findViewById(R.id.variable_image2_edit_text)).getText().toString();
        topInsetImage2 = ((EditText) rootView.findViewById(R.id.top_inset_image2_edit_text)).getText().toString();
        leftInsetImage2 = ((EditText) rootView.findViewById(R.id.left_inset_image2_edit_text)).getText().toString();
        bottomInsetImage2 = ((EditText) rootView.findViewById(R.id.bottom_inset_image2_edit_text)).getText().toString();
        rightInsetImage2 = ((EditText) rootView.findViewById(R.id.right_inset_image2_edit_text)).getText().toString();

        tolerance = ((EditText) rootView.findViewById(R.id.tolerance_edit_text)).getText().toString();

        // The color is taken from the panel view, not the text field; the listeners above keep the
        // two in step.
        differencesOutputColor = ((ColorPanelView) rootView.findViewById(R.id.differences_output_color_panel_view)).getColor();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        // Compares the superclass state first, then every setting. The String fields are
        // dereferenced directly, so each must be non-null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CompareImagesAction that = (CompareImagesAction) o;

        if (differencesOutputColor != that.differencesOutputColor) return false;
        if (!variableImage1.equals(that.variableImage1)) return false;
        if (!topInsetImage1.equals(that.topInsetImage1)) return false;
        if (!leftInsetImage1.equals(that.leftInsetImage1)) return false;
        if (!bottomInsetImage1.equals(that.bottomInsetImage1)) return false;
        if (!rightInsetImage1.equals(that.rightInsetImage1)) return false;
        if (!variableImage2.equals(that.variableImage2)) return false;
        if (!topInsetImage2.equals(that.topInsetImage2)) return false;
        if (!leftInsetImage2.equals(that.leftInsetImage2)) return false;
        if (!bottomInsetImage2.equals(that.bottomInsetImage2)) return false;
        if (!rightInsetImage2.equals(that.rightInsetImage2)) return false;
        if (!tolerance.equals(that.tolerance)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with the usual multiplier of 31, so equal
        // actions produce equal hash codes.
        int result = super.hashCode();
        result = 31 * result + variableImage1.hashCode();
        result = 31 * result + topInsetImage1.hashCode();
        result = 31 * result + leftInsetImage1.hashCode();
        result = 31 * result + bottomInsetImage1.hashCode();
        result = 31 * result + rightInsetImage1.hashCode();
        result = 31 * result + variableImage2.hashCode();
        result = 31 * result + topInsetImage2.hashCode();
        result = 31 * result + leftInsetImage2.hashCode();
        result = 31 * result + bottomInsetImage2.hashCode();
        result = 31 * result + rightInsetImage2.hashCode();
        result = 31 * result + tolerance.hashCode();
        result = 31 * result + differencesOutputColor;
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The search covers the name and every text setting; the output color is not included.
        return stringMatcher.matches(getName(), variableImage1, variableImage2, topInsetImage1, leftInsetImage1, bottomInsetImage1, rightInsetImage1, topInsetImage2, leftInsetImage2, bottomInsetImage2, rightInsetImage2, tolerance);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // The first image's variable is listed as a Bitmap output because the mask is written
        // there. It is skipped when the name contains a placeholder, since the real name is known
        // only at run time. Both pixel-count variables are always added.
        Set<SettingKey> result = super.getVariables();
        if (!VariableResolver.containsPlaceholder(variableImage1)) result.add(new SettingKey(variableImage1, SettingKey.ValueType.BITMAP));
        result.add(Variables.EQUAL_PIXEL_COUNT);
        result.add(Variables.DIFFERENT_PIXEL_COUNT);
        return result;
    }
}
