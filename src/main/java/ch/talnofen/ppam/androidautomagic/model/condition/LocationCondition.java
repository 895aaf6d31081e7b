/*
 * Decides whether the device is inside, entering or exiting a circle around a configured
 * latitude/longitude, for use as a flow condition. Execution takes the location from the flow's
 * variables or else the newest last-known fix from all LocationManager providers. When Google Play
 * services are available, it connects and prefers the fused provider's fix if that is newer.
 * evaluate then compares the distance with the radius plus an accuracy margin and reports the
 * result through Flow.conditionEvaluated. The previous inside/outside state is kept in wasInside
 * between evaluations, so entering and exiting are detected as transitions. The editor view, the
 * map picker result and the XML reader and writer all fill the same configuration fields.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.LocationPickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.LocationTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocationUtil;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Location condition
 */
public class LocationCondition extends Condition {

    private static final Logger LOGGER = Logger.getLogger(LocationCondition.class.getName());

    /**
     * An empty name means unnamed: the default name then shows the coordinates instead of a name.
     */
    private String locationName = "";
    /**
     * Latitude and longitude of the circle's centre, in degrees, as passed to
     * Location.distanceBetween.
     */
    private double latitude;
    private double longitude;
    /**
     * Circle radius in metres, because it is compared with the metre distance from
     * Location.distanceBetween. 100 matches the value a new condition's editor starts with.
     */
    private double radius = 100;

    /**
     * Transition flags: entering matches an outside-to-inside change and exiting an
     * inside-to-outside change.
     */
    private boolean entering = true;
    private boolean exiting = false;

    /**
     * Result of the previous evaluation. It is null until the first evaluation after construction
     * or after readFromView. It is never written to XML and is ignored by equals and hashCode.
     */
    private Boolean wasInside;
    /**
     * When set, the first evaluation (wasInside null) never counts as entering or exiting. Only
     * the inside flag can make it true.
     */
    private boolean ignoreInitialState = false;

