/*
 * Lets a user pick an installed event plugin, configure it through the plugin's own edit screen,
 * and run the trigger's flows when that plugin later reports a match. The settings screen keeps
 * the pending configuration in a PluginTag on the configure button, and saveSettingsView copies it
 * into this trigger's fields. Once registered, the trigger listens for the plugin's request-query
 * broadcast and answers with a query-condition intent, preferring the plugin's service and falling
 * back to its receiver. Only a reply code of 16 runs flows. writeXml and readXml persist the same
 * fields, including the plugin's bundle in two encodings.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils.PluginTag;
import ch.talnofen.ppam.androidautomagic.util.TaskerUtils.ResolveInfoAdapter;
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
 * Acts as both the stored trigger and its own listener: register adds this object to the service's
 * trigger listeners, and handleIntent is then called with broadcasts whose actions match
 * getActions.
 */
public class PluginEventTrigger extends Trigger implements TriggerListener {

  private static final Logger LOGGER = Logger.getLogger(PluginEventTrigger.class.getName());

  /**
   * Action filter returned by getActions. handleIntent tests the same string, so the two must stay
   * in step.
   */
  private static final String[] QUERY_ACTIONS = new String[]{
      "com.twofortyfouram.locale.intent.action.REQUEST_QUERY"
  };

  /**
   * Opaque configuration returned by the plugin's edit screen. It is sent back unchanged in every
   * query and may be null when nothing was configured.
   */
  private Bundle pluginBundle;

  /**
   * These start as empty strings, and equals, hashCode and handleIntent call methods on them
   * directly, so they must never be null. pluginPackage locates the query service or receiver, and
   * pluginClass is matched against the activity extra of incoming requests.
   */
  private String pluginLabel = "";
  private String pluginPackage = "";
  private String pluginClass = "";
  private String pluginBlurb = "";

  /**
   * Becomes true only through a successful edit result, carried over by saveSettingsView, or
   * through the stored XML value. While false, register shows an error and handleIntent ignores
   * requests.
   */
  private boolean configured = false;

  /**
   * Variable descriptions reported by the plugin, one per entry, with the variable name on the
   * first line of each. getVariables parses them. The list may be null.
   */
  private ArrayList<String> relevantVariables;

  /**
   * Snapshot of the plugins listed in the spinner, in the same order. handleActivityResult maps
   * the selected position through it, so initSettingsView must fill it before a configure result
   * arrives.
   */
  private ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();

