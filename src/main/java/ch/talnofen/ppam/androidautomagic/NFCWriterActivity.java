package ch.talnofen.ppam.androidautomagic;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the tag ID list given as the extra "tag_id_list" to the next NFC tag held to the device:
 * an NDEF message with one record of NFCReaderActivity's MIME type, by which the NFC tag trigger
 * knows the tag. A tag without NDEF data yet is formatted with the message. The screen and its
 * foreground dispatch are the reader's.
 */
public class NFCWriterActivity extends NFCReaderActivity {

    private static final Logger logger = Logger.getLogger(NFCWriterActivity.class.getName());

    private TextView messageView;

    private String tagIdList;

    /**
     * Whether the ID list can be written: not empty and of the characters that the trigger's
     * correction dialog lets through, letters, digits, underscores and commas.
     */
    public static boolean isValidTagId(String tagId) {
        // An empty list is never written.
        if (tagId.isEmpty()) {
            return false;
        }
        // A character passes if Java allows it in an identifier, or if it is a comma. "a_1,b2"
        // passes, and "a b" fails on the space.
        for (int i = 0; i < tagId.length(); i++) {
            char ch = tagId.charAt(i);
            if (!Character.isJavaIdentifierStart(ch) && !Character.isJavaIdentifierPart(ch) && ch != ',') {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagIdList = getIntent().getStringExtra("tag_id_list");
        messageView = (TextView) findViewById(R.id.nfc_message_text_view);
        // This text is set only when there is an adapter. Otherwise the view keeps the text it
        // already has.
        if (nfcAdapter != null) {
            messageView.setText(getString(R.string.nfc_hold_tag_to_write, tagIdList));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // not the reader's: that returns the tag's ID
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            write(tag);
        }
    }

    /** Writes the list to the tag and closes, or tells why it could not and waits for another tag. */
    private void write(Tag tag) {
        // The list goes into the record payload as UTF-8 bytes. If the extra is missing, tagIdList
        // is null and getBytes throws.
        NdefMessage message = new NdefMessage(NdefRecord.createMime(NFCReaderActivity.MIME_TYPE, tagIdList.getBytes(StandardCharsets.UTF_8)));
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }
            } else {
                // A tag without NDEF data is formatted with the message in one step.
                NdefFormatable ndefFormatable = NdefFormatable.get(tag);
                if (ndefFormatable == null) {
                    messageView.setText(R.string.nfc_tag_not_supported);
                    // The activity stays open and waits for another tag.
                    return;
                }
                ndefFormatable.connect();
                try {
                    ndefFormatable.format(message);
                } finally {
                    ndefFormatable.close();
                }
            }
        } catch (IOException | FormatException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not write " + tagIdList + " to tag " + tag, e);
            }
            messageView.setText(getString(R.string.nfc_tag_write_failed, e.toString()));
            return;
        }
        // This is reached only after a write or format that did not throw.
        Toast.makeText(this, R.string.nfc_tag_written, Toast.LENGTH_SHORT).show();
        finish();
    }
}
