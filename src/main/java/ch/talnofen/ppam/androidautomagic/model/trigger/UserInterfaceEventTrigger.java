package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Trigger that starts its flows when the accessibility service forwards an event whose type,
 * package name and first text item match this trigger's filters. Events arrive as broadcast
 * intents, not directly from the accessibility service.
 */
public class UserInterfaceEventTrigger extends Trigger implements TriggerListener {

    // number of registered triggers per accessibility event type
    public static HashMap<Integer, Integer> registrationCounts = new HashMap<Integer, Integer>();
    private static final Logger logger = Logger.getLogger(UserInterfaceEventTrigger.class.getName());
    private static final String[] actions = new String[]{"ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ACCESSIBILITY_EVENT"};

    /**
     * Defaults below match what buildEditor selects for a new trigger. A field set to null would
     * break equals, hashCode and saveSettings, which dereference these fields.
     */
    private AccessibilityEventType eventType = AccessibilityEventType.TYPE_WINDOW_STATE_CHANGED;

    private String packageNameFilter = "";

    private TextMatchType textMatchType = TextMatchType.CONTAINS_TEXT;

    private String textFilter = "";

    private boolean registered = false;

    /**
     * Compiled in register and cleared in unregister, so it exists only while the trigger is
     * registered. It stays null for CONTAINS_TEXT.
     */
    private Pattern pattern;
    private boolean removeNonPrintableCharacters;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.0 (Ice Cream Sandwich, API 14)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, eventType, packageNameFilter, textMatchType, textFilter);
    }

    /**
     * Takes the values as parameters so the editor can preview a name from unsaved widget values
     * as well as from the saved fields.
     */
    private String buildDisplayName(Context context, AccessibilityEventType eventType, String packageNameFilter, TextMatchType textMatchType, String textFilter) {
        String eventTypeName = LocalizedLabels.getLabel("AccessibilityEventType." + eventType.name());
        final String name;
        // An empty CONTAINS_TEXT filter matches every text, because every string contains "". The
        // filter part is therefore left out of the name.
        if ("".equals(textFilter) && textMatchType == TextMatchType.CONTAINS_TEXT) {
            name = context.getResources().getString(R.string.trigger_user_interface_event_default_name, eventTypeName,
                    packageNameFilter, "");
        } else {
            String filterString = LocalizedLabels.getLabel("TextMatchType." + textMatchType.name()) + " " + textFilter;
            name = context.getResources().getString(R.string.trigger_user_interface_event_default_name, eventTypeName,
                    packageNameFilter, filterString);
        }
        return name;
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Below API 14 the trigger refuses to register. The error is attached to the first flow,
        // if there is one, so it is shown in that flow's context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " this trigger does not work on Android API version < 4.0 (Ice Cream Sandwich, API 14)");
            }

            Flow flow = null;
            if (!getFlows().isEmpty()) {
                flow = getFlows().iterator().next();
            }
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title),
                    actionManagerService.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.0 (Ice Cream Sandwich, API 14)"), flow, -1);
            return false;
        }

        // Compiling here once means a bad glob or regex is reported at registration, not on every
        // event. GLOB uses DOTALL so wildcards also span line breaks in multi-line texts.
        try {
            if (textMatchType == TextMatchType.GLOB) {
                pattern = Pattern.compile(GlobUtils.globToRegex(textFilter), Pattern.DOTALL);
            } else if (textMatchType == TextMatchType.REGEX) {
                pattern = Pattern.compile(textFilter);
            } else {
                pattern = null;
            }
        } catch (Exception e) {
            Flow flow = null;
            if (!getFlows().isEmpty()) {
                flow = getFlows().iterator().next();
            }
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title),
                    actionManagerService.getString(R.string.invalid_pattern, textFilter),
                    flow, -1);
            return false;
        }

        // An event type with no entry yet starts at 0.
        Integer registrationCount = Preconditions.firstNonNull(registrationCounts.get(eventType.getValue()), 0);
        registrationCounts.put(eventType.getValue(), registrationCount + 1);

        actionManagerService.addTriggerListener((TriggerListener) this);
        // Set only after the count has been raised and the listener added, so unregister undoes
        // exactly what succeeded here.
        registered = true;

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // The flag keeps a repeated unregister, or one after a failed register, from lowering the
        // count of another trigger with the same event type.
        if (registered) {
            actionManagerService.removeTriggerListener((TriggerListener) this);
            registered = false;

            Integer registrationCount = Preconditions.firstNonNull(registrationCounts.get(eventType.getValue()), 0);
            // Clamped at 0 so the count never goes negative, even if the map was changed
            // elsewhere.
            if (registrationCount > 0) {
                registrationCount --;
            } else {
                registrationCount = 0;
            }
            registrationCounts.put(eventType.getValue(), registrationCount);

            pattern = null;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver,
                                 Intent intent) {
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ACCESSIBILITY_EVENT".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            // Below API 14 the intent is ignored even when the trigger is enabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return false;
            }

            return processEvent(actionManagerService, intent);
        }
        return false;
    }

    /**
     * Returns true for a missing event or a different event type. It returns false once the event
     * has been matched against the filters, whether or not flows ran.
     */
    private boolean processEvent(ActionManagerService actionManagerService, Intent intent) {
        AccessibilityEvent event = intent.getParcelableExtra("accessibility_event");

        if (event == null) {
            return true;
        }

        // Compares platform type values, so one event type's broadcasts never reach triggers set
        // up for another type.
        if (eventType.getValue() != event.getEventType()) {
            return true;
        }

        CharSequence packageNameCharSequence = event.getPackageName();
        String packageName = packageNameCharSequence == null ? "" : packageNameCharSequence.toString();

        // Only the first text item is matched and published. A null first item is treated as "".
        List<CharSequence> textList = event.getText();
        String text;
        if (!textList.isEmpty()) {
            text = Preconditions.firstNonNull(textList.get(0), "").toString();
        } else {
            text = "";
        }

        // Stripping happens before matching, so the filters and the published text both see the
        // stripped form.
        if (removeNonPrintableCharacters) {
            text = StringUtils.stripControlChars(text);
        }

        boolean packageNameMatches = false;
        // The filter is a list of globs; the package matches if any one glob matches the whole
        // name. A missing package name is matched as "".
        for (String packageNameGlobFilter : ListParser.parseLine(packageNameFilter)) {
            if (packageName.matches(GlobUtils.globToRegex(packageNameGlobFilter))) {
                packageNameMatches = true;
                break;
            }
        }

        // CONTAINS_TEXT is a substring test. GLOB and REGEX must match the whole text, because
        // matches() is used, not find(). For example the regex "abc" does not match "xabcx". If
        // pattern is null, a GLOB or REGEX trigger never matches.
        boolean textMatches = (textMatchType == TextMatchType.CONTAINS_TEXT && text.contains(textFilter))
                || (textMatchType != TextMatchType.CONTAINS_TEXT && pattern != null && pattern.matcher(text).matches());

        if (packageNameMatches && textMatches) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            // Bounds and label are read before source is recycled. Reading a node after recycle()
            // is not allowed.
            AccessibilityNodeInfo source = event.getSource();
            ArrayList<Integer> eventSourceBounds = null;
            if (source != null) {
                Rect rect = new Rect();
                source.getBoundsInScreen(rect);
                // Stored as left, top, width, height. For example a Rect(10, 20, 110, 70) gives
                // [10, 20, 100, 50]. It stays null when the event has no source node.
                eventSourceBounds = new ArrayList<Integer>(Arrays.asList(rect.left, rect.top, rect.width(), rect.height()));
            }

            String labelText = null;
            // getLabeledBy exists only from API 17. On older versions the label variable is null.
            if (source != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                labelText = getLabelText(source);
            }

            if (source != null) {
                source.recycle();
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);

            // Each run gets its own variables, built on top of the globals. The keys set here are
            // the ones listed in getRequiredProperties.
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
            variables.set(Variables.EVENT_TYPE, event.getEventType());
            variables.set(Variables.CONTENT_DESCRIPTION, event.getContentDescription());
            variables.set(Variables.PACKAGE_NAME, packageName);
            variables.set(Variables.SOURCE_CLASS_NAME, event.getClassName());
            variables.set(Variables.SOURCE_BOUNDS, eventSourceBounds);
            variables.set(Variables.TEXT, text);
            variables.set(Variables.LABEL, labelText);
            variables.set(Variables.ENABLED, event.isEnabled());
            variables.set(Variables.CHECKED, event.isChecked());
            variables.set(Variables.FULLSCREEN, event.isFullScreen());
            variables.set(Variables.PASSWORD, event.isPassword());
            variables.set(Variables.SCROLLABLE, event.isScrollable());
            variables.set(Variables.SCROLL_X, event.getScrollX());
            variables.set(Variables.SCROLL_Y, event.getScrollY());
            variables.set(Variables.FROM_INDEX, event.getFromIndex());
            variables.set(Variables.TO_INDEX, event.getToIndex());
            variables.set(Variables.ITEM_COUNT, event.getItemCount());
            variables.set(Variables.CURRENT_ITEM_INDEX, event.getCurrentItemIndex());
            variables.set(Variables.ADDED_COUNT, event.getAddedCount());
            variables.set(Variables.REMOVED_COUNT, event.getRemovedCount());
            variables.set(Variables.BEFORE_TEXT, event.getBeforeText());
            variables.set(Variables.APP_NAME, ComponentLabels.getApplicationLabel(actionManagerService, packageName));

            Trigger.executeFlows(executionContext, this, variables);
        }
        return false;
    }

    /**
     * Returns null when there is no label node or the label has no text. The label node is
     * recycled after its text is copied.
     */
    private String getLabelText(AccessibilityNodeInfo source) {
        String labelText;
        AccessibilityNodeInfo labelNodeInfo = source.getLabeledBy();
        if (labelNodeInfo != null) {
            CharSequence labelCharSequence = labelNodeInfo.getText();
            labelText = labelCharSequence != null ? labelCharSequence.toString() : null;
            labelNodeInfo.recycle();
        } else {
            labelText = null;
        }
        return labelText;
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forImportExport) throws IOException {
        // Enums are stored by name, not ordinal, so reordering enum constants keeps saved triggers
        // loadable. Element names must stay in sync with loadSettings.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "accessibilityEventType").text(eventType.name()).endTag("", "accessibilityEventType");
        serializer.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
        serializer.startTag("", "textMatchType").text(textMatchType.name()).endTag("", "textMatchType");
        serializer.startTag("", "textFilter").text(textFilter).endTag("", "textFilter");
        serializer.startTag("", "removeNonPrintableCharacters").text(String.valueOf(removeNonPrintableCharacters)).endTag("", "removeNonPrintableCharacters");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads up to the closing "trigger" tag or the end of the document. Text is assigned to
        // the most recently opened element.
        String currentTagName = null;
        while (true) {
            // This local shadows the field, which is why the field is written as this.eventType
            // below.
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no setting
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
                        } else if ("accessibilityEventType".equals(currentTagName)) {
                            // An unknown event type name is logged and the previous value kept, so
                            // loading goes on.
                            try {
                                this.eventType = AccessibilityEventType.valueOf(text);
                            } catch (IllegalArgumentException e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Unsupported accessibilityEventType type: " + text, e);
                                }
                            }
                        } else if ("packageNameFilter".equals(currentTagName)) {
                            packageNameFilter = text;
                        } else if ("textMatchType".equals(currentTagName)) {
                            // An unknown name here throws IllegalArgumentException out of
                            // loadSettings.
                            this.textMatchType = TextMatchType.valueOf(text);
                        } else if ("textFilter".equals(currentTagName)) {
                            textFilter = text;
                        } else if ("removeNonPrintableCharacters".equals(currentTagName)) {
                            removeNonPrintableCharacters = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Spinner positions map to enum ordinals in both directions. The spinners must list the
     * constants in declaration order, or selections read back the wrong constant.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 currentSettings) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_user_interface_event, parent);

        final TextView enableAccessibilityTextView = (TextView) parent.findViewById(R.id.enable_accessibility_text_view);
        final Button pickUiEventButton = (Button) parent.findViewById(R.id.pick_ui_event_button);

        final Spinner eventTypeSpinner = (Spinner) parent.findViewById(R.id.accessibility_event_type_spinner);
        SpinnerUtils.populateEnumSpinner(triggerActivity, eventTypeSpinner, "AccessibilityEventType.", AccessibilityEventType.class);

        final EditText packageNameEditText = (EditText) parent.findViewById(R.id.package_name_edit_text);
        final Button packageNameButton = (Button) parent.findViewById(R.id.package_name_button);

        final Spinner textMatchTypeSpinner = (Spinner) parent.findViewById(R.id.text_match_type_spinner);
        SpinnerUtils.populateEnumSpinner(triggerActivity, textMatchTypeSpinner, "TextMatchType.", TextMatchType.class);

        final EditText textEditText = (EditText) parent.findViewById(R.id.text_edit_text);

        final CheckBox removeNonPrintableCharactersCheckBox =  (CheckBox) parent.findViewById(R.id.remove_non_printable_characters_check_box);

        // Any other settings type, including null, falls back to the same defaults as a new
        // trigger.
        if (currentSettings instanceof UserInterfaceEventTrigger) {
            UserInterfaceEventTrigger uiEventTrigger = (UserInterfaceEventTrigger) currentSettings;

            eventTypeSpinner.setSelection(uiEventTrigger.eventType.ordinal());
            packageNameEditText.setText(uiEventTrigger.packageNameFilter);
            textMatchTypeSpinner.setSelection(uiEventTrigger.textMatchType.ordinal());
            textEditText.setText(uiEventTrigger.textFilter);
            removeNonPrintableCharactersCheckBox.setChecked(uiEventTrigger.removeNonPrintableCharacters);
        } else {
            eventTypeSpinner.setSelection(AccessibilityEventType.TYPE_WINDOW_STATE_CHANGED.ordinal());
            packageNameEditText.setText("");
            textMatchTypeSpinner.setSelection(TextMatchType.CONTAINS_TEXT.ordinal());
            textEditText.setText("");
            removeNonPrintableCharactersCheckBox.setChecked(false);
        }

        // Event picking needs the running accessibility service, so the hint and the pick button
        // are toggled together. refreshStatus repeats this after returning from the settings
        // screen.
        enableAccessibilityTextView.setVisibility(AccessibilityService.isRunning() ? View.GONE : View.VISIBLE);

        pickUiEventButton.setEnabled(AccessibilityService.isRunning());

        enableAccessibilityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 brings control back through refreshStatus, which updates the hint
                // and the button.
                ActivityLauncher.startActivityForResultSafely(triggerActivity, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            }
        });

        // Each of the three listeners below rebuilds the default name from all current widget
        // values, not only from the one that changed.
        eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String name = buildDisplayName(triggerActivity, AccessibilityEventType.values()[eventTypeSpinner.getSelectedItemPosition()],
                        packageNameEditText.getText().toString(),
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        textEditText.getText().toString());
                triggerActivity.setDefaultName(name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here
            }
        });

        textMatchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String name = buildDisplayName(triggerActivity, AccessibilityEventType.values()[eventTypeSpinner.getSelectedItemPosition()],
                        packageNameEditText.getText().toString(),
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        textEditText.getText().toString());
                triggerActivity.setDefaultName(name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here
            }
        });

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String name = buildDisplayName(triggerActivity, AccessibilityEventType.values()[eventTypeSpinner.getSelectedItemPosition()],
                        packageNameEditText.getText().toString(),
                        TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                        textEditText.getText().toString());
                triggerActivity.setDefaultName(name);
            }
        };

        packageNameEditText.addTextChangedListener(textWatcher);
        textEditText.addTextChangedListener(textWatcher);

        AppPicker.setupFilteredMultiPackagePicker(triggerActivity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ALL_PACKAGES,
                false, packageNameEditText, packageNameButton, false);

        pickUiEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the service instance is gone, even though the button was
                // enabled earlier.
                AccessibilityService accessibilityService = AccessibilityService.instance;
                if (accessibilityService != null) {
                    final HashMap<Integer, AccessibilityEventType> typeMap = new HashMap<Integer, AccessibilityEventType>();
                    for (AccessibilityEventType eventType : AccessibilityEventType.values()) {
                        typeMap.put(eventType.getValue(), eventType);
                    }

                    // Copied before reversing so the service's own list is not reordered.
                    final List<AccessibilityService.RecentEvent> recentAccessibilityEvents = new ArrayList<AccessibilityService.RecentEvent>(accessibilityService.getRecentEvents());
                    Collections.reverse(recentAccessibilityEvents);
                    final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();

                    Iterator<AccessibilityService.RecentEvent> iterator = recentAccessibilityEvents.iterator();
                    while (iterator.hasNext()) {
                        AccessibilityService.RecentEvent event = iterator.next();

                        String eventTime = DateUtils.getRelativeDateTimeString(triggerActivity, event.getTime(),
                                DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();

                        // Events of types this trigger does not support are removed from the list
                        // as well as skipped. This keeps list indexes aligned with the labels,
                        // which onItemChosen relies on.
                        AccessibilityEventType eventType = typeMap.get(event.getEventType());
                        if (eventType == null) {
                            iterator.remove();
                            continue;
                        }

                        SpannableString label = new SpannableString(eventTime + "\n"
                                + FormatUtils.toNonBreakingSpaces(triggerActivity.getString(R.string.event_type_label) + ": ")
                                + LocalizedLabels.getLabel("AccessibilityEventType." + eventType.name()) + "\n"
                                + FormatUtils.toNonBreakingSpaces(triggerActivity.getString(R.string.package_name_label) + ": ")
                                + event.getPackageName() + "\n" +
                                FormatUtils.toNonBreakingSpaces(triggerActivity.getString(R.string.text_label) + ": ")
                                + event.getText());
                        // Only the leading time line is bold.
                        label.setSpan(new StyleSpan(Typeface.BOLD), 0, eventTime.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        labels.add(label);
                    }
                    SelectionDialogs.showCharSequenceSingleSelectDialog(triggerActivity,
                            new SelectionDialogs.ItemChoiceListener() {
                                @Override
                                public void onItemChosen(String option) {
                                    // The choice is matched by label text. If two labels are
                                    // identical, the first one is used.
                                    for (int i = 0; i < labels.size(); i++) {
                                        CharSequence label = labels.get(i);
                                        if (label.toString().equals(option)) {
                                            AccessibilityService.RecentEvent event = recentAccessibilityEvents.get(i);
                                            // Never null here, because unsupported types were
                                            // removed above.
                                            eventTypeSpinner.setSelection(typeMap.get(event.getEventType()).ordinal());
                                            packageNameEditText.setText(event.getPackageName());
                                            // The text is filled in as a plain substring filter,
                                            // so regex or glob metacharacters in it need no
                                            // escaping.
                                            textMatchTypeSpinner.setSelection(TextMatchType.CONTAINS_TEXT.ordinal());
                                            textEditText.setText(event.getText());
                                            break;
                                        }
                                    }
                                }
                            }, triggerActivity.getString(R.string.recent_events), labels, false, "");
                }
            }
        });

        // Sets the initial default name once the widgets hold their starting values.
        String name = buildDisplayName(triggerActivity, AccessibilityEventType.values()[eventTypeSpinner.getSelectedItemPosition()],
                packageNameEditText.getText().toString(),
                TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()],
                textEditText.getText().toString());
        triggerActivity.setDefaultName(name);
    }

    @Override
    public void handleActivityResult(TriggerActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        TextView enableAccessibilityTextView = (TextView) parent.findViewById(R.id.enable_accessibility_text_view);
        enableAccessibilityTextView.setVisibility(AccessibilityService.isRunning() ? View.GONE : View.VISIBLE);

        Button pickUiEventButton = (Button) parent.findViewById(R.id.pick_ui_event_button);
        pickUiEventButton.setEnabled(AccessibilityService.isRunning());
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        final Spinner eventTypeSpinner = (Spinner) parent.findViewById(R.id.accessibility_event_type_spinner);
        // Reads values by spinner position, so this depends on the same ordinal order as
        // buildEditor.
        eventType = AccessibilityEventType.values()[eventTypeSpinner.getSelectedItemPosition()];

        final EditText packageNameEditText = (EditText) parent.findViewById(R.id.package_name_edit_text);
        packageNameFilter = packageNameEditText.getText().toString();

        final Spinner textMatchTypeSpinner = (Spinner) parent.findViewById(R.id.text_match_type_spinner);
        textMatchType = TextMatchType.values()[textMatchTypeSpinner.getSelectedItemPosition()];

        final EditText textEditText = (EditText) parent.findViewById(R.id.text_edit_text);
        textFilter = textEditText.getText().toString();

        final CheckBox removeNonPrintableCharactersCheckBox =  (CheckBox) parent.findViewById(R.id.remove_non_printable_characters_check_box);
        removeNonPrintableCharacters = removeNonPrintableCharactersCheckBox.isChecked();
    }

    /**
     * Compares the same fields that hashCode combines, so equal triggers have equal hashes.
     */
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

        UserInterfaceEventTrigger eventTrigger = (UserInterfaceEventTrigger) o;

        if (removeNonPrintableCharacters != eventTrigger.removeNonPrintableCharacters) {
            return false;
        }
        if (eventType != eventTrigger.eventType) {
            return false;
        }
        if (!packageNameFilter.equals(eventTrigger.packageNameFilter)) {
            return false;
        }
        if (textMatchType != eventTrigger.textMatchType) {
            return false;
        }
        return textFilter.equals(eventTrigger.textFilter);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + eventType.hashCode();
        result = 31 * result + packageNameFilter.hashCode();
        result = 31 * result + textMatchType.hashCode();
        result = 31 * result + textFilter.hashCode();
        result = 31 * result + (removeNonPrintableCharacters ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), packageNameFilter, textFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> properties = super.getVariables();
        properties.add(Variables.EVENT_TYPE);
        properties.add(Variables.CONTENT_DESCRIPTION);
        properties.add(Variables.PACKAGE_NAME);
        properties.add(Variables.SOURCE_CLASS_NAME);
        properties.add(Variables.SOURCE_BOUNDS);
        properties.add(Variables.TEXT);
        properties.add(Variables.LABEL);
        properties.add(Variables.ENABLED);
        properties.add(Variables.CHECKED);
        properties.add(Variables.FULLSCREEN);
        properties.add(Variables.PASSWORD);
        properties.add(Variables.SCROLLABLE);
        properties.add(Variables.SCROLL_X);
        properties.add(Variables.SCROLL_Y);
        properties.add(Variables.FROM_INDEX);
        properties.add(Variables.TO_INDEX);
        properties.add(Variables.ITEM_COUNT);
        properties.add(Variables.CURRENT_ITEM_INDEX);
        properties.add(Variables.ADDED_COUNT);
        properties.add(Variables.REMOVED_COUNT);
        properties.add(Variables.BEFORE_TEXT);
        properties.add(Variables.APP_NAME);
        return properties;
    }

    /**
     * getValue holds the platform event type constant, which is matched against incoming events
     * and used as the key in registrationCounts. The name is what gets persisted, and the ordinal
     * is the spinner position.
     */
    private static enum AccessibilityEventType {
        TYPE_WINDOW_STATE_CHANGED(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED),
        TYPE_VIEW_CLICKED(AccessibilityEvent.TYPE_VIEW_CLICKED),
        TYPE_VIEW_LONG_CLICKED(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED),
        TYPE_VIEW_SELECTED(AccessibilityEvent.TYPE_VIEW_SELECTED),
        TYPE_VIEW_FOCUSED(AccessibilityEvent.TYPE_VIEW_FOCUSED),
        TYPE_VIEW_SCROLLED(AccessibilityEvent.TYPE_VIEW_SCROLLED),
        TYPE_VIEW_TEXT_CHANGED(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED),
        TYPE_VIEW_TEXT_SELECTION_CHANGED(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED),
        TYPE_ANNOUNCEMENT(AccessibilityEvent.TYPE_ANNOUNCEMENT);

        private int value;

        private AccessibilityEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Persisted by name and shown by ordinal. Adding a constant means updating the labels and the
     * match logic in processEvent.
     */
    private static enum TextMatchType {
        CONTAINS_TEXT,
        GLOB,
        REGEX
    }


}
