package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationStatusBarAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.EmptyTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opened by a button of a notification that a notification action posted: runs the action that
 * the button names, with the button's number, text and typed reply as variables, and removes the
 * notification when the button asks for it.
 */
public class NotificationStatusBarReceiverActivity extends Activity {

    private static final Logger logger = Logger.getLogger(NotificationStatusBarReceiverActivity.class.getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleClick(getIntent());
        // Finishes right after handling, whether or not anything ran, so the activity never stays
        // on screen.
        finish();
    }

    private void handleClick(Intent intent) {
        ActionManagerService service = ActionManagerHolder.getService();
        // A click is dropped when the service is not running or the intent has another action.
        if (service == null || !"ch.talnofen.ppam.androidautomagic.intent.action.NOTIFICATION_ACTION_CLICK".equals(intent.getAction())) {
            return;
        }
        // Wear buttons carry "wear_action_name" and are looked up in the wear button list.
        boolean wear = intent.hasExtra("wear_action_name");
        ActionConfig notificationAction = service.getAction(intent.getStringExtra(wear ? "wear_action_name" : "action_name"));
        if (!(notificationAction instanceof NotificationStatusBarAction)) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "No notification action for button " + intent.getExtras());
            }
            return;
        }
        ArrayList<ActionReference> buttons = wear ? ((NotificationStatusBarAction) notificationAction).getWearActions()
                : ((NotificationStatusBarAction) notificationAction).getActions();
        // action_number is 1-based. A missing extra gives 0 and is rejected, and 2 picks
        // buttons.get(1).
        int actionNumber = intent.getIntExtra("action_number", 0);
        if (actionNumber < 1 || actionNumber > buttons.size()) {
            return;
        }
        ActionReference button = buttons.get(actionNumber - 1);
        int notificationId = intent.getIntExtra("action_notification_id", 0);
        // The button's enabled flag decides whether the notification is removed. This happens
        // before its action is looked up, so the notification goes even if that action no longer
        // exists.
        if (button.isEnabled()) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
        ActionConfig action = service.getAction(button.getName());
        if (action == null) {
            return;
        }

        // A one-off flow named after the notification action. Its EmptyTrigger is connected
        // straight to the button's action, so that action is all it runs.
        Flow flow = new Flow();
        flow.setName(notificationAction.getName());
        EmptyTrigger trigger = new EmptyTrigger(notificationAction.getName());
        flow.getTriggerContainer().addTrigger(trigger);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(new ActionElement(flow, action), ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));

        Variables variables = new Variables(service.getGlobalVariables(), trigger);
        variables.set(Variables.NOTIFICATION_ID, (long) notificationId);
        variables.set(Variables.ACTION_NUMBER, (long) actionNumber);
        variables.set(Variables.ACTION_TEXT, intent.getStringExtra("action_text"));
        Bundle reply = RemoteInput.getResultsFromIntent(intent);
        // INPUT_VALUE is set only when a reply was typed. Otherwise it stays unset.
        if (reply != null && reply.getCharSequence("input_value") != null) {
            variables.set(Variables.INPUT_VALUE, reply.getCharSequence("input_value").toString());
        }
        flow.execute(new ExecutionContext(service), false, false, variables);
    }
}
