/*
 * Forwards a note, taken from the launching intent's EXTRA_TEXT or "" when absent, to every
 * connected node on the "/takeNote" path, with no layout of its own. The send runs in a
 * BackgroundTask2 started from onCreate; its onFinished opens a confirmation screen with a success
 * or failure message, and returning from that screen (request code 1234) finishes the activity.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TakeNoteActivity extends Activity {

    private static final Logger LOGGER = Logger.getLogger(TakeNoteActivity.class.getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() throws IOException {
                String note = Preconditions.firstNonNull(getIntent().getStringExtra(Intent.EXTRA_TEXT), "");
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "Sending note: " + note);
                }
                // With no connected nodes nothing is sent and the success screen is still shown;
                // an IOException from any node stops the loop and leads to the failure screen.
                ArrayList<Node> connectedNodes = WearMessenger.getConnectedNodes(TakeNoteActivity.this);
                for (Node connectedNode : connectedNodes) {
                    WearMessenger.sendMessage(TakeNoteActivity.this, connectedNode, "/takeNote", note.getBytes());
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    Intent intent = new Intent(TakeNoteActivity.this, ConfirmationActivityPimped.class);
                    intent.putExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", 1);
                    intent.putExtra("android.support.wearable.activity.extra.MESSAGE", getString(R.string.note_sent_to_main_device));
                    startActivityForResult(intent, 1234);
                } catch (Throwable e) {
                    // Any failure while listing nodes or sending shows animation 3 with the note
                    // failure message.
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Could not start shortcut on main device", e);
                    }
                    Intent intent = new Intent(TakeNoteActivity.this, ConfirmationActivityPimped.class);
                    intent.putExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", 3);
                    intent.putExtra("android.support.wearable.activity.extra.MESSAGE", getString(R.string.failed_to_send_note_to_main_device));
                    startActivityForResult(intent, 1234);
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The confirmation screen has closed, so the activity ends.
        if (requestCode == 1234) {
            finish();
        }
    }
}
