package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Trigger that runs its flows for the chosen GPS status events: started, stopped, first fix or
 * satellite status. Each event exposes the satellite list and time to first fix as variables.
 */
public class GpsStatusEventTrigger extends Trigger implements GpsStatus.Listener {

    private static final Logger logger = Logger.getLogger(GpsStatusEventTrigger.class.getName());

    /**
     * New triggers react only to the started event; the editor defaults must match these values.
     */
    private boolean eventStarted = true;
    private boolean eventStopped = false;
    private boolean eventFirstFix = false;
    private boolean eventSatelliteStatus = false;

    /**
     * Non-null only while registered; onGpsStatusChanged ignores events while it is null.
     */
    private Handler handler;
    /**
     * Reused across callbacks so getGpsStatus can fill an existing object; cleared on unregister.
     */
    private GpsStatus gpsStatus;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, eventStarted, eventStopped, eventFirstFix, eventSatelliteStatus);
    }

    private String buildDefaultName(Context context, boolean eventStarted, boolean eventStopped, boolean eventFirstFix, boolean eventSatelliteStatus) {
        // Each selected label is followed by ", " and the final two characters are removed. For
        // example, started and stopped give "started, stopped". With nothing selected the list
        // stays empty.
        StringBuilder sb = new StringBuilder(20);

        if (eventStarted) {
            sb.append(context.getResources().getString(R.string.gps_status_started));
            sb.append(", ");
        }

        if (eventStopped) {
            sb.append(context.getResources().getString(R.string.gps_status_stopped));
            sb.append(", ");
        }

        if (eventFirstFix) {
            sb.append(context.getResources().getString(R.string.gps_status_first_fix));
            sb.append(", ");
        }

        if (eventSatelliteStatus) {
            sb.append(context.getResources().getString(R.string.gps_status_satellite_status));
            sb.append(", ");
        }

        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }

        return context.getResources().getString(R.string.trigger_gps_status_event_default_name, sb.toString());
    }

    @Override
    public boolean register(final ActionManagerService actionManagerService) {
        // Flows are posted to the main looper so they run on the main thread regardless of which
        // thread delivers GPS callbacks.
        handler = new Handler(Looper.getMainLooper());

        LocationManager locationManager = (LocationManager) actionManagerService.getSystemService(Context.LOCATION_SERVICE);
        locationManager.addGpsStatusListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        LocationManager locationManager = (LocationManager) actionManagerService.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeGpsStatusListener(this);
        handler = null;
        gpsStatus = null;

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        final ActionManagerService actionManagerService = ActionManagerHolder.getService();
        if (actionManagerService == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " service not started -> not processing");
            }
            return;
        }

        if (handler == null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, LogFormatter.format(this) + " no handler available");
            }
            return;
        }

        LocationManager locationManager = (LocationManager) actionManagerService.getSystemService(Context.LOCATION_SERVICE);
        // The satellite snapshot is built before the event filter, so it is computed even for
        // events that run no flows.
        gpsStatus = locationManager.getGpsStatus(gpsStatus);
        final int timeToFirstFix = gpsStatus.getTimeToFirstFix();
        final Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
        final List<String> satelliteInfo = new ArrayList<>();
        for (GpsSatellite satellite : satellites) {
            StringBuilder sb = new StringBuilder();
            // Each satellite becomes one key=value; string ending in ';', for example
            // "prn=5;snr=31.0;azimuth=120.0;...;used_in_fix=true;".
            sb.append("prn").append('=').append(satellite.getPrn()).append(';');
            sb.append("snr").append('=').append(satellite.getSnr()).append(';');
            sb.append("azimuth").append('=').append(satellite.getAzimuth()).append(';');
            sb.append("elevation").append('=').append(satellite.getElevation()).append(';');
            sb.append("has_almanac").append('=').append(satellite.hasAlmanac()).append(';');
            sb.append("has_ephemeris").append('=').append(satellite.hasEphemeris()).append(';');
            sb.append("used_in_fix").append('=').append(satellite.usedInFix()).append(';');
            satelliteInfo.add(sb.toString());
        }

        // && binds tighter than ||, so each line pairs one event code with its own enabled flag.
        if ((event == GpsStatus.GPS_EVENT_STARTED) && eventStarted ||
            (event == GpsStatus.GPS_EVENT_STOPPED) && eventStopped ||
            (event == GpsStatus.GPS_EVENT_FIRST_FIX) && eventFirstFix ||
            (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) && eventSatelliteStatus) {


            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The service is looked up again when the posted task runs, because it may
                    // have stopped since the callback.
                    ActionManagerService actionManagerService = ActionManagerHolder.getService();
                    if (actionManagerService == null) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(GpsStatusEventTrigger.this) + " service not started -> not processing");
                        }
                        return;
                    }

                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables currentVariables = new Variables(actionManagerService.getGlobalVariables(), GpsStatusEventTrigger.this);
                    // Event and time to first fix are widened to long for storage as variables.
                    currentVariables.set(Variables.GPS_EVENT_TYPE, (long) event);
                    currentVariables.set(Variables.SATELLITES, satelliteInfo);
                    currentVariables.set(Variables.TIME_TO_FIRST_FIX, (long) timeToFirstFix);
                    Trigger.executeFlows(executionContext, GpsStatusEventTrigger.this, currentVariables);
                }

            });
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean saveClones) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "eventStarted").text(String.valueOf(eventStarted)).endTag("", "eventStarted");
        xmlSerializer.startTag("", "eventStopped").text(String.valueOf(eventStopped)).endTag("", "eventStopped");
        xmlSerializer.startTag("", "eventFirstFix").text(String.valueOf(eventFirstFix)).endTag("", "eventFirstFix");
        xmlSerializer.startTag("", "eventSatelliteStatus").text(String.valueOf(eventSatelliteStatus)).endTag("", "eventSatelliteStatus");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Same parsing scheme as the other triggers: text belongs to the last start tag, any end
        // tag clears it, and the trigger end tag or end of document stops the loop. Missing tags
        // leave the current field values unchanged.
        String tag = null;
        outer:
        while (true) {
            int type = xmlPullParser.next();
            switch (type) {
            case XmlPullParser.START_TAG:
                tag = xmlPullParser.getName();
                break;

            case XmlPullParser.END_TAG:
                if ("trigger".equals(xmlPullParser.getName())) {
                    break outer;
                }
                tag = null;
                break;

            case XmlPullParser.TEXT:
                String text = xmlPullParser.getText();
                if (tag != null) {
                    if ("useDefaultName".equals(tag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tag)) {
                        name = text;
                    } else if ("enabled".equals(tag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("eventStarted".equals(tag)) {
                        eventStarted = Boolean.parseBoolean(text);
                    } else if ("eventStopped".equals(tag)) {
                        eventStopped = Boolean.parseBoolean(text);
                    } else if ("eventFirstFix".equals(tag)) {
                        eventFirstFix = Boolean.parseBoolean(text);
                    } else if ("eventSatelliteStatus".equals(tag)) {
                        eventSatelliteStatus = Boolean.parseBoolean(text);
                    }
                }
                break;

            case XmlPullParser.END_DOCUMENT:
                break outer;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup triggerEditorView, Trigger2 selectedTrigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.trigger_gps_status_event, triggerEditorView);

        final CheckBox eventStarted = triggerEditorView.findViewById(R.id.gps_status_started_check_box);
        final CheckBox eventStopped = triggerEditorView.findViewById(R.id.gps_status_stopped_check_box);
        final CheckBox eventFirstFix = triggerEditorView.findViewById(R.id.gps_status_first_fix_check_box);
        final CheckBox eventSatelliteStatus = triggerEditorView.findViewById(R.id.gps_status_satellite_status_check_box);

        if (selectedTrigger instanceof GpsStatusEventTrigger) {
            GpsStatusEventTrigger otherTrigger = (GpsStatusEventTrigger) selectedTrigger;
            eventStarted.setChecked(otherTrigger.eventStarted);
            eventStopped.setChecked(otherTrigger.eventStopped);
            eventFirstFix.setChecked(otherTrigger.eventFirstFix);
            eventSatelliteStatus.setChecked(otherTrigger.eventSatelliteStatus);
        } else {
            eventStarted.setChecked(true);
            eventStopped.setChecked(false);
            eventFirstFix.setChecked(false);
            eventSatelliteStatus.setChecked(false);
        }

        // A shared listener recomputes the default name from all four boxes whenever any one
        // changes.
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                        eventStarted.isChecked(),
                        eventStopped.isChecked(),
                        eventFirstFix.isChecked(),
                        eventSatelliteStatus.isChecked()
                ));
            }
        };

        eventStarted.setOnCheckedChangeListener(checkListener);
        eventStopped.setOnCheckedChangeListener(checkListener);
        eventFirstFix.setOnCheckedChangeListener(checkListener);
        eventSatelliteStatus.setOnCheckedChangeListener(checkListener);

        // Initial default name for the preset checkbox state, since setChecked ran before the
        // listener was attached.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                eventStarted.isChecked(),
                eventStopped.isChecked(),
                eventFirstFix.isChecked(),
                eventSatelliteStatus.isChecked()
        ));
    }

    @Override
    public void saveSettingsView(ViewGroup triggerGroup) {
        final CheckBox startedCheckBox = triggerGroup.findViewById(R.id.gps_status_started_check_box);
        final CheckBox stoppedCheckBox = triggerGroup.findViewById(R.id.gps_status_stopped_check_box);
        final CheckBox firstFixCheckBox = triggerGroup.findViewById(R.id.gps_status_first_fix_check_box);
        final CheckBox satelliteStatusCheckBox = triggerGroup.findViewById(R.id.gps_status_satellite_status_check_box);

        eventStarted = startedCheckBox.isChecked();
        eventStopped = stoppedCheckBox.isChecked();
        eventFirstFix = firstFixCheckBox.isChecked();
        eventSatelliteStatus = satelliteStatusCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GpsStatusEventTrigger that = (GpsStatusEventTrigger) o;

        if (eventFirstFix != that.eventFirstFix) return false;
        if (eventSatelliteStatus != that.eventSatelliteStatus) return false;
        if (eventStarted != that.eventStarted) return false;
        if (eventStopped != that.eventStopped) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (eventStarted ? 1 : 0);
        result = 31 * result + (eventStopped ? 1 : 0);
        result = 31 * result + (eventFirstFix ? 1 : 0);
        result = 31 * result + (eventSatelliteStatus ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the three GPS variables to the set returned by the base class.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.GPS_EVENT_TYPE);
        result.add(Variables.SATELLITES);
        result.add(Variables.TIME_TO_FIRST_FIX);
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(final ViewGroup triggerEditorView) {
        return new RequiredPermissions(Permission.ACCESS_FINE_LOCATION);
    }
}
