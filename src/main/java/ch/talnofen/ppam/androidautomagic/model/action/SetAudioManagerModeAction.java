/*
 * Flow action that sets the system AudioManager mode to one of the AudioMode values, running
 * synchronously on the calling thread. The mode lives in one field: the spinner editor sets it by
 * position, and readXml and writeXml store it by enum name. execute maps it through
 * AudioMode.getMode into AudioManager.setMode and then finishes the step with no error.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AudioMode;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action for setting the audio manager mode.
 */
public class SetAudioManagerModeAction extends Action {

  /**
   * Defaults to NORMAL, which is also the spinner's initial selection for a new action.
   */
  private AudioMode audioManagerMode = AudioMode.NORMAL;

  @Override
  public String getDefaultName(Context context) {
    return buildName(context, audioManagerMode);
  }

  /**
   * The label key is "AudioManagerMode." followed by the constant name, such as
   * "AudioManagerMode.NORMAL". The spinner entries use the same key, so the name and the list show
   * the same text.
   */
  private String buildName(Context context, AudioMode audioManagerMode) {
    return context.getResources().getString(R.string.action_set_audio_manager_mode_default_name,
        LocalizedLabels.getLabel("AudioManagerMode." + audioManagerMode.name()));
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
    // Makes no root or API check and reports success straight after setMode; this method itself
    // never reports an ActionException.
    ActionManagerService service = executionContext.getActionManager();

    AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(audioManagerMode.getMode());

    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, null, executionContext);
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportMode) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    // Stores name() rather than the ordinal, and readXml reads it back with AudioMode.valueOf.
    serializer.startTag("", "audioManagerMode").text(audioManagerMode.name()).endTag("", "audioManagerMode");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String tagName = null;
    while (true) {
      switch (parser.next()) {
        case XmlPullParser.START_TAG:
          tagName = parser.getName();
          break;

        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          tagName = null;
          break;

        case XmlPullParser.TEXT:
          String text = parser.getText();

          if (tagName != null) {
            if ("useDefaultName".equals(tagName)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(tagName)) {
              name = text;
            } else if ("audioManagerMode".equals(tagName)) {
              // Text that matches no AudioMode constant makes valueOf throw
              // IllegalArgumentException, which ends readXml with that exception.
              audioManagerMode = AudioMode.valueOf(text);
            }
          }
          break;

        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup editorRoot, ActionConfig actionConfiguration) {
    LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_set_audio_manager_mode, editorRoot);

    final Spinner spinner = (Spinner) editorRoot.findViewById(R.id.audio_manager_mode_spinner);

    // Entry i holds the label of AudioMode.values()[i], so a spinner position equals the mode's
    // ordinal. The selection code, the listener and readEditorView all rely on this.
    String[] audioManagerModeText = new String[AudioMode.values().length];
    for (int i = 0; i < audioManagerModeText.length; i++) {
      audioManagerModeText[i] = LocalizedLabels.getLabel("AudioManagerMode." + AudioMode.values()[i].name());
    }

    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(actionActivity, android.R.layout.simple_spinner_item, audioManagerModeText);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(arrayAdapter);

    if (actionConfiguration instanceof SetAudioManagerModeAction) {
      SetAudioManagerModeAction editModeAction = (SetAudioManagerModeAction) actionConfiguration;
      // Selects the saved mode by its ordinal, which works because the entries are built in
      // values() order.
      spinner.setSelection(editModeAction.audioManagerMode.ordinal());
    } else {
      spinner.setSelection(AudioMode.NORMAL.ordinal());
    }

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Maps the selected position straight back to a constant; for example, position 0 gives
        // AudioMode.values()[0].
        actionActivity.setDefaultName(buildName(actionActivity, AudioMode.values()[spinner.getSelectedItemPosition()]));
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
  }

  @Override
  public void readEditorView(ViewGroup editorRoot) {
    Spinner spinner = (Spinner) editorRoot.findViewById(R.id.audio_manager_mode_spinner);
    // Reads the selection with the same position-to-ordinal mapping used by the editor.
    audioManagerMode = AudioMode.values()[spinner.getSelectedItemPosition()];
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SetAudioManagerModeAction that = (SetAudioManagerModeAction) o;

    // Enum constants are singletons, so identity comparison is enough here.
    return audioManagerMode == that.audioManagerMode;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Combines the superclass hash with the mode's hash, matching the fields compared in equals.
    result = 31 * result + audioManagerMode.hashCode();
    return result;
  }
}
