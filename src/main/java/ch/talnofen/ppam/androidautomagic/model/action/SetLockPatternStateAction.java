package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.LockPatternMethod;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Turns the lock pattern on or off, by the chosen method: the secure setting
 * lock_pattern_autolock, the same entry in the lock settings database, or the lock settings
 * service's shell command.
 */
public class SetLockPatternStateAction extends SetBooleanStateAction {

    /**
     * Log calls are guarded by isLoggable so the message string is built only when the level is
     * active.
     */
    private static final Logger logger = Logger.getLogger(SetLockPatternStateAction.class.getName());

    /**
     * This name is both the secure-setting key and the row name matched in the lock settings
     * database, so changing it changes both methods.
     */
    private static final String LOCK_PATTERN_ENABLED = "lock_pattern_autolock";

    /**
     * New actions, and XML without a lockPatternMethod element, keep this default.
     */
    private LockPatternMethod method = LockPatternMethod.SECURE_SETTING;

    @Override
    protected String buildName(Context context, boolean enabled) {
        return context.getResources().getString(R.string.action_set_lock_pattern_state_default_name,
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_lock_pattern_label);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();
        // execute returns at once. The flow continues only when onFinished calls actionFinished,
        // once, with or without an error.
        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() throws IOException {
                if (method == LockPatternMethod.SECURE_SETTING) {
                    SettingsWriter.SecureSettings.setSecureSetting(actionManagerService, LOCK_PATTERN_ENABLED, enabled ? 1 : 0);
                } else if (method == LockPatternMethod.DATABASE) {
                    // The value is stored as the text '1' or '0'. UPDATE only changes an existing
                    // row, so if no row has this name, nothing changes.
                    RootUtils.runSuCommands(Level.INFO, "sqlite3 /data/system/locksettings.db \"UPDATE locksettings SET value='"
                            + (enabled ? 1 : 0) + "' WHERE name='" + LOCK_PATTERN_ENABLED + "'\"");
                } else {
                    // The flag is inverted: enabling the pattern sends "set-disabled false".
                    RootUtils.runSuCommands(Level.INFO, "cmd lock_settings set-disabled " + !enabled);
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called first so a failure from doInBackground lands in the
                    // catch and is passed to the flow.
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetLockPatternStateAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetLockPatternStateAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetLockPatternStateAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean exportForTasker) throws IOException {
        super.writeXml(context, serializer, exportForTasker);
        // The tag name must match the one readXml looks for. The enum name is stored, so renaming
        // a constant makes older XML fail in valueOf.
        serializer.startTag("", "lockPatternMethod").text(method.name()).endTag("", "lockPatternMethod");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tag = null;
        int eventType;
        // Reading stops at the closing "action" tag or at the end of the document.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                // Clearing the tag on every end tag keeps whitespace between elements from being
                // read as a value.
                tag = null;
            } else if (eventType == XmlPullParser.TEXT && tag != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(tag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(tag)) {
                    name = text;
                } else if ("enable".equals(tag)) {
                    enabled = Boolean.parseBoolean(text);
                } else if ("lockPatternMethod".equals(tag)) {
                    // valueOf throws IllegalArgumentException on an unknown name, which aborts the
                    // whole read.
                    method = LockPatternMethod.valueOf(text);
                }
            }
        }
    }

    @Override
    public void createEditorView(ActionActivity actionActivity, ViewGroup actionLayout, ActionConfig actionConfig) {
        super.createEditorView(actionActivity, actionLayout, actionConfig);
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_lock_pattern_state, actionLayout);

        Spinner methodSpinner = (Spinner) actionLayout.findViewById(R.id.lock_pattern_method_spinner);
        // Labels follow values() order, so a spinner position equals the enum ordinal.
        // readEditorView depends on this.
        LockPatternMethod[] methods = LockPatternMethod.values();
        String[] labels = new String[methods.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = LocalizedLabels.getLabel("LockPatternMethod." + methods[i].name());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionActivity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodSpinner.setAdapter(adapter);
        // When the config is of another type, position 0, the first enum constant, is selected.
        methodSpinner.setSelection(actionConfig instanceof SetLockPatternStateAction ? ((SetLockPatternStateAction) actionConfig).method.ordinal() : 0);
    }

    @Override
    public void readEditorView(ViewGroup actionLayout) {
        super.readEditorView(actionLayout);
        method = LockPatternMethod.values()[((Spinner) actionLayout.findViewById(R.id.lock_pattern_method_spinner)).getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        // The cast is only reached when super.equals is true. It relies on super.equals rejecting
        // objects of other classes.
        return super.equals(o) && method == ((SetLockPatternStateAction) o).method;
    }

    @Override
    public int hashCode() {
        // The method is included so that equal actions still hash alike.
        return 31 * super.hashCode() + method.hashCode();
    }
}
