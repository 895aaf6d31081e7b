package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.LinkedList;

/**
 * The requests of running flows for a screen that shows them one at a time (the questions of
 * AskUserActivity, the messages of MessageDialogActivity): they wait here until the screen takes
 * the next one, and the screen opens again while any is waiting.
 */
final class FlowDialogQueue<R> {

    private final Class<? extends Activity> screen;
    private final LinkedList<R> requests = new LinkedList<>();
    private boolean showing;

    FlowDialogQueue(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    synchronized void add(R request) {
        requests.add(request);
    }

    /** The next waiting request, for the screen that has opened, or null. */
    synchronized R poll() {
        return requests.poll();
    }

    /** Opens the screen for the next waiting request unless it is already open. */
    void showNext(Context service) {
        synchronized (this) {
            if (showing || requests.isEmpty()) {
                return;
            }
            showing = true;
        }
        Intent intent = new Intent(service, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    /** The screen has closed: it opens again for a request that is still waiting. */
    void closed() {
        synchronized (this) {
            showing = false;
        }
        ActionManagerService service = ActionManagerHolder.getService();
        if (service != null) {
            showNext(service);
        }
    }
}
