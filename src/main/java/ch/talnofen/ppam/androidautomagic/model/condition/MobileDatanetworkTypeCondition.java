/*
 * Models a flow condition that checks the phone's current mobile data network type against a
 * user-chosen set of sixteen types, each held as one boolean flag. At run time execute reads the
 * type once from TelephonyManager, stores it in the flow's variables, and reports a single true or
 * false result back to the flow. writeXml and readXml round-trip the flags as one XML element
 * each. createView and readFromView move the same flags to and from a checkbox layout.
 * formatNetworkTypes builds the default name from either the stored flags or the live checkbox
 * states.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NetworkType;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A new instance has every flag false, so it matches no network type and its default name is built
 * around the "never" string until flags are set by readXml or readFromView.
 */
public class MobileDatanetworkTypeCondition extends Condition {

    /**
     * Each flag enables a match for one network type; the same sixteen flags are written and read
     * as XML, copied to and from the checkboxes, compared in equals and mixed into hashCode, so a
     * new flag must be added in all of those places.
     */
    private boolean networkUnknown;
    private boolean networkGprs;
    private boolean networkEdge;
    private boolean networkUmts;
    private boolean networkCdma;
    private boolean networkEvdo0;
    private boolean networkEvdoA;
    private boolean network1xRtt;
    private boolean networkHsdpa;
    private boolean networkHsupa;
    private boolean networkHspa;
    private boolean networkIden;
    private boolean networkEvdoB;
    private boolean networkLte;
    private boolean networkEhrpd;
    private boolean networkHspaPlus;

    /**
     * Nothing to initialise here: Java starts every boolean field as false.
     */
    public MobileDatanetworkTypeCondition() {
    }

    /**
     * Passes the stored flags to the shared formatter, so the saved name and the name shown live
     * in the editor are built by the same rules.
     */
    @Override
    public String getDefaultName(Context context) {
        return formatNetworkTypes(context, networkUnknown, networkGprs, networkEdge, networkUmts, networkCdma, networkEvdo0, networkEvdoA, network1xRtt, networkHsdpa, networkHsupa, networkHspa, networkIden, networkEvdoB, networkLte, networkEhrpd, networkHspaPlus);
    }

