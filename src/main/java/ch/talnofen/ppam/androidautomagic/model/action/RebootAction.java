/*
 * Defines a flow action that reboots the device through root, with an optional reboot argument
 * held in options that may contain flow variables. execute picks one of three paths by platform
 * level: from KitKat on, a background task runs a su shell command; on older levels, with a root
 * helper app installed, an ordered broadcast asks that helper to reboot; otherwise the action
 * fails. Each path reports its outcome through flow.actionFinished, with a null error on success.
 * The options string is shared by the editor views, XML persistence, the default name, equality
 * and search filtering.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reboots the device.
 */
@SupportHint(SupportHintType.ROOT)
public class RebootAction extends Action {

    /**
     * Static and shared by all instances; records background failures at SEVERE and the root
     * helper's reply at FINE.
     */
    private static final Logger logger = Logger.getLogger(RebootAction.class.getName());

    /**
     * Unresolved reboot argument; variable references are resolved only at execution time, and a
     * blank value means a plain reboot.
     */
    private String options = "";

    /**
     * Returns a warning that links to the preferences screen when root is not enabled, or null
     * when no warning is needed.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (!RootUtils.isRootEnabled(context)) {
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, options);
    }

    /**
     * Takes the options as a parameter so the editor can preview the name for unsaved field text,
     * while getDefaultName passes the stored value.
     */
    private String buildDefaultName(Context context, String options) {
        return context.getResources().getString(R.string.action_reboot_default_name, options);
    }

    /**
     * Makes the shell pass the value as one word with no expansion: each embedded quote becomes
     * close-quote, escaped quote, reopen. Example: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * The flow only learns the result when the chosen path completes, which on the background and
     * broadcast paths is after this method has returned.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem callingFlowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        // Fails at once with a localized error, before any background work or broadcast starts.
        if (!RootUtils.isRootEnabled(actionManager)) {
            final Throwable exception = new ActionException(actionManager.getString(R.string.root_must_be_enabled));
            flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, this, exception, executionContext);
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            new BackgroundTask2<Object>() {
                @Override
                public Object doInBackground() throws IOException {
                    // Resolved on the background thread at run time, so each flow run can pass a
                    // different argument.
                    String value = VariableResolver.formatWithFlowContext(flowContext, options);

                    if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
                        // A whitespace-only value counts as blank and gives a reboot with no
                        // argument.
                        if ("".equals(value.trim())) {
                            RootUtils.runSuCommandForOutput(Level.FINE, "svc power reboot", "reboot");
                        } else {
                            // The trimmed value is quoted so spaces or shell metacharacters cannot
                            // split the argument or extend the command.
                            RootUtils.runSuCommandForOutput(Level.FINE, "svc power reboot " + shellQuote(value.trim()), "reboot " + value);
                        }
                    } else {
                        // After KitKat the power service's binder transaction for
                        // IPowerManager.reboot is called directly; its code is looked up at run
                        // time for the boolean, String, boolean signature rather than hard coded.
                        if ("".equals(value.trim())) {
                            int transactionCode = RootUtils.getTransactionCode(actionManager, "android.os.IPowerManager", "reboot", boolean.class, String.class, boolean.class);
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call power " + transactionCode + " i32 0 i32 0", String.valueOf(transactionCode));
                        } else {
                            int transactionCode = RootUtils.getTransactionCode(actionManager, "android.os.IPowerManager", "reboot", boolean.class, String.class, boolean.class);
                            // Arguments follow that signature: an int for the first boolean, the
                            // quoted reason as a UTF-16 string (s16), then an int for the last
                            // boolean.
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call power " + transactionCode + " i32 0 s16 " + shellQuote(value.trim()) + " i32 0", String.valueOf(transactionCode));
                        }
                    }

                    // No result value is needed; any exception thrown above surfaces later through
                    // getResult in onFinished.
                    return null;
                }

                // getResult rethrows a failure from doInBackground, so the catch logs it and
                // passes it to the flow; otherwise the flow continues with a null error.
                @Override
                protected void onFinished() {
                    try {
                        getResult();

                        flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RebootAction.this, null, executionContext);
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, RebootAction.this), t);
                        }

                        flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RebootAction.this, t, executionContext);
                    }
                }
            }.start();
        } else if (RootUtils.getRootAppVersionCode(actionManager) != -1) {
            // older Android versions: let the installed root helper app do the reboot
            android.content.Intent rootAppIntent = new android.content.Intent();
            // Restricting the intent to the helper's package keeps other apps from receiving the
            // command.
            rootAppIntent.setPackage("ch.talnofen.ppam.androidautomagicroot");
            rootAppIntent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
            rootAppIntent.putExtra("command", "PowerManager.reboot");
            String value = VariableResolver.formatWithFlowContext(flowContext, options);
            // A blank option is sent as an explicit null extra, not an empty string; a non-blank
            // value is sent untrimmed, unlike on the su path.
            if ("".equals(value.trim())) {
                rootAppIntent.putExtra("value", (String) null);
            } else {
                rootAppIntent.putExtra("value", value);
            }
            // The receiver passed here is the ordered broadcast's final receiver and runs after
            // the helper has handled it. The flow is then marked successful regardless of the
            // reply, whose result extras are only logged.
            actionManager.sendOrderedBroadcast(rootAppIntent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, RebootAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RebootAction.this, null, executionContext);
                }
            }, null, -1, null, null);
        } else {
            // Reached below KitKat when no helper app is installed; the message is not localized.
            final Throwable exception = new ActionException("root required");
            flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, this, exception, executionContext);
        }
    }

    /**
     * Writes three child elements in a fixed order; readXml accepts them in any order.
     */
    @Override
    public void writeXml(final ActionManagerService context, XmlSerializer serializer, boolean serializeForConfiguration) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "options").text(options).endTag("", "options");
    }

    /**
     * Reads child-element text until the closing action tag or the end of the document. Unknown
     * tags are ignored, and resetting currentValueName on every end tag drops whitespace between
     * elements. An empty element produces no TEXT event, so its field keeps its previous value,
     * for example options stays empty.
     */
    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentValueName = null;

        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                currentValueName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                currentValueName = null;

                if ("action".equals(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (currentValueName != null) {
                    if ("useDefaultName".equals(currentValueName)) {
                        // parseBoolean yields true only for the text true in any letter case;
                        // anything else gives false.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentValueName)) {
                        name = text;
                    } else if ("options".equals(currentValueName)) {
                        options = text;
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parentView, ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_reboot, parentView);

        final EditText optionsEditText = (EditText) parentView.findViewById(R.id.options_edit_text);

        // Copies options only from a config of this exact type and clears the field otherwise.
        if (config instanceof RebootAction) {
            RebootAction rebootAction = (RebootAction) config;

            optionsEditText.setText(rebootAction.options);
        } else {
            optionsEditText.setText("");
        }

        optionsEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, optionsEditText.getText().toString()));
            }
        });

        // setText ran before the watcher was added and so did not trigger it; this sets the
        // default name once for the initial text.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, optionsEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup parentView) {
        // Requires that createEditorView has already inflated the layout into this parentView.
        options = ((EditText) parentView.findViewById(R.id.options_edit_text)).getText().toString();
    }

    /**
     * Equal when the base-class state matches and options match exactly, with case and whitespace
     * significant; hashCode mixes the same fields so equal actions hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RebootAction that = (RebootAction) o;

        return options.equals(that.options);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + options.hashCode();
        return result;
    }

    /**
     * A search matches on either the current name or the raw, unresolved options text.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), options);
    }
}
