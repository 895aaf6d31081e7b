/*
 * Opens a configured URL with an ACTION_VIEW intent as a step of a flow, optionally restricted to
 * one package or one activity. The editor methods move the settings between views and fields:
 * createEditorView fills the views and keeps the default name current, readEditorView copies the
 * views back, and writeXml and readXml store the same fields as child elements. At run time,
 * execute first expands the text fields against the flow context in a background task, then starts
 * the activity under a wake lock and reports success or the error to the flow. The appName field
 * is never read from a view; createEditorView and its text watcher set it from appList, and it
 * only feeds the display name, persistence and equality.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class OpenBrowserUrlAction extends Action {

  private static final Logger logger = Logger.getLogger(OpenBrowserUrlAction.class.getName());

  /**
   * App entries handed to the package picker in createEditorView and searched by lookupAppName to
   * turn a typed package name into a label.
   */
  private ArrayList<AppPicker.AppInfo> appList = new ArrayList<>();

  /**
   * Raw URL text; it may hold variables, which execute expands before parsing it.
   */
  private String url = "";

  /**
   * When true, packageName and className restrict which app receives the intent; when false, both
   * are kept but ignored at run time.
   */
  private boolean explicitComponent = false;

  /**
   * Label of the chosen app, used only in the display name; an empty value makes buildDisplayName
   * fall back to the package and class.
   */
  private String appName = "";

  private String packageName = "";

  private String className = "";

  /**
   * Built from the saved fields, whereas the editor calls buildDisplayName directly with the live
   * view contents.
   */
  @Override
  public String getDefaultName(Context context) {
    return buildDisplayName(context, url, explicitComponent, appName, packageName, className);
  }

  /**
   * The parameters shadow the fields so the editor can pass unsaved view values; the appName
   * parameter is overwritten locally and the field is left unchanged.
   */
  private String buildDisplayName(Context context, String url, boolean explicitComponent, String appName,
                                  String packageName, String className) {
    if (explicitComponent) {
      if ("".equals(appName)) {
        if (!"".equals(className)) {
          // Shortens a class inside its own package, e.g. package "com.example.app" with class
          // "com.example.app.MainActivity" gives "com.example.app/.MainActivity"; with class
          // "org.other.Main" it gives "com.example.app/org.other.Main".
          if (className.startsWith(packageName)) {
            appName = packageName + "/" + className.substring(packageName.length());
          } else {
            appName = packageName + "/" + className;
          }
        } else {
          // With no class name, only the package identifies the target, so the package alone is
          // shown.
          appName = packageName;
        }
      }
      return context.getResources().getString(R.string.action_open_browser_url_explicit_component_default_name, url,
              appName);
    } else {
      return context.getResources().getString(R.string.action_open_browser_url_default_name, url);
    }
  }

  /**
   * Returns at once; the work runs in the BackgroundTask2, and the flow learns the outcome only
   * through flow.actionFinished, which is called exactly once on each path of onFinished.
   */
  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection startBlock,
                      final FlowItem calledFrom, final ExecutionContext executionContext) {
    final ActionManagerService actionManagerService = executionContext.getActionManager();

    new BackgroundTask2() {

      // These hold the expanded values; resolveVariables writes them and onFinished reads them.
      private String realUrl;

      private String realPackageName;

      private String realClassName;

      @Override
      public Object doInBackground() {
        return resolveVariables();
      }

      // Expands variables in the URL, and in the package and class only when an explicit component
      // is set; the result is always null because only the side effects on the fields matter.
      public Void resolveVariables() {
        realUrl = VariableResolver.formatWithFlowContext(flowContext, url);

        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, OpenBrowserUrlAction.this) + " realUrl = " + realUrl);
        }

        // When explicitComponent is false, realPackageName and realClassName stay null, which is
        // harmless because onFinished reads them only under the same condition.
        if (explicitComponent) {
          realPackageName = VariableResolver.formatWithFlowContext(flowContext, packageName);
          realClassName = VariableResolver.formatWithFlowContext(flowContext, className);
        }
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // Called before anything else, so anything it throws skips the launch and is reported
          // through the final Throwable catch.
          getResult();
          PowerManager pm = (PowerManager) actionManagerService.getSystemService(Context.POWER_SERVICE);
          // A FULL_WAKE_LOCK is held around the launch so the screen is on while the browser
          // starts; its tag and the tracker label both use the formatted flow and action name.
          WakeLockTracker wakeLockTracker = new WakeLockTracker(
                  actionManagerService,
                  pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AM:" + LogFormatter.format(flow, OpenBrowserUrlAction.this)),
                  LogFormatter.format(flow, OpenBrowserUrlAction.this));
          wakeLockTracker.acquire();
          try {

            // The expanded URL is parsed as is; an empty or malformed string still yields a Uri,
            // and a failure surfaces only when no activity accepts it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));

            if (explicitComponent) {
              // A class name made only of whitespace counts as absent, so the intent is limited to
              // the package and the system picks the activity inside it.
              if (!"".equals(realClassName.trim())) {
                browserIntent.setClassName(realPackageName, realClassName);
              } else {
                browserIntent.setPackage(realPackageName);
              }
            }

            // Starting an activity from a context outside an activity requires
            // FLAG_ACTIVITY_NEW_TASK, and the launch here goes through the action manager
            // service's context.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actionManagerService.startActivity(browserIntent);
          } finally {
            // Released in finally so the wake lock is not kept when startActivity throws; the
            // exception still reaches the catch blocks below.
            wakeLockTracker.release(true);
          }
          // Reached only if the launch did not throw, so success is reported after the wake lock
          // is already released.
          flow.actionFinished(flowContext, startBlock, (ActionElement) calledFrom, OpenBrowserUrlAction.this, null,
                  executionContext);
        } catch (ActivityNotFoundException e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, OpenBrowserUrlAction.this) + " no suitable activity found", e);
          }
          flow.actionFinished(flowContext, startBlock, (ActionElement) calledFrom, OpenBrowserUrlAction.this,
                  new ActionException(actionManagerService.getString(R.string.no_browser_activity_found), e),
                  executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, OpenBrowserUrlAction.this) + " failed", e);
          }
          flow.actionFinished(flowContext, startBlock, (ActionElement) calledFrom, OpenBrowserUrlAction.this, e, executionContext);
        }
      }
    }.start();
  }

  /**
   * Writes only child elements, with no enclosing tag; readXml returns at the closing "action"
   * tag, so the caller must supply that wrapper.
   */
  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer s, boolean withXmlHeader)
          throws IOException {
    s.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    s.startTag("", "name").text(name).endTag("", "name");
    s.startTag("", "url").text(url).endTag("", "url");
    s.startTag("", "explicitComponent").text(String.valueOf(explicitComponent)).endTag("", "explicitComponent");
    s.startTag("", "packageName").text(packageName).endTag("", "packageName");
    s.startTag("", "className").text(className).endTag("", "className");
    s.startTag("", "appName").text(appName).endTag("", "appName");
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState)
          throws IOException, XmlPullParserException {
    // Name of the element whose text is being read; it is null between elements so stray
    // whitespace is not assigned to a field.
    String elementName = null;
    while (true) {
      int next = parser.next();
      switch (next) {
        case XmlPullParser.START_TAG:
          elementName = parser.getName();
          break;
        // Text is matched to the most recent start tag; an empty element produces no TEXT event,
        // so its field keeps its current value (initially "").
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (elementName != null) {
            if ("useDefaultName".equals(elementName)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(elementName)) {
              name = text;
            } else if ("url".equals(elementName)) {
              url = text;
            } else if ("explicitComponent".equals(elementName)) {
              explicitComponent = Boolean.parseBoolean(text);
            } else if ("packageName".equals(elementName)) {
              packageName = text;
            } else if ("className".equals(elementName)) {
              className = text;
            } else if ("appName".equals(elementName)) {
              appName = text;
            }
          }
          break;
        // A closing "action" tag ends this action's settings; any other closing tag just resets
        // elementName.
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          // text between elements belongs to no element
          elementName = null;
          break;
      }
      // Stops at the end of input even if no closing "action" tag was seen, preventing an endless
      // loop.
      if (next == XmlPullParser.END_DOCUMENT) {
        return;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig actionConfig) {
    LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The layout is inflated into parent, so every lookup below searches parent.
    inflater.inflate(R.layout.action_open_browser_url, parent);

    final EditText urlEditText = (EditText) parent.findViewById(R.id.url_edit_text);
    final CheckBox explicitComponentCheckBox = (CheckBox) parent.findViewById(R.id.explicit_component_check_box);
    final EditText packageNameEditText = (EditText) parent.findViewById(R.id.package_name_edit_text);
    LinearLayout explicitComponentLinearLayout = (LinearLayout) parent.findViewById(R.id.explicit_component_linear_layout);
    final EditText classNameEditText = (EditText) parent.findViewById(R.id.class_name_edit_text);
    final Button classNameButton = (Button) parent.findViewById(R.id.class_name_button);
    final Button packageNameButton = (Button) parent.findViewById(R.id.package_name_button);

    Button pickContentButton = (Button) parent.findViewById(R.id.pick_content_button);

    // The values come from actionConfig, but appName is stored on this instance, which is also the
    // one readEditorView later fills.
    if (actionConfig instanceof OpenBrowserUrlAction) {
      OpenBrowserUrlAction openBrowserUrlAction = (OpenBrowserUrlAction) actionConfig;
      urlEditText.setText(String.valueOf(openBrowserUrlAction.url));
      explicitComponentCheckBox.setChecked(openBrowserUrlAction.explicitComponent);
      packageNameEditText.setText(openBrowserUrlAction.packageName);
      classNameEditText.setText(openBrowserUrlAction.className);

      // appName has no view of its own, so it is carried here for the display name until the text
      // watcher recomputes it.
      appName = openBrowserUrlAction.appName;
    } else {
      appName = "";
      explicitComponentCheckBox.setChecked(false);
      packageNameEditText.setText("");
      classNameEditText.setText("");
    }

    ScriptHelper.attach(actionActivity.getApplicationContext(), urlEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), classNameEditText);

    // Applied once here for the loaded checkbox state; the checkbox listener keeps it in step
    // afterwards.
    setLayoutVisibility(explicitComponentCheckBox, explicitComponentLinearLayout);

    SimpleTextWatcher textWatcher;
    // One watcher is shared by the URL, package and class fields; any edit looks up the label for
    // the current package and rebuilds the default name from all live values.
    urlEditText.addTextChangedListener(textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        String packageName = packageNameEditText.getText().toString();
        // Overwrites appName on each edit, so a loaded label is replaced by "" when the package is
        // not found in appList.
        appName = lookupAppName(packageName);

        actionActivity.setDefaultName(buildDisplayName(actionActivity, urlEditText.getText().toString(),
                explicitComponentCheckBox.isChecked(), appName, packageName, classNameEditText.getText().toString()));
      }
    });
    packageNameEditText.addTextChangedListener(textWatcher);
    classNameEditText.addTextChangedListener(textWatcher);

    pickContentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPickerDialog(actionActivity, urlEditText);
      }
    });

    // Uses the current appName field instead of looking it up again, then shows or hides the
    // package and class inputs.
    explicitComponentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        actionActivity.setDefaultName(buildDisplayName(actionActivity, urlEditText.getText().toString(),
                explicitComponentCheckBox.isChecked(), appName, packageNameEditText.getText().toString(),
                classNameEditText.getText().toString()));
        setLayoutVisibility(explicitComponentCheckBox, explicitComponentLinearLayout);
      }
    });

    // Both pickers write into the package and class fields, and those writes trigger the shared
    // text watcher.
    AppPicker.setupPackagePickerWithLabel(actionActivity, appList, packageNameEditText, classNameEditText, true, packageNameButton);
    AppPicker.setupActivityPicker(actionActivity, packageNameEditText, classNameEditText, classNameButton, true);

    // Sets the initial default name after all listeners are attached, using the values loaded
    // above.
    actionActivity.setDefaultName(buildDisplayName(actionActivity, urlEditText.getText().toString(),
            explicitComponentCheckBox.isChecked(), appName, packageNameEditText.getText().toString(),
            classNameEditText.getText().toString()));
  }

  /**
   * The option names and MIME types are parallel arrays indexed by the dialog's "which" value.
   */
  private void showPickerDialog(final ActionActivity actionActivity, final EditText urlEditText) {
    String[] optionNames;
    optionNames = new String[]{
            actionActivity.getString(R.string.pick_action_file),
            actionActivity.getString(R.string.pick_action_audio),
            actionActivity.getString(R.string.pick_action_image),
            actionActivity.getString(R.string.pick_action_video)
    };

    final String[] optionMimeTypes = new String[]{
            "file/*",
            "audio/*",
            "image/*",
            "video/*"
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(actionActivity);
    builder.setItems(optionNames, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        // The first option opens the app's own file picker, preselecting the path taken from the
        // current URL when it is not blank; request code 9 identifies its result.
        if (which == 0) {
          Intent fileChooserIntent = new Intent(actionActivity, FilePickerActivity.class);
          String selectedFile = FilePickerActivity.extractPath(urlEditText.getText().toString());

          if (!"".equals(selectedFile.trim())) {
            fileChooserIntent.putExtra("selectedFile", selectedFile);
          }
          ActivityLauncher.startActivityForResultSafely(actionActivity, fileChooserIntent, 9);
        } else {
          // Other options ask any app for content of the matching MIME type through a chooser;
          // request code 10 identifies its result.
          Intent intent = new Intent();
          intent.setType(optionMimeTypes[which]);
          intent.setAction(Intent.ACTION_GET_CONTENT);
          ActivityLauncher.startActivityForResultSafely(actionActivity,
                  Intent.createChooser(intent, actionActivity.getString(R.string.select_with)), 10);
        }
      }
    });
    builder.show();
  }

  /**
   * Handles only results for request codes 9 and 10 sent by showPickerDialog; cancelled results,
   * missing data or a null path or URI leave the URL field unchanged.
   */
  @Override
  public void onActivityResult(ActionActivity actionActivity, ViewGroup parent, int requestCode, int resultCode,
                               Intent data) {
    // 9: file picker, 10: content chooser
    if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
      String filePath = data.getStringExtra("selectedFile");
      if (filePath != null) {
        ((EditText) parent.findViewById(R.id.url_edit_text))
                .setText(new VirtualFile(filePath).toUri().toString());
      }
    } else if (resultCode == Activity.RESULT_OK && requestCode == 10 && data != null) {
      String uri = data.getDataString();
      if (uri != null) {
        ((EditText) parent.findViewById(R.id.url_edit_text)).setText(uri);
      }
    }
  }

  /**
   * Linear scan returning the label of the first entry with an exactly equal package name, or ""
   * when none matches or the list is empty.
   */
  private String lookupAppName(String packageName) {
    for (AppPicker.AppInfo appInfo : appList) {
      if (appInfo.packageName.equals(packageName)) {
        return appInfo.label;
      }
    }
    return "";
  }

  /**
   * Replaces the list with a new empty one, so lookups return "" until entries are added to the
   * new list.
   */
  public void resetAppList(ActionActivity actionActivity, LinearLayout linlaProgress) {
    appList = new ArrayList<>();
  }

  private void setLayoutVisibility(CheckBox explicitComponentCheckBox, LinearLayout explicitComponentLinearLayout) {
    explicitComponentLinearLayout.setVisibility(explicitComponentCheckBox.isChecked() ? View.VISIBLE : View.GONE);
  }

  /**
   * appName is not read here because it has no view; the field already holds the value set by
   * createEditorView and its text watcher.
   */
  @Override
  public void readEditorView(final ViewGroup parent) {
    url = ((EditText) parent.findViewById(R.id.url_edit_text)).getText().toString();
    explicitComponent = ((CheckBox) parent.findViewById(R.id.explicit_component_check_box)).isChecked();
    packageName = ((EditText) parent.findViewById(R.id.package_name_edit_text)).getText().toString();
    className = ((EditText) parent.findViewById(R.id.class_name_edit_text)).getText().toString();
  }

  /**
   * Compares the same five fields that hashCode mixes, plus the state checked by the superclass,
   * so equal actions hash alike.
   */
  @SuppressWarnings("SimplifiableIfStatement")
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    OpenBrowserUrlAction that = (OpenBrowserUrlAction) o;

    if (explicitComponent != that.explicitComponent) return false;
    // Field-by-field equals calls assume no field is null; the initial values and the editor reads
    // always supply strings.
    if (!appName.equals(that.appName)) return false;
    if (!className.equals(that.className)) return false;
    if (!packageName.equals(that.packageName)) return false;
    return url.equals(that.url);
  }

  /**
   * Standard 31-based combination over the superclass hash and all five fields.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + url.hashCode();
    result = 31 * result + (explicitComponent ? 1 : 0);
    result = 31 * result + appName.hashCode();
    result = 31 * result + packageName.hashCode();
    result = 31 * result + className.hashCode();
    return result;
  }

  /**
   * Searches the name, URL, package and class; appName is not matched.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), url, packageName, className);
  }

  /**
   * Returns two prefix and suffix pairs, "encodeURL(" with ")" and "encodeURLForm(" with ")".
   */
  @Override
  public ArrayList<AffixWrapper> getEntries() {
    ArrayList<AffixWrapper> arrayList = new ArrayList<>();
    arrayList.add(new AffixWrapper("encodeURL(", ")"));
    arrayList.add(new AffixWrapper("encodeURLForm(", ")"));
    return arrayList;
  }

  /**
   * No permissions are listed; the second flag is true only on Android 10 (API 29, Q) and later.
   */
  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
    return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
  }
}
