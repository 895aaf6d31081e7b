/*
 * Watches one circular area and runs the trigger's flows when the device enters or leaves it,
 * using either the platform LocationManager proximity alerts or a Play Services geofence, picked
 * by locationMethod. register() arms the chosen mechanism and unregister() tears both down.
 * Proximity alerts come back as a service intent routed through handleIntent(), while geofence
 * transitions arrive in an anonymous listener. Both paths then fill a Variables set with the
 * area's centre, direction and name before calling executeFlows. The settings screen is built by
 * initSettingsView(), updated by handleActivityResult() after the map picker returns, and copied
 * into the fields by saveSettingsView(). The same fields are persisted through
 * writeXml()/readXml().
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.LocationPickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.GeofenceUtil;
import ch.talnofen.ppam.androidautomagic.util.GooglePlayServicesChecker;
import ch.talnofen.ppam.androidautomagic.util.LocationUtil;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * trigger when a location is entered or exited
 */
public class LocationTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(LocationTrigger.class.getName());

    /**
     * User-visible label for the area; the empty string means unnamed, and buildDefaultName then
     * shows coordinates instead. equals and hashCode call methods on it directly, so it is kept
     * non-null.
     */
    private String locationName = "";

    private double longitude;

    private double latitude;

    /**
     * Circle radius in metres as handed to the location APIs. The editor stores at least 1 and
     * falls back to 100; readXml can load any parsed value, including 0.
     */
    private double radius;

    /**
     * Alert armed by the last LOCATION_MANAGER registration. It is null before that and after
     * unregister, in which case unregister looks the intent up again by request code.
     */
    private PendingIntent proximityIntent;

    /**
     * Chooses which registration path register() takes and which radio button the editor checks.
     * Persisted by its enum constant name.
     */
    private LocationMethod locationMethod = LocationMethod.LOCATION_MANAGER;

    /**
     * Whether entering the area fires flows; the editor never lets both this and exiting end up
     * false.
     */
    private boolean entering;

    private boolean exiting;

    /**
     * Geofence built by the last GMS registration, kept so unregister can remove the same object;
     * it stays null if only proximity alerts were used.
     */
    private Geofence geofence;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Always returns the same informational notice and never reports incompatibility, whatever
        // the device.
        return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.location_accuracy_disclaimer));
    }

    @Override
    public String getDefaultName(Context context) {
        // Reuses the same formatter the editor uses, fed from the saved fields instead of the live
        // widgets.
        return buildDefaultName(context, entering, exiting, locationName, latitude, longitude, radius);
    }

    @Override
    public String[] getActions() {
        return EMPTY_STRINGS;
    }

    /**
     * Builds the direction prefix from the two flags, adds one separating space when a prefix
     * exists, then fills one of two format strings. For example, entering only with name "Home"
     * and radius 100 passes prefix text plus a space, "Home" and 100 to the named format. With
     * both flags false the prefix is empty, and the format receives "".
     */
    private String buildDefaultName(Context context, boolean aEntering, boolean aExiting, String aLocationName, double aLatitude, double aLongitude, double aRadius) {
        StringBuilder sb = new StringBuilder(128);
        if (aEntering && aExiting) {
            sb.append(context.getString(R.string.trigger_location_default_name_entering_and_exiting));
        } else if (aEntering) {
            sb.append(context.getString(R.string.trigger_location_default_name_entering));
        } else if (aExiting) {
            sb.append(context.getString(R.string.trigger_location_default_name_exiting));
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        // A non-empty name wins over coordinates; latitude and longitude only appear in the
        // unnamed format.
        if (!"".equals(aLocationName)) {
            return context.getResources().getString(R.string.trigger_location_named_default_name, sb.toString(), aLocationName, aRadius);
        } else {
            return context.getResources().getString(R.string.trigger_location_default_name, sb.toString(), aLatitude, aLongitude, aRadius);
        }
    }

    public String getLocationName() {
        return locationName;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getRadius() {
        return radius;
    }

    @Override
    public boolean register(final ActionManagerService aService) {
        // Stays true unless the geofence helper reports failure or any step throws. An exception
        // is turned into an error notification and a false result rather than propagating.
        boolean result = true;
        try {
            if (locationMethod == LocationMethod.LOCATION_MANAGER) {
                // The request code is the trigger name's hash. unregister and a later register
                // rebuild the same code and intent to find this PendingIntent again.
                // FLAG_CANCEL_CURRENT replaces any alert intent left from an earlier registration
                // under that name.
                proximityIntent = PendingIntent.getService(aService, getName().hashCode(), buildTriggerIntent(),
                        PendingIntent.FLAG_CANCEL_CURRENT);

                // Proximity alerts come back as intents to the service, so the trigger must be
                // listed as a listener for handleIntent to see them. The geofence path does not
                // add it.
                aService.addTriggerListener(this);

                LocationManager locationManager = (LocationManager) aService.getSystemService(Context.LOCATION_SERVICE);
                // Radius is clamped to at least 0.1 m before the float cast. The expiration is 365
                // days in milliseconds (365*24*60*60*1000 = 31,536,000,000), so the alert lapses
                // after a year without re-registration.
                locationManager.addProximityAlert(latitude, longitude, (float) Math.max(0.1, radius), 365L * 24L * 60L * 60L * 1000L, proximityIntent);
            } else {
                // Bit mask of transitions to report; with both flags set it is ENTER|EXIT, and
                // with neither it stays 0.
                int transitionTypes = 0;
                if (entering) {
                    transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
                }
                if (exiting) {
                    transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                // The request id is derived from the trigger name, so removal and re-registration
                // address the same fence. Unlike the proximity path, the radius is cast without a
                // lower clamp and the fence never expires.
                geofence = new Geofence.Builder()
                        .setRequestId(GeofenceUtil.toRequestId(getName()))
                        .setTransitionTypes(transitionTypes)
                        .setCircularRegion(latitude, longitude, (float) radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build();
                // The helper's boolean becomes this method's result. The callbacks below may run
                // later, after register has returned.
                result = GeofenceUtil.addGeofence(aService, geofence, new GeofenceUtil.GeofenceListener() {
                    @Override
                    public void onGeofenceTransition(Geofence aGeofence, boolean aEntering, boolean aExiting) {
                        // && binds tighter than ||, so this reads (entering event and entering
                        // wanted) or (leaving event and exiting wanted). The aExiting argument is
                        // not consulted; any event that is not an entry counts as an exit.
                        if (aEntering && entering || !aEntering && exiting) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(LocationTrigger.this) + " action matches, executing flows");
                            }

                            // Flow variables get a Location named after the trigger and set to the
                            // configured centre, not the device's actual fix. The direction and
                            // the area name are added alongside it.
                            ExecutionContext ec = new ExecutionContext(aService);
                            Variables vs = new Variables(aService.getGlobalVariables(), LocationTrigger.this);
                            Location location = new Location(getName());
                            location.setLatitude(latitude);
                            location.setLongitude(longitude);
                            vs.setLocation(location, aEntering);
                            vs.set(Variables.LOCATION_NAME, locationName);
                            executeFlows(ec, LocationTrigger.this, vs);
                        }
                    }

                    @Override
                    public void onError(String aErrorMessage) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(LocationTrigger.this) + " could not register geofence: " + aErrorMessage);
                        }

                        // Registration failures reported asynchronously surface only as a
                        // notification; register has already returned its result by then.
                        aService.showErrorNotification(aService.getString(R.string.error_location_title), aErrorMessage, null, -1);
                    }
                });
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(LocationTrigger.this) + " could not register trigger", e);
            }

            aService.showErrorNotification(aService.getString(R.string.error_trigger_title), aService.getString(R.string.error_trigger_failed_message, getName(), e.getMessage()), null, -1);

            result = false;
        }
        if (result && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return result;
    }

    /**
     * The action and component identify this intent when PendingIntents are matched. Extras play
     * no part in that matching, so the trigger-name hash used as request code is what keeps alerts
     * of different triggers apart. trigger.source lets handleIntent filter incoming intents by
     * name.
     */
    private Intent buildTriggerIntent() {
        Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOCATION");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());

        intent.putExtra("location.longitude", longitude);
        intent.putExtra("location.latitude", latitude);
        intent.putExtra("location.radius", radius);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);

        return intent;
    }

    @Override
    public void unregister(ActionManagerService aService) {
        // If this instance never registered, the alert may still exist from an earlier instance
        // with the same name. FLAG_NO_CREATE returns that PendingIntent, or null when none exists,
        // without creating a new one.
        PendingIntent localProximityIntent = proximityIntent;
        if (localProximityIntent == null) {
            localProximityIntent = PendingIntent.getService(aService, getName().hashCode(), buildTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
        }
        if (localProximityIntent != null) {
            LocationManager locationManager = (LocationManager) aService.getSystemService(Context.LOCATION_SERVICE);
            try {
                // A failure removing the alert is only logged, so the PendingIntent is still
                // cancelled and the geofence and listener are still removed below.
                locationManager.removeProximityAlert(localProximityIntent);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not remove proximity alert", e);
                }
            }
            localProximityIntent.cancel();
            proximityIntent = null;
        }
        if (geofence != null) {
            GeofenceUtil.removeGeofence(aService, geofence);
        }
        // Called on every unregister, whichever method was used to register.
        aService.removeTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns false for intents that are not this trigger's location intents or that arrive while
     * the trigger is disabled. Otherwise it returns true even when no flow runs, for instance on a
     * direction that is not wanted or a missing entering extra.
     */
    @Override
    public boolean handleIntent(final ActionManagerService aService, BroadcastReceiver aBroadcastReceiver, Intent aIntent) {
        Intent tIntent = buildTriggerIntent();
        // tIntent is rebuilt only to compare its action and trigger.source with the incoming one.
        if (!tIntent.getAction().equals(aIntent.getAction())) {
            return false;
        }
        // Two location triggers share one action, so the trigger name carried in trigger.source
        // decides which trigger the alert belongs to.
        if (!tIntent.getStringExtra("trigger.source").equals(aIntent.getStringExtra("trigger.source"))) {
            return false;
        }
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }

            return false;
        }

        // LocationManager puts the direction into KEY_PROXIMITY_ENTERING. The default of true is
        // never used, because the extra is checked for first.
        if (aIntent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            boolean enter = aIntent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
            if (enter && entering || !enter && exiting) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                ExecutionContext ec = new ExecutionContext(aService);
                Variables vs = new Variables(aService.getGlobalVariables(), this);
                Location location = new Location(getName());
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                vs.setLocation(location, enter);
                vs.set(Variables.LOCATION_NAME, locationName);
                executeFlows(ec, this, vs);
            }
        } else if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(this) + " proximity entering flag is not available -> not executing flows");
        }

        return true;
    }

    @Override
    public void writeXml(ActionManagerService aService, XmlSerializer aSerializer, boolean aEditorSave) throws IOException {
        // Writes one element per setting, in the same tag names readXml switches on; the caller is
        // expected to have opened the enclosing trigger element.
        aSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        aSerializer.startTag("", "name").text(name).endTag("", "name");
        aSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        aSerializer.startTag("", "locationName").text(locationName).endTag("", "locationName");
        aSerializer.startTag("", "latitude").text(String.valueOf(latitude)).endTag("", "latitude");
        aSerializer.startTag("", "longitude").text(String.valueOf(longitude)).endTag("", "longitude");
        aSerializer.startTag("", "radius").text(String.valueOf(radius)).endTag("", "radius");
        aSerializer.startTag("", "entering").text(String.valueOf(entering)).endTag("", "entering");
        aSerializer.startTag("", "exiting").text(String.valueOf(exiting)).endTag("", "exiting");
        // Stored as the enum constant name so readXml can restore it with valueOf.
        aSerializer.startTag("", "locationMethod").text(locationMethod.name()).endTag("", "locationMethod");
    }

    @Override
    public void readXml(ActionManagerService aService, XmlPullParser aParser, ImportState aImportState) throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int eventType = aParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                // Remembered so the following TEXT event knows which field it fills.
                tagName = aParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(aParser.getName())) {
                    return;
                }
                // text after a closing tag belongs to no field
                tagName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = aParser.getText();

                if (tagName != null) {
                    if ("useDefaultName".equals(tagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tagName)) {
                        name = text;
                    } else if ("enabled".equals(tagName)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("locationName".equals(tagName)) {
                        locationName = text;
                    } else if ("latitude".equals(tagName)) {
                        // Numeric fields pass 0.0 as the parse default.
                        latitude = EditTextValidator.parseDoubleOrDefault(text, 0.0);
                    } else if ("longitude".equals(tagName)) {
                        longitude = EditTextValidator.parseDoubleOrDefault(text, 0.0);
                    } else if ("radius".equals(tagName)) {
                        radius = EditTextValidator.parseDoubleOrDefault(text, 0.0);
                    } else if ("entering".equals(tagName)) {
                        entering = Boolean.parseBoolean(text);
                    } else if ("exiting".equals(tagName)) {
                        exiting = Boolean.parseBoolean(text);
                    } else if ("locationMethod".equals(tagName)) {
                        // valueOf throws IllegalArgumentException for a name that is not
                        // LOCATION_MANAGER or GMS_LOCATION, which aborts the read.
                        locationMethod = LocationMethod.valueOf(text);
                    }
                }
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup aRootLayout, Trigger2 aTrigger) {
        LayoutInflater tLayoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tLayoutInflater.inflate(R.layout.trigger_location, aRootLayout);

        final RadioButton classicRadioButton = (RadioButton) aRootLayout.findViewById(R.id.location_method_classic_radio_button);
        final RadioButton gmsRadioButton = (RadioButton) aRootLayout.findViewById(R.id.location_method_gms_radio_button);

        final EditText lastLocationNameEditText = (EditText) aRootLayout.findViewById(R.id.location_name_edit_text);
        final ImageButton refreshButton = (ImageButton) aRootLayout.findViewById(R.id.refresh_button);
        final EditText lastLatitudeLongitudeEditText = (EditText) aRootLayout.findViewById(R.id.latitude_longitude_edit_text);
        final EditText lastRadiusEditText = (EditText) aRootLayout.findViewById(R.id.radius_edit_text);
        final CheckBox enteringCheckBox = (CheckBox) aRootLayout.findViewById(R.id.entering_check_box);
        final CheckBox exitingCheckBox = (CheckBox) aRootLayout.findViewById(R.id.exiting_check_box);
        final Button pickLocationButton = (Button) aRootLayout.findViewById(R.id.pick_location_button);

        if (aTrigger instanceof LocationTrigger) {
            LocationTrigger item = (LocationTrigger) aTrigger;
            if (item.locationMethod == LocationMethod.LOCATION_MANAGER) {
                classicRadioButton.setChecked(true);
            } else {
                gmsRadioButton.setChecked(true);
            }
            lastLocationNameEditText.setText(item.locationName);
            // Latitude and longitude share one field as "lat,lon", the same pair that
            // EditTextValidator.readLatLng splits elsewhere.
            lastLatitudeLongitudeEditText.setText(String.valueOf(item.latitude) + "," + String.valueOf(item.longitude));
            lastRadiusEditText.setText(String.valueOf(item.radius));
            enteringCheckBox.setChecked(item.entering);
            exitingCheckBox.setChecked(item.exiting);
        } else {
            // A new trigger starts at the newest cached fix, but only if location permissions are
            // already granted. Otherwise the coordinate field stays empty and later reads fall
            // back to 0,0.
            Location lastKnownLocation = null;
            if (PermissionUtils.hasRequiredPermissions(triggerActivity, getRequiredPermissions(aRootLayout))) {
                lastKnownLocation = getLastKnownLocation(triggerActivity);
            }
            if (lastKnownLocation != null) {
                lastLatitudeLongitudeEditText.setText(String.valueOf(lastKnownLocation.getLatitude()) + "," + String.valueOf(lastKnownLocation.getLongitude()));
            }
            // New triggers default to a 100 m radius with only entering selected. No radio button
            // is checked here, so saveSettingsView stores GMS_LOCATION unless the user picks the
            // classic method.
            lastRadiusEditText.setText("100");
            enteringCheckBox.setChecked(true);
        }

        // Play Services availability is checked once when the GMS method is already selected, and
        // again each time the user switches to it.
        if (gmsRadioButton.isChecked()) {
            GooglePlayServicesChecker.checkGooglePlayServices(triggerActivity);
        }

        gmsRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GooglePlayServicesChecker.checkGooglePlayServices(triggerActivity);
                }
            }
        });

        // Rebuilds the default name from the live widgets on every edit. Unparsable coordinates
        // read as 0,0, and a radius below 1 or unparsable reads as 100, matching what
        // saveSettingsView would store.
        SimpleTextWatcher tTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                double[] latitudeLongitude = EditTextValidator.readLatLng(lastLatitudeLongitudeEditText, 0d, 0d);
                triggerActivity.setDefaultName(LocationTrigger.this.buildDefaultName(triggerActivity, enteringCheckBox.isChecked(), exitingCheckBox.isChecked(), lastLocationNameEditText.getText().toString(), latitudeLongitude[0], latitudeLongitude[1], EditTextValidator.readDoubleInRange(lastRadiusEditText, 1d, Double.MAX_VALUE, 100d)));
            }
        };

        CompoundButton.OnCheckedChangeListener tCompoundButtonOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps at least one direction selected. Unchecking entering while exiting is off
                // checks exiting, and vice versa. The setChecked call re-enters this listener with
                // isChecked true, so it does not loop.
                if (!isChecked) {
                    if (buttonView == enteringCheckBox && !exitingCheckBox.isChecked()) {
                        exitingCheckBox.setChecked(true);
                    } else if (buttonView == exitingCheckBox && !enteringCheckBox.isChecked()) {
                        enteringCheckBox.setChecked(true);
                    }
                }

                double[] latitudeLongitude = EditTextValidator.readLatLng(lastLatitudeLongitudeEditText, 0d, 0d);
                triggerActivity.setDefaultName(LocationTrigger.this.buildDefaultName(triggerActivity, enteringCheckBox.isChecked(), exitingCheckBox.isChecked(), lastLocationNameEditText.getText().toString(), latitudeLongitude[0], latitudeLongitude[1], EditTextValidator.readDoubleInRange(lastRadiusEditText, 1d, Double.MAX_VALUE, 100d)));
            }
        };

        // Listeners are attached after the initial values are set, so filling the widgets above
        // does not trigger name updates.
        lastLocationNameEditText.addTextChangedListener(tTextWatcher);
        lastLatitudeLongitudeEditText.addTextChangedListener(tTextWatcher);
        lastRadiusEditText.addTextChangedListener(tTextWatcher);
        enteringCheckBox.setOnCheckedChangeListener(tCompoundButtonOnCheckedChange);
        exitingCheckBox.setOnCheckedChangeListener(tCompoundButtonOnCheckedChange);

        pickLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without fine location permission the button does nothing here.
                boolean hasFinePermission = PermissionUtils.checkPermissions(triggerActivity, new RequiredPermissions(Permission.ACCESS_FINE_LOCATION));
                if (hasFinePermission) {
                    try {
                        Intent intent = new Intent(triggerActivity, LocationPickerActivity.class);
                        // -1 is used as the "no coordinates" marker. If either part is missing or
                        // unreadable, the picker opens at the device's current location instead.
                        double[] latitudeLongitude = EditTextValidator.readLatLng(lastLatitudeLongitudeEditText, -1d, -1d);
                        if (latitudeLongitude[0] == -1d || latitudeLongitude[1] == -1d) {
                            Location currentLocation = LocationUtil.getLocation(triggerActivity);

                            latitudeLongitude[0] = currentLocation.getLatitude();
                            latitudeLongitude[1] = currentLocation.getLongitude();
                        }

                        intent.putExtra("latitude", latitudeLongitude[0]);
                        intent.putExtra("longitude", latitudeLongitude[1]);
                        intent.putExtra("radius", EditTextValidator.readDouble(lastRadiusEditText, 100d));
                        // Both factors are passed as 0 to the picker.
                        intent.putExtra("innerFactor", 0f);
                        intent.putExtra("outerFactor", 0f);
                        // Request code 123 is the one handleActivityResult checks for.
                        // NoClassDefFoundError is caught because the picker may need a maps
                        // library that is not available.
                        ActivityLauncher.startActivityForResultSafely(triggerActivity, intent, 123);
                    } catch (NoClassDefFoundError e) {
                        Toast.makeText(triggerActivity, R.string.maps_library_missing, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double[] latitudeLongitude = EditTextValidator.readLatLng(lastLatitudeLongitudeEditText, 0d, 0d);
                // The name lookup is skipped when either coordinate is zero, which is also what an
                // empty or unreadable field yields.
                if (!MathUtils.isZero(latitudeLongitude[0]) && !MathUtils.isZero(latitudeLongitude[1])) {
                    LocationUtil.updateLocationName(triggerActivity, lastLocationNameEditText, latitudeLongitude[0], latitudeLongitude[1]);
                }
            }
        });

        double[] latitudeLongitude = EditTextValidator.readLatLng(lastLatitudeLongitudeEditText, 0d, 0d);
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, enteringCheckBox.isChecked(), exitingCheckBox.isChecked(), lastLocationNameEditText.getText().toString(), latitudeLongitude[0], latitudeLongitude[1], EditTextValidator.readDoubleInRange(lastRadiusEditText, 1d, Double.MAX_VALUE, 100d)));
    }

    /**
     * Asks every provider, enabled or not, for its cached fix and keeps the one with the latest
     * timestamp. It returns null when no provider has a fix. No new fix is requested.
     */
    public static Location getLastKnownLocation(Context triggerActivity) {
        LocationManager locationManager = (LocationManager) triggerActivity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || bestLocation.getTime() < l.getTime()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void handleActivityResult(TriggerActivity triggerActivity, ViewGroup aRootLayout, int aRequestCode, int aResultCode, Intent aIntent) {
        // Only handles the picker's result for request code 123 with RESULT_OK. The radius
        // defaults to 1 if the picker omits it.
        if (aRequestCode == 123 && aResultCode == Activity.RESULT_OK && aIntent != null) {
            double latitude = aIntent.getDoubleExtra("latitude", 0);
            double longitude = aIntent.getDoubleExtra("longitude", 0);
            double radius = aIntent.getDoubleExtra("radius", 1);

            String locationName = aIntent.getStringExtra("name");

            EditText lastLocationNameEditText = (EditText) aRootLayout.findViewById(R.id.location_name_edit_text);

            String currentLocationName = lastLocationNameEditText.getText().toString();

            // A non-empty name from the picker replaces the field. If the picker gives none but
            // the field already has text, the user's text is kept. Only when both are empty is a
            // name looked up from the coordinates.
            if ((locationName != null && !"".equals(locationName)) || !"".equals(currentLocationName)) {
                if (locationName != null && !"".equals(locationName)) {
                    lastLocationNameEditText.setText(locationName);
                }
            } else {
                LocationUtil.updateLocationName(triggerActivity, lastLocationNameEditText, latitude, longitude);
            }

            EditText lastLatitudeLongitudeEditText = (EditText) aRootLayout.findViewById(R.id.latitude_longitude_edit_text);
            lastLatitudeLongitudeEditText.setText(LocationUtil.formatLatLng(latitude, longitude));

            EditText lastRadiusEditText = (EditText) aRootLayout.findViewById(R.id.radius_edit_text);
            lastRadiusEditText.setText(String.valueOf(radius));
        }
    }

    /**
     * Copies the widgets into the fields, using the same fallbacks as the default-name listeners:
     * 0,0 for unreadable coordinates and 100 for a radius that is unreadable or below 1. It does
     * not re-register; the new values take effect on the next register call.
     */
    @Override
    public void saveSettingsView(ViewGroup aRootLayout) {
        RadioButton classicRadioButton = (RadioButton) aRootLayout.findViewById(R.id.location_method_classic_radio_button);
        // Anything other than the classic button being checked, including neither button, stores
        // GMS_LOCATION.
        locationMethod = classicRadioButton.isChecked() ? LocationMethod.LOCATION_MANAGER : LocationMethod.GMS_LOCATION;

        EditText lastLatitudeLongitudeEditText = (EditText) aRootLayout.findViewById(R.id.latitude_longitude_edit_text);
        double[] latitudeLongitude = EditTextValidator.readLatLng(lastLatitudeLongitudeEditText, 0d, 0d);

        EditText lastLocationNameEditText = (EditText) aRootLayout.findViewById(R.id.location_name_edit_text);
        locationName = lastLocationNameEditText.getText().toString();

        latitude = latitudeLongitude[0];
        longitude = latitudeLongitude[1];

        EditText lastRadiusEditText = (EditText) aRootLayout.findViewById(R.id.radius_edit_text);
        radius = EditTextValidator.readDoubleInRange(lastRadiusEditText, 1d, Double.MAX_VALUE, 100d);

        CheckBox enteringCheckBox = (CheckBox) aRootLayout.findViewById(R.id.entering_check_box);
        entering = enteringCheckBox.isChecked();
        CheckBox exitingCheckBox = (CheckBox) aRootLayout.findViewById(R.id.exiting_check_box);
        exiting = exitingCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        LocationTrigger that = (LocationTrigger) o;

        if (entering != that.entering)
            return false;
        if (exiting != that.exiting)
            return false;
        if (Double.compare(that.latitude, latitude) != 0)
            return false;
        if (Double.compare(that.longitude, longitude) != 0)
            return false;
        if (Double.compare(that.radius, radius) != 0)
            return false;
        if (locationMethod != that.locationMethod)
            return false;
        if (!locationName.equals(that.locationName))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each double is folded from its 64-bit pattern into an int by XOR-ing its high and low
        // halves, then combined with the usual multiply-by-31 chain.
        int result = super.hashCode();
        result = 31 * result + locationName.hashCode();
        long temp;
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(radius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (entering ? 1 : 0);
        result = 31 * result + (exiting ? 1 : 0);
        result = 31 * result + locationMethod.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher aStringMatcher) {
        // Filtering matches against the trigger name and the area name, but not the coordinates.
        return aStringMatcher.matches(getName(), locationName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the four location variables that both firing paths fill to whatever the superclass
        // declares.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.LOCATION_NAME);
        result.add(Variables.LOCATION);
        result.add(Variables.ENTERING);
        result.add(Variables.EXITING);
        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup aRootLayout) {
        // Both coarse and fine location are always required, whatever the selected method.
        return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION);
    }

    /**
     * LOCATION_MANAGER selects platform proximity alerts; GMS_LOCATION selects Play Services
     * geofences.
     */
    private enum LocationMethod {
        LOCATION_MANAGER, GMS_LOCATION,
    }

}
