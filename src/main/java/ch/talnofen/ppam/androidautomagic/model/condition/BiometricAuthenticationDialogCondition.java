/*
 * Implements a flow condition that shows the platform biometric prompt and evaluates to true when
 * the user authenticates. execute checks the API level. executeWithBiometricPrompt then resolves
 * the configured texts against the flow's variables in a background task and, once that finishes,
 * builds and shows the prompt. The negative button, the authentication callbacks and an optional
 * timeout thread race to finish the condition. A shared lock and a one-slot result array let only
 * the first of them set the RESULT variable and call flow.conditionEvaluated. The configuration
 * fields are moved to and from XML by writeXml and readXml, and to and from the editor by
 * createView and readFromView.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This condition displays a biometric authentication dialog.
 */
public class BiometricAuthenticationDialogCondition extends Condition {

    private static final Logger log = Logger.getLogger(BiometricAuthenticationDialogCondition.class.getName());

    /**
     * Raw configured texts, which may contain variable references; they are only resolved at run
     * time inside executeWithBiometricPrompt, never stored back.
     */
    private String title = "";
    private String subtitle = "";
    private String description = "";

    /**
     * Configured label of the negative button; if it resolves to a blank string at run time, the
     * localized cancel string is used instead.
     */
    private String cancelButtonLabel = "Cancel";

    /**
     * When true, a watcher thread ends the prompt after timeout milliseconds, and the condition
     * then evaluates to defaultValueOnTimeout.
     */
    private boolean timeoutEnabled = false;
    /**
     * Timeout in milliseconds, so 60000 is one minute; readXml and readFromView both pass a lower
     * bound of 100 when reading it.
     */
    private long timeout = 60000L;
    private boolean defaultValueOnTimeout = false;

