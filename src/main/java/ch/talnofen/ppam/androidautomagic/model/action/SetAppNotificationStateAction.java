/*
 * Configures, stores and runs a flow action that turns one app's notifications on or off through a
 * root shell call to the notification system service. The editor fills packageName and enabled.
 * writeXml and readXml persist those two fields along with the shared name settings. execute
 * checks the API level and the root setting first. It then resolves flow variables in the package
 * name, does the package lookup and su command in a BackgroundTask2, and reports the outcome
 * through flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.AppPicker.AppFilter;
import ch.talnofen.ppam.androidautomagic.util.AppPicker.AppInfo;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action for setting an apps notification state.
 */
@SupportHint(SupportHintType.ROOT)
public class SetAppNotificationStateAction extends Action {

  private static final Logger logger = Logger.getLogger(SetAppNotificationStateAction.class.getName());

  /**
   * Holds the package name as typed, which may contain flow variables that are resolved only at
   * execution. It starts as an empty string so equals, hashCode and buildName get a non-null
   * value.
   */
  private String packageName = "";
  /**
   * True means notifications on; the field starts false, but the editor checks on for a new
   * action.
   */
  private boolean enabled;

  /**
   * Returns a warning when the action cannot run here: below API 16, or when root is not enabled,
   * in which case the warning also carries an intent opening the preferences screen. A null return
   * means no warning is needed.
   */
  @Override
  public Disclaimer createDefaultSettings(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      return new Disclaimer(
          DisclaimerType.WARNING,
          context.getString(R.string.action_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)")
      );
    } else if (!RootUtils.isRootEnabled(context)) {
      return new Disclaimer(
          DisclaimerType.WARNING,
          context.getResources().getString(R.string.root_required_disclaimer),
          PreferencesActivity.createIntent(context)
      );
    }
    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    return buildName(context, packageName, enabled);
  }

  /**
   * Takes the values as parameters rather than reading the fields, so the editor can preview a
   * name from unsaved widget input; the on/off word is a localized string chosen by enabled.
   */
  protected String buildName(Context context, String packageName, boolean enabled) {
    return context.getResources().getString(
        R.string.action_set_app_notification_state_default_name,
        packageName,
        context.getResources().getString(enabled ? R.string.on : R.string.off));
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();

    // Repeats the checks from createDefaultSettings at run time. Each failing check ends the step
    // at once with an ActionException and starts no background work.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 4.1 (Jelly Bean, API 16)");
      }
      flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this,
          new ActionException(service.getString(R.string.action_does_not_work_prior_to_api_version,
              "4.1 (Jelly Bean, API 16)")), executionContext);
    } else if (!RootUtils.isRootEnabled(service)) {
      flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this,
          new ActionException(service.getString(R.string.root_must_be_enabled)), executionContext);
    } else {
      // The package lookup and shell command run in doInBackground, and onFinished then reports
      // success or failure to the flow.
      new BackgroundTask2<Object>() {
        @Override
        public Object doInBackground() throws PackageManager.NameNotFoundException, IOException {
          // Flow variables in packageName are substituted here, so the lookup and the command both
          // use the resolved name.
          String resolvedPackageName = VariableResolver.formatWithFlowContext(flowContext, packageName);
          // An unknown package throws NameNotFoundException, which fails the task before any shell
          // command runs.
          ApplicationInfo applicationInfo = service.getPackageManager().getApplicationInfo(resolvedPackageName, 0);
          // The value -1 marks that the code for the three-argument method could not be found.
          int transactionCode = -1;

          // Any exception from this lookup is swallowed so that the two-argument variant below is
          // tried instead.
          try {
            transactionCode = RootUtils.getTransactionCode(service, "android.app.INotificationManager", "setNotificationsEnabledForPackage", String.class, int.class, boolean.class);
          } catch (Exception ignored) {
          }

          if (transactionCode != -1) {
            // The command passes the package as a UTF-16 string, then the uid and the flag as
            // 32-bit ints. For example, code 7, package com.example.app, uid 10123 and enabled
            // gives "service call notification 7 s16 com.example.app i32 10123 i32 1".
            RootUtils.runSuCommandForOutput(
                Level.FINE,
                "service call notification " + transactionCode + " s16 " + resolvedPackageName +
                    " i32 " + applicationInfo.uid +
                    " i32 " + (enabled ? "1" : "0"),
                String.valueOf(transactionCode)
            );
          } else {
            // fall back to the signature without the uid parameter
            int transactionCodeV2 = RootUtils.getTransactionCode(service, "android.app.INotificationManager", "setNotificationsEnabledForPackage", String.class, boolean.class);
            // Unlike the first lookup, an exception here is not caught and fails the task.
            // Disabling with code 7 gives "service call notification 7 s16 com.example.app i32 0".
            RootUtils.runSuCommandForOutput(
                Level.FINE,
                "service call notification " + transactionCodeV2 + " s16 " + resolvedPackageName +
                    " i32 " + (enabled ? "1" : "0"),
                String.valueOf(transactionCodeV2)
            );
          }
          return null;
        }

        @Override
        protected void onFinished() {
          try {
            // The result itself is null; the call sits inside the try so that any Throwable it
            // raises ends the step with an ActionException instead of success.
            getResult();
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetAppNotificationStateAction.this, null, executionContext);
          } catch (Throwable e) {
            if (logger.isLoggable(Level.SEVERE)) {
              logger.log(Level.SEVERE, LogFormatter.format(flow, SetAppNotificationStateAction.this), e);
            }
            // Every background failure, including an unknown package, is reported under this one
            // message, with the original exception attached as the cause.
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetAppNotificationStateAction.this,
                new ActionException("Operation not supported on this device",
                    e), executionContext);
          }
        }
      }.start();
    }
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportMode) throws IOException {
    // Writes four sibling elements; the flag is stored under the tag "enable", which readXml must
    // match.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "packageName").text(packageName).endTag("", "packageName");
    serializer.startTag("", "enable").text(String.valueOf(enabled)).endTag("", "enable");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // tagName holds the element whose text is being read and is cleared on every end tag, so
    // whitespace between elements is not assigned to any field. Reading stops at the closing
    // action tag or at the end of the document. An element with no text produces no TEXT event and
    // leaves its field unchanged, and unknown tags are skipped.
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
            } else if ("packageName".equals(tagName)) {
              packageName = text;
            } else if ("enable".equals(tagName)) {
              enabled = Boolean.parseBoolean(text);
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
    layoutInflater.inflate(R.layout.action_set_app_notification_state, editorRoot);

    final EditText packageNameEditText = (EditText) editorRoot.findViewById(R.id.package_name_edit_text);
    Button packageNameButton = (Button) editorRoot.findViewById(R.id.package_name_button);
    final RadioButton onRadioButton = (RadioButton) editorRoot.findViewById(R.id.on_radio_button);
    final RadioButton offRadioButton = (RadioButton) editorRoot.findViewById(R.id.off_radio_button);

    // Fills the widgets from an existing configuration of this type; otherwise the package field
    // stays empty and on is checked.
    if (actionConfiguration instanceof SetAppNotificationStateAction) {
      SetAppNotificationStateAction action = (SetAppNotificationStateAction) actionConfiguration;

      packageNameEditText.setText(action.packageName);

      if (action.enabled) {
        onRadioButton.setChecked(true);
      } else {
        offRadioButton.setChecked(true);
      }
    } else {
      onRadioButton.setChecked(true);
    }

    // Updates the default name as the package name is typed, using the current on state.
    SimpleTextWatcher nameTextWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildName(actionActivity, packageNameEditText.getText().toString(), onRadioButton.isChecked()));
      }
    };

    // Only the on button has a listener, so name updates depend on changes to its checked state.
    onRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        actionActivity.setDefaultName(buildName(actionActivity, packageNameEditText.getText().toString(), onRadioButton.isChecked()));
      }
    });

    ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEditText);
    // The watcher is added after the initial setText, so filling in existing values does not fire
    // it.
    packageNameEditText.addTextChangedListener(nameTextWatcher);

    AppPicker.setupFilteredPackagePicker(actionActivity, new ArrayList<AppInfo>(), AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY, false, packageNameEditText, null, false, packageNameButton);

    // The listeners were attached after the initial values were set, so this call produces the
    // first default name.
    actionActivity.setDefaultName(buildName(actionActivity, packageNameEditText.getText().toString(), onRadioButton.isChecked()));
  }

  @Override
  public void readEditorView(ViewGroup editorRoot) {
    // Copies the widget state back into the fields; no validation is done, so an empty package
    // name is stored as is.
    EditText packageNameEditText = (EditText) editorRoot.findViewById(R.id.package_name_edit_text);
    packageName = packageNameEditText.getText().toString();

    RadioButton onRadioButton = (RadioButton) editorRoot.findViewById(R.id.on_radio_button);
    // enabled is read from the on button alone, so anything other than on being checked counts as
    // off.
    enabled = onRadioButton.isChecked();
  }

  /**
   * Extends the superclass comparison with packageName and enabled; the getClass check keeps
   * subclasses unequal to this class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SetAppNotificationStateAction that = (SetAppNotificationStateAction) o;

    if (enabled != that.enabled) return false;
    if (!packageName.equals(that.packageName)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same fields as equals with the usual multiplier of 31, so equal actions hash
    // alike.
    int result = super.hashCode();
    result = 31 * result + packageName.hashCode();
    result = 31 * result + (enabled ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher matcher) {
    // Filters on the display name or on the raw, unresolved packageName.
    return matcher.matches(getName(), packageName);
  }
}
