/*
 * Sends a USSD code through the Android TelephonyManager as a flow action and feeds the carrier's
 * answer back into the flow's variables. The SIM and request texts are set in the editor view and
 * stored by writeXml and readXml without being resolved; they are resolved against the flow
 * context only when the action runs. On API 26 and later, execute hands off to runInBackground.
 * That method registers a background task with WorkerRegistry, sends the request with callbacks
 * delivered through the application's main handler, and blocks the worker thread for up to 30
 * seconds on a shared lock. The two callbacks, the timeout and the interruption path each claim
 * one shared flag under that lock, so only the first of them reports the outcome.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Ussd Request Action enables Automagic to execute a Ussd Request
 */
public class SendUssdRequestAction extends Action {

    /**
     * Used by the action and its background task; every log call is guarded by isLoggable, so the
     * message string is only built when that level is enabled.
     */
    static final Logger logger = Logger.getLogger(SendUssdRequestAction.class.getName());

    /**
     * SIM text as typed in the editor, possibly containing variables; at run time it is resolved
     * and handed to SimSubscriptionHelper to pick the TelephonyManager. Blank text adds no suffix
     * to the display name.
     */
    String sim = "";

    /**
     * USSD code as typed, kept unresolved so the stored configuration stays a template and each
     * run resolves it afresh.
     */
    String ussdRequest = "";

    /**
     * Returns a warning below API 26, where execute always fails without sending anything, and
     * null on newer devices.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Disclaimer(DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, sim, ussdRequest);
    }

    /**
     * Takes the values as parameters rather than reading the fields, so the editor can preview
     * unsaved text. A SIM that is empty after trim adds no suffix: request *100# with SIM 2 yields
     * "*100# (2)" inside the localized template, while SIM "  " yields just "*100#".
     */
    private String buildDisplayName(Context context, String sim, String ussdRequest) {
        final String completeUssdRequest;
        if (!"".equals(sim.trim())) {
            completeUssdRequest = ussdRequest + " (" + sim + ")";
        } else {
            completeUssdRequest = ussdRequest;
        }
        return context.getResources().getString(R.string.action_send_ussd_request_default_name, completeUssdRequest);
    }

