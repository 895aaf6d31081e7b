package ch.talnofen.ppam.androidautomagic.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service a plug-in starts with the completion intent of a synchronous call once its setting
 * is done. The result code and variables of the intent go to the result receiver registered under
 * the intent's action.
 */
public class PluginCallbackService extends Service {

    private static final Logger logger = Logger.getLogger(PluginCallbackService.class.getName());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // An action with no receiver means that no synchronous call waits under it, and the
            // result is dropped.
            ResultReceiver resultReceiver = PluginServices.RESULT_RECEIVERS.get(intent.getAction());
            if (resultReceiver != null) {
                // a plug-in that sets no result code counts as success, as on the broadcast path
                resultReceiver.send(intent.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", -1), intent.getExtras());
            } else if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "No plugin call waits for " + intent.getAction());
            }
        }
        // Stops only for this start id, so a start that arrived in the meantime keeps the service
        // running.
        stopSelf(startId);
        // The service is not restarted after being killed, and a lost completion intent is not
        // delivered again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
