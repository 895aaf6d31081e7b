/*
 * Builds a map variable describing installed packages and stores it in the running flow's
 * variables. execute starts a background task: doInBackground resolves the variable name and the
 * package globs, lists the installed packages, sorts them by name and collects a nested map of
 * details for each match, using per-run caches for permission lookups. onFinished then stores the
 * map under the resolved name and reports completion or the error to the flow. writeXml and
 * readXml persist the eight settings under matching tag names, and createEditorView and
 * readEditorView move the same settings to and from the editor widgets.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LoadingCache;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariablePackageInfoAction extends Action {

  private static final Logger LOGGER = Logger.getLogger(InitVariablePackageInfoAction.class.getName());

  /**
   * Name of the flow variable that receives the map; it may contain expressions, which are
   * resolved only when the action runs.
   */
  private String variableName = Variables.PACKAGE_INFO.getKey();
  /**
   * When true the stored packageNames text is ignored at run time and every installed package is
   * matched.
   */
  private boolean allPackages = true;
  /**
   * Glob list matched against package names when allPackages is false; it is also resolved against
   * the flow context before matching.
   */
  private String packageNames = "";
  /**
   * Each include flag adds one optional section to every package map; a section that is off is
   * left out entirely, not stored as an empty list.
   */
  private boolean includePermissionInfo = false;
  private boolean includeActivityInfo = false;
  private boolean includeReceiverInfo = false;
  private boolean includeProviderInfo = false;
  private boolean includeServiceInfo = false;

  @NonNull
  @Override
  public String getDefaultName(@NonNull Context context) {
    // Built from the saved fields; the editor calls buildDisplayName directly with widget values
    // so the name follows unsaved edits.
    return buildDisplayName(context, variableName, allPackages, packageNames);
  }

  private String buildDisplayName(@NonNull Context context,
                                  String variableName,
                                  boolean allPackages,
                                  String packageNames) {
    // The format string receives the package part first and the variable name second; with
    // allPackages the localized all-packages text replaces the package list.
    return context.getResources().getString(R.string.action_init_variable_installed_package_info_default_name,
                                            allPackages ? context.getString(R.string.all_packages) : packageNames,
                                            variableName);
  }

  @Override
  public void execute(@NonNull final Flow flow,
                      @NonNull final FlowContext context,
                      @NonNull final FlowConnection connection,
                      @NonNull final FlowItem item,
                      @NonNull final ExecutionContext executionContext) {
    // Fetched on the calling thread and captured by the anonymous task, so every lookup in the
    // background work uses this one PackageManager.
    final PackageManager packageManager = executionContext.getActionManager().getPackageManager();

    new BackgroundTask2<Void>() {

      // Written by doInBackground and read by onFinished; it stays null if the background work
      // fails before assigning it.
      public LinkedHashMap<String, LinkedHashMap<String, Object>> packages;

      // Resolved in the background but kept for onFinished, so the map is stored under the name as
      // it was resolved at that moment.
      public String resolvedVariable;

      // The caches live in this task instance, so they are rebuilt for each execution and shared
      // by all packages processed in that run.
      LoadingCache<String, PermissionGroupInfo> permissionGroupCache = new LoadingCache<>(new LoadingCache.Loader<String, PermissionGroupInfo>() {
        @Override
        public PermissionGroupInfo load(final String key) throws PackageManager.NameNotFoundException {
          return packageManager.getPermissionGroupInfo(key, 0);
        }
      });

      LoadingCache<String, PermissionInfo> permissionCache = new LoadingCache<>(new LoadingCache.Loader<String, PermissionInfo>() {
        @Override
        public PermissionInfo load(final String key) throws PackageManager.NameNotFoundException {
          return packageManager.getPermissionInfo(key, 0);
        }
      });

      // The label and description caches read their PermissionInfo through permissionCache instead
      // of asking PackageManager themselves.
      LoadingCache<String, CharSequence> labelCache = new LoadingCache<>(new LoadingCache.Loader<String, CharSequence>() {
        @Override
        public CharSequence load(final String permission) {
          // requireNonNull is safe here only because getRequestedPermissions reads this cache
          // after it has checked that permissionCache returned a non-null PermissionInfo.
          return Preconditions.requireNonNull(permissionCache.get(permission)).loadLabel(packageManager);
        }
      });

      LoadingCache<String, CharSequence> descriptionCache = new LoadingCache<>(new LoadingCache.Loader<String, CharSequence>() {
        @Override
        public CharSequence load(final String permission) {
          return Preconditions.requireNonNull(permissionCache.get(permission)).loadDescription(packageManager);
        }
      });

      LoadingCache<String, CharSequence> groupLabelCache = new LoadingCache<>(new LoadingCache.Loader<String, CharSequence>() {
        @Override
        public CharSequence load(final String group) {
          // Used only after getRequestedPermissions has confirmed the group lookup returned a
          // non-null PermissionGroupInfo.
          return Preconditions.requireNonNull(permissionGroupCache.get(group)).loadLabel(packageManager);
        }
      });

      LoadingCache<String, CharSequence> groupDescriptionCache = new LoadingCache<>(new LoadingCache.Loader<String, CharSequence>() {
        @Override
        public CharSequence load(final String group) {
          return Preconditions.requireNonNull(permissionGroupCache.get(group)).loadDescription(packageManager);
        }
      });

      @Override
      public Void doInBackground() {
        // Resolved at run time, so a name built from other variables can pick a different target
        // on each execution.
        resolvedVariable = VariableResolver.formatWithFlowContext(context, variableName);

        // With allPackages the glob "*" replaces the user's list, so the same matching loop serves
        // both modes.
        final String packageNamesResolved = allPackages ? "*" : VariableResolver.formatWithFlowContext(context, packageNames);

        // Flags 0 ask only for basic fields; the detailed fields are fetched per matching package
        // by getPackageDetails.
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);

        // Ordinal String comparison, so uppercase sorts before lowercase; because the result goes
        // into a LinkedHashMap, the stored map keeps this order, for example com.a before com.b.
        Collections.sort(installedPackages, new Comparator<PackageInfo>() {
          public int compare(PackageInfo pi1, PackageInfo pi2) {
            return pi1.packageName.compareTo(pi2.packageName);
          }
        });

        packages = new LinkedHashMap<>();

        // Each match costs one getPackageInfo call in getPackageDetails, plus one more for each
        // enabled activity, receiver, provider or service section.
        for (PackageInfo pi : installedPackages) {
          if (GlobUtils.matchesAnyGlob(pi.packageName, packageNamesResolved)) {
            // An exception from getPackageDetails is not caught in this loop, so packages after
            // the failing one are not processed and packages is left partly filled.
            packages.put(pi.packageName, getPackageDetails(packageManager, pi.packageName));
          }
        }

        return null;
      }

      // Returns an ordered map of scalar values and nested maps or lists; any failure, including a
      // package removed since it was listed, is rethrown as an ActionException that names the
      // package.
      private LinkedHashMap<String, Object> getPackageDetails(PackageManager packageManager, final String packageName) {
        try {
          // GET_PERMISSIONS is needed so that requestedPermissions and the parallel flags array
          // are filled; the other sections run their own queries.
          PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

          LinkedHashMap<String, Object> values = new LinkedHashMap<>();
          values.put("version_name", packageInfo.versionName);
          values.put("version_code", packageInfo.versionCode);
          // Both times are in milliseconds since the epoch, as PackageInfo reports them.
          values.put("first_install_time", packageInfo.firstInstallTime);
          values.put("last_update_time", packageInfo.lastUpdateTime);

          // The version check and the TargetApi annotation on putInstallLocation go together;
          // reading the field in its own method keeps the annotation limited to that one read.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            putInstallLocation(packageInfo, values);
          }

          // When applicationInfo is null the key is simply absent, so readers of the map must
          // check that application_info exists.
          if (packageInfo.applicationInfo != null) {
            values.put("application_info", getApplicationInfoMap(packageManager, packageInfo.applicationInfo));
          }

          if (includePermissionInfo) {
            values.put("requested_permissions", getRequestedPermissions(packageInfo));
          }

          if (includeActivityInfo) {
            values.put("activity_info", getActivityInfos(packageManager, packageName));
          }

          if (includeReceiverInfo) {
            values.put("receiver_info", getReceiverInfos(packageManager, packageName));
          }

          if (includeProviderInfo) {
            values.put("provider_info", getProviderInfos(packageManager, packageName));
          }

          if (includeServiceInfo) {
            values.put("service_info", getServiceInfos(packageManager, packageName));
          }
          return values;
        }
        catch (Exception e) {
          throw new ActionException("Could not get information for package " + packageName, e);
        }
      }

      // Returns one map per requested permission, in the order of the requestedPermissions array;
      // the list is empty when the package requests nothing.
      @SuppressWarnings("ConstantConditions")
      private ArrayList<LinkedHashMap<String, Object>> getRequestedPermissions(final PackageInfo packageInfo) {
        ArrayList<LinkedHashMap<String, Object>> requestedPermissions = new ArrayList<>();
        if (packageInfo.requestedPermissions != null) {
          for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
            LinkedHashMap<String, Object> permissionDetails = new LinkedHashMap<>();
            final String permission = packageInfo.requestedPermissions[i];
            permissionDetails.put("permission", permission);
            // The flags array is only read on JELLY_BEAN and later; on older systems the entry has
            // no requested_permission_flag key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              putPermissionFlag(packageInfo, i, permissionDetails);
            }

            // When the lookup yields nothing, for example for a permission no installed package
            // defines, the entry holds only the permission name and possibly its flag.
            PermissionInfo permissionInfo = permissionCache.get(permission);
            if (permissionInfo != null) {
              // The group is looked up before labels are added, and only a non-null
              // PermissionGroupInfo adds the group label and description below.
              PermissionGroupInfo permissionGroupInfo = permissionGroupCache.get(permissionInfo.group);

              permissionDetails.put("label", labelCache.get(permission));
              permissionDetails.put("description", descriptionCache.get(permission));
              // The raw protectionLevel int is always stored, so consumers still get a value when
              // the reflective text lookup below fails.
              permissionDetails.put("protection_level", permissionInfo.protectionLevel);
              // protectionToString is called by reflection; the text is left out if that fails
              try {
                Method method = PermissionInfo.class.getDeclaredMethod("protectionToString", int.class);
                // invoke with a null receiver works only because the method is static; a missing
                // method or any invocation error is swallowed and only this key is lost.
                permissionDetails.put("protection_level_text", method.invoke(null, permissionInfo.protectionLevel));
              }
              catch (Exception ignore) {
              }

              // Stored even when no group info was found, so group may be present while
              // group_label and group_description are absent.
              permissionDetails.put("group", permissionInfo.group);
              if (permissionGroupInfo != null) {
                permissionDetails.put("group_label", groupLabelCache.get(permissionInfo.group));
                permissionDetails.put("group_description", groupDescriptionCache.get(permissionInfo.group));
              }
            }

            requestedPermissions.add(permissionDetails);
          }
        }
        return requestedPermissions;
      }

      // requestedPermissionsFlags is parallel to requestedPermissions, so the same index i picks
      // the flag for the permission at that position.
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      private void putPermissionFlag(final PackageInfo packageInfo,
                                     final int index,
                                     final LinkedHashMap<String, Object> permissionDetails) {
        if (packageInfo.requestedPermissionsFlags != null) {
          // A null flags array just leaves this key out of the entry.
          permissionDetails.put("requested_permission_flag", packageInfo.requestedPermissionsFlags[index]);
        }
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      private void putInstallLocation(final PackageInfo packageInfo, final LinkedHashMap<String, Object> values) {
        values.put("install_location", packageInfo.installLocation);
      }

      // The label comes from loadLabel and is stored as a CharSequence, not a String.
      private LinkedHashMap<String, Object> getApplicationInfoMap(PackageManager packageManager, final ApplicationInfo applicationInfo) {
        LinkedHashMap<String, Object> applicationInfoMap = new LinkedHashMap<>();
        applicationInfoMap.put("data_dir", applicationInfo.dataDir);
        applicationInfoMap.put("class_name", applicationInfo.className);
        applicationInfoMap.put("source_dir", applicationInfo.sourceDir);
        applicationInfoMap.put("label", applicationInfo.loadLabel(packageManager));
        applicationInfoMap.put("uid", applicationInfo.uid);
        applicationInfoMap.put("icon_uri", "android.resource://" + applicationInfo.packageName + "/" + applicationInfo.icon);
        applicationInfoMap.put("target_sdk_version", applicationInfo.targetSdkVersion);
        applicationInfoMap.put("enabled", applicationInfo.enabled);
        return applicationInfoMap;
      }

      // Runs its own getPackageInfo query with GET_ACTIVITIES; NameNotFoundException propagates to
      // getPackageDetails, which wraps it.
      private ArrayList<LinkedHashMap<String, Object>> getActivityInfos(PackageManager packageManager,
                                                                        final String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

        ArrayList<LinkedHashMap<String, Object>> activities = new ArrayList<>();
        // A null activities array yields an empty list, so the key is present whenever the section
        // is enabled.
        if (packageInfo.activities != null) {
          for (ActivityInfo activityInfo : packageInfo.activities) {
            LinkedHashMap<String, Object> activityDetails = new LinkedHashMap<>();
            activityDetails.put("name", activityInfo.name);

            activityDetails.put("label", activityInfo.loadLabel(packageManager));
            // An icon id of 0 means no icon resource is set, so no icon_uri key is added for that
            // activity.
            if (activityInfo.icon != 0) {
              activityDetails.put("icon_uri", "android.resource://" + packageName + "/" + activityInfo.icon);
            }
            activityDetails.put("enabled", activityInfo.enabled);
            activityDetails.put("exported", activityInfo.exported);
            activityDetails.put("permission", activityInfo.permission);

            activities.add(activityDetails);
          }
        }
        return activities;
      }

      // Receivers come back as ActivityInfo, so the same fields as activities are read, except
      // that no icon entry is added.
      private ArrayList<LinkedHashMap<String, Object>> getReceiverInfos(PackageManager packageManager,
                                                                        final String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);

        ArrayList<LinkedHashMap<String, Object>> activities = new ArrayList<>();
        if (packageInfo.receivers != null) {
          for (ActivityInfo activityInfo : packageInfo.receivers) {
            LinkedHashMap<String, Object> activityDetails = new LinkedHashMap<>();
            activityDetails.put("name", activityInfo.name);

            activityDetails.put("label", activityInfo.loadLabel(packageManager));
            activityDetails.put("enabled", activityInfo.enabled);
            activityDetails.put("exported", activityInfo.exported);
            activityDetails.put("permission", activityInfo.permission);

            activities.add(activityDetails);
          }
        }
        return activities;
      }

      // Services carry the same name, label, enabled, exported and permission fields as receivers;
      // a null services array gives an empty list.
      private ArrayList<LinkedHashMap<String, Object>> getServiceInfos(PackageManager packageManager,
                                                                       final String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);

        ArrayList<LinkedHashMap<String, Object>> activities = new ArrayList<>();
        if (packageInfo.services != null) {
          for (ServiceInfo activityInfo : packageInfo.services) {
            LinkedHashMap<String, Object> activityDetails = new LinkedHashMap<>();
            activityDetails.put("name", activityInfo.name);

            activityDetails.put("label", activityInfo.loadLabel(packageManager));
            activityDetails.put("enabled", activityInfo.enabled);
            activityDetails.put("exported", activityInfo.exported);
            activityDetails.put("permission", activityInfo.permission);

            activities.add(activityDetails);
          }
        }
        return activities;
      }

      // Providers use separate read and write permissions instead of one permission and add their
      // authority string, which Android may give as several authorities separated by semicolons.
      private ArrayList<LinkedHashMap<String, Object>> getProviderInfos(PackageManager packageManager,
                                                                        final String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);

        ArrayList<LinkedHashMap<String, Object>> activities = new ArrayList<>();
        if (packageInfo.providers != null) {
          for (ProviderInfo activityInfo : packageInfo.providers) {
            LinkedHashMap<String, Object> activityDetails = new LinkedHashMap<>();
            activityDetails.put("name", activityInfo.name);

            activityDetails.put("label", activityInfo.loadLabel(packageManager));
            activityDetails.put("authority", activityInfo.authority);
            activityDetails.put("enabled", activityInfo.enabled);
            activityDetails.put("exported", activityInfo.exported);
            activityDetails.put("read_permission", activityInfo.readPermission);
            activityDetails.put("write_permission", activityInfo.writePermission);

            activities.add(activityDetails);
          }
        }
        return activities;
      }

      // Runs after the background work; any exception thrown by getResult jumps to the catch, so
      // no variable is set and the flow is told of the error.
      @Override
      protected void onFinished() {
        try {
          getResult();

          // Replaces whatever the variable held before with the whole map of matched packages.
          context.getVariables().set(resolvedVariable, packages);

          // A null error argument reports success; this call is what lets the flow continue to the
          // next element.
          flow.actionFinished(context, connection, (ActionElement) item, InitVariablePackageInfoAction.this, null, executionContext);
        }
        catch (final Throwable t) {
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, flow) + " failed", t);
          }
          // The error is passed on to the flow so it can take its error path; the log entry is
          // written only when SEVERE logging is enabled.
          flow.actionFinished(context, connection, (ActionElement) item, InitVariablePackageInfoAction.this, t, executionContext);
        }
      }
    }.start();
  }

  /**
   * Each tag name here must match a branch in readXml; booleans are written as true or false text.
   */
  @Override
  public void writeXml(@NonNull ActionManagerService actionManagerService,
                       @NonNull XmlSerializer serializer,
                       boolean manual) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    serializer.startTag("", "all").text(String.valueOf(allPackages)).endTag("", "all");
    serializer.startTag("", "packageNames").text(packageNames).endTag("", "packageNames");
    serializer.startTag("", "permissionInfo").text(String.valueOf(includePermissionInfo)).endTag("", "permissionInfo");
    serializer.startTag("", "activityInfo").text(String.valueOf(includeActivityInfo)).endTag("", "activityInfo");
    serializer.startTag("", "receiverInfo").text(String.valueOf(includeReceiverInfo)).endTag("", "receiverInfo");
    serializer.startTag("", "providerInfo").text(String.valueOf(includeProviderInfo)).endTag("", "providerInfo");
    serializer.startTag("", "serviceInfo").text(String.valueOf(includeServiceInfo)).endTag("", "serviceInfo");
  }

  /**
   * Tracks the most recent start tag and assigns the next text event to the field of that name,
   * stopping at the closing action tag or at the end of the document.
   */
  @Override
  public void readXml(@NonNull ActionManagerService actionManagerService,
                      @NonNull XmlPullParser parser,
                      @Nullable ImportState importState) throws IOException, XmlPullParserException {
    String name = null;
    while (true) {
      int event = parser.next();
      if (event == XmlPullParser.END_DOCUMENT) {
        return;
      }

      switch (event) {
        case XmlPullParser.START_TAG:
          name = parser.getName();
          break;
        case XmlPullParser.TEXT:
          // An empty element produces no text event, so its field keeps its current value, for
          // example packageNames stays an empty string.
          String text = parser.getText();
          if (name != null) {
            if ("useDefaultName".equals(name)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(name)) {
              this.name = text;
            } else if ("variable".equals(name)) {
              variableName = text;
            } else if ("all".equals(name)) {
              // Boolean.parseBoolean gives true only for the text true, ignoring case; any other
              // text, including misspellings, reads as false.
              allPackages = Boolean.parseBoolean(text);
            } else if ("packageNames".equals(name)) {
              packageNames = text;
            } else if ("permissionInfo".equals(name)) {
              includePermissionInfo = Boolean.parseBoolean(text);
            } else if ("activityInfo".equals(name)) {
              includeActivityInfo = Boolean.parseBoolean(text);
            } else if ("receiverInfo".equals(name)) {
              includeReceiverInfo = Boolean.parseBoolean(text);
            } else if ("providerInfo".equals(name)) {
              includeProviderInfo = Boolean.parseBoolean(text);
            } else if ("serviceInfo".equals(name)) {
              includeServiceInfo = Boolean.parseBoolean(text);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          // Clearing the name after each end tag keeps whitespace between elements from being
          // assigned to the previous field; unknown tags are read and ignored.
          name = null;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Fills the widgets from actionConfig when it is this action type, otherwise with the same
   * defaults as the field initializers, then attaches listeners and sets the initial display name.
   */
  @Override
  public void createEditorView(@NonNull final ActionActivity activity, @NonNull ViewGroup contentView, @NonNull ActionConfig actionConfig) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    layoutInflater.inflate(R.layout.action_init_variable_package_info, contentView);

    final RadioButton allPackagesRadioButton = (RadioButton) contentView.findViewById(R.id.all_packages_radio_button);
    final RadioButton specificPackagesRadioButton = (RadioButton) contentView.findViewById(R.id.specific_packages_radio_button);
    final LinearLayout specificPackagesLayout = (LinearLayout) contentView.findViewById(R.id.specific_packages_linear_layout);
    final EditText packageNameListEditText = (EditText) contentView.findViewById(R.id.package_name_list_edit_text);
    Button packageNameButton = (Button) contentView.findViewById(R.id.package_name_button);
    CheckBox permissionCheckBox = (CheckBox) contentView.findViewById(R.id.include_permission_info_check_box);
    CheckBox activityInfoCheckBox = (CheckBox) contentView.findViewById(R.id.include_activity_info_check_box);
    CheckBox receiverInfoCheckBox = (CheckBox) contentView.findViewById(R.id.include_receiver_info_check_box);
    CheckBox providerInfoCheckBox = (CheckBox) contentView.findViewById(R.id.include_provider_info_check_box);
    CheckBox serviceInfoCheckBox = (CheckBox) contentView.findViewById(R.id.include_service_info_check_box);
    final EditText variableEditText = (EditText) contentView.findViewById(R.id.variable_edit_text);

    if (actionConfig instanceof InitVariablePackageInfoAction) {
      InitVariablePackageInfoAction initVariablePackageInfo = (InitVariablePackageInfoAction) actionConfig;

      if (initVariablePackageInfo.allPackages) {
        allPackagesRadioButton.setChecked(true);
      }
      else {
        specificPackagesRadioButton.setChecked(true);
      }
      packageNameListEditText.setText(initVariablePackageInfo.packageNames);
      permissionCheckBox.setChecked(initVariablePackageInfo.includePermissionInfo);
      activityInfoCheckBox.setChecked(initVariablePackageInfo.includeActivityInfo);
      receiverInfoCheckBox.setChecked(initVariablePackageInfo.includeReceiverInfo);
      providerInfoCheckBox.setChecked(initVariablePackageInfo.includeProviderInfo);
      serviceInfoCheckBox.setChecked(initVariablePackageInfo.includeServiceInfo);
      variableEditText.setText(initVariablePackageInfo.variableName);
    }
    else {
      // These values mirror the field initializers, so a new action shows the same settings it
      // would save unchanged.
      allPackagesRadioButton.setChecked(true);
      packageNameListEditText.setText("");
      variableEditText.setText(Variables.PACKAGE_INFO.getKey());
      permissionCheckBox.setChecked(false);
      activityInfoCheckBox.setChecked(false);
      receiverInfoCheckBox.setChecked(false);
      providerInfoCheckBox.setChecked(false);
      serviceInfoCheckBox.setChecked(false);
    }

    ScriptHelper.attach(activity, packageNameListEditText);

    AppPicker.setupFilteredMultiPackagePicker(activity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ALL_PACKAGES, false, packageNameListEditText, packageNameButton, false);

    // Called once here because the radio button listener is attached only afterwards and would not
    // fire for the state set above.
    updateLayoutVisibility(allPackagesRadioButton, specificPackagesLayout);

    // One watcher serves both the package list and the variable field, since either change alters
    // the display name.
    SimpleTextWatcher nameEditTextWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildDisplayName(activity,
                                                    EditTextValidator.validateVariableName(variableEditText, false),
                                                    allPackagesRadioButton.isChecked(),
                                                    packageNameListEditText.getText().toString()));
      }
    };
    // Only the all-packages button is listened to; its checked state also changes when the other
    // button is selected, so both directions update visibility and the name.
    allPackagesRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateLayoutVisibility(allPackagesRadioButton, specificPackagesLayout);

        activity.setDefaultName(buildDisplayName(activity,
                                                    EditTextValidator.validateVariableName(variableEditText, false),
                                                    allPackagesRadioButton.isChecked(),
                                                    packageNameListEditText.getText().toString()));
      }
    });
    packageNameListEditText.addTextChangedListener(nameEditTextWatcher);
    variableEditText.addTextChangedListener(nameEditTextWatcher);

    // Sets the name once from the restored widget state, before any edit fires the listeners.
    activity.setDefaultName(buildDisplayName(activity,
                                                EditTextValidator.validateVariableName(variableEditText, false),
                                                allPackagesRadioButton.isChecked(),
                                                packageNameListEditText.getText().toString()));
  }

  /**
   * GONE rather than INVISIBLE, so the hidden package section takes no space in the layout.
   */
  private void updateLayoutVisibility(final RadioButton allPackagesRadioButton, final LinearLayout specificPackagesLayout) {
    specificPackagesLayout.setVisibility(allPackagesRadioButton.isChecked() ? View.GONE : View.VISIBLE);
  }

  /**
   * Copies every widget value back into the fields, using the same view ids as createEditorView.
   */
  @Override
  public void readEditorView(@NonNull ViewGroup contentView) {
    allPackages = ((RadioButton) contentView.findViewById(R.id.all_packages_radio_button)).isChecked();
    variableName = ((EditText) contentView.findViewById(R.id.variable_edit_text)).getText().toString();
    packageNames = ((EditText) contentView.findViewById(R.id.package_name_list_edit_text)).getText().toString();
    includePermissionInfo = ((CheckBox) contentView.findViewById(R.id.include_permission_info_check_box)).isChecked();
    includeActivityInfo = ((CheckBox) contentView.findViewById(R.id.include_activity_info_check_box)).isChecked();
    includeReceiverInfo = ((CheckBox) contentView.findViewById(R.id.include_receiver_info_check_box)).isChecked();
    includeProviderInfo = ((CheckBox) contentView.findViewById(R.id.include_provider_info_check_box)).isChecked();
    includeServiceInfo = ((CheckBox) contentView.findViewById(R.id.include_service_info_check_box)).isChecked();
  }

  /**
   * Compares all eight settings and the base class state; hashCode combines the same fields, so
   * equal actions hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    InitVariablePackageInfoAction that = (InitVariablePackageInfoAction) o;

    if (allPackages != that.allPackages) return false;
    if (includePermissionInfo != that.includePermissionInfo) return false;
    if (includeActivityInfo != that.includeActivityInfo) return false;
    if (includeReceiverInfo != that.includeReceiverInfo) return false;
    if (includeProviderInfo != that.includeProviderInfo) return false;
    if (includeServiceInfo != that.includeServiceInfo) return false;
    if (!variableName.equals(that.variableName)) return false;
    return packageNames.equals(that.packageNames);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (allPackages ? 1 : 0);
    result = 31 * result + variableName.hashCode();
    result = 31 * result + packageNames.hashCode();
    result = 31 * result + (includePermissionInfo ? 1 : 0);
    result = 31 * result + (includeActivityInfo ? 1 : 0);
    result = 31 * result + (includeReceiverInfo ? 1 : 0);
    result = 31 * result + (includeProviderInfo ? 1 : 0);
    result = 31 * result + (includeServiceInfo ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(@NonNull StringMatcher stringMatcher) {
    // Lets a search find this action by its name, its variable name or its raw package list text.
    return stringMatcher.matches(getName(), variableName, packageNames);
  }

  @NonNull
  @Override
  public Set<SettingKey> getVariables() {
    // Adds the variable as written, not as resolved, and declares its value type as MAP, matching
    // what onFinished stores.
    Set<SettingKey> dependencies = super.getVariables();
    dependencies.add(new SettingKey(variableName, SettingKey.ValueType.MAP));
    return dependencies;
  }

}
