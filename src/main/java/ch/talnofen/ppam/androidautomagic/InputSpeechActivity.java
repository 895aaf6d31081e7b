package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.ArrayList;

/**
 * Shows the system's speech input for the speech input action and hands the first recognized text
 * to the flow as value with operation "ok", or an empty value with operation "cancel". The action
 * leaves its request in the pending slot before starting this activity.
 */
public class InputSpeechActivity extends Activity {

    private static final int REQUEST_SPEECH = 1;

    /**
     * Holds at most one request; a later setPendingRequest replaces an earlier one that no
     * activity has taken yet.
     */
    private static PendingRequest pendingRequest;

    /**
     * This instance owns the request until it reports to the flow. It is null afterwards, so the
     * flow is told only once.
     */
    private PendingRequest request;

    private static final class PendingRequest {
        Flow flow;
        FlowContext flowContext;
        FlowConnection connection;
        ActionConfig action;
        ActionElement actionElement;
        ExecutionContext executionContext;
        String prompt;
        String language;
        boolean useBluetoothHeadset;
        boolean preferOffline;
    }

    public static synchronized void setPendingRequest(Flow flow, FlowContext flowContext, FlowConnection connection, ActionConfig action,
                                                      ActionElement actionElement, ExecutionContext executionContext, String prompt,
                                                      String language, boolean useBluetoothHeadset, boolean preferOffline) {
        PendingRequest request = new PendingRequest();
        request.flow = flow;
        request.flowContext = flowContext;
        request.connection = connection;
        request.action = action;
        request.actionElement = actionElement;
        request.executionContext = executionContext;
        request.prompt = prompt;
        request.language = language;
        request.useBluetoothHeadset = useBluetoothHeadset;
        request.preferOffline = preferOffline;
        pendingRequest = request;
    }

    /**
     * Reads and clears the slot under the class lock, so each request goes to one activity
     * instance only.
     */
    private static synchronized PendingRequest takePendingRequest() {
        PendingRequest request = pendingRequest;
        pendingRequest = null;
        return request;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        request = takePendingRequest();
        // Without a pending request there is no flow to answer, so the screen closes at once.
        if (request == null) {
            finish();
            return;
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // An empty prompt or language leaves the extra out, and the recognizer uses its own
        // default.
        if (!"".equals(request.prompt)) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, request.prompt);
        }
        if (!"".equals(request.language)) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, request.language);
        }
        if (request.preferOffline) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        try {
            startActivityForResult(intent, REQUEST_SPEECH);
        } catch (ActivityNotFoundException e) {
            // With no recognizer installed, the flow gets the error, and value and operation are
            // left unset.
            finishAction(null, null, new ActionException(getString(R.string.no_service_for_speech_recognition_available)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SPEECH) {
            return;
        }
        ArrayList<String> results = data != null ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        // Only a non-empty first result counts as "ok". A canceled result, missing data, an empty
        // list or empty text all give "cancel" with an empty value.
        if (resultCode == RESULT_OK && results != null && !results.isEmpty() && !"".equals(results.get(0))) {
            finishAction(results.get(0), "ok", null);
        } else {
            finishAction("", "cancel", null);
        }
    }

    /**
     * Clears the request before reporting, so the onDestroy that follows finish() does not report
     * a second time.
     */
    private void finishAction(String value, String operation, Throwable error) {
        PendingRequest request = this.request;
        this.request = null;
        if (request != null) {
            if (error == null) {
                request.flowContext.getVariables().set(Variables.VALUE, value);
                request.flowContext.getVariables().set(Variables.OPERATION, operation);
            }
            request.flow.actionFinished(request.flowContext, request.connection, request.actionElement, request.action, error, request.executionContext);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closed without a result (back key, stopped task): the flow goes on as after a cancel.
        if (request != null) {
            // Cleared before calling the flow, so this path and finishAction never both report.
            PendingRequest request = this.request;
            this.request = null;
            request.flowContext.getVariables().set(Variables.VALUE, "");
            request.flowContext.getVariables().set(Variables.OPERATION, "cancel");
            request.flow.actionFinished(request.flowContext, request.connection, request.actionElement, request.action, null, request.executionContext);
        }
        super.onDestroy();
    }
}
