/*
 * Defines a trigger that runs flows when a status-bar notification is tapped: either a
 * notification it posts itself, or other notifications whose ids match a configured list. For its
 * own notification, register builds the notification, and the notification's content intent
 * broadcasts the TRIGGER_NOTIFICATION_STATUS_BAR action carrying the title, the message and the
 * notification id. handleIntent receives that action through the service, checks the id against
 * the id stored by register or against the id list, and starts the flows with title, message and
 * id variables. unregister cancels the notification by that stored id, so it relies on register
 * having run first. The settings are persisted through writeXml and readXml, and edited in a form
 * that initSettingsView builds and saveSettingsView reads back into the fields.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.support.v4.app.NotificationCompat;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.ActionDialogs;
import ch.talnofen.ppam.androidautomagic.ActionPlugin;
import ch.talnofen.ppam.androidautomagic.ActionReference;
import ch.talnofen.ppam.androidautomagic.NotificationStatusBarReceiver;
import ch.talnofen.ppam.androidautomagic.NotificationStatusBarReceiverActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TextViewWidgetClickableAction;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.colorpicker.views.ColorPanelView;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NotificationCategory;
import ch.talnofen.ppam.androidautomagic.model.NotificationIcon;
import ch.talnofen.ppam.androidautomagic.model.ScaleLevel;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.SourceType;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.Visibility;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.ColorPickerDialogs;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.NotificationIdPickers;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ColorFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.IdGenerator;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A trigger that is also a trigger listener, so it registers itself with the service to receive
 * broadcast intents, and an action plugin that supplies its own settings form. Every configuration
 * field below takes part in equals, hashCode and the XML format. notificationId and
 * actionSelectionListener are runtime state and are excluded from all three.
 */
public class NotificationStatusBarSelectedTrigger extends Trigger implements ActionPlugin, TriggerListener {

    private static final Logger logger = Logger.getLogger(NotificationStatusBarSelectedTrigger.class.getName());

    /**
     * true means this trigger posts its own notification; false means it reacts to other
     * notifications selected through all or notificationIdList.
     */
    private boolean ownNotification = true;
    private String title = "";
    private String message = "";
    /**
     * Name of the Android 8+ notification channel; register and the channel settings button fall
     * back to another name when it is empty.
     */
    private String channel = "";
    /**
     * BUILTIN uses the resource of icon; CUSTOM loads a bitmap from customIconPath, which is
     * applied only on Android 6+.
     */
    private SourceType iconType = SourceType.BUILTIN;
    private NotificationIcon icon = NotificationIcon.FLASH;

    private String customIconPath = "";

    private boolean sound = false;
    private boolean vibrate = false;
    private boolean flashLed = false;
    private int flashLedColor = Color.GREEN;
    /**
     * LED on and off times in milliseconds; readXml and the rate dialog keep them within 1 to
     * 10000 and fall back to 500.
     */
    private long flashLedOn = 500;
    private long flashLedOff = 500;

    private boolean accentColorEnabled = false;
    private int accentColor = Color.RED;

    private boolean flagOngoing = false;

    private NotificationCategory category = NotificationCategory.DEFAULT;
    /**
     * Used twice: its offset becomes the compat notification priority, and its level becomes the
     * channel importance on Android 8+.
     */
    private ScaleLevel priority = ScaleLevel.DEFAULT;
    private Visibility visibility = Visibility.PRIVATE;

    private boolean messageBigEnabled = false;
    private String messageBig = "";

    private boolean largeIconEnabled = false;
    private String largeIcon = "";

    /**
     * An empty group turns grouping off; when it is empty, register skips setGroup, and the
     * settings form disables the summary checkbox.
     */
    private String group = "";
    private boolean isGroupSummary = false;

    /**
     * Buttons added to the posted notification, in order; their 1-based position is sent as
     * action_number when one is tapped. The form allows at most three rows.
     */
    private ArrayList<ActionReference> actions = new ArrayList<>();

    /**
     * Id of the posted notification. It stays -1 until register stores the hash of the trigger
     * name here, and both unregister and handleIntent read it.
     */
    private int notificationId = -1;
    private boolean all = false;
    /**
     * Comma-separated id patterns for existing notifications, matched by matchesNotificationId;
     * the default is the single id 1.
     */
    private String notificationIdList = String.valueOf(1);

    /**
     * Callback for the action row whose picker or editor was opened last; a result for request
     * code 4 in handleActivityResult is delivered to it.
     */
    private ActionDialogs.ActionSelectionListener actionSelectionListener;

    @Override
    public String getDefaultName(Context context) {
        // Builds the name from the saved fields; the settings form calls the same helper with live
        // widget values so its preview matches this result.
        return buildDisplayName(context, ownNotification, title, icon, group, isGroupSummary, all, notificationIdList);
    }

    /**
     * Takes every value as a parameter, so it works both for stored fields and for unsaved form
     * input. Own notification: the title plus an optional group suffix, with the icon label as the
     * second format argument. Existing notification: an id description, with an empty second
     * argument.
     */
    private String buildDisplayName(final Context context, final boolean ownNotification, final String title, final NotificationIcon icon, 
                                    final String group, final boolean isGroupSummary, final boolean all, final String notificationIdList) {
        String appendToDisplayName = "";
        // Example: title "Door", group "home" and isGroupSummary true give "Door/home+"; with an
        // empty group the title is used unchanged.
        if (!"".equals(group)) {
            appendToDisplayName += "/" + group;
            if (isGroupSummary) {
                appendToDisplayName += "+";
            }
        }
        
        if (ownNotification) {
            return context.getResources().getString(
                    R.string.trigger_notification_status_bar_selected_default_name,
                    title + appendToDisplayName, LocalizedLabels.getLabel("NotificationIcon." + icon.name())
            );
        } else {
            // With all set the first argument is the localized "all" word followed by " IDs";
            // otherwise it is "ID " plus the raw list, for example "ID 1,5".
            return context.getResources().getString(
                    R.string.trigger_notification_status_bar_selected_default_name, (all ? (context.getString(R.string.all) + " IDs") : ("ID " + notificationIdList)) , ""
            );
        }
    }

    public boolean isOwnNotification() {
        return ownNotification;
    }