  @Override
  public Disclaimer checkCompatibility(Context context) {
    // An empty list means no installed activity handles event editing. The returned INFO
    // disclaimer reports that, and null means there is nothing to report.
    List<ResolveInfo> resolveInfos = TaskerUtils.getEditEventActivities(context);
    final Disclaimer disclaimer;
    if (resolveInfos.isEmpty()) {
      disclaimer = new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getResources().getString(R.string.no_plugins_found));
    } else {
      disclaimer = null;
    }
    return disclaimer;
  }

  @Override
  public String getDefaultName(Context context) {
    return formatEventName(context, pluginLabel, pluginBlurb);
  }

  /**
   * Shared by the stored default name and the live name on the settings screen, so both format the
   * label and blurb the same way.
   */
  private String formatEventName(Context context, String pluginLabel, String pluginMessage) {
    return context.getResources().getString(R.string.trigger_local_plugin_event_default_name, pluginLabel, pluginMessage);
  }

  @Override
  public boolean register(ActionManagerService service) {
    // The listener is added before the configured check, so even an unconfigured trigger still
    // receives broadcasts. handleIntent then rejects them.
    service.addTriggerListener(this);

    if (configured) {
      ResolveInfo queryConditionReceiver = TaskerUtils.findQueryConditionReceiver(service, pluginPackage);
      ResolveInfo queryConditionService;
      final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
      // When this preference is set, the service lookup is skipped, which forces the
      // broadcast-receiver path below.
      if (sharedPreferences.getBoolean("disable_service_communication_for_plugins_workaround", false)) {
        queryConditionService = null;
      } else {
        queryConditionService = TaskerUtils.findQueryConditionService(service, pluginPackage);
      }

      // A service that the plugin declares takes priority over its receiver. The ResolveInfo must
      // also carry serviceInfo, because its package and name address the intent.
      if (queryConditionService != null && queryConditionService.serviceInfo != null) {
        final Intent queryConditionIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
        queryConditionIntent.setClassName(queryConditionService.serviceInfo.packageName, queryConditionService.serviceInfo.name);
        // The bundle goes out twice: flattened into the top-level extras and nested under the
        // bundle extra. The null check is needed because putExtras is not given a null bundle
        // here.
        if (pluginBundle != null) {
          queryConditionIntent.putExtras(pluginBundle);
        }
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 254);
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);
        // The reply to this first query is only logged, and no flows run. Flows run only for
        // queries sent from handleIntent.
        final PluginResultReceiver pluginResultReceiver = new PluginResultReceiver(AutomagicApplication.applicationContext, new net.dinglisch.android.tasker.a() {
          @Override
          public void a(final int code, final Bundle resultData) {
            if (LOGGER.isLoggable(Level.INFO)) {
              LOGGER.log(Level.INFO, LogFormatter.format(PluginEventTrigger.this) + " Plugin returned initial code " + TaskerUtils.describeState(code));
            }
          }
        });
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.EXTRA_RESULT_RECEIVER", pluginResultReceiver);

        TaskerUtils.sendIntent(service, queryConditionIntent);

      } else if (queryConditionReceiver != null && queryConditionReceiver.activityInfo != null) {
        // Receiver path: the same intent contents as the service path, but delivered as an ordered
        // broadcast so that the plugin can set a result code.
        final Intent queryConditionIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
        queryConditionIntent.setClassName(queryConditionReceiver.activityInfo.packageName, queryConditionReceiver.activityInfo.name);
        if (pluginBundle != null) {
          queryConditionIntent.putExtras(pluginBundle);
        }
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 254);
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(final Context context, final Intent intent) {
            final int resultCode = getResultCode();
            if (LOGGER.isLoggable(Level.INFO)) {
              LOGGER.log(Level.INFO, LogFormatter.format(PluginEventTrigger.this) + " Plugin returned initial code " + TaskerUtils.describeState(resultCode));
            }
          }
        };
        // The ordered broadcast starts with result code 18. If the plugin leaves the code
        // untouched, the final receiver logs 18.
        service.sendOrderedBroadcast(queryConditionIntent, null, receiver, null, 18, null, null);
      }

      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
      }
    } else {
      if (LOGGER.isLoggable(Level.INFO)) {
        LOGGER.log(Level.INFO, LogFormatter.format(this) + " plugin is not configured yet");
      }
      // The error names the flows that use this trigger, via getFlows, so the user can find what
      // needs configuring.
      service.showErrorNotification(
          service.getString(R.string.error_title),
          service.getString(R.string.plugin_in_trigger_must_be_configured_first, FormatUtils.joinNames(getFlows())),
          null, -1);
    }

    // Returns true whether or not the plugin is configured or any query target was found.
    return true;
  }

  @Override
  public void unregister(ActionManagerService service) {
    // Removes only the listener. Wake locks taken for queries already sent are still released by
    // their own callbacks.
    service.removeTriggerListener(this);
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  /**
   * Returns true only when the broadcast is a request query for this trigger's plugin class and
   * the trigger is enabled and configured. Matching intents are answered with a query-condition
   * intent, and this still returns true when neither a service nor a receiver is found.
   */
  @Override
  public boolean handleIntent(final ActionManagerService service, final BroadcastReceiver context, final Intent intent) {
    if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(intent.getAction())) {
      final String requestActivityClass = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY");
      // Several plugin triggers can share the action, so the activity extra names the plugin that
      // asked. An example: a request whose extra differs from pluginClass is left for other
      // listeners.
      if (!pluginClass.equals(requestActivityClass)) {
        return false;
      }

      if (!isEnabled()) {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
        }
        return false;
      }

      if (!configured) {
        if (LOGGER.isLoggable(Level.INFO)) {
          LOGGER.log(Level.INFO, LogFormatter.format(this) + " plugin is not configured -> not processing");
        }
        return false;
      }

      // Query targets are looked up again on every request, so a plugin installed or updated since
      // register is still found.
      final ResolveInfo queryConditionReceiver = TaskerUtils.findQueryConditionReceiver(service, pluginPackage);

      final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);

      ResolveInfo queryConditionService;
      if (sharedPreferences.getBoolean("disable_service_communication_for_plugins_workaround", false)) {
        queryConditionService = null;
      } else {
        queryConditionService = TaskerUtils.findQueryConditionService(service, pluginPackage);
      }

      if (queryConditionService != null && queryConditionService.serviceInfo != null) {
        // Any pass-through data in the request is copied into the query unchanged, so the plugin
        // can link its reply to its own request.
        Bundle extras = intent.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
        final Intent queryConditionIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
        queryConditionIntent.setClassName(queryConditionService.serviceInfo.packageName, queryConditionService.serviceInfo.name);
        if (pluginBundle != null) {
          queryConditionIntent.putExtras(pluginBundle);
        }
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 254);
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);
        if (extras != null) {
          queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", extras);
        }

        // The service path gets the reply through a PluginResultReceiver callback, while the
        // receiver path below reads the code of an ordered broadcast. Both paths run flows only on
        // code 16.
        sendQueryCondition(service, queryConditionIntent);

      } else if (queryConditionReceiver != null && queryConditionReceiver.activityInfo != null) {
        Bundle extras = intent.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
        final Intent queryConditionIntent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
        queryConditionIntent.setClassName(queryConditionReceiver.activityInfo.packageName, queryConditionReceiver.activityInfo.name);
        if (pluginBundle != null) {
          queryConditionIntent.putExtras(pluginBundle);
        }
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pluginBlurb);
        queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 254);
        queryConditionIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);
        if (extras != null) {
          queryConditionIntent.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", extras);
        }

        sendQueryBroadcast(service, queryConditionIntent);
      }

      return true;
    }

    return false;
  }

  /**
   * Holds a partial wake lock from sending until the plugin's callback has been handled, so the
   * device stays awake while the reply is pending and flows start.
   */
  private void sendQueryCondition(ActionManagerService service, Intent queryConditionIntent) {
    final PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
    // The tag includes the formatted trigger, which ties the wake lock to this trigger in the
    // tracker and in log output.
    final String intentId = "AM:" + LogFormatter.format(this);
    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentId);
    final WakeLockTracker wakeLockTracker = new WakeLockTracker(service, wakeLock, intentId);
    wakeLockTracker.acquire();
    final PluginResultReceiver pluginResultReceiver = new PluginResultReceiver(AutomagicApplication.applicationContext, new net.dinglisch.android.tasker.a() {
      @Override
      public void a(final int code, final Bundle resultData) {
        try {
          if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(PluginEventTrigger.this) + " Plugin returned code " + TaskerUtils.describeState(code));
          }
          // Any other code is only logged. The finally block still releases the wake lock for it.
          if (code == 16) {
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormatter.format(PluginEventTrigger.this) + " action matches, executing flows");
            }
            ExecutionContext executionContext = new ExecutionContext(service);
            // Variables start from the global variables and this trigger, and the plugin's result
            // data adds its own values on top before the flows run.
            Variables variables = new Variables(service.getGlobalVariables(), PluginEventTrigger.this);
            TaskerUtils.addTaskerVariables(variables, resultData);

            executeFlows(executionContext, PluginEventTrigger.this, variables);
          }
        } finally {
          // The release sits in finally, so an exception while building variables or running flows
          // cannot leave the lock held.
          wakeLockTracker.release(true, false);
        }
      }
    });
    queryConditionIntent.putExtra("net.dinglisch.android.tasker.EXTRA_RESULT_RECEIVER", pluginResultReceiver);
    TaskerUtils.sendIntent(service, queryConditionIntent);
  }

  /**
   * Receiver counterpart of sendQueryCondition. The wake lock is released when the ordered
   * broadcast's final receiver runs.
   */
  private void sendQueryBroadcast(ActionManagerService service, Intent queryConditionIntent) {
    final PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
    final String intentId = "AM:" + LogFormatter.format(this);
    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentId);
    final WakeLockTracker wakeLockTracker = new WakeLockTracker(service, wakeLock, intentId);
    wakeLockTracker.acquire();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        try {
          // This is the code the plugin's receiver set. If it set none, it is the initial 18
          // passed to sendOrderedBroadcast, which does not run flows.
          final int resultCode = getResultCode();

          if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormatter.format(PluginEventTrigger.this) + " Plugin returned code " + TaskerUtils.describeState(resultCode));
          }
          if (resultCode == 16) {
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormatter.format(PluginEventTrigger.this) + " action matches, executing flows");
            }
            ExecutionContext executionContext = new ExecutionContext(service);
            Variables variables = new Variables(service.getGlobalVariables(), PluginEventTrigger.this);
            // getResultExtras(false) returns the extras the plugin attached to the result and does
            // not create an empty bundle when there are none.
            TaskerUtils.addTaskerVariables(variables, getResultExtras(false));

            executeFlows(executionContext, PluginEventTrigger.this, variables);
          }
        } finally {
          wakeLockTracker.release(true, false);
        }
      }
    };
    service.sendOrderedBroadcast(queryConditionIntent, null, receiver, null, 18, null, null);
  }

  /**
   * Returns the shared static array itself, so callers must not modify it.
   */
  @Override
  public String[] getActions() {
    return QUERY_ACTIONS;
  }

  /**
   * Writes the tags in the order readXml expects. In particular, pluginBundle comes before
   * pluginBundleData, because the reader uses the second only when the first failed.
   */
  @Override
  public void writeXml(ActionManagerService service, final XmlSerializer serializer, final boolean forBackup) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "pluginLabel").text(pluginLabel).endTag("", "pluginLabel");
    serializer.startTag("", "pluginBlurb").text(pluginBlurb).endTag("", "pluginBlurb");
    serializer.startTag("", "pluginPackage").text(pluginPackage).endTag("", "pluginPackage");
    serializer.startTag("", "pluginClass").text(pluginClass).endTag("", "pluginClass");

    // No bundle tags are written for a null bundle, so reading it back keeps pluginBundle null.
    if (pluginBundle != null) {
      final Parcel parcel = Parcel.obtain();
      try {
        // First encoding: the bundle is written as a Parcel value and its raw bytes are
        // Base64-encoded. A failure is logged and skipped, so the rest of the trigger is still
        // written.
        parcel.writeValue(pluginBundle);
        final String bundleEncoded = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
        serializer.startTag("", "pluginBundle").text(bundleEncoded).endTag("", "pluginBundle");
      } catch (Exception e) {
        if (LOGGER.isLoggable(Level.SEVERE)) {
          LOGGER.log(Level.SEVERE, "Can not persist pluginBundle");
        }
      } finally {
        parcel.recycle();
      }

      // Second encoding, produced by TaskerUtils.serializeBundle, is stored as a fallback for when
      // the Parcel bytes cannot be read back.
      try {
        final String bundleEncoded = Base64.encodeToString(TaskerUtils.serializeBundle(pluginBundle), Base64.DEFAULT);
        serializer.startTag("", "pluginBundleData").text(bundleEncoded).endTag("", "pluginBundleData");
      } catch (Exception e) {
        if (LOGGER.isLoggable(Level.SEVERE)) {
          LOGGER.log(Level.SEVERE, "Can not persist pluginBundleData");
        }
      }
    }

    // The configured flag is stored explicitly, so a trigger reloaded without configuration still
    // reports the error on register.
    serializer.startTag("", "configured").text(String.valueOf(configured)).endTag("", "configured");

    // Entries are joined into one field by ListParser.joinFields, and readXml splits them again
    // with parseLine.
    if (relevantVariables != null) {
      serializer.startTag("", "relevantVariables").text(ListParser.joinFields(relevantVariables)).endTag("", "relevantVariables");
    }
  }

  /**
   * Reads child elements until the end of the trigger element or of the document. Elements that
   * are absent or empty produce no text event, so those fields keep their current values.
   */
  @Override
  public void readXml(ActionManagerService service, final XmlPullParser parser, final ImportState importState) throws IOException, XmlPullParserException {
    String tagName = null;

    while (true) {
      int eventType = parser.next();

      switch (eventType) {
        case XmlPullParser.END_DOCUMENT:
          return;
        // The current tag name is remembered until its end tag, so text is assigned only to the
        // element it belongs to. Whitespace between elements arrives with a null tag name and is
        // ignored.
        case XmlPullParser.START_TAG:
          tagName = parser.getName();
          break;
        case XmlPullParser.TEXT:
          final String text = parser.getText();

          if (tagName != null) {
            if ("useDefaultName".equals(tagName)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(tagName)) {
              name = text;
            } else if ("pluginLabel".equals(tagName)) {
              pluginLabel = text;
            } else if ("pluginBlurb".equals(tagName)) {
              pluginBlurb = text;
            } else if ("pluginPackage".equals(tagName)) {
              pluginPackage = text;
            } else if ("pluginClass".equals(tagName)) {
              pluginClass = text;
            } else if ("pluginBundle".equals(tagName)) {
              // Reverses the writeXml Parcel encoding: Base64 to bytes, unmarshall, rewind to
              // position 0, then readValue with this class's loader.
              byte[] bundleEncoded = Base64.decode(text, Base64.DEFAULT);
              final Parcel parcel = Parcel.obtain();
              try {
                parcel.unmarshall(bundleEncoded, 0, bundleEncoded.length);
                parcel.setDataPosition(0);
                pluginBundle = (Bundle) parcel.readValue(PluginEventTrigger.class.getClassLoader());
                if (pluginBundle != null) {
                  // unparcels the bundle so that unreadable content fails here
                  final Intent intent = new Intent();
                  intent.putExtras(pluginBundle);
                }
              } catch (Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                  LOGGER.log(Level.SEVERE, "Could not read pluginBundle", e);
                }
                // On failure the bundle is reset and the import state's depth is raised. A later
                // successful pluginBundleData read lowers it again.
                pluginBundle = null;
                importState.incrementDepth();
              } finally {
                parcel.recycle();
              }
            } else if ("pluginBundleData".equals(tagName)) {
              // The fallback is only used when the Parcel form yielded no bundle. This works
              // because writeXml emits pluginBundle first.
              if (pluginBundle == null) {
                final byte[] pluginBundleData = Base64.decode(text, Base64.DEFAULT);
                try {
                  pluginBundle = TaskerUtils.deserializeBundle(pluginBundleData);
                  importState.decrementDepth();
                } catch (Exception e) {
                  if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Could not read pluginBundleData", e);
                  }
                }
              }
            } else if ("configured".equals(tagName)) {
              configured = Boolean.parseBoolean(text);
            } else if ("relevantVariables".equals(tagName)) {
              try {
                relevantVariables = ListParser.parseLine(text);
              } catch (Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                  LOGGER.log(Level.SEVERE, "Could not read relevant variables", e);
                }
              }
            }
          }

          break;
        // Clearing the tag name here keeps text after an element from being taken as that
        // element's value.
        case XmlPullParser.END_TAG:
          tagName = null;
          if ("trigger".equals(parser.getName())) {
            return;
          }
          break;
      }
    }
  }

  /**
   * Builds the plugin picker and configure button. The button's tag holds the pending
   * configuration until saveSettingsView copies it. The trigger parameter is the one being edited,
   * and its settings seed the tag only when it is a PluginEventTrigger.
   */
  @Override
  public void initSettingsView(final TriggerActivity context, final ViewGroup viewGroup, final Trigger2 trigger) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.trigger_plugin_event, viewGroup);

    final Spinner spinner = (Spinner) viewGroup.findViewById(R.id.plugin_spinner);
    final Button configureButton = (Button) viewGroup.findViewById(R.id.configure_button);
    final TextView helpTextView = (TextView) viewGroup.findViewById(R.id.plugin_provided_variables_text_view);

    final PackageManager packageManager = context.getPackageManager();
    // infos backs the spinner adapter, the click and selection listeners and the resolveInfos
    // snapshot, so a position means the same plugin in all of them.
    final List<ResolveInfo> infos = TaskerUtils.getEditEventActivities(context);
    resolveInfos = new ArrayList<>(infos);
    final List<String> resolveInfoNames = new ArrayList<>();
    for (ResolveInfo resolveInfo : infos) {
      String name = String.valueOf(resolveInfo.loadLabel(packageManager));
      resolveInfoNames.add(name);
    }

    final ResolveInfoAdapter arrayAdapter = new ResolveInfoAdapter(context, android.R.layout.simple_spinner_item, infos);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(arrayAdapter);

    if (trigger instanceof PluginEventTrigger) {
      PluginEventTrigger pluginEventTrigger = (PluginEventTrigger) trigger;

      configureButton.setTag(new PluginTag(pluginEventTrigger.pluginLabel, pluginEventTrigger.pluginBlurb, pluginEventTrigger.pluginPackage, pluginEventTrigger.pluginClass, pluginEventTrigger.pluginBundle, -1, pluginEventTrigger.relevantVariables, pluginEventTrigger.configured));
      // The stored plugin is found by its label, not by package or class. An example: when the
      // label is absent, the code selects position 0.
      int index = resolveInfoNames.indexOf(pluginEventTrigger.pluginLabel);
      spinner.setSelection(index == -1 ? 0 : index);
      TaskerUtils.showHelpText(configureButton, helpTextView);
    } else {
      configureButton.setTag(new PluginTag("", "", "", "", null, -1, null, false));
      spinner.setSelection(0);
      TaskerUtils.showHelpText(configureButton, helpTextView);
    }

    // With no plugins installed, the controls are disabled so that no listener indexes into the
    // empty list.
    if (resolveInfoNames.isEmpty()) {
      spinner.setEnabled(false);
      configureButton.setEnabled(false);
    }

    // Opens the selected plugin's edit activity, passing the tag's current blurb and bundle so the
    // plugin can show the existing settings.
    configureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int selectedItemPosition = spinner.getSelectedItemPosition();
        if (selectedItemPosition != Spinner.INVALID_POSITION) {
          final ResolveInfo selectedResolveInfo = infos.get(selectedItemPosition);

          final Intent editEventIntent = new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT");
          editEventIntent.setClassName(Preconditions.requireNonNull(selectedResolveInfo.activityInfo).packageName, selectedResolveInfo.activityInfo.name);

          final PluginTag tag = (PluginTag) configureButton.getTag();
          editEventIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", tag.title);
          editEventIntent.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 254);
          TaskerUtils.putRelevantVariables(editEventIntent);

          if (tag.extras != null) {
            editEventIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", tag.extras);
          }

          editEventIntent.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Automagic");

          // Request code 9 is what handleActivityResult checks, so both must use the same value.
          ActivityLauncher.startActivityForResultSafely(context, editEventIntent, 9);
        }
      }
    });

    // When the selected plugin's label differs from the tag, the tag is replaced with an
    // unconfigured one, dropping the bundle, blurb and variables. When it matches, as on the first
    // callback after restoring a saved selection, the existing configuration is kept.
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        PluginTag tag = (PluginTag) configureButton.getTag();
        int selectedItemPosition = spinner.getSelectedItemPosition();
        ResolveInfo selectedResolveInfo = infos.get(selectedItemPosition);
        String pluginName = String.valueOf(selectedResolveInfo.loadLabel(packageManager));
        // A null tag is treated as an empty name, so any real label replaces it.
        if (!pluginName.equals(tag == null ? "" : tag.name)) {
          configureButton.setTag(new TaskerUtils.PluginTag(pluginName, "", Preconditions.requireNonNull(selectedResolveInfo.activityInfo).packageName, Preconditions.requireNonNull(selectedResolveInfo.activityInfo.name), null, -1, null, false));
          TaskerUtils.showHelpText(configureButton, helpTextView);
          context.setDefaultName(formatEventName(context, ((PluginTag) configureButton.getTag()).name, ((PluginTag) configureButton.getTag()).title));
        }
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
        // nothing
      }
    });

    // Sets the initial default name from whichever tag was set above. The selection listener may
    // update it later.
    context.setDefaultName(formatEventName(context, ((PluginTag) configureButton.getTag()).name, ((PluginTag) configureButton.getTag()).title));
  }

  /**
   * Handles the result of the edit activity started with request code 9. A cancelled result, or
   * one without data, leaves the button's tag and its configuration unchanged.
   */
  @Override
  public void handleActivityResult(final TriggerActivity context, final ViewGroup viewGroup, final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 9) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        // A missing blurb becomes an empty string, so formatEventName and the stored pluginBlurb
        // stay non-null.
        String blurb = Preconditions.firstNonNull(data.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"), "");
        Bundle bundle = data.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Configure result: " + data + ", bundle: " + ObjectDumper.describe(data.getExtras()));
        }
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Plugin blurb: " + blurb + ", bundle: " + ObjectDumper.describe(bundle));
        }

        // The plugin may list the variables it provides. When it does not, relevantVariables stays
        // null and getVariables adds nothing.
        String[] relevantVariablesArray = data.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
        ArrayList<String> relevantVariables = null;
        if (relevantVariablesArray != null) {
          relevantVariables = new ArrayList<>(Arrays.asList(relevantVariablesArray));
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Plugin relevant variables: " + relevantVariables);
          }
        }

        final Spinner spinner = (Spinner) viewGroup.findViewById(R.id.plugin_spinner);
        final Button configureButton = (Button) viewGroup.findViewById(R.id.configure_button);
        final TextView helpTextView = (TextView) viewGroup.findViewById(R.id.plugin_provided_variables_text_view);

        int selectedItemPosition = spinner.getSelectedItemPosition();
        // The position is mapped through resolveInfos, not the local infos of initSettingsView.
        // Both hold the same list in the same order.
        final ResolveInfo selectedResolveInfo = resolveInfos.get(selectedItemPosition);

        String pluginPackage = Preconditions.requireNonNull(selectedResolveInfo.activityInfo).packageName;
        String pluginClass = Preconditions.requireNonNull(selectedResolveInfo.activityInfo.name);
        String pluginName = String.valueOf(selectedResolveInfo.loadLabel(context.getPackageManager()));
        // This is the only place a tag is built with the configured flag true. It combines the
        // selected plugin's identity with the returned blurb, bundle and variables.
        configureButton.setTag(new TaskerUtils.PluginTag(pluginName, blurb, pluginPackage, pluginClass, bundle, -1, relevantVariables, true));
        TaskerUtils.showHelpText(configureButton, helpTextView);
        context.setDefaultName(formatEventName(context, ((PluginTag) configureButton.getTag()).name, ((PluginTag) configureButton.getTag()).title));
      }
    }
  }

  /**
   * Clears the plugin snapshot that initSettingsView repopulates.
   */
  @Override
  public void createSettingsView(final TriggerActivity context, final LinearLayout viewGroup) {
    resolveInfos.clear();
  }

  /**
   * Copies the pending configuration from the button's tag into the trigger. PluginTag fields are
   * reused as follows: message holds the package, url the activity class, helpLines the relevant
   * variables, and enabled the configured flag.
   */
  @Override
  public void saveSettingsView(final ViewGroup viewGroup) {
    Button configureButton = (Button) viewGroup.findViewById(R.id.configure_button);
    PluginTag tag = (PluginTag) configureButton.getTag();
    pluginLabel = tag.name;
    pluginBlurb = tag.title;
    pluginPackage = tag.message;
    pluginClass = tag.url;
    pluginBundle = tag.extras;
    relevantVariables = tag.helpLines;
    configured = tag.enabled;
  }

  /**
   * Compares the same fields that hashCode combines, plus the superclass state. The resolveInfos
   * snapshot is excluded from both.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    final PluginEventTrigger that = (PluginEventTrigger) o;

    if (configured != that.configured) return false;
    if (!pluginBlurb.equals(that.pluginBlurb)) return false;
    if (pluginBundle != null ? !pluginBundle.equals(that.pluginBundle) : that.pluginBundle != null) return false;
    if (!pluginClass.equals(that.pluginClass)) return false;
    if (!pluginLabel.equals(that.pluginLabel)) return false;
    if (!pluginPackage.equals(that.pluginPackage)) return false;
    return !(relevantVariables != null ? !relevantVariables.equals(that.relevantVariables) : that.relevantVariables != null);
  }

  /**
   * Combines each field with the usual multiply-by-31 step. Nullable fields contribute 0 when null
   * and configured contributes 1 or 0, matching the null handling in equals.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + pluginLabel.hashCode();
    result = 31 * result + pluginBlurb.hashCode();
    result = 31 * result + pluginPackage.hashCode();
    result = 31 * result + pluginClass.hashCode();
    result = 31 * result + (pluginBundle != null ? pluginBundle.hashCode() : 0);
    result = 31 * result + (configured ? 1 : 0);
    result = 31 * result + (relevantVariables != null ? relevantVariables.hashCode() : 0);
    return result;
  }

  /**
   * Adds one setting key per relevant variable to the superclass's variables. An example:
   * "%loc()\nLocation list" becomes key "loc" of type LIST, while "%temp" becomes "temp" of type
   * OBJECT.
   */
  @Override
  public Set<SettingKey> getVariables() {
    final Set<SettingKey> providedVariables = super.getVariables();
    if (relevantVariables != null) {
      for (final String variable : relevantVariables) {
        if (variable != null) {
          // Only the first line names the variable, and any further lines are ignored here.
          final String[] split = variable.split("\\n");
          if (split.length > 0) {
            String name = split[0];
            // The leading percent sign is stripped, so keys are stored without it.
            if (name.startsWith("%")) {
              name = name.substring(1);
            }
            final boolean array;
            // A trailing "()" marks a list variable. The two characters are removed and the key is
            // typed as LIST.
            if (name.endsWith("()")) {
              name = name.substring(0, name.length() - 2);
              array = true;
            } else {
              array = false;
            }

            providedVariables.add(new SettingKey(name, array ? SettingKey.ValueType.LIST : SettingKey.ValueType.OBJECT));
          }
        }
      }
    }
    return providedVariables;
  }
}
