/*
 * Watches one category of Android settings (system, secure or global) through a content observer
 * and runs this trigger's flows once for every setting whose value differs from the previous
 * snapshot. register stores the current values of the matching settings in lastValues and then
 * registers the observer. Each observer callback re-reads the values, compares them with
 * lastValues, replaces the snapshot and executes flows with the old value, the new value and the
 * setting name as variables. unregister removes the observer. The remaining methods save the three
 * parameters to XML, read them back, and bind them to the editor views.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.Comparators;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A trigger which registers itself as content observer on a system, secure or global setting. When such a setting changes this trigger
 * fires.<br>
 * <br>
 * Parameters:
 * <table>
 * <tr>
 * <td>Category</td>
 * <td>Should be one of the {@link EventScope} values. Defines which settings should be monitored.</td>
 * </tr>
 * <tr>
 * <td>Setting name</td>
 * <td>Defines the name of the setting variable which should be monitored. Could be an exact or a wildcard name.</td>
 * </tr>
 * <tr>
 * <td>Variable</td>
 * <td>The name of the variable which should receive the new setting value.</td>
 * </tr>
 * </table>
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class SystemSettingChangedTrigger extends Trigger {

    private static final Logger logger = Logger.getLogger(SystemSettingChangedTrigger.class.getName());

    /**
     * Snapshot from the last read, keyed by setting name. It is replaced as a whole in register
     * and in every enabled notifyChange. A value may be null when a named setting does not exist,
     * because the Settings getString methods return null for unknown names.
     */
    private Map<String, String> lastValues = new TreeMap<>();

    /**
     * Non-null only between register and unregister.
     */
    private ContentObserver settingObserver;
    private EventScope category = EventScope.SYSTEM;
    private String settingName = "";
    /**
     * The flow also receives the previous value under this name with an "old_" prefix, for example
     * "old_" + the default key.
     */
    private String variableName = Variables.SETTING_VALUE.getKey();

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, category, settingName, variableName);
    }

    /**
     * The category label is looked up under "SettingCategory." plus the enum constant name, for
     * example "SettingCategory.SECURE". The same key prefix is used for the spinner entries and
     * the log line in register.
     */
    private String buildName(Context context, EventScope category, String settingName, String variableName) {
        return context.getString(R.string.trigger_system_setting_changed_default_name, LocalizedLabels.getLabel("SettingCategory." + category.name()), settingName);
    }

    @Override
    public boolean register(final ActionManagerService service) {
        // Global settings need API 17. Returning false here leaves no observer registered and
        // leaves lastValues unchanged, so notifyChange is never reached for this trigger.
        if (category == EventScope.GLOBAL && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(this) + " Could not register HTTP server, global settings are only available on Android 4.2+");
            }
            service.showNotification(service.getString(R.string.error_title), service.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"), null, -1);
            return false;
        }

        // Takes the baseline snapshot. A name containing a wildcard loads every row of the
        // category table and keeps the names accepted by GlobUtils. An exact name yields exactly
        // one entry, even when its value is null, so later diffs always compare that key.
        switch (category) {
            case SYSTEM:
                Map<String, String> values = new TreeMap<>();
                if (GlobUtils.containsWildcard(settingName)) {
                    loadSettings(service, Settings.System.CONTENT_URI, values);
                } else {
                    values.put(settingName, Settings.System.getString(service.getContentResolver(), settingName));
                }
                lastValues = values;
                break;
            case SECURE:
                values = new TreeMap<>();
                if (GlobUtils.containsWildcard(settingName)) {
                    loadSettings(service, Settings.Secure.CONTENT_URI, values);
                } else {
                    values.put(settingName, Settings.Secure.getString(service.getContentResolver(), settingName));
                }
                lastValues = values;
                break;
            case GLOBAL:
                values = new TreeMap<>();
                if (GlobUtils.containsWildcard(settingName)) {
                    loadSettings(service, Uri.parse("content://settings/global"), values);
                } else {
                    values.put(settingName, getGlobalSetting(settingName, service));
                }
                lastValues = values;
                break;
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(this) + " Setting " + LocalizedLabels.getLabel("SettingCategory." + category.name()) + " '" + settingName + "' contains '" + lastValues + "'.");
        }

        // The no-argument Handler binds to the calling thread's Looper, so register must run on a
        // thread that has one. Both onChange overloads ignore the URI. Any change in the category
        // therefore causes a full re-read and diff, and the diff decides whether anything relevant
        // changed.
        settingObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                notifyChange(service);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notifyChange(service);
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }
        };

        // notifyForDescendants is true, so a change to any single setting row under the category
        // URI reaches the observer, not only a change to the table URI itself.
        switch (category) {
            case SYSTEM:
                service.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingObserver);
                break;
            case SECURE:
                service.getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, settingObserver);
                break;
            case GLOBAL:
                service.getContentResolver().registerContentObserver(getGlobalContentUri(), true, settingObserver);
                break;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Fills values with the rows whose names match the settingName field, not a parameter. Columns
     * 0 and 1 are name and value because of the projection. A null cursor or an empty table leaves
     * values untouched. The finally block closes the cursor even when the loop throws.
     */
    private void loadSettings(ActionManagerService service, Uri uri, Map<String, String> values) {
        Cursor c = service.getContentResolver().query(uri, new String[]{"name", "value"}, null, null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        String name = c.getString(0);

                        if (GlobUtils.matchesAnyGlob(name, settingName)) {
                            values.put(name, c.getString(1));
                        }

                        c.moveToNext();
                    }
                }
            }
        } finally {
            CursorUtils.closeQuietly(c);
        }
    }

    /**
     * Settings.Global exists only from API 17. register calls this method only after its version
     * check has passed for GLOBAL.
     */
    private String getGlobalSetting(String settingName, ActionManagerService service) {
        return Settings.Global.getString(service.getContentResolver(), settingName);
    }

    private Uri getGlobalContentUri() {
        return Settings.Global.CONTENT_URI;
    }

    /**
     * Runs on the observer's handler thread for every change in the category.
     */
    private void notifyChange(ActionManagerService service) {
        // When the trigger is disabled, this returns before lastValues is updated. The next
        // enabled callback then diffs against the older snapshot and reports changes made while
        // the trigger was disabled.
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        Map<String, String> newValues = new TreeMap<>();

        switch (category) {
            case SYSTEM:
                newValues = new TreeMap<>();
                if (GlobUtils.containsWildcard(settingName)) {
                    loadSettings(service, Settings.System.CONTENT_URI, newValues);
                } else {
                    newValues.put(settingName, Settings.System.getString(service.getContentResolver(), settingName));
                }
                break;
            case SECURE:
                newValues = new TreeMap<>();
                if (GlobUtils.containsWildcard(settingName)) {
                    loadSettings(service, Settings.Secure.CONTENT_URI, newValues);
                } else {
                    newValues.put(settingName, Settings.Secure.getString(service.getContentResolver(), settingName));
                }
                break;
            case GLOBAL:
                newValues = new TreeMap<>();
                if (GlobUtils.containsWildcard(settingName)) {
                    loadSettings(service, Uri.parse("content://settings/global"), newValues);
                } else {
                    newValues.put(settingName, getGlobalSetting(settingName, service));
                }
                break;
        }

        // The diff must use the old snapshot before it is replaced. If the two steps were swapped,
        // every comparison would be against itself and nothing would fire.
        Map<String, Pair<String, String>> changedValues = diffSettings(lastValues, newValues);
        lastValues = newValues;

        // Each changed key gets its own ExecutionContext and Variables. Example: variableName
        // "setting_value" and a value going from "100" to "150" set old_setting_value="100",
        // setting_value="150" and the setting-name variable to the key. Flows run once per key, in
        // key order because the map is a TreeMap.
        for (Map.Entry<String, Pair<String, String>> changeEntry : changedValues.entrySet()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " setting " + category + " changed from " + changeEntry.getValue().getFirst() + " to " + changeEntry.getValue().getSecond() + ", executing flows");
            }
            ExecutionContext executionContext = new ExecutionContext(service);
            Variables variables = new Variables(service.getGlobalVariables(), this);
            variables.set("old_" + variableName, changeEntry.getValue().getFirst());
            variables.set(variableName, changeEntry.getValue().getSecond());
            variables.set(Variables.SETTING_NAME, changeEntry.getKey());
            Trigger.executeFlows(executionContext, this, variables);
        }
    }

    /**
     * Builds key -> (old, new) for every difference. Keys present in current are compared with
     * Comparators.equal, and a key absent from last yields (null, new). Keys that exist only in
     * last are added as (old, null). Example: last {a=1, b=2}, current {a=1, c=3} gives
     * {b=(2,null), c=(null,3)}.
     */
    private Map<String, Pair<String, String>> diffSettings(Map<String, String> last, Map<String, String> current) {
        Map<String, Pair<String, String>> result = new TreeMap<>();

        for (Map.Entry<String, String> curEntry : current.entrySet()) {
            String curValue = curEntry.getValue();
            String lastValue = last.get(curEntry.getKey());

            if (!Comparators.equal(lastValue, curValue)) {
                result.put(curEntry.getKey(), new Pair<>(lastValue, curValue));
            }
        }

        // Only wildcard snapshots can lose keys here. An exact name is always put into both maps,
        // so a value that becomes null there is caught by the first loop.
        Set<String> illegallyRemoved = new HashSet<>(last.keySet());
        illegallyRemoved.removeAll(current.keySet());
        for (String entry : illegallyRemoved) {
            result.put(entry, new Pair<>(last.get(entry), null));
        }

        return result;
    }

    @Override
    public void unregister(ActionManagerService service) {
        // The null check and the reset make a second call, or a call after a failed register, do
        // nothing except log.
        if (settingObserver != null) {
            service.getContentResolver().unregisterContentObserver(settingObserver);
            settingObserver = null;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Writes the common trigger fields, then the three parameters. The category is written by enum
     * name, and readXml parses the same tag names back.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean showReferencingActionsFoldersAndFlows) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        serializer.startTag("", "settingCategory").text(category.name()).endTag("", "settingCategory");
        serializer.startTag("", "settingName").text(settingName).endTag("", "settingName");
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    }

    /**
     * Reads events until the closing "trigger" tag or the end of the document. Text is assigned to
     * the field of the most recent start tag. Because END_TAG resets currentTagName, whitespace
     * between elements is ignored. An element with no text produces no TEXT event, so its field
     * keeps its default. Unknown tags are skipped.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTagName = null;
        while (true) {
            int type = parser.next();

            switch (type) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    currentTagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("enabled".equals(currentTagName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("settingCategory".equals(currentTagName)) {
                            // EventScope.valueOf throws IllegalArgumentException for a name that
                            // is not a constant, which aborts the read.
                            category = EventScope.valueOf(text);
                        } else if ("settingName".equals(currentTagName)) {
                            settingName = text;
                        } else if ("variable".equals(currentTagName)) {
                            variableName = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity editor, ViewGroup baseLayout, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) editor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_system_setting_changed, baseLayout);

        final Spinner categorySpinner = (Spinner) baseLayout.findViewById(R.id.setting_category_spinner);
        final EditText settingNameEdit = (EditText) baseLayout.findViewById(R.id.setting_name_edit_text);
        final Button settingNamePickerButton = (Button) baseLayout.findViewById(R.id.setting_name_picker_button);
        final EditText variableEdit = (EditText) baseLayout.findViewById(R.id.variable_edit_text);

        // Spinner positions are used throughout as EventScope ordinals, both with
        // setSelection(ordinal) here and with values()[position] in the listeners and in
        // saveSettingsView.
        SpinnerUtils.populateEnumSpinner(editor, categorySpinner, "SettingCategory.", EventScope.class);
        // A trigger of this class supplies its current parameters. Any other value, including
        // null, gets the same defaults as the field initializers.
        if (trigger instanceof SystemSettingChangedTrigger) {

            SystemSettingChangedTrigger sequenceTrigger = (SystemSettingChangedTrigger) trigger;
            categorySpinner.setSelection(sequenceTrigger.category.ordinal());
            settingNameEdit.setText(sequenceTrigger.settingName);
            variableEdit.setText(sequenceTrigger.variableName);
        } else {
            categorySpinner.setSelection(EventScope.SYSTEM.ordinal());
            settingNameEdit.setText("");
            variableEdit.setText(Variables.SETTING_VALUE.getKey());
        }

        // selectedPosition is captured after the initial setSelection. The selection callback that
        // Android delivers once the layout is shown therefore sees no change and does not clear
        // the loaded setting name. Only a real category switch clears it.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            int selectedPosition = categorySpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPosition != categorySpinner.getSelectedItemPosition()) {
                    selectedPosition = categorySpinner.getSelectedItemPosition();
                    // Clearing the text also fires the text watcher. The explicit setDefaultName
                    // below then recomputes the name with the new category.
                    settingNameEdit.setText("");
                    editor.setDefaultName(buildName(editor, EventScope.values()[categorySpinner.getSelectedItemPosition()], settingNameEdit.getText().toString(), EditTextValidator.validateVariableName(variableEdit, false)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // One watcher is shared by both edit texts, and every edit rebuilds the suggested default
        // name from the current spinner position and texts.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                editor.setDefaultName(buildName(editor, EventScope.values()[categorySpinner.getSelectedItemPosition()], settingNameEdit.getText().toString(), EditTextValidator.validateVariableName(variableEdit, false)));
            }
        };

        settingNameEdit.addTextChangedListener(textWatcher);
        variableEdit.addTextChangedListener(textWatcher);

        // Lets the user pick an existing setting name of the chosen category. This is only
        // possible for GLOBAL on API 17 or later; otherwise a toast is shown.
        settingNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver contentResolver = editor.getContentResolver();

                // This initial value is overwritten by every case of the switch. Only the GLOBAL
                // case on an older API ends with null.
                Uri contentUri = Settings.System.CONTENT_URI;
                EventScope category = EventScope.values()[categorySpinner.getSelectedItemPosition()];
                switch (category) {
                    case SYSTEM:
                        contentUri = Settings.System.CONTENT_URI;
                        break;
                    case SECURE:
                        contentUri = Settings.Secure.CONTENT_URI;
                        break;
                    case GLOBAL:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            contentUri = Uri.parse("content://settings/global");
                        } else {
                            contentUri = null;
                        }
                        break;
                }

                if (contentUri == null) {
                    Toast.makeText(editor, editor.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"), Toast.LENGTH_LONG).show();
                } else {
                    TreeMap<String, String> settings = new TreeMap<String, String>();
                    // With a null projection, all columns are returned. Column 1 is read as the
                    // setting name and column 2 as its value. The TreeMap sorts the dialog entries
                    // by name and keeps one entry per name.
                    Cursor c = contentResolver.query(contentUri, null, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            while (!c.isAfterLast()) {
                                String key = c.getString(1);
                                String value = c.getString(2);
                                settings.put(key, value);

                                c.moveToNext();
                            }
                        }
                        c.close();
                    }
                    SelectionDialogs.showMapSingleChoiceDialog(editor, new SelectionDialogs.ItemChoiceListener() {
                        @Override
                        public void onItemChosen(String itemName) {
                            // Setting the text fires the shared watcher, so the default name
                            // follows the pick.
                            settingNameEdit.setText(itemName);
                        }
                    }, editor.getString(R.string.setting), settings, settingNameEdit.getText().toString());
                }
            }
        });

        editor.setDefaultName(buildName(editor, EventScope.values()[categorySpinner.getSelectedItemPosition()], settingNameEdit.getText().toString(), EditTextValidator.validateVariableName(variableEdit, true)));
    }

    /**
     * Copies the views back into the fields without validation. An empty setting name or variable
     * name is stored as typed.
     */
    @Override
    public void saveSettingsView(ViewGroup baseLayout) {
        Spinner categorySpinner = (Spinner) baseLayout.findViewById(R.id.setting_category_spinner);
        EditText settingNameEdit = (EditText) baseLayout.findViewById(R.id.setting_name_edit_text);
        EditText variableEdit = (EditText) baseLayout.findViewById(R.id.variable_edit_text);

        category = EventScope.values()[categorySpinner.getSelectedItemPosition()];
        settingName = settingNameEdit.getText().toString();
        variableName = variableEdit.getText().toString();
    }

    /**
     * Compares the common trigger state plus the three parameters. lastValues and settingObserver
     * are runtime state and are left out, so registering does not change equality. hashCode uses
     * the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SystemSettingChangedTrigger that = (SystemSettingChangedTrigger) o;

        if (category != that.category) return false;
        if (!settingName.equals(that.settingName)) return false;
        if (!variableName.equals(that.variableName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + category.hashCode();
        result = 31 * result + settingName.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    /**
     * A filter matches on the trigger name, the setting name pattern or the variable name.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), settingName, variableName);
    }

    /**
     * Declares the three variables that notifyChange sets. The "old_" variant and the value
     * variable follow the configured variableName.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> result = super.getVariables();

        result.add(new SettingKey("old_" + variableName, SettingKey.ValueType.STRING));
        result.add(new SettingKey(variableName, SettingKey.ValueType.STRING));
        result.add(Variables.SETTING_NAME);

        return result;
    }
}
