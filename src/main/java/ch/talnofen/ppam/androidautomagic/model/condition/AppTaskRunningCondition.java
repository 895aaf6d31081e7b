/*
 * Decides whether an app matching a user-supplied list of package globs is in the foreground or
 * has a running task, then publishes details of what it found as flow variables. execute picks one
 * of three paths: usage statistics via ForegroundAppDetector on API 22 and up, the active
 * accessibility window on API 21 and up for the classic method, or a scan of ActivityManager
 * running tasks below that. Each path does its lookup in a BackgroundTask2 worker and, in
 * onFinished, sets variables and reports through flow.conditionEvaluated, passing false and the
 * exception on any failure. The three settings fields are saved and loaded by writeXml and
 * readXml, and edited through createView and readFromView, whose listeners keep the default name
 * in step with the widgets.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.ScreenBrightnessActivity;
import ch.talnofen.ppam.androidautomagic.ShortcutReceiverActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ForegroundDetection;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ForegroundAppDetector;
import ch.talnofen.ppam.androidautomagic.service.AppInfo;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The running app task condition.
 */
@SupportHint(fromAPI = Build.VERSION_CODES.LOLLIPOP, value = SupportHintType.UNOFFICIAL)
public class AppTaskRunningCondition extends Condition {

    /**
     * Every log call is wrapped in isLoggable so the message strings are only built when the level
     * is enabled.
     */
    private static final Logger LOG = Logger.getLogger(AppTaskRunningCondition.class.getName());
    
    /**
     * Selects the detection path in execute. It is saved by enum name in XML, and the editor maps
     * spinner positions to it by ordinal, so constant order must match the spinner order.
     */
    private ForegroundDetection method = ForegroundDetection.CLASSIC;

    /**
     * Glob list compared against package names; it is resolved against flow variables at
     * evaluation time, and the raw text is also used for the display name and for search.
     */
    private String packageNameList = "";
    
    /**
     * When true, only a match at the top counts. The running-task path checks it via the match
     * index, the accessibility path refuses to run without it, and the usage statistics path does
     * not read it.
     */
    private boolean checkMostRecentAppTaskOnly = false;

    @Override
    public String getDefaultName(Context context) {
        // Uses the saved fields; the editor calls buildDisplayName with live widget values
        // instead.
        return buildDisplayName(context, packageNameList, checkMostRecentAppTaskOnly);
    }
    
