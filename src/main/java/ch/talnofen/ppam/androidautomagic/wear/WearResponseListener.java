package ch.talnofen.ppam.androidautomagic.wear;

/**
 * Waits for the reply of a wear device to a request; see WearMessenger.sendRequestAndAwaitResponse.
 */
public interface WearResponseListener {

    /**
     * Called for every reply; errorText is null for a normal reply, otherwise data is null and
     * errorText lists the error's message and stack trace.
     */
    void onResponseReceived(String requestId, byte[] data, String errorText);
}
