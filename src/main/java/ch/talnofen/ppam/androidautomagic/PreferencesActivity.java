package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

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
        addPreferencesFromResource(R.xml.preferences);
        IntentReceiverActivity.bindPreferences(getPreferenceScreen());
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PreferencesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getPreferencesIntent(Context context) {
        return createIntent(context);
    }

    public static Intent createOpenAction(Context context) {
        return createIntent(context);
    }

    public static Intent createPreferencesLink(Context context) {
        return createIntent(context);
    }

    public static Intent createSettingsLink(Context context) {
        return createIntent(context);
    }

    public static Intent getAccessibilitySettingsIntent(Context context) {
        return createIntent(context);
    }

    public static Intent getRootRequiredIntent(Context context) {
        return createIntent(context);
    }
}
