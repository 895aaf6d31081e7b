/*
 * Starts an activity of an app from a flow: either the package's launch activity, or an explicitly
 * named class when one is given. The editor fills the package and class name fields through
 * readEditorView, and writeXml and readXml persist them under matching tags. Both values may
 * contain variables, which execute resolves against the flow context in a BackgroundTask2. The
 * activity is started only in onFinished, which reports either success or the first error to the
 * flow with exactly one flow.actionFinished call per path.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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
import ch.talnofen.ppam.androidautomagic.util.AppPicker.AppInfo;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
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

/**
 * Both fields default to an empty string, so equals, hashCode and the name builder never see null
 * from a fresh instance.
 */
public class LaunchAppAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(LaunchAppAction.class.getName());

    /**
     * Package to start, possibly holding variable expressions.
     */
    private String packageName = "";

    /**
     * Activity class to start. An empty resolved value selects the package's launch intent
     * instead.
     */
    private String className = "";

    public LaunchAppAction() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, packageName, className);
    }

    /**
     * A blank class name gives the package-only name. Otherwise a class that starts with the
     * package text has that prefix cut off. For example, package com.example.app with class
     * com.example.app.MainActivity yields ".MainActivity" as the class part.
     */
    private String buildDefaultName(Context context, String packageName, String className) {
        if ("".equals(className.trim())) {
            return context.getResources().getString(R.string.action_launch_app_default_name, packageName);
        } else {
            final String resultClassName;
            if (className.startsWith(packageName)) {
                resultClassName = className.substring(packageName.length());
            } else {
                resultClassName = className;
            }
            return context.getResources().getString(R.string.action_launch_app_class_default_name, packageName, resultClassName);
        }
    }

    /**
     * The background step only resolves variables. Building the intent and calling startActivity
     * on the service both happen in onFinished.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection enteringConnection, FlowItem flowItem, ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        new BackgroundTask2() {

            private String resolvedPackage;

            private String resolvedClassName;

            @Override
            public Object doInBackground() {
                // Both values are resolved here and read later in onFinished.
                resolvedPackage = VariableResolver.formatWithFlowContext(flowContext, packageName);
                resolvedClassName = VariableResolver.formatWithFlowContext(flowContext, className);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called for its effect inside the try, so any Throwable it raises is reported
                    // through the outer catch.
                    getResult();
                    // Only an exactly empty resolved class takes the launch-intent path. Unlike
                    // buildDefaultName, no trim happens here, so a whitespace-only class goes to
                    // the explicit branch.
                    if ("".equals(resolvedClassName)) {
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormatter.format(flow, LaunchAppAction.this) + " Class name is not set, trying to find main activity of package " + resolvedPackage);
                        }
                        PackageManager packageManager = service.getPackageManager();
                        // Returns null when the package has no launchable activity or cannot be
                        // found, which fails the action with an ActionException asking for a
                        // class.
                        Intent intent = packageManager.getLaunchIntentForPackage(resolvedPackage);
                        if (intent == null) {
                            if (LOGGER.isLoggable(Level.INFO)) {
                                LOGGER.log(Level.INFO, LogFormatter.format(flow, LaunchAppAction.this) + " Could not get launch intent for package " + resolvedPackage + ". Please define a class.");
                            }
                            flow.actionFinished(flowContext, enteringConnection, (ActionElement) flowItem, LaunchAppAction.this, new ActionException("Could not get launch intent for package " + resolvedPackage + ". Please define a class."), executionContext);
                            return;
                        } else {
                            if (LOGGER.isLoggable(Level.INFO)) {
                                LOGGER.log(Level.INFO, LogFormatter.format(flow, LaunchAppAction.this) + " Starting main activity of package " + resolvedPackage);
                            }
                            try {
                                // A start failure finishes the action with that exception and
                                // returns, so the success call below is skipped.
                                service.startActivity(intent);
                            } catch (Exception e) {
                                if (LOGGER.isLoggable(Level.SEVERE)) {
                                    LOGGER.log(Level.SEVERE, LogFormatter.format(flow, LaunchAppAction.this), e);
                                }
                                flow.actionFinished(flowContext, enteringConnection, (ActionElement) flowItem, LaunchAppAction.this, e, executionContext);
                                return;
                            }
                        }
                    } else {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a Service context, not from an Activity.
                            Intent intent = new Intent();
                            intent.setClassName(resolvedPackage, resolvedClassName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

                            if (LOGGER.isLoggable(Level.INFO)) {
                                LOGGER.log(Level.INFO, LogFormatter.format(flow, LaunchAppAction.this) + " Starting activity " + resolvedClassName + " of package " + resolvedPackage);
                            }

                            service.startActivity(intent);
                        } catch (Exception e) {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, LogFormatter.format(flow, LaunchAppAction.this), e);
                            }
                            flow.actionFinished(flowContext, enteringConnection, (ActionElement) flowItem, LaunchAppAction.this, e, executionContext);
                            return;
                        }
                    }
                    // Reached only when no branch returned early, so the flow receives exactly one
                    // finish call.
                    flow.actionFinished(flowContext, enteringConnection, (ActionElement) flowItem, LaunchAppAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, LaunchAppAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, enteringConnection, (ActionElement) flowItem, LaunchAppAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean tempPause) throws IOException {
        // Tag names here must match the ones readXml compares against.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "packageName").text(packageName).endTag("", "packageName");
        serializer.startTag("", "className").text(className).endTag("", "className");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // elementName tracks the open element and is cleared on each end tag, so stray text is
        // ignored. Reading returns at the closing action tag or at the end of the document, and
        // unknown elements are skipped.
        String elementName = null;
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                elementName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (elementName != null) {
                    if ("useDefaultName".equals(elementName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(elementName)) {
                        name = text;
                    } else if ("packageName".equals(elementName)) {
                        packageName = text;
                    } else if ("className".equals(elementName)) {
                        className = text;
                    }
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                elementName = parser.getName();
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup destinationLayout, ActionConfig actionConfig) {
        ((LayoutInflater)actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_launch_app, destinationLayout);
        final EditText packageNameEditText = (EditText)destinationLayout.findViewById(R.id.package_name_edit_text);
        final EditText classNameEditText = (EditText)destinationLayout.findViewById(R.id.class_name_edit_text);
        final Button classNameButton = (Button)destinationLayout.findViewById(R.id.class_name_button);
        final Button packageNameButton = (Button)destinationLayout.findViewById(R.id.package_name_button);

        // Stored values are filled in only when editing an existing LaunchAppAction. A new action
        // keeps the layout's defaults.
        if (actionConfig instanceof LaunchAppAction) {
            LaunchAppAction action = (LaunchAppAction)actionConfig;
            packageNameEditText.setText(action.packageName);
            classNameEditText.setText(action.className);
        }

        // One watcher shared by both fields recomputes the default name from both current texts
        // whenever either changes.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString(), classNameEditText.getText().toString()));
            }
        };

        ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), classNameEditText);

        packageNameEditText.addTextChangedListener(textWatcher);
        classNameEditText.addTextChangedListener(textWatcher);

        ArrayList<AppInfo> appInfos = new ArrayList<>();
        // Wires the two buttons so picking an app or an activity fills the text fields, which in
        // turn fires the watcher above.
        AppPicker.setupPackagePickerWithLabel(actionActivity, appInfos, packageNameEditText, classNameEditText, false, packageNameButton);
        AppPicker.setupActivityPicker(actionActivity, packageNameEditText, classNameEditText, classNameButton, true);

        // Sets the default name once for the initial field values, before any edit.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString(), classNameEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup sourceLayout) {
        // Copies raw field text, including unresolved variable expressions.
        packageName = ((EditText)sourceLayout.findViewById(R.id.package_name_edit_text)).getText().toString();
        className = ((EditText)sourceLayout.findViewById(R.id.class_name_edit_text)).getText().toString();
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

        LaunchAppAction that = (LaunchAppAction)o;

        // Equality requires the superclass's checks plus both fields, matching the fields mixed
        // into hashCode.
        if (! className.equals(that.className)) {
            return false;
        }
        if (! packageName.equals(that.packageName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + packageName.hashCode();
        result = 31 * result + className.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Searches the name plus the raw package and class text.
        return stringMatcher.matches(getName(), packageName, className);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup settingsEditView) {
        // The second argument is true only on Android 10 and later, and no explicit Permission
        // entries are listed.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
    }

}
