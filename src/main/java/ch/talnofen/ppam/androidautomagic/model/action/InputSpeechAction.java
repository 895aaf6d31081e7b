/*
 * Defines a flow action that captures spoken text and stores it in the flow's VALUE and OPERATION
 * variables. When the UI is shown, execution hands the resolved prompt and language to
 * InputSpeechActivity and starts it. When the UI is hidden, it drives a SpeechRecognizer directly,
 * and on newer releases it can first route audio through a connected Bluetooth headset. Recognizer
 * callbacks, a delayed no-speech timeout and Bluetooth failures all end in flow.actionFinished,
 * and a one-shot flag lets only one recognizer outcome complete a run. The six settings fields are
 * loaded and stored by the editor view methods and by readXml/writeXml, and they feed equals,
 * hashCode and filtering.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.InputSpeechActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlSerializer;

/**
 * Execution reads the settings fields below but never assigns them, so running the action leaves
 * its configuration unchanged.
 */
public class InputSpeechAction extends Action {

    private static final Logger log = Logger.getLogger(InputSpeechAction.class.getName());

    /**
     * When true, recognition runs through InputSpeechActivity with a visible prompt; when false, a
     * background SpeechRecognizer is used and the prompt is not used at run time.
     */
    private boolean showUI = true;

    /**
     * Prompt text, resolved against flow variables before each run; it is also the placeholder
     * value of the default name while the UI is shown.
     */
    private String prompt = "";

    /**
     * Gates language: when false, no language extra is sent and an empty language goes to the
     * activity, whatever the stored language string holds.
     */
    private boolean defineLanguage = false;

    private String language = "";

    /**
     * Only honoured by executeWithBluetooth; executeCompat passes false to the activity and never
     * opens a headset proxy.
     */
    private boolean useBluetoothHeadset = false;

    /**
     * Adds EXTRA_PREFER_OFFLINE to the hidden-UI request on both paths, but executeCompat passes
     * false for it to the activity.
     */
    private boolean preferOffline = false;