    /**
     * Chooses one of two string resources by the flag and inserts the unresolved list text, so a
     * list such as "com.example.*" appears as typed, variables included.
     */
    private String buildDisplayName(Context context, String packageNameList, boolean mostRecentOnly) {
        if (mostRecentOnly) {
            return context.getResources().getString(R.string.condition_app_task_running_most_recent_only_default_name, packageNameList);
        } else {
            return context.getResources().getString(R.string.condition_app_task_running_default_name, packageNameList);
        }
    }
    
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {

        // Needed for the error message resource, the ActivityManager and the foreground detector.
        final ActionManagerService actionManagerService = executionContext.getActionManager();
        
        if (method == ForegroundDetection.USAGE_STATISTICS) {

            // Below API 22 the condition fails at once with false and an ActionException; the
            // return keeps the background task from also reporting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, LogFormatter.format(flow, this) + " modern method does not work on Android API version < 5.1 (Lollipop, API 22)");
                }
                flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, false, new ActionException(actionManagerService.getString(R.string.condition_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)")), executionContext);
                return;
            }
            
            // The anonymous fields are written on the worker thread in doInBackground and read
            // back in onFinished.
            new BackgroundTask2<Void>() {
                // Starts empty so that when no foreground component is found, the empty string is
                // what gets matched and stored.
                String topActivityPackage = "";
                String filterPattern = "";
                
                @Override
                public Void doInBackground() {
                    return findForegroundPackage();
                }

                public Void findForegroundPackage() {

                    // Variables in the list are substituted now, so the pattern reflects the
                    // flow's current values.
                    filterPattern = VariableResolver.formatWithFlowContext(flowContext, packageNameList);

                    ComponentName componentName = ForegroundAppDetector.getForegroundComponent(actionManagerService);
                    if (componentName != null) {
                        topActivityPackage = componentName.getPackageName();
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // The Void value is discarded; any exception thrown by getResult goes to
                        // the catch below and is reported as false.
                        getResult();

                        // firstNonNull covers a component whose package name came back null, so
                        // matching never sees null.
                        boolean result = GlobUtils.matchesAnyGlob(Preconditions.firstNonNull(topActivityPackage, ""), filterPattern);
                        // Package and app label are set whether or not the pattern matched, so
                        // later flow steps can see which app was in front.
                        flowContext.getVariables().set(Variables.PACKAGE_NAME, topActivityPackage);
                        flowContext.getVariables().set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(flowContext.getService(), topActivityPackage));

                        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, AppTaskRunningCondition.this, result, null, executionContext);
                    } catch (Throwable e) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormatter.format(flow, AppTaskRunningCondition.this) + " failed", e);
                        }
                        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, AppTaskRunningCondition.this, false, e, executionContext);
                    }
                }
            }.start();
            
        } else {

            // On API 21 and up the classic method reads the active accessibility window instead of
            // running tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                checkTopmostAccessibility(flow, flowContext, connection, item, executionContext);

            } else {

                // Obtained on the calling thread and captured for use by the worker.
                final ActivityManager activityManager = (ActivityManager) actionManagerService.getSystemService(Context.ACTIVITY_SERVICE);

                new BackgroundTask2<ActivityManager.RunningTaskInfo>() {

                    // Position of the matching task in the filtered list; 0 means the first entry,
                    // which the result check in onFinished compares against.
                    private int matchIndex;

                    @Override
                    public ActivityManager.RunningTaskInfo doInBackground() {
                        return findMatchingTask();
                    }

                    public ActivityManager.RunningTaskInfo findMatchingTask() {

                        String filterPattern = VariableResolver.formatWithFlowContext(flowContext, AppTaskRunningCondition.this.packageNameList);

                        // Integer.MAX_VALUE asks for as many tasks as the system will return, in
                        // the order ActivityManager gives them, most recent first.
                        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
                        if (runningTaskInfos != null) {
                            // Internal tasks are removed before indexing, so matchIndex ignores
                            // them: if the ScreenBrightnessActivity task is first and the target
                            // app second, after removal the target sits at index 0 and passes the
                            // most-recent check.
                            removeInternalActivities(runningTaskInfos);

                            int runningTaskInfosSize = runningTaskInfos.size();
                            // The size is cached because the list is not changed inside the loop;
                            // the scan stops at the first task whose base activity package
                            // matches.
                            for (int i = 0; i < runningTaskInfosSize; i++) {
                                ComponentName componentName = runningTaskInfos.get(i).baseActivity;
                                if (componentName != null) {
                                    if (componentName.getPackageName() != null) {
                                        if (GlobUtils.matchesAnyGlob(componentName.getPackageName(), filterPattern)) {
                                            matchIndex = i;
                                            return runningTaskInfos.get(i);
                                        }
                                    }
                                }
                            }
                        }

                        // Null means no task matched or the task list was null; onFinished turns
                        // this into false.
                        return null;
                    }

                    /**
                     * Removes internal activities (for instance the ScreenBrightnessActivity) so they don't mess up the result.
                     *
                     * @param runningTaskInfos the current task infos to filter
                     */
                    private void removeInternalActivities(List<ActivityManager.RunningTaskInfo> runningTaskInfos) {
                        // An explicit iterator is used so entries can be removed while walking the
                        // list; removing through the list inside a for-each loop would throw
                        // ConcurrentModificationException. Entries are judged by their top
                        // activity class name, not by package.
                        Iterator<ActivityManager.RunningTaskInfo> iterator = runningTaskInfos.iterator();
                        while (iterator.hasNext()) {
                            ActivityManager.RunningTaskInfo taskInfo = iterator.next();
                            ComponentName topActivity = taskInfo.topActivity;
                            if (topActivity != null) {
                                // firstNonNull supplies "" so equals is never called on a null
                                // class name.
                                if (Preconditions.firstNonNull(topActivity.getClassName(), "").equals(ScreenBrightnessActivity.class.getName())) {
                                    iterator.remove();
                                } else if (Preconditions.firstNonNull(topActivity.getClassName(), "").equals(ShortcutReceiverActivity.class.getName())) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    @Override
                    protected void onFinished() {
                        try {
                            // Returns the matching task or null; an exception from the worker
                            // surfaces here and goes to the catch.
                            ActivityManager.RunningTaskInfo runningTaskInfo = getResult();

                            if (runningTaskInfo != null) {
                                // Task variables are written only when a task matched; with no
                                // match none of them are touched.
                                flowContext.getVariables().set(Variables.TASK_INDEX, matchIndex);

                                // Each baseActivity and topActivity read is null-checked on its
                                // own, with null stored for a missing component.
                                flowContext.getVariables().set(Variables.PACKAGE_NAME, runningTaskInfo.baseActivity != null ? runningTaskInfo.baseActivity.getPackageName() : null);
                                flowContext.getVariables().set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(flowContext.getService(), runningTaskInfo.baseActivity != null ? runningTaskInfo.baseActivity.getPackageName() : null));

                                flowContext.getVariables().set(Variables.BASE_ACTIVITY_CLASS_NAME, runningTaskInfo.baseActivity != null ? runningTaskInfo.baseActivity.getClassName() : null);
                                flowContext.getVariables().set(Variables.TOP_ACTIVITY_CLASS_NAME, runningTaskInfo.topActivity != null ? runningTaskInfo.topActivity.getClassName() : null);

                                flowContext.getVariables().set(Variables.TASK_ID, runningTaskInfo.id);
                                flowContext.getVariables().set(Variables.NUM_ACTIVITIES, runningTaskInfo.numActivities);
                                flowContext.getVariables().set(Variables.NUM_RUNNING, runningTaskInfo.numRunning);
                                // A null description is stored as an empty string rather than
                                // null.
                                flowContext.getVariables().set(Variables.DESCRIPTION, runningTaskInfo.description != null ? runningTaskInfo.description : "");
                            }

                            // True when a task matched and either the flag is off or the match is
                            // first. Example: a match at index 2 with the flag on gives false, yet
                            // the variables above still hold the task with TASK_INDEX 2.
                            boolean result = runningTaskInfo != null && ((checkMostRecentAppTaskOnly && matchIndex == 0) || !checkMostRecentAppTaskOnly);
                            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, AppTaskRunningCondition.this, result, null, executionContext);
                        } catch (Throwable e) {
                            if (LOG.isLoggable(Level.SEVERE)) {
                                LOG.log(Level.SEVERE, LogFormatter.format(flow, AppTaskRunningCondition.this) + " Could not check running app task infos", e);
                            }
                            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, AppTaskRunningCondition.this, false, e, executionContext);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Answers only whether the topmost app matches, reading the active window through the running
     * accessibility service; a missing service or the flag being off fails at once with false and
     * an ActionException.
     */
    private void checkTopmostAccessibility(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // The static instance is read once into a local, so the null check and the background work
        // use the same reference.
        final AccessibilityService accessibilityService = AccessibilityService.instance;
        if (accessibilityService == null) {
            flow.conditionEvaluated(context, connection, (ConditionElement) item, this, false, new ActionException("Accessibility service not running"), executionContext);
        } else if (!checkMostRecentAppTaskOnly) {
            flow.conditionEvaluated(context, connection, (ConditionElement) item, this, false, new ActionException("Condition can only check the topmost app on 5.0 (Lollipop, API 21)"), executionContext);
        } else {
            new BackgroundTask2<Void>() {
                String topActivityPackage = "";
                String filterPattern = "";

                @Override
                public Void doInBackground() {
                    return findTopPackage();
                }

                public Void findTopPackage() {
                    filterPattern = VariableResolver.formatWithFlowContext(context, packageNameList);

                    // Try up to 5 times, waiting 500 ms whenever no active window root is available
                    for (int i = 0; i < 5; i++) {
                        // If the root is never available, the loop sleeps after each of the five
                        // tries, about 2.5 seconds in all, and the package stays empty.
                        AccessibilityNodeInfo node = accessibilityService.getRootInActiveWindow();
                        if (node != null) {
                            CharSequence packageName = node.getPackageName();
                            topActivityPackage = packageName != null ? packageName.toString() : "";
                            //noinspection deprecation
                            node.recycle();
                            break;
                        }
                        ThreadUtils.sleep(500);
                    }

                    // On API 24 and up the service's foreground app info overrides the
                    // accessibility result whenever it carries a component; otherwise the
                    // accessibility value stands.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        AppInfo appInfo = context.getService().getForegroundAppInfo();
                        if (appInfo != null) {
                            if (appInfo.componentName != null) {
                                topActivityPackage = Preconditions.firstNonNull(appInfo.componentName.getPackageName(), "");
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();

                        // topActivityPackage is never null here: it starts as "" and every
                        // assignment falls back to "".
                        boolean result = GlobUtils.matchesAnyGlob(topActivityPackage, filterPattern);
                        context.getVariables().set(Variables.PACKAGE_NAME, topActivityPackage);
                        context.getVariables().set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(context.getService(), topActivityPackage));

                        flow.conditionEvaluated(context, connection, (ConditionElement) item, AppTaskRunningCondition.this, result, null, executionContext);
                    } catch (Throwable e) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormatter.format(flow, AppTaskRunningCondition.this) + " failed", e);
                        }
                        flow.conditionEvaluated(context, connection, (ConditionElement) item, AppTaskRunningCondition.this, false, e, executionContext);
                    }
                }
            }.start();
        }
    }

    /**
     * Writes five elements in a fixed order; method is stored by enum name so readXml can restore
     * it with valueOf.
     */
    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean backup) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "method").text(method.name()).endTag("", "method");
        serializer.startTag("", "packageNameList").text(packageNameList).endTag("", "packageNameList");
        serializer.startTag("", "checkMostRecentAppTaskOnly").text(String.valueOf(checkMostRecentAppTaskOnly)).endTag("", "checkMostRecentAppTaskOnly");
    }

    /**
     * Walks parser events, remembering the last start tag and assigning each text event to the
     * matching field, until the end tag of the enclosing condition element or the end of the
     * document.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;

        String currentTag = null;
        do {
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                // Unknown tags are remembered too but match no branch below, so their text is
                // ignored.
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("method".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException for a name that is not an enum
                        // constant, which ends reading with that exception.
                        method = ForegroundDetection.valueOf(text);
                    } else if ("packageName".equals(currentTag)) {
                        packageNameList = text;
                    } else if ("packageNameList".equals(currentTag)) {
                        packageNameList = text;
                    } else if ("checkMostRecentAppTaskOnly".equals(currentTag)) {
                        checkMostRecentAppTaskOnly = Boolean.parseBoolean(text);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping here leaves the parser on the condition end tag for the caller.
                if ("condition".equals(parser.getName())) {
                    break;
                }
                // Clearing the tag on every end tag keeps whitespace text between elements from
                // being assigned to the element just closed.
                currentTag = null;
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Inflates the editor layout, fills it from the given condition when it is this type, wires
     * listeners that keep the default name and accessibility hint current, then sets the initial
     * default name.
     */
    @Override
    public void createView(final ConditionActivity activity, final ViewGroup rootView, Condition2 condition) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_app_task_running, rootView);

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.method_spinner);
        // Spinner entries follow the enum order, which the ordinal lookups below and in
        // readFromView depend on.
        SpinnerUtils.populateEnumSpinner(activity, spinner, "RunningActivityMethod.Long.", ForegroundDetection.class);

        final TextView accessibility = (TextView) rootView.findViewById(R.id.enable_accessibility_text_view);
        final EditText packageNameListEditText = (EditText) rootView.findViewById(R.id.package_name_list_edit_text);
        Button packageNameButton = (Button) rootView.findViewById(R.id.package_name_button);
        final CheckBox checkMostRecentBox = (CheckBox) rootView.findViewById(R.id.check_most_recent_app_task_only_check_box);

        // For a condition of another type the widgets keep their layout defaults, except the check
        // box, which starts checked.
        if (condition instanceof AppTaskRunningCondition) {
            AppTaskRunningCondition appTaskRunningCondition = (AppTaskRunningCondition) condition;

            spinner.setSelection(appTaskRunningCondition.method.ordinal());
            packageNameListEditText.setText(appTaskRunningCondition.packageNameList);
            checkMostRecentBox.setChecked(appTaskRunningCondition.checkMostRecentAppTaskOnly);
        } else {
            checkMostRecentBox.setChecked(true);
        }

        // The hint shows only when the accessibility service is off, the device is above API 19
        // and usage statistics is not selected.
        accessibility.setVisibility(((!AccessibilityService.isRunning()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && ForegroundDetection.values()[spinner.getSelectedItemPosition()] != ForegroundDetection.USAGE_STATISTICS) ? View.VISIBLE : View.GONE);
        accessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system accessibility settings; on return onActivityResult recomputes
                // the hint's visibility.
                Intent accessibilitySettingsIntent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                ActivityLauncher.startActivityForResultSafely(activity, accessibilitySettingsIntent, 0);
            }
        });

        ScriptHelper.attach(activity.getApplicationContext(), packageNameListEditText);

        // Name
        packageNameListEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                // Built from the live text and check box, not the saved fields, which are only
                // updated by readFromView.
                activity.setDefaultName(buildDisplayName(activity, packageNameListEditText.getText().toString(), checkMostRecentBox.isChecked()));
            }
        });
        
        AppPicker.setupPackagePicker(activity, new ArrayList<AppPicker.AppInfo>(), packageNameListEditText, packageNameButton);
        
        checkMostRecentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rebuild as for text changes, so either widget keeps the default name
                // current.
                activity.setDefaultName(buildDisplayName(activity, packageNameListEditText.getText().toString(), checkMostRecentBox.isChecked()));
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The method field is set right away, so getRequiredPermissions sees the new
                // choice before readFromView runs.
                ForegroundDetection method = ForegroundDetection.values()[spinner.getSelectedItemPosition()];
                AppTaskRunningCondition.this.method = method;

                accessibility.setVisibility(((!AccessibilityService.isRunning()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && method != ForegroundDetection.USAGE_STATISTICS) ? View.VISIBLE : View.GONE);

                activity.refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sets the default name once after the widgets have been filled.
        activity.setDefaultName(buildDisplayName(activity, packageNameListEditText.getText().toString(), checkMostRecentBox.isChecked()));
    }

    @Override
    public void onActivityResult(ConditionActivity conditionActivity, ViewGroup rootView, int requestCode, int resultCode, Intent data) {
        // Recomputes the hint with the same rule as createView, since the user may have turned the
        // service on in settings.
        TextView accessibility = (TextView) rootView.findViewById(R.id.enable_accessibility_text_view);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.method_spinner);
        accessibility.setVisibility(((!AccessibilityService.isRunning()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && ForegroundDetection.values()[spinner.getSelectedItemPosition()] != ForegroundDetection.USAGE_STATISTICS) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void readFromView(ViewGroup rootView) {
        Spinner spinner = (Spinner) rootView.findViewById(R.id.method_spinner);
        // The spinner position is taken as an enum ordinal, relying on the order set up in
        // createView.
        method = ForegroundDetection.values()[spinner.getSelectedItemPosition()];
        packageNameList = ((EditText) rootView.findViewById(R.id.package_name_list_edit_text)).getText().toString();
        checkMostRecentAppTaskOnly = ((CheckBox) rootView.findViewById(R.id.check_most_recent_app_task_only_check_box)).isChecked();
    }

    /**
     * Two conditions are equal when the superclass state, the flag and the package list text all
     * match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AppTaskRunningCondition that = (AppTaskRunningCondition) o;

        if (checkMostRecentAppTaskOnly != that.checkMostRecentAppTaskOnly) return false;
        //noinspection RedundantIfStatement
        if (!packageNameList.equals(that.packageNameList)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual 31 multiplier, so equal conditions
        // hash alike.
        int result = super.hashCode();
        result = 31 * result + packageNameList.hashCode();
        result = 31 * result + (checkMostRecentAppTaskOnly ? 1 : 0);
        return result;
    }

    @Override
    public boolean matches(StringMatcher filter) {
        // Search filters match against the display name and the raw, unresolved package list.
        return filter.matches(getName(), packageNameList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds to the superclass set the keys the running-task path can write, so other parts of a
        // flow can list them.
        Set<SettingKey> dependentSettingKeys = super.getVariables();

        dependentSettingKeys.add(Variables.TASK_INDEX);
        dependentSettingKeys.add(Variables.PACKAGE_NAME);
        dependentSettingKeys.add(Variables.BASE_ACTIVITY_CLASS_NAME);
        dependentSettingKeys.add(Variables.TOP_ACTIVITY_CLASS_NAME);
        dependentSettingKeys.add(Variables.TASK_ID);
        dependentSettingKeys.add(Variables.NUM_ACTIVITIES);
        dependentSettingKeys.add(Variables.NUM_RUNNING);
        dependentSettingKeys.add(Variables.DESCRIPTION);

        return dependentSettingKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup rootView) {
        // The classic method requests no extra permissions; any other method returns a
        // RequiredPermissions whose fourth flag is true only on API 22 and up.
        if (method == ForegroundDetection.CLASSIC) {
            return EMPTY_RESULT;
        } else {
            return new RequiredPermissions(false, false, false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1, new Permission[0]);
        }
    }
    
}
