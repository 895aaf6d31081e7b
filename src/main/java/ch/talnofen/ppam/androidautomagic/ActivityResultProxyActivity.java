package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Invisible activity that lets the service start activities for a result: actions queue a request
 * (request code, callback, intent and options) and start this activity, which starts each queued
 * intent for a result and hands the result, or the error of the start, to the request's callback.
 * It closes once no request is waiting any more.
 */
public class ActivityResultProxyActivity extends Activity {

    public interface ResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onError(Exception e);
    }

    private static final class Request {
        final ResultCallback callback;
        final Intent intent;
        final Bundle options;
        boolean started;

        Request(ResultCallback callback, Intent intent, Bundle options) {
            this.callback = callback;
            this.intent = intent;
            this.options = options;
        }
    }

    /**
     * Shared by all instances and guarded by its own monitor. The map keeps insertion order, so
     * intents start in the order they were queued. Adding a code that is already queued replaces
     * the earlier request.
     */
    private static final Map<Integer, Request> requests = new LinkedHashMap<>();

    public static void addRequest(int requestCode, ResultCallback callback, Intent intent, Bundle options) {
        synchronized (requests) {
            requests.put(requestCode, new Request(callback, intent, options));
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivityResultProxyActivity.class);
        // Needed because the caller may be a service rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startWaitingRequests();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startWaitingRequests();
    }

    private void startWaitingRequests() {
        ArrayList<Map.Entry<Integer, Request>> waiting = new ArrayList<>();
        synchronized (requests) {
            for (Map.Entry<Integer, Request> entry : requests.entrySet()) {
                if (!entry.getValue().started) {
                    // Marked as started under the lock, so a later onNewIntent does not start the
                    // same intent twice; the start itself happens outside the lock.
                    entry.getValue().started = true;
                    waiting.add(entry);
                }
            }
        }
        for (Map.Entry<Integer, Request> entry : waiting) {
            Request request = entry.getValue();
            try {
                startActivityForResult(request.intent, entry.getKey(), request.options);
            } catch (Exception e) {
                synchronized (requests) {
                    // The failed request is removed before its callback hears the error, so
                    // finishIfDone can close the activity.
                    requests.remove(entry.getKey());
                }
                request.callback.onError(e);
            }
        }
        finishIfDone();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Request request;
        synchronized (requests) {
            // Removing the request means each callback gets at most one result; a code with no
            // waiting request is ignored.
            request = requests.remove(requestCode);
        }
        if (request != null) {
            request.callback.onActivityResult(requestCode, resultCode, data);
        }
        finishIfDone();
    }

    private void finishIfDone() {
        synchronized (requests) {
            // Requests that are queued but not yet started also keep the activity open.
            if (!requests.isEmpty()) {
                return;
            }
        }
        finish();
    }
}
