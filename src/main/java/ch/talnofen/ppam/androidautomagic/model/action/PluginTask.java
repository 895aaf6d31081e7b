/*
 * Runs one execution of a configured PluginAction: doInBackground builds the intents through
 * prepareIntents, and onFinished sends them and decides when the flow step ends. prepareIntents
 * gives the call a unique completion action, resolves the timeout, runs the extras script into a
 * scratch intent, and builds a FIRE_SETTING intent for the plugin's receiver, its service, or
 * both. onFinished prefers the service intent. A non-synchronous call ends the step right after
 * sending. A synchronous call wires a stop listener, a timeout runnable and a result handler
 * around a shared one-element finished flag, so only the first of them to run ends the step.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.PluginCallbackService;
import ch.talnofen.ppam.androidautomagic.service.PluginServices;
import ch.talnofen.ppam.androidautomagic.simplelang.CharStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptParser;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FlowElementHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.IntentExtraFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Interpreter;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.StringReader;
import java.security.SecureRandom;
import java.util.logging.Level;

import net.dinglisch.android.tasker.PluginResultReceiver;

/**
 * Background execution task for plugin actions.
 */
class PluginTask extends BackgroundTask2<Object> {
    /**
     * Supplies the two random longs appended to each completion action name.
     */
    private static final SecureRandom COMPLETION_RANDOM = new SecureRandom();

    final PluginAction action;
    private Intent serviceIntent;
    private Intent activityIntent;
    /**
     * Its action names the channel the plugin answers on; the result handlers register and
     * unregister under that action.
     */
    final Intent completionIntent = new Intent();
    final FlowContext flowContext;
    final Flow flow;
    final ExecutionContext executionContext;
    final FlowConnection connection;
    final FlowItem element;
    /**
     * Timeout in milliseconds resolved by prepareIntents; it is also the delay before the timeout
     * runnable runs.
     */
    private long timeout;
    /**
     * Text used in the timeout error message.
     */
    String timeoutDescription; 

    PluginTask(PluginAction action, FlowContext flowContext, Flow flow,
               ExecutionContext executionContext, FlowConnection connection, FlowItem element) {
        this.action = action;
        this.flowContext = flowContext;
        this.flow = flow;
        this.executionContext = executionContext;
        this.connection = connection;
        this.element = element;
    }

    @Override
    public Object doInBackground() {
        // Returns null; the real outputs are the intent fields that onFinished reads.
        return prepareIntents();
    }

