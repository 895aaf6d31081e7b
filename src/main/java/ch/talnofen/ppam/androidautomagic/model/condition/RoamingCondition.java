/*
 * Checks whether the phone is roaming, either on a SIM the user names or, when no subscription
 * matches, in the default telephony state. The SIM text is the only state of its own. It may
 * contain flow variables, is resolved on each run, is mapped to a subscription id by
 * SimSubscriptionHelper, and is then queried through SubscriptionManager or TelephonyManager. The
 * query runs in a BackgroundTask2, whose onFinished reports either the result or a caught failure
 * back to the flow. The editor offers a text field with script support and a SIM picker, and the
 * default name follows the typed text.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RoamingCondition extends Condition {

    private static final Logger LOGGER = Logger.getLogger(RoamingCondition.class.getName());

    /**
     * Raw SIM reference as typed, possibly containing variables; an empty string means no
     * particular SIM.
     */
    private String simId;

    /**
     * Constructs a new condition.
     */
    public RoamingCondition() {
        this.simId = "";
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, simId);
    }

    private String formatDefaultName(Context context, String sim) {
        // Whitespace-only text counts as empty, so "  " gives the plain roaming name rather than
        // the SIM form; the stored value itself is not trimmed.
        if (!"".equals(sim.trim())) {
            return context.getResources().getString(R.string.condition_roaming_sim_default_name, sim);
        } else {
            return context.getResources().getString(R.string.condition_roaming_default_name);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // Telephony calls run off the calling thread; doInBackground writes the roaming field and
        // onFinished reads it to build the result.
        new BackgroundTask2<Void>() {
            // Stays false unless one of the queries below sets it.
            private boolean roaming;

            @Override
            public Void doInBackground() {
                // Variables are resolved against the flow context on every run, so the same
                // condition can test different SIMs from one run to the next.
                String simIdResolved = VariableResolver.formatWithFlowContext(context, simId);

                int subscriptionId = SimSubscriptionHelper.getSubscriptionId(executionContext.getActionManager(), simIdResolved);

                // -1: no subscription found for the SIM, use the default telephony state
                if (subscriptionId == -1) {
                    TelephonyManager telephonyManager = (TelephonyManager) executionContext.getActionManager().getSystemService(Context.TELEPHONY_SERVICE);
                    roaming = telephonyManager.isNetworkRoaming();
                } else {
                    // SubscriptionManager exists from API level 22 (LOLLIPOP_MR1); below that, a
                    // found subscription leaves roaming at false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        roaming = isSubscriptionRoaming(subscriptionId);
                    }
                }

                return null;
            }

            private boolean isSubscriptionRoaming(int subscriptionId) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) executionContext.getActionManager().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                return subscriptionManager.isNetworkRoaming(subscriptionId);
            }

            @Override
            protected void onFinished() {
                try {
                    // The return value is unused; the call sits inside the try so that anything it
                    // throws sends the flow to the catch branch.
                    getResult();
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, RoamingCondition.this, roaming, null, executionContext);
                } catch (Throwable t) {
                    // A failure is logged and is then still reported, as false together with the
                    // Throwable, so the flow continues even when the query fails.
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, RoamingCondition.this) + " failed", t);
                    }
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, RoamingCondition.this, false, t, executionContext);
                }
            }

        }.start();
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean writeWifiSsids) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // The SIM is written as typed, before variables are resolved, under the sim tag that
        // readXml reads back.
        serializer.startTag("", "sim").text(simId).endTag("", "sim");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Text counts only inside a known open tag, and the closing condition tag ends the scan;
        // without a sim element, simId keeps its previous value, which is empty on a new instance.
        String currentTag = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    if (currentTag != null) {
                        String text = parser.getText();
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("sim".equals(currentTag)) {
                            simId = text;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, final ViewGroup targetView, Condition2 condition) {
        LayoutInflater factory = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        factory.inflate(R.layout.condition_roaming, targetView);

        final EditText simEditText = (EditText) targetView.findViewById(R.id.sim_edit_text);
        Button pickSimButton = (Button) targetView.findViewById(R.id.pick_sim_button);

        // Only an existing RoamingCondition fills the field; otherwise it keeps whatever the
        // layout supplies.
        if (condition instanceof RoamingCondition) {
            simEditText.setText(((RoamingCondition) condition).simId);
        }

        // Script support and the SIM picker both act on the same field that readFromView later
        // reads.
        ScriptHelper.attach(conditionActivity.getApplicationContext(), simEditText);

        SimSelector.bindSimSelector(conditionActivity, simEditText, pickSimButton);

        simEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Updates the default name on each edit, using the raw text before any variables
                // are resolved.
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, simEditText.getText().toString()));
            }
        });

        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, simEditText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup editorRoot) {
        EditText simEditText = (EditText) editorRoot.findViewById(R.id.sim_edit_text);

        simId = simEditText.getText().toString();
    }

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

        RoamingCondition that = (RoamingCondition) o;

        // Compares the raw, unresolved text, so two conditions that reach the same SIM through
        // different text are unequal.
        return simId.equals(that.simId);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + simId.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher utils) {
        // Search matches on the name and on the raw SIM text.
        return utils.matches(getName(), simId);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup editorRoot) {
        // READ_PHONE_STATE is requested whatever the editor holds; the editorRoot argument is not
        // consulted.
        return new RequiredPermissions(false, false, new Permission[]{Permission.READ_PHONE_STATE});
    }

}