    public String getNotificationIdList() {
        return notificationIdList;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Listening starts for both kinds of trigger; only the own-notification branch below posts
        // anything.
        actionManagerService.addTriggerListener(this);

        if (ownNotification) {
            // The id comes from the trigger name, so two triggers with the same name share one
            // notification slot, and renaming moves the notification to a new id.
            notificationId = getName().hashCode();

            // Tapping the notification sends this explicit broadcast; its extras are exactly what
            // handleIntent reads back: notification_id to match, then title and message as
            // variables.
            Intent activateIntent = new Intent(actionManagerService, NotificationStatusBarReceiver.class);
            activateIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR");

            activateIntent.putExtra("title", title);
            activateIntent.putExtra("message", message);
            activateIntent.putExtra("notification_id", notificationId);

            // The request code is the same name hash. With FLAG_CANCEL_CURRENT a re-registration
            // cancels the earlier pending intent and creates one with the current extras.
            PendingIntent activatePendingIntent = PendingIntent.getBroadcast(actionManagerService, getName().hashCode(), activateIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Bitmap largeBitmap = null;

            // Loading can fail on a missing or unreadable file. In that case an error notification
            // names the trigger, register returns false, and nothing is posted.
            if (largeIconEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    largeBitmap = loadLargeIcon(actionManagerService);
                } catch (Exception e) {
                    actionManagerService.showErrorNotification(
                            actionManagerService.getString(R.string.error_title),
                            actionManagerService.getString(R.string.could_not_register_trigger, getName()),
                            null, -1
                    );
                    return false;
                }
            }

            Bitmap smallBitmap = null;

            // Custom small icons are loaded only on Android 6+, because setSmallIcon below depends
            // on Icon.createWithBitmap, which needs that API level. On older versions the built-in
            // icon stays in place.
            if (iconType == SourceType.CUSTOM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    smallBitmap = loadCustomIcon(actionManagerService);
                } catch (Exception e) {
                    actionManagerService.showErrorNotification(
                            actionManagerService.getString(R.string.error_title),
                            actionManagerService.getString(R.string.could_not_register_trigger, getName()),
                            null, -1
                    );
                    return false;
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(actionManagerService);
            // Always set, even for CUSTOM, because a small icon resource is needed to build; on
            // Android 6+ the custom bitmap replaces it after build.
            builder.setSmallIcon(icon.getIconResId());
            builder.setTicker((CharSequence) title);
            builder.setContentTitle((CharSequence) title);
            builder.setContentText((CharSequence) message);
            // A when of 0 is passed instead of the current time.
            builder.setWhen(0L);
            builder.setContentIntent(activatePendingIntent);

            if (accentColorEnabled) {
                builder.setColor(accentColor);
            }
            
            // Collects the standard sound and vibration flags into one bitmask. Example: sound and
            // vibrate both on give DEFAULT_SOUND | DEFAULT_VIBRATE; neither gives 0, and
            // setDefaults then adds no default sound or vibration.
            int defaults = 0;
            if (sound) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            if (vibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (flashLed) {
                // The millisecond durations are long fields but setLights takes ints; readXml and
                // the dialog keep them at most 10000, so the cast cannot overflow.
                builder.setLights(flashLedColor, (int) flashLedOn, (int) flashLedOff);
                // With only the LED enabled on Android 7+, the notification is given a vibration
                // pattern holding a single zero-length entry.
                if (!sound && !vibrate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setVibrate(new long[]{0L});
                }
            }
            builder.setDefaults(defaults);
            if (flagOngoing) {
                builder.setOngoing(true);
            }
            // Category, priority and visibility are mapped through the enums' own getters;
            // priority uses the offset here and the level for the channel below.
            builder.setCategory(category.getValue());
            builder.setPriority(priority.getOffset());
            builder.setVisibility(visibility.getValue());

            // One button per configured action. Each pending intent opens
            // NotificationStatusBarReceiverActivity with the trigger name, the 1-based button
            // number, the button text and the notification id.
            for (int i = 0; i < actions.size(); i++) {
                ActionReference actionReference = actions.get(i);
                Intent actionIntent = new Intent(actionManagerService, NotificationStatusBarReceiverActivity.class);
                actionIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.NOTIFICATION_ACTION_CLICK");

                actionIntent.putExtra("trigger_name", getName());
                actionIntent.putExtra("action_number", i + 1);
                actionIntent.putExtra("action_text", actionReference.getDescription());
                actionIntent.putExtra("action_notification_id", notificationId);

                // A fresh request code for every button keeps the pending intents distinct. If
                // they shared a code, FLAG_CANCEL_CURRENT would let each button cancel the intent
                // of the one before, and only the last would stay active.
                PendingIntent actionPendingIntent = PendingIntent.getActivity(actionManagerService, IdGenerator.instance.next(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.addAction(actionReference.getType().getIconResId(), actionReference.getDescription(), actionPendingIntent);
            }
            
            if (largeBitmap != null) {
                builder.setLargeIcon(largeBitmap);
            }

            // Grouping is applied only on Android 7+ and only with a non-empty group name;
            // otherwise the summary flag is ignored too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !"".equals(group)) {
                builder.setGroup(this.group);
                builder.setGroupSummary(this.isGroupSummary);
            }
            
            // On Android 8+ the channel controls sound, vibration, lights and importance, so the
            // same settings are passed into the channel here as well as onto the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Ongoing notifications create a channel without an app icon badge.
                boolean showBadge = !flagOngoing;

                Uri soundUri = null;
                if (sound) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                // Example: an empty channel field and a trigger named "Door" give channel id
                // "NOS_Door" with display name "Door". The settings form lists channels by this
                // same NOS_ prefix.
                String channelName = channel;
                if ("".equals(channelName)) {
                    channelName = getName();
                } 

                NotificationHelper.createDetailedNotificationChannel(
                        actionManagerService, 
                        builder, 
                        "NOS_" + channelName,
                        channelName,
                        null,
                        priority.getLevel(),
                        false,
                        visibility.getValue(),
                        showBadge,
                        false, 
                        vibrate, 
                        flashLed, 
                        flashLedColor, 
                        soundUri
                );
            }

            Notification n;
            // The big-text style wraps the same builder, so the expanded view shows messageBig
            // while the collapsed view keeps message.
            if (messageBigEnabled) {
                n = new NotificationCompat.BigTextStyle(builder).bigText(messageBig).build();
            } else {
                n = builder.build();
            }

            // Added after building, so the flag cannot be lost in the builder. It keeps the
            // notification when the user clears all notifications; it is removed only by
            // unregister or by ongoing handling.
            n.flags |= Notification.FLAG_NO_CLEAR;

            // The built notification keeps its small icon in a private field, so the custom bitmap
            // can only be swapped in after build(), by reflection. If that fails, register reports
            // an error and posts nothing.
            if (smallBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    setSmallIcon(n, smallBitmap);
                } catch (Exception e) {
                    actionManagerService.showErrorNotification(
                            actionManagerService.getString(R.string.error_title),
                            actionManagerService.getString(R.string.could_not_register_trigger, getName()),
                            null, -1
                    );
                    return false;
                }
            }
            
            // The service gets the notification id and a new list object holding the current
            // action references, so later reassignment of actions does not change the list the
            // service holds.
            actionManagerService.postNotification(ActionReference.ActionReferenceType.TRIGGER, notificationId, new ArrayList<ActionReference>(actions), null);
            NotificationManager notificationManager = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id already in use replaces the earlier notification, so registering
            // again updates the notification in place.
            notificationManager.notify(notificationId, n);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Loads the large icon sampled to about twice the platform large-icon size, crops it to three
     * times that size, then marks the density as three times the screen density so it displays at
     * the normal size with extra detail. Example: a dimension of 64 px gives a 192 px crop at
     * density 3×dpi, which draws as 64 px.
     */
    private Bitmap loadLargeIcon(ActionManagerService actionManagerService) throws IOException {
        final Resources resources = actionManagerService.getResources();
        final int desiredWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        final int desiredHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        
        // requireNonNull turns an undecodable file into an exception, which register catches and
        // reports.
        Bitmap bitmap = Preconditions.requireNonNull(BitmapUtils.loadSampledBitmap(largeIcon, actionManagerService, 64000000L, desiredWidth * 2, desiredHeight * 2));
        bitmap = BitmapUtils.centerCropBitmap(bitmap, desiredWidth * 3, desiredHeight * 3);
        bitmap.setDensity(resources.getDisplayMetrics().densityDpi * 3);
        return bitmap;
    }

    /**
     * Like loadLargeIcon, but crops to exactly the platform large-icon dimensions at the normal
     * screen density. The result becomes the small icon through setSmallIcon.
     */
    private Bitmap loadCustomIcon(ActionManagerService actionManagerService) throws IOException {
        final Resources resources = actionManagerService.getResources();
        final int desiredWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        final int desiredHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);

        Bitmap bitmap = Preconditions.requireNonNull(BitmapUtils.loadSampledBitmap(customIconPath, actionManagerService, 64000000L, desiredWidth * 2, desiredHeight * 2));
        bitmap = BitmapUtils.centerCropBitmap(bitmap, desiredWidth, desiredHeight);
        bitmap.setDensity(resources.getDisplayMetrics().densityDpi);
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setSmallIcon(Notification notification, Bitmap bitmap) throws IllegalAccessException, NoSuchFieldException {
        // Requires Android 6+; callers check the version before calling.
        Icon icon = Icon.createWithBitmap(bitmap);
        
        // the small icon field is private, so it is replaced via reflection
        Field field = notification.getClass().getDeclaredField("mSmallIcon");
        field.setAccessible(true);
        field.set(notification, icon);

        // also set the icon in the extras
        notification.extras.putParcelable(android.app.Notification.EXTRA_SMALL_ICON, icon);
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Removes the listener first, so no further intents reach this trigger, whatever the
        // notification branch does.
        actionManagerService.removeTriggerListener(this);

        if (ownNotification) {
            NotificationManager notificationManager = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the id saved by register. If register never ran, the id is still -1, and this
            // cancels id -1.
            notificationManager.cancel(notificationId);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns true only when this trigger consumed the intent and started its flows; other
     * actions, disabled triggers and non-matching ids return false so other listeners can get it.
     */
    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver receiver, Intent intent) {
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }

                return false;
            }

            // Intents without notification_id are ignored. If the extra is present but not an int,
            // getIntExtra yields -2, which matches no own notification and lies outside 1..999.
            if (intent.hasExtra("notification_id")) {
                int notificationIdIntent = intent.getIntExtra("notification_id", -2);
                // Own notifications set only title and message. The id variable is set only in the
                // existing-notification branches.
                if (ownNotification) {
                    if (this.notificationId == notificationIdIntent) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                        }

                        ExecutionContext context = new ExecutionContext(actionManagerService);
                        Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                        variables.set(Variables.TITLE, intent.getStringExtra("title"));
                        variables.set(Variables.NOTIFICATION_MESSAGE, intent.getStringExtra("message"));
                        Trigger.executeFlows(context, this, variables);

                        return true;
                    }
                } else {
                    // With all set, ids 1 to 999 match without consulting the list. An id outside
                    // that range, such as 1000, falls through to the pattern list in the next
                    // branch, even with all set.
                    if (all && notificationIdIntent >= 1 && notificationIdIntent <= 999) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                        }

                        ExecutionContext context = new ExecutionContext(actionManagerService);
                        Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                        variables.set(Variables.NOTIFICATION_ID, notificationIdIntent);
                        variables.set(Variables.TITLE, intent.getStringExtra("title"));
                        variables.set(Variables.NOTIFICATION_MESSAGE, intent.getStringExtra("message"));
                        Trigger.executeFlows(context, this, variables);

                        return true;
                    } else if (matchesNotificationId(notificationIdIntent)) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                        }

