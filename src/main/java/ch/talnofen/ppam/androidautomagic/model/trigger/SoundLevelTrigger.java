/*
 * Runs flows when the microphone's sound level rises past a threshold, and provides the trigger's
 * settings screen and XML form. register attaches this object as a listener to the MIC audio
 * recorder and creates a Handler. onAudioData collects samples into sampleBuffer, turns each full
 * block into an RMS level and feeds it to levelAverager. It then compares the averaged level with
 * soundLevel and posts flow execution to the handler when the level crosses upward. The saved
 * settings average, sensitivity and soundLevel are shared by writeXml/readXml, the settings-view
 * methods and equals/hashCode, and the views map spinner positions to enum constants through
 * values().
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagiclib.util.SoundLevelIndicatorView;
import ch.talnofen.ppam.androidautomagic.util.ManagerRegistry;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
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

public class SoundLevelTrigger extends Trigger implements AudioRecorderListener {

    private static final Logger logger = Logger.getLogger(SoundLevelTrigger.class.getName());

    /**
     * Samples received since the last level calculation; reset to 0 in register and each time it
     * reaches the sample buffer's capacity.
     */
    private int sampleCount;

    /**
     * Saved setting choosing how many level values are averaged before the threshold check; NO
     * averages a single value.
     */
    private SoundLevelAverage average = SoundLevelAverage.NO;
    
    /**
     * Created in register on the registering thread and set to null in unregister; flow execution
     * is posted to it, so the flows run on that thread instead of inside the audio callback.
     */
    private Handler handler;
    
    /**
     * Saved setting that bounds the threshold slider and the indicator view; onAudioData never
     * reads it.
     */
    private SoundLevelSensitivity sensitivity = SoundLevelSensitivity.MEDIUM;
    /**
     * Previous averaged level, used for upward-crossing detection; starts at 0.
     */
    private double lastLevel;
    /**
     * Default threshold is two thirds of the MEDIUM bound: 1000 * 2 / 3 = 666 in integer
     * arithmetic; it must follow sensitivity because field initialisers run in declaration order.
     */
    private int soundLevel = sensitivity.getMaxLevel() * 2 / 3;
    
    private ShortSampleBuffer sampleBuffer = new ShortSampleBuffer(1024,1024);
    /**
     * Holds average.getSampleCount() levels; register rebuilds it, so a changed average setting
     * takes effect at the next registration.
     */
    private FloatSampleBuffer levelAverager = new FloatSampleBuffer(average.getSampleCount(), 0);

    /**
     * Returns a warning Disclaimer when the device reports no microphone feature, otherwise an
     * informational one.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean hasMicrophone = packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        if (!hasMicrophone) {
            return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_microphone));
        }

        return new Disclaimer(DisclaimerType.INFO, context.getString(R.string.trigger_high_power_consumption));
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, average, soundLevel);
    }

    /**
     * Takes the average and level as parameters, so the settings view can build a name from the
     * widgets' unsaved values; the label key is built from the enum constant's name().
     */
    private String buildDefaultName(Context context, SoundLevelAverage soundLevelAverage, int soundLevel) {
        Resources resources = context.getResources();
        
        return resources.getString(R.string.trigger_sound_level_default_name,
                String.valueOf(soundLevel),
                LocalizedLabels.getLabel("SoundLevelAverage.default_name." + soundLevelAverage.name()));
    }

    /**
     * Always returns true. The averager and sample counter are reset, and the handler is created
     * before the listener is added, so the first audio callback finds empty buffers and a live
     * handler.
     */
    @Override
    public boolean register(ActionManagerService actionManagerService) {
        levelAverager = new FloatSampleBuffer(average.getSampleCount(), 0);
        
        AudioRecorder audioRecorder = ManagerRegistry.INSTANCE.getHandler(actionManagerService, AudioSource.MIC);
        handler = new Handler();
        sampleCount = 0;
        audioRecorder.addListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Removes the listener, then clears handler, so any level crossing reported afterwards is not
     * posted.
     */
    @Override
    public void unregister(ActionManagerService actionManagerService) {
        AudioRecorder audioRecorder = ManagerRegistry.INSTANCE.getHandler(actionManagerService, AudioSource.MIC);
        audioRecorder.removeListener(this);
        handler = null;

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onAudioData(short[] samples, int offset, int count) {
        // Samples are appended on every call; the level is computed only once enough samples have
        // arrived to fill the buffer.
        sampleBuffer.add(samples, offset, count);
        sampleCount += count;
        
        // The counter restarts at 0 rather than keeping any overshoot past the capacity.
        if (sampleCount >= sampleBuffer.getCapacity()) {
            sampleCount = 0;
            
            if (sampleBuffer.isReady()) {
                double level = SoundLevelCalculator.calculateRms(sampleBuffer);
                // With SECOND_1 the averager holds 1000 * 43 / 1000 = 43 levels, so the first
                // comparison needs 43 computed levels.
                levelAverager.add((float) level);

                if (levelAverager.isReady()) {
                    float newLevel = levelAverager.getAverage();

                    // fire only when the level crosses the threshold upwards
                    if ((lastLevel < soundLevel) && (newLevel >= soundLevel)) {
                        onSoundLevelReached(newLevel);
                    }

                    // Stored after every averaged result, fired or not, so a level that stays
                    // above the threshold fires again only after first dropping below it.
                    lastLevel = newLevel;
                }
            }
        }

    }

    /**
     * Only the failed state is acted on: the trigger stops listening and the user gets a
     * notification; other states are ignored.
     */
    @Override
    public void onRecordingError(AudioRecorder audioRecorder) {
        // state 3: recording failed
        if (audioRecorder.getState() == 3) {
            unregister(ActionManagerHolder.getService());

            ActionManagerService actionManagerService = ActionManagerHolder.getService();
            actionManagerService.showNotification(actionManagerService.getString(R.string.error_title),
                    actionManagerService.getString(R.string.recording_failed_microphone_might_be_used_by_another_app),
                    null, -1);
        }
    }

    /**
     * Averaging windows. Spinner positions map to ordinal() and writeXml stores name(), so
     * reordering or renaming constants changes both the spinner mapping and how saved XML is read.
     */
    private enum SoundLevelAverage {

        NO(0), 
        SECOND_1(1000), 
        SECOND_5(5000), 
        SECOND_10(10_000);

        private int durationMillis;

        SoundLevelAverage(int durationMillis) {
            this.durationMillis = durationMillis;
        }
        
        // number of level values to average over the configured duration, at least one
        public int getSampleCount() {
            // Example: SECOND_5 gives 5000 * 43 / 1000 = 215; NO gives 0, which Math.max raises to
            // 1.
            return Math.max(1, durationMillis * 43 / 1000);
        }
    }

    /**
     * Upper bound of the threshold slider and indicator; a higher sensitivity has a smaller bound,
     * from 32767 for VERY_LOW down to 50 for VERY_HIGH.
     */
    private enum SoundLevelSensitivity {

        VERY_LOW(32767), 
        LOW(10_000), 
        MEDIUM(1000), 
        HIGH(200), 
        VERY_HIGH(50);

        private int maxLevel;

        SoundLevelSensitivity(int maxLevel) {
            this.maxLevel = maxLevel;
        }

        public int getMaxLevel() {
            return maxLevel;
        }
    }

    /**
     * Called from onAudioData on the audio callback's thread; a disabled trigger logs and returns
     * without posting anything.
     */
    private void onSoundLevelReached(final double level) {
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }

            return;
        }
        
        // Read once into a local so that an unregister nulling the field cannot cause a
        // NullPointerException between the check and post.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(SoundLevelTrigger.this) + " sound level condition reached, executing flows");
                    }

                    ActionManagerService actionManagerService = ActionManagerHolder.getService();
                    // The service is fetched when the Runnable runs, and the flows are skipped if
                    // it is null by then.
                    if (actionManagerService != null) {
                        ExecutionContext executionContext = new ExecutionContext(actionManagerService);

                        Variables variables = new Variables(actionManagerService.getGlobalVariables(), SoundLevelTrigger.this);
                        // Passes the averaged level that crossed the threshold to the flows.
                        variables.set(Variables.SOUND_LEVEL, level);

                        Trigger.executeFlows(executionContext, SoundLevelTrigger.this, variables);
                    }
                }
            });
        }

    }

    /**
     * Writes the common trigger fields, then the three settings; sensitivity precedes soundLevel,
     * which readXml's soundLevel fallback relies on.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean isInExplicitFlow) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        serializer.startTag("", "soundLevelAverage").text(average.name()).endTag("", "soundLevelAverage");
        serializer.startTag("", "soundLevelSensitivity").text(sensitivity.name()).endTag("", "soundLevelSensitivity");
        serializer.startTag("", "soundLevel").text(String.valueOf(soundLevel)).endTag("", "soundLevel");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // field holds the name of the element whose text is expected next; TEXT events with no
        // open element are ignored.
        String field = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    field = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    if (field != null) {
                        if ("useDefaultName".equals(field)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(field)) {
                            name = value;
                        } else if ("enabled".equals(field)) {
                            enabled = Boolean.parseBoolean(value);
                        } else if ("soundLevelAverage".equals(field)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // constant of the enum.
                            average = SoundLevelAverage.valueOf(value);
                        } else if ("soundLevelSensitivity".equals(field)) {
                            sensitivity = SoundLevelSensitivity.valueOf(value);
                        } else if ("soundLevel".equals(field)) {
                            // An unparsable value falls back to two thirds of the sensitivity
                            // already read, because sensitivity is written earlier in the XML.
                            soundLevel = EditTextValidator.parseIntOrDefault(value, sensitivity.getMaxLevel() * 2 / 3);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Parsing ends at the closing trigger element; any other closing tag clears
                    // field, so whitespace between elements is not assigned to a setting.
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    field = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }

    }

    /**
     * Builds the settings UI. If the given trigger is a SoundLevelTrigger, its saved values
     * preselect the widgets; otherwise defaults are used. Listeners keep the indicator, slider
     * bound and default name in step with the widgets.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup triggerLayout, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        layoutInflater.inflate(R.layout.trigger_sound_level, triggerLayout);
        
        final Spinner averageSpinner = (Spinner) triggerLayout.findViewById(R.id.sound_level_average_spinner);
        final Spinner sensitivitySpinner = (Spinner) triggerLayout.findViewById(R.id.sound_level_sensitivity_spinner);
        final SeekBar seekBar = (SeekBar) triggerLayout.findViewById(R.id.sound_level_seek_bar);
        final SoundLevelIndicatorView indicatorView = (SoundLevelIndicatorView) triggerLayout.findViewById(R.id.sound_level_indicator_view);

        SpinnerUtils.populateEnumSpinner(triggerActivity, averageSpinner, "SoundLevelAverage.", SoundLevelAverage.class);
        SpinnerUtils.populateEnumSpinner(triggerActivity, sensitivitySpinner, "SoundLevelSensitivity.", SoundLevelSensitivity.class);

        // The largest bound is set first, so setProgress below is not clamped by a smaller maximum
        // before the selected bound is applied.
        seekBar.setMax(SoundLevelSensitivity.VERY_LOW.getMaxLevel());
        
        if (trigger instanceof SoundLevelTrigger) {
            SoundLevelTrigger soundLevelTrigger = (SoundLevelTrigger) trigger;
            averageSpinner.setSelection(soundLevelTrigger.average.ordinal());
            sensitivitySpinner.setSelection(soundLevelTrigger.sensitivity.ordinal());
            seekBar.setProgress(soundLevelTrigger.soundLevel);
        } else {
            averageSpinner.setSelection(SoundLevelAverage.NO.ordinal());
            // Position 0 is the first declared constant, VERY_LOW.
            sensitivitySpinner.setSelection(0);
            // Uses this object's sensitivity field, which is MEDIUM unless changed, giving 666.
            seekBar.setProgress(sensitivity.getMaxLevel() * 2 / 3);
        }

        // Narrows the slider to the selected sensitivity's bound; SeekBar clamps a progress above
        // the new maximum.
        seekBar.setMax(SoundLevelSensitivity.values()[sensitivitySpinner.getSelectedItemPosition()].getMaxLevel());
        indicatorView.setMaxSoundLevel(SoundLevelSensitivity.values()[sensitivitySpinner.getSelectedItemPosition()].getMaxLevel());
        indicatorView.setSamplesToAverage(SoundLevelAverage.values()[averageSpinner.getSelectedItemPosition()].getSampleCount());

        // Spinner changes reapply the recorder, bounds, averaging count, slider maximum and
        // default name through updateIndicator.
        averageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateIndicator(indicatorView, triggerActivity, averageSpinner, sensitivitySpinner, seekBar);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateIndicator(indicatorView, triggerActivity, averageSpinner, sensitivitySpinner, seekBar);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Moving the slider only rebuilds the default name from the current averaging choice and
        // progress.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, SoundLevelAverage.values()[averageSpinner.getSelectedItemPosition()], seekBar.getProgress()));
            }
        });

        // Sets the name once here because no listener has fired yet for the initial selections.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, SoundLevelAverage.values()[averageSpinner.getSelectedItemPosition()], seekBar.getProgress()));

        indicatorView.setAudioRecorder(ManagerRegistry.INSTANCE.getHandler(triggerActivity.getActionManagerService(), AudioSource.MIC));
    }

    /**
     * Looks the widgets up again by id and reapplies the indicator state from the current
     * selections.
     */
    @Override
    public void updateSettingsView(TriggerActivity triggerActivity, LinearLayout triggerLayout, Trigger2 trigger) {
        Spinner averageSpinner = (Spinner) triggerLayout.findViewById(R.id.sound_level_average_spinner);
        Spinner sensitivitySpinner = (Spinner) triggerLayout.findViewById(R.id.sound_level_sensitivity_spinner);
        SeekBar seekBar = (SeekBar) triggerLayout.findViewById(R.id.sound_level_seek_bar);
        SoundLevelIndicatorView indicatorView = (SoundLevelIndicatorView) triggerLayout.findViewById(R.id.sound_level_indicator_view);
        
        updateIndicator(indicatorView, triggerActivity, averageSpinner, sensitivitySpinner, seekBar);
    }

    /**
     * Applies the selected sensitivity and averaging to the indicator and slider. The default name
     * is built after setMax, so it uses the progress after any clamping.
     */
    private void updateIndicator(SoundLevelIndicatorView indicatorView,
                                 TriggerActivity triggerActivity,
                                 Spinner averageSpinner,
                                 Spinner sensitivitySpinner,
                                 SeekBar seekBar) {
        SoundLevelSensitivity soundLevelSensitivity = SoundLevelSensitivity.values()[sensitivitySpinner.getSelectedItemPosition()];

        indicatorView.setAudioRecorder(ManagerRegistry.INSTANCE.getHandler(triggerActivity.getActionManagerService(), AudioSource.MIC));
        indicatorView.setMaxSoundLevel(soundLevelSensitivity.getMaxLevel());

        SoundLevelAverage soundLevelAverage = SoundLevelAverage.values()[averageSpinner.getSelectedItemPosition()];
        indicatorView.setSamplesToAverage(soundLevelAverage.getSampleCount());

        seekBar.setMax(soundLevelSensitivity.getMaxLevel());
        
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, soundLevelAverage, seekBar.getProgress()));
    }

    /**
     * Resets the indicator view; it reads only the indicator from the layout.
     */
    @Override
    public void createSettingsView(TriggerActivity triggerActivity, LinearLayout triggerLayout) {
        SoundLevelIndicatorView indicatorView = (SoundLevelIndicatorView) triggerLayout.findViewById(R.id.sound_level_indicator_view);
        indicatorView.reset();
    }

    /**
     * Copies the widget state into the saved fields; the averager only picks up the new averaging
     * window at the next register.
     */
    @Override
    public void saveSettingsView(ViewGroup triggerLayout) {
        Spinner averageSpinner = (Spinner) triggerLayout.findViewById(R.id.sound_level_average_spinner);
        Spinner sensitivitySpinner = (Spinner) triggerLayout.findViewById(R.id.sound_level_sensitivity_spinner);
        SeekBar seekBar = (SeekBar) triggerLayout.findViewById(R.id.sound_level_seek_bar);
        
        average = SoundLevelAverage.values()[averageSpinner.getSelectedItemPosition()];
        sensitivity = SoundLevelSensitivity.values()[sensitivitySpinner.getSelectedItemPosition()];

        soundLevel = seekBar.getProgress();
    }

    /**
     * Equality covers the superclass state plus the three saved settings; runtime state such as
     * buffers, handler and lastLevel is excluded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SoundLevelTrigger that = (SoundLevelTrigger) o;

        if (soundLevel != that.soundLevel) return false;
        if (average != that.average) return false;
        return sensitivity == that.sensitivity;
    }

    /**
     * Combines the same fields as equals, so equal triggers get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + average.hashCode();
        result = 31 * result + sensitivity.hashCode();
        result = 31 * result + soundLevel;
        return result;
    }

    /**
     * Adds SOUND_LEVEL, the value set in onSoundLevelReached, to the set returned by the
     * superclass.
     */
    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> requiredFields = super.getVariables();
        requiredFields.add(Variables.SOUND_LEVEL);
        return requiredFields;
    }

    /**
     * RECORD_AUDIO is required no matter what the configuration layout holds.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup triggerConfigurationLayout) {
        return new RequiredPermissions(Permission.RECORD_AUDIO);
    }
}
