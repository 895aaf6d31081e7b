/*
 * Evaluates to true when the WiFi adapter state from WifiManager.getWifiState is one of the states
 * the user checked: enabling, enabled, disabling or disabled. execute stores the raw state in the
 * WIFI_STATE flow variable and reports the match through flow.conditionEvaluated before returning.
 * The four flags are saved as boolean text by writeXml and restored by readXml. They are edited
 * through four check boxes in createView and read back in readFromView, and the boxes also drive a
 * live default name built from the labels of the checked states.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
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

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Determines if the wifi is on or off
 */
public class WifiStateCondition extends Condition
{
    /**
     * Each flag selects one WifiManager state that makes the condition true. Any combination may
     * be set; by default only enabled is.
     */
    private boolean enabling;
    private boolean enabled = true;
    private boolean disabling;
    private boolean disabled;

    public WifiStateCondition()
    {
    }

    @Override
    public String getDefaultName(Context context)
    {
        return buildDefaultName(context, enabling, enabled, disabling, disabled);
    }

    /**
     * Joins the resource labels of the checked states in the fixed order enabling, enabled,
     * disabling, disabled, separated by a comma and a space, and inserts the result into the
     * default-name template. Example: with enabling and disabled checked, the text is the enabling
     * label, a comma, then the disabled label. It takes parameters instead of fields so the editor
     * can preview unsaved box values.
     */
    private String buildDefaultName(Context context, boolean enabling, final boolean enabled, final boolean disabling, final boolean disabled)
    {
        StringBuilder t = new StringBuilder(20);
        if (enabling)
        {
            t.append(context.getResources().getString(R.string.wifi_state_enabling));
        }
        if (enabled)
        {
            // The length check adds a separator only after an earlier label, so no leading comma
            // appears.
            if (t.length() > 0)
            {
                t.append(", ");
            }
            t.append(context.getResources().getString(R.string.wifi_state_enabled));
        }
        if (disabling)
        {
            if (t.length() > 0)
            {
                t.append(", ");
            }
            t.append(context.getResources().getString(R.string.wifi_state_disabling));
        }
        if (disabled)
        {
            if (t.length() > 0)
            {
                t.append(", ");
            }
            t.append(context.getResources().getString(R.string.wifi_state_disabled));
        }
        return context.getResources().getString(R.string.condition_wifi_state_default_name, t.toString());
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext executionContext)
    {
        ActionManagerService service = executionContext.getActionManager();
        Context applicationContext = service.getApplicationContext();
        WifiManager wifi = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        // Any state outside the four handled ones, such as WIFI_STATE_UNKNOWN, falls through to
        // the final else and reports false.
        int wifiState = wifi.getWifiState();

        // Stored before evaluation, so the variable is set whether or not the condition matches.
        flowContext.getVariables().set(Variables.WIFI_STATE, wifiState);

        // Each branch pairs one state with its flag, and wifiState holds a single value, so at
        // most one branch can match. Example: state DISABLING with only disabled checked misses
        // every branch and reports false.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED && enabled)
        {
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        }
        else if (wifiState == WifiManager.WIFI_STATE_ENABLING && enabling)
        {
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        }
        else if (wifiState == WifiManager.WIFI_STATE_DISABLED && disabled)
        {
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        }
        else if (wifiState == WifiManager.WIFI_STATE_DISABLING && disabling)
        {
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, true, null, executionContext);
        }
        else
        {
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, false, null, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean fullDump) throws IOException
    {
        // Element names must match those that readXml checks. Each flag is written as true or
        // false text.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabling").text(String.valueOf(enabling)).endTag("", "enabling");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "disabling").text(String.valueOf(disabling)).endTag("", "disabling");
        xmlSerializer.startTag("", "disabled").text(String.valueOf(disabled)).endTag("", "disabled");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException
    {
        // Same pull-loop pattern: START_TAG records the element name, TEXT sets the matching
        // field, END_TAG clears the name, and the closing condition tag returns. Missing elements
        // keep the current values, so input without an enabled element leaves it true.
        // Boolean.parseBoolean turns any text other than true, ignoring case, into false.
        String currentName = null;
        while (true)
        {
            int next = xmlPullParser.next();
            switch (next)
            {
                case XmlPullParser.START_TAG:
                    currentName = xmlPullParser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    final String name = xmlPullParser.getName();
                    if ("condition".equals(name))
                    {
                        return;
                    }
                    currentName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentName != null)
                    {
                        if ("useDefaultName".equals(currentName))
                        {
                            useDefaultName = Boolean.parseBoolean(text);
                        }
                        else if ("name".equals(currentName))
                        {
                            this.name = text;
                        }
                        else if ("enabling".equals(currentName))
                        {
                            enabling = Boolean.parseBoolean(text);
                        }
                        else if ("enabled".equals(currentName))
                        {
                            enabled = Boolean.parseBoolean(text);
                        }
                        else if ("disabling".equals(currentName))
                        {
                            disabling = Boolean.parseBoolean(text);
                        }
                        else if ("disabled".equals(currentName))
                        {
                            disabled = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
            // Leaves the loop at end of document if no closing condition tag was met.
            if (next == XmlPullParser.END_DOCUMENT)
            {
                break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup viewGroup, Condition2 currentCondition)
    {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_wifi_state, viewGroup);

        final CheckBox enablingBox = (CheckBox) viewGroup.findViewById(R.id.wifi_state_enabling_check_box);
        final CheckBox enabledBox = (CheckBox) viewGroup.findViewById(R.id.wifi_state_enabled_check_box);
        final CheckBox disablingBox = (CheckBox) viewGroup.findViewById(R.id.wifi_state_disabling_check_box);
        final CheckBox disabledBox = (CheckBox) viewGroup.findViewById(R.id.wifi_state_disabled_check_box);

        // When editing a condition of this type, its saved settings are shown; otherwise the boxes
        // mirror the field defaults, with only enabled checked.
        if (currentCondition instanceof WifiStateCondition)
        {
            final WifiStateCondition wifiStateCondition = (WifiStateCondition) currentCondition;
            enablingBox.setChecked(wifiStateCondition.enabling);
            enabledBox.setChecked(wifiStateCondition.enabled);
            disablingBox.setChecked(wifiStateCondition.disabling);
            disabledBox.setChecked(wifiStateCondition.disabled);
        }
        else
        {
            enablingBox.setChecked(false);
            enabledBox.setChecked(true);
            disablingBox.setChecked(false);
            disabledBox.setChecked(false);
        }

        // One listener is shared by all four boxes. It rebuilds the default name from every box,
        // not only the one that changed.
        CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b)
            {
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                        enablingBox.isChecked(),
                        enabledBox.isChecked(),
                        disablingBox.isChecked(),
                        disabledBox.isChecked()));
            }
        };

        enablingBox.setOnCheckedChangeListener(onCheckedListener);
        enabledBox.setOnCheckedChangeListener(onCheckedListener);
        disablingBox.setOnCheckedChangeListener(onCheckedListener);
        disabledBox.setOnCheckedChangeListener(onCheckedListener);

        // Sets the default name for the initial box state, before any change fires the listener.
        conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                enablingBox.isChecked(),
                enabledBox.isChecked(),
                disablingBox.isChecked(),
                disabledBox.isChecked()));
    }

    @Override
    public void readFromView(ViewGroup viewGroup)
    {
        // Copies the check box states into the fields, using the same ids that createView looks
        // up.
        this.enabling = ((CheckBox) viewGroup.findViewById(R.id.wifi_state_enabling_check_box)).isChecked();
        this.enabled = ((CheckBox) viewGroup.findViewById(R.id.wifi_state_enabled_check_box)).isChecked();
        this.disabling = ((CheckBox) viewGroup.findViewById(R.id.wifi_state_disabling_check_box)).isChecked();
        this.disabled = ((CheckBox) viewGroup.findViewById(R.id.wifi_state_disabled_check_box)).isChecked();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WifiStateCondition that = (WifiStateCondition) o;

        // Equality extends the base comparison with all four flags, and hashCode folds in the same
        // flags as 1 or 0, so equal conditions hash alike.
        return disabled == that.disabled
                && disabling == that.disabling
                && enabled == that.enabled
                && enabling == that.enabling;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (enabling ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (disabling ? 1 : 0);
        result = 31 * result + (disabled ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables()
    {
        // Adds WIFI_STATE, the variable execute sets, to the base class's set.
        final Set<SettingKey> requiredStates = super.getVariables();
        requiredStates.add(Variables.WIFI_STATE);
        return requiredStates;
    }

}
