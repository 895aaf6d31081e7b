/*
 * Sets the system screen-off timeout to one of a fixed list of durations as a flow action. execute
 * moves the settings write onto a BackgroundTask2 and reports success or failure to the flow from
 * onFinished. The chosen TimeoutValue is the only action-specific state. The editor spinner lists
 * the constants in declaration order, readEditorView maps the selected position back to a
 * constant, and writeXml/readXml persist it by enum name, while the default name follows the
 * selected value.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DeviceUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetScreenTimeoutAction extends Action {

    private static final Logger logger = Logger.getLogger(SetScreenTimeoutAction.class.getName());

    /**
     * This is the value of a new action, and readXml keeps it when no screenTimeoutValue tag is
     * present. The editor's fallback selection uses the same value.
     */
    private TimeoutValue timeout = TimeoutValue.MINUTES_1;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, timeout);
    }

    /**
     * Takes the value as a parameter so the editor can show the name for the current spinner
     * selection. The key joins "ScreenTimeoutValue", '.' and the constant name, e.g.
     * "ScreenTimeoutValue.MINUTES_1".
     */
    private String buildDefaultName(Context context, TimeoutValue timeout) {
        return context.getString(R.string.action_set_screen_timeout_default_name,
                LocalizedLabels.getLabel("ScreenTimeoutValue" + '.' + timeout.name()));
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        // No individual permissions are listed; only the two flags are set, to true and false.
        return new RequiredPermissions(true, false, EMPTY_ITEMS);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection lastConnection,
                        final FlowItem nextFlowItem, final ExecutionContext executionContext) {

        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // The settings write runs in doInBackground and completion is reported in onFinished. The
        // parameters are final so the anonymous task can capture them.
        new BackgroundTask2<Object>() {

            @Override
            public Object doInBackground() {
                // NEVER is not written as its own timeoutMillis. HTC devices, as detected by
                // DeviceUtils, get -1; every other device gets Integer.MAX_VALUE, which is
                // 2,147,483,647 ms or roughly 24.8 days.
                if (timeout == TimeoutValue.NEVER) {
                    if (DeviceUtils.isHtcDevice(actionManagerService)) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, SetScreenTimeoutAction.this) + " HTC device detected");
                        }

                        SettingsWriter.SystemSettingsWriter.setSystemSetting(
                                actionManagerService, Settings.System.SCREEN_OFF_TIMEOUT, -1);
                    } else {
                        SettingsWriter.SystemSettingsWriter.setSystemSetting(
                                actionManagerService, Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                    }
                } else {
                    // Every other value writes its millisecond count, e.g. MINUTES_2 writes
                    // 120000.
                    SettingsWriter.SystemSettingsWriter.setSystemSetting(
                            actionManagerService, Settings.System.SCREEN_OFF_TIMEOUT, timeout.getTimeoutMillis());
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called inside the try, so anything it throws goes to the catch
                    // and is reported to the flow as a failure rather than a success.
                    getResult();

                    flow.actionFinished(flowContext, lastConnection, (ActionElement) nextFlowItem, SetScreenTimeoutAction.this,
                            null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not change screen timeout", t);
                    }
                    flow.actionFinished(flowContext, lastConnection, (ActionElement) nextFlowItem, SetScreenTimeoutAction.this,
                            t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean includeExternalData) throws IOException {

        // Tag names must match those compared in readXml. The timeout is stored by enum name, so
        // constants can be reordered without affecting saved data, but not renamed.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "screenTimeoutValue").text(timeout.name()).endTag("", "screenTimeoutValue");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xpp,
                            ImportState importState) throws IOException, XmlPullParserException {

        int eventType;
        boolean done = false;
        String currentTag = null;

        // Reads until the closing "action" tag or the end of the document. END_TAG clears
        // currentTag so whitespace between elements is not applied to a field, and tags other than
        // the three below are ignored.
        while (!done && (eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xpp.getName();
                    break;

                case XmlPullParser.END_TAG:
                    if ("action".equals(xpp.getName())) {
                        done = true;
                    }
                    currentTag = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("screenTimeoutValue".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for an unknown name, which
                            // ends the read with that exception.
                            timeout = TimeoutValue.valueOf(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.action_set_screen_timeout, viewGroup);

        final Spinner screenTimeoutSpinner = (Spinner) viewGroup.findViewById(R.id.screen_timeout_spinner);

        // values() is fetched once, and label index i matches timeoutValues[i]. The ordinal-based
        // selection and the position lookups depend on this order.
        final TimeoutValue[] timeoutValues = TimeoutValue.values();

        String[] timeoutValueLabels = new String[timeoutValues.length];
        for (int i = 0; i < timeoutValueLabels.length; i++) {
            timeoutValueLabels[i] = LocalizedLabels.getLabel("ScreenTimeoutValue" + '.' + timeoutValues[i].name());
        }

        ArrayAdapter<String> screenOrientationSpinnerAdapter = new ArrayAdapter<String>(actionActivity,
                android.R.layout.simple_spinner_item, timeoutValueLabels);
        screenOrientationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        screenTimeoutSpinner.setAdapter(screenOrientationSpinnerAdapter);

        // An existing action of this type preselects its stored value; otherwise MINUTES_1 is
        // selected, matching the field initializer.
        if (actionConfig instanceof SetScreenTimeoutAction) {
            SetScreenTimeoutAction screenTimeoutAction = (SetScreenTimeoutAction) actionConfig;
            screenTimeoutSpinner.setSelection(screenTimeoutAction.timeout.ordinal());
        } else {
            screenTimeoutSpinner.setSelection(TimeoutValue.MINUTES_1.ordinal());
        }

        // Only the shown default name changes here; the timeout field is updated by
        // readEditorView.
        screenTimeoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, TimeoutValue.values()[screenTimeoutSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sets the default name once for the initial selection, so it is shown even before a
        // selection event arrives.
        actionActivity.setDefaultName(buildDefaultName(actionActivity,
                TimeoutValue.values()[screenTimeoutSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        Spinner screenOrientationSpinner = (Spinner) viewGroup.findViewById(R.id.screen_timeout_spinner);
        timeout = TimeoutValue.values()[screenOrientationSpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        if (!super.equals(that)) return false;

        SetScreenTimeoutAction other = (SetScreenTimeoutAction) that;

        //noinspection RedundantIfStatement
        if (!timeout.equals(other.timeout)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + timeout.hashCode();
        return result;
    }

    /**
     * Each constant carries its duration in milliseconds as an int; the largest, HOURS_24, is
     * 86,400,000 and fits. execute never writes NEVER's stored -1 through getTimeoutMillis and
     * picks a value per device instead.
     */
    private enum TimeoutValue {
        SECONDS_15(15 * 1000),
        SECONDS_30(30 * 1000),
        SECONDS_45(45 * 1000),
        MINUTES_1(60 * 1000),
        MINUTES_2(2 * 60 * 1000),
        MINUTES_5(5 * 60 * 1000),
        MINUTES_10(10 * 60 * 1000),
        MINUTES_30(30 * 60 * 1000),
        HOURS_24(24 * 60 * 60 * 1000),
        NEVER(-1);

        int timeoutMillis;

        TimeoutValue(int timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        public int getTimeoutMillis() {
            return timeoutMillis;
        }
    }
}