    /**
     * Returns a warning below API 28, where execute always evaluates to false, and null from
     * Android 9 on, so no disclaimer is shown there.
     */
    @Override
    public Disclaimer getWarning(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.condition_does_not_work_prior_to_api_version, "9.0 (P, API 28)"));
        } else {
            return null;
        }
    }

    /**
     * The default name depends only on title and subtitle, which are the same two editor fields
     * that createView watches for changes.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, title, subtitle);
    }

    /**
     * Joins title and subtitle with one space and passes that through
     * FormatUtils.collapseAndTruncate with a limit of 300, then inserts it into the localized name
     * pattern. The editor calls this with its live text rather than the fields, so parameters
     * shadow the fields on purpose.
     */
    private String buildDefaultName(Context context, String title, String subtitle) {
        return context.getResources().getString(R.string.condition_biometric_authentication_dialog_default_name,
                FormatUtils.collapseAndTruncate(title + " " + subtitle, 300));
    }

    /**
     * Dispatches by API level. From API 28 the prompt path finishes the condition asynchronously,
     * so this method returns before any result exists. Below it, the condition is evaluated as
     * false at once, with an ActionException carrying the localized message as the error.
     */
    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection startedByConnection,
                        final FlowItem flowItem,
                        final ExecutionContext executionContext) {
        // Fetched before branching because both paths need the service, either for the prompt's
        // context and executor or for the error string.
        final ActionManagerService service = executionContext.getActionManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            executeWithBiometricPrompt(flow, flowContext, startedByConnection, (ConditionElement) flowItem, executionContext, service);
        } else {
            if (log.isLoggable(Level.INFO)) {
                log.log(Level.INFO, LogFormatter.format(flow, this) + " this condition does not work on Android API version < 9.0 (P, API 28)");
            }
            flow.conditionEvaluated(flowContext, startedByConnection, (ConditionElement) flowItem, this,
                    false,
                    new ActionException(service.getString(R.string.condition_does_not_work_prior_to_api_version, "9.0 (P, API 28)")),
                    executionContext);
        }
    }

    /**
     * Works in two phases: variable resolution inside a BackgroundTask2, then prompt construction
     * in onFinished. The lock and resultRef created there are what keep the cancel button, the
     * callbacks and the timeout from each reporting a result for the same run.
     */
    private void executeWithBiometricPrompt(final Flow flow,
                                            final FlowContext flowContext,
                                            final FlowConnection startedByConnection,
                                            final ConditionElement flowItem,
                                            final ExecutionContext executionContext,
                                            final ActionManagerService service) {

        new BackgroundTask2() {
            // These fields shadow the outer fields of the same names and hold the resolved texts,
            // which is why resolveValues must read the configuration through
            // BiometricAuthenticationDialogCondition.this.
            public String title = "";
            public String subtitle = "";
            public String description = "";
            public String cancelLabel = "Cancel";

            @Override
            public Object doInBackground() {
                return resolveValues();
            }

            // Expands variables in each configured text. Title and cancel label fall back to
            // localized strings when blank after trimming, because the prompt builder requires a
            // title and a negative button; subtitle and description may stay empty. Returns null,
            // as it produces no value of its own.
            public Void resolveValues() {
                title = VariableResolver.formatWithFlowContext(flowContext, BiometricAuthenticationDialogCondition.this.title);
                if ("".equals(title.trim())) {
                    title = flowContext.getService().getResources().getString(R.string.title);
                }
                subtitle = VariableResolver.formatWithFlowContext(flowContext, BiometricAuthenticationDialogCondition.this.subtitle);
                description = VariableResolver.formatWithFlowContext(flowContext, BiometricAuthenticationDialogCondition.this.description);
                cancelLabel = VariableResolver.formatWithFlowContext(flowContext, BiometricAuthenticationDialogCondition.this.cancelButtonLabel);
                if ("".equals(cancelLabel.trim())) {
                    cancelLabel = flowContext.getService().getResources().getString(R.string.cancel);
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // If getResult throws, the catch below reports the condition as false with
                    // that throwable and no prompt is shown.
                    getResult();
                    
                    BiometricPrompt.Builder builder = new BiometricPrompt.Builder(service);
                    
                    builder.setTitle(title);
                    // Only non-blank subtitle and description are passed to the builder; blank
                    // ones are simply not set.
                    if (!"".equals(subtitle.trim())) {
                        builder.setSubtitle(subtitle);
                    }
                    if (!"".equals(description.trim())) {
                        builder.setDescription(description);
                    }

                    // Cancelling this signal dismisses the prompt; only the timeout thread cancels
                    // it.
                    final CancellationSignal cancellationSignal = new CancellationSignal();
                    // Created on the thread running onFinished, so the timeout's result is
                    // delivered on that thread's looper instead of on the watcher thread.
                    final Handler handler = new Handler();
                    final Object lock = new Object();
                    // resultRef[0] stays null until the first finisher sets it to true or false
                    // while holding lock. Every finisher checks it first, so timeout, cancel,
                    // error and success exclude each other.
                    final Boolean[] resultRef = new Boolean[1];
                    resultRef[0] = null;

                    // The deadline is fixed before the prompt is shown; for example, with timeout
                    // 60000 started at time t, endTimestamp is t + 60000.
                    final long startTimestamp = System.currentTimeMillis();
                    final long endTimestamp = startTimestamp + timeout;

                    Thread timeoutThread = null;
                    if (timeoutEnabled) {
                        // The watcher holds lock while looping, but wait releases it so the
                        // callbacks can enter. It rechecks the clock after each wait of up to a
                        // second, so with a deadline of t + 60000 it may fire as late as about t +
                        // 61000.
                        timeoutThread = new Thread() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    while (System.currentTimeMillis() < endTimestamp) {
                                        try {
                                            lock.wait(1000L);
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                    }
                                    // A callback may have set the result while this thread was
                                    // waiting, without the wait ending in InterruptedException, so
                                    // the flag is checked again before timing out.
                                    if (resultRef[0] == null) {
                                        // The flag is set before the signal is cancelled, so an
                                        // error callback the cancelled prompt may report
                                        // afterwards finds it set and does nothing.
                                        resultRef[0] = false;
                                        cancellationSignal.cancel();
                                        // conditionEvaluated is posted to the handler rather than
                                        // called here, which keeps it off the watcher thread and
                                        // outside the lock. The result comes from
                                        // defaultValueOnTimeout and RESULT becomes timeout.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                flowContext.getVariables().set(Variables.RESULT, "timeout");
                                                flow.conditionEvaluated(flowContext, startedByConnection, flowItem, BiometricAuthenticationDialogCondition.this,
                                                        defaultValueOnTimeout, null, executionContext);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        timeoutThread.start();
                    }

                    // Effectively final copy so the callbacks below can capture it; it stays null
                    // when no timeout is configured.
                    final Thread finalTimeoutThread = timeoutThread;

                    // A tap on the negative button ends the condition as false with RESULT cancel.
                    // Interrupting the watcher stops it from waiting out the remaining timeout.
                    // The listener runs on the service's main executor.
                    builder.setNegativeButton(cancelLabel, service.getMainExecutor(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (log.isLoggable(Level.FINE)) {
                                log.log(Level.FINE, LogFormatter.format(flow, BiometricAuthenticationDialogCondition.this) + " cancelled by user");
                            }
                            synchronized (lock) {
                                if (resultRef[0] == null) {
                                    resultRef[0] = false;
                                    if (finalTimeoutThread != null) {
                                        finalTimeoutThread.interrupt();
                                    }
                                    flowContext.getVariables().set(Variables.RESULT, "cancel");
                                    flow.conditionEvaluated(flowContext, startedByConnection, flowItem, BiometricAuthenticationDialogCondition.this,
                                            false, null, executionContext);
                                }
                            }
                        }
                    });

                    // authenticate shows the prompt and returns immediately; the outcome arrives
                    // through the callback below, on the main executor, tied to the signal the
                    // watcher cancels.
                    builder.build().authenticate(cancellationSignal, service.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        // Errors end the prompt, so they finish the condition as false. The
                        // user-cancel code maps RESULT to cancel and any other code to failure.
                        // ERROR_CODE is stored as a long and ERROR_MESSAGE as given.
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errorMessage) {
                            if (log.isLoggable(Level.FINE)) {
                                log.log(Level.FINE, LogFormatter.format(flow, BiometricAuthenticationDialogCondition.this) + " ended by error: " + errorCode + ", " + errorMessage);
                            }
                            synchronized (lock) {
                                if (resultRef[0] == null) {
                                    resultRef[0] = false;
                                    if (finalTimeoutThread != null) {
                                        finalTimeoutThread.interrupt();
                                    }
                                    flowContext.getVariables().set(Variables.RESULT, (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ? "cancel" : "failure"));
                                    flowContext.getVariables().set(Variables.ERROR_CODE, (long) errorCode);
                                    flowContext.getVariables().set(Variables.ERROR_MESSAGE, errorMessage);
                                    flow.conditionEvaluated(flowContext, startedByConnection, flowItem, BiometricAuthenticationDialogCondition.this,
                                            false, null, executionContext);
                                }
                            }
                        }

                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpMessage) {
                            if (log.isLoggable(Level.FINE)) {
                                log.log(Level.FINE, LogFormatter.format(flow, BiometricAuthenticationDialogCondition.this) + " recoverable error: " + helpCode + ", " + helpMessage);
                            }
                            // A help message is recoverable: the prompt stays open and the user
                            // can keep trying, so the condition is not finished here.
                        }

                        // The only callback that evaluates to true; it sets RESULT to success and
                        // stops the watcher.
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            if (log.isLoggable(Level.FINE)) {
                                log.log(Level.FINE, LogFormatter.format(flow, BiometricAuthenticationDialogCondition.this) + " success");
                            }
                            synchronized (lock) {
                                if (resultRef[0] == null) {
                                    resultRef[0] = true;
                                    if (finalTimeoutThread != null) {
                                        finalTimeoutThread.interrupt();
                                    }
                                    flowContext.getVariables().set(Variables.RESULT, "success");
                                    flow.conditionEvaluated(flowContext, startedByConnection, flowItem, BiometricAuthenticationDialogCondition.this,
                                            true, null, executionContext);
                                }
                            }
                        }

                        // A rejected attempt, such as an unrecognized fingerprint, leaves the
                        // prompt open for another try, so it is only logged and the condition
                        // stays unfinished.
                        @Override
                        public void onAuthenticationFailed() {
                            if (log.isLoggable(Level.FINE)) {
                                log.log(Level.FINE, LogFormatter.format(flow, BiometricAuthenticationDialogCondition.this) + " failed");
                            }
                        }
                    });

                } catch (Throwable t) {
                    // Any throwable from getResult or from building and showing the prompt ends
                    // the condition as false, with that throwable passed as the error.
                    if (log.isLoggable(Level.SEVERE)) {
                        log.log(Level.SEVERE, LogFormatter.format(flow, BiometricAuthenticationDialogCondition.this) + " failed", t);
                    }
                    flow.conditionEvaluated(flowContext, startedByConnection, flowItem, BiometricAuthenticationDialogCondition.this,
                            false, t, executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes each setting as a sibling text element. Booleans and the timeout go through
     * String.valueOf, so readXml can parse them back with Boolean.parseBoolean and a long parser.
     */
    @Override
    public void writeXml(final ActionManagerService context, final XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");
        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");
        
        serializer.startTag("", "title");
        serializer.text(title);
        serializer.endTag("", "title");
        
        serializer.startTag("", "subtitle");
        serializer.text(subtitle);
        serializer.endTag("", "subtitle");

        serializer.startTag("", "description");
        serializer.text(description);
        serializer.endTag("", "description");

        serializer.startTag("", "cancelButtonLabel");
        serializer.text(cancelButtonLabel);
        serializer.endTag("", "cancelButtonLabel");

        serializer.startTag("", "timeoutEnabled");
        serializer.text(String.valueOf(timeoutEnabled));
        serializer.endTag("", "timeoutEnabled");

        serializer.startTag("", "timeout");
        serializer.text(String.valueOf(timeout));
        serializer.endTag("", "timeout");

        serializer.startTag("", "defaultValueOnTimeout");
        serializer.text(String.valueOf(defaultValueOnTimeout));
        serializer.endTag("", "defaultValueOnTimeout");
    }

    /**
     * Reads events until the end tag of the enclosing condition element. A start tag remembers its
     * name, the following text goes into the matching field, and any end tag clears the name. That
     * way whitespace between elements is never assigned. Unknown names are ignored, so element
     * order does not matter.
     */
    @Override
    public void readXml(final ActionManagerService context, final XmlPullParser parser, final ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        String elementName = null;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    elementName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (elementName != null) {
                        if ("useDefaultName".equals(elementName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(elementName)) {
                            name = text;
                        } else if ("title".equals(elementName)) {
                            title = text;
                        } else if ("subtitle".equals(elementName)) {
                            subtitle = text;
                        } else if ("description".equals(elementName)) {
                            description = text;
                        } else if ("cancelButtonLabel".equals(elementName)) {
                            cancelButtonLabel = text;
                        } else if ("timeoutEnabled".equals(elementName)) {
                            timeoutEnabled = Boolean.parseBoolean(text);
                        } else if ("timeout".equals(elementName)) {
                            // The timeout text goes through parseLongInRange with bounds 100 and
                            // Long.MAX_VALUE, and 60000 as its last argument, the same value as
                            // the field's initializer.
                            timeout = EditTextValidator.parseLongInRange(text, 100L, Long.MAX_VALUE, 60000L);
                        } else if ("defaultValueOnTimeout".equals(elementName)) {
                            defaultValueOnTimeout = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    elementName = null;

                    // Returning on the closing condition tag stops reading at the end of this
                    // condition's own element.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the editor and fills it from conditionItem2 when that is a condition of this type.
     * Otherwise it uses defaults for a new one: a localized title, a one-minute duration, timeout
     * off, and true selected as the timeout value.
     */
    @Override
    public void createView(final ConditionActivity activity, final ViewGroup editor, Condition2 conditionItem2) {
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.condition_biometric_authentication_dialog, editor);

        final EditText titleEditText = editor.findViewById(R.id.title_edit_text);
        final EditText subtitleEditText = editor.findViewById(R.id.subtitle_edit_text);
        final EditText descriptionEditText = editor.findViewById(R.id.description_edit_text);
        final EditText cancelLabelEditText = editor.findViewById(R.id.cancel_button_label_edit_text);
        final LinearLayout timeoutLinearLayout = editor.findViewById(R.id.timeout_linear_layout);
        final CheckBox timeoutEnabledCheckBox = editor.findViewById(R.id.timeout_enabled_check_box);
        final EditText durationEditText = editor.findViewById(R.id.duration_edit_text);
        final RadioButton defaultValueTrueRadioButton = editor.findViewById(R.id.true_radio_button);
        final RadioButton defaultValueFalseRadioButton = editor.findViewById(R.id.false_radio_button);

        if (conditionItem2 instanceof BiometricAuthenticationDialogCondition) {
            BiometricAuthenticationDialogCondition biometricAuthenticationCondition = (BiometricAuthenticationDialogCondition) conditionItem2;

            titleEditText.setText(biometricAuthenticationCondition.title);
            subtitleEditText.setText(biometricAuthenticationCondition.subtitle);
            descriptionEditText.setText(biometricAuthenticationCondition.description);
            cancelLabelEditText.setText(biometricAuthenticationCondition.cancelButtonLabel);
            timeoutEnabledCheckBox.setChecked(biometricAuthenticationCondition.timeoutEnabled);
            durationEditText.setText(DurationFormatter.format(biometricAuthenticationCondition.timeout));
            if (biometricAuthenticationCondition.defaultValueOnTimeout) {
                defaultValueTrueRadioButton.setChecked(true);
            } else {
                defaultValueFalseRadioButton.setChecked(true);
            }

        } else {
            titleEditText.setText(R.string.condition_ask_user_title);
            subtitleEditText.setText("");
            descriptionEditText.setText("");
            cancelLabelEditText.setText(R.string.cancel);
            timeoutEnabledCheckBox.setChecked(false);
            durationEditText.setText(DurationFormatter.format(60000L));
            defaultValueTrueRadioButton.setChecked(true);
        }

        // Only the four text fields get script support, since they are the ones resolved through
        // variables at run time.
        ScriptHelper.attach(activity, titleEditText);
        ScriptHelper.attach(activity, subtitleEditText);
        ScriptHelper.attach(activity, descriptionEditText);
        ScriptHelper.attach(activity, cancelLabelEditText);

        // Applies the initial visibility directly because setChecked above ran before the checkbox
        // listener was attached.
        updateTimeoutVisibility(timeoutEnabledCheckBox, timeoutLinearLayout);

        // Recomputes the default name from the live title and subtitle text each time either of
        // them changes; other fields do not affect the name.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, titleEditText.getText().toString(), subtitleEditText.getText().toString()));
            }
        };

        titleEditText.addTextChangedListener(textWatcher);
        subtitleEditText.addTextChangedListener(textWatcher);
        timeoutEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTimeoutVisibility(timeoutEnabledCheckBox, timeoutLinearLayout);
            }
        });

        // Sets the default name once for the initial values, since the fields were filled before
        // the watcher was added.
        activity.setDefaultName(buildDefaultName(activity, titleEditText.getText().toString(), subtitleEditText.getText().toString()));
    }

    /**
     * Shows the timeout layout only while the timeout checkbox is checked, and removes it from
     * layout with GONE otherwise.
     */
    private void updateTimeoutVisibility(final CheckBox timeoutEnabledCheckBox,
                                         final LinearLayout timeoutLinearLayout) {
        timeoutLinearLayout.setVisibility(timeoutEnabledCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the editor back into the fields. Texts are taken verbatim, with variables left for
     * run time. The duration goes through readDurationInRange with the same 100 and 60000
     * arguments as readXml, and the timeout value is true only if the true radio button is
     * checked.
     */
    @Override
    public void readFromView(final ViewGroup editor) {
        title = ((EditText) editor.findViewById(R.id.title_edit_text)).getText().toString();
        subtitle = ((EditText) editor.findViewById(R.id.subtitle_edit_text)).getText().toString();
        description = ((EditText) editor.findViewById(R.id.description_edit_text)).getText().toString();
        cancelButtonLabel = ((EditText) editor.findViewById(R.id.cancel_button_label_edit_text)).getText().toString();
        timeoutEnabled = ((CheckBox) editor.findViewById(R.id.timeout_enabled_check_box)).isChecked();
        timeout = EditTextValidator.readDurationInRange(((EditText) editor.findViewById(R.id.duration_edit_text)), 100L, Long.MAX_VALUE, 60000L);
        defaultValueOnTimeout = ((RadioButton) editor.findViewById(R.id.true_radio_button)).isChecked();
    }

    /**
     * Compares every configured field after the superclass state; the exact class check keeps
     * subclasses from being equal to this type. Must stay in step with hashCode.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final BiometricAuthenticationDialogCondition that = (BiometricAuthenticationDialogCondition) o;

        if (timeoutEnabled != that.timeoutEnabled) return false;
        if (timeout != that.timeout) return false;
        if (defaultValueOnTimeout != that.defaultValueOnTimeout) return false;
        if (!title.equals(that.title)) return false;
        if (!subtitle.equals(that.subtitle)) return false;
        if (!description.equals(that.description)) return false;
        return cancelButtonLabel.equals(that.cancelButtonLabel);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + subtitle.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + cancelButtonLabel.hashCode();
        result = 31 * result + (timeoutEnabled ? 1 : 0);
        // Folds the 64-bit timeout into an int by XOR of its high and low halves; for example,
        // 60000 has a zero high half, so it contributes 60000.
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        result = 31 * result + (defaultValueOnTimeout ? 1 : 0);
        return result;
    }

    /**
     * Search covers the name and the four texts, not the timeout settings.
     */
    @Override
    public boolean matches(StringMatcher matcher) {
        return matcher.matches(getName(), title, subtitle, description, cancelButtonLabel);
    }

    /**
     * Adds the variables the prompt path writes: RESULT, set to success, cancel, failure or
     * timeout, plus ERROR_CODE and ERROR_MESSAGE, which only the error callback sets.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> keys = super.getVariables();
        keys.add(Variables.RESULT);
        keys.add(Variables.ERROR_CODE);
        keys.add(Variables.ERROR_MESSAGE);
        return keys;
    }

    /**
     * USE_BIOMETRIC is requested only where the prompt path can run; older versions need no
     * permission because execute fails there without showing anything.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new RequiredPermissions(Permission.USE_BIOMETRIC);
        } else {
            return EMPTY_RESULT;
        }
    }

}
