/*
 * Asks a paired wearable for spoken input and stores the transcript in flow variables, and
 * supplies the editor, XML form and equality for that step's settings. The four settings fields
 * are filled by readXml or readEditorView, and they are read by execute, writeXml, equals,
 * hashCode and the default-name builder. execute resolves variables in the settings on a
 * background task and sends language and prompt to the chosen node. When the reply arrives, it
 * sets the operation and input variables, then hands control back to the flow with or without an
 * error. The editor mirrors the fields into views and recomputes the default name whenever the
 * device or prompt text changes.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InputSpeechWearAction extends Action {

  private static final Logger LOGGER = Logger.getLogger(InputSpeechWearAction.class.getName());

  /**
   * Device text as typed or picked; execute resolves variables in it and then uses its last path
   * segment as the node id.
   */
  private String wearDevice = "";
  private String prompt = "";

  /**
   * When false, execute sends an empty language field and the editor disables the language views;
   * the language text itself is kept either way.
   */
  private boolean defineLanguage = false;
  private String language = "";

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, wearDevice, prompt);
  }

  /**
   * Takes the texts as arguments rather than reading the fields, so the editor can preview the
   * name from unsaved view text.
   */
  private String buildDefaultName(Context context, String wearDeviceText, String promptText) {
    return context.getString(R.string.action_input_speech_wear_default_name,
        WearDeviceChooser.getFirstWearDeviceLabel(context, wearDeviceText),
        promptText);
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection element, final FlowItem elementSource,
                      final ExecutionContext executionContext) {
    // Does the request off the calling thread; onFinished reports to the flow once the reply or an
    // exception is in.
    final BackgroundTask2<String> sendRequestTask = new BackgroundTask2() {
      public String requestVoiceInput() throws IOException, InterruptedException {
        String formattedWearDevice = VariableResolver.formatWithFlowContext(flowContext, wearDevice);
        String promptFormatted = VariableResolver.formatWithFlowContext(flowContext, prompt);
        // The stored language is ignored unless defineLanguage is set, so a leftover value never
        // reaches the wearable.
        String languageFormatted = defineLanguage ? VariableResolver.formatWithFlowContext(flowContext, language) : "";

        ActionManagerService actionManager = executionContext.getActionManager();
        // Only the last path segment of the resolved device text is used as the node id.
        String nodeId = WearMessenger.getLastPathSegment(formattedWearDevice);

        Node targetNode = WearMessenger.findNodeById(actionManager, nodeId, true);

        // Language is the first field and prompt the second, e.g. language "en-US" and prompt "Say
        // it" join into one record with those two fields in that order; with defineLanguage off
        // the first field is empty. This order is part of the request format.
        byte[] body = ListParser.joinFieldsRaw(Arrays.asList(languageFormatted, promptFormatted)).getBytes();
        // Sends the body on the /getVoiceInput path and waits for the node's reply, passing 60000
        // as the wait limit.
        byte[] response = WearMessenger.sendRequestAndAwaitResponse(actionManager, targetNode, "/getVoiceInput", 60000, body);

        // Decoded with the platform default charset, the same one getBytes used for the body.
        return new String(response);
      }

      @Override
      public Object doInBackground() throws IOException, InterruptedException {
        return requestVoiceInput();
      }

      @Override
      protected void onFinished() {
        try {
          // Anything thrown here or by the cast goes to the catch below, so the flow still gets
          // told the step ended.
          String result = (String) getResult();
          // An empty reply counts as cancelled: OPERATION becomes "cancel" and INPUT_VALUE keeps
          // its old value. Any other text sets OPERATION to "ok" and stores the text as
          // INPUT_VALUE.
          if ("".equals(result)) {
            flowContext.getVariables().set(Variables.OPERATION, "cancel");
          } else {
            flowContext.getVariables().set(Variables.OPERATION, "ok");
            flowContext.getVariables().set(Variables.INPUT_VALUE, result);
          }
          flow.actionFinished(flowContext, element, (ActionElement) elementSource, InputSpeechWearAction.this, null, executionContext);
        } catch (Throwable e) {
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, InputSpeechWearAction.this) + " failed", e);
          }
          // Reports the throwable so the flow receives the failure instead of a normal finish.
          flow.actionFinished(flowContext, element, (ActionElement) elementSource, InputSpeechWearAction.this, e, executionContext);
        }
      }
    };

    sendRequestTask.start();
    // Registers the running task against this flow context in the worker registry after it has
    // started.
    WorkerRegistry.getInstance().register(flowContext, sendRequestTask);
  }

  @Override
  public void writeXml(ActionManagerService actionManager,
                         XmlSerializer serializer,
                         boolean findingDependencies) throws IOException {
    // The useDefaultName tag carries the useDefaultName field. readFromXml maps it back the same way, so
    // both sides must change together.
    serializer
        .startTag("", "useDefaultName")
        .text(String.valueOf(useDefaultName))
        .endTag("", "useDefaultName");

    serializer
        .startTag("", "name")
        .text(name)
        .endTag("", "name");

    serializer
        .startTag("", "wearDevice")
        .text(wearDevice)
        .endTag("", "wearDevice");

    serializer
        .startTag("", "prompt")
        .text(prompt)
        .endTag("", "prompt");

    // Booleans are written as "true" or "false", so Boolean.parseBoolean in readXml restores them.
    serializer
        .startTag("", "defineLanguage")
        .text(String.valueOf(defineLanguage))
        .endTag("", "defineLanguage");

    serializer
        .startTag("", "language")
        .text(language)
        .endTag("", "language");
  }

  @Override
  public void readXml(ActionManagerService actionManager,
                          XmlPullParser parser,
                          final ImportState importState) throws IOException, XmlPullParserException {
    // Name of the most recently opened child tag; TEXT is only stored while it is set.
    String currentSubTag = null;

    // Consumes events until the closing action tag or the end of the document, so the parser ends
    // just past this action's element. Unknown child tags are skipped. A child with no text yields
    // no TEXT event, so its field keeps its current value.
    while (true) {
      int event = parser.next();

      if (event == XmlPullParser.END_DOCUMENT) {
        break;
      } else if (event == XmlPullParser.START_TAG) {
        currentSubTag = parser.getName();
      } else if (event == XmlPullParser.END_TAG) {
        if ("action".equals(parser.getName())) {
          break;
        }
        // text after a closing tag belongs to no field
        currentSubTag = null;
      } else if (event == XmlPullParser.TEXT) {
        String text = parser.getText();

        if (currentSubTag != null) {
          if ("useDefaultName".equals(currentSubTag)) {
            // parseBoolean yields true only for "true" in any letter case; any other text gives
            // false.
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(currentSubTag)) {
            name = text;
          } else if ("wearDevice".equals(currentSubTag)) {
            wearDevice = text;
          } else if ("prompt".equals(currentSubTag)) {
            prompt = text;
          } else if ("defineLanguage".equals(currentSubTag)) {
            defineLanguage = Boolean.parseBoolean(text);
          } else if ("language".equals(currentSubTag)) {
            language = text;
          }
        }
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup rootView, ActionConfig actionConfig) {
    @SuppressWarnings("ConstantConditions")
    LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_input_speech_wear, rootView);

    rootView.findViewById(R.id.wear_device_linear_layout).setVisibility(View.VISIBLE);
    final EditText wearDeviceEditText = (EditText) rootView.findViewById(R.id.wear_device_edit_text);
    wearDeviceEditText.setHint(R.string.first_wear_device);
    Button wearDeviceButton = (Button) rootView.findViewById(R.id.wear_device_picker_button);

    final EditText promptEditText = (EditText) rootView.findViewById(R.id.prompt_edit_text);
    final CheckBox defineLanguageCheckBox = (CheckBox) rootView.findViewById(R.id.define_language_check_box);
    final EditText languageEditText = (EditText) rootView.findViewById(R.id.language_edit_text);
    final Button languagePickerButton = (Button) rootView.findViewById(R.id.pick_language_button);

    // Existing settings fill the views; otherwise every field starts empty and the checkbox
    // unchecked.
    if (actionConfig instanceof InputSpeechWearAction) {
      InputSpeechWearAction settings = (InputSpeechWearAction) actionConfig;
      wearDeviceEditText.setText(settings.wearDevice);
      promptEditText.setText(settings.prompt);
      defineLanguageCheckBox.setChecked(settings.defineLanguage);
      languageEditText.setText(settings.language);
    } else {
      wearDeviceEditText.setText("");
      promptEditText.setText("");
      defineLanguageCheckBox.setChecked(false);
      languageEditText.setText("");
    }

    ScriptHelper.attach(actionActivity, wearDeviceEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), promptEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), languageEditText);

    // Sets the language views' enabled state to match the checkbox once, before any listener is
    // attached.
    updateLanguageViews(defineLanguageCheckBox, languageEditText, languagePickerButton);

    wearDeviceButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker starts from the current text and writes the chosen device back into the
        // field, which fires the text watcher below and refreshes the default name.
        WearDeviceChooser.pickWearDevice(actionActivity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
          @Override
          public void onItemChosen(String wearDevice) {
            wearDeviceEditText.setText(wearDevice);
          }
        });
      }
    });

    // The default name depends on both device and prompt, so either field's change rebuilds it
    // from both views.
    wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, wearDeviceEditText.getText().toString(), promptEditText.getText().toString()));
      }
    });

    promptEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, wearDeviceEditText.getText().toString(), promptEditText.getText().toString()));
      }
    });

    defineLanguageCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the language field and picker button in step with the checkbox as it is toggled.
        updateLanguageViews(defineLanguageCheckBox, languageEditText, languagePickerButton);
        actionActivity.setDefaultName(buildDefaultName(actionActivity, wearDeviceEditText.getText().toString(), promptEditText.getText().toString()));
      }
    });

    languagePickerButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabled while the language query runs, so it can't be started twice; the receiver
        // re-enables it from the checkbox state.
        languagePickerButton.setEnabled(false);
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // The ordered broadcast starts with RESULT_OK and no extras. If no recognizer answers, the
        // code stays OK and getResultExtras(true) returns an empty bundle, so the
        // supported-language list is null and the fallback list below is used.
        actionActivity.sendOrderedBroadcast(
            detailsIntent, null,
            new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                updateLanguageViews(defineLanguageCheckBox, languageEditText, languagePickerButton);

                ArrayList<String> languages = new ArrayList<>();
                if (getResultCode() == Activity.RESULT_OK) {
                  // firstNonNull guards the bundle so the lookup below never runs on null.
                  Bundle results = Preconditions.firstNonNull(getResultExtras(true), new Bundle());
                  ArrayList<CharSequence> supportLanguages = results.getCharSequenceArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                  if (supportLanguages != null) {
                    for (CharSequence chars : supportLanguages) {
                      languages.add(chars.toString());
                    }
                  }
                }

                // fall back to a few common languages when the recognizer reports none
                if (languages.isEmpty()) {
                  languages.add("de-DE");
                  languages.add("en-US");
                  languages.add("en-UK");
                  languages.add("fr-FR");
                  languages.add("it-IT");
                }
                // The dialog is given the language field and its current text as the preselection.
                SelectionDialogs.showSingleSelectDialog(actionActivity, languageEditText, actionActivity.getString(R.string.pick_language),
                    languages, languageEditText.getText().toString());
              }
            }, null, Activity.RESULT_OK, null, null);
      }
    });

    // Sets the initial default name from the views as filled above.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, wearDeviceEditText.getText().toString(), promptEditText.getText().toString()));
  }

  /**
   * Both the language field and its picker button follow the checkbox.
   */
  private void updateLanguageViews(CheckBox defineLanguageCheckBox, EditText languageEditText, Button languagePickerButton) {
    languageEditText.setEnabled(defineLanguageCheckBox.isChecked());
    languagePickerButton.setEnabled(defineLanguageCheckBox.isChecked());
  }

  @Override
  public void readEditorView(ViewGroup rootView) {
    // Reads back the same view ids that createEditorView filled, so the two methods must change
    // together.
    wearDevice = ((EditText) rootView.findViewById(R.id.wear_device_edit_text)).getText().toString();
    prompt = ((EditText) rootView.findViewById(R.id.prompt_edit_text)).getText().toString();
    defineLanguage = ((CheckBox) rootView.findViewById(R.id.define_language_check_box)).isChecked();
    language = ((EditText) rootView.findViewById(R.id.language_edit_text)).getText().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass means a subclass instance is never equal to this class.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    InputSpeechWearAction that = (InputSpeechWearAction) o;

    if (defineLanguage != that.defineLanguage) return false;
    if (!wearDevice.equals(that.wearDevice)) return false;
    if (!prompt.equals(that.prompt)) return false;
    return language.equals(that.language);
  }

  @Override
  public int hashCode() {
    // Folds in the same four fields that equals compares, so equal actions get equal hashes.
    int result = super.hashCode();
    result = 31 * result + wearDevice.hashCode();
    result = 31 * result + prompt.hashCode();
    result = 31 * result + (defineLanguage ? 1 : 0);
    result = 31 * result + language.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // The search covers the name, prompt and language; the wear device text is not searched.
    return stringMatcher.matches(getName(), prompt, language);
  }

  @Override
  public Set<SettingKey> getVariables() {
    // Adds the two variables execute writes to those the base class reports.
    Set<SettingKey> set = super.getVariables();
    set.add(Variables.INPUT_VALUE);
    set.add(Variables.OPERATION);
    return set;
  }
}
