/*
 * Decides a flow condition by comparing the phone's current signal level with a configured
 * threshold, using a lower, higher or equal test, optionally for one SIM. execute first resolves
 * the SIM to a telephony manager and subscription id in a background task. When that task
 * finishes, it registers a one-shot signal listener. The first update it receives is compared, its
 * readings are stored as flow variables, the result goes to flow.conditionEvaluated, and the
 * listener unregisters. The fields sim, asuLevel and comparison are filled by readXml or
 * readFromView and written by writeXml. They also drive the default name, equality and hashing.
 * createView starts a live indicator that addView stops.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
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
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagiclib.util.SignalStrengthIndicatorView;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SignalStrengthUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PhoneSignalStrengthCondition extends Condition {

    private static final Logger logger = Logger.getLogger(PhoneSignalStrengthCondition.class.getName());

    /**
     * Two things depend on this enum's order and names. The ordinal doubles as the spinner
     * position in createView and readFromView. The name is what writeXml stores, what readXml
     * feeds to valueOf, and the suffix of the label key. Renaming a constant makes readXml throw
     * on saved data, and reordering changes which constant each spinner row selects.
     */
    enum Comparison {
        LOWER_THAN,
        HIGHER_THAN,
        EQUAL
    }

    /**
     * May contain text that is resolved against the flow context only at execution time. It must
     * stay non-null, because buildName trims it and equals and hashCode dereference it.
     */
    private String sim = "";
    /**
     * The configured threshold compared with the measured level. A condition built through
     * createView without an existing one starts at 16.
     */
    private int asuLevel;
    private Comparison comparison = Comparison.LOWER_THAN;

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, sim, asuLevel, comparison);
    }

    /**
     * Takes its values as parameters rather than reading the fields, so the editor can preview a
     * name from unsaved widget values. A sim of "SIM2" appends " (SIM2)". A blank or
     * whitespace-only sim appends nothing, but a non-blank sim is appended untrimmed.
     */
    private String buildName(Context context, String sim, int asuLevel, Comparison comparison) {
        String simMarker;
        if (!"".equals(sim.trim())) {
            simMarker = " (" + sim + ")";
        } else {
            simMarker = "";
        }

        return context.getResources().getString(R.string.condition_phone_signal_strength_default_name,
                LocalizedLabels.getLabel("PhoneSignalStrengthCondition." + comparison.name()),
                String.valueOf(asuLevel)) + simMarker;
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // initTelephony runs as doInBackground and fills the two fields below. onFinished then
        // reads them to register the listener.
        new BackgroundTask2() {

            // Shared between initTelephony, onFinished and the listener. The listener unregisters
            // itself through this same manager, so it must not be replaced after registration.
            private TelephonyManager telephonyManager;
            private int subscriptionId;

            @Override
            public Object doInBackground() {
                return initTelephony();
            }

            public Void initTelephony() {
                // The configured SIM text is resolved per execution, so the same condition can
                // target different SIMs depending on the flow's variables.
                final String resolvedSim = VariableResolver.formatWithFlowContext(flowContext, sim);

                // The resolved SIM is passed to getTelephonyManager only on SDK levels above N;
                // older levels pass an empty string. The subscription id on the next line is
                // resolved on every level and is later attached to the listener.
                telephonyManager = SimSubscriptionHelper.getTelephonyManager(service, Build.VERSION.SDK_INT > Build.VERSION_CODES.N ? resolvedSim : "");
                subscriptionId = SimSubscriptionHelper.getSubscriptionId(service, resolvedSim);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called before the listener is built, so any exception it raises lands in the
                    // catch below instead of registering a listener.
                    getResult();
                    final PhoneStateListener phoneStateListener = new PhoneStateListener() {

                        // Ensures the condition is evaluated and reported once, even if further
                        // updates are delivered before the LISTEN_NONE call takes effect.
                        boolean done = false;

                        // evaluates only the first update, then stops listening
                        @Override
                        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                            if (!done) {
                                int asuLevel = SignalStrengthUtils.getSignalLevel(signalStrength);
                                // An invalid reading is treated as level 0. With a LOWER_THAN
                                // threshold of 5, an unknown signal therefore matches, and with
                                // EQUAL it matches only a threshold of 0.
                                if (!SignalStrengthUtils.isValidSignal(asuLevel)) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, LogFormatter.format(flow, PhoneSignalStrengthCondition.this) + " current signal strength is unknown, setting to zero");
                                    }
                                    asuLevel = 0;
                                }

                                final boolean matches;

                                // For a threshold of 10 and a measured 7, only LOWER_THAN matches;
                                // a measured 10 matches only EQUAL. The local asuLevel shadows the
                                // field, so the threshold is reached through
                                // PhoneSignalStrengthCondition.this.
                                switch (comparison) {
                                    case LOWER_THAN:
                                        matches = asuLevel < PhoneSignalStrengthCondition.this.asuLevel;
                                        break;

                                    case HIGHER_THAN:
                                        matches = asuLevel > PhoneSignalStrengthCondition.this.asuLevel;
                                        break;

                                    case EQUAL:
                                        matches = asuLevel == PhoneSignalStrengthCondition.this.asuLevel;
                                        break;

                                    default:
                                        matches = false;
                                }

                                // These variables are set before conditionEvaluated so that the
                                // elements the flow continues with can read them.
                                // SIGNAL_STRENGTH_ASU holds the value after the zero substitution;
                                // the other readings come straight from SignalStrength.
                                flowContext.getVariables().set(Variables.SIGNAL_IS_GSM, signalStrength.isGsm());
                                flowContext.getVariables().set(Variables.SIGNAL_STRENGTH_LEVEL, signalStrength.getLevel());
                                flowContext.getVariables().set(Variables.SIGNAL_STRENGTH_ASU, asuLevel);
                                flowContext.getVariables().set(Variables.GSM_SIGNAL_STRENGTH, signalStrength.getGsmSignalStrength());
                                flowContext.getVariables().set(Variables.SIGNAL_GSM_BIT_ERROR_RATE, signalStrength.getGsmBitErrorRate());
                                flowContext.getVariables().set(Variables.CDMA_DBM, signalStrength.getCdmaDbm());
                                flowContext.getVariables().set(Variables.CDMA_ECIO, signalStrength.getCdmaEcio());
                                flowContext.getVariables().set(Variables.SIGNAL_EVDO_DBM, signalStrength.getEvdoDbm());
                                flowContext.getVariables().set(Variables.SIGNAL_EVDO_ECIO, signalStrength.getEvdoEcio());
                                flowContext.getVariables().set(Variables.SIGNAL_EVDO_SNR, signalStrength.getEvdoSnr());
                                flowContext.getVariables().set(Variables.SIGNAL_LTE_DBM, signalStrength.getLteDbm());

                                // The result is reported first. Only then is the flag set and the
                                // listener removed, which means the evaluation happens exactly
                                // once per execute call.
                                flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, PhoneSignalStrengthCondition.this, matches, null, executionContext);
                                done = true;
                                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                            }
                        }
                    };

                    // The resolved subscription id is attached to the listener before it is
                    // registered for signal-strength updates on the SIM-specific manager.
                    SimSubscriptionHelper.setListenerSubscriptionId(phoneStateListener, subscriptionId);
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, PhoneSignalStrengthCondition.this) + " failed", t);
                    }
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, PhoneSignalStrengthCondition.this, false, t, executionContext);
                }
            }

        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean b) throws IOException {
        // Tag names must match those readXml looks for. The comparison is saved by enum name under
        // the phoneSignalStrengthCondition tag.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "sim").text(sim).endTag("", "sim");
        serializer.startTag("", "asuLevel").text(String.valueOf(asuLevel)).endTag("", "asuLevel");
        serializer.startTag("", "phoneSignalStrengthCondition").text(comparison.name()).endTag("", "phoneSignalStrengthCondition");
    }

    /**
     * Remembers the name of the last start tag in s and assigns the following text to the matching
     * field. Unknown tags are ignored, and an element with no text leaves its field at its current
     * value. Parsing stops at the closing condition tag or the end of the document. A non-numeric
     * asuLevel or an unknown comparison name makes parseInt or valueOf throw out of this method.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String s = null;

        do {
            int event = parser.next();

            switch (event) {
                case XmlPullParser.START_TAG:
                    s = parser.getName();

                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (s != null) {
                        if ("useDefaultName".equals(s)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(s)) {
                            name = text;
                        } else if ("sim".equals(s)) {
                            sim = text;
                        } else if ("asuLevel".equals(s)) {
                            asuLevel = Integer.parseInt(text);
                        } else if ("phoneSignalStrengthCondition".equals(s)) {
                            comparison = Comparison.valueOf(text);
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag name keeps whitespace text between elements from being
                    // assigned to the element that just closed.
                    s = null;

                    break;

                case XmlPullParser.END_DOCUMENT:
                    return;

                default:
                    break;
            }
        } while (true);
    }

    /**
     * Inflates the editor and fills it from condition2 when that is a condition of this type;
     * otherwise it uses the first comparison and a level of 16. Every widget listener rebuilds the
     * default name from the current widget values.
     */
    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup mainLayout, Condition2 condition2) {

        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_phone_signal_strength, mainLayout);

        final EditText simEditText = (EditText) mainLayout.findViewById(R.id.sim_edit_text);
        final Button pickSimButton = (Button) mainLayout.findViewById(R.id.pick_sim_button);

        final Spinner phoneSignalStrengthSpinner = (Spinner) mainLayout.findViewById(R.id.phone_signal_strength_condition_spinner);
        SpinnerUtils.populateEnumSpinner(conditionActivity, phoneSignalStrengthSpinner, "PhoneSignalStrengthCondition.", Comparison.class);

        final SeekBar phoneSignalStrengthSeekBar = (SeekBar) mainLayout.findViewById(R.id.phone_signal_strength_seek_bar);

        final SignalStrengthIndicatorView signalStrengthIndicatorView = (SignalStrengthIndicatorView) mainLayout.findViewById(R.id.signal_strength_indicator_view);

        if (condition2 instanceof PhoneSignalStrengthCondition) {
            PhoneSignalStrengthCondition phoneSignalStrengthCondition = (PhoneSignalStrengthCondition) condition2;
            simEditText.setText(phoneSignalStrengthCondition.sim);
            // Selecting by ordinal relies on the spinner listing the constants in declaration
            // order, the same mapping readFromView reverses with values()[position].
            phoneSignalStrengthSpinner.setSelection(phoneSignalStrengthCondition.comparison.ordinal());
            phoneSignalStrengthSeekBar.setProgress(phoneSignalStrengthCondition.asuLevel);
        } else {
            phoneSignalStrengthSpinner.setSelection(0);
            phoneSignalStrengthSeekBar.setProgress(15 + 1);
        }
        // The indicator is given the SIM text only after the fields have been filled, so it
        // previews the SIM actually shown.
        signalStrengthIndicatorView.setSim(simEditText.getText().toString());
        signalStrengthIndicatorView.setMaxLevel(31.0);

        ScriptHelper.attach(conditionActivity.getApplicationContext(), simEditText);
        SimSelector.bindSimSelector(conditionActivity, simEditText, pickSimButton);

        simEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Besides the name, the indicator's SIM is updated so the live preview follows the
                // typed SIM.
                conditionActivity.setDefaultName(buildName(conditionActivity, simEditText.getText().toString(), phoneSignalStrengthSeekBar.getProgress(), Comparison.values()[phoneSignalStrengthSpinner.getSelectedItemPosition()]));
                signalStrengthIndicatorView.setSim(simEditText.getText().toString());
            }
        });

        phoneSignalStrengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                conditionActivity.setDefaultName(buildName(conditionActivity, simEditText.getText().toString(), phoneSignalStrengthSeekBar.getProgress(), Comparison.values()[phoneSignalStrengthSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        phoneSignalStrengthSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                conditionActivity.setDefaultName(buildName(conditionActivity, simEditText.getText().toString(), phoneSignalStrengthSeekBar.getProgress(), Comparison.values()[phoneSignalStrengthSpinner.getSelectedItemPosition()]));
            }
        });

        // The widget values were set before these listeners were registered, so the initial
        // default name has to be set explicitly here.
        conditionActivity.setDefaultName(buildName(conditionActivity, simEditText.getText().toString(), phoneSignalStrengthSeekBar.getProgress(), Comparison.values()[phoneSignalStrengthSpinner.getSelectedItemPosition()]));

        // Started only after it has been configured. It must be matched by the stop call in
        // addView.
        signalStrengthIndicatorView.start();
    }

    /**
     * Expects the layout that createView inflated; without the indicator view, findViewById yields
     * null and the stop call fails.
     */
    @Override
    public void addView(ConditionActivity conditionActivity, LinearLayout mainLayout) {
        final SignalStrengthIndicatorView signalStrengthIndicatorView = (SignalStrengthIndicatorView) mainLayout.findViewById(R.id.signal_strength_indicator_view);

        signalStrengthIndicatorView.stop();
    }

    /**
     * Copies the widget values into the fields, keeping sim exactly as typed. A spinner item must
     * be selected; otherwise the position cannot index Comparison.values().
     */
    @Override
    public void readFromView(ViewGroup mainLayout) {
        final EditText simEditText = (EditText) mainLayout.findViewById(R.id.sim_edit_text);
        sim = simEditText.getText().toString();

        final SeekBar phoneSignalStrengthSeekBar = (SeekBar) mainLayout.findViewById(R.id.phone_signal_strength_seek_bar);
        asuLevel = phoneSignalStrengthSeekBar.getProgress();

        final Spinner phoneSignalStrengthSpinner = (Spinner) mainLayout.findViewById(R.id.phone_signal_strength_condition_spinner);
        comparison = Comparison.values()[phoneSignalStrengthSpinner.getSelectedItemPosition()];
    }

    /**
     * Two conditions are equal only if the superclass state and all three fields match. hashCode
     * below combines the same fields, so the two methods must be changed together.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PhoneSignalStrengthCondition that = (PhoneSignalStrengthCondition) o;

        if (asuLevel != that.asuLevel) return false;
        if (!sim.equals(that.sim)) return false;
        return comparison == that.comparison;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sim.hashCode();
        result = 31 * result + asuLevel;
        result = 31 * result + comparison.hashCode();
        return result;
    }

    /**
     * Adds the same eleven keys that onSignalStrengthsChanged writes. The two lists must be kept
     * in step so flows see every variable this condition sets.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> usedVariables = super.getVariables();

        usedVariables.add(Variables.SIGNAL_IS_GSM);
        usedVariables.add(Variables.SIGNAL_STRENGTH_LEVEL);
        usedVariables.add(Variables.SIGNAL_STRENGTH_ASU);
        usedVariables.add(Variables.GSM_SIGNAL_STRENGTH);
        usedVariables.add(Variables.SIGNAL_GSM_BIT_ERROR_RATE);
        usedVariables.add(Variables.CDMA_DBM);
        usedVariables.add(Variables.CDMA_ECIO);
        usedVariables.add(Variables.SIGNAL_EVDO_DBM);
        usedVariables.add(Variables.SIGNAL_EVDO_ECIO);
        usedVariables.add(Variables.SIGNAL_EVDO_SNR);
        usedVariables.add(Variables.SIGNAL_LTE_DBM);

        return usedVariables;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Searches cover both the display name and the raw SIM text.
        return stringMatcher.matches(getName(), sim);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup mainLayout) {
        // On Android P and later, READ_CALL_LOG is requested in addition to READ_PHONE_STATE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return new RequiredPermissions(Permission.READ_PHONE_STATE, Permission.READ_CALL_LOG);
        } else {
            return new RequiredPermissions(Permission.READ_PHONE_STATE);
        }
    }
}
