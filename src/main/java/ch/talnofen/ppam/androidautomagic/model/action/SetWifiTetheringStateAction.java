/*
 * Turns wifi hotspot tethering on or off as a flow action and, when turning it off, can also set
 * wifi to a chosen state. execute picks one of two paths from the configured method. The
 * connectivity-manager path needs root and issues root commands. The wifi-manager path calls
 * hidden framework methods by reflection, hands the job to a separate workarounds app when those
 * methods are missing, and on other failures may retry through a root command. Each path runs on a
 * BackgroundTask2 and reports through flow.actionFinished from onFinished, while writeXml/readXml
 * and the editor methods carry the three settings.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import android.content.BroadcastReceiver;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.WorkaroundsVersionHelper;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.FlowError;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static android.os.Build.VERSION.SDK_INT;

/**
 * Equality, hashing, persistence and the editor all cover the same three settings, so a new
 * setting must be added to each of them.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class SetWifiTetheringStateAction extends Action {

    /**
     * Selects the execution path in execute. The editor maps spinner positions to ordinals and
     * writeXml stores name(), so reordering constants remaps spinner rows and renaming one makes
     * readXml's valueOf fail on saved data.
     */
    private enum TetheringMethod {
        WIFI_MANAGER,
        CONNECTIVITY_MANAGER
    }

    private static final Logger logger = Logger.getLogger(SetWifiTetheringStateAction.class.getName());

    /**
     * The reflection path is the default when no method was configured or read.
     */
    private TetheringMethod tetheringMethod = TetheringMethod.WIFI_MANAGER;

    /**
     * True turns tethering on and false turns it off.
     */
    private boolean enableTethering = true;

    /**
     * Consulted only when enableTethering is false. The wifi-manager path passes it straight to
     * setWifiEnabled, so false actively turns wifi off there, while the connectivity-manager path
     * acts only when it is true.
     */
    private boolean enableWifiWhenTurningTetheringOff = true;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, enableTethering, enableWifiWhenTurningTetheringOff);
    }

    /**
     * Takes the flags as parameters instead of reading the fields so the editor can preview
     * choices that are not yet saved. For example, enableTethering false with enableWifi true
     * fills the default-name pattern with the off string, a comma and the turn-wifi-on string,
     * while enableTethering true ignores enableWifi.
     */
    private String buildDefaultName(Context context, boolean enableTethering, boolean enableWifi) {
        String text;
        if (enableTethering) {
            text = context.getResources().getString(R.string.on);
            return context.getResources().getString(R.string.action_set_wifi_tethering_state_default_name, text);
        } else {
            text = context.getResources().getString(R.string.off);
            text += ", " + context.getResources().getString((enableWifi ? R.string.turn_wifi_on : R.string.turn_wifi_off));
            return context.getResources().getString(R.string.action_set_wifi_tethering_state_default_name, text);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection fc, final FlowItem fi, final ExecutionContext executionContext) {
        // This service supplies the root check, localized strings, system services and the context
        // for the workaround broadcast.
        final ActionManagerService service = executionContext.getActionManager();

        // The guard skips building the message when INFO is off; the wifi flag is logged only when
        // turning off, since it is ignored otherwise.
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this)
                    + " enable tethering = " + enableTethering + (enableTethering ? "" : ", enable wifi = " + enableWifiWhenTurningTetheringOff)
            );
        }
        if (tetheringMethod == TetheringMethod.CONNECTIVITY_MANAGER) {
            // Fails at once without starting background work, so the root commands below are only
            // reached when root is enabled.
            if (!RootUtils.isRootEnabled(service)) {
                flow.actionFinished(flowContext, fc, (ActionElement) fi, this, new ActionException(service.getString(R.string.root_must_be_enabled)), executionContext);
                return;
            }
            final BackgroundTask2<Object> backgroundTask = new BackgroundTask2<Object>() {
                @Override
                public Object doInBackground() throws PackageManager.NameNotFoundException, IOException {
                    if (enableTethering) {

                        // From O on, a named special root command is run with argument "0". Older
                        // releases instead resolve a binder transaction code and invoke it through
                        // "service call connectivity" with i32 0 as the first argument.
                        if (SDK_INT >= Build.VERSION_CODES.O) {
                            RootUtils.runSpecialCommand(flowContext.getService(), new String[]{"startTethering", "0"});
                        } else {
                            // The transaction code is looked up at runtime from the interface name
                            // and the parameter types rather than hard-coded; the stop branch
                            // below uses the single-int signature.
                            int transaction = RootUtils.getTransactionCode(service,
                                    "android.net.IConnectivityManager", "startTethering", int.class, ResultReceiver.class, boolean.class);
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call connectivity " + transaction + " i32 0", String.valueOf(transaction));
                        }

                    } else {

                        if (SDK_INT >= Build.VERSION_CODES.O) {
                            RootUtils.runSpecialCommand(flowContext.getService(), new String[]{"stopTethering", "0"});
                        } else {
                            int transaction = RootUtils.getTransactionCode(service,
                                    "android.net.IConnectivityManager", "stopTethering", int.class);
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call connectivity " + transaction + " i32 0", String.valueOf(transaction));
                        }

                        // Wifi is changed only when the flag is true, so false leaves wifi as it
                        // is on this path.
                        if (enableWifiWhenTurningTetheringOff) {
                            WifiManager wifiManager = (WifiManager) executionContext.getActionManager().getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            wifiManager.setWifiEnabled(enableWifiWhenTurningTetheringOff);
                        }
                    }
                    // There is no value to return; success is signalled only by the absence of an
                    // exception.
                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // A failure in doInBackground is expected to come out of getResult, which
                        // sends it to the catch below instead of reporting success.
                        getResult();
                        flow.actionFinished(flowContext, fc, (ActionElement) fi, SetWifiTetheringStateAction.this, null, executionContext);
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetWifiTetheringStateAction.this), t);
                        }

                        // Every failure on this path, whether from the command or the transaction
                        // lookup, is reported as unsupported, with the cause attached.
                        flow.actionFinished(flowContext, fc, (ActionElement) fi, SetWifiTetheringStateAction.this, new ActionException("Operation not supported on this device", t), executionContext);
                    }
                }
            };

            backgroundTask.start();
        } else {
            new BackgroundTask2() {

                @Override
                public Object doInBackground() throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
                    return runWorkaround();
                }

                // Declared as Void so the task result is always null; errors leave by exception
                // only.
                public Void runWorkaround() throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
                    WifiManager wifiManager = (WifiManager) executionContext.getActionManager().getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    // Wifi is switched off before tethering is enabled; nothing is switched off
                    // beforehand when disabling.
                    if (enableTethering) {
                        wifiManager.setWifiEnabled(false);
                    }

                    // From O on, the hidden service object behind ConnectivityManager is used;
                    // older releases call WifiManager.setWifiApEnabled in the else branch.
                    if (SDK_INT >= Build.VERSION_CODES.O) {
                        if (enableTethering) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // mService is read by reflection to get the connectivity service
                            // object on which the hidden methods are looked up.
                            Field mServiceField = ReflectionUtils.findDeclaredField(connectivityManager.getClass(),
                                    "mService");
                            mServiceField.setAccessible(true);
                            Object connectivityService = mServiceField.get(connectivityManager);
                            try {
                                // The four-argument signature with the calling package name is
                                // tried first, then the three-argument one; only when both are
                                // missing does control reach the workaround app.
                                Method m = ReflectionUtils.findMethodInHierarchy(connectivityService.getClass(),
                                        "startTethering", int.class, ResultReceiver.class, boolean.class, String.class);
                                m.setAccessible(true);
                                // The ResultReceiver has no handler and its result is never
                                // awaited; the return value of invoke is ignored, so only an
                                // exception counts as failure.
                                m.invoke(connectivityService, 0, new ResultReceiver(null), false, "ch.talnofen.ppam.androidautomagic");
                            } catch (NoSuchMethodException e) {
                                try {
                                    Method m = ReflectionUtils.findMethodInHierarchy(connectivityService.getClass(),
                                            "startTethering", int.class, ResultReceiver.class, boolean.class);
                                    m.setAccessible(true);
                                    m.invoke(connectivityService, 0, new ResultReceiver(null), false);
                                } catch (NoSuchMethodException e2) {
                                    // A version code of -1 means the workarounds app is not
                                    // installed. The user gets a FlowError with a store
                                    // link instead of a silent failure.
                                    if (WorkaroundsVersionHelper.getWorkaroundsVersionCode(service) == -1) {
                                        throw new FlowError(
                                                service.getString(R.string.could_not_change_tethering_install_workaround),
                                                "market://details?id=ch.talnofen.ppam.androidautomagicworkarounds",
                                                service.getString(R.string.open_google_play_button),
                                                R.drawable.ic_stat_av_play, e);
                                    }
                                    // With the workarounds app installed, the start is delegated
                                    // to it; runWorkaroundCommand blocks this background thread
                                    // for up to a minute and throws ActionException unless the app
                                    // reports it processed the script.
                                    enableTetheringWorkaround(service);
                                }
                            }
                        } else {
                            // Mirrors the enable branch with stopTethering(int, String) and then
                            // stopTethering(int) before falling back to the workaround app.
                            ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                            Field mServiceField = ReflectionUtils.findDeclaredField(connectivityManager.getClass(),
                                    "mService");
                            mServiceField.setAccessible(true);
                            try {
                                // This local named service hides the outer ActionManagerService
                                // only inside the try block; in the inner catch below, service
                                // again means the ActionManagerService passed to the version check
                                // and the workaround.
                                Object service = mServiceField.get(connectivityManager);
                                Method m = ReflectionUtils.findMethodInHierarchy(service.getClass(),
                                        "stopTethering", int.class, String.class);
                                m.invoke(service, 0, "ch.talnofen.ppam.androidautomagic");
                            } catch (NoSuchMethodException e) {
                                try {
                                    Object service = mServiceField.get(connectivityManager);
                                    Method m = ReflectionUtils.findMethodInHierarchy(service.getClass(),
                                            "stopTethering", int.class);
                                    m.invoke(service, 0);
                                } catch (NoSuchMethodException e2) {
                                    if (WorkaroundsVersionHelper.getWorkaroundsVersionCode(service) == -1) {
                                        throw new FlowError(
                                                service.getString(R.string.could_not_change_system_setting_install_workaround),
                                                "market://details?id=ch.talnofen.ppam.androidautomagicworkarounds",
                                                service.getString(R.string.open_google_play_button),
                                                R.drawable.ic_stat_av_play, e);
                                    }
                                    disableTetheringWorkaround(service);
                                }
                            }
                        }
                    } else {
                        // Before O, the hidden setWifiApEnabled is called with a null
                        // configuration and the desired state; a missing method or an invocation
                        // error goes to onFinished, where root may trigger the fallback.
                        Method m = ReflectionUtils.findMethodInHierarchy(wifiManager.getClass(),
                                "setWifiApEnabled", WifiConfiguration.class, boolean.class);
                        m.invoke(wifiManager, null, enableTethering);
                    }

                    // After turning tethering off, the code waits one second and then applies the
                    // wifi setting; this runs on every branch above, including the workaround one.
                    if (!enableTethering) {
                        ThreadUtils.sleep(1000);
                        wifiManager.setWifiEnabled(enableWifiWhenTurningTetheringOff);
                    }
                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        flow.actionFinished(flowContext, fc, (ActionElement) fi, SetWifiTetheringStateAction.this, null, executionContext);
                    } catch (FlowError e) {
                        flow.actionFinished(flowContext, fc, (ActionElement) fi, SetWifiTetheringStateAction.this, e, executionContext);
                    } catch (Throwable t) {
                        // Other failures retry through the root fallback only on API 22 and above
                        // with root enabled. The fallback reports its own result, so this branch
                        // does not call actionFinished itself.
                        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && RootUtils.isRootEnabled(flowContext.getService())) {
                            toggleWifiTetheringFallback(flow, flowContext, fc, fi, executionContext);
                        } else {
                            flow.actionFinished(flowContext, fc, (ActionElement) fi, SetWifiTetheringStateAction.this,
                                    new ActionException("Could not " + (enableTethering ? "enable" : "disable") + " wifi tethering", t), executionContext);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Builds a script in the call syntax the workarounds app interprets: get the connectivity
     * manager, read mService, create a ResultReceiver with a null handler and call startTethering
     * on the binder proxy. Exactly O uses the three-argument form; later releases add the
     * workarounds app's package name as a fourth argument.
     */
    private void enableTetheringWorkaround(final Context context) {
        String commands = "" +
                "connectivityManager = callJavaMethod(getContext(), \"android.content.Context\", \"getSystemService(java.lang.String)\", \"connectivity\");\n" +
                "clazz = callJavaMethod(connectivityManager, \"android.net.ConnectivityManager\", \"getClass()\");\n" +
                "mServiceField = callJavaMethod(clazz, \"java.lang.Class\", \"getDeclaredField(java.lang.String)\", \"mService\");\n" +
                "callJavaMethod(mServiceField, \"java.lang.reflect.Field\", \"setAccessible(boolean)\", true);\n" +
                "service = callJavaMethod(mServiceField, \"java.lang.reflect.Field\", \"get(java.lang.Object)\", connectivityManager);\n" +
                "resultReceiver = callJavaConstructor(\"android.os.ResultReceiver\", \"ResultReceiver(android.os.Handler)\", null);\n" +
                ((SDK_INT == Build.VERSION_CODES.O) ?
                        "callJavaMethod(service," +
                                "\"android.net.IConnectivityManager$Stub$Proxy\", " +
                                "\"startTethering(int,android.os.ResultReceiver,boolean)\"," +
                                " 0, resultReceiver, false);" :

                        "callJavaMethod(service," +
                                "\"android.net.IConnectivityManager$Stub$Proxy\", " +
                                "\"startTethering(int,android.os.ResultReceiver,boolean,java.lang.String)\"," +
                                " 0, resultReceiver, false, \"ch.talnofen.ppam.androidautomagicworkarounds\");");

        // Blocks until the app answers or time runs out; a missing or negative answer surfaces as
        // ActionException.
        runWorkaroundCommand(context, commands);
    }

    /**
     * Same script as the enable case up to the service lookup, then stopTethering(int) on exactly
     * O and stopTethering(int, String) with the workarounds app's package name on later releases.
     */
    private void disableTetheringWorkaround(final Context context) {
        String commands = "" +
                "connectivityManager = callJavaMethod(getContext(), \"android.content.Context\", \"getSystemService(java.lang.String)\", \"connectivity\");\n" +
                "clazz = callJavaMethod(connectivityManager, \"android.net.ConnectivityManager\", \"getClass()\");\n" +
                "mServiceField = callJavaMethod(clazz, \"java.lang.Class\", \"getDeclaredField(java.lang.String)\", \"mService\");\n" +
                "callJavaMethod(mServiceField, \"java.lang.reflect.Field\", \"setAccessible(boolean)\", true);\n" +
                "service = callJavaMethod(mServiceField, \"java.lang.reflect.Field\", \"get(java.lang.Object)\", connectivityManager);\n" +
                ((SDK_INT == Build.VERSION_CODES.O) ?
                        "callJavaMethod(service," +
                                "\"android.net.IConnectivityManager$Stub$Proxy\", " +
                                "\"stopTethering(int)\"," +
                                " 0);" :

                        "callJavaMethod(service," +
                                "\"android.net.IConnectivityManager$Stub$Proxy\", " +
                                "\"stopTethering(int,java.lang.String)\"," +
                                " 0, \"ch.talnofen.ppam.androidautomagicworkarounds\");");

        runWorkaroundCommand(context, commands);
    }

    /**
     * Sends the script as an ordered broadcast to an explicit component of the workarounds app and
     * blocks the caller until the final receiver runs or about a minute passes. It must run off
     * the main thread because of that wait, and it throws ActionException unless the answer
     * carries processed=true.
     */
    private void runWorkaroundCommand(final Context context, String command) {
        Intent broadcast = new Intent();
        broadcast.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagicworkarounds", "ch.talnofen.ppam.androidautomagicworkarounds.WorkaroundExecuter"));
        broadcast.setAction("ch.talnofen.ppam.androidautomagicworkarounds.intent.action.WORKAROUND");
        // The app reads the operation from "command" and the script text from "value".
        broadcast.putExtra("command", "Process");
        broadcast.putExtra("value", command);

        // FLAG_RECEIVER_FOREGROUND gives the broadcast foreground priority, which shortens
        // delivery time; it is added only above JELLY_BEAN.
        if (SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            broadcast.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        // One-element arrays let the anonymous receiver write results that this method reads after
        // the wait; finished is set under lock so the notifyAll pairs with the wait below.
        final boolean[] processed = {false};
        final boolean[] finished = {false};
        final Object lock = new Object();
        // The result receiver runs on its own looper thread. This way its callback is not queued
        // behind the thread that is blocked in the wait loop below.
        HandlerThread handlerThread = new HandlerThread("Tethering Handler");
        handlerThread.start();
        Handler handler = new Handler(Preconditions.requireNonNull(handlerThread.getLooper()));
        // As the final receiver of the ordered broadcast, this callback runs after the workaround
        // app and sees the result extras it set. The initial result code is RESULT_OK, with no
        // initial data or extras.
        context.sendOrderedBroadcast(broadcast, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context innerContext, Intent intent) {
                // Passing true makes getResultExtras return an empty bundle when none was set, so
                // processed stays false when the app gave no answer.
                Bundle extras = getResultExtras(true);
                if (extras != null) {
                    processed[0] = extras.getBoolean("processed");
                }
                logger.log(Level.FINE, "Workaround for tethering returned " + ObjectDumper.describeBundle(extras));
                synchronized (lock) {
                    finished[0] = true;
                    lock.notifyAll();
                }
            }
        }, handler, Activity.RESULT_OK, null, null);

        // wait for the workaround app to answer, at most one minute
        long waitingStart = System.currentTimeMillis();
        // Interrupts are swallowed and the loop re-checks finished; no new wait starts once 60
        // seconds have passed since waitingStart.
        while (!finished[0] && System.currentTimeMillis() - waitingStart < 60 * 1000) {
            synchronized (lock) {
                try {
                    lock.wait(60 * 1000);
                } catch (InterruptedException ignore) {
                }
            }
        }

        // The looper thread is stopped whether or not an answer came, so each call leaves no
        // thread behind.
        handlerThread.quit();

        // A timeout and an explicit processed=false from the app both end up here.
        if (!processed[0]) {
            throw new ActionException("Failed to change wifi tethering setting");
        }
    }

    /**
     * Root-based retry: runs the special command setWifiApEnabled with "true" or "false" and, when
     * disabling, then applies the wifi setting. Unlike the other paths, a failure is passed to
     * actionFinished as the raw throwable, without an ActionException wrapper.
     */
    private void toggleWifiTetheringFallback(final Flow flow, final FlowContext flowContext, final FlowConnection fc, final FlowItem fi, final ExecutionContext executionContext) {
        final BackgroundTask2 backgroundTask = new BackgroundTask2() {
            @Override
            public Object doInBackground() throws PackageManager.NameNotFoundException, IOException {
                return runWorkaround();
            }

            public Void runWorkaround() throws PackageManager.NameNotFoundException, IOException {
                RootUtils.runSpecialCommand(flowContext.getService(), new String[]{"setWifiApEnabled", String.valueOf(enableTethering)});
                if (!enableTethering) {
                    WifiManager wifiManager = (WifiManager) executionContext.getActionManager().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(enableWifiWhenTurningTetheringOff);
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    flow.actionFinished(flowContext, fc, (ActionElement) fi, SetWifiTetheringStateAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetWifiTetheringStateAction.this) + " Could not toggle wifi tethering", t);
                    }

                    flow.actionFinished(flowContext, fc, (ActionElement) fi, SetWifiTetheringStateAction.this, t, executionContext);
                }
            }
        };

        backgroundTask.start();
    }

    /**
     * Writes five child elements as text; the tag names must match the ones readXml compares
     * against, and the method is stored by enum name.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean complete) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "method").text(String.valueOf(tetheringMethod.name())).endTag("", "method");
        serializer.startTag("", "enable").text(String.valueOf(enableTethering)).endTag("", "enable");
        serializer.startTag("", "enableWifiWhenTurningTetheringOff").text(String.valueOf(enableWifiWhenTurningTetheringOff)).endTag("", "enableWifiWhenTurningTetheringOff");
    }

    /**
     * Reads until the closing "action" tag or the end of the document, assigning each text event
     * to the field of the most recent start tag. Unknown tags are ignored and missing ones leave
     * the current value, while an unknown method name makes valueOf throw
     * IllegalArgumentException.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = xmlPullParser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String s = xmlPullParser.getText();
                    // Text outside a tracked element, such as whitespace between tags after
                    // currentTag was reset, is skipped.
                    if (currentTag == null) {
                        break;
                    }
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(s);
                    } else if ("name".equals(currentTag)) {
                        name = s;
                    } else if ("method".equals(currentTag)) {
                        tetheringMethod = TetheringMethod.valueOf(s);
                    } else if ("enable".equals(currentTag)) {
                        enableTethering = Boolean.parseBoolean(s);
                    } else if ("enableWifiWhenTurningTetheringOff".equals(currentTag)) {
                        enableWifiWhenTurningTetheringOff = Boolean.parseBoolean(s);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // Resetting on every end tag keeps whitespace that follows an element from
                    // overwriting its value.
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup parent, final ActionConfig config) {
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_set_wifi_tethering_state, parent);

        Spinner methodSpinner = (Spinner) parent.findViewById(R.id.method_spinner);
        SpinnerUtils.populateEnumSpinner(activity, methodSpinner, "SetWifiTetheringMethod.", TetheringMethod.class);

        final RadioButton onRadioButton = (RadioButton) parent.findViewById(R.id.on_radio_button);
        final RadioButton offRadioButton = (RadioButton) parent.findViewById(R.id.off_radio_button);
        final CheckBox enableWifiWhenTurningTetheringOffCheckBox = (CheckBox) parent.findViewById(R.id.enable_wifi_when_turning_tethering_off);

        if (config instanceof SetWifiTetheringStateAction) {
            SetWifiTetheringStateAction action = (SetWifiTetheringStateAction) config;
            // Assumes spinner positions follow enum declaration order, as readEditorView does.
            methodSpinner.setSelection(action.tetheringMethod.ordinal());
            if (action.enableTethering) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }
            enableWifiWhenTurningTetheringOffCheckBox.setChecked(action.enableWifiWhenTurningTetheringOff);
        } else {
            onRadioButton.setChecked(true);
            enableWifiWhenTurningTetheringOffCheckBox.setChecked(true);
        }

        // Set explicitly because the setChecked calls above ran before any listener was attached.
        enableWifiWhenTurningTetheringOffCheckBox.setEnabled(offRadioButton.isChecked());

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                enableWifiWhenTurningTetheringOffCheckBox.setEnabled(offRadioButton.isChecked());

                // The preview is built from the current control states, not from the saved fields.
                activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked(), enableWifiWhenTurningTetheringOffCheckBox.isChecked()));
            }
        };

        onRadioButton.setOnCheckedChangeListener(checkedChangeListener);
        offRadioButton.setOnCheckedChangeListener(checkedChangeListener);
        enableWifiWhenTurningTetheringOffCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // Sets the initial preview so the name matches the loaded state before the user changes
        // anything.
        activity.setDefaultName(buildDefaultName(activity, onRadioButton.isChecked(), enableWifiWhenTurningTetheringOffCheckBox.isChecked()));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        RadioButton onRadioButton = (RadioButton) parent.findViewById(R.id.on_radio_button);
        enableTethering = onRadioButton.isChecked();

        CheckBox enableWifiWhenTurningTetheringOffCheckBox = (CheckBox) parent.findViewById(R.id.enable_wifi_when_turning_tethering_off);
        enableWifiWhenTurningTetheringOff = enableWifiWhenTurningTetheringOffCheckBox.isChecked();

        Spinner methodSpinner = (Spinner) parent.findViewById(R.id.method_spinner);
        tetheringMethod = SetWifiTetheringStateAction.TetheringMethod.values()[methodSpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetWifiTetheringStateAction that = (SetWifiTetheringStateAction) o;

        if (enableTethering != that.enableTethering) return false;
        if (enableWifiWhenTurningTetheringOff != that.enableWifiWhenTurningTetheringOff)
            return false;
        return tetheringMethod == that.tetheringMethod;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals plus the base hash, so equal actions hash alike.
        int result = super.hashCode();
        result = 31 * result + tetheringMethod.hashCode();
        result = 31 * result + (enableTethering ? 1 : 0);
        result = 31 * result + (enableWifiWhenTurningTetheringOff ? 1 : 0);
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup flowItemDetailsViewGroup) {
        return new RequiredPermissions(true, false, new Permission[0]);
    }
}
