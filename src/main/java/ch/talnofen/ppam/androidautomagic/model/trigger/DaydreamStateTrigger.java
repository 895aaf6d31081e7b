/*
 * Turns the system's daydream started or stopped broadcast into flow runs, with one boolean
 * choosing which of the two broadcasts counts. The settings screen sets that boolean through
 * saveSettingsView, writeXml and readXml carry it along with the shared name and enabled flags,
 * and getActions and handleIntent both derive the single action string from it. Once register adds
 * the trigger as a listener on the service, each delivered intent goes through handleIntent, which
 * checks the action and the enabled flag before running the attached flows.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DaydreamStateTrigger extends Trigger implements TriggerListener {

    private static final Logger log = Logger.getLogger(DaydreamStateTrigger.class.getName());

    /**
     * True matches the dreaming-started broadcast and false the dreaming-stopped one; a new
     * instance starts as true, and readXml keeps that value when no started element is present.
     */
    private boolean started = true;

    /**
     * Returns a warning below API 17, where the dreaming broadcast actions do not exist, and null
     * on newer versions, meaning there is nothing to show.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, started);
    }

    /**
     * Takes the flag as a parameter instead of reading the field, so the settings screen can
     * preview the name for a radio choice that has not been saved yet.
     */
    private String buildDefaultName(Context context, boolean started) {
        String on = LocalizedLabels.getLabel(started ? Intent.ACTION_DREAMING_STARTED : Intent.ACTION_DREAMING_STOPPED);
        return context.getResources().getString(R.string.trigger_daydream_state_default_name, on);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener((TriggerListener) this);
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener((TriggerListener) this);
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns true only after running flows, which needs both the selected action and the enabled
     * flag; any other action returns false. Example: if started is false and a dreaming-started
     * intent arrives, action holds the stopped string, equals fails and nothing runs.
     */
    @Override
    public boolean handleIntent(final ActionManagerService actionManagerService,
                                final BroadcastReceiver broadcastReceiver,
                                Intent intent) {
        String action = started ? Intent.ACTION_DREAMING_STARTED : Intent.ACTION_DREAMING_STOPPED;
        if (action.equals(intent.getAction())) {
            // register does not look at the enabled flag, so a disabled trigger still receives
            // intents and has to reject them here.
            if (!isEnabled()) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

            executeFlows(executionContext, this, variables);

            return true;

        }

        return false;
    }

    /**
     * Derives the one action the same way handleIntent does, so the two stay in step whenever
     * started changes.
     */
    @Override
    public String[] getActions() {
        return new String[] {
                started ? Intent.ACTION_DREAMING_STARTED : Intent.ACTION_DREAMING_STOPPED
        };
    }

    /**
     * Writes flat elements that readXml matches by element name rather than by position; the
     * service and saveRuntimeData are not used here.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean saveRuntimeData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "started").text(String.valueOf(started)).endTag("", "started");
    }

    /**
     * Reads events until the end tag named trigger or the end of the document, giving each text
     * event to the property named by the latest start tag. Boolean.parseBoolean gives true only
     * for "true" in any letter case, so "yes" reads as false. An empty or missing element produces
     * no text and leaves its field unchanged.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentName = parser.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    // Text outside any element is dropped, and so is text inside an element this
                    // trigger does not know.
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("enabled".equals(currentName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("started".equals(currentName)) {
                            started = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                }
                case XmlPullParser.START_DOCUMENT:
                case XmlPullParser.DOCDECL:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                case XmlPullParser.COMMENT:
                    break;
                case XmlPullParser.END_TAG: {
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no property
                    currentName = null;
                    break;
                }
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                case XmlPullParser.PROCESSING_INSTRUCTION:
                default:
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup configViewGroup, Trigger2 previousTrigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_daydream_state, configViewGroup);

        final RadioButton startedRadioButton = (RadioButton) configViewGroup.findViewById(R.id.daydream_started_radio_button);
        final RadioButton stoppedRadioButton = (RadioButton) configViewGroup.findViewById(R.id.daydream_stopped_radio_button);

        if (previousTrigger instanceof DaydreamStateTrigger) {
            DaydreamStateTrigger trigger = (DaydreamStateTrigger) previousTrigger;
            if (trigger.started) {
                startedRadioButton.setChecked(true);
            } else {
                stoppedRadioButton.setChecked(true);
            }
        } else {
            startedRadioButton.setChecked(true);
        }

        // The name is rebuilt from the button itself, because the started field is not written
        // until saveSettingsView runs.
        startedRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, startedRadioButton.isChecked()));
            }
        });

        // setChecked above ran before the listener was attached, so the name for the preselected
        // button has to be set here.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, startedRadioButton.isChecked()));
    }

    /**
     * Only the started button is read: an unchecked started button means stopped.
     */
    @Override
    public void saveSettingsView(ViewGroup configViewGroup) {
        started = ((RadioButton) configViewGroup.findViewById(R.id.daydream_started_radio_button)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DaydreamStateTrigger that = (DaydreamStateTrigger) o;

        return started == that.started;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // With a parent hash of 10, the result is 311 for started and 310 for stopped.
        result = 31 * result + (started ? 1 : 0);
        return result;
    }

}
