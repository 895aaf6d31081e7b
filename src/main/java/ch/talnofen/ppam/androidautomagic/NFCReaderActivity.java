package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.Digests;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads NFC tags, in two ways:
 * <ul>
 * <li>started by the NFC tag trigger's editor for a result, it stays in front, takes the next tag
 * through foreground dispatch and returns the tag's hardware ID as the extra "tag_id";</li>
 * <li>started by Android for a discovered tag (the intent filters in the manifest), it hands the tag
 * to the service as TRIGGER_NFC_TAG and closes: "tag_id_list" holds the ID list that
 * NFCWriterActivity wrote to the tag, "tag_id" the tag's hardware ID while tags of existing types
 * are read (setting "nfc_type_existing_enabled").</li>
 * </ul>
 */
public class NFCReaderActivity extends Activity {

    /** The MIME type of the NDEF record that NFCWriterActivity writes the tag ID list in. */
    public static final String MIME_TYPE = "application/vnd.ch.talnofen.ppam.androidautomagic.tag";

    NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Intents for discovered tags come from the system, not from a caller waiting for a
        // result. They are handled without any UI.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            handleDiscoveredTag(intent);
            finish();
            return;
        }

        setContentView(R.layout.nfc_tag_dialog);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        TextView messageView = (TextView) findViewById(R.id.nfc_message_text_view);
        // Without an adapter only the message is shown, and no tag will ever arrive.
        messageView.setText(nfcAdapter == null ? R.string.device_does_not_have_nfc : R.string.nfc_hold_tag_to_read);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // the tags found while the screen is in front go to its onNewIntent
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Null filters and tech lists send every tag here while the screen is in front.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            // Foreground dispatch must be disabled before onPause returns. onResume enables it
            // again.
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // An intent without a tag leaves the screen waiting.
        if (tag != null) {
            setResult(RESULT_OK, new Intent().putExtra("tag_id", getTagId(tag)));
            finish();
        }
    }

    private void handleDiscoveredTag(Intent intent) {
        String tagIdList = null;
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null) {
            for (Parcelable message : messages) {
                for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                    // Only records of MIME_TYPE count. If several match, the last one read wins.
                    if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA && MIME_TYPE.equals(record.toMimeType())) {
                        tagIdList = new String(record.getPayload(), StandardCharsets.UTF_8);
                    }
                }
            }
        }
        String tagId = null;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The setting counts as on while it has never been stored.
        if (tag != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nfc_type_existing_enabled", true)) {
            tagId = getTagId(tag);
        }
        // A tag with neither an ID list nor an enabled hardware ID does not reach the service.
        if (tagIdList != null || tagId != null) {
            startService(new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NFC_TAG")
                    .setClass(this, ActionManagerService.class)
                    .putExtra("tag_id_list", tagIdList)
                    .putExtra("tag_id", tagId));
        }
    }

    /** The tag's hardware ID in hex digits, as existing tags are configured in the trigger. */
    private static String getTagId(Tag tag) {
        // Locale.ROOT keeps the upper-casing independent of the device language, e.g. "04a1"
        // becomes "04A1".
        return Digests.toHex(tag.getId()).toUpperCase(Locale.ROOT);
    }

}
