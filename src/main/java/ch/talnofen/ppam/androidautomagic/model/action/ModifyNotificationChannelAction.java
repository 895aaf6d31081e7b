/*
 * Defines a flow action that changes the settings of one notification channel belonging to another
 * app, together with its editor, its XML form and its equality. Running it requires API 26 or
 * later, a live NotificationDetectorService instance and at least one companion device
 * association. In a background task it then resolves the package name and channel ID against the
 * flow context, applies the stored importance, badge, lock screen, Do Not Disturb, sound,
 * vibration and light settings to each matching channel, and reports the outcome through
 * flow.actionFinished. The fields are the shared state: readXml and readEditorView fill them, and
 * writeXml and execution read them. The editor keeps the chosen sound URI as a tag on the sound
 * text field, and picker results return to onActivityResult under request codes 24 and 5.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.PriorityLevel;
import ch.talnofen.ppam.androidautomagic.model.VisibilityLevel;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.CompanionDeviceUtil;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class ModifyNotificationChannelAction extends Action {

  private static final Logger logger = Logger.getLogger(ModifyNotificationChannelAction.class.getName());

  /**
   * Target package and channel ID are stored exactly as typed; they are resolved against the flow
   * context only when the action runs, so the saved text stays unresolved.
   */
  private String packageName = "";
  private String channelId = "";
  /**
   * The getValue() results of these enums are passed to the channel setters, and their name()
   * forms are what writeXml stores and readXml parses back.
   */
  private PriorityLevel importance = PriorityLevel.DEFAULT;
  private boolean showBadge = true;
  private boolean bypassDnd = false;
  private VisibilityLevel lockscreenVisibility = VisibilityLevel.VISIBILITY_PRIVATE;
  /**
   * A null sound stands for the default notification sound. Execution substitutes that sound at
   * run time, and writeXml expresses the null by leaving out the sound element.
   */
  private Uri sound = null;
  private boolean enableVibration = true;
  private boolean enableLights = true;

  /**
   * Returns a warning disclaimer below API 26, where execute always fails, and null otherwise,
   * meaning no disclaimer is shown.
   */
  @Override
  public Disclaimer createDefaultSettings(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)"));
    }

    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, packageName, channelId, importance);
  }

  /**
   * Fills the default-name string resource with the package, the channel and a localized
   * importance label. For importance DEFAULT the label key is
   * NotificationChannelImportance.DEFAULT. The editor calls this with live control values, and
   * getDefaultName calls it with the saved fields.
   */
  protected String buildDefaultName(Context context, String packageName, String channelId, PriorityLevel importance) {
    return context.getResources().getString(R.string.action_modify_notification_channel_default_name, packageName, channelId, LocalizedLabels.getLabel("NotificationChannelImportance." + importance.name()));
  }

  /**
   * Checks the preconditions in order and finishes the action with an ActionException at the first
   * one that fails, so a failing check never starts background work. Only when all of them pass
   * does runWithCompanionDevice report the result.
   */
  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 8.0 (Oreo, API 26)");
      }

      flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(service.getString(R.string.action_does_not_work_prior_to_api_version, "8.0 (Oreo, API 26)")), executionContext);
      return;
    }

    // The service publishes itself in a static field; null means the notification listener is not
    // connected, and the channel calls below go through it.
    final NotificationDetectorService detector = NotificationDetectorService.instance;
    if (detector == null) {
      flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("Notification detector service is not running, please activate"), executionContext);
      return;
    }

    runWithCompanionDevice(flow, flowContext, connection, (ActionElement) item, executionContext, service, detector);
  }

  /**
   * Reading or updating another app's channels through a notification listener requires an
   * associated companion device. An empty association list therefore ends the action with an error
   * before any background work starts.
   */
  private void runWithCompanionDevice(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final ActionElement element, final ExecutionContext executionContext, final ActionManagerService service, final NotificationDetectorService detector) {
    final CompanionDeviceManager deviceManager = (CompanionDeviceManager) service.getSystemService(Context.COMPANION_DEVICE_SERVICE);
    if (deviceManager.getAssociations().isEmpty()) {
      flow.actionFinished(flowContext, connection, element, this, new ActionException("No companion device associated, please associate"), executionContext);
      return;
    }

    // The channel lookup and update run in doInBackground, and onFinished then reports a single
    // outcome to the flow.
    new BackgroundTask2<Object>() {
      @Override
      public Object doInBackground() {
        // Resolution happens here, at run time, so each execution can target a different package
        // or channel depending on the flow context.
        final String resolvedPackageName = VariableResolver.formatWithFlowContext(flowContext, packageName);
        final String resolvedChannelId = VariableResolver.formatWithFlowContext(flowContext, channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          final List<NotificationChannel> notificationChannels = detector.getNotificationChannels(resolvedPackageName, Process.myUserHandle());
          // Every channel whose ID equals the resolved one is changed. If none matches, nothing is
          // updated and the action still finishes without an error.
          for (final NotificationChannel notificationChannel : notificationChannels) {
            if (notificationChannel.getId().equals(resolvedChannelId)) {
              // All stored settings are applied together and overwrite the channel's current
              // values, not only the ones the user touched in the editor.
              notificationChannel.setImportance(importance.getValue());
              notificationChannel.setShowBadge(showBadge);
              notificationChannel.setLockscreenVisibility(lockscreenVisibility.getValue());
              notificationChannel.setBypassDnd(bypassDnd);
              // A null sound becomes the default notification ringtone URI, so a saved default
              // follows whatever the device default is when the action runs.
              notificationChannel.setSound(sound != null ? sound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
              notificationChannel.enableVibration(enableVibration);
              notificationChannel.enableLights(enableLights);
              // Changes to the channel object take effect only once it is passed back through this
              // call.
              detector.updateNotificationChannel(resolvedPackageName, Process.myUserHandle(), notificationChannel);
            }
          }
        }

        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // Called for its side effect: any Throwable it raises, including one coming from the
          // background work, sends control to the catch block.
          getResult();

          // A null exception tells the flow the action succeeded.
          flow.actionFinished(flowContext, connection, element, ModifyNotificationChannelAction.this, null, executionContext);

        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, ModifyNotificationChannelAction.this), e);
          }
          // Every failure is reported with the same message whatever its cause; the original
          // Throwable is kept as the cause and logged above.
          flow.actionFinished(flowContext, connection, element, ModifyNotificationChannelAction.this, new ActionException("Operation not supported on this device", e), executionContext);
        }
      }
    }.start();
  }

  /**
   * Writes one element per setting, with enums written by name() and booleans as true or false.
   * readXml matches elements by tag name, so their order is not significant for reading back.
   */
  @Override
  public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean uniqueIds)
      throws IOException {

    // useDefaultName and name belong to the base class state but are written here alongside this
    // action's own settings.
    xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    xmlSerializer.startTag("", "name").text(name).endTag("", "name");

    xmlSerializer.startTag("", "packageName").text(packageName).endTag("", "packageName");
    xmlSerializer.startTag("", "channelId").text(channelId).endTag("", "channelId");
    xmlSerializer.startTag("", "importance").text(importance.name()).endTag("", "importance");
    xmlSerializer.startTag("", "showBadge").text(String.valueOf(showBadge)).endTag("", "showBadge");
    xmlSerializer.startTag("", "lockscreenVisibility").text(lockscreenVisibility.name()).endTag("", "lockscreenVisibility");
    xmlSerializer.startTag("", "bypassDnd").text(String.valueOf(bypassDnd)).endTag("", "bypassDnd");
    // The sound element is written only for a non-null sound. On reading, an absent element leaves
    // sound at its current value, which is null for a new action.
    if (sound != null) {
      xmlSerializer.startTag("", "sound").text(String.valueOf(sound)).endTag("", "sound");
    }
    xmlSerializer.startTag("", "enableVibration").text(String.valueOf(enableVibration)).endTag("", "enableVibration");
    xmlSerializer.startTag("", "enableLights").text(String.valueOf(enableLights)).endTag("", "enableLights");
  }

  /**
   * Reads child elements until the closing action element or the end of the document. Text is
   * assigned only while a start tag is open, because END_TAG clears currentTag, so whitespace
   * between elements is ignored. Unknown tags are skipped.
   */
  @Override
  public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState)
      throws IOException, XmlPullParserException {

    String currentTag = null;

    while (true) {
      int eventType = xmlPullParser.next();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          currentTag = xmlPullParser.getName();
          break;

        case XmlPullParser.END_TAG:
          // Stops at the closing action element and leaves the rest of the document unread.
          if ("action".equals(xmlPullParser.getName())) {
            return;
          }
          currentTag = null;
          break;

        case XmlPullParser.TEXT:
          String text = xmlPullParser.getText();

          // An element with no text produces no TEXT event, so the matching field keeps its
          // previous value.
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              this.useDefaultName = Boolean.parseBoolean(text);

            } else if ("name".equals(currentTag)) {
              this.name = text;

            } else if ("packageName".equals(currentTag)) {
              packageName = text;

            } else if ("channelId".equals(currentTag)) {
              channelId = text;

            } else if ("importance".equals(currentTag)) {
              // Enum valueOf throws IllegalArgumentException for a name that matches no constant,
              // and that exception propagates out of readXml.
              importance = PriorityLevel.valueOf(text);

            } else if ("showBadge".equals(currentTag)) {
              showBadge = Boolean.parseBoolean(text);

            } else if ("lockscreenVisibility".equals(currentTag)) {
              lockscreenVisibility = VisibilityLevel.valueOf(text);

            } else if ("bypassDnd".equals(currentTag)) {
              bypassDnd = Boolean.parseBoolean(text);

            } else if ("sound".equals(currentTag)) {
              // Parses the string that writeXml produced with String.valueOf.
              sound = Uri.parse(text);

            } else if ("enableVibration".equals(currentTag)) {
              enableVibration = Boolean.parseBoolean(text);

            } else if ("enableLights".equals(currentTag)) {
              enableLights = Boolean.parseBoolean(text);
            }
          }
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
   * Inflates the editor and fills it from config when config is an instance of this class. It
   * shows setup hints for the notification listener and the companion association, and wires
   * listeners that keep the default name current and pick a channel and a sound. The sound field
   * displays a title, while its R.id.uri tag holds the URI that readEditorView stores.
   */
  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig config) {
    LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_modify_notification_channel, viewGroup);

    final TextView notificationDetectorTextView = viewGroup.findViewById(R.id.enable_notification_detector_text_view);
    final TextView associateDeviceTextView = viewGroup.findViewById(R.id.associate_companion_device_text_view);

    final EditText packageNameEditText = viewGroup.findViewById(R.id.package_name_edit_text);
    final Button packageNameButton = viewGroup.findViewById(R.id.package_name_button);
    final EditText channelEditText = viewGroup.findViewById(R.id.notification_channel_id_edit_text);
    final Button channelButton = viewGroup.findViewById(R.id.notification_channel_id_button);
    final Spinner importanceSpinner = viewGroup.findViewById(R.id.importance_spinner);
    SpinnerUtils.populateEnumSpinner(actionActivity, importanceSpinner, "NotificationChannelImportance.", PriorityLevel.class);
    final EditText soundEditText = viewGroup.findViewById(R.id.builtin_sound_name_edit_text);
    final Button selectSoundButton = viewGroup.findViewById(R.id.builtin_sound_picker_button);
    final Spinner lockscreenVisibilitySpinner = viewGroup.findViewById(R.id.lockscreen_visibility_spinner);
    SpinnerUtils.populateEnumSpinner(actionActivity, lockscreenVisibilitySpinner, "NotificationChannelLockscreenVisibility.", VisibilityLevel.class);
    final CheckBox showBadgeCheckBox = viewGroup.findViewById(R.id.show_badge_check_box);
    final CheckBox bypassDndCheckBox = viewGroup.findViewById(R.id.bypass_dnd_check_box);
    final CheckBox vibrateDeviceCheckBox = viewGroup.findViewById(R.id.vibrate_check_box);
    final CheckBox ledCheckBox = viewGroup.findViewById(R.id.flash_led_check_box);

    // Starts as the default label; it is replaced below only when config has a sound whose
    // ringtone can be loaded.
    soundEditText.setText(actionActivity.getString(R.string.text_default));

    if (config instanceof ModifyNotificationChannelAction) {
      final ModifyNotificationChannelAction action = (ModifyNotificationChannelAction) config;

      packageNameEditText.setText(action.packageName);
      channelEditText.setText(action.channelId);
      // Spinner position i is treated as values()[i], the same mapping that readEditorView and the
      // listeners use to turn a position back into a constant.
      importanceSpinner.setSelection(Arrays.asList(PriorityLevel.values()).indexOf(action.importance));
      lockscreenVisibilitySpinner.setSelection(Arrays.asList(VisibilityLevel.values()).indexOf(action.lockscreenVisibility));

      // The tag is set even when no ringtone title can be found, so the saved URI survives an edit
      // that leaves the sound alone.
      soundEditText.setTag(R.id.uri, action.sound);
      if (action.sound != null) {
        final Ringtone ringtone = RingtoneManager.getRingtone(actionActivity, action.sound);
        if (ringtone != null) {
          soundEditText.setText(ringtone.getTitle(actionActivity));
        }
      }

      showBadgeCheckBox.setChecked(action.showBadge);
      bypassDndCheckBox.setChecked(action.bypassDnd);
      vibrateDeviceCheckBox.setChecked(action.enableVibration);
      ledCheckBox.setChecked(action.enableLights);
    }

    // Below API 26 the action cannot run, so neither setup hint is shown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      notificationDetectorTextView.setVisibility(View.GONE);
      associateDeviceTextView.setVisibility(View.GONE);
    } else {
      // The hint is visible only while the detector is not running, and tapping it opens the
      // notification listener settings.
      notificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
      notificationDetectorTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ActivityLauncher.openNotificationListenerSettings(actionActivity);
        }
      });

      associateDeviceTextView.setVisibility(CompanionDeviceUtil.isAssociated(actionActivity) ? View.GONE : View.VISIBLE);
      associateDeviceTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(actionActivity)
              .setTitle(R.string.device_associate_title)
              .setMessage(R.string.device_associate_message)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // 24 is the request code that onActivityResult checks to refresh the association
                  // hint and confirm success.
                  CompanionDeviceUtil.requestAssociation(actionActivity, 24);
                }
              })
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              });
          builder.create().show();
        }
      });
    }

    // Both the text watcher and the spinner listener rebuild the default name from the current
    // package, channel and importance, so the name follows edits before they are saved. The lock
    // screen spinner gets no listener because that setting is not part of the name.
    final SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString(), channelEditText.getText().toString(), PriorityLevel.values()[importanceSpinner.getSelectedItemPosition()]));
      }
    };
    final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString(), channelEditText.getText().toString(), PriorityLevel.values()[importanceSpinner.getSelectedItemPosition()]));
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    };
    importanceSpinner.setOnItemSelectedListener(itemSelectedListener);

    ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), channelEditText);

    packageNameEditText.addTextChangedListener(simpleTextWatcher);
    channelEditText.addTextChangedListener(simpleTextWatcher);

    AppPicker.setupFilteredPackagePicker(actionActivity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY, false, packageNameEditText, null, false, packageNameButton);

    // Lists the channels of the package exactly as typed, without resolving expressions, and lets
    // the user pick one. A companion association is required first, and if the detector is not
    // running no dialog opens.
    channelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          if (!CompanionDeviceUtil.isAssociated(actionActivity)) {
            Toast.makeText(actionActivity, actionActivity.getString(R.string.please_associate_a_companion_device_first), Toast.LENGTH_LONG).show();
            return;
          }

          // A TreeMap keeps the dialog entries sorted by channel ID, each labelled with the
          // channel name. The current channel text is passed as the preselected entry.
          final TreeMap<String, String> channelMap = new TreeMap<>();
          final NotificationDetectorService detector = NotificationDetectorService.instance;
          if (detector != null) {
            final List<NotificationChannel> notificationChannels = detector.getNotificationChannels(packageNameEditText.getText().toString(), Process.myUserHandle());

            for (final NotificationChannel notificationChannel : notificationChannels) {
              channelMap.put(notificationChannel.getId(), notificationChannel.getName().toString());
            }

            SelectionDialogs.showMapSingleChoiceDialog(actionActivity, new SelectionDialogs.ItemChoiceListener() {
              @Override
              public void onItemChosen(String itemId) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                  return;
                }
                // Choosing a channel also copies its current settings into the controls, so saving
                // without further edits reapplies those same settings.
                channelEditText.setText(itemId);
                for (final NotificationChannel notificationChannel : notificationChannels) {
                  if (notificationChannel.getId().equals(itemId)) {
                    // The channel's raw importance and lock screen values are mapped back to enum
                    // constants with fromValue before their spinner positions are looked up.
                    importanceSpinner.setSelection(Arrays.asList(PriorityLevel.values()).indexOf(PriorityLevel.fromValue(notificationChannel.getImportance())));
                    lockscreenVisibilitySpinner.setSelection(Arrays.asList(VisibilityLevel.values()).indexOf(VisibilityLevel.fromValue(notificationChannel.getLockscreenVisibility())));

                    final Uri notificationChannelSound = notificationChannel.getSound();
                    // A null channel sound and the system default notification URI both map to the
                    // default label with a null tag, matching how execution treats a null sound.
                    // For any other URI whose ringtone cannot be loaded, the sound controls stay
                    // as they were.
                    if (notificationChannelSound != null) {
                      if (notificationChannelSound.equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
                        soundEditText.setText(actionActivity.getString(R.string.text_default));
                        soundEditText.setTag(R.id.uri, null);
                      } else {
                        final Ringtone ringtone = RingtoneManager.getRingtone(actionActivity, notificationChannelSound);
                        if (ringtone != null) {
                          soundEditText.setText(ringtone.getTitle(actionActivity));
                          soundEditText.setTag(R.id.uri, notificationChannelSound);
                        }
                      }
                    } else {
                      soundEditText.setText(actionActivity.getString(R.string.text_default));
                      soundEditText.setTag(R.id.uri, null);
                    }

                    showBadgeCheckBox.setChecked(notificationChannel.canShowBadge());
                    bypassDndCheckBox.setChecked(notificationChannel.canBypassDnd());
                    vibrateDeviceCheckBox.setChecked(notificationChannel.shouldVibrate());
                    ledCheckBox.setChecked(notificationChannel.shouldShowLights());

                    break;
                  }
                }
              }
            }, actionActivity.getString(R.string.notification_channels_label), channelMap, channelEditText.getText().toString());
          }

        } else {
          Toast.makeText(actionActivity, actionActivity.getString(R.string.action_not_supported_on_this_device), Toast.LENGTH_LONG).show();
        }
      }
    });

    // Opens the system ringtone picker limited to notification sounds, with no silent option. It
    // preselects the current URI, or the default notification sound when the tag is null, and its
    // result comes back to onActivityResult with request code 5.
    selectSoundButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, actionActivity.getResources().getString(R.string.select_sound_title));

        Uri existingUri = (Uri) soundEditText.getTag(R.id.uri);
        if (existingUri != null) {
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
        } else {
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 5);
      }
    });

    // Sets the default name once for the initial values, because the text watchers only fire on
    // later edits.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString(), channelEditText.getText().toString(), PriorityLevel.values()[importanceSpinner.getSelectedItemPosition()]));
  }

  /**
   * Refreshes the setup hints after the base update, so they reflect an association or listener
   * permission granted while the editor was open. Below API 26 the detector hint keeps the
   * visibility that createEditorView gave it.
   */
  @Override
  public void updateEditorWithSettings(ActionActivity actionActivity, LinearLayout linearLayout, ActionConfig config) {
    super.updateEditorWithSettings(actionActivity, linearLayout, config);

    final TextView associateDeviceTextView = linearLayout.findViewById(R.id.associate_companion_device_text_view);
    associateDeviceTextView.setVisibility((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !CompanionDeviceUtil.isAssociated(actionActivity) ? View.VISIBLE : View.GONE);

    final TextView notificationDetectorTextView = linearLayout.findViewById(R.id.enable_notification_detector_text_view);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Request code 24 marks a finished association request: the hint is refreshed and a success
   * dialog is shown. Request code 5 carries the ringtone picker's choice, and a result with no
   * data changes nothing.
   */
  @Override
  public void onActivityResult(final ActionActivity actionActivity, ViewGroup viewGroup, int requestCode, int resultCode, Intent data) {
    if (requestCode == 24 && resultCode == Activity.RESULT_OK) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        final TextView associateDeviceTextView = viewGroup.findViewById(R.id.associate_companion_device_text_view);
        associateDeviceTextView.setVisibility(CompanionDeviceUtil.isAssociated(actionActivity) ? View.GONE : View.VISIBLE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(actionActivity)
            .setTitle(R.string.device_associated_successfully_title)
            .setMessage(R.string.device_associated_successfully_message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });
        builder.create().show();
      }

    } else if (resultCode == Activity.RESULT_OK && requestCode == 5) {
      if (data != null) {
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

        final EditText soundEditText = viewGroup.findViewById(R.id.builtin_sound_name_edit_text);

        if (uri != null) {
          // The default notification URI, like a null pick, is stored as a null tag, so the saved
          // action keeps following the device default. Any other URI is kept only if a ringtone
          // for it can be loaded.
          if (uri.equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
            soundEditText.setText(actionActivity.getString(R.string.text_default));
            soundEditText.setTag(R.id.uri, null);
          } else {
            final Ringtone ringtone = RingtoneManager.getRingtone(actionActivity, uri);
            if (ringtone != null) {
              soundEditText.setText(ringtone.getTitle(actionActivity));
              soundEditText.setTag(R.id.uri, uri);
            }
          }
        } else {
          soundEditText.setText(actionActivity.getString(R.string.text_default));
          soundEditText.setTag(R.id.uri, null);
        }
      }
    }
  }

  /**
   * Copies the controls back into the fields. The sound comes from the field's tag rather than its
   * displayed title, and both spinners map their position to an enum constant by index.
   */
  @Override
  public void readEditorView(ViewGroup viewGroup) {
    final EditText packageNameEditText = viewGroup.findViewById(R.id.package_name_edit_text);
    packageName = packageNameEditText.getText().toString();
    final EditText notificationChannelIdEditText = viewGroup.findViewById(R.id.notification_channel_id_edit_text);
    channelId = notificationChannelIdEditText.getText().toString();
    final Spinner importanceSpinner = viewGroup.findViewById(R.id.importance_spinner);
    importance = PriorityLevel.values()[importanceSpinner.getSelectedItemPosition()];
    final EditText soundEditText = viewGroup.findViewById(R.id.builtin_sound_name_edit_text);
    sound = (Uri) soundEditText.getTag(R.id.uri);
    final Spinner lockscreenVisibilitySpinner = viewGroup.findViewById(R.id.lockscreen_visibility_spinner);
    lockscreenVisibility = VisibilityLevel.values()[lockscreenVisibilitySpinner.getSelectedItemPosition()];
    final CheckBox showBadgeCheckBox = viewGroup.findViewById(R.id.show_badge_check_box);
    showBadge = showBadgeCheckBox.isChecked();
    final CheckBox vibrateDeviceCheckBox = viewGroup.findViewById(R.id.vibrate_check_box);
    enableVibration = vibrateDeviceCheckBox.isChecked();
    final CheckBox ledCheckBox = viewGroup.findViewById(R.id.flash_led_check_box);
    enableLights = ledCheckBox.isChecked();
    final CheckBox bypassDndCheckBox = viewGroup.findViewById(R.id.bypass_dnd_check_box);
    bypassDnd = bypassDndCheckBox.isChecked();
  }

  /**
   * Compares the base state plus all nine settings of this class; sound may be null on either
   * side.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    ModifyNotificationChannelAction that = (ModifyNotificationChannelAction) o;

    if (showBadge != that.showBadge) return false;
    if (bypassDnd != that.bypassDnd) return false;
    if (enableVibration != that.enableVibration) return false;
    if (enableLights != that.enableLights) return false;
    if (!packageName.equals(that.packageName)) return false;
    if (!channelId.equals(that.channelId)) return false;
    if (importance != that.importance) return false;
    if (lockscreenVisibility != that.lockscreenVisibility) return false;
    return sound != null ? sound.equals(that.sound) : that.sound == null;
  }

  /**
   * Combines the same fields that equals compares using the multiply-by-31 scheme, so equal
   * actions get equal hashes.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + packageName.hashCode();
    result = 31 * result + channelId.hashCode();
    result = 31 * result + importance.hashCode();
    result = 31 * result + (showBadge ? 1 : 0);
    result = 31 * result + lockscreenVisibility.hashCode();
    result = 31 * result + (bypassDnd ? 1 : 0);
    result = 31 * result + (sound != null ? sound.hashCode() : 0);
    result = 31 * result + (enableVibration ? 1 : 0);
    result = 31 * result + (enableLights ? 1 : 0);
    return result;
  }

  /**
   * Only the name, package name and channel ID take part in filtering; the other settings are not
   * searched.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), packageName, channelId);
  }

}
