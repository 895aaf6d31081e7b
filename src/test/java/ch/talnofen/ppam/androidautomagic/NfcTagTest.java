package ch.talnofen.ppam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.trigger.NfcTagTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

/**
 * The NFC tag trigger's screens: the reader returns a tag's hardware ID to the editor, the writer
 * writes the editor's ID list to a tag (its flow running is in TriggerEventsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** The tag as foreground dispatch hands it to the screen in front. */
    private static Intent tagIntent(Tag tag) {
        // Action and extra carry the tag as foreground dispatch delivers it.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** A tag of NFC-A only, which holds no NDEF message. */
    private static Tag tag(byte[] id) {
        // One technology with empty extras and cookie 0. Without the NDEF technology, the tag
        // offers no Ndef.
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
    }

    @Test
    public void readerReturnsTheTagIdToTheEditor() {
        // Without FEATURE_NFC, NfcAdapter.getDefaultAdapter returns null.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<TriggerActivity> editor = Robolectric.buildActivity(TriggerActivity.class,
                new Intent(context, TriggerActivity.class).putExtra("preselectedTriggerType", NfcTagTrigger.class.getName())).setup();
        editor.get().findViewById(R.id.read_id_from_nfc_tag_button).performClick();
        // The editor starts the reader for a result. Its intent both builds the reader and matches
        // the result.
        ShadowActivity.IntentForResult request = shadowOf(editor.get()).getNextStartedActivityForResult();

        ActivityController<NFCReaderActivity> reader = Robolectric.buildActivity(NFCReaderActivity.class, request.intent).setup();
        // The reader must have enabled foreground dispatch for itself.
        assertEquals(reader.get(), shadowOf(NfcAdapter.getDefaultAdapter(context)).getEnabledActivity());
        // The ID bytes 04 A2 1F must come back as the upper-case hex text "04A21F".
        reader.newIntent(tagIntent(tag(new byte[]{0x04, (byte) 0xA2, 0x1F})));
        assertTrue(reader.get().isFinishing());

        // Hands the reader's result code and intent back to the editor, as the system would.
        shadowOf(editor.get()).receiveResult(request.intent, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
        assertEquals("04A21F", ((EditText) editor.get().findViewById(R.id.existing_tag_id_edit_text)).getText().toString());
    }

    @Test
    public void writerWritesTheIdListAsNdefMessageAndRefusesOtherTags() throws Exception {
        ActivityController<NFCWriterActivity> writer = Robolectric.buildActivity(NFCWriterActivity.class,
                new Intent(context, NFCWriterActivity.class).putExtra("tag_id_list", "DOOR_1")).setup();
        // An NFC-A-only tag is refused. The writer stays open and shows the not-supported message.
        writer.newIntent(tagIntent(tag(new byte[]{1})));
        assertFalse(writer.get().isFinishing());
        assertEquals(context.getString(R.string.nfc_tag_not_supported), ((TextView) writer.get().findViewById(R.id.nfc_message_text_view)).getText().toString());

        // an NDEF tag whose tag service takes the message
        final NdefMessage[] written = new NdefMessage[1];
        // Answers every tag-service call with true for boolean, 0 for int and null otherwise. The
        // second argument of ndefWrite is the message.
        INfcTag tagService = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            if ("ndefWrite".equals(method.getName())) {
                written[0] = (NdefMessage) args[1];
            }
            return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? (Object) 0 : null;
        });
        Bundle ndefExtras = new Bundle();
        // Ndef.get reads these extras: a capacity of 128 bytes, a writable card state and type 2.
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 128);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // Service handle 1 and cookie 1 make the tag route its calls to the proxy.
        Tag ndefTag = new Tag(new byte[]{2}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndefExtras}, 1, 1L, tagService);
        // Robolectric's connect() does not mark the technology connected on the tag, as the tag service would
        ndefTag.setConnectedTechnology(TagTechnology.NDEF);
        writer.newIntent(tagIntent(ndefTag));
        assertTrue(writer.get().isFinishing());
        // Expects one MIME record of the reader's type whose payload is "DOOR_1" in UTF-8.
        assertEquals(new NdefMessage(NdefRecord.createMime(NFCReaderActivity.MIME_TYPE, "DOOR_1".getBytes(StandardCharsets.UTF_8))), written[0]);
    }
}