                        ExecutionContext context = new ExecutionContext(actionManagerService);
                        Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                        variables.set(Variables.NOTIFICATION_ID, notificationIdIntent);
                        variables.set(Variables.TITLE, intent.getStringExtra("title"));
                        variables.set(Variables.NOTIFICATION_MESSAGE, intent.getStringExtra("message"));
                        Trigger.executeFlows(context, this, variables);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Treats each comma-separated entry of notificationIdList as a glob, converts it to a regular
     * expression and returns true on the first full match. String.matches requires the whole id to
     * match, so the entry "1" matches id 1 but not 10 or 21. An empty list matches nothing.
     */
    private boolean matchesNotificationId(int notificationId) {
        String notificationIdString = String.valueOf(notificationId);

        for (String typePattern : ListParser.parseLine(notificationIdList)) {
            if (notificationIdString.matches(GlobUtils.globToRegex(typePattern))) {
                return true;
            }
        }

        return false;
    }

    /** The taps on the notification reach the service as this action. */
    private static final String[] defaultPermissions = {"ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR"};

    @Override
    public String[] getActions() {
        // Returns the shared static array; callers receive the same instance every time.
        return defaultPermissions;
    }

    /**
     * Writes one element per setting, in a fixed order, followed by one actionRef per button.
     * readXml must use the same tag names, including the casing of flashLED and
     * notificationIDList.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean fullSerialization) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "ownNotification").text(String.valueOf(ownNotification)).endTag("", "ownNotification");
        serializer.startTag("", "notificationIconType").text(iconType.name()).endTag("", "notificationIconType");
        serializer.startTag("", "notificationIcon").text(icon.name()).endTag("", "notificationIcon");
        serializer.startTag("", "customNotificationIcon").text(customIconPath).endTag("", "customNotificationIcon");
        serializer.startTag("", "title").text(title).endTag("", "title");
        serializer.startTag("", "message").text(message).endTag("", "message");
        serializer.startTag("", "channel").text(channel).endTag("", "channel");
        serializer.startTag("", "sound").text(String.valueOf(sound)).endTag("", "sound");
        serializer.startTag("", "vibrate").text(String.valueOf(vibrate)).endTag("", "vibrate");
        serializer.startTag("", "flashLED").text(String.valueOf(flashLed)).endTag("", "flashLED");
        // Colours go through ColorFormatter, and readXml parses them back with green and red as
        // fallbacks.
        serializer.startTag("", "flashLEDColor").text(ColorFormatter.format(flashLedColor)).endTag("", "flashLEDColor");
        serializer.startTag("", "flashLEDOn").text(String.valueOf(flashLedOn)).endTag("", "flashLEDOn");
        serializer.startTag("", "flashLEDOff").text(String.valueOf(flashLedOff)).endTag("", "flashLEDOff");
        serializer.startTag("", "accentColorEnabled").text(String.valueOf(accentColorEnabled)).endTag("", "accentColorEnabled");
        serializer.startTag("", "accentColor").text(ColorFormatter.format(accentColor)).endTag("", "accentColor");
        serializer.startTag("", "flagOngoing").text(String.valueOf(flagOngoing)).endTag("", "flagOngoing");
        serializer.startTag("", "category").text(category.name()).endTag("", "category");
        serializer.startTag("", "priority").text(priority.name()).endTag("", "priority");
        serializer.startTag("", "visibility").text(visibility.name()).endTag("", "visibility");
        serializer.startTag("", "messageBigEnabled").text(String.valueOf(messageBigEnabled)).endTag("", "messageBigEnabled");
        serializer.startTag("", "messageBig").text(messageBig).endTag("", "messageBig");
        serializer.startTag("", "largeIconEnabled").text(String.valueOf(largeIconEnabled)).endTag("", "largeIconEnabled");
        serializer.startTag("", "largeIcon").text(largeIcon).endTag("", "largeIcon");
        serializer.startTag("", "group").text(group).endTag("", "group");
        serializer.startTag("", "isGroupSummary").text(String.valueOf(isGroupSummary)).endTag("", "isGroupSummary");
        for (ActionReference actionReference : actions) {
            // The button text and icon travel as attributes. The linked action name is element
            // text and is omitted when no action is linked, so readXml then restores a null name.
            serializer.startTag("", "actionRef").attribute("", "text", actionReference.getDescription()).attribute("", "icon", String.valueOf(actionReference.getType()));
            if (actionReference.getName() != null) {
                serializer.text(actionReference.getName());
            }
            serializer.endTag("", "actionRef");
        }
        serializer.startTag("", "all").text(String.valueOf(all)).endTag("", "all");
        serializer.startTag("", "notificationIDList").text(String.valueOf(notificationIdList)).endTag("", "notificationIDList");
    }

    /**
     * Reads child elements until the closing trigger tag or the end of the document. Values arrive
     * as TEXT events and are routed by the name of the element currently open. Enum fields use
     * valueOf, so an unknown name throws IllegalArgumentException and stops the import.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // The action list is replaced rather than appended to, so repeated reads do not duplicate
        // buttons.
        actions = new ArrayList<>();

        String tagName = null;
        // Per-button values gathered between an actionRef start tag and its end tag; they are
        // reset after each button so one button cannot inherit another's text or name.
        NotificationIcon actionIcon = NotificationIcon.NOTIFICATION;
        String actionText = "";
        String actionName = null;

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if ("actionRef".equals(tagName)) {
                    actionText = parser.getAttributeValue("", "text");
                    // Parsed on the start tag because icon and text are attributes; the optional
                    // action name only arrives later as text.
                    actionIcon = NotificationIcon.valueOf(parser.getAttributeValue("", "icon"));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                tagName = parser.getName();
                if ("actionRef".equals(tagName)) {
                    // The button is built on the end tag, since only then is the optional name
                    // known; the remaining constructor arguments are fixed values.
                    ActionReference actionReference = new ActionReference(actionIcon, actionName, actionText, false, false, "", "", false);
                    actions.add(actionReference);

                    actionIcon = NotificationIcon.NOTIFICATION;
                    actionText = "";
                    actionName = null;
                } else if ("trigger".equals(tagName)) {
                    break;
                } else {
                    // Clearing the tag name after each end tag means whitespace between elements
                    // is not assigned to the previous field.
                    tagName = null;
                }

            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                // An element with empty text produces no TEXT event, so the matching field keeps
                // its current value instead of becoming an empty string.
                if (tagName != null) {
                    if ("useDefaultName".equals(tagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tagName)) {
                        name = text;
                    } else if ("enabled".equals(tagName)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("ownNotification".equals(tagName)) {
                        ownNotification = Boolean.parseBoolean(text);
                    } else if ("notificationIconType".equals(tagName)) {
                        iconType = SourceType.valueOf(text);
                    } else if ("notificationIcon".equals(tagName)) {
                        icon = NotificationIcon.valueOf(text);
                    } else if ("customNotificationIcon".equals(tagName)) {
                        customIconPath = text;
                    } else if ("title".equals(tagName)) {
                        title = text;
                    } else if ("message".equals(tagName)) {
                        message = text;
                    } else if ("channel".equals(tagName)) {
                        channel = text;
                    } else if ("all".equals(tagName)) {
                        all = Boolean.parseBoolean(text);
                    } else if ("notificationIDList".equals(tagName)) {
                        notificationIdList = text;
                    } else if ("sound".equals(tagName)) {
                        sound = Boolean.parseBoolean(text);
                    } else if ("vibrate".equals(tagName)) {
                        vibrate = Boolean.parseBoolean(text);
                    } else if ("flashLED".equals(tagName)) {
                        flashLed = Boolean.parseBoolean(text);
                    } else if ("flashLEDColor".equals(tagName)) {
                        flashLedColor = EditTextValidator.parseColorOrDefault(text, Color.GREEN);
                    } else if ("flashLEDOn".equals(tagName)) {
                        // Durations outside 1 to 10000, or that do not parse, become 500 instead
                        // of failing the import.
                        flashLedOn = EditTextValidator.parseDurationInRange(text, 1, 10000, 500);
                    } else if ("flashLEDOff".equals(tagName)) {
                        flashLedOff = EditTextValidator.parseDurationInRange(text, 1, 10000, 500);
                    } else if ("accentColorEnabled".equals(tagName)) {
                        accentColorEnabled = Boolean.parseBoolean(text);
                    } else if ("accentColor".equals(tagName)) {
                        accentColor = EditTextValidator.parseColorOrDefault(text, Color.RED);
                    } else if ("flagOngoing".equals(tagName)) {
                        flagOngoing = Boolean.parseBoolean(text);
                    } else if ("category".equals(tagName)) {
                        category = NotificationCategory.valueOf(text);
                    } else if ("priority".equals(tagName)) {
                        priority = ScaleLevel.valueOf(text);
                    } else if ("visibility".equals(tagName)) {
                        visibility = Visibility.valueOf(text);
                    } else if ("messageBigEnabled".equals(tagName)) {
                        messageBigEnabled = Boolean.parseBoolean(text);
                    } else if ("messageBig".equals(tagName)) {
                        messageBig = text;
                    } else if ("largeIconEnabled".equals(tagName)) {
                        largeIconEnabled = Boolean.parseBoolean(text);
                    } else if ("largeIcon".equals(tagName)) {
                        largeIcon = text;
                    } else if ("group".equals(tagName)) {
                        group = text;
                    } else if ("isGroupSummary".equals(tagName)) {
                        isGroupSummary = Boolean.parseBoolean(text);
                    } else if ("actionRef".equals(tagName)) {
                        actionName = text;
                    }
                }
            }
        }
    }

    /**
     * Inflates the form, loads it from the given trigger or from defaults, wires the listeners
     * that keep visibility and the preview name in step, and sets the first preview name.
     * Everything the user edits lives in the widgets until saveSettingsView, except the LED on and
     * off times, which the rate dialog writes straight into this instance.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup container, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_notification_status_bar_selected, container);

        final RadioButton ownNotificationRadioButton = (RadioButton) container.findViewById(R.id.own_notification_radio_button);
        final RadioButton existingNotificationRadioButton = (RadioButton) container.findViewById(R.id.action_notification_radio_button);

        final LinearLayout createOwnNotificationOnStatusBarLinearLayout = (LinearLayout) container.findViewById(R.id.create_own_notification_on_statusbar_linear_layout);
        final LinearLayout useExistingNotificationOnStatusBarLinearLayout = (LinearLayout) container.findViewById(R.id.use_existing_notification_on_statusbar_linear_layout);

        final Spinner iconTypeSpinner = (Spinner) container.findViewById(R.id.icon_type_spinner);
        final Spinner iconSpinner = (Spinner) container.findViewById(R.id.icon_spinner);
        final LinearLayout customIconLinearLayout = (LinearLayout) container.findViewById(R.id.custom_icon_linear_layout);
        final EditText customIconEditText = (EditText) container.findViewById(R.id.custom_icon_edit_text);
        final Button customIconPickerButton = (Button) container.findViewById(R.id.custom_icon_picker_button);
        
        final EditText titleEditText = (EditText) container.findViewById(R.id.title_edit_text);
        final EditText messageEditText = (EditText) container.findViewById(R.id.message_edit_text);
        final EditText channelEditText = (EditText) container.findViewById(R.id.channel_edit_text);
        final Button channelButton = (Button) container.findViewById(R.id.channel_button);
        final Button changeChannelButton = (Button) container.findViewById(R.id.change_channel_button);

        final CheckBox soundCheckBox = (CheckBox) container.findViewById(R.id.sound_check_box);
        final CheckBox vibrateCheckBox = (CheckBox) container.findViewById(R.id.vibrate_check_box);
        final CheckBox flashLedCheckBox = (CheckBox) container.findViewById(R.id.flash_led_check_box);
        final ColorPanelView flashLedColorPanelView = (ColorPanelView) container.findViewById(R.id.flash_led_color_panel_view);
        final Button pickLedRateButton = (Button) container.findViewById(R.id.pick_led_rate_button);

        final CheckBox accentColorEnabledCheckBox = (CheckBox) container.findViewById(R.id.accent_color_enabled_check_box);
        final ColorPanelView accentColorPanelView = (ColorPanelView) container.findViewById(R.id.accent_color_panel_view);
        
        final CheckBox flagOngoingCheckBox = (CheckBox) container.findViewById(R.id.flag_ongoing_check_box);
        final Spinner categorySpinner = (Spinner) container.findViewById(R.id.category_spinner);
        final Spinner prioritySpinner = (Spinner) container.findViewById(R.id.priority_spinner);
        final Spinner visibilitySpinner = (Spinner) container.findViewById(R.id.visibility_spinner);
        // Spinner positions are later turned back into constants with values()[position], so these
        // spinners rely on listing the constants in declaration order.
        SpinnerUtils.populateEnumSpinner(triggerActivity, categorySpinner, "NotificationCategory." , NotificationCategory.class);
        SpinnerUtils.populateEnumSpinner(triggerActivity, prioritySpinner, "NotificationPriority." , ScaleLevel.class);
        SpinnerUtils.populateEnumSpinner(triggerActivity, visibilitySpinner, "NotificationVisibility." , Visibility.class);
        
        final CheckBox allNotificationsStatusBarCheckBox = (CheckBox) container.findViewById(R.id.all_notifications_status_bar_check_box);
        final EditText notificationStatusBarIdListEditText = (EditText) container.findViewById(R.id.notification_status_bar_id_list_edit_text);
        final Button pickNotificationStatusBarIdButton = (Button) container.findViewById(R.id.pick_notification_status_bar_id_button);

        final CheckBox messageBigCheckBox = (CheckBox) container.findViewById(R.id.message_big_check_box);
        final EditText messageBigEditText = (EditText) container.findViewById(R.id.message_big_edit_text);

        final CheckBox largeIconCheckBox = (CheckBox) container.findViewById(R.id.large_icon_check_box);
        final LinearLayout largeIconLinearLayout = (LinearLayout) container.findViewById(R.id.large_icon_linear_layout);
        final EditText largeIconEditText = (EditText) container.findViewById(R.id.large_icon_edit_text);
        final Button largeIconPickerButton = (Button) container.findViewById(R.id.large_icon_picker_button);
        
        final EditText groupEditText = (EditText) container.findViewById(R.id.group_edit_text);
        final CheckBox isGroupSummaryCheckBox = (CheckBox) container.findViewById(R.id.is_group_summary_check_box);

        final LinearLayout actionsLinearLayout = (LinearLayout) container.findViewById(R.id.actions_linear_layout);
        final Button addActionButton = (Button) container.findViewById(R.id.add_action_button);

        SpinnerUtils.populateEnumSpinner(triggerActivity, iconTypeSpinner, "NotificationIconType." , SourceType.class);
        // Uses the same adapter as the action rows, in NotificationIcon.values() order, so ordinal
        // positions line up with it.
        iconSpinner.setAdapter(createIconAdapter(triggerActivity));
        
        String triggerName;
        // Any other trigger type, including null, is treated as a new trigger and gets the
        // defaults in the else branch.
        if (trigger instanceof NotificationStatusBarSelectedTrigger) {
            NotificationStatusBarSelectedTrigger t = (NotificationStatusBarSelectedTrigger) trigger;
            triggerName = t.getName();
            
            if (t.ownNotification) {
                ownNotificationRadioButton.setChecked(true);
            } else {
                existingNotificationRadioButton.setChecked(true);
            }
            iconTypeSpinner.setSelection(t.iconType.ordinal());
            iconSpinner.setSelection(t.icon.ordinal());
            customIconEditText.setText(t.customIconPath);
            titleEditText.setText(t.title);
            messageEditText.setText(t.message);
            channelEditText.setText(t.channel);
            soundCheckBox.setChecked(t.sound);
            vibrateCheckBox.setChecked(t.vibrate);
            flashLedCheckBox.setChecked(t.flashLed);
            flashLedColorPanelView.setColor(t.flashLedColor);
            // The LED times are not shown in widgets. They are copied onto this instance because
            // the rate dialog reads and writes this instance's fields, and saveSettingsView leaves
            // them as they are.
            flashLedOn = t.flashLedOn;
            flashLedOff = t.flashLedOff;
            accentColorEnabledCheckBox.setChecked(t.accentColorEnabled);
            accentColorPanelView.setColor(t.accentColor);
            flagOngoingCheckBox.setChecked(t.flagOngoing);
            categorySpinner.setSelection(Arrays.asList(NotificationCategory.values()).indexOf(t.category));
            prioritySpinner.setSelection(Arrays.asList(ScaleLevel.values()).indexOf(t.priority));
            visibilitySpinner.setSelection(Arrays.asList(Visibility.values()).indexOf(t.visibility));
            messageBigCheckBox.setChecked(t.messageBigEnabled);
            messageBigEditText.setText(t.messageBig);
            largeIconCheckBox.setChecked(t.largeIconEnabled);
            largeIconEditText.setText(t.largeIcon);
            groupEditText.setText(t.group);
            isGroupSummaryCheckBox.setChecked(t.isGroupSummary);
            
            // Each reference is passed through the ActionReference copy constructor, and the rows
            // are built from those new objects, not from t's list.
            ArrayList<ActionReference> actions = t.actions;
            ArrayList<ActionReference> actionsCopy = new ArrayList<>();
            for (ActionReference actionReference : actions) {
                actionsCopy.add(new ActionReference(actionReference));
            }
            addActionRows(triggerActivity, triggerActivity.getActionManagerService(), addActionButton, actionsLinearLayout, actionsCopy);
            
            allNotificationsStatusBarCheckBox.setChecked(t.all);
            notificationStatusBarIdListEditText.setText(String.valueOf(t.notificationIdList));
        } else {
            ownNotificationRadioButton.setChecked(true);
            iconTypeSpinner.setSelection(SourceType.BUILTIN.ordinal());
            iconSpinner.setSelection(NotificationIcon.FLASH.ordinal());
            customIconEditText.setText("");
            titleEditText.setText("");
            messageEditText.setText("");
            channelEditText.setText("");
            soundCheckBox.setChecked(false);
            vibrateCheckBox.setChecked(false);
            flashLedCheckBox.setChecked(false);
            flashLedColorPanelView.setColor(Color.GREEN);
            accentColorEnabledCheckBox.setChecked(false);
            accentColorPanelView.setColor(Color.RED);
            flagOngoingCheckBox.setChecked(false);
            categorySpinner.setSelection(Arrays.asList(NotificationCategory.values()).indexOf(NotificationCategory.DEFAULT));
            prioritySpinner.setSelection(Arrays.asList(ScaleLevel.values()).indexOf(ScaleLevel.DEFAULT));
            visibilitySpinner.setSelection(Arrays.asList(Visibility.values()).indexOf(Visibility.PRIVATE));
            messageBigCheckBox.setChecked(false);
            messageBigEditText.setText("");
            largeIconCheckBox.setChecked(false);
            largeIconEditText.setText("");
            groupEditText.setText("");
            isGroupSummaryCheckBox.setChecked(false);
            
            // A new trigger starts with no button rows.
            final ArrayList<ActionReference> actions = new ArrayList<>();
            triggerName = "";
            addActionRows(triggerActivity, triggerActivity.getActionManagerService(), addActionButton, actionsLinearLayout, actions);

            allNotificationsStatusBarCheckBox.setChecked(false);
            notificationStatusBarIdListEditText.setText(String.valueOf(1));
        }
        
        updateVisibility(iconTypeSpinner, iconSpinner, customIconLinearLayout, flashLedCheckBox, flashLedColorPanelView, pickLedRateButton, accentColorEnabledCheckBox,
                accentColorPanelView, ownNotificationRadioButton, createOwnNotificationOnStatusBarLinearLayout, useExistingNotificationOnStatusBarLinearLayout,
                allNotificationsStatusBarCheckBox, notificationStatusBarIdListEditText, pickNotificationStatusBarIdButton, messageBigCheckBox, messageBigEditText,
                largeIconCheckBox, largeIconLinearLayout, groupEditText, isGroupSummaryCheckBox);

        // The trigger name is passed to the id picker; for a new trigger it is the empty string.
        NotificationIdPickers.bindMultiNotificationIdPicker(triggerActivity, true, true, triggerName, pickNotificationStatusBarIdButton, notificationStatusBarIdListEditText);

        // Listener for the all checkbox: updates which widgets are enabled, then rebuilds the
        // preview name from the live widget values.
        final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVisibility(iconTypeSpinner, iconSpinner, customIconLinearLayout, flashLedCheckBox, flashLedColorPanelView, pickLedRateButton, accentColorEnabledCheckBox,
                        accentColorPanelView, ownNotificationRadioButton, createOwnNotificationOnStatusBarLinearLayout, useExistingNotificationOnStatusBarLinearLayout,
                        allNotificationsStatusBarCheckBox, notificationStatusBarIdListEditText, pickNotificationStatusBarIdButton, messageBigCheckBox, messageBigEditText, 
                        largeIconCheckBox, largeIconLinearLayout, groupEditText, isGroupSummaryCheckBox);
                // NotificationIcon.values()[position] depends on iconSpinner using the adapter
                // from createIconAdapter, whose order is NotificationIcon.values().
                triggerActivity.setDefaultName(buildDisplayName(
                        triggerActivity, ownNotificationRadioButton.isChecked(),
                        titleEditText.getText().toString(),
                        NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                        groupEditText.getText().toString(),
                        isGroupSummaryCheckBox.isChecked(),
                        allNotificationsStatusBarCheckBox.isChecked(), notificationStatusBarIdListEditText.getText().toString()));
            }
        };
        allNotificationsStatusBarCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // Shared by both icon spinners: switching BUILTIN and CUSTOM swaps the icon spinner for
        // the custom path row, and a new icon changes the label in the preview name.
        final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateVisibility(iconTypeSpinner, iconSpinner, customIconLinearLayout, flashLedCheckBox, flashLedColorPanelView, pickLedRateButton, accentColorEnabledCheckBox,
                        accentColorPanelView, ownNotificationRadioButton, createOwnNotificationOnStatusBarLinearLayout, useExistingNotificationOnStatusBarLinearLayout,
                        allNotificationsStatusBarCheckBox, notificationStatusBarIdListEditText, pickNotificationStatusBarIdButton, messageBigCheckBox, messageBigEditText,  
                        largeIconCheckBox, largeIconLinearLayout, groupEditText, isGroupSummaryCheckBox);
                triggerActivity.setDefaultName(buildDisplayName(
                        triggerActivity, ownNotificationRadioButton.isChecked(),
                        titleEditText.getText().toString(),
                        NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                        groupEditText.getText().toString(),
                        isGroupSummaryCheckBox.isChecked(), allNotificationsStatusBarCheckBox.isChecked(), notificationStatusBarIdListEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        iconTypeSpinner.setOnItemSelectedListener(onItemSelectedListener);
        iconSpinner.setOnItemSelectedListener(onItemSelectedListener);

        // Text changes affect only the preview name, not visibility, so the watcher skips
        // updateVisibility.
        final SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDisplayName(
                        triggerActivity, ownNotificationRadioButton.isChecked(),
                        titleEditText.getText().toString(),
                        NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                        groupEditText.getText().toString(),
                        isGroupSummaryCheckBox.isChecked(), allNotificationsStatusBarCheckBox.isChecked(), notificationStatusBarIdListEditText.getText().toString()));
            }
        };

        // Shared by the own-notification radio button and several checkboxes; each change
        // refreshes visibility and the preview name.
        final CompoundButton.OnCheckedChangeListener updateFieldsRadioButtonOnCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVisibility(iconTypeSpinner, iconSpinner, customIconLinearLayout, flashLedCheckBox, flashLedColorPanelView, pickLedRateButton, accentColorEnabledCheckBox,
                        accentColorPanelView, ownNotificationRadioButton, createOwnNotificationOnStatusBarLinearLayout, useExistingNotificationOnStatusBarLinearLayout,
                        allNotificationsStatusBarCheckBox, notificationStatusBarIdListEditText, pickNotificationStatusBarIdButton, messageBigCheckBox, messageBigEditText,
                        largeIconCheckBox, largeIconLinearLayout, groupEditText, isGroupSummaryCheckBox);

                triggerActivity.setDefaultName(buildDisplayName(
                        triggerActivity, ownNotificationRadioButton.isChecked(),
                        titleEditText.getText().toString(),
                        NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                        groupEditText.getText().toString(),
                        isGroupSummaryCheckBox.isChecked(), allNotificationsStatusBarCheckBox.isChecked(), notificationStatusBarIdListEditText.getText().toString()));
            }
        };

        customIconPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityResultHelper.pickFile(triggerActivity, ActivityResultHelper.RequestCode.FIELD_1, customIconEditText.getText().toString());
            }
        });
        
        // Only the own-notification radio button gets the listener. Checking the other button in
        // the same group unchecks this one, which fires it as well.
        ownNotificationRadioButton.setOnCheckedChangeListener(updateFieldsRadioButtonOnCheckChangeListener);
        titleEditText.addTextChangedListener(simpleTextWatcher);
        notificationStatusBarIdListEditText.addTextChangedListener(simpleTextWatcher);
        
        // Channels exist only on Android 8+. Below that the channel buttons are hidden; the text
        // field stays visible, and register ignores the channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelButton.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final NotificationManager notificationManager = 
                                (NotificationManager) triggerActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                        Set<String> existingChannels = new HashSet<>();
                        // Offers only channels created for this trigger type. Stripping the
                        // 4-character NOS_ prefix turns "NOS_Door" into "Door", which is the form
                        // typed into the channel field.
                        for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels()) {
                            if (notificationChannel.getId().startsWith("NOS_")) {
                                existingChannels.add(notificationChannel.getId().substring(4));
                            }
                        }
                        SelectionDialogs.showListSingleSelectDialog(
                                triggerActivity,
                                new SelectionDialogs.ItemChoiceListener() { 
                                    @Override
                                    public void onItemChosen(String item) {
                                        channelEditText.setText(item);
                                    }
                                },
                                triggerActivity.getString(R.string.notification_channels_label),
                                new ArrayList<>(existingChannels),
                                true, 
                                channelEditText.getText().toString()
                        );
                    }
                }
            });
            
            changeChannelButton.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // With an empty field, the live preview name stands in as the channel
                        // name. If the channel already exists its system settings open; otherwise
                        // a channel is prepared from the current form and created only after the
                        // user confirms.
                        String channelName = channelEditText.getText().toString();
                        if ("".equals(channelName)) {
                            channelName = buildDisplayName(
                                    triggerActivity, ownNotificationRadioButton.isChecked(),
                                    titleEditText.getText().toString(),
                                    NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                    groupEditText.getText().toString(),
                                    isGroupSummaryCheckBox.isChecked(),
                                    allNotificationsStatusBarCheckBox.isChecked(), notificationStatusBarIdListEditText.getText().toString()
                            );
                        }
                        final NotificationManager notificationManager = 
                                (NotificationManager) triggerActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                        final String channelId = "NOS_" + channelName;
                        if (notificationManager.getNotificationChannel(channelId) != null) {
                            NotificationHelper.openChannelSettings(triggerActivity, channelId);
                        } else {
                            // The prepared channel takes its importance from the priority spinner
                            // and its vibration and default notification sound from the
                            // checkboxes, like the channel register creates.
                            final ScaleLevel selectedPriority = ScaleLevel.values()[prioritySpinner.getSelectedItemPosition()];
                            final NotificationChannel notificationChannel = new NotificationChannel(
                                    channelId,
                                    channelName,
                                    selectedPriority.getLevel()
                            );
                            notificationChannel.enableVibration(vibrateCheckBox.isChecked());
                            notificationChannel.setSound(
                                    soundCheckBox.isChecked() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null,
                                    Notification.AUDIO_ATTRIBUTES_DEFAULT
                            );
                            
                            new AlertDialog.Builder(triggerActivity)
                                    .setTitle(R.string.channel_does_not_exist_yet_create_title)
                                    .setMessage(R.string.channel_does_not_exist_yet_create_message)
                                    .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                notificationManager.createNotificationChannel(notificationChannel);
                                                NotificationHelper.openChannelSettings(triggerActivity, channelId);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .create().show();
                        }
                    }
                }
            });
        } else {
            channelButton.setVisibility(View.GONE);
            changeChannelButton.setVisibility(View.GONE);
        }
        
        flashLedCheckBox.setOnCheckedChangeListener(updateFieldsRadioButtonOnCheckChangeListener);
        accentColorEnabledCheckBox.setOnCheckedChangeListener(updateFieldsRadioButtonOnCheckChangeListener);
        flagOngoingCheckBox.setOnCheckedChangeListener(updateFieldsRadioButtonOnCheckChangeListener);
        messageBigCheckBox.setOnCheckedChangeListener(updateFieldsRadioButtonOnCheckChangeListener);

        largeIconCheckBox.setOnCheckedChangeListener(updateFieldsRadioButtonOnCheckChangeListener);
        // Group text changes only the enabled state of the summary checkbox, which
        // updateVisibility enables when the text is non-empty.
        groupEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateVisibility(iconTypeSpinner, iconSpinner, customIconLinearLayout, flashLedCheckBox, flashLedColorPanelView, pickLedRateButton, accentColorEnabledCheckBox,
                        accentColorPanelView, ownNotificationRadioButton, createOwnNotificationOnStatusBarLinearLayout, useExistingNotificationOnStatusBarLinearLayout,
                        allNotificationsStatusBarCheckBox, notificationStatusBarIdListEditText, pickNotificationStatusBarIdButton, messageBigCheckBox, messageBigEditText,
                        largeIconCheckBox, largeIconLinearLayout, groupEditText, isGroupSummaryCheckBox);
            }
        });

        flashLedColorPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ColorPickerDialogs.showColorPicker(triggerActivity, flashLedColorPanelView);
            }
        });
        // Opens a dialog with the current on and off times. Each edit re-validates both fields
        // against 1 to 10000 ms; OK stores the values, with 500 replacing any invalid entry, and
        // Cancel leaves the fields untouched.
        pickLedRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View layout = triggerActivity.getLayoutInflater().inflate(R.layout.dialog_led_rate,	null);
                final EditText ledOnEditText = (EditText) layout.findViewById(R.id.led_on_edit_text);
                final EditText ledOffEditText = (EditText) layout.findViewById(R.id.led_off_edit_text);
                ledOnEditText.setText(DurationFormatter.format(flashLedOn));
                ledOffEditText.setText(DurationFormatter.format(flashLedOff));

                SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        EditTextValidator.readDurationInRange(ledOnEditText, 1, 10000, 500);
                        EditTextValidator.readDurationInRange(ledOffEditText, 1, 10000, 500);
                    }
                };
                ledOnEditText.addTextChangedListener(textWatcher);
                ledOffEditText.addTextChangedListener(textWatcher);

                new AlertDialog.Builder(triggerActivity)
                        .setTitle(R.string.led_rate_title)
                        .setView(layout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                flashLedOn = EditTextValidator.readDurationInRange(ledOnEditText, 1, 10000, 500);
                                flashLedOff = EditTextValidator.readDurationInRange(ledOffEditText, 1, 10000, 500);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create().show();
            }
        });
        accentColorPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ColorPickerDialogs.showColorPicker(triggerActivity, accentColorPanelView);
            }
        });

        addActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds an empty row with the default notification icon, no linked action and focus
                // in its text field. The add button is then disabled if this made three rows.
                addActionRow(triggerActivity, triggerActivity.getActionManagerService(), addActionButton, actionsLinearLayout, new ActionReference(NotificationIcon.NOTIFICATION, null, "", false, false, "", "", false), true);
                updateAddButton(actionsLinearLayout, addActionButton);
            }
        });
        
        largeIconPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityResultHelper.pickFile(triggerActivity, ActivityResultHelper.RequestCode.FIELD_2, largeIconEditText.getText().toString());
            }
        });
        
        triggerActivity.setDefaultName(buildDisplayName(
                triggerActivity, ownNotificationRadioButton.isChecked(), titleEditText.getText().toString(),
                NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                groupEditText.getText().toString(),
                isGroupSummaryCheckBox.isChecked(), allNotificationsStatusBarCheckBox.isChecked(), notificationStatusBarIdListEditText.getText().toString()));
    }

    /**
     * Caps the buttons at three: the add button is enabled only while fewer than three rows exist.
     * Deleting a row calls this again and re-enables it.
     */
    private void updateAddButton(LinearLayout actionsLinearLayout, Button addActionButton) {
        addActionButton.setEnabled(actionsLinearLayout.getChildCount() < 3);
    }

