/*
 * Runs a trigger's flows when the phone's ringer mode changes to the configured mode. register
 * adds this object as a trigger listener on ActionManagerService. getActions names the ringer mode
 * change broadcast as its action, and handleIntent starts the flows when such an intent carries
 * the configured mode. The single ringerMode field is shared by the settings view, XML
 * persistence, the default name and equals/hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.RingerMode;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RingerModeTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger LOG = Logger.getLogger(RingerModeTrigger.class.getName());

    /**
     * The one broadcast action returned by getActions; handleIntent checks the same string.
     */
    private static String[] RINGER_MODE_ACTIONS = new String[]{"android.media.RINGER_MODE_CHANGED"};

    /**
     * Mode the broadcast must report; it defaults to NORMAL both here and in the settings view.
     */
    private RingerMode ringerMode = RingerMode.NORMAL;

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, ringerMode);
    }

    /**
     * Looks up the localized label under the key "RingerMode." plus the constant name, e.g.
     * RingerMode.NORMAL.
     */
    private String buildName(Context context, RingerMode ringerMode) {
        return context.getResources().getString(R.string.trigger_ringer_mode_default_name,
                LocalizedLabels.getLabel("RingerMode." + ringerMode.name()));
    }

    /**
     * Always returns true; the listener stays in place until unregister removes it.
     */
    @Override
    public boolean register(ActionManagerService s) {
        s.addTriggerListener(this);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService s) {
        s.removeTriggerListener(this);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService s, BroadcastReceiver broadcastReceiver, Intent intent) {
        String action = intent.getAction();
        // A null receiver, or the initial sticky broadcast delivered at registration, is ignored,
        // so the current mode alone does not fire the trigger.
        if ("android.media.RINGER_MODE_CHANGED".equals(action)
                && broadcastReceiver != null && !broadcastReceiver.isInitialStickyBroadcast()) {
            // The enabled check comes after the action check, so a disabled trigger only logs for
            // ringer mode intents.
            if (!isEnabled()) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            // A missing extra reads as -1; the flows run only when the reported value equals
            // ringerMode.getValue().
            if (intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1) == ringerMode.getValue()) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                Trigger.executeFlows(new ExecutionContext(s), this, new Variables(s.getGlobalVariables(), this));
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return RINGER_MODE_ACTIONS;
    }

    @Override
    public void writeXml(ActionManagerService s, XmlSerializer serializer, boolean writeContext) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "ringerMode").text(ringerMode.name()).endTag("", "ringerMode");
    }

    @Override
    public void readXml(ActionManagerService s, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Shadows the inherited name field, which is therefore written as this.name.
        String name = null;

        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    String tagName = parser.getName();

                    if ("trigger".equals(tagName)) {
                        return;
                    }
                    // text between tags belongs to no field
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            this.useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("enabled".equals(name)) {
                            this.enabled = Boolean.parseBoolean(text);
                        } else if ("ringerMode".equals(name)) {
                            this.ringerMode = RingerMode.valueOf(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup group, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_ringer_mode, group);

        final Spinner ringerModeSpinner = group.findViewById(R.id.ringer_mode_spinner);

        // Positions are used as RingerMode ordinals when setting and reading, so the items must
        // follow values() order.
        SpinnerUtils.populateEnumSpinner(activity, ringerModeSpinner, "RingerMode.", RingerMode.class);

        if (trigger instanceof RingerModeTrigger) {
            ringerModeSpinner.setSelection(((RingerModeTrigger) trigger).ringerMode.ordinal());
        } else {
            ringerModeSpinner.setSelection(RingerMode.NORMAL.ordinal());
        }

        ringerModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                activity.setDefaultName(buildName(activity, RingerMode.values()[ringerModeSpinner.getSelectedItemPosition()]));
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }
        });

        // Sets the default name once for the initial selection.
        activity.setDefaultName(buildName(activity, RingerMode.values()[ringerModeSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void saveSettingsView(ViewGroup group) {
        this.ringerMode = RingerMode.values()[((Spinner) group.findViewById(R.id.ringer_mode_spinner)).getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        RingerModeTrigger that = (RingerModeTrigger) obj;
        return ringerMode == that.ringerMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ringerMode.hashCode();
        return result;
    }
}
