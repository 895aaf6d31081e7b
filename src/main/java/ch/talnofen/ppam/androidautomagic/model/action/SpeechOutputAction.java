/*
 * Configures and runs a flow action that speaks text through the shared text-to-speech manager. At
 * run time, execute resolves flow variables in the text, pitch and rate on a background task, then
 * queues a speech task that reports the outcome back to the flow. The editor path is ordered:
 * createEditorView fills the widgets and launches an engine data check with request code 1,
 * onActivityResult turns the returned voices into the locale spinner, and readEditorView copies
 * widget state back into the fields. writeXml and readXml persist the same fields as child
 * elements, and equals, hashCode and matchesFilter cover them as well.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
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
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AudioFocusMode;
import ch.talnofen.ppam.androidautomagic.model.AudioStreamType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocaleUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.TextToSpeechManager;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SpeechOutputAction extends Action {

  private static final Logger LOG = Logger.getLogger(SpeechOutputAction.class.getName());

  /**
   * Stream used for playback; editor spinners map positions to enum ordinals, so the spinner order
   * must match AudioStreamType.values().
   */
  private AudioStreamType audioStreamType = AudioStreamType.MUSIC;
  /**
   * Raw text as typed, which may hold flow variables; they are resolved only when the action
   * executes.
   */
  private String text = "";
  /**
   * Chosen voice locale; the editor reads it to preselect the matching entry once the engine's
   * voice list arrives.
   */
  private Locale locale = Locale.getDefault();
  /**
   * Locales parsed from the engine check result, in the same order as the locale spinner entries,
   * so a spinner position indexes this list directly.
   */
  private ArrayList<Locale> availableLocales = new ArrayList<Locale>();
  private boolean usePitch = true;
  /**
   * Kept as text rather than a number because it can contain variables; at run time it is resolved
   * and parsed, falling back to 1 when parsing fails.
   */
  private String pitch = "1";
  private boolean useSpeechRate = true;
  /**
   * Same handling as pitch: resolved and parsed at run time, with 1 as the fallback.
   */
  private String speechRate = "1";

  /**
   * The editor keeps this and networkSynthesis from both being checked at once.
   */
  private boolean embeddedSynthesis = false;
  private boolean networkSynthesis = false;
  private boolean showStopSpeechNotification = true;
  private boolean requestAudioFocus = false;
  /**
   * Only shown in the editor while requestAudioFocus is checked, but it is always saved and
   * compared.
   */
  private AudioFocusMode audioFocusType = AudioFocusMode.TRANSIENT;


  /**
   * Receives the engine data check result: a non-null result intent stops the shared manager, and
   * a null one cancels everything queued in it.
   */
  public static void onTtsCheckResult(Intent data) {
    if (data != null) {
      TextToSpeechManager.INSTANCE.stop();
    } else {
      TextToSpeechManager.INSTANCE.cancelAll();
    }
  }

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, text);
  }

  /**
   * Formats the localized default name around the given text, so the editor can refresh the name
   * from unsaved input while getDefaultName uses the stored text.
   */
  private String buildDefaultName(Context context, String textValue) {
    return context.getResources().getString(R.string.action_speech_output_default_name, textValue);
  }

  @Override
  public void execute(Flow flow, FlowContext context, FlowConnection previousFlowConnection, FlowItem sourceFlowItem, ExecutionContext executionContext) {
    ActionManagerService actionManagerService = executionContext.getActionManager();

    new BackgroundTask2() {
      public String resolvedText;
      public Double resolvedPitch;
      public Double resolvedRate;

      @Override
      public Object doInBackground() {
        return resolveValues();
      }

      public Void resolveValues() {
        this.resolvedText = VariableResolver.formatWithFlowContext(context, text);
        // When pitch or rate is disabled, the resolved value stays null and the speech task
        // receives null for it. For example, a pitch of "abc" after resolution becomes 1.0.
        if (usePitch) {
          this.resolvedPitch = EditTextValidator.parseDoubleOrDefault(VariableResolver.formatWithFlowContext(context, pitch), 1d);
        }
        if (useSpeechRate) {
          this.resolvedRate = EditTextValidator.parseDoubleOrDefault(VariableResolver.formatWithFlowContext(context, speechRate), 1d);
        }
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          getResult();
          // The speech task carries the flow, connection and source item so that the flow can be
          // continued once speaking ends; the hash of the action name is also passed along.
          TextToSpeechManager.SpeechTask ttsThread = new TextToSpeechManager.SpeechTask(audioStreamType,
              locale,
              resolvedPitch,
              resolvedRate,
              embeddedSynthesis,
              networkSynthesis,
              showStopSpeechNotification,
              resolvedText,
              actionManagerService,
              flow,
              context,
              previousFlowConnection,
              (ActionElement) sourceFlowItem,
              SpeechOutputAction.this,
              executionContext,
              getName().hashCode(),
              requestAudioFocus,
              audioFocusType);
          // A boolean preference, false unless set, is read here and passed with the task to the
          // manager's queue.
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(actionManagerService);
          TextToSpeechManager.INSTANCE.enqueue(ttsThread, sp.getBoolean("speech_output_delay_workaround", false));

        } catch (Throwable th) {
          if (LOG.isLoggable(Level.SEVERE)) {
            LOG.log(Level.SEVERE, LogFormatter.format(flow, SpeechOutputAction.this) + " failed", th);
          }
          flow.actionFinished(context, previousFlowConnection, (ActionElement) sourceFlowItem, SpeechOutputAction.this, th, executionContext);
        }
      }
    }.start();
  }

  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean ignoreIds)
      throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "audioStreamType").text(audioStreamType.name()).endTag("", "audioStreamType");
    serializer.startTag("", "text").text(text).endTag("", "text");
    // Locale.toString yields an underscore form such as en_US, which readXml parses back with the
    // underscore-aware parser.
    serializer.startTag("", "locale").text(locale.toString()).endTag("", "locale");
    serializer.startTag("", "usePitch").text(String.valueOf(usePitch)).endTag("", "usePitch");
    serializer.startTag("", "pitch").text(String.valueOf(pitch)).endTag("", "pitch");
    serializer.startTag("", "useSpeechRate").text(String.valueOf(useSpeechRate)).endTag("", "useSpeechRate");
    serializer.startTag("", "speechRate").text(String.valueOf(speechRate)).endTag("", "speechRate");
    serializer.startTag("", "embeddedSynthesis").text(String.valueOf(embeddedSynthesis)).endTag("", "embeddedSynthesis");
    serializer.startTag("", "networkSynthesis").text(String.valueOf(networkSynthesis)).endTag("", "networkSynthesis");
    serializer.startTag("", "showStopSpeechNotification").text(String.valueOf(showStopSpeechNotification)).endTag("", "showStopSpeechNotification");
    serializer.startTag("", "requestAudioFocus").text(String.valueOf(requestAudioFocus)).endTag("", "requestAudioFocus");
    serializer.startTag("", "audioFocusType").text(audioFocusType.name()).endTag("", "audioFocusType");
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState)
      throws IOException, XmlPullParserException {

    String tagName = null;
    int evt = parser.next();
    while (evt != XmlPullParser.END_DOCUMENT) {
      switch (evt) {
      case XmlPullParser.START_TAG:
        tagName = parser.getName();
        break;
      case XmlPullParser.TEXT:
        // This local shadows the text field, so the text element is assigned through this.text.
        String text = parser.getText();
        if (tagName != null) {
          if ("useDefaultName".equals(tagName)) {
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(tagName)) {
            name = text;
          } else if ("audioStreamType".equals(tagName)) {
            audioStreamType = AudioStreamType.valueOf(text);
          } else if ("text".equals(tagName)) {
            this.text = text;
          } else if ("locale".equals(tagName)) {
            locale = LocaleUtils.parseLocaleWithUnderscores(text);
          } else if ("usePitch".equals(tagName)) {
            usePitch = Boolean.parseBoolean(text);
          } else if ("pitch".equals(tagName)) {
            pitch = text;
          } else if ("useSpeechRate".equals(tagName)) {
            useSpeechRate = Boolean.parseBoolean(text);
          } else if ("speechRate".equals(tagName)) {
            speechRate = text;
          } else if ("embeddedSynthesis".equals(tagName)) {
            embeddedSynthesis = Boolean.parseBoolean(text);
          } else if ("networkSynthesis".equals(tagName)) {
            networkSynthesis = Boolean.parseBoolean(text);
          } else if ("showStopSpeechNotification".equals(tagName)) {
            showStopSpeechNotification = Boolean.parseBoolean(text);
          } else if ("requestAudioFocus".equals(tagName)) {
            requestAudioFocus = Boolean.parseBoolean(text);
          } else if ("audioFocusType".equals(tagName)) {
            audioFocusType = AudioFocusMode.valueOf(text);
          }
        }
        break;
      case XmlPullParser.END_TAG:
        if ("action".equals(parser.getName())) {
          return;
        }
        // Clearing the name on every end tag stops whitespace between elements from being assigned
        // to the tag that just closed.
        tagName = null;
        break;
      }
      evt = parser.next();
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, final ViewGroup contentView, final ActionConfig actionConfig) {
    LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_speech_output, contentView);

    final Spinner audioStreamTypeSpinner = (Spinner) contentView.findViewById(R.id.audio_stream_type_spinner);
    // The prefix is handed to the spinner helper together with the enum class; the selections
    // below assume that spinner positions equal enum ordinals.
    SpinnerUtils.populateEnumSpinner(actionActivity, audioStreamTypeSpinner, "AudioStreamType.", AudioStreamType.class);
    final EditText textEditText = (EditText) contentView.findViewById(R.id.text_edit_text);
    final CheckBox usePitchCheckBox = (CheckBox) contentView.findViewById(R.id.use_pitch_check_box);
    final EditText pitchEditText = (EditText) contentView.findViewById(R.id.pitch_edit_text);
    final Button pitchButton = (Button) contentView.findViewById(R.id.pitch_button);
    final CheckBox useSpeechRateCheckBox = (CheckBox) contentView.findViewById(R.id.use_speech_rate_check_box);
    final EditText speechRateEditText = (EditText) contentView.findViewById(R.id.speech_rate_edit_text);
    final Button speechRateButton = (Button) contentView.findViewById(R.id.speech_rate_button);

    final CheckBox embeddedSynthesisCheckBox = (CheckBox) contentView.findViewById(R.id.embedded_synthesis_check_box);
    final CheckBox networkSynthesisCheckBox = (CheckBox) contentView.findViewById(R.id.network_synthesis_check_box);
    final CheckBox showStopSpeechNotificationCheckBox = (CheckBox) contentView.findViewById(R.id.show_stop_speech_notification_check_box);
    final CheckBox requestAudioFocusCheckBox = (CheckBox) contentView.findViewById(R.id.request_audio_focus_check_box);
    final Spinner audioFocusTypeSpinner = (Spinner) contentView.findViewById(R.id.audio_focus_type_spinner);
    SpinnerUtils.populateEnumSpinner(actionActivity, audioFocusTypeSpinner, "AudioFocusType.", AudioFocusMode.class);

    // The locale cannot be shown yet because the locale spinner is filled only after the engine
    // check returns. Storing it in this instance lets onActivityResult preselect it.
    if (actionConfig instanceof SpeechOutputAction) {
      SpeechOutputAction config = (SpeechOutputAction) actionConfig;
      audioStreamTypeSpinner.setSelection(config.audioStreamType.ordinal());
      textEditText.setText(String.valueOf(config.text));
      locale = config.locale;
      usePitchCheckBox.setChecked(config.usePitch);
      pitchEditText.setText(config.pitch);
      useSpeechRateCheckBox.setChecked(config.useSpeechRate);
      speechRateEditText.setText(config.speechRate);

      embeddedSynthesisCheckBox.setChecked(config.embeddedSynthesis);
      networkSynthesisCheckBox.setChecked(config.networkSynthesis);
      showStopSpeechNotificationCheckBox.setChecked(config.showStopSpeechNotification);
      requestAudioFocusCheckBox.setChecked(config.requestAudioFocus);
      audioFocusTypeSpinner.setSelection(config.audioFocusType.ordinal());
    } else {
      audioStreamTypeSpinner.setSelection(AudioStreamType.MUSIC.ordinal());
      textEditText.setText("");
      usePitchCheckBox.setChecked(true);
      pitchEditText.setText("1.0");
      useSpeechRateCheckBox.setChecked(true);
      speechRateEditText.setText("1.0");

      embeddedSynthesisCheckBox.setChecked(false);
      networkSynthesisCheckBox.setChecked(false);
      showStopSpeechNotificationCheckBox.setChecked(false);
      requestAudioFocusCheckBox.setChecked(false);
      audioFocusTypeSpinner.setSelection(AudioFocusMode.TRANSIENT.ordinal());
    }

    // Applies the enabled state once for the initial checkbox values; the listeners below keep it
    // current afterwards.
    updateEnabledState(usePitchCheckBox, pitchEditText, pitchButton, useSpeechRateCheckBox, speechRateEditText, speechRateButton, requestAudioFocusCheckBox, audioFocusTypeSpinner);

    // Points the activity's volume keys at the selected stream, and the spinner listener repeats
    // this on every change.
    actionActivity.setVolumeControlStream(AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()].getStreamType());

    ScriptHelper.attach(actionActivity.getApplicationContext(), textEditText);

    // Each edit of the text recomputes the suggested default name from the current input.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, textEditText.getText().toString()));
      }
    };

    audioStreamTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        actionActivity.setVolumeControlStream(AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()].getStreamType());
      }

      public void onNothingSelected(AdapterView<?> arg0) {
        // ignore
      }
    });
    textEditText.addTextChangedListener(textWatcher);
    actionActivity.setDefaultName(buildDefaultName(actionActivity, textEditText.getText().toString()));

    // When the shared engine exists, its default engine package is targeted directly. Otherwise, a
    // temporary engine is created only to learn the default package.
    TextToSpeech speechEngine = TextToSpeechManager.INSTANCE.getEngine();
    if (speechEngine != null) {
      String defaultEngine = speechEngine.getDefaultEngine();
      Intent checkIntent = new Intent();
      checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
      checkIntent.setPackage(defaultEngine);
      // If the default engine cannot handle the check intent, the package is cleared and the
      // intent is sent again through the helper, letting any engine answer.
      try {
        actionActivity.startActivityForResult(checkIntent, 1);
      } catch (Exception e) {

        if (LOG.isLoggable(Level.SEVERE)) {
          LOG.log(Level.SEVERE, "Default TTS engine '" + defaultEngine + "' could not handle intent. Trying without package.", e);
        }
        checkIntent.setPackage(null);
        ActivityLauncher.startActivityForResultSafely(actionActivity, checkIntent, 1);
      }
    } else {
      // The one-element array lets the init listener reach the engine instance, which is assigned
      // only after the constructor returns.
      final TextToSpeech[] speechHolder = new TextToSpeech[1];
      TextToSpeech ttse = new TextToSpeech(actionActivity, new TextToSpeech.OnInitListener() {
        public void onInit(int status) {
          if (status == TextToSpeech.ERROR) {
            DialogUtils.showValidationDialog(actionActivity, actionActivity.getString(R.string.could_not_initialise_tts_engine));
          } else {
            final String defaultEngine = speechHolder[0].getDefaultEngine();
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            try {
              // The temporary engine is shut down, and its reference dropped, before the check is
              // launched, since it was needed only for the package name. A shutdown failure is
              // logged and the check still proceeds.
              speechHolder[0].shutdown();
            } catch (Exception e) {
              if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Shutting down the TTS engine failed.", e);
              }
            }
            speechHolder[0] = null;
            checkIntent.setPackage(defaultEngine);
            try {
              actionActivity.startActivityForResult(checkIntent, 1);
            } catch (Exception e) {
              if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Default TTS engine '" + defaultEngine + "' could not handle intent. Trying without package.", e);
              }
              checkIntent.setPackage(null);
              ActivityLauncher.startActivityForResultSafely(actionActivity, checkIntent, 1);
            }
          }
        }
      });
      speechHolder[0] = ttse;
    }

    // Pitch and rate accept script input, and their validators allow any double and pass true as
    // the last argument.
    ScriptHelper.attach(actionActivity.getApplicationContext(), pitchEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), speechRateEditText);
    pitchEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        EditTextValidator.validateDoubleText(pitchEditText, -Double.MAX_VALUE, Double.MAX_VALUE, true);
      }
    });
    speechRateEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        EditTextValidator.validateDoubleText(speechRateEditText, -Double.MAX_VALUE, Double.MAX_VALUE, true);
      }
    });

    // One listener serves all three checkboxes, since each change only requires recomputing the
    // enabled and visible states.
    CompoundButton.OnCheckedChangeListener usePitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateEnabledState(usePitchCheckBox, pitchEditText, pitchButton, useSpeechRateCheckBox, speechRateEditText, speechRateButton, requestAudioFocusCheckBox, audioFocusTypeSpinner);
      }
    };
    usePitchCheckBox.setOnCheckedChangeListener(usePitchChangeListener);
    useSpeechRateCheckBox.setOnCheckedChangeListener(usePitchChangeListener);
    requestAudioFocusCheckBox.setOnCheckedChangeListener(usePitchChangeListener);

    pitchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Resources resources = actionActivity.getResources();
        // Keys are the values written into the field, and the strings are the labels shown. The
        // current text is passed so the dialog can mark a matching entry.
        HashMap<String, String> optionsMap = new HashMap<String, String>();
        optionsMap.put("0.5", resources.getString(R.string.tts_pitch_low));
        optionsMap.put("1.0", resources.getString(R.string.tts_pitch_normal));
        optionsMap.put("2.0", resources.getString(R.string.tts_pitch_high));
        SelectionDialogs.showMapSingleSelectDialog(actionActivity, pitchEditText, resources.getString(R.string.select_value_title), optionsMap,
            pitchEditText.getText().toString());
      }
    });
    speechRateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Resources resources = actionActivity.getResources();
        HashMap<String, String> optionsMap = new HashMap<String, String>();
        optionsMap.put("0.5", resources.getString(R.string.tts_rate_very_slow));
        optionsMap.put("0.75", resources.getString(R.string.tts_rate_slow));
        optionsMap.put("1.0", resources.getString(R.string.tts_rate_normal));
        optionsMap.put("1.5", resources.getString(R.string.tts_rate_fast));
        optionsMap.put("2.0", resources.getString(R.string.tts_rate_faster));
        optionsMap.put("2.5", resources.getString(R.string.tts_rate_very_fast));
        optionsMap.put("3.0", resources.getString(R.string.tts_rate_rapid));
        optionsMap.put("3.5", resources.getString(R.string.tts_rate_very_rapid));
        optionsMap.put("4.0", resources.getString(R.string.tts_rate_fastest));
        SelectionDialogs.showMapSingleSelectDialog(actionActivity, speechRateEditText, resources.getString(R.string.select_value_title), optionsMap,
            speechRateEditText.getText().toString());
      }
    });
    // Keeps the embedded and network options exclusive: checking one unchecks the other. The
    // unchecking calls this listener again with b false, which does nothing, so the calls stop
    // there.
    CompoundButton.OnCheckedChangeListener synthesisChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @SuppressWarnings("ConstantConditions")
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
          if (compoundButton == networkSynthesisCheckBox && embeddedSynthesisCheckBox.isChecked()) {
            embeddedSynthesisCheckBox.setChecked(false);
          } else if (compoundButton == embeddedSynthesisCheckBox && networkSynthesisCheckBox.isChecked()) {
            networkSynthesisCheckBox.setChecked(false);
          }
        }
      }
    };
    embeddedSynthesisCheckBox.setOnCheckedChangeListener(synthesisChangeListener);
    networkSynthesisCheckBox.setOnCheckedChangeListener(synthesisChangeListener);

  }

  /**
   * Pitch and rate widgets follow their checkboxes. The focus type spinner is made INVISIBLE
   * rather than removed, so the layout keeps its space.
   */
  private void updateEnabledState(CheckBox usePitchCheckBox, EditText pitchEditText, Button pitchButton, CheckBox useSpeechRateCheckBox, EditText speechRateEditText,
                                  Button speechRateButton, CheckBox requestAudioFocusCheckBox, Spinner audioFocusTypeSpinner) {
    pitchEditText.setEnabled(usePitchCheckBox.isChecked());
    pitchButton.setEnabled(usePitchCheckBox.isChecked());
    speechRateEditText.setEnabled(useSpeechRateCheckBox.isChecked());
    speechRateButton.setEnabled(useSpeechRateCheckBox.isChecked());
    audioFocusTypeSpinner.setVisibility(requestAudioFocusCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void onActivityResult(ActionActivity actionActivity, ViewGroup contentView, int requestCode, int resultCode, Intent data) {

    if (data != null) {
      if (LOG.isLoggable(Level.INFO)) {
        Bundle extras = data.getExtras();
        LOG.log(Level.INFO, " Bundle: " + ObjectDumper.describeBundle(extras) + " resultCode: " + resultCode);
      }
    }
    if (data != null && requestCode == 1) {
      // A voice entry that fails to parse is logged and skipped. The list therefore stays aligned
      // with the spinner, though it may be shorter than the engine's list.
      final ArrayList<String> availableVoicesList = data.getStringArrayListExtra("availableVoices");
      availableLocales = new ArrayList<Locale>();
      if (availableVoicesList != null) {
        for (String availableVoice : availableVoicesList) {
          try {
            availableLocales.add(LocaleUtils.parseLocale(availableVoice));
          } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
              LOG.log(Level.SEVERE, "Could not convert locale definition '" + availableVoice + "'", e);
            }
          }
        }
      }
      final String[] availableLocaleNames = new String[availableLocales.size()];
      for (int i = 0; i < availableLocaleNames.length; i++) {
        availableLocaleNames[i] = availableLocales.get(i).getDisplayName();
      }

      final Spinner localeSpinner = (Spinner) contentView.findViewById(R.id.speech_locale_spinner);

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionActivity, android.R.layout.simple_spinner_item, availableLocaleNames);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      localeSpinner.setAdapter(adapter);

      // Keeps the stored locale when the engine offers it; otherwise the first voice is
      // preselected. With no voices at all, no selection is made.
      int currentSelection = availableLocales.indexOf(locale);
      if (currentSelection != -1) {
        localeSpinner.setSelection(currentSelection);
      } else {
        if (availableLocales.size() > 0) {
          localeSpinner.setSelection(0);
        }
      }
      // An empty list, whether the extra was missing or every entry failed to parse, leads to the
      // prompt to install voice data.
      if (availableLocales.isEmpty()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(actionActivity);
        builder.setTitle(R.string.install_tts_data_title).setMessage(R.string.install_tts_data_message).setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                ActivityLauncher.startActivitySafely(actionActivity, installIntent);
              }
            }).create().show();
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup contentView) {
    final EditText textEditText = (EditText) contentView.findViewById(R.id.text_edit_text);
    text = textEditText.getText().toString();
    Spinner localeSpinner = (Spinner) contentView.findViewById(R.id.speech_locale_spinner);
    // The locale changes only when the spinner has a selection and voices are loaded. If the
    // engine check never returned, the earlier locale is kept.
    if (localeSpinner.getSelectedItemId() != -1L && !availableLocales.isEmpty()) {
      locale = availableLocales.get(localeSpinner.getSelectedItemPosition());
    }
    final Spinner audioStreamTypeSpinner = (Spinner) contentView.findViewById(R.id.audio_stream_type_spinner);
    // Spinner position is used as the enum ordinal, as in the editor setup.
    audioStreamType = AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()];
    final CheckBox usePitchCheckBox = (CheckBox) contentView.findViewById(R.id.use_pitch_check_box);
    usePitch = usePitchCheckBox.isChecked();
    final EditText pitchEditText = (EditText) contentView.findViewById(R.id.pitch_edit_text);
    pitch = pitchEditText.getText().toString();
    final CheckBox useSpeechRateCheckBox = (CheckBox) contentView.findViewById(R.id.use_speech_rate_check_box);
    useSpeechRate = useSpeechRateCheckBox.isChecked();
    final EditText speechRateEditText = (EditText) contentView.findViewById(R.id.speech_rate_edit_text);
    speechRate = speechRateEditText.getText().toString();

    final CheckBox networkSynthesisCheckBox = (CheckBox) contentView.findViewById(R.id.network_synthesis_check_box);
    networkSynthesis = networkSynthesisCheckBox.isChecked();
    final CheckBox embeddedSynthesisCheckBox = (CheckBox) contentView.findViewById(R.id.embedded_synthesis_check_box);
    embeddedSynthesis = embeddedSynthesisCheckBox.isChecked();
    final CheckBox showStopSpeechNotificationCheckBox = (CheckBox) contentView.findViewById(R.id.show_stop_speech_notification_check_box);
    showStopSpeechNotification = showStopSpeechNotificationCheckBox.isChecked();
    final CheckBox requestAudioFocusCheckBox = (CheckBox) contentView.findViewById(R.id.request_audio_focus_check_box);
    requestAudioFocus = requestAudioFocusCheckBox.isChecked();
    final Spinner audioFocusTypeSpinner = (Spinner) contentView.findViewById(R.id.audio_focus_type_spinner);
    audioFocusType = AudioFocusMode.values()[audioFocusTypeSpinner.getSelectedItemPosition()];
  }

  @SuppressWarnings("SimplifiableIfStatement")
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SpeechOutputAction that = (SpeechOutputAction) o;

    if (embeddedSynthesis != that.embeddedSynthesis) return false;
    if (networkSynthesis != that.networkSynthesis) return false;
    if (requestAudioFocus!= that.requestAudioFocus) return false;
    if (showStopSpeechNotification != that.showStopSpeechNotification) return false;
    if (usePitch != that.usePitch) return false;
    if (useSpeechRate != that.useSpeechRate) return false;
    if (audioFocusType != that.audioFocusType) return false;
    if (audioStreamType != that.audioStreamType) return false;
    if (!locale.equals(that.locale)) return false;
    if (!pitch.equals(that.pitch)) return false;
    if (!speechRate.equals(that.speechRate)) return false;
    if (!text.equals(that.text)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the same fields that equals compares into the hash, each step multiplying by 31, so
    // equal actions hash alike.
    int result = super.hashCode();
    result = 31 * result + audioStreamType.hashCode();
    result = 31 * result + text.hashCode();
    result = 31 * result + locale.hashCode();
    result = 31 * result + (usePitch ? 1 : 0);
    result = 31 * result + pitch.hashCode();
    result = 31 * result + (useSpeechRate ? 1 : 0);
    result = 31 * result + speechRate.hashCode();
    result = 31 * result + (embeddedSynthesis ? 1 : 0);
    result = 31 * result + (networkSynthesis ? 1 : 0);
    result = 31 * result + (showStopSpeechNotification ? 1 : 0);
    result = 31 * result + (requestAudioFocus ? 1 : 0);
    result = 31 * result + audioFocusType.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    // Name, text, pitch and speech rate are the values a filter string can match.
    return matcher.matches(getName(), text, pitch, speechRate);
  }
}