    /**
     * Shows each icon with its localized label and its drawable to the left, in both the closed
     * spinner and the drop-down. Items follow NotificationIcon.values(), so a position equals an
     * ordinal.
     */
    public static ArrayAdapter<NotificationIcon> createIconAdapter(final Context context) {
        // DST_OVER puts the black colour beneath the drawable, so transparent pixels turn black
        // while opaque pixels keep their own colour. One filter object is shared by every row this
        // adapter draws.
        final PorterDuffColorFilter blackFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.DST_OVER);
        
        ArrayAdapter<NotificationIcon> adapter = new ArrayAdapter<NotificationIcon>(context, android.R.layout.simple_spinner_item, NotificationIcon.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                NotificationIcon item = getItem(position);
                view.setText(LocalizedLabels.getLabel("NotificationIcon." + item.name()));
                Drawable drawable = context.getResources().getDrawable(item.getIconResId());
                drawable.setColorFilter(blackFilter);
                view.setCompoundDrawablePadding(10);
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                NotificationIcon item = getItem(position);
                view.setText(LocalizedLabels.getLabel("NotificationIcon." + item.name()));
                Drawable drawable = context.getResources().getDrawable(item.getIconResId());
                drawable.setColorFilter(blackFilter);
                view.setCompoundDrawablePadding(10);
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Clears the container first, so calling it again replaces the rows instead of appending. Rows
     * are added without focus.
     */
    private void addActionRows(final TriggerActivity triggerActivity, final ActionManagerService actionManagerService, final Button addActionButton, final LinearLayout actionsLinearLayout, final ArrayList<ActionReference> actions) {
        actionsLinearLayout.removeAllViews();
        for (ActionReference actionReference : actions) {
            addActionRow(triggerActivity, actionManagerService, addActionButton, actionsLinearLayout, actionReference, false);
        }
    }
    
    /**
     * Builds one editable row bound to actionReference: text, icon, linked action, and a delete
     * button. The select and edit handlers update the same reference object and the widget showing
     * it.
     */
    private void addActionRow(final TriggerActivity triggerActivity, final ActionManagerService actionManagerService, final Button addActionButton, final LinearLayout actionsLinearLayout, final ActionReference actionReference, final boolean requestFocus) {
        // A link to an action that no longer exists is dropped before display, so the row shows no
        // action instead of a dangling name.
        if (actionManagerService.getAction(actionReference.getName()) == null) {
            actionReference.setName(null);
        }

        final LinearLayout linearLayout = Preconditions.requireNonNull((LinearLayout) ((LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.trigger_notification_status_bar_selected_action_row, null));
        final EditText textEditText = (EditText) linearLayout.findViewById(R.id.text_edit_text);
        final Spinner iconSpinner = (Spinner) linearLayout.findViewById(R.id.action_notification_icon_spinner);
        final TextViewWidgetClickableAction actionClickableAction = (TextViewWidgetClickableAction) linearLayout.findViewById(R.id.action_clickable_action);
        final ImageButton deleteButton = (ImageButton) linearLayout.findViewById(R.id.delete_button);

        iconSpinner.setAdapter(createIconAdapter(triggerActivity));

        textEditText.setText(actionReference.getDescription());
        iconSpinner.setSelection(actionReference.getType().ordinal());
        actionClickableAction.setClickableAction(actionReference);
        actionClickableAction.getSelectImageView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stored in the shared field rather than passed along only, because the edit path
                // returns through handleActivityResult, which must find the listener of the row
                // that opened it.
                actionSelectionListener = new ActionDialogs.ActionSelectionListener() {
                    @Override
                    public void onActionSelected(ActionConfig action) {
                        // Choosing the do-nothing action unlinks the row: the name becomes null
                        // and the widget is cleared.
                        if (action instanceof DoNothingAction) {
                            actionReference.setName(null);
                            actionClickableAction.setClickableAction(null);
                        } else {
                            actionReference.setName(action.getName());
                            actionClickableAction.setClickableAction(actionReference);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                
                // The picker opens on the currently linked action, or on the do-nothing action
                // when none is linked.
                ActionConfig actionConfig = actionManagerService.getAction(actionReference.getName());
                if (actionConfig == null) {
                    actionConfig = actionManagerService.getDoNothingAction();
                }
                
                ActionDialogs.showExistingActionPicker(
                        triggerActivity, actionManagerService, actionConfig, actionSelectionListener
                );
            }
        });

        actionClickableAction.getEditImageView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionSelectionListener = new ActionDialogs.ActionSelectionListener() {
                    @Override
                    public void onActionSelected(ActionConfig action) {
                        if (action instanceof DoNothingAction) {
                            actionReference.setName(null);
                            actionClickableAction.setClickableAction(null);
                        } else {
                            actionReference.setName(action.getName());
                            actionClickableAction.setClickableAction(actionReference);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                };

                Intent intent = new Intent(triggerActivity, ActionActivity.class);
                intent.putExtra("action.name", actionReference.getName());
                // Request code 4 is the code handleActivityResult checks to route the returned
                // action name to actionSelectionListener.
                ActivityLauncher.startActivityForResultSafely(triggerActivity, intent, 4);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(triggerActivity)
                        .setTitle(R.string.delete_title)
                        .setMessage(R.string.delete_notification_action_confirmation_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only the view is removed; saveSettingsView rebuilds the action
                                // list from the remaining rows.
                                actionsLinearLayout.removeView(linearLayout);
                                updateAddButton(actionsLinearLayout, addActionButton);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        actionsLinearLayout.addView(linearLayout);
        if (requestFocus) {
            textEditText.requestFocus();
        }
    }

    /**
     * Recomputes visibility and enabled state from the widget values alone, so it can run after
     * any change and in any order. CUSTOM icon type shows the path row instead of the icon
     * spinner; the own and existing radio buttons swap the two main sections; the all checkbox
     * disables the id list and its picker.
     */
    private void updateVisibility(final Spinner iconTypeSpinner, final Spinner iconSpinner, final LinearLayout customIconLinearLayout, final CheckBox flashLedCheckBox,
                                  final ColorPanelView flashLedColorPanelView, final Button pickLedRateButton, final CheckBox accentColorEnabledCheckBox,
                                  final ColorPanelView accentColorPanelView, final RadioButton ownNotificationRadioButton,
                                  final LinearLayout createOwnNotificationOnStatusBarLinearLayout,
                                  final LinearLayout useExistingNotificationOnStatusBarLinearLayout, final CheckBox allNotificationsStatusBarCheckBox,
                                  final EditText notificationStatusBarIdListEditText, final Button pickNotificationStatusBarIdButton,
                                  final CheckBox messageBigCheckBox, final EditText messageBigEditText, 
                                  final CheckBox largeIconCheckBox, final LinearLayout largeIconLinearLayout, 
                                  final EditText groupEditText, final CheckBox isGroupSummaryCheckBox) {
        // Position-to-constant mapping assumes the icon type spinner lists SourceType constants in
        // declaration order.
        final SourceType iconType = SourceType.values()[iconTypeSpinner.getSelectedItemPosition()];
        if (iconType == SourceType.BUILTIN) {
            iconSpinner.setVisibility(View.VISIBLE);
            customIconLinearLayout.setVisibility(View.GONE);
        } else {
            iconSpinner.setVisibility(View.GONE);
            customIconLinearLayout.setVisibility(View.VISIBLE);
        }

        flashLedColorPanelView.setVisibility(flashLedCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        pickLedRateButton.setVisibility(flashLedCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        
        accentColorPanelView.setVisibility(accentColorEnabledCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        if (ownNotificationRadioButton.isChecked()) {
            createOwnNotificationOnStatusBarLinearLayout.setVisibility(View.VISIBLE);
            useExistingNotificationOnStatusBarLinearLayout.setVisibility(View.GONE);
        } else {
            createOwnNotificationOnStatusBarLinearLayout.setVisibility(View.GONE);
            useExistingNotificationOnStatusBarLinearLayout.setVisibility(View.VISIBLE);
        }

        messageBigEditText.setVisibility(messageBigCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        largeIconLinearLayout.setVisibility(largeIconCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        
        notificationStatusBarIdListEditText.setEnabled(!allNotificationsStatusBarCheckBox.isChecked());
        pickNotificationStatusBarIdButton.setEnabled(!allNotificationsStatusBarCheckBox.isChecked());
        
        // The summary option is enabled only once a group name has been typed.
        isGroupSummaryCheckBox.setEnabled(groupEditText.getText().length() > 0);
    }

    /**
     * Routes three kinds of result: code 4 from the action editor to the listener of the last row
     * opened, and the two file pickers to the custom-icon and large-icon path fields. Results that
     * are not OK or carry no data are ignored.
     */
    @Override
    public void handleActivityResult(final TriggerActivity triggerActivity, ViewGroup container, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            if (data != null) {
                ActionManagerService actionManagerService = triggerActivity.getActionManagerService();
                String name = data.getStringExtra("action.name");
                final ActionConfig action = actionManagerService.getAction(name);
                // Nothing happens if the returned name no longer resolves to an action, or if no
                // row has opened a picker since the form was built.
                if (action != null && actionSelectionListener != null) {
                    actionSelectionListener.onActionSelected(action);
                }

            }
        } else if (resultCode == Activity.RESULT_OK && ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FIELD_1, requestCode) && data != null) {
            EditText filePathEditText = (EditText) container.findViewById(R.id.custom_icon_edit_text);
            ActivityResultHelper.handleResult(triggerActivity, ActivityResultHelper.RequestCode.FIELD_1, requestCode, resultCode, data, filePathEditText, false);
        } else if (resultCode == Activity.RESULT_OK && ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FIELD_2, requestCode) && data != null) {
            EditText filePathEditText = (EditText) container.findViewById(R.id.large_icon_edit_text);
            ActivityResultHelper.handleResult(triggerActivity, ActivityResultHelper.RequestCode.FIELD_2, requestCode, resultCode, data, filePathEditText, false);
        }
    }

    /**
     * Copies every widget back into the fields. The LED times are left alone because the rate
     * dialog already stored them. The action list is rebuilt from the rows currently on screen.
     */
    @Override
    public void saveSettingsView(ViewGroup container) {
        RadioButton ownNotificationRadioButton = (RadioButton) container.findViewById(R.id.own_notification_radio_button);
        ownNotification = ownNotificationRadioButton.isChecked();
        EditText titleEditText = (EditText) container.findViewById(R.id.title_edit_text);
        title = titleEditText.getText().toString();
        EditText messageEditText = (EditText) container.findViewById(R.id.message_edit_text);
        message = messageEditText.getText().toString();
        EditText channelEditText = (EditText) container.findViewById(R.id.channel_edit_text);
        channel = channelEditText.getText().toString();

        Spinner iconTypeSpinner = (Spinner) container.findViewById(R.id.icon_type_spinner);
        iconType = SourceType.values()[iconTypeSpinner.getSelectedItemPosition()];
        Spinner iconSpinner = (Spinner) container.findViewById(R.id.icon_spinner);
        icon = NotificationIcon.values()[iconSpinner.getSelectedItemPosition()];
        EditText customIconEditText = (EditText) container.findViewById(R.id.custom_icon_edit_text);
        customIconPath = customIconEditText.getText().toString();

        CheckBox soundCheckBox = (CheckBox) container.findViewById(R.id.sound_check_box);
        sound = soundCheckBox.isChecked();
        CheckBox vibrateCheckBox = (CheckBox) container.findViewById(R.id.vibrate_check_box);
        vibrate = vibrateCheckBox.isChecked();
        CheckBox flashLedCheckBox = (CheckBox) container.findViewById(R.id.flash_led_check_box);
        flashLed = flashLedCheckBox.isChecked();
        ColorPanelView flashLedColorPanelView = (ColorPanelView) container.findViewById(R.id.flash_led_color_panel_view);
        flashLedColor = flashLedColorPanelView.getColor();

        CheckBox accentColorEnabledCheckBox = (CheckBox) container.findViewById(R.id.accent_color_enabled_check_box);
        accentColorEnabled = accentColorEnabledCheckBox.isChecked();
        ColorPanelView accentColorPanelView = (ColorPanelView) container.findViewById(R.id.accent_color_panel_view);
        accentColor = accentColorPanelView.getColor();
        
        CheckBox flagOngoingCheckBox = (CheckBox) container.findViewById(R.id.flag_ongoing_check_box);
        flagOngoing = flagOngoingCheckBox.isChecked();

        Spinner categorySpinner = (Spinner) container.findViewById(R.id.category_spinner);
        category = NotificationCategory.values()[categorySpinner.getSelectedItemPosition()];
        Spinner prioritySpinner = (Spinner) container.findViewById(R.id.priority_spinner);
        priority = ScaleLevel.values()[prioritySpinner.getSelectedItemPosition()];
        Spinner visibilitySpinner = (Spinner) container.findViewById(R.id.visibility_spinner);
        visibility = Visibility.values()[visibilitySpinner.getSelectedItemPosition()];
        
        CheckBox messageBigCheckBox = (CheckBox) container.findViewById(R.id.message_big_check_box);
        messageBigEnabled = messageBigCheckBox.isChecked();
        EditText messageBigEditText = (EditText) container.findViewById(R.id.message_big_edit_text);
        messageBig = messageBigEditText.getText().toString();

        CheckBox largeIconCheckBox = (CheckBox) container.findViewById(R.id.large_icon_check_box);
        largeIconEnabled = largeIconCheckBox.isChecked();
        EditText largeIconEditText = (EditText) container.findViewById(R.id.large_icon_edit_text);
        largeIcon = largeIconEditText.getText().toString();
        
        CheckBox isGroupSummaryCheckBox = (CheckBox) container.findViewById(R.id.is_group_summary_check_box);
        isGroupSummary = isGroupSummaryCheckBox.isChecked();
        EditText groupEditText = (EditText) container.findViewById(R.id.group_edit_text);
        group = groupEditText.getText().toString();
        
        ArrayList<ActionReference> actions = new ArrayList<>();

        final LinearLayout actionsLinearLayout = (LinearLayout) container.findViewById(R.id.actions_linear_layout);
        for (int i = 0; i < actionsLinearLayout.getChildCount(); i++) {
            final LinearLayout child = (LinearLayout) actionsLinearLayout.getChildAt(i);

            EditText textEditText = (EditText) child.findViewById(R.id.text_edit_text);
            Spinner actionIconSpinner = (Spinner) child.findViewById(R.id.action_notification_icon_spinner);
            TextViewWidgetClickableAction actionClickableAction = (TextViewWidgetClickableAction) child.findViewById(R.id.action_clickable_action);

            // The linked action's name is taken from the text the row widget displays; blank text
            // means no link and becomes null, matching what readXml restores for a missing name.
            String name = actionClickableAction.getTextView().getText().toString();
            if ("".equals(name.trim())) {
                name = null;
            }

            actions.add(new ActionReference(NotificationIcon.values()[actionIconSpinner.getSelectedItemPosition()], name, textEditText.getText().toString(), false, false, "", "", false));
        }
        this.actions = actions;

        CheckBox allNotificationsStatusBarCheckBox = (CheckBox) container.findViewById(R.id.all_notifications_status_bar_check_box);
        all = allNotificationsStatusBarCheckBox.isChecked();
        EditText notificationStatusBarIdListEditText = (EditText) container.findViewById(R.id.notification_status_bar_id_list_edit_text);
        notificationIdList = notificationStatusBarIdListEditText.getText().toString();
    }

    /**
     * Compares the superclass state and every configuration field. The runtime notificationId and
     * the dialog listener are left out, so a registered and an unregistered copy with the same
     * settings are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        NotificationStatusBarSelectedTrigger that = (NotificationStatusBarSelectedTrigger) o;

        if (ownNotification != that.ownNotification) return false;
        if (sound != that.sound) return false;
        if (vibrate != that.vibrate) return false;
        if (flashLed != that.flashLed) return false;
        if (flashLedColor != that.flashLedColor) return false;
        if (flashLedOn != that.flashLedOn) return false;
        if (flashLedOff != that.flashLedOff) return false;
        if (accentColorEnabled != that.accentColorEnabled) return false;
        if (accentColor != that.accentColor) return false;
        if (flagOngoing != that.flagOngoing) return false;
        if (messageBigEnabled != that.messageBigEnabled) return false;
        if (largeIconEnabled != that.largeIconEnabled) return false;
        if (isGroupSummary != that.isGroupSummary) return false;
        if (all != that.all) return false;
        if (!title.equals(that.title)) return false;
        if (!message.equals(that.message)) return false;
        if (!channel.equals(that.channel)) return false;
        if (iconType != that.iconType) return false;
        if (icon != that.icon) return false;
        if (!customIconPath.equals(that.customIconPath)) return false;
        if (category != that.category) return false;
        if (priority != that.priority) return false;
        if (visibility != that.visibility) return false;
        if (!messageBig.equals(that.messageBig)) return false;
        if (!largeIcon.equals(that.largeIcon)) 
            return false;
        if (!group.equals(that.group)) return false;
        if (!actions.equals(that.actions)) return false;
        return notificationIdList.equals(that.notificationIdList);
    }

    /**
     * Mixes the same fields as equals with the usual multiplier of 31, keeping equal objects at
     * equal hashes. Long durations are folded into an int by XOR of their high and low halves; for
     * 500 the high half is zero, so it contributes 500.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (ownNotification ? 1 : 0);
        result = 31 * result + title.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + channel.hashCode();
        result = 31 * result + iconType.hashCode();
        result = 31 * result + icon.hashCode();
        result = 31 * result + customIconPath.hashCode();
        result = 31 * result + (sound ? 1 : 0);
        result = 31 * result + (vibrate ? 1 : 0);
        result = 31 * result + (flashLed ? 1 : 0);
        result = 31 * result + flashLedColor;
        result = 31 * result + (int) (flashLedOn ^ (flashLedOn >>> 32));
        result = 31 * result + (int) (flashLedOff ^ (flashLedOff >>> 32));
        result = 31 * result + (accentColorEnabled ? 1 : 0);
        result = 31 * result + accentColor;
        result = 31 * result + (flagOngoing ? 1 : 0);
        result = 31 * result + category.hashCode();
        result = 31 * result + priority.hashCode();
        result = 31 * result + visibility.hashCode();
        result = 31 * result + (messageBigEnabled ? 1 : 0);
        result = 31 * result + messageBig.hashCode();
        result = 31 * result + (largeIconEnabled ? 1 : 0);
        result = 31 * result + largeIcon.hashCode();
        result = 31 * result + group.hashCode();
        result = 31 * result + (isGroupSummary ? 1 : 0);
        result = 31 * result + actions.hashCode();
        result = 31 * result + (all ? 1 : 0);
        result = 31 * result + notificationIdList.hashCode();
        return result;
    }

    /**
     * Searches the name, texts, channel, id list and large icon path, then each button's linked
     * action name (empty when unlinked) and text; the first hit returns true.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        if (matcher.matches(getName(), title, message, channel, notificationIdList, messageBig, largeIcon)) {
            return true;
        }
        
        for (ActionReference actionReference : actions) {
            if (matcher.matches(Preconditions.firstNonNull(actionReference.getName(), ""), actionReference.getDescription())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replaceActionReference(ActionConfig oldAction, ActionConfig newAction) {
        // Replacing with the do-nothing action unlinks the matching buttons by setting their names
        // to null.
        String newActionName = newAction instanceof DoNothingAction ? null : newAction.getName();

        for (ActionReference actionReference : actions) {
            // Unlinked buttons, whose name is null, are skipped, so they never match; every button
            // linked to the old name is updated, not just the first.
            if (actionReference.getName() != null && actionReference.getName().equals(oldAction.getName())) {
                actionReference.setName(newActionName);
            }
        }
    }

    @Override
    public boolean referencesAction(ActionConfig action) {
        for (ActionReference actionReference : actions) {
            if (actionReference.getName() != null && actionReference.getName().equals(action.getName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public HashSet<ActionConfig> getReferencedActions(ActionManagerService actionManagerService) {
        // A set, so an action linked from several buttons is listed once; names that resolve to no
        // action are skipped.
        HashSet<ActionConfig> referencedActions = new HashSet<>();
        for (ActionReference actionReference : actions) {
            ActionConfig action = actionManagerService.getAction(actionReference.getName());
            if (action != null) {
                referencedActions.add(action);
            }
        }
        return referencedActions;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the three variables handleIntent can set. The id is set only for existing
        // notifications, though it is always listed.
        Set<SettingKey> extras = super.getVariables();
        extras.add(Variables.TITLE);
        extras.add(Variables.NOTIFICATION_MESSAGE);
        extras.add(Variables.NOTIFICATION_ID);
        return extras;
    }
}
