/*
 * Collects one spoken phrase on the watch and returns it to the node that asked for it. onCreate
 * reads the sender's node id, a message id, an optional language and a prompt from the launching
 * intent, then starts the system speech recognizer. When a phrase comes back, a two-second delayed
 * confirmation runs: letting it run out sends the phrase, while tapping it sends an empty string
 * instead. Each recognizer outcome ends in sendVoiceResult, which replies on "/return/<messageId>"
 * to the source node off the main thread and then either opens a confirmation screen or finishes;
 * returning from that screen finishes the activity.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.View;
import android.view.WindowManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputSpeechWearActivity extends Activity implements DelayedConfirmationView.DelayedConfirmationListener {

    private static final Logger LOGGER = Logger.getLogger(InputSpeechWearActivity.class.getName());

    /**
     * Node id and message id of the request; both fall back to "" when the extras are missing, so
     * the reply path can be "/return/".
     */
    private String sourceNodeId;
    private String messageId;
    private DelayedConfirmationView confirmationView;
    /**
     * First recognizer result, kept between onActivityResult and onTimerFinished, which sends it
     * once the countdown runs out.
     */
    private String recognizedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep-on and turn-on flags let the recognizer and countdown show even when the activity
        // is started while the screen is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.input_speech_wear_activity);

        confirmationView = (DelayedConfirmationView) findViewById(R.id.delayed_confirmation);
        confirmationView.setListener(this);
        // Stays hidden until there is recognized text to confirm.
        confirmationView.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        sourceNodeId = Preconditions.firstNonNull(intent.getStringExtra("source_node_id"), "");
        messageId = Preconditions.firstNonNull(intent.getStringExtra("message_id"), "");
        String language = Preconditions.firstNonNull(intent.getStringExtra("language"), "");
        String prompt = Preconditions.firstNonNull(intent.getStringExtra("prompt"), "");

        Intent speechRecognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // EXTRA_LANGUAGE is only set for a non-empty value, so with no language extra the
        // recognizer chooses the language itself.
        if (!"".equals(language)) {
            speechRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        speechRecognitionIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        // Request code 9 is the one onActivityResult matches for the recognizer reply.
        startActivityForResult(speechRecognitionIntent, 9);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 9 is the recognizer's answer and 1234 the closed confirmation screen; other codes
        // are ignored.
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) {
                    // Only the first alternative is used; any further candidates are dropped.
                    recognizedText = results.get(0);
                    confirmationView.setVisibility(View.VISIBLE);
                    // A 2000 ms countdown; one of onTimerFinished or onTimerSelected follows.
                    confirmationView.setTotalTimeMs(2000);
                    confirmationView.start();
                } else {
                    // Empty result list: an empty reply is still sent so the source node gets an
                    // answer, and with showConfirmation false the activity finishes with no
                    // confirmation screen.
                    recognizedText = "";
                    sendVoiceResult("", false);
                }
            } else {
                // Recognizer cancelled or failed: handled like an empty result.
                recognizedText = "";
                sendVoiceResult("", false);
            }
        } else if (requestCode == 1234) {
            finish();
        }
    }

    @Override
    public void onTimerFinished(View view) {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "Timer finished");
        }
        confirmationView.setVisibility(View.INVISIBLE);
        sendVoiceResult(recognizedText, true);
    }

    @Override
    public void onTimerSelected(View view) {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "Timer selected");
        }
        // reset stops the running countdown before the empty reply is sent; the empty text makes
        // sendVoiceResult use animation 3 and the cancelled message.
        confirmationView.reset();
        confirmationView.setVisibility(View.INVISIBLE);
        sendVoiceResult("", true);
    }

    /**
     * Sends text (possibly empty) to sourceNodeId on a background task; showConfirmation picks
     * between opening ConfirmationActivityPimped and calling finish.
     */
    private void sendVoiceResult(final String text, final boolean showConfirmation) {
        new BackgroundTask2<Void>() {

            // animation type passed to the confirmation screen; switched to 3 when nothing was recognized
            int animationType = 1;
            // Set here and possibly replaced in doInBackground; onFinished reads it afterwards on
            // completion.
            String message = getString(R.string.input_sent_to_main_device);

            @Override
            public Void doInBackground() throws IOException {
                if (!"".equals(text)) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, "Sending voice input: " + text);
                    }
                    // The reply path pairs the answer with the request, e.g. messageId "42" gives
                    // "/return/42". NodeRef carries only the id; sendMessage throws IOException if
                    // that node is not connected. Bytes use the platform default charset.
                    WearMessenger.sendMessage(InputSpeechWearActivity.this, new WearMessenger.NodeRef(sourceNodeId), "/return/" + messageId, text.getBytes());
                } else {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, "Did not get any voice input");
                    }
                    WearMessenger.sendMessage(InputSpeechWearActivity.this, new WearMessenger.NodeRef(sourceNodeId), "/return/" + messageId, "".getBytes());
                    animationType = 3;
                    message = getString(R.string.cancelled);
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The result itself is unused; calling getResult routes a failure from
                    // doInBackground into the catch block below.
                    getResult();
                    if (showConfirmation) {
                        Intent intent = new Intent(InputSpeechWearActivity.this, ConfirmationActivityPimped.class);
                        intent.putExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", animationType);
                        intent.putExtra("android.support.wearable.activity.extra.MESSAGE", message);
                        // Request code 1234 makes onActivityResult finish this activity when the
                        // confirmation screen closes.
                        startActivityForResult(intent, 1234);
                    } else {
                        finish();
                    }
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Could not send voice input to main device", e);
                    }
                    // On failure the confirmation screen shows animation 3 with the failure text,
                    // and only if a screen was requested.
                    if (showConfirmation) {
                        Intent intent = new Intent(InputSpeechWearActivity.this, ConfirmationActivityPimped.class);
                        intent.putExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", 3);
                        intent.putExtra("android.support.wearable.activity.extra.MESSAGE", getString(R.string.failed_to_send_input_to_main_device));
                        startActivityForResult(intent, 1234);
                    } else {
                        finish();
                    }
                }
            }
        }.start();
    }
}
