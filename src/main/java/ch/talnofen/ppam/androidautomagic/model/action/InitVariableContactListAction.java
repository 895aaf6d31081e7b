/*
 * Fills a flow variable with contact names: either every contact known to ContactsHelper, or only
 * those in at least one group whose name matches one of the configured glob patterns. execute does
 * the lookup in a BackgroundTask2 and resolves the variable name and group list against the flow
 * context. onFinished stores the list and then reports to the flow through actionFinished.
 * writeXml and readXml persist the settings as child elements, and readXml reads until the closing
 * action tag. createEditorView loads a config or defaults into the widgets and keeps the default
 * name current, and readEditorView copies the widgets back into the fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ContactsHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariableContactListAction extends Action {

    /**
     * Used only to log a failure caught in onFinished.
     */
    private static final Logger logger = Logger.getLogger(InitVariableContactListAction.class.getName());

    /**
     * These three fields are the persisted configuration, and equals, hashCode, writeXml and
     * readXml all cover them.
     */
    private String variableName = Variables.CONTACT_LIST.getKey();
    /**
     * When true, groupNames is ignored at execution but still kept, saved and compared.
     */
    private boolean allContacts = true;
    /**
     * Raw text split by ListParser.parseLine after variable substitution; each entry is treated as
     * a glob pattern.
     */
    private String groupNames = "";

    @Override
    public String getDefaultName(Context context) {
        // Delegates to the helper so the editor can build the same name from unsaved widget
        // values.
        return buildDefaultName(context, variableName, allContacts, groupNames);
    }

    /**
     * The parameters shadow the fields on purpose, so callers decide whether stored or live editor
     * values are used.
     */
    private String buildDefaultName(Context context, String variableName, boolean allContacts, String groupNames) {
        if (allContacts) {
            return context.getResources().getString(R.string.action_init_variable_contact_list_all_default_name, variableName);
        } else {
            return context.getResources().getString(R.string.action_init_variable_contact_list_groups_default_name, groupNames, variableName);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        // doInBackground builds the list and onFinished publishes it, so the variable is set only
        // after the lookup completes.
        new BackgroundTask2() {
            // Written in getContactNames and read in onFinished, so both steps use the same
            // resolved name even if flow variables change in between.
            public String resolvedVariable;

            @Override
            public Object doInBackground() {
                return getContactNames();
            }

            public ArrayList<String> getContactNames() {
                resolvedVariable = VariableResolver.formatWithFlowContext(flowContext, variableName);

                // Maps each contact name, used as the key, to the set of group names that contact
                // belongs to; the result comes from the map's keys in its own order.
                TreeMap<String, HashSet<String>> contactGroupsByName = ContactsHelper.getContactGroupsByName(actionManager);
                if (allContacts) {
                    return new ArrayList<String>(contactGroupsByName.keySet());
                } else {
                    // For example, groupNames "Family,Work*" gives two entries and two compiled
                    // patterns. A contact in group "Work Team" is kept if its group fully matches
                    // the second pattern. If parsing yields no entries, nothing matches and the
                    // variable receives an empty list.
                    ArrayList<String> groupNameList = ListParser.parseLine(VariableResolver.formatWithFlowContext(flowContext, groupNames));
                    ArrayList<Pattern> groupNamesPatterns = new ArrayList<Pattern>();
                    for (String groupName : groupNameList) {
                        groupNamesPatterns.add(Pattern.compile(GlobUtils.globToRegex(groupName)));
                    }
                    ArrayList<String> matchingNames = new ArrayList<String>();
                    for (Map.Entry<String, HashSet<String>> contactGroupEntry : contactGroupsByName.entrySet()) {
                        // A contact with an empty group set can never match, so it is left out in
                        // group mode.
                        boolean match = matchesAnyPattern(contactGroupEntry.getValue(), groupNamesPatterns);
                        if (match) {
                            matchingNames.add(contactGroupEntry.getKey());
                        }
                    }
                    return matchingNames;
                }
            }

            // Uses matches(), so a pattern must cover the whole group name rather than a
            // substring, and the method returns at the first hit.
            private boolean matchesAnyPattern(HashSet<String> groupNames, ArrayList<Pattern> groupNamesPatterns) {
                for (String groupName : groupNames) {
                    for (Pattern groupNamePattern : groupNamesPatterns) {
                        Matcher matcher = groupNamePattern.matcher(groupName);
                        if (matcher.matches()) {
                            return true;
                        }
                    }
                }

                return false;
            }

            @Override
            protected void onFinished() {
                try {
                    // The unchecked cast, the variable write and the success report all sit inside
                    // the try, so a failure in any of them still ends in actionFinished, this time
                    // with the throwable instead of null.
                    ArrayList<String> contactNames = (ArrayList<String>) getResult();
                    flowContext.getVariables().set(resolvedVariable, contactNames);
                    // A null throwable marks a successful run.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, InitVariableContactListAction.this, null, executionContext);
                } catch (Throwable th) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, flow) + " failed", th);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, InitVariableContactListAction.this, th, executionContext);
                }
            }
        }.start();


    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean asSnippet) throws IOException {
        // Each setting is written as its own element; readXml matches elements by name, so their
        // order does not matter on import.
        serializer
                .startTag("", "useDefaultName")
                .text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");

        serializer
                .startTag("", "name")
                .text(name)
                .endTag("", "name");

        serializer
                .startTag("", "variable")
                .text(variableName)
                .endTag("", "variable");

        serializer
                .startTag("", "all")
                .text(String.valueOf(allContacts))
                .endTag("", "all");

        serializer
                .startTag("", "groupNames")
                .text(groupNames)
                .endTag("", "groupNames");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Names the element whose text is expected. It is cleared at every end tag, so whitespace
        // between elements is not assigned to a field.
        String currTag = null;

        do {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Returns at the enclosing action element's end tag, leaving the rest of the
                    // stream to the caller.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String currText = parser.getText();
                    // An empty element such as groupNames produces no TEXT event, so the field
                    // keeps its current value, which by default is "".
                    if (currTag != null) {
                        if ("useDefaultName".equals(currTag)) {
                            useDefaultName = Boolean.parseBoolean(currText);
                        } else if ("name".equals(currTag)) {
                            name = currText;
                        } else if ("variable".equals(currTag)) {
                            variableName = currText;
                        } else if ("all".equals(currTag)) {
                            // Boolean.parseBoolean gives true only for "true" in any case, and
                            // false for any other text.
                            allContacts = Boolean.parseBoolean(currText);
                        } else if ("groupNames".equals(currTag)) {
                            groupNames = currText;
                        }
                    }
                    break;
                // Truncated input ends the read with only the fields seen so far updated.
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        } while (true);
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup layout, ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated directly into layout, which is why the lookups below search layout
        // itself.
        layoutInflater.inflate(R.layout.action_init_variable_contact_list, layout);

        final RadioButton allContactsRadioButton = (RadioButton) layout.findViewById(R.id.all_contacts_radio_button);
        final RadioButton contactsFromGroupsRadioButton = (RadioButton) layout.findViewById(R.id.contacts_from_groups_radio_button);
        final LinearLayout contactsFromNamedGroupsLayout = (LinearLayout) layout.findViewById(R.id.contacts_from_groups_linear_layout);
        final EditText groupNamesEditText = (EditText) layout.findViewById(R.id.group_name_list_edit_text);
        final Button groupNamePickerButton = (Button) layout.findViewById(R.id.group_name_picker_button);
        final EditText variableEditText = (EditText) layout.findViewById(R.id.variable_edit_text);

        // A null config or one of another type fails instanceof and gets the defaults, which match
        // the field initializers.
        if (config instanceof InitVariableContactListAction) {
            InitVariableContactListAction configAction = (InitVariableContactListAction) config;
            if (configAction.allContacts) {
                allContactsRadioButton.setChecked(true);
            } else {
                contactsFromGroupsRadioButton.setChecked(true);
            }
            groupNamesEditText.setText(configAction.groupNames);
            variableEditText.setText(configAction.variableName);
        } else {
            allContactsRadioButton.setChecked(true);
            groupNamesEditText.setText("");
            variableEditText.setText(Variables.CONTACT_LIST.getKey());
        }

        ScriptHelper.attach(actionActivity, groupNamesEditText);

        groupNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers the visible group names. The chosen ones land in groupNamesEditText,
                // which triggers the text watcher below.
                ArrayList<String> groupNames = new ArrayList<String>(ContactsHelper.getVisibleGroups(actionActivity).values());
                SelectionDialogs.showMultiSelectDialog(actionActivity, groupNamesEditText, actionActivity.getString(R.string.pick_groups), groupNames, null, false);
            }
        });

        // Sets the initial visibility before any listener is attached, because the listeners only
        // react to later changes.
        updateGroupsVisibility(allContactsRadioButton, contactsFromNamedGroupsLayout);

        // Shared by both edit texts, so any edit rebuilds the default name from the current widget
        // state.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(
                        actionActivity,
                        EditTextValidator.validateVariableName(variableEditText, false),
                        allContactsRadioButton.isChecked(),
                        groupNamesEditText.getText().toString()));
            }
        };

        // Fires whenever this button's checked state changes in either direction, which updates
        // both the group section and the default name.
        allContactsRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateGroupsVisibility(allContactsRadioButton, contactsFromNamedGroupsLayout);
                actionActivity.setDefaultName(buildDefaultName(
                        actionActivity,
                        EditTextValidator.validateVariableName(variableEditText, false),
                        allContactsRadioButton.isChecked(),
                        groupNamesEditText.getText().toString()));
            }
        });
        groupNamesEditText.addTextChangedListener(textWatcher);
        variableEditText.addTextChangedListener(textWatcher);

        // Sets the name once from the initial values, since no listener has fired yet.
        actionActivity.setDefaultName(buildDefaultName(
                actionActivity,
                EditTextValidator.validateVariableName(variableEditText, false),
                allContactsRadioButton.isChecked(),
                groupNamesEditText.getText().toString()));
    }

    /**
     * Group input is shown only when the all-contacts button is unchecked.
     */
    private void updateGroupsVisibility(RadioButton allContactsRadioButton, LinearLayout contactsFromNamedGroupsLayout) {
        if (allContactsRadioButton.isChecked()) {
            contactsFromNamedGroupsLayout.setVisibility(View.GONE);
        } else {
            contactsFromNamedGroupsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void readEditorView(ViewGroup layout) {
        RadioButton allContactsRadioButton = (RadioButton) layout.findViewById(R.id.all_contacts_radio_button);
        EditText groupNamesEditText = (EditText) layout.findViewById(R.id.group_name_list_edit_text);
        EditText variableEditText = (EditText) layout.findViewById(R.id.variable_edit_text);

        // Copies raw widget text, with no variable-name validation here unlike the default-name
        // path.
        allContacts = allContactsRadioButton.isChecked();
        groupNames = groupNamesEditText.getText().toString();
        variableName = variableEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        if (!super.equals(o)) return false;

        InitVariableContactListAction that = (InitVariableContactListAction) o;

        //noinspection SimplifiableIfStatement
        if (allContacts != that.allContacts) return false;
        // groupNames is compared even when allContacts is true, so two actions differing only in
        // unused group text are not equal.
        if (!groupNames.equals(that.groupNames)) return false;
        return variableName.equals(that.variableName);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same fields that equals compares, so equal actions hash alike.
        result = 31 * result + (allContacts ? 1 : 0);
        result = 31 * result + groupNames.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // An action matches when its name, variable name or group text matches.
        return stringMatcher.matches(getName(), variableName, groupNames);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> superKeys = super.getVariables();
        // Adds to the set returned by super and declares the output variable as a LIST value.
        superKeys.add(new SettingKey(variableName, SettingKey.ValueType.LIST));
        return superKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup layout) {
        // Always requests contact read access, whichever mode is chosen in the layout.
        return new RequiredPermissions(Permission.READ_CONTACTS);
    }

}
