/*
 * Starts a countdown timer in the device's timer app through AlarmClock.ACTION_SET_TIMER, and
 * saves, loads, edits and filters its label, duration text and skip-UI flag. createDefaultSettings
 * warns when no activity handles that intent. execute resolves flow variables on a background
 * task, checks again for a handler, and builds the intent with the length in whole seconds;
 * onFinished starts the activity and reports to the flow. The editor keeps the default name in
 * step with the label and duration fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.AlarmClock;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetTimerAction extends Action {

    private static final Logger logger = Logger.getLogger(SetTimerAction.class.getName());

    private String label = "";
    /**
     * Duration is kept as text, 30000 ms formatted by DurationFormatter by default, so it may hold
     * variables that are resolved only when the action runs.
     */
    private String duration = DurationFormatter.format(30000);
    private boolean skipUi = true;

    public SetTimerAction() {
    }

    /**
     * Returns a warning when no activity resolves ACTION_SET_TIMER, and null when at least one
     * does.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        PackageManager packageManager = context.getPackageManager();
        final Intent i = new Intent(AlarmClock.ACTION_SET_TIMER);

        List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
        if (activities.size() == 0) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.no_timer_app_available));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, label, duration);
    }

    private String buildDefaultName(Context context, String label, String duration) {
        return context.getResources().getString(R.string.action_set_timer_default_name, label, duration);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // The intent is built in doInBackground, but startActivity and the flow report happen in
        // onFinished.
        final BackgroundTask2<Intent> task = new BackgroundTask2<Intent>() {
            public Intent buildIntent() {
                String resolvedLabel = VariableResolver.formatWithFlowContext(flowContext, label);
                String resolvedDuration = VariableResolver.formatWithFlowContext(flowContext, duration);

                final Intent i = new Intent(AlarmClock.ACTION_SET_TIMER);

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, SetTimerAction.this) + " setting alarm: label: " + resolvedLabel + ", duration: " + resolvedDuration);
                }

                PackageManager packageManager = service.getPackageManager();
                List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
                // The handler check is repeated at run time, because the timer app may have been
                // removed after the action was configured. ActionException is thrown without a
                // throws clause, so it is unchecked here and reaches onFinished through getResult.
                if (activities.size() == 0) {
                    throw new ActionException(service.getString(R.string.no_timer_app_available));
                }

                i.putExtra(AlarmClock.EXTRA_MESSAGE, resolvedLabel);
                // EXTRA_LENGTH takes seconds, so the parsed milliseconds are divided by 1000 and
                // truncated: 90500 ms becomes 90.
                i.putExtra(AlarmClock.EXTRA_LENGTH, (int) (new DurationFormatter(resolvedDuration).getMillis() / 1000));
                i.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi);
                // Required because the activity is started from the service context, not from an
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                return i;
            }

            @Override
            public Intent doInBackground() {
                return buildIntent();
            }

            @Override
            protected void onFinished() {
                try {
                    // A null result, or an exception from doInBackground rethrown by getResult, is
                    // logged and reported by the catch below.
                    Intent i = Preconditions.requireNonNull(getResult());

                    service.startActivity(i);
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetTimerAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetTimerAction.this) + " failed", e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetTimerAction.this, e, executionContext);
                }
            }
        };
        task.start();
    }

    /**
     * The skip flag is stored under "skipUI", spelled with a capital I; readXml must use the same
     * tag to load it.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean isPlaying) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "label").text(label).endTag("", "label");
        serializer.startTag("", "duration").text(duration).endTag("", "duration");
        serializer.startTag("", "skipUI").text(String.valueOf(skipUi)).endTag("", "skipUI");
    }

    /**
     * Same event loop as other actions: text is assigned by the enclosing tag name, and reading
     * stops at the closing "action" tag or the end of the document. Tags that are missing leave
     * the field defaults in place.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentTag = parser.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("label".equals(currentTag)) {
                            label = text;
                        } else if ("duration".equals(currentTag)) {
                            duration = text;
                        } else if ("skipUI".equals(currentTag)) {
                            skipUi = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text between elements belongs to no tag
                    currentTag = null;
                    break;
                }
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity,
                                ViewGroup viewGroup,
                                ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //noinspection ConstantConditions
        inflater.inflate(R.layout.action_set_timer, viewGroup);

        final EditText labelEditText = (EditText) viewGroup.findViewById(R.id.label_edit_text);
        final EditText durationEditText = (EditText) viewGroup.findViewById(R.id.duration_edit_text);
        final CheckBox skipUiCheckBox = (CheckBox) viewGroup.findViewById(R.id.skip_ui_check_box);

        // Copies values from an existing SetTimerAction; any other config gets the same defaults
        // as the field initializers.
        if (config instanceof SetTimerAction) {
            SetTimerAction action = (SetTimerAction) config;

            labelEditText.setText(action.label);
            durationEditText.setText(action.duration);
            skipUiCheckBox.setChecked(action.skipUi);
        } else {
            labelEditText.setText("");
            durationEditText.setText(DurationFormatter.format(30000));
            skipUiCheckBox.setChecked(true);
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), labelEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), durationEditText);

        // One watcher serves both fields, so an edit to either one rebuilds the default name from
        // both.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The duration field is checked against 1000 to 86,400,000 ms (1 second to 24
                // hours), and the returned string is what the default name shows.
                actionActivity.setDefaultName(buildDefaultName(actionActivity, labelEditText.getText().toString(),
                        EditTextValidator.validateDurationRangeField(durationEditText, 1000, 86_400_000L, true)));
            }
        };

        labelEditText.addTextChangedListener(textWatcher);
        durationEditText.addTextChangedListener(textWatcher);

        // Sets the name once for the initial contents, because the watcher only reacts to later
        // edits.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, labelEditText.getText().toString(),
                EditTextValidator.validateDurationRangeField(durationEditText, 1000, 86_400_000L, true)));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        label = ((EditText) viewGroup.findViewById(R.id.label_edit_text)).getText().toString();
        // Stores the raw text without range checking; variables in it are resolved only in
        // execute.
        duration = ((EditText) viewGroup.findViewById(R.id.duration_edit_text)).getText().toString();
        skipUi = ((CheckBox) viewGroup.findViewById(R.id.skip_ui_check_box)).isChecked();
    }

    /**
     * Equal only when the exact classes match, the base class fields are equal, and skipUi, label
     * and duration all match; hashCode combines the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SetTimerAction that = (SetTimerAction) o;

        if (skipUi != that.skipUi) {
            return false;
        }
        if (!label.equals(that.label)) {
            return false;
        }
        return duration.equals(that.duration);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + duration.hashCode();
        result = 31 * result + (skipUi ? 1 : 0);
        return result;
    }

    /**
     * A filter matches on the action name, the label, or the duration text.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), label, duration);
    }

    /**
     * No Permission entries are listed. The second constructor argument is true only on Android 10
     * (API 29) and later.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
    }
}
