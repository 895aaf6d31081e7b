/*
 * Turns the phone's telephony radio on or off as a flow action, and saves, loads and edits its two
 * settings: the switching method and the on/off flag. With ITELEPHONY, root is required. On KitKat
 * and later it runs a "service call phone" su command in a background task; on older releases it
 * sends an ordered broadcast to the separate root helper app. With CONNECTIVITY_MANAGER it calls
 * ConnectivityManager.setRadio by reflection on the calling thread. Every path ends in a single
 * flow.actionFinished call that carries null on success or an error.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SetTelephonyRadioStateAction extends Action {
    private static final Logger logger = Logger.getLogger(SetTelephonyRadioStateAction.class.getName());
    /**
     * Defaults used for a new action, and kept by readXml when a tag is absent.
     */
    private RadioMethod method = RadioMethod.ITELEPHONY;
    private boolean enable = true;

    public SetTelephonyRadioStateAction() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, enable);
    }

    /**
     * Takes the on/off value as a parameter, so the editor can show the name for the current radio
     * button before readEditorView stores it. true selects R.string.on and false selects
     * R.string.off.
     */
    protected String buildDefaultName(Context context, boolean enable) {
        return context.getResources().getString(R.string.action_set_telephony_radio_state_default_name,
                context.getResources().getString(enable ? R.string.on : R.string.off));
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // Only ITELEPHONY needs root; the reflection path below runs without it.
        if (method == RadioMethod.ITELEPHONY) {
            if (RootUtils.isRootEnabled(service)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    BackgroundTask2<Object> task = new BackgroundTask2<Object>() {
                        @Override
                        public Object doInBackground() throws IOException {
                            // Looks up the binder transaction code of ITelephony.setRadio(boolean)
                            // on this device, because the service call command addresses methods
                            // by number. With code c and enable true, the command becomes "service
                            // call phone c i32 1"; false sends "i32 0".
                            int transactionCode = RootUtils.getTransactionCode(service, "com.android.internal.telephony.ITelephony", "setRadio", boolean.class);
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call phone " + transactionCode + " i32 " + (enable ? "1" : "0"), String.valueOf(transactionCode));
                            return null;
                        }

                        @Override
                        protected void onFinished() {
                            try {
                                getResult();
                                flow.actionFinished(flowContext, connection, (ActionElement) item, SetTelephonyRadioStateAction.this, null, executionContext);
                            } catch (Throwable e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, LogFormatter.format(flow, SetTelephonyRadioStateAction.this), e);
                                }

                                // Any failure, from the code lookup or from the su command, is
                                // wrapped in "Operation not supported on this device", with the
                                // original exception kept as the cause.
                                flow.actionFinished(flowContext, connection, (ActionElement) item, SetTelephonyRadioStateAction.this,
                                        new ActionException("Operation not supported on this device", e), executionContext);
                            }
                        }
                    };
                    task.start();
                } else {
                    // older versions switch the radio through the separate root helper app
                    int rootHelperVersion = RootUtils.getRootAppVersionCode(service);
                    // A version code of -1 is taken to mean the helper app is absent, which ends
                    // the action with "root required".
                    if (rootHelperVersion != -1) {
                        Intent i = new Intent();
                        i.setPackage("ch.talnofen.ppam.androidautomagicroot");
                        i.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
                        i.putExtra("command", "ITelephony.setRadio");
                        i.putExtra("enable", enable);

                        // The receiver passed here runs after the ordered broadcast has reached
                        // every receiver. It always finishes the action as successful. The result
                        // extras are only logged at FINE, and getResultExtras(true) supplies an
                        // empty Bundle when none were set.
                        service.sendOrderedBroadcast(i, null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, SetTelephonyRadioStateAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                                }
                                flow.actionFinished(flowContext, connection, (ActionElement) item, SetTelephonyRadioStateAction.this, null, executionContext);
                            }
                        }, null, Activity.RESULT_OK, null, null);
                    } else {

                        // Here this is the action itself, since this branch is outside the
                        // anonymous receiver.
                        flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("root required"), executionContext);
                    }
                }
            } else {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(service.getString(R.string.root_must_be_enabled)), executionContext);
            }
        } else {
            try {
                // Runs synchronously on the caller's thread, with the arguments (0, enable). A
                // failed lookup or invocation is caught below and reported as "Could not change
                // the radio state".
                ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                Method setRadioMethod = ReflectionUtils.findPublicMethod(connectivityManager.getClass(), "setRadio", int.class, boolean.class);
                //noinspection ConstantConditions
                setRadioMethod.invoke(connectivityManager, 0, enable);
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
            } catch (Exception e) {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("Could not change the radio state", e), executionContext);
            }
        }
    }

    /**
     * Writes four child elements. readXml matches them by tag name, not by position, so their
     * order is not relied on when loading.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean isPlaying) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "method").text(String.valueOf(method.name())).endTag("", "method");
        serializer.startTag("", "enable").text(String.valueOf(enable)).endTag("", "enable");
    }

    /**
     * Reads events until the closing "action" tag or the end of the document. Each text node is
     * assigned to the field named by the element that contains it, and unknown tags are ignored.
     * Boolean.parseBoolean yields false for any text except "true" in any letter case.
     * RadioMethod.valueOf throws IllegalArgumentException for a method name that is not a constant
     * of the enum.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentTag = parser.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("method".equals(currentTag)) {
                            method = RadioMethod.valueOf(text);
                        } else if ("enable".equals(currentTag)) {
                            enable = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text between elements belongs to no tag
                    currentTag = null;
                    break;
                }
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    /**
     * Inflates the layout and fills the method spinner from RadioMethod, using label keys prefixed
     * "SetTelephonyRadioMethod.". It restores the values from config when config is a
     * SetTelephonyRadioStateAction; otherwise it falls back to On and ITELEPHONY, matching the
     * field defaults.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.action_set_telephony_radio_state, viewGroup);

        final Spinner selectRadioSpinner = (Spinner) viewGroup.findViewById(R.id.method_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, selectRadioSpinner, "SetTelephonyRadioMethod.", RadioMethod.class);

        final RadioButton setRadioOnButton = (RadioButton) viewGroup.findViewById(R.id.on_radio_button);
        RadioButton setRadioOffButton = (RadioButton) viewGroup.findViewById(R.id.off_radio_button);

        if (config instanceof SetTelephonyRadioStateAction) {
            SetTelephonyRadioStateAction action = (SetTelephonyRadioStateAction) config;
            // Selects the spinner entry by ordinal, the same mapping readEditorView uses in
            // reverse.
            selectRadioSpinner.setSelection(action.method.ordinal());
            if (action.enable) {
                setRadioOnButton.setChecked(true);
            } else {
                setRadioOffButton.setChecked(true);
            }
        } else {
            setRadioOnButton.setChecked(true);
            selectRadioSpinner.setSelection(RadioMethod.ITELEPHONY.ordinal());
        }
        // Only the On button has a listener; it fires whenever On's checked state changes, and
        // then rebuilds the default name from the current state.
        setRadioOnButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enable = setRadioOnButton.isChecked();
                actionActivity.setDefaultName(buildDefaultName(actionActivity, enable));
            }
        });
        // Sets the default name once for the initial state, because the listener above only reacts
        // to later changes.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, setRadioOnButton.isChecked()));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        enable = ((RadioButton) viewGroup.findViewById(R.id.on_radio_button)).isChecked();
        // Uses the spinner position as an index into RadioMethod.values(), so spinner entries must
        // follow enum declaration order.
        method = RadioMethod.values()[((Spinner) viewGroup.findViewById(R.id.method_spinner)).getSelectedItemPosition()];
    }

    /**
     * Equal only when the exact classes match, the base class fields are equal, and enable and
     * method match; hashCode combines the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SetTelephonyRadioStateAction that = (SetTelephonyRadioStateAction) o;

        if (enable != that.enable) {
            return false;
        }
        return method == that.method;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enable ? 1 : 0);
        result = 31 * result + method.hashCode();
        return result;
    }

    /**
     * The names are written to XML and the ordinals index the editor spinner. Renaming a constant
     * therefore breaks loading of saved actions, and reordering changes which spinner entry maps
     * to which method.
     */
    private enum RadioMethod {
        ITELEPHONY,
        CONNECTIVITY_MANAGER
    }
}
