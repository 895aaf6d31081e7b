/*
 * Defines a flow condition that listens to the microphone and is true when the averaged RMS sound
 * level over a chosen time window is above a threshold. execute attaches a listener to the shared
 * microphone recorder from a short-lived thread. That listener takes one RMS value per chunk of
 * incoming samples and averages them. It then detaches itself and posts the result to the main
 * looper, which stores the level in the flow variables and reports the outcome. A timeout, a
 * stopped flow or a recording error ends listening early. The editor side fills spinners for
 * window and sensitivity, a threshold seek bar and a live indicator, and readFromView copies them
 * back into the three fields that writeXml and readXml persist.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.ManagerRegistry;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagiclib.util.SoundLevelIndicatorView;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.AudioRecorder;
import ch.talnofen.ppam.androidautomagiclib.util.AudioRecorder.AudioRecorderListener;
import ch.talnofen.ppam.androidautomagiclib.util.AudioSource;
import ch.talnofen.ppam.androidautomagiclib.util.FloatSampleBuffer;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.ShortSampleBuffer;
import ch.talnofen.ppam.androidautomagiclib.util.SoundLevelCalculator;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings({"CloneableClassWithoutClone", "CloneableClassWithoutClone"})
public class SoundLevelCondition extends Condition {
    static final Logger log = Logger.getLogger(SoundLevelCondition.class.getName());

    // Averaging window, persisted under the soundLevelAverage tag and shown by the first spinner.
    SampleWindow sampleWindow = SampleWindow.SECOND_1;
    // Sensitivity only bounds the threshold's range: its level is the seek bar maximum and the
    // indicator's full scale, and execute does not read it.
    private Sensitivity sensitivity = Sensitivity.MEDIUM;

    // Threshold the averaged level must strictly exceed. It defaults to two thirds of the
    // sensitivity level with integer division, 1000 * 2 / 3 = 666 for MEDIUM, and must stay
    // declared after sensitivity because Java rejects a forward reference in a field initializer.
    int soundLevel = sensitivity.getLevel() * 2 / 3;

    @Override
    public Disclaimer getWarning(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_microphone));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        // Built from the stored window and threshold; the editor calls the same helper with live
        // widget values instead.
        return buildDefaultName(context, sampleWindow, soundLevel);
    }

    @SuppressWarnings("deprecation")
    private String buildDefaultName(Context context, SampleWindow sampleWindow, int soundLevel) {
        Resources resources = context.getResources();
        return resources.getString(R.string.condition_sound_level_default_name,
                String.valueOf(soundLevel),
                LocalizedLabels.getLabel("SoundLevelAverage.default_name." + sampleWindow.name()));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final AudioRecorder audioRecorder = ManagerRegistry.INSTANCE.getHandler(executionContext.getActionManager(), AudioSource.MIC);
        // When the recorder reports state 3 while already recording, the condition fails
        // immediately with an error and no listener is attached.
        if (audioRecorder.getState() == 3 && audioRecorder.isRecording()) {
            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, SoundLevelCondition.this, false, new ActionException("Error recording audio"), executionContext);
        } else {
            // The thread only registers the listener and then ends; all later work runs in the
            // recorder callbacks and on the main-looper handler.
            new Thread() {
                @Override
                public void run() {
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, LogFormatter.format(flow, SoundLevelCondition.this) + " adding sound listener");
                    }
                    audioRecorder.addListener(new AudioRecorderListener() {

                        // Bound to the main looper, so the timeout and result runnables run on the
                        // main thread whichever thread builds the listener.
                        private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

                        // Collects raw samples; each time at least its capacity worth has arrived,
                        // one RMS value is taken from it.
                        private final ShortSampleBuffer buffer = new ShortSampleBuffer(1024, 1024);
                        // Holds the per-chunk RMS values, sized by the window's sample count (43
                        // for SECOND_1); once it is ready, its average is the result.
                        private final FloatSampleBuffer levelAverager = new FloatSampleBuffer(sampleWindow.getSampleCount(), 0);
                        // Samples received since the last RMS step, compared against the buffer
                        // capacity, e.g. with a capacity of 1024 and callbacks of 512 samples,
                        // every second callback takes a step.
                        private int sampleCount;

                        // Set by whichever path ends listening first; volatile because the
                        // recorder callbacks and the main-looper timeout use it from different
                        // threads.
                        private volatile boolean done;
                        // Lets the timeout runnable name this listener, since inside the runnable
                        // this refers to the runnable itself.
                        private AudioRecorderListener listener;
                        private Runnable timeoutTask = null;

                        {
                            // Runs when the listener is constructed, so the timeout is already
                            // scheduled before addListener registers it.
                            listener = this;
                            timeoutTask = new Runnable() {
                                @Override
                                public void run() {
                                    if (!done) {
                                        done = true;
                                        if (log.isLoggable(Level.FINE)) {
                                            log.log(Level.FINE, LogFormatter.format(flow, SoundLevelCondition.this) + " timeout");
                                        }
                                        audioRecorder.removeListener(listener);
                                        // Level 0 makes the condition false for any threshold of
                                        // zero or more.
                                        postLevel(0);
                                    }
                                }
                            };

                            // Timeout is the window length plus 10000 ms, e.g. 15000 ms for
                            // SECOND_5; if too few samples arrive by then, the timeout reports
                            // level 0.
                            timeoutHandler.postDelayed(timeoutTask, sampleWindow.getDuration() + 10000);
                        }

                        // Storing SOUND_LEVEL and reporting happen in one main-looper runnable, so
                        // the variable is set before the flow sees the result; the comparison is
                        // strict, so a level equal to soundLevel gives false.
                        private void postLevel(final float level) {
                            timeoutHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    flowContext.getVariables().set(Variables.SOUND_LEVEL, (double) level);
                                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, SoundLevelCondition.this,
                                            level > soundLevel, null, executionContext);
                                }
                            });
                        }

                        @Override
                        public void onAudioData(short[] samples, int offset, int length) {
                            // Callbacks that still arrive after listening has ended are dropped
                            // here.
                            if (done) {
                                return;
                            }
                            buffer.add(samples, offset, length);
                            sampleCount += length;
                            // Work happens once per capacity-sized chunk of input, not on every
                            // callback.
                            if (sampleCount >= buffer.getCapacity()) {
                                // A stopped flow is only noticed at a chunk boundary; it still
                                // reports, with level 0, and cancels the timeout so no second
                                // report follows.
                                if (flowContext.isStopped()) {
                                    done = true;
                                    timeoutHandler.removeCallbacks(timeoutTask);
                                    if (log.isLoggable(Level.FINE)) {
                                        log.log(Level.FINE, LogFormatter.format(flow, SoundLevelCondition.this) + " removing sound listener");
                                    }
                                    audioRecorder.removeListener(this);
                                    postLevel(0);
                                } else {
                                    // Resetting rather than subtracting drops any overshoot, e.g.
                                    // 1100 counted samples start the next chunk at 0, not 76.
                                    sampleCount = 0;

                                    if (buffer.isReady()) {
                                        // This local soundLevel is the chunk's RMS and shadows the
                                        // threshold field; postLevel compares against the field.
                                        double soundLevel = SoundLevelCalculator.calculateRms(buffer);
                                        levelAverager.add((float) soundLevel);
                                        // Once enough chunk values are collected, their average is
                                        // the result and listening ends.
                                        if (levelAverager.isReady()) {
                                            done = true;
                                            timeoutHandler.removeCallbacks(timeoutTask);
                                            float averageSoundLevel = levelAverager.getAverage();
                                            if (log.isLoggable(Level.FINE)) {
                                                log.log(Level.FINE, LogFormatter.format(flow, SoundLevelCondition.this) + " removing sound listener");
                                            }
                                            audioRecorder.removeListener(this);
                                            postLevel(averageSoundLevel);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onRecordingError(AudioRecorder audioRecorder) {
                            // Ends listening with a false outcome carrying an ActionException;
                            // SOUND_LEVEL is not written on this path.
                            if (!done) {
                                done = true;
                                timeoutHandler.removeCallbacks(timeoutTask);

                                timeoutHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, SoundLevelCondition.this,
                                                false,
                                                new ActionException("Error recording audio, microphone might be in use by another app"), executionContext);
                                    }
                                });

                                if (log.isLoggable(Level.FINE)) {
                                    log.log(Level.FINE, LogFormatter.format(flow, SoundLevelCondition.this) + " removing sound listener");
                                }
                                audioRecorder.removeListener(this);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean cloning)
            throws IOException {
        // Writes five child elements in a fixed order; putting soundLevelSensitivity before
        // soundLevel lets readXml build the threshold fallback from the sensitivity it just read.
        // The cloning flag is not used.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "soundLevelAverage").text(sampleWindow.name()).endTag("", "soundLevelAverage");
        xmlSerializer.startTag("", "soundLevelSensitivity").text(sensitivity.name()).endTag("", "soundLevelSensitivity");
        xmlSerializer.startTag("", "soundLevel").text(String.valueOf(soundLevel)).endTag("", "soundLevel");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState)
            throws IOException, XmlPullParserException {
        // currentTag is cleared at every end tag, so whitespace between elements is ignored and
        // only text directly inside a known element is applied.
        String currentTag = null;
        while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = xmlPullParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stops at the closing condition tag and leaves the parser there; reaching the end
                // of the document also stops the loop.
                if ("condition".equals(xmlPullParser.getName())) {
                    break;
                }
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = xmlPullParser.getText();
                if (currentTag != null) {
                    // Tag names not listed here fall through and are ignored.
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("soundLevelAverage".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // constant, and it propagates out of readXml.
                        sampleWindow = SampleWindow.valueOf(text);
                    } else if ("soundLevelSensitivity".equals(currentTag)) {
                        sensitivity = Sensitivity.valueOf(text);
                    } else if ("soundLevel".equals(currentTag)) {
                        // The default passed is two thirds of whichever sensitivity is set at this
                        // point, so it depends on that tag coming first.
                        soundLevel = EditTextValidator.parseIntOrDefault(text, sensitivity.getLevel() * 2 / 3);
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity activity, ViewGroup root, Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_sound_level, root);

        final Spinner averageSpinner = (Spinner) root.findViewById(R.id.sound_level_average_spinner);
        final Spinner sensitivitySpinner = (Spinner) root.findViewById(R.id.sound_level_sensitivity_spinner);
        final SeekBar levelSeekBar = (SeekBar) root.findViewById(R.id.sound_level_seek_bar);
        final SoundLevelIndicatorView indicatorView = (SoundLevelIndicatorView) root.findViewById(R.id.sound_level_indicator_view);

        // Selections are mapped back with values()[position], so the code relies on these spinners
        // listing constants in ordinal order.
        SpinnerUtils.populateEnumSpinner(activity, averageSpinner, "SoundLevelAverage.", SampleWindow.class);
        SpinnerUtils.populateEnumSpinner(activity, sensitivitySpinner, "SoundLevelSensitivity.", Sensitivity.class);
        // Raising the maximum to 32767 first keeps setProgress below from clamping a stored
        // threshold before the range for the selected sensitivity is applied.
        levelSeekBar.setMax(Sensitivity.VERY_LOW.getLevel());

        if (condition instanceof SoundLevelCondition) {
            SoundLevelCondition soundLevelCondition = (SoundLevelCondition) condition;

            // A SoundLevelCondition argument supplies an existing configuration; anything else is
            // treated as a new condition.
            averageSpinner.setSelection(soundLevelCondition.sampleWindow.ordinal());
            sensitivitySpinner.setSelection(soundLevelCondition.sensitivity.ordinal());
            levelSeekBar.setProgress(soundLevelCondition.soundLevel);
        } else {
            averageSpinner.setSelection(SampleWindow.SECOND_1.ordinal());
            // A new condition starts with the field default sensitivity, which the seek bar default
            // is also based on.
            sensitivitySpinner.setSelection(sensitivity.ordinal());
            levelSeekBar.setProgress(sensitivity.getLevel() * 2 / 3);
        }

        // Narrows the range to the selected sensitivity; SeekBar clamps progress to the new
        // maximum, e.g. a threshold of 666 under HIGH becomes 200.
        levelSeekBar.setMax(Sensitivity.values()[sensitivitySpinner.getSelectedItemPosition()].getLevel());
        indicatorView.setMaxSoundLevel(Sensitivity.values()[sensitivitySpinner.getSelectedItemPosition()].getLevel());
        indicatorView.setSamplesToAverage(SampleWindow.values()[averageSpinner.getSelectedItemPosition()].getSampleCount());

        averageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateIndicator(indicatorView, activity, averageSpinner, sensitivitySpinner, levelSeekBar);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here
            }
        });

        sensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateIndicator(indicatorView, activity, averageSpinner, sensitivitySpinner, levelSeekBar);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here
            }
        });

        // Each threshold change rebuilds the default name from the live window selection and seek
        // bar value.
        levelSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                activity.setDefaultName(buildDefaultName(activity, SampleWindow.values()[averageSpinner.getSelectedItemPosition()],
                        levelSeekBar.getProgress()));
            }
        });

        // Sets the name once now, since the seek bar listener only reacts to later changes.
        activity.setDefaultName(buildDefaultName(activity, SampleWindow.values()[averageSpinner.getSelectedItemPosition()],
                levelSeekBar.getProgress()));
        // Gives the indicator the same microphone recorder that execute uses, so the editor can
        // show live levels.
        indicatorView.setAudioRecorder(ManagerRegistry.INSTANCE.getHandler(activity.getActionManagerService(), AudioSource.MIC));
    }

    // Reapplies the current spinner selections to the indicator (recorder, full scale, averaging
    // count) and to the seek bar range, then refreshes the default name; called on each spinner
    // change and from updateView.
    private void updateIndicator(SoundLevelIndicatorView indicatorView, ConditionActivity activity, Spinner averageSpinner, Spinner sensitivitySpinner,
                                 SeekBar levelSeekBar) {
        final Sensitivity selectedSensitivity = Sensitivity.values()[sensitivitySpinner.getSelectedItemPosition()];
        indicatorView.setAudioRecorder(ManagerRegistry.INSTANCE.getHandler(activity.getActionManagerService(), AudioSource.MIC));
        indicatorView.setMaxSoundLevel(selectedSensitivity.getLevel());
        SampleWindow sampleWindow = SampleWindow.values()[averageSpinner.getSelectedItemPosition()];
        indicatorView.setSamplesToAverage(sampleWindow.getSampleCount());

        levelSeekBar.setMax(selectedSensitivity.getLevel());
        activity.setDefaultName(buildDefaultName(activity, sampleWindow,
                levelSeekBar.getProgress()));
    }

    @Override
    public void addView(ConditionActivity activity, LinearLayout root) {
        // Only resets the live indicator; selections were set in createView.
        SoundLevelIndicatorView indicatorView = (SoundLevelIndicatorView) root.findViewById(R.id.sound_level_indicator_view);
        indicatorView.reset();
    }

    @Override
    public void addViewForEdit(ConditionActivity activity, LinearLayout root, Condition2 condition) {
        SoundLevelIndicatorView indicatorView = (SoundLevelIndicatorView) root.findViewById(R.id.sound_level_indicator_view);
        indicatorView.reset();
    }

    @Override
    public void updateView(ConditionActivity activity, LinearLayout root, Condition2 condition) {
        final Spinner averageSpinner = (Spinner) root.findViewById(R.id.sound_level_average_spinner);
        final Spinner sensitivitySpinner = (Spinner) root.findViewById(R.id.sound_level_sensitivity_spinner);
        final SeekBar levelSeekBar = (SeekBar) root.findViewById(R.id.sound_level_seek_bar);
        final SoundLevelIndicatorView indicatorView = (SoundLevelIndicatorView) root.findViewById(R.id.sound_level_indicator_view);

        // Finds the widgets again by id and runs the same refresh as a spinner change.
        updateIndicator(indicatorView, activity, averageSpinner, sensitivitySpinner, levelSeekBar);
    }

    @Override
    public void readFromView(ViewGroup root) {
        Spinner averageSpinner = (Spinner) root.findViewById(R.id.sound_level_average_spinner);
        Spinner sensitivitySpinner = (Spinner) root.findViewById(R.id.sound_level_sensitivity_spinner);
        SeekBar levelSeekBar = (SeekBar) root.findViewById(R.id.sound_level_seek_bar);

        // Copies widgets back by ordinal; the threshold is whatever the seek bar holds, already
        // capped at the selected sensitivity's maximum.
        sampleWindow = SampleWindow.values()[averageSpinner.getSelectedItemPosition()];
        sensitivity = Sensitivity.values()[sensitivitySpinner.getSelectedItemPosition()];
        soundLevel = levelSeekBar.getProgress();
    }

    @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {
        // Equal only for the exact same class, equal base state and the same window, sensitivity
        // and threshold; hashCode mixes these three into the base hash.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SoundLevelCondition that = (SoundLevelCondition) o;

        if (soundLevel != that.soundLevel) return false;
        if (sampleWindow != that.sampleWindow) return false;
        if (sensitivity != that.sensitivity) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sampleWindow.hashCode();
        result = 31 * result + sensitivity.hashCode();
        result = 31 * result + soundLevel;
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds SOUND_LEVEL, the variable postLevel writes, to the set from the base class.
        Set<SettingKey> requiredCapabilities = super.getVariables();
        requiredCapabilities.add(Variables.SOUND_LEVEL);
        return requiredCapabilities;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup root) {
        // RECORD_AUDIO is required regardless of root.
        return new RequiredPermissions(Permission.RECORD_AUDIO);
    }

    // Duration is in milliseconds and also sets the timeout in execute.
    enum SampleWindow {

        SECOND_1(1000),
        SECOND_5(5000),
        SECOND_10(10000);

        private int duration;

        SampleWindow(int duration) {
            this.duration = duration;
        }

        public int getSampleCount() {
            // Count of RMS values to average: duration * 43 / 1000 with integer division gives 43,
            // 215 and 430 for the three windows, and max keeps it at least 1.
            return Math.max(1, duration * 43 / 1000); // each sample represents 23 ms of sound
        }

        public int getDuration() {
            return duration;
        }
    }

    // Each level is the RMS scale used as the seek bar maximum and the indicator's full scale;
    // higher sensitivity means a smaller range, from 32767 for VERY_LOW down to 50 for VERY_HIGH.
    private enum Sensitivity {

        VERY_LOW(Short.MAX_VALUE),
        LOW(10000),
        MEDIUM(1000),
        HIGH(200),
        VERY_HIGH(50);

        private int level;

        Sensitivity(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }
}
