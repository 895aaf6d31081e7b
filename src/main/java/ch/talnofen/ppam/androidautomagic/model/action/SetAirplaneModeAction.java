/*
 * Configures and runs a flow action that switches airplane mode on or off, and saves or restores
 * its two settings, the target state and the method used. Execution branches on the chosen method
 * and the Android API level: a direct system setting write on older releases, a root helper
 * broadcast on API 17–18, a root-backed global setting write plus su broadcast on API 19 and
 * newer, or a raw connectivity service call through su. Every branch reports its outcome through
 * flow.actionFinished, with null on success or an exception on failure, often from a background
 * task or broadcast callback rather than before execute returns. The same fields are filled from
 * the editor view (readEditorView) or from XML (readXml), and are written back by writeXml.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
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
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetAirplaneModeAction extends Action {

    private static final Logger logger = Logger.getLogger(SetAirplaneModeAction.class.getName());

    /**
     * Target state applied by execute; true turns airplane mode on. Newly created actions start
     * out enabled.
     */
    private boolean enabled = true;

    /**
     * How execute applies the change. New instances default to SYSTEM_SETTING, but the editor
     * preselects SERVICE on API 17 and newer when no existing config is passed in.
     */
    private Method2 method = Method2.SYSTEM_SETTING;

    /**
     * Constant names are saved to XML through name() and read back through valueOf, so renaming a
     * constant breaks import of saved actions. Ordinals map to spinner positions in the editor, so
     * the spinner must list the constants in declaration order.
     */
    private enum Method2 {

        SYSTEM_SETTING,

        SERVICE

    }

    @Override
    public String getDefaultName(Context context) {
        // Follows the stored enabled flag, while buildDefaultName is also called by the editor
        // with the unsaved radio state.
        return buildDefaultName(context, enabled);
    }

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // A warning that links to the preferences screen is returned only on API 17 and newer when
        // root is not enabled; in every other case there is nothing to show and the result is
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!RootUtils.isRootEnabled(context)) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                        context.getResources().getString(R.string.root_required_disclaimer),
                        PreferencesActivity.createIntent(context));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fills the localized "on" or "off" word into the default name template, so the name follows
     * whatever state is passed in rather than the field.
     */
    protected String buildDefaultName(Context context, boolean enabled) {
        return context.getResources().getString(R.string.action_set_airplane_mode_default_name,
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection,
                        final FlowItem item, final ExecutionContext executionContext) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " enable = " + enabled);
        }

        final ActionManagerService actionManager = executionContext.getActionManager();

        // SYSTEM_SETTING picks its strategy by API level; any other method goes straight to the su
        // connectivity service call below, with no root-enabled or version check first.
        if (method == Method2.SYSTEM_SETTING) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 onward the airplane setting cannot be written directly, so the
                // action fails at once with a localized message when root is not enabled.
                if (!RootUtils.isRootEnabled(actionManager)) {
                    flow.actionFinished(flowContext, connection, (ActionElement) item,
                            SetAirplaneModeAction.this,
                            new ActionException(actionManager.getString(R.string.root_must_be_enabled)),
                            executionContext);
                    return;
                }

                // KITKAT is API 19 and KITKAT_WATCH is API 20, so this reaches executeOnKitKat
                // only on 19, executeOnLollipop on 20 and newer, and the else branch only on API
                // 17 and 18.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    executeOnKitKat(flow, flowContext, connection, item, executionContext);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    executeOnLollipop(flow, flowContext, connection, item, executionContext);
                } else {
                    // A version code of -1 is treated as the root helper app being absent, and the
                    // action fails without sending anything.
                    if (RootUtils.getRootAppVersionCode(actionManager) == -1) {
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetAirplaneModeAction.this,
                                new ActionException("root required"), executionContext);
                        return;
                    }

                    // The explicit package limits delivery to the root helper app; the extras name
                    // the operation, the setting key and the 1 or 0 value it should write.
                    final Intent intent = new Intent();
                    intent.setPackage("ch.talnofen.ppam.androidautomagicroot");
                    intent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
                    intent.putExtra("command", "Settings.Global.putInt");
                    intent.putExtra("key", "airplane_mode_on");
                    intent.putExtra("value", enabled ? 1 : 0);
                    // Completion is reported from the result receiver, which Android calls after
                    // the ordered broadcast has passed through all receivers. The later arguments
                    // give no scheduler, an initial result code of -1 and no initial data or
                    // extras.
                    actionManager.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, SetAirplaneModeAction.this) + " returned " +
                                        ObjectDumper.describeBundle(getResultExtras(true)));
                            }

                            // Only API 17 gets here, because API 18 also enters this callback. On
                            // 17 the change notification is sent as a plain app broadcast, while
                            // on 18 it goes out through su.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                try {
                                    Intent airplaneModeIntent = new Intent("android.intent.action.AIRPLANE_MODE");
                                    airplaneModeIntent.putExtra("state", enabled);
                                    actionManager.sendBroadcast(airplaneModeIntent);
                                } catch (Exception e) {
                                    if (logger.isLoggable(Level.SEVERE)) {
                                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetAirplaneModeAction.this) +
                                                " Could not notify airplane mode change", e);
                                    }
                                }
                            } else {
                                // The su call runs on its own thread so it does not block the
                                // thread that delivers onReceive. The action finishes below
                                // without waiting for it, so a failure there is only logged and
                                // never reaches the flow.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            RootUtils.runSuCommands(Level.FINE, "am broadcast -a android.intent" +
                                                    ".action.AIRPLANE_MODE --ez state " + (enabled ? "1" : "0"));
                                        } catch (Exception e) {
                                            if (logger.isLoggable(Level.SEVERE)) {
                                                logger.log(Level.SEVERE, LogFormatter.format(flow, SetAirplaneModeAction
                                                        .this) + " Could not notify airplane mode change", e);
                                            }
                                        }
                                    }
                                }.start();
                            }

                            flow.actionFinished(flowContext, connection, (ActionElement) item, SetAirplaneModeAction.this, null,
                                    executionContext);
                        }
                    }, null, -1, null, null);
                }
            } else {
                // On releases before API 17 the app writes the system setting itself; putInt
                // returns whether the write succeeded.
                final boolean changed = Settings.System.putInt(actionManager.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enabled ? 1 : 0);

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " changed = " + changed);
                }

                // The change broadcast is sent only after a successful write. The action still
                // finishes without an error when the write fails, and that case is visible only in
                // the log.
                if (changed) {
                    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                    intent.putExtra("state", enabled);
                    actionManager.sendBroadcast(intent);
                }

                flow.actionFinished(flowContext, connection, (ActionElement) item, SetAirplaneModeAction.this, null,
                        executionContext);
            }
        } else {
            new BackgroundTask2(){
                @Override
                public Object doInBackground() throws IOException {
                    // calls setAirplaneMode of the connectivity service directly by its transaction code
                    int transactionCode = RootUtils.getTransactionCode(actionManager, "android.net.IConnectivityManager", "setAirplaneMode", boolean.class);
                    // If the lookup returned 5 and enabled is true, the shell command is "service
                    // call connectivity 5 i32 1". The i32 argument carries the boolean as 1 or 0.
                    RootUtils.runSuCommandForOutput(Level.FINE, "service call connectivity " + transactionCode + " i32 " + (enabled ? "1" : "0"), String.valueOf(transactionCode));

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // The return value is ignored; the call is there so a failure from
                        // doInBackground reaches the catch below, which fails the action.
                        getResult();

                        flow.actionFinished(flowContext, connection, (ActionElement) item,
                                SetAirplaneModeAction.this, null, executionContext);
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetAirplaneModeAction.this), t);
                        }

                        // Unlike the KitKat and Lollipop paths, which pass the raw Throwable, this
                        // path wraps it in an ActionException with a fixed message.
                        flow.actionFinished(flowContext, connection, (ActionElement) item,
                                SetAirplaneModeAction.this,
                                new ActionException("Operation not supported on this device", t),
                                executionContext);
                    }
                }
            }.start();
        }
    }

    private void executeOnKitKat(final Flow flow, final FlowContext flowContext, final FlowConnection connection,
                                 final FlowItem item, final ExecutionContext executionContext) {
        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws IOException {
                final ActionManagerService actionManager = executionContext.getActionManager();

                // The global setting is written before the broadcast goes out, so the state the
                // broadcast announces is already stored. Both steps run in doInBackground, off the
                // calling thread.
                SettingsWriter.GlobalSettingsWriter.setGlobalSetting(actionManager, Settings.Global.AIRPLANE_MODE_ON,
                        enabled ? 1 : 0);

                RootUtils.runSuCommands(Level.FINE, "am broadcast -a android.intent" +
                        ".action.AIRPLANE_MODE --ez state " + (enabled ? "1" : "0"));

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The result itself is unused. Any Throwable caught here, from getResult or
                    // from the success call to actionFinished, is logged and passed unwrapped to
                    // actionFinished as the failure.
                    getResult();

                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetAirplaneModeAction.this, null,
                            executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetAirplaneModeAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetAirplaneModeAction.this, t,
                            executionContext);
                }
            }
        }.start();
    }

    private void executeOnLollipop(final Flow flow, final FlowContext flowContext, final FlowConnection connection,
                                   final FlowItem item, final ExecutionContext executionContext) {
        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws IOException {
                final ActionManagerService actionManager = executionContext.getActionManager();

                // Same two steps as on KitKat, except that the su broadcast goes through
                // runSuCommandWithDelay with 15000L and false as its extra arguments.
                SettingsWriter.GlobalSettingsWriter.setGlobalSetting(actionManager, Settings.Global.AIRPLANE_MODE_ON,
                        enabled ? 1 : 0);

                RootUtils.runSuCommandWithDelay(Level.FINE, "am broadcast -a android.intent" +
                        ".action.AIRPLANE_MODE --ez state " + (enabled ? "1" : "0"), 15000L, false);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();

                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetAirplaneModeAction.this, null,
                            executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetAirplaneModeAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetAirplaneModeAction.this, t,
                            executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer,
                           boolean breakSimpleActionForGroup)
            throws IOException {
        // These element names must match the ones readXml checks. The method is stored by constant
        // name, not by ordinal, so reordering Method2 does not affect saved data.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "method").text(String.valueOf(method.name())).endTag("",
                "method");
        serializer.startTag("", "enable").text(String.valueOf(enabled)).endTag("", "enable");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Holds the most recently opened element, so that the next text event is assigned to it;
        // any closing tag clears it.
        String lastTagName = null;

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                lastTagName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Parsing stops at the closing "action" tag or at the end of the document. Any
                // field whose element is missing keeps its current value.
                if ("action".equals(parser.getName())) {
                    break;
                }
                // Clearing the tag name means text between elements, such as whitespace after a
                // closing tag, is never taken as a value.
                lastTagName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (lastTagName != null) {
                    if ("useDefaultName".equals(lastTagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(lastTagName)) {
                        name = text;
                    } else if ("method".equals(lastTagName)) {
                        // valueOf throws IllegalArgumentException for text that is not exactly a
                        // Method2 constant name, and that exception propagates out of readXml.
                        method = Method2.valueOf(text);
                    } else if ("enable".equals(lastTagName)) {
                        enabled = Boolean.parseBoolean(text);
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig rawConfig) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_airplane_mode, parent);

        final Spinner methodSpinner = (Spinner) parent.findViewById(R.id.method_spinner);
        // The spinner is filled from Method2. The selection logic below uses ordinals, and
        // readEditorView maps positions back through values(), which keeps both sides aligned only
        // while the spinner follows enum order.
        SpinnerUtils.populateEnumSpinner(activity, methodSpinner, "SetAirplaneModeMethod.", Method2.class);
        final RadioButton onRadioButton = (RadioButton) parent.findViewById(R.id.on_radio_button);
        final RadioButton offRadioButton = (RadioButton) parent.findViewById(R.id.off_radio_button);

        // When an existing action of this type is passed in, its saved state is shown; otherwise
        // the editor falls back to the defaults in the else branch.
        if (rawConfig instanceof SetAirplaneModeAction) {
            final SetAirplaneModeAction config = (SetAirplaneModeAction) rawConfig;

            methodSpinner.setSelection(config.method.ordinal());

            if (config.enabled) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }
        } else {
            // With no existing config, the editor preselects SERVICE on API 17 and newer, where
            // the direct setting write needs root, and SYSTEM_SETTING on older releases. The state
            // defaults to on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                methodSpinner.setSelection(Method2.SERVICE.ordinal());
            } else {
                methodSpinner.setSelection(Method2.SYSTEM_SETTING.ordinal());
            }
            onRadioButton.setChecked(true);
        }

        onRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The default name in the activity is refreshed whenever the "on" button changes,
                // based on its current checked state.
                activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked()));
            }
        });

        // Sets the initial default name after the radio buttons have been restored, since the
        // listener above does not fire for the restored state.
        activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked()));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        // Only the "on" button is read; enabled is true exactly when it is checked.
        enabled = ((RadioButton) parent.findViewById(R.id.on_radio_button)).isChecked();

        // A spinner position of -1, meaning nothing is selected, would make the array access
        // throw.
        method = Method2.values()[((Spinner) parent.findViewById(R.id.method_spinner)).getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base class comparison runs first, so fields held by Action must also match before
        // enabled and method are compared.
        if (!super.equals(o)) return false;

        SetAirplaneModeAction that = (SetAirplaneModeAction) o;

        if (enabled != that.enabled) return false;
        return method == that.method;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        // Uses the same fields as equals. For example, a super hash of 7 with enabled true gives
        // (7*31+1)*31 = 6758, plus the method's hash.
        result = 31 * result + method.hashCode();
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // Builds a new instance on each call, with fixed arguments that do not depend on the
        // parent view or on this action's settings.
        return new RequiredPermissions(true, false, EMPTY_ITEMS);
    }

}
