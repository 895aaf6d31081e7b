/*
 * Makes a flow fire when an external plugin reports that its condition has changed state. The
 * settings screen lists the activities that can edit a plugin condition and launches the chosen
 * one. It keeps the returned blurb, bundle and variable descriptors on the configure button's tag
 * until saveSettingsView copies them into the fields. At run time, register sends one query to
 * record the plugin's starting answer. Each matching REQUEST_QUERY intent then sends two queries
 * in a row. The flows run only when an answer differs from lastResultCode, the value shared by all
 * these callbacks.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dinglisch.android.tasker.PluginResultReceiver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A trigger that is also a listener: register adds it to the service's listeners and unregister
 * removes it, so matching intents reach handleIntent.
 */
public class PluginTrigger extends Trigger implements TriggerListener {

  private static final Logger LOG = Logger.getLogger(PluginTrigger.class.getName());

  /**
   * The only action returned by getActions; handleIntent checks the same string before doing any
   * work.
   */
  private static final String[] REQUEST_QUERY_ACTIONS = new String[]{"com.twofortyfouram.locale.intent.action.REQUEST_QUERY"};

  /**
   * Shown in the default name and stored as PluginTag.name; initSettingsView looks this label up
   * to reselect the plugin in the spinner.
   */
  private String pluginLabel;
  /**
   * Package searched by TaskerUtils for a query-condition service or receiver, in both register
   * and handleIntent.
   */
  private String pluginPackage;
  /**
   * Class name of the plugin's edit activity; handleIntent acts only when an incoming request's
   * ACTIVITY extra equals it.
   */
  private String pluginClass;
  private String pluginBlurb;
  /**
   * Configuration returned by the plugin's edit activity; it is sent back with every query and
   * persisted in writeXml in two encodings.
   */
  private Bundle pluginBundle;
  /**
   * Set only by saveSettingsView from a tag that handleActivityResult built after a RESULT_OK
   * edit; register and handleIntent do nothing useful while it is false.
   */
  private boolean configured;
  /**
   * becomesTrue and becomesFalse choose which of the two answer codes (16 or 17) run the flows;
   * both may be set.
   */
  private boolean becomesTrue;
  private boolean becomesFalse;
  /**
   * Descriptor strings from the plugin's RELEVANT_VARIABLES result, null when the plugin sent
   * none; getVariables reads the first line of each.
   */
  private ArrayList<String> relevantVariables;
  
  /**
   * Backs the spinner built in initSettingsView, so handleActivityResult can map the selected
   * position back to a ResolveInfo.
   */
  private ArrayList<ResolveInfo> resolvedPlugins = new ArrayList<>();

  /**
   * Last code the plugin answered. Every query callback compares against it and then overwrites
   * it, so flows fire on changes, not on repeated equal answers.
   */
  private int lastResultCode;

  /**
   * A new trigger is unconfigured, has empty strings instead of nulls (equals and hashCode rely on
   * that), and fires only on code 16.
   */
  public PluginTrigger() {
    pluginLabel = "";
    pluginPackage = "";
    pluginClass = "";
    pluginBlurb = "";
    configured = false;

    becomesTrue = true;
    becomesFalse = false;
    
    // Same value that register resets to and that the ordered broadcasts pass as their initial
    // result code.
    lastResultCode = 18;
  }

