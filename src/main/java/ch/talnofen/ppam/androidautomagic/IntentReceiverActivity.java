package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * Started through its aliases in the manifest by the intents of other apps and of the system that
 * triggers wait for (assist, share, web search, voice command, web links, the launch app requests,
 * the launcher entry): hands the received intent to the service with the trigger's action that the
 * alias names in its "action" meta-data, the received extras and the received intent as the extra
 * "intent", and closes again without showing anything.
 */
public class IntentReceiverActivity extends Activity {

    /** The aliases that are disabled until the preference of their row enables them. */
    private static final String[][] SWITCHED_ALIASES = {
            {"launch_browser_app_intent_received_enabled", ".LaunchBrowserAppIntentReceiver"},
            {"launch_calculator_app_intent_received_enabled", ".LaunchCalculatorAppIntentReceiver"},
            {"launch_calendar_app_intent_received_enabled", ".LaunchCalendarAppIntentReceiver"},
            {"launch_contacts_app_intent_received_enabled", ".LaunchContactsAppIntentReceiver"},
            {"launch_mail_app_intent_received_enabled", ".LaunchMailAppIntentReceiver"},
            {"launch_music_app_intent_received_enabled", ".LaunchMusicAppIntentReceiver"},
            {"launcher_trigger_receiver_enabled", ".LauncherTriggerReceiver"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent received = getIntent();
        try {
            // The received intent's component is the alias that started this activity, and its
            // "action" meta-data picks the trigger.
            String action = getPackageManager().getActivityInfo(received.getComponent(), PackageManager.GET_META_DATA).metaData.getString("action");
            // The received extras are copied to the top level, and the whole intent is added as
            // "intent" for triggers that need more than the extras.
            startService(new Intent(action).setClass(this, ActionManagerService.class).putExtras(received).putExtra("intent", received));
        } catch (PackageManager.NameNotFoundException e) {
            // only the aliases of the manifest start this activity
        }
        // Finishes in every case, so nothing stays on screen.
        finish();
    }

    /**
     * Lets the preferences of the screen that switch an alias enable or disable it when the user
     * changes them.
     */
    public static void bindPreferences(PreferenceScreen screen) {
        // Each row is a preference key and an alias class name relative to the package.
        for (final String[] alias : SWITCHED_ALIASES) {
            screen.findPreference(alias[0]).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Context context = preference.getContext();
                    // The alias is found as the package name plus the class suffix. DONT_KILL_APP
                    // keeps the running app alive while the component state changes.
                    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, context.getPackageName() + alias[1]),
                            (Boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                    // Returning true lets the preference store the new value.
                    return true;
                }
            });
        }
    }
}
