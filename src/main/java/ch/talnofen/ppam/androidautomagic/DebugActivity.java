package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers the debug dialog conditions of running flows one at a time: it shows the flow, the
 * condition and the flow's variables, and the user decides whether the condition is true or
 * false. The waiting requests are queued here until they are answered.
 */
public class DebugActivity extends Activity {

    /** Numbers within 2000..2100 as epoch milliseconds are taken for dates. */
    private static final long MIN_TIMESTAMP = 946684800000L;
    private static final long MAX_TIMESTAMP = 4102444800000L;

    /**
     * Filled by the running flows and emptied by this screen, so it is read and changed under its
     * own lock.
     */
    private static final LinkedList<Request> REQUESTS = new LinkedList<>();
    /**
     * True from the moment a screen is started until its onDestroy, so only one request is on
     * screen at a time.
     */
    private static boolean showing;

    private Request request;

    private static final class Request {
        final Flow flow;
        final FlowContext flowContext;
        final FlowConnection connection;
        final Condition2 condition;
        final ConditionElement element;
        final ExecutionContext executionContext;

        Request(Flow flow, FlowContext flowContext, FlowConnection connection, Condition2 condition, ConditionElement element,
                ExecutionContext executionContext) {
            this.flow = flow;
            this.flowContext = flowContext;
            this.connection = connection;
            this.condition = condition;
            this.element = element;
            this.executionContext = executionContext;
        }
    }

    public static void addRequest(Flow flow, FlowContext flowContext, FlowConnection connection, Condition2 condition,
                                  ConditionElement element, ExecutionContext executionContext) {
        synchronized (REQUESTS) {
            REQUESTS.add(new Request(flow, flowContext, connection, condition, element, executionContext));
        }
    }

    /** Opens the screen for the next waiting request unless it is already open. */
    public static void showNext(ActionManagerService service) {
        synchronized (REQUESTS) {
            if (showing || REQUESTS.isEmpty()) {
                return;
            }
            // Setting the flag under the lock keeps two callers from both starting a screen. The
            // start itself runs outside the lock.
            showing = true;
        }
        Intent intent = new Intent(service, DebugActivity.class);
        // A service is not an activity, so starting an activity from it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    /**
     * Whole numbers of epoch milliseconds between the two bounds count as dates. For example,
     * 1600000000000 counts, while 1600000000000.5 and 42 do not.
     */
    public static boolean isDateTimestamp(Object value) {
        if (!(value instanceof Number)) {
            return false;
        }
        double d = ((Number) value).doubleValue();
        return d == Math.rint(d) && d >= MIN_TIMESTAMP && d <= MAX_TIMESTAMP;
    }

    /** Whether a variable holds something: not null, not an empty text, list or map. */
    public static boolean hasValue(Object value) {
        if (value == null) {
            return false;
        } else if (value instanceof CharSequence) {
            return ((CharSequence) value).length() > 0;
        } else if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);
        synchronized (REQUESTS) {
            // Each screen takes the oldest request. An empty queue closes the screen at once, and
            // onDestroy then clears the flag.
            request = REQUESTS.poll();
        }
        if (request == null) {
            finish();
            return;
        }
        setTitle(request.flow.getName());
        ((TextView) findViewById(R.id.flow_name_text_view)).setText(request.flow.getName());
        ((TextView) findViewById(R.id.condition_name_text_view)).setText(getString(R.string.debug_condition_text, request.condition.getName()));

        ArrayList<String> rows = new ArrayList<>();
        // A sorted copy of the local variables, so the list shows them by name.
        for (Map.Entry<String, Object> entry : new TreeMap<>(request.flowContext.getVariables().copyLocal()).entrySet()) {
            rows.add(entry.getKey() + " = " + entry.getValue());
        }
        ((ListView) findViewById(R.id.variables_list_view)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));

        findViewById(R.id.true_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        findViewById(R.id.false_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
    }

    private void answer(boolean result) {
        Request answered = request;
        // Cleared before the answer is passed on, so onDestroy does not answer the same request a
        // second time as false.
        request = null;
        answered.flow.conditionEvaluated(answered.flowContext, answered.connection, answered.element, answered.condition, result, null,
                answered.executionContext);
        finish();
    }

    @Override
    protected void onDestroy() {
        // a request left unanswered ends the condition as false, so the flow does not wait forever
        if (request != null) {
            request.flow.conditionEvaluated(request.flowContext, request.connection, request.element, request.condition, false, null,
                    request.executionContext);
            request = null;
        }
        synchronized (REQUESTS) {
            // Cleared before showNext below, which would otherwise return at once.
            showing = false;
        }
        // A request queued while this screen was open gets its own screen now.
        if (request == null && !REQUESTS.isEmpty()) {
            ActionManagerService service = ActionManagerHolder.getService();
            if (service != null) {
                showNext(service);
            }
        }
        super.onDestroy();
    }
}
