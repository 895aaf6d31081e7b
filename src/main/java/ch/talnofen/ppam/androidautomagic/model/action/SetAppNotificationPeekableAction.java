/*
 * Defines a root-only flow action that, given a package name and an on/off flag, changes whether
 * that app's notifications may peek by running a service call notification shell command through
 * su. The editor methods copy the package field and the on radio button into the two fields.
 * writeXml and readXml persist them under matching tag names, and execute reads them at run time.
 * execute first rejects devices below Android 6.0 or without root. It then resolves the package,
 * looks up its uid and sends the command on a background task, reporting success or an
 * ActionException to the flow when that task finishes.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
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
 * Marks the action as needing root, though createDefaultSettings and execute still check the root
 * setting themselves.
 */
@SupportHint(SupportHintType.ROOT)
public class SetAppNotificationPeekableAction extends Action {

    private static final Logger logger = Logger.getLogger(SetAppNotificationPeekableAction.class.getName());

    /**
     * Stored as typed and possibly holding variables that execute resolves on each run; it starts
     * empty rather than null so equals, hashCode and writeXml work on a fresh instance.
     */
    private String packageName = "";
    
    /**
     * True asks for peeking on; a fresh instance starts false, although the editor preselects on
     * when it opens without a matching config.
     */
    private boolean peekable;

