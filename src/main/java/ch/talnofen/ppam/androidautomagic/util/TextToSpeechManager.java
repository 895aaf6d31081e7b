/*
 * Serialises text-to-speech requests from flow actions onto one lazily created Android
 * TextToSpeech engine, held by the singleton INSTANCE. enqueue appends a SpeechTask to
 * pendingTasks and then either creates the engine, whose onInit starts the first task, or starts a
 * task at once on an idle kept engine. startSpeaking applies the task's voice settings, audio
 * focus and notification, and records the task as currentTask. Engine callbacks reach
 * onSpeechFinished, which reports the result to the task's listener and starts the next queued
 * task through the handler. When the queue runs dry the engine is shut down unless keepEngine
 * holds it; stop and cancelAll end speech early and report the affected tasks.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AudioFocusMode;
import ch.talnofen.ppam.androidautomagic.model.AudioStreamType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextToSpeechManager {

    private static final Logger LOG = Logger.getLogger(TextToSpeechManager.class.getName());

    /**
     * Carries one speech request: what to say and how to say it, the service used for system
     * services and strings, and the flow objects handed back unchanged to listener.actionFinished
     * when the request ends.
     */
    public static class SpeechTask {
        private AudioStreamType streamType;
        private Locale locale;
        private Double pitch;
        private Double speechRate;
        private boolean embeddedTts;
        private boolean networkTts;
        private boolean showNotification;
        private String text;
        private Flow listener;
        private ActionManagerService service;
        public FlowContext flowNode;
        public FlowConnection flowStep;
        public ActionElement flowRunner;
        public ActionConfig action;
        public ExecutionContext flowResultListener;
        public int notificationId;
        public boolean requestAudioFocus;
        public AudioFocusMode audioFocusGain;
        /**
         * Set just before a result is reported. The report paths check it, so stop followed by the
         * engine's completion callback for the same task sends only one report.
         */
        public boolean completed;

        /**
         * Assigned by startSpeaking only when audio focus is requested; the finishing paths
         * abandon focus with this same listener, because AudioManager identifies the request by
         * it.
         */
        public AudioManager.OnAudioFocusChangeListener audioFocusListener;


        public SpeechTask(AudioStreamType streamType, Locale locale, Double pitch, Double speechRate, boolean embeddedTts,
                          boolean networkTts, boolean showNotification, String text, ActionManagerService service,
                          Flow listener, FlowContext flowNode, FlowConnection flowStep, ActionElement flowRunner,
                          ActionConfig action, ExecutionContext flowResultListener, int notificationId,
                          boolean requestAudioFocus, AudioFocusMode audioFocusGain) {
            this.streamType = streamType;
            this.locale = locale;
            this.pitch = pitch;
            this.speechRate = speechRate;
            this.embeddedTts = embeddedTts;
            this.networkTts = networkTts;
            this.showNotification = showNotification;
            this.text = text;
            this.listener = listener;
            this.service = service;
            this.flowNode = flowNode;
            this.flowStep = flowStep;
            this.flowRunner = flowRunner;
            this.action = action;
            this.flowResultListener = flowResultListener;
            this.notificationId = notificationId;
            this.requestAudioFocus = requestAudioFocus;
            this.audioFocusGain = audioFocusGain;
            this.completed = false;
        }

    }

    /**
     * The only instance, since the constructor is private; all queue and engine state is shared
     * through it.
     */
    public static final TextToSpeechManager INSTANCE = new TextToSpeechManager();

    /**
     * FIFO queue: enqueue appends tasks, and every consumer takes them from index 0.
     */
    private ArrayList<SpeechTask> pendingTasks = new ArrayList<>();

    /**
     * The task last passed to startSpeaking. It is null after shutdownEngine or once a kept engine
     * falls idle, and enqueue starts a task directly only while it is null.
     */
    private SpeechTask currentTask;

    private TextToSpeech engine;

    /**
     * Created with the Looper of the thread that initialises this class, so posted runnables run
     * on that thread; engine callbacks are funnelled through it before they touch the queue.
     */
    private Handler handler = new Handler();

    /**
     * True from engine construction until onInit, so enqueue does not start a task on an engine
     * that is not ready yet.
     */
    private boolean initializing;
    /**
     * Mode of the last enqueue call. When true, the engine stays alive after the queue empties and
     * only currentTask is cleared; when false, the engine is shut down each time the queue
     * empties.
     */
    private boolean keepEngine;

    private TextToSpeechManager() {
    }

    public TextToSpeech getEngine() {
        return engine;
    }

    /**
     * Queues the task and makes sure something will start it: onInit for a new engine,
     * onSpeechFinished for a busy one, or this method for an idle kept engine. With keepEngine
     * true, a ready engine and nothing speaking, the head task is spoken at once. If the engine
     * refuses it (-1), the engine is rebuilt and the task is spoken after the new onInit.
     */
    public void enqueue(final SpeechTask task, boolean keepEngine) {
        // Switching between kept and transient mode stops current speech, reports queued tasks as
        // finished and drops the engine, so the new mode starts with a fresh engine.
        if (this.keepEngine != keepEngine) {
            cancelAll();
            shutdownEngine();
        }

        this.keepEngine = keepEngine;

        pendingTasks.add(task);

        final ActionManagerService service = task.service;

        if (engine == null) {
            initEngine(service);
        } else {
            if (keepEngine && (currentTask == null) && !initializing) {
                SpeechTask nextTask = pendingTasks.remove(0);
                int speechResult = startSpeaking(engine, nextTask);
                if (speechResult == -1) {
                    shutdownEngine();
                    // The removed task is the oldest pending one, which is not always this task;
                    // it is put back at the head of the queue.
                    pendingTasks.add(0, nextTask);
                    initEngine(service);
                }
            }
        }
    }

    /**
     * The TextToSpeech constructor returns at once and reports readiness later through onInit.
     * engine is assigned immediately, so an enqueue during initialisation does not create a second
     * engine.
     */
    private void initEngine(final ActionManagerService service) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Initialising text to speech engine");
        }

        initializing = true;
        engine = new TextToSpeech(service, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                initializing = false;

                if (status == TextToSpeech.SUCCESS) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "Successfully initialised text to speech engine");
                    }

                    // engine is read again because shutdownEngine may have cleared it while
                    // initialisation was running; when it is null, nothing is started.
                    final TextToSpeech localEngine = engine;

                    if (localEngine != null) {
                        int listenerSet = setListeners(localEngine);
                        // -1 is TextToSpeech.ERROR. Without a listener no utterance would ever be
                        // reported as finished, so every queued task fails with an error and the
                        // engine is dropped.
                        if (listenerSet == -1) {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, "Could not set text to speech engine listeners");
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    while (!pendingTasks.isEmpty()) {
                                        SpeechTask task = pendingTasks.remove(0);
                                        if (!task.completed) {
                                            task.completed = true;
                                            task.listener.actionFinished(task.flowNode, task.flowStep, task.flowRunner,
                                                    task.action, new ch.talnofen.ppam.androidautomagiclib.util.ActionException("Could not initialise text to speech engine listener"),
                                                    task.flowResultListener);
                                        }
                                    }

                                    shutdownEngine();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The queue can be empty here, e.g. after cancelAll emptied it
                                    // during initialisation; the engine is then treated as idle.
                                    if (!pendingTasks.isEmpty()) {
                                        SpeechTask task = pendingTasks.remove(0);
                                        try {
                                            if (startSpeaking(localEngine, task) == -1) {
                                                throw new ActionException("TTS engine refused to speak");
                                            }
                                        } catch (Exception e) {
                                            if (LOG.isLoggable(Level.SEVERE)) {
                                                LOG.log(Level.SEVERE, "TTS failed", e);
                                            }

                                            if (task.audioFocusListener != null) {
                                                AudioManager audioManager = (AudioManager) task.service.getSystemService(Context.AUDIO_SERVICE);
                                                audioManager.abandonAudioFocus(task.audioFocusListener);
                                            }

                                            if (!task.completed) {
                                                if (task.showNotification) {
                                                    NotificationManager notificationManager = (NotificationManager) task.service.getSystemService(Context.NOTIFICATION_SERVICE);
                                                    notificationManager.cancel(task.notificationId);
                                                }

                                                task.completed = true;
                                                task.listener.actionFinished(task.flowNode, task.flowStep, task.flowRunner,
                                                        task.action, new ActionException("TTS failed", e), task.flowResultListener);

                                                // The other queued tasks are ended as well, because
                                                // the engine they would use is about to be shut
                                                // down.
                                                failPendingTasks();
                                                shutdownEngine();
                                            }
                                        }
                                    } else {
                                        // no pending TTS task left, shut down the engine unless it is to be kept
                                        if (keepEngine) {
                                            currentTask = null;
                                        } else {
                                            shutdownEngine();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Any status other than SUCCESS fails every queued task with an error and
                    // discards the engine, so the next enqueue tries a new one.
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "Could not initialise text to speech engine");
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            while (!pendingTasks.isEmpty()) {
                                SpeechTask task = pendingTasks.remove(0);
                                if (!task.completed) {
                                    task.completed = true;
                                    task.listener.actionFinished(task.flowNode, task.flowStep, task.flowRunner,
                                            task.action, new ch.talnofen.ppam.androidautomagiclib.util.ActionException("Could not initialise text to speech engine"), task.flowResultListener);
                                }
                            }

                            shutdownEngine();
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes task the current one, configures the shared engine for it and queues its text. Returns
     * the engine's speak result, SUCCESS (0) or ERROR (-1), and callers treat -1 as a refusal. A
     * failed language switch or a denied audio focus request is only logged, and speech still goes
     * ahead.
     */
    private int startSpeaking(TextToSpeech speech, SpeechTask task) {
        // Set before speaking so that a completion callback arriving early already finds this
        // task.
        currentTask = task;

        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(task.streamType.getStreamType()));

        // An utterance ID is needed for the engine to report this utterance's completion. The
        // action name plus a millisecond timestamp keeps successive IDs apart, although
        // onSpeechFinished finds the task through currentTask, not through the ID.
        String utteranceId = "TTS message ID " + task.action.getName() + System.currentTimeMillis();

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Starting TTS task: " + utteranceId + ", text: " + task.text);
        }

        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

        if (task.embeddedTts) {
            params.put(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "true");
        }

        if (task.networkTts) {
            params.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true");
        }

        try {
            speech.setLanguage(task.locale);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "TTS engine could not load language " + task.locale, e);
            }
        }

        // Pitch and rate are applied only when set; otherwise the engine keeps its current values,
        // which on a kept engine may come from an earlier task.
        if (task.pitch != null) {
            speech.setPitch(task.pitch.floatValue());
        }

        if (task.speechRate != null) {
            speech.setSpeechRate(task.speechRate.floatValue());
        }

        ActionManagerService service = task.service;

        if (task.requestAudioFocus) {
            AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            task.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "TTS task detected audio focus change: " + focusChange);
                    }
                }
            };
            int result = audioManager.requestAudioFocus(task.audioFocusListener, task.streamType.getStreamType(), task.audioFocusGain.getValue());
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Requesting audio focus in TTS task failed: " + result);
                }
            }
        }

        // QUEUE_ADD appends to the engine's own queue instead of flushing it. Only one task is
        // handed over at a time, because the next one is started after the current one finishes.
        int speak = speech.speak(task.text, TextToSpeech.QUEUE_ADD, params);

        // The notification is posted only after the engine has accepted the text, so a refused
        // task leaves nothing to clear.
        if (speak == TextToSpeech.SUCCESS) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (task.showNotification) {
                String title = service.getString(R.string.speech_playing_notification_title);
                String text = service.getString(R.string.speech_playing_notification_message);

                Intent stopIntent = new Intent(service, ActionManagerService.class);
                stopIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.STOP_ACTION_SPEECH_OUTPUT");
                // Tapping the notification sends the stop action to ActionManagerService. The
                // notification ID doubles as the request code, so tasks with different IDs get
                // distinct PendingIntents, and FLAG_CANCEL_CURRENT replaces an older intent with
                // the same ID.
                PendingIntent stopPendingIntent = PendingIntent.getService(service, task.notificationId, stopIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
                builder.setSmallIcon(R.drawable.ic_stat_sound_on)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(stopPendingIntent)
                        .setOngoing(true)
                        .setAutoCancel(true);

                // Android O and later require a channel for every notification, so the builder and
                // a low-importance channel with ID SPEAKING are passed to NotificationHelper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.createNotificationChannel(service, builder, "SPEAKING",
                            service.getString(R.string.notification_channel_speaking), null, NotificationManager.IMPORTANCE_LOW,
                            false, false, false);
                }

                Notification notification = builder.build();
                // Ongoing plus FLAG_NO_CLEAR keep the user from swiping the notification away; the
                // finishing paths remove it with cancel.
                notification.flags |= Notification.FLAG_NO_CLEAR;

                notificationManager.notify(task.notificationId, notification);
            }
        }
        return speak;
    }

    /**
     * Stops the currently playing speech.
     */
    public void stop() {
        TextToSpeech localEngine = engine;
        if (localEngine != null) {
            localEngine.stop();

            // A stopped speech is reported with no exception, so the flow sees it as finished
            // normally.
            if (currentTask != null) {
                if (currentTask.audioFocusListener != null) {
                    AudioManager audioManager = (AudioManager) currentTask.service.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.abandonAudioFocus(currentTask.audioFocusListener);
                }

                if (currentTask.showNotification) {
                    NotificationManager notificationManager = (NotificationManager) currentTask.service.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(currentTask.notificationId);
                }

                // The result is reported here for every task, as stopping the engine does not
                // always fire a completion callback.
                if (!currentTask.completed) {
                    currentTask.completed = true;
                    currentTask.listener.actionFinished(currentTask.flowNode, currentTask.flowStep, currentTask.flowRunner,
                            currentTask.action, null, currentTask.flowResultListener);
                }
            }

            // With tasks still queued, the engine and currentTask are left as they are. The next
            // task is then started from onSpeechFinished if the engine reports the stopped
            // utterance, and that call skips the report because the task is already completed.
            if (pendingTasks.isEmpty()) {
                // no pending TTS task left, shut down the engine unless it is to be kept
                if (keepEngine) {
                    currentTask = null;
                } else {
                    shutdownEngine();
                }
            }
        }
    }

    /**
     * Stops the currently playing speech and clears the list of pending speech requests.
     */
    public void cancelAll() {
        TextToSpeech localEngine = engine;
        if (localEngine != null) {
            localEngine.stop();
            if (currentTask != null) {

                if (currentTask.audioFocusListener != null) {
                    AudioManager audioManager = (AudioManager) currentTask.service.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.abandonAudioFocus(currentTask.audioFocusListener);
                }

                if (currentTask.showNotification) {
                    NotificationManager notificationManager = (NotificationManager) currentTask.service.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(currentTask.notificationId);
                }
                if (!currentTask.completed) {
                    currentTask.completed = true;
                    currentTask.listener.actionFinished(currentTask.flowNode, currentTask.flowStep, currentTask.flowRunner,
                            currentTask.action, null, currentTask.flowResultListener);
                }
            }

            // Queued tasks never start; they are reported finished with no exception. A callback
            // for the stopped utterance that arrives later finds currentTask null and only
            // releases or keeps the engine.
            failPendingTasks();

            if (keepEngine) {
                currentTask = null;
            } else {
                shutdownEngine();
            }
        }
    }

    /**
     * UtteranceProgressListener exists from API 15 (ICE_CREAM_SANDWICH_MR1) and adds error
     * reporting; older versions only have the completion listener. Both return the engine's
     * status, and -1 means the listener could not be set.
     */
    private int setListeners(TextToSpeech speech) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return setProgressListener(speech);
        } else {
            return setLegacyListener(speech);
        }
    }

    /**
     * The legacy callback has no error case, so every finished utterance is reported as a success.
     */
    private int setLegacyListener(TextToSpeech speech) {
        return speech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                onSpeechFinished(utteranceId, false);
            }
        });
    }

    private int setProgressListener(TextToSpeech speech) {
        return speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                onSpeechFinished(utteranceId, false);
            }

            @Override
            public void onError(String utteranceId) {
                onSpeechFinished(utteranceId, true);
            }

            @Override
            public void onStart(String utteranceId) {
                // ignored
            }
        });
    }

    /**
     * Runs on whatever thread the engine calls back on. Audio focus is released right away. The
     * notification removal, the result report and the start of the next task are posted to handler
     * and run in posting order, so the listener learns of this task's end before the next task
     * begins.
     */
    private void onSpeechFinished(String utteranceId, final boolean failed) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Completed TTS task: " + utteranceId);
        }

        // Captured now because currentTask may change or be cleared before the posted report runs.
        final SpeechTask task = currentTask;

        if (task != null) {

            if (task.audioFocusListener != null) {
                AudioManager audioManager = (AudioManager) task.service.getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(task.audioFocusListener);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (task.showNotification) {
                        NotificationManager notificationManager = (NotificationManager) task.service.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(task.notificationId);
                    }

                    // stop or cancelAll may already have reported this task; the notification is
                    // still removed, but no second result is sent.
                    if (task.completed) {
                        return;
                    }
                    task.completed = true;
                    if (failed) {
                        task.listener.actionFinished(task.flowNode, task.flowStep, task.flowRunner, task.action,
                                new ActionException("TTS task finished with an unknown error"), task.flowResultListener);
                    } else {
                        task.listener.actionFinished(task.flowNode, task.flowStep, task.flowRunner, task.action, null,
                                task.flowResultListener);
                    }
                }
            });
        }

        // Posted even when no current task was found, so a callback that arrives after stop still
        // moves the queue on or releases the engine.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextToSpeech engine = TextToSpeechManager.this.engine;
                if (!pendingTasks.isEmpty() && (engine != null)) {
                    // start the next TTS task
                    SpeechTask next = pendingTasks.remove(0);
                    // On a refusal the task is failed directly, since it was just taken from the
                    // queue, and the rest of the queue is ended because the engine goes away.
                    if (startSpeaking(engine, next) == -1) {
                        if (next.audioFocusListener != null) {
                            AudioManager audioManager = (AudioManager) next.service.getSystemService(Context.AUDIO_SERVICE);
                            audioManager.abandonAudioFocus(next.audioFocusListener);
                        }
                        next.completed = true;
                        next.listener.actionFinished(next.flowNode, next.flowStep, next.flowRunner, next.action,
                                new ActionException("TTS engine refused to speak"), next.flowResultListener);
                        failPendingTasks();
                        shutdownEngine();
                    }
                } else {
                    // no pending TTS task left, shut down the engine unless it is to be kept
                    if (keepEngine) {
                        currentTask = null;
                    } else {
                        shutdownEngine();
                    }
                }
            }
        });
    }

    /**
     * Drains the queue from the head and reports each task not yet completed with a null
     * exception, the same outcome the listener gets for a speech that finished normally.
     */
    private void failPendingTasks() {
        while (!pendingTasks.isEmpty()) {
            SpeechTask task = pendingTasks.remove(0);
            if (!task.completed) {
                task.completed = true;
                task.listener.actionFinished(task.flowNode, task.flowStep, task.flowRunner, task.action,
                        null, task.flowResultListener);
            }
        }
    }

    /**
     * Clears currentTask first, so callbacks that still arrive for the old engine find no task to
     * report. engine is set to null even if shutdown throws, and the next enqueue then builds a
     * new engine.
     */
    public void shutdownEngine() {
        currentTask = null;
        TextToSpeech localEngine = engine;
        if (localEngine != null) {
            try {
                localEngine.shutdown();
            } catch (Exception e) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "TTS shutdown failed", e);
                }
            }

            engine = null;

            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "TTS engine shut down");
            }
        }
    }
}
