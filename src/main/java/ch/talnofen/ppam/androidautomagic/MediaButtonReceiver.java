package ch.talnofen.ppam.androidautomagic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * The receiver that the media button triggers register with the audio manager: hands each media
 * button press to the service, whose media button triggers run their flows.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the broadcast's action and extras, including the key event; setClass only
        // redirects it to the service.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, ActionManagerService.class);
        context.startService(serviceIntent);
    }
}
