/*
 * Shows an Android toast from a flow, either a text message or an image rendered from a named
 * widget. Settings are kept as strings that may hold variables; execute resolves them in
 * doInBackground of a BackgroundTask2, then builds and shows the toast in onFinished and reports
 * the outcome through flow.actionFinished. createEditorView fills the form and wires its
 * listeners, onActivityResult takes a picked widget name, and readEditorView copies the form back
 * into the fields. writeXml and readXml persist the same fields under matching tags, while create
 * and isSupported carry a widget rename into this action.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.CustomAppWidgetConfigureActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ActionDefinition;
import ch.talnofen.ppam.androidautomagic.model.AlignmentPosition;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NumberFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * equals, hashCode, create and isSupported call methods on the String fields directly, so each
 * must stay non-null; the declarations below start all of them at non-null values.
 */
public class NotificationScreenAction extends Action implements ActionDefinition {

    private static final Logger LOG = Logger.getLogger(NotificationScreenAction.class.getName());

    /**
     * Written to and read from XML and shown in the editor only when supportsWearDevice returns
     * true; when empty, the editor shows its hint instead.
     */
    protected String wearDevice = "";

    /**
     * Chooses the toast content: true shows the resolved text, false shows an image of the widget
     * named by widgetName, sized and faded by width, height, stretchToFillArea and opacity.
     */
    protected boolean showText = true;
    protected String text = "";
    protected String widgetName = "";
    /**
     * An empty width or height means the widget's own size; otherwise the resolved value is raised
     * to at least 1 and truncated to int for the image view's layout params, so "0.4" becomes 1
     * and "250.9" becomes 250.
     */
    protected String width = "";
    protected String height = "";
    protected boolean stretchToFillArea = false;
    /**
     * Resolved at run time to a double clamped to 0..1 and scaled to an alpha of 0..255; the
     * editor maps it to seek bar progress 0..100.
     */
    protected String opacity = "1";
    /**
     * Selects Toast.LENGTH_LONG over LENGTH_SHORT and the long variant of the default name.
     */
    protected boolean durationLong = false;
    protected boolean customPosition = false;
    /**
     * This gravity and the two offsets below are applied to the toast only when customPosition is
     * true; otherwise the toast keeps its default placement.
     */
    protected AlignmentPosition gravityType = AlignmentPosition.TOP_LEFT;
    /**
     * Offsets are resolved and converted with Number.intValue, which drops any fraction of a
     * double value, so "12.8" gives 12.
     */
    protected String xOffset = "0";
    protected String yOffset = "0";

    public NotificationScreenAction() {
    }

    /**
     * Creates a text toast with the given message; every other setting keeps its field default,
     * giving a short toast at the default position.
     */
    public NotificationScreenAction(String text) {
        this();
        this.text = text;
    }

    @Override
    public String getDefaultName(Context context) {
        // Delegates to buildDefaultName with the stored fields, so the editor listeners can
        // produce the same name from unsaved form values.
        return buildDefaultName(context, wearDevice, showText, text, widgetName, durationLong);
    }

