package ch.talnofen.ppam.androidautomagic.service;

import android.os.ResultReceiver;

import java.util.HashMap;

/**
 * State shared between the plug-in actions and the service that plug-ins call back: the result
 * receivers of synchronous plug-in calls, each under the action of its completion intent.
 */
public final class PluginServices {

    public static final ResultReceivers RESULT_RECEIVERS = new ResultReceivers();

    private PluginServices() {
    }

    /**
     * Every access is synchronized, because plug-in actions register while the callback service
     * reads.
     */
    public static final class ResultReceivers {

        private final HashMap<String, ResultReceiver> receivers = new HashMap<>();

        /**
         * A second register under the same action replaces the first receiver.
         */
        public synchronized void register(String completionAction, ResultReceiver resultReceiver) {
            receivers.put(completionAction, resultReceiver);
        }

        public synchronized void unregister(String completionAction) {
            receivers.remove(completionAction);
        }

        /**
         * Returns null when nothing is registered under the action.
         */
        public synchronized ResultReceiver get(String completionAction) {
            return receivers.get(completionAction);
        }
    }
}
