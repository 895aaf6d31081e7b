/*
 * Fires flows when the master auto-sync setting switches to a configured target state, on or off.
 * register caches the current setting and subscribes this object as a SyncStatusObserver for sync
 * setting changes. onStatusChanged drops notifications in which the setting did not change,
 * updates the cache, and posts the flow run to the main thread when the new state equals the
 * target. The target is persisted through writeXml/readXml and edited with two radio buttons.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A trigger that fires when the auto-sync state changes to the configured target state.
 */
public class AutoSyncStateTrigger extends Trigger implements SyncStatusObserver {

    private static final Logger log = Logger.getLogger(AutoSyncStateTrigger.class.getName());

    /**
     * Target state: true fires when auto-sync turns on, false when it turns off.
     */
    private boolean autoSyncEnabled = true;
    
    /**
     * Last observed master auto-sync value; volatile because register and the observer callback
     * both write it.
     */
    private volatile boolean autoSyncActive;

    /**
     * Handle returned by addStatusChangeListener; unregister needs it to remove the listener.
     */
    private Object syncHandle;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, autoSyncEnabled);
    }

    /**
     * Picks the on or off label for the target and puts it into the name format.
     */
    private String buildDefaultName(Context context, boolean autoSyncEnabled) {
        return context.getResources().getString(R.string.trigger_auto_sync_state_default_name_plugged,
                context.getResources().getString(autoSyncEnabled ? R.string.on : R.string.off));
    }

    @Override
    public boolean register(final ActionManagerService service) {
        // The baseline is taken before subscribing, so the first callback compares against the
        // real current state.
        autoSyncActive = ContentResolver.getMasterSyncAutomatically();
        // The settings observer type also reports other sync setting changes; onStatusChanged
        // ignores those because the master value is compared.
        syncHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, this);

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService service) {
        // Null when register never ran, in which case there is no listener to remove.
        if (syncHandle != null) {
            ContentResolver.removeStatusChangeListener(syncHandle);
        }

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onStatusChanged(int which) {
        // Do not proceed to the main part of the code if auto-sync state did not change.
        if (autoSyncActive != ContentResolver.getMasterSyncAutomatically()) {
            // The cache is updated before the enabled check, so a disabled trigger still follows
            // the state and does not fire for an old change once enabled.
            autoSyncActive = ContentResolver.getMasterSyncAutomatically();
        } else {
            return;
        }

        if (!isEnabled()) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        // The callback carries no service, so it is fetched from the holder; with no running
        // service, nothing runs.
        final ActionManagerService service = ActionManagerHolder.getService();
        if (service == null) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " service not started -> not processing");
            }
            return;
        }

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " status changed, executing flows");
        }

        // execute the flows on the main thread
        if (autoSyncEnabled == autoSyncActive) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final ExecutionContext executionContext = new ExecutionContext(service);
                    // No trigger-specific variables are set; the flows get only the global
                    // variables.
                    Variables variables = new Variables(service.getGlobalVariables(), AutoSyncStateTrigger.this);
                    Trigger.executeFlows(executionContext, AutoSyncStateTrigger.this, variables);
                }
            });
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer,
                          @SuppressWarnings("UnusedParameters") boolean includeVariables) throws IOException {
        // Element names must match those checked in readXml; autoSyncEnabled is written as "true"
        // or "false".
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "autoSyncEnabled").text(String.valueOf(autoSyncEnabled)).endTag("", "autoSyncEnabled");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Reads until the end tag of the trigger element; whitespace between elements is skipped
        // because currentTag is cleared at each end tag.
        String currentTag = null;
        int tag;
        while ((tag = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (tag) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("autoSyncEnabled".equals(currentTag)) {
                            // Any text other than "true" (ignoring case) makes the target off.
                            autoSyncEnabled = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    currentTag = null;
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup parent,
                                 Trigger2 triggerTemplate) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_auto_sync_state, parent);

        final RadioButton autoSyncOnButton = (RadioButton) parent.findViewById(R.id.auto_sync_on_radio_button);
        final RadioButton autoSyncOffButton = (RadioButton) parent.findViewById(R.id.auto_sync_off_radio_button);

        // A template of this type restores its target; any other template falls back to on.
        if (triggerTemplate instanceof AutoSyncStateTrigger) {
            AutoSyncStateTrigger autoSyncStateTrigger = (AutoSyncStateTrigger) triggerTemplate;
            final boolean isAutoSyncEnabled = autoSyncStateTrigger.autoSyncEnabled;
            if (isAutoSyncEnabled) {
                autoSyncOnButton.setChecked(true);
            } else {
                autoSyncOffButton.setChecked(true);
            }
        } else {
            autoSyncOnButton.setChecked(true);
        }

        // The name is always derived from the on-button's checked state, so the off-button needs
        // no listener of its own.
        autoSyncOnButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, autoSyncOnButton.isChecked()));
            }
        });

        // Sets the name for the initial selection, before any check change.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, autoSyncOnButton.isChecked()));
    }

    @Override
    public void saveSettingsView(final ViewGroup parent) {
        // The off state is stored as "on-button not checked"; the off-button itself is never read.
        autoSyncEnabled = ((RadioButton) parent.findViewById(R.id.auto_sync_on_radio_button)).isChecked();
    }

    @SuppressWarnings("SimplifiableIfStatement")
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

        AutoSyncStateTrigger other = (AutoSyncStateTrigger) o;

        // Only the target state counts; the cached state and the listener handle are runtime
        // values.
        return autoSyncEnabled == other.autoSyncEnabled;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same field as equals, so equal triggers hash alike.
        result = 31 * result + (autoSyncEnabled ? 1 : 0);
        return result;
    }

}
