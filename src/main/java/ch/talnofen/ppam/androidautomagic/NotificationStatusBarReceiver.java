package ch.talnofen.ppam.androidautomagic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * Gets the tap on a notification posted by a notification action or trigger and hands it to the
 * service, whose notification triggers run their flows.
 */
public class NotificationStatusBarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the broadcast's action and extras. Only the target changes, to the
        // service.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, ActionManagerService.class);
        context.startService(serviceIntent);
    }
}
