/*
 * Pulls text, action buttons and metadata out of posted Notification objects, and creates, renames
 * and opens the app's notification channels. The text and button extractors share one pattern.
 * When the notification carries a RemoteViews layout, they inflate it in the posting package's
 * context, reapply it, walk the view tree recursively, then detach progress bars and clear the
 * tree. On API 24 and later without a layout, they read the standard extras instead. Any failure
 * is logged at FINE and yields an empty result. The populate methods copy extras and fields into a
 * Variables object.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class NotificationHelper {

    private static final Logger logger = Logger.getLogger(NotificationHelper.class.getName());

    private NotificationHelper() {
    }

    /**
     * Returns a map from label to Button, in tree or action order. A later button with the same
     * label replaces the earlier value, but the key keeps its first position, as LinkedHashMap
     * does on re-insertion.
     */
    @NonNull
    public static LinkedHashMap<String, Button> getActionButtons(@NonNull final Context context, @NonNull final String packageName, @NonNull final Notification notification) {
        try {
            // Only the expanded layout is searched for buttons; the collapsed contentView is not
            // consulted here.
            final RemoteViews remoteViews = notification.bigContentView;
            if (remoteViews != null) {
                // The layout ID belongs to the posting app, so inflation needs that package's
                // context and resources. A missing package makes createPackageContext throw, and
                // the catch below turns that into an empty map.
                final Context remotePackageContext = context.createPackageContext(packageName, 0);

                ViewGroup localContentView;
                // Inflating with a null root gives a detached tree that is never attached to a
                // window; its contents are only read.
                final LayoutInflater layoutInflater = (LayoutInflater) remotePackageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection ConstantConditions,ConstantConditions
                localContentView = (ViewGroup) layoutInflater.inflate(remoteViews.getLayoutId(), null);

                if (localContentView != null) {
                    // reapply replays the recorded RemoteViews actions onto the fresh tree, so
                    // text and visibility reflect the posted notification rather than layout
                    // defaults.
                    remoteViews.reapply(remotePackageContext, localContentView);

                    final LinkedHashMap<String, Button> visibleButtons = new LinkedHashMap<>();
                    // Buttons are collected before detaching and clearing, because removeAllViews
                    // empties the tree the walk needs.
                    collectVisibleButtons(localContentView, visibleButtons);
                    detachProgressBars(localContentView);
                    // Clears the temporary tree once the buttons are gathered; the map still holds
                    // references to the Button objects.
                    localContentView.removeAllViews();

                    return visibleButtons;
                }
            } else {
                // Without RemoteViews, actions come from Notification.actions, but only on API 24
                // and later; older versions fall through to the empty map.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Null extras also yield an empty map, even when actions exist.
                    if (notification.extras == null || notification.actions == null) {
                        return new LinkedHashMap<>();
                    }

                    LinkedHashMap<String, Button> visibleButtons = new LinkedHashMap<>();

                    for (final Notification.Action action : notification.actions) {
                        // String.valueOf turns a null title into the text "null", so such actions
                        // are keyed by that string.
                        final String title = String.valueOf(action.title);
                        // Synthetic buttons are built in the caller's context and never shown.
                        // Clicking one sends the action's PendingIntent.
                        final Button button = new Button(context);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                try {
                                    // If the PendingIntent was cancelled, send throws
                                    // CanceledException, which is logged at SEVERE and not
                                    // rethrown.
                                    Preconditions.requireNonNull(action.actionIntent).send();
                                } catch (PendingIntent.CanceledException ex) {
                                    if (logger.isLoggable(Level.SEVERE))
                                        logger.log(Level.SEVERE, "Action " + title + " was cancelled", ex);
                                }
                            }
                        });

                        // Duplicate titles overwrite: two actions titled "Reply" leave only the
                        // second button under that key.
                        visibleButtons.put(title, button);
                    }

                    return visibleButtons;
                }
            }
        } catch (Throwable e) {
            // Catching Throwable means even errors from inflation or reapply end in an empty map
            // instead of propagating.
            if (logger.isLoggable(Level.FINE) ) logger.log(Level.FINE, "Could not extract the buttons from the notification", e);
        }

        return new LinkedHashMap<>();
    }

    /**
     * Reads the collapsed notification's text. With a layout, every TextView's text is joined one
     * per line. On API 24 and later without a layout, it returns the title, text and subtext
     * extras.
     */
    @NonNull
    public static String getContentText(@NonNull final Context context, @NonNull final String packageName, @NonNull final Notification notification) {
        try {
            // Uses contentView, the collapsed layout, where getBigContentText uses bigContentView.
            final RemoteViews remoteViews = notification.contentView;
            if (remoteViews != null) {
                final Context remotePackageContext = context.createPackageContext(packageName, 0);

                ViewGroup localContentView;
                final LayoutInflater layoutInflater = (LayoutInflater) remotePackageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection ConstantConditions,ConstantConditions
                localContentView = (ViewGroup) layoutInflater.inflate(remoteViews.getLayoutId(), null);

                if (localContentView != null) {
                    remoteViews.reapply(remotePackageContext, localContentView);

                    final StringBuilder stringBuilder = new StringBuilder(100);
                    appendViewText(localContentView, stringBuilder);
                    detachProgressBars(localContentView);
                    localContentView.removeAllViews();

                    return stringBuilder.toString();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (notification.extras == null) {
                        return "";
                    }

                    // Missing extras default to "", so a notification with only a title "T" yields
                    // "T\n\n".
                    final CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE, "");
                    final CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT, "");
                    final CharSequence subText = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT, "");

                    return title + "\n" + text + "\n" + subText;
                }
            }
        } catch (Throwable e) {
            if (logger.isLoggable(Level.FINE) ) logger.log(Level.FINE, "Could not extract the text from the notification", e);
        }

        return "";
    }

    /**
     * Like getContentText, but reads the expanded layout. Without a layout on API 24 and later, it
     * prefers the big title and big text, then appends action titles and the summary.
     */
    @NonNull
    public static String getBigContentText(@NonNull final Context context, @NonNull final String packageName, @NonNull final Notification notification) {
        try {
            final RemoteViews remoteViews = notification.bigContentView;
            if (remoteViews != null) {
                final Context remotePackageContext = context.createPackageContext(packageName, 0);

                ViewGroup localContentView;
                final LayoutInflater layoutInflater = (LayoutInflater) remotePackageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection ConstantConditions,ConstantConditions
                localContentView = (ViewGroup) layoutInflater.inflate(remoteViews.getLayoutId(), null);

                if (localContentView != null) {
                    remoteViews.reapply(remotePackageContext, localContentView);

                    final StringBuilder stringBuilder = new StringBuilder(100);
                    appendViewText(localContentView, stringBuilder);
                    detachProgressBars(localContentView);
                    localContentView.removeAllViews();

                    return stringBuilder.toString();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (notification.extras == null) {
                        return "";
                    }

                    // The inner lookup supplies the default, so EXTRA_TITLE is used only when
                    // EXTRA_TITLE_BIG yields nothing; with both absent the result is "". The big
                    // text falls back the same way.
                    final CharSequence bigTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG, notification.extras.getCharSequence(Notification.EXTRA_TITLE, ""));
                    final CharSequence bigText = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, notification.extras.getCharSequence(Notification.EXTRA_TEXT, ""));
                    final CharSequence subText = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT, "");
                    final CharSequence summaryText = notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT, "");

                    StringBuilder sb = new StringBuilder();
                    // Trace: title T, text X, no subtext, one action "Reply" and no summary build
                    // "T\nX\nReply\n\n".
                    sb.append(bigTitle).append("\n").append(bigText).append("\n").append(subText);
                    if (notification.actions != null) {
                        for (Notification.Action action : notification.actions) {
                            sb.append(action.title).append("\n");
                        }
                    }
                    sb.append(summaryText).append("\n");

                    return sb.toString();
                }
            }
        } catch (Throwable e) {
            if (logger.isLoggable(Level.FINE) ) logger.log(Level.FINE, "Could not extract the big text from the notification", e);
        }

        return "";
    }

    /**
     * Depth-first walk that appends each TextView's text plus a newline, in child order.
     * ViewGroups are descended and all other views are ignored.
     */
    private static void appendViewText(@NonNull final View view, @NonNull final StringBuilder stringBuilder) {
        // Buttons and EditTexts are TextViews too, so their labels end up in the text.
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final CharSequence text = textView.getText();

            // The match is on the class's simple name, so timestamp views named DateTimeView are
            // left out. Non-null empty text still adds a bare newline.
            if (text != null && !("DateTimeView".equals(view.getClass().getSimpleName()))) {
                stringBuilder.append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup parentView = (ViewGroup) view;

            for (int i = 0; i < parentView.getChildCount(); i++) {
                View childView = parentView.getChildAt(i);
                if (childView != null) {
                    appendViewText(childView, stringBuilder);
                }
            }
        }
    }

    /**
     * On API 19 and later the title comes from EXTRA_TITLE. Earlier versions have no
     * Notification.extras, so the caller's fallback text goes to StringUtils.firstLine instead,
     * and a null fallback gives "".
     */
    @NonNull
    public static String getNotificationTitle(@NonNull final StatusBarNotification statusBarNotification, @Nullable final String fallbackText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return extractTitle(statusBarNotification);
        } else {
            if (fallbackText != null) {
                return StringUtils.firstLine(fallbackText);
            } else {
                return "";
            }
        }
    }

    /**
     * Same version split as getNotificationTitle but for EXTRA_TITLE_BIG. Below API 19, both
     * methods return the same value for the same fallback.
     */
    @NonNull
    public static String getNotificationBigTitle(@NonNull final StatusBarNotification statusBarNotification, @Nullable final String fallbackText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return extractBigTitle(statusBarNotification);
        } else {
            if (fallbackText != null) {
                return StringUtils.firstLine(fallbackText);
            } else {
                return "";
            }
        }
    }

    @TargetApi(19)
    @NonNull
    private static String extractTitle(@NonNull final StatusBarNotification statusBarNotification) {
        // getCharSequence gives null for an absent title; that value and "" are passed to
        // firstNonNull before toString.
        return Preconditions.firstNonNull(statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE), "").toString();
    }

    @TargetApi(19)
    @NonNull
    private static String extractBigTitle(@NonNull final StatusBarNotification statusBarNotification) {
        return Preconditions.firstNonNull(statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG), "").toString();
    }

    /**
     * Calls each ProgressBar's protected onDetachedFromWindow through reflection. The inflated
     * tree was never attached to a window, so the framework never makes that call itself.
     */
    private static void detachProgressBars(@NonNull final View view) {
        if (view instanceof ProgressBar) {
            try {
                // The lookup is on the view's exact runtime class. A class that doesn't declare
                // the method makes this throw, and the catch logs it at FINE and moves on.
                final Method onDetachedFromWindow = view.getClass().getDeclaredMethod("onDetachedFromWindow");
                onDetachedFromWindow.setAccessible(true);
                onDetachedFromWindow.invoke(view);
            } catch(Exception e) {
                if (logger.isLoggable(Level.FINE) ) logger.log(Level.FINE, "Could not clean memory: " + e.getClass() + ", " + e.getMessage());
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup parentView = (ViewGroup) view;

            for (int i = 0; i < parentView.getChildCount(); i++) {
                View childView = parentView.getChildAt(i);
                if (childView != null) {
                    detachProgressBars(childView);
                }
            }
        }
    }

    /**
     * Depth-first collection of Buttons that are both VISIBLE and enabled, keyed by label text; a
     * button that fails either test is skipped.
     */
    private static void collectVisibleButtons(@NonNull final View view, @NonNull final LinkedHashMap<String, Button> visibleButtons) {
        if (view instanceof Button) {
            final Button button = (Button) view;
            // Only the button's own visibility is tested, so a VISIBLE button inside a GONE parent
            // still counts.
            final boolean visible = button.getVisibility() == View.VISIBLE;
            final boolean enabled = button.isEnabled();

            if (visible && enabled) {
                final CharSequence buttonText = button.getText();
                if (buttonText != null) {
                    // Duplicate labels keep the button found last in the walk.
                    visibleButtons.put(buttonText.toString(), (Button) view);
                }
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup parentView = (ViewGroup) view;

            for (int i = 0; i < parentView.getChildCount(); i++) {
                View childView = parentView.getChildAt(i);
                if (childView != null) {
                    collectVisibleButtons(childView, visibleButtons);
                }
            }
        }
    }

    /**
     * Removes a posted notification through the listener service. API 21 and later cancel by key,
     * API 18 to 20 by package, tag and id, and older versions do nothing.
     */
    public static void cancelNotification(@NonNull final NotificationDetectorService notificationDetectorService, @NonNull final StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotificationByKey(notificationDetectorService, sbn);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            notificationDetectorService.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }
    }

    @TargetApi(21)
    private static void cancelNotificationByKey(@NonNull final NotificationDetectorService notificationDetectorService, @NonNull final StatusBarNotification sbn) {
        notificationDetectorService.cancelNotification(sbn.getKey());
    }

    /**
     * Each variable is set only when its extra is present, except the wearable actions, which are
     * always set. Absent extras leave their variables untouched by this method.
     */
    @TargetApi(18)
    public static void populateNotificationExtras(@NonNull final Notification notification, @NonNull final Variables variables) {
        final String[] people = notification.extras.getStringArray(Notification.EXTRA_PEOPLE);
        if (people != null) {
            // Copied into a new ArrayList, because Arrays.asList alone is a fixed-size view over
            // the array.
            variables.set(Variables.NOTIFICATION_PEOPLE, new ArrayList<>(Arrays.asList(people)));
        }

        final CharSequence infoText = notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
        if (infoText != null) {
            variables.set(Variables.NOTIFICATION_INFO_TEXT, infoText.toString());
        }

        final CharSequence subText = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        if (subText != null) {
            variables.set(Variables.NOTIFICATION_SUB_TEXT, subText.toString());
        }

        final CharSequence summaryText = notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        if (summaryText != null) {
            variables.set(Variables.NOTIFICATION_SUMMARY_TEXT, summaryText.toString());
        }


        final CharSequence[] charSequences = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (charSequences != null) {
            final ArrayList<String> textLines = new ArrayList<>();
            for (final CharSequence charSequence : charSequences) {
                // String.valueOf maps null lines to "null".
                textLines.add(String.valueOf(charSequence));
            }
            variables.set(Variables.NOTIFICATION_TEXT_LINES, textLines);
        }

        // Progress is recorded only if the progress key exists and the max is positive or the
        // indeterminate flag is set. For example, progress 30 with max 100 sets all three
        // variables, while max 0 without the flag sets none. Ints are widened to long.
        if (notification.extras.containsKey(Notification.EXTRA_PROGRESS) &&
                (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 || notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))) {
            variables.set(Variables.NOTIFICATION_PROGRESS, (long) notification.extras.getInt(Notification.EXTRA_PROGRESS));
            variables.set(Variables.NOTIFICATION_PROGRESS_MAX, (long) notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            variables.set(Variables.NOTIFICATION_PROGRESS_INDETERMINATE, notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        }

        // Always set, possibly to an empty list.
        variables.set(Variables.WEARABLE_ACTIONS, getWearableActions(notification));
    }

    /**
     * Records the background image URI as a string, the category and the accent color. A color of
     * 0, which equals Notification.COLOR_DEFAULT, is skipped.
     */
    @TargetApi(21)
    public static void populateNotificationMedia(@NonNull final Notification notification, @NonNull final Variables variables) {
        final Uri backgroundImageUri = notification.extras.getParcelable(Notification.EXTRA_BACKGROUND_IMAGE_URI);
        if (backgroundImageUri != null) {
            variables.set(Variables.NOTIFICATION_BACKGROUND_IMAGE_URI, backgroundImageUri.toString());
        }

        final String category = notification.category;
        if (category != null) {
            variables.set(Variables.NOTIFICATION_CATEGORY, category);
        }

        final int color = notification.color;
        if (color != 0) {
            // The widening keeps the sign: opaque red 0xFFFF0000 is stored as -65536.
            variables.set(Variables.NOTIFICATION_ACCENT_COLOR, (long) color);
        }
    }

    @TargetApi(19)
    public static void populateNotificationGroup(@NonNull final Notification notification, @NonNull final Variables variables) {
        // True only when a group key exists and FLAG_GROUP_SUMMARY is set. The flag is always
        // written, while the group key below is written only when non-null.
        final boolean isGroupSummary = notification.getGroup() != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        variables.set(Variables.NOTIFICATION_IS_GROUP_SUMMARY, isGroupSummary);

        String groupKey = notification.getGroup();

        if (groupKey != null) {
            variables.set(Variables.NOTIFICATION_GROUP, groupKey);
        }
    }

    @TargetApi(26)
    public static void populateNotificationChannel(@NonNull final Notification notification, @NonNull final Variables variables) {
        variables.set(Variables.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
    }

    /**
     * Reads titles from the "actions" list inside the "android.wearable.EXTENSIONS" bundle.
     * Entries may be Action objects or Bundles with a "title"; other types are skipped, and null
     * titles become "null".
     */
    @NonNull
    public static ArrayList<String> getWearableActions(@NonNull final Notification notification) {
        ArrayList<String> wearActionList = new ArrayList<>();
        Bundle wearableExtras = notification.extras.getBundle("android.wearable.EXTENSIONS");
        if (wearableExtras != null) {
            ArrayList<Parcelable> actions = wearableExtras.getParcelableArrayList("actions");
            if (actions != null) {
                for (Parcelable p : actions) {
                    if (p instanceof Notification.Action) {
                        wearActionList.add(String.valueOf(((Notification.Action)p).title));
                    } else if (p instanceof Bundle) {
                        Bundle actionBundle = (Bundle) p;
                        CharSequence title = actionBundle.getCharSequence("title");
                        wearActionList.add(String.valueOf(title));
                    }
                }
            }
        }

        return wearActionList;
    }

    /**
     * Builds the channel from the given settings, registers it, optionally pushes it to an
     * existing channel through the listener service, and finally points the builder at the channel
     * ID.
     */
    @TargetApi(26)
    public static void createNotificationChannel(@NonNull final Context context,
                                                 @NonNull final NotificationCompat.Builder builder,
                                                 @NonNull final String channelId,
                                                 @NonNull final String channelName,
                                                 @NonNull final String channelDescription,
                                                 final int importance,
                                                 final boolean badge,
                                                 final boolean updateCompanionDevice,
                                                 final boolean enableVibration) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Existence is checked before registering, since afterwards the channel would always
        // exist.
        boolean channelAlreadyExists = notificationManager.getNotificationChannel(channelId) != null;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableVibration(enableVibration);
        notificationChannel.setShowBadge(badge);
        notificationChannel.setDescription(channelDescription);

        notificationManager.createNotificationChannel(notificationChannel);

        // The listener-side update runs only for a channel that already existed, when requested,
        // while the service instance is non-null and at least one companion device association
        // exists. The platform allows listener channel updates only for apps with such an
        // association.
        if (channelAlreadyExists && updateCompanionDevice) {
            final NotificationDetectorService notificationDetectorService = NotificationDetectorService.instance;
            if (notificationDetectorService != null) {
                final CompanionDeviceManager companionDeviceManager = context.getSystemService(CompanionDeviceManager.class);
                if (companionDeviceManager != null) {
                    @SuppressWarnings("deprecation") List<String> deviceAssociations = companionDeviceManager.getAssociations();
                    if (!deviceAssociations.isEmpty()) {
                        // The app's own package name literal and the current user handle identify
                        // whose channel is updated.
                        notificationDetectorService.updateNotificationChannel("ch.talnofen.ppam.androidautomagic", Process.myUserHandle(), notificationChannel);
                    }
                }
            }
        }

        builder.setChannelId(channelId);
    }

    /**
     * Same create-then-maybe-update flow as createNotificationChannel, adding lights, light color,
     * Do Not Disturb bypass, lockscreen visibility and sound.
     */
    @TargetApi(26)
    public static void createDetailedNotificationChannel(@NonNull final Context context,
                                                         @NonNull final NotificationCompat.Builder builder,
                                                         @NonNull final String channelId,
                                                         @NonNull final String channelName,
                                                         @NonNull final String channelDescription,
                                                         final int importance,
                                                         final boolean bypassDnd,
                                                         final int lockscreenVisibility,
                                                         final boolean badge,
                                                         final boolean updateCompanionDevice,
                                                         final boolean enableVibration,
                                                         final boolean enableLights,
                                                         final int lightColor,
                                                         @Nullable final Uri sound) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean channelAlreadyExists = notificationManager.getNotificationChannel(channelId) != null;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableLights(enableLights);
        notificationChannel.enableVibration(enableVibration);
        notificationChannel.setShowBadge(badge);
        notificationChannel.setLightColor(lightColor);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.setBypassDnd(bypassDnd);
        notificationChannel.setLockscreenVisibility(lockscreenVisibility);
        // A null sound URI is passed through to setSound, paired with the default notification
        // audio attributes.
        notificationChannel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);

        notificationManager.createNotificationChannel(notificationChannel);

        if (channelAlreadyExists && updateCompanionDevice) {
            final NotificationDetectorService notificationDetectorService = NotificationDetectorService.instance;
            if (notificationDetectorService != null) {
                final CompanionDeviceManager companionDeviceManager = context.getSystemService(CompanionDeviceManager.class);
                if (companionDeviceManager != null) {
                    @SuppressWarnings("deprecation") List<String> deviceAssociations = companionDeviceManager.getAssociations();
                    if (!deviceAssociations.isEmpty()) {
                        notificationDetectorService.updateNotificationChannel("ch.talnofen.ppam.androidautomagic", Process.myUserHandle(), notificationChannel);
                    }
                }
            }
        }

        builder.setChannelId(channelId);
    }

    @TargetApi(26)
    public static void createDefaultNotificationChannels(@NonNull Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        updateNotificationChannel(
                notificationManager,
                "SYSTEM_FOREGROUND",
                context.getString(R.string.notification_channel_system_foreground),
                context.getString(R.string.notification_channel_description_system_foreground));

        updateNotificationChannel(
                notificationManager,
                "ERROR",
                context.getString(R.string.notification_channel_error),
                context.getString(R.string.notification_description_channel_error));

        // These channels get a null description, which replaces any description they had.
        updateNotificationChannel(notificationManager, "PROGRESS", context.getString(R.string.notification_channel_progress), null);
        updateNotificationChannel(notificationManager, "SPEAKING", context.getString(R.string.notification_channel_speaking), null);
        updateNotificationChannel(notificationManager, "AUDIO_RECORDING", context.getString(R.string.notification_channel_audio_recording), null);
        updateNotificationChannel(notificationManager, "SCREEN_RECORDING", context.getString(R.string.notification_channel_screen_recording), null);
        updateNotificationChannel(notificationManager, "CELL_COLLECTION", context.getString(R.string.notification_channel_cell_collection), null);
        updateNotificationChannel(notificationManager, "PROXIMITY_SCREEN_OFF", context.getString(R.string.notification_channel_proximity_screen_off), null);
        updateNotificationChannel(notificationManager, "SCREEN_ORIENTATION_LOCK", context.getString(R.string.notification_channel_screen_orientation_lock), null);
        updateNotificationChannel(notificationManager, "SOUND", context.getString(R.string.notification_channel_sound), null);
        updateNotificationChannel(notificationManager, "FLASHLIGHT", context.getString(R.string.notification_channel_flashlight), null);

        updateNotificationChannel(notificationManager, "IMMERSIVE_MODE", context.getString(R.string.notification_channel_immersive_mode), null);
    }

    @TargetApi(26)
    private static void updateNotificationChannel(@NonNull NotificationManager notificationManager, @NonNull String id, @NonNull String name, @Nullable String description) {
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
        if (notificationChannel != null) {
            notificationChannel.setName(name);
            notificationChannel.setDescription(description);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isNosChannel(@NonNull NotificationChannel notificationChannel) {
        // Matches by ID prefix and case: "NOS_A" counts, "nos_A" does not.
        return notificationChannel.getId().startsWith("NOS_");
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void openChannelSettings(@NonNull final Context context, @NonNull final String channelId) {
        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, "ch.talnofen.ppam.androidautomagic");
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        ActivityLauncher.startActivitySafely(context, intent);
    }
}
