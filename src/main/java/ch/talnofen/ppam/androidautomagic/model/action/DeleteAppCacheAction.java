/*
 * Defines a flow action that clears one app's cache by running a root shell command that calls the
 * package manager service with the resolved package name. It needs root. createDefaultSettings
 * warns when root is off, and execute fails at once, without starting a background task, in the
 * same case. Otherwise doInBackground looks up the transaction code for
 * deleteApplicationCacheFiles and runs a su command built from it. onFinished reports success, or
 * wraps any failure in an ActionException. The editor, XML and equality members all handle the
 * single packageName field along with name and useDefaultName.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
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
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.AppPicker.AppInfo;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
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

/**
 * Marks the action as needing root, the same condition that createDefaultSettings and execute
 * check.
 */
@SupportHint(value = SupportHintType.ROOT)
public class DeleteAppCacheAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(DeleteAppCacheAction.class.getName());

    /**
     * Package name as entered, possibly holding variables; it starts empty so equals and hashCode
     * never see null.
     */
    private String packageName = "";

    @Override
    public Disclaimer createDefaultSettings(final Context context) {
        // When root is not enabled, a new action carries a warning disclaimer whose intent opens
        // the preferences; with root on, no disclaimer is returned.
        if (!RootUtils.isRootEnabled(context)) {

            String text = context.getResources().getString(R.string.root_required_disclaimer);

            return new Disclaimer(DisclaimerType.WARNING, text, PreferencesActivity.createIntent(context));
        }

        return null;
    }

    @Override
    public String getDefaultName(final Context context) {
        return formatDefaultName(context, packageName);
    }

    /**
     * Takes the package name as a parameter so the editor can preview a name from unsaved text.
     */
    protected String formatDefaultName(final Context context, final String packageName) {
        Resources r = context.getResources();
        return r.getString(R.string.action_delete_app_cache_default_name, packageName);
    }

    @Override
    public void execute(final Flow flow,
            final FlowContext flowContext,
            final FlowConnection conn,
            final FlowItem endFlowItem,
            final ExecutionContext context) {

        final ActionManagerService actionManagerService = context.getActionManager();

        // Checked before any work: without root, the flow gets a failure right away and no
        // background task is started.
        if (!RootUtils.isRootEnabled(actionManagerService)) {
            flow.actionFinished(flowContext, conn, (ActionElement) endFlowItem, this,
                    new ActionException(actionManagerService.getString(R.string.root_must_be_enabled)),
                    context);
        } else {

            new BackgroundTask2<Object>() {
                @Override
                public Object doInBackground() throws IOException, ClassNotFoundException {

                    // A package name that resolves to null would become the text "null" through
                    // String.valueOf below.
                    String resolvedPackageName = VariableResolver.formatWithFlowContext(flowContext, packageName);

                    // The transaction code is looked up by interface name, method name and
                    // parameter types. Class.forName throws ClassNotFoundException if the observer
                    // interface is missing, which doInBackground declares.
                    int transactionCode = RootUtils.getTransactionCode(actionManagerService,
                            "android.content.pm.IPackageManager", "deleteApplicationCacheFiles", String.class,
                            Class.forName("android.content.pm.IPackageDataObserver"));

                    // quote the package name so the shell treats it as a single argument
                    RootUtils.runSuCommandForOutput(Level.FINE,
                            "service call package " + transactionCode + " s16 '"
                                    + String.valueOf(resolvedPackageName).replace("'", "'\\''") + "'",
                            String.valueOf(transactionCode));

                    return null;
                }

                @Override
                protected void onFinished() {
                    Throwable throwable = null;
                    try {
                        // Called so that any exception from doInBackground reaches the catch
                        // below.
                        getResult();
                        flow.actionFinished(flowContext, conn, (ActionElement) endFlowItem, DeleteAppCacheAction.this,
                                null, context);
                    } catch (Throwable e) {
                        throwable = e;

                        if (LOGGER.isLoggable(Level.SEVERE)) {
                            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, DeleteAppCacheAction.this), e);
                        }

                        // Every failure, whatever its cause, is reported with the same "not
                        // supported" message, and the original exception is kept as the cause and
                        // logged at SEVERE.
                        ActionException actionException =
                                new ActionException("Operation not supported on this device", throwable);

                        flow.actionFinished(flowContext, conn, (ActionElement) endFlowItem, DeleteAppCacheAction.this,
                                actionException, context);
                    }

                }
            }.start();
        }
    }

    @Override
    public void writeXml(final ActionManagerService actionManagerService, final XmlSerializer out,
            final boolean duplicate) throws IOException {
        // Writes the raw, unresolved package name; readXml reads it back by tag name.
        out.startTag("", "useDefaultName")
                .text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");

        out.startTag("", "name")
                .text(name)
                .endTag("", "name");

        out.startTag("", "packageName")
                .text(packageName)
                .endTag("", "packageName");
    }

    @Override
    public void readXml(final ActionManagerService actionManagerService, final XmlPullParser in,
            final ImportState importState) throws IOException, XmlPullParserException {

        // Holds the element whose text is being read and is reset on each END_TAG, so whitespace
        // between elements is not assigned.
        String currentTag = null;

        loop:
        while (true) {
            int eventType = in.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = in.getName();
                    break;
                case XmlPullParser.END_TAG:
                    currentTag = null;

                    String endTag = in.getName();
                    // Stops at the closing action tag so the caller's parser continues after this
                    // action; END_DOCUMENT also ends the loop.
                    if ("action".equals(endTag)) {
                        break loop;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = in.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Boolean.parseBoolean gives false for anything other than "true" in
                            // any case.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("packageName".equals(currentTag)) {
                            packageName = text;
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break loop;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity,
            final ViewGroup layout,
            final ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_delete_app_cache, layout);

        final EditText packageNameEdit = (EditText) layout.findViewById(R.id.package_name_edit_text);
        Button appPickerButton = (Button) layout.findViewById(R.id.package_name_button);

        // Only an existing action of this type prefills the field; a new action starts with the
        // layout's text.
        if (actionConfig instanceof DeleteAppCacheAction) {
            DeleteAppCacheAction ta = (DeleteAppCacheAction) actionConfig;
            packageNameEdit.setText(ta.packageName);
        }

        final ActionActivity activity = actionActivity;
        // Keeps the suggested default name in step with edits, including text placed in the field
        // by the app picker.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                activity.setDefaultName(formatDefaultName(activity, packageNameEdit.getText().toString()));
            }
        };

        ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEdit);

        packageNameEdit.addTextChangedListener(textWatcher);

        // Connects the button to a picker restricted to packages that have an activity; the picker
        // writes its choice into packageNameEdit.
        AppPicker.setupFilteredPackagePicker(actionActivity, new ArrayList<AppInfo>(), AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY,
                false, packageNameEdit, null, false, appPickerButton);

        // Sets the initial default name, because the watcher fires only on later changes.
        actionActivity.setDefaultName(formatDefaultName(actionActivity, packageNameEdit.getText().toString()));
    }

    @Override
    public void readEditorView(final ViewGroup layout) {
        EditText packageNameEdit = (EditText) layout.findViewById(R.id.package_name_edit_text);
        // Stores the raw text; resolution happens only in execute.
        packageName = packageNameEdit.getText().toString();
    }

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

        DeleteAppCacheAction action = (DeleteAppCacheAction) o;

        // Equality adds packageName to the superclass comparison; hashCode below combines the same
        // values.
        if (!packageName.equals(action.packageName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + packageName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The action matches a filter by its name or by its raw package name.
        return stringMatcher.matches(getName(), packageName);
    }
    
}
