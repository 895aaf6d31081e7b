package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fires flows when a selected package broadcast arrives for a package that matches one of the
 * filter globs. It exposes the package name, app label and the action's extras as variables.
 */
public class AppPackageEventTrigger extends Trigger implements TriggerListener
{

    private static final Logger log = Logger.getLogger(AppPackageEventTrigger.class.getName());

    // A package broadcast action and the lowest API level it is sent on
    private static class PackageEvent
    {
        String action;
        /**
         * Used only to decide whether the editor shows the API warning. Registration and matching
         * never check it.
         */
        int minApi;

        private PackageEvent(String action, int minApi)
        {
            this.action = action;
            this.minApi = minApi;
        }
    }

    /**
     * Order matters: the spinner shows these in this order and uses the position as the array
     * index, and the first entry is the default action.
     */
    private static PackageEvent[] EVENTS = new PackageEvent[] {
            new PackageEvent(Intent.ACTION_PACKAGE_ADDED, Build.VERSION_CODES.BASE),
            new PackageEvent(Intent.ACTION_PACKAGE_CHANGED, Build.VERSION_CODES.BASE),
            new PackageEvent(Intent.ACTION_PACKAGE_DATA_CLEARED, Build.VERSION_CODES.CUPCAKE),
            new PackageEvent(Intent.ACTION_PACKAGE_REPLACED, Build.VERSION_CODES.CUPCAKE),
            new PackageEvent(Intent.ACTION_PACKAGE_RESTARTED, Build.VERSION_CODES.BASE),
            new PackageEvent(Intent.ACTION_PACKAGE_REMOVED, Build.VERSION_CODES.BASE),
            new PackageEvent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    };

    /**
     * Defaults to the first event with an empty filter, which matches no package until one is
     * entered.
     */
    private String action = EVENTS[0].action;
    /**
     * Parsed by ListParser on every broadcast into a list of globs. Matching is done against the
     * package name from the intent data.
     */
    private String packageNameFilter = "";

    @Override
    public String getDefaultName(Context context)
    {
        // The action is shown by its localized label, while the stored value stays the raw intent
        // action.
        return formatDefaultName(context, LocalizedLabels.getLabel(action), packageNameFilter);
    }

    private String formatDefaultName(Context context, String broadcast, String packageNameFilter)
    {
        return context.getResources().getString(R.string.trigger_app_package_event_default_name,
                broadcast, packageNameFilter);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService)
    {
        actionManagerService.addTriggerListener(this);

        if (log.isLoggable(Level.FINE)) log.log(Level.FINE, LogFormatter.format(this) + " registered");

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService)
    {
        actionManagerService.removeTriggerListener(this);

        if (log.isLoggable(Level.FINE)) log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }

    @Override
    public String[] getActions()
    {
        // Only the single selected broadcast is delivered to handleIntent.
        return new String[]{action};
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent)
    {
        // Intents for other actions return false so other listeners can handle them.
        if (action.equals(intent.getAction()))
        {
            // A disabled trigger consumes nothing and returns false even when the action matches.
            if (!isEnabled())
            {
                if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                return false;
            }

            Uri data = intent.getData();
            // Stays empty when the intent has no data URI. The filter then sees an empty package
            // name.
            String intentPackageName = "";
            if (data != null)
            {
                // A missing or empty data URI leaves the package name empty, which still goes
                // through the filter below.
                intentPackageName = Preconditions.firstNonNull(data.getSchemeSpecificPart(), "");
            }
            boolean packageNameMatches = false;
            // An empty filter parses to no globs, so nothing matches and no flow runs; each entry
            // is a glob, and the first match wins.
            List<String> packageNameFilterList = ListParser.parseLine(packageNameFilter);
            for (String glob : packageNameFilterList)
            {
                String regex = GlobUtils.globToRegex(glob);
                // String.matches must match the whole package name, not a substring.
                if (intentPackageName.matches(regex))
                {
                    packageNameMatches = true;
                    break;
                }
            }
            if (packageNameMatches)
            {
                if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");

                if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Received intent = " + intent + ", extras " + ObjectDumper.describeBundle(intent.getExtras()));

                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

                variables.set(Variables.PACKAGE_NAME, intentPackageName);
                // The label is looked up from the package name at the time the broadcast is
                // handled.
                variables.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, intentPackageName));

                if (action.equals(Intent.ACTION_PACKAGE_ADDED))
                {
                    // Missing integer extras become -1 in the UID variable rather than leaving it
                    // unset.
                    variables.set(Variables.UID, intent.getIntExtra(Intent.EXTRA_UID, -1));
                    variables.set(Variables.REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
                }
                else if (action.equals(Intent.ACTION_PACKAGE_CHANGED))
                {
                    variables.set(Variables.UID, intent.getIntExtra(Intent.EXTRA_UID, -1));
                    String[] changedComponentNames = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                    // The changed component list is stored as null when the extra is absent, not
                    // as an empty list.
                    variables.set(Variables.CHANGED_COMPONENT_NAME_LIST, changedComponentNames != null ?
                            Arrays.asList(changedComponentNames) : null);
                    variables.set(Variables.DONT_KILL_APP, intent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false));
                }
                else if (action.equals(Intent.ACTION_PACKAGE_DATA_CLEARED))
                {
                    variables.set(Variables.UID, intent.getIntExtra(Intent.EXTRA_UID, -1));
                }
                else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
                {
                    variables.set(Variables.UID, intent.getIntExtra(Intent.EXTRA_UID, -1));
                }
                else if (action.equals(Intent.ACTION_PACKAGE_RESTARTED))
                {
                    variables.set(Variables.UID, intent.getIntExtra(Intent.EXTRA_UID, -1));
                }
                else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
                {
                    variables.set(Variables.UID, intent.getIntExtra(Intent.EXTRA_UID, -1));
                    // EXTRA_DATA_REMOVED defaults to true here while the other boolean extras
                    // default to false, so a broadcast without it reports the data as removed.
                    variables.set(Variables.DATA_REMOVED, intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, true));
                    variables.set(Variables.REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
                }
                else if (action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED))
                {
                    variables.set(Variables.UID, intent.getIntExtra(Intent.EXTRA_UID, -1));
                }

