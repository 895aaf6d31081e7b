/*
 * Writes one named setting into the system, secure or global table chosen by settingCategory as a
 * flow step, and provides the editor and XML form that configure it. readEditorView fills the four
 * fields from the editor. readXml restores them from the tag names that writeXml emits, and
 * execute consumes them at run time. execute first checks ROM support, the API level for GLOBAL, a
 * permission for SECURE and GLOBAL, and the verified flag. It then reads the old value, logs it
 * and writes the new one inside a BackgroundTask2. Each outcome goes back through
 * flow.actionFinished, with null as the failure on success.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SettingsHelper;
import ch.talnofen.ppam.androidautomagic.util.SettingsPickers;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.TipDialog;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lineageos.providers.LineageSettings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetLineageSystemSettingAction extends Action {

  private static final Logger LOG = Logger.getLogger(SetLineageSystemSettingAction.class.getName());

  /**
   * Selects which settings table is targeted. It defaults to SYSTEM, matching what the editor
   * selects for a new action.
   */
  protected EventScope settingCategory = EventScope.SYSTEM;
  /**
   * settingName and settingValue may hold flow variable expressions that are resolved on each run.
   * Both must stay non-null, because equals, hashCode and execute call methods on them.
   */
  protected String settingName = "";
  protected String settingValue = "";
  /**
   * Must be true, or execute fails with a please-verify message. The editor clears it on any edit
   * unless the confirmation preference is turned off.
   */
  protected boolean verified = false;

  @Override
  public Disclaimer createDefaultSettings(@NonNull Context context) {
    // Both branches return a WARNING and only the message differs. When
    // SettingsHelper.isGingerbreadOrLater() is false, the message says the action is unsupported.
    if (!SettingsHelper.isGingerbreadOrLater()) {
      return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.set_lineage_system_settings_not_supported_on_this_rom));
    } else {
      return new Disclaimer(DisclaimerType.WARNING, context.getString(R.string.use_at_your_own_risk_wrong_values_can_harm_the_system));
    }
  }

  @Override
  public String getDefaultName(@NonNull Context context) {
    return buildDefaultName(context, settingCategory, settingName, settingValue);
  }

  /**
   * Takes the values as parameters instead of reading fields, so the editor can preview a name
   * from unsaved widget contents. The category label is looked up under "SettingCategory." plus
   * the enum name, e.g. "SettingCategory.SECURE". The value passes through
   * collapseAndTruncateWithSuffix with limit 100 and suffix "..." so a long value does not swamp
   * the name.
   */
  protected String buildDefaultName(@NonNull Context context, @NonNull EventScope settingCategory, @NonNull String settingName, @NonNull String settingValue) {
    //noinspection ConstantConditions
    String settingCategoryAsString = LocalizedLabels.getLabel("SettingCategory." + settingCategory.name());
    return context.getString(R.string.action_set_lineage_system_setting_default_name, settingCategoryAsString, settingName, FormatUtils.collapseAndTruncateWithSuffix(settingValue, 100, "..."));
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection usedConnection, @NonNull final FlowItem referringFlowItem, @NonNull final ExecutionContext executionContext) {
    final ActionManagerService actionManager = executionContext.getActionManager();
    // The checks run in this order, and each failure returns right after reporting. The background
    // task below therefore starts only when every check passed.
    if (!SettingsHelper.isGingerbreadOrLater()) {
      flow.actionFinished(flowContext, usedConnection, (ActionElement) referringFlowItem, this, new ActionException(actionManager.getString(R.string.set_lineage_system_settings_not_supported_on_this_rom)), executionContext);
    } else {
      if (settingCategory == EventScope.SECURE || settingCategory == EventScope.GLOBAL) {
        // GLOBAL needs API level 17 (JELLY_BEAN_MR1) or later. The message is built from the
        // constant, giving "4.2 (Jelly Bean, API 17)".
        if ((settingCategory == EventScope.GLOBAL) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
          flow.actionFinished(flowContext, usedConnection, (ActionElement) referringFlowItem, this, new ActionException(actionManager.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API" + ' ' + Build.VERSION_CODES.JELLY_BEAN_MR1 + ")")), executionContext);
          return;
        }

        // SECURE and GLOBAL writes need the lineageos WRITE_SECURE_SETTINGS permission granted to
        // this package, while SYSTEM skips this check. Only PERMISSION_DENIED stops the action
        // here.
        final int permissionResult = actionManager.getPackageManager().checkPermission(
            "lineageos.permission.WRITE_SECURE_SETTINGS", "ch.talnofen.ppam.androidautomagic");

        if (permissionResult == PackageManager.PERMISSION_DENIED) {
          flow.actionFinished(flowContext, usedConnection, (ActionElement) referringFlowItem, this, new ActionException(actionManager.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
          return;
        }
      }

      // Checked after the platform checks. An unverified action on an unsupported ROM therefore
      // reports the unsupported message instead.
      if (!verified) {
        flow.actionFinished(flowContext, usedConnection, (ActionElement) referringFlowItem, this, new ActionException(actionManager.getString(R.string.please_verify_the_settings)), executionContext);
        return;
      }

      // The read and write run off the calling thread. Completion is handled only in onFinished.
      new BackgroundTask2() {
        @Override
        public Object doInBackground() {
          return runSetting();
        }

        public Void runSetting() {
          // Both strings are resolved against the flow's variables on every run, so one action can
          // target different settings in different executions.
          String settingNameAsResolved = VariableResolver.formatWithFlowContext(flowContext, settingName);
          String settingValueAsResolved = VariableResolver.formatWithFlowContext(flowContext, settingValue);
          // The raw name is tested before the resolved one, which gives two distinct messages: an
          // empty field, or a non-empty expression that resolved to blank. Either throw aborts
          // before any read or write.
          if ("".equals(settingName.trim())) {
            throw new ActionException("A setting must be specified");
          } else if ("".equals(settingNameAsResolved.trim())) {
            throw new ActionException("A setting must be specified, " + settingName + " evaluated to " + settingNameAsResolved);
          } else {
            String oldSettingValue;
            // The old value is read from the LineageSettings table matching the category and is
            // used only for the log line below. For any other category it is null.
            switch (settingCategory) {
                case SYSTEM:
                  oldSettingValue = LineageSettings.System.getString(actionManager.getContentResolver(), settingNameAsResolved);
                  break;
                case SECURE:
                  oldSettingValue = LineageSettings.Secure.getString(actionManager.getContentResolver(), settingNameAsResolved);
                  break;
                case GLOBAL:
                  oldSettingValue = LineageSettings.Global.getString(actionManager.getContentResolver(), settingNameAsResolved);
                  break;
                default:
                  oldSettingValue = null;
            }
            // The message is built only when INFO is loggable, so the string concatenation is
            // skipped otherwise.
            if (LOG.isLoggable(Level.INFO)) {
              //noinspection ConstantConditions
              LOG.log(Level.INFO, LogFormatter.format(flow, SetLineageSystemSettingAction.this) + " Setting " + LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()) + " '" + settingNameAsResolved + "' from '" + oldSettingValue + "' to '" + settingValueAsResolved + "'.");
            }
            // SYSTEM is written directly through SettingsHelper.SystemSettings. SECURE and GLOBAL
            // go through writeSystemSetting, which dispatches again on the same field. No case
            // matches other categories, so for them nothing is written and the task still returns
            // null.
            switch (settingCategory) {
              case SYSTEM:
                SettingsHelper.SystemSettings.put(actionManager, settingNameAsResolved, settingValueAsResolved);
                break;
              case SECURE:
              case GLOBAL:
                writeSystemSetting(actionManager, settingNameAsResolved, settingValueAsResolved);
                break;
            }
            return null;
          }
        }

        // Runs after the background work. getResult() is called so that anything it throws lands
        // in the catch, where the Throwable is logged at SEVERE and passed on as the failure.
        // Without a throw, null reports success.
        @Override
        protected void onFinished() {
          try {
            getResult();
            flow.actionFinished(flowContext, usedConnection, (ActionElement) referringFlowItem, SetLineageSystemSettingAction.this, null, executionContext);
          } catch (Throwable t) {
            if (LOG.isLoggable(Level.SEVERE)) {
              LOG.log(Level.SEVERE, LogFormatter.format(flow, SetLineageSystemSettingAction.this) + " failed", t);
            }
            flow.actionFinished(flowContext, usedConnection, (ActionElement) referringFlowItem, SetLineageSystemSettingAction.this, t, executionContext);
          }
        }
      }.start();
    }
  }

  /**
   * Picks the secure or global helper from settingCategory. For SYSTEM or any other value it does
   * nothing, which is why execute routes only SECURE and GLOBAL here.
   */
  private void writeSystemSetting(@NonNull ActionManagerService actionManager, @NonNull String settingNameAsResolved, @NonNull String settingValueAsResolved) {
    if (settingCategory == EventScope.SECURE) {
      SettingsHelper.SecureSettings.put(actionManager, settingNameAsResolved, settingValueAsResolved);
    } else if (settingCategory == EventScope.GLOBAL) {
      SettingsHelper.GlobalSettings.put(actionManager, settingNameAsResolved, settingValueAsResolved);
    }
  }

  /**
   * Emits six child elements in a fixed order. readXml matches them by tag name, so the tag
   * strings in both methods must stay identical.
   */
  @Override
  public void writeXml(@NonNull ActionManagerService actionManager, @NonNull XmlSerializer serializer, boolean backup) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "settingCategory").text(settingCategory.name()).endTag("", "settingCategory");
    serializer.startTag("", "settingName").text(settingName).endTag("", "settingName");
    serializer.startTag("", "value").text(settingValue).endTag("", "value");
    serializer.startTag("", "verified").text(String.valueOf(verified)).endTag("", "verified");
  }

  @Override
  public void readXml(@NonNull ActionManagerService actionManager, @NonNull XmlPullParser parser, @NonNull ImportState importState) throws IOException, XmlPullParserException {
    // currentTag names the element whose text is pending. It is reset on every end tag, so
    // whitespace between elements, which arrives as TEXT, is ignored. Reading stops at the closing
    // action tag or at document end. Unrecognised tags are skipped, and missing ones leave their
    // fields at the defaults.
    String currentTag = null;
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
        case XmlPullParser.START_TAG:
          currentTag = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          currentTag = null;
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              name = text;
            } else if ("settingCategory".equals(currentTag)) {
              // EventScope.valueOf throws IllegalArgumentException for a name that is not a
              // constant, which aborts the import.
              settingCategory = EventScope.valueOf(text);
            } else if ("settingName".equals(currentTag)) {
              settingName = text;
            } else if ("value".equals(currentTag)) {
              settingValue = text;
            } else if ("verified".equals(currentTag)) {
              verified = Boolean.parseBoolean(text);
              // When the do-not-show-confirmation preference is set, verified is forced to true
              // whatever value was stored. This mirrors the editor, which checks and hides the box
              // in that case.
              SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(actionManager);
              if (sharedPreferences.getBoolean("dont_show_set_system_setting_confirmation", false)) {
                verified = true;
              }
            }
          }
          break;
      }
    }
  }

  @Override
  public void createEditorView(@NonNull final ActionActivity activity, @NonNull ViewGroup actionEditor, @Nullable ActionConfig config) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    inflater.inflate(R.layout.action_set_lineage_system_setting, actionEditor);

    final Spinner settingCategorySpinner = (Spinner) actionEditor.findViewById(R.id.setting_category_spinner);
    final EditText settingNameEditText = (EditText) actionEditor.findViewById(R.id.setting_name_edit_text);
    final Button settingPickerButton = (Button) actionEditor.findViewById(R.id.setting_name_picker_button);
    final EditText settingValueEditText = (EditText) actionEditor.findViewById(R.id.value_edit_text);
    final CheckBox verifiedCheckBox = (CheckBox) actionEditor.findViewById(R.id.verified_check_box);

    // Every lookup below maps the spinner position straight into EventScope.values(), so the
    // spinner entries must stay in enum declaration order.
    SpinnerUtils.populateEnumSpinner(activity, settingCategorySpinner, "SettingCategory.Long.", EventScope.class);
    // A config of another type, or null, gets the blank defaults: SYSTEM, empty name and value,
    // not verified.
    if (config instanceof SetLineageSystemSettingAction) {
      SetLineageSystemSettingAction settingAction = (SetLineageSystemSettingAction) config;
      settingCategorySpinner.setSelection(settingAction.settingCategory.ordinal());
      settingNameEditText.setText(settingAction.settingName);
      settingValueEditText.setText(settingAction.settingValue);
      verifiedCheckBox.setChecked(settingAction.verified);
    } else {
      settingCategorySpinner.setSelection(EventScope.SYSTEM.ordinal());
      settingNameEditText.setText("");
      settingValueEditText.setText("");
      verifiedCheckBox.setChecked(false);
    }

    // With the preference set, the check box is checked and hidden. No listener unchecks it in
    // that mode, so readEditorView then stores verified as true.
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    final boolean showConfirmation = !sharedPreferences.getBoolean("dont_show_set_system_setting_confirmation", false);
    if (!showConfirmation) {
        verifiedCheckBox.setChecked(true);
        verifiedCheckBox.setVisibility(View.GONE);
    }

    ScriptHelper.attach(activity.getApplicationContext(), settingNameEditText);
    ScriptHelper.attach(activity.getApplicationContext(), settingValueEditText);

    settingCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      // Captured after the setSelection above. A callback that reports the initial position, such
      // as one delivered when the spinner first lays out, therefore does not wipe the loaded name
      // and value.
      int lastPosition = settingCategorySpinner.getSelectedItemPosition();

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a real change of category clears the name and value. These setText calls also fire
        // the text watcher registered below, which refreshes the name and clears verification
        // again.
        if (lastPosition != settingCategorySpinner.getSelectedItemPosition()) {
          lastPosition = settingCategorySpinner.getSelectedItemPosition();
          settingNameEditText.setText("");
          settingValueEditText.setText("");
          if (showConfirmation) {
            verifiedCheckBox.setChecked(false);
          }
          // The default name is refreshed from the new category and the now-empty fields.
          activity.setDefaultName(buildDefaultName(activity, EventScope.values()[settingCategorySpinner.getSelectedItemPosition()], settingNameEditText.getText().toString(), settingValueEditText.getText().toString()));
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Shared by both text fields: any edit clears verification when the confirmation is shown, and
    // refreshes the default name. It is registered after the initial setText calls, so loading an
    // existing action does not clear verified.
    SimpleTextWatcher changeWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        if (showConfirmation) {
          verifiedCheckBox.setChecked(false);
        }
        activity.setDefaultName(buildDefaultName(activity, EventScope.values()[settingCategorySpinner.getSelectedItemPosition()], settingNameEditText.getText().toString(), settingValueEditText.getText().toString()));
      }
    };

    settingNameEditText.addTextChangedListener(changeWatcher);
    settingValueEditText.addTextChangedListener(changeWatcher);

    settingPickerButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        // Uses the currently selected category, not the saved one, so the picker follows unsaved
        // spinner changes.
        EventScope category = EventScope.values()[settingCategorySpinner.getSelectedItemPosition()];
        showSettingPicker(category, activity, settingNameEditText, settingValueEditText);
      }
    });

    // Sets the name once for the initial widget contents, because the same-position spinner
    // callback is ignored and the text watcher has not fired.
    activity.setDefaultName(buildDefaultName(activity, EventScope.values()[settingCategorySpinner.getSelectedItemPosition()], settingNameEditText.getText().toString(), settingValueEditText.getText().toString()));
  }

  protected void showSettingPicker(EventScope category, ActionActivity activity, EditText settingNameEditText, EditText settingValueEditText) {
    if (SettingsHelper.isGingerbreadOrLater()) {
      SettingsPickers.showSettingPicker(category, activity, settingNameEditText, settingValueEditText);
    } else {
      Toast.makeText(activity, activity.getString(R.string.set_lineage_system_settings_not_supported_on_this_rom), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void createEditorWithSettings(ActionActivity activity, LinearLayout parentLayout, ActionConfig config) {
      // The warning tip appears after the editor is built. Its preference key lets the user stop
      // it from showing again.
      super.createEditorWithSettings(activity, parentLayout, config);
      TipDialog.showTipDialog(activity, R.string.warning_title, R.string.use_at_your_own_risk_wrong_values_can_harm_the_system, "dont_show_again_warning_modify_system_setting", null);
  }

  @Override
  public void readEditorView(@NonNull ViewGroup actionEditor) {
    // Converts the spinner position back to EventScope by ordinal, the inverse of the setSelection
    // calls in createEditorView.
    this.settingCategory = EventScope.values()[((Spinner) actionEditor.findViewById(R.id.setting_category_spinner)).getSelectedItemPosition()];
    this.settingName = ((EditText) actionEditor.findViewById(R.id.setting_name_edit_text)).getText().toString();
    this.settingValue = ((EditText) actionEditor.findViewById(R.id.value_edit_text)).getText().toString();
    this.verified = ((CheckBox) actionEditor.findViewById(R.id.verified_check_box)).isChecked();
  }

  /**
   * Compares the superclass state, then the four fields. The getClass() test keeps a subclass
   * instance from ever equalling this class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SetLineageSystemSettingAction that = (SetLineageSystemSettingAction) o;

    if (verified != that.verified) return false;
    if (settingCategory != that.settingCategory) return false;
    if (!settingName.equals(that.settingName)) return false;
    return settingValue.equals(that.settingValue);

  }

  /**
   * Combines the same fields that equals compares, using multiply-by-31, so equal objects get
   * equal hashes.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + settingCategory.hashCode();
    result = 31 * result + settingName.hashCode();
    result = 31 * result + settingValue.hashCode();
    result = 31 * result + (verified ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // The action name, the raw setting name and the raw value are searchable; resolved values are
    // not.
    return stringMatcher.matches(getName(), settingName, settingValue);
  }

  @NonNull
  @Override
  public RequiredPermissions getRequiredPermissions(@NonNull ViewGroup view) {
    return new RequiredPermissions(true, false, EMPTY_ITEMS);
  }
}