    /**
     * Level condition: true whenever the device is currently inside, regardless of any transition.
     */
    private boolean inside = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public Disclaimer getWarning(Context context) {
        // Returns an informational notice, not an error, about location accuracy.
        return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.location_accuracy_disclaimer));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultName(Context context) {
        // Builds the name from the stored fields. The editor calls buildDefaultName directly with
        // the widget values, so the preview follows unsaved edits.
        return buildDefaultName(context, inside, entering, exiting, locationName, latitude, longitude, radius);
    }

    private String buildDefaultName(Context context,
                                    boolean inside,
                                    boolean entering,
                                    boolean exiting,
                                    String locationName,
                                    double latitude,
                                    double longitude,
                                    double radius) {
        // Joins the chosen modes with ", " and adds a trailing space if any were chosen. For
        // example, inside and exiting give "<in>, <exiting> ", and no mode gives an empty prefix.
        StringBuilder triggerPart = new StringBuilder(128);
        if (inside) {
            triggerPart.append(context.getString(R.string.condition_location_default_name_in));
        }
        if (entering) {
            if (triggerPart.length() > 0) {
                triggerPart.append(", ");
            }
            triggerPart.append(context.getString(R.string.condition_location_default_name_entering));
        }
        if (exiting) {
            if (triggerPart.length() > 0) {
                triggerPart.append(", ");
            }
            triggerPart.append(context.getString(R.string.condition_location_default_name_exiting));
        }
        if (triggerPart.length() > 0) {
            triggerPart.append(' ');
        }
        // A named location uses the format with name and radius; otherwise the format receives
        // latitude, longitude and radius.
        if (!"".equals(locationName)) {
            return context.getResources()
                    .getString(
                            R.string.condition_location_named_default_name,
                            triggerPart.toString(),
                            locationName,
                            radius);
        }
        return context.getResources()
                .getString(
                        R.string.condition_location_default_name,
                        triggerPart.toString(),
                        latitude,
                        longitude,
                        radius);
    }

    /**
     * Returns the location name
     *
     * @return the location name
     */
    public String getLocationName() {
        return locationName;
    }

    /**
     * Returns the longitude.
     *
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the latitude.
     *
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the radius.
     *
     * @return the radius
     */
    public double getRadius() {
        return radius;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        // A location already stored in the flow variables takes priority; otherwise the last known
        // locations from the providers are searched.
        Location location = flowContext.getVariables().getLocation();

        // The LocationManager is fetched in every case, but it is used only when no location is in
        // the variables.
        final LocationManager locationManager = (LocationManager) executionContext.getActionManager()
                                                                                  .getSystemService(
                                                                                          Context.LOCATION_SERVICE);
        if (location == null) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO,
                           LogFormatter.format(flow, this)
                           + " Location is not available in execution context. Acquiring the last known location from location manager.");
            }

            // Picks the newest fix across all providers by comparing Location.getTime. Providers
            // with no last known location are skipped. If every provider returns null, location
            // stays null and evaluate reports a failure.
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null) {
                    if ((location == null) || (location.getTime() < lastKnownLocation.getTime())) {
                        if (LOGGER.isLoggable(Level.INFO)) {
                            if (location == null) {
                                LOGGER.log(Level.INFO,
                                           LogFormatter.format(flow, this) + " Last known location " + lastKnownLocation
                                           + " acquired from provider " + provider);
                            } else {
                                LOGGER.log(Level.INFO,
                                           LogFormatter.format(flow, this) + " More recent last known location "
                                           + lastKnownLocation
                                           + " acquired from provider " + provider);
                            }
                        }
                        location = lastKnownLocation;
                    }
                }
            }
        }

        // With Play services available, the result arrives asynchronously through the callbacks
        // below. Otherwise evaluate runs synchronously on the fix found above.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(flowContext.getService()) == ConnectionResult.SUCCESS) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE,
                           LogFormatter.format(flow, this) + " using google location services");
            }

            // A one-element array lets the callbacks reach the client, which is built only after
            // they are created, to read its location and disconnect it.
            final GoogleApiClient[] clientHolder = new GoogleApiClient[1];
            // An effectively final copy is needed so the anonymous callbacks can capture the
            // provider fix.
            final Location fallbackLocation = location;
            clientHolder[0] = new GoogleApiClient.Builder(flowContext.getService())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE,
                                           LogFormatter.format(flow,
                                                               LocationCondition.this)
                                           + " connected to google location services");
                            }

                            // May return null, for example when the fused provider has no fix yet.
                            // The choice below handles that case.
                            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(clientHolder[0]);

                            // use the more recent of both locations, or the one that is available
                            if (((lastLocation == null) || (fallbackLocation == null)
                                 || (fallbackLocation.getTime() >= lastLocation.getTime()))
                                && ((lastLocation == null) || (fallbackLocation != null))) {
                                evaluate(flow,
                                         flowContext,
                                         connection,
                                         (ConditionElement) item,
                                         executionContext,
                                         fallbackLocation);
                            } else {
                                evaluate(flow,
                                         flowContext,
                                         connection,
                                         (ConditionElement) item,
                                         executionContext,
                                         lastLocation);
                            }

                            // Disconnects only after evaluate has been called, so each execution
                            // opens one short-lived client.
                            clientHolder[0].disconnect();
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE,
                                           LogFormatter.format(flow, LocationCondition.this)
                                           + " disconnected from google location services");
                            }
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE,
                                           LogFormatter.format(flow,
                                                               LocationCondition.this)
                                           + " connection to google location services failed: "
                                           + connectionResult);
                            }

                            // On a failed connection the provider fix, possibly null, is
                            // evaluated, so the flow still gets a result.
                            evaluate(flow,
                                     flowContext,
                                     connection,
                                     (ConditionElement) item,
                                     executionContext,
                                     fallbackLocation);
                        }
                    })
                    .build();
            // connect returns at once; one of the callbacks above then calls evaluate.
            clientHolder[0].connect();
        } else {
            evaluate(flow,
                     flowContext,
                     connection,
                     (ConditionElement) item,
                     executionContext,
                     location);
        }
    }

    private void evaluate(Flow flow,
                          FlowContext flowContext,
                          FlowConnection connection,
                          ConditionElement item,
                          ExecutionContext executionContext,
                          Location location) {
        // These locals shadow the configuration fields entering and exiting. They hold this
        // evaluation's transition outcome, while the configuration is read through this.
        boolean conditionResult = false;
        boolean entering = false;
        boolean exiting = false;

        // Without a location the condition reports false with an ActionException. It does not
        // touch wasInside or the flow variables, so the next successful evaluation still compares
        // with the earlier state.
        if (location == null) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " Could not determine last known location");
            }
            flow.conditionEvaluated(flowContext,
                                   connection,
                                   item,
                                   this,
                                   false,
                                   new ActionException("Could not determine location"),
                                   executionContext);
            return;
        }
        // Publishes the location and the location name to the flow before the distance check, so
        // later flow steps can read them.
        flowContext.getVariables().setLocation(location, (Boolean) null);
        flowContext.getVariables().set(Variables.LOCATION_NAME, locationName);

        // Location.distanceBetween writes the distance in metres to index 0 and bearings to
        // indexes 1 and 2. Only index 0 is used.
        final float[] distances = new float[3];
        Location.distanceBetween(location.getLatitude(),
                                 location.getLongitude(),
                                 latitude,
                                 longitude,
                                 distances);

        double dist = distances[0];
        final boolean isNowInside;

        float accuracy = location.getAccuracy();
        double currentRadius = radius;

        // inner and outer factor, depending on current state
        if (wasInside != null) {
            if (wasInside) {
                accuracy = accuracy * 2f; // outer: +100%
            } else {
                accuracy = accuracy * 0.5f; // inner: -50%
            }
        }

        // The margin always enlarges the radius, so a poor fix makes the device more likely to
        // count as inside.
        currentRadius += accuracy;

        // The comparison is strict: a distance exactly equal to the enlarged radius counts as
        // outside.
        if (dist < currentRadius) {
            isNowInside = true;
        } else {
            isNowInside = false;
        }

        // On the first evaluation the current state counts as a transition: being inside satisfies
        // entering and being outside satisfies exiting. ignoreInitialState turns this off.
        // Entering is checked before exiting and inside, so at most one transition flag is set.
        if (wasInside == null) {
            if (ignoreInitialState) {
                if (this.inside && isNowInside) {
                    conditionResult = true;
                }
            } else if (this.entering && isNowInside) {
                entering = true;
                conditionResult = true;
            } else if (this.exiting && !isNowInside) {
                exiting = true;
                conditionResult = true;
            } else if (this.inside && isNowInside) {
                conditionResult = true;
            }
        } else if (!wasInside && this.entering && isNowInside) {
            entering = true;
            conditionResult = true;
        } else if (wasInside && this.exiting && !isNowInside) {
            exiting = true;
            conditionResult = true;
        } else if (this.inside && isNowInside) {
            conditionResult = true;
        }

        // Stored even when the condition is false, so the next call sees this state and applies
        // the matching hysteresis factor.
        wasInside = isNowInside;

        // ENTERING, EXITING and INSIDE are set on every successful evaluation, so stale values
        // from an earlier run are overwritten.
        flowContext.getVariables().set(Variables.ENTERING, entering);
        flowContext.getVariables().set(Variables.EXITING, exiting);
        flowContext.getVariables().set(Variables.INSIDE, isNowInside);

        // A null exception marks a successful evaluation, as opposed to the missing-location case
        // above.
        flow.conditionEvaluated(flowContext,
                               connection,
                               item,
                               this,
                               conditionResult,
                               null,
                               executionContext);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void writeXml(ActionManagerService context, XmlSerializer s, boolean includeIds) throws IOException {
        // The tag names must match those read in readXml. wasInside is not written, so a reloaded
        // condition starts with no previous state.
        s.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        s.startTag("", "name").text(name).endTag("", "name");
        s.startTag("", "locationName").text(locationName).endTag("", "locationName");
        s.startTag("", "latitude").text(String.valueOf(latitude)).endTag("", "latitude");
        s.startTag("", "longitude").text(String.valueOf(longitude)).endTag("", "longitude");
        s.startTag("", "radius").text(String.valueOf(radius)).endTag("", "radius");
        s.startTag("", "entering").text(String.valueOf(entering)).endTag("", "entering");
        s.startTag("", "exiting").text(String.valueOf(exiting)).endTag("", "exiting");
        s.startTag("", "ignoreInitialState").text(String.valueOf(ignoreInitialState)).endTag("", "ignoreInitialState");
        s.startTag("", "inside").text(String.valueOf(inside)).endTag("", "inside");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException,
                                                                                                                XmlPullParserException {
        // Text events are assigned to the most recent start tag. currentTag is cleared on each end
        // tag, so whitespace between elements is ignored.
        String currentTag = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:

                    String text = parser.getText();

                    if (currentTag == null) {
                        // continue here goes to the next parser event, not out of the switch.
                        continue;
                    }

                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("locationName".equals(currentTag)) {
                        locationName = text;
                    } else if ("latitude".equals(currentTag)) {
                        // Numeric tags pass 0 as the fallback for unreadable text. An unreadable
                        // radius therefore becomes 0, not the field default of 100.
                        latitude = EditTextValidator.parseDoubleOrDefault(text, 0);
                    } else if ("longitude".equals(currentTag)) {
                        longitude = EditTextValidator.parseDoubleOrDefault(text, 0);
                    } else if ("radius".equals(currentTag)) {
                        radius = EditTextValidator.parseDoubleOrDefault(text, 0);
                    } else if ("entering".equals(currentTag)) {
                        entering = Boolean.parseBoolean(text);
                    } else if ("exiting".equals(currentTag)) {
                        exiting = Boolean.parseBoolean(text);
                    } else if ("ignoreInitialState".equals(currentTag)) {
                        ignoreInitialState = Boolean.parseBoolean(text);
                    } else if ("inside".equals(currentTag)) {
                        inside = Boolean.parseBoolean(text);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing condition tag, leaving the parser positioned
                    // for the caller. Other end tags only reset currentTag.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("UnusedAssignment")
    @Override
    public void createView(final ConditionActivity activity, final ViewGroup rootView, Condition2 condition) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_location, rootView);

        final EditText locationNameEdit = (EditText) rootView.findViewById(R.id.location_name_edit_text);
        final ImageButton refreshButton = (ImageButton) rootView.findViewById(R.id.refresh_button);
        final EditText latLngEdit = (EditText) rootView.findViewById(R.id.latitude_longitude_edit_text);
        final EditText radiusEdit = (EditText) rootView.findViewById(R.id.radius_edit_text);
        final CheckBox insideCheckBox = (CheckBox) rootView.findViewById(R.id.inside_check_box);
        final CheckBox enteringCheckBox = (CheckBox) rootView.findViewById(R.id.entering_check_box);
        final CheckBox exitingCheckBox = (CheckBox) rootView.findViewById(R.id.exiting_check_box);
        final CheckBox ignoreInitialStateCheckBox = (CheckBox) rootView.findViewById(R.id.ignore_initial_state_check_box);

        // An existing LocationCondition fills the widgets from its fields. Any other value is
        // treated as a new condition and gets a prefilled position and a radius of "100".
        if (condition instanceof LocationCondition) {
            LocationCondition locationCondition = (LocationCondition) condition;

            locationNameEdit.setText(locationCondition.locationName);
            latLngEdit.setText(locationCondition.latitude + "," + locationCondition.longitude);
            radiusEdit.setText(String.valueOf(locationCondition.radius));

            enteringCheckBox.setChecked(locationCondition.entering);
            exitingCheckBox.setChecked(locationCondition.exiting);
            ignoreInitialStateCheckBox.setChecked(locationCondition.ignoreInitialState);
            insideCheckBox.setChecked(locationCondition.inside);
        } else {
            Location locationFromLocationManager = null;
            // The device position is read only when both location permissions are already granted.
            // Otherwise the coordinates field stays as the layout leaves it.
            if (PermissionUtils.hasRequiredPermissions(activity, getRequiredPermissions(rootView))) {
                locationFromLocationManager = LocationTrigger.getLastKnownLocation(activity);
            }

            if (locationFromLocationManager != null) {
                latLngEdit.setText(locationFromLocationManager.getLatitude() + ","
                                   + locationFromLocationManager.getLongitude());
            }

            radiusEdit.setText("100");
        }

        // Both listeners rebuild the default name from the current widget values and pass 0 for
        // unreadable numbers. No listener is added to the ignore-initial-state box because
        // buildDefaultName takes no such argument.
        final SimpleTextWatcher changeListener = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                double[] latLng = EditTextValidator.readLatLng(latLngEdit, 0, 0);
                double lat = latLng[0];
                double lng = latLng[1];
                final double rad = EditTextValidator.readDouble(radiusEdit, 0);

                activity.setDefaultName(buildDefaultName(activity,
                                                         insideCheckBox.isChecked(),
                                                         enteringCheckBox.isChecked(),
                                                         exitingCheckBox.isChecked(),
                                                         locationNameEdit.getText().toString(),
                                                         lat,
                                                         lng,
                                                         rad));
            }
        };

        final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                double[] latLng = EditTextValidator.readLatLng(latLngEdit, 0, 0);
                double lat = latLng[0];
                double lng = latLng[1];
                final double rad = EditTextValidator.readDouble(radiusEdit, 0);

                activity.setDefaultName(buildDefaultName(activity,
                                                         insideCheckBox.isChecked(),
                                                         enteringCheckBox.isChecked(),
                                                         exitingCheckBox.isChecked(),
                                                         locationNameEdit.getText().toString(),
                                                         lat,
                                                         lng,
                                                         rad));
            }
        };

        // Listeners are attached only after the widgets are filled, so those setText and
        // setChecked calls do not trigger them. The final setDefaultName call at the end of the
        // method sets the initial name instead.
        locationNameEdit.addTextChangedListener(changeListener);
        latLngEdit.addTextChangedListener(changeListener);
        radiusEdit.addTextChangedListener(changeListener);
        insideCheckBox.setOnCheckedChangeListener(checkChangeListener);
        enteringCheckBox.setOnCheckedChangeListener(checkChangeListener);
        exitingCheckBox.setOnCheckedChangeListener(checkChangeListener);

        Button pickLocationButton = (Button) rootView.findViewById(R.id.pick_location_button);
        pickLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when fine location permission is granted.
                if (PermissionUtils.checkPermissions(activity, new RequiredPermissions(Permission.ACCESS_FINE_LOCATION))) {
                    try {
                        final Intent intent = new Intent(activity, LocationPickerActivity.class);

                        double lat = -1;
                        double lng = -1;
                        double rad;
                        // -1 in either coordinate is used as the sign of an unreadable field. The
                        // picker then centres on LocationUtil.getLocation instead.
                        double[] latLng = EditTextValidator.readLatLng(latLngEdit, -1, -1);
                        lat = latLng[0];
                        lng = latLng[1];
                        rad = EditTextValidator.readDouble(radiusEdit, 0);

                        if ((lat == -1) || (lng == -1)) {
                            final Location location = LocationUtil.getLocation(activity);
                            lat = location.getLatitude();
                            lng = location.getLongitude();
                        }

                        intent.putExtra("latitude", lat);
                        intent.putExtra("longitude", lng);
                        intent.putExtra("radius", rad);
                        // The factors match the accuracy scaling in evaluate (0.5 after outside, 2
                        // after inside), so the picker can show the same inner and outer bounds.
                        intent.putExtra("innerFactor", 0.5f);
                        intent.putExtra("outerFactor", 2f);

                        // Request code 123 must match the check in onActivityResult.
                        ActivityLauncher.startActivityForResultSafely(activity, intent, 123);
                    } catch (NoClassDefFoundError e) {
                        Toast.makeText(activity, R.string.maps_library_missing, Toast.LENGTH_LONG)
                             .show();
                    }
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] latLng = EditTextValidator.readLatLng(latLngEdit, 0, 0);
                final double lat = latLng[0];
                final double lng = latLng[1];

                // A name is looked up only when neither coordinate is zero; unreadable input
                // yields 0 for both and is skipped.
                if (!MathUtils.isZero(lat) && !MathUtils.isZero(lng)) {
                    LocationUtil.updateLocationName(activity, locationNameEdit, lat, lng);
                }
            }
        });

        double lat;
        double lng;
        double[] latLng = EditTextValidator.readLatLng(latLngEdit, 0, 0);
        lat = latLng[0];
        lng = latLng[1];
        final double rad = EditTextValidator.readDouble(radiusEdit, 0);
        activity.setDefaultName(buildDefaultName(activity,
                                                 insideCheckBox.isChecked(),
                                                 enteringCheckBox.isChecked(),
                                                 exitingCheckBox.isChecked(),
                                                 locationNameEdit.getText().toString(),
                                                 lat,
                                                 lng,
                                                 rad));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("UnusedAssignment")
    @Override
    public void onActivityResult(ConditionActivity activity, ViewGroup rootView, int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 123 that carries data is applied. Anything else
        // leaves the widgets unchanged.
        if ((requestCode == 123) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            final double lat = data.getDoubleExtra("latitude", 0);
            final double lng = data.getDoubleExtra("longitude", 0);
            final double rad = data.getDoubleExtra("radius", 0);
            final String name = data.getStringExtra("name");
            final EditText locationNameEdit = (EditText) rootView.findViewById(R.id.location_name_edit_text);

            String oldName = locationNameEdit.getText().toString();
            // An empty picker name with an empty field looks the name up from the coordinates. A
            // non-empty picker name replaces the field. An empty picker name keeps a name the user
            // has already typed.
            if (((name == null) || "".equals(name)) && "".equals(oldName)) {
                LocationUtil.updateLocationName(activity, locationNameEdit, lat, lng);
            } else if ((name != null) && !"".equals(name)) {
                locationNameEdit.setText(name);
            }
            final EditText latLngEdit = (EditText) rootView.findViewById(R.id.latitude_longitude_edit_text);
            // Setting these fields fires the text listeners from createView, so the default name
            // follows the picked values.
            latLngEdit.setText(LocationUtil.formatLatLng(lat, lng));

            final EditText radiusEdit = (EditText) rootView.findViewById(R.id.radius_edit_text);
            radiusEdit.setText(String.valueOf(rad));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readFromView(ViewGroup rootView) {
        double lat;
        double lng;
        final EditText latLngEdit = (EditText) rootView.findViewById(R.id.latitude_longitude_edit_text);

        double[] latLng = EditTextValidator.readLatLng(latLngEdit, 0, 0);
        lat = latLng[0];
        lng = latLng[1];

        final EditText locationNameEdit = (EditText) rootView.findViewById(R.id.location_name_edit_text);
        // Unreadable coordinates or radius are stored as 0.
        locationName = locationNameEdit.getText().toString();
        latitude = lat;
        longitude = lng;

        final EditText radiusEdit = (EditText) rootView.findViewById(R.id.radius_edit_text);
        radius = EditTextValidator.readDouble(radiusEdit, 0);

        final CheckBox enteringCheckBox = (CheckBox) rootView.findViewById(R.id.entering_check_box);
        entering = enteringCheckBox.isChecked();

        final CheckBox exitingCheckBox = (CheckBox) rootView.findViewById(R.id.exiting_check_box);
        exiting = exitingCheckBox.isChecked();

        final CheckBox ignoreInitialStateCheckBox = (CheckBox) rootView.findViewById(R.id.ignore_initial_state_check_box);
        ignoreInitialState = ignoreInitialStateCheckBox.isChecked();

        final CheckBox insideCheckBox = (CheckBox) rootView.findViewById(R.id.inside_check_box);
        inside = insideCheckBox.isChecked();

        // Clears the runtime state so the edited condition is evaluated as if for the first time,
        // with ignoreInitialState applying again.
        wasInside = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so a subclass instance never equals a LocationCondition.
        // Fields common to all conditions are compared by super.equals.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        LocationCondition that = (LocationCondition) o;

        if (this.entering != that.entering) {
            return false;
        }
        if (this.exiting != that.exiting) {
            return false;
        }
        if (this.ignoreInitialState != that.ignoreInitialState) {
            return false;
        }
        if (this.inside != that.inside) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. This agrees
        // with the doubleToLongBits hashing in hashCode.
        if (Double.compare(that.latitude, this.latitude) != 0) {
            return false;
        }
        if (Double.compare(that.longitude, this.longitude) != 0) {
            return false;
        }
        if (Double.compare(that.radius, this.radius) != 0) {
            return false;
        }
        if (!this.locationName.equals(that.locationName)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, combined with the usual multiply-by-31
        // scheme. wasInside is left out, as in equals.
        int result = super.hashCode();
        result = 31 * result + this.locationName.hashCode();
        long temp = 0;
        temp = Double.doubleToLongBits(this.longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.radius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (this.entering ? 1 : 0);
        result = 31 * result + (this.exiting ? 1 : 0);
        result = 31 * result + (this.ignoreInitialState ? 1 : 0);
        result = 31 * result + (this.inside ? 1 : 0);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Matches a search against both the display name and the location name.
        return stringMatcher.matches(getName(), locationName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SettingKey> getVariables() {
        // Adds this condition's variables to the set from super and returns that same set.
        Set<SettingKey> usedVariables = super.getVariables();

        usedVariables.add(Variables.LOCATION_NAME);
        usedVariables.add(Variables.LOCATION);
        usedVariables.add(Variables.LOCATION_ACCURACY);
        usedVariables.add(Variables.ENTERING);
        usedVariables.add(Variables.EXITING);

        return usedVariables;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup rootView) {
        // Both coarse and fine location are required. The same set decides in createView whether
        // the device position may be read.
        return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION);
    }
}