    public SetAppNotificationPeekableAction() {
    }

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // The version check comes first, so a device below API 23 gets the version warning whether
        // or not root is enabled; null is returned only when both checks pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "6.0 (Marshmallow, API 23)"));
        }

        if (!RootUtils.isRootEnabled(context)) {
            // The root warning also carries the intent from PreferencesActivity.createIntent.
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, packageName, peekable);
    }

    /**
     * Shared by getDefaultName and the editor listeners, so the saved default name and the live
     * preview use the same format: the package text as typed plus the on or off string.
     */
    protected String buildDisplayName(Context context, String aPackageName, boolean aPeekable) {
        return context.getResources().getString(R.string.action_set_app_notification_peekable_default_name,
                                                aPackageName,
                                                context.getResources().getString(aPeekable ? R.string.on
                                                                                           : R.string.off));
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // Both guards mirror createDefaultSettings, but they end the action with an
        // ActionException and return before any background work starts, so the flow is still told
        // the action finished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 6.0 (Marshmallow, API 23)");
            }
            flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(service.getString(
                    R.string.action_does_not_work_prior_to_api_version, "6.0 (Marshmallow, API 23)")), executionContext);
            return;
        }

        if (!RootUtils.isRootEnabled(service)) {
            flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(service.getString(R.string.root_must_be_enabled)), executionContext);
            return;
        }

        new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() throws PackageManager.NameNotFoundException, IOException {
                // Variables are resolved on each run, inside the background task; a package that
                // is not installed makes getApplicationInfo throw NameNotFoundException, so no su
                // command runs.
                String resolvedPackageName = VariableResolver.formatWithFlowContext(context, packageName);
                PackageManager pm = service.getPackageManager();
                // The uid is needed because the binder method takes the package name and its uid
                // as its first two arguments.
                ApplicationInfo applicationInfo = pm.getApplicationInfo(resolvedPackageName, 0);

                // From Android 7.0 peeking is set through the notification importance: 4 when
                // peekable, 2 when not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The transaction code is looked up by interface, method name and the
                    // parameter types String, int, int, then passed to service call, where s16
                    // sends a UTF-16 string and i32 a 32-bit integer. Example: peekable true,
                    // package a.b, uid 10050 and code c give service call notification c s16 a.b
                    // i32 10050 i32 4.
                    int transactionCode = RootUtils.getTransactionCode(service, "android.app.INotificationManager", "setImportance", String.class, int.class, int.class);
                    RootUtils.runSuCommandForOutput(Level.FINE,
                                                    "service call notification " + transactionCode + " s16 " + resolvedPackageName + " i32 " + applicationInfo.uid + " i32 " + (peekable ? "4" : "2"),
                                                    String.valueOf(transactionCode));
                } else {
                    // Below Android 7.0 setPackagePeekable, whose third parameter is a boolean, is
                    // called instead; peekable false sends 0 and true sends 2.
                    int transactionCode = RootUtils.getTransactionCode(service, "android.app.INotificationManager", "setPackagePeekable", String.class, int.class, boolean.class);
                    RootUtils.runSuCommandForOutput(Level.FINE,
                                                    "service call notification " + transactionCode + " s16 " + resolvedPackageName + " i32 " + applicationInfo.uid + " i32 " + (!peekable ? "0" : "2"),
                                                    String.valueOf(transactionCode));
                }
                // The task yields no value; only whether it threw matters.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called only so that a failure from the background work can
                    // raise here; when it returns normally the action finishes with a null error.
                    getResult();
                    flow.actionFinished(context, connection, (ActionElement) item, SetAppNotificationPeekableAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetAppNotificationPeekableAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, SetAppNotificationPeekableAction.this, new ActionException("Operation not supported on this device", e), executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean fullExport) throws IOException {
        // These tag names must match the ones readXml tests for; peekable is written as true or
        // false, which Boolean.parseBoolean reads back.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "packageName").text(packageName).endTag("", "packageName");
        xmlSerializer.startTag("", "peekable").text(String.valueOf(peekable)).endTag("", "peekable");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
        // currentTag holds the element whose text is being read and is cleared at each end tag, so
        // whitespace between elements is not stored into a field.
        String currentTag = null;

        while (true) {
            int type = parser.next();

            // Reading stops at the closing action element, or at the end of the document if that
            // element never closes.
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (type) {
                case XmlPullParser.START_TAG: {
                    currentTag = parser.getName();
                    break;
                }

                case XmlPullParser.TEXT: {
                    String text = parser.getText();

                    if (currentTag != null) {
                        // Unknown tags are skipped. Boolean.parseBoolean gives true only for
                        // "true" in any letter case, so other text reads as false. An empty
                        // element produces no text event and leaves its field unchanged.
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("packageName".equals(currentTag)) {
                            packageName = text;
                        } else if ("peekable".equals(currentTag)) {
                            peekable = Boolean.parseBoolean(text);
                        }
                    }

                    break;
                }

                case XmlPullParser.END_TAG: {
                    currentTag = null;

                    // Returning at the closing action element leaves the parser just after this
                    // action's part for the caller.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup arrangeActionsScrollView, ActionConfig actionConfig) {

        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into the container, so the lookups below find its views
        // there.
        inflater.inflate(R.layout.action_set_app_notification_peekable, arrangeActionsScrollView);

        final EditText packageNameEditText = (EditText) arrangeActionsScrollView.findViewById(R.id.package_name_edit_text);
        Button packageNameButton = (Button) arrangeActionsScrollView.findViewById(R.id.package_name_button);

        final RadioButton onRadioButton = (RadioButton) arrangeActionsScrollView.findViewById(R.id.on_radio_button);
        RadioButton offRadioButton = (RadioButton) arrangeActionsScrollView.findViewById(R.id.off_radio_button);

        // Stored settings are copied in only when actionConfig is this same type; otherwise the
        // package field keeps what the layout gives it and on is preselected.
        if (actionConfig instanceof SetAppNotificationPeekableAction) {
            SetAppNotificationPeekableAction setAppNotificationPeekableAction = (SetAppNotificationPeekableAction) actionConfig;
            packageNameEditText.setText(setAppNotificationPeekableAction.packageName);
            
            if (setAppNotificationPeekableAction.peekable) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }
        } else {
            onRadioButton.setChecked(true);
        }

        // Both listeners rebuild the default name from the current widget values rather than from
        // the fields, because readEditorView updates the fields only later.
        SimpleTextWatcher nameTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDisplayName(actionActivity,
                                                  packageNameEditText.getText().toString(),
                                                  onRadioButton.isChecked()));
            }
        };

        onRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                actionActivity.setDefaultName(buildDisplayName(actionActivity,
                                                  packageNameEditText.getText().toString(),
                                                  onRadioButton.isChecked()));
            }
        });

        ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEditText);
        // The watcher is added after the setText above, so filling in the stored package does not
        // trigger it; the call at the end sets the first name instead.
        packageNameEditText.addTextChangedListener(nameTextWatcher);

        // The picker is wired to the package field and its button, with the list filtered to
        // packages that have an activity.
        AppPicker.setupFilteredPackagePicker(actionActivity,
                    new ArrayList<AppPicker.AppInfo>(),
                    AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY,
                    false,
                    packageNameEditText,
                    null,
                    false,
                    packageNameButton);

        // Seeds the default name once for the initial widget state, since neither listener has run
        // yet.
        actionActivity.setDefaultName(buildDisplayName(actionActivity,
                                          packageNameEditText.getText().toString(),
                                          onRadioButton.isChecked()));
    }

    @Override
    public void readEditorView(ViewGroup arrangeActionsScrollView) {
        // Copies the widgets back into the fields; peekable comes only from the on button, so it
        // is false whenever on is not checked.
        EditText packageNameEditText = (EditText) arrangeActionsScrollView.findViewById(R.id.package_name_edit_text);
        packageName = packageNameEditText.getText().toString();
        
        RadioButton onRadioButton = (RadioButton) arrangeActionsScrollView.findViewById(R.id.on_radio_button);
        peekable = onRadioButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base fields are compared through super.equals before the two fields of this class.
        if (!super.equals(o)) return false;

        SetAppNotificationPeekableAction that = (SetAppNotificationPeekableAction) o;

        if (peekable != that.peekable) return false;
        //noinspection RedundantIfStatement
        if (!packageName.equals(that.packageName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same fields that equals compares, using the usual 31 multiplier, so equal
        // actions hash equally.
        result = 31 * result + packageName.hashCode();
        result = 31 * result + (peekable ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher aStringMatcher) {
        // A filter match may come from the action's name or from the package text as stored,
        // before any variable is resolved.
        return aStringMatcher.matches(getName(), packageName);
    }

}
