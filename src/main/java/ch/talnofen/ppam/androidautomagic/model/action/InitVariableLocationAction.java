/*
 * Stores a device location in a flow variable, either by waiting for a fresh fix from one chosen
 * provider or by picking the most recent last-known fix. For a fresh fix, execute builds one
 * listener object and registers it with the platform LocationManager, or through LocationHelper
 * with a fused LocationRequest when the provider id starts with "gms.". The listener ends the wait
 * through its finish method, which tears down the timer, the flow stop hook and both registrations
 * before the result goes to flow.actionFinished. The last-known path may first connect a
 * GoogleApiClient to get a seed fix, then scans the platform providers for anything newer.
 * Settings are persisted by writeXml and readXml and edited through createEditorView and
 * readEditorView, which share the providerNames list that maps spinner positions to provider ids.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.LocationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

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
 * Initializes a location variable.
 */
public class InitVariableLocationAction extends Action {

    /**
     * Shared by all instances; each message is prefixed with LogFormatter.format of the flow and
     * this action, and each call is guarded by isLoggable so the message strings are only built
     * when the level is enabled.
     */
    private static final Logger logger = Logger.getLogger(InitVariableLocationAction.class.getName());

    /**
     * True waits for a new fix from provider; false uses the newest last-known fix, and then
     * provider, accuracy and timeout play no part in execution.
     */
    private boolean newLocation = true;
    /**
     * May contain placeholders; execute resolves them against the flow context on every run, and
     * getVariables only publishes names without placeholders.
     */
    private String variableName = "location";
    /**
     * Either a platform provider name passed straight to LocationManager, or a "gms."-prefixed id
     * mapped to a fused priority in execute; any unrecognized "gms." id falls through to
     * PRIORITY_NO_POWER.
     */
    private String provider = LocationManager.NETWORK_PROVIDER;
    private boolean minimumAccuracyEnabled = false;
    /**
     * Limit in metres on Location.getAccuracy, checked only while minimumAccuracyEnabled is true.
     * With 500, a 480 m fix is accepted and a 620 m fix is ignored.
     */
    private int minimumAccuracy = 500;
    private boolean timeoutEnabled = false;
    /**
     * Timeout in milliseconds, applied only while timeoutEnabled is true. readXml and the editor
     * both read it with a lower bound of 100 ms and 60 000 as the default argument.
     */
    private long timeoutMillis = 60_000L;

    // GUI members (not saved)
    private List<String> providerNames;

    /**
     * Joins the platform and Play services listener interfaces so one object can be registered
     * with either source and removed from both in finish. The platform interface supplies the
     * status and provider callbacks, and both interfaces declare onLocationChanged(Location),
     * which one method satisfies.
     */
    private interface LocationUpdateListener extends LocationListener, com.google.android.gms.location.LocationListener {
    }

    /**
     * Saved-settings form of the description. The editor calls buildDescription directly with live
     * widget values so the name updates as the user types.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context, variableName, newLocation, provider,
                minimumAccuracyEnabled, minimumAccuracy, timeoutEnabled, timeoutMillis);
    }

    /**
     * For a fresh fix, the provider label is looked up under "LocationProvider." plus the id,
     * falling back to the raw id, and optional accuracy and timeout suffixes are appended. The
     * result is passed as the second format argument of the resource string. For a last-known fix,
     * only the variable name is used.
     */
    private String buildDescription(Context context, String variableName, boolean newLocation, String provider,
                                    boolean minimumAccuracyEnabled, int minimumAccuracy, boolean timeoutEnabled,
                                    long timeoutMillis) {
        if (newLocation) {
            String providerName = LocalizedLabels.getLabelOrDefault("LocationProvider." + provider, provider);

            if (minimumAccuracyEnabled) {
                // Example: "gps" with accuracy enabled at 500 and timeout disabled gives the gps
                // label followed by the suffix ending in "500m".
                providerName += "，最小精度" + minimumAccuracy + "m";
            }
            if (timeoutEnabled) {
                // Uses the same DurationFormatter as the timeout field in the editor, so the
                // description and the field show the duration in the same form.
                providerName += "，超时" + DurationFormatter.format(timeoutMillis);
            }

            return context.getResources().getString(R.string.action_init_variable_location_default_name,
                    variableName, providerName);
        } else {
            return context.getResources().getString(R.string.action_init_variable_location_last_known_default_name,
                    variableName);
        }
    }