  @Override
  public Disclaimer checkCompatibility(Context context) {
    List<ResolveInfo> editConditionActivities = TaskerUtils.getEditConditionActivities(context);
    
    if (editConditionActivities.isEmpty()) {
      return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getResources().getString(R.string.no_plugins_found));
    }
    
    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, pluginLabel, pluginBlurb, becomesTrue, becomesFalse);
  }

  /**
   * Takes the values as arguments rather than reading fields, so the settings screen can preview a
   * name from unsaved widget state.
   */
  private String buildDefaultName(Context context, String pluginLabel, String pluginBlurb, boolean becomesTrue, boolean becomesFalse) {
    // The "never" string stays only when neither flag is set; for example, true/false gives
    // becomes_true, and true/true gives becomes_true_false.
    String when = context.getString(R.string.never);

    if (becomesTrue && becomesFalse) {
      when = context.getString(R.string.becomes_true_false);
    } else if (becomesTrue) {
      when = context.getString(R.string.becomes_true);
    } else if (becomesFalse) {
      when = context.getString(R.string.becomes_false);
    }

    return context.getResources().getString(R.string.trigger_local_plugin_default_name, pluginLabel, pluginBlurb, when);
  }

  @Override
  public boolean register(final ActionManagerService actionManagerService) {
    actionManagerService.addTriggerListener(this);
    // Reset so the initial answer is compared from a known value. The initial query below only
    // records its answer and never runs flows.
    lastResultCode = 18;

    // Same lookup order as handleIntent: a service is preferred, and the broadcast receiver is the
    // fallback when no service is found or the preference turns service lookup off.
    if (configured) {
      ResolveInfo queryConditionReceiver = TaskerUtils.findQueryConditionReceiver(actionManagerService, pluginPackage);
      ResolveInfo queryConditionService = null;

      // When this preference is true, queryConditionService stays null and the receiver path is
      // forced.
      boolean disableServiceCommunicationForPlugins = PreferenceManager.getDefaultSharedPreferences(actionManagerService).getBoolean("disable_service_communication_for_plugins_workaround", false);

      if (!disableServiceCommunicationForPlugins) {
        queryConditionService = TaskerUtils.findQueryConditionService(actionManagerService, pluginPackage);
      }

      // The service path is taken only when the ResolveInfo actually carries serviceInfo.
      if ((queryConditionService != null) && (queryConditionService.serviceInfo != null)) {
        final Intent queryConditionIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
        queryConditionIntent.setClassName(queryConditionService.serviceInfo.packageName, queryConditionService.serviceInfo.name);
        // The bundle's entries are copied to the top-level extras and are also attached whole
        // under the BUNDLE key below, so the plugin finds them either way.
        if (pluginBundle != null) {
          queryConditionIntent.putExtras(pluginBundle);
        }
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0xFE);
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);

        // The answer comes back through a result receiver posted on
        // AutomagicApplication.mainHandler; this one only stores the code and logs it.
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.EXTRA_RESULT_RECEIVER", new PluginResultReceiver(AutomagicApplication.mainHandler, new net.dinglisch.android.tasker.a() {
          @Override
          public void a(int returnCode, Bundle resultData) {
            lastResultCode = returnCode;
            if (LOG.isLoggable(Level.INFO)) {
              LOG.log(Level.INFO, LogFormatter.format(PluginTrigger.this) + " Plugin returned initial code " + TaskerUtils.describeState(returnCode));
            }
          }
        }));

        TaskerUtils.sendIntent(actionManagerService, queryConditionIntent);
      } else if ((queryConditionReceiver != null) && (queryConditionReceiver.activityInfo != null)) {
        final Intent queryConditionIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
        queryConditionIntent.setClassName(queryConditionReceiver.activityInfo.packageName, queryConditionReceiver.activityInfo.name);
        if (pluginBundle != null) {
          queryConditionIntent.putExtras(pluginBundle);
        }
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0xFE);
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);

        // Ordered-broadcast final receiver; getResultCode gives the code the plugin set, or the
        // initial 18 if none did, which leaves the stored state unchanged.
        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            int resultCode = getResultCode();
            lastResultCode = resultCode;
            if (LOG.isLoggable(Level.INFO)) {
              LOG.log(Level.INFO, LogFormatter.format(PluginTrigger.this) + " Plugin returned initial code " + TaskerUtils.describeState(resultCode));
            }
          }
        };

        // Initial code 18 matches lastResultCode's reset value; no permission, handler, data or
        // extras are given.
        actionManagerService.sendOrderedBroadcast(queryConditionIntent, null, resultReceiver, null, 18, null, null);
      }
      if (LOG.isLoggable(Level.FINE)) {
        LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
      }
    } else {
      if (LOG.isLoggable(Level.INFO)) {
        LOG.log(Level.INFO, LogFormatter.format(this) + " plugin is not configured yet");
      }

      // An unconfigured trigger tells the user which flows use it. The message lists getFlows()
      // names, and no intent or id is attached (null, -1).
      actionManagerService.showNotification(
          actionManagerService.getString(R.string.error_title),
          actionManagerService.getString(R.string.plugin_in_trigger_must_be_configured_first, FormatUtils.joinNames(getFlows())),
          null, -1
      );
    }

    return true;
  }

  @Override
  public void unregister(final ActionManagerService actionManagerService) {
    actionManagerService.removeTriggerListener(this);
    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  @Override
  public boolean handleIntent(final ActionManagerService actionManagerService, BroadcastReceiver receiver, Intent intent) {
    // A plugin asks its host to query it by sending REQUEST_QUERY with its edit activity's class
    // name; other plugins' requests fall through to false.
    if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(intent.getAction()) && (pluginClass.equals(intent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY")))) {
      if (!isEnabled()) {
        if (LOG.isLoggable(Level.FINE)) {
          LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
        }
        // Returning false when disabled or unconfigured reports the intent as not handled, and no
        // query goes out.
        return false;
      }

      if (!configured) {
        if (LOG.isLoggable(Level.INFO)) {
          LOG.log(Level.INFO, LogFormatter.format(this) + " plugin is not configured -> not processing");
        }
        return false;
      }

      // The lookup is repeated on every request rather than cached, so a plugin installed or
      // updated after register is still found.
      final ResolveInfo queryConditionReceiver = TaskerUtils.findQueryConditionReceiver(actionManagerService, pluginPackage);
      ResolveInfo queryConditionService = null;

      boolean disableServiceCommunicationForPlugins = PreferenceManager.getDefaultSharedPreferences(actionManagerService).getBoolean("disable_service_communication_for_plugins_workaround", false);

      if (!disableServiceCommunicationForPlugins) {
        queryConditionService = TaskerUtils.findQueryConditionService(actionManagerService, pluginPackage);
      }

      if ((queryConditionService != null) && (queryConditionService.serviceInfo != null)) {
        final Intent queryConditionIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
        queryConditionIntent.setClassName(queryConditionService.serviceInfo.packageName, queryConditionService.serviceInfo.name);
        if (pluginBundle != null) {
          queryConditionIntent.putExtras(pluginBundle);
        }
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0xFE);
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);

        // true asks for one follow-up query after the first answer; that follow-up passes false,
        // so each request produces exactly two queries.
        sendQueryCondition(actionManagerService, queryConditionIntent, true);
      } else if ((queryConditionReceiver != null) && (queryConditionReceiver.activityInfo != null)) {
        final Intent queryConditionIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
        queryConditionIntent.setClassName(queryConditionReceiver.activityInfo.packageName, queryConditionReceiver.activityInfo.name);
        if (pluginBundle != null) {
          queryConditionIntent.putExtras(pluginBundle);
        }
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0xFE);
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);

        // Same two-step repeat as the service path, but the answer comes back through an ordered
        // broadcast.
        sendQueryConditionOrdered(actionManagerService, queryConditionIntent, true);
      }
      return true;
    }

    return false;
  }

  /**
   * Holds a partial wake lock from the send until the answer is handled, so the device does not
   * sleep between the query and the flow start.
   */
  private void sendQueryCondition(final ActionManagerService actionManagerService, final Intent queryConditionIntent, final boolean repeat) {
    final PowerManager powerManager = (PowerManager) actionManagerService.getSystemService(Context.POWER_SERVICE);
    final String logText = "AM:" + LogFormatter.format(PluginTrigger.this);
    // Each call creates and acquires its own lock, so the repeated query holds a second lock after
    // the first is released.
    final WakeLockTracker wakeLock = new WakeLockTracker(actionManagerService, powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logText), logText);
    wakeLock.acquire();
    
    // Putting the extra again on the same intent replaces the previous call's receiver, so the
    // follow-up answer reaches this new callback.
    queryConditionIntent.putExtra("net.dinglisch.android.tasker.EXTRA_RESULT_RECEIVER", new PluginResultReceiver(AutomagicApplication.mainHandler, new net.dinglisch.android.tasker.a() {
      @Override
      public void a(int returnCode, Bundle resultData) {
        try {
          if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, LogFormatter.format(PluginTrigger.this) + " Plugin returned code " + TaskerUtils.describeState(returnCode));
          }
          
          // Example: if lastResultCode is 17 and the plugin answers 16 with becomesTrue set, the
          // flows run with CONDITION true. A second answer of 16 runs nothing.
          if (lastResultCode != returnCode) {
            if (becomesTrue && (returnCode == 16)) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(PluginTrigger.this) + " action matches, executing flows");
              }

              // Each firing gets a fresh ExecutionContext and a Variables layer over the globals,
              // holding CONDITION plus any variables the plugin put in resultData.
              ExecutionContext executionContext = new ExecutionContext(actionManagerService);
              Variables pluginVariables = new Variables(actionManagerService.getGlobalVariables(), PluginTrigger.this);
              pluginVariables.set(Variables.CONDITION, Boolean.TRUE);

              TaskerUtils.addTaskerVariables(pluginVariables, resultData);

              executeFlows(executionContext, PluginTrigger.this, pluginVariables);

            } else if (becomesFalse && (returnCode == 17)) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(PluginTrigger.this) + " action matches, executing flows");
              }

              ExecutionContext executionContext = new ExecutionContext(actionManagerService);
              Variables pluginVariables = new Variables(actionManagerService.getGlobalVariables(), PluginTrigger.this);
              pluginVariables.set(Variables.CONDITION, Boolean.FALSE);

              TaskerUtils.addTaskerVariables(pluginVariables, resultData);

              executeFlows(executionContext, PluginTrigger.this, pluginVariables);
            }
          }
          
          // Updated whether or not the flows ran, so that with becomesTrue off, an answer of 16
          // still becomes the new baseline.
          lastResultCode = returnCode;
        } finally {
          // Released in finally so an exception from the flow execution cannot leave the lock
          // held. The repeat below runs after the release and takes its own lock.
          wakeLock.release(true, false);
        }
        
        // query once more after the first answer arrived
        if (repeat) {
          sendQueryCondition(actionManagerService, queryConditionIntent, false);
        }
      }
    }));

    TaskerUtils.sendIntent(actionManagerService, queryConditionIntent);
  }

  /**
   * Broadcast counterpart of sendQueryCondition, with the same wake-lock, change-detection and
   * single-repeat rules.
   */
  private void sendQueryConditionOrdered(final ActionManagerService actionManagerService, final Intent queryConditionIntent, final boolean repeat) {
    final PowerManager powerManager = (PowerManager) actionManagerService.getSystemService(Context.POWER_SERVICE);
    
    final String logText = "AM:" + LogFormatter.format(PluginTrigger.this);
    final WakeLockTracker wakeLock = new WakeLockTracker(actionManagerService, powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logText), logText);
    wakeLock.acquire();
    
    // A new receiver object for each call; the repeat passes the same intent but gets its own
    // receiver.
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          int returnCode = getResultCode();

          if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, LogFormatter.format(PluginTrigger.this) + " Plugin returned code " + TaskerUtils.describeState(returnCode));
          }

          if (lastResultCode != returnCode) {
            if (becomesTrue && (returnCode == 16)) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(PluginTrigger.this) + " action matches, executing flows");
              }

              ExecutionContext executionContext = new ExecutionContext(actionManagerService);
              Variables pluginVariables = new Variables(actionManagerService.getGlobalVariables(), PluginTrigger.this);
              pluginVariables.set(Variables.CONDITION, Boolean.TRUE);

              // getResultExtras(false) does not create an empty bundle, so the result may be null
              // when the plugin set no extras; the null goes straight to
              // TaskerUtils.addTaskerVariables.
              Bundle resultExtras = getResultExtras(false);
              TaskerUtils.addTaskerVariables(pluginVariables, resultExtras);

              executeFlows(executionContext, PluginTrigger.this, pluginVariables);

            } else if (becomesFalse && (returnCode == 17)) {
              if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(PluginTrigger.this) + " action matches, executing flows");
              }

              ExecutionContext executionContext = new ExecutionContext(actionManagerService);
              Variables pluginVariables = new Variables(actionManagerService.getGlobalVariables(), PluginTrigger.this);
              pluginVariables.set(Variables.CONDITION, Boolean.FALSE);

              Bundle resultExtras = getResultExtras(false);
              TaskerUtils.addTaskerVariables(pluginVariables, resultExtras);

              executeFlows(executionContext, PluginTrigger.this, pluginVariables);
            }
          }

          // The same baseline update as in the service path; both paths share lastResultCode.
          lastResultCode = returnCode;
        } finally {
          wakeLock.release(true, false);
        }
        
        // query once more after the first answer arrived
        if (repeat) {
          sendQueryConditionOrdered(actionManagerService, queryConditionIntent, false);
        }
      }
    };

    // As in register, 18 is the initial result code, so a receiver that sets nothing yields 18 in
    // onReceive.
    actionManagerService.sendOrderedBroadcast(queryConditionIntent, null, resultReceiver, null, 18, null, null);
  }

  @Override
  public String[] getActions() {
    return REQUEST_QUERY_ACTIONS;
  }

  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean publicOnly) throws IOException {
    serializer.startTag("", "useDefaultName");
    serializer.text(String.valueOf(useDefaultName));
    serializer.endTag("", "useDefaultName");

    serializer.startTag("", "name");
    serializer.text(name);
    serializer.endTag("", "name");

    serializer.startTag("", "pluginLabel");
    serializer.text(pluginLabel);
    serializer.endTag("", "pluginLabel");

    serializer.startTag("", "pluginBlurb");
    serializer.text(pluginBlurb);
    serializer.endTag("", "pluginBlurb");

    serializer.startTag("", "pluginPackage");
    serializer.text(pluginPackage);
    serializer.endTag("", "pluginPackage");

    serializer.startTag("", "pluginClass");
    serializer.text(pluginClass);
    serializer.endTag("", "pluginClass");

    // The bundle is written twice, raw Parcel bytes first and TaskerUtils.serializeBundle output
    // second. On read, the second form is used only when the first did not produce a bundle.
    if (pluginBundle != null) {
      Parcel parcel = Parcel.obtain();
      try {
        parcel.writeValue(pluginBundle);
        // Base64 turns the marshalled parcel bytes into text that fits an XML element.
        String baseEncoded = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);

        serializer.startTag("", "pluginBundle");
        serializer.text(baseEncoded);
        serializer.endTag("", "pluginBundle");
      } catch (Exception e) {
        if (LOG.isLoggable(Level.SEVERE)) {
          LOG.log(Level.SEVERE, "Can not persist pluginBundle");
        }
      } finally {
        parcel.recycle();
      }

      // Its own try block, so a failure in one encoding still lets the other be written; a failure
      // is only logged and that element is left out.
      try {
        String pluginBundleBase64 = Base64.encodeToString(TaskerUtils.serializeBundle(pluginBundle), Base64.DEFAULT);

        serializer.startTag("", "pluginBundleData");
        serializer.text(pluginBundleBase64);
        serializer.endTag("", "pluginBundleData");
      } catch (Exception e) {
        if (LOG.isLoggable(Level.SEVERE)) {
          LOG.log(Level.SEVERE, "Can not persist pluginBundleData");
        }
      }

    }

    // Written even without a bundle, so a trigger that was configured but has a null bundle keeps
    // its configured state.
    serializer.startTag("", "configured");
    serializer.text(String.valueOf(configured));
    serializer.endTag("", "configured");

    serializer.startTag("", "becomesTrue");
    serializer.text(String.valueOf(becomesTrue));
    serializer.endTag("", "becomesTrue");

    serializer.startTag("", "becomesFalse");
    serializer.text(String.valueOf(becomesFalse));
    serializer.endTag("", "becomesFalse");
    
    // Omitted when null; readXml then leaves relevantVariables as it was.
    if (relevantVariables != null) {
      serializer.startTag("", "relevantVariables");
      serializer.text(ListParser.joinFields(relevantVariables));
      serializer.endTag("", "relevantVariables");
    }
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String text = null;
    String tag = null;

    // Pull loop: a start tag records the current element and a text event stores its text; the
    // pair is handled below once the text has arrived.
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          tag = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          // Stops at this trigger's own end tag, so the parser is left just past it for the
          // caller.
          if ("trigger".equals(parser.getName())) {
            return;
          }
          // Clearing the tag keeps whitespace between elements from being stored in the previous
          // element's field.
          tag = null;
          break;
        case XmlPullParser.TEXT:
          text = parser.getText();
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
      }

      // Only text inside a known element is applied. An empty element produces no text event, so,
      // for example, an empty name element keeps the current name.
      if (eventType == XmlPullParser.TEXT && tag != null) {

        if ("useDefaultName".equals(tag)) {
          useDefaultName = Boolean.parseBoolean(text);
        } else if ("name".equals(tag)) {
          name = text;
        } else if ("pluginLabel".equals(tag)) {
          pluginLabel = text;
        } else if ("pluginBlurb".equals(tag)) {
          pluginBlurb = text;
        } else if ("pluginPackage".equals(tag)) {
          pluginPackage = text;
        } else if ("pluginClass".equals(tag)) {
          pluginClass = text;
        } else if ("pluginBundle".equals(tag)) {
          // Reverses writeXml: Base64 to bytes, unmarshall into a Parcel, rewind to position 0,
          // then read back the single value written there.
          byte[] base64Decoded = Base64.decode(text, Base64.DEFAULT);

          Parcel parcel = Parcel.obtain();
          try {
            parcel.unmarshall(base64Decoded, 0, base64Decoded.length);
            parcel.setDataPosition(0);
            pluginBundle = (Bundle) parcel.readValue(PluginTrigger.class.getClassLoader());

            // unparcels the bundle so unreadable content fails here
            if (pluginBundle != null) {
              new Intent().putExtras(pluginBundle);
            }
          } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
              LOG.log(Level.SEVERE, "Could not read pluginBundle", e);
            }
            // On failure the bundle is dropped and the import depth is raised; a later
            // pluginBundleData element can then supply the bundle and lower it again.
            pluginBundle = null;
            importState.incrementDepth();
          } finally {
            parcel.recycle();
          }
        } else if ("pluginBundleData".equals(tag)) {
          // The fallback is used only when the parcel form gave no bundle, so a good parcel read
          // is never overwritten.
          if (pluginBundle == null) {
            byte[] serializedPluginBundle = Base64.decode(text, Base64.DEFAULT);
            try {
              pluginBundle = TaskerUtils.deserializeBundle(serializedPluginBundle);
              // Undoes the incrementDepth from a failed parcel read, since the bundle was
              // recovered. If deserializing fails, the bundle stays null and nothing changes.
              importState.decrementDepth();
            } catch (Exception e) {
              if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Could not read pluginBundleData", e);
              }
            }
          }
        } else if ("configured".equals(tag)) {
          configured = Boolean.parseBoolean(text);
        } else if ("becomesTrue".equals(tag)) {
          becomesTrue = Boolean.parseBoolean(text);
        } else if ("becomesFalse".equals(tag)) {
          becomesFalse = Boolean.parseBoolean(text);
        } else if ("relevantVariables".equals(tag)) {
          try {
            // A parse failure is only logged, and relevantVariables keeps its previous value.
            relevantVariables = ListParser.parseLine(text);
          } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
              LOG.log(Level.SEVERE, "Could not read relevant variables", e);
            }
          }
        }
      }
    }
  }

  @Override
  public void initSettingsView(final TriggerActivity context, final ViewGroup parent, final Trigger2 triggerConfig) {
    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    li.inflate(R.layout.trigger_plugin, parent);

    final Spinner pluginsSpinner = (Spinner) parent.findViewById(R.id.plugin_spinner);
    final Button configureButton = (Button) parent.findViewById(R.id.configure_button);
    final CheckBox becomesTrueCheckBox = (CheckBox) parent.findViewById(R.id.becomes_true_check_box);
    final CheckBox becomesFalseCheckBox = (CheckBox) parent.findViewById(R.id.becomes_false_check_box);
    final TextView pluginProvidedVariablesTextView = (TextView) parent.findViewById(R.id.plugin_provided_variables_text_view);

    final PackageManager packageManager = context.getPackageManager();
    
    final List<ResolveInfo> editConditionActivities = TaskerUtils.getEditConditionActivities(context);
    // A copy of the same list the spinner adapter shows, so positions match for
    // handleActivityResult.
    resolvedPlugins = new ArrayList<>(editConditionActivities);
    
    final ArrayList<String> labels = new ArrayList<>();
    for (ResolveInfo editConditionActivity : editConditionActivities) {
      labels.add(String.valueOf(editConditionActivity.loadLabel(packageManager)));
    }

    TaskerUtils.ResolveInfoAdapter adapter = new TaskerUtils.ResolveInfoAdapter(context, android.R.layout.simple_spinner_item, editConditionActivities);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    pluginsSpinner.setAdapter(adapter);

    // The stored values go into the tag unchanged, including configured, so reopening the editor
    // without reconfiguring keeps the existing configuration.
    if (triggerConfig instanceof PluginTrigger) {
      PluginTrigger triggerConfigPluginTrigger = (PluginTrigger) triggerConfig;
      configureButton.setTag(new TaskerUtils.PluginTag(
          triggerConfigPluginTrigger.pluginLabel, triggerConfigPluginTrigger.pluginBlurb,
          triggerConfigPluginTrigger.pluginPackage, triggerConfigPluginTrigger.pluginClass,
          triggerConfigPluginTrigger.pluginBundle, -1, 
          triggerConfigPluginTrigger.relevantVariables,
          triggerConfigPluginTrigger.configured));
      // The plugin is matched by its label; when the label is no longer installed (indexOf gives
      // -1), the first plugin is selected instead.
      int selectedPluginIndex = labels.indexOf(triggerConfigPluginTrigger.pluginLabel);
      pluginsSpinner.setSelection(selectedPluginIndex != -1 ? selectedPluginIndex : 0);
      becomesTrueCheckBox.setChecked(triggerConfigPluginTrigger.becomesTrue);
      becomesFalseCheckBox.setChecked(triggerConfigPluginTrigger.becomesFalse);

      TaskerUtils.showHelpText(configureButton, pluginProvidedVariablesTextView);
    } else {
      // Defaults for a new trigger: an empty unconfigured tag, becomesTrue checked and
      // becomesFalse unchecked, matching the constructor.
      configureButton.setTag(new TaskerUtils.PluginTag("", "", "", "", null, -1, null, false));
      pluginsSpinner.setSelection(0);
      becomesTrueCheckBox.setChecked(true);
      becomesFalseCheckBox.setChecked(false);
      
      TaskerUtils.showHelpText(configureButton, pluginProvidedVariablesTextView);
    }

    // With no plugins installed both controls are disabled, so the click and selection listeners
    // never index into the empty list.
    if (labels.isEmpty()) {
      pluginsSpinner.setEnabled(false);
      configureButton.setEnabled(false);
    }

    configureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // INVALID_POSITION is checked because the spinner may have no selection.
        int selectedItemPosition = pluginsSpinner.getSelectedItemPosition();
        if (selectedItemPosition != AdapterView.INVALID_POSITION) {
          final ResolveInfo editConditionActivity = editConditionActivities.get(selectedItemPosition);
          final Intent editIntent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION");
          // requireNonNull fails fast if the chosen entry has no activityInfo, instead of building
          // an intent with no component.
          ActivityInfo activityInfo = Preconditions.requireNonNull(editConditionActivity.activityInfo);
          editIntent.setClassName(activityInfo.packageName, activityInfo.name);
          TaskerUtils.PluginTag currentPluginTag = (TaskerUtils.PluginTag) configureButton.getTag();
          // The tag's current blurb and bundle go to the edit activity, so the plugin opens
          // showing its existing configuration.
          editIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", currentPluginTag.title);
          editIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0xFE);
          TaskerUtils.putRelevantVariables(editIntent);
          if (currentPluginTag.extras != null) {
            editIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", currentPluginTag.extras);
          }
          editIntent.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Automagic");
          // Request code 9 must match the check at the start of handleActivityResult, or the
          // result is ignored.
          ActivityLauncher.startActivityForResultSafely(context, editIntent, 9);
        }
      }
    });

    // Choosing a different plugin discards the pending configuration, since another plugin's
    // bundle would be meaningless to it.
    pluginsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        TaskerUtils.PluginTag currentPluginTag = (TaskerUtils.PluginTag) configureButton.getTag();
        int selectedItemPosition = pluginsSpinner.getSelectedItemPosition();
        final ResolveInfo editConditionActivity = editConditionActivities.get(selectedItemPosition);
        String selectedPluginName = String.valueOf(editConditionActivity.loadLabel(packageManager));
        // The tag is compared by label, so selecting the plugin already held in the tag (including
        // the initial selection) keeps its blurb, bundle and configured flag.
        String currentPluginName = currentPluginTag == null ? "" : currentPluginTag.name;

        if (!selectedPluginName.equals(currentPluginName)) {
          ActivityInfo activityInfo = Preconditions.requireNonNull(editConditionActivity.activityInfo);
          // The new tag is unconfigured (false) with an empty blurb and no bundle; the user must
          // press Configure again before the trigger can run.
          configureButton.setTag(new TaskerUtils.PluginTag(
              selectedPluginName, "",
              activityInfo.packageName, Preconditions.requireNonNull(activityInfo.name),
              null, -1, null, false));

          TaskerUtils.showHelpText(configureButton, pluginProvidedVariablesTextView);
          
          context.setDefaultName(buildDefaultName(context, ((TaskerUtils.PluginTag) configureButton.getTag()).name, ((TaskerUtils.PluginTag) configureButton.getTag()).title, becomesTrueCheckBox.isChecked(), becomesFalseCheckBox.isChecked()));
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // Any checkbox change rebuilds the preview name from the tag and both boxes; nothing is
    // written to the fields here.
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        context.setDefaultName(buildDefaultName(context, ((TaskerUtils.PluginTag) configureButton.getTag()).name, ((TaskerUtils.PluginTag) configureButton.getTag()).title, becomesTrueCheckBox.isChecked(), becomesFalseCheckBox.isChecked()));
      }
    };

    becomesTrueCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    becomesFalseCheckBox.setOnCheckedChangeListener(checkedChangeListener);

    // Sets the preview name once at start, before the user changes anything.
    context.setDefaultName(buildDefaultName(context, ((TaskerUtils.PluginTag) configureButton.getTag()).name, ((TaskerUtils.PluginTag) configureButton.getTag()).title, becomesTrueCheckBox.isChecked(), becomesFalseCheckBox.isChecked()));
  }

  @Override
  public void handleActivityResult(TriggerActivity context, ViewGroup parent, int requestCode, int resultCode, Intent data) {
    if (requestCode == 9) {
      if ((resultCode == Activity.RESULT_OK) && (data != null)) {
        // A missing blurb becomes an empty string, which keeps the non-null rule that equals and
        // hashCode depend on.
        String blurb = Preconditions.firstNonNull(data.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"), "");
        Bundle extraBundle = data.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (LOG.isLoggable(Level.FINE)) {
          LOG.log(Level.FINE, "Configure result: " + data + ", bundle: " + ObjectDumper.describe(data.getExtras()));
        }
        if (LOG.isLoggable(Level.FINE)) {
          LOG.log(Level.FINE, "Plugin blurb: " + blurb + ", bundle: " + ObjectDumper.describe(extraBundle));
        }
        
        ArrayList<String> newRelevantVariables = null;
        // The variables stay null when the plugin sends no array, which later leaves out the
        // relevantVariables element in writeXml.
        String[] relevantVariablesArray = data.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
        if (relevantVariablesArray != null) {
          newRelevantVariables = new ArrayList<>(Arrays.asList(relevantVariablesArray));
          if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Plugin relevant variables: " + newRelevantVariables);
          }
        }

        Spinner pluginsSpinner = (Spinner) parent.findViewById(R.id.plugin_spinner);
        Button configureButton = (Button) parent.findViewById(R.id.configure_button);
        final CheckBox becomesTrueCheckBox = (CheckBox) parent.findViewById(R.id.becomes_true_check_box);
        final CheckBox becomesFalseCheckBox = (CheckBox) parent.findViewById(R.id.becomes_false_check_box);
        final TextView pluginProvidedVariablesTextView = (TextView) parent.findViewById(R.id.plugin_provided_variables_text_view);

        // The selected position indexes resolvedPlugins, the copy made in initSettingsView,
        // because the editConditionActivities local is not reachable here.
        int selectedItemPosition = pluginsSpinner.getSelectedItemPosition();
        final ResolveInfo editConditionActivity = resolvedPlugins.get(selectedItemPosition);

        final ActivityInfo activityInfo = Preconditions.requireNonNull(editConditionActivity.activityInfo);
        // The tag's last argument is true; this is the only place a tag is marked configured from
        // a fresh plugin result.
        configureButton.setTag(new TaskerUtils.PluginTag(
            String.valueOf(editConditionActivity.loadLabel(context.getPackageManager())), blurb,
            activityInfo.packageName, Preconditions.requireNonNull(activityInfo.name),
            extraBundle, -1,
            newRelevantVariables,
            true));

        TaskerUtils.showHelpText(configureButton, pluginProvidedVariablesTextView);
        
        context.setDefaultName(buildDefaultName(context, ((TaskerUtils.PluginTag) configureButton.getTag()).name, ((TaskerUtils.PluginTag) configureButton.getTag()).title, becomesTrueCheckBox.isChecked(), becomesFalseCheckBox.isChecked()));
      }
    }
  }

  @Override
  public void createSettingsView(TriggerActivity context, LinearLayout parent) {
    this.resolvedPlugins.clear();
  }

  @Override
  public void saveSettingsView(ViewGroup parent) {
    Button configureButton = (Button) parent.findViewById(R.id.configure_button);
    final CheckBox becomesTrueCheckBox = (CheckBox) parent.findViewById(R.id.becomes_true_check_box);
    final CheckBox becomesFalseCheckBox = (CheckBox) parent.findViewById(R.id.becomes_false_check_box);

    final TaskerUtils.PluginTag plugin = (TaskerUtils.PluginTag) configureButton.getTag();
    pluginLabel = plugin.name;
    pluginBlurb = plugin.title;
    pluginPackage = plugin.message;
    pluginClass = plugin.url;
    pluginBundle = plugin.extras;
    relevantVariables = plugin.helpLines;
    configured = plugin.enabled;

    becomesTrue = becomesTrueCheckBox.isChecked();
    becomesFalse = becomesFalseCheckBox.isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    if (!super.equals(o)) return false;

    PluginTrigger that = (PluginTrigger) o;

    // The string fields are compared without null checks, which relies on their never being null.
    if (becomesFalse != that.becomesFalse) return false;
    if (becomesTrue != that.becomesTrue) return false;
    if (configured != that.configured) return false;
    if (!pluginBlurb.equals(that.pluginBlurb)) return false;
    if (pluginBundle != null ? !pluginBundle.equals(that.pluginBundle) : that.pluginBundle != null) return false;
    if (!pluginClass.equals(that.pluginClass)) return false;
    if (!pluginLabel.equals(that.pluginLabel)) return false;
    if (!pluginPackage.equals(that.pluginPackage)) return false;
    if (relevantVariables != null ? !relevantVariables.equals(that.relevantVariables) : that.relevantVariables != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + pluginLabel.hashCode();
    result = 31 * result + pluginBlurb.hashCode();
    result = 31 * result + pluginPackage.hashCode();
    result = 31 * result + pluginClass.hashCode();
    result = 31 * result + (pluginBundle != null ? pluginBundle.hashCode() : 0);
    result = 31 * result + (configured ? 1 : 0);
    result = 31 * result + (becomesTrue ? 1 : 0);
    result = 31 * result + (becomesFalse ? 1 : 0);
    result = 31 * result + (relevantVariables != null ? relevantVariables.hashCode() : 0);
    return result;
  }

  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> requiredVariables = super.getVariables();
    requiredVariables.add(Variables.CONDITION);
    
    if (relevantVariables != null) {
      for (String relevantVariableDescriptor : relevantVariables) {
        if (relevantVariableDescriptor != null) {
          // Only the first line of a descriptor names the variable; any further lines are not read
          // here.
          String[] relevantVariableDescriptorLines = relevantVariableDescriptor.split("\\n");
          if (relevantVariableDescriptorLines.length > 0) {
            String relevantVariableName = relevantVariableDescriptorLines[0];
            // Example: the first line "%temp()" loses its leading % to become "temp()", and the
            // check below turns it into key "temp" of type LIST; "%temp" alone would give an
            // OBJECT key "temp".
            if (relevantVariableName.startsWith("%")) {
              relevantVariableName = relevantVariableName.substring(1);
            }
            
            // a trailing "()" marks a list variable
            boolean list = false;
            if (relevantVariableName.endsWith("()")) {
              relevantVariableName = relevantVariableName.substring(0, relevantVariableName.length() - 2);
              list = true;
            }
            
            // A name that appears twice is added twice; whether that yields one or two entries
            // depends on the returned set and SettingKey's equality.
            requiredVariables.add(new SettingKey(relevantVariableName, list ? SettingKey.ValueType.LIST : SettingKey.ValueType.OBJECT));
          }
        }
      }
    }

    return requiredVariables;
  }
}
