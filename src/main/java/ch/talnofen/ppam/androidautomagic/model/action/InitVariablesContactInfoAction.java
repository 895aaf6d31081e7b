/*
 * Looks up a single contact and stores its data in the flow's CONTACT_INFO variable. Its own
 * settings are the search mode and the search value. They are written and read as flat XML
 * elements, edited through a spinner and a text field, and copied back into the fields by
 * readEditorView. At run time the value is resolved against the flow context and the lookup runs
 * in a background task. The result or failure is then handed to the flow through actionFinished.
 * The editor's contact picker starts a pick request whose request code tells onActivityResult how
 * to fill the text field.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ContactNumberPicker;
import ch.talnofen.ppam.androidautomagic.util.ContactsHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the search mode and the raw, unresolved search value; name and useDefaultName come from
 * the parent class but are serialized here alongside them.
 */
public class InitVariablesContactInfoAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariablesContactInfoAction.class.getName());

    /**
     * A fresh action searches in CONTACT_ID mode with an empty value until the editor or imported
     * XML sets both fields.
     */
    private ContactSearchType searchType = ContactSearchType.CONTACT_ID;
    private String searchValue = "";

    /**
     * The editor maps spinner positions to constants through values() and back through ordinal(),
     * so reordering constants changes what a position means. XML stores name(), so renaming a
     * constant stops saved actions from reading.
     */
    private enum ContactSearchType {
        CONTACT_ID,
        PHONE_NUMBER,
        NAME,
        EXACT_DISPLAY_NAME
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context, searchType, searchValue);
    }

    /**
     * Mode and value are parameters rather than fields so the editor can preview the name from
     * unsaved widget state. The label key is "ContactSearchType." plus the constant name, e.g.
     * "ContactSearchType.PHONE_NUMBER".
     */
    private String buildDescription(Context context, ContactSearchType searchType, String searchValue) {
        return context.getResources().getString(R.string.action_init_variables_contact_info_default_name,
                LocalizedLabels.getLabel("ContactSearchType." + searchType), searchValue);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection lastFlowConnection,
                        final FlowItem flowItem,
                        final ExecutionContext executionContext) {

        // The lookup runs in doInBackground, and the flow only continues once onFinished calls
        // actionFinished; both the success and the failure paths in onFinished end in that call.
        new BackgroundTask2() {
            @Override
            public Object doInBackground() {
                return loadContactData();
            }

            public Map<String, Object> loadContactData() {
                ActionManagerService actionManagerService = context.getService();
                // searchValue itself is never changed; it is formatted against the flow context on
                // every run, so one stored action can look up different contacts.
                String resolvedSearchValue = VariableResolver.formatWithFlowContext(context, searchValue);

                Map<String, Object> result = new HashMap<>();
                // In CONTACT_ID mode the resolved text is parsed as a URI, such as the one the
                // picker writes for request code 1. Each of the other modes calls its own
                // ContactsHelper lookup with the plain text.
                switch (searchType) {
                    case CONTACT_ID:
                        result = ContactsHelper.getContactDataForUri(actionManagerService, Uri.parse(resolvedSearchValue));
                        break;
                    case PHONE_NUMBER:
                        result = ContactsHelper.getContactDataForPhoneNumber(actionManagerService, resolvedSearchValue);
                        break;
                    case NAME:
                        result = ContactsHelper.findContactDataByName(actionManagerService, resolvedSearchValue);
                        break;
                    case EXACT_DISPLAY_NAME:
                        result = ContactsHelper.getContactDataByName(actionManagerService, resolvedSearchValue);
                        break;
                }
                return result;
            }

            @Override
            protected void onFinished() {
                try {
                    //noinspection unchecked
                    Map<String, Object> contactData = (Map<String, Object>) getResult();
                    // A null map means the lookup produced nothing; throwing here sends that case
                    // down the same failure path as any other error.
                    if (contactData == null) {
                        throw new ActionException("No contact found");
                    }

                    // The variable is set before actionFinished so that actions reached afterwards
                    // in the flow can read it.
                    context.getVariables().set(Variables.CONTACT_INFO, contactData);
                    flow.actionFinished(context, lastFlowConnection, (ActionElement) flowItem, InitVariablesContactInfoAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesContactInfoAction.this) + " failed", t);
                    }
                    flow.actionFinished(context, lastFlowConnection, (ActionElement) flowItem, InitVariablesContactInfoAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer out, boolean createCommonValuesMap) throws IOException {
        // Elements are written without a wrapper. readXml matches them by element name, so their
        // order does not matter on reading, but each tag name here must equal the one checked
        // there.
        out.startTag("", "useDefaultName");
        out.text(String.valueOf(useDefaultName));
        out.endTag("", "useDefaultName");

        out.startTag("", "name");
        out.text(name);
        out.endTag("", "name");

        out.startTag("", "contactSearchType");
        // The constant name is stored, not the ordinal; readXml restores it with valueOf, which
        // throws IllegalArgumentException for text that names no constant.
        out.text(searchType.name());
        out.endTag("", "contactSearchType");

        out.startTag("", "searchValue");
        out.text(this.searchValue);
        out.endTag("", "searchValue");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Remembers the latest start tag so a following text event can be assigned to it. Reading
        // stops at the closing action tag or at end of document.
        String currentName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;

                // An element with no text produces no TEXT event, so that field keeps its earlier
                // value rather than becoming empty.
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("contactSearchType".equals(currentName)) {
                            searchType = ContactSearchType.valueOf(text);
                        } else if ("searchValue".equals(currentName)) {
                            searchValue = text;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // The end tag of the enclosing action element closes this action's settings
                    // and returns with the parser left on that tag.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no element
                    currentName = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup root, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_init_variables_contact_info, root);

        final Spinner contactSearchSpinner = (Spinner) root.findViewById(R.id.contact_search_type_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, contactSearchSpinner, "ContactSearchType.", ContactSearchType.class);

        final EditText searchValueEditText = (EditText) root.findViewById(R.id.search_value_edit_text);
        Button contactPickerButton = (Button) root.findViewById(R.id.pick_contact_button);

        // Widgets are filled from actionConfig only when it is this action type; otherwise they
        // get the same defaults the fields start with.
        if (actionConfig instanceof InitVariablesContactInfoAction) {
            InitVariablesContactInfoAction action = (InitVariablesContactInfoAction) actionConfig;
            contactSearchSpinner.setSelection(action.searchType.ordinal());
            searchValueEditText.setText(action.searchValue);
        } else {
            contactSearchSpinner.setSelection(ContactSearchType.CONTACT_ID.ordinal());
            searchValueEditText.setText("");
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), searchValueEditText);

        // Both listeners rebuild the preview name from the live widgets, since the fields change
        // only when readEditorView runs.
        searchValueEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Example: spinner position 1 gives values()[1], PHONE_NUMBER, so the name uses
                // the phone-number label and the text typed so far.
                actionActivity.setDefaultName(buildDescription(actionActivity, ContactSearchType.values()[contactSearchSpinner.getSelectedItemPosition()], searchValueEditText.getText().toString()));
            }
        });

        contactSearchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                actionActivity.setDefaultName(buildDescription(actionActivity, ContactSearchType.values()[contactSearchSpinner.getSelectedItemPosition()], searchValueEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        contactPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is launched when checkPermissions returns false. Request codes 1, 2 and
                // 3 stand for contact URI, phone number and display name. onActivityResult
                // branches on the same numbers, so both places must change together.
                if (PermissionUtils.checkPermissions(actionActivity, new RequiredPermissions(Permission.READ_CONTACTS))) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

                    ContactSearchType selectedType = ContactSearchType.values()[contactSearchSpinner.getSelectedItemPosition()];
                    switch (selectedType) {
                        case CONTACT_ID:
                            ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 1);
                            break;
                        case PHONE_NUMBER:
                            ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 2);
                            break;
                        case NAME:
                        // Both name modes share request code 3 and therefore get the same
                        // display-name fill-in.
                        case EXACT_DISPLAY_NAME:
                            ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 3);
                            break;
                    }
                }
            }
        });

        // Sets the preview once right away from the restored widget values, before any listener
        // has fired.
        actionActivity.setDefaultName(buildDescription(actionActivity, ContactSearchType.values()[contactSearchSpinner.getSelectedItemPosition()], searchValueEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity actionActivity, ViewGroup editorRoot, int requestCode, int resultCode, Intent data) {
        // For code 1 the picked contact's URI text goes into the field, and execute later parses
        // it back with Uri.parse. A missing intent or URI leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data != null && data.getData() != null) {
                EditText searchValueEditText = (EditText) editorRoot.findViewById(R.id.search_value_edit_text);
                searchValueEditText.setText(data.getData().toString());
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            if (data != null) {
                EditText searchValueEditText = (EditText) editorRoot.findViewById(R.id.search_value_edit_text);
                // For code 2, choosing among the contact's numbers and writing into the field are
                // left to ContactNumberPicker.
                ContactNumberPicker.onContactPicked(actionActivity, searchValueEditText, data, false);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            if (data != null) {
                EditText searchValueEditText = (EditText) editorRoot.findViewById(R.id.search_value_edit_text);

                Map<String, Object> result = new HashMap<>();
                Uri uri = data.getData();
                if (uri != null) {
                    Cursor cursor = null;
                    try {
                        // For code 3 the picked URI is queried and the first row's display name is
                        // copied into the field. An empty or null cursor leaves the field as it
                        // was, and finally closes the cursor even if reading throws.
                        cursor = actionActivity.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                            searchValueEditText.setText(displayName);
                        }
                    } finally {
                        CursorUtils.closeQuietly(cursor);
                    }
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup editorRoot) {
        Spinner contactSearchTypeSpinner = (Spinner) editorRoot.findViewById(R.id.contact_search_type_spinner);
        // The spinner position is used as an index into values(), which relies on the spinner
        // listing the constants in declaration order.
        this.searchType = ContactSearchType.values()[contactSearchTypeSpinner.getSelectedItemPosition()];
        EditText searchValueEditText = (EditText) editorRoot.findViewById(R.id.search_value_edit_text);
        this.searchValue = searchValueEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Parent state is compared first, then mode and value; hashCode combines the same three so
        // equal actions hash alike.
        if (!super.equals(o)) return false;

        InitVariablesContactInfoAction that = (InitVariablesContactInfoAction) o;

        if (searchType != that.searchType) return false;
        return searchValue.equals(that.searchValue);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Example: with parent hash h, mode hash m and value hash v the result is 31*(31*h+m)+v,
        // with int overflow wrapping silently.
        result = 31 * result + searchType.hashCode();
        result = 31 * result + searchValue.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // Filtering checks the action name and the raw search value, not the value resolved at run
        // time.
        return matcher.matches(this.getName(), searchValue);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> requirements = super.getVariables();
        // CONTACT_INFO is added to the parent's set so that the variable this action writes is
        // reported with the others.
        requirements.add(Variables.CONTACT_INFO);
        return requirements;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup editorRoot) {
        // READ_CONTACTS is reported whatever the editor state passed in, matching the check done
        // before the picker starts.
        return new RequiredPermissions(Permission.READ_CONTACTS);
    }
}
