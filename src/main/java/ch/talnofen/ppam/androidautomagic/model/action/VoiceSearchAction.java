/*
 * Holds the configuration of a voice web search action and starts that search when a flow runs.
 * The editor view loads prompt, language switch and language into widgets, and readEditorView
 * copies them back. writeXml and readXml persist the same three fields plus the name settings. At
 * run time execute resolves the prompt and the optional language against the flow context on a
 * background task. It then launches a WEB_SEARCH intent and reports completion or failure to the
 * flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class VoiceSearchAction extends Action {

  private static final Logger logger = Logger.getLogger(VoiceSearchAction.class.getName());

  /**
   * prompt and language may hold flow-context expressions, since execute passes both through
   * VariableResolver before use. equals and hashCode dereference them directly, so they must stay
   * non-null; they start as empty strings.
   */
  private String prompt = "";
  /**
   * When false, execute adds no EXTRA_LANGUAGE and the editor disables the language field and its
   * pick button; language keeps its stored text either way.
   */
  private boolean defineLanguage = false;
  private String language = "";

  @Override
  public Disclaimer createDefaultSettings(Context context) {
    PackageManager packageManager = context.getPackageManager();
    Intent speechRecognitionIntent = new Intent("android.speech.action.WEB_SEARCH");

    List<ResolveInfo> activities = packageManager.queryIntentActivities(speechRecognitionIntent, 0);
    if (activities.size() == 0) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
          context.getString(R.string.no_service_for_voice_search_available));
    }
    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, prompt);
  }

  /**
   * Takes the prompt as a parameter instead of reading the field, so the editor can preview the
   * name from text that has not been saved yet.
   */
  private String buildDefaultName(Context context, String prompt) {
    return context.getString(R.string.action_voice_search_default_name, prompt);
  }

  @Override
  public void execute(final Flow flow,
                      final FlowContext flowContext,
                      final FlowConnection previousFlowConnection,
                      final FlowItem currentFlowItem,
                      final ExecutionContext executionContext) {

    BackgroundTask2<Intent> backgroundTask2 = new BackgroundTask2<Intent>() {
      @Override
      public Intent doInBackground() {
        return createIntent();
      }

      public Intent createIntent() {
        // The prompt is resolved against the flow context at each run, so a prompt containing
        // expressions can differ between executions.
        final String resolvedPrompt = VariableResolver.formatWithFlowContext(flowContext, VoiceSearchAction.this.prompt);

        Intent intent = new Intent("android.speech.action.WEB_SEARCH");
        // Free-form language model plus the resolved prompt are the only extras always set.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, resolvedPrompt);
        if (defineLanguage) {
          // The language is resolved like the prompt and only when defineLanguage is set; an empty
          // result is still passed as the extra.
          intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, VariableResolver.formatWithFlowContext(flowContext, VoiceSearchAction.this.language));
        }
        // The intent is started through the action manager rather than an Activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for startActivity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
      }

      @Override
      protected void onFinished() {
        try {
          // getResult rethrows whatever doInBackground threw, and requireNonNull turns a missing
          // intent into an exception, so both land in the catch below.
          Intent intent = Preconditions.requireNonNull(getResult());
          executionContext.getActionManager().startActivity(intent);
          // The action counts as finished as soon as the search activity is launched; nothing
          // waits for or stores the recognized speech.
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, VoiceSearchAction.this, null, executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, VoiceSearchAction.this)
                + " failed", e);
          }
          final String message = executionContext.getActionManager().getString(R.string.no_service_for_voice_search_available);
          flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) currentFlowItem, VoiceSearchAction.this, new ActionException(message, e), executionContext);
        }
      }
    };
    backgroundTask2.start();
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, final boolean writePrivateContext) throws IOException {
    // Tag names here must match those read in readXml; booleans are written as "true"/"false" for
    // Boolean.parseBoolean.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "prompt").text(prompt).endTag("", "prompt");
    serializer.startTag("", "defineLanguage").text(String.valueOf(defineLanguage)).endTag("", "defineLanguage");
    serializer.startTag("", "language").text(language).endTag("", "language");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // Scans events until the closing action tag. A field is set only from a TEXT event whose most
    // recent START_TAG is one of the known names; unknown tags are ignored.
    String currentTag = null;
    int eventType;
    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          // An empty element such as <prompt/> yields no TEXT event, so the field keeps its
          // current value.
          currentTag = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              name = text;
            } else if ("prompt".equals(currentTag)) {
              prompt = text;
            } else if ("defineLanguage".equals(currentTag)) {
              defineLanguage = Boolean.parseBoolean(text);
            } else if ("language".equals(currentTag)) {
              language = text;
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // Clearing the tag on every END_TAG keeps whitespace between elements from being taken
          // as a value.
          currentTag = null;
          if ("action".equals(parser.getName())) {
            return;
          }
          break;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity,
                        final ViewGroup layout,
                        final ActionConfig actionConfig) {
    // Inflates the editor into layout and fills it from actionConfig when that is a
    // VoiceSearchAction. Otherwise it uses empty text with the language switch off. Listeners keep
    // the enabled state and the suggested default name in step with the widgets.
    LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.action_voice_search, layout);

    final EditText promptEditText = (EditText) layout.findViewById(R.id.prompt_edit_text);
    final CheckBox defineLanguageCheckBox = (CheckBox) layout.findViewById(R.id.define_language_check_box);
    final EditText languageEditText = (EditText) layout.findViewById(R.id.language_edit_text);
    final Button pickLanguageButton = (Button) layout.findViewById(R.id.pick_language_button);

    if (actionConfig instanceof VoiceSearchAction) {
      VoiceSearchAction voiceSearchAction = (VoiceSearchAction) actionConfig;

      promptEditText.setText(voiceSearchAction.prompt);
      defineLanguageCheckBox.setChecked(voiceSearchAction.defineLanguage);
      languageEditText.setText(voiceSearchAction.language);
    } else {
      promptEditText.setText("");
      defineLanguageCheckBox.setChecked(false);
      languageEditText.setText("");
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), promptEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), languageEditText);

    // Applies the initial checkbox state to the language widgets before any listener exists.
    updateButtons(defineLanguageCheckBox, languageEditText, pickLanguageButton);

    promptEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, promptEditText.getText().toString()));
      }
    });

    defineLanguageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The default name depends only on the prompt, so this refresh keeps it current but does
        // not change it.
        updateButtons(defineLanguageCheckBox, languageEditText, pickLanguageButton);

        actionActivity.setDefaultName(buildDefaultName(actionActivity, promptEditText.getText().toString()));
      }
    });

    pickLanguageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabled while the language query is outstanding; the receiver re-enables it through
        // updateButtons, which follows the checkbox.
        pickLanguageButton.setEnabled(false);

        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // An ordered broadcast with a final receiver asks installed recognizers for their
        // languages. The initial result code is RESULT_OK with no data, and the receiver runs
        // after every recognizer has had its turn.
        actionActivity.sendOrderedBroadcast(
            detailsIntent, null, new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, final Intent intent) {
                updateButtons(defineLanguageCheckBox, languageEditText, pickLanguageButton);

                ArrayList<String> choices = new ArrayList<>();
                // If no recognizer answers, the code stays at the initial RESULT_OK and
                // getResultExtras(true) returns an empty bundle. The list then has no entries, so
                // the fixed fallback list below is offered.
                if (getResultCode() == Activity.RESULT_OK) {
                  final Bundle results = Preconditions.firstNonNull(getResultExtras(true), new Bundle());
                  for (final CharSequence lang : Preconditions.firstNonNull(results.getCharSequenceArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES), new ArrayList<CharSequence>())) {
                    choices.add(lang.toString());
                  }
                }

                // fallback when the recognizer reports no supported languages
                if (choices.isEmpty()) {
                  choices.add("de-DE");
                  choices.add("en-US");
                  choices.add("en-UK");
                  choices.add("fr-FR");
                  choices.add("it-IT");

                }

                // The dialog writes the chosen tag into languageEditText and receives the field's
                // current text as the existing value.
                SelectionDialogs.showSingleSelectDialog(
                    actionActivity, languageEditText,
                    actionActivity.getString(R.string.pick_language),
                    choices, languageEditText.getText().toString());
              }
            }, null, Activity.RESULT_OK, null, null);
      }
    });

    // Sets the suggested name once for the loaded prompt, since the text watcher fires only on
    // later edits.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, promptEditText.getText().toString()));
  }

  /**
   * Both language widgets are usable only while the language switch is checked, e.g. unchecked
   * disables typing and picking alike.
   */
  private void updateButtons(CheckBox defineLanguageCheckBox, EditText languageEditText, Button pickLanguageButton) {
    languageEditText.setEnabled(defineLanguageCheckBox.isChecked());
    pickLanguageButton.setEnabled(defineLanguageCheckBox.isChecked());
  }

  @Override
  public void readEditorView(ViewGroup layout) {
    EditText promptEditText = (EditText) layout.findViewById(R.id.prompt_edit_text);

    prompt = promptEditText.getText().toString();
    defineLanguage = ((CheckBox) layout.findViewById(R.id.define_language_check_box)).isChecked();
    language = ((EditText) layout.findViewById(R.id.language_edit_text)).getText().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    VoiceSearchAction that = (VoiceSearchAction) o;

    if (defineLanguage != that.defineLanguage) {
      return false;
    }
    if (!language.equals(that.language)) {
      return false;
    }
    return prompt.equals(that.prompt);
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier mix over super's hash, prompt, the flag as 1 or 0, and language,
    // matching the fields equals compares.
    int result = super.hashCode();
    result = 31 * result + prompt.hashCode();
    result = 31 * result + (defineLanguage ? 1 : 0);
    result = 31 * result + language.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    // Filtering matches the displayed name or the raw, unresolved prompt and language text.
    return matcher.matches(getName(),
        prompt,
        language);
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup layout) {
    // No permissions are listed; the second flag is true only on Android 10 (Q) and later.
    return new RequiredPermissions(false,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
        new Permission[0]);
  }
}
