/*
 * Switches the device's camera flashlight on or off, chosen by one boolean that is saved to XML
 * and edited with two radio buttons. execute first checks that the device reports a camera flash,
 * then calls FlashlightController from a BackgroundTask2 and reports the outcome to
 * flow.actionFinished in onFinished, with null on success or an exception. Each path through
 * execute, including the early return when no flash exists, calls actionFinished once. In the
 * editor, createEditorView sets the radio buttons from the given config and keeps the default name
 * in step with the choice, and readEditorView copies the choice back into enabled.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.FlashlightController;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FlashlightAction extends Action {

    private static final Logger logger = Logger.getLogger(FlashlightAction.class.getName());

    /**
     * True turns the flashlight on and false turns it off; a new action defaults to on, and the
     * value is saved under the "enable" tag.
     */
    private boolean enabled = true;

    public FlashlightAction() {
    }

    /**
     * Returns a warning disclaimer when the device reports no camera flash and null otherwise, so
     * the action can still be set up on such devices.
     */
    @Nullable
    @Override
    public Disclaimer createDefaultSettings(@NotNull Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_camera_flash));
        }
        return null;
    }

    @NotNull
    @Override
    public String getDefaultName(@NotNull Context context) {
        return buildName(context, enabled);
    }

    /**
     * Formats the default name resource with the localized "on" or "off" string, so enable true
     * gives the name with the on text inserted.
     */
    private String buildName(@NotNull Context context, boolean enable) {
        return context.getResources()
                .getString(
                        R.string.action_flashlight_default_name,
                        context.getResources().getString(enable ? R.string.on : R.string.off)
                );
    }

    @Override
    public void execute(@NotNull final Flow flow, @NotNull final FlowContext flowContext, @NotNull final FlowConnection connection, @NotNull final FlowItem item, @NotNull final ExecutionContext context) {
        final ActionManagerService service = context.getActionManager();

        // Without a camera flash the action fails at once with an ActionException and no
        // background task is started.
        if (!service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(service.getString(R.string.device_does_not_have_a_camera_flash)), context);
            return;
        }

        if (enabled) {
            new BackgroundTask2() {
                // Written by turnOnFlashlight on the background thread and read in onFinished to
                // pick the outcome.
                boolean turnedOn = false;
                boolean alreadyOn = false;

                @Nullable
                public Void turnOnFlashlight() {
                    if (!FlashlightController.INSTANCE.isOn(service)) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, FlashlightAction.this) + " turning flashlight on");
                        }
                        // A false result from turnOn leads onFinished to report an
                        // ActionException.
                        turnedOn = FlashlightController.INSTANCE.turnOn(service);
                        // Waits 200 ms on the background thread after switching on, which delays
                        // the call to actionFinished by that time.
                        ThreadUtils.sleep(200L);
                    } else {
                        alreadyOn = true;
                    }

                    return null;
                }

                @Nullable
                @Override
                public Object doInBackground() {
                    return turnOnFlashlight();
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        // A flashlight that is already on counts as success; it is only logged,
                        // and turnOn is not called.
                        if (alreadyOn) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(flow, FlashlightAction.this) + " flashlight is already on");
                            }
                            flow.actionFinished(flowContext, connection, (ActionElement) item, FlashlightAction.this, null, context);
                        } else if (!turnedOn) {
                            flow.actionFinished(flowContext, connection, (ActionElement) item, FlashlightAction.this, new ActionException("Could not turn the flashlight on"), context);
                        } else {
                            flow.actionFinished(flowContext, connection, (ActionElement) item, FlashlightAction.this, null, context);
                        }
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Could not turn flashlight on", e);
                        }
                        flow.actionFinished(flowContext, connection, (ActionElement) item, FlashlightAction.this, e, context);
                    }
                }
            }.start();
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, FlashlightAction.this) + " turning flashlight off");
            }
            new BackgroundTask2() {
                @Nullable
                public Void turnOffFlashlight() {
                    // The result of turnOff is not checked, so only an exception thrown here
                    // reaches the error path in onFinished.
                    FlashlightController.INSTANCE.turnOff(service);
                    return null;
                }

                @Nullable
                @Override
                public Object doInBackground() {
                    return turnOffFlashlight();
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, FlashlightAction.this, null, context);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Could not turn flashlight off", e);
                        }
                        flow.actionFinished(flowContext, connection, (ActionElement) item, FlashlightAction.this, e, context);
                    }
                }
            }.start();
        }
    }

    @Override
    public void writeXml(@NotNull ActionManagerService context, @NotNull final XmlSerializer serializer, final boolean visible) throws IOException {
        // Writes three tags in a fixed order; readXml matches them by name, so it does not depend
        // on that order.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enable").text(String.valueOf(enabled)).endTag("", "enable");
    }

    @Override
    public void readXml(@NotNull ActionManagerService context, @NotNull final XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Reads events until the closing "action" tag or the end of the document, and keeps the
        // name of the last start tag in currentTag to decide which field a text event sets.
        // Unknown tags are ignored. Because parseBoolean gives true only for "true" in any case,
        // any other text in "enable" turns the flashlight off.
        String currentTag = null;
        eventLoop:
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    break eventLoop;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        break eventLoop;
                    }
                    // Clearing the tag at each end tag keeps whitespace text between elements from
                    // overwriting the last field read.
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enable".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(@NotNull final ActionActivity context, @NotNull ViewGroup layout, @Nullable ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_flashlight, layout);

        final RadioButton enableRadioButton = (RadioButton) layout.findViewById(R.id.enable_radio_button);
        RadioButton disableRadioButton = (RadioButton) layout.findViewById(R.id.disable_radio_button);

        // A config of another type or a null config leaves the editor set to on, matching the
        // field's default.
        if (config instanceof FlashlightAction) {
            FlashlightAction flashlightAction = (FlashlightAction) config;
            if (flashlightAction.enabled) {
                enableRadioButton.setChecked(true);
            } else {
                disableRadioButton.setChecked(true);
            }
        } else {
            enableRadioButton.setChecked(true);
        }

        // Updates the default name whenever the enable button's checked state changes, so the name
        // follows the current choice.
        enableRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                context.setDefaultName(FlashlightAction.this.buildName(context, enableRadioButton.isChecked()));
            }
        });

        // Sets the name once for the initial state, because setting the checked state above
        // happens before the listener is attached.
        context.setDefaultName(FlashlightAction.this.buildName(context, enableRadioButton.isChecked()));
    }

    @Override
    public void readEditorView(@NotNull final ViewGroup layout) {
        final RadioButton enableRadioButton = (RadioButton) layout.findViewById(R.id.enable_radio_button);
        // Only the enable button is read, so any state other than enable checked saves the action
        // as turning the flashlight off.
        enabled = enableRadioButton.isChecked();
    }

    /**
     * Two actions are equal only if they have the same class, pass the superclass check and have
     * the same enabled value.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        FlashlightAction that = (FlashlightAction) o;

        return enabled == that.enabled;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes enabled into the superclass hash as 1 or 0, so it agrees with equals.
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    @Nullable
    @Override
    public RequiredPermissions getRequiredPermissions(@NotNull ViewGroup layout) {
        // Always asks for the camera permission, whatever the editor layout holds.
        return new RequiredPermissions(Permission.CAMERA);
    }

}
