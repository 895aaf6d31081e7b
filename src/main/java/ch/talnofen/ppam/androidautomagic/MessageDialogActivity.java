package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.action.Action;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * Shows the messages of the message dialog actions of running flows one at a time. The button,
 * the back key or the timeout closes the message and the flow goes on; the waiting messages are
 * queued here until they are shown.
 */
public class MessageDialogActivity extends Activity {

    /**
     * Static so that waiting messages outlive a single screen. All instances share it.
     */
    private static final FlowDialogQueue<Request> QUEUE = new FlowDialogQueue<>(MessageDialogActivity.class);

    /**
     * Main looper, so the timeout runs close() on the UI thread like the button and back key do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Request request;

    private static final class Request {
        final String title;
        final String message;
        final String buttonLabel;
        final boolean timeoutEnabled;
        final long timeoutMillis;
        final Flow flow;
        final FlowContext flowContext;
        final FlowConnection connection;
        final Action action;
        final ActionElement element;
        final ExecutionContext executionContext;

        Request(String title, String message, String buttonLabel, boolean timeoutEnabled, long timeoutMillis, Flow flow,
                FlowContext flowContext, FlowConnection connection, Action action, ActionElement element, ExecutionContext executionContext) {
            this.title = title;
            this.message = message;
            this.buttonLabel = buttonLabel;
            this.timeoutEnabled = timeoutEnabled;
            this.timeoutMillis = timeoutMillis;
            this.flow = flow;
            this.flowContext = flowContext;
            this.connection = connection;
            this.action = action;
            this.element = element;
            this.executionContext = executionContext;
        }
    }

    public static void enqueueDialog(String title, String message, String buttonLabel, boolean timeoutEnabled, long timeoutMillis,
                                     Flow flow, FlowContext flowContext, FlowConnection connection, Action action, ActionElement element,
                                     ExecutionContext executionContext) {
        QUEUE.add(new Request(title, message, buttonLabel, timeoutEnabled, timeoutMillis, flow, flowContext, connection, action,
                element, executionContext));
    }

    /** Opens the screen for the next waiting message unless it is already open. */
    public static void showPendingDialogs(ActionManagerService service) {
        QUEUE.showNext(service);
    }

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog_activity);
        // Each screen takes exactly one message. An empty queue closes the screen without
        // reporting anything.
        request = QUEUE.poll();
        if (request == null) {
            finish();
            return;
        }
        setTitle(request.title);
        ((TextView) findViewById(R.id.message_text_view)).setText(request.message);
        Button button = (Button) findViewById(R.id.ok_button);
        button.setText(request.buttonLabel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        if (request.timeoutEnabled) {
            // timeoutMillis is in milliseconds, e.g. 5000 closes the message after five seconds.
            handler.postDelayed(timeoutRunnable, request.timeoutMillis);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Reached from the button, the back key, the timeout and onDestroy. Clearing request makes
     * only the first call report to the flow.
     */
    private void close() {
        // Removed first, so a pending timeout cannot fire after the message was closed another
        // way.
        handler.removeCallbacks(timeoutRunnable);
        Request shown = request;
        if (shown == null) {
            return;
        }
        request = null;
        shown.flow.actionFinished(shown.flowContext, shown.connection, shown.element, shown.action, null, shown.executionContext);
        finish();
    }

    @Override
    protected void onDestroy() {
        // a message closed another way lets the flow go on as well, so the flow does not wait forever
        close();
        // Tells the queue the screen is gone, so showNext can open a new one for the next message.
        QUEUE.closed();
        super.onDestroy();
    }
}