    @Override
    public Disclaimer createDefaultSettings(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        // Asks the package manager for activities that handle ACTION_RECOGNIZE_SPEECH; an empty
        // list means no recognizer app is installed.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            // The warning does not block configuration; returning null means no disclaimer is
            // shown.
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, ctx.getString(R.string.no_service_for_speech_recognition_available));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context ctx) {
        return buildDefaultName(ctx, showUI, prompt);
    }

    /**
     * Formats one string resource; with the UI shown the unresolved prompt fills the placeholder,
     * otherwise the hide-UI radio button label does. For example, prompt "Say a name" puts "Say a
     * name" into the resource text.
     */
    private String buildDefaultName(Context ctx, boolean showUi, String prompt) {
        if (showUi) {
            return ctx.getString(R.string.action_input_speech_default_name, prompt);
        }
        return ctx.getString(R.string.action_input_speech_default_name, ctx.getString(R.string.hide_ui_radio_button));
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // API 11 (Honeycomb) and later take the Bluetooth-capable path; older releases use
        // executeCompat, which has no headset support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeWithBluetooth(flow, context, connection, item, executionContext);
        } else {
            executeCompat(flow, context, connection, item, executionContext);
        }
    }

    /**
     * Runs one recognition on releases without the profile proxy API, either through the activity
     * or through a background recognizer, and ends the run via flow.actionFinished except when the
     * activity launch succeeds.
     */
    private void executeCompat(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        if (showUI) {
            // Variable references in prompt and language are resolved per run, so the same
            // configured text can yield different values in different flows.
            String prompt = VariableResolver.formatWithFlowContext(context, this.prompt);
            String language = defineLanguage ? VariableResolver.formatWithFlowContext(context, this.language) : "";
            ActionElement actionElement = (ActionElement) item;
            // Stores the request where InputSpeechActivity can pick it up; it is set before
            // startActivity so it is in place when the activity launches. The two false arguments
            // turn off headset use and offline preference on this path.
            InputSpeechActivity.setPendingRequest(flow, context, connection, this, actionElement, executionContext, prompt, language,
                    false, false);
            Intent intent = new Intent(executionContext.getActionManager(), InputSpeechActivity.class);
            // NEW_TASK lets an activity be started from a context that is not itself an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On success the method returns without finishing the action; only a failed launch
            // completes it here, with the localized not-available error.
            try {
                executionContext.getActionManager().startActivity(intent);
            } catch (Exception e) {
                if (log.isLoggable(Level.SEVERE)) {
                    log.log(Level.SEVERE, LogFormatter.format(flow, this) + " Speech recognition is not available on this device", e);
                }
                flow.actionFinished(context, connection, actionElement, this, new ActionException(executionContext.getActionManager().getString(R.string.no_service_for_speech_recognition_available)), executionContext);
            }
        } else {
            // Hidden-UI path: the device must report a recognition service, otherwise the action
            // finishes at once without creating a recognizer.
            if (SpeechRecognizer.isRecognitionAvailable(executionContext.getActionManager())) {
                final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(executionContext.getActionManager());
                Intent intent = new Intent();
                intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // The free-form model suits arbitrary dictation; the calling-package extra
                // identifies this app to the recognition service.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, executionContext.getActionManager().getPackageName());
                if (defineLanguage) {
                    // The language string is resolved per run, like the prompt on the UI path.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, VariableResolver.formatWithFlowContext(context, language));
                }
                if (preferOffline) {
                    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                }
                // Captured before listening starts; the no-speech timeout in onRmsChanged measures
                // elapsed time from here.
                final long startTime = System.currentTimeMillis();
                // All completion work is posted to the main looper, so actionFinished and
                // recognizer destruction run there whatever thread delivered the callback.
                final Handler handler = new Handler(Looper.getMainLooper());
                final RecognitionListener listener = new RecognitionListener() {

                    // Set by onBeginningOfSpeech; once true, the no-speech timeout can no longer
                    // fire.
                    boolean speechStarted = false;

                    // One-shot guard shared by the timeout, onError and onResults: whichever sets
                    // it first owns completion, so the flow is finished and the recognizer
                    // destroyed only once. It is set before posting, so a second callback arriving
                    // while the first Runnable is still queued is already blocked.
                    private volatile boolean resultHandled = false;

                    @Override
                    public void onReadyForSpeech(Bundle params) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " ready");
                        }
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " beginning of speech");
                        }
                        this.speechStarted = true;
                    }

                    // Doubles as the timeout check: the recognizer calls it with audio levels, and
                    // the delayed Runnable calls it once more. Example: listening starts at 0 ms;
                    // a level update at 3000 ms is not past 5000, so nothing happens; the forced
                    // call at 6000 ms is past it, so with no speech begun the run ends as a
                    // cancel.
                    @Override
                    public void onRmsChanged(float rmsdB) {
                        // cancel when no speech has begun within five seconds
                        if (!speechStarted && System.currentTimeMillis() - startTime > 5000 && !resultHandled) {
                            resultHandled = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // To the flow, a timeout looks like an empty cancelled input:
                                    // VALUE empty, OPERATION cancel, no exception.
                                    context.getVariables().set(Variables.VALUE, "");
                                    context.getVariables().set(Variables.OPERATION, "cancel");
                                    flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, null, executionContext);
                                    destroyRecognizer(recognizer);
                                }
                            });
                        }
                    }

                    @Override
                    public void onEndOfSpeech() {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " end of speech");
                        }
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " partial results: " + partialResults);
                        }
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " event: " + eventType + ", params: " + params);
                        }
                    }

                    // Maps known SpeechRecognizer codes to short messages; any other code keeps
                    // the generic text, e.g. code 42 yields "Error code 42 in speech recognizer".
                    @Override
                    public void onError(final int errorCode) {
                        String message = "Error code " + errorCode;
                        switch (errorCode) {
                            case SpeechRecognizer.ERROR_AUDIO:
                                message = "Audio problem";
                                break;
                            case SpeechRecognizer.ERROR_CLIENT:
                                message = "Client error";
                                break;
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                message = "Permission problem";
                                break;
                            case SpeechRecognizer.ERROR_NETWORK:
                                message = "No network connection";
                                break;
                            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                                message = "Network timeout";
                                break;
                            case SpeechRecognizer.ERROR_NO_MATCH:
                                message = "No match";
                                break;
                            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                                message = "Speech recognizer is already in use";
                                break;
                            case SpeechRecognizer.ERROR_SERVER:
                                message = "Server error";
                                break;
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                message = "Timeout";
                                break;
                        }
                        // Every error is logged, even one arriving after a result was handled, but
                        // only the first outcome changes variables.
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO, LogFormatter.format(flow, InputSpeechAction.this) + " error while recognizing speech: " + message);
                        }
                        if (!resultHandled) {
                            resultHandled = true;
                            final String finalMessage = message;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // No match counts as a cancel without an exception; every
                                    // other code finishes with an ActionException that carries the
                                    // mapped message. Both branches clear VALUE and set OPERATION
                                    // to cancel.
                                    if (errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                                        context.getVariables().set(Variables.VALUE, "");
                                        context.getVariables().set(Variables.OPERATION, "cancel");
                                        flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, null, executionContext);
                                    } else {
                                        context.getVariables().set(Variables.VALUE, "");
                                        context.getVariables().set(Variables.OPERATION, "cancel");
                                        flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, new ActionException(finalMessage + " in speech recognizer"), executionContext);
                                    }
                                    // Destroyed only after actionFinished, on the main thread, in
                                    // each completion path of this listener.
                                    destroyRecognizer(recognizer);
                                }
                            });
                        }
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {
                    }

                    @Override
                    public void onResults(final Bundle results) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " results: " + results);
                        }
                        if (!resultHandled) {
                            resultHandled = true;
                            // The list is read on the callback thread and captured for the posted
                            // Runnable, so the Bundle is not touched after this callback.
                            final ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String speech;
                                    String state = "cancel";
                                    // Only the top-ranked alternative is used. A null or empty
                                    // list, or an empty first string, leaves OPERATION as cancel;
                                    // e.g. ["hello", "yellow"] gives VALUE "hello" and OPERATION
                                    // "ok".
                                    if (resultList != null && resultList.size() > 0) {
                                        speech = resultList.get(0);
                                        if (!"".equals(speech)) {
                                            state = "ok";
                                        }
                                    } else {
                                        speech = "";
                                    }
                                    context.getVariables().set(Variables.VALUE, speech);
                                    context.getVariables().set(Variables.OPERATION, state);
                                    flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, null, executionContext);
                                    destroyRecognizer(recognizer);
                                }
                            });
                        }
                    }
                };
                // Registered before startListening so the recognizer has a listener to report to
                // from the first callback.
                recognizer.setRecognitionListener(listener);
                recognizer.startListening(intent);
                // The 6000 ms delay exceeds the 5000 ms limit, so this forced call always passes
                // the elapsed-time test; it cancels only if speech has not begun and no other
                // outcome was handled.
                final Runnable listener2 = new Runnable() {
                    @Override
                    public void run() {
                        listener.onRmsChanged(0.0f);
                    }
                };
                // runs the timeout check even when no RMS updates arrive
                handler.postDelayed(listener2, 6 * 1000);
            } else {
                // No recognition service: the run fails with the localized not-available error.
                flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(executionContext.getActionManager().getString(R.string.no_service_for_speech_recognition_available)), executionContext);
            }
        }
    }

    /**
     * Same structure as executeCompat, but it forwards useBluetoothHeadset and preferOffline to
     * InputSpeechActivity. On the hidden-UI path it can first open the headset profile and start
     * headset voice recognition, and every completion path that reaches the recognizer also
     * releases the headset when headset use is configured.
     */
    private void executeWithBluetooth(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        if (showUI) {
            String prompt = VariableResolver.formatWithFlowContext(context, this.prompt);
            String language = defineLanguage ? VariableResolver.formatWithFlowContext(context, this.language) : "";
            ActionElement actionElement = (ActionElement) item;
            // Unlike executeCompat, the headset and offline settings travel with the pending
            // request here.
            InputSpeechActivity.setPendingRequest(flow, context, connection, this, actionElement, executionContext, prompt, language,
                    useBluetoothHeadset, preferOffline);
            Intent intent = new Intent(executionContext.getActionManager(), InputSpeechActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                executionContext.getActionManager().startActivity(intent);
            } catch (Exception e) {
                if (log.isLoggable(Level.SEVERE)) {
                    log.log(Level.SEVERE, LogFormatter.format(flow, this) + " Speech recognition is not available on this device", e);
                }
                flow.actionFinished(context, connection, actionElement, this, new ActionException(executionContext.getActionManager().getString(R.string.no_service_for_speech_recognition_available)), executionContext);
            }
        } else {
            if (SpeechRecognizer.isRecognitionAvailable(executionContext.getActionManager())) {
                final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(executionContext.getActionManager());
                Intent intent = new Intent();
                intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, executionContext.getActionManager().getPackageName());
                if (defineLanguage) {
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, VariableResolver.formatWithFlowContext(context, language));
                }
                if (preferOffline) {
                    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                }
                final long startTime = System.currentTimeMillis();
                // Single-element arrays are mutable slots shared by the listener and the profile
                // callback, which can only capture effectively final locals; they stay null until
                // onServiceConnected fills them.
                final Object[] headsetHolder = new Object[]{null};
                final Object[] deviceHolder = new Object[]{null};
                // Main-looper handler: completions and the delayed timeout check run on the main
                // thread.
                final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                final RecognitionListener listener = new RecognitionListener() {

                    boolean speechStarted = false;

                    private volatile boolean resultHandled = false;

                    @Override
                    public void onReadyForSpeech(Bundle params) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " ready");
                        }
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " beginning of speech");
                        }
                        // After this, the timeout test in onRmsChanged fails for the rest of the
                        // run.
                        this.speechStarted = true;
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                        // cancel when no speech has begun within five seconds
                        if (!speechStarted && System.currentTimeMillis() - startTime > 5000 && !resultHandled) {
                            resultHandled = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    context.getVariables().set(Variables.VALUE, "");
                                    context.getVariables().set(Variables.OPERATION, "cancel");
                                    flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, null, executionContext);
                                    destroyRecognizer(recognizer);
                                    // The headset is released after the flow is finished and the
                                    // recognizer destroyed, and only when headset use is
                                    // configured.
                                    if (useBluetoothHeadset && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        releaseHeadset();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onEndOfSpeech() {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " end of speech");
                        }
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " partial results: " + partialResults);
                        }
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " event: " + eventType + ", params: " + params);
                        }
                    }

                    @Override
                    public void onError(final int errorCode) {
                        String message = "Error code " + errorCode;
                        switch (errorCode) {
                            case SpeechRecognizer.ERROR_AUDIO:
                                message = "Audio problem";
                                break;
                            case SpeechRecognizer.ERROR_CLIENT:
                                message = "Client error";
                                break;
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                message = "Permission problem";
                                break;
                            case SpeechRecognizer.ERROR_NETWORK:
                                message = "No network connection";
                                break;
                            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                                message = "Network timeout";
                                break;
                            case SpeechRecognizer.ERROR_NO_MATCH:
                                message = "No match";
                                break;
                            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                                message = "Speech recognizer is already in use";
                                break;
                            case SpeechRecognizer.ERROR_SERVER:
                                message = "Server error";
                                break;
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                message = "Timeout";
                                break;
                        }
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO, LogFormatter.format(flow, InputSpeechAction.this) + " error while recognizing speech: " + message);
                        }
                        if (!resultHandled) {
                            resultHandled = true;
                            final String finalMessage = message;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // As on the compat path, no match finishes without an
                                    // exception and any other code finishes with an
                                    // ActionException; both clear VALUE and set OPERATION to
                                    // cancel.
                                    if (errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                                        context.getVariables().set(Variables.VALUE, "");
                                        context.getVariables().set(Variables.OPERATION, "cancel");
                                        flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, null, executionContext);
                                    } else {
                                        context.getVariables().set(Variables.VALUE, "");
                                        context.getVariables().set(Variables.OPERATION, "cancel");
                                        flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, new ActionException(finalMessage + " in speech recognizer"), executionContext);
                                    }
                                    destroyRecognizer(recognizer);
                                    if (useBluetoothHeadset && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        releaseHeadset();
                                    }
                                }
                            });
                        }
                    }

                    // Stops headset voice recognition on the stored device and closes the profile
                    // proxy. A null proxy means onServiceConnected never ran, so there is nothing
                    // to stop or close.
                    private void releaseHeadset() {
                        BluetoothHeadset headset = (BluetoothHeadset) headsetHolder[0];
                        if (headset != null) {
                            headset.stopVoiceRecognition((BluetoothDevice) deviceHolder[0]);
                            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                            defaultAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                        }
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {
                    }

                    @Override
                    public void onResults(final Bundle results) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " results: " + results);
                        }
                        if (!resultHandled) {
                            resultHandled = true;
                            // Read on the callback thread and captured for the main-thread
                            // Runnable, as on the compat path.
                            final ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String speech;
                                    String state = "cancel";
                                    // Same rule as the compat path: the first alternative, with ok
                                    // only when it is non-empty.
                                    if (resultList != null && resultList.size() > 0) {
                                        speech = resultList.get(0);
                                        if (!"".equals(speech)) {
                                            state = "ok";
                                        }
                                    } else {
                                        speech = "";
                                    }
                                    context.getVariables().set(Variables.VALUE, speech);
                                    context.getVariables().set(Variables.OPERATION, state);
                                    flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, null, executionContext);
                                    destroyRecognizer(recognizer);
                                    if (useBluetoothHeadset && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        releaseHeadset();
                                    }
                                }
                            });
                        }
                    }
                };
                recognizer.setRecognitionListener(listener);
                // With headset use on, listening waits until the HEADSET profile proxy connects;
                // getProfileProxy returns at once and delivers the proxy later through
                // onServiceConnected.
                if (useBluetoothHeadset && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    // A false return means the proxy request could not be made, so the recognizer
                    // is destroyed and the action fails right here.
                    if (!defaultAdapter.getProfileProxy(executionContext.getActionManager(), new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceDisconnected(int profile) {
                        }

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            // Stored so that releaseHeadset can later stop recognition and close
                            // this proxy.
                            headsetHolder[0] = proxy;
                            List<BluetoothDevice> connectedDevices = ((BluetoothHeadset) headsetHolder[0]).getConnectedDevices();
                            // No connected headset: the recognizer is destroyed and the run fails
                            // with an exception instead of falling back to the built-in
                            // microphone.
                            if (connectedDevices.isEmpty()) {
                                if (log.isLoggable(Level.FINE)) {
                                    log.log(Level.FINE, LogFormatter.format(flow, InputSpeechAction.this) + " No BT device available for voice recognition");
                                }
                                destroyRecognizer(recognizer);
                                flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, new ActionException("BT headset not available"), executionContext);
                            } else {
                                // The first connected device is used; with two headsets connected,
                                // the other is ignored.
                                deviceHolder[0] = connectedDevices.get(0);
                                // Asks the headset to start voice recognition; listening begins
                                // only if it reports success, otherwise the recognizer is
                                // destroyed and the action fails.
                                boolean start = ((BluetoothHeadset) headsetHolder[0]).startVoiceRecognition((BluetoothDevice) deviceHolder[0]);
                                if (log.isLoggable(Level.FINE)) {
                                    log.log(Level.FINE, "BT voice recognition started " + start);
                                }
                                if (start) {
                                    recognizer.startListening(intent);
                                    // The timeout is armed only after the proxy connects, but
                                    // startTime was taken earlier, so connection time counts
                                    // toward the five seconds. Example: the proxy connects 2000 ms
                                    // after startTime, so a level update 3100 ms into listening is
                                    // already 5100 ms elapsed and cancels if no speech has begun.
                                    final Runnable listener2 = new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onRmsChanged(0.0f);
                                        }
                                    };
                                    // runs the timeout check even when no RMS updates arrive
                                    handler.postDelayed(listener2, 6 * 1000);
                                } else {
                                    destroyRecognizer(recognizer);
                                    flow.actionFinished(context, connection, (ActionElement) item, InputSpeechAction.this, new ActionException("Could not start BT voice recognition"), executionContext);
                                }
                            }
                        }
                    }, BluetoothProfile.HEADSET)) {
                        // Failure branch of getProfileProxy: no proxy callback is awaited and the
                        // run ends with an exception.
                        destroyRecognizer(recognizer);
                        flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException("Could not get BT profile proxy"), executionContext);
                    }
                } else {
                    // Without a headset, listening and the timeout start straight away, as in
                    // executeCompat.
                    recognizer.startListening(intent);
                    final Runnable listener2 = new Runnable() {
                        @Override
                        public void run() {
                            listener.onRmsChanged(0.0f);
                        }
                    };
                    // runs the timeout check even when no RMS updates arrive
                    handler.postDelayed(listener2, 6 * 1000);
                }
            } else {
                // No recognition service: the action fails immediately with the localized error.
                flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(executionContext.getActionManager().getString(R.string.no_service_for_speech_recognition_available)), executionContext);
            }
        }
    }

    /**
     * Destroys the recognizer and logs a failure instead of rethrowing it, so an exception here
     * cannot escape the posted completion Runnable after actionFinished has already run.
     */
    private static void destroyRecognizer(SpeechRecognizer recognizer) {
        try {
            recognizer.destroy();
        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, "Could not destroy speech recognizer", e);
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean runningOnUiThread) throws IOException {
        // Writes each setting as a child element with an empty namespace, in a fixed order, with
        // no enclosing element. Booleans become "true"/"false" text, which readXml parses back.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "showUI").text(String.valueOf(showUI)).endTag("", "showUI");
        serializer.startTag("", "prompt").text(prompt).endTag("", "prompt");
        serializer.startTag("", "defineLanguage").text(String.valueOf(defineLanguage)).endTag("", "defineLanguage");
        serializer.startTag("", "language").text(language).endTag("", "language");
        serializer.startTag("", "useBluetoothHeadset").text(String.valueOf(useBluetoothHeadset)).endTag("", "useBluetoothHeadset");
        serializer.startTag("", "preferOffline").text(String.valueOf(preferOffline)).endTag("", "preferOffline");
    }

    @Override
    public void readXml(ActionManagerService service, org.xmlpull.v1.XmlPullParser parser, ImportState importState) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        // Tracks the element whose text is being read; it is cleared at each end tag so whitespace
        // between elements is not assigned to a field.
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case org.xmlpull.v1.XmlPullParser.TEXT:
                    // Tags not listed are ignored. An empty element produces no TEXT event, so its
                    // field keeps its previous value, such as the "" default for prompt.
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Boolean.parseBoolean ignores case and yields false for anything but
                            // "true", e.g. "yes" becomes false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("showUI".equals(currentTag)) {
                            showUI = Boolean.parseBoolean(text);
                        } else if ("prompt".equals(currentTag)) {
                            prompt = text;
                        } else if ("defineLanguage".equals(currentTag)) {
                            defineLanguage = Boolean.parseBoolean(text);
                        } else if ("language".equals(currentTag)) {
                            language = text;
                        } else if ("useBluetoothHeadset".equals(currentTag)) {
                            useBluetoothHeadset = Boolean.parseBoolean(text);
                        } else if ("preferOffline".equals(currentTag)) {
                            preferOffline = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    // Reading stops at the closing action element; END_DOCUMENT stops it as well
                    // when input ends before that element closes.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case org.xmlpull.v1.XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup rootView, final ActionConfig actionConfig) {
        // Inflates the editor layout into rootView and fills it from actionConfig when that is an
        // InputSpeechAction, or from defaults otherwise. It then wires listeners that keep field
        // visibility and the suggested default name in step with the widgets.
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_input_speech, rootView);
        final RadioButton showUiButton = rootView.findViewById(R.id.show_ui_radio_button);
        final RadioButton hideUiButton = rootView.findViewById(R.id.hide_ui_radio_button);
        final LinearLayout promptLayout = rootView.findViewById(R.id.prompt_linear_layout);
        final EditText promptField = rootView.findViewById(R.id.prompt_edit_text);
        final CheckBox defineLanguageBox = rootView.findViewById(R.id.define_language_check_box);
        final EditText languageField = rootView.findViewById(R.id.language_edit_text);
        final Button pickLanguageButton = rootView.findViewById(R.id.pick_language_button);
        final CheckBox bluetoothBox = rootView.findViewById(R.id.use_bluetooth_headset_check_box);
        final CheckBox offlineBox = rootView.findViewById(R.id.prefer_offline_speech_recognition_check_box);
        // Values come from the passed config, not from this instance.
        if (actionConfig instanceof InputSpeechAction) {
            InputSpeechAction action = (InputSpeechAction) actionConfig;
            if (action.showUI) {
                showUiButton.setChecked(true);
            } else {
                hideUiButton.setChecked(true);
            }
            promptField.setText(action.prompt);
            defineLanguageBox.setChecked(action.defineLanguage);
            languageField.setText(action.language);
            bluetoothBox.setChecked(action.useBluetoothHeadset);
            offlineBox.setChecked(action.preferOffline);
        } else {
            showUiButton.setChecked(true);
            promptField.setText("");
            defineLanguageBox.setChecked(false);
            languageField.setText("");
            bluetoothBox.setChecked(false);
            offlineBox.setChecked(false);
        }
        // Both text fields hold values that execution later resolves through VariableResolver.
        ScriptHelper.attach(actionActivity.getApplicationContext(), promptField);
        ScriptHelper.attach(actionActivity.getApplicationContext(), languageField);
        // Applies the initial visibility and enabled state before listeners are attached, so the
        // first display matches the loaded settings.
        updateFieldStates(showUiButton, promptLayout, defineLanguageBox, languageField, pickLanguageButton);
        promptField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each prompt edit recomputes the suggested default name from the current widgets
                // rather than from the saved fields.
                actionActivity.setDefaultName(buildDefaultName(actionActivity, showUiButton.isChecked(), promptField.getText().toString()));
            }
        });

        // One listener serves both radio buttons and the language checkbox. Switching radio
        // buttons fires it for both the unchecked and the checked button, and the warning only
        // runs when the hide-UI button becomes checked.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldStates(showUiButton, promptLayout, defineLanguageBox, languageField, pickLanguageButton);
                actionActivity.setDefaultName(buildDefaultName(actionActivity, showUiButton.isChecked(), promptField.getText().toString()));
                if (isChecked && buttonView == hideUiButton) {
                    // Hidden-UI mode depends on SpeechRecognizer, so a warning dialog appears when
                    // no recognition service is reported; the selection itself is kept.
                    if (!SpeechRecognizer.isRecognitionAvailable(actionActivity)) {
                        DialogUtils.showMessageDialog(actionActivity, actionActivity.getString(R.string.warning_title), actionActivity.getString(R.string.no_service_for_speech_recognition_available));
                    }
                }
            }
        };
        showUiButton.setOnCheckedChangeListener(checkedChangeListener);
        hideUiButton.setOnCheckedChangeListener(checkedChangeListener);
        defineLanguageBox.setOnCheckedChangeListener(checkedChangeListener);
        pickLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the language query is pending so it is not sent twice;
                // updateFieldStates in onReceive re-enables it according to the checkbox.
                pickLanguageButton.setEnabled(false);
                Intent intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                // The ordered broadcast starts with RESULT_OK and no extras; the receiver given
                // here runs last and sees whatever result data recognition services added.
                actionActivity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateFieldStates(showUiButton, promptLayout, defineLanguageBox, languageField, pickLanguageButton);
                        ArrayList<String> availableLanguages = new ArrayList<>();
                        if (getResultCode() == Activity.RESULT_OK) {
                            // getResultExtras(true) creates an empty Bundle when none was set, and
                            // firstNonNull adds a further fallback, so a missing language list
                            // just leaves availableLanguages empty.
                            Bundle extras = Preconditions.firstNonNull(getResultExtras(true), new Bundle());
                            ArrayList<CharSequence> languages = extras.getCharSequenceArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                            if (languages != null) {
                                for (CharSequence language : languages) {
                                    availableLanguages.add(language.toString());
                                }
                            }
                        }
                        // An empty result falls back to a fixed list of five language tags, so the
                        // picker always has entries.
                        if (availableLanguages.isEmpty()) {
                            availableLanguages.add("de-DE");
                            availableLanguages.add("en-US");
                            availableLanguages.add("en-UK");
                            availableLanguages.add("fr-FR");
                            availableLanguages.add("it-IT");
                        }
                        // The chosen entry is written into languageField, and the field's current
                        // text is passed as the preselected value.
                        SelectionDialogs.showSingleSelectDialog(actionActivity, languageField, actionActivity.getString(R.string.pick_language), availableLanguages, languageField.getText().toString());
                    }
                }, null, Activity.RESULT_OK, null, null);
            }
        });
        // Sets the initial suggested name once all widgets are filled.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, showUiButton.isChecked(), promptField.getText().toString()));
    }

    /**
     * The prompt row is shown only in show-UI mode; the language field and picker are enabled only
     * while the define-language box is checked. The Bluetooth and offline boxes are left
     * unchanged.
     */
    private void updateFieldStates(RadioButton showUiButton, LinearLayout promptLayout, CheckBox defineLanguageBox, EditText languageField, Button pickLanguageButton) {
        promptLayout.setVisibility(showUiButton.isChecked() ? View.VISIBLE : View.GONE);
        languageField.setEnabled(defineLanguageBox.isChecked());
        pickLanguageButton.setEnabled(defineLanguageBox.isChecked());
    }

    @Override
    public void readEditorView(ViewGroup rootView) {
        RadioButton showUiButton = rootView.findViewById(R.id.show_ui_radio_button);
        showUI = showUiButton.isChecked();
        EditText promptField = rootView.findViewById(R.id.prompt_edit_text);
        prompt = promptField.getText().toString();
        CheckBox defineLanguageBox = rootView.findViewById(R.id.define_language_check_box);
        defineLanguage = defineLanguageBox.isChecked();
        EditText languageField = rootView.findViewById(R.id.language_edit_text);
        language = languageField.getText().toString();
        CheckBox bluetoothBox = rootView.findViewById(R.id.use_bluetooth_headset_check_box);
        useBluetoothHeadset = bluetoothBox.isChecked();
        CheckBox offlineBox = rootView.findViewById(R.id.prefer_offline_speech_recognition_check_box);
        preferOffline = offlineBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        // Compares the parent state plus all six settings; prompt is dereferenced, so it must be
        // non-null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InputSpeechAction that = (InputSpeechAction) o;

        if (showUI != that.showUI) return false;
        if (defineLanguage != that.defineLanguage) return false;
        if (useBluetoothHeadset != that.useBluetoothHeadset) return false;
        if (preferOffline != that.preferOffline) return false;
        if (!prompt.equals(that.prompt)) return false;
        return language.equals(that.language);

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, with multiplier 31, so equal actions get
        // equal hashes.
        int result = super.hashCode();
        result = 31 * result + (showUI ? 1 : 0);
        result = 31 * result + prompt.hashCode();
        result = 31 * result + (defineLanguage ? 1 : 0);
        result = 31 * result + language.hashCode();
        result = 31 * result + (useBluetoothHeadset ? 1 : 0);
        result = 31 * result + (preferOffline ? 1 : 0);
        return result;
    }


    @Override
    public boolean matchesFilter(StringMatcher filterMatcher) {
        // Filter text is matched against the display name, prompt and language, not against the
        // boolean settings.
        return filterMatcher.matches(getName(), prompt, language);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds VALUE and OPERATION, the two variables the recognizer completion paths set, to the
        // parent's set.
        Set<SettingKey> outputVariables = super.getVariables();
        outputVariables.add(Variables.VALUE);
        outputVariables.add(Variables.OPERATION);
        return outputVariables;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        // RECORD_AUDIO is always required; the second constructor flag is true only on API 29 (Q)
        // and later, and viewGroup is not consulted.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[]{Permission.RECORD_AUDIO});
    }
}
