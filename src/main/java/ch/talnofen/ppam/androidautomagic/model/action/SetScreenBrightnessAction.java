/*
 * Sets the system screen brightness and brightness mode as a flow action, can also adjust adaptive
 * brightness, and provides the editor UI and XML storage for its five settings. execute resolves
 * the brightness and adaptive strings through the flow context on a background task and writes
 * system settings. When forceUpdate is set, it then adds a tiny overlay window, switches that
 * window's brightness override on timed callbacks, and removes it. The editor keeps each text
 * field and seek bar in step through guard flags and refreshes the default name on every change.
 * readEditorView copies the widgets back into the fields, which writeXml and readXml round-trip
 * under matching element names.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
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
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The two numeric settings are held as strings so they can carry variable expressions; they are
 * resolved and clamped only in execute.
 */
public class SetScreenBrightnessAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(SetScreenBrightnessAction.class.getName());

    /**
     * Selects automatic (true) or manual brightness mode; it also decides whether the adaptive
     * value is applied and whether the adaptive controls are shown.
     */
    private boolean automatic = true;

    /**
     * Raw manual brightness text, possibly with variables; at run time it is clamped to 1..255, so
     * the default "0" ends up as 1.
     */
    private String brightness = "0";

    /**
     * Only has an effect together with automatic; then execute writes an adaptive setting derived
     * from adaptiveValue.
     */
    private boolean changeAdaptive = false;

    /**
     * Adaptive level text on a 0..100 scale after resolution and clamping; 50 maps to 100 on the
     * auto_brightness_detail key and to 0.0 on screen_auto_brightness_adj.
     */
    private String adaptiveValue = "50";

    /**
     * When true, onFinished adds the temporary overlay window after the settings are written.
     */
    private boolean forceUpdate = true;

    /**
     * Uses the stored fields; the editor calls buildName with live widget values instead, so the
     * name follows unsaved edits.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildName(context, automatic, brightness, changeAdaptive, adaptiveValue);
    }

    /**
     * Takes explicit arguments rather than fields so it serves both saved config and editor state.
     * Automatic mode uses a localized label and appends the adaptive text in parentheses when
     * changeAdaptive is set, e.g. automatic, changeAdaptive and "50" give the label followed by "
     * (50)". Manual mode shows the raw brightness text, variables included.
     */
    private String buildName(Context context, boolean automatic, String brightness, boolean changeAdaptive, String adaptiveValue) {
        String brightnessStr;

        if (automatic) {
            brightnessStr = context.getString(R.string.action_set_screen_brightness_default_name_automatic);
            if (changeAdaptive) {
                brightnessStr += " (" + adaptiveValue + ")";
            }
        } else {
            brightnessStr = String.valueOf(brightness);
        }

        return context.getResources().getString(R.string.action_set_screen_brightness_default_name, brightnessStr);
    }

    /**
     * Settings writes happen in doInBackground. onFinished then does the optional overlay refresh
     * and always reports to the flow through actionFinished, passing the error when one occurred,
     * so the flow continues whether or not the action succeeded.
     */
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        new BackgroundTask2() {
            // Kept on the task so onFinished can reuse the resolved, clamped value for the
            // overlay.
            int brightnessValue;

            @Override
            public Object doInBackground() {
                // Resolves variables in the brightness text, converts the result to a number and
                // truncates it to int.
                brightnessValue = Values.asNumber(VariableResolver.formatWithFlowContext(context, brightness)).intValue();
                // Clamped to 1..255: "300" gives 255 and "0" gives 1, so zero brightness is never
                // written.
                brightnessValue = MathUtils.clamp(brightnessValue, 1, 255);

                int brightnessMode = automatic ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

                if (automatic && changeAdaptive) {
                    // Resolved the same way and clamped to 0..100, e.g. "120" becomes 100.
                    int adaptiveInt = MathUtils.clamp(Values.asNumber(VariableResolver.formatWithFlowContext(context, adaptiveValue)).intValue(), 0, 100);

                    // Handle special case of Samsung which has direct accessible value in system settings
                    int samsungAutoBrightness = Settings.System.getInt(actionManager.getContentResolver(), "auto_brightness_detail", -1);
                    // getInt returns the -1 default only when the key is absent, so any other
                    // value selects this branch.
                    if (samsungAutoBrightness != -1) {
                        // Scales 0..100 to 0..200 for this key: 75 becomes 150.
                        int samsungAdaptiveInt = adaptiveInt * 2;

                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, LogFormatter.format(flow, SetScreenBrightnessAction.this) + " Changing Samsung style adaptive brightness to value " + samsungAdaptiveInt);
                        }

                        SettingsWriter.SystemSettingsWriter.setSystemSetting(actionManager, "auto_brightness_detail", samsungAdaptiveInt);
                    } else {
                        // Lollipop style
                        float screenAutoBrightnessAdj = Settings.System.getFloat(actionManager.getContentResolver(), "screen_auto_brightness_adj", -9999.0f);
                        // -9999 is the default passed to getFloat, so it marks the key as absent.
                        // Only releases before Lollipop treat that as unsupported; Lollipop and
                        // later write the key even if it was not present.
                        if (screenAutoBrightnessAdj == -9999.0f && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            if (LOGGER.isLoggable(Level.INFO)) {
                                LOGGER.log(Level.INFO, LogFormatter.format(flow, SetScreenBrightnessAction.this) + " Changing adaptive brightness not supported on this device, ignoring request to change");
                            }
                        } else {
                            // Maps 0..100 linearly onto -1.0..1.0: 0 gives -1.0, 50 gives 0.0, and
                            // 75 gives (150 - 100) / 100 = 0.5.
                            float screenAutoBrightnessAdjValue = (float)((adaptiveInt * 2 - 100) / 100.0);

                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, LogFormatter.format(flow, SetScreenBrightnessAction.this) + " Changing Lollipop style adaptive brightness to value " + screenAutoBrightnessAdjValue);
                            }

                            SettingsWriter.SystemSettingsWriter.setSystemSetting(actionManager, "screen_auto_brightness_adj", screenAutoBrightnessAdjValue);
                        }
                    }
                }

                // The brightness value is written in both modes, before the mode itself, so the
                // adaptive write above and this value are in place when the mode is set.
                SettingsWriter.SystemSettingsWriter.setSystemSetting(actionManager, Settings.System.SCREEN_BRIGHTNESS, brightnessValue);
                SettingsWriter.SystemSettingsWriter.setSystemSetting(actionManager, Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);

                return null;
            }

            // Runs after the background writes. Both the success and the failure path end in
            // actionFinished, so the flow is never left waiting.
            @Override
            protected void onFinished() {
                try {
                    // Called first so that any exception getResult throws reaches the catch block,
                    // which skips the overlay and reports the error.
                    getResult();

                    if (forceUpdate) {
                        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; earlier
                        // releases use TYPE_SYSTEM_ERROR.
                        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

                        // The overlay shows over the lock screen and never takes touch or focus,
                        // so it does not block the user while it exists.
                        final int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        // A 10x10 translucent window is enough to carry a screenBrightness
                        // override.
                        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(10, 10, windowType, flags, PixelFormat.TRANSLUCENT);
                        params.gravity = Gravity.TOP;
                        final WindowManager windowManager = (WindowManager) actionManager.getSystemService(Context.WINDOW_SERVICE);
                        final View view = new View(actionManager);
                        // Adding an overlay needs the draw-over-other-apps permission; any
                        // exception here is caught below and reported as the action's error.
                        windowManager.addView(view, params);

                        // In automatic mode the override is first set to a fixed manual value of
                        // 127/255 at 100 ms and then cleared at 200 ms, so the window brightness
                        // really changes before it is released.
                        if (automatic) {
                            // First disable automatic brightness setting then enable again
                            applyBrightnessDelayed(false, 127, params, windowManager, view, 100);
                        }

                        // In manual mode this sets brightnessValue/255, e.g. 127 gives about
                        // 0.498; in automatic mode it sets BRIGHTNESS_OVERRIDE_NONE.
                        applyBrightnessDelayed(automatic, brightnessValue, params, windowManager, view, 200);

                        // Removal at 500 ms follows both updates, because all three callbacks are
                        // posted to the same view and run in delay order.
                        removeViewDelayed(windowManager, view, 500);
                    }

                    // Reported right after scheduling, so the delayed overlay steps still run
                    // after the flow has been told the action finished.
                    flow.actionFinished(context, connection, (ActionElement) item, SetScreenBrightnessAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, SetScreenBrightnessAction.this) + " failed", e);
                    }

                    flow.actionFinished(context, connection, (ActionElement) item, SetScreenBrightnessAction.this, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Schedules removal of the overlay on the view's own message queue, after any brightness
     * updates posted with shorter delays.
     */
    private void removeViewDelayed(final WindowManager windowManager, final View view, long delay) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(view);
            }
        }, delay);
    }

    /**
     * Sets the overlay's brightness override after a delay. Automatic gives
     * BRIGHTNESS_OVERRIDE_NONE; otherwise brightness is scaled from 0..255 to 0..1.
     * updateViewLayout then pushes the params to the window manager. All callbacks share one
     * params object and change it in turn.
     */
    private void applyBrightnessDelayed(final boolean automatic, final int brightness, final WindowManager.LayoutParams params, final WindowManager windowManager, final View view, long delay) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                params.screenBrightness = automatic ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness / 255.0f;
                windowManager.updateViewLayout(view, params);
            }
        }, delay);
    }

    /**
     * Writes each field as its own element under the names readXml expects; booleans become "true"
     * or "false" text.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean writeDefaultName) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "automatic").text(String.valueOf(automatic)).endTag("", "automatic");
        serializer.startTag("", "brightness").text(brightness).endTag("", "brightness");
        serializer.startTag("", "changeAdaptive").text(String.valueOf(changeAdaptive)).endTag("", "changeAdaptive");
        serializer.startTag("", "adaptiveValue").text(adaptiveValue).endTag("", "adaptiveValue");
        serializer.startTag("", "forceUpdate").text(String.valueOf(forceUpdate)).endTag("", "forceUpdate");
    }

    /**
     * Reads child elements until the closing action tag or the end of the document. The current
     * element name comes from each start tag and is cleared on every end tag, so whitespace text
     * between elements is never assigned to a field. Unknown elements are ignored, and absent ones
     * leave the field's default in place.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String element = null;

        while (true) {
            int eventType = parser.next();

            //noinspection IfCanBeSwitch
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                element = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                String elementName = parser.getName();

                // The action end tag closes this action's settings; break leaves the parser on
                // that tag.
                if ("action".equals(elementName)) {
                    break;
                }
                element = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                if (element != null) {
                    if ("useDefaultName".equals(element)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(element)) {
                        name = value;
                    } else

                    if ("automatic".equals(element)) {
                        automatic = Boolean.parseBoolean(value);
                    } else

                    if ("brightness".equals(element)) {
                        brightness = value;
                    } else

                    if ("changeAdaptive".equals(element)) {
                        changeAdaptive = Boolean.parseBoolean(value);
                    } else

                    if ("adaptiveValue".equals(element)) {
                        adaptiveValue = value;
                    } else

                    if ("forceUpdate".equals(element)) {
                        forceUpdate = Boolean.parseBoolean(value);
                    }
                }
            }
        }
    }

    /**
     * Inflates the editor layout and fills it from an existing config of this type or from
     * defaults. It then wires listeners that keep each edit field and its seek bar in step and
     * refresh the default name.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup actionElementConfigLayout, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_set_screen_brightness, actionElementConfigLayout);

        final CheckBox automaticCheckBox = (CheckBox) actionElementConfigLayout.findViewById(R.id.screen_brightness_mode_auto_check_box);
        final EditText brightnessEdit = (EditText) actionElementConfigLayout.findViewById(R.id.screen_brightness_edit_text);
        final SeekBar brightnessSeekBar = (SeekBar) actionElementConfigLayout.findViewById(R.id.screen_brightness_seek_bar);
        final LinearLayout adaptiveLayout = (LinearLayout) actionElementConfigLayout.findViewById(R.id.adaptive_brightness_linear_layout);
        final CheckBox changeAdaptiveCheckBox = (CheckBox) actionElementConfigLayout.findViewById(R.id.change_adaptive_brightness_auto_check_box);
        final LinearLayout adaptiveValueLayout = (LinearLayout) actionElementConfigLayout.findViewById(R.id.adaptive_brightness_value_linear_layout);
        final EditText adaptiveValueEdit = (EditText) actionElementConfigLayout.findViewById(R.id.adaptive_brightness_edit_text);
        final SeekBar adaptiveValueSeekBar = (SeekBar) actionElementConfigLayout.findViewById(R.id.adaptive_brightness_seek_bar);
        final CheckBox forceUpdateCheckBox = (CheckBox) actionElementConfigLayout.findViewById(R.id.force_update_check_box);

        // A config of any other type, or none, falls through to the defaults: automatic,
        // brightness 127, adaptive 50, forceUpdate on.
        if (actionConfig instanceof SetScreenBrightnessAction) {
            SetScreenBrightnessAction existingScreenTimeoutAction = (SetScreenBrightnessAction) actionConfig;

            brightnessEdit.setText(existingScreenTimeoutAction.brightness);
            automaticCheckBox.setChecked(existingScreenTimeoutAction.automatic);
            // The seek bar is positioned only from literal text; with placeholders it keeps its
            // current progress. readIntInRange falls back to 127 when the text is not a usable
            // 0..255 integer.
            if (!VariableResolver.containsPlaceholder(existingScreenTimeoutAction.brightness)) {
                brightnessSeekBar.setProgress(MathUtils.clamp(EditTextValidator.readIntInRange(brightnessEdit, 0, 255, 127), 0, 255));
            }
            adaptiveValueEdit.setText(existingScreenTimeoutAction.adaptiveValue);
            changeAdaptiveCheckBox.setChecked(existingScreenTimeoutAction.changeAdaptive);
            if (!VariableResolver.containsPlaceholder(existingScreenTimeoutAction.adaptiveValue)) {
                adaptiveValueSeekBar.setProgress(MathUtils.clamp(EditTextValidator.readIntInRange(adaptiveValueEdit, 0, 100, 50), 0, 100));
            }
            forceUpdateCheckBox.setChecked(existingScreenTimeoutAction.forceUpdate);
        } else {
            automaticCheckBox.setChecked(true);
            brightnessEdit.setText("127");
            brightnessSeekBar.setProgress(127);
            changeAdaptiveCheckBox.setChecked(false);
            adaptiveValueEdit.setText("50");
            adaptiveValueSeekBar.setProgress(50);
            forceUpdateCheckBox.setChecked(true);
        }

        // Single-element arrays give the anonymous listeners a shared, changeable guard. Without
        // it, text set from the seek bar would fire afterTextChanged, which would set the progress
        // again.
        final boolean[] updating = new boolean[] {false};
        final boolean[] updatingAdaptive = new boolean[] {false};

        // Applies enabled and visibility states for the initial values before any listener is
        // attached.
        updateViewStates(automaticCheckBox, brightnessEdit, brightnessSeekBar, adaptiveLayout, changeAdaptiveCheckBox, adaptiveValueLayout, adaptiveValueEdit, adaptiveValueSeekBar);

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is copied into the text only for user drags, and never over text with
                // placeholders, so a variable expression is not overwritten.
                if (fromUser) {
                    if (!VariableResolver.containsPlaceholder(brightnessEdit.getText().toString())) {
                        if (!updating[0]) {
                            updating[0] = true;
                            brightnessEdit.setText(String.valueOf(progress));
                            // Clears any validation error, since the slider value is always within
                            // range.
                            brightnessEdit.setError(null);
                            updating[0] = false;
                        }
                    }
                }

                // The name is refreshed on every progress change, programmatic ones included.
                actionActivity.setDefaultName(buildName(actionActivity, automaticCheckBox.isChecked(), brightnessEdit.getText().toString(), changeAdaptiveCheckBox.isChecked(), adaptiveValueEdit.getText().toString()));
            }
        });

        adaptiveValueSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (!VariableResolver.containsPlaceholder(adaptiveValueEdit.getText().toString())) {
                        if (!updatingAdaptive[0]) {
                            updatingAdaptive[0] = true;
                            adaptiveValueEdit.setText(String.valueOf(progress));
                            adaptiveValueEdit.setError(null);
                            updatingAdaptive[0] = false;
                        }
                    }
                }

                actionActivity.setDefaultName(buildName(actionActivity, automaticCheckBox.isChecked(), brightnessEdit.getText().toString(), changeAdaptiveCheckBox.isChecked(), adaptiveValueEdit.getText().toString()));
            }
        });

        ScriptHelper.attach(actionActivity, brightnessEdit);

        brightnessEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // While the seek bar is writing this text the guard is set and validation is
                // skipped. Otherwise validateIntField checks the text against 0..255, and its
                // result is parsed with 127 as the fallback for the seek bar.
                if (!updating[0]) {
                    updating[0] = true;
                    String result = EditTextValidator.validateIntField(brightnessEdit, 0, 255, 127, true);
                    brightnessSeekBar.setProgress(EditTextValidator.parseIntOrDefault(result, 127));
                    updating[0] = false;
                }
                // View states are refreshed outside the guard, so typing a "{" disables the seek
                // bar immediately.
                updateViewStates(automaticCheckBox, brightnessEdit, brightnessSeekBar, adaptiveLayout, changeAdaptiveCheckBox, adaptiveValueLayout, adaptiveValueEdit, adaptiveValueSeekBar);
                actionActivity.setDefaultName(buildName(actionActivity, automaticCheckBox.isChecked(), brightnessEdit.getText().toString(), changeAdaptiveCheckBox.isChecked(), adaptiveValueEdit.getText().toString()));
            }
        });

        ScriptHelper.attach(actionActivity, adaptiveValueEdit);

        adaptiveValueEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!updatingAdaptive[0]) {
                    updatingAdaptive[0] = true;
                    // Same scheme for the adaptive value: range 0..100, fallback 50.
                    String result = EditTextValidator.validateIntField(adaptiveValueEdit, 0, 100, 50, true);
                    adaptiveValueSeekBar.setProgress(EditTextValidator.parseIntOrDefault(result, 50));
                    updatingAdaptive[0] = false;
                }
                updateViewStates(automaticCheckBox, brightnessEdit, brightnessSeekBar, adaptiveLayout, changeAdaptiveCheckBox, adaptiveValueLayout, adaptiveValueEdit, adaptiveValueSeekBar);
                actionActivity.setDefaultName(buildName(actionActivity, automaticCheckBox.isChecked(), brightnessEdit.getText().toString(), changeAdaptiveCheckBox.isChecked(), adaptiveValueEdit.getText().toString()));
            }
        });

        // Toggling the mode enables or disables the manual controls and shows or hides the
        // adaptive section.
        automaticCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateViewStates(automaticCheckBox, brightnessEdit, brightnessSeekBar, adaptiveLayout, changeAdaptiveCheckBox, adaptiveValueLayout, adaptiveValueEdit, adaptiveValueSeekBar);
                actionActivity.setDefaultName(buildName(actionActivity, automaticCheckBox.isChecked(), brightnessEdit.getText().toString(), changeAdaptiveCheckBox.isChecked(), adaptiveValueEdit.getText().toString()));
            }
        });

        changeAdaptiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateViewStates(automaticCheckBox, brightnessEdit, brightnessSeekBar, adaptiveLayout, changeAdaptiveCheckBox, adaptiveValueLayout, adaptiveValueEdit, adaptiveValueSeekBar);
                actionActivity.setDefaultName(buildName(actionActivity, automaticCheckBox.isChecked(), brightnessEdit.getText().toString(), changeAdaptiveCheckBox.isChecked(), adaptiveValueEdit.getText().toString()));
            }
        });

        actionActivity.setDefaultName(buildName(actionActivity, automaticCheckBox.isChecked(), brightnessEdit.getText().toString(), changeAdaptiveCheckBox.isChecked(), adaptiveValueEdit.getText().toString()));
    }

    /**
     * Manual brightness controls are enabled only outside automatic mode, and the seek bar only
     * when the text has no "{". The adaptive section is visible only in automatic mode, and its
     * value row only when changeAdaptive is checked.
     */
    private void updateViewStates(CheckBox automaticCheckBox, EditText brightnessEdit, SeekBar brightnessSeekBar, LinearLayout adaptiveLayout, CheckBox changeAdaptiveCheckBox, LinearLayout adaptiveValueLayout, EditText adaptiveValueEdit, SeekBar adaptiveValueSeekBar) {
        boolean containsVariables = brightnessEdit.getText().toString().contains("{");
        brightnessSeekBar.setEnabled(!automaticCheckBox.isChecked() && !containsVariables);
        brightnessEdit.setEnabled(!automaticCheckBox.isChecked());
        adaptiveLayout.setVisibility(automaticCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        adaptiveValueLayout.setVisibility(changeAdaptiveCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        adaptiveValueSeekBar.setEnabled(!adaptiveValueEdit.getText().toString().contains("{"));
    }

    /**
     * Copies widget state into the fields without validation; text is stored as typed, and
     * clamping happens in execute.
     */
    @Override
    public void readEditorView(ViewGroup actionElementConfigLayout) {
        automatic = ((CheckBox) actionElementConfigLayout.findViewById(R.id.screen_brightness_mode_auto_check_box)).isChecked();
        brightness = ((EditText) actionElementConfigLayout.findViewById(R.id.screen_brightness_edit_text)).getText().toString();
        changeAdaptive = ((CheckBox) actionElementConfigLayout.findViewById(R.id.change_adaptive_brightness_auto_check_box)).isChecked();
        adaptiveValue = ((EditText) actionElementConfigLayout.findViewById(R.id.adaptive_brightness_edit_text)).getText().toString();
        forceUpdate = ((CheckBox) actionElementConfigLayout.findViewById(R.id.force_update_check_box)).isChecked();
    }

    /**
     * Compares all five settings plus the base class state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetScreenBrightnessAction that = (SetScreenBrightnessAction) o;

        if (automatic != that.automatic) return false;
        if (changeAdaptive != that.changeAdaptive) return false;
        if (forceUpdate != that.forceUpdate) return false;
        if (!brightness.equals(that.brightness)) return false;
        return adaptiveValue.equals(that.adaptiveValue);

    }

    /**
     * Combines the same fields equals compares, so equal actions get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (automatic ? 1 : 0);
        result = 31 * result + brightness.hashCode();
        result = 31 * result + (changeAdaptive ? 1 : 0);
        result = 31 * result + adaptiveValue.hashCode();
        result = 31 * result + (forceUpdate ? 1 : 0);
        return result;
    }

    /**
     * Only the name and the two text settings are searched; the boolean options never match a
     * filter.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), this.brightness, this.adaptiveValue);
    }

    /**
     * Gives the same requirements whatever the editor layout holds.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup actionElementConfigLayout) {
        return new RequiredPermissions(true, true, EMPTY_ITEMS);
    }
}
