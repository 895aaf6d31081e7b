package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * Started by the home-screen shortcuts that the shortcut trigger installs: hands the shortcut's
 * intent (action TRIGGER_SHORTCUT, the title in its "name" extra) to the service, whose shortcut
 * triggers start their flows, and closes again without showing anything.
 */
public class ShortcutReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent shortcutIntent = getIntent();
        // An intent without action is dropped. The activity closes either way.
        if (shortcutIntent != null && shortcutIntent.getAction() != null) {
            // The copy keeps action and extras; only the component is redirected to the service.
            startService(new Intent(shortcutIntent).setClass(this, ActionManagerService.class));
        }
        finish();
    }
}
