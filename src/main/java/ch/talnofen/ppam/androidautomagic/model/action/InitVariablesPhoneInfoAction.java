/*
 * Copies phone and SIM details from an Android TelephonyManager into flow variables when a flow
 * runs this action, with one optional item per detail and a variable name chosen by the user for
 * each. Each item is a pair of fields, an on/off flag and a target variable name, and the same
 * fifteen pairs plus the sim selector text pass through most of the class. The editor view fills
 * and reads them, writeXml and readXml persist them, buildDescription turns them into the default
 * name, and execute reads them at run time. When the action runs, the sim text is resolved against
 * the flow context, a TelephonyManager is fetched for it in the background step, and the finishing
 * step writes the enabled values and reports success or failure to the flow. equals, hashCode,
 * matchesFilter and getVariables read the same fields, so adding an item means changing each of
 * these methods together.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagiclib.util.Preconditions.requireNonNull;

/**
 * Mutable action configuration: readXml, readEditorView and the field initialisers are the only
 * writers of its fields, and every other method only reads them. Each item keeps its flag and its
 * variable name independently, so a disabled item still carries a name that the editor shows, that
 * equals and hashCode compare and that matchesFilter searches. The only permission the action
 * declares is READ_PHONE_STATE, whichever items are enabled.
 */
public class InitVariablesPhoneInfoAction extends Action {

	/**
	 * Used only on execute's failure path, at SEVERE level, to record the exception together with
	 * the flow and action text built by LogFormatter.
	 */
	private static final Logger LOGGER = Logger.getLogger(InitVariablesPhoneInfoAction.class.getName());

	/**
	 * Raw SIM selector text as the user typed or picked it. It may hold placeholders, which
	 * execute resolves through VariableResolver.formatWithFlowContext before passing the result to
	 * SimSubscriptionHelper. It starts empty, and while its trimmed form is empty buildDescription
	 * adds no SIM suffix to the default name.
	 */
	private String sim = "";

	/**
	 * When true, execute stores TelephonyManager.getDeviceId() under deviceIdVariable, and
	 * writeXml emits the isVariableDeviceId and variableDeviceId elements. It is false on a new
	 * action, and readXml leaves it false when the element is absent.
	 */
	private boolean useDeviceId;

	/**
	 * Starts as the key of Variables.DEVICE_ID, the same default that createEditorView shows for a
	 * new action. Every other variable-name field follows this pattern with its own Variables
	 * constant, so a document that omits an item restores both its flag and its name to these
	 * defaults.
	 */
	private String deviceIdVariable = Variables.DEVICE_ID.getKey();

	/**
	 * Enables storing TelephonyManager.getDeviceSoftwareVersion() as a string under
	 * deviceSoftwareVersionVariable.
	 */
	private boolean useDeviceSoftwareVersion;

	private String deviceSoftwareVersionVariable = Variables.DEVICE_SOFTWARE_VERSION.getKey();

	/**
	 * Enables storing TelephonyManager.getLine1Number() under line1NumberVariable. getVariables
	 * declares the result as a STRING variable.
	 */
	private boolean useLine1Number;

	private String line1NumberVariable = Variables.LINE1_NUMBER.getKey();

	/**
	 * Enables storing TelephonyManager.getNetworkCountryIso() under networkCountryIsoVariable.
	 */
	private boolean useNetworkCountryIso;

	private String networkCountryIsoVariable = Variables.NETWORK_COUNTRY_ISO.getKey();

	/**
	 * Enables storing TelephonyManager.getNetworkOperator() under networkOperatorVariable.
	 */
	private boolean useNetworkOperator;

	private String networkOperatorVariable = Variables.NETWORK_OPERATOR.getKey();

	/**
	 * Enables storing TelephonyManager.getNetworkOperatorName() under networkOperatorNameVariable.
	 */
	private boolean useNetworkOperatorName;

	private String networkOperatorNameVariable = Variables.NETWORK_OPERATOR_NAME.getKey();

	/**
	 * Enables storing TelephonyManager.getPhoneType() under phoneTypeVariable. This is one of only
	 * two items that hold a number rather than text: execute widens the int to long, and
	 * getVariables declares it as INTEGER.
	 */
	private boolean usePhoneType;

	/**
	 * The variable named here receives a Long, not a String, so any flow logic that reads it
	 * should treat it as a number.
	 */
	private String phoneTypeVariable = Variables.PHONE_TYPE.getKey();

	/**
	 * Enables storing TelephonyManager.getSimState() under simStateVariable. Like the phone type,
	 * the value is widened to long and declared INTEGER in getVariables.
	 */
	private boolean useSimState;

	private String simStateVariable = Variables.SIM_STATE.getKey();

	/**
	 * Enables storing TelephonyManager.getSimCountryIso() under simCountryIsoVariable.
	 */
	private boolean useSimCountryIso;

	private String simCountryIsoVariable = Variables.SIM_COUNTRY_ISO.getKey();

	/**
	 * Enables storing TelephonyManager.getSimOperator() under simOperatorVariable.
	 */
	private boolean useSimOperator;

	private String simOperatorVariable = Variables.SIM_OPERATOR.getKey();

	/**
	 * Enables storing TelephonyManager.getSimOperatorName() under simOperatorNameVariable.
	 */
	private boolean useSimOperatorName;

	private String simOperatorNameVariable = Variables.SIM_OPERATOR_NAME.getKey();

	/**
	 * Enables storing TelephonyManager.getSimSerialNumber() under simSerialNumberVariable.
	 */
	private boolean useSimSerialNumber;

	private String simSerialNumberVariable = Variables.SIM_SERIAL_NUMBER.getKey();

	/**
	 * Enables storing TelephonyManager.getSubscriberId() under subscriberIdVariable.
	 */
	private boolean useSubscriberId;

	private String subscriberIdVariable = Variables.SUBSCRIBER_ID.getKey();

	/**
	 * Enables storing TelephonyManager.getVoiceMailAlphaTag() under voiceMailAlphaTagVariable.
	 */
	private boolean useVoiceMailAlphaTag;

	private String voiceMailAlphaTagVariable = Variables.VOICE_MAIL_ALPHA_TAG.getKey();

	/**
	 * Enables storing TelephonyManager.getVoiceMailNumber() under voiceMailNumberVariable. It is
	 * the last item in every ordered listing of the fields, including the description, the XML
	 * output, equals and hashCode.
	 */
	private boolean useVoiceMailNumber;

	private String voiceMailNumberVariable = Variables.VOICE_MAIL_NUMBER.getKey();

