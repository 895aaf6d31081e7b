/*
 * Decides whether a service with a configured class name is running, and passes the result to the
 * flow. At evaluation time the class name is resolved against flow variables and compared with the
 * ActivityManager's list of running services on a BackgroundTask2. On a match, the service's
 * details are written into the flow context's variables before the flow is told the outcome. From
 * Android 8.0 (API 26) the lookup is skipped and the result is reported as false with an error;
 * getWarning shows a matching disclaimer. The class name is stored through writeXml and readXml,
 * and edited through createView and readFromView.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ServicePicker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Conditions returning true if a specified service is running
 */
public class ServiceRunningCondition extends Condition {

    private static final Logger LOG = Logger.getLogger(ServiceRunningCondition.class.getName());

    /**
     * Starts empty so that equals and hashCode can call methods on it before any XML or view input
     * arrives; readXml and readFromView replace it.
     */
    private String serviceClass = "";

    @Override
    public Disclaimer getWarning(Context context) {
        // A warning is given only on API 26 and later; earlier versions get null, so no disclaimer
        // is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.condition_does_not_work_on_api_version_and_later,
                    "8.0 (Oreo, API 26)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context c) {
        return formatName(c, serviceClass);
    }

    /**
     * Takes the class name as a parameter, not the field, so the editor can build a default name
     * from unsaved text while the user types.
     */
    private String formatName(Context context, String serviceClass) {
        return context.getResources().getString(R.string.condition_service_running_default_name, serviceClass);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        // Uses the same API gate as getWarning: the condition reports false and attaches an
        // ActionException that explains why, without querying the ActivityManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flow.conditionEvaluated(context, connection, (ConditionElement) item, this, false,
                    new ActionException(context.getService().getString(R.string.condition_does_not_work_on_api_version_and_later,
                            "8.0 (Oreo, API 26)")), executionContext);
        } else {

            final ActionManagerService actionManagerService = executionContext.getActionManager();
            // The ActivityManager and the service are fetched before the task starts and are
            // captured by it; onFinished later uses actionManagerService to look up labels.
            final ActivityManager activityManager = (ActivityManager) actionManagerService.getSystemService(Context.ACTIVITY_SERVICE);

            //noinspection deprecation
            new BackgroundTask2() {
                @Override
                public Object doInBackground() {
                    // The match or null returned here is what getResult() gives back in
                    // onFinished.
                    return getRunningServiceInfo();
                }

                public ActivityManager.RunningServiceInfo getRunningServiceInfo() {
                    // Variables are resolved on every evaluation, so the compared name can differ
                    // from the stored serviceClass text.
                    String localServiceClass = VariableResolver.formatWithFlowContext(context, serviceClass);

                    // Integer.MAX_VALUE asks for all running services instead of a capped list. A
                    // null list is treated the same as no match.
                    List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
                    if (runningServices != null) {
                        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
                            // Compares only the class name, exactly and case-sensitively, and the
                            // first service in list order wins; the package is not compared, so
                            // two packages with the same class name match whichever is listed
                            // first.
                            if (localServiceClass.equals(runningServiceInfo.service.getClassName())) {
                                return runningServiceInfo;
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        ActivityManager.RunningServiceInfo runningServiceInfo = (ActivityManager.RunningServiceInfo) getResult();

                        // Variables are written only on a match; when nothing matches, they are
                        // not touched here.
                        if (runningServiceInfo != null) {
                            // If the matched entry has no component, the package name and label
                            // variables are set to null instead of failing.
                            context.getVariables()
                                    .set(Variables.PACKAGE_NAME,
                                            runningServiceInfo.service != null ? runningServiceInfo.service.getPackageName() : null);
                            context.getVariables().set(Variables.SERVICE_LABEL, runningServiceInfo.service != null
                                    ? ComponentLabels.getServiceLabel(actionManagerService, runningServiceInfo.service.getPackageName(), runningServiceInfo.service.getClassName()) : null);
                            context.getVariables().set(Variables.PID, runningServiceInfo.pid);
                            context.getVariables().set(Variables.UID, runningServiceInfo.uid);
                            context.getVariables().set(Variables.ACTIVE_SINCE, runningServiceInfo.activeSince);
                            context.getVariables().set(Variables.LAST_ACTIVITY_TIME, runningServiceInfo.lastActivityTime);
                            context.getVariables().set(Variables.RESTARTING, runningServiceInfo.restarting);
                            context.getVariables().set(Variables.FOREGROUND, runningServiceInfo.foreground);
                        }

                        // The flow gets true exactly when a service was found, with no error
                        // attached.
                        flow.conditionEvaluated(context, connection, (ConditionElement) item, ServiceRunningCondition.this,
                                runningServiceInfo != null, null, executionContext);
                    } catch (Throwable t) {
                        // Any throwable raised while reading the result or setting variables is
                        // logged and turned into a false result that carries the throwable, so the
                        // flow is still informed.
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormatter.format(flow, ServiceRunningCondition.this) + " Could not check running service infos", t);
                        }
                        flow.conditionEvaluated(context, connection, (ConditionElement) item, ServiceRunningCondition.this, false, t, executionContext);
                    }
                }
            }.start();
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer s, boolean longFormat) throws IOException {
        // Writes three child elements in this order; readXml matches them by tag name, so it does
        // not depend on the order.
        s.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        s.startTag("", "name").text(name).endTag("", "name");
        s.startTag("", "serviceClass").text(serviceClass).endTag("", "serviceClass");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser p, ImportState importState)
            throws IOException, XmlPullParserException {
        // Holds the tag whose text is expected next. It is cleared at each end tag, so text
        // between elements is not assigned to the previous field. For example,
        // <serviceClass>a.B</serviceClass> sets serviceClass to "a.B" on the TEXT event, and the
        // END_TAG then clears the name.
        String attributeName = null;
        while (true) {
            int eventType = p.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    attributeName = p.getName();
                    break;
                case XmlPullParser.TEXT:
                    String v = p.getText();
                    if (attributeName != null) {
                        if ("useDefaultName".equals(attributeName)) {
                            // Boolean.parseBoolean returns false for any text other than "true",
                            // ignoring case.
                            useDefaultName = Boolean.parseBoolean(v);
                        } else if ("name".equals(attributeName)) {
                            name = v;
                        } else if ("serviceClass".equals(attributeName)) {
                            serviceClass = v;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Stops at the closing condition tag. Unknown tags are skipped, and an element
                    // with no text leaves its field unchanged.
                    if ("condition".equals(p.getName())) {
                        return;
                    }
                    attributeName = null;
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity context, ViewGroup parent, Condition2 condition) {
        LayoutInflater i = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        i.inflate(R.layout.condition_service_running, parent);

        final EditText serviceClassEditText = (EditText) parent.findViewById(R.id.service_class_edit_text);
        Button serviceClassButton = (Button) parent.findViewById(R.id.service_class_button);

        // Fills the editor only when the condition being edited is of the same type; otherwise the
        // field keeps whatever the layout supplies.
        if (condition instanceof ServiceRunningCondition) {
            ServiceRunningCondition serviceRunningCondition = (ServiceRunningCondition) condition;
            serviceClassEditText.setText(serviceRunningCondition.serviceClass);
        }

        //noinspection ConstantConditions
        ScriptHelper.attach(context.getApplicationContext(), serviceClassEditText);

        // Recomputes the default name from the editor text on every change, before readFromView
        // stores anything.
        serviceClassEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                context.setDefaultName(formatName(context, serviceClassEditText.getText().toString()));

            }
        });

        ServicePicker.setupIntentServicePicker(context, new ArrayList<ServicePicker.ServiceEntry>(), null, serviceClassEditText, serviceClassButton);

        // Needed once here because the text set above came before the watcher was added, so the
        // watcher did not fire for it.
        context.setDefaultName(formatName(context, serviceClassEditText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup parent) {
        EditText serviceClassEditText = (EditText) parent.findViewById(R.id.service_class_edit_text);
        // Copies the editor text as typed, without trimming, so exact matching at run time sees
        // any stray spaces.
        serviceClass = serviceClassEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The exact class is compared, so instances of a subclass are never equal to this class.
        if ((o == null) || (getClass() != o.getClass()))
            return false;
        if (!super.equals(o))
            return false;

        ServiceRunningCondition that = (ServiceRunningCondition) o;

        if (!serviceClass.equals(that.serviceClass))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the base hash with serviceClass using the usual 31 multiplier, so conditions
        // that are equal also have equal hashes.
        result = 31 * result + serviceClass.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // A search finds this condition by either its name or its service class text.
        return stringMatcher.matches(getName(), serviceClass);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the eight keys that onFinished may set to the base set; this requires super to
        // return a set that can be modified.
        Set<SettingKey> requiredFields = super.getVariables();

        requiredFields.add(Variables.PACKAGE_NAME);
        requiredFields.add(Variables.SERVICE_LABEL);
        requiredFields.add(Variables.PID);
        requiredFields.add(Variables.UID);
        requiredFields.add(Variables.ACTIVE_SINCE);
        requiredFields.add(Variables.LAST_ACTIVITY_TIME);
        requiredFields.add(Variables.RESTARTING);
        requiredFields.add(Variables.FOREGROUND);

        return requiredFields;
    }
}