    public Intent prepareIntents() {
        // Example: with the counter at 1000, the action is "AutomagicActionPlugin1000." followed
        // by the hex of two random longs, and the counter moves on to 1001.
        completionIntent.setAction("AutomagicActionPlugin" + PluginAction.pluginIndex++
                + "." + Long.toHexString(COMPLETION_RANDOM.nextLong()) + Long.toHexString(COMPLETION_RANDOM.nextLong()));
        String timeoutStr = action.timeout;
        // Placeholders are resolved against the flow variables first, so the timeout can come from
        // a variable.
        if (VariableResolver.containsPlaceholder(action.timeout)) {
            timeoutStr = VariableResolver.formatWithFlowContext(flowContext, action.timeout);
        }
        try {
            timeout = new DurationFormatter(timeoutStr).getMillis();
        } catch (Exception ex) {
            // Text that cannot be parsed becomes an ActionException that quotes it.
            throw new ActionException("Invalid duration '" + timeoutStr + "'");
        }
        final String durationDescription = DurationFormatter.format(timeout);
        // Text equal to DurationFormatter.format of its millis is used alone; otherwise both are
        // shown as "text (formatted)".
        timeoutDescription = !timeoutStr.equals(durationDescription) ? timeoutStr + " (" + durationDescription + ")" : timeoutStr;

        Intent editIntent = new Intent();

        // The stored bundle is copied onto the scratch intent first so that script additions go on
        // top of it.
        if (action.pluginBundle != null) {
            editIntent.putExtras(action.pluginBundle);
        }

        if (action.passExtras) {
            // A blank script is skipped.
            if (!"".equals(action.extras.trim())) {
                ScriptParser parser = new ScriptParser();
                parser.setInput(new TokenStream(new CharStream(new StringReader(action.extras))));
                ParseResult<Node2> parseResult = parser.parse();
                // A script with parse errors is not run, and the intent keeps only the bundle
                // extras.
                if (parseResult.getErrors().isEmpty()) {
                    // The acquire is paired with the release in finally, even when the script
                    // throws.
                    Values.acquire(action.getName());
                    try {
                        // The interpreter's intent extra functions are bound to editIntent, so the
                        // script's extras land on it.
                        Interpreter interpreter = new Interpreter(
                                new FlowElementHolder(flow, action),
                                executionContext,
                                flowContext.getVariables(),
                                new IntentExtraFunctions(
                                        new BuiltinFunctions(),
                                        editIntent));
                        parseResult.getRoot().accept(interpreter);
                    } finally {
                        Values.release();
                    }
                }
            }
        }

        // Lookup by package only; the result may be null.
        ResolveInfo info = TaskerUtils.findFireSettingReceiver(executionContext.getActionManager(), action.pluginPackage);

        ResolveInfo serviceInfo;
        Context context = executionContext.getActionManager();
        // the service is not used when disabled by the workaround setting or for synchronous calls without timeout
        if ((PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disable_service_communication_for_plugins_workaround", false))
                || (timeout == 0 && action.synchronous)) {
            serviceInfo = null;
        } else {
            serviceInfo = TaskerUtils.findFireSettingService(executionContext.getActionManager(), action.pluginPackage);
        }

        // Built only when a receiver was found; onFinished sends this intent as a broadcast.
        if ((info != null) && (info.activityInfo != null)) {
            activityIntent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
            activityIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

            // The scratch extras, meaning the bundle plus script additions, are sent both as
            // top-level extras and nested under the BUNDLE key.
            final Bundle bundle = editIntent.getExtras();
            if (bundle != null) {
                activityIntent.putExtras(bundle);
            }
            activityIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", action.pluginBlurb);
            activityIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0xfe);
            activityIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
            if (action.synchronous) {
                // At this point the completion intent carries only its action, because the
                // call-service extras are added later in the service block.
                activityIntent.putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT", completionIntent.toUri(Intent.URI_INTENT_SCHEME));
                Bundle hints = new Bundle();
                // The (int) cast keeps only the low 32 bits of the millisecond value.
                hints.putInt(".hints.TIMEOUT", (int) timeout);
                activityIntent.putExtra("net.dinglisch.android.tasker.extras.HINTS", hints);
            }
        }

        // Built only when the service lookup ran and found a service.
        if ((serviceInfo != null) && (serviceInfo.serviceInfo != null)) {
            serviceIntent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
            serviceIntent.setClassName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);

            final Bundle bundle = editIntent.getExtras();
            if (bundle != null) {
                serviceIntent.putExtras(bundle);
            }
            serviceIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", action.pluginBlurb);
            serviceIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0xfe);
            serviceIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
            if (action.synchronous) {
                // For synchronous service calls, the completion intent names this app's
                // PluginCallbackService, not in the foreground, before it is serialized into the
                // service intent.
                completionIntent.putExtra("net.dinglisch.android.tasker.EXTRA_CALL_SERVICE_PACKAGE", "ch.talnofen.ppam.androidautomagic");
                completionIntent.putExtra("net.dinglisch.android.tasker.EXTRA_CALL_SERVICE", PluginCallbackService.class.getName());
                completionIntent.putExtra("net.dinglisch.android.tasker.EXTRA_CALL_SERVICE_FOREGROUND", false);
                serviceIntent.putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT", completionIntent.toUri(Intent.URI_INTENT_SCHEME));
                Bundle hints = new Bundle();
                hints.putInt(".hints.TIMEOUT", (int) timeout);
                serviceIntent.putExtra("net.dinglisch.android.tasker.extras.HINTS", hints);
            }
        }

        return null;
    }

    @Override
    protected void onFinished() {
        try {
            // Anything thrown from here on ends the step with that Throwable through the catch
            // below.
            getResult();
            // When both intents exist, only the service intent is sent and the broadcast never
            // goes out.
            if (serviceIntent != null) {
                if (action.synchronous) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // One-element arrays let the helper objects share mutable state: the flag, the
                    // timeout runnable and the receiver, filled in after the helpers are built.
                    final boolean[] finished = {false};
                    final Runnable[] runnables = new Runnable[1];
                    final ResultReceiver[] resultReceivers = new ResultReceiver[1];

                    // The stop listener is added before anything is sent, so a stop during the
                    // call is honoured.
                    PluginTask$StopListener stopListener = new PluginTask$StopListener(this, finished, handler, runnables, resultReceivers);
                    flowContext.addStopListener(stopListener);

                    runnables[0] = new PluginTask$TimeoutRunnable(this, finished, stopListener, resultReceivers);

                    PluginResultReceiver resultReceiver = new PluginResultReceiver(handler, new PluginTask$ResultCallback(this, finished, handler, runnables, stopListener, resultReceivers));

                    resultReceivers[0] = resultReceiver;

                    // Registered before the intent is sent so that a fast reply finds it; the
                    // handlers unregister it under the same action.
                    PluginServices.RESULT_RECEIVERS.register(Preconditions.requireNonNull(completionIntent.getAction()), resultReceiver);

                    // This branch never sees a zero timeout, because a synchronous call with
                    // timeout 0 skips the service lookup.
                    handler.postDelayed(runnables[0], timeout);
                    TaskerUtils.sendIntent(executionContext.getActionManager(), serviceIntent);
                } else {
                    // Fire and forget: the step ends right after sending, and no result is
                    // awaited.
                    TaskerUtils.sendIntent(executionContext.getActionManager(), serviceIntent);
                    flow.actionFinished(
                            flowContext,
                            connection,
                            (ActionElement) element,
                            action,
                            null,
                            executionContext);
                }
            } else if (activityIntent != null) {
                if (action.synchronous) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final boolean[] finished = {false};
                    final Runnable[] runnables = new Runnable[1];
                    final BroadcastReceiver[] receivers = new BroadcastReceiver[1];

                    PluginTask$BroadcastStopListener stopListener = new PluginTask$BroadcastStopListener(this, finished, handler, runnables, receivers);
                    flowContext.addStopListener(stopListener);
                    runnables[0] = new PluginTask$BroadcastTimeoutRunnable(this, finished, stopListener, receivers);

                    // The timeout is scheduled on the main looper before the broadcast goes out.
                    handler.postDelayed(runnables[0], timeout);

                    PluginTask$ResultBroadcastReceiver resultBroadcastReceiver = new PluginTask$ResultBroadcastReceiver(this, receivers, finished, handler, runnables, stopListener);

                    // resultBroadcastReceiver is the final receiver, and the initial code is -1,
                    // which it treats as success when no plugin changes it.
                    executionContext.getActionManager().sendOrderedBroadcast(
                            activityIntent,
                            null/*receiverPermission*/,
                            resultBroadcastReceiver,
                            null/*scheduler*/,
                            -1/*initialCode*/,
                            null/*initialData*/,
                            null/*initialExtras*/);
                } else {
                    // A plain broadcast, and the step ends at once.
                    executionContext.getActionManager().sendBroadcast(activityIntent);
                    flow.actionFinished(
                            flowContext,
                            connection,
                            (ActionElement) element,
                            action,
                            null,
                            executionContext);
                }
            } else {
                // Neither a receiver nor a service was found, so the step fails with an error
                // naming the package.
                flow.actionFinished(
                        flowContext,
                        connection,
                        (ActionElement) element,
                        action,
                        new ActionException("Could not find plugin action receiver in " + action.pluginPackage),
                        executionContext);
            }
        } catch (Throwable t) {
            if (PluginAction.LOGGER.isLoggable(Level.SEVERE)) {
                PluginAction.LOGGER.log(Level.SEVERE, LogFormatter.format(flow, action) + " Could not send broadcast", t);
            }
            // The caught Throwable itself is passed to the flow as the action's error.
            flow.actionFinished(
                    flowContext, 
                    connection,
                    (ActionElement) element,
                    action, 
                    t,
                    executionContext);
        }
    }
}
