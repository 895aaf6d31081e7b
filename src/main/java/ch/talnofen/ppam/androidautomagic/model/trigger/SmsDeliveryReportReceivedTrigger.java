/*
 * Runs the owner's flows when the app's own delivery-report broadcast arrives, as long as the
 * trigger is enabled. register and unregister only add and remove this trigger as a listener, so
 * no state is kept between broadcasts. handleIntent reads the delivery status from the PDU in the
 * intent extras and passes it to the flows, together with the receiver and message text from the
 * same intent.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SmsDeliveryReportReceivedTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(SmsDeliveryReportReceivedTrigger.class.getName());
    /**
     * The action string is in the app's own namespace, and handleIntent checks for that same
     * string.
     */
    private static final String[] actions = {"ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SMS_DELIVERY_REPORT_RECEIVED"};

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_sms_delivery_report_received_default_name);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Returns true only when the action matches and the trigger is enabled. A disabled trigger
        // or any other action returns false.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SMS_DELIVERY_REPORT_RECEIVED".equals(intent.getAction())) {
            if (isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                // Stays 0 when the intent has no extras or the PDU cannot be parsed, so in those
                // cases flows see the same value as a report whose status field is 0.
                int deliveryStatus = 0;

                Bundle smsBundle = intent.getExtras();
                if (smsBundle != null) {
                    byte[] pdu = (byte[]) smsBundle.get("pdu");
                    SmsMessage smsMessage = SmsMessage.createFromPdu(pdu);

                    // A null result means createFromPdu could not parse the PDU. This is logged as
                    // a warning and the default status is kept.
                    if (smsMessage == null) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "Delivery report contained pdu with unsupported format, assuming delivery OK");
                        }
                    } else {
                        deliveryStatus = smsMessage.getStatus();
                    }

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Got SMS delivery report with status " + deliveryStatus);
                    }
                }

                ExecutionContext executionContext = new ExecutionContext(actionManagerService);

                Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                // Receiver and text come from string extras of the same intent rather than from
                // the PDU. They are stored as null when those extras are missing.
                localVariables.set(Variables.SMS_RECEIVER, intent.getStringExtra("receiver"));
                localVariables.set(Variables.SMS_TEXT, intent.getStringExtra("message"));
                // The status is stored as an Integer, so it has a different boxed type from the
                // Long values the SIM state trigger stores.
                localVariables.set(Variables.SMS_DELIVERY_REPORT_STATUS, Integer.valueOf(deliveryStatus));

                Trigger.executeFlows(executionContext, this, localVariables);

                return true;
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the receiver and text keys to the superclass set.
        final Set<SettingKey> set = super.getVariables();
        set.add(Variables.SMS_RECEIVER);
        set.add(Variables.SMS_TEXT);
        return set;
    }
}
