/*
 * Plays a configured sound as a flow action, from a picked built-in ringtone URI or from a file
 * path or URL, and supports the editor UI, XML persistence and control of running sounds.
 * execute() checks the stream volume and can post a stop notification, then prepares and starts a
 * MediaPlayer on a background task. Each running player is registered in static maps under an id
 * derived from the action name, so the static stopSounds, getPlaybackStatus and seekPlayers can
 * reach it from outside. Completion, a detected loop, a flow stop or a failure all release the
 * player, give up audio focus and cancel the notification. When the action waits for the sound,
 * each of those paths ends the action once, guarded by a shared finished flag.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.support.v4.app.NotificationCompat;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.AudioFocusMode;
import ch.talnofen.ppam.androidautomagic.model.AudioStreamType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoundAction extends Action {

  static final Logger LOG = Logger.getLogger(SoundAction.class.getName());

  /**
   * Running players keyed by the id from getName().hashCode(), which is also the notification id
   * and the stopCallbacks key. Insertion order is kept, so "the first player" in status and stop
   * results is the one registered earliest that is still present. Entries are removed by identity
   * in releasePlayer.
   */
  static Map<Integer, MediaPlayer> playersById =
          Collections.synchronizedMap(new LinkedHashMap<Integer, MediaPlayer>());

  // players with a requested seek, so the seek listener does not take them for looping files
  static Set<MediaPlayer> activePlayers =
          Collections.synchronizedSet(new HashSet<MediaPlayer>());

  /**
   * Cleanup hook registered per running sound so that stopSounds can give up audio focus and end a
   * waiting action before the player is released.
   */
  interface StopCallback {
    void onStop();
  }

  /**
   * Keyed by the same id as playersById. Each callback removes itself when it runs, and the
   * completion, loop and error paths remove it too.
   */
  static ConcurrentHashMap<Integer, StopCallback> stopCallbacks = new ConcurrentHashMap<>();
  /**
   * Guards player creation, preparation and registration in execute() against concurrent stop,
   * status and seek calls, so those calls never see a player that is registered but only half set
   * up.
   */
  static final Object lock = new Object();

  /**
   * Display title of the picked built-in sound, persisted under the XML tag alarmName and used in
   * the default name when the source is not FILE.
   */
  private String soundName = "";
  /**
   * Sound used for BUILTIN sources. It is set by the ringtone picker result and is not read back
   * from widgets in readEditorView. Null means no sound (silent), in which case execute() finishes
   * at once.
   */
  private Uri uri;
  /**
   * File path or URL for FILE sources. It may contain variables that are resolved against the flow
   * context when the action runs.
   */
  String path = "";

  /**
   * Spinner positions and stored XML values map to this enum by ordinal and by name.
   */
  private SoundSourceType soundSourceType = SoundSourceType.BUILTIN;

  private AudioStreamType audioStreamType = AudioStreamType.NOTIFICATION;

  /**
   * Optional duration text resolved per run and converted to milliseconds. Empty or non-positive
   * values start at the beginning.
   */
  String startPosition = "";

  /**
   * The three flags control the ongoing stop notification, whether the flow waits until playback
   * ends, and whether audio focus is requested before playback.
   */
  boolean showStopNotification = false;
  boolean waitForSoundToFinish = false;
  boolean requestAudioFocus = false;

  /**
   * Only used when requestAudioFocus is set. Its getValue() is passed as the duration hint to
   * requestAudioFocus.
   */
  AudioFocusMode audioFocusType = AudioFocusMode.TRANSIENT;

  /**
   * Snapshot of a player's state returned by stopSounds and getPlaybackStatus. When no player is
   * found, playing is false and position and duration are both -1.
   */
  public static class PlaybackResult {
    private boolean playing;
    private long position;
    private long duration;

    public PlaybackResult(boolean playing, long position, long duration) {
      this.playing = playing;
      this.position = position;
      this.duration = duration;
    }

    public boolean isPlaying() {
      return playing;
    }

    public long getPosition() {
      return position;
    }

    /**
     * Returns the duration in milliseconds as read from MediaPlayer.getDuration() when the
     * snapshot was taken.
     */
    public long getDuration2() {
      return duration;
    }
  }

  /**
   * Optionally stops and then releases the player, logging an IllegalStateException from either
   * step instead of throwing it. Afterwards every playersById entry whose value is this exact
   * instance is removed. Callers pass stop=false when the player may never have been prepared.
   */
  private static void releasePlayer(MediaPlayer mediaPlayer, boolean stop) {
    if (stop) {
      try {
        mediaPlayer.stop();
      } catch (IllegalStateException e) {
        if (LOG.isLoggable(Level.WARNING)) {
          LOG.log(Level.WARNING, "Could not stop the player", e);
        }
      }
    }

    // Release is attempted even if stop failed, so the native player resources are freed in either
    // case.
    try {
      mediaPlayer.release();
    } catch (IllegalStateException e) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.log(Level.WARNING, "Could not release the player", e);
      }
    }

    // Removal goes by reference and scans the whole map, because the caller holds only the player
    // and not its id.
    Iterator<Map.Entry<Integer, MediaPlayer>> it = playersById.entrySet().iterator();
    //noinspection WhileLoopReplaceableByForEach
    while (it.hasNext()) {
      Map.Entry<Integer, MediaPlayer> entry = it.next();
      if (entry.getValue() == mediaPlayer) {
        it.remove();
      }
    }
  }

  /**
   * Stops one sound or all sounds and reports the state of the targeted player as it was just
   * before the stop. With an intent, only the id in the sound_to_stop extra is handled. Without
   * one, every notification is cancelled, every callback runs and every player is released. The
   * state is read before anything is released, because a released player can no longer report its
   * position.
   */
  public static PlaybackResult stopSounds(ActionManagerService actionManager, Intent intent) {
    PlaybackResult result;

    synchronized (lock) {
      if (intent != null) {
        // An intent without the extra yields id 0, which simply finds no player and returns the
        // not-playing result.
        int soundId = intent.getIntExtra("sound_to_stop", 0);
        MediaPlayer mediaPlayer = playersById.get(soundId);
        if (mediaPlayer != null) {
          // Example: a player 12000 ms into a 60000 ms file gives PlaybackResult(true, 12000,
          // 60000).
          result = new SoundAction.PlaybackResult(true, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        } else {
          result = new SoundAction.PlaybackResult(false, -1, -1);
        }
        // The callback runs before the release. A waiting action is therefore finished through the
        // handler, and its audio focus is abandoned while the player still exists.
        StopCallback callback = stopCallbacks.get(soundId);
        if (callback != null) {
          callback.onStop();
        }
        // For the single-sound path the notification is not cancelled here. The content intent of
        // the notification is built with setAutoCancel(true).
        if (mediaPlayer != null) {
          releasePlayer(mediaPlayer, true);
        }
      } else {
        // The values are copied because releasePlayer removes map entries while this loop runs
        // over the list.
        ArrayList<MediaPlayer> mediaPlayers = new ArrayList<>(playersById.values());
        if (mediaPlayers.size() > 0) {
          result = new SoundAction.PlaybackResult(true, mediaPlayers.get(0).getCurrentPosition(), mediaPlayers.get(0).getDuration());
        } else {
          result = new SoundAction.PlaybackResult(false, -1, -1);
        }

        // Notification ids equal the playersById keys, so cancelling by key removes every stop
        // notification of a running sound.
        NotificationManager notificationManager =
                (NotificationManager) actionManager.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer id : playersById.keySet()) {
          notificationManager.cancel(id);
        }
        // Iterates a copy because each onStop removes its own entry from stopCallbacks.
        for (StopCallback callback : new ArrayList<>(stopCallbacks.values())) {
          callback.onStop();
        }
        // Players are released last, after the callbacks have run.
        for (MediaPlayer mediaPlayer : mediaPlayers) {
          releasePlayer(mediaPlayer, true);
        }
      }
    }
    return result;
  }

  /**
   * Reports the state of the earliest registered player that is still running, or (false, -1, -1)
   * when none is registered. It holds the lock so it cannot read a player that another thread is
   * preparing or releasing.
   */
  public static PlaybackResult getPlaybackStatus() {
    synchronized (lock) {
      ArrayList<MediaPlayer> mediaPlayers = new ArrayList<>(playersById.values());
      if (mediaPlayers.size() > 0) {
        return new SoundAction.PlaybackResult(true, mediaPlayers.get(0).getCurrentPosition(), mediaPlayers.get(0).getDuration());
      } else {
        return new SoundAction.PlaybackResult(false, -1, -1);
      }
    }
  }

  /**
   * Applies one seek to every registered player. Each player is added to activePlayers before its
   * seek, so the seek-complete listener set up in execute() does not take the backward jump for a
   * loop. The listener then removes the mark. The position is truncated to int milliseconds.
   */
  public static void seekPlayers(SeekActionSoundAction.SeekType seekType, long position) {
    synchronized (lock) {
      ArrayList<MediaPlayer> mediaPlayers = new ArrayList<>(playersById.values());
      for (MediaPlayer player : mediaPlayers) {
        // The mark has to exist before seekTo, because the completion callback can arrive on
        // another thread as soon as the seek is issued.
        activePlayers.add(player);
        try {
          switch (seekType) {
            case ABSOLUTE:
              player.seekTo((int) position);
              break;
            case RELATIVE_FORWARD:
              player.seekTo(player.getCurrentPosition() + (int) position);
              break;
            case RELATIVE_BACKWARD:
              // The backward seek is clamped at zero. Example: at 3000 ms, seeking back 5000 gives
              // max(-2000, 0) = 0. Forward seeks are not clamped, so 3000 + 5000 asks for 8000
              // even past the end.
              player.seekTo(Math.max((player.getCurrentPosition() - (int) position), 0));
              break;
          }
        } catch (Exception e) {
          // A failed seek takes the mark back off, so no stale entry would hide a real loop later.
          // Rethrowing stops the loop, so players after the failing one are not seeked.
          activePlayers.remove(player);
          throw e;
        }
      }
    }
  }

  /**
   * The name shows the path for FILE sources and the built-in title otherwise, followed by the
   * localized stream label.
   */
  @Override
  public String getDefaultName(Context context) {
    String actualSoundName = soundSourceType == SoundSourceType.FILE ? path : soundName;

    return buildDescription(context, actualSoundName, audioStreamType);
  }

  /**
   * Formats the action_sound_default_name resource with the sound text and the label looked up
   * under the key "AudioStreamType." plus the enum name, for example "AudioStreamType.ALARM".
   */
  private String buildDescription(Context context, String actualSoundName, AudioStreamType audioStreamType) {
    return context.getResources().getString(R.string.action_sound_default_name,
            actualSoundName,
            LocalizedLabels.getLabel("AudioStreamType." + audioStreamType.name()));
  }

  /**
   * Runs the sound. Most checks and notification setup happen on the calling thread, while loading
   * and preparing happen in a BackgroundTask2. Unless waitForSoundToFinish is set, the flow
   * continues right after the task is started, before playback has begun. Otherwise actionFinished
   * is deferred to whichever end path marks finished first.
   */
  @Override
  public void execute(
          final Flow flow,
          final FlowContext flowContext,
          final FlowConnection comingFrom,
          final FlowItem flowItem,
          final ExecutionContext executionContext) {

    final ActionManagerService actionManager = executionContext.getActionManager();

    // The field is copied to a local, so a later editor change to this.uri does not change the
    // sound used by this run.
    Uri uri = this.uri;

    boolean fileSource = (soundSourceType == SoundSourceType.FILE);

    // A built-in source with no URI means silent is selected. The action finishes successfully
    // without playing anything. File sources go on, because their path is checked later.
    if (!fileSource && (uri == null)) {
      if (LOG.isLoggable(Level.INFO)) {
        LOG.log(Level.INFO, LogFormatter.format(flow, this) + " Sound '" + soundName + "' has no uri set.");
      }
      flow.actionFinished(flowContext, comingFrom, (ActionElement) flowItem, this, null, executionContext);
      return;
    }

    AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);

    final int streamType = audioStreamType.getStreamType();

    // A muted target stream skips playback entirely and finishes the action at once, so no player,
    // notification or focus request is created.
    if (audioManager.getStreamVolume(streamType) != 0) {
      // This id is the notification id and also the key in playersById and stopCallbacks. Actions
      // with the same name therefore share one id.
      int notificationBaseId = getName().hashCode();

      final NotificationManager notificationManager =
              (NotificationManager) actionManager.getSystemService(Context.NOTIFICATION_SERVICE);

      if (showStopNotification) {
        String contentTitle = actionManager.getString(R.string.sound_playing_notification_title);
        String contentText = actionManager.getString(R.string.sound_playing_notification_message);

        Intent stopIntent = new Intent(actionManager, ActionManagerService.class);
        stopIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.STOP_ACTION_SOUND");
        stopIntent.putExtra("sound_to_stop", notificationBaseId);
        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request code, so
        // the stop extra always carries the current id. The intent goes to ActionManagerService
        // with the STOP_ACTION_SOUND action, which handles it by stopping this sound.
        PendingIntent notificationIntent = PendingIntent.getService(actionManager,
                getName().hashCode(),
                stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(actionManager);

        builder.setSmallIcon(R.drawable.ic_stat_sound_on);
        builder.setTicker(contentTitle);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(notificationIntent);
        // The ongoing state together with FLAG_NO_CLEAR below keeps the notification from being
        // swiped away or removed by clear-all. Tapping it triggers the stop intent, and
        // auto-cancel removes it then.
        builder.setOngoing(true);
        builder.setAutoCancel(true);

        // On Android O and later a notification needs a channel. A low-importance SOUND channel is
        // set up through the helper before build().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationHelper.createNotificationChannel(actionManager, builder, "SOUND",
                  actionManager.getString(R.string.notification_channel_sound), null,
                  NotificationManager.IMPORTANCE_LOW, false, false, false);
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(
                notificationBaseId,
                notification);
      }

      // Bound to the Looper of the calling thread. The stop and loop paths post actionFinished
      // through it so that the flow resumes on that thread.
      final Handler handler = new Handler();

      // Owns one playback. Its fields are shared by the stop callbacks, the seek listener, the
      // completion listener and onFinished, which may run on different threads.
      new BackgroundTask2<Object>() {

        private FlowContext.StopCallback stopCallback;
        private AudioManager.OnAudioFocusChangeListener audioFocusListener;
        private MediaPlayer player;

        // Set by the first end path that finishes a waiting action, so actionFinished is called at
        // most once per run. It is volatile because the end paths run on the player's callback
        // thread, the main thread and the background thread.
        private volatile boolean finished = false;

        @Override
        public Object doInBackground() throws IOException {
          // Variables are resolved per run, so the same action can play a different file or start
          // point each time.
          String resolvedPath = VariableResolver.formatWithFlowContext(flowContext, SoundAction.this.path);
          String resolvedStartPosition = VariableResolver.formatWithFlowContext(flowContext, SoundAction.this.startPosition);
          final int id = notificationBaseId;
          // highest playback position seen so far
          final long[] maxPositionHolder = new long[] { 0 };

          // Everything up to start() runs under the lock, so stopSounds and seekPlayers only act
          // on this player once it is started or before it exists.
          synchronized (lock) {
            player = new MediaPlayer();
            // The player is registered before its data source is set. A stop request during
            // loading can therefore find it and release it.
            playersById.put(id, player);
            // Callback used by stopSounds. It only gives up focus and finishes a waiting action;
            // stopSounds itself releases the player. Playback that is not waited for needs no flow
            // completion here.
            stopCallbacks.put(id, new StopCallback() {
              @Override
              public void onStop() {
                stopCallbacks.remove(id);

                if (audioFocusListener != null) {
                  AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);
                  audioManager.abandonAudioFocus(audioFocusListener);
                }

                // Flow completion is posted to the handler of the executing thread instead of
                // running on the caller of stopSounds.
                if (waitForSoundToFinish && !finished) {
                  finished = true;

                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      flowContext.removeStopListener(stopCallback);

                      flow.actionFinished(flowContext, comingFrom, (ActionElement) flowItem, SoundAction.this, null, executionContext);
                    }
                  });
                }
              }
            });

            // Only a waiting action needs to react when the flow itself is stopped. Without
            // waiting, the flow has already moved on.
            if (waitForSoundToFinish) {
              stopCallback = new FlowContext.StopCallback() {

                @Override
                public void onStop() {
                  // A flow stop halts the sound itself, releasing the player and clearing the
                  // notification and the stopCallbacks entry, unlike the stopSounds callback,
                  // which leaves the release to its caller.
                  releasePlayer(player, true);

                  if (audioFocusListener != null) {
                    AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.abandonAudioFocus(audioFocusListener);
                  }
                  if (showStopNotification) {
                    notificationManager.cancel(notificationBaseId);
                  }
                  stopCallbacks.remove(id);

                  // Unlike the other end paths, this one calls actionFinished directly on the
                  // thread that delivered the flow stop, without posting it.
                  if (!finished) {
                    finished = true;

                    if (audioFocusListener != null) {
                      AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);
                      audioManager.abandonAudioFocus(audioFocusListener);
                    }

                    flowContext.removeStopListener(this);

                    flow.actionFinished(flowContext, comingFrom, (ActionElement) flowItem, SoundAction.this, null, executionContext);
                  }
                }
              };

              flowContext.addStopListener(stopCallback);
            }

            // A partial wake lock keeps the CPU running during playback. It requires the WAKE_LOCK
            // permission.
            player.setWakeMode(actionManager, PowerManager.PARTIAL_WAKE_LOCK);

            try {
              if (fileSource) {
                // Any string with "://" is taken as a URI or URL without checking that it exists.
                // A plain path must exist as a VirtualFile, or an ActionException is thrown.
                if (resolvedPath.contains("://") || new VirtualFile(resolvedPath).exists()) {
                  if (resolvedPath.startsWith("content://") || resolvedPath.startsWith("android.resource://")) {
                    player.setDataSource(actionManager, Uri.parse(resolvedPath));
                  } else {
                    player.setDataSource(resolvedPath);
                  }
                } else {
                  throw new ActionException("File does not exist: " + resolvedPath);
                }
              } else {
                player.setDataSource(actionManager, uri);
              }
            } catch (IOException e) {
              // Load failures become ActionException, which onFinished reports as an error
              // notification or as a failed action.
              throw new ActionException("Could not load sound, sound might not be available anymore", e);
            }

            player.setAudioStreamType(streamType);
            // Looping is disabled so that completion fires. Files that loop on their own are
            // caught by the seek listener below.
            player.setLooping(false);
            // Preparation is synchronous and may block on I/O. That is acceptable here because it
            // runs on the background task, not on the UI thread.
            player.prepare();

            // Detects files that jump back on their own. When a seek completes at a position below
            // the highest polled position and the player is not marked in activePlayers, the
            // playback is treated as having looped and is ended like a normal completion.
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
              @Override
              public void onSeekComplete(MediaPlayer player) {
                // The start-position seek below happens while the maximum is still 0, so it can
                // never look like a loop even without a mark.
                if (!activePlayers.contains(player) && (player.getCurrentPosition() < maxPositionHolder[0])) {
                  // position jumped back without a requested seek, so the file loops

                  if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(flow, SoundAction.this) + " uri " + uri +
                            " seems to be a looping file, stop after seek.");
                  }
                  // Stopping here replaces the completion event a looping file would never send,
                  // and the cleanup repeats what the completion listener does.
                  releasePlayer(player, true);

                  if (audioFocusListener != null) {
                    AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.abandonAudioFocus(audioFocusListener);
                  }
                  if (showStopNotification) {
                    notificationManager.cancel(notificationBaseId);
                  }
                  stopCallbacks.remove(id);
                  // The waiting flow resumes through the executing thread's handler, after the
                  // stop listener has been removed so a later flow stop cannot finish the action
                  // again.
                  if (waitForSoundToFinish && !finished) {
                    finished = true;

                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        flowContext.removeStopListener(stopCallback);

                        flow.actionFinished(flowContext, comingFrom, (ActionElement) flowItem, SoundAction.this, null, executionContext);
                      }
                    });
                  }
                }
                // The seek mark is removed on every completion, whether or not a loop was
                // detected, so it covers exactly one requested seek.
                activePlayers.remove(player);
              }
            });

            // The listener is kept in a field because every end path needs the same instance to
            // abandon focus. The listener itself only logs focus changes and does not pause or
            // duck playback.
            if (requestAudioFocus) {
              AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);

              audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                  if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(flow, SoundAction.this) + " Detected audio focus change: " + focusChange);
                  }
                }
              };

              int result = audioManager.requestAudioFocus(audioFocusListener,
                      streamType,
                      audioFocusType.getValue());

              // If focus is refused, this is only logged at FINE level and playback still starts.
              if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (LOG.isLoggable(Level.FINE)) {
                  LOG.log(Level.FINE, LogFormatter.format(flow, SoundAction.this) + " Requesting audio focus failed: " + result);
                }
              }
            } else {
              // Clearing the listener tells every end path that there is no focus to give back.
              audioFocusListener = null;
            }

            // Example: "1m30s", if DurationFormatter accepts it, becomes 90000 ms and the player
            // seeks there before start. A blank field leaves the start at 0.
            if (!"".equals(resolvedStartPosition.trim())) {
              int startPosition = (int) new DurationFormatter(resolvedStartPosition).getMillis();
              // Zero and negative values are skipped, so the file plays from its beginning.
              if (startPosition > 0) {
                player.seekTo(startPosition);
              }
            }

            // start() is the last step under the lock. From here on the player can be found by
            // status, seek and stop calls.
            player.start();
          }

          // Polling runs on the main looper every 200 ms and records the highest position for loop
          // detection. It stops once the player is gone from playersById or no longer playing.
          final Handler mainHandler = new Handler(Looper.getMainLooper());
          mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              try {
                // A player released in the meantime makes isPlaying() throw. The catch below ends
                // the polling quietly in that case.
                if (playersById.containsKey(id) && player.isPlaying()) {
                  maxPositionHolder[0] = Math.max(player.getCurrentPosition(), maxPositionHolder[0]);
                  // The runnable reposts itself, so there is at most one poll chain per playback.
                  mainHandler.postDelayed(this, 200);
                }
              } catch (Exception e) {
                // wurde in der Zeit released
              }
            }
          }, 0);

          // This listener is set after start() and outside the lock. It handles the normal end of
          // playback: release, focus, notification, callback entry and, for a waiting action, a
          // single actionFinished through the main handler.
          player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completedPlayer) {
              // completedPlayer is the same instance as player, and releasing it also drops it
              // from playersById. That ends the polling chain at its next run.
              releasePlayer(completedPlayer, true);

              if (audioFocusListener != null) {
                AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(audioFocusListener);
              }
              if (showStopNotification) {
                notificationManager.cancel(notificationBaseId);
              }
              stopCallbacks.remove(id);

              // The finished check keeps a flow stop or a loop detection that ran just before from
              // finishing the action a second time.
              if (waitForSoundToFinish && !finished) {
                finished = true;

                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    flowContext.removeStopListener(stopCallback);

                    flow.actionFinished(flowContext, comingFrom, (ActionElement) flowItem, SoundAction.this, null, executionContext);
                  }
                });
              }
            }
          });

          return null;
        }

        // Runs after the background work. getResult() is called only to find out whether
        // doInBackground threw. On failure the error is logged, and the notification and the
        // player are cleaned up.
        @Override
        protected void onFinished() {
          try {
            // The returned value is ignored. doInBackground always returns null.
            getResult();
          } catch (Throwable e) {
            if (LOG.isLoggable(Level.SEVERE)) {
              LOG.log(Level.SEVERE, LogFormatter.format(flow, SoundAction.this), e);
            }

            if (showStopNotification) {
              notificationManager.cancel(notificationBaseId);
            }
            // Without waiting, the flow has already continued, so the failure can only be shown as
            // an error notification. When waiting, the action is finished with an exception
            // carrying the localized message instead.
            if (!waitForSoundToFinish) {
              actionManager.showErrorNotification(
                      actionManager.getString(R.string.error_title),
                      actionManager.getString(R.string.action_sound_failed, e.getMessage()),
                      flow,
                      -1);
            } else {
              // Marking finished first stops any late listener from finishing the action again
              // after it has been failed here.
              finished = true;
              stopCallbacks.remove(notificationBaseId);
              if (audioFocusListener != null) {
                AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(audioFocusListener);
              }
              flowContext.removeStopListener(stopCallback);

              flow.actionFinished(flowContext, comingFrom, (ActionElement) flowItem, SoundAction.this,
                      new Exception(actionManager.getString(R.string.action_sound_failed, e.getMessage())),
                      executionContext
              );
            }
            // stop is skipped because the failure may have happened before prepare(), when stop()
            // is not allowed. The release also drops the player from playersById.
            if (player != null) {
              releasePlayer(player, false);
            }
          }
        }
      }.start();

      // Without waiting, the flow continues at once while loading and playback go on in the
      // background.
      if (!waitForSoundToFinish) {
        flow.actionFinished(flowContext, comingFrom, (ActionElement) flowItem, SoundAction.this, null, executionContext);
      }
    } else {
      if (LOG.isLoggable(Level.INFO)) {
        LOG.log(Level.INFO, LogFormatter.format(flow, this) + " Stream volume of stream " + streamType + " is 0, not playing sound.");
      }
      flow.actionFinished(flowContext, comingFrom, (ActionElement) flowItem, SoundAction.this, null, executionContext);
    }
  }

  /**
   * Writes every setting as a child element in a fixed order. The built-in title is written under
   * alarmName. uri is written only when set, and readXml leaves it unchanged when the tag is
   * missing. isSecureExport does not change the output.
   */
  @Override
  public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean isSecureExport)
          throws IOException {

    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "soundSourceType").text(soundSourceType.name()).endTag("", "soundSourceType");
    serializer.startTag("", "alarmName").text(soundName).endTag("", "alarmName");
    if (uri != null) {
      serializer.startTag("", "uri").text(String.valueOf(uri)).endTag("", "uri");
    }
    //noinspection ConstantConditions
    serializer.startTag("", "path").text(String.valueOf(path)).endTag("", "path");
    serializer.startTag("", "audioStreamType").text(audioStreamType.name()).endTag("", "audioStreamType");
    //noinspection ConstantConditions
    serializer.startTag("", "startPosition").text(startPosition).endTag("", "startPosition");
    serializer.startTag("", "showStopSoundNotification").text(String.valueOf(showStopNotification)).endTag("", "showStopSoundNotification");
    serializer.startTag("", "waitForSoundToFinish").text(String.valueOf(waitForSoundToFinish)).endTag("", "waitForSoundToFinish");
    serializer.startTag("", "requestAudioFocus").text(String.valueOf(requestAudioFocus)).endTag("", "requestAudioFocus");
    serializer.startTag("", "audioFocusType").text(audioFocusType.name()).endTag("", "audioFocusType");
  }

  /**
   * Reads child elements until the closing action tag or the end of the document. The last
   * start-tag name is remembered and the following text is applied to the matching field. Unknown
   * tags are ignored. Enum names that do not match a constant make valueOf throw
   * IllegalArgumentException.
   */
  @Override
  public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState)
          throws IOException, XmlPullParserException {

    String name = null;
    while (true) {
      int type = parser.next();
      switch (type) {
        case XmlPullParser.END_DOCUMENT:
          return;

        case XmlPullParser.START_TAG:
          // Only the innermost start tag counts. Elements without text leave their field
          // unchanged, because no TEXT event arrives for them.
          name = parser.getName();
          break;

        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (name != null) {
            if ("useDefaultName".equals(name)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(name)) {
              SoundAction.this.name = text;
            } else if ("soundType".equals(name)) {
              // older format
              if ("ALARM".equals(text)) {
                soundSourceType = SoundSourceType.BUILTIN;
                audioStreamType = AudioStreamType.ALARM;
              } else if ("NOTIFICATION".equals(text)) {
                soundSourceType = SoundSourceType.BUILTIN;
                audioStreamType = AudioStreamType.NOTIFICATION;
              } else if ("RINGTONE".equals(text)) {
                soundSourceType = SoundSourceType.BUILTIN;
                audioStreamType = AudioStreamType.RING;
              } else {
                // Any other legacy value, including an empty one, maps to the MUSIC stream with a
                // built-in source.
                soundSourceType = SoundSourceType.BUILTIN;
                audioStreamType = AudioStreamType.MUSIC;
              }
            } else if ("soundSourceType".equals(name)) {
              soundSourceType = SoundSourceType.valueOf(text);
            } else if ("alarmName".equals(name)) {
              soundName = text;
            } else if ("uri".equals(name)) {
              uri = Uri.parse(text);
            } else if ("path".equals(name)) {
              path = text;
            } else if ("audioStreamType".equals(name)) {
              audioStreamType = AudioStreamType.valueOf(text);
            } else if ("startPosition".equals(name)) {
              startPosition = text;
            } else if ("showStopSoundNotification".equals(name)) {
              showStopNotification = Boolean.parseBoolean(text);
            } else if ("waitForSoundToFinish".equals(name)) {
              waitForSoundToFinish = Boolean.parseBoolean(text);
            } else if ("requestAudioFocus".equals(name)) {
              requestAudioFocus = Boolean.parseBoolean(text);
            } else if ("audioFocusType".equals(name)) {
              audioFocusType = AudioFocusMode.valueOf(text);
            }
          }
          break;

        case XmlPullParser.END_TAG:
          // The closing action element ends reading. It is checked before the name is reset, so
          // nested end tags only clear the current name.
          if ("action".equals(parser.getName())) {
            return;
          }
          // Clearing the name keeps whitespace text between elements from being assigned to the
          // previous tag.
          name = null;
          break;
      }
    }
  }

  /**
   * Builds the editor: it inflates the layout, fills the enum spinners, loads the values from
   * actionConfig or the defaults, and wires listeners that keep the default name, visibility and
   * volume keys in sync. Spinner positions are taken as enum ordinals throughout, so each spinner
   * must list its enum in declaration order.
   */
  @Override
  public void createEditorView(final ActionActivity actionActivity, final ViewGroup actionLayout, final ActionConfig actionConfig) {
    LayoutInflater layoutInflater =
            (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_sound, actionLayout);

    final Spinner soundSourceTypeSpinner = (Spinner) actionLayout.findViewById(R.id.sound_source_type_spinner);
    // The label prefix must match the prefix used in buildDescription and LocalizedLabels for the
    // names to agree.
    SpinnerUtils.populateEnumSpinner(actionActivity, soundSourceTypeSpinner, "SoundSourceType.", SoundSourceType.class);

    final Spinner audioStreamTypeSpinner = (Spinner) actionLayout.findViewById(R.id.audio_stream_type_spinner);
    SpinnerUtils.populateEnumSpinner(actionActivity, audioStreamTypeSpinner, "AudioStreamType.", AudioStreamType.class);

    final LinearLayout builtinSoundLinearLayout = (LinearLayout) actionLayout.findViewById(R.id.builtin_sound_linear_layout);
    final EditText builtinSoundNameEditText = (EditText) actionLayout.findViewById(R.id.builtin_sound_name_edit_text);
    final Button builtinSoundPickerButton = (Button) actionLayout.findViewById(R.id.builtin_sound_picker_button);

    final LinearLayout fileLinearLayout = (LinearLayout) actionLayout.findViewById(R.id.file_linear_layout);
    final EditText filePathEditText = (EditText) actionLayout.findViewById(R.id.file_path_edit_text);
    final Button filePickerButton = (Button) actionLayout.findViewById(R.id.file_picker_button);

    final EditText startPositionEditText = (EditText) actionLayout.findViewById(R.id.start_position_edit_text);

    final CheckBox requestAudioFocusCheckBox = (CheckBox) actionLayout.findViewById(R.id.request_audio_focus_check_box);
    final Spinner audioFocusTypeSpinner = (Spinner) actionLayout.findViewById(R.id.audio_focus_type_spinner);
    SpinnerUtils.populateEnumSpinner(actionActivity, audioFocusTypeSpinner, "AudioFocusType.", AudioFocusMode.class);

    final CheckBox showStopNotificationCheckBox =
            (CheckBox) actionLayout.findViewById(R.id.show_stop_sound_notification_check_box);

    final CheckBox waitForSoundToFinishCheckBox =
            (CheckBox) actionLayout.findViewById(R.id.wait_for_sound_to_finish_check_box);

    // When actionConfig is a SoundAction its values are copied into the widgets. Its uri is copied
    // into this instance, because the picker and readEditorView work on this.uri rather than on a
    // widget.
    if (actionConfig instanceof SoundAction) {
      final SoundAction soundAction = (SoundAction) actionConfig;
      uri = soundAction.uri;
      builtinSoundNameEditText.setText(soundAction.soundName);
      filePathEditText.setText(soundAction.path);
      soundSourceTypeSpinner.setSelection(soundAction.soundSourceType.ordinal());
      audioStreamTypeSpinner.setSelection(soundAction.audioStreamType.ordinal());
      startPositionEditText.setText(soundAction.startPosition);
      showStopNotificationCheckBox.setChecked(soundAction.showStopNotification);
      waitForSoundToFinishCheckBox.setChecked(soundAction.waitForSoundToFinish);
      requestAudioFocusCheckBox.setChecked(soundAction.requestAudioFocus);
      audioFocusTypeSpinner.setSelection(soundAction.audioFocusType.ordinal());
    } else {
      // Defaults for a new action: silent built-in sound on the notification stream, no start
      // position, all flags off and transient focus.
      uri = null;
      builtinSoundNameEditText.setText(actionActivity.getString(R.string.silent));
      filePathEditText.setText("");
      soundSourceTypeSpinner.setSelection(SoundSourceType.BUILTIN.ordinal());
      audioStreamTypeSpinner.setSelection(AudioStreamType.NOTIFICATION.ordinal());
      startPositionEditText.setText("");
      showStopNotificationCheckBox.setChecked(false);
      waitForSoundToFinishCheckBox.setChecked(false);
      requestAudioFocusCheckBox.setChecked(false);
      audioFocusTypeSpinner.setSelection(AudioFocusMode.TRANSIENT.ordinal());
    }

    // Applied once after loading, because the listeners wired below only fire on later changes.
    updateVisibility(soundSourceTypeSpinner, builtinSoundLinearLayout, fileLinearLayout, requestAudioFocusCheckBox, audioFocusTypeSpinner);

    // Rebuilds the default name from whichever text field matches the selected source, together
    // with the selected stream. The file path field gets an identical watcher below.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        SoundSourceType actualSoundSourceType = SoundSourceType.values()[soundSourceTypeSpinner.getSelectedItemPosition()];
        EditText actualSoundEditText = (actualSoundSourceType == SoundSourceType.FILE) ? filePathEditText : builtinSoundNameEditText;
        actionActivity.setDefaultName(
                buildDescription(actionActivity,
                        actualSoundEditText.getText().toString(),
                        AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()]));
      }
    };
    builtinSoundNameEditText.addTextChangedListener(textWatcher);

    filePathEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        SoundSourceType actualSoundSourceType = SoundSourceType.values()[soundSourceTypeSpinner.getSelectedItemPosition()];
        EditText actualSoundEditText = (actualSoundSourceType == SoundSourceType.FILE) ? filePathEditText : builtinSoundNameEditText;
        actionActivity.setDefaultName(
                buildDescription(actionActivity,
                        actualSoundEditText.getText().toString(),
                        AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()]));
      }
    });

    // Both fields accept script variables, which execute() resolves with VariableResolver.
    ScriptHelper.attach(actionActivity.getApplicationContext(), filePathEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), startPositionEditText);

    // Hardware volume keys in the editor adjust the selected stream, so the user can check the
    // level that execute() will test against zero.
    actionActivity.setVolumeControlStream(AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()].getStreamType());

    builtinSoundPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String[] choices = new String[] {
                actionActivity.getString(R.string.sound_type_alarm),
                actionActivity.getString(R.string.sound_type_notification),
                actionActivity.getString(R.string.sound_type_ringtone),
                actionActivity.getString(R.string.sound_type_all),

        };

        new AlertDialog.Builder(actionActivity)
                .setItems(choices, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which) {
                    int requestCode;

                    final Intent ringToneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                    // Request codes 6, 5, 7 and 8 stand for alarm, notification, ringtone and all
                    // sounds. onActivityResult turns them back into the ALARM, NOTIFICATION, RING
                    // and MUSIC streams.
                    if (which == 0) {
                      requestCode = 6;
                      ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                    } else if (which == 1) {
                      requestCode = 5;
                      ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    } else if (which == 2) {
                      requestCode = 7;
                      ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                    } else {
                      ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                      requestCode = 8;
                    }
                    ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, actionActivity.getResources().getString(R.string.select_sound_title));
                    // The current URI preselects the existing sound in the picker. Null preselects
                    // nothing.
                    ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                    ActivityLauncher.startActivityForResultSafely(actionActivity, ringToneIntent, requestCode);
                  }
                })
                .show();
      }
    });

    filePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(actionActivity, FilePickerActivity.class);
        // The picker starts at the current path once extractPath has taken it from the field text,
        // and only if that result is non-blank.
        String selectedFile = FilePickerActivity.extractPath(filePathEditText.getText().toString());
        if (!"".equals(selectedFile.trim())) {
          intent.putExtra("selectedFile", selectedFile);
        }
        // Request code 9 marks the file picker result in onActivityResult.
        ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
      }
    });

    soundSourceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView,
                                 View view,
                                 int i,
                                 long l) {
        // Switching the source swaps the visible input block and updates the default name, since
        // the name text comes from the field that belongs to the source.
        updateVisibility(soundSourceTypeSpinner, builtinSoundLinearLayout, fileLinearLayout, requestAudioFocusCheckBox, audioFocusTypeSpinner);

        SoundSourceType actualSoundSourceType = SoundSourceType.values()[soundSourceTypeSpinner.getSelectedItemPosition()];
        EditText actualSoundEditText = (actualSoundSourceType == SoundSourceType.FILE) ? filePathEditText : builtinSoundNameEditText;
        actionActivity.setDefaultName(
                buildDescription(actionActivity,
                        actualSoundEditText.getText().toString(),
                        AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()]));
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    audioStreamTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent,
                                 View view,
                                 int position,
                                 long id) {
        // Volume keys follow the newly chosen stream, and the default name changes because it
        // includes the stream label.
        actionActivity.setVolumeControlStream(AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()].getStreamType());

        SoundSourceType actualSoundSourceType = SoundSourceType.values()[soundSourceTypeSpinner.getSelectedItemPosition()];
        EditText actualSoundEditText = (actualSoundSourceType == SoundSourceType.FILE) ? filePathEditText : builtinSoundNameEditText;
        actionActivity.setDefaultName(
                buildDescription(actionActivity,
                        actualSoundEditText.getText().toString(),
                        AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()]));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    requestAudioFocusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateVisibility(soundSourceTypeSpinner, builtinSoundLinearLayout, fileLinearLayout, requestAudioFocusCheckBox, audioFocusTypeSpinner);
      }
    });

    startPositionEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        if (!"".equals(startPositionEditText.getText().toString())) {
          // The field is validated only when non-empty, against 0 through Long.MAX_VALUE, so an
          // empty field stays valid and means start from the beginning.
          EditTextValidator.validateDurationRangeField(startPositionEditText, 0L, Long.MAX_VALUE, true);
        }
      }
    });

    // Sets the initial default name from the values just loaded, because setting the text earlier
    // may have happened before the watchers were attached.
    SoundSourceType actualSoundSourceType = SoundSourceType.values()[soundSourceTypeSpinner.getSelectedItemPosition()];
    CharSequence actualSoundName = (actualSoundSourceType == SoundSourceType.FILE) ?
            filePathEditText.getText() :
            builtinSoundNameEditText.getText();

    actionActivity.setDefaultName(
            buildDescription(actionActivity,
                    actualSoundName.toString(),
                    AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()]));
  }

  /**
   * The source selection picks either the built-in block or the file block. The focus-mode spinner
   * is made INVISIBLE rather than GONE, so the layout keeps its space when focus is off.
   */
  private void updateVisibility(Spinner soundSourceTypeSpinner,
                                LinearLayout builtinSoundLinearLayout,
                                LinearLayout fileLinearLayout,
                                CheckBox requestAudioFocusCheckBox, Spinner audioFocusTypeSpinner) {
    boolean fileTypeSelected = (SoundSourceType.values()[soundSourceTypeSpinner.getSelectedItemPosition()] == SoundSourceType.FILE);
    builtinSoundLinearLayout.setVisibility(fileTypeSelected ? View.GONE : View.VISIBLE);
    fileLinearLayout.setVisibility(fileTypeSelected ? View.VISIBLE : View.GONE);

    audioFocusTypeSpinner.setVisibility(requestAudioFocusCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Handles picker results. Ringtone codes 5 to 8 set the stream that fits the sound type, store
   * the picked URI and show its title. Code 9 puts the chosen file path into the path field, and
   * its text watcher then updates the default name. Cancelled results and results without data
   * change nothing.
   */
  @Override
  public void onActivityResult(final ActionActivity actionActivity, ViewGroup actionLayout, int requestCode, int resultCode, Intent data) {
    if ((resultCode == Activity.RESULT_OK) &&
            ((requestCode == 6) || (requestCode == 5) || (requestCode == 7) || (requestCode == 8))) {
      if (data != null) {
        // A null picked URI means the picker's silent entry was chosen.
        Uri actualUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        final Spinner audioStreamTypeSpinner = (Spinner) actionLayout.findViewById(R.id.audio_stream_type_spinner);
        final EditText builtinSoundNameEditText = (EditText) actionLayout.findViewById(R.id.builtin_sound_name_edit_text);
        if (requestCode == 6) {
          audioStreamTypeSpinner.setSelection(AudioStreamType.ALARM.ordinal());
        } else if (requestCode == 5) {
          audioStreamTypeSpinner.setSelection(AudioStreamType.NOTIFICATION.ordinal());
        } else if (requestCode == 7) {
          audioStreamTypeSpinner.setSelection(AudioStreamType.RING.ordinal());
        } else {
          audioStreamTypeSpinner.setSelection(AudioStreamType.MUSIC.ordinal());
        }
        // uri is updated even when no Ringtone can be made for it. In that case only the title
        // field and the default name stay as they were.
        if (actualUri != null) {
          uri = actualUri;
          Ringtone ringtone = RingtoneManager.getRingtone(actionActivity, uri);
          if (ringtone != null) {
            builtinSoundNameEditText.setText(ringtone.getTitle(actionActivity));
            actionActivity.setDefaultName(
                    buildDescription(actionActivity,
                            builtinSoundNameEditText.getText().toString(),
                            AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()]));
          }
        } else {
          // Silent shows the localized label and clears uri, so execute() finishes without
          // playing.
          builtinSoundNameEditText.setText(actionActivity.getString(R.string.silent));
          actionActivity.setDefaultName(
                  buildDescription(actionActivity,
                          builtinSoundNameEditText.getText().toString(),
                          AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()]));
          uri = null;
        }
      }
    } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 9)) {
      if (data != null) {
        String filePath = data.getStringExtra("selectedFile");
        // A result without the selectedFile extra leaves the field unchanged.
        if (filePath != null) {
          EditText filePathEditTextFromResult = (EditText) actionLayout.findViewById(R.id.file_path_edit_text);
          filePathEditTextFromResult.setText(filePath);
        }
      }
    }
  }

  /**
   * Copies the widget values into the fields, taking spinner positions as enum ordinals. uri is
   * not read here, because it is kept current directly by createEditorView and onActivityResult.
   */
  @Override
  public void readEditorView(ViewGroup actionLayout) {
    final Spinner soundSourceTypeSpinner = (Spinner) actionLayout.findViewById(R.id.sound_source_type_spinner);
    soundSourceType = SoundSourceType.values()[soundSourceTypeSpinner.getSelectedItemPosition()];

    final EditText builtinSoundNameEditText = (EditText) actionLayout.findViewById(R.id.builtin_sound_name_edit_text);
    soundName = builtinSoundNameEditText.getText().toString();

    final EditText filePathEditText = (EditText) actionLayout.findViewById(R.id.file_path_edit_text);
    path = filePathEditText.getText().toString();

    final Spinner audioStreamTypeSpinner = (Spinner) actionLayout.findViewById(R.id.audio_stream_type_spinner);
    audioStreamType = AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()];

    final EditText startPositionEditText = (EditText) actionLayout.findViewById(R.id.start_position_edit_text);
    startPosition = startPositionEditText.getText().toString();

    final CheckBox showStopNotificationCheckBox = (CheckBox) actionLayout.findViewById(R.id.show_stop_sound_notification_check_box);
    showStopNotification = showStopNotificationCheckBox.isChecked();

    final CheckBox waitForSoundToFinishCheckBox = (CheckBox) actionLayout.findViewById(R.id.wait_for_sound_to_finish_check_box);
    waitForSoundToFinish = waitForSoundToFinishCheckBox.isChecked();

    final CheckBox requestAudioFocusCheckBox = (CheckBox) actionLayout.findViewById(R.id.request_audio_focus_check_box);
    requestAudioFocus = requestAudioFocusCheckBox.isChecked();

    final Spinner audioFocusTypeSpinner = (Spinner) actionLayout.findViewById(R.id.audio_focus_type_spinner);
    audioFocusType = AudioFocusMode.values()[audioFocusTypeSpinner.getSelectedItemPosition()];
  }

  /**
   * Value equality over the parent's state and every field of this action, with uri compared
   * null-safely. Two actions that differ only in uri are therefore unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    SoundAction that = (SoundAction) o;

    if (showStopNotification != that.showStopNotification) {
      return false;
    }
    if (waitForSoundToFinish != that.waitForSoundToFinish) {
      return false;
    }
    if (requestAudioFocus != that.requestAudioFocus) {
      return false;
    }
    if (!soundName.equals(that.soundName)) {
      return false;
    }
    if (uri != null ? !uri.equals(that.uri) : that.uri != null) {
      return false;
    }
    if (!path.equals(that.path)) {
      return false;
    }
    if (soundSourceType != that.soundSourceType) {
      return false;
    }
    if (audioStreamType != that.audioStreamType) {
      return false;
    }
    if (!startPosition.equals(that.startPosition)) {
      return false;
    }
    return audioFocusType == that.audioFocusType;
  }

  /**
   * Combines the same fields as equals with the usual multiplier 31, so equal actions always
   * produce equal hashes. A boolean adds 1 when set and 0 otherwise, and a null uri adds 0.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + soundName.hashCode();
    result = 31 * result + (uri != null ? uri.hashCode() : 0);
    result = 31 * result + path.hashCode();
    result = 31 * result + soundSourceType.hashCode();
    result = 31 * result + audioStreamType.hashCode();
    result = 31 * result + startPosition.hashCode();
    result = 31 * result + (showStopNotification ? 1 : 0);
    result = 31 * result + (waitForSoundToFinish ? 1 : 0);
    result = 31 * result + (requestAudioFocus ? 1 : 0);
    result = 31 * result + audioFocusType.hashCode();
    return result;
  }

  /**
   * Searching matches the action name, the built-in title, the file path and the start position.
   * uri, stream and flags are not searched.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), soundName, path, startPosition);
  }

  /**
   * Constant names are stored in XML and ordinals are used as spinner positions, so renaming or
   * reordering the constants breaks saved actions and the editor mapping.
   */
  private enum SoundSourceType {
    BUILTIN,
    FILE
  }
}