                // Returns true only once flows were started for a matching package.
                Trigger.executeFlows(executionContext, this, variables);

                return true;
            }
        }

        // Unlike a device-filtered miss elsewhere, a package the filter rejects also ends here and
        // returns false.
        return false;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean export) throws IOException
    {
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");

        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");

        serializer.startTag("", "enabled");
        serializer.text(String.valueOf(enabled));
        serializer.endTag("", "enabled");

        serializer.startTag("", "broadcast");
        // The raw intent action is stored rather than the label, so saved triggers do not depend
        // on the display language.
        serializer.text(action);
        serializer.endTag("", "broadcast");

        serializer.startTag("", "packageNameFilter");
        serializer.text(packageNameFilter);
        serializer.endTag("", "packageNameFilter");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException
    {
        String currentTag = null;

        // Reads until the closing trigger element or the end of the document, so fields inside a
        // trigger are applied while unknown tags are ignored.
        while (true)
        {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG)
            {
                currentTag = parser.getName();
            }
            else if (eventType == XmlPullParser.TEXT)
            {
                String text = parser.getText();

                // Text outside a known element, such as whitespace between tags, is skipped once
                // currentTag was reset at the previous end tag.
                if (currentTag != null)
                {
                    if ("useDefaultName".equals(currentTag))
                    {
                        useDefaultName = Boolean.parseBoolean(text);
                    }
                    else if ("name".equals(currentTag))
                    {
                        name = text;
                    }
                    else if ("enabled".equals(currentTag))
                    {
                        enabled = Boolean.parseBoolean(text);
                    }
                    else if ("packageNameFilter".equals(currentTag))
                    {
                        packageNameFilter = text;
                    }
                    else if ("broadcast".equals(currentTag))
                    {
                        // The text is taken as is, without checking it against EVENTS. An unknown
                        // action is still returned by getActions; the editor then preselects the
                        // first entry.
                        action = text;
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                if ("trigger".equals(parser.getName()))
                {
                    break;
                }

                // Clears the current tag so text after an end tag is not assigned to the last
                // field.
                currentTag = null;
            }
            else if (eventType == XmlPullParser.END_DOCUMENT)
            {
                // Returns with the fields read so far when the document ends before the closing
                // trigger element.
                break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup viewGroup, Trigger2 triggerSettings)
    {
        // Inflate Layout
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.trigger_app_package_event, viewGroup);

        final Spinner spinner = (Spinner) viewGroup.findViewById(R.id.broadcast_spinner);

        List<String> events = new ArrayList<String>();
        for (PackageEvent event : EVENTS)
        {
            // Labels are added in EVENTS order, which keeps spinner positions equal to EVENTS
            // indexes.
            events.add(LocalizedLabels.getLabel(event.action));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, events);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final TextView apiWarningView = (TextView) viewGroup.findViewById(R.id.api_warning_text_view);

        final EditText packageNameEditText = (EditText) viewGroup.findViewById(R.id.package_name_edit_text);
        Button pickPackageButton = (Button) viewGroup.findViewById(R.id.package_name_button);

        if (triggerSettings instanceof AppPackageEventTrigger)
        {
            AppPackageEventTrigger packageEventTrigger = (AppPackageEventTrigger) triggerSettings;
            // The stored action is found by its label; an action not in EVENTS gives -1 and falls
            // back to the first entry.
            int selectedPosition = events.indexOf(LocalizedLabels.getLabel(packageEventTrigger.action));
            // An action the labels cannot find falls back to position 0, the first event.
            spinner.setSelection(selectedPosition == -1 ? 0 : selectedPosition);
            packageNameEditText.setText(packageEventTrigger.packageNameFilter);
        }
        else
        {
            // A new trigger or one of another type starts with the first event and an empty
            // filter, which matches no package.
            spinner.setSelection(0);
            packageNameEditText.setText("");
        }

        // Spinner positions index EVENTS directly, so the adapter list must keep the same order as
        // EVENTS.
        updateApiWarning(activity, apiWarningView, EVENTS[spinner.getSelectedItemPosition()]);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The name uses the spinner label directly rather than looking the action back up.
                activity.setDefaultName(formatDefaultName(activity,
                        Preconditions.requireNonNull(spinner.getSelectedItem()).toString(),
                        packageNameEditText.getText().toString()));

                // Switching the broadcast recomputes both the default name and whether the API
                // warning is shown.
                updateApiWarning(activity, apiWarningView, EVENTS[spinner.getSelectedItemPosition()]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // do nothing
            }
        });

        packageNameEditText.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Editing the filter text rebuilds the default name from the current spinner label
                // and the new text.
                activity.setDefaultName(formatDefaultName(activity,
                        Preconditions.requireNonNull(spinner.getSelectedItem()).toString(),
                        packageNameEditText.getText().toString()));
            }
        });

        // The picker writes the chosen package into the filter field and may trigger the text
        // watcher.
        AppPicker.setupFilteredMultiPackagePicker(activity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ALL_PACKAGES,
                false, packageNameEditText, pickPackageButton, false);

        // Sets the default name once after the initial selection and text are in place, since the
        // listeners may not fire for that setup.
        activity.setDefaultName(formatDefaultName(activity,
                Preconditions.requireNonNull(spinner.getSelectedItem()).toString(),
                packageNameEditText.getText().toString()));
    }

    /**
     * Shows the warning only when the running device's API level is below the event's minimum. The
     * trigger still saves and registers either way.
     */
    private void updateApiWarning(TriggerActivity activity, TextView apiWarningView, PackageEvent packageEvent)
    {
        // The warning text always names API 14, which is only accurate for the FULLY_REMOVED
        // entry, the one event whose minimum exceeds the older levels.
        if (packageEvent.minApi > Build.VERSION.SDK_INT)
        {
            apiWarningView.setVisibility(View.VISIBLE);
            apiWarningView.setText(activity.getString(R.string.trigger_does_not_work_prior_to_api_version,
                    "4.0 (Ice Cream Sandwich, API 14)"));
        }
        else
        {
            apiWarningView.setVisibility(View.GONE);
        }
    }

    @Override
    public void saveSettingsView(ViewGroup viewGroup)
    {
        // The position is not used here; the label text is matched back to EVENTS instead.
        Spinner spinner = (Spinner) viewGroup.findViewById(R.id.broadcast_spinner);
        String selectedAction = "";
        for (PackageEvent event : EVENTS)
        {
            // The selection is mapped back to an action by comparing localized labels, so two
            // events sharing a label would resolve to the first one, and no match leaves the
            // action empty.
            if (Preconditions.requireNonNull(spinner.getSelectedItem()).equals(LocalizedLabels.getLabel(event.action)))
            {
                selectedAction = event.action;
                // Stops at the first event whose label matches.
                break;
            }
        }
        action = selectedAction;

        EditText packageNameEditText = (EditText) viewGroup.findViewById(R.id.package_name_edit_text);
        // Stored untrimmed, exactly as typed; ListParser decides how spacing between entries is
        // handled.
        packageNameFilter = packageNameEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality also depends on the base fields checked by the superclass, and hashCode follows
        // the same fields.
        if (!super.equals(o)) return false;

        AppPackageEventTrigger that = (AppPackageEventTrigger) o;

        // Actions are compared as raw strings, so two triggers differ only when their stored
        // intent actions differ.
        if (!action.equals(that.action)) return false;
        if (!packageNameFilter.equals(that.packageNameFilter)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + action.hashCode();
        result = 31 * result + packageNameFilter.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher)
    {
        // Searches the raw action string, not its localized label, together with the name and the
        // filter.
        return matcher.matches(getName(), action, packageNameFilter);
    }

    @Override
    public Set<SettingKey> getVariables()
    {
        // Lists the same variables handleIntent sets for the chosen action, so both branches must
        // be kept in step.
        Set<SettingKey> result = super.getVariables();

        // Package name and app label are listed for every action, since handleIntent always sets
        // them.
        result.add(Variables.PACKAGE_NAME);
        result.add(Variables.APP_NAME);

        if (action.equals(Intent.ACTION_PACKAGE_ADDED))
        {
            result.add(Variables.UID);
            result.add(Variables.REPLACING);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_CHANGED))
        {
            result.add(Variables.UID);
            result.add(Variables.CHANGED_COMPONENT_NAME_LIST);
            result.add(Variables.DONT_KILL_APP);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_DATA_CLEARED))
        {
            result.add(Variables.UID);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
        {
            result.add(Variables.UID);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_RESTARTED))
        {
            result.add(Variables.UID);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
        {
            result.add(Variables.UID);
            result.add(Variables.DATA_REMOVED);
            result.add(Variables.REPLACING);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED))
        {
            result.add(Variables.UID);
        }

        return result;
    }

}
