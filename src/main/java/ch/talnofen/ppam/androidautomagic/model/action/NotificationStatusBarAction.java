/*
 * Posts a status-bar notification as one step of an automation flow, and supplies that step's
 * editor screen, XML persistence and cross-references to other actions. Settings live in fields,
 * mostly as unresolved text templates. readXml or readEditorView fill them, and writeXml stores
 * them. execute resolves the templates against the running flow's variables in a background task,
 * then builds and posts the notification when the task finishes and reports the outcome through
 * flow.actionFinished. Phone buttons and wearable buttons are kept as two ActionReference lists,
 * each entry naming another action plus per-button text, icon and input settings.
 * isForegroundService switches on a second mode that changes the id, the channel, the flags and
 * which editor controls are shown.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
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
import ch.talnofen.ppam.androidautomagic.colorpicker.views.ColorPanelView;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.NotificationCategory;
import ch.talnofen.ppam.androidautomagic.model.NotificationIcon;
import ch.talnofen.ppam.androidautomagic.model.ScaleLevel;
import ch.talnofen.ppam.androidautomagic.model.SourceType;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Visibility;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.EmptyTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.ColorPickerDialogs;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.NotificationIdPickers;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ColorFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.FieldErrors;
import ch.talnofen.ppam.androidautomagiclib.util.IdGenerator;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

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
 * Configuration and runtime logic for the notification action. It is both the stored config
 * (ActionConfig) and the editor plugin. When used as the editor, some fields of the editing
 * instance, such as the LED durations and actionListener, hold editor state between callbacks.
 */
public class NotificationStatusBarAction extends Action implements ActionPlugin
{
    /**
     * Used in two places: FINE-level logging of a failed execute, and SEVERE-level logging when
     * the editor's remove-notification button cannot resolve an id.
     */
    private static final Logger LOG = Logger.getLogger(NotificationStatusBarAction.class.getName());

    /**
     * Template text. It is resolved with VariableResolver against the flow context at run time, so
     * it may contain variable placeholders. It is also the first part of the generated default
     * name.
     */
    private String title = "";
    /**
     * Template for the notification body text, resolved at run time like title.
     */
    private String message = "";
    /**
     * Template for the channel name. When it resolves to an empty string, execute uses the
     * action's name instead. The channel id is this text with the prefix "NOS_".
     */
    private String channel = "";
    /**
     * Chooses between the built-in icon below and the bitmap file in customIcon. The custom file
     * is loaded and applied only on Android M or later. The editor shows either the icon spinner
     * or the custom-icon row, based on this value.
     */
    private SourceType iconType = SourceType.BUILTIN;
    /**
     * Built-in small icon. Its resource id is always set on the builder, even when a custom bitmap
     * is swapped in after build().
     */
    private NotificationIcon icon = NotificationIcon.NOTIFICATION;
    /**
     * Template for a bitmap file path. It is used only when iconType is CUSTOM.
     */
    private String customIcon = "";
    /**
     * Adds DEFAULT_SOUND to the builder defaults. On O and later it also selects the default
     * notification ringtone as the channel sound.
     */
    private boolean sound = false;
    private boolean vibrate = false;
    /**
     * When set, the LED colour and on/off times below are passed to setLights, and on O and later
     * to the channel.
     */
    private boolean flashLed = false;
    /**
     * ARGB colour for the LED. writeXml stores it through ColorFormatter, and readXml falls back
     * to green when the stored text cannot be parsed.
     */
    private int flashLedColor = Color.GREEN;
    /**
     * LED on-time in milliseconds, as taken by setLights. The editor dialog and readXml keep it
     * within 1 to 10,000 with a fallback of 500. For example, 500 on and 500 off gives a
     * half-second blink.
     */
    private long flashLedOn = 500L;
    private long flashLedOff = 500L;

    /**
     * Passed straight to NotificationCompat.Builder.setLocalOnly.
     */
    private boolean flagLocalOnly = false;

    /**
     * The accent colour is applied with setColor only when this is set. The colour value itself is
     * stored either way.
     */
    private boolean accentColorEnabled = false;
    private int accentColor = Color.RED;

    // cancelable
    private boolean flagOngoing = false;
    /**
     * When set without flagOngoing, FLAG_NO_CLEAR is ORed into the built notification. Either way
     * it forces the explicit notification id to be used.
     */
    private boolean flagNoClear = false;
    /**
     * When set, or when either flag above is set, the notificationId template is used instead of
     * an id derived from the action name.
     */
    private boolean notificationIdEnabled = false;
    /**
     * String template for the notification id. At run time it must resolve to an integer from 1 to
     * 999, or execute fails. Default "1".
     */
    private String notificationId = String.valueOf(1);

    // category
    private NotificationCategory category = NotificationCategory.DEFAULT;
    /**
     * One enum drives two values: getOffset() goes to builder.setPriority, and getLevel() becomes
     * the channel importance on O and later.
     */
    private ScaleLevel priority = ScaleLevel.DEFAULT;
    /**
     * Lock-screen visibility. getValue() goes both to the builder and to the detailed channel.
     */
    private Visibility visibility = Visibility.PRIVATE;

    /**
     * When set, the notification is built through BigTextStyle, using messageBig as the expanded
     * text.
     */
    private boolean messageBigEnabled = false;
    private String messageBig = "";

    /**
     * Adds a progress bar. Value and maximum are resolved only when progressbarIndeterminate is
     * off.
     */
    private boolean showProgressbar = false;
    private boolean progressbarIndeterminate = false;
    /**
     * Template for the progress value, turned into a number and truncated to int at run time.
     * Default "0".
     */
    private String progressbarValue = "0";
    private String progressbarMaximum = "100";

    /**
     * When set, largeIcon is loaded on HONEYCOMB or later. The file supplies both the large icon
     * and the wearable background.
     */
    private boolean largeIconEnabled = false;
    private String largeIcon = "";

    // group
    private String group = "";
    /**
     * Marks the notification as the summary of its group. The editor enables this checkbox only
     * while the group text is not empty.
     */
    private boolean groupSummary = false;

    /**
     * Phone buttons, in display order. The list position plus one is sent as action_number when a
     * button is tapped.
     */
    private ArrayList<ActionReference> actions = new ArrayList<>();
    /**
     * Wearable buttons. These may carry a remote-input label, a choice list and a free-form flag.
     * They are skipped entirely in foreground-service mode.
     */
    private ArrayList<ActionReference> wearActions = new ArrayList<>();

    /**
     * Listener for the row that most recently opened an action picker or editor. onActivityResult
     * hands the returned action to it. Each click replaces it, so only the latest row receives a
     * result.
     */
    private ActionDialogs.ActionSelectionListener actionListener;

    /**
     * Builds the name from the stored fields. The editor calls buildDisplayName with live widget
     * values instead, so its preview matches this once the fields are saved.
     */
    @Override
    public String getDefaultName(Context context)
    {
        return buildDisplayName(context, title, icon, group, groupSummary, notificationIdEnabled, notificationId);
    }

    /**
     * Joins the title with an optional group suffix and formats it with the localized icon label
     * and, optionally, the raw id text. For example, title "Backup", group "work" and groupSummary
     * true give "Backup/work+" as the first format argument. An empty group leaves just "Backup".
     */
    private String buildDisplayName(Context context,
                                    String title,
                                    NotificationIcon icon,
                                    String group,
                                    boolean groupSummary,
                                    boolean notificationIdEnabled,
                                    String notificationId)
    {
        String groupName = "";
        // The group suffix is added only for a non-empty group. A group summary then gets an extra
        // "+".
        if (!"".equals(group))
        {
            groupName = "/" + group;
            if (groupSummary)
            {
                groupName += "+";
            }
        }

        // Foreground-service mode has its own string and ignores the id, so it is checked before
        // the id variant.
        if (isForegroundService())
        {
            return context.getResources().getString(R.string.action_modify_automagic_notification_status_bar_default_name,
                                                    title + groupName,
                                                    LocalizedLabels.getLabel("NotificationIcon." + icon.name()));
        }

        // The id shown is the unresolved template text, so a placeholder appears in the name as
        // written.
        if (notificationIdEnabled)
        {
            return context.getResources().getString(R.string.action_notification_status_bar_notification_id_default_name,
                                                    title + groupName,
                                                    LocalizedLabels.getLabel("NotificationIcon." + icon.name()),
                                                    notificationId);
        }
        else
        {
            return context.getResources().getString(R.string.action_notification_status_bar_default_name,
                                                    title + groupName,
                                                    LocalizedLabels.getLabel("NotificationIcon." + icon.name()));
        }
    }

    public boolean isFlagOngoing()
    {
        return flagOngoing;
    }

    public boolean isFlagNoClear()
    {
        return flagNoClear;
    }

    public boolean isNotificationIdEnabled()
    {
        return notificationIdEnabled;
    }

    public String getNotificationId()
    {
        return notificationId;
    }

    /**
     * Returns the list itself, not a copy, so changes made by callers show up in this action.
     */
    public ArrayList<ActionReference> getActions()
    {
        return actions;
    }

    /**
     * Also returns the live list, as getActions does.
     */
    public ArrayList<ActionReference> getWearActions()
    {
        return wearActions;
    }

