/*
 * Fires flows when the default display turns into the orientation the user picked, portrait or
 * landscape. register adds the trigger to the service's listener list and records the current
 * orientation in wasPortrait. Each later configuration-changed broadcast compares the new
 * orientation with that record, runs the flows only on a flip into the chosen orientation, and
 * then updates the record. The chosen orientation is kept in portrait, written to and read from
 * XML, edited through two radio buttons, and counted in equals and hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.ScreenOrientationLock;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ScreenOrientationTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(ScreenOrientationTrigger.class.getName());

    /**
     * The single broadcast action this trigger asks for. getActions hands out this shared array
     * itself, so writing into the returned array changes it for every instance.
     */
    private static String[] actions = new String[] {
            Intent.ACTION_CONFIGURATION_CHANGED
    };

    /**
     * The orientation to react to: true for portrait, false for landscape. New triggers start on
     * portrait.
     */
    private boolean portrait = true;

    /**
     * Orientation seen at the last check, set in register and after each configuration-changed
     * broadcast. handleIntent compares against it so that configuration changes which leave the
     * orientation as it was run nothing.
     */
    private boolean wasPortrait;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, portrait);
    }

    /**
     * Fills the default-name string resource with the localized word for the given orientation.
     * Taking the flag as a parameter lets the settings screen show the name for the current radio
     * choice before portrait is saved.
     */
    private String buildDefaultName(Context context, boolean isPortrait) {
        return context.getResources().getString(R.string.trigger_screen_orientation_default_name,
                context.getString(isPortrait ? R.string.portrait : R.string.landscape));
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener(this);
        
        // Reads the orientation at registration so the first broadcast has something to compare
        // with. Without it wasPortrait would start as false, and a configuration change while
        // already in portrait would look like a flip into portrait.
        Display display = ((WindowManager) actionManagerService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        wasPortrait =  ScreenOrientationLock.isPortrait(display);

        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Any other action returns false without touching wasPortrait.
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            // A disabled trigger returns false here, before wasPortrait is read or updated.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE))
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                return false;
            }

            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            
            WindowManager windowManager = (WindowManager) actionManagerService.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            boolean isPortrait = ScreenOrientationLock.isPortrait(display);
            
            // Only a real flip counts. With portrait set to true: wasPortrait false and isPortrait
            // true runs the flows; wasPortrait true and isPortrait true runs nothing; wasPortrait
            // true and isPortrait false is a flip into landscape, which this setting ignores.
            if (wasPortrait != isPortrait) {

                // Both branches make the same call, so together they fire exactly when the new
                // orientation equals the chosen one.
                if (portrait && isPortrait) {
                    Trigger.executeFlows(
                            new ExecutionContext(actionManagerService),
                            this,
                            new Variables(actionManagerService.getGlobalVariables(), this));
                } else if (!portrait && !isPortrait) {
                    Trigger.executeFlows(
                            new ExecutionContext(actionManagerService),
                            this,
                            new Variables(actionManagerService.getGlobalVariables(), this));
                }
            }
            // Updated on every matching broadcast of an enabled trigger, whether or not flows ran,
            // so the next flip is measured from the current orientation.
            wasPortrait = isPortrait;

            // The broadcast counts as handled even when no flows ran.
            return true;
        }
        
        return false;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean writeAutomaticNames) throws IOException {
        // Writes the four fields under the element names readXml looks for. The enclosing trigger
        // element is not written here.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "portrait").text(String.valueOf(portrait)).endTag("", "portrait");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Remembers the element whose text is being read. It is cleared on each end tag, so
        // whitespace text between elements is not taken as a value.
        String currentTag = null;
        
        //noinspection InfiniteLoopStatement
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        // Unknown element names are skipped. Boolean.parseBoolean gives false for
                        // any text other than true in any letter case, so an unreadable portrait
                        // flag reads as landscape.
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("portrait".equals(currentTag)) {
                            portrait = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing trigger element or at the end of the document.
                    // Fields whose elements are missing keep their current values.
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup rootView, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_screen_orientation, rootView);

        final RadioButton portraitButton = (RadioButton) rootView.findViewById(R.id.portrait_radio_button);

        RadioButton landscapeButton = (RadioButton) rootView.findViewById(R.id.landscape_radio_button);

        // The trigger being edited may be of another type, and then the form starts on portrait.
        if (trigger instanceof ScreenOrientationTrigger) {
            ScreenOrientationTrigger screenOrientationTrigger = (ScreenOrientationTrigger) trigger;
            if (screenOrientationTrigger.portrait) {
                portraitButton.setChecked(true);
            } else {
                landscapeButton.setChecked(true);
            }
        } else {
            portraitButton.setChecked(true);
        }

        // The buttons are checked before this listener is attached, so presetting them does not
        // call it. It fires both when the portrait button is checked and when it is unchecked,
        // which covers a switch to landscape as long as the layout makes the two buttons
        // exclusive.
        portraitButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, portraitButton.isChecked()));
            }
        });

        // Sets the name once for the preselected choice, since the listener only reacts to later
        // changes.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, portraitButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup rootView) {
        RadioButton portraitRadioButton = (RadioButton) rootView.findViewById(R.id.portrait_radio_button);
        // Only the portrait button is read. Any state other than portrait checked is stored as
        // landscape.
        portrait = portraitRadioButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class and equal inherited state before the orientation choice is
        // compared.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ScreenOrientationTrigger that = (ScreenOrientationTrigger) o;

        return portrait == that.portrait;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the orientation flag into the inherited hash with the usual factor 31, which keeps
        // it consistent with equals.
        result = 31 * result + (portrait ? 1 : 0);
        return result;
    }
}
