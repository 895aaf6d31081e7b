/*
 * Defines a flow action that sends one SMS per run, resolving the SIM slot, receiver and text
 * against the flow context and optionally limiting sends, storing a copy in the SMS sent box and
 * waiting for delivery reports. execute picks one of two background senders. sendSynchronously
 * keeps the action open until a failed-send broadcast, a final delivery report, a timeout alarm or
 * a stop request ends it. sendAsynchronously ends the action on the sent broadcast. The remaining
 * members persist the configuration as XML and build the editor view, whose edits readEditorView
 * copies back into the fields; the limit dialog writes maxCount and limitDuration directly.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.ContactNumberPicker;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.ReceiverUnregistrar;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.IdGenerator;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action to send an SMS message. It can be configured to limit the number of SMS messages in a given time
 * frame.
 */
public class SendSmsAction extends Action {

  /**
   * Shared by every instance; the send paths log at FINE, INFO, WARNING and SEVERE, and each
   * message is built only after an isLoggable check.
   */
  private static final Logger logger = Logger.getLogger(SendSmsAction.class.getName());

  /**
   * Times in milliseconds of send attempts made while the limit is on, oldest first, because
   * isLimitReached only ever appends the current time. It is pruned from the front by
   * isLimitReached and replaced by an empty list in readEditorView, so saving the editor resets
   * the count.
   */
  private LinkedList<Long> sendTimestamps = new LinkedList<Long>();

  /**
   * Raw text that may contain variables; it is resolved per run. After trimming, empty text means
   * no SIM suffix in the default name.
   */
  private String simSlot = "";

  private String receiverNumber = "";
  private String messageText = "";
  private boolean truncateMessage = true;
  /**
   * When true, each run first calls isLimitReached and fails the action if more than maxCount
   * attempts fall inside limitDuration.
   */
  private boolean limited = false;

  /**
   * readXml falls back to 10 and the editor dialog accepts 1 to 9999.
   */
  private int maxCount = 10;

  /**
   * Window of the send limit in milliseconds; 43200000 ms is 12 hours, and readXml accepts only
   * values from 1 upward.
   */
  private long limitDuration = 43200000L;


  /**
   * When true, a copy of the resolved message is inserted into the sent box of the SMS content
   * provider after sending.
   */
  private boolean storeSms = false;
  private boolean requestDeliveryReports = false;
  /**
   * Only used while requestDeliveryReports is true: true waits in this action for the report,
   * false lets the async path broadcast the report as an app intent.
   */
  private boolean synchronousDeliveryReports = true;
  /**
   * Milliseconds the synchronous path waits before failing with a timeout; 120000 ms is two
   * minutes.
   */
  private long deliveryReportTimeout = 120000L;

  @Override
  public String getDefaultName(Context context) {
    // Uses the stored, unresolved field values, so variables show up in the name exactly as typed.
    return buildName(context, simSlot, receiverNumber, messageText, limited, maxCount, limitDuration);
  }

  /**
   * Takes all values as parameters so the editor can rebuild the name from live widget contents
   * before they are saved. The SIM suffix is appended after the localized text, e.g. simSlot
   * "SIM2" adds " (SIM2)", while "" or "  " adds nothing. maxCount and limitDuration appear in the
   * name only when limited is true.
   */
  private String buildName(Context context, String simSlot, String receiverNumber, String messageText, boolean limited, int maxCount, long limitDuration) {
    String simSlotPart;
    if ("".equals(simSlot.trim())) {
      simSlotPart = "";
    } else {
      simSlotPart = " (" + simSlot + ")";
    }

    if (limited) {
      return context.getResources().getString(R.string.action_send_sms_limited_default_name, receiverNumber, messageText,
        String.valueOf(maxCount), DurationFormatter.format(limitDuration)) + simSlotPart;
    } else {
      return context.getResources().getString(R.string.action_send_sms_default_name, receiverNumber, messageText) + simSlotPart;
    }
  }