    /**
     * Runs the step. Templates are resolved and bitmaps decoded in doInBackground. The
     * notification is assembled, registered and posted in onFinished, which always ends with
     * flow.actionFinished, passing null on success or an ActionException. Values move between the
     * two phases through the anonymous task's fields.
     */
    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext)
    {
        if (isForegroundService())
        {
            // Reads the app preference, with true as the default when it was never set.
            boolean foregroundService = PreferenceManager.getDefaultSharedPreferences(context.getService()).getBoolean("foreground_service", true);
            if (!foregroundService && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                // With the preference off on devices older than O, nothing is posted and the
                // method returns at once.
                return;
            }
        }

        new BackgroundTask2()
        {
            // Resolved values produced by loadValues and read in onFinished. They shadow nothing
            // except notificationId below.
            private String titleText;
            private String messageText;
            private String channelText;
            private String bigMessageText;
            private String groupText;
            // This int shadows the outer String field of the same name. Code inside the task
            // reaches the template through NotificationStatusBarAction.this.notificationId.
            private int notificationId;

            // largeIconBitmap is the status-bar large icon. largeIconBigBitmap is a crop three
            // times as large, used as the wearable background. Both stay null when the large icon
            // is disabled or the SDK is too old.
            private Bitmap largeIconBitmap;
            private Bitmap largeIconBigBitmap;
            private Bitmap customIconBitmap;

            // Both stay 0 when no determinate progress bar is configured. setProgress then
            // receives 0 and 0.
            private int progressValue;
            private int progressMaximum;

            // Any IOException or ActionException thrown while resolving or loading lets the task
            // fail. That failure reaches onFinished's catch block through getResult.
            @Override
            public Object doInBackground() throws IOException
            {
                return loadValues();
            }

            // Resolves each template against the flow context, loads optional bitmaps and derives
            // the notification id. The id cases run in order, so foreground mode overrides
            // whatever id was computed before.
            public Void loadValues() throws IOException
            {
                titleText = VariableResolver.formatWithFlowContext(context, title);
                messageText = VariableResolver.formatWithFlowContext(context, message);
                channelText = VariableResolver.formatWithFlowContext(context, channel);
                if ("".equals(channelText))
                {
                    // An empty channel falls back to the action name, so every post still gets a
                    // non-empty channel id.
                    channelText = getName();
                }
                bigMessageText = VariableResolver.formatWithFlowContext(context, messageBig);
                groupText = VariableResolver.formatWithFlowContext(context, group);

                // The large-icon dimension resources read in loadLargeIcon are requested only on
                // HONEYCOMB and later.
                if (largeIconEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    loadLargeIcon();
                }

                // BEGIN custom icon
                if (iconType == SourceType.CUSTOM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // Loaded only for the CUSTOM icon type on M or later, matching the condition
                    // applyCustomIcon is called under.
                    loadCustomIcon();
                }
                // END custom icon

                // BEGIN notification id
                if (notificationIdEnabled || flagNoClear || flagOngoing)
                {
                    // An explicit id is needed whenever the user chose one, or when the
                    // notification is ongoing or not clearable.
                    String notificationIdInput = VariableResolver.formatWithFlowContext(context, NotificationStatusBarAction.this.notificationId);
                    // Values.asInt turns the resolved text into an int. If the text is not a
                    // number, the exception ends the step through onFinished's catch.
                    notificationId = Values.asInt(notificationIdInput);
                    // Ids outside 1 to 999 are rejected. For example, a template resolving to "0"
                    // throws an ActionException with the message built from "0", "1" and "999".
                    if (notificationId < 1 || notificationId > 999)
                    {
                        String s = context.getService().getString(R.string.notification_id_out_of_range_error,
                                                                  String.valueOf(notificationId),
                                                                  String.valueOf(1),
                                                                  String.valueOf(999)
                                                                 );
                        throw new ActionException(s);
                    }
                }
                else
                {
                    // Without an explicit id, the id is the hash of the action name. An action
                    // named "A" gets 65. The same name always gives the same id, so repeated runs
                    // replace the same notification, and the value may be negative.
                    notificationId = getName().hashCode();
                }
                // END notification id

                // BEGIN automagic service
                if (isForegroundService())
                {
                    // Foreground mode always uses id -3. Any range check above still ran first.
                    notificationId = -3;
                }
                // END automagic service

                // BEGIN progressbar
                if (showProgressbar && !progressbarIndeterminate)
                {
                    // Value and maximum are resolved only for a determinate bar.
                    String progressValueStr = VariableResolver.formatWithFlowContext(context, NotificationStatusBarAction.this.progressbarValue);
                    // Values.asNumber(...).intValue() truncates toward zero. A value that resolves
                    // to 12.7 becomes 12.
                    progressValue = Values.asNumber(progressValueStr)
                                                   .intValue();
                    String progressMaximumStr = VariableResolver.formatWithFlowContext(context, NotificationStatusBarAction.this.progressbarMaximum);
                    progressMaximum = Values.asNumber(progressMaximumStr)
                                                     .intValue();
                }
                // END progressbar

                return null;
            }

            // Samples the image file to about twice the system large-icon size, then center-crops
            // it twice: once to the icon size for the status bar, and once to three times that
            // size for the wearable background. If the dimension resolves to 64 px, the sample
            // target is 128 by 128, and the crops are 64 by 64 and 192 by 192.
            private void loadLargeIcon() throws IOException
            {
                String largeIconFilename = VariableResolver.formatWithFlowContext(context, largeIcon);
                Resources resources = context.getService().getResources();
                int iconWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
                int iconHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
                Bitmap bitmap = BitmapUtils.loadSampledBitmap(largeIconFilename,
                                                              executionContext.getActionManager(),
                                                              64L * 1000L * 1000L,
                                                              iconWidth * 2,
                                                              iconHeight * 2);
                // A file that cannot be decoded yields null. requireNonNull turns that into an
                // exception, so the step fails instead of posting without the icon.
                bitmap = Preconditions.requireNonNull(bitmap);
                largeIconBitmap = BitmapUtils.centerCropBitmap(bitmap, iconWidth, iconHeight);
                // The density is set to the screen's, so the bitmap is not scaled again when
                // drawn.
                largeIconBitmap.setDensity(resources.getDisplayMetrics().densityDpi);
                // This crop comes from the same sampled source. It is upscaled from a source about
                // twice the icon size to three times the icon size.
                largeIconBigBitmap = BitmapUtils.centerCropBitmap(bitmap, iconWidth * 3, iconHeight * 3);
                largeIconBigBitmap.setDensity(resources.getDisplayMetrics().densityDpi);
            }

            // Same loading and cropping as loadLargeIcon, with only a single crop at icon size.
            // applyCustomIcon then turns it into the small icon.
            private void loadCustomIcon() throws IOException
            {
                String customIconFilename = VariableResolver.formatWithFlowContext(context, customIcon);
                Resources resources = context.getService().getResources();
                int iconWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
                int iconHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
                Bitmap bitmap = BitmapUtils.loadSampledBitmap(customIconFilename,
                                                              executionContext.getActionManager(),
                                                              64L * 1000L * 1000L,
                                                              iconWidth * 2,
                                                              iconHeight * 2);
                bitmap = Preconditions.requireNonNull(bitmap);
                customIconBitmap = BitmapUtils.centerCropBitmap(bitmap, iconWidth, iconHeight);
                customIconBitmap.setDensity(resources.getDisplayMetrics().densityDpi);
            }

            // Builds the notification from the resolved values. Every exception, including
            // reflection errors from applyCustomIcon, is caught and passed to flow.actionFinished
            // as an ActionException, so the flow always gets a result here.
            @Override
            protected void onFinished()
            {
                try
                {
                    // Called before anything is built. An exception it throws skips straight to
                    // the catch block.
                    getResult();

                    ActionManagerService actionManager = executionContext.getActionManager();

                    // BEGIN open intents
                    Intent resultIntent = new Intent(actionManager, NotificationStatusBarReceiver.class);
                    // Tapping the notification broadcasts this intent to
                    // NotificationStatusBarReceiver, carrying the flow name and the resolved
                    // texts.
                    resultIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR");
                    resultIntent.putExtra("flow.name", flow.getName());
                    resultIntent.putExtra("title", titleText);
                    resultIntent.putExtra("message", messageText);

                    if (notificationIdEnabled || flagOngoing || flagNoClear)
                    {
                        // The id extra is added under the same condition that chose the explicit
                        // id in loadValues.
                        resultIntent.putExtra("notification_id", notificationId);
                    }

                    int flags = PendingIntent.FLAG_CANCEL_CURRENT;
                    // The request code is the notification id and FLAG_CANCEL_CURRENT is used.
                    // Posting again with the same id cancels the earlier PendingIntent, so only
                    // the newest extras are delivered.
                    PendingIntent resultPendingIntent = PendingIntent.getBroadcast(actionManager, notificationId, resultIntent, flags);

                    if (isForegroundService())
                    {
                        // In foreground-service mode the tap goes to ActionManagerService instead.
                        // A fresh request code from IdGenerator is used there.
                        Intent resultIntent2 = new Intent(actionManager, ActionManagerService.class);
                        resultIntent2.setAction("ch.talnofen.ppam.androidautomagic.intent.action.AUTOMAGIC_NOTIFICATION_SELECTED");
                        resultPendingIntent = PendingIntent.getService(actionManager, IdGenerator.instance.next(), resultIntent2, flags);
                    }
                    // END open intents

                    // BEGIN create notification
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(actionManager);
                    // This icon is set even when a custom bitmap is used, because the builder
                    // needs a resource icon. The bitmap is written into the built Notification
                    // afterwards.
                    builder.setSmallIcon(icon.getIconResId());
                    builder.setTicker(titleText);
                    builder.setContentTitle((CharSequence) titleText);
                    builder.setContentText(messageText);
                    // Time of posting. It is replaced by 0 in foreground mode.
                    builder.setWhen(System.currentTimeMillis());
                    if (isForegroundService())
                    {
                        builder.setWhen(0L);
                    }
                    builder.setContentIntent(resultPendingIntent);
                    builder.setLocalOnly(flagLocalOnly);

                    // BEGIN accent color
                    if (accentColorEnabled)
                    {
                        // The accent colour applies only when enabled. Otherwise the builder keeps
                        // its default.
                        builder.setColor(accentColor);
                    }
                    // END accent color

                    // BEGIN defaults
                    int defaults;
                    // In foreground-service mode, sound, vibration and LED settings are ignored
                    // and defaults stay 0.
                    if (!isForegroundService())
                    {
                        defaults = 0;
                        if (sound)
                        {
                            // The flags are combined with OR. With sound and vibrate both on,
                            // defaults is DEFAULT_SOUND | DEFAULT_VIBRATE.
                            defaults |= Notification.DEFAULT_SOUND;
                        }
                        if (vibrate)
                        {
                            defaults |= Notification.DEFAULT_VIBRATE;
                        }
                        if (flashLed)
                        {
                            // LED times are longs but are cast to int for setLights. They are
                            // never large, since readXml and the rate dialog keep them within 1 to
                            // 10,000.
                            builder.setLights(flashLedColor, (int) flashLedOn, (int) flashLedOff);
                            if (!sound && !vibrate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                // With only the LED enabled on N or later, a vibration pattern
                                // with a single zero entry is set. The pattern has no vibrating
                                // segment.
                                builder.setVibrate(new long[] { 0L });
                            }
                        }
                    }
                    else
                    {
                        defaults = 0;
                    }
                    // Applied after setLights and setVibrate. With defaults 0, no default flag
                    // takes the place of those explicit settings.
                    builder.setDefaults(defaults);
                    // END defaults

                    // BEGIN notification flags
                    if (!isForegroundService())
                    {
                        // Ongoing has precedence over not-clearable. An ongoing notification is
                        // never auto-cancelled.
                        if (flagOngoing)
                        {
                            builder.setOngoing(true);
                        }
                        else if (!flagNoClear)
                        {
                            // Plain notifications disappear when tapped. Not-clearable ones keep
                            // FLAG_NO_CLEAR, which is added after build.
                            builder.setAutoCancel(true);
                        }
                    }
                    // END notification flags

                    // BEGIN progress
                    if (showProgressbar)
                    {
                        // Argument order is maximum, then value. For an indeterminate bar both are
                        // 0, and the indeterminate flag governs.
                        builder.setProgress(progressMaximum, progressValue, progressbarIndeterminate);
                    }
                    // END progress

                    // BEGIN category
                    builder.setCategory(category.getValue());
                    // END category

                    // BEGIN priority
                    builder.setPriority(priority.getOffset());
                    // END priority

                    // BEGIN visibility
                    builder.setVisibility(visibility.getValue());
                    // END visibility

                    // BEGIN Actions
                    for (int i = 0; i < actions.size(); i++)
                    {
                        // Each phone button becomes one notification action. Its text is resolved
                        // and its tap goes to NotificationStatusBarReceiverActivity.
                        ActionReference actionRef = actions.get(i);

                        // Button text is resolved per run, so buttons can show variable values.
                        final String actionText = VariableResolver.formatWithFlowContext(context, actionRef.getDescription());

                        Intent actionResultIntent = new Intent(actionManager, NotificationStatusBarReceiverActivity.class);
                        actionResultIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.NOTIFICATION_ACTION_CLICK");
                        actionResultIntent.putExtra("action_name", getName());
                        // The 1-based position of the button in the list, so the first button
                        // sends 1.
                        actionResultIntent.putExtra("action_number", i + 1);
                        actionResultIntent.putExtra("action_text", actionText);
                        // The resolved id is attached, so a tap is tied to the notification it
                        // came from.
                        actionResultIntent.putExtra("action_notification_id", notificationId);

                        // Each button takes a fresh IdGenerator request code, so its PendingIntent
                        // stays separate from other buttons and from the content intent.
                        PendingIntent pendingActionResultIntent =
                                PendingIntent.getActivity(actionManager, IdGenerator.instance.next(), actionResultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The button icon comes from the reference's icon type.
                        builder.addAction(actionRef.getType().getIconResId(), actionText,
                                          pendingActionResultIntent);
                    }
                    // END Actions

                    // BEGIN Wear Actions
                    boolean usesWearExtender = false;
                    // Created unconditionally. It is applied to the builder only if
                    // usesWearExtender ends up true, when a wear action or background was added.
                    NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender();
                    if (!isForegroundService())
                    {
                        for (int i = 0; i < wearActions.size(); i++)
                        {
                            ActionReference actionRef = wearActions.get(i);

                            final String actionText = VariableResolver.formatWithFlowContext(context, actionRef.getDescription());

                            Intent actionResultIntent = new Intent(actionManager, NotificationStatusBarReceiverActivity.class);
                            actionResultIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.NOTIFICATION_ACTION_CLICK");
                            // Wear buttons put the action name under the key wear_action_name,
                            // where phone buttons use action_name.
                            actionResultIntent.putExtra("wear_action_name", getName());
                            actionResultIntent.putExtra("action_number", i + 1);
                            actionResultIntent.putExtra("action_text", actionText);
                            actionResultIntent.putExtra("action_notification_id", notificationId);

                            PendingIntent pendingActionResultIntent =
                                    PendingIntent.getActivity(actionManager, IdGenerator.instance.next(), actionResultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Every wearable reply is stored under the result key "input_value".
                            RemoteInput.Builder remoteInput = new RemoteInput.Builder("input_value");
                            // The reference's getIconName() value, resolved as a template, becomes
                            // the remote-input label. writeXml stores it as the "label" attribute.
                            remoteInput.setLabel(VariableResolver.formatWithFlowContext(context, actionRef.getIconName())); // label
                            // The getIconPath() value holds the choice list. An empty value adds
                            // no preset choices.
                            if (!"".equals(actionRef.getIconPath()))
                            {
                                // The resolved text is split into separate entries by
                                // ListParser.parseLine and passed as the RemoteInput choices.
                                ArrayList<String> choices = ListParser.parseLine(VariableResolver.formatWithFlowContext(context, actionRef.getIconPath()));
                                remoteInput.setChoices(choices.toArray(new CharSequence[choices.size()]));
                            }
                            // isActive() decides whether the user may type free text besides the
                            // choices.
                            remoteInput.setAllowFreeFormInput(actionRef.isActive());

                            // Wear buttons use the icon type's wearable resource instead of the
                            // phone one.
                            NotificationCompat.Action.Builder wearActionBuilder = new NotificationCompat.Action.Builder(actionRef.getType().getWearIconResId(), actionText,
                                                                                                                        pendingActionResultIntent);
                            // The reply input is attached only when input is enabled for this button.
                            if (actionRef.isVisible())
                            {
                                wearActionBuilder.addRemoteInput(remoteInput.build());
                            }
                            // The action is added to the extender, not to the builder, so it
                            // appears only on the wearable.
                            wearExtender.addAction(wearActionBuilder.build());
                            usesWearExtender = true;
                        }
                    }
                    // END Wear Actions

                    // BEGIN largeIcon
                    if (largeIconBitmap != null)
                    {
                        // The small bitmap becomes the large icon. The large crop is used only
                        // together with it.
                        builder.setLargeIcon(largeIconBitmap);

                        if (largeIconBigBitmap != null)
                        {
                            // The three-times crop becomes the wearable background and turns on
                            // the extender.
                            wearExtender.setBackground(largeIconBigBitmap);
                            usesWearExtender = true;
                        }
                    }
                    // END largeIcon

                    // BEGIN group
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        // A group is set only on N and later, and only for non-empty resolved
                        // group text.
                        if (!"".equals(groupText))
                        {
                            builder.setGroup(groupText);
                            // The summary flag is applied only together with a group.
                            builder.setGroupSummary(groupSummary);
                        }
                    }
                    // END group

                    // BEGIN extenders
                    if (usesWearExtender)
                    {
                        // extend copies the extender's state into the builder. It runs after all
                        // wear actions and the background are added, so nothing added later is
                        // lost.
                        wearExtender.extend(builder);
                    }
                    // END extenders

                    // BEGIN notification channel
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // On O and later a channel is set up before build, because posted
                        // notifications need one there.
                        if (isForegroundService())
                        {
                            // Foreground mode uses the fixed id SYSTEM_FOREGROUND with
                            // IMPORTANCE_MIN. The name and description are localized.
                            NotificationHelper.createNotificationChannel(actionManager,
                                                                         builder,
                                                                         "SYSTEM_FOREGROUND",
                                                                         actionManager.getString(R.string.notification_channel_system_foreground),
                                                                         actionManager.getString(R.string.notification_channel_description_system_foreground),
                                                                         NotificationManager.IMPORTANCE_MIN,
                                                                         false,
                                                                         false,
                                                                         false);
                        }
                        else
                        {
                            // A channel is marked cancelable unless the notification is ongoing.
                            boolean cancelable = !flagOngoing;
                            // The channel sound is the default notification ringtone when sound is
                            // on, and null otherwise.
                            Uri uri = sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;
                            // The channel id is "NOS_" plus the resolved channel text, so actions
                            // with the same channel text share one channel. The editor's channel
                            // list strips the same prefix to show names.
                            NotificationHelper.createDetailedNotificationChannel(actionManager,
                                                                                 builder,
                                                                                 "NOS_" + channelText,
                                                                                 channelText,
                                                                                 null,
                                                                                 priority.getLevel(),
                                                                                 false,
                                                                                 visibility.getValue(),
                                                                                 cancelable,
                                                                                 false,
                                                                                 vibrate,
                                                                                 flashLed,
                                                                                 flashLedColor,
                                                                                 uri);
                        }
                    }
                    // END notification channel
                    // END create notification

                    Notification notification;
                    // BigTextStyle wraps the same builder, so every setting above carries over.
                    // Only the expanded text is added.
                    if (messageBigEnabled)
                    {
                        notification = new NotificationCompat.BigTextStyle(builder).bigText(bigMessageText).build();
                    }
                    else
                    {
                        notification = builder.build();
                    }

                    // BEGIN set additional flags
                    if (!isForegroundService())
                    {
                        // FLAG_NO_CLEAR is ORed into the built object only when the notification
                        // is not ongoing. That mirrors the builder branch that skipped
                        // setAutoCancel.
                        if (flagNoClear && !flagOngoing)
                        {
                            notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
                        }
                    }
                    // END set additional flags

                    if (customIconBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // Requires M or later and a loaded bitmap. Both conditions were also
                        // checked when the bitmap was loaded.
                        applyCustomIcon(notification);
                    }

                    // The phone and wear button lists are registered under the notification id
                    // before notify, so they are in place once the notification is visible. Each
                    // list is passed as a new ArrayList.
                    actionManager.postNotification(ActionReference.ActionReferenceType.ACTION,
                                                   notificationId,
                                                   new ArrayList<>(actions),
                                                   new Variables(context.getVariables())
                                                  );
                    // The same registration for the wearable buttons, keyed by the same id.
                    actionManager.postNotification(ActionReference.ActionReferenceType.WEAR_ACTION,
                                                   notificationId,
                                                   new ArrayList<>(wearActions),
                                                   new Variables(context.getVariables())
                                                  );
                    NotificationManager notificationManager = (NotificationManager) actionManager.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A notification already posted under this id is replaced.
                    notificationManager.notify(notificationId, notification);

                    // Success is reported with a null exception.
                    flow.actionFinished(context, connection, (ActionElement) item, NotificationStatusBarAction.this, null, executionContext);
                }
                catch (Throwable e)
                {
                    // The stack trace is logged only at FINE. The failure itself always goes to
                    // the flow below.
                    if (LOG.isLoggable(Level.FINE))
                    {
                        LOG.log(Level.FINE, LogFormatter.format(flow, NotificationStatusBarAction.this), e);
                    }

                    // The failure is wrapped in an ActionException that keeps the original message
                    // and cause.
                    flow.actionFinished(context, connection, (ActionElement) item, NotificationStatusBarAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }

            // Replaces the small icon of the built Notification with the custom bitmap. It sets
            // the private field mSmallIcon by reflection and writes the same Icon into the extras
            // under "android.icon". If the field is missing, the exception fails the step.
            private void applyCustomIcon(Notification notification) throws IllegalAccessException, NoSuchFieldException
            {
                Icon customNotificationIcon = Icon.createWithBitmap(customIconBitmap);
                // getDeclaredField looks only at the runtime class itself, so this works only if
                // that class declares mSmallIcon.
                Field iconField = notification.getClass().getDeclaredField("mSmallIcon");
                iconField.setAccessible(true);
                iconField.set(notification, customNotificationIcon);
                // The extras entry is written next to the field, so both places carry the custom
                // icon.
                notification.extras.putParcelable("android.icon", customNotificationIcon);
            }
        }.start();
    }

    /**
     * Writes one child element per setting, then an element per button. Element names must match
     * the tags readXml checks. The notification id is written as template text, not as a resolved
     * number.
     */
    @Override
    public void writeXml(ActionManagerService actionService,
                         XmlSerializer serializer,
                         boolean clean) throws IOException
    {
        // The base-class name fields come first. readXml accepts the elements in any order, since
        // it matches each text by its tag.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "notificationIconType").text(iconType.name()).endTag("", "notificationIconType");
        serializer.startTag("", "notificationIcon").text(icon.name()).endTag("", "notificationIcon");
        serializer.startTag("", "customNotificationIcon").text(customIcon).endTag("", "customNotificationIcon");
        serializer.startTag("", "title").text(title).endTag("", "title");
        serializer.startTag("", "message").text(message).endTag("", "message");
        serializer.startTag("", "channel").text(channel).endTag("", "channel");
        serializer.startTag("", "sound").text(String.valueOf(sound)).endTag("", "sound");
        serializer.startTag("", "vibrate").text(String.valueOf(vibrate)).endTag("", "vibrate");
        serializer.startTag("", "flashLED").text(String.valueOf(flashLed)).endTag("", "flashLED");
        // ColorFormatter gives the text form that readXml parses back with parseColorOrDefault.
        serializer.startTag("", "flashLEDColor")
                  .text(ColorFormatter.format(flashLedColor))
                  .endTag("", "flashLEDColor");
        serializer.startTag("", "flashLEDOn").text(String.valueOf(flashLedOn)).endTag("", "flashLEDOn");
        serializer.startTag("", "flashLEDOff").text(String.valueOf(flashLedOff)).endTag("", "flashLEDOff");

        serializer.startTag("", "flagLocalOnly").text(String.valueOf(flagLocalOnly)).endTag("", "flagLocalOnly");

        serializer.startTag("", "accentColorEnabled").text(String.valueOf(accentColorEnabled)).endTag("", "accentColorEnabled");
        serializer.startTag("", "accentColor").text(ColorFormatter.format(accentColor)).endTag("", "accentColor");

        serializer.startTag("", "flagOngoing").text(String.valueOf(flagOngoing)).endTag("", "flagOngoing");
        serializer.startTag("", "flagNoClear").text(String.valueOf(flagNoClear)).endTag("", "flagNoClear");

        serializer.startTag("", "notificationIDEnabled").text(String.valueOf(notificationIdEnabled)).endTag(
                "",
                "notificationIDEnabled");
        // The id is stored exactly as entered. readXml checks it against 1 to 999 again when
        // loading.
        serializer.startTag("", "notificationID").text(String.valueOf(notificationId)).endTag("", "notificationID");

        // Enums are stored by constant name, and readXml restores them with valueOf. Renaming a
        // constant would make stored configs fail to load.
        serializer.startTag("", "category").text(category.name()).endTag("", "category");
        serializer.startTag("", "priority").text(priority.name()).endTag("", "priority");
        serializer.startTag("", "visibility").text(visibility.name()).endTag("", "visibility");

        serializer.startTag("", "messageBigEnabled").text(String.valueOf(messageBigEnabled)).endTag("", "messageBigEnabled");
        serializer.startTag("", "messageBig").text(messageBig).endTag("", "messageBig");

        serializer.startTag("", "showProgressbar").text(String.valueOf(showProgressbar)).endTag("", "showProgressbar");
        serializer.startTag("", "progressbarIndeterminate").text(String.valueOf(progressbarIndeterminate)).endTag("", "progressbarIndeterminate");
        serializer.startTag("", "progressbarValue").text(progressbarValue).endTag("", "progressbarValue");
        serializer.startTag("", "progressbarMaximum").text(progressbarMaximum).endTag("", "progressbarMaximum");

        serializer.startTag("", "largeIconEnabled").text(String.valueOf(largeIconEnabled)).endTag("", "largeIconEnabled");
        serializer.startTag("", "largeIcon").text(largeIcon).endTag("", "largeIcon");

        serializer.startTag("", "group").text(group).endTag("", "group");
        serializer.startTag("", "isGroupSummary").text(String.valueOf(groupSummary)).endTag("", "isGroupSummary");

        // Each phone button becomes an actionRef element. Its attributes are the button text, the
        // icon enum name and the remove flag from isEnabled(). The referenced action name is the
        // element text.
        for (ActionReference actionReference : actions)
        {
            serializer.startTag("", "actionRef").attribute("", "text", actionReference.getDescription())
                      .attribute("", "icon", String.valueOf(actionReference.getType()))
                      .attribute("", "remove", String.valueOf(actionReference.isEnabled()));
            // With no referenced action, no text is written. The element is then empty and readXml
            // keeps its name null.
            if (actionReference.getName() != null)
            {
                serializer.text(actionReference.getName());
            }
            serializer.endTag("", "actionRef");
        }

        // Wear buttons also store input, label, choices and freeFormInput. These come from
        // isVisible(), getIconName(), getIconPath() and isActive().
        for (ActionReference actionReference : wearActions)
        {
            serializer.startTag("", "wearActionRef")
                      .attribute("", "text", actionReference.getDescription())
                      .attribute("", "icon", String.valueOf(actionReference.getType()))
                      .attribute("", "remove", String.valueOf(actionReference.isEnabled()))
                      .attribute("", "input", String.valueOf(actionReference.isVisible()))
                      .attribute("", "label", actionReference.getIconName())
                      .attribute("", "choices", actionReference.getIconPath())
                      .attribute("", "freeFormInput", String.valueOf(actionReference.isActive()));
            if (actionReference.getName() != null)
            {
                serializer.text(actionReference.getName());
            }
            serializer.endTag("", "wearActionRef");
        }
    }

    /**
     * Reads child elements until the end tag of the enclosing "action" element. tag remembers the
     * current element so text events go to the right field, and local variables collect each
     * button until its end tag. Both lists are rebuilt from scratch.
     */
    @Override
    public void readXml(ActionManagerService actionService,
                        XmlPullParser parser,
                        ImportState importState) throws IOException, XmlPullParserException
    {
        // Lists from an earlier read or edit are dropped, so loading twice never duplicates
        // buttons.
        actions = new ArrayList<>();
        wearActions = new ArrayList<>();

        // Set at each start tag and cleared at end tags. Text that follows a closing tag, such as
        // whitespace, then matches no field.
        String tag = null;
        // These accumulators start each button from the same defaults as a new editor row.
        NotificationIcon remoteViewIcon = NotificationIcon.NOTIFICATION;
        String actionText = "";
        String remoteInputLabel = "";
        String remoteInputChoiceList = "";
        String actionName = null;
        boolean removeOnRun = false;
        boolean helperAttribute = false;
        boolean activeAttribute = false;

        while (true)
        {
            // Each call to next advances one event. The loop ends at the end of the document or
            // returns at the end of "action".
            final int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT)
            {
                break;
            }

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    // The name is remembered so the following text event can be matched to its
                    // field.
                    tag = parser.getName();

                    if ("actionRef".equals(tag))
                    {
                        actionText = parser.getAttributeValue("", "text");
                        String remoteViewIconStr = parser.getAttributeValue("", "icon");
                        // valueOf throws for an unknown or missing icon attribute, which aborts
                        // the whole read.
                        remoteViewIcon = NotificationIcon.valueOf(remoteViewIconStr);
                        String removeOnRunStr = parser.getAttributeValue("", "remove");
                        // parseBoolean yields false for a missing attribute or any text other than
                        // "true".
                        removeOnRun = Boolean.parseBoolean(removeOnRunStr);
                    }
                    else if ("wearActionRef".equals(tag))
                    {
                        // Wear buttons read the same base attributes as phone buttons, plus the
                        // remote-input settings.
                        actionText = parser.getAttributeValue("", "text");
                        String remoteViewIconStr = parser.getAttributeValue("", "icon");
                        remoteViewIcon = NotificationIcon.valueOf(remoteViewIconStr);
                        String removeOnRunStr = parser.getAttributeValue("", "remove");
                        removeOnRun = Boolean.parseBoolean(removeOnRunStr);

                        String helperAttributeStr = parser.getAttributeValue("", "input");
                        helperAttribute = Boolean.parseBoolean(helperAttributeStr);

                        // getAttributeValue returns null for a missing attribute, so an older wear
                        // element without label or choices passes null into the reference.
                        remoteInputLabel = parser.getAttributeValue("", "label");
                        remoteInputChoiceList = parser.getAttributeValue("", "choices");

                        String activeAttributeStr = parser.getAttributeValue("", "freeFormInput");
                        activeAttribute = Boolean.parseBoolean(activeAttributeStr);
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text belongs to whichever element tag last opened. Without an open element,
                    // tag is null and the text is ignored.
                    String text = parser.getText();
                    if (tag != null)
                    {
                        if ("useDefaultName".equals(tag))
                        {
                            useDefaultName = Boolean.parseBoolean(text);
                        }
                        else if ("name".equals(tag))
                        {
                            name = text;
                        }
                        else if ("notificationIconType".equals(tag))
                        {
                            // A stored name that is not a SourceType constant makes valueOf throw.
                            iconType = SourceType.valueOf(text);
                        }
                        else if ("notificationIcon".equals(tag))
                        {
                            icon = NotificationIcon.valueOf(text);
                        }
                        else if ("customNotificationIcon".equals(tag))
                        {
                            customIcon = text;
                        }
                        else if ("title".equals(tag))
                        {
                            title = text;
                        }
                        else if ("content".equals(tag))
                        {
                            // legacy
                            message = text;
                        }
                        else if ("message".equals(tag))
                        {
                            message = text;
                        }
                        else if ("channel".equals(tag))
                        {
                            channel = text;
                        }
                        else if ("sound".equals(tag))
                        {
                            sound = Boolean.parseBoolean(text);
                        }
                        else if ("vibrate".equals(tag))
                        {
                            vibrate = Boolean.parseBoolean(text);
                        }
                        else if ("flashLED".equals(tag))
                        {
                            flashLed = Boolean.parseBoolean(text);
                        }
                        else if ("flashLEDColor".equals(tag))
                        {
                            // A bad colour string falls back to the default, green here and red
                            // for the accent colour.
                            flashLedColor = EditTextValidator.parseColorOrDefault(text, Color.GREEN);
                        }
                        else if ("flashLEDOn".equals(tag))
                        {
                            // Durations pass the range 1 to 10,000 with a fallback of 500, the
                            // same bounds the LED rate dialog uses.
                            flashLedOn = EditTextValidator.parseDurationInRange(text, 1, 10_000, 500);
                        }
                        else if ("flashLEDOff".equals(tag))
                        {
                            flashLedOff = EditTextValidator.parseDurationInRange(text, 1, 10_000, 500);
                        }
                        else if ("flagLocalOnly".equals(tag))
                        {
                            flagLocalOnly = Boolean.parseBoolean(text);
                        }
                        else if ("accentColorEnabled".equals(tag))
                        {
                            accentColorEnabled = Boolean.parseBoolean(text);
                        }
                        else if ("accentColor".equals(tag))
                        {
                            accentColor = EditTextValidator.parseColorOrDefault(text, Color.RED);
                        }
                        else if ("flagOngoing".equals(tag))
                        {
                            flagOngoing = Boolean.parseBoolean(text);
                        }
                        else if ("flagNoClear".equals(tag))
                        {
                            flagNoClear = Boolean.parseBoolean(text);
                        }
                        else if ("notificationIDEnabled".equals(tag))
                        {
                            notificationIdEnabled = Boolean.parseBoolean(text);
                        }
                        else if ("notificationID".equals(tag))
                        {
                            // The id text goes through validateIntText with bounds 1 and 999 and
                            // fallback 1, the values the editor field uses.
                            notificationId = EditTextValidator.validateIntText(text, 1, 999, 1, true);
                        }
                        else if ("category".equals(tag))
                        {
                            category = NotificationCategory.valueOf(text);
                        }
                        else if ("priority".equals(tag))
                        {
                            priority = ScaleLevel.valueOf(text);
                        }
                        else if ("visibility".equals(tag))
                        {
                            visibility = Visibility.valueOf(text);
                        }
                        else if ("messageBigEnabled".equals(tag))
                        {
                            messageBigEnabled = Boolean.parseBoolean(text);
                        }
                        else if ("messageBig".equals(tag))
                        {
                            messageBig = text;
                        }
                        else if ("showProgressbar".equals(tag))
                        {
                            showProgressbar = Boolean.parseBoolean(text);
                        }
                        else if ("progressbarIndeterminate".equals(tag))
                        {
                            progressbarIndeterminate = Boolean.parseBoolean(text);
                        }
                        else if ("progressbarValue".equals(tag))
                        {
                            // Progress values stay templates, so text with a placeholder is stored
                            // unchanged.
                            progressbarValue = text;
                        }
                        else if ("progressbarMaximum".equals(tag))
                        {
                            progressbarMaximum = text;
                        }
                        else if ("largeIconEnabled".equals(tag))
                        {
                            largeIconEnabled = Boolean.parseBoolean(text);
                        }
                        else if ("largeIcon".equals(tag))
                        {
                            largeIcon = text;
                        }
                        else if ("group".equals(tag))
                        {
                            group = text;
                        }
                        else if ("isGroupSummary".equals(tag))
                        {
                            groupSummary = Boolean.parseBoolean(text);
                        }
                        else if ("actionRef".equals(tag) || "wearActionRef".equals(tag))
                        {
                            // The element text of a button is the name of the referenced action.
                            actionName = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // This local String name is declared after the TEXT case. The earlier name =
                    // text therefore still writes the inherited field.
                    String name = parser.getName();
                    if ("actionRef".equals(name))
                    {
                        // The collected attributes and text form one reference. For a phone
                        // button, the remote-input arguments are still at their reset defaults.
                        ActionReference actionRef =
                                new ActionReference(remoteViewIcon, actionName, actionText, removeOnRun, helperAttribute, remoteInputLabel, remoteInputChoiceList,
                                                    activeAttribute);
                        actions.add(actionRef);
                        // The accumulators are reset so the next button does not inherit this
                        // one's values.
                        remoteViewIcon = NotificationIcon.NOTIFICATION;
                        actionText = "";
                        remoteInputLabel = "";
                        remoteInputChoiceList = "";
                        tag = null;
                        actionName = null;
                        removeOnRun = false;
                        helperAttribute = false;
                        activeAttribute = false;
                    }
                    else if ("wearActionRef".equals(name))
                    {
                        ActionReference actionRef =
                                new ActionReference(remoteViewIcon, actionName, actionText, removeOnRun, helperAttribute, remoteInputLabel, remoteInputChoiceList,
                                                    activeAttribute);
                        wearActions.add(actionRef);
                        remoteViewIcon = NotificationIcon.NOTIFICATION;
                        actionText = "";
                        remoteInputLabel = "";
                        remoteInputChoiceList = "";
                        tag = null;
                        actionName = null;
                        removeOnRun = false;
                        helperAttribute = false;
                        activeAttribute = false;
                    }
                    else if ("action".equals(name))
                    {
                        // The end of the enclosing action element ends this reader and leaves the
                        // rest of the document to the caller.
                        return;
                    }
                    else
                    {
                        // Any other closing tag clears tag, so text after it is not stored in that
                        // element's field.
                        tag = null;
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the editor into parent and fills it from config, or from defaults for a new action.
     * It then attaches listeners that keep visibility and the default name current. Values reach
     * the fields only through readEditorView. The LED durations live in this object's fields while
     * the editor is open.
     */
    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup parent, ActionConfig config)
    {
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into parent, so the views below are found on parent.
        inflator.inflate(R.layout.action_notification_status_bar, parent);

        final Spinner iconTypeSpinner = (Spinner) parent.findViewById(R.id.icon_type_spinner);
        final Spinner iconSpinner = (Spinner) parent.findViewById(R.id.icon_spinner);
        final LinearLayout customIconLayout = (LinearLayout) parent.findViewById(R.id.custom_icon_linear_layout);
        final EditText customIcon = (EditText) parent.findViewById(R.id.custom_icon_edit_text);
        Button customIconPicker = (Button) parent.findViewById(R.id.custom_icon_picker_button);
        final EditText title = (EditText) parent.findViewById(R.id.title_edit_text);
        final EditText message = (EditText) parent.findViewById(R.id.message_edit_text);
        final LinearLayout channelLayout = (LinearLayout) parent.findViewById(R.id.channel_linear_layout);
        final EditText channel = (EditText) parent.findViewById(R.id.channel_edit_text);
        final Button channelRefreshButton = (Button) parent.findViewById(R.id.channel_button);
        final Button channelChangeButton = (Button) parent.findViewById(R.id.change_channel_button);
        final CheckBox sound = (CheckBox) parent.findViewById(R.id.sound_check_box);
        final CheckBox vibrate = (CheckBox) parent.findViewById(R.id.vibrate_check_box);
        final CheckBox flashLed = (CheckBox) parent.findViewById(R.id.flash_led_check_box);
        final Button flashLedRate = (Button) parent.findViewById(R.id.pick_led_rate_button);
        final ColorPanelView flashLedColor = (ColorPanelView) parent.findViewById(R.id.flash_led_color_panel_view);
        final LinearLayout premiumLayout = (LinearLayout) parent.findViewById(R.id.premium_features_linear_layout);

        final CheckBox flagLocalOnly = (CheckBox) parent.findViewById(R.id.flag_local_only_check_box);
        final CheckBox accentColorEnabled = (CheckBox) parent.findViewById(R.id.accent_color_enabled_check_box);
        final ColorPanelView accentColor = (ColorPanelView) parent.findViewById(R.id.accent_color_panel_view);

        final CheckBox flagOngoing = (CheckBox) parent.findViewById(R.id.flag_ongoing_check_box);
        final CheckBox flagNoClear = (CheckBox) parent.findViewById(R.id.flag_no_clear_check_box);
        final CheckBox notificationIdEnabled = (CheckBox) parent.findViewById(R.id.notification_id_check_box);
        final EditText notificationIdEdit = (EditText) parent.findViewById(R.id.notification_id_edit_text);
        final Button pickNotificationIdButton = (Button) parent.findViewById(R.id.pick_notification_status_bar_id_button);
        final ImageButton removeNotificationButton = (ImageButton) parent.findViewById(R.id.remove_notification_button);

        final Spinner category = (Spinner) parent.findViewById(R.id.category_spinner);
        final Spinner priority = (Spinner) parent.findViewById(R.id.priority_spinner);
        final Spinner visibility = (Spinner) parent.findViewById(R.id.visibility_spinner);

        // Spinners are filled from enum values. Selection is set by ordinal and read back with
        // values()[position], so the items must stay in declaration order.
        SpinnerUtils.populateEnumSpinner(activity, category, "NotificationCategory.", NotificationCategory.class);
        SpinnerUtils.populateEnumSpinner(activity, priority, "NotificationPriority.", ScaleLevel.class);
        SpinnerUtils.populateEnumSpinner(activity, visibility, "NotificationVisibility.", Visibility.class);

        final CheckBox messageBigEnabled = (CheckBox) parent.findViewById(R.id.message_big_check_box);
        final EditText messageBig = (EditText) parent.findViewById(R.id.message_big_edit_text);

        final CheckBox progressbarEnabled = (CheckBox) parent.findViewById(R.id.show_progressbar_check_box);
        final LinearLayout progressbarBaseLayout = (LinearLayout) parent.findViewById(R.id.progressbar_general_linear_layout);
        final CheckBox progressbarIndeterminate = (CheckBox) parent.findViewById(R.id.progressbar_indeterminate_check_box);
        final LinearLayout progressbarLayout = (LinearLayout) parent.findViewById(R.id.progressbar_determinate_linear_layout);
        final EditText progressbarValue = (EditText) parent.findViewById(R.id.progressbar_value_edit_text);
        final EditText progressbarMaximum = (EditText) parent.findViewById(R.id.progressbar_maximum_edit_text);

        final CheckBox largeIconEnabled = (CheckBox) parent.findViewById(R.id.large_icon_check_box);
        final LinearLayout largeIconLayout = (LinearLayout) parent.findViewById(R.id.large_icon_linear_layout);
        final EditText largeIconEdit = (EditText) parent.findViewById(R.id.large_icon_edit_text);
        Button largeIconPicker = (Button) parent.findViewById(R.id.large_icon_picker_button);

        final EditText group = (EditText) parent.findViewById(R.id.group_edit_text);
        final CheckBox groupSummary = (CheckBox) parent.findViewById(R.id.is_group_summary_check_box);

        final LinearLayout actionsLayout = (LinearLayout) parent.findViewById(R.id.actions_linear_layout);
        final Button addActionButton = (Button) parent.findViewById(R.id.add_action_button);
        final LinearLayout wearActionsLayout = (LinearLayout) parent.findViewById(R.id.wear_actions_linear_layout);
        final Button addWearActionButton = (Button) parent.findViewById(R.id.add_wear_action_button);

        // Passed to the id picker. It stays empty for a new action.
        String actionName = "";

        SpinnerUtils.populateEnumSpinner(activity, iconTypeSpinner, "NotificationIconType.", SourceType.class);

        // The icon spinner gets an adapter that draws each icon beside its label.
        iconSpinner.setAdapter(createIconAdapter(activity));

        if (config instanceof NotificationStatusBarAction)
        {
            NotificationStatusBarAction action = (NotificationStatusBarAction) config;

            actionName = action.getName();

            // Restoring by ordinal relies on the same ordering as readEditorView.
            iconTypeSpinner.setSelection(action.iconType.ordinal());
            iconSpinner.setSelection(action.icon.ordinal());
            customIcon.setText(action.customIcon);
            title.setText(action.title);
            message.setText(action.message);
            channel.setText(action.channel);
            sound.setChecked(action.sound);
            vibrate.setChecked(action.vibrate);
            flashLed.setChecked(action.flashLed);
            flashLedColor.setColor(action.flashLedColor);
            // The LED durations have no widget. They are copied into this object's fields, which
            // the rate dialog reads and writes, and readEditorView leaves them untouched.
            flashLedOn = action.flashLedOn;
            flashLedOff = action.flashLedOff;

            flagLocalOnly.setChecked(action.flagLocalOnly);
            accentColorEnabled.setChecked(action.accentColorEnabled);
            accentColor.setColor(action.accentColor);

            flagOngoing.setChecked(action.flagOngoing);
            flagNoClear.setChecked(action.flagNoClear);
            notificationIdEnabled.setChecked(action.notificationIdEnabled);
            notificationIdEdit.setText(String.valueOf(action.notificationId));
            // For an enum list, indexOf equals the ordinal, matching the values()[position] lookup
            // used when reading.
            category.setSelection(Arrays.asList(NotificationCategory.values()).indexOf(action.category));
            priority.setSelection(Arrays.asList(ScaleLevel.values()).indexOf(action.priority));
            visibility.setSelection(Arrays.asList(Visibility.values()).indexOf(action.visibility));

            messageBigEnabled.setChecked(action.messageBigEnabled);
            messageBig.setText(action.messageBig);

            progressbarEnabled.setChecked(action.showProgressbar);
            progressbarIndeterminate.setChecked(action.progressbarIndeterminate);
            progressbarValue.setText(action.progressbarValue);
            progressbarMaximum.setText(action.progressbarMaximum);

            largeIconEnabled.setChecked(action.largeIconEnabled);
            largeIconEdit.setText(action.largeIcon);

            group.setText(action.group);
            groupSummary.setChecked(action.groupSummary);

            // Each row gets its own ActionReference built from the stored one. setName calls from
            // a row's picker land on that new object, not on the entries in action.actions.
            ArrayList<ActionReference> actionReferences = new ArrayList<>();
            for (ActionReference actionReference : action.actions)
            {
                actionReferences.add(new ActionReference(actionReference));
            }
            ArrayList<ActionReference> wearActionReferences = new ArrayList<>();
            for (ActionReference actionReference : action.wearActions)
            {
                wearActionReferences.add(new ActionReference(actionReference));
            }
            populateActions(activity, activity.getActionManagerService(), addActionButton, actionsLayout, actionReferences);
            populateWearActions(activity, activity.getActionManagerService(), addWearActionButton, wearActionsLayout, wearActionReferences);
        }
        else
        {
            // A new action's widgets receive the same values as the field initializers.
            iconTypeSpinner.setSelection(SourceType.BUILTIN.ordinal());
            iconSpinner.setSelection(NotificationIcon.NOTIFICATION.ordinal());
            customIcon.setText("");
            title.setText("");
            message.setText("");
            channel.setText("");
            sound.setChecked(false);
            vibrate.setChecked(false);
            flashLed.setChecked(false);
            flashLedColor.setColor(Color.GREEN);

            flagLocalOnly.setChecked(false);
            accentColorEnabled.setChecked(false);
            accentColor.setColor(Color.RED);

            flagOngoing.setChecked(false);
            flagNoClear.setChecked(false);
            notificationIdEnabled.setChecked(false);
            notificationIdEdit.setText(String.valueOf(1));
            category.setSelection(Arrays.asList(NotificationCategory.values()).indexOf(NotificationCategory.DEFAULT));
            priority.setSelection(Arrays.asList(ScaleLevel.values()).indexOf(ScaleLevel.DEFAULT));
            visibility.setSelection(Arrays.asList(Visibility.values()).indexOf(Visibility.PRIVATE));

            messageBigEnabled.setChecked(false);
            messageBig.setText("");

            progressbarEnabled.setChecked(false);
            progressbarIndeterminate.setChecked(false);
            progressbarValue.setText("0");
            progressbarMaximum.setText("100");

            largeIconEnabled.setChecked(false);
            largeIconEdit.setText("");

            group.setText("");

            groupSummary.setChecked(false);

            populateActions(activity, activity.getActionManagerService(), addActionButton, actionsLayout, new ArrayList<ActionReference>());
            populateWearActions(activity, activity.getActionManagerService(), addActionButton, actionsLayout, new ArrayList<ActionReference>());

            if (isForegroundService())
            {
                // A new foreground-service action starts with the app name, a running message and
                // the app icon.
                title.setText(activity.getString(R.string.app_name));
                message.setText(activity.getString(R.string.foreground_service_running));
                iconSpinner.setSelection(NotificationIcon.AUTOMAGIC.ordinal());
            }
        }

        // This layout is always made visible.
        premiumLayout.setVisibility(View.VISIBLE);

        // BEGIN hide elements on foreground service
        if (isForegroundService())
        {
            // Foreground mode hides controls that execute ignores in that mode, such as sound,
            // LED, flags, id and wear buttons.
            channelLayout.setVisibility(View.GONE);
            sound.setVisibility(View.GONE);
            vibrate.setVisibility(View.GONE);
            parent.findViewById(R.id.flash_led_linear_layout).setVisibility(View.GONE);
            flagLocalOnly.setVisibility(View.GONE);

            flagOngoing.setVisibility(View.GONE);
            flagNoClear.setVisibility(View.GONE);
            parent.findViewById(R.id.notification_id_linear_layout).setVisibility(View.GONE);
            parent.findViewById(R.id.wear_actions_complete_linear_layout).setVisibility(View.GONE);
        }
        // END hide elements on foreground service

        updateEditorVisibility(iconTypeSpinner,
                               iconSpinner,
                               customIconLayout,
                               flashLed,
                               flashLedColor,
                               flashLedRate,
                               accentColorEnabled,
                               accentColor,
                               flagOngoing,
                               flagNoClear,
                               notificationIdEnabled,
                               notificationIdEdit,
                               pickNotificationIdButton,
                               removeNotificationButton,
                               messageBigEnabled,
                               messageBig,
                               largeIconEnabled,
                               largeIconLayout,
                               progressbarEnabled,
                               progressbarBaseLayout,
                               progressbarIndeterminate,
                               progressbarLayout,
                               group,
                               groupSummary);

        // The add buttons are enabled or disabled for the rows just populated.
        updateAddActionButton(actionsLayout, addActionButton);
        updateAddWearActionButton(wearActionsLayout, addWearActionButton);

        // BEGIN script helper
        ScriptHelper.attach(activity.getApplicationContext(), notificationIdEdit);
        // Each templated text field gets the script helper, so placeholders can be entered there.
        ScriptHelper.attach(activity.getApplicationContext(), customIcon);
        ScriptHelper.attach(activity.getApplicationContext(), title);
        ScriptHelper.attach(activity.getApplicationContext(), message);
        ScriptHelper.attach(activity.getApplicationContext(), channel);
        ScriptHelper.attach(activity.getApplicationContext(), messageBig);
        ScriptHelper.attach(activity.getApplicationContext(), largeIconEdit);
        ScriptHelper.attach(activity.getApplicationContext(), progressbarValue);
        ScriptHelper.attach(activity.getApplicationContext(), progressbarMaximum);
        ScriptHelper.attach(activity.getApplicationContext(), group);
        // END script helper

        // BEGIN id selection
        NotificationIdPickers.bindNotificationIdPicker(activity, true, true, actionName, pickNotificationIdButton, notificationIdEdit);
        // END id selection

        final SimpleTextWatcher tw = new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Recomputes the default name from live widget values. The id argument comes from
                // validateIntField with bounds 1 to 999 and fallback 1.
                String displayName = buildDisplayName(activity,
                                                      title.getText()
                                                           .toString(),
                                                      NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                                      group.getText().toString(),
                                                      groupSummary.isChecked(),
                                                      notificationIdEnabled.isChecked(),
                                                      EditTextValidator.validateIntField(notificationIdEdit, 1, 999, 1, true));
                // The activity shows this as the default name until saved.
                activity.setDefaultName(displayName);
            }
        };

        // Shared by both spinners. Changing the icon type swaps the built-in and custom rows, and
        // changing the icon updates the name's icon label.
        final AdapterView.OnItemSelectedListener ilt = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                // Visibility is refreshed first, then the name. Both read widget state only.
                updateEditorVisibility(iconTypeSpinner,
                                       iconSpinner,
                                       customIconLayout,
                                       flashLed,
                                       flashLedColor,
                                       flashLedRate,
                                       accentColorEnabled,
                                       accentColor,
                                       flagOngoing,
                                       flagNoClear,
                                       notificationIdEnabled,
                                       notificationIdEdit,
                                       pickNotificationIdButton,
                                       removeNotificationButton,
                                       messageBigEnabled,
                                       messageBig,
                                       largeIconEnabled,
                                       largeIconLayout,
                                       progressbarEnabled,
                                       progressbarBaseLayout,
                                       progressbarIndeterminate,
                                       progressbarLayout,
                                       group,
                                       groupSummary);

                String displayName = buildDisplayName(activity,
                                                      title.getText().toString(),
                                                      NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                                      group.getText().toString(),
                                                      groupSummary.isChecked(),
                                                      notificationIdEnabled.isChecked(),
                                                      EditTextValidator.validateIntField(notificationIdEdit, 1, 999, 1, true));
                activity.setDefaultName(displayName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // do nothing
            }
        };

        // Both spinners share ilt. title, message and the id field share tw, which only updates
        // the name.
        iconTypeSpinner.setOnItemSelectedListener(ilt);
        iconSpinner.setOnItemSelectedListener(ilt);
        title.addTextChangedListener(tw);
        message.addTextChangedListener(tw);
        notificationIdEdit.addTextChangedListener(tw);

        // Shared by every checkbox that affects visibility or the default name.
        CheckBox.OnCheckedChangeListener listener = new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateEditorVisibility(iconTypeSpinner,
                                       iconSpinner,
                                       customIconLayout,
                                       flashLed,
                                       flashLedColor,
                                       flashLedRate,
                                       accentColorEnabled,
                                       accentColor,
                                       flagOngoing,
                                       flagNoClear,
                                       notificationIdEnabled,
                                       notificationIdEdit,
                                       pickNotificationIdButton,
                                       removeNotificationButton,
                                       messageBigEnabled,
                                       messageBig,
                                       largeIconEnabled,
                                       largeIconLayout,
                                       progressbarEnabled,
                                       progressbarBaseLayout,
                                       progressbarIndeterminate,
                                       progressbarLayout,
                                       group,
                                       groupSummary);

                String displayName = buildDisplayName(activity,
                                                      title.getText().toString(),
                                                      NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                                      group.getText().toString(),
                                                      groupSummary.isChecked(),
                                                      notificationIdEnabled.isChecked(),
                                                      EditTextValidator.validateIntField(notificationIdEdit, 1, 999, 1, true));
                activity.setDefaultName(displayName);
            }
        };

        customIconPicker.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The file picker result arrives in onActivityResult under FIELD_1 and is written
                // into the custom-icon field.
                ActivityResultHelper.pickFile(activity, ActivityResultHelper.RequestCode.FIELD_1, customIcon.getText().toString());
            }
        });

        // Channels exist only on O and later. Older devices get both channel buttons hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelRefreshButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // A set removes duplicate channel names.
                        Set<String> channels = new HashSet<>();
                        for (NotificationChannel c : notificationManager.getNotificationChannels())
                        {
                            // Only channels created by this action type are listed, identified by
                            // the "NOS_" prefix.
                            if (c.getId().startsWith("NOS_"))
                            {
                                // The prefix is removed so the user picks the name as typed. For
                                // example, "NOS_Alerts" is listed as "Alerts".
                                channels.add(c.getId().substring("NOS_".length()));
                            }
                        }
                        // The current field text is passed as the preselected entry. The chosen
                        // name is written back into the channel field.
                        SelectionDialogs.showListSingleSelectDialog(activity,
                                                                    new SelectionDialogs.ItemChoiceListener()
                                                                    {
                                                                        @Override
                                                                        public void onItemChosen(String selectedChannel)
                                                                        {
                                                                            channel.setText(selectedChannel);
                                                                        }
                                                                    },
                                                                    activity.getString(R.string.notification_channels_label),
                                                                    new ArrayList<String>(channels),
                                                                    true,
                                                                    channel.getText()
                                                                           .toString());
                    }
                }
            });

            // Opens the system settings of the channel this action would use, or offers to create
            // it first.
            channelChangeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        String channel2 = channel.getText().toString();
                        // An empty field falls back to the default name built from the current
                        // widgets, the same helper that drives the name preview.
                        if ("".equals(channel2))
                        {
                            channel2 = buildDisplayName(activity,
                                                        title.getText().toString(),
                                                        NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                                        group.getText().toString(),
                                                        groupSummary.isChecked(),
                                                        notificationIdEnabled.isChecked(),
                                                        EditTextValidator.validateIntField(notificationIdEdit, 1, 999, 1, true));
                        }
                        // A name with placeholders is only known at run time, so no channel can be
                        // opened or created for it here.
                        if (VariableResolver.containsPlaceholder(channel2))
                        {
                            new AlertDialog.Builder(activity).setTitle(R.string.channel_contains_variables_title)
                                                             .setMessage(R.string.channel_contains_variables_message)
                                                             .setPositiveButton(R.string.ok,
                                                                                new DialogInterface.OnClickListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onClick(
                                                                                            DialogInterface dialog,
                                                                                            int which)
                                                                                    {
                                                                                        // do nothing
                                                                                    }
                                                                                }
                                                                               )
                                                             .create()
                                                             .show();
                            return;
                        }

                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The same "NOS_" prefix as execute, so the settings belong to the channel
                        // later posts use.
                        String id = "NOS_" + channel2;
                        if (notificationManager.getNotificationChannel(id) != null)
                        {
                            NotificationHelper.openChannelSettings(activity, id);
                        }
                        else
                        {
                            // The importance comes from the priority spinner, using the same
                            // getLevel mapping as execute.
                            ScaleLevel priority2 = ScaleLevel.values()[priority.getSelectedItemPosition()];
                            final NotificationChannel notificationChannel = new NotificationChannel(id, channel2, priority2.getLevel());
                            notificationChannel.enableVibration(vibrate.isChecked());
                            // Sound and vibration follow the checkboxes, as they would when
                            // execute creates the channel.
                            notificationChannel.setSound(sound.isChecked() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null,
                                                         Notification.AUDIO_ATTRIBUTES_DEFAULT);
                            // The channel is created only after the user confirms. Cancel leaves
                            // no channel behind.
                            new AlertDialog.Builder(activity).setTitle(R.string.channel_does_not_exist_yet_create_title)
                                                             .setMessage(R.string.channel_does_not_exist_yet_create_message)
                                                             .setPositiveButton(R.string.create,
                                                                                new DialogInterface.OnClickListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onClick(
                                                                                            DialogInterface dialog,
                                                                                            int which)
                                                                                    {
                                                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                                                                        {
                                                                                            // Created, then its settings are opened so the user
                                                                                            // can adjust it.
                                                                                            notificationManager.createNotificationChannel(notificationChannel);
                                                                                            NotificationHelper.openChannelSettings(activity, id);
                                                                                        }
                                                                                    }
                                                                                }
                                                                               )
                                                             .setNegativeButton(R.string.cancel,
                                                                                new DialogInterface.OnClickListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onClick(
                                                                                            DialogInterface dialog,
                                                                                            int which)
                                                                                    {
                                                                                        // do nothing
                                                                                    }
                                                                                }
                                                                               )
                                                             .create()
                                                             .show();
                        }
                    }
                }
            });
        }
        else
        {
            channelRefreshButton.setVisibility(View.GONE);
            channelChangeButton.setVisibility(View.GONE);
        }

        // Each checkbox that changes visibility or the name shares one listener.
        flashLed.setOnCheckedChangeListener(listener);

        accentColorEnabled.setOnCheckedChangeListener(listener);

        flagOngoing.setOnCheckedChangeListener(listener);
        flagNoClear.setOnCheckedChangeListener(listener);
        notificationIdEnabled.setOnCheckedChangeListener(listener);

        messageBigEnabled.setOnCheckedChangeListener(listener);

        progressbarEnabled.setOnCheckedChangeListener(listener);
        progressbarIndeterminate.setOnCheckedChangeListener(listener);

        largeIconEnabled.setOnCheckedChangeListener(listener);

        groupSummary.setOnCheckedChangeListener(listener);
        // The group field needs a visibility refresh as well as a name update, because the summary
        // checkbox depends on it being non-empty.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                updateEditorVisibility(iconTypeSpinner,
                                       iconSpinner,
                                       customIconLayout,
                                       flashLed,
                                       flashLedColor,
                                       flashLedRate,
                                       accentColorEnabled,
                                       accentColor,
                                       flagOngoing,
                                       flagNoClear,
                                       notificationIdEnabled,
                                       notificationIdEdit,
                                       pickNotificationIdButton,
                                       removeNotificationButton,
                                       messageBigEnabled,
                                       messageBig,
                                       largeIconEnabled,
                                       largeIconLayout,
                                       progressbarEnabled,
                                       progressbarBaseLayout,
                                       progressbarIndeterminate,
                                       progressbarLayout,
                                       group,
                                       groupSummary);

                String displayName = buildDisplayName(activity,
                                                      title.getText().toString(),
                                                      NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                                      group.getText().toString(),
                                                      groupSummary.isChecked(),
                                                      notificationIdEnabled.isChecked(),
                                                      EditTextValidator.validateIntField(notificationIdEdit, 1, 999, 1, true));
                activity.setDefaultName(displayName);
            }
        };

        group.addTextChangedListener(textWatcher);

        // Tapping the colour panel opens a picker that updates the panel. readEditorView reads the
        // colour back from it.
        flashLedColor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ColorPickerDialogs.showColorPicker(activity, flashLedColor);
            }
        });

        // Edits the LED on and off durations in a dialog. The values are committed to this
        // object's fields only when OK is pressed.
        flashLedRate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final View pickLedRateEditView = activity.getLayoutInflater().inflate(R.layout.dialog_led_rate, null);

                final EditText ledOn = (EditText) pickLedRateEditView.findViewById(R.id.led_on_edit_text);
                final EditText ledOff = (EditText) pickLedRateEditView.findViewById(R.id.led_off_edit_text);
                // Pre-filled from the current fields in DurationFormatter's text form.
                ledOn.setText(DurationFormatter.format(flashLedOn));
                ledOff.setText(DurationFormatter.format(flashLedOff));

                // Both fields are revalidated on every edit, using the range 1 to 10,000 and
                // fallback 500.
                SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        EditTextValidator.readDurationInRange(ledOn, 1, 10_000, 500);
                        EditTextValidator.readDurationInRange(ledOff, 1, 10_000, 500);
                    }
                };
                ledOn.addTextChangedListener(simpleTextWatcher);
                ledOff.addTextChangedListener(simpleTextWatcher);

                new AlertDialog.Builder(activity).setTitle(R.string.led_rate_title)
                                                 .setView(pickLedRateEditView)
                                                 .setPositiveButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener()
                                                                    {
                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which)
                                                                        {
                                                                            // On OK, both durations are read with the same
                                                                            // bounds. Cancel keeps the previous values.
                                                                            flashLedOn =
                                                                                    EditTextValidator.readDurationInRange(ledOn, 1, 10_000, 500);
                                                                            flashLedOff =
                                                                                    EditTextValidator.readDurationInRange(ledOff, 1, 10_000, 500);
                                                                        }
                                                                    }
                                                                   )
                                                 .setNegativeButton(
                                                         R.string.cancel,
                                                         new DialogInterface.OnClickListener()
                                                         {
                                                             @Override
                                                             public void onClick(DialogInterface dialog,
                                                                                 int which)
                                                             {
                                                                 // do nothing
                                                             }
                                                         }
                                                                   )
                                                 .create()
                                                 .show();
            }
        });

        accentColor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ColorPickerDialogs.showColorPicker(activity, accentColor);
            }
        });

        // Cancels the notification whose id is in the field, so a not-clearable or ongoing
        // notification can be removed from the editor.
        removeNotificationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                int id = 0;
                // The field is read with bounds 1 to 999 and fallback 1, and may still be a
                // template.
                String notificationIdStr = EditTextValidator.validateIntField(notificationIdEdit, 1, 999, 1, true);
                try
                {
                    // There is no running flow here, so variables are built from the globals with
                    // an empty trigger. Only global variables can resolve the id.
                    EmptyTrigger trigger = new EmptyTrigger("");
                    final ActionManagerService actionManagerService = activity.getActionManagerService();
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables variables = new Variables(actionManagerService.getGlobalVariables(), trigger);

                    String resolvedNotificationId = VariableResolver.formatTemplate(executionContext, variables, notificationIdStr);
                    id = Values.asInt(resolvedNotificationId);
                    // Out-of-range ids show an error on the field instead of being cancelled. For
                    // example, a value resolving to 1000 is rejected.
                    if (id < 1 || id > 999)
                    {
                        FieldErrors.setError(notificationIdEdit,
                                                   notificationIdEdit.getResources()
                                                                     .getString(R.string.notification_id_out_of_range_error,
                                                                                String.valueOf(id),
                                                                                String.valueOf(1),
                                                                                String.valueOf(999)));
                        return;
                    }
                    notificationManager.cancel(id);
                }
                catch (Exception e)
                {
                    // Resolution or parsing errors are logged and reported on the field. The
                    // editor itself does not throw.
                    if (LOG.isLoggable(Level.SEVERE))
                    {
                        LOG.log(Level.SEVERE, "Could not remove notification with invalid id " + notificationIdStr, e);
                    }
                    FieldErrors.setError(notificationIdEdit,
                                               notificationIdEdit.getResources().getString(R.string.invalid_value_message));
                }
            }
        });

        addActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // New rows start with the default icon, no action, empty text and all flags off,
                // and take focus.
                addActionRow(activity,
                             activity.getActionManagerService(),
                             addActionButton,
                             actionsLayout,
                             new ActionReference(NotificationIcon.NOTIFICATION, null, "", false, false, "", "", false),
                             true
                            );
                // Disables adding once the third row exists.
                updateAddActionButton(actionsLayout, addActionButton);
            }
        });

        addWearActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addWearActionRow(activity,
                                 activity.getActionManagerService(),
                                 addWearActionButton,
                                 wearActionsLayout,
                                 new ActionReference(NotificationIcon.NOTIFICATION, null, "", false, false, "", "", false),
                                 true
                                );
                // Same limit for wear rows.
                updateAddWearActionButton(wearActionsLayout, addWearActionButton);
            }
        });

        largeIconPicker.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The file picker result arrives under FIELD_2 and is written into the large-icon
                // field.
                ActivityResultHelper.pickFile(activity, ActivityResultHelper.RequestCode.FIELD_2, largeIconEdit.getText().toString());
            }
        });

        SimpleTextWatcher intFieldTextWatcher = new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Progress fields are checked as ints from 0 to Integer.MAX_VALUE, falling back to
                // 0.
                EditTextValidator.validateIntField(progressbarValue, 0, Integer.MAX_VALUE, 0, true);
                EditTextValidator.validateIntField(progressbarMaximum, 0, Integer.MAX_VALUE, 0, true);
            }
        };
        progressbarValue.addTextChangedListener(intFieldTextWatcher);
        progressbarMaximum.addTextChangedListener(intFieldTextWatcher);

        // Sets the default name once after all widgets are filled, before any listener has fired.
        String displayName = buildDisplayName(activity,
                                              title.getText().toString(),
                                              NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                              group.getText().toString(),
                                              groupSummary.isChecked(),
                                              notificationIdEnabled.isChecked(),
                                              EditTextValidator.validateIntField(notificationIdEdit, 1, 999, 1, true));
        activity.setDefaultName(displayName);
    }

    /**
     * Adding is allowed while fewer than three rows exist. With two rows the button is enabled;
     * adding a third disables it, and deleting one enables it again.
     */
    private void updateAddActionButton(LinearLayout actionsLayout, Button addActionButton)
    {
        addActionButton.setEnabled(actionsLayout.getChildCount() < 3);
    }

    /**
     * Same limit of three, applied to the wear row layout.
     */
    private void updateAddWearActionButton(LinearLayout actionsLayout, Button addActionButton)
    {
        addActionButton.setEnabled(actionsLayout.getChildCount() < 3);
    }

    /**
     * Spinner adapter over every NotificationIcon that shows the localized label with the icon
     * drawable on its left. One colour filter instance is shared by all rows.
     */
    private ArrayAdapter<NotificationIcon> createIconAdapter(final Context context)
    {
        int blackColor = Color.BLACK;
        // DST_OVER keeps the drawable's pixels and paints the filter colour beneath them, so
        // transparent parts of the icon show black.
        final PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(blackColor, PorterDuff.Mode.DST_OVER);

        ArrayAdapter<NotificationIcon> remoteViewIconArrayAdapter =
                new ArrayAdapter<NotificationIcon>(context, android.R.layout.simple_spinner_item, NotificationIcon.values())
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        // The base TextView is reused, and only its text and left drawable are
                        // replaced.
                        TextView v = (TextView) super.getView(position, convertView, parent);
                        NotificationIcon item = getItem(position);
                        v.setText(LocalizedLabels.getLabel("NotificationIcon." + item.name()));
                        // The same color filter is applied to each drawable the adapter loads.
                        Drawable icon = context.getResources().getDrawable(item.getIconResId());
                        icon.setColorFilter(porterDuffColorFilter);
                        int pad = 10;
                        v.setCompoundDrawablePadding(pad);
                        v.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                        return v;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        // The dropdown uses the same rendering as the closed spinner.
                        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                        NotificationIcon item = getItem(position);
                        v.setText(LocalizedLabels.getLabel("NotificationIcon." + item.name()));
                        Drawable icon = context.getResources().getDrawable(item.getIconResId());
                        icon.setColorFilter(porterDuffColorFilter);
                        int pad = 10;
                        v.setCompoundDrawablePadding(pad);
                        v.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                        return v;
                    }
                };
        remoteViewIconArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return remoteViewIconArrayAdapter;
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data)
    {
        // Request code 4 is the one the row edit buttons launch ActionActivity with. The returned
        // action name is given to the most recent row listener.
        if (resultCode == Activity.RESULT_OK && requestCode == 4)
        {
            if (data != null)
            {
                ActionManagerService actionService = activity.getActionManagerService();
                // A null result from getAction means the named action no longer exists, and
                // nothing is changed.
                ActionConfig actionConfig = actionService.getAction(data.getStringExtra("action.name"));
                if (actionConfig != null && actionListener != null)
                {
                    actionListener.onActionSelected(actionConfig);
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK && ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FIELD_1, requestCode) && data != null)
        {
            // FIELD_1 belongs to the custom-icon picker, so the result goes into that field.
            ActivityResultHelper.handleResult(activity,
                                                    ActivityResultHelper.RequestCode.FIELD_1,
                                                    requestCode,
                                                    resultCode,
                                                    data,
                                                    (EditText) parent.findViewById(
                                                            R.id.custom_icon_edit_text),
                                                    false);
        }
        else if (resultCode == Activity.RESULT_OK && ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FIELD_2, requestCode) && data != null)
        {
            // FIELD_2 belongs to the large-icon picker.
            ActivityResultHelper.handleResult(activity,
                                                    ActivityResultHelper.RequestCode.FIELD_2,
                                                    requestCode,
                                                    resultCode,
                                                    data,
                                                    (EditText) parent.findViewById(
                                                            R.id.large_icon_edit_text),
                                                    false);
        }
    }

    /**
     * Clears the layout and adds one row per reference, without focus, in list order.
     */
    private void populateActions(final ActionActivity activity,
                                 final ActionManagerService actionService,
                                 final Button addActionButton,
                                 final LinearLayout actionsLayout,
                                 final ArrayList<ActionReference> actionRefs)
    {
        // Old rows are removed so repopulating never duplicates them.
        actionsLayout.removeAllViews();

        for (ActionReference actionReference : actionRefs)
        {
            addActionRow(activity, actionService, addActionButton, actionsLayout, actionReference, false);
        }
    }

    /**
     * Same as populateActions, for wear rows.
     */
    private void populateWearActions(final ActionActivity activity,
                                     final ActionManagerService actionService,
                                     final Button addActionButton,
                                     final LinearLayout actionsLayout,
                                     final ArrayList<ActionReference> actionRefs)
    {
        actionsLayout.removeAllViews();

        for (ActionReference actionReference : actionRefs)
        {
            addWearActionRow(activity, actionService, addActionButton, actionsLayout, actionReference, false);
        }
    }

    /**
     * Inflates one phone-button row bound to actionReference. The row's listeners write picked
     * action names into that same reference object. readEditorView later reads the row's widgets,
     * not the reference.
     */
    private void addActionRow(final ActionActivity activity,
                              final ActionManagerService actionService,
                              final Button addActionButton,
                              final LinearLayout actionsLayout,
                              final ActionReference actionReference,
                              boolean requestFocus)
    {
        // A name that no longer resolves to an action is cleared, so the row shows no action.
        if (actionService.getAction(actionReference.getName()) == null)
        {
            actionReference.setName(null);
        }

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added at the end, so the row order matches the list order.
        final LinearLayout actionRow = Preconditions.requireNonNull((LinearLayout) inflator.inflate(R.layout.action_notification_status_bar_action_row, null));

        final EditText text = (EditText) actionRow.findViewById(R.id.text_edit_text);
        final Spinner icon = (Spinner) actionRow.findViewById(R.id.action_notification_icon_spinner);
        final TextViewWidgetClickableAction clickableAction = (TextViewWidgetClickableAction) actionRow.findViewById(R.id.action_clickable_action);
        final CheckBox remove = (CheckBox) actionRow.findViewById(R.id.remove_notification_on_action_executed_check_box);
        // Foreground mode hides the remove checkbox.
        if (isForegroundService())
        {
            remove.setVisibility(View.GONE);
        }
        ImageButton delete = (ImageButton) actionRow.findViewById(R.id.delete_button);

        // Each row gets its own adapter instance.
        icon.setAdapter(createIconAdapter(activity));

        // BEGIN script helper
        ScriptHelper.attach(Preconditions.requireNonNull(activity.getApplicationContext()), text);
        // END script helper

        text.setText(actionReference.getDescription());
        // The icon is selected by ordinal, matching the values()[position] read in readEditorView.
        icon.setSelection(actionReference.getType().ordinal());
        clickableAction.setClickableAction(actionReference);
        remove.setChecked(actionReference.isEnabled());

        // BEGIN select
        clickableAction.getSelectImageView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Replaces the shared listener so the picker result goes to this row.
                actionListener = new ActionDialogs.ActionSelectionListener()
                {
                    @Override
                    public void onActionSelected(ActionConfig newActionConfig)
                    {
                        // Picking DoNothingAction means no action, which is stored as a null name.
                        if (newActionConfig instanceof DoNothingAction)
                        {
                            actionReference.setName(null);
                            clickableAction.setClickableAction(null);
                        }
                        else
                        {
                            actionReference.setName(newActionConfig.getName());
                            clickableAction.setClickableAction(actionReference);
                        }
                    }

                    @Override
                    public void onCancel()
                    {
                        // do nothing
                    }
                };
                // The picker opens on the current action, or on DoNothingAction when none is set.
                ActionConfig actionConfig = actionService.getAction(actionReference.getName());
                if (actionConfig == null)
                {
                    actionConfig = actionService.getDoNothingAction();
                }
                ActionDialogs.showExistingActionPicker(activity, actionService, actionConfig, actionListener);
            }
        });
        // END select

        // BEGIN edit
        clickableAction.getEditImageView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sets the shared listener, then opens the referenced action in ActionActivity.
                // The result comes back through onActivityResult with code 4.
                actionListener = new ActionDialogs.ActionSelectionListener()
                {
                    @Override
                    public void onActionSelected(ActionConfig newActionConfig)
                    {
                        if (newActionConfig instanceof DoNothingAction)
                        {
                            actionReference.setName(null);
                            clickableAction.setClickableAction(null);
                        }
                        else
                        {
                            actionReference.setName(newActionConfig.getName());
                            clickableAction.setClickableAction(actionReference);
                        }
                    }

                    @Override
                    public void onCancel()
                    {
                        // do nothing
                    }
                };

                Intent intent = new Intent(activity, ActionActivity.class);
                intent.putExtra("action.name", actionReference.getName());
                ActivityLauncher.startActivityForResultSafely(activity, intent, 4);
            }
        });
        // END edit

        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Deleting asks for confirmation first. The row is removed only on OK.
                new AlertDialog.Builder(activity).setTitle(R.string.delete_title)
                                                 .setMessage(R.string.delete_notification_action_confirmation_message)
                                                 .setPositiveButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener()
                                                                    {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which)
                                                                        {
                                                                            // Only the view is removed. readEditorView rebuilds
                                                                            // the list from the remaining rows.
                                                                            actionsLayout.removeView(actionRow);

                                                                            updateAddActionButton(actionsLayout,
                                                                                                  addActionButton);
                                                                        }
                                                                    }
                                                                   )
                                                 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                                 {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which)
                                                     {
                                                         // do nothing
                                                     }
                                                 })
                                                 .setCancelable(true)
                                                 .show();


            }
        });

        actionsLayout.addView(actionRow);

        // Only rows added by the user take focus. Rows built from stored data do not.
        if (requestFocus)
        {
            text.requestFocus();
        }
    }

    /**
     * Like addActionRow, plus the remote-input controls. The input checkbox shows or hides the
     * label, choices and free-form controls.
     */
    private void addWearActionRow(final ActionActivity activity,
                                  final ActionManagerService actionService,
                                  final Button addActionButton,
                                  final LinearLayout actionsLayout,
                                  final ActionReference actionReference,
                                  boolean requestFocus)
    {
        if (actionService.getAction(actionReference.getName()) == null)
        {
            actionReference.setName(null);
        }

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout actionRow = Preconditions.requireNonNull((LinearLayout) inflator.inflate(R.layout.action_notification_status_bar_wear_action_row, null));

        final EditText text = (EditText) actionRow.findViewById(R.id.text_edit_text);
        final Spinner icon = (Spinner) actionRow.findViewById(R.id.action_notification_icon_spinner);
        final TextViewWidgetClickableAction clickableAction = (TextViewWidgetClickableAction) actionRow.findViewById(R.id.action_clickable_action);
        final CheckBox remove = (CheckBox) actionRow.findViewById(R.id.remove_notification_on_action_executed_check_box);
        // remote input
        final CheckBox remoteInput = (CheckBox) actionRow.findViewById(R.id.allow_remote_input_check_box);
        // Container for the remote-input settings. It is visible only while input is enabled.
        final LinearLayout remoteInputLinearLayout = (LinearLayout) actionRow.findViewById(R.id.remote_input_linear_layout);
        final EditText remoteInputLabel = (EditText) actionRow.findViewById(R.id.label_edit_text);
        final CheckBox remoteInputFreeFormInput = (CheckBox) actionRow.findViewById(R.id.allow_free_form_input_check_box);
        final EditText remoteInputChoices = (EditText) actionRow.findViewById(R.id.choice_list_edit_text);
        final ImageButton delete = (ImageButton) actionRow.findViewById(R.id.delete_button);

        icon.setAdapter(createIconAdapter(activity));

        // BEGIN script helper
        ScriptHelper.attach(Preconditions.requireNonNull(activity.getApplicationContext()), text);
        ScriptHelper.attach(Preconditions.requireNonNull(activity.getApplicationContext()), remoteInputLabel);
        ScriptHelper.attach(Preconditions.requireNonNull(activity.getApplicationContext()), remoteInputChoices);
        // END script helper

        remoteInput.setChecked(actionReference.isVisible());
        // The label comes from getIconName(), and the choice list below from getIconPath().
        remoteInputLabel.setText(actionReference.getIconName());
        text.setText(actionReference.getDescription());
        icon.setSelection(actionReference.getType().ordinal());
        clickableAction.setClickableAction(actionReference);
        remove.setChecked(actionReference.isEnabled());
        remoteInputFreeFormInput.setChecked(actionReference.isActive());
        remoteInputChoices.setText(actionReference.getIconPath());

        // Initial visibility follows the stored flag, because the listener only fires on later
        // changes.
        remoteInputLinearLayout.setVisibility(remoteInput.isChecked() ? View.VISIBLE : View.GONE);
        remoteInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                remoteInputLinearLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // BEGIN select
        clickableAction.getSelectImageView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same as the phone row: the shared listener is pointed at this row before the
                // picker opens.
                actionListener = new ActionDialogs.ActionSelectionListener()
                {
                    @Override
                    public void onActionSelected(ActionConfig newActionConfig)
                    {
                        if (newActionConfig instanceof DoNothingAction)
                        {
                            actionReference.setName(null);
                            clickableAction.setClickableAction(null);
                        }
                        else
                        {
                            actionReference.setName(newActionConfig.getName());
                            clickableAction.setClickableAction(actionReference);
                        }
                    }

                    @Override
                    public void onCancel()
                    {
                        // do nothing
                    }
                };
                ActionConfig actionConfig = actionService.getAction(actionReference.getName());
                if (actionConfig == null)
                {
                    actionConfig = actionService.getDoNothingAction();
                }
                ActionDialogs.showExistingActionPicker(activity, actionService, actionConfig, actionListener);
            }
        });
        // END select

        // BEGIN edit
        clickableAction.getEditImageView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionListener = new ActionDialogs.ActionSelectionListener()
                {
                    @Override
                    public void onActionSelected(ActionConfig newActionConfig)
                    {
                        if (newActionConfig instanceof DoNothingAction)
                        {
                            actionReference.setName(null);
                            clickableAction.setClickableAction(null);
                        }
                        else
                        {
                            actionReference.setName(newActionConfig.getName());
                            clickableAction.setClickableAction(actionReference);
                        }
                    }

                    @Override
                    public void onCancel()
                    {
                        // do nothing
                    }
                };

                // Uses the same request code 4 as the phone rows, so onActivityResult treats both
                // kinds of row alike.
                Intent intent = new Intent(activity, ActionActivity.class);
                intent.putExtra("action.name", actionReference.getName());
                ActivityLauncher.startActivityForResultSafely(activity, intent, 4);
            }
        });
        // END edit

        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new AlertDialog.Builder(activity).setTitle(R.string.delete_title)
                                                 .setMessage(R.string.delete_notification_action_confirmation_message)
                                                 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                                 {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which)
                                                     {
                                                         // Removes the wear row and re-evaluates the wear add
                                                         // button.
                                                         actionsLayout.removeView(actionRow);

                                                         updateAddWearActionButton(actionsLayout, addActionButton);
                                                     }
                                                 }
                                                                   )
                                                 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                                 {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which)
                                                     {
                                                         // do nothing
                                                     }
                                                 })
                                                 .setCancelable(true)
                                                 .show();
            }
        });

        actionsLayout.addView(actionRow);

        if (requestFocus)
        {
            text.requestFocus();
        }
    }

    /**
     * Derives visibility and enabled state from the current widget values alone, so it can be
     * called at any time. The progress parameters are named the other way round: progressbarLayout
     * receives the outer layout and progressbarGroup receives the determinate value and maximum
     * row.
     */
    private void updateEditorVisibility(
            Spinner iconTypeSpinner,
            Spinner iconSpinner,
            LinearLayout customIconLayout,
            CheckBox flashLed,
            ColorPanelView flashLedColor,
            Button flashLedRate,
            CheckBox accentColorEnabled,
            ColorPanelView accentColor,
            CheckBox flagOngoing,
            CheckBox flagNoClear,
            CheckBox notificationIdEnabled,
            EditText notificationIdEdit,
            Button pickNotificationIdButton,
            ImageButton removeNotificationButton,
            CheckBox messageBigEnabled,
            EditText messageBig,
            CheckBox largeIconEnabled,
            LinearLayout largeIconLayout,
            CheckBox progressbarEnabled,
            LinearLayout progressbarLayout,
            CheckBox progressbarIndeterminate,
            LinearLayout progressbarGroup,
            EditText group,
            CheckBox groupSummary)
    {
        // Built-in icons show the spinner. The custom type shows the file row.
        if (SourceType.values()[iconTypeSpinner.getSelectedItemPosition()] == SourceType.BUILTIN)
        {
            iconSpinner.setVisibility(View.VISIBLE);
            customIconLayout.setVisibility(View.GONE);
        }
        else
        {
            iconSpinner.setVisibility(View.GONE);
            customIconLayout.setVisibility(View.VISIBLE);
        }

        // LED colour and rate controls appear only while LED flashing is on.
        flashLedColor.setVisibility(flashLed.isChecked() ? View.VISIBLE : View.GONE);
        flashLedRate.setVisibility(flashLed.isChecked() ? View.VISIBLE : View.GONE);

        accentColor.setVisibility(accentColorEnabled.isChecked() ? View.VISIBLE : View.GONE);

        // Not-clearable is disabled while ongoing is checked, because ongoing already prevents
        // clearing.
        flagNoClear.setEnabled(!flagOngoing.isChecked());

        // The id checkbox is disabled while either flag is set, since those flags force the
        // explicit id anyway.
        notificationIdEnabled.setEnabled(!flagNoClear.isChecked() && !flagOngoing.isChecked());
        // The id field, picker and remove button are enabled under the same three-way condition
        // execute uses to pick the explicit id.
        notificationIdEdit.setEnabled(notificationIdEnabled.isChecked() || flagNoClear.isChecked() || flagOngoing.isChecked());
        pickNotificationIdButton.setEnabled(notificationIdEnabled.isChecked() || flagNoClear.isChecked() || flagOngoing.isChecked());
        removeNotificationButton.setEnabled(notificationIdEnabled.isChecked() || flagNoClear.isChecked() || flagOngoing.isChecked());

        messageBig.setVisibility(messageBigEnabled.isChecked() ? View.VISIBLE : View.GONE);
        largeIconLayout.setVisibility(largeIconEnabled.isChecked() ? View.VISIBLE : View.GONE);

        // The outer progress layout follows the progress checkbox.
        progressbarLayout.setVisibility(progressbarEnabled.isChecked() ? View.VISIBLE : View.GONE);
        // Value and maximum are hidden for an indeterminate bar, which ignores them.
        progressbarGroup.setVisibility(progressbarIndeterminate.isChecked() ? View.GONE : View.VISIBLE);

        // A group summary is only meaningful with a group, so an empty group disables it.
        groupSummary.setEnabled(group.getText().length() > 0);
    }

    /**
     * Copies every widget back into the fields and rebuilds both button lists from the rows
     * currently in the layouts. The LED durations are not touched here; the rate dialog already
     * wrote them.
     */
    @Override
    public void readEditorView(ViewGroup parent)
    {
        title = ((EditText) parent.findViewById(R.id.title_edit_text)).getText().toString();
        message = ((EditText) parent.findViewById(R.id.message_edit_text)).getText().toString();
        channel = ((EditText) parent.findViewById(R.id.channel_edit_text)).getText().toString();
        // Spinner positions map back to enum constants by ordinal.
        iconType = SourceType.values()[((Spinner) parent.findViewById(R.id.icon_type_spinner)).getSelectedItemPosition()];
        icon = NotificationIcon.values()[((Spinner) parent.findViewById(R.id.icon_spinner)).getSelectedItemPosition()];
        customIcon = ((EditText) parent.findViewById(R.id.custom_icon_edit_text)).getText().toString();
        sound = ((CheckBox) parent.findViewById(R.id.sound_check_box)).isChecked();
        vibrate = ((CheckBox) parent.findViewById(R.id.vibrate_check_box)).isChecked();
        flashLed = ((CheckBox) parent.findViewById(R.id.flash_led_check_box)).isChecked();
        flashLedColor = ((ColorPanelView) parent.findViewById(R.id.flash_led_color_panel_view)).getColor();

        flagLocalOnly = ((CheckBox) parent.findViewById(R.id.flag_local_only_check_box)).isChecked();
        accentColorEnabled = ((CheckBox) parent.findViewById(R.id.accent_color_enabled_check_box)).isChecked();
        accentColor = ((ColorPanelView) parent.findViewById(R.id.accent_color_panel_view)).getColor();

        flagOngoing = ((CheckBox) parent.findViewById(R.id.flag_ongoing_check_box)).isChecked();
        flagNoClear = ((CheckBox) parent.findViewById(R.id.flag_no_clear_check_box)).isChecked();
        notificationIdEnabled = ((CheckBox) parent.findViewById(R.id.notification_id_check_box)).isChecked();
        // The id text is validated with bounds 1 to 999 and fallback 1 before it is stored as the
        // template.
        notificationId = EditTextValidator.validateIntField((EditText) parent.findViewById(R.id.notification_id_edit_text),
                                                            1,
                                                            999,
                                                            1,
                                                            true
                                                           );
        category = NotificationCategory.values()[((Spinner) parent.findViewById(R.id.category_spinner)).getSelectedItemPosition()];
        priority = ScaleLevel.values()[((Spinner) parent.findViewById(R.id.priority_spinner)).getSelectedItemPosition()];
        visibility = Visibility.values()[((Spinner) parent.findViewById(R.id.visibility_spinner)).getSelectedItemPosition()];

        messageBigEnabled = ((CheckBox) parent.findViewById(R.id.message_big_check_box)).isChecked();
        messageBig = ((EditText) parent.findViewById(R.id.message_big_edit_text)).getText().toString();

        showProgressbar = ((CheckBox) parent.findViewById(R.id.show_progressbar_check_box)).isChecked();
        progressbarIndeterminate = ((CheckBox) parent.findViewById(R.id.progressbar_indeterminate_check_box)).isChecked();
        progressbarValue = ((EditText) parent.findViewById(R.id.progressbar_value_edit_text)).getText().toString();
        progressbarMaximum = ((EditText) parent.findViewById(R.id.progressbar_maximum_edit_text)).getText().toString();

        largeIconEnabled = ((CheckBox) parent.findViewById(R.id.large_icon_check_box)).isChecked();
        largeIcon = ((EditText) parent.findViewById(R.id.large_icon_edit_text)).getText().toString();

        groupSummary = ((CheckBox) parent.findViewById(R.id.is_group_summary_check_box)).isChecked();
        group = ((EditText) parent.findViewById(R.id.group_edit_text)).getText().toString();

        // The list is rebuilt from the row views, so deleted rows drop out and order follows the
        // layout.
        ArrayList<ActionReference> actionRefs = new ArrayList<>();
        LinearLayout actionsLayout = (LinearLayout) parent.findViewById(R.id.actions_linear_layout);
        for (int i = 0; i < actionsLayout.getChildCount(); i++)
        {
            // Each child is expected to be a row inflated by addActionRow.
            LinearLayout actionRow = (LinearLayout) actionsLayout.getChildAt(i);
            EditText textEdit = (EditText) actionRow.findViewById(R.id.text_edit_text);
            Spinner iconSpinner = (Spinner) actionRow.findViewById(R.id.action_notification_icon_spinner);
            TextViewWidgetClickableAction clickableAction = (TextViewWidgetClickableAction) actionRow.findViewById(R.id.action_clickable_action);
            CheckBox removeCheck = (CheckBox) actionRow.findViewById(R.id.remove_notification_on_action_executed_check_box);

            // The action name is taken from the text the clickable-action widget shows.
            String actioName = clickableAction.getTextView().getText().toString();
            // Blank or whitespace-only text means no action and is stored as null.
            if ("".equals(actioName.trim()))
            {
                actioName = null;
            }
            // Phone buttons always get the remote-input defaults: off, empty label, empty choices,
            // no free form.
            ActionReference actionRef = new ActionReference(NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                                            actioName,
                                                            textEdit.getText().toString(),
                                                            removeCheck.isChecked(),
                                                            false,
                                                            "",
                                                            "",
                                                            false
            );
            actionRefs.add(actionRef);
        }
        actions = actionRefs;

        // Wear rows also read the remote-input widgets.
        ArrayList<ActionReference> wearActionRefs = new ArrayList<>();
        LinearLayout wearActionsLayout = (LinearLayout) parent.findViewById(R.id.wear_actions_linear_layout);
        for (int i = 0; i < wearActionsLayout.getChildCount(); i++)
        {
            LinearLayout actionRow = (LinearLayout) wearActionsLayout.getChildAt(i);
            EditText textEdit = (EditText) actionRow.findViewById(R.id.text_edit_text);
            Spinner iconSpinner = (Spinner) actionRow.findViewById(R.id.action_notification_icon_spinner);
            TextViewWidgetClickableAction clickableAction = (TextViewWidgetClickableAction) actionRow.findViewById(R.id.action_clickable_action);
            CheckBox removeCheck = (CheckBox) actionRow.findViewById(R.id.remove_notification_on_action_executed_check_box);
            CheckBox remoteInputCheck = (CheckBox) actionRow.findViewById(R.id.allow_remote_input_check_box);
            EditText remoteInputLabel = (EditText) actionRow.findViewById(R.id.label_edit_text);
            EditText remoteInputChoices = (EditText) actionRow.findViewById(R.id.choice_list_edit_text);
            CheckBox remoteInputFreeFormInput = (CheckBox) actionRow.findViewById(R.id.allow_free_form_input_check_box);

            String actioName = clickableAction.getTextView().getText().toString();
            if ("".equals(actioName.trim()))
            {
                actioName = null;
            }
            ActionReference actionRef = new ActionReference(NotificationIcon.values()[iconSpinner.getSelectedItemPosition()],
                                                            actioName,
                                                            textEdit.getText().toString(),
                                                            removeCheck.isChecked(),
                                                            remoteInputCheck.isChecked(),
                                                            remoteInputLabel.getText().toString(),
                                                            remoteInputChoices.getText().toString(),
                                                            remoteInputFreeFormInput.isChecked()
            );
            wearActionRefs.add(actionRef);
        }
        wearActions = wearActionRefs;
    }

    /**
     * Compares the exact class, the base-class state and every setting field, then both button
     * lists in order.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // getClass() is compared exactly, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        NotificationStatusBarAction that = (NotificationStatusBarAction) o;

        if (sound != that.sound)
        {
            return false;
        }
        if (vibrate != that.vibrate)
        {
            return false;
        }
        if (flashLed != that.flashLed)
        {
            return false;
        }
        if (flashLedColor != that.flashLedColor)
        {
            return false;
        }
        if (flashLedOn != that.flashLedOn)
        {
            return false;
        }
        if (flashLedOff != that.flashLedOff)
        {
            return false;
        }
        if (flagLocalOnly != that.flagLocalOnly)
        {
            return false;
        }
        if (accentColorEnabled != that.accentColorEnabled)
        {
            return false;
        }
        if (accentColor != that.accentColor)
        {
            return false;
        }
        if (flagOngoing != that.flagOngoing)
        {
            return false;
        }
        if (flagNoClear != that.flagNoClear)
        {
            return false;
        }
        if (notificationIdEnabled != that.notificationIdEnabled)
        {
            return false;
        }
        if (messageBigEnabled != that.messageBigEnabled)
        {
            return false;
        }
        if (showProgressbar != that.showProgressbar)
        {
            return false;
        }
        if (progressbarIndeterminate != that.progressbarIndeterminate)
        {
            return false;
        }
        if (largeIconEnabled != that.largeIconEnabled)
        {
            return false;
        }
        if (groupSummary != that.groupSummary)
        {
            return false;
        }
        if (!title.equals(that.title))
        {
            return false;
        }
        if (!message.equals(that.message))
        {
            return false;
        }
        if (!channel.equals(that.channel))
        {
            return false;
        }
        if (iconType != that.iconType)
        {
            return false;
        }
        if (icon != that.icon)
        {
            return false;
        }
        if (!customIcon.equals(that.customIcon))
        {
            return false;
        }
        if (!notificationId.equals(that.notificationId))
        {
            return false;
        }
        if (category != that.category)
        {
            return false;
        }
        if (priority != that.priority)
        {
            return false;
        }
        if (visibility != that.visibility)
        {
            return false;
        }
        if (!messageBig.equals(that.messageBig))
        {
            return false;
        }
        if (!progressbarValue.equals(that.progressbarValue))
        {
            return false;
        }
        if (!progressbarMaximum.equals(that.progressbarMaximum))
        {
            return false;
        }
        if (!largeIcon.equals(that.largeIcon))
        {
            return false;
        }
        if (!group.equals(that.group))
        {
            return false;
        }
        // The lists are compared element by element with ActionReference.equals, so order matters.
        if (!actions.equals(that.actions))
        {
            return false;
        }
        return wearActions.equals(that.wearActions);

    }

    /**
     * The usual 31-multiplier combination over the same fields equals compares, so equal objects
     * get equal hashes.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + channel.hashCode();
        result = 31 * result + iconType.hashCode();
        result = 31 * result + icon.hashCode();
        result = 31 * result + customIcon.hashCode();
        result = 31 * result + (sound ? 1 : 0);
        result = 31 * result + (vibrate ? 1 : 0);
        result = 31 * result + (flashLed ? 1 : 0);
        result = 31 * result + flashLedColor;
        // Folds the long into an int by XORing its high and low halves. For 500, the high half is
        // 0, giving 500.
        result = 31 * result + (int) (flashLedOn ^ (flashLedOn >>> 32));
        result = 31 * result + (int) (flashLedOff ^ (flashLedOff >>> 32));
        result = 31 * result + (flagLocalOnly ? 1 : 0);
        result = 31 * result + (accentColorEnabled ? 1 : 0);
        result = 31 * result + accentColor;
        result = 31 * result + (flagOngoing ? 1 : 0);
        result = 31 * result + (flagNoClear ? 1 : 0);
        result = 31 * result + (notificationIdEnabled ? 1 : 0);
        result = 31 * result + notificationId.hashCode();
        result = 31 * result + category.hashCode();
        result = 31 * result + priority.hashCode();
        result = 31 * result + visibility.hashCode();
        result = 31 * result + (messageBigEnabled ? 1 : 0);
        result = 31 * result + messageBig.hashCode();
        result = 31 * result + (showProgressbar ? 1 : 0);
        result = 31 * result + (progressbarIndeterminate ? 1 : 0);
        result = 31 * result + progressbarValue.hashCode();
        result = 31 * result + progressbarMaximum.hashCode();
        result = 31 * result + (largeIconEnabled ? 1 : 0);
        result = 31 * result + largeIcon.hashCode();
        result = 31 * result + group.hashCode();
        result = 31 * result + (groupSummary ? 1 : 0);
        result = 31 * result + actions.hashCode();
        result = 31 * result + wearActions.hashCode();
        return result;
    }

    /**
     * True when the matcher matches any searchable text. The texts are the name, templates, id,
     * big message and large-icon path, then the progress templates, then each button's action name
     * and text and, for wear buttons, the label and choice list.
     */
    @Override
    public boolean matchesFilter(StringMatcher variableMatcher)
    {
        if (variableMatcher.matches(getName(), title, message, channel, notificationId, messageBig, largeIcon))
        {
            return true;
        }

        // Progress templates are searched only while the progress bar is enabled.
        if (showProgressbar && variableMatcher.matches(progressbarValue, progressbarMaximum))
        {
            return true;
        }

        for (ActionReference actionReference : actions)
        {
            // A null action name is passed as an empty string.
            if (variableMatcher.matches(Preconditions.firstNonNull(actionReference.getName(), ""), actionReference.getDescription()))
            {
                return true;
            }
        }

        for (ActionReference actionReference : wearActions)
        {
            if (variableMatcher.matches(Preconditions.firstNonNull(actionReference.getName(), ""), actionReference.getDescription(),
                                           actionReference.getIconName(), actionReference.getIconPath()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Renames references from oldActionConfig to newActionConfig. A replacement of DoNothingAction
     * clears the reference to null.
     */
    @Override
    public void replaceActionReference(ActionConfig oldActionConfig, ActionConfig newActionConfig)
    {
        // DoNothingAction stands for no action, so it maps to a null name.
        String newActionName = newActionConfig instanceof DoNothingAction ? null : newActionConfig.getName();
        // Both the normal and the wearable button lists are updated here.
        for (ActionReference actionReference : actions)
        {
            // Rows with a null name are skipped, so a missing reference never matches.
            if (actionReference.getName() != null && actionReference.getName().equals(oldActionConfig.getName()))
            {
                actionReference.setName(newActionName);
            }
        }
        for (ActionReference actionReference : wearActions)
        {
            if (actionReference.getName() != null && actionReference.getName().equals(oldActionConfig.getName()))
            {
                actionReference.setName(newActionName);
            }
        }
    }

    /**
     * Returns true when any phone-button reference names the given action. Names are compared with
     * equals, and rows without a name are skipped.
     */
    @Override
    public boolean referencesAction(ActionConfig actionConfig)
    {
        for (ActionReference actionReference : actions)
        {
            if (actionReference.getName() != null && actionReference.getName().equals(actionConfig.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the configs named by the phone-button references. Names that no longer resolve, and
     * null names, add nothing, and the set removes duplicates.
     */
    @Override
    public HashSet<ActionConfig> getReferencedActions(ActionManagerService actionService)
    {
        HashSet<ActionConfig> result = new HashSet<>();
        for (ActionReference actionReference : actions)
        {
            ActionConfig actionConfig = actionService.getAction(actionReference.getName());
            if (actionConfig != null)
            {
                result.add(actionConfig);
            }
        }
        return result;
    }

    /**
     * Returns false in this class. Every foreground-service branch above is taken only when an
     * override returns true.
     */
    public boolean isForegroundService()
    {
        return false;
    }
}
