package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.condition.ConfirmationDialogCondition.BackOperation;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

/**
 * Asks the questions of the confirmation dialog conditions of running flows one at a time. The
 * answer, the back key (as the condition says) or the timeout ends the condition with true or
 * false; the waiting questions are queued here until they are answered.
 */
public class AskUserActivity extends Activity {

    /**
     * The queue is shared by all instances; each screen shows one question.
     */
    private static final FlowDialogQueue<Request> QUEUE = new FlowDialogQueue<>(AskUserActivity.class);

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The question on screen. It is null once answered, so a later click or timeout does nothing.
     */
    private Request request;

    private static final class Request {
        final String title;
        final String question;
        final String falseLabel;
        final String trueLabel;
        final BackOperation backOperation;
        final boolean timeoutEnabled;
        final long timeout;
        final boolean defaultValueOnTimeout;
        final Flow flow;
        final FlowContext flowContext;
        final FlowConnection connection;
        final Condition2 condition;
        final ConditionElement element;
        final ExecutionContext executionContext;

        Request(String title, String question, String falseLabel, String trueLabel, BackOperation backOperation, boolean timeoutEnabled,
                long timeout, boolean defaultValueOnTimeout, Flow flow, FlowContext flowContext, FlowConnection connection,
                Condition2 condition, ConditionElement element, ExecutionContext executionContext) {
            this.title = title;
            this.question = question;
            this.falseLabel = falseLabel;
            this.trueLabel = trueLabel;
            this.backOperation = backOperation;
            this.timeoutEnabled = timeoutEnabled;
            this.timeout = timeout;
            this.defaultValueOnTimeout = defaultValueOnTimeout;
            this.flow = flow;
            this.flowContext = flowContext;
            this.connection = connection;
            this.condition = condition;
            this.element = element;
            this.executionContext = executionContext;
        }
    }

    public static void addRequest(String title, String question, String falseLabel, String trueLabel, BackOperation backOperation,
                                  boolean timeoutEnabled, long timeout, boolean defaultValueOnTimeout, Flow flow, FlowContext flowContext,
                                  FlowConnection connection, Condition2 condition, ConditionElement element, ExecutionContext executionContext) {
        QUEUE.add(new Request(title, question, falseLabel, trueLabel, backOperation, timeoutEnabled, timeout, defaultValueOnTimeout,
                flow, flowContext, connection, condition, element, executionContext));
    }

    /** Opens the screen for the next waiting question unless it is already open. */
    public static void showNext(ActionManagerService service) {
        QUEUE.showNext(service);
    }

    /**
     * On timeout, the request's default value is the answer. It runs on the main thread, like the
     * clicks.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            answer(request.defaultValueOnTimeout, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_user_activity);
        // A screen opened with no waiting question closes at once.
        request = QUEUE.poll();
        if (request == null) {
            finish();
            return;
        }
        setTitle(request.title);
        ((TextView) findViewById(R.id.question_text_view)).setText(request.question);
        Button trueButton = (Button) findViewById(R.id.true_button);
        trueButton.setText(request.trueLabel);
        trueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true, null);
            }
        });
        Button falseButton = (Button) findViewById(R.id.false_button);
        falseButton.setText(request.falseLabel);
        falseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false, null);
            }
        });
        if (request.timeoutEnabled) {
            // postDelayed takes milliseconds, so the timeout is in milliseconds.
            handler.postDelayed(timeoutRunnable, request.timeout);
        }
    }

    @Override
    public void onBackPressed() {
        // IGNORE keeps the dialog open. Any other unlisted operation, or back pressed with no
        // question, ends the condition with false and an error.
        switch (request == null ? BackOperation.CANCEL : request.backOperation) {
            case IGNORE:
                return;
            case YES:
                answer(true, null);
                return;
            case NO:
                answer(false, null);
                return;
            default:
                answer(false, new ActionException("Confirmation dialog cancelled"));
        }
    }

    private void answer(boolean result, Throwable error) {
        // Removed first so the timeout cannot fire after an answer.
        handler.removeCallbacks(timeoutRunnable);
        Request answered = request;
        if (answered == null) {
            return;
        }
        // Cleared before handing the result to the flow, so the onDestroy that follows finish does
        // not answer a second time.
        request = null;
        answered.flow.conditionEvaluated(answered.flowContext, answered.connection, answered.element, answered.condition, result, error,
                answered.executionContext);
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeoutRunnable);
        // a question left unanswered ends the condition as cancelled, so the flow does not wait forever
        if (request != null) {
            answer(false, new ActionException("Confirmation dialog closed"));
        }
        // Runs after any answer was given, whether the screen was answered or closed.
        QUEUE.closed();
        super.onDestroy();
    }
}
