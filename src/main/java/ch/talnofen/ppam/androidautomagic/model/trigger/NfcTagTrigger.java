/*
 * Fires flows when an NFC tag is seen, and lets the user configure which tags count. While
 * registered with the service, handleIntent receives TRIGGER_NFC_TAG intents and matches the
 * received ids against the configured patterns using one of two modes. In the first mode the
 * tag_id_list extra is matched against tagId. In the second the single tag_id extra is matched
 * against existingTagId. On a match the flows run with NFC_TAG_IDS set to the received id or ids.
 * The settings view edits both pattern strings and the mode, saveSettingsView copies them back,
 * and writeXml/readXml persist them under matching element names.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.NFCReaderActivity;
import ch.talnofen.ppam.androidautomagic.NFCWriterActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts both as the configured trigger and as its own listener, so register/unregister decide
 * whether the service routes intents to handleIntent.
 */
public class NfcTagTrigger extends Trigger implements TriggerListener {

  private static final Logger logger = Logger.getLogger(NfcTagTrigger.class.getName());

  /**
   * Selects the matching mode: true matches the tag_id_list extra against tagId, false matches the
   * tag_id extra against existingTagId.
   */
  private boolean automagicTagId = true;
  /**
   * Comma-style list parsed by ListParser, with each entry converted by GlobUtils.globToRegex.
   * Both this and existingTagId are kept whatever the mode, so switching modes in the UI keeps the
   * other value.
   */
  private String tagId = "";
  private String existingTagId = "";