    /**
     * Picks one of two string resources by durationLong and fills it with the message when
     * showText is set, or with a fixed prefix followed by the widget name otherwise; a long text
     * toast with text "Hi" formats action_notification_screen_long_default_name with "Hi". The raw
     * text is used, so placeholders appear as written.
     */
    protected String buildDefaultName(Context context, String wearDevice, boolean showText, String text, String widgetName, boolean durationLong) {
        if (showText) {
            if (durationLong) {
                return context.getResources().getString(R.string.action_notification_screen_long_default_name, text);
            } else {
                return context.getResources().getString(R.string.action_notification_screen_default_name, text);
            }
        } else {
            if (durationLong) {
                return context.getResources().getString(R.string.action_notification_screen_long_default_name,
                        "\u7ec4\u4ef6" + widgetName);
            } else {
                return context.getResources().getString(R.string.action_notification_screen_default_name,
                        "\u7ec4\u4ef6" + widgetName);
            }
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDurationLong(boolean durationLong) {
        this.durationLong = durationLong;
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // Variable resolution happens in doInBackground and all view and Toast work in onFinished;
        // the anonymous task's fields carry resolved values from the first step to the second. The
        // action's completion is reported from onFinished through actionFinished, not when execute
        // returns.
        new BackgroundTask2() {
            // Offsets stay 0 unless customPosition resolves them; the size and opacity values are
            // only set on the widget path.
            int gravityX = 0;
            int gravityY = 0;
            String toastText;
            String widgetNameText;
            double widthValue;
            double heightValue;
            double opacityValue;

            @Override
            public Object doInBackground() {
                // Only the settings for the chosen content type are resolved, so a text toast
                // never parses width, height or opacity.
                if (showText) {
                    toastText = VariableResolver.formatWithFlowContext(context, text);
                } else {
                    widgetNameText = VariableResolver.formatWithFlowContext(context, widgetName);

                    if ("".equals(width)) {
                        // -1 is a sentinel for no explicit width; since an explicit width is at
                        // least 1, any negative value seen in onFinished is this sentinel and is
                        // replaced by the widget's width.
                        widthValue = -1;
                    } else {
                        // Math.max keeps an explicit size at least 1, so "0" or "-20" become 1
                        // while "300" stays 300.
                        widthValue = Math.max(1, Values.asDouble(
                                VariableResolver.formatWithFlowContext(context, width)));
                    }

                    if ("".equals(height)) {
                        heightValue = -1;
                    } else {
                        heightValue = Math.max(1, Values.asDouble(
                                VariableResolver.formatWithFlowContext(context, height)));
                    }

                    // MathUtils.clamp keeps the result within 0..1, so "1.7" gives 1 and "-0.2"
                    // gives 0.
                    opacityValue = MathUtils.clamp(Values.asDouble(VariableResolver.formatWithFlowContext(context, opacity)), 0, 1);
                }

                // Offsets are resolved on both paths because the position applies to text and
                // widget toasts alike.
                if (customPosition) {
                    gravityX = Values.asNumber(VariableResolver.formatWithFlowContext(context, xOffset)).intValue();
                    gravityY = Values.asNumber(VariableResolver.formatWithFlowContext(context, yOffset)).intValue();
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called inside the try so anything it throws, like the later failures such as
                    // a missing widget, is logged and passed to actionFinished as the error.
                    getResult();

                    Toast toast;
                    if (showText) {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, LogFormatter.format(flow, flow) + " Showing toast text '" + toastText + "'.");
                        }
                        // The action manager service serves as the Context for the toast here and,
                        // on the widget path, for the layout inflater and the widget list.
                        toast = Toast.makeText(executionContext.getActionManager(),
                                toastText,
                                durationLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    }
                    else {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, LogFormatter.format(flow, flow) + " Showing toast widget  '" + widgetNameText  + "'.");
                        }

                        // The lookup uses the resolved name; an unknown name becomes an
                        // ActionException, which the catch reports to the flow, and no toast is
                        // shown.
                        final Widget widget = executionContext.getActionManager().getWidgets().get(widgetNameText);
                        if (widget == null) {
                            throw new ActionException("Widget with name " + widgetNameText + " does not exist");
                        }

                        // A width still at the -1 sentinel falls back to the widget's own width;
                        // the same rule applies to height below.
                        if (widthValue < 0) {
                            widthValue = widget.getWidth();
                        }

                        if (heightValue < 0) {
                            heightValue = widget.getHeight();
                        }

                        LayoutInflater inflater = (LayoutInflater) executionContext.getActionManager().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        toast = new Toast(executionContext.getActionManager());
                        // Inflated with a null parent, so the root view takes no layout params
                        // from a parent; the image view's size is set explicitly below instead.
                        View view = inflater.inflate(R.layout.custom_appwidget, null);
                        ImageView imageView = view.findViewById(R.id.image_view);

                        // The widget is rendered on each execution; FIT_XY stretches the bitmap to
                        // the given box, FIT_CENTER keeps its aspect ratio inside it.
                        imageView.setImageBitmap(widget.renderToBitmap((Bitmap) null));
                        imageView.setScaleType(stretchToFillArea ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
                        // The doubles are truncated to int here, so a resolved width of 120.7
                        // becomes 120.
                        imageView.setLayoutParams(new FrameLayout.LayoutParams((int) widthValue, (int) heightValue));
                        toast.setView(view);
                        toast.setDuration(durationLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                        // ImageView.setImageAlpha exists from API 16 (Jelly Bean), so older
                        // devices use the deprecated setAlpha(int); both take 0..255, and opacity
                        // 0.5 gives (int) 127.5 = 127.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            setOpacity((int) (opacityValue * 255), imageView);
                        } else {
                            //noinspection deprecation
                            imageView.setAlpha((int) (opacityValue * 255));
                        }
                    }

                    // Without customPosition the toast keeps the system default position;
                    // otherwise the gravity flags come from the chosen AlignmentPosition and the
                    // offsets from the resolved values.
                    if (customPosition) {
                        toast.setGravity(gravityType.getGravity(), gravityX, gravityY);
                    }

                    toast.show();

                    // Success is reported with a null error after show(); the catch below reports
                    // the caught throwable through the same call.
                    flow.actionFinished(context, connection, (ActionElement) item, NotificationScreenAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(flow, NotificationScreenAction.this) + " failed", t);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, NotificationScreenAction.this, t, executionContext);
                }
            }

            // Called only under the Jelly Bean version check in onFinished, where setImageAlpha is
            // available.
            private void setOpacity(int alpha, ImageView imageView) {
                imageView.setImageAlpha(alpha);
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer xmlSerializer, boolean includeLowImportance) throws IOException {
        // Writes one child element per setting with its value as text; booleans go through
        // String.valueOf and the gravity as its enum constant name, which readXml turns back with
        // valueOf. Tag names here must stay in step with readXml.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        // Written only when supportsWearDevice returns true, matching the same check in readXml.
        if (supportsWearDevice()) {
            xmlSerializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        }
        xmlSerializer.startTag("", "showText").text(String.valueOf(showText)).endTag("", "showText");
        xmlSerializer.startTag("", "text").text(text).endTag("", "text");
        xmlSerializer.startTag("", "widgetName").text(widgetName).endTag("", "widgetName");
        xmlSerializer.startTag("", "width").text(width).endTag("", "width");
        xmlSerializer.startTag("", "height").text(height).endTag("", "height");
        xmlSerializer.startTag("", "stretchToFillArea").text(String.valueOf(stretchToFillArea)).endTag("", "stretchToFillArea");
        xmlSerializer.startTag("", "opacity").text(String.valueOf(opacity)).endTag("", "opacity");
        xmlSerializer.startTag("", "durationLong").text(String.valueOf(durationLong)).endTag("", "durationLong");
        xmlSerializer.startTag("", "customPosition").text(String.valueOf(customPosition)).endTag("", "customPosition");
        xmlSerializer.startTag("", "gravityType").text(gravityType.name()).endTag("", "gravityType");
        xmlSerializer.startTag("", "xOffset").text(xOffset).endTag("", "xOffset");
        xmlSerializer.startTag("", "yOffset").text(yOffset).endTag("", "yOffset");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {
        // currentTag names the element whose text is being read; it is cleared on each end tag so
        // text between elements, such as indentation, is not assigned to the previous setting.
        String currentTag = null;
        int eventType;
        // Reads until the closing action element or the end of the document; unknown tags are
        // ignored. An empty element produces no TEXT event, so an empty width element leaves width
        // at its prior value.
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xpp.getName();
                    break;
                case XmlPullParser.TEXT:
                    String currentText = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(currentText);
                        } else if ("name".equals(currentTag)) {
                            name = currentText;
                        } else if (supportsWearDevice() && "wearDevice".equals(currentTag)) {
                            wearDevice = currentText;
                        } else if ("showText".equals(currentTag)) {
                            showText = Boolean.parseBoolean(currentText);
                        } else if ("text".equals(currentTag)) {
                            text = currentText;
                        } else if ("widgetName".equals(currentTag)) {
                            widgetName = currentText;
                        } else if ("width".equals(currentTag)) {
                            width = currentText;
                        } else if ("height".equals(currentTag)) {
                            height = currentText;
                        } else if ("stretchToFillArea".equals(currentTag)) {
                            stretchToFillArea = Boolean.parseBoolean(currentText);
                        } else if ("opacity".equals(currentTag)) {
                            opacity = currentText;
                        } else if ("durationLong".equals(currentTag)) {
                            durationLong = Boolean.parseBoolean(currentText);
                        } else if ("customPosition".equals(currentTag)) {
                            customPosition = Boolean.parseBoolean(currentText);
                        } else if ("gravityType".equals(currentTag)) {
                            // valueOf needs the exact constant name that writeXml produced, such
                            // as TOP_LEFT; any other text makes it throw IllegalArgumentException.
                            gravityType = AlignmentPosition.valueOf(currentText);
                        } else if ("xOffset".equals(currentTag)) {
                            xOffset = currentText;
                        } else if ("yOffset".equals(currentTag)) {
                            yOffset = currentText;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The end of the enclosing action element stops parsing and leaves the parser
                    // on that end tag for the caller.
                    if ("action".equals(xpp.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup root, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated straight into root and every view is looked up from root, so
        // onActivityResult and readEditorView can find the same ids there later.
        inflater.inflate(R.layout.action_notification_screen, root);

        // The wear device row is hidden unless supportsWearDevice returns true.
        root.findViewById(R.id.wear_device_linear_layout).setVisibility(supportsWearDevice() ? View.VISIBLE : View.GONE);

        final EditText wearDeviceEdit = root.findViewById(R.id.wear_device_edit_text);
        wearDeviceEdit.setHint(R.string.all_wear_devices);
        Button wearDevicePickerButton = root.findViewById(R.id.wear_device_picker_button);
        final RadioButton notificationTypeTextRadioButton = root.findViewById(R.id.notification_type_text_radio_button);
        final RadioButton notificationTypeWidgetRadioButton = root.findViewById(R.id.notification_type_widget_radio_button);
        final LinearLayout notificationTypeTextLinearLayout = root.findViewById(R.id.notification_type_text_linear_layout);
        final EditText textEdit = root.findViewById(R.id.text_edit_text);
        final LinearLayout notificationTypeWidgetLinearLayout = root.findViewById(R.id.notification_type_widget_linear_layout);
        final EditText widgetNameEdit = root.findViewById(R.id.widget_name_edit_text);
        Button widgetNamePickerButton = root.findViewById(R.id.widget_name_picker_button);
        final EditText widthEdit = root.findViewById(R.id.width_edit_text);
        final EditText heightEdit = root.findViewById(R.id.height_edit_text);
        final CheckBox stretchToFillAreaCheckBox = root.findViewById(R.id.stretch_to_fill_area_check_box);
        final EditText opacityEdit = root.findViewById(R.id.opacity_edit_text);
        final SeekBar opacitySeekBar = root.findViewById(R.id.opacity_seek_bar);
        RadioButton durationShortRadioButton = root.findViewById(R.id.duration_short_radio_button);
        final RadioButton durationLongRadioButton = root.findViewById(R.id.duration_long_radio_button);
        final CheckBox customPositionEnabledCheckBox = root.findViewById(R.id.custom_position_enabled_check_box);
        final LinearLayout customPositionLinearLayout = root.findViewById(R.id.custom_position_linear_layout);

        final Spinner gravityTypeSpinner = root.findViewById(R.id.gravity_type_spinner);
        // Both the selection below and readEditorView treat the spinner position as the
        // AlignmentPosition ordinal, so the listed order must match AlignmentPosition.values().
        SpinnerUtils.populateEnumSpinner(activity, gravityTypeSpinner, "GravityType.", AlignmentPosition.class);

        final EditText xOffsetEdit = root.findViewById(R.id.x_offset_edit_text);
        final EditText yOffsetEdit = root.findViewById(R.id.y_offset_edit_text);

        // Any other config type, or null, leaves the form at the defaults in the else branch. The
        // listeners of this method are attached only after filling, so setting these values fires
        // none of them.
        if (actionConfig instanceof NotificationScreenAction) {
            NotificationScreenAction notificationScreenAction = (NotificationScreenAction) actionConfig;
            wearDeviceEdit.setText(notificationScreenAction.wearDevice);
            if (notificationScreenAction.showText) {
                notificationTypeTextRadioButton.setChecked(true);
            } else {
                notificationTypeWidgetRadioButton.setChecked(true);
            }
            textEdit.setText(notificationScreenAction.text);
            widgetNameEdit.setText(notificationScreenAction.widgetName);
            widthEdit.setText(notificationScreenAction.width);
            heightEdit.setText(notificationScreenAction.height);
            stretchToFillAreaCheckBox.setChecked(notificationScreenAction.stretchToFillArea);
            opacityEdit.setText(notificationScreenAction.opacity);
            // The seek bar reflects only a plain number; text with a placeholder keeps the
            // layout's initial progress. The value is parsed with default 1, clamped to 0..1 and
            // scaled by 100, so "0.25" gives progress 25 and "3" gives 100.
            if (!VariableResolver.containsPlaceholder(notificationScreenAction.opacity)) {
                opacitySeekBar.setProgress((int) (MathUtils.clamp(EditTextValidator.parseDoubleOrDefault(notificationScreenAction.opacity, 1), 0, 1) * 100));
            }
            if (notificationScreenAction.durationLong) {
                durationLongRadioButton.setChecked(true);
            } else {
                durationShortRadioButton.setChecked(true);
            }
            customPositionEnabledCheckBox.setChecked(notificationScreenAction.customPosition);
            gravityTypeSpinner.setSelection(notificationScreenAction.gravityType.ordinal());
            xOffsetEdit.setText(notificationScreenAction.xOffset);
            yOffsetEdit.setText(notificationScreenAction.yOffset);
        } else {
            wearDeviceEdit.setText("");
            notificationTypeTextRadioButton.setChecked(true);
            textEdit.setText("");
            widgetNameEdit.setText("");
            widthEdit.setText("");
            heightEdit.setText("");
            stretchToFillAreaCheckBox.setChecked(false);
            opacityEdit.setText(NumberFormatter.formatTwoDecimals(1.0));
            opacitySeekBar.setProgress(100);
            durationShortRadioButton.setChecked(true);
            customPositionEnabledCheckBox.setChecked(false);
            gravityTypeSpinner.setSelection(AlignmentPosition.TOP_LEFT.ordinal());
            xOffsetEdit.setText("0");
            yOffsetEdit.setText("0");
        }

        ScriptHelper.attach(activity, wearDeviceEdit);
        ScriptHelper.attach(activity, textEdit);
        ScriptHelper.attach(activity, widgetNameEdit);
        ScriptHelper.attach(activity, widthEdit);
        ScriptHelper.attach(activity, heightEdit);
        ScriptHelper.attach(activity, xOffsetEdit);
        ScriptHelper.attach(activity, yOffsetEdit);

        // Any "{" in the opacity text disables the seek bar, because a variable expression has no
        // slider position; the opacity watcher below repeats this check on every edit.
        opacitySeekBar.setEnabled(!opacityEdit.getText().toString().contains("{"));

        // Sets the first visibility of the text, widget and custom position sections from the
        // controls just filled.
        updateVisibility(
                notificationTypeTextRadioButton,
                notificationTypeTextLinearLayout,
                notificationTypeWidgetLinearLayout,
                customPositionEnabledCheckBox,
                customPositionLinearLayout);

        // The chooser receives the current field text and writes the chosen name back, which fires
        // the wear device text watcher.
        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WearDeviceChooser.pickWearDevice(
                        activity,
                        wearDeviceEdit.getText().toString(),
                        new SelectionDialogs.ItemChoiceListener() {
                            @Override
                            public void onItemChosen(String itemName) {
                                wearDeviceEdit.setText(itemName);
                            }
                        });
            }
        });

        // This watcher and the listeners below rebuild the default name from live form values
        // rather than saved fields, so the suggested name follows unsaved edits.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity,
                        wearDeviceEdit.getText().toString(),
                        notificationTypeTextRadioButton.isChecked(),
                        textEdit.getText().toString(),
                        widgetNameEdit.getText().toString(),
                        durationLongRadioButton.isChecked()));
            }
        };

        wearDeviceEdit.addTextChangedListener(textWatcher);

        // Shared by both type radio buttons; switching type toggles the text and widget sections
        // and changes which value the default name uses.
        CompoundButton.OnCheckedChangeListener radioListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateVisibility(
                        notificationTypeTextRadioButton,
                        notificationTypeTextLinearLayout,
                        notificationTypeWidgetLinearLayout,
                        customPositionEnabledCheckBox,
                        customPositionLinearLayout);

                activity.setDefaultName(buildDefaultName(activity,
                        wearDeviceEdit.getText().toString(),
                        notificationTypeTextRadioButton.isChecked(),
                        textEdit.getText().toString(),
                        widgetNameEdit.getText().toString(),
                        durationLongRadioButton.isChecked()));
            }
        };

        notificationTypeTextRadioButton.setOnCheckedChangeListener(radioListener);
        notificationTypeWidgetRadioButton.setOnCheckedChangeListener(radioListener);

        textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity,
                        wearDeviceEdit.getText().toString(),
                        notificationTypeTextRadioButton.isChecked(),
                        textEdit.getText().toString(),
                        widgetNameEdit.getText().toString(),
                        durationLongRadioButton.isChecked()));
            }
        };

        // Edits to either the message or the widget name can change the default name, since
        // buildDefaultName uses whichever one the type selects.
        textEdit.addTextChangedListener(textWatcher);
        widgetNameEdit.addTextChangedListener(textWatcher);

        // A duration change switches between the long and short name resources.
        CompoundButton.OnCheckedChangeListener durationListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                activity.setDefaultName(buildDefaultName(activity,
                        wearDeviceEdit.getText().toString(),
                        notificationTypeTextRadioButton.isChecked(),
                        textEdit.getText().toString(),
                        widgetNameEdit.getText().toString(),
                        durationLongRadioButton.isChecked()));
            }
        };

        durationShortRadioButton.setOnCheckedChangeListener(durationListener);
        durationLongRadioButton.setOnCheckedChangeListener(durationListener);

        // Toggling custom position re-runs updateVisibility so the gravity and offset inputs are
        // visible only while it is checked.
        customPositionEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateVisibility(
                        notificationTypeTextRadioButton,
                        notificationTypeTextLinearLayout,
                        notificationTypeWidgetLinearLayout,
                        customPositionEnabledCheckBox,
                        customPositionLinearLayout);

                if (b) {
                    DialogUtils.show(activity, customPositionLinearLayout);
                }
            }
        });

        // Validates all four numeric fields on any change to one of them: width and height only
        // when non-empty, since empty means the widget's own size, with a minimum of 1 like the
        // run-time Math.max; offsets accept any double, negatives included.
        SimpleTextWatcher sizeOrGravityChangeWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!"".equals(widthEdit.getText().toString())) {
                    EditTextValidator.validateDoubleText(widthEdit, 1, Double.MAX_VALUE, true);
                }
                if (!"".equals(heightEdit.getText().toString())) {
                    EditTextValidator.validateDoubleText(heightEdit, 1, Double.MAX_VALUE, true);
                }
                EditTextValidator.validateDoubleText(xOffsetEdit, -Double.MAX_VALUE, Double.MAX_VALUE, true);
                EditTextValidator.validateDoubleText(yOffsetEdit, -Double.MAX_VALUE, Double.MAX_VALUE, true);
            }
        };

        widthEdit.addTextChangedListener(sizeOrGravityChangeWatcher);
        heightEdit.addTextChangedListener(sizeOrGravityChangeWatcher);
        xOffsetEdit.addTextChangedListener(sizeOrGravityChangeWatcher);
        yOffsetEdit.addTextChangedListener(sizeOrGravityChangeWatcher);

        widgetNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the widget configuration screen with pick_widget_name_only set; its result
                // comes back to onActivityResult under request code 9, which must match the check
                // there.
                Intent pickWidgetNameIntent = new Intent(activity, CustomAppWidgetConfigureActivity.class);
                pickWidgetNameIntent.putExtra("pick_widget_name_only", true);

                ActivityLauncher.startActivityForResultSafely(activity, pickWidgetNameIntent, 9);
            }
        });

        // guards against the seek bar and the text field updating each other endlessly
        final boolean[] opacityLoopProtect = {false};
        // Progress p becomes opacity p/100 with two decimals, so 37 gives the text for 0.37. Only
        // user drags are copied, and never while the text holds a placeholder, so an expression is
        // not overwritten.
        SeekBarChangeAdapter opacityChangeListener = new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && !VariableResolver.containsPlaceholder(opacityEdit.getText().toString())) {
                    if (!opacityLoopProtect[0]) {
                        // The flag is raised before setText because setText fires the opacity
                        // watcher, which skips validation while the flag is set; that is why any
                        // earlier error is cleared here by hand.
                        opacityLoopProtect[0] = true;

                        opacityEdit.setText(NumberFormatter.formatTwoDecimals(progress / 100d));
                        opacityEdit.setError(null);

                        opacityLoopProtect[0] = false;
                    }
                }
            }
        };

        opacitySeekBar.setOnSeekBarChangeListener(opacityChangeListener);

        ScriptHelper.attach(activity, opacityEdit);
        opacityEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Validation runs only for edits not made by the slider, with bounds 0 and 1 and
                // default 1; the returned text then sets the progress, so "0.8" gives 80.
                if (!opacityLoopProtect[0]) {
                    opacityLoopProtect[0] = true;
                    String opacity = EditTextValidator.validateDoubleField(opacityEdit, 0, 1, 1, true);
                    opacitySeekBar.setProgress((int) (EditTextValidator.parseDoubleOrDefault(opacity, 1) * 100));
                    opacityLoopProtect[0] = false;
                }

                // Runs on every edit, including slider-made ones, so typing "{" disables the
                // slider at once and deleting it enables the slider again.
                opacitySeekBar.setEnabled(!opacityEdit.getText().toString().contains("{"));
            }
        });

        // One explicit update once all listeners exist, since the form was filled before they were
        // attached.
        activity.setDefaultName(buildDefaultName(activity, wearDeviceEdit.getText().toString(), notificationTypeTextRadioButton.isChecked(), textEdit.getText().toString(), widgetNameEdit.getText().toString(), durationLongRadioButton.isChecked()));
    }

    /**
     * The text and widget sections are exclusive: the text radio button alone decides which one is
     * visible, and the custom position section follows its check box.
     */
    private void updateVisibility(RadioButton notificationTypeTextRadioButton, LinearLayout notificationTypeTextLinearLayout, LinearLayout notificationTypeWidgetLinearLayout, CheckBox customPositionEnabledCheckBox, LinearLayout customPositionLinearLayout) {
        notificationTypeTextLinearLayout.setVisibility(notificationTypeTextRadioButton.isChecked() ? View.VISIBLE : View.GONE);
        notificationTypeWidgetLinearLayout.setVisibility(notificationTypeTextRadioButton.isChecked() ? View.GONE : View.VISIBLE);

        customPositionLinearLayout.setVisibility(customPositionEnabledCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup root, int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 9 with a non-null widget_name extra changes
        // the form; setting the text fires the widget name watcher, so the default name updates
        // too, then focus moves to the field.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9 && data != null) {
                String pickedWidgetName = data.getStringExtra("widget_name");
                if (pickedWidgetName != null) {
                    EditText widgetNameEdit = root.findViewById(R.id.widget_name_edit_text);
                    widgetNameEdit.setText(pickedWidgetName);
                    widgetNameEdit.requestFocus();
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup root) {
        // Copies the form into the fields as raw text, so variables stay unresolved until execute.
        // showText is read from the text radio button alone, so any other state counts as widget
        // mode.
        wearDevice = ((EditText) root.findViewById(R.id.wear_device_edit_text)).getText().toString();
        showText = ((RadioButton) root.findViewById(R.id.notification_type_text_radio_button)).isChecked();
        text = ((EditText) root.findViewById(R.id.text_edit_text)).getText().toString();
        widgetName = ((EditText) root.findViewById(R.id.widget_name_edit_text)).getText().toString();
        width = ((EditText) root.findViewById(R.id.width_edit_text)).getText().toString();
        height = ((EditText) root.findViewById(R.id.height_edit_text)).getText().toString();
        stretchToFillArea = ((CheckBox) root.findViewById(R.id.stretch_to_fill_area_check_box)).isChecked();
        opacity = ((EditText) root.findViewById(R.id.opacity_edit_text)).getText().toString();
        durationLong = ((RadioButton) root.findViewById(R.id.duration_long_radio_button)).isChecked();
        customPosition = ((CheckBox) root.findViewById(R.id.custom_position_enabled_check_box)).isChecked();
        // The spinner position indexes AlignmentPosition.values(), relying on the order set up by
        // populateEnumSpinner.
        gravityType = AlignmentPosition.values()[((Spinner) root.findViewById(R.id.gravity_type_spinner)).getSelectedItemPosition()];
        xOffset = ((EditText) root.findViewById(R.id.x_offset_edit_text)).getText().toString();
        yOffset = ((EditText) root.findViewById(R.id.y_offset_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares every setting after the base class check; the exact class match means a
        // subclass instance never equals a plain NotificationScreenAction with the same settings.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        NotificationScreenAction that = (NotificationScreenAction) o;

        return
                wearDevice.equals(that.wearDevice) &&
                        showText == that.showText &&
                        stretchToFillArea == that.stretchToFillArea &&
                        durationLong == that.durationLong &&
                        customPosition == that.customPosition &&
                        text.equals(that.text) &&
                        widgetName.equals(that.widgetName) &&
                        width.equals(that.width) &&
                        height.equals(that.height) &&
                        opacity.equals(that.opacity) &&
                        gravityType == that.gravityType &&
                        xOffset.equals(that.xOffset) &&
                        yOffset.equals(that.yOffset);
    }

    @Override
    public int hashCode() {
        // Folds each field into the base hash with the usual multiply-by-31 step, booleans
        // counting as 1 or 0; it uses the same fields as equals, so equal actions hash equally.
        int result = super.hashCode();

        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + (showText ? 1 : 0);
        result = 31 * result + text.hashCode();
        result = 31 * result + widgetName.hashCode();
        result = 31 * result + width.hashCode();
        result = 31 * result + height.hashCode();
        result = 31 * result + (stretchToFillArea ? 1 : 0);
        result = 31 * result + opacity.hashCode();
        result = 31 * result + (durationLong ? 1 : 0);
        result = 31 * result + (customPosition ? 1 : 0);
        result = 31 * result + gravityType.hashCode();
        result = 31 * result + xOffset.hashCode();
        result = 31 * result + yOffset.hashCode();

        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Searches the name and the free-text settings; opacity, wear device and the boolean and
        // enum settings are not matched.
        return stringMatcher.matches(getName(), text, widgetName, width, height, xOffset, yOffset);
    }

    @Override
    public ActionDefinition create(ActionManagerService actionManager, String oldName, String newName) {
        if (widgetName.equals(oldName)) {
            final NotificationScreenAction newMediaKeyAction = new NotificationScreenAction();
            newMediaKeyAction.widgetName = newName;

            newMediaKeyAction.showText = showText;
            newMediaKeyAction.text = text;
            newMediaKeyAction.width = width;
            newMediaKeyAction.height = height;
            newMediaKeyAction.stretchToFillArea = stretchToFillArea;
            newMediaKeyAction.opacity = opacity;
            newMediaKeyAction.durationLong = durationLong;
            newMediaKeyAction.customPosition = customPosition;
            newMediaKeyAction.gravityType = gravityType;
            newMediaKeyAction.xOffset = xOffset;
            newMediaKeyAction.yOffset = yOffset;

            // A default name can embed the widget name, so it is rebuilt for the copy; a custom
            // name is carried over as is.
            if (isUseDefaultName()) {
                newMediaKeyAction.setUseDefaultName(true);
                // actionManager is cast to Context here because getDefaultName reads string
                // resources through it.
                newMediaKeyAction.setName(newMediaKeyAction.getDefaultName((Context) actionManager));
            } else {
                newMediaKeyAction.setUseDefaultName(false);
                newMediaKeyAction.setName(getName());
            }

            return newMediaKeyAction;
        }

        return null;
    }

    @Override
    public boolean isSupported(ActionManagerService actionManager, String widgetName) {
        // Exact, case-sensitive comparison with the stored widget name, which is unresolved, so a
        // name given through a variable does not match.
        return this.widgetName.equals(widgetName);
    }

    /**
     * Gates the wear device setting in writeXml, readXml and the editor; returns false here, and
     * subclasses can override it.
     */
    protected boolean supportsWearDevice() {
        return false;
    }
}