    /**
     * Below API 26 the action fails at once, because TelephonyManager.sendUssdRequest only exists
     * from that level. Otherwise the result is reported later, from the background task.
     */
    @Override
    public void execute(Flow flow, FlowContext context, FlowConnection connection, FlowItem item, final ExecutionContext executionContext) {
        ActionManagerService actionManager = executionContext.getActionManager();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this)
                        + " this action does not work on Android API version < 8.0 (Oreo, API 26)");
            }
            // Reports the failure synchronously, so the flow learns that the action ended even
            // though no request was sent.
            flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.action_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)")), executionContext);
        } else {
            runInBackground(flow, context, connection, item, executionContext);
        }
    }

    /**
     * Runs the request on a worker thread and reports the outcome through flow.actionFinished from
     * a callback, or from onFinished after a timeout, an interruption or an exception.
     */
    public void runInBackground(Flow flow, FlowContext context, FlowConnection connection, FlowItem item, final ExecutionContext executionContext) {
        final BackgroundTask2<Void> backgroundTask = new BackgroundTask2<Void>() {
            // null while waiting, TRUE once a callback answered, FALSE after the timeout
            final Boolean[] responded = new Boolean[]{null};

            @Override
            public Void doInBackground() throws InterruptedException {
                // Resolution happens on the worker at run time, so each execution sees the flow
                // variables as they are now.
                String resolvedSim = VariableResolver.formatWithFlowContext(context, sim);
                String resolvedUsssdRequest = VariableResolver.formatWithFlowContext(context, ussdRequest);

                ActionManagerService actionManager = executionContext.getActionManager();

                final TelephonyManager telephonyManager = SimSubscriptionHelper.getTelephonyManager(actionManager, resolvedSim);

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, SendUssdRequestAction.this) + " calling ussdRequest " + resolvedUsssdRequest);
                }
                // The request is asynchronous: the callbacks arrive through
                // AutomagicApplication.mainHandler, not on this worker thread, which then blocks
                // below. This is why every access to the flag is synchronized on the same array.
                telephonyManager.sendUssdRequest(resolvedUsssdRequest,
                        new TelephonyManager.UssdResponseCallback() {
                            @Override
                            public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                                // Only the first outcome counts. If the flag is still null, this
                                // callback claims it, stores the response in USSD_RESPONSE and
                                // finishes the action without error. A reply after the timeout or
                                // a second reply changes nothing. notifyAll runs in every case, so
                                // the waiting worker wakes at once instead of at its next
                                // one-second poll.
                                synchronized (responded) {
                                    if (responded[0] == null) {
                                        responded[0] = Boolean.TRUE;
                                        context.getVariables().set(Variables.USSD_RESPONSE, response);
                                        flow.actionFinished(context, connection, (ActionElement) item, SendUssdRequestAction.this, null, executionContext);
                                    }
                                    responded.notifyAll();
                                }
                            }

                            @Override
                            public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int errorCode) {
                                // Follows the same claim rule as the success callback, but stores
                                // the integer error code in USSD_FAILURE_CODE and finishes with an
                                // exception that carries the request and the code.
                                synchronized (responded) {
                                    if (responded[0] == null) {
                                        responded[0] = Boolean.TRUE;
                                        context.getVariables().set(Variables.USSD_FAILURE_CODE, Integer.valueOf(errorCode));
                                        flow.actionFinished(context, connection, (ActionElement) item, SendUssdRequestAction.this,
                                                new ActionException("Executing USSD request " + resolvedUsssdRequest + " failed with code " + errorCode), executionContext);
                                    }
                                    responded.notifyAll();
                                }
                            }
                        },
                        AutomagicApplication.mainHandler);

                // The timeout is in milliseconds, that is 30 seconds.
                final long timeOut = 30000;

                // wait releases the lock, so the callbacks can enter while the worker waits. The
                // loop polls in one-second slices and checks elapsed wall time, which also covers
                // spurious wakeups. With no reply, a check made once 30000 ms have passed sets
                // FALSE, about 30 seconds after the send.
                long myTime = System.currentTimeMillis();
                synchronized (responded) {
                    while (responded[0] == null) {
                        if (System.currentTimeMillis() - myTime >= timeOut) {
                            // Setting FALSE under the lock claims the outcome for the timeout;
                            // later callbacks then skip the finish, and onFinished reports the
                            // timeout.
                            responded[0] = Boolean.FALSE;
                            break;
                        }
                        responded.wait(1000);
                    }
                }

                return null;
            }

            // getResult rethrows whatever doInBackground threw. After a normal return the flag is
            // never null, because the wait loop only exits once it is set. TRUE means a callback
            // has already finished the action, so nothing more happens here.
            @Override
            protected void onFinished() {
                try {
                    getResult();
                    synchronized (responded) {
                        // Identity comparison works because the flag only ever holds null or the
                        // Boolean.TRUE and Boolean.FALSE constants.
                        if (responded[0] == Boolean.FALSE) {
                            flow.actionFinished(context, connection, (ActionElement) item, SendUssdRequestAction.this, new ActionException("Executing USSD request failed with timeout"), executionContext);
                        }
                    }
                } catch (InterruptedException e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, SendUssdRequestAction.this) + " interrupted");
                    }
                    // Claiming the outcome under the lock keeps a callback arriving afterwards
                    // from finishing the action too.
                    synchronized (responded) {
                        if (responded[0] == null) {
                            responded[0] = Boolean.FALSE;
                            flow.actionFinished(context, connection, (ActionElement) item, SendUssdRequestAction.this, e, executionContext);
                        }
                    }
                } catch (Throwable e) {
                    // Any other exception from the background work, for example one thrown while
                    // getting the TelephonyManager or sending the request, is logged with its
                    // stack trace and passed to the flow.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SendUssdRequestAction.this) + " failed", e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, SendUssdRequestAction.this, e, executionContext);
                }
            }
        };

        // Registered before start, so WorkerRegistry already knows the task under this flow
        // context when it begins running.
        WorkerRegistry.getInstance().register(context, backgroundTask);
        backgroundTask.start();
    }

    /**
     * Writes the unresolved texts as child elements. readXml matches them by tag name, so the
     * order of the elements is not significant when they are read back.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer xmlSerializer, boolean exportAsProcedure) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "sim").text(sim).endTag("", "sim");
        xmlSerializer.startTag("", "ussdRequest").text(ussdRequest).endTag("", "ussdRequest");
    }

    /**
     * Reads until the closing action tag or the end of the document, assigning each element's text
     * to the field named by its tag. Unknown tags are ignored, and a missing or empty element
     * produces no TEXT event, so that field keeps its current value.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int event = xmlPullParser.next();
            switch (event) {
                case XmlPullParser.START_TAG:
                    tagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String txt = xmlPullParser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(txt);
                        } else if ("name".equals(tagName)) {
                            name = txt;
                        } else if ("sim".equals(tagName)) {
                            sim = txt;
                        } else if ("ussdRequest".equals(tagName)) {
                            ussdRequest = txt;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // Clearing the tag on every end tag stops whitespace between elements from
                    // overwriting the previous field.
                    tagName = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                default:
                    // do nothing
                    break;
            }
        }
    }

    /**
     * Restores both fields only when oldConfig is the same action type; otherwise the request is
     * cleared and the SIM field keeps its layout text. It then wires the SIM picker, the script
     * helpers and a watcher that rebuilds the default name on each edit of either field.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup rootView, ActionConfig oldConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_send_ussd_request, rootView);

        final EditText simEditText = (EditText) rootView.findViewById(R.id.sim_edit_text);
        final Button pickSimButton = (Button) rootView.findViewById(R.id.pick_sim_button);
        final EditText usssdRequestEditText = (EditText) rootView.findViewById(R.id.ussd_request_edit_text);

        if (oldConfig instanceof SendUssdRequestAction) {
            SendUssdRequestAction oldAction = (SendUssdRequestAction) oldConfig;

            simEditText.setText(oldAction.sim);
            usssdRequestEditText.setText(oldAction.ussdRequest);

        } else {
            usssdRequestEditText.setText("");
        }

        SimSelector.bindSimSelector(actionActivity, simEditText, pickSimButton);

        ScriptHelper.attach(actionActivity.getApplicationContext(), simEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), usssdRequestEditText);

        SimpleTextWatcher nameUpdateWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDisplayName(actionActivity, simEditText.getText().toString(), usssdRequestEditText.getText().toString()));
            }
        };

        simEditText.addTextChangedListener(nameUpdateWatcher);
        usssdRequestEditText.addTextChangedListener(nameUpdateWatcher);

        // The setText calls above ran before the watcher was attached and triggered nothing, so
        // the name is set once here.
        actionActivity.setDefaultName(buildDisplayName(actionActivity, simEditText.getText().toString(), usssdRequestEditText.getText().toString()));
    }

    /**
     * Copies the raw texts back without validation, so variables stay unresolved until execute.
     */
    @Override
    public void readEditorView(ViewGroup rootView) {
        sim = ((EditText) rootView.findViewById(R.id.sim_edit_text)).getText().toString();
        ussdRequest = ((EditText) rootView.findViewById(R.id.ussd_request_edit_text)).getText().toString();
    }

    /**
     * Equal only for the same runtime class with equal base state and equal sim and ussdRequest;
     * hashCode mixes the same fields, which keeps the two consistent.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SendUssdRequestAction that = (SendUssdRequestAction) o;

        if (!sim.equals(that.sim)) {
            return false;
        }
        if (!ussdRequest.equals(that.ussdRequest)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sim.hashCode();
        result = 31 * result + ussdRequest.hashCode();
        return result;
    }

    /**
     * A search matches the name, the SIM text or the USSD code.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), sim, ussdRequest);
    }

    /**
     * Adds the two variables that the callbacks write to the set returned by the base class, and
     * returns that same set.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> keys = super.getVariables();
        keys.add(Variables.USSD_FAILURE_CODE);
        keys.add(Variables.USSD_RESPONSE);
        return keys;
    }

    /**
     * Both permissions are requested whatever the settings view contains.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup settingsView) {
        return new RequiredPermissions(new Permission[]{Permission.READ_PHONE_STATE, Permission.CALL_PHONE});
    }
}
