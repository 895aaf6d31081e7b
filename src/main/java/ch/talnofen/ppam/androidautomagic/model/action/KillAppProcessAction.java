/*
 * Sends a chosen Unix signal to an app's running process through root, as one action of a flow.
 * The editor fills the package name and signal fields through readEditorView, and writeXml and
 * readXml persist the same fields under matching tag names. When the action runs, execute first
 * checks that root is enabled. A BackgroundTask2 then resolves variables in the package name,
 * finds a matching process and signals it. onFinished reports the outcome to the flow through
 * flow.actionFinished. The lookup depends on the Android release: from Android 7 it parses a root
 * listing of /proc, and earlier it scans the running-process list and also fills the process flow
 * variables.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.AppPicker.AppInfo;
import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action to send a signal to the running process of an app.
 */
@SupportHint(SupportHintType.ROOT)
public class KillAppProcessAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(KillAppProcessAction.class.getName());

    /**
     * Package name as the user entered it, possibly with variable expressions. It is resolved
     * against the flow context only at execution time, and the resolved text serves both as the
     * package to look up and as the process name to match.
     */
    private String packageName = "";

    /**
     * Signal to send: TERM unless the editor or imported XML sets another.
     */
    private Signal signal = Signal.TERM;

    public KillAppProcessAction() {
    }

    /**
     * Returns a warning disclaimer with an intent to the preferences screen while root is not
     * enabled, and null once it is.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (!RootUtils.isRootEnabled(context)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getResources().getString(R.string.root_required_disclaimer),
                    PreferencesActivity.createIntent(context));

        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, packageName, signal);
    }

    /**
     * Takes package and signal as parameters instead of reading the fields, so the editor
     * listeners can preview the name from live widget values before readEditorView has stored
     * them.
     */
    private String buildDefaultName(Context context, String packageName, Signal signal) {
        return context.getResources().getString(R.string.action_kill_app_process_default_name, packageName, signal.getDisplayName());
    }

    /**
     * With root disabled the action fails at once with an ActionException. Otherwise the process
     * lookup and the signal run inside a BackgroundTask2, and its onFinished hands the result to
     * the flow.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection enteringConnection, FlowItem flowItem, ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        if (!RootUtils.isRootEnabled(service)) {
            flow.actionFinished(flowContext, enteringConnection, (ActionElement) flowItem, this, new ActionException(service.getString(R.string.root_must_be_enabled)), executionContext);
            // The return keeps the background task from starting after the action has already been
            // finished with an error.
            return;
        }

        new BackgroundTask2() {

            // Written by findRunningProcess and read again in onFinished for the not-running log
            // message.
            private String processName;

            @Override
            public Object doInBackground() throws IOException {
                return findRunningProcess();
            }

            // Returns the matched process info after the signal has been sent, or null when
            // nothing matched. An IOException from the su command propagates out of
            // doInBackground.
            public RunningAppProcessInfo findRunningProcess() throws IOException {
                processName = VariableResolver.formatWithFlowContext(flowContext, packageName);

                // Android 7 and later use a root listing of /proc instead of the running-process
                // list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // list /proc with numeric owners and pick the first entry owned by the app's uid
                    PackageManager pm = service.getPackageManager();
                    try {
                        // An unknown package throws NameNotFoundException, which the catch below
                        // swallows, so the method returns null and onFinished logs "not running"
                        // instead of failing the action.
                        PackageInfo packageInfo = pm.getPackageInfo(processName, 0);
                        String result = RootUtils.runSuCommandInContext("ls -ln /proc", (String) null);

                        BufferedReader reader = new BufferedReader(new StringReader(result));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            String[] lineParts = line.split("\\s+");
                            // Only lines that split into exactly eight whitespace-separated fields
                            // are considered. Field 2 is the numeric owner and field 7 is the
                            // entry name. For example, if the owner is 10123 and the name is 4567,
                            // an app whose uid is 10123 matches and pid 4567 is signalled.
                            if (lineParts.length == 8) {
                                String uidStr = lineParts[2];
                                String pidStr = lineParts[7];

                                ApplicationInfo appInfo = packageInfo.applicationInfo;
                                if (appInfo != null && uidStr.equals(String.valueOf(appInfo.uid))) {
                                    // Built by hand only to carry pid, uid and the resolved name
                                    // back as the task result.
                                    RunningAppProcessInfo processInfo = new RunningAppProcessInfo("", 0, new String[]{});
                                    processInfo.pid = Integer.parseInt(pidStr);
                                    processInfo.uid = appInfo.uid;
                                    processInfo.processName = processName;

                                    // The signal goes out before the return, so only the first
                                    // matching entry in listing order is signalled, even when the
                                    // uid owns several entries.
                                    RootUtils.killProcess(Level.INFO, processInfo.pid, signal.getNumber());

                                    return processInfo;
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // ignored, will return null anyway
                    }
                } else {
                    // Matching here requires a process name exactly equal to the resolved package,
                    // and only the first match is signalled.
                    for (RunningAppProcessInfo ti : ProcessUtils.getRunningAppProcesses2(service, true)) {
                        if (processName.equals(ti.processName)) {
                            // These four values are stored in the flow's variables before the
                            // signal is sent. They are the keys that getVariables adds.
                            flowContext.getVariables().set(Variables.PROCESS_PID, ti.pid);
                            flowContext.getVariables().set(Variables.PROCESS_LRU, ti.lru);
                            flowContext.getVariables().set(Variables.PROCESS_UID, ti.uid);
                            flowContext.getVariables().set(Variables.PROCESS_IMPORTANCE, ti.importance);

                            RootUtils.killProcess(Level.INFO, ti.pid, signal.getNumber());

                            return ti;
                        }
                    }
                }
                // Reached when nothing matched or the package is unknown.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    RunningAppProcessInfo runningAppProcessInfo = (RunningAppProcessInfo) getResult();

                    // A null result is not treated as an error. It is only logged at INFO, and the
                    // action still finishes with no exception.
                    if (runningAppProcessInfo == null) {
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormatter.format(flow, KillAppProcessAction.this) + " App process of package " + processName + " is currently not running");
                        }
                    }
                    flow.actionFinished(flowContext, enteringConnection, (ActionElement) flowItem, KillAppProcessAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, KillAppProcessAction.this) + " Could not check running app process infos", e);
                    }

                    flow.actionFinished(flowContext, enteringConnection, (ActionElement) flowItem, KillAppProcessAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean tempPause) throws IOException {
        // Writes four child elements whose tag names readXml matches. The signal is stored by enum
        // name, e.g. TERM, not by number.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "packageName").text(packageName).endTag("", "packageName");
        serializer.startTag("", "signal").text(signal.name()).endTag("", "signal");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // elementName holds the latest start tag and is cleared at every end tag, so text is
        // assigned only while inside one element. Reading stops at the closing action tag or at
        // the end of the document.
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
                    } else if ("signal".equals(elementName)) {
                        // valueOf throws IllegalArgumentException for a name that is not a Signal
                        // constant, and it propagates out of readXml.
                        signal = Signal.valueOf(text);
                    }
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                elementName = parser.getName();
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup destinationLayout, ActionConfig actionConfig) {
        ((LayoutInflater)actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_kill_app_process, destinationLayout);
        final EditText packageNameEditText = (EditText)destinationLayout.findViewById(R.id.package_name_edit_text);
        Button packageNameButton = (Button)destinationLayout.findViewById(R.id.package_name_button);

        final Spinner signalSpinner = (Spinner)destinationLayout.findViewById(R.id.process_signal_spinner);
        // Spinner entries follow Signal.values() order, so a spinner position equals the enum
        // ordinal. setSelection, the listeners and readEditorView all rely on that mapping.
        Signal[] signals = Signal.values();
        String[] signalNames = new String[signals.length];
        int i = 0;
        for (Signal signal : signals) {
            signalNames[i++] = signal.getDisplayName();
        }
        ArrayAdapter<String> signalSpinnerAdapter = new ArrayAdapter<>(actionActivity, android.R.layout.simple_spinner_item, signalNames);
        signalSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        signalSpinner.setAdapter(signalSpinnerAdapter);

        // Stored values are shown only when editing a KillAppProcessAction. Otherwise an empty
        // package and TERM are preselected.
        if (actionConfig instanceof KillAppProcessAction) {
            KillAppProcessAction action = (KillAppProcessAction)actionConfig;
            packageNameEditText.setText(action.packageName);
            signalSpinner.setSelection(action.signal.ordinal());
        } else {
            packageNameEditText.setText("");
            signalSpinner.setSelection(Signal.TERM.ordinal());
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEditText);

        // Both listeners rebuild the default name from the current widget values, so changing
        // either widget updates the preview.
        signalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString(), Signal.values()[signalSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString(), Signal.values()[signalSpinner.getSelectedItemPosition()]));
            }
        });

        ArrayList<AppInfo> appInfos = new ArrayList<>();
        AppPicker.setupFilteredPackagePicker(actionActivity, appInfos, AppPicker.AppFilter.ALL_PACKAGES, false, packageNameEditText, null, false, packageNameButton);
        // Sets the default name once for the initial values. For example, com.example.app with
        // TERM passes "TERM(15)" as the signal part.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, packageNameEditText.getText().toString(), Signal.values()[signalSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readEditorView(ViewGroup sourceLayout) {
        packageName = ((EditText)sourceLayout.findViewById(R.id.package_name_edit_text)).getText().toString();
        // Converts the spinner position back to a constant through the same ordinal mapping used
        // when filling the spinner.
        signal = Signal.values()[((Spinner)sourceLayout.findViewById(R.id.process_signal_spinner)).getSelectedItemPosition()];
    }

    /**
     * Compares the same two fields that hashCode mixes in, on top of the superclass's equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        KillAppProcessAction that = (KillAppProcessAction)o;

        return packageName.equals(that.packageName) &&
                signal == that.signal;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + packageName.hashCode();
        result = 31 * result + signal.hashCode();
        return result;
    }

    /**
     * Lets a search match either the action's name or its raw, unresolved package name.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), packageName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the four process keys to the superclass's set so they are offered as variables this
        // action can set.
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.PROCESS_PID);
        variables.add(Variables.PROCESS_LRU);
        variables.add(Variables.PROCESS_UID);
        variables.add(Variables.PROCESS_IMPORTANCE);
        return variables;
    }

    /**
     * Each constant carries the Linux signal number passed to RootUtils.killProcess. Declaration
     * order fixes the spinner positions, while XML stores names, so reordering constants affects
     * only the editor mapping.
     */
    public enum Signal {
        HUP(1),
        INT(2),
        QUIT(3),
        ILL(4),
        TRAP(5),
        ABRT(6),
        BUS(7),
        FPE(8),
        KILL(9),
        USR1(10),
        SEGV(11),
        USR2(12),
        PIPE(13),
        ALRM(14),
        TERM(15),
        STKFLT(16),
        CHLD(17),
        CONT(18),
        STOP(19),
        TSTP(20),
        TTIN(21),
        TTOU(22),
        URG(23),
        XCPU(24),
        XFSZ(25),
        VTALRM(26),
        PROF(27),
        WINCH(28),
        IO(29),
        PWR(30),
        SYS(31);

        private int signalNumber;

        Signal(int signalNumber) {
            this.signalNumber = signalNumber;
        }

        public int getNumber() {
            return signalNumber;
        }

        /**
         * Label for the spinner and default name; KILL gives "KILL(9)".
         */
        public String getDisplayName() {
            return name() + "(" + signalNumber + ")";
        }
    }

}