    /**
     * Returns as soon as the listener or API client is registered. The outcome is reported later
     * from a callback through flow.actionFinished, with null on success or an ActionException
     * describing the failure.
     */
    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {
        ActionManagerService actionManager = executionContext.getActionManager();

        // Resolved once per run, so the listener and the Play services callbacks all write to the
        // same variable even if the context changes later.
        final String variableName = VariableResolver.formatWithFlowContext(context, this.variableName);

        LocationManager locationManager = (LocationManager) actionManager.getSystemService(Context.LOCATION_SERVICE);

        if (newLocation) {
            // One-slot array so the catch block below can reach the listener's private finish,
            // which the listener's instance initializer stores here during construction.
            final Runnable[] finishListener = new Runnable[1];
            // Anonymous listener that owns all per-run state: the stopped flag, a timeout timer
            // and a flow stop hook.
            final LocationUpdateListener locationUpdateListener = new LocationUpdateListener() {

                // Set only by finish. The reporting callbacks check it first, so late platform
                // callbacks, a timeout or a flow stop after the run has ended do not report a
                // second result.
                private boolean stopped = false;

                // new Handler() binds to the Looper of the thread that constructs the listener, so
                // the timeout runnable runs on that thread, and construction requires that thread
                // to have a Looper.
                Handler handler = new Handler();

                Runnable timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                };

                FlowContext.StopCallback stopListener = new FlowContext.StopCallback() {
                    @Override
                    public void onStop() {
                        onStopped();
                    }
                };

                {
                    // Instance initializer, run during construction and before any provider
                    // registration. It arms the timeout, hooks the flow stop callback and exposes
                    // finish through finishListener. If registration then fails, the catch block
                    // must undo these steps through finishListener.
                    if (timeoutEnabled) {
                        handler.postDelayed(timeoutRunnable, timeoutMillis);
                    }
                    context.addStopListener(stopListener);
                    finishListener[0] = new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    };
                }

                @Override
                public void onLocationChanged(Location location) {
                    // A fix worse than the limit is only logged at FINE and dropped; the listener
                    // keeps waiting for the next update, the timeout or a stop. Equality passes:
                    // with a 500 m limit, exactly 500 m is accepted.
                    if (minimumAccuracyEnabled && location.getAccuracy() > minimumAccuracy) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, InitVariableLocationAction.this) + " location accuracy (" + location.getAccuracy() + "m) is not good enough (needs to be <= " + minimumAccuracy + "m)");
                        }
                    } else {
                        if (!stopped) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(flow, InitVariableLocationAction.this) + " Variable '" + variableName + "' set to value '" + location + "'.");
                            }

                            // The variable is set and finish runs before actionFinished, so the
                            // timer is cancelled and both registrations are removed before the
                            // flow moves on to the next element.
                            context.getVariables().setLocation(location, variableName);

                            finish();

                            flow.actionFinished(context, connection, (ActionElement) item, InitVariableLocationAction.this, null, executionContext);
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // Status changes for any other provider are ignored. Only OUT_OF_SERVICE on
                    // the configured provider ends the run with an error, while other statuses
                    // keep the wait going.
                    if (stopped || !InitVariableLocationAction.this.provider.equals(provider)) {
                        return;
                    }

                    if (status == LocationProvider.OUT_OF_SERVICE) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, InitVariableLocationAction.this) + " Provider '" + provider + "' is out of service");
                        }

                        finish();

                        flow.actionFinished(context, connection, (ActionElement) item, InitVariableLocationAction.this,
                                new ActionException("Provider '" + provider + "' is out of service"),
                                executionContext);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    // not needed
                }

                // Any disabled notification that arrives before the run ends is treated as a
                // failure of the configured provider, without comparing the provider argument the
                // way onStatusChanged does.
                @Override
                public void onProviderDisabled(String provider) {
                    if (stopped) {
                        return;
                    }

                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, InitVariableLocationAction.this) + " Provider '" + InitVariableLocationAction.this.provider + "' is disabled");
                    }

                    finish();

                    flow.actionFinished(context, connection, (ActionElement) item, InitVariableLocationAction.this,
                            new ActionException("Provider '" + InitVariableLocationAction.this.provider +
                                    "' is disabled"), executionContext);
                }

                // Posted by the initializer to run after timeoutMillis; finish removes it from the
                // handler if the run ends earlier by success or error.
                private void onTimeout() {
                    if (stopped) {
                        return;
                    }

                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, InitVariableLocationAction.this) + " Timeout while getting location");
                    }

                    finish();

                    flow.actionFinished(context, connection, (ActionElement) item, InitVariableLocationAction.this,
                            new ActionException("Timeout while getting location"), executionContext);
                }

                // Reached through the stop listener registered on the flow context, so stopping
                // the flow ends the wait with an error instead of leaving the listener registered.
                private void onStopped() {
                    if (stopped) {
                        return;
                    }

                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, InitVariableLocationAction.this) + " Stopped while getting location");
                    }

                    finish();

                    flow.actionFinished(context, connection, (ActionElement) item, InitVariableLocationAction.this,
                            new ActionException("Stopped while getting location"), executionContext);
                }

                // Shared teardown for every outcome. It marks the run stopped, cancels the timer,
                // unhooks the stop listener, and unregisters from both LocationManager and
                // LocationHelper whichever of the two was used, so callers need not know which
                // path registered the listener.
                private void finish() {
                    stopped = true;
                    handler.removeCallbacks(timeoutRunnable);
                    context.removeStopListener(stopListener);
                    locationManager.removeUpdates(this);
                    LocationHelper.removeUpdates(this);
                }

            };

            try {
                // Fused path. A 100 ms interval asks for updates as often as the chosen priority
                // allows. For example, "gms.low_power" maps to PRIORITY_LOW_POWER, while
                // "gms.no_power" and any other unlisted "gms." id map to PRIORITY_NO_POWER.
                if (provider.startsWith("gms.")) {
                    LocationRequest locationRequest = LocationRequest.create()
                            .setInterval(100L);

                    if ("gms.high_accuracy".equals(provider)) {
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    } else if ("gms.balanced_power_accuracy".equals(provider)) {
                        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    } else if ("gms.low_power".equals(provider)) {
                        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                    } else {
                        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                    }

                    LocationHelper.requestUpdates(actionManager, locationRequest, locationUpdateListener);
                } else {
                    // Platform path. A minimum time of 0 and a minimum distance of 0 deliver every
                    // update the provider produces, so the first fix that meets the accuracy limit
                    // ends the wait.
                    locationManager.requestLocationUpdates(provider, 0L, 0.0F, locationUpdateListener);
                }
            } catch (Exception e) {
                // Any exception from registration ends the run here. finishListener is run first
                // because the initializer has already armed the timer and the stop hook, which
                // would otherwise fire later and report a second result.
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, LogFormatter.format(flow, this) + context.hashCode() + " Could not register with location provider " + provider + ".", e);
                }
                finishListener[0].run();
                flow.actionFinished(context, connection, (ActionElement) item, this,
                        new ActionException("Could not register with location provider " + provider),
                        executionContext);
            }
        } else {
            // Last-known path. When Play services are available, the client connects
            // asynchronously and the result is reported from its connection callbacks rather than
            // from execute itself.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(actionManager) == ConnectionResult.SUCCESS) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, this) + " using google location services");
                }

                // noinspection ConstantConditions
                GoogleApiClient[] apiClient = new GoogleApiClient[1];
                // The client is held in an array so the callbacks, which are built before the
                // client exists, can read it once it has been assigned.
                apiClient[0] = new GoogleApiClient.Builder(actionManager)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, InitVariableLocationAction.this) + " connected to google location services");
                                }

                                //noinspection ConstantConditions
                                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient[0]);

                                // The fused fix, which may be null, is the starting candidate; a
                                // platform provider fix replaces it only when its time is strictly
                                // later.
                                Location bestLocation = findBestLastKnownLocation(lastLocation, flow, locationManager);

                                finishWithLocation(bestLocation, variableName, flow, context, connection, item, executionContext);

                                //noinspection ConstantConditions
                                apiClient[0].disconnect();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, InitVariableLocationAction.this) + " disconnected from google location services");
                                }
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, InitVariableLocationAction.this) + " connection to google location services failed: " + connectionResult);
                                }

                                // Connection failure falls back to the platform providers alone,
                                // with no seed fix.
                                Location bestLocation = findBestLastKnownLocation(null, flow, locationManager);

                                finishWithLocation(bestLocation, variableName, flow, context, connection, item, executionContext);
                            }
                        })
                        .build();
                //noinspection ConstantConditions
                apiClient[0].connect();
            } else {
                // Without Play services, only the platform providers are scanned.
                Location bestLocation = findBestLastKnownLocation(null, flow, locationManager);

                finishWithLocation(bestLocation, variableName, flow, context, connection, item, executionContext);
            }
        }

    }

    /**
     * Common ending for the last-known path. A null location reports an ActionException; otherwise
     * the variable is set and success is reported with no exception.
     */
    private void finishWithLocation(final Location bestLocation, String variableName, Flow flow,
                                    FlowContext context, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        if (bestLocation == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " No last known location available");
            }

            flow.actionFinished(context, connection, (ActionElement) item, InitVariableLocationAction.this, new ActionException("No last known location available"), executionContext);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " Variable '" + variableName + "' set to value '" + bestLocation + "'.");
            }

            context.getVariables().setLocation(bestLocation, variableName);

            flow.actionFinished(context, connection, (ActionElement) item, InitVariableLocationAction.this, null, executionContext);
        }
    }

    /**
     * Returns the fix with the latest getTime among the seed and every provider's last-known fix;
     * accuracy is not considered, and on equal times the earlier candidate is kept. Example: seed
     * at 1000, gps at 900, network at 1200 gives network. With no seed and no provider fixes, the
     * result is null.
     */
    private Location findBestLastKnownLocation(Location bestLocation, Flow flow, LocationManager locationManager) {
        for (String p : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(p);
            if (location != null) {
                if (bestLocation == null) {
                    bestLocation = location;

                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, this) + " Last known location " + location + " acquired from provider " + p);
                    }
                } else if (bestLocation.getTime() < location.getTime()) {
                    bestLocation = location;
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, this) + " More recent last known location " + location + " acquired from provider " + p);
                    }
                }
            }
        }
        return bestLocation;
    }

    /**
     * Writes one text element per setting in a fixed order; readXml matches them by tag name, so
     * any renamed tag must change in both methods.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean complete) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
        serializer.startTag("", "newLocation").text(String.valueOf(newLocation)).endTag("", "newLocation");
        serializer.startTag("", "provider").text(provider).endTag("", "provider");
        serializer.startTag("", "minimumAccuracyEnabled").text(String.valueOf(minimumAccuracyEnabled)).endTag("", "minimumAccuracyEnabled");
        serializer.startTag("", "minimumAccuracy").text(String.valueOf(minimumAccuracy)).endTag("", "minimumAccuracy");
        serializer.startTag("", "timeoutEnabled").text(String.valueOf(timeoutEnabled)).endTag("", "timeoutEnabled");
        serializer.startTag("", "timeoutMillis").text(String.valueOf(timeoutMillis)).endTag("", "timeoutMillis");
    }

    /**
     * Flat reader: each TEXT event is assigned to the most recent start tag. Tags that are missing
     * keep their current field values. For minimumAccuracy and timeoutMillis, 500 and 60 000, the
     * same values as the field initializers, are passed as defaults, and timeouts are bounded
     * below by 100 ms.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {

        String currentTagName = null;

        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String textContent = parser.getText();

                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(textContent);
                        } else if ("name".equals(currentTagName)) {
                            name = textContent;
                        } else if ("variable".equals(currentTagName)) {
                            variableName = textContent;
                        } else if ("newLocation".equals(currentTagName)) {
                            newLocation = Boolean.parseBoolean(textContent);
                        } else if ("provider".equals(currentTagName)) {
                            provider = textContent;
                        } else if ("minimumAccuracyEnabled".equals(currentTagName)) {
                            minimumAccuracyEnabled = Boolean.parseBoolean(textContent);
                        } else if ("minimumAccuracy".equals(currentTagName)) {
                            minimumAccuracy = EditTextValidator.parseIntOrDefault(textContent, 500);
                        } else if ("timeoutEnabled".equals(currentTagName)) {
                            timeoutEnabled = Boolean.parseBoolean(textContent);
                        } else if ("timeoutMillis".equals(currentTagName)) {
                            timeoutMillis = EditTextValidator.parseLongInRange(textContent, 100L,
                                    Long.MAX_VALUE, 60_000L);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Clearing the tag on every end tag keeps whitespace text between elements
                    // from being assigned to the element that just closed.
                    currentTagName = null;

                    // Stops at the closing action element so the caller's parser continues right
                    // after this action; END_DOCUMENT also returns so a truncated file cannot loop
                    // forever.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    /**
     * Builds the editor. It collects the provider ids, fills the widgets from actionConfig when it
     * is of this type and otherwise with defaults, then wires listeners that recompute the default
     * name whenever any input changes.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig actionConfig) {

        ActionManagerService actionManager = actionActivity.getActionManagerService();

        // load all available providers
        LocationManager locationManager = (LocationManager) actionManager.getSystemService(Context.LOCATION_SERVICE);
        // Copied into a new list so the "gms." ids can be appended without modifying the list
        // LocationManager returned.
        final ArrayList<String> providerNames = new ArrayList<>(locationManager.getAllProviders());

        // The four fused ids are offered only when Play services are available. Display labels are
        // looked up under "LocationProvider.Long.", and providerNamesForUi keeps the same order as
        // providerNames, so spinner positions index both lists.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(actionManager) == ConnectionResult.SUCCESS) {
            providerNames.add("gms.high_accuracy");
            providerNames.add("gms.balanced_power_accuracy");
            providerNames.add("gms.low_power");
            providerNames.add("gms.no_power");
        }

        // Saved on this instance so that readEditorView can turn the spinner position back into a
        // provider id.
        this.providerNames = providerNames;

        ArrayList<String> providerNamesForUi = new ArrayList<>();
        for (String providerName : providerNames) {
            providerNamesForUi.add(LocalizedLabels.getLabelOrDefault("LocationProvider.Long." + providerName, providerName));
        }

        LayoutInflater layoutInflater =
                (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_init_variable_location, parent);

        final EditText variableEditText = (EditText) parent.findViewById(R.id.variable_edit_text);

        final RadioButton newLocationRadioButton = (RadioButton) parent.findViewById(R.id.new_location_radio_button);
        final RadioButton lastKnownRadioButton = (RadioButton) parent.findViewById(R.id.last_known_location_radio_button);

        final LinearLayout newLocationLayout = (LinearLayout) parent.findViewById(R.id.new_location_linear_layout);

        final Spinner providerSpinner = (Spinner) parent.findViewById(R.id.location_provider_spinner);

        final CheckBox minimumAccuracyEnabledCheckBox = (CheckBox) parent.findViewById(R.id.minimum_location_fix_accuracy_enabled_check_box);
        final EditText minimumAccuracyEditText = (EditText) parent.findViewById(R.id.minimum_location_fix_accuracy_edit_text);

        final CheckBox timeoutEnabledCheckBox = (CheckBox) parent.findViewById(R.id.timeout_enabled_check_box);
        final EditText timeoutEditText = (EditText) parent.findViewById(R.id.timeout_edit_text);

        ArrayAdapter<String> providerAdapter = new ArrayAdapter<>(actionActivity, android.R.layout.simple_spinner_item, providerNamesForUi);
        providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(providerAdapter);

        if (actionConfig instanceof InitVariableLocationAction) {
            InitVariableLocationAction initVariableLocationAction = (InitVariableLocationAction) actionConfig;

            variableEditText.setText(String.valueOf(initVariableLocationAction.variableName));

            if (initVariableLocationAction.newLocation) {
                newLocationRadioButton.setChecked(true);
            } else {
                lastKnownRadioButton.setChecked(true);
            }

            // A saved provider missing from the list, such as a "gms." id on a device without Play
            // services, leaves the spinner at its first entry, and that entry is what
            // readEditorView would then store.
            int providerPosition = providerNames.indexOf(initVariableLocationAction.provider);
            if (providerPosition != -1) {
                providerSpinner.setSelection(providerPosition);
            }

            minimumAccuracyEnabledCheckBox.setChecked(initVariableLocationAction.minimumAccuracyEnabled);
            minimumAccuracyEditText.setText(String.valueOf(initVariableLocationAction.minimumAccuracy));

            timeoutEnabledCheckBox.setChecked(initVariableLocationAction.timeoutEnabled);
            timeoutEditText.setText(DurationFormatter.format(initVariableLocationAction.timeoutMillis));
        } else {
            newLocationRadioButton.setChecked(true);

            int providerPosition = providerNames.indexOf(LocationManager.NETWORK_PROVIDER);
            if (providerPosition != -1) {
                providerSpinner.setSelection(providerPosition);
            }

            variableEditText.setText("location");

            minimumAccuracyEnabledCheckBox.setChecked(false);
            minimumAccuracyEditText.setText(String.valueOf(500));

            timeoutEnabledCheckBox.setChecked(true);
            timeoutEditText.setText(DurationFormatter.format(60_000L));
        }

        // Sets the initial visibility before the radio listener is attached, because setChecked
        // above ran without a listener.
        updateLayoutVisibility(newLocationRadioButton, newLocationLayout);

        ScriptHelper.attach(actionActivity.getApplicationContext(), variableEditText);

        // Fires on checked changes of this button in either direction, so switching to last known
        // also hides the section and recomputes the name.
        newLocationRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateLayoutVisibility(newLocationRadioButton, newLocationLayout);
                actionActivity.setDefaultName(buildDescription(actionActivity, EditTextValidator.validateVariableName(variableEditText, true), newLocationRadioButton.isChecked(), providerNames.get(providerSpinner.getSelectedItemPosition()), minimumAccuracyEnabledCheckBox.isChecked(), EditTextValidator.readInt(minimumAccuracyEditText, 500), timeoutEnabledCheckBox.isChecked(), EditTextValidator.readDurationInRange(timeoutEditText, 100L, Long.MAX_VALUE, 60_000L)));
            }
        });

        // The edit fields start enabled only when their checkboxes are checked; the checkbox
        // listeners below keep them in step afterwards.
        minimumAccuracyEditText.setEnabled(minimumAccuracyEnabledCheckBox.isChecked());
        timeoutEditText.setEnabled(timeoutEnabledCheckBox.isChecked());

        // One watcher shared by the variable, accuracy and timeout fields. Each edit rebuilds the
        // default name from the current widget values, with unreadable accuracy falling back to
        // 500 and timeout read within 100 ms to Long.MAX_VALUE with 60 000 as the default.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                actionActivity.setDefaultName(buildDescription(actionActivity, EditTextValidator.validateVariableName(variableEditText, true), newLocationRadioButton.isChecked(), providerNames.get(providerSpinner.getSelectedItemPosition()), minimumAccuracyEnabledCheckBox.isChecked(), EditTextValidator.readInt(minimumAccuracyEditText, 500), timeoutEnabledCheckBox.isChecked(), EditTextValidator.readDurationInRange(timeoutEditText, 100L, Long.MAX_VALUE, 60_000L)));
            }
        };
        variableEditText.addTextChangedListener(textWatcher);

        // The variable is reused for the second listener below; each checkbox toggles its own edit
        // field and then refreshes the name.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                minimumAccuracyEditText.setEnabled(minimumAccuracyEnabledCheckBox.isChecked());
                actionActivity.setDefaultName(buildDescription(actionActivity, EditTextValidator.validateVariableName(variableEditText, true), newLocationRadioButton.isChecked(), providerNames.get(providerSpinner.getSelectedItemPosition()), minimumAccuracyEnabledCheckBox.isChecked(), EditTextValidator.readInt(minimumAccuracyEditText, 500), timeoutEnabledCheckBox.isChecked(), EditTextValidator.readDurationInRange(timeoutEditText, 100L, Long.MAX_VALUE, 60_000L)));
            }
        };
        minimumAccuracyEnabledCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timeoutEditText.setEnabled(timeoutEnabledCheckBox.isChecked());
                actionActivity.setDefaultName(buildDescription(actionActivity, EditTextValidator.validateVariableName(variableEditText, true), newLocationRadioButton.isChecked(), providerNames.get(providerSpinner.getSelectedItemPosition()), minimumAccuracyEnabledCheckBox.isChecked(), EditTextValidator.readInt(minimumAccuracyEditText, 500), timeoutEnabledCheckBox.isChecked(), EditTextValidator.readDurationInRange(timeoutEditText, 100L, Long.MAX_VALUE, 60_000L)));
            }
        };
        timeoutEnabledCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        minimumAccuracyEditText.addTextChangedListener(textWatcher);
        timeoutEditText.addTextChangedListener(textWatcher);

        // Selecting a provider refreshes the name. Positions come from providerSpinner, and they
        // line up with providerNames because both lists were built in the same order.
        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                actionActivity.setDefaultName(buildDescription(actionActivity, EditTextValidator.validateVariableName(variableEditText, true),
                        newLocationRadioButton.isChecked(),
                        providerNames.get(providerSpinner.getSelectedItemPosition()),
                        minimumAccuracyEnabledCheckBox.isChecked(),
                        EditTextValidator.readInt(minimumAccuracyEditText, 500),
                        timeoutEnabledCheckBox.isChecked(),
                        EditTextValidator.readDurationInRange(timeoutEditText, 100L, Long.MAX_VALUE, 60_000L)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        // Sets the initial default name once all widgets are filled, since no listener has fired
        // for the values set programmatically above.
        actionActivity.setDefaultName(buildDescription(actionActivity, EditTextValidator.validateVariableName(variableEditText, true),
                newLocationRadioButton.isChecked(),
                providerNames.get(providerSpinner.getSelectedItemPosition()),
                minimumAccuracyEnabledCheckBox.isChecked(),
                EditTextValidator.readInt(minimumAccuracyEditText, 500),
                timeoutEnabledCheckBox.isChecked(),
                EditTextValidator.readDurationInRange(timeoutEditText, 100L, Long.MAX_VALUE, 60_000L)));
    }

    /**
     * Shows the provider, accuracy and timeout section only while a fresh fix is selected.
     */
    private void updateLayoutVisibility(RadioButton radioButton, LinearLayout linearLayout) {
        linearLayout.setVisibility(radioButton.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies widget values back into the fields. The provider is updated only when providerNames
     * was filled by createEditorView on this same instance; otherwise the current provider is
     * kept. Numbers are read with the same defaults and range as in the editor.
     */
    @Override
    public void readEditorView(ViewGroup parent) {
        variableName = ((EditText) parent.findViewById(R.id.variable_edit_text)).getText().toString();
        newLocation = ((RadioButton) parent.findViewById(R.id.new_location_radio_button)).isChecked();
        if (providerNames != null) {
            provider = providerNames.get(((Spinner) parent.findViewById(R.id.location_provider_spinner)).getSelectedItemPosition());
        }
        minimumAccuracyEnabled = ((CheckBox) parent.findViewById(R.id.minimum_location_fix_accuracy_enabled_check_box)).isChecked();
        minimumAccuracy = EditTextValidator.readInt((EditText) parent.findViewById(R.id.minimum_location_fix_accuracy_edit_text), 500);
        timeoutEnabled = ((CheckBox) parent.findViewById(R.id.timeout_enabled_check_box)).isChecked();
        timeoutMillis = EditTextValidator.readDurationInRange((EditText) parent.findViewById(R.id.timeout_edit_text), 100L, Long.MAX_VALUE, 60_000L);
    }

    /**
     * Equal when the superclass agrees and all seven settings match; the providerNames editor list
     * is not compared.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        InitVariableLocationAction that = (InitVariableLocationAction) o;

        if (minimumAccuracy != that.minimumAccuracy) {
            return false;
        }
        if (minimumAccuracyEnabled != that.minimumAccuracyEnabled) {
            return false;
        }
        if (newLocation != that.newLocation) {
            return false;
        }
        if (timeoutEnabled != that.timeoutEnabled) {
            return false;
        }
        if (timeoutMillis != that.timeoutMillis) {
            return false;
        }
        if (!provider.equals(that.provider)) {
            return false;
        }
        if (!variableName.equals(that.variableName)) {
            return false;
        }

        return true;
    }

    /**
     * Combines the same settings as equals with the usual 31 multiplier, so equal actions hash
     * alike. timeoutMillis is folded by XOR of its high and low 32 bits.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (newLocation ? 1 : 0);
        result = 31 * result + variableName.hashCode();
        result = 31 * result + provider.hashCode();
        result = 31 * result + (minimumAccuracyEnabled ? 1 : 0);
        result = 31 * result + minimumAccuracy;
        result = 31 * result + (timeoutEnabled ? 1 : 0);
        result = 31 * result + (int) (timeoutMillis ^ (timeoutMillis >>> 32));
        return result;
    }

    /**
     * Matches the filter against the display name or the raw variable name, including any
     * placeholders it contains.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), variableName);
    }

    /**
     * Declares the location variable plus four float variables derived from its name, for example
     * "location" gives location_accuracy, location_bearing, location_altitude and location_speed.
     * Nothing is added when the name holds a placeholder, because the real name is only known at
     * run time.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variableDescriptors = super.getVariables();

        if (!VariableResolver.containsPlaceholder(variableName)) {
            variableDescriptors.add(new SettingKey(variableName, SettingKey.ValueType.LOCATION));
            variableDescriptors.add(new SettingKey(variableName + "_accuracy", SettingKey.ValueType.FLOAT));
            variableDescriptors.add(new SettingKey(variableName + "_bearing", SettingKey.ValueType.FLOAT));
            variableDescriptors.add(new SettingKey(variableName + "_altitude", SettingKey.ValueType.FLOAT));
            variableDescriptors.add(new SettingKey(variableName + "_speed", SettingKey.ValueType.FLOAT));
        }

        return variableDescriptors;
    }

    /**
     * Always asks for both coarse and fine location permissions, whatever the provider; the parent
     * view is not consulted.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(new Permission[]{Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION});
    }

}
