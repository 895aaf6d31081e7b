/*
 * Kills an app's background processes as a flow step, and provides the editor, XML form and
 * equality for that single package setting. The package text may contain variables. execute
 * resolves it and asks the ActivityManager on a background task to kill that package's background
 * processes, then reports success or the caught throwable to the flow. readXml and readEditorView
 * fill packageName; writeXml, equals, hashCode, the default name and the search filter read it.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.ActivityManager;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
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

public class KillAppAction extends Action {

  private static final Logger LOGGER = Logger.getLogger(KillAppAction.class.getName());

  /**
   * Package text as entered; any variables in it are resolved on each run, not when saved.
   */
  private String packageName = "";

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, packageName);
  }

  /**
   * Takes the text as an argument so the editor can preview the name from unsaved view text.
   */
  private String buildDefaultName(Context context, String packageNameText) {
    return context.getResources().getString(R.string.action_kill_app_default_name, packageNameText);
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection element, final FlowItem elementSource,
                      final ExecutionContext executionContext) {
    // Fetched once here and used inside the task for the system service lookup.
    final ActionManagerService actionManager = executionContext.getActionManager();

    BackgroundTask2 killAppTask = new BackgroundTask2() {

      public Void killApp() {
        // Resolved at run time, so a variable holding "org.example.app" makes this step target
        // that package.
        String packageNameText = VariableResolver.formatWithFlowContext(flowContext, packageName);

        if (LOGGER.isLoggable(Level.INFO)) {
          LOGGER.log(Level.INFO, LogFormatter.format(flow, KillAppAction.this) + " Killing app " + packageNameText);
        }

        ActivityManager activityManager = (ActivityManager) actionManager.getSystemService(Context.ACTIVITY_SERVICE);
        // killBackgroundProcesses only affects processes the system treats as background, so an
        // app in the foreground keeps running.
        activityManager.killBackgroundProcesses(packageNameText);
        // Nothing to return; the task matters only for completion or failure.
        return null;
      }

      @Override
      public Object doInBackground() {
        return killApp();
      }

      @Override
      protected void onFinished() {
        try {
          // The value is discarded; the call is here so that if it throws, the catch reports a
          // failure instead of success.
          getResult();
          flow.actionFinished(flowContext, element, (ActionElement) elementSource, KillAppAction.this, null, executionContext);
        } catch (Throwable e) {
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, KillAppAction.this) + " failed", e);
          }
          // Passing the throwable lets the flow receive the failure rather than a normal finish.
          flow.actionFinished(flowContext, element, (ActionElement) elementSource, KillAppAction.this, e, executionContext);
        }
      }
    };
    // execute returns right away; the flow hears back only through onFinished.
    killAppTask.start();
  }

  @Override
  public void writeXml(ActionManagerService actionManager,
                         XmlSerializer serializer,
                         boolean findingDependencies) throws IOException {
    // The useDefaultName tag carries the useDefaultName field. readFromXml must read it back into the
    // same field.
    serializer
        .startTag("", "useDefaultName")
        .text(String.valueOf(useDefaultName))
        .endTag("", "useDefaultName");

    serializer
        .startTag("", "name")
        .text(name)
        .endTag("", "name");

    serializer
        .startTag("", "packageName")
        .text(packageName)
        .endTag("", "packageName");
  }

  @Override
  public void readXml(ActionManagerService actionManager,
                          XmlPullParser parser,
                          final ImportState importState) throws IOException, XmlPullParserException {
    // Name of the most recently opened child tag; TEXT is only stored while it is set.
    String currentSubTag = null;

    // Stops at the closing action tag or the document end. Unknown tags are ignored, and text
    // outside a child tag is ignored too. An empty packageName element yields no TEXT event, so
    // the field keeps its current value.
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
            // parseBoolean yields true only for "true" in any letter case; other text gives false.
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(currentSubTag)) {
            name = text;
          } else if ("packageName".equals(currentSubTag)) {
            packageName = text;
          }
        }
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup rootView, ActionConfig actionConfig) {
    @SuppressWarnings("ConstantConditions")
    LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_kill_app, rootView);

    final EditText packageNameEditText = (EditText) rootView.findViewById(R.id.package_name_edit_text);
    Button packageNameButton = (Button) rootView.findViewById(R.id.package_name_button);

    // Without a KillAppAction config, the field keeps whatever text the layout gives it.
    if (actionConfig instanceof KillAppAction) {
      packageNameEditText.setText(((KillAppAction) actionConfig).packageName);
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEditText);

    // Rebuilds the default name on every edit so it tracks the typed package.
    packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString()));
      }
    });

    // Starts the picker with an empty selection in single-app mode, tied to the field and button
    // and limited to packages that have an activity.
    ArrayList<AppPicker.AppInfo> selectedAppInfoList = new ArrayList<>();
    boolean acceptMultipleApps = false;
    AppPicker.setupFilteredPackagePicker(actionActivity,
        selectedAppInfoList,
        AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY,
        false,
        packageNameEditText,
        null,
        acceptMultipleApps,
        packageNameButton);

    // Sets the initial default name from the field as filled above.
    actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString()));
  }

  @Override
  public void readEditorView(ViewGroup rootView) {
    // Reads back the same view id that createEditorView filled.
    packageName = ((EditText) rootView.findViewById(R.id.package_name_edit_text)).getText().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass means a subclass instance is never equal to this class.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    KillAppAction that = (KillAppAction) o;

    if (!packageName.equals(that.packageName)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Uses the same field that equals compares, so equal actions get equal hashes.
    result = 31 * result + packageName.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    // The search covers the name and the package text as stored, with variables unresolved.
    return stringMatcher.matches(getName(), packageName);
  }
}