    /**
     * Builds the default name from the saved fields. createEditorView builds the same text from
     * live widget values, which is why buildDescription takes every value as a parameter instead
     * of reading the fields itself.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context,
                sim,
                useDeviceId,
                deviceIdVariable,
                useDeviceSoftwareVersion,
                deviceSoftwareVersionVariable,
                useLine1Number,
                line1NumberVariable,
                useNetworkCountryIso,
                networkCountryIsoVariable,
                useNetworkOperator,
                networkOperatorVariable,
                useNetworkOperatorName,
                networkOperatorNameVariable,
                usePhoneType,
                phoneTypeVariable,
                useSimState,
                simStateVariable,
                useSimCountryIso,
                simCountryIsoVariable,
                useSimOperator,
                simOperatorVariable,
                useSimOperatorName,
                simOperatorNameVariable,
                useSimSerialNumber,
                simSerialNumberVariable,
                useSubscriberId,
                subscriberIdVariable,
                useVoiceMailAlphaTag,
                voiceMailAlphaTagVariable,
                useVoiceMailNumber,
                voiceMailNumberVariable);
    }

    /**
     * Joins the names of the enabled variables with ", " in the fixed field order, adds the sim
     * text in parentheses when that text is not blank, and formats the result into the
     * action_init_variables_phone_info_default_name string resource as its only argument. Disabled
     * items add nothing, so their names never appear. Because the method reads only its
     * parameters, it is called both by getDefaultName with stored fields and by the editor
     * listeners with values taken straight from the widgets.
     */
    private String buildDescription(Context context,
                                    String sim,
                                    boolean useDeviceId,
                                    String deviceIdVariable,
                                    boolean useDeviceSoftwareVersion,
                                    String deviceSoftwareVersionVariable,
                                    boolean useLine1Number,
                                    String line1NumberVariable,
                                    boolean useNetworkCountryIso,
                                    String networkCountryIsoVariable,
                                    boolean useNetworkOperator,
                                    String networkOperatorVariable,
                                    boolean useNetworkOperatorName,
                                    String networkOperatorNameVariable,
                                    boolean usePhoneType,
                                    String phoneTypeVariable,
                                    boolean useSimState,
                                    String simStateVariable,
                                    boolean useSimCountryIso,
                                    String simCountryIsoVariable,
                                    boolean useSimOperator,
                                    String simOperatorVariable,
                                    boolean useSimOperatorName,
                                    String simOperatorNameVariable,
                                    boolean useSimSerialNumber,
                                    String simSerialNumberVariable,
                                    boolean useSubscriberId,
                                    String subscriberIdVariable,
                                    boolean useVoiceMailAlphaTag,
                                    String voiceMailAlphaTagVariable,
                                    boolean useVoiceMailNumber,
                                    String voiceMailNumberVariable) {
        // Every enabled item appends its name followed by ", ", so the text always ends with one
        // extra separator that the trim step further down removes.
        StringBuilder sb = new StringBuilder(100);
        if (useDeviceId) {
            sb.append(deviceIdVariable);
            sb.append(", ");
        }
        if (useDeviceSoftwareVersion) {
            sb.append(deviceSoftwareVersionVariable);
            sb.append(", ");
        }
        if (useLine1Number) {
            sb.append(line1NumberVariable);
            sb.append(", ");
        }
        if (useNetworkCountryIso) {
            sb.append(networkCountryIsoVariable);
            sb.append(", ");
        }
        if (useNetworkOperator) {
            sb.append(networkOperatorVariable);
            sb.append(", ");
        }
        if (useNetworkOperatorName) {
            sb.append(networkOperatorNameVariable);
            sb.append(", ");
        }
        if (usePhoneType) {
            sb.append(phoneTypeVariable);
            sb.append(", ");
        }
        if (useSimState) {
            sb.append(simStateVariable);
            sb.append(", ");
        }
        if (useSimCountryIso) {
            sb.append(simCountryIsoVariable);
            sb.append(", ");
        }
        if (useSimOperator) {
            sb.append(simOperatorVariable);
            sb.append(", ");
        }
        if (useSimOperatorName) {
            sb.append(simOperatorNameVariable);
            sb.append(", ");
        }
        if (useSimSerialNumber) {
            sb.append(simSerialNumberVariable);
            sb.append(", ");
        }
        if (useSubscriberId) {
            sb.append(subscriberIdVariable);
            sb.append(", ");
        }
        if (useVoiceMailAlphaTag) {
            sb.append(voiceMailAlphaTagVariable);
            sb.append(", ");
        }
        if (useVoiceMailNumber) {
            sb.append(voiceMailNumberVariable);
            sb.append(", ");
        }
        // This step removes the final ", " once at least one item has been appended. For example,
        // with only the device id and phone type enabled under the names a and b, the builder
        // holds "a, b, " and becomes "a, b". An empty builder is left as it is, because deleting
        // two characters from it would go out of range.
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }
        // A sim of only spaces counts as empty and adds no suffix. Otherwise the untrimmed sim
        // text is appended, so "a, b" with sim "2" becomes "a, b (2)". With no items enabled and
        // sim "2", the text is " (2)", including the leading space.
        if (!"".equals(sim.trim())) {
            sb.append(" (");
            sb.append(sim);
            sb.append(")");
        }
        // The built text is passed as a format argument, so where it appears in the final name
        // depends on the string resource, not on this method.
        return context.getResources().getString(R.string.action_init_variables_phone_info_default_name, sb.toString());
    }

    /**
     * Runs the action in two steps. The TelephonyManager for the chosen SIM is fetched in
     * BackgroundTask2's doInBackground, and onFinished then reads it back through getResult() to
     * fill the variables. flow.actionFinished is called in both the success branch and the failure
     * branch, so the flow receives a result either way.
     */
    @Override
    public void execute(final Flow flow,
                    final FlowContext flowContext,
                    final FlowConnection connection,
                    final FlowItem item,
                    final ExecutionContext executionContext) {
        // The action manager is read into a final local before the task is built, so that the
        // anonymous task can capture it when doInBackground runs.
        final ActionManagerService actionManager = executionContext.getActionManager();

        new BackgroundTask2<TelephonyManager>() {
            @Override
            public TelephonyManager doInBackground() {
                // The sim text is resolved here, at run time, so placeholders in it take their
                // values from the current flow context. The variable names themselves are passed
                // to set() below without this step.
                String simResolved = VariableResolver.formatWithFlowContext(flowContext, sim);
                return SimSubscriptionHelper.getTelephonyManager(actionManager, simResolved);
            }

            @Override
            protected void onFinished() {
                try {
                    // Whatever SimSubscriptionHelper returned goes through requireNonNull inside
                    // the try, so a missing TelephonyManager ends up in the catch block and is
                    // reported as a failure, not as success with no values set.
                    TelephonyManager telephonyManager = requireNonNull(getResult());

                    // Each enabled item is written in turn to the same variables object of the
                    // flow context. If a getter throws partway through, such as with a
                    // SecurityException when READ_PHONE_STATE is not granted, the variables
                    // already set stay set and the rest are skipped.
                    if (useDeviceId) {
                        flowContext.getVariables().set(deviceIdVariable, telephonyManager.getDeviceId());
                    }

                    if (useDeviceSoftwareVersion) {
                        flowContext.getVariables().set(deviceSoftwareVersionVariable, telephonyManager.getDeviceSoftwareVersion());
                    }

                    if (useLine1Number) {
                        flowContext.getVariables().set(line1NumberVariable, telephonyManager.getLine1Number());
                    }

                    if (useNetworkCountryIso) {
                        flowContext.getVariables().set(networkCountryIsoVariable, telephonyManager.getNetworkCountryIso());
                    }

                    if (useNetworkOperator) {
                        flowContext.getVariables().set(networkOperatorVariable, telephonyManager.getNetworkOperator());
                    }

                    if (useNetworkOperatorName) {
                        flowContext.getVariables().set(networkOperatorNameVariable, telephonyManager.getNetworkOperatorName());
                    }

                    if (usePhoneType) {
                        // getPhoneType returns an int. The cast makes the stored value a Long,
                        // which matches the INTEGER type that getVariables declares for this name.
                        flowContext.getVariables().set(phoneTypeVariable, (long) telephonyManager.getPhoneType());
                    }

                    if (useSimState) {
                        // getSimState is widened to long for the same reason as the phone type, so
                        // both numeric items are stored the same way.
                        flowContext.getVariables().set(simStateVariable, (long) telephonyManager.getSimState());
                    }

                    if (useSimCountryIso) {
                        flowContext.getVariables().set(simCountryIsoVariable, telephonyManager.getSimCountryIso());
                    }

                    if (useSimOperator) {
                        flowContext.getVariables().set(simOperatorVariable, telephonyManager.getSimOperator());
                    }

                    if (useSimOperatorName) {
                        flowContext.getVariables().set(simOperatorNameVariable, telephonyManager.getSimOperatorName());
                    }

                    if (useSimSerialNumber) {
                        flowContext.getVariables().set(simSerialNumberVariable, telephonyManager.getSimSerialNumber());
                    }

                    if (useSubscriberId) {
                        flowContext.getVariables().set(subscriberIdVariable, telephonyManager.getSubscriberId());
                    }

                    if (useVoiceMailAlphaTag) {
                        flowContext.getVariables().set(voiceMailAlphaTagVariable, telephonyManager.getVoiceMailAlphaTag());
                    }

                    if (useVoiceMailNumber) {
                        flowContext.getVariables().set(voiceMailNumberVariable, telephonyManager.getVoiceMailNumber());
                    }

                    // The success path hands a null throwable to the flow, and this is the only
                    // call on that path that continues the flow. The item cast assumes the flow
                    // item running this action is an ActionElement.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, InitVariablesPhoneInfoAction.this, null, executionContext);
                } catch (Throwable t) {
                    // The level check comes first so that LogFormatter.format is not called when
                    // SEVERE messages are not being recorded.
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesPhoneInfoAction.this) + " failed", t);
                    }

                    // The failure path passes the caught throwable to the flow with the same other
                    // arguments as the success call.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, InitVariablesPhoneInfoAction.this, t, executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes the common useDefaultName and name elements, then sim, then a flag element and a name
     * element for each enabled item, in the fixed field order. Disabled items are left out
     * entirely, so their names are not kept in the saved form, and reading that form back restores
     * them as disabled with their default names. Each element tag must match a branch in readXml,
     * or the value will be ignored when the document is read back. The withRuntimeData parameter
     * is not read here.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService,
                              XmlSerializer xmlSerializer,
                              boolean withRuntimeData) throws IOException {
        // useDefaultName and name come from the Action base class. They are written first, but
        // readXml matches elements by tag name, not by position.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        // sim is always written, even when empty, because it is not tied to any item flag.
        xmlSerializer.startTag("", "sim").text(sim).endTag("", "sim");

        // The flag element is written only when the flag is true, so its text is always "true".
        // readXml then turns it back into true with Boolean.parseBoolean.
        if (useDeviceId) {
            xmlSerializer.startTag("", "isVariableDeviceId").text(String.valueOf(useDeviceId)).endTag("", "isVariableDeviceId");
            xmlSerializer.startTag("", "variableDeviceId").text(deviceIdVariable).endTag("", "variableDeviceId");
        }

        if (useDeviceSoftwareVersion) {
            xmlSerializer.startTag("", "isVariableDeviceSoftwareVersion").text(String.valueOf(useDeviceSoftwareVersion)).endTag("", "isVariableDeviceSoftwareVersion");
            xmlSerializer.startTag("", "variableDeviceSoftwareVersion").text(deviceSoftwareVersionVariable).endTag("", "variableDeviceSoftwareVersion");
        }

        if (useLine1Number) {
            xmlSerializer.startTag("", "isVariableLine1Number").text(String.valueOf(useLine1Number)).endTag("", "isVariableLine1Number");
            xmlSerializer.startTag("", "variableLine1Number").text(line1NumberVariable).endTag("", "variableLine1Number");
        }

        if (useNetworkCountryIso) {
            xmlSerializer.startTag("", "isVariableNetworkCountryIso").text(String.valueOf(useNetworkCountryIso)).endTag("", "isVariableNetworkCountryIso");
            xmlSerializer.startTag("", "variableNetworkCountryIso").text(networkCountryIsoVariable).endTag("", "variableNetworkCountryIso");
        }

        if (useNetworkOperator) {
            xmlSerializer.startTag("", "isVariableNetworkOperator").text(String.valueOf(useNetworkOperator)).endTag("", "isVariableNetworkOperator");
            xmlSerializer.startTag("", "variableNetworkOperator").text(networkOperatorVariable).endTag("", "variableNetworkOperator");
        }

        if (useNetworkOperatorName) {
            xmlSerializer.startTag("", "isVariableNetworkOperatorName").text(String.valueOf(useNetworkOperatorName)).endTag("", "isVariableNetworkOperatorName");
            xmlSerializer.startTag("", "variableNetworkOperatorName").text(networkOperatorNameVariable).endTag("", "variableNetworkOperatorName");
        }

        if (usePhoneType) {
            xmlSerializer.startTag("", "isVariablePhoneType").text(String.valueOf(usePhoneType)).endTag("", "isVariablePhoneType");
            xmlSerializer.startTag("", "variablePhoneType").text(phoneTypeVariable).endTag("", "variablePhoneType");
        }

        if (useSimState) {
            xmlSerializer.startTag("", "isVariableSimState").text(String.valueOf(useSimState)).endTag("", "isVariableSimState");
            xmlSerializer.startTag("", "variableSimState").text(simStateVariable).endTag("", "variableSimState");
        }

        if (useSimCountryIso) {
            xmlSerializer.startTag("", "isVariableSimCountryIso").text(String.valueOf(useSimCountryIso)).endTag("", "isVariableSimCountryIso");
            xmlSerializer.startTag("", "variableSimCountryIso").text(simCountryIsoVariable).endTag("", "variableSimCountryIso");
        }

        if (useSimOperator) {
            xmlSerializer.startTag("", "isVariableSimOperator").text(String.valueOf(useSimOperator)).endTag("", "isVariableSimOperator");
            xmlSerializer.startTag("", "variableSimOperator").text(simOperatorVariable).endTag("", "variableSimOperator");
        }

        if (useSimOperatorName) {
            xmlSerializer.startTag("", "isVariableSimOperatorName").text(String.valueOf(useSimOperatorName)).endTag("", "isVariableSimOperatorName");
            xmlSerializer.startTag("", "variableSimOperatorName").text(simOperatorNameVariable).endTag("", "variableSimOperatorName");
        }

        if (useSimSerialNumber) {
            xmlSerializer.startTag("", "isVariableSimSerialNumber").text(String.valueOf(useSimSerialNumber)).endTag("", "isVariableSimSerialNumber");
            xmlSerializer.startTag("", "variableSimSerialNumber").text(simSerialNumberVariable).endTag("", "variableSimSerialNumber");
        }

        if (useSubscriberId) {
            xmlSerializer.startTag("", "isVariableSubscriberId").text(String.valueOf(useSubscriberId)).endTag("", "isVariableSubscriberId");
            xmlSerializer.startTag("", "variableSubscriberId").text(subscriberIdVariable).endTag("", "variableSubscriberId");
        }

        if (useVoiceMailAlphaTag) {
            xmlSerializer.startTag("", "isVariableVoiceMailAlphaTag").text(String.valueOf(useVoiceMailAlphaTag)).endTag("", "isVariableVoiceMailAlphaTag");
            xmlSerializer.startTag("", "variableVoiceMailAlphaTag").text(voiceMailAlphaTagVariable).endTag("", "variableVoiceMailAlphaTag");
        }

        if (useVoiceMailNumber) {
            xmlSerializer.startTag("", "isVariableVoiceMailNumber").text(String.valueOf(useVoiceMailNumber)).endTag("", "isVariableVoiceMailNumber");
            xmlSerializer.startTag("", "variableVoiceMailNumber").text(voiceMailNumberVariable).endTag("", "variableVoiceMailNumber");
        }
    }

    /**
     * Reads elements up to the closing action tag, or to the end of the document, and assigns each
     * element's text to the field named by its tag. Tags that match no branch are skipped, and
     * fields whose elements are absent keep their current values. For a freshly built action those
     * are the initialiser defaults, so a document written from a disabled item restores it as
     * disabled with its default variable name.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService,
                             XmlPullParser xmlPullParser,
                             ImportState importState) throws IOException, XmlPullParserException {
        // Holds the tag name of the element that is open right now, so the text event that follows
        // can be routed to the right field. It is null between elements.
        String currentName = null;
        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    // If the document ends before a closing action tag, the method simply returns
                    // with whatever has been read so far.
                    return;
                case XmlPullParser.START_TAG:
                    // Only the most recent start tag is remembered, so nesting is not tracked.
                    // Text is always assigned according to the innermost element that has been
                    // opened.
                    currentName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    // An element with no content produces no text event, so for example an empty
                    // sim element leaves sim at its previous value, not at the empty string.
                    String value = xmlPullParser.getText();
                    // Text that arrives while no element is open, such as whitespace between
                    // elements, is ignored because currentName is null at that point.
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            // Boolean.parseBoolean yields true only for "true", in any letter
                            // case. Any other text, including "1" or "yes", clears the flag.
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(currentName)) {
                            name = value;
                        } else if ("sim".equals(currentName)) {
                            sim = value;
                        } else if ("isVariableDeviceId".equals(currentName)) {
                            // The flag and the variable name are separate elements and are matched
                            // separately, so their order in the document does not matter, and one
                            // may appear without the other.
                            useDeviceId = Boolean.parseBoolean(value);
                        } else if ("variableDeviceId".equals(currentName)) {
                            deviceIdVariable = value;
                        } else if ("isVariableDeviceSoftwareVersion".equals(currentName)) {
                            useDeviceSoftwareVersion = Boolean.parseBoolean(value);
                        } else if ("variableDeviceSoftwareVersion".equals(currentName)) {
                            deviceSoftwareVersionVariable = value;
                        } else if ("isVariableLine1Number".equals(currentName)) {
                            useLine1Number = Boolean.parseBoolean(value);
                        } else if ("variableLine1Number".equals(currentName)) {
                            line1NumberVariable = value;
                        } else if ("isVariableNetworkCountryIso".equals(currentName)) {
                            useNetworkCountryIso = Boolean.parseBoolean(value);
                        } else if ("variableNetworkCountryIso".equals(currentName)) {
                            networkCountryIsoVariable = value;
                        } else if ("isVariableNetworkOperator".equals(currentName)) {
                            useNetworkOperator = Boolean.parseBoolean(value);
                        } else if ("variableNetworkOperator".equals(currentName)) {
                            networkOperatorVariable = value;
                        } else if ("isVariableNetworkOperatorName".equals(currentName)) {
                            useNetworkOperatorName = Boolean.parseBoolean(value);
                        } else if ("variableNetworkOperatorName".equals(currentName)) {
                            networkOperatorNameVariable = value;
                        } else if ("isVariablePhoneType".equals(currentName)) {
                            usePhoneType = Boolean.parseBoolean(value);
                        } else if ("variablePhoneType".equals(currentName)) {
                            phoneTypeVariable = value;
                        } else if ("isVariableSimState".equals(currentName)) {
                            useSimState = Boolean.parseBoolean(value);
                        } else if ("variableSimState".equals(currentName)) {
                            simStateVariable = value;
                        } else if ("isVariableSimCountryIso".equals(currentName)) {
                            useSimCountryIso = Boolean.parseBoolean(value);
                        } else if ("variableSimCountryIso".equals(currentName)) {
                            simCountryIsoVariable = value;
                        } else if ("isVariableSimOperator".equals(currentName)) {
                            useSimOperator = Boolean.parseBoolean(value);
                        } else if ("variableSimOperator".equals(currentName)) {
                            simOperatorVariable = value;
                        } else if ("isVariableSimOperatorName".equals(currentName)) {
                            useSimOperatorName = Boolean.parseBoolean(value);
                        } else if ("variableSimOperatorName".equals(currentName)) {
                            simOperatorNameVariable = value;
                        } else if ("isVariableSimSerialNumber".equals(currentName)) {
                            useSimSerialNumber = Boolean.parseBoolean(value);
                        } else if ("variableSimSerialNumber".equals(currentName)) {
                            simSerialNumberVariable = value;
                        } else if ("isVariableSubscriberId".equals(currentName)) {
                            useSubscriberId = Boolean.parseBoolean(value);
                        } else if ("variableSubscriberId".equals(currentName)) {
                            subscriberIdVariable = value;
                        } else if ("isVariableVoiceMailAlphaTag".equals(currentName)) {
                            useVoiceMailAlphaTag = Boolean.parseBoolean(value);
                        } else if ("variableVoiceMailAlphaTag".equals(currentName)) {
                            voiceMailAlphaTagVariable = value;
                        } else if ("isVariableVoiceMailNumber".equals(currentName)) {
                            useVoiceMailNumber = Boolean.parseBoolean(value);
                        } else if ("variableVoiceMailNumber".equals(currentName)) {
                            voiceMailNumberVariable = value;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The closing action tag ends reading, so the parser is left just after this
                    // action's element for whoever continues with the document.
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // Clearing the name on every other closing tag keeps the whitespace that
                    // follows a closed element from being written into the field of that element.
                    currentName = null;
                    break;
            }
        }
    }

    /**
     * Inflates the action_init_variables_phone_info layout into parent, fills the widgets from
     * newActionConfig when it is an action of this type, or from the defaults otherwise, and then
     * attaches listeners that keep the enabled state and the default name in step with the
     * widgets. The listeners are attached only after the initial values are set, so those setText
     * and setChecked calls trigger no callbacks, and the method instead updates the enabled state
     * and the default name once explicitly. readEditorView later reads the same view ids back.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity,
                             ViewGroup parent,
                             ActionConfig newActionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_init_variables_phone_info, parent);

        // All widgets are looked up under parent after inflation. The ids must match both the
        // layout and the lookups in readEditorView.
        final EditText simEditText = (EditText) parent.findViewById(R.id.sim_edit_text);
        final Button pickSimButton = (Button) parent.findViewById(R.id.pick_sim_button);

        final CheckBox deviceIdCheckBox = (CheckBox) parent.findViewById(R.id.variable_device_id_check_box);
        final EditText deviceIdEditText = (EditText) parent.findViewById(R.id.variable_device_id_edit_text);

        final CheckBox deviceSoftwareVersionCheckBox = (CheckBox) parent.findViewById(R.id.variable_device_software_version_check_box);
        final EditText deviceSoftwareVersionEditText = (EditText) parent.findViewById(R.id.variable_device_software_version_edit_text);

        final CheckBox line1NumberCheckBox = (CheckBox) parent.findViewById(R.id.variable_line1_number_check_box);
        final EditText line1NumberEditText = (EditText) parent.findViewById(R.id.variable_line1_number_edit_text);

        final CheckBox networkCountryIsoCheckBox = (CheckBox) parent.findViewById(R.id.variable_network_country_iso_check_box);
        final EditText networkCountryIsoEditText = (EditText) parent.findViewById(R.id.variable_network_country_iso_edit_text);

        final CheckBox networkOperatorCheckBox = (CheckBox) parent.findViewById(R.id.variable_network_operator_check_box);
        final EditText networkOperatorEditText = (EditText) parent.findViewById(R.id.variable_network_operator_edit_text);

        final CheckBox networkOperatorNameCheckBox = (CheckBox) parent.findViewById(R.id.variable_network_operator_name_check_box);
        final EditText networkOperatorNameEditText = (EditText) parent.findViewById(R.id.variable_network_operator_name_edit_text);

        final CheckBox phoneTypeCheckBox = (CheckBox) parent.findViewById(R.id.variable_phone_type_check_box);
        final EditText phoneTypeEditText = (EditText) parent.findViewById(R.id.variable_phone_type_edit_text);

        final CheckBox simStateCheckBox = (CheckBox) parent.findViewById(R.id.variable_sim_state_check_box);
        final EditText simStateEditText = (EditText) parent.findViewById(R.id.variable_sim_state_edit_text);

        final CheckBox simCountryIsoCheckBox = (CheckBox) parent.findViewById(R.id.variable_sim_country_iso_check_box);
        final EditText simCountryIsoEditText = (EditText) parent.findViewById(R.id.variable_sim_country_iso_edit_text);

        final CheckBox simOperatorCheckBox = (CheckBox) parent.findViewById(R.id.variable_sim_operator_check_box);
        final EditText simOperatorEditText = (EditText) parent.findViewById(R.id.variable_sim_operator_edit_text);

        final CheckBox simOperatorNameCheckBox = (CheckBox) parent.findViewById(R.id.variable_sim_operator_name_check_box);
        final EditText simOperatorNameEditText = (EditText) parent.findViewById(R.id.variable_sim_operator_name_edit_text);

        final CheckBox simSerialNumberCheckBox = (CheckBox) parent.findViewById(R.id.variable_sim_serial_number_check_box);
        final EditText simSerialNumberEditText = (EditText) parent.findViewById(R.id.variable_sim_serial_number_edit_text);

        final CheckBox subscriberIdCheckBox = (CheckBox) parent.findViewById(R.id.variable_subscriber_id_check_box);
        final EditText subscriberIdEditText = (EditText) parent.findViewById(R.id.variable_subscriber_id_edit_text);

        final CheckBox voiceMailAlphaTagCheckBox = (CheckBox) parent.findViewById(R.id.variable_voice_mail_alpha_tag_check_box);
        final EditText voiceMailAlphaTagEditText = (EditText) parent.findViewById(R.id.variable_voice_mail_alpha_tag_edit_text);

        final CheckBox voiceMailNumberCheckBox = (CheckBox) parent.findViewById(R.id.variable_voice_mail_number_check_box);
        final EditText voiceMailNumberEditText = (EditText) parent.findViewById(R.id.variable_voice_mail_number_edit_text);

        // A config of another type, or null, fails this check, and the widgets then get the same
        // defaults as the field initialisers: every box unchecked and each name set to its
        // Variables key. The sim edit text is set only in this branch, so on the default path it
        // keeps whatever text the layout gives it.
        if (newActionConfig instanceof InitVariablesPhoneInfoAction) {
            final InitVariablesPhoneInfoAction initVariablesPhoneInfoAction = (InitVariablesPhoneInfoAction) newActionConfig;

            // The fields are read directly from the other instance. This is possible because
            // private access in Java applies per class, not per object.
            simEditText.setText(initVariablesPhoneInfoAction.sim);

            deviceIdCheckBox.setChecked(initVariablesPhoneInfoAction.useDeviceId);
            deviceIdEditText.setText(initVariablesPhoneInfoAction.deviceIdVariable);

            deviceSoftwareVersionCheckBox.setChecked(initVariablesPhoneInfoAction.useDeviceSoftwareVersion);
            deviceSoftwareVersionEditText.setText(initVariablesPhoneInfoAction.deviceSoftwareVersionVariable);

            line1NumberCheckBox.setChecked(initVariablesPhoneInfoAction.useLine1Number);
            line1NumberEditText.setText(initVariablesPhoneInfoAction.line1NumberVariable);

            networkCountryIsoCheckBox.setChecked(initVariablesPhoneInfoAction.useNetworkCountryIso);
            networkCountryIsoEditText.setText(initVariablesPhoneInfoAction.networkCountryIsoVariable);

            networkOperatorCheckBox.setChecked(initVariablesPhoneInfoAction.useNetworkOperator);
            networkOperatorEditText.setText(initVariablesPhoneInfoAction.networkOperatorVariable);

            networkOperatorNameCheckBox.setChecked(initVariablesPhoneInfoAction.useNetworkOperatorName);
            networkOperatorNameEditText.setText(initVariablesPhoneInfoAction.networkOperatorNameVariable);

            phoneTypeCheckBox.setChecked(initVariablesPhoneInfoAction.usePhoneType);
            phoneTypeEditText.setText(initVariablesPhoneInfoAction.phoneTypeVariable);

            simStateCheckBox.setChecked(initVariablesPhoneInfoAction.useSimState);
            simStateEditText.setText(initVariablesPhoneInfoAction.simStateVariable);

            simCountryIsoCheckBox.setChecked(initVariablesPhoneInfoAction.useSimCountryIso);
            simCountryIsoEditText.setText(initVariablesPhoneInfoAction.simCountryIsoVariable);

            simOperatorCheckBox.setChecked(initVariablesPhoneInfoAction.useSimOperator);
            simOperatorEditText.setText(initVariablesPhoneInfoAction.simOperatorVariable);

            simOperatorNameCheckBox.setChecked(initVariablesPhoneInfoAction.useSimOperatorName);
            simOperatorNameEditText.setText(initVariablesPhoneInfoAction.simOperatorNameVariable);

            simSerialNumberCheckBox.setChecked(initVariablesPhoneInfoAction.useSimSerialNumber);
            simSerialNumberEditText.setText(initVariablesPhoneInfoAction.simSerialNumberVariable);

            subscriberIdCheckBox.setChecked(initVariablesPhoneInfoAction.useSubscriberId);
            subscriberIdEditText.setText(initVariablesPhoneInfoAction.subscriberIdVariable);

            voiceMailAlphaTagCheckBox.setChecked(initVariablesPhoneInfoAction.useVoiceMailAlphaTag);
            voiceMailAlphaTagEditText.setText(initVariablesPhoneInfoAction.voiceMailAlphaTagVariable);

            voiceMailNumberCheckBox.setChecked(initVariablesPhoneInfoAction.useVoiceMailNumber);
            voiceMailNumberEditText.setText(initVariablesPhoneInfoAction.voiceMailNumberVariable);
        } else {
            // These defaults mirror the field initialisers, so a new action shows the same values
            // that getDefaultName and writeXml would use for an untouched instance.
            deviceIdCheckBox.setChecked(false);
            deviceIdEditText.setText(Variables.DEVICE_ID.getKey());

            deviceSoftwareVersionCheckBox.setChecked(false);
            deviceSoftwareVersionEditText.setText(Variables.DEVICE_SOFTWARE_VERSION.getKey());

            line1NumberCheckBox.setChecked(false);
            line1NumberEditText.setText(Variables.LINE1_NUMBER.getKey());

            networkCountryIsoCheckBox.setChecked(false);
            networkCountryIsoEditText.setText(Variables.NETWORK_COUNTRY_ISO.getKey());

            networkOperatorCheckBox.setChecked(false);
            networkOperatorEditText.setText(Variables.NETWORK_OPERATOR.getKey());

            networkOperatorNameCheckBox.setChecked(false);
            networkOperatorNameEditText.setText(Variables.NETWORK_OPERATOR_NAME.getKey());

            phoneTypeCheckBox.setChecked(false);
            phoneTypeEditText.setText(Variables.PHONE_TYPE.getKey());

            simStateCheckBox.setChecked(false);
            simStateEditText.setText(Variables.SIM_STATE.getKey());

            simCountryIsoCheckBox.setChecked(false);
            simCountryIsoEditText.setText(Variables.SIM_COUNTRY_ISO.getKey());

            simOperatorCheckBox.setChecked(false);
            simOperatorEditText.setText(Variables.SIM_OPERATOR.getKey());

            simOperatorNameCheckBox.setChecked(false);
            simOperatorNameEditText.setText(Variables.SIM_OPERATOR_NAME.getKey());

            simSerialNumberCheckBox.setChecked(false);
            simSerialNumberEditText.setText(Variables.SIM_SERIAL_NUMBER.getKey());

            subscriberIdCheckBox.setChecked(false);
            subscriberIdEditText.setText(Variables.SUBSCRIBER_ID.getKey());

            voiceMailAlphaTagCheckBox.setChecked(false);
            voiceMailAlphaTagEditText.setText(Variables.VOICE_MAIL_ALPHA_TAG.getKey());

            voiceMailNumberCheckBox.setChecked(false);
            voiceMailNumberEditText.setText(Variables.VOICE_MAIL_NUMBER.getKey());
        }

        // ScriptHelper.attach is given the application context, not the activity, and is applied
        // only to the sim text field. The variable-name fields are not passed to it.
        ScriptHelper.attach(actionActivity.getApplicationContext(), simEditText);
        // Ties the pick button to the sim edit text. Any SIM chosen that way changes the text, so
        // simTextWatcher updates the default name.
        SimSelector.bindSimSelector(actionActivity, simEditText, pickSimButton);

        // Sets the initial enabled state of each name field from its checkbox, because the
        // listeners that would do this are not attached yet.
        setFieldsEnabled(deviceIdCheckBox, deviceIdEditText, deviceSoftwareVersionCheckBox, deviceSoftwareVersionEditText,
                line1NumberCheckBox, line1NumberEditText, networkCountryIsoCheckBox, networkCountryIsoEditText, networkOperatorCheckBox,
                networkOperatorEditText, networkOperatorNameCheckBox, networkOperatorNameEditText, phoneTypeCheckBox, phoneTypeEditText,
                simStateCheckBox, simStateEditText, simCountryIsoCheckBox, simCountryIsoEditText, simOperatorCheckBox, simOperatorEditText,
                simOperatorNameCheckBox, simOperatorNameEditText, simSerialNumberCheckBox, simSerialNumberEditText, subscriberIdCheckBox,
                subscriberIdEditText, voiceMailAlphaTagCheckBox, voiceMailAlphaTagEditText, voiceMailNumberCheckBox, voiceMailNumberEditText);

        // Shared by all fifteen name fields. After any edit it refreshes the enabled states and
        // rebuilds the default name from the current widget values, with each name taken from
        // EditTextValidator.validateVariableName, so the title follows the text as it is typed.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                setFieldsEnabled(deviceIdCheckBox, deviceIdEditText, deviceSoftwareVersionCheckBox, deviceSoftwareVersionEditText,
                        line1NumberCheckBox, line1NumberEditText, networkCountryIsoCheckBox, networkCountryIsoEditText, networkOperatorCheckBox,
                        networkOperatorEditText, networkOperatorNameCheckBox, networkOperatorNameEditText, phoneTypeCheckBox, phoneTypeEditText,
                        simStateCheckBox, simStateEditText, simCountryIsoCheckBox, simCountryIsoEditText, simOperatorCheckBox, simOperatorEditText,
                        simOperatorNameCheckBox, simOperatorNameEditText, simSerialNumberCheckBox, simSerialNumberEditText, subscriberIdCheckBox,
                        subscriberIdEditText, voiceMailAlphaTagCheckBox, voiceMailAlphaTagEditText, voiceMailNumberCheckBox, voiceMailNumberEditText);

                // The description is rebuilt from the widgets, not from the fields, because the
                // fields change only when readEditorView runs.
                actionActivity.setDefaultName(buildDescription(
                        actionActivity, simEditText.getText().toString(),
                        deviceIdCheckBox.isChecked(), EditTextValidator.validateVariableName(deviceIdEditText, false),
                        deviceSoftwareVersionCheckBox.isChecked(), EditTextValidator.validateVariableName(deviceSoftwareVersionEditText, false),
                        line1NumberCheckBox.isChecked(), EditTextValidator.validateVariableName(line1NumberEditText, false),
                        networkCountryIsoCheckBox.isChecked(), EditTextValidator.validateVariableName(networkCountryIsoEditText, false),
                        networkOperatorCheckBox.isChecked(), EditTextValidator.validateVariableName(networkOperatorEditText, false),
                        networkOperatorNameCheckBox.isChecked(), EditTextValidator.validateVariableName(networkOperatorNameEditText, false),
                        phoneTypeCheckBox.isChecked(), EditTextValidator.validateVariableName(phoneTypeEditText, false),
                        simStateCheckBox.isChecked(), EditTextValidator.validateVariableName(simStateEditText, false),
                        simCountryIsoCheckBox.isChecked(), EditTextValidator.validateVariableName(simCountryIsoEditText, false),
                        simOperatorCheckBox.isChecked(), EditTextValidator.validateVariableName(simOperatorEditText, false),
                        simOperatorNameCheckBox.isChecked(), EditTextValidator.validateVariableName(simOperatorNameEditText, false),
                        simSerialNumberCheckBox.isChecked(), EditTextValidator.validateVariableName(simSerialNumberEditText, false),
                        subscriberIdCheckBox.isChecked(), EditTextValidator.validateVariableName(subscriberIdEditText, false),
                        voiceMailAlphaTagCheckBox.isChecked(), EditTextValidator.validateVariableName(voiceMailAlphaTagEditText, false),
                        voiceMailNumberCheckBox.isChecked(), EditTextValidator.validateVariableName(voiceMailNumberEditText, false)));
            }
        };
        // Attached only to the sim field. A sim edit cannot change any checkbox, so this watcher
        // rebuilds the default name without calling setFieldsEnabled.
        SimpleTextWatcher simTextWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                actionActivity.setDefaultName(buildDescription(
                        actionActivity, simEditText.getText().toString(),
                        deviceIdCheckBox.isChecked(), EditTextValidator.validateVariableName(deviceIdEditText, false),
                        deviceSoftwareVersionCheckBox.isChecked(), EditTextValidator.validateVariableName(deviceSoftwareVersionEditText, false),
                        line1NumberCheckBox.isChecked(), EditTextValidator.validateVariableName(line1NumberEditText, false),
                        networkCountryIsoCheckBox.isChecked(), EditTextValidator.validateVariableName(networkCountryIsoEditText, false),
                        networkOperatorCheckBox.isChecked(), EditTextValidator.validateVariableName(networkOperatorEditText, false),
                        networkOperatorNameCheckBox.isChecked(), EditTextValidator.validateVariableName(networkOperatorNameEditText, false),
                        phoneTypeCheckBox.isChecked(), EditTextValidator.validateVariableName(phoneTypeEditText, false),
                        simStateCheckBox.isChecked(), EditTextValidator.validateVariableName(simStateEditText, false),
                        simCountryIsoCheckBox.isChecked(), EditTextValidator.validateVariableName(simCountryIsoEditText, false),
                        simOperatorCheckBox.isChecked(), EditTextValidator.validateVariableName(simOperatorEditText, false),
                        simOperatorNameCheckBox.isChecked(), EditTextValidator.validateVariableName(simOperatorNameEditText, false),
                        simSerialNumberCheckBox.isChecked(), EditTextValidator.validateVariableName(simSerialNumberEditText, false),
                        subscriberIdCheckBox.isChecked(), EditTextValidator.validateVariableName(subscriberIdEditText, false),
                        voiceMailAlphaTagCheckBox.isChecked(), EditTextValidator.validateVariableName(voiceMailAlphaTagEditText, false),
                        voiceMailNumberCheckBox.isChecked(), EditTextValidator.validateVariableName(voiceMailNumberEditText, false)));
            }
        };
        // Shared by all fifteen checkboxes. It first clears focus from whatever view has it, then
        // enables or disables the name fields to match the boxes and rebuilds the default name.
        // The listener ignores which box fired and its new state, and recomputes everything from
        // the widgets.
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // getCurrentFocus can return null when no view in the activity has focus, hence
                // the check.
                View currentFocus = actionActivity.getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }

                setFieldsEnabled(deviceIdCheckBox, deviceIdEditText, deviceSoftwareVersionCheckBox, deviceSoftwareVersionEditText,
                        line1NumberCheckBox, line1NumberEditText, networkCountryIsoCheckBox, networkCountryIsoEditText, networkOperatorCheckBox,
                        networkOperatorEditText, networkOperatorNameCheckBox, networkOperatorNameEditText, phoneTypeCheckBox, phoneTypeEditText,
                        simStateCheckBox, simStateEditText, simCountryIsoCheckBox, simCountryIsoEditText, simOperatorCheckBox, simOperatorEditText,
                        simOperatorNameCheckBox, simOperatorNameEditText, simSerialNumberCheckBox, simSerialNumberEditText, subscriberIdCheckBox,
                        subscriberIdEditText, voiceMailAlphaTagCheckBox, voiceMailAlphaTagEditText, voiceMailNumberCheckBox, voiceMailNumberEditText);

				actionActivity.setDefaultName(buildDescription(
                        actionActivity, simEditText.getText().toString(),
                        deviceIdCheckBox.isChecked(), EditTextValidator.validateVariableName(deviceIdEditText, false),
                        deviceSoftwareVersionCheckBox.isChecked(), EditTextValidator.validateVariableName(deviceSoftwareVersionEditText, false),
                        line1NumberCheckBox.isChecked(), EditTextValidator.validateVariableName(line1NumberEditText, false),
                        networkCountryIsoCheckBox.isChecked(), EditTextValidator.validateVariableName(networkCountryIsoEditText, false),
                        networkOperatorCheckBox.isChecked(), EditTextValidator.validateVariableName(networkOperatorEditText, false),
                        networkOperatorNameCheckBox.isChecked(), EditTextValidator.validateVariableName(networkOperatorNameEditText, false),
                        phoneTypeCheckBox.isChecked(), EditTextValidator.validateVariableName(phoneTypeEditText, false),
                        simStateCheckBox.isChecked(), EditTextValidator.validateVariableName(simStateEditText, false),
                        simCountryIsoCheckBox.isChecked(), EditTextValidator.validateVariableName(simCountryIsoEditText, false),
                        simOperatorCheckBox.isChecked(), EditTextValidator.validateVariableName(simOperatorEditText, false),
                        simOperatorNameCheckBox.isChecked(), EditTextValidator.validateVariableName(simOperatorNameEditText, false),
                        simSerialNumberCheckBox.isChecked(), EditTextValidator.validateVariableName(simSerialNumberEditText, false),
                        subscriberIdCheckBox.isChecked(), EditTextValidator.validateVariableName(subscriberIdEditText, false),
						voiceMailAlphaTagCheckBox.isChecked(), EditTextValidator.validateVariableName(voiceMailAlphaTagEditText, false),
                        voiceMailNumberCheckBox.isChecked(), EditTextValidator.validateVariableName(voiceMailNumberEditText, false)));
            }
        };

        // Each checkbox gets the checked listener and the edit text beside it gets the shared text
        // watcher. setOnCheckedChangeListener replaces any earlier listener, while
        // addTextChangedListener adds to the watchers already present.
        simEditText.addTextChangedListener(simTextWatcher);
        deviceIdCheckBox.setOnCheckedChangeListener(checkedListener);
        deviceIdEditText.addTextChangedListener(textWatcher);
        deviceSoftwareVersionCheckBox.setOnCheckedChangeListener(checkedListener);
        deviceSoftwareVersionEditText.addTextChangedListener(textWatcher);
        line1NumberCheckBox.setOnCheckedChangeListener(checkedListener);
        line1NumberEditText.addTextChangedListener(textWatcher);
        networkCountryIsoCheckBox.setOnCheckedChangeListener(checkedListener);
        networkCountryIsoEditText.addTextChangedListener(textWatcher);
        networkOperatorCheckBox.setOnCheckedChangeListener(checkedListener);
        networkOperatorEditText.addTextChangedListener(textWatcher);
        networkOperatorNameCheckBox.setOnCheckedChangeListener(checkedListener);
        networkOperatorNameEditText.addTextChangedListener(textWatcher);
        phoneTypeCheckBox.setOnCheckedChangeListener(checkedListener);
        phoneTypeEditText.addTextChangedListener(textWatcher);
        simStateCheckBox.setOnCheckedChangeListener(checkedListener);
        simStateEditText.addTextChangedListener(textWatcher);
        simCountryIsoCheckBox.setOnCheckedChangeListener(checkedListener);
        simCountryIsoEditText.addTextChangedListener(textWatcher);
        simOperatorCheckBox.setOnCheckedChangeListener(checkedListener);
        simOperatorEditText.addTextChangedListener(textWatcher);
        simOperatorNameCheckBox.setOnCheckedChangeListener(checkedListener);
        simOperatorNameEditText.addTextChangedListener(textWatcher);
        simSerialNumberCheckBox.setOnCheckedChangeListener(checkedListener);
        simSerialNumberEditText.addTextChangedListener(textWatcher);
        subscriberIdCheckBox.setOnCheckedChangeListener(checkedListener);
        subscriberIdEditText.addTextChangedListener(textWatcher);
        voiceMailAlphaTagCheckBox.setOnCheckedChangeListener(checkedListener);
        voiceMailAlphaTagEditText.addTextChangedListener(textWatcher);
        voiceMailNumberCheckBox.setOnCheckedChangeListener(checkedListener);
        voiceMailNumberEditText.addTextChangedListener(textWatcher);

        // The default name is computed once here, because the listeners attached above have not
        // fired for the values set earlier in this method.
        actionActivity.setDefaultName(buildDescription(
                actionActivity, simEditText.getText().toString(),
                deviceIdCheckBox.isChecked(), EditTextValidator.validateVariableName(deviceIdEditText, false),
                deviceSoftwareVersionCheckBox.isChecked(), EditTextValidator.validateVariableName(deviceSoftwareVersionEditText, false),
                line1NumberCheckBox.isChecked(), EditTextValidator.validateVariableName(line1NumberEditText, false),
                networkCountryIsoCheckBox.isChecked(), EditTextValidator.validateVariableName(networkCountryIsoEditText, false),
                networkOperatorCheckBox.isChecked(), EditTextValidator.validateVariableName(networkOperatorEditText, false),
                networkOperatorNameCheckBox.isChecked(), EditTextValidator.validateVariableName(networkOperatorNameEditText, false),
                phoneTypeCheckBox.isChecked(), EditTextValidator.validateVariableName(phoneTypeEditText, false),
                simStateCheckBox.isChecked(), EditTextValidator.validateVariableName(simStateEditText, false),
                simCountryIsoCheckBox.isChecked(), EditTextValidator.validateVariableName(simCountryIsoEditText, false),
                simOperatorCheckBox.isChecked(), EditTextValidator.validateVariableName(simOperatorEditText, false),
                simOperatorNameCheckBox.isChecked(), EditTextValidator.validateVariableName(simOperatorNameEditText, false),
                simSerialNumberCheckBox.isChecked(), EditTextValidator.validateVariableName(simSerialNumberEditText, false),
                subscriberIdCheckBox.isChecked(), EditTextValidator.validateVariableName(subscriberIdEditText, false),
                voiceMailAlphaTagCheckBox.isChecked(), EditTextValidator.validateVariableName(voiceMailAlphaTagEditText, false),
                voiceMailNumberCheckBox.isChecked(), EditTextValidator.validateVariableName(voiceMailNumberEditText, false)));
    }

    /**
     * Enables each name field exactly when the checkbox beside it is checked, so a disabled item's
     * name cannot be edited. The arguments come in checkbox and edit text pairs in the fixed field
     * order, and a swapped pair would link the wrong field to a box. The sim field is not
     * affected.
     */
    private void setFieldsEnabled(CheckBox deviceIdCheckBox, EditText deviceIdEditText, CheckBox deviceSoftwareVersionCheckBox,
                                  EditText deviceSoftwareVersionEditText, CheckBox line1NumberCheckBox, EditText line1NumberEditText,
                                  CheckBox networkCountryIsoCheckBox, EditText networkCountryIsoEditText,
                                  CheckBox networkOperatorCheckBox, EditText networkOperatorEditText,
                                  CheckBox networkOperatorNameCheckBox, EditText networkOperatorNameEditText,
                                  CheckBox phoneTypeCheckBox, EditText phoneTypeEditText,
                                  CheckBox simStateCheckBox, EditText simStateEditText,
                                  CheckBox simCountryIsoCheckBox, EditText simCountryIsoEditText,
                                  CheckBox simOperatorCheckBox, EditText simOperatorEditText,
                                  CheckBox simOperatorNameCheckBox, EditText simOperatorNameEditText,
                                  CheckBox simSerialNumberCheckBox, EditText simSerialNumberEditText,
                                  CheckBox subscriberIdCheckBox, EditText subscriberIdEditText,
                                  CheckBox voiceMailAlphaTagCheckBox, EditText voiceMailAlphaTagEditText,
                                  CheckBox voiceMailNumberCheckBox, EditText voiceMailNumberEditText) {
        deviceIdEditText.setEnabled(deviceIdCheckBox.isChecked());
        deviceSoftwareVersionEditText.setEnabled(deviceSoftwareVersionCheckBox.isChecked());
        line1NumberEditText.setEnabled(line1NumberCheckBox.isChecked());
        networkCountryIsoEditText.setEnabled(networkCountryIsoCheckBox.isChecked());
        networkOperatorEditText.setEnabled(networkOperatorCheckBox.isChecked());
        networkOperatorNameEditText.setEnabled(networkOperatorNameCheckBox.isChecked());
        phoneTypeEditText.setEnabled(phoneTypeCheckBox.isChecked());
        simStateEditText.setEnabled(simStateCheckBox.isChecked());
        simCountryIsoEditText.setEnabled(simCountryIsoCheckBox.isChecked());
        simOperatorEditText.setEnabled(simOperatorCheckBox.isChecked());
        simOperatorNameEditText.setEnabled(simOperatorNameCheckBox.isChecked());
        simSerialNumberEditText.setEnabled(simSerialNumberCheckBox.isChecked());
        subscriberIdEditText.setEnabled(subscriberIdCheckBox.isChecked());
        voiceMailAlphaTagEditText.setEnabled(voiceMailAlphaTagCheckBox.isChecked());
        voiceMailNumberEditText.setEnabled(voiceMailNumberCheckBox.isChecked());
    }

    /**
     * Copies the editor widgets back into the fields, using the same view ids that
     * createEditorView uses. Names are taken as typed, with no validation call, and the name of a
     * disabled item is still stored, so it is kept in memory until writeXml leaves it out.
     */
    @Override
    public void readEditorView(ViewGroup viewGroup) {
        // The sim text is stored unresolved. Placeholders in it are resolved only in execute.
        sim = ((EditText) viewGroup.findViewById(R.id.sim_edit_text)).getText().toString();
        this.useDeviceId = ((CheckBox) viewGroup.findViewById(R.id.variable_device_id_check_box)).isChecked();
        deviceIdVariable = ((EditText) viewGroup.findViewById(R.id.variable_device_id_edit_text)).getText().toString();
        this.useDeviceSoftwareVersion = ((CheckBox) viewGroup.findViewById(R.id.variable_device_software_version_check_box)).isChecked();
        deviceSoftwareVersionVariable = ((EditText) viewGroup.findViewById(R.id.variable_device_software_version_edit_text)).getText().toString();
        this.useLine1Number = ((CheckBox) viewGroup.findViewById(R.id.variable_line1_number_check_box)).isChecked();
        line1NumberVariable = ((EditText) viewGroup.findViewById(R.id.variable_line1_number_edit_text)).getText().toString();
        this.useNetworkCountryIso = ((CheckBox) viewGroup.findViewById(R.id.variable_network_country_iso_check_box)).isChecked();
        networkCountryIsoVariable = ((EditText) viewGroup.findViewById(R.id.variable_network_country_iso_edit_text)).getText().toString();
        this.useNetworkOperator = ((CheckBox) viewGroup.findViewById(R.id.variable_network_operator_check_box)).isChecked();
        networkOperatorVariable = ((EditText) viewGroup.findViewById(R.id.variable_network_operator_edit_text)).getText().toString();
        this.useNetworkOperatorName = ((CheckBox) viewGroup.findViewById(R.id.variable_network_operator_name_check_box)).isChecked();
        networkOperatorNameVariable = ((EditText) viewGroup.findViewById(R.id.variable_network_operator_name_edit_text)).getText().toString();
        this.usePhoneType = ((CheckBox) viewGroup.findViewById(R.id.variable_phone_type_check_box)).isChecked();
        phoneTypeVariable = ((EditText) viewGroup.findViewById(R.id.variable_phone_type_edit_text)).getText().toString();
        this.useSimState = ((CheckBox) viewGroup.findViewById(R.id.variable_sim_state_check_box)).isChecked();
        simStateVariable = ((EditText) viewGroup.findViewById(R.id.variable_sim_state_edit_text)).getText().toString();
        this.useSimCountryIso = ((CheckBox) viewGroup.findViewById(R.id.variable_sim_country_iso_check_box)).isChecked();
        simCountryIsoVariable = ((EditText) viewGroup.findViewById(R.id.variable_sim_country_iso_edit_text)).getText().toString();
        this.useSimOperator = ((CheckBox) viewGroup.findViewById(R.id.variable_sim_operator_check_box)).isChecked();
        simOperatorVariable = ((EditText) viewGroup.findViewById(R.id.variable_sim_operator_edit_text)).getText().toString();
        this.useSimOperatorName = ((CheckBox) viewGroup.findViewById(R.id.variable_sim_operator_name_check_box)).isChecked();
        simOperatorNameVariable = ((EditText) viewGroup.findViewById(R.id.variable_sim_operator_name_edit_text)).getText().toString();
        this.useSimSerialNumber = ((CheckBox) viewGroup.findViewById(R.id.variable_sim_serial_number_check_box)).isChecked();
        simSerialNumberVariable = ((EditText) viewGroup.findViewById(R.id.variable_sim_serial_number_edit_text)).getText().toString();
        this.useSubscriberId = ((CheckBox) viewGroup.findViewById(R.id.variable_subscriber_id_check_box)).isChecked();
        subscriberIdVariable = ((EditText) viewGroup.findViewById(R.id.variable_subscriber_id_edit_text)).getText().toString();
        this.useVoiceMailAlphaTag = ((CheckBox) viewGroup.findViewById(R.id.variable_voice_mail_alpha_tag_check_box)).isChecked();
        voiceMailAlphaTagVariable = ((EditText) viewGroup.findViewById(R.id.variable_voice_mail_alpha_tag_edit_text)).getText().toString();
        this.useVoiceMailNumber = ((CheckBox) viewGroup.findViewById(R.id.variable_voice_mail_number_check_box)).isChecked();
        voiceMailNumberVariable = ((EditText) viewGroup.findViewById(R.id.variable_voice_mail_number_edit_text)).getText().toString();
    }

    /**
     * Two actions are equal when they have exactly the same class, the base class's equals accepts
     * them, and all fifteen flags, the sim text and all fifteen variable names match. A disabled
     * item's name still counts, so two actions that differ only there are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() instead of using instanceof means a subclass instance never equals
        // an instance of this class, which keeps the check symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) {
            return false;
        }
        // The flags are compared before the strings, so a differing flag returns early without any
        // string comparison.
        InitVariablesPhoneInfoAction that = (InitVariablesPhoneInfoAction) o;
        if (useDeviceId != that.useDeviceId) {
            return false;
        }
        if (useDeviceSoftwareVersion != that.useDeviceSoftwareVersion) {
            return false;
        }
        if (useLine1Number != that.useLine1Number) {
            return false;
        }
        if (useNetworkCountryIso != that.useNetworkCountryIso) {
            return false;
        }
        if (useNetworkOperator != that.useNetworkOperator) {
            return false;
        }
        if (useNetworkOperatorName != that.useNetworkOperatorName) {
            return false;
        }
        if (usePhoneType != that.usePhoneType) {
            return false;
        }
        if (useSimState != that.useSimState) {
            return false;
        }
        if (useSimCountryIso != that.useSimCountryIso) {
            return false;
        }
        if (useSimOperator != that.useSimOperator) {
            return false;
        }
        if (useSimOperatorName != that.useSimOperatorName) {
            return false;
        }
        if (useSimSerialNumber != that.useSimSerialNumber) {
            return false;
        }
        if (useSubscriberId != that.useSubscriberId) {
            return false;
        }
        if (useVoiceMailAlphaTag != that.useVoiceMailAlphaTag) {
            return false;
        }
        if (useVoiceMailNumber != that.useVoiceMailNumber) {
            return false;
        }
        // The string comparisons call equals on this instance's fields, and rely on them being
        // non-null as set by the initialisers, readXml and readEditorView.
        if (!sim.equals(that.sim)) {
            return false;
        }
        if (!deviceIdVariable.equals(that.deviceIdVariable)) {
            return false;
        }
        if (!deviceSoftwareVersionVariable.equals(that.deviceSoftwareVersionVariable)) {
            return false;
        }
        if (!line1NumberVariable.equals(that.line1NumberVariable)) {
            return false;
        }
        if (!networkCountryIsoVariable.equals(that.networkCountryIsoVariable)) {
            return false;
        }
        if (!networkOperatorVariable.equals(that.networkOperatorVariable)) {
            return false;
        }
        if (!networkOperatorNameVariable.equals(that.networkOperatorNameVariable)) {
            return false;
        }
        if (!phoneTypeVariable.equals(that.phoneTypeVariable)) {
            return false;
        }
        if (!simStateVariable.equals(that.simStateVariable)) {
            return false;
        }
        if (!simCountryIsoVariable.equals(that.simCountryIsoVariable)) {
            return false;
        }
        if (!simOperatorVariable.equals(that.simOperatorVariable)) {
            return false;
        }
        if (!simOperatorNameVariable.equals(that.simOperatorNameVariable)) {
            return false;
        }
        if (!simSerialNumberVariable.equals(that.simSerialNumberVariable)) {
            return false;
        }
        if (!subscriberIdVariable.equals(that.subscriberIdVariable)) {
            return false;
        }
        if (!voiceMailAlphaTagVariable.equals(that.voiceMailAlphaTagVariable)) {
            return false;
        }
        return voiceMailNumberVariable.equals(that.voiceMailNumberVariable);

    }

    /**
     * Chains the base hash with sim and with every flag and name, in field order, multiplying by
     * 31 at each step, and counting true as 1 and false as 0. It covers the same fields as equals,
     * so equal actions get equal hashes. For example, with a base hash h and an empty sim, whose
     * hash is 0, the running value after the device id flag is set to true is 31 * 31 * h + 1.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sim.hashCode();
        result = 31 * result + (useDeviceId ? 1 : 0);
        result = 31 * result + deviceIdVariable.hashCode();
        result = 31 * result + (useDeviceSoftwareVersion ? 1 : 0);
        result = 31 * result + deviceSoftwareVersionVariable.hashCode();
        result = 31 * result + (useLine1Number ? 1 : 0);
        result = 31 * result + line1NumberVariable.hashCode();
        result = 31 * result + (useNetworkCountryIso ? 1 : 0);
        result = 31 * result + networkCountryIsoVariable.hashCode();
        result = 31 * result + (useNetworkOperator ? 1 : 0);
        result = 31 * result + networkOperatorVariable.hashCode();
        result = 31 * result + (useNetworkOperatorName ? 1 : 0);
        result = 31 * result + networkOperatorNameVariable.hashCode();
        result = 31 * result + (usePhoneType ? 1 : 0);
        result = 31 * result + phoneTypeVariable.hashCode();
        result = 31 * result + (useSimState ? 1 : 0);
        result = 31 * result + simStateVariable.hashCode();
        result = 31 * result + (useSimCountryIso ? 1 : 0);
        result = 31 * result + simCountryIsoVariable.hashCode();
        result = 31 * result + (useSimOperator ? 1 : 0);
        result = 31 * result + simOperatorVariable.hashCode();
        result = 31 * result + (useSimOperatorName ? 1 : 0);
        result = 31 * result + simOperatorNameVariable.hashCode();
        result = 31 * result + (useSimSerialNumber ? 1 : 0);
        result = 31 * result + simSerialNumberVariable.hashCode();
        result = 31 * result + (useSubscriberId ? 1 : 0);
        result = 31 * result + subscriberIdVariable.hashCode();
        result = 31 * result + (useVoiceMailAlphaTag ? 1 : 0);
        result = 31 * result + voiceMailAlphaTagVariable.hashCode();
        result = 31 * result + (useVoiceMailNumber ? 1 : 0);
        result = 31 * result + voiceMailNumberVariable.hashCode();
        return result;
    }

    /**
     * Matches the filter against the action name, the sim text and all fifteen variable names,
     * whether their items are enabled or not. The flags themselves are not searched.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(),
                sim,
                deviceIdVariable,
                deviceSoftwareVersionVariable,
                line1NumberVariable,
                networkCountryIsoVariable,
                networkOperatorVariable,
                networkOperatorNameVariable,
                phoneTypeVariable,
                simStateVariable,
                simCountryIsoVariable,
                simOperatorVariable,
                simOperatorNameVariable,
                simSerialNumberVariable,
                subscriberIdVariable,
                voiceMailAlphaTagVariable,
                voiceMailNumberVariable);
    }

    /**
     * Adds to the set from the base class each enabled item whose variable name has no
     * placeholder, as found by VariableResolver.containsPlaceholder. Placeholder names are left
     * out because their final form is not known from the configuration alone. Phone type and SIM
     * state are declared INTEGER, matching the long values that execute stores, and all the other
     * items are declared STRING.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();

        // Both conditions must hold: a disabled item is skipped even when its name is plain, and
        // an enabled item is skipped when its name holds a placeholder.
        if (!VariableResolver.containsPlaceholder(deviceIdVariable) && useDeviceId) {
            variables.add(new SettingKey(deviceIdVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(deviceSoftwareVersionVariable) && useDeviceSoftwareVersion) {
            variables.add(new SettingKey(deviceSoftwareVersionVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(line1NumberVariable) && useLine1Number) {
            variables.add(new SettingKey(line1NumberVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(networkCountryIsoVariable) && useNetworkCountryIso) {
            variables.add(new SettingKey(networkCountryIsoVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(networkOperatorVariable) && useNetworkOperator) {
            variables.add(new SettingKey(networkOperatorVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(networkOperatorNameVariable) && useNetworkOperatorName) {
            variables.add(new SettingKey(networkOperatorNameVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(phoneTypeVariable) && usePhoneType) {
            // INTEGER here goes together with the cast to long in execute. Changing one without
            // the other would declare a type that does not match the stored value.
            variables.add(new SettingKey(phoneTypeVariable, SettingKey.ValueType.INTEGER));
        }
        if (!VariableResolver.containsPlaceholder(simStateVariable) && useSimState) {
            variables.add(new SettingKey(simStateVariable, SettingKey.ValueType.INTEGER));
        }
        if (!VariableResolver.containsPlaceholder(simCountryIsoVariable) && useSimCountryIso) {
            variables.add(new SettingKey(simCountryIsoVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(simOperatorVariable) && useSimOperator) {
            variables.add(new SettingKey(simOperatorVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(simOperatorNameVariable) && useSimOperatorName) {
            variables.add(new SettingKey(simOperatorNameVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(simSerialNumberVariable) && useSimSerialNumber) {
            variables.add(new SettingKey(simSerialNumberVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(subscriberIdVariable) && useSubscriberId) {
            variables.add(new SettingKey(subscriberIdVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(voiceMailAlphaTagVariable) && useVoiceMailAlphaTag) {
            variables.add(new SettingKey(voiceMailAlphaTagVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(voiceMailNumberVariable) && useVoiceMailNumber) {
            variables.add(new SettingKey(voiceMailNumberVariable, SettingKey.ValueType.STRING));
        }

        return variables;
    }

    /**
     * Always asks for READ_PHONE_STATE alone. The editor argument is not read, so the permission
     * is requested even when every item is disabled.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup editor) {
        return new RequiredPermissions(Permission.READ_PHONE_STATE);
    }
}