  @Override
  public Disclaimer checkCompatibility(Context context) {
    // The API level is checked first, so an old device without NFC gets the API-level warning.
    // Both cases only warn; null means no disclaimer.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "2.3.3 (Gingerbread, API 10)"));
    }
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_nfc));
    }
    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    // The name shows the pattern text of the active mode only.
    return buildDefaultName(context, automagicTagId ? tagId : existingTagId);
  }

  private String buildDefaultName(Context context, String tagNames) {
    return context.getResources().getString(R.string.trigger_nfc_tag_default_name, tagNames);
  }

  @Override
  public boolean register(ActionManagerService actionManagerService) {
    actionManagerService.addTriggerListener(this);
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, LogFormatter.format(this) + " registered");
    }
    // Registration never fails here; this always returns true.
    return true;
  }

  @Override
  public void unregister(ActionManagerService actionManagerService) {
    actionManagerService.removeTriggerListener(this);
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  @Override
  public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
    // Any other action is ignored and reported as not handled.
    if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NFC_TAG".equals(intent.getAction())) {
      // A disabled trigger returns false without looking at the extras.
      if (!isEnabled()) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
        }
        return false;
      }

      String tagIdList = intent.getStringExtra("tag_id_list");
      String receivedTagId = intent.getStringExtra("tag_id");

      // The mode and the presence of the matching extra together choose a branch. For example, in
      // automagic mode an intent carrying only tag_id falls through both branches and returns
      // false.
      if (automagicTagId && tagIdList != null) {
        boolean tagMatches = false;
        // Every received id is tested against every configured pattern. The break leaves only the
        // inner loop, but tagMatches is never reset, so one matching pair is enough.
        for (String receivedTagIdSingle : ListParser.parseLine(tagIdList)) {
          for (String configTagId : ListParser.parseLine(tagId)) {
            // String.matches needs the whole received id to match the regex built from the
            // pattern, not just a substring.
            if (receivedTagIdSingle.matches(GlobUtils.globToRegex(configTagId))) {
              tagMatches = true;
              break;
            }
          }
        }
        if (tagMatches) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
          }

          // Each firing gets a fresh execution context. Its variables are layered on the service's
          // global variables.
          ExecutionContext executionContext = new ExecutionContext(actionManagerService);

          Variables triggerVariables = new Variables(actionManagerService.getGlobalVariables(), this);
          // The full received list is stored, not just the entry that matched.
          triggerVariables.set(Variables.NFC_TAG_IDS, tagIdList);
          executeFlows(executionContext, this, triggerVariables);
          return true;
        }
      } else if (!automagicTagId && receivedTagId != null) {
        boolean tagMatches = false;
        // Only the single received id is checked here, against each configured pattern in turn.
        for (String configTagId : ListParser.parseLine(existingTagId)) {
          if (receivedTagId.matches(GlobUtils.globToRegex(configTagId))) {
            tagMatches = true;
            break;
          }
        }
        if (tagMatches) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
          }

          ExecutionContext executionContext = new ExecutionContext(actionManagerService);

          Variables triggerVariables = new Variables(actionManagerService.getGlobalVariables(), this);
          // Both modes fill the same variable, so flows read NFC_TAG_IDS whichever mode is set.
          triggerVariables.set(Variables.NFC_TAG_IDS, receivedTagId);
          executeFlows(executionContext, this, triggerVariables);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String[] getActions() {
    // No intent actions are declared; all filtering happens in handleIntent on the TRIGGER_NFC_TAG
    // action.
    return EMPTY_STRINGS;
  }

  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean doingExport) throws IOException {
    // doingExport is ignored, so export and normal save write the same elements. The element
    // names, including the capitalised "automagicTagID", "tagID" and "existingTagID", must stay in
    // step with readXml.
    xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    xmlSerializer.startTag("", "name").text(name).endTag("", "name");
    xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    xmlSerializer.startTag("", "automagicTagID").text(String.valueOf(automagicTagId)).endTag("", "automagicTagID");
    xmlSerializer.startTag("", "tagID").text(tagId).endTag("", "tagID");
    xmlSerializer.startTag("", "existingTagID").text(existingTagId).endTag("", "existingTagID");
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
    // reads the child elements until the closing trigger tag
    String currentTag = null;
    // Loops until the closing trigger element, or until the end of the document if that element
    // never comes.
    while (true) {
      int eventType = xmlPullParser.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        break;
      } else if (eventType == XmlPullParser.START_TAG) {
        currentTag = xmlPullParser.getName();
      } else if (eventType == XmlPullParser.END_TAG) {
        if ("trigger".equals(xmlPullParser.getName())) {
          // Returning here leaves the parser just past this trigger's end tag, ready for the
          // caller to continue.
          return;
        }
        // Clearing the tag stops whitespace text between elements from being assigned to the last
        // field. An empty element produces no TEXT event, so its field keeps its previous value.
        currentTag = null;
      } else if (eventType == XmlPullParser.TEXT) {
        String text = xmlPullParser.getText();
        if (currentTag != null) {
          // Unknown element names are skipped silently; booleans that fail to parse become false
          // through Boolean.parseBoolean.
          if ("useDefaultName".equals(currentTag)) {
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(currentTag)) {
            name = text;
          } else if ("enabled".equals(currentTag)) {
            enabled = Boolean.parseBoolean(text);
          } else if ("automagicTagID".equals(currentTag)) {
            automagicTagId = Boolean.parseBoolean(text);
          } else if ("tagID".equals(currentTag)) {
            tagId = text;
          } else if ("existingTagID".equals(currentTag)) {
            existingTagId = text;
          }
        }
      }
    }
  }

  @Override
  public void initSettingsView(final TriggerActivity activity, final ViewGroup viewGroup, Trigger2 trigger) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.trigger_nfc_tag, viewGroup);

    final RadioButton automagicRadio = (RadioButton) activity.findViewById(R.id.nfc_tag_type_automagic_radio_button);
    final RadioButton existingRadio = (RadioButton) activity.findViewById(R.id.nfc_tag_type_existing_radio_button);
    final LinearLayout automagicLayout = (LinearLayout) activity.findViewById(R.id.nfc_type_automagic_linear_layout);
    final LinearLayout existingLayout = (LinearLayout) activity.findViewById(R.id.nfc_type_existing_linear_layout);
    final EditText tagIdEdit = (EditText) activity.findViewById(R.id.tag_id_edit_text);
    Button writeButton = (Button) viewGroup.findViewById(R.id.write_id_to_nfc_tag_button);
    final EditText existingTagIdEdit = (EditText) activity.findViewById(R.id.existing_tag_id_edit_text);
    Button readButton = (Button) viewGroup.findViewById(R.id.read_id_from_nfc_tag_button);

    if (trigger instanceof NfcTagTrigger) {
      NfcTagTrigger nfcTagTrigger = (NfcTagTrigger) trigger;

      if (nfcTagTrigger.automagicTagId) {
        automagicRadio.setChecked(true);
      } else {
        existingRadio.setChecked(true);
      }
      tagIdEdit.setText(nfcTagTrigger.tagId);
      existingTagIdEdit.setText(nfcTagTrigger.existingTagId);
    } else {
      automagicRadio.setChecked(true);
      tagIdEdit.setText("TAG_123");
      existingTagIdEdit.setText("");
    }

    // Runs after the radio state is set, so the panel for the loaded mode is the one shown.
    updateLayoutVisibility(automagicRadio, automagicLayout, existingLayout);
    // Uses the same API threshold as checkCompatibility.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
      writeButton.setEnabled(false);
    }

    // This listener fires whenever automagicRadio's checked state changes in either direction. It
    // updates both panel visibility and the default name, so existingRadio's listener only handles
    // the note dialog.
    automagicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        updateLayoutVisibility(automagicRadio, automagicLayout, existingLayout);
        String tagIds;
        if (automagicRadio.isChecked()) {
          tagIds = tagIdEdit.getText().toString();
        } else {
          tagIds = existingTagIdEdit.getText().toString();
        }
        activity.setDefaultName(buildDefaultName(activity, tagIds));
      }
    });

    existingRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only selecting the existing mode shows a note. The text depends on the
        // "nfc_type_existing_enabled" preference, which counts as enabled when unset.
        if (b) {
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
          if (!sharedPreferences.getBoolean("nfc_type_existing_enabled", true)) {
            DialogUtils.showMessageDialog(activity, activity.getString(R.string.note_title), activity.getString(R.string.nfc_generic_tag_disclaimer_enable_setting));
          } else {
            DialogUtils.showMessageDialog(activity, activity.getString(R.string.note_title), activity.getString(R.string.nfc_generic_tag_disclaimer));
          }
        }
      }
    });

    writeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Always writes the automagic field's text, validated in writeIdToTag.
        writeIdToTag(activity, tagIdEdit, tagIdEdit.getText().toString());
      }
    });

    readButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, NFCReaderActivity.class);
        // Request code 9 is what handleActivityResult checks to put the read id into the
        // existing-tag field.
        ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
      }
    });

    // One watcher serves both fields. Editing the hidden field still recomputes the name, but from
    // the active field, so the name does not change.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        String tagIds;
        if (automagicRadio.isChecked()) {
          tagIds = tagIdEdit.getText().toString();
        } else {
          tagIds = existingTagIdEdit.getText().toString();
        }
        activity.setDefaultName(buildDefaultName(activity, tagIds));
      }
    };

    tagIdEdit.addTextChangedListener(textWatcher);
    existingTagIdEdit.addTextChangedListener(textWatcher);

    // Sets the initial default name, since the listeners above only react to later changes.
    String tagIds;
    if (automagicRadio.isChecked()) {
      tagIds = tagIdEdit.getText().toString();
    } else {
      tagIds = existingTagIdEdit.getText().toString();
    }
    activity.setDefaultName(buildDefaultName(activity, tagIds));
  }

  /**
   * Keeps exactly one of the two panels visible.
   */
  private void updateLayoutVisibility(RadioButton automagicRadio, LinearLayout automagicLayout, LinearLayout existingLayout) {
    automagicLayout.setVisibility(automagicRadio.isChecked() ? View.VISIBLE : View.GONE);
    existingLayout.setVisibility(automagicRadio.isChecked() ? View.GONE : View.VISIBLE);
  }

  @Override
  public void handleActivityResult(TriggerActivity activity, ViewGroup viewGroup, int requestCode, int resultCode, Intent data) {
    // request code 9 is used when starting the NFCReaderActivity
    if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
      EditText existingTagIdEdit = (EditText) activity.findViewById(R.id.existing_tag_id_edit_text);
      String tagId = data.getStringExtra("tag_id");
      if (tagId != null) {
        // Setting the text fires the shared watcher, so the default name follows when existing
        // mode is active.
        existingTagIdEdit.setText(tagId);
      }
    }
  }

  private void writeIdToTag(final Activity activity, final EditText editText, final String id) {
    // An invalid id opens the correction dialog, whose OK calls back into this method. The user
    // loops until the id is valid or a dialog is cancelled.
    if (NFCWriterActivity.isValidTagId(id)) {
      // The field is only rewritten when the id came from the correction dialog. This avoids a
      // needless text-watcher callback when the id was taken from the field itself.
      if (!editText.getText().toString().equals(id)) {
        editText.setText(id);
      }

      Intent intent = new Intent(activity, NFCWriterActivity.class);
      // Sent under the same "tag_id_list" key that handleIntent reads for automagic mode.
      intent.putExtra("tag_id_list", id);
      activity.startActivity(intent);
    } else {
      showInvalidTagIdDialog(activity, editText, id);
    }
  }

  private void showInvalidTagIdDialog(final Activity activity, final EditText editText, final String tagId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(R.string.invalid_tag_id_dialog_title)
        .setMessage(R.string.invalid_tag_id_dialog_message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View dialogView = layoutInflater.inflate(R.layout.simple_edit_dialog, null);
            final EditText text = (EditText) dialogView.findViewById(R.id.edit_text);
            text.requestFocus();
            // The text is set before the filter is installed, so the rejected id is shown
            // unchanged and only new input is filtered.
            text.setText(tagId);
            // Returning "" discards the whole inserted chunk if any character fails; returning
            // null accepts it as typed. For example, pasting "A B" is rejected entirely because of
            // the space.
            text.setFilters(new InputFilter[]{new InputFilter() {
              @Override
              public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                  char ch = source.charAt(i);
                  // Allows identifier characters such as letters, digits, underscore and currency
                  // symbols, plus the comma that separates ids.
                  if (!Character.isJavaIdentifierStart(ch) && !Character.isJavaIdentifierPart(ch) && ch != ',') {
                    return "";
                  }
                }
                return null;
              }
            }});
            new AlertDialog.Builder(activity)
                .setTitle(R.string.invalid_tag_id_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    String newTagId = text.getText().toString();
                    writeIdToTag(activity, editText, newTagId);
                  }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              // Cancelling the correction dialog does nothing, so the edit field keeps its text
              // and nothing is written.
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
              }
            }).show();
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          // Dismissing the first notice leaves the field as it was.
          @Override
          public void onCancel(DialogInterface dialog) {
          }
        });
    builder.show();
  }

  @Override
  public void saveSettingsView(ViewGroup viewGroup) {
    RadioButton automagicRadio = (RadioButton) viewGroup.findViewById(R.id.nfc_tag_type_automagic_radio_button);
    // Both pattern strings are saved whatever the mode, matching how initSettingsView reloads
    // them.
    automagicTagId = automagicRadio.isChecked();

    EditText tagIdEdit = (EditText) viewGroup.findViewById(R.id.tag_id_edit_text);
    tagId = tagIdEdit.getText().toString();

    EditText existingTagIdEdit = (EditText) viewGroup.findViewById(R.id.existing_tag_id_edit_text);
    existingTagId = existingTagIdEdit.getText().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The base class's equality is checked first, then the three NFC fields.
    if (!super.equals(o)) return false;

    NfcTagTrigger that = (NfcTagTrigger) o;

    if (automagicTagId != that.automagicTagId) return false;
    if (!existingTagId.equals(that.existingTagId)) return false;
    if (!tagId.equals(that.tagId)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Uses the same three fields as equals, so equal triggers hash alike.
    result = 31 * result + (automagicTagId ? 1 : 0);
    result = 31 * result + tagId.hashCode();
    result = 31 * result + existingTagId.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    // Searches both pattern strings, including the one for the inactive mode.
    return matcher.matches(getName(), tagId, existingTagId);
  }

  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> keys = super.getVariables();
    // Advertises the variable that handleIntent fills on each firing.
    keys.add(Variables.NFC_TAG_IDS);
    return keys;
  }

}
