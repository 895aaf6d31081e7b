package ch.talnofen.ppam.androidautomagiclib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredPasswordTest {

    @Test
    public void passwordIsStoredEncryptedUnderTheActionNameAndReadBack() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ActionFTPUploadFile", Context.MODE_PRIVATE);
        // The key must be stored as "Upload logs.password", as read below, so the newline turns
        // into a space.
        String key = PreferencesUtils.flattenNewlines("Upload\nlogs.password");
        // The preferences file and the encryption seed both use the action name.
        PreferencesUtils.saveEditor(prefs.edit().putString(key, CryptoUtils.encrypt("ActionFTPUploadFile", "s3cret")));

        String stored = prefs.getString("Upload logs.password", null);
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", CryptoUtils.decrypt("ActionFTPUploadFile", stored));
    }

    @Test
    public void anotherSeedCannotReadIt() throws Exception {
        String stored = CryptoUtils.encrypt("ActionFTPUploadFile", "s3cret");
        String read;
        try {
            read = CryptoUtils.decrypt("ActionMailGmail", stored);
        } catch (GeneralSecurityException e) {
            // the wrong key mostly breaks the padding; now and then it decrypts to other bytes
            read = null;
        }
        // A null from a padding failure also passes.
        assertNotEquals("s3cret", read);
    }
}
