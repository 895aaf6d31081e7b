package ch.talnofen.ppam.androidautomagic.model.condition;

import android.os.Handler;
import android.os.Looper;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for conditions that wait for the next reading of a shared sensor manager and compare it.
 * Without a reading within the timeout the condition ends false with an ActionException.
 */
public abstract class SensorValueCondition extends Condition {

    private static final long TIMEOUT = 10000;

    /**
     * Receives the sensor's readings until the condition has its result.
     */
    protected interface Reading {
        void onValue(float value);
    }

    protected abstract Object register(ActionManagerService service, Reading reading);

    protected abstract void unregister(ActionManagerService service, Object listener);

    protected abstract boolean matches(ActionManagerService service, float value);

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        final AtomicBoolean done = new AtomicBoolean();
        final Object[] listener = new Object[1];
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (done.compareAndSet(false, true)) {
                    unregister(service, listener[0]);
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, SensorValueCondition.this, false,
                            new ActionException("No sensor reading within " + TIMEOUT + "ms"), executionContext);
                }
            }
        };
        handler.postDelayed(timeout, TIMEOUT);
        listener[0] = register(service, new Reading() {
            @Override
            public void onValue(final float value) {
                if (done.compareAndSet(false, true)) {
                    handler.removeCallbacks(timeout);
                    // Unregistered from the handler, as the manager may call from inside its
                    // listener loop.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            unregister(service, listener[0]);
                        }
                    });
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, SensorValueCondition.this,
                            matches(service, value), null, executionContext);
                }
            }
        });
    }
}
