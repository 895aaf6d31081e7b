/*
 * Changes the device's live wallpaper to a chosen wallpaper service by calling the wallpaper
 * system service through a root shell. At run time the stored component string is first resolved
 * against flow variables. It is then split into package and class and sent as a binder call, using
 * a transaction code that RootUtils looks up. That work runs in a background task, and the result,
 * success or an ActionException, goes back through flow.actionFinished. The same component string
 * is saved by writeXml, restored by readXml, edited through a text field with a service picker,
 * and also drives the default name and filter matching.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.ServicePicker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.ROOT)
public class SetLiveWallpaperAction extends Action {

    private static final Logger logger = Logger.getLogger(SetLiveWallpaperAction.class.getName());

    /**
     * Flattened component string ("package/class") as parsed by ComponentName.unflattenFromString;
     * it may hold flow variables that are only resolved when the action runs. It starts empty, so
     * equals and hashCode can use it without a null check.
     */
    private String componentName = "";

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Without root the editor shows a warning that links to the preferences screen; null means
        // no warning.
        if (!RootUtils.isRootEnabled(context)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
        }
        return null;
    }

    @Override
    public String getDefaultName(final Context context) {
        // The label comes from the unresolved string, so a value built from variables shows its
        // literal text.
        final String activityName = getLiveWallpaperLabel(context, componentName);
        return activityName;
    }

    protected String getLiveWallpaperLabel(final Context context, String componentName) {
        // Any exception from the lookup, such as an unknown package, is swallowed and the raw
        // string is used in the label instead. For example, "com.example/.Wave" whose service
        // label is "Waves" gives the formatted name with "Waves".
        try {
            final ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(ComponentName.unflattenFromString(componentName), 0);
            if (serviceInfo != null) {
                final CharSequence label = serviceInfo.loadLabel(context.getPackageManager());
                if (label != null) {
                    // Only the local parameter is replaced; the field keeps the flattened form.
                    componentName = label.toString();
                }
            }
        } catch (Exception ignore) {
        }
        return context.getResources().getString(R.string.action_set_live_wallpaper, componentName);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        // Root is checked before any background work, so a device without root fails at once with
        // a readable message.
        if (!RootUtils.isRootEnabled(actionManager)) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.root_must_be_enabled)), executionContext);
            return;
        }

        new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() throws IOException {
                // Variables are resolved anew on each run, on the background thread.
                final String resolvedComponentName = VariableResolver.formatWithFlowContext(flowContext, componentName);

                final ComponentName component = ComponentName.unflattenFromString(resolvedComponentName);
                // unflattenFromString returns null when the text has no '/' separator, for example
                // "com.example.wave".
                if (component == null) {
                    throw new ActionException("Live wallpaper " + resolvedComponentName + " not found");
                }

                // calls IWallpaperManager.setWallpaperComponent through the binder as root
                final int transactionCode = RootUtils.getTransactionCode(actionManager, "android.app.IWallpaperManager", "setWallpaperComponent", ComponentName.class);
                // "i32 1" marks a non-null parcelable, followed by the package and class as two
                // UTF-16 strings, the same order in which ComponentName writes itself to a Parcel.
                // For package com.example, class com.example.Wave and code 5, the command is:
                // service call wallpaper 5 i32 1 s16 'com.example' s16 'com.example.Wave'.
                RootUtils.runSuCommandForOutput(Level.FINE, "service call wallpaper " + transactionCode + " i32 1 s16 " + quoteForShell(component.getPackageName()) + " s16 " + quoteForShell(component.getClassName()), String.valueOf(transactionCode));

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Errors are handled by type. An ActionException from the task goes to the
                    // flow as it is. Any other Throwable, such as a failing su call or
                    // transaction-code lookup, is wrapped as "Operation not supported on this
                    // device".
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetLiveWallpaperAction.this, null, executionContext);
                } catch (ActionException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetLiveWallpaperAction.this), e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetLiveWallpaperAction.this, e, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetLiveWallpaperAction.this), t);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetLiveWallpaperAction.this, new ActionException("Operation not supported on this device", t), executionContext);
                }
            }
        }.start();
    }

    // wraps a value in single quotes so the root shell passes it as one literal argument
    private static String quoteForShell(String value) {
        // Each embedded quote closes the quoted string, adds an escaped quote and reopens it, so
        // "it's" becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public void writeXml(final ActionManagerService context, final XmlSerializer serializer, boolean isReferenced) throws IOException {
        // The three element names written here are the same ones readXml matches when loading.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "componentName").text(componentName).endTag("", "componentName");
    }

    @Override
    public void readXml(final ActionManagerService context, final XmlPullParser parser, final ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;

        // Reading stops at the closing "action" tag or at the end of the document; tags it doesn't
        // recognise are ignored.
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag on every end tag keeps whitespace text between elements
                    // from being stored in a field.
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("componentName".equals(tagName)) {
                            // An empty element yields no TEXT event, so the field keeps its
                            // previous value.
                            componentName = text;
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup actionList, final ActionConfig action) {
        final LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to actionList, which is why the lookups below search actionList.
        inflater.inflate(R.layout.action_set_live_wallpaper, actionList);

        final EditText componentNameEdit = (EditText) actionList.findViewById(R.id.component_name_edit_text);
        final Button servicePickerButton = (Button) actionList.findViewById(R.id.component_name_button);

        // For a new action, or one of another type, the field stays blank.
        if (action instanceof SetLiveWallpaperAction) {
            final SetLiveWallpaperAction setLiveWallpaperAction = (SetLiveWallpaperAction) action;
            componentNameEdit.setText(setLiveWallpaperAction.componentName);
        }

        final SimpleTextWatcher updateTitleTextWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                final String componentName = componentNameEdit.getText().toString();
                // The default name follows every edit of the component text.
                actionActivity.setDefaultName(getLiveWallpaperLabel(actionActivity, componentName));
            }
        };

        ScriptHelper.attach(actionActivity.getApplicationContext(), componentNameEdit);
        // The watcher is added after the initial setText, so loading an existing value doesn't
        // trigger it; the call at the end of the method sets the first default name instead.
        componentNameEdit.addTextChangedListener(updateTitleTextWatcher);

        final ArrayList<ServicePicker.ServiceEntry> serviceEntries = new ArrayList<ServicePicker.ServiceEntry>();
        // The picker is bound to the edit field and button and offers services that answer the
        // WallpaperService intent.
        ServicePicker.setupIntentServicePicker(actionActivity, serviceEntries, new Intent("android.service.wallpaper.WallpaperService"), componentNameEdit, servicePickerButton);

        actionActivity.setDefaultName(getLiveWallpaperLabel(actionActivity, componentNameEdit.getText().toString()));
    }

    @Override
    public void readEditorView(final ViewGroup actionList) {
        EditText componentNameEdit = (EditText) actionList.findViewById(R.id.component_name_edit_text);
        // The text is stored as typed; variables are resolved only when the action runs.
        componentName = componentNameEdit.getText().toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // The superclass compares the shared base fields before componentName is checked.
        if (!super.equals(obj)) {
            return false;
        }

        final SetLiveWallpaperAction that = (SetLiveWallpaperAction) obj;

        if (!componentName.equals(that.componentName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the superclass hash with componentName using the usual multiplier 31, matching
        // the fields compared in equals.
        result = 31 * result + componentName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(final StringMatcher matcher) {
        // A filter hit on either the display name or the component string counts as a match.
        return matcher.matches(getName(), componentName);
    }

}
