/*
 * Watches the platform's active media sessions and runs this trigger's flows when the state of the
 * first session whose package matches the glob filter changes. Registration waits for the
 * notification detector service, then installs a sessions-changed listener and attaches a callback
 * to one controller. Every callback funnels into processState, which builds a map of playback
 * values and compares it with the previous map. On a difference or a position jump, it schedules
 * flow execution 300 ms later, replacing any run still pending. The filter is saved and loaded as
 * XML, edited in the settings view, and used by equals, hashCode and search matching.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MediaSessionChangedTrigger extends Trigger {

    private static final Logger logger = Logger.getLogger(MediaSessionChangedTrigger.class.getName());

    /**
     * Kept so unregisterSessionListener can remove it; it stays null until registerSessionListener
     * runs, including while registration is still delayed.
     */
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener;

    /**
     * Baseline for change detection. It is replaced by an empty map on each registration, so the
     * first evaluation afterwards always differs (the new map has at least a package entry) and
     * fires the flows if the trigger is enabled.
     */
    private LinkedHashMap<String, Object> lastValues = new LinkedHashMap<String, Object>();

    /**
     * The controller currently observed and its callback, kept as a pair so the old callback can
     * be removed when another controller is attached or on unregister.
     */
    private MediaController mediaController;
    private MediaController.Callback controllerCallback;

    /**
     * One or more glob patterns checked against session package names with
     * GlobUtils.matchesAnyGlob; it is also the text shown in the default name.
     */
    private String packageNameFilter = "";

    /**
     * The delayed flow execution that has not run yet, kept so a newer change can cancel it.
     */
    private Runnable pendingRunnable;
    /**
     * Playback position and wall-clock time of the last accepted update, used to tell normal
     * playback progress from a jump such as a seek.
     */
    private long lastUpdateTime;
    private long lastPosition;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // The MediaSessionManager APIs used here exist only from API 21, so older devices get a
        // warning instead of a null disclaimer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, packageNameFilter);
    }

    /**
     * Takes the filter as a parameter so the settings view can preview a name for text that is not
     * saved yet.
     */
    private String buildDefaultName(Context context, String packageNameFilter) {
        return context.getResources().getString(R.string.trigger_media_session_changed_default_name, packageNameFilter);
    }

    @Override
    public boolean register(final ActionManagerService actionManagerService) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " this trigger does not work on Android API version < 5.0 (Lollipop, API 21)");
            }
            // The error notification is tied to the first attached flow if there is one, or to no
            // flow.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title), actionManagerService.getString(R.string.trigger_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"), flow, -1);
            return false;
        }

        // Active sessions are requested with the NotificationDetectorService component, so that
        // service must be running. Otherwise a single retry runs after 5000 ms, and if it still
        // fails, an error notification is shown and no further attempt is made.
        if (NotificationDetectorService.isRunning()) {
            registerSessionListener(actionManagerService);
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        LogFormatter.format(this) + " delaying registration of trigger since the notification detector seems not to be ready");
            }
            AutomagicApplication.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " retrying registration");
                    }

                    if (NotificationDetectorService.isRunning()) {
                        registerSessionListener(actionManagerService);
                    } else {
                        Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
                        actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title),
                                actionManagerService.getString(R.string.notification_detector_service_required_but_not_available_toast),
                                flow, -1);
                    }
                }
            }, 5000);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        // Returns true whether the listener was attached now or deferred to the retry.
        return true;
    }

    /**
     * Installs the listener, then reads the sessions already active so a session playing before
     * registration is attached at once. In both places only the first matching controller in list
     * order is attached.
     */
    private void registerSessionListener(final ActionManagerService actionManagerService) {
        lastValues = new LinkedHashMap<String, Object>();

        MediaSessionManager mediaSessionManager = (MediaSessionManager) actionManagerService.getSystemService(Context.MEDIA_SESSION_SERVICE);

        sessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            @Override
            public void onActiveSessionsChanged(List<MediaController> controllers) {
                // On every change the first matching controller is attached again, even if it is
                // the one already observed. If none matches, the previous attachment is kept.
                if (controllers != null) {
                    for (MediaController mediaController : controllers) {
                        if (GlobUtils.matchesAnyGlob(mediaController.getPackageName(), packageNameFilter)) {
                            attachToController(mediaController);
                            return;
                        }
                    }
                }
            }
        };

        ComponentName notificationsComponentName = new ComponentName(actionManagerService, NotificationDetectorService.class);
        // Adding the listener before reading the current list means a session appearing between
        // the two calls still reaches the listener.
        mediaSessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener, notificationsComponentName);

        List<MediaController> controllers = mediaSessionManager.getActiveSessions(notificationsComponentName);
        for (MediaController mediaController : controllers) {
            if (GlobUtils.matchesAnyGlob(mediaController.getPackageName(), packageNameFilter)) {
                attachToController(mediaController);
                return;
            }
        }
    }

    /**
     * Removes the previous callback first so only one controller reports at a time. It evaluates
     * the current state before registering the new callback and only then records the controller.
     */
    private void attachToController(final MediaController controller) {
        if (mediaController != null && controllerCallback != null) {
            mediaController.unregisterCallback(controllerCallback);
        }

        controllerCallback = new MediaController.Callback() {
            @Override
            public void onSessionDestroyed() {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " session destroyed");
                }

                // force makes processState report playback state 0, so a destroyed session differs
                // from a playing one and the flows run with state 0.
                processState(controller, null, true);
            }

            @Override
            public void onSessionEvent(String event, Bundle extras) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " session event " + event + ", " + ObjectDumper.describeBundleShallow(extras));
                }

                processState(controller, null, false);
            }

            @Override
            public void onPlaybackStateChanged(final PlaybackState state) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " playback state changed " + state + ", state from controller: " + controller.getPlaybackState());
                }

                // The delivered state is used first. The controller is then read again 100 ms
                // later. If its state has settled to something else, the second pass reports it;
                // an unchanged map adds no run unless the position check fires.
                processState(controller, state, false);

                AutomagicApplication.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " evaluate after a short delay one more time");
                        }

                        processState(controller, null, false);
                    }
                }, 100);
            }

            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " metadata changed " + ObjectDumper.describe(metadata, true));
                }

                processState(controller, null, false);
            }

            @Override
            public void onQueueChanged(List<MediaSession.QueueItem> queue) {
                if (queue == null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " queue changed, queue not available");
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " queue changed " + queue.size());
                    }
                }

                processState(controller, null, false);
            }

            @Override
            public void onQueueTitleChanged(CharSequence title) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " queue title changed to " + title + ".");
                }

                processState(controller, null, false);
            }

            @Override
            public void onExtrasChanged(Bundle extras) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " extras changed " + ObjectDumper.describeBundleShallow(extras));
                }

                processState(controller, null, false);
            }

            @Override
            public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(MediaSessionChangedTrigger.this) + " audio info changed " + info.getAudioAttributes());
                }

                processState(controller, null, false);
            }
        };

        // Captures the state at attach time, so flows see the current session without waiting for
        // its first callback.
        processState(controller, null, false);

        controller.registerCallback(controllerCallback);
        mediaController = controller;
    }

    /**
     * Builds the value map for the controller and schedules the flows when it changed or the
     * position jumped. It returns early when no service is available or the trigger is disabled. A
     * passed playback state takes precedence over the controller's own.
     */
    private void processState(MediaController controller, PlaybackState pPlaybackState, boolean force) {
        ActionManagerService actionManagerService = ActionManagerHolder.getService();
        if (actionManagerService == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " no service available");
            }
            return;
        }

        if (!isEnabled()) {
            return;
        }

        MediaMetadata mediaMetadata = controller.getMetadata();

        PlaybackState playbackState = pPlaybackState;
        if (playbackState == null) {
            playbackState = controller.getPlaybackState();
        }

        // With no playback state, or when forced, the state is 0. It only reaches the map when
        // metadata exists (see below); without metadata the state stays 0L.
        long currentState = playbackState == null || force ? 0 : playbackState.getState();

        // Every key is always present with a default, so equality with lastValues depends only on
        // the values.
        LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

        values.put(Variables.PACKAGE_NAME.getKey(), controller.getPackageName());
        // 0L keeps the entry a Long like the later currentState; an Integer 0 would never equal a
        // Long 0 and would make every comparison differ.
        values.put(Variables.PLAYBACK_STATE.getKey(), 0L);
        values.put(Variables.TITLE.getKey(), null);
        values.put(Variables.SUBTITLE.getKey(), null);
        values.put(Variables.DESCRIPTION.getKey(), null);
        values.put(Variables.ICON.getKey(), null);
        values.put(Variables.ICON_URI.getKey(), null);
        values.put(Variables.PLAYBACK_DURATION.getKey(), 0L);

        if (mediaMetadata != null) {
            MediaDescription mediaDescription = mediaMetadata.getDescription();
            String title = mediaDescription.getTitle() != null ? mediaDescription.getTitle().toString() : null;
            String subtitle = mediaDescription.getSubtitle() != null ? mediaDescription.getSubtitle().toString() : null;
            String description = mediaDescription.getDescription() != null ? mediaDescription.getDescription().toString() : null;
            Bitmap iconBitmap = mediaDescription.getIconBitmap();
            String iconUri = mediaDescription.getIconUri() != null ? mediaDescription.getIconUri().toString() : null;

            values.put(Variables.PLAYBACK_STATE.getKey(), currentState);
            values.put(Variables.TITLE.getKey(), title);
            values.put(Variables.SUBTITLE.getKey(), subtitle);
            values.put(Variables.DESCRIPTION.getKey(), description);
            values.put(Variables.ICON.getKey(), iconBitmap);
            values.put(Variables.ICON_URI.getKey(), iconUri);
            // MediaMetadata.getLong yields 0 when the duration key is absent, matching the default
            // above.
            values.put(Variables.PLAYBACK_DURATION.getKey(), mediaMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION));

            // reuse the previous bitmap instance when the content is the same so the value maps compare equal
            Bitmap lastIconBitmap = (Bitmap) lastValues.get(Variables.ICON.getKey());
            // Bitmap.equals is reference identity, while sameAs compares size, config and pixels,
            // so an identical artwork in a new instance is swapped for the old one.
            if (lastIconBitmap != null && iconBitmap != null && lastIconBitmap.sameAs(iconBitmap)) {
                values.put(Variables.ICON.getKey(), lastIconBitmap);
            }
        }

        boolean forceAction = false;

        // Compares how far the position moved with how much time passed. Example: baseline 10000
        // ms at time T, now 12000 at T+2000: moved 2000, elapsed 2000, difference 0, so the
        // baseline advances. A seek to 60000 at T+2000: moved 50000, |2000 − 50000| = 48000 >
        // 1000, so forceAction is set. An unchanged position (paused, or the same state reread)
        // never forces.
        if (playbackState != null) {
            long currentTime = System.currentTimeMillis();

            // the position moved differently than the elapsed time (e.g. a seek)
            if (playbackState.getPosition() - lastPosition != 0 && Math.abs((currentTime - lastUpdateTime) - (playbackState.getPosition() - lastPosition)) > 1000) {
                forceAction = true;
            } else {
                lastPosition = playbackState.getPosition();
                lastUpdateTime = System.currentTimeMillis();
            }
        }

        // Position is not in the map, so a position change alone triggers only through the jump
        // check.
        boolean valuesChanged = !lastValues.equals(values);
        if (valuesChanged || forceAction) {
            if (!isEnabled() && logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            // The variables are built now, so the delayed run uses the values of this evaluation
            // even if later callbacks change the session.
            final ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            final Variables variables = new Variables(actionManagerService.getGlobalVariables(), MediaSessionChangedTrigger.this);
            variables.putAllLocal(values);
            if (playbackState != null) {
                // The baseline is refreshed here as well, so a forced jump is measured anew from
                // this point.
                variables.set(Variables.PLAYBACK_POSITION, playbackState.getPosition());
                lastPosition = playbackState.getPosition();
                lastUpdateTime = System.currentTimeMillis();
            }

            // The new map becomes the baseline before the run, so repeated identical callbacks
            // within the delay do not reschedule.
            lastValues = values;

            // Debounce: a change arriving within 300 ms of another cancels the earlier run. For
            // example, a playback state and metadata arriving 50 ms apart give one run, with the
            // values of the later evaluation.
            if (pendingRunnable != null) {
                AutomagicApplication.handler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared before executing, so a change during execution schedules a fresh run
                    // instead of removing one that already ran.
                    pendingRunnable = null;
                    Trigger.executeFlows(executionContext, MediaSessionChangedTrigger.this, variables);
                }
            };
            AutomagicApplication.handler.postDelayed(pendingRunnable, 300);
        }
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Nothing was registered below API 21, matching register.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        unregisterSessionListener(actionManagerService);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Acts only when the listener exists. It removes the controller callback first, then the
     * sessions listener, and clears both references so a later register starts fresh.
     */
    private void unregisterSessionListener(ActionManagerService actionManagerService) {
        MediaSessionManager mediaSessionManager = (MediaSessionManager) actionManagerService.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (sessionsChangedListener != null) {
            if (mediaController != null && controllerCallback != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            controllerCallback = null;

            mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
            sessionsChangedListener = null;
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer parser, boolean forExport) throws IOException {
        // Writes the four settings as plain elements; readXml reads the same element names back.
        parser.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        parser.startTag("", "name").text(name).endTag("", "name");
        parser.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        parser.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
    }

    /**
     * Tracks the name of the current start tag and assigns the next text to the matching field.
     * The name is reset on every end tag, so whitespace between elements is ignored, and an empty
     * element leaves the field unchanged. Unknown elements are skipped, and reading stops at the
     * closing trigger tag.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
        int eventType;
        String name = null;
        String value;

        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(name)) {
                            this.name = value;
                        } else if ("enabled".equals(name)) {
                            enabled = Boolean.parseBoolean(value);
                        } else if ("packageNameFilter".equals(name)) {
                            packageNameFilter = value;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup contentView, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_media_session_changed, contentView);

        TextView enableNotificationDetectorService = (TextView) contentView.findViewById(R.id.enable_notification_detector_text_view);
        final EditText packageNameEditText = (EditText) contentView.findViewById(R.id.package_name_list_edit_text);
        Button packageNameSelectButton = (Button) contentView.findViewById(R.id.package_name_list_button);

        // Settings are copied only from a trigger of this type; any other trigger starts with an
        // empty filter.
        if (trigger instanceof MediaSessionChangedTrigger) {
            MediaSessionChangedTrigger mediaSessionChangedTrigger = (MediaSessionChangedTrigger) trigger;

            packageNameEditText.setText(mediaSessionChangedTrigger.packageNameFilter);
        } else {
            packageNameEditText.setText("");
        }

        // The hint for enabling the notification detector is shown only on API 21+ when the
        // service is not running; tapping it opens the notification listener settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            enableNotificationDetectorService.setVisibility(View.GONE);
        } else {
            enableNotificationDetectorService.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
            enableNotificationDetectorService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openNotificationListenerSettings(triggerActivity);
                }
            });
        }

        packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Updates the default name on each edit, using the text as typed rather than the
                // saved filter.
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, packageNameEditText.getText().toString()));
            }
        });

        AppPicker.setupFilteredPackagePicker(triggerActivity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY, false,
                packageNameEditText, null, false, packageNameSelectButton);
        // The watcher was added after setText, so the name for the initial text is set explicitly
        // here.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, packageNameEditText.getText().toString()));
    }

    @Override
    public void updateSettingsView(final TriggerActivity triggerActivity, LinearLayout contentView, Trigger2 trigger) {
        // Rechecks the service state on refresh, so the hint hides once the notification detector
        // is running.
        super.updateSettingsView(triggerActivity, contentView, trigger);

        TextView enableNotificationDetectorService = (TextView) contentView.findViewById(R.id.enable_notification_detector_text_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enableNotificationDetectorService.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void saveSettingsView(ViewGroup contentView) {
        final EditText packageNameEditText = (EditText) contentView.findViewById(R.id.package_name_list_edit_text);

        // The text is stored exactly as entered, without trimming.
        this.packageNameFilter = packageNameEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so a subclass instance never equals this trigger.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final MediaSessionChangedTrigger that = (MediaSessionChangedTrigger) o;

        return packageNameFilter.equals(that.packageNameFilter);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the base hash with the filter, in line with equals.
        result = 31 * result + packageNameFilter.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // Passing the filter as well as the name lets a search by package pattern find this
        // trigger.
        return matcher.matches(getName(), packageNameFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the nine variables this trigger sets. PLAYBACK_POSITION is set only when a playback
        // state exists, and the metadata-based ones stay null or 0 without metadata.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.PACKAGE_NAME);
        result.add(Variables.PLAYBACK_STATE);
        result.add(Variables.PLAYBACK_POSITION);
        result.add(Variables.TITLE);
        result.add(Variables.SUBTITLE);
        result.add(Variables.DESCRIPTION);
        result.add(Variables.ICON);
        result.add(Variables.ICON_URI);
        result.add(Variables.PLAYBACK_DURATION);
        return result;
    }
}