    /**
     * Takes the flags as parameters instead of reading the fields, so createView can pass checkbox
     * states that have not yet been copied into the fields; the parameters shadow the fields of
     * the same names inside this method.
     */
    private String formatNetworkTypes(Context context, boolean networkUnknown, boolean networkGprs, boolean networkEdge, boolean networkUmts, boolean networkCdma,
                                      boolean networkEvdo0, boolean networkEvdoA, boolean network1xRtt, boolean networkHsdpa, boolean networkHsupa, boolean networkHspa,
                                      boolean networkIden, boolean networkEvdoB, boolean networkLte, boolean networkEhrpd, boolean networkHspaPlus) {
        // Twenty is only the starting capacity; the builder grows as labels are appended.
        StringBuilder sb = new StringBuilder(20);

        // Labels always appear in this fixed order, not the order the boxes were ticked, and each
        // one is followed by ", "; for example GPRS and LTE selected give "<GPRS label>, <LTE
        // label>, " before the trim below.
        if (networkUnknown) {
            // The lookup key is "MobileDatanetworkType." joined to the NetworkType constant, and
            // LocalizedLabels resolves that key to the text shown.
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_UNKNOWN));
            sb.append(", ");
        }
        if (networkGprs) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_GPRS));
            sb.append(", ");
        }
        if (networkEdge) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_EDGE));
            sb.append(", ");
        }
        if (networkUmts) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_UMTS));
            sb.append(", ");
        }
        if (networkCdma) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_CDMA));
            sb.append(", ");
        }
        if (networkEvdo0) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_EVDO_0));
            sb.append(", ");
        }
        if (networkEvdoA) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_EVDO_A));
            sb.append(", ");
        }
        if (network1xRtt) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_1xRTT));
            sb.append(", ");
        }
        if (networkHsdpa) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_HSDPA));
            sb.append(", ");
        }
        if (networkHsupa) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_HSUPA));
            sb.append(", ");
        }
        if (networkHspa) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_HSPA));
            sb.append(", ");
        }
        if (networkIden) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_IDEN));
            sb.append(", ");
        }
        if (networkEvdoB) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_EVDO_B));
            sb.append(", ");
        }
        if (networkLte) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_LTE));
            sb.append(", ");
        }
        if (networkEhrpd) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_EHRPD));
            sb.append(", ");
        }
        if (networkHspaPlus) {
            sb.append(LocalizedLabels.getLabel("MobileDatanetworkType." + NetworkType.DATANETWORK_TYPE_HSPAP));
            sb.append(", ");
        }

        // remove last ", "
        if (sb.length() > 0) {
            // Every appended label brings its own two-character separator, so a non-empty builder
            // always ends in ", " and has those two characters to drop; for "A, B, " of length 6
            // this deletes positions 4 to 6 and leaves "A, B".
            sb.delete(sb.length() - 2, sb.length());
        } else {
            // With no flag set nothing was appended, so the "never" string stands in place of the
            // list.
            sb.append(context.getString(R.string.never));
        }

        // The joined list or "never" becomes the single argument of the formatted default-name
        // resource.
        return context.getResources().getString(R.string.condition_mobile_datanetwork_type_default_name, sb.toString());
    }

    /**
     * Reads the current type once, publishes it as a flow variable before deciding, and then makes
     * exactly one conditionEvaluated call whose boolean is the result; flowItem is cast to
     * ConditionElement, so it must be one.
     */
    @Override
    public void execute(Flow actionFlow, FlowContext environmentFlowContext, FlowConnection cameFromFlowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        // The TelephonyManager comes from the action manager's getSystemService rather than from
        // an activity.
        TelephonyManager telephonyManager = (TelephonyManager) executionContext.getActionManager().getSystemService(Context.TELEPHONY_SERVICE);

        // The int returned here is compared below against the TelephonyManager NETWORK_TYPE_*
        // constants.
        int networkType = telephonyManager.getNetworkType();

        // expose the current network type as a flow variable
        environmentFlowContext.getVariables().set(Variables.NETWORK_TYPE, networkType);

        // A branch is true only when the current type equals its constant and the matching flag is
        // set; since the type equals at most one constant, at most one branch can hold. For
        // example, on LTE with networkLte true the result is true, but on LTE with only
        // networkGprs set every branch fails and the final else reports false.
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN && networkUnknown) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS && networkGprs) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE && networkEdge) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS && networkUmts) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA && networkCdma) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 && networkEvdo0) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A && networkEvdoA) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_1xRTT && network1xRtt) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA && networkHsdpa) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSUPA && networkHsupa) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPA && networkHspa) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_IDEN && networkIden) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_B && networkEvdoB) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE && networkLte) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EHRPD && networkEhrpd) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP && networkHspaPlus) {
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        } else {
            // Covers both a type not listed above and a listed type whose flag is off; both report
            // false.
            actionFlow.conditionEvaluated(environmentFlowContext, cameFromFlowConnection, (ConditionElement) flowItem, this, false, null, executionContext);
        }
    }

    /**
     * Writes one element per setting, booleans as the text "true" or "false"; the tag names here
     * must match the strings readXml compares, character for character.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean fullExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // Tag names do not follow the field names or one casing scheme, for example
        // "datanetworkTypeIDen" for networkIden, so renaming a field must not change its tag or
        // older exports will no longer load.
        serializer.startTag("", "datanetworkTypeUnknown").text(String.valueOf(networkUnknown)).endTag("", "datanetworkTypeUnknown");
        serializer.startTag("", "datanetworkTypeGPRS").text(String.valueOf(networkGprs)).endTag("", "datanetworkTypeGPRS");
        serializer.startTag("", "datanetworkTypeEDGE").text(String.valueOf(networkEdge)).endTag("", "datanetworkTypeEDGE");
        serializer.startTag("", "datanetworkTypeUMTS").text(String.valueOf(networkUmts)).endTag("", "datanetworkTypeUMTS");
        serializer.startTag("", "datanetworkTypeCDMA").text(String.valueOf(networkCdma)).endTag("", "datanetworkTypeCDMA");
        serializer.startTag("", "datanetworkTypeEVDO_0").text(String.valueOf(networkEvdo0)).endTag("", "datanetworkTypeEVDO_0");
        serializer.startTag("", "datanetworkTypeEVDO_A").text(String.valueOf(networkEvdoA)).endTag("", "datanetworkTypeEVDO_A");
        serializer.startTag("", "datanetworkType1xRTT").text(String.valueOf(network1xRtt)).endTag("", "datanetworkType1xRTT");
        serializer.startTag("", "datanetworkTypeHSDPA").text(String.valueOf(networkHsdpa)).endTag("", "datanetworkTypeHSDPA");
        serializer.startTag("", "datanetworkTypeHSUPA").text(String.valueOf(networkHsupa)).endTag("", "datanetworkTypeHSUPA");
        serializer.startTag("", "datanetworkTypeHSPA").text(String.valueOf(networkHspa)).endTag("", "datanetworkTypeHSPA");
        serializer.startTag("", "datanetworkTypeIDen").text(String.valueOf(networkIden)).endTag("", "datanetworkTypeIDen");
        serializer.startTag("", "datanetworkTypeEVDO_B").text(String.valueOf(networkEvdoB)).endTag("", "datanetworkTypeEVDO_B");
        serializer.startTag("", "datanetworkTypeLTE").text(String.valueOf(networkLte)).endTag("", "datanetworkTypeLTE");
        serializer.startTag("", "datanetworkTypeEHRPD").text(String.valueOf(networkEhrpd)).endTag("", "datanetworkTypeEHRPD");
        serializer.startTag("", "datanetworkTypeHSPAP").text(String.valueOf(networkHspaPlus)).endTag("", "datanetworkTypeHSPAP");
    }

    /**
     * Streams parser events, remembering the last start-tag name and applying the next text event
     * to the field that name selects; it stops at the closing "condition" tag or at document end.
     * Unknown tags are ignored and a missing tag leaves that field at its current value.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other text sets
     * the flag to false.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // This local shadows the inherited name field, which is why the field is written through
        // this.name below.
        String name = null;
        while (true) {
            // next() reports text events as well as tags, including whitespace between elements,
            // which is why the name tracking below matters.
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                // Text seen before any start tag, or right after an end tag, has no current name
                // and is skipped; text under a start tag not listed below, such as "condition"
                // itself, matches no branch and is ignored too.
                if (name != null) {
                    if ("useDefaultName".equals(name)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(name)) {
                        // this.name targets the field; plain name here would be the local tag
                        // name.
                        this.name = text;
                    } else if ("datanetworkTypeUnknown".equals(name)) {
                        networkUnknown = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeGPRS".equals(name)) {
                        networkGprs = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeEDGE".equals(name)) {
                        networkEdge = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeUMTS".equals(name)) {
                        networkUmts = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeCDMA".equals(name)) {
                        networkCdma = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeEVDO_0".equals(name)) {
                        networkEvdo0 = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeEVDO_A".equals(name)) {
                        networkEvdoA = Boolean.parseBoolean(text);
                    } else if ("datanetworkType1xRTT".equals(name)) {
                        network1xRtt = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeHSDPA".equals(name)) {
                        networkHsdpa = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeHSUPA".equals(name)) {
                        networkHsupa = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeHSPA".equals(name)) {
                        networkHspa = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeIDen".equals(name)) {
                        networkIden = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeEVDO_B".equals(name)) {
                        networkEvdoB = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeLTE".equals(name)) {
                        networkLte = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeEHRPD".equals(name)) {
                        networkEhrpd = Boolean.parseBoolean(text);
                    } else if ("datanetworkTypeHSPAP".equals(name)) {
                        networkHspaPlus = Boolean.parseBoolean(text);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Ending on the condition's own closing tag stops reading before any following
                // sibling content, so the caller resumes right after this condition.
                if ("condition".equals(parser.getName())) {
                    break;
                }
                // text after a closing tag belongs to no element
                name = null;
            }
        }
    }

    /**
     * Inflates the layout into viewGroup, looks up the sixteen checkboxes, prefills them from
     * persistedCondition when it is of this class, then wires one shared listener and sets the
     * initial default name.
     */
    @Override
    public void createView(final ConditionActivity activity, ViewGroup viewGroup, Condition2 persistedCondition) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing viewGroup as root attaches the inflated layout to it, so the findViewById
        // lookups below and later in readFromView search inside it.
        layoutInflater.inflate(R.layout.condition_mobile_datanetwork_type, viewGroup);

        final CheckBox networkUnknownCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_unknown_check_box);
        final CheckBox networkGprsCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_gprs_check_box);
        final CheckBox networkEdgeCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_edge_check_box);
        final CheckBox networkUmtsCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_umts_check_box);
        final CheckBox networkCdmaCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_cdma_check_box);
        final CheckBox networkEvdo0CheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_evdo_0_check_box);
        final CheckBox networkEvdoACheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_evdo_a_check_box);
        final CheckBox network1xRttCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_1xrtt_check_box);
        final CheckBox networkHsdpaCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_hsdpa_check_box);
        final CheckBox networkHsupaCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_hsupa_check_box);
        final CheckBox networkHspaCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_hspa_check_box);
        final CheckBox networkIdenCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_iden_check_box);
        final CheckBox networkEvdoBCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_evdo_b_check_box);
        final CheckBox networkLteCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_lte_check_box);
        final CheckBox networkEhrpdCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_ehrpd_check_box);
        final CheckBox networkHspaPlusCheckBox = (CheckBox) viewGroup.findViewById(R.id.datanetwork_type_hspap_check_box);

        // When persistedCondition is null or another class the instanceof test fails and every box
        // keeps the state the layout gives it.
        if (persistedCondition instanceof MobileDatanetworkTypeCondition) {
            MobileDatanetworkTypeCondition condition = (MobileDatanetworkTypeCondition) persistedCondition;

            // Private fields of another instance of the same class are readable here, so no
            // getters are needed.
            networkUnknownCheckBox.setChecked(condition.networkUnknown);
            networkGprsCheckBox.setChecked(condition.networkGprs);
            networkEdgeCheckBox.setChecked(condition.networkEdge);
            networkUmtsCheckBox.setChecked(condition.networkUmts);
            networkCdmaCheckBox.setChecked(condition.networkCdma);
            networkEvdo0CheckBox.setChecked(condition.networkEvdo0);
            networkEvdoACheckBox.setChecked(condition.networkEvdoA);
            network1xRttCheckBox.setChecked(condition.network1xRtt);
            networkHsdpaCheckBox.setChecked(condition.networkHsdpa);
            networkHsupaCheckBox.setChecked(condition.networkHsupa);
            networkHspaCheckBox.setChecked(condition.networkHspa);
            networkIdenCheckBox.setChecked(condition.networkIden);
            networkEvdoBCheckBox.setChecked(condition.networkEvdoB);
            networkLteCheckBox.setChecked(condition.networkLte);
            networkEhrpdCheckBox.setChecked(condition.networkEhrpd);
            networkHspaPlusCheckBox.setChecked(condition.networkHspaPlus);
        }

        // The listener is created and attached only after prefilling, because setChecked on a box
        // with a listener would fire it once per changed box; the single explicit call at the end
        // sets the first name instead.
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                // Rebuilds the name from all sixteen boxes, not only the one that changed, so the
                // shown name always reflects the whole current selection.
                activity.setDefaultName(formatNetworkTypes(
                        activity,
                        networkUnknownCheckBox.isChecked(),
                        networkGprsCheckBox.isChecked(),
                        networkEdgeCheckBox.isChecked(),
                        networkUmtsCheckBox.isChecked(),
                        networkCdmaCheckBox.isChecked(),
                        networkEvdo0CheckBox.isChecked(),
                        networkEvdoACheckBox.isChecked(),
                        network1xRttCheckBox.isChecked(),
                        networkHsdpaCheckBox.isChecked(),
                        networkHsupaCheckBox.isChecked(),
                        networkHspaCheckBox.isChecked(),
                        networkIdenCheckBox.isChecked(),
                        networkEvdoBCheckBox.isChecked(),
                        networkLteCheckBox.isChecked(),
                        networkEhrpdCheckBox.isChecked(),
                        networkHspaPlusCheckBox.isChecked()
                ));
            }
        };

        // One listener instance serves all sixteen boxes, since it ignores which box fired.
        networkUnknownCheckBox.setOnCheckedChangeListener(checkListener);
        networkGprsCheckBox.setOnCheckedChangeListener(checkListener);
        networkEdgeCheckBox.setOnCheckedChangeListener(checkListener);
        networkUmtsCheckBox.setOnCheckedChangeListener(checkListener);
        networkCdmaCheckBox.setOnCheckedChangeListener(checkListener);
        networkEvdo0CheckBox.setOnCheckedChangeListener(checkListener);
        networkEvdoACheckBox.setOnCheckedChangeListener(checkListener);
        network1xRttCheckBox.setOnCheckedChangeListener(checkListener);
        networkHsdpaCheckBox.setOnCheckedChangeListener(checkListener);
        networkHsupaCheckBox.setOnCheckedChangeListener(checkListener);
        networkHspaCheckBox.setOnCheckedChangeListener(checkListener);
        networkIdenCheckBox.setOnCheckedChangeListener(checkListener);
        networkEvdoBCheckBox.setOnCheckedChangeListener(checkListener);
        networkLteCheckBox.setOnCheckedChangeListener(checkListener);
        networkEhrpdCheckBox.setOnCheckedChangeListener(checkListener);
        networkHspaPlusCheckBox.setOnCheckedChangeListener(checkListener);

        // Sets the name for the prefilled or default state, which no listener has reported because
        // none was attached during prefilling.
        activity.setDefaultName(formatNetworkTypes(
                activity,
                networkUnknownCheckBox.isChecked(),
                networkGprsCheckBox.isChecked(),
                networkEdgeCheckBox.isChecked(),
                networkUmtsCheckBox.isChecked(),
                networkCdmaCheckBox.isChecked(),
                networkEvdo0CheckBox.isChecked(),
                networkEvdoACheckBox.isChecked(),
                network1xRttCheckBox.isChecked(),
                networkHsdpaCheckBox.isChecked(),
                networkHsupaCheckBox.isChecked(),
                networkHspaCheckBox.isChecked(),
                networkIdenCheckBox.isChecked(),
                networkEvdoBCheckBox.isChecked(),
                networkLteCheckBox.isChecked(),
                networkEhrpdCheckBox.isChecked(),
                networkHspaPlusCheckBox.isChecked()
        ));
    }

    /**
     * Copies each checkbox state into its flag; the layout from createView must be in viewGroup,
     * otherwise findViewById returns null and calling isChecked on it throws NullPointerException.
     */
    @Override
    public void readFromView(ViewGroup viewGroup) {
        networkUnknown = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_unknown_check_box)).isChecked();
        networkGprs = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_gprs_check_box)).isChecked();
        networkEdge = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_edge_check_box)).isChecked();
        networkUmts = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_umts_check_box)).isChecked();
        networkCdma = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_cdma_check_box)).isChecked();
        networkEvdo0 = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_evdo_0_check_box)).isChecked();
        networkEvdoA = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_evdo_a_check_box)).isChecked();
        network1xRtt = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_1xrtt_check_box)).isChecked();
        networkHsdpa = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_hsdpa_check_box)).isChecked();
        networkHsupa = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_hsupa_check_box)).isChecked();
        networkHspa = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_hspa_check_box)).isChecked();
        networkIden = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_iden_check_box)).isChecked();
        networkEvdoB = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_evdo_b_check_box)).isChecked();
        networkLte = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_lte_check_box)).isChecked();
        // These two assignments are in a different order from the fields, which has no effect
        // because each line sets its own flag independently.
        networkHspaPlus = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_hspap_check_box)).isChecked();
        networkEhrpd = ((CheckBox) viewGroup.findViewById(R.id.datanetwork_type_ehrpd_check_box)).isChecked();
    }

    /**
     * Two conditions are equal only when they have exactly the same class, pass the superclass
     * check, and agree on all sixteen flags; the order of the flag checks does not change the
     * result.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MobileDatanetworkTypeCondition that = (MobileDatanetworkTypeCondition) o;

        if (networkLte != that.networkLte) return false;
        if (networkCdma != that.networkCdma) return false;
        if (networkEdge != that.networkEdge) return false;
        if (networkEhrpd != that.networkEhrpd) return false;
        if (networkEvdo0 != that.networkEvdo0) return false;
        if (networkEvdoA != that.networkEvdoA) return false;
        if (networkEvdoB != that.networkEvdoB) return false;
        if (networkGprs != that.networkGprs) return false;
        if (networkHsdpa != that.networkHsdpa) return false;
        if (networkHspa != that.networkHspa) return false;
        if (networkHspaPlus != that.networkHspaPlus) return false;
        if (networkHsupa != that.networkHsupa) return false;
        if (networkIden != that.networkIden) return false;
        if (network1xRtt != that.network1xRtt) return false;
        if (networkUmts != that.networkUmts) return false;
        return networkUnknown == that.networkUnknown;

    }

    /**
     * Uses the same sixteen flags as equals, so equal conditions get equal hashes. Each step
     * multiplies by 31 and adds 1 or 0: starting from super hash h with only networkUnknown and
     * then networkGprs considered, networkUnknown true gives 31h+1 and networkGprs false then
     * gives 31(31h+1)+0 = 961h+31. Int overflow simply wraps, which is harmless for a hash.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (networkUnknown ? 1 : 0);
        result = 31 * result + (networkGprs ? 1 : 0);
        result = 31 * result + (networkEdge ? 1 : 0);
        result = 31 * result + (networkUmts ? 1 : 0);
        result = 31 * result + (networkCdma ? 1 : 0);
        result = 31 * result + (networkEvdo0 ? 1 : 0);
        result = 31 * result + (networkEvdoA ? 1 : 0);
        result = 31 * result + (network1xRtt ? 1 : 0);
        result = 31 * result + (networkHsdpa ? 1 : 0);
        result = 31 * result + (networkHsupa ? 1 : 0);
        result = 31 * result + (networkHspa ? 1 : 0);
        result = 31 * result + (networkIden ? 1 : 0);
        result = 31 * result + (networkEvdoB ? 1 : 0);
        result = 31 * result + (networkLte ? 1 : 0);
        result = 31 * result + (networkEhrpd ? 1 : 0);
        result = 31 * result + (networkHspaPlus ? 1 : 0);
        return result;
    }

    /**
     * Declares NETWORK_TYPE, the variable execute writes, alongside whatever the superclass
     * reports; adding it to a set means a second add of the same key changes nothing.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> requirements = super.getVariables();
        requirements.add(Variables.NETWORK_TYPE);
        return requirements;
    }
}
