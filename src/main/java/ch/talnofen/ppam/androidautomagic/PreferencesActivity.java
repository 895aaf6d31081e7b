package ch.talnofen.ppam.androidautomagic;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

/**
 * The settings of the app, kept in the default shared preferences under the keys that the
 * triggers, conditions and actions read. Disclaimers link here through the intent of
 * createIntent.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findPreference. Without it the lookups below return null and setIntent
        // throws.
        addPreferencesFromResource(R.xml.preferences);
        IntentReceiverActivity.bindPreferences(getPreferenceScreen());
        // Activating the device admin again refreshes the policies it declares.
        findPreference("device_admin").setIntent(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AutomagicDeviceAdminReceiver.class)));
        findPreference("accessibility_service").setIntent(getAccessibilitySettingsIntent(this));
        // Returns true, so the switch is saved in both directions. The install runs only when it
        // is switched on, and the switch stays on if the install fails.
        findPreference("root_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (Boolean.TRUE.equals(newValue)) {
                    installRootApp();
                }
                return true;
            }
        });
    }

    /** Installs the root companion in the background and shows why it failed, if it did. */
    private void installRootApp() {
        new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                RootUtils.installRootApp(PreferencesActivity.this);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                } catch (Exception e) {
                    // A failed install shows its message here. Nothing is reverted.
                    Toast.makeText(PreferencesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }.start();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PreferencesActivity.class);
        // NEW_TASK lets a non-activity context, such as a service, start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getAccessibilitySettingsIntent(Context context) {
        // NEW_TASK lets a non-activity context, such as a service, open the settings.
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