  @Override
  public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    // The synchronous sender is chosen only when delivery reports are requested and set to
    // synchronous. Every other combination uses the asynchronous sender, which itself checks the
    // same two flags before it attaches a delivery report intent.
    if (requestDeliveryReports) {
      if (synchronousDeliveryReports) {
        sendSynchronously(flow, context, connection, item, executionContext);
      } else {
        sendAsynchronously(flow, context, connection, item, executionContext);
      }
    } else {
      sendAsynchronously(flow, context, connection, item, executionContext);
    }
  }

  /**
   * Sends on a background task and finishes the flow action through flow.actionFinished exactly
   * once. That call comes from the stop callback, a failed sent broadcast, the timeout alarm, a
   * final delivery report, or onFinished when doInBackground throws. A successful sent broadcast
   * alone never finishes the action; it keeps waiting for a report or the timeout.
   */
  private void sendSynchronously(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    new BackgroundTask2<Object>() {
      @Override
      public Object doInBackground() throws Throwable {
        String simSlot = VariableResolver.formatWithFlowContext(context, SendSmsAction.this.simSlot);
        final String messageText = VariableResolver.formatWithFlowContext(context, SendSmsAction.this.messageText);
        String receiverNumber = VariableResolver.formatWithFlowContext(context, SendSmsAction.this.receiverNumber);
        final ActionManagerService actionManager = executionContext.getActionManager();

        // The limit check runs before any receiver or alarm is set up, so a refusal here leaves
        // nothing to clean up and is reported through onFinished.
        if (limited) {
          if (isLimitReached()) {
            throw new ActionException(actionManager.getString(R.string.sms_max_count_reached_message));
          }
        }

        // A receiver whose resolved, trimmed text is exactly "null" is rejected with a localized
        // error.
        if ("null".equals(receiverNumber.trim())) {
          throw new ActionException(actionManager.getString(R.string.invalid_sms_receiver, receiverNumber));
        }

        // stripSeparators drops characters such as spaces, dashes and parentheses, e.g. "+1 (555)
        // 010-0199" becomes "+15550100199". The stripped form is used only when the receiver has
        // no "@" and stripping changed something; the FINE log records both forms.
        String strippedReceiverNumber = PhoneNumberUtils.stripSeparators(receiverNumber);
        if (!receiverNumber.contains("@") && !strippedReceiverNumber.equals(receiverNumber)) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Cleaned separators from receiver number (" + receiverNumber + "-->" + strippedReceiverNumber + ")");
          }
        } else {
          // e-mail receivers and numbers without separators are used as entered
          strippedReceiverNumber = receiverNumber;
        }
        // Final copy so the receiver's timeout message and the sent-box insert can refer to it.
        final String destinationNumber = strippedReceiverNumber;

        final SmsManager smsManager = SimSubscriptionHelper.getSmsManager(actionManager, simSlot);
        // divideMessage splits the text into parts that each fit one SMS. An empty text can give
        // an empty list, which the send step handles separately.
        final ArrayList<String> parts = smsManager.divideMessage(messageText);

        // Records whether the flow held its wake lock. If so, the lock is released for the wait
        // and must be reacquired on every path that ends the wait, which each cleanup block below
        // does.
        final boolean wsReacquired = context.getWakeLock().isHeld();

        if (wsReacquired) {
          context.getWakeLock().release(false, true);
        }

        AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);

        //noinspection ConstantConditions
        final int sendIntentClientRequestCode = IdGenerator.instance.next();
        // Each action string embeds the current time and a fresh id, so broadcasts from concurrent
        // runs of this action never reach each other's receivers. setPackage limits delivery to
        // this app.
        final String sendIntentAction = "ch.talnofen.ppam.androidautomagic.model.action.ACTION_SEND_SMS_SENT_"
          + System.currentTimeMillis()
          + "_"
          + sendIntentClientRequestCode;

        final Intent sendIntent = new Intent(sendIntentAction);
        sendIntent.setPackage("ch.talnofen.ppam.androidautomagic");

        // FLAG_ONE_SHOT lets the sent intent fire only once, and the request code from IdGenerator
        // keeps it distinct from other pending intents.
        final PendingIntent sentPendingIntent = Preconditions.requireNonNull(PendingIntent.getBroadcast(actionManager, sendIntentClientRequestCode, sendIntent,
          PendingIntent.FLAG_ONE_SHOT));

        //noinspection ConstantConditions
        final int deliveryTimeoutIntentClientRequestCode = IdGenerator.instance.next();
        final String deliveryTimeoutIntentAction = "ch.talnofen.ppam.androidautomagic.model.action.ACTION_SEND_SMS_DELIVERY_TIMEOUT_"
          + System.currentTimeMillis()
          + "_"
          + deliveryTimeoutIntentClientRequestCode;
        final Intent deliveryTimeoutIntent = new Intent(deliveryTimeoutIntentAction);
        deliveryTimeoutIntent.setPackage("ch.talnofen.ppam.androidautomagic");
        // Fired by the alarm scheduled below when no final delivery report has arrived within
        // deliveryReportTimeout.
        final PendingIntent deliveryTimeoutPendingIntent = Preconditions.requireNonNull(PendingIntent.getBroadcast(actionManager,
          deliveryTimeoutIntentClientRequestCode, deliveryTimeoutIntent, PendingIntent.FLAG_ONE_SHOT));

        //noinspection ConstantConditions
        final int deliveryReportIntentClientRequestCode = IdGenerator.instance.next();
        final String deliveryReportIntentAction = "ch.talnofen.ppam.androidautomagic.model.action.ACTION_SEND_SMS_DELIVERY_REPORT_"
          + System.currentTimeMillis()
          + "_"
          + deliveryReportIntentClientRequestCode;
        Intent deliveryReportIntent = new Intent(deliveryReportIntentAction);
        deliveryReportIntent.setPackage("ch.talnofen.ppam.androidautomagic");
        // Flags are 0 rather than FLAG_ONE_SHOT, so the intent is not used up by the first report;
        // the pending-status branch of the receiver relies on later reports still arriving.
        final PendingIntent deliveryReportPendingIntent = Preconditions.requireNonNull(PendingIntent.getBroadcast(actionManager,
          deliveryReportIntentClientRequestCode,
          deliveryReportIntent,
          0
        ));

        // One-element array so the anonymous callback and receiver can share and change it. The
        // first path to set it does the cleanup and calls actionFinished, and every later path
        // sees true and does nothing, so the action finishes at most once.
        final boolean[] alreadyStopped = new boolean[] { false };

        // Array holder because stopCallback is created before the receiver yet must unregister it.
        final BroadcastReceiver[] smsSenderBroadcastReceiver = new BroadcastReceiver[1];

        // Runs when the flow is stopped. It cancels the timeout alarm and all three pending
        // intents, restores the wake lock, unregisters the receiver and finishes the action with
        // no error.
        final FlowContext.StopCallback stopCallback = new FlowContext.StopCallback() {
          @Override
          public void onStop() {
            if (logger.isLoggable(Level.INFO)) {
              logger.log(Level.INFO, LogFormatter.format(flow, SendSmsAction.this) + " Stop requested");
            }

            if (!alreadyStopped[0]) {
              alreadyStopped[0] = true;

              alarmManager.cancel(deliveryTimeoutPendingIntent);
              deliveryTimeoutPendingIntent.cancel();
              deliveryReportPendingIntent.cancel();
              sentPendingIntent.cancel();

              if (wsReacquired) {
                if (logger.isLoggable(Level.FINE)) {
                  logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Reacquiring wake lock");
                }
                context.getWakeLock().acquire();
              }
              context.removeStopListener(this);

              ReceiverUnregistrar.unregister(actionManager, smsSenderBroadcastReceiver[0]);
              flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, null, executionContext);
            }
          }
        };

        // One receiver serves all three actions and tells them apart by the intent's action
        // string.
        smsSenderBroadcastReceiver[0] = new BroadcastReceiver() {
          @Override
          public void onReceive(Context c, Intent i) {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Received intent to continue");
            }

            // The sent broadcast only ends the wait on failure; with RESULT_OK it does nothing,
            // and the action keeps waiting for a delivery report or the timeout.
            if (sendIntentAction.equals(i.getAction())) {
              final int resultCode = getResultCode();
              if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this)
                  + " Received sent intent with code " + describeResultCode(resultCode, i));
              }

              if (resultCode != Activity.RESULT_OK) {
                if (!alreadyStopped[0]) {
                  alreadyStopped[0] = true;
                  // Removing the stop listener first means a later stop request cannot call
                  // actionFinished a second time for this run.
                  context.removeStopListener(stopCallback);

                  alarmManager.cancel(deliveryTimeoutPendingIntent);
                  sentPendingIntent.cancel();
                  deliveryTimeoutPendingIntent.cancel();
                  deliveryReportPendingIntent.cancel();

                  if (wsReacquired) {
                    if (logger.isLoggable(Level.FINE)) {
                      logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Reacquiring wake lock");
                    }
                    context.getWakeLock().acquire();
                  }
                  ReceiverUnregistrar.unregister(actionManager, this);
                  flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, new ActionException("Failed sending SMS with code " + describeResultCode(resultCode, i)), executionContext);
                }
              }
            } else if (deliveryTimeoutIntentAction.equals(i.getAction())) {
              // The timeout always ends the action with an exception that names the destination
              // and the resolved text.
              if (!alreadyStopped[0]) {
                alreadyStopped[0] = true;
                context.removeStopListener(stopCallback);

                alarmManager.cancel(deliveryTimeoutPendingIntent);
                sentPendingIntent.cancel();
                deliveryTimeoutPendingIntent.cancel();
                deliveryReportPendingIntent.cancel();

                if (wsReacquired) {
                  if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Reacquiring wake lock");
                  }
                  context.getWakeLock().acquire();
                }
                ActionException actionException = null;
                if (deliveryTimeoutIntentAction.equals(i.getAction())) {
                  actionException = new ActionException("Timeout while waiting for SMS delivery report (" + destinationNumber + ", " + messageText + ")");
                }
                ReceiverUnregistrar.unregister(actionManager, this);

                flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, actionException, executionContext);
              }
            } else if (deliveryReportIntentAction.equals(i.getAction())) {
              if (!alreadyStopped[0]) {
                // With no extras, status stays 0 and the code below finishes the action without
                // error.
                Bundle bundle = i.getExtras();
                int status = 0;
                if (bundle != null) {
                  // Rebuilds the report from its "pdu" byte array. If that yields null, the status
                  // stays 0 and the report counts as successful delivery.
                  final SmsMessage sms = SmsMessage.createFromPdu((byte[]) bundle.get("pdu"));

                  if (sms == null) {
                    if (logger.isLoggable(Level.WARNING)) {
                      logger.log(Level.WARNING, LogFormatter.format(flow, SendSmsAction.this) + " Delivery report contained pdu with unsupported format, assuming delivery OK");
                    }
                  } else {
                    status = sms.getStatus();
                  }
                  if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Got SMS delivery report with result " + status);
                  }

                  // Stored before the pending check, so the flow variable always holds the latest
                  // status, including intermediate ones.
                  context.getVariables().set(Variables.SMS_DELIVERY_REPORT_STATUS, status);

                  // Statuses 33 to 63 return without cleanup, leaving the receiver, alarm and
                  // report intent in place for a later report. For example, a report with status
                  // 48 keeps waiting, while a later report with status 0 finishes the action.
                  if (status > 32 && status <= 63) {
                    if (logger.isLoggable(Level.FINE)) {
                      logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Delivery report status pending, waiting for success or error");
                    }
                    return;
                  }
                }

                alreadyStopped[0] = true;
                context.removeStopListener(stopCallback);

                alarmManager.cancel(deliveryTimeoutPendingIntent);
                sentPendingIntent.cancel();
                deliveryTimeoutPendingIntent.cancel();
                deliveryReportPendingIntent.cancel();

                if (wsReacquired) {
                  if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Reacquiring wake lock");
                  }
                  context.getWakeLock().acquire();
                }
                ActionException actionException = null;
                // Statuses 64 and above end the action with an error; 0 to 32, or any status that
                // could not be read, end it with none.
                if (status >= 64) {
                  actionException = new ActionException("SMS delivery failed with status " + status);
                }
                ReceiverUnregistrar.unregister(actionManager, this);

                flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, actionException, executionContext);
              }
            }
          }
        };


        // All three receivers and the timeout alarm are set up before sending, so no broadcast can
        // arrive before its receiver exists.
        actionManager.registerReceiver(smsSenderBroadcastReceiver[0], new IntentFilter(deliveryTimeoutIntentAction));
        actionManager.registerReceiver(smsSenderBroadcastReceiver[0], new IntentFilter(deliveryReportIntentAction));
        actionManager.registerReceiver(smsSenderBroadcastReceiver[0], new IntentFilter(sendIntentAction));

        // The timeout counts from now, e.g. deliveryReportTimeout 120000 fires two minutes after
        // this point.
        AlarmScheduler.schedule(alarmManager, true, false, false, 0, System.currentTimeMillis() + deliveryReportTimeout,
          deliveryTimeoutPendingIntent);

        // Registered before sending so a stop during the send still cleans up.
        context.addStopListener(stopCallback);

        try {

        // Multipart sending is used only when truncation is off and the text does not fit one
        // part. Only the last part carries the watched sent and report intents. Earlier parts get
        // "_part" + i intents whose actions the receiver does not listen for, so the action's
        // outcome follows the last part only.
        if (!truncateMessage && parts.size() != 1) {

          ArrayList<PendingIntent> sentParts = new ArrayList<PendingIntent>();
          for (int i = 0; i < parts.size() - 1; i++) {
            sentParts.add(PendingIntent.getBroadcast(
              actionManager, IdGenerator.instance.next(), new Intent(sendIntentAction + "_part" + i), PendingIntent.FLAG_ONE_SHOT
            ));
          }
          sentParts.add(sentPendingIntent);

          ArrayList<PendingIntent> deliveryReportParts = new ArrayList<PendingIntent>();
          for (int i = 0; i < parts.size() - 1; i++) {
            deliveryReportParts.add(PendingIntent.getBroadcast(
              actionManager, IdGenerator.instance.next(), new Intent(deliveryReportIntentAction + "_part" + i), PendingIntent.FLAG_ONE_SHOT
            ));
          }
          deliveryReportParts.add(deliveryReportPendingIntent);

          smsManager.sendMultipartTextMessage(destinationNumber, null, parts, sentParts, deliveryReportParts);

        } else {
          // With truncation on, or a single part, only the first part is sent, so any text beyond
          // one SMS is dropped. An empty part list sends an empty text.
          if (parts.size() == 0) {
            smsManager.sendTextMessage(destinationNumber, null, "", sentPendingIntent, deliveryReportPendingIntent);
          } else {
            smsManager.sendTextMessage(destinationNumber, null, parts.get(0), sentPendingIntent, deliveryReportPendingIntent);
          }
        }

        // Runs inside the try, so a failed insert after a successful send still cancels the wait
        // and fails the action through onFinished.
        if (storeSms) {
          try {
            ContentValues values = new ContentValues();
            values.put("address", destinationNumber);
            values.put("body", messageText);
            executionContext.getActionManager().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
          } catch (Exception e) {
            throw new ActionException(actionManager.getString(R.string.sms_could_not_be_stored_in_sms_database), e);
          }
        }
        } catch (Throwable t) {
          // Cleans up exactly as the other exit paths do and rethrows so onFinished reports the
          // error. If the run was already finished, the Throwable is swallowed and the task
          // returns null.
          if (!alreadyStopped[0]) {
            alreadyStopped[0] = true;
            context.removeStopListener(stopCallback);

            alarmManager.cancel(deliveryTimeoutPendingIntent);
            sentPendingIntent.cancel();
            deliveryTimeoutPendingIntent.cancel();
            deliveryReportPendingIntent.cancel();

            if (wsReacquired) {
              context.getWakeLock().acquire();
            }
            ReceiverUnregistrar.unregister(actionManager, smsSenderBroadcastReceiver[0]);
            throw t;
          }
        }
        return null;
      }

      // Runs after doInBackground. Any Throwable from getResult is logged and given to
      // actionFinished as the error; success is never reported here, since the receiver or stop
      // callback does that.
      @Override
      protected void onFinished() {
        try {
          getResult();
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, SendSmsAction.this) + " Could not send the sms", t);
          }
          flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, t, executionContext);
        }
      }
    }.start();
  }

  /**
   * Sends on a background task and finishes the flow action when the sent broadcast arrives, with
   * an error only if its result code is not RESULT_OK. When asynchronous delivery reports are
   * configured, the report is not awaited here. Instead the SMS layer later fires a fixed app
   * broadcast carrying the receiver and message as extras, and this class registers no receiver
   * for it.
   */
  private void sendAsynchronously(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    new BackgroundTask2<Object>() {
      @Override
      public Object doInBackground() throws Throwable {
        String simSlot = VariableResolver.formatWithFlowContext(context, SendSmsAction.this.simSlot);
        String messageText = VariableResolver.formatWithFlowContext(context, SendSmsAction.this.messageText);
        String receiverNumber = VariableResolver.formatWithFlowContext(context, SendSmsAction.this.receiverNumber);
        final ActionManagerService actionManager = executionContext.getActionManager();

        // Same limit and "null" receiver checks as the synchronous path; both throw before any
        // receiver is registered.
        if (limited) {
          if (isLimitReached()) {
            throw new ActionException(actionManager.getString(R.string.sms_max_count_reached_message));
          }
        }

        if ("null".equals(receiverNumber.trim())) {
          throw new ActionException(actionManager.getString(R.string.invalid_sms_receiver, receiverNumber));
        }

        // Same separator cleanup as the synchronous path; "@" receivers and unchanged numbers are
        // used as entered.
        String strippedReceiverNumber = PhoneNumberUtils.stripSeparators(receiverNumber);
        if (!receiverNumber.contains("@") && !strippedReceiverNumber.equals(receiverNumber)) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Cleaned separators from receiver number (" + receiverNumber + "-->" + strippedReceiverNumber + ")");
          }
        } else {
          // e-mail receivers and numbers without separators are used as entered
          strippedReceiverNumber = receiverNumber;
        }

        final SmsManager smsManager = SimSubscriptionHelper.getSmsManager(actionManager, simSlot);
        final ArrayList<String> parts = smsManager.divideMessage(messageText);

        //noinspection ConstantConditions
        final int sendIntentClientRequestCode = IdGenerator.instance.next();
        final String sendIntentAction = "ch.talnofen.ppam.androidautomagic.model.action.ACTION_SEND_SMS_SENT_"
          + System.currentTimeMillis()
          + "_"
          + sendIntentClientRequestCode;

        final Intent sendIntent = new Intent(sendIntentAction);
        sendIntent.setPackage("ch.talnofen.ppam.androidautomagic");

        final PendingIntent sendPendingIntent = Preconditions.requireNonNull(PendingIntent.getBroadcast(actionManager, sendIntentClientRequestCode, sendIntent, PendingIntent.FLAG_ONE_SHOT));

        // Stays null unless delivery reports are requested in asynchronous mode, and a null report
        // intent makes the send calls below request no delivery report.
        PendingIntent deliveryReportPendingIntent = null;
        if (requestDeliveryReports && !synchronousDeliveryReports) {
          //noinspection ConstantConditions
          final int deliveryReportIntentClientRequestCode = IdGenerator.instance.next();
          // A fixed action string, unlike the per-run ones, with the resolved receiver and text
          // attached as extras "receiver" and "message".
          final Intent deliveryReportIntent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SMS_DELIVERY_REPORT_RECEIVED");
          deliveryReportIntent.setPackage("ch.talnofen.ppam.androidautomagic");
          deliveryReportIntent.putExtra("receiver", strippedReceiverNumber);
          deliveryReportIntent.putExtra("message", messageText);
          deliveryReportPendingIntent = Preconditions.requireNonNull(PendingIntent.getBroadcast(actionManager, deliveryReportIntentClientRequestCode,
            deliveryReportIntent,
            0
          ));
        }

        // Guards the single actionFinished call shared by the stop callback and the sent receiver,
        // as in the synchronous path.
        final boolean[] alreadyStopped = new boolean[] { false };

        final BroadcastReceiver[] smsSenderBroadcastReceiver = new BroadcastReceiver[1];

        // On stop it cancels only the sent intent and unregisters the receiver; no alarm or wake
        // lock is involved on this path.
        final FlowContext.StopCallback stopCallback = new FlowContext.StopCallback() {
          @Override
          public void onStop() {
            if (logger.isLoggable(Level.INFO)) {
              logger.log(Level.INFO, LogFormatter.format(flow, SendSmsAction.this) + " Stop requested");
            }

            if (!alreadyStopped[0]) {
              alreadyStopped[0] = true;

              context.removeStopListener(this);
              sendPendingIntent.cancel();

              ReceiverUnregistrar.unregister(actionManager, smsSenderBroadcastReceiver[0]);
              flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, null, executionContext);
            }
          }
        };

        smsSenderBroadcastReceiver[0] = new BroadcastReceiver() {
          @Override
          public void onReceive(Context c, Intent i) {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Received intent to continue");
            }

            if (sendIntentAction.equals(i.getAction())) {
              final int resultCode = getResultCode();
              if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(flow, SendSmsAction.this) + " Received sent intent with code " + describeResultCode(resultCode, i));
              }

              // Whether or not this run already finished, the receiver is unregistered below after
              // the first sent broadcast.
              if (!alreadyStopped[0]) {
                alreadyStopped[0] = true;

                context.removeStopListener(stopCallback);
                sendPendingIntent.cancel();

                if (resultCode != Activity.RESULT_OK) {
                  flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, new ActionException("Failed sending SMS with code " + describeResultCode(resultCode, i)), executionContext);
                } else {
                  flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, null, executionContext);
                }
              }
              ReceiverUnregistrar.unregister(actionManager, this);
            }
          }
        };


        actionManager.registerReceiver(smsSenderBroadcastReceiver[0], new IntentFilter(sendIntentAction));


        // Same part handling as the synchronous path: only the last part carries the watched sent
        // intent. Delivery report intents are built only in asynchronous report mode, and
        // otherwise the list stays null.
        if (!truncateMessage && parts.size() != 1) {

          ArrayList<PendingIntent> sentParts = new ArrayList<PendingIntent>();
          for (int i = 0; i < parts.size() - 1; i++) {
            sentParts.add(PendingIntent.getBroadcast(
              actionManager, IdGenerator.instance.next(), new Intent(sendIntentAction + "_part" + i), PendingIntent.FLAG_ONE_SHOT
            ));
          }
          sentParts.add(sendPendingIntent);

          ArrayList<PendingIntent> deliveryReportParts = null;
          if (requestDeliveryReports && !synchronousDeliveryReports) {
            //noinspection ConstantConditions
            deliveryReportParts = new ArrayList<PendingIntent>();
            for (int i = 0; i < parts.size() - 1; i++) {
              deliveryReportParts.add(PendingIntent.getBroadcast(
                actionManager, IdGenerator.instance.next(),
                new Intent("ch.talnofen.ppam.androidautomagic.model.action.ACTION_SEND_SMS_DELIVERY_REPORT_async_part" + i),
                PendingIntent.FLAG_ONE_SHOT
              ));
            }
            deliveryReportParts.add(deliveryReportPendingIntent);
          }

          smsManager.sendMultipartTextMessage(strippedReceiverNumber, null, parts, sentParts, deliveryReportParts);

        } else {
          // Sends only the first part when truncating or when the text fits; an empty part list
          // sends an empty text.
          if (parts.size() == 0) {
            smsManager.sendTextMessage(strippedReceiverNumber, null, "", sendPendingIntent, deliveryReportPendingIntent);
          } else {
            smsManager.sendTextMessage(strippedReceiverNumber, null, parts.get(0), sendPendingIntent, deliveryReportPendingIntent);
          }
        }

        // Unlike the synchronous path this insert is not inside a cleanup block. A failure here
        // reaches onFinished while the sent receiver is still registered, and the first of the two
        // to run finishes the action.
        if (storeSms) {
          try {
            ContentValues values = new ContentValues();
            values.put("address", strippedReceiverNumber);
            values.put("body", messageText);
            executionContext.getActionManager().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
          } catch (Exception e) {
            throw new ActionException(actionManager.getString(R.string.sms_could_not_be_stored_in_sms_database), e);
          }
        }
        return null;
      }

      // Only errors are reported here; a successful send finishes the action from the receiver
      // instead.
      @Override
      protected void onFinished() {
        try {
          getResult();
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, SendSmsAction.this) + " Could not send the sms", t);
          }
          flow.actionFinished(context, connection, (ActionElement) item, SendSmsAction.this, t, executionContext);
        }
      }
    }.start();
  }

  /**
   * Builds a log text from a sent result code. Known SmsManager error codes get a suffix, e.g.
   * RESULT_ERROR_NO_SERVICE (4) gives "4/NO_SERVICE", and a generic failure adds the intent's
   * "errorCode" extra when present, e.g. "1/FAILURE (34)". Any other code, including RESULT_OK,
   * becomes just its number.
   */
  private static String describeResultCode(int resultCode, Intent intent) {
    switch (resultCode) {
      case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        final Bundle bundle = intent.getExtras();
        Object error = null;
        if (bundle != null) {
          error = bundle.get("errorCode");
        }
        return resultCode + "/FAILURE" + (error == null ? "" : " (" + error + ")");
      case SmsManager.RESULT_ERROR_NO_SERVICE:
        return resultCode + "/NO_SERVICE";
      case SmsManager.RESULT_ERROR_NULL_PDU:
        return resultCode + "/NULL_PDU";
      case SmsManager.RESULT_ERROR_RADIO_OFF:
        return resultCode + "/RADIO_OFF";
      default:
        return String.valueOf(resultCode);
    }
  }

  /**
   * Sliding-window counter. It drops timestamps older than now minus limitDuration from the front,
   * stopping at the first newer one since the list is in time order. It then records the current
   * attempt and reports true when more than maxCount attempts remain. Because the attempt is
   * recorded before the check, refused attempts also count. For example, with maxCount 10 and 10
   * attempts in the last 12 hours, the 11th call makes the size 11 and returns true.
   */
  private boolean isLimitReached() {
    long now = System.currentTimeMillis();
    Iterator<Long> iterator = sendTimestamps.iterator();
    while (iterator.hasNext()) {
      long sendTimestamp = iterator.next();
      if (sendTimestamp < now - limitDuration) {
        iterator.remove();
      } else {
        break;
      }
    }

    sendTimestamps.add(now);

    // The two messages log the stored timestamps at FINE and a warning that the maximum SMS count
    // was reached.
    if (sendTimestamps.size() > maxCount) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, LogFormatter.format(this) + "执行时间戳=" + sendTimestamps);
      }
      if (logger.isLoggable(Level.WARNING)) {
        logger.log(Level.WARNING, LogFormatter.format(this) + "已达到最大短信数量，不再发送短信");
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer s, boolean publicOnly) throws IOException {
    s.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    s.startTag("", "name").text(name).endTag("", "name");
    s.startTag("", "sim").text(simSlot).endTag("", "sim");
    s.startTag("", "receiver").text(receiverNumber).endTag("", "receiver");
    s.startTag("", "message").text(messageText).endTag("", "message");
    s.startTag("", "truncate").text(String.valueOf(truncateMessage)).endTag("", "truncate");
    s.startTag("", "limited").text(String.valueOf(limited)).endTag("", "limited");
    s.startTag("", "maxCount").text(String.valueOf(maxCount)).endTag("", "maxCount");
    s.startTag("", "duration").text(String.valueOf(limitDuration)).endTag("", "duration");
    s.startTag("", "storeSMS").text(String.valueOf(storeSms)).endTag("", "storeSMS");
    s.startTag("", "requestDeliveryReports").text(String.valueOf(requestDeliveryReports)).endTag("", "requestDeliveryReports");
    s.startTag("", "synchronousDeliveryReports").text(String.valueOf(synchronousDeliveryReports)).endTag("", "synchronousDeliveryReports");
    s.startTag("", "deliveryReportTimeout").text(String.valueOf(deliveryReportTimeout)).endTag("", "deliveryReportTimeout");
  }

  @Override
  public void readXml(ActionManagerService actionManager, XmlPullParser p, ImportState importState) throws IOException, XmlPullParserException {
    String currentTagName = null;
    while (true) {
      final int eventType = p.next();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          currentTagName = p.getName();
          break;
        case XmlPullParser.TEXT:
          final String tagText = p.getText();
          if (currentTagName == null) {
            break;
          }
          if ("useDefaultName".equals(currentTagName)) {
            useDefaultName = Boolean.parseBoolean(tagText);
          } else if ("name".equals(currentTagName)) {
            name = tagText;
          } else if ("sim".equals(currentTagName)) {
            simSlot = tagText;
          } else if ("receiver".equals(currentTagName)) {
            receiverNumber = tagText;
          } else if ("message".equals(currentTagName)) {
            messageText = tagText;
          } else if ("truncate".equals(currentTagName)) {
            truncateMessage = Boolean.parseBoolean(tagText);
          } else if ("limited".equals(currentTagName)) {
            limited = Boolean.parseBoolean(tagText);
          } else if ("maxCount".equals(currentTagName)) {
            // Falls back to 10 for unreadable text, and the duration and timeout parsers use
            // 43200000 and 120000 as fallbacks, matching the field defaults.
            maxCount = EditTextValidator.parseIntOrDefault(tagText, 10);
          } else if ("duration".equals(currentTagName)) {
            limitDuration = EditTextValidator.parseDurationInRange(tagText, 1L, Long.MAX_VALUE, 43200000L);
          } else if ("storeSMS".equals(currentTagName)) {
            storeSms = Boolean.parseBoolean(tagText);
          } else if ("requestDeliveryReports".equals(currentTagName)) {
            requestDeliveryReports = Boolean.parseBoolean(tagText);
          } else if ("synchronousDeliveryReports".equals(currentTagName)) {
            synchronousDeliveryReports = Boolean.parseBoolean(tagText);
          } else if ("deliveryReportTimeout".equals(currentTagName)) {
            deliveryReportTimeout = EditTextValidator.parseLongInRange(tagText, 1L, Long.MAX_VALUE, 120000L);
          }
          break;
        case XmlPullParser.END_TAG:

          if ("action".equals(p.getName())) {
            return;
          }
          // Clearing the tag name on every end tag keeps whitespace between elements from being
          // assigned to the element that just closed.
          currentTagName = null;

          break;
        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, final ViewGroup optionsView, ActionConfig config) {
    final LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService
      (Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    inflater.inflate(R.layout.action_send_sms, optionsView);
    final EditText simSlotEditText = (EditText) optionsView.findViewById(R.id.sim_edit_text);
    Button pickSimButton = (Button) optionsView.findViewById(R.id.pick_sim_button);
    final EditText receiverEditText = (EditText) optionsView.findViewById(R.id.receiver_edit_text);
    Button pickButton = (Button) optionsView.findViewById(R.id.pick_number_button);
    final EditText messageEditText = (EditText) optionsView.findViewById(R.id.message_edit_text);
    final CheckBox truncateCheckBox = (CheckBox) optionsView.findViewById(R.id.truncate_check_box);
    final CheckBox limitedCheckBox = (CheckBox) optionsView.findViewById(R.id.limited_sms_check_box);
    final TextView limitTextView = (TextView) optionsView.findViewById(R.id.limit_text_view);
    final CheckBox storeSmsCheckBox = (CheckBox) optionsView.findViewById(R.id.store_sms_check_box);
    final CheckBox requestDeliveryReportsCheckBox = (CheckBox) optionsView.findViewById(R.id.request_sms_delivery_reports_check_box);
    final LinearLayout deliveryReportsOptionsLayout = (LinearLayout) optionsView.findViewById(R.id.delivery_report_options_linear_layout);
    final RadioButton synchronousDeliveryReportsCheckBox = (RadioButton) optionsView.findViewById(R.id.synchronous_with_timeout_check_box);
    final RadioButton asynchronousDeliveryReportsCheckBox = (RadioButton) optionsView.findViewById(R.id.asynchronous_by_trigger_check_box);
    final LinearLayout deliveryReportsTimeoutLayout = (LinearLayout) optionsView.findViewById(R.id.delivery_report_timeout_linear_layout);
    final EditText deliveryReportsTimeoutEditText = (EditText) optionsView.findViewById(R.id.delivery_report_timeout_edit_text);

    if (config instanceof SendSmsAction) {
      SendSmsAction action = (SendSmsAction) config;
      simSlotEditText.setText(action.simSlot);
      receiverEditText.setText(String.valueOf(action.receiverNumber));
      messageEditText.setText(String.valueOf(action.messageText));
      truncateCheckBox.setChecked(action.truncateMessage);
      limitedCheckBox.setChecked(action.limited);
      // Copied into this instance's fields because the limit dialog, the summary and buildName
      // read them from there.
      maxCount = action.maxCount;
      limitDuration = action.limitDuration;
      limitTextView.setText(getLimitSummary());
      storeSmsCheckBox.setChecked(action.storeSms);
      requestDeliveryReportsCheckBox.setChecked(action.requestDeliveryReports);
      if (action.synchronousDeliveryReports) {
        synchronousDeliveryReportsCheckBox.setChecked(true);
      } else {
        asynchronousDeliveryReportsCheckBox.setChecked(true);
      }
      deliveryReportsTimeoutEditText.setText(DurationFormatter.format(action.deliveryReportTimeout));
    } else {
      // A new action starts with the limit checked, 10 messages per 12 hours, synchronous reports
      // and a 600000 ms (ten minute) timeout shown in the field.
      truncateCheckBox.setChecked(true);
      limitedCheckBox.setChecked(true);
      maxCount = 10;
      limitDuration = 43200000L;
      limitTextView.setText(getLimitSummary());
      storeSmsCheckBox.setChecked(false);
      requestDeliveryReportsCheckBox.setChecked(false);
      synchronousDeliveryReportsCheckBox.setChecked(true);
      deliveryReportsTimeoutEditText.setText(DurationFormatter.format(600000L));
    }

    // Applies the visibility once for the initial state; the listeners below only react to later
    // changes.
    updateLimitVisibility(limitedCheckBox, limitTextView);
    updateDeliveryOptionsVisibility(requestDeliveryReportsCheckBox, deliveryReportsOptionsLayout, synchronousDeliveryReportsCheckBox, deliveryReportsTimeoutLayout);

    ScriptHelper.attach(actionActivity.getApplicationContext(), simSlotEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), messageEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), receiverEditText);

    SimSelector.bindSimSelector(actionActivity, simSlotEditText, pickSimButton);

    ContactNumberPicker.bindContactPicker(actionActivity, pickButton);

    // One watcher shared by the three text fields rebuilds the default name from their current
    // text plus the checkbox and limit values.
    SimpleTextWatcher nameTextWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildName(actionActivity, simSlotEditText.getText().toString(), receiverEditText.getText().toString(), messageEditText.getText().toString(), limitedCheckBox.isChecked(), maxCount, limitDuration));
      }
    };

    simSlotEditText.addTextChangedListener(nameTextWatcher);
    receiverEditText.addTextChangedListener(nameTextWatcher);
    messageEditText.addTextChangedListener(nameTextWatcher);

    // Opens a dialog prefilled with the current limit. Only OK stores the values, clamped to 1 to
    // 9999 messages and a duration of at least 1 ms with the defaults as fallbacks, and then
    // refreshes the summary and default name; Cancel changes nothing.
    View.OnClickListener limitTextViewClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        View limitDialogView = actionActivity.getLayoutInflater().inflate(R.layout.dialog_sms_limit, null);

        final EditText maxCountEditText = (EditText) limitDialogView.findViewById(R.id.max_count_edit_text);
        final EditText durationEditText = (EditText) limitDialogView.findViewById(R.id.duration_edit_text);

        maxCountEditText.setText(String.valueOf(maxCount));
        durationEditText.setText(DurationFormatter.format(limitDuration));

        SimpleTextWatcher limitTextWatcher = new SimpleTextWatcher() {
          @Override
          public void afterTextChanged(Editable s) {
            // The return values are discarded here; the values are only taken when OK is pressed.
            EditTextValidator.readIntInRange(maxCountEditText, 1, 9999, 10);
            EditTextValidator.readDurationInRange(durationEditText, 1L, Long.MAX_VALUE, 43200000L);
          }
        };

        maxCountEditText.addTextChangedListener(limitTextWatcher);
        durationEditText.addTextChangedListener(limitTextWatcher);

        new AlertDialog.Builder(actionActivity)
          .setTitle(R.string.sms_limit_title).setView(limitDialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              maxCount = EditTextValidator.readIntInRange(maxCountEditText, 1, 9999, 10);
              limitDuration = EditTextValidator.readDurationInRange(durationEditText, 1L, Long.MAX_VALUE, 43200000L);
              limitTextView.setText(getLimitSummary());
              actionActivity.setDefaultName(buildName(actionActivity, simSlotEditText.getText().toString(), receiverEditText.getText().toString(), messageEditText.getText().toString(), limitedCheckBox.isChecked(), maxCount, limitDuration));
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          }).create().show();
      }
    };

    limitTextView.setOnClickListener(limitTextViewClickListener);

    limitedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateLimitVisibility(limitedCheckBox, limitTextView);
        actionActivity.setDefaultName(buildName(actionActivity, simSlotEditText.getText().toString(), receiverEditText.getText().toString(), messageEditText.getText().toString(), limitedCheckBox.isChecked(), maxCount, limitDuration));
      }
    });

    // Checking the box shows a warning dialog, where OK keeps it checked and Cancel unchecks it.
    // Unchecking shows nothing.
    storeSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          new AlertDialog.Builder(actionActivity)
            .setTitle(R.string.warning_title)
            .setMessage(R.string.support_hint_unofficial)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              buttonView.setChecked(false);
            }
          })
            .show();
        }
      }
    });

    // Shows or hides the delivery options and, when turned on, passes the options layout to
    // DialogUtils.show.
    CompoundButton.OnCheckedChangeListener requestDeliveryReportsCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateDeliveryOptionsVisibility(requestDeliveryReportsCheckBox, deliveryReportsOptionsLayout, synchronousDeliveryReportsCheckBox, deliveryReportsTimeoutLayout);
        if (isChecked) {
          DialogUtils.show(actionActivity, deliveryReportsOptionsLayout);
        }
      }
    };
    requestDeliveryReportsCheckBox.setOnCheckedChangeListener(requestDeliveryReportsCheckedChangeListener);

    // Only the synchronous radio has a listener; checking the asynchronous one also unchecks this
    // one, which fires it and hides the timeout row.
    synchronousDeliveryReportsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateDeliveryOptionsVisibility(requestDeliveryReportsCheckBox, deliveryReportsOptionsLayout, synchronousDeliveryReportsCheckBox, deliveryReportsTimeoutLayout);
        if (isChecked) {
          DialogUtils.show(actionActivity, deliveryReportsTimeoutLayout);
        }
      }
    });

    // Sets the name once for the initial widget contents, since the watchers fire only on later
    // edits.
    actionActivity.setDefaultName(buildName(actionActivity, simSlotEditText.getText().toString(), receiverEditText.getText().toString(), messageEditText.getText().toString(), limitedCheckBox.isChecked(), maxCount, limitDuration));
  }

  /**
   * The options layout follows the request checkbox, and the timeout row follows only the
   * synchronous radio, so inside a hidden options layout the row may still be set visible.
   */
  private void updateDeliveryOptionsVisibility(
    CheckBox requestDeliveryReportsCheckBox,
    LinearLayout deliveryReportsOptionsLayout,
    RadioButton synchronousDeliveryReportsCheckBox,
    LinearLayout deliveryReportsTimeoutLayout) {
    deliveryReportsOptionsLayout.setVisibility(requestDeliveryReportsCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    deliveryReportsTimeoutLayout.setVisibility(synchronousDeliveryReportsCheckBox.isChecked() ? View.VISIBLE : View.GONE);
  }

  /**
   * The underline spans the whole text, and the summary view's click listener opens the limit
   * dialog. The prefix depends on LocalizedLabels.isChineseLocale, and the rest of the text is the
   * same in every locale.
   */
  private CharSequence getLimitSummary() {
    String text = (LocalizedLabels.isChineseLocale() ? "数量：" : "to ") + maxCount + "条短信 时间：" + DurationFormatter.format(limitDuration);
    SpannableString spannableString = new SpannableString(text);
    spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
    return spannableString;
  }

  private void updateLimitVisibility(CheckBox limitedCheckBox, TextView limitTextView) {
    limitTextView.setVisibility(limitedCheckBox.isChecked() ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onActivityResult(ActionActivity actionActivity,
                               ViewGroup optionsView, int requestCode, int resultCode, Intent data) {
    // Only request code 1 with RESULT_OK and non-null data fills the receiver field through
    // ContactNumberPicker; all other results are ignored.
    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        EditText receiverEditText = (EditText) optionsView.findViewById(R.id.receiver_edit_text);
        ContactNumberPicker.onContactPicked(actionActivity, receiverEditText, data, false);
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup optionsView) {
    simSlot = ((EditText) optionsView.findViewById(R.id.sim_edit_text)).getText().toString();
    receiverNumber = ((EditText) optionsView.findViewById(R.id.receiver_edit_text)).getText().toString();
    messageText = ((EditText) optionsView.findViewById(R.id.message_edit_text)).getText().toString();
    truncateMessage = ((CheckBox) optionsView.findViewById(R.id.truncate_check_box)).isChecked();
    limited = ((CheckBox) optionsView.findViewById(R.id.limited_sms_check_box)).isChecked();
    storeSms = ((CheckBox) optionsView.findViewById(R.id.store_sms_check_box)).isChecked();
    requestDeliveryReports = ((CheckBox) optionsView.findViewById(R.id.request_sms_delivery_reports_check_box)).isChecked();
    synchronousDeliveryReports = ((RadioButton) optionsView.findViewById(R.id.synchronous_with_timeout_check_box)).isChecked();
    deliveryReportTimeout = EditTextValidator.readDurationInRange((EditText) optionsView.findViewById(R.id.delivery_report_timeout_edit_text),
      1L, Long.MAX_VALUE, 600000L);
    sendTimestamps = new LinkedList<Long>();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SendSmsAction that = (SendSmsAction) o;

    if (truncateMessage != that.truncateMessage) return false;
    if (limited != that.limited) return false;
    if (maxCount != that.maxCount) return false;
    if (limitDuration != that.limitDuration) return false;
    if (storeSms != that.storeSms) return false;
    if (requestDeliveryReports != that.requestDeliveryReports) return false;
    if (synchronousDeliveryReports != that.synchronousDeliveryReports) return false;
    if (deliveryReportTimeout != that.deliveryReportTimeout) return false;
    if (!simSlot.equals(that.simSlot)) return false;
    if (!receiverNumber.equals(that.receiverNumber)) return false;
    return messageText.equals(that.messageText);
  }

  @Override
  public int hashCode() {
    // Folds the same fields as equals in the same order, with each long reduced to an int by
    // XORing its high and low halves.
    int result = super.hashCode();
    result = 31 * result + simSlot.hashCode();
    result = 31 * result + receiverNumber.hashCode();
    result = 31 * result + messageText.hashCode();
    result = 31 * result + (truncateMessage ? 1 : 0);
    result = 31 * result + (limited ? 1 : 0);
    result = 31 * result + maxCount;
    result = 31 * result + (int) (limitDuration ^ (limitDuration >>> 32));
    result = 31 * result + (storeSms ? 1 : 0);
    result = 31 * result + (requestDeliveryReports ? 1 : 0);
    result = 31 * result + (synchronousDeliveryReports ? 1 : 0);
    result = 31 * result + (int) (deliveryReportTimeout ^ (deliveryReportTimeout >>> 32));
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    // Lets a search text match the name, the raw SIM slot, the receiver or the message as entered,
    // not their resolved values.
    return matcher.matches(getName(),
      simSlot,
      receiverNumber,
      messageText
    );
  }

  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> requiredEvents = super.getVariables();
    // Declares the delivery report status variable only in synchronous report mode, the only path
    // that sets it.
    if (requestDeliveryReports && synchronousDeliveryReports) {
      requiredEvents.add(Variables.SMS_DELIVERY_REPORT_STATUS);
    }
    return requiredEvents;
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup optionsView) {
    // The same three permissions are required whatever the settings, and optionsView is not
    // consulted.
    return new RequiredPermissions(new Permission[]{Permission.READ_PHONE_STATE, Permission.READ_CONTACTS, Permission.SEND_SMS});
  }
}
