/*
 * Lets an automation flow change the device call log in one of two ways: mark every unseen call as
 * seen, or delete call entries, either all of them or only those whose number matches a list of
 * glob patterns. execute runs the chosen operation inside a BackgroundTask2 and then reports
 * success or the caught Throwable to the flow through actionFinished. The three configuration
 * fields are written and read as XML by writeXml/readXml, filled into the editor by
 * createEditorView and copied back by readEditorView. While the editor is open, every change to
 * the widgets rebuilds the default name from the live widget state rather than from the fields, so
 * the preview is current before anything is saved.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.SmsReceiveTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ContactsHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only configuration; the call log itself is reached through the ActionManagerService
 * content resolver at execution time.
 */
public class ModifyCallLogAction extends Action {

    private static final Logger logger = Logger.getLogger(ModifyCallLogAction.class.getName());

    /**
     * Selects which content-provider call execute makes: an update of the NEW flag or a delete.
     */
    private enum Operation {
        MARK_ALL_ACKNOWLEDGED,
        CLEAR_CALL_LOG
    }

    /**
     * A fresh action marks calls acknowledged; clearAll and numbersToClear only matter when the
     * operation is CLEAR_CALL_LOG.
     */
    private Operation operation = Operation.MARK_ALL_ACKNOWLEDGED;
    /**
     * When true, execute deletes every row and ignores numbersToClear.
     */
    private boolean clearAll = true;
    /**
     * Stored unexpanded, so variables in it are resolved against the flow context on each run;
     * kept even while clearAll is true so the text survives toggling the checkbox.
     */
    private String numbersToClear = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, operation, clearAll, numbersToClear);
    }

    /**
     * Uses its parameters, which shadow the fields, so the editor can pass live widget values.
     * Example: CLEAR_CALL_LOG, clearAll false, "0791*" gives the specific-numbers string with
     * "0791*" inserted, which is then wrapped in the action's default-name template.
     */
    private String buildDefaultName(Context context, Operation operation, boolean clearAll, String numbersToClear) {
        String operationString = "";

        switch (operation) {
        case MARK_ALL_ACKNOWLEDGED:
            operationString = context.getString(R.string.mark_all_acknowledged_radio_button);
            break;

        case CLEAR_CALL_LOG:
            if (clearAll) {
                operationString = context.getString(R.string.clear_call_log_radio_button);
            } else {
                operationString = context.getString(R.string.clear_call_log_specific_numbers, numbersToClear);
            }
            break;
        }

        return context.getResources().getString(R.string.action_modify_call_log_default_name, operationString);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // Taken from the execution context before the task starts; the background code only uses
        // it to obtain a content resolver.
        final ActionManagerService actionManager = executionContext.getActionManager();

        new BackgroundTask2() {

            @Override
            public Object doInBackground() {
                // Whichever branch runs, the method returns null, so the outcome is carried only
                // by whether a Throwable escapes.
                switch (operation) {

                case MARK_ALL_ACKNOWLEDGED:
                    markAllCallsAcknowledged(actionManager, flow);
                    break;

                case CLEAR_CALL_LOG:
                    if (clearAll) {
                        deleteAllCalls(actionManager, flow);
                    } else {
                        // Expansion happens here and not when saving, so each run sees the current
                        // variable values while the stored text keeps its placeholders.
                        String expandedNumbers = VariableResolver.formatWithFlowContext(context, numbersToClear);
                        deleteCallsMatchingNumbers(actionManager, flow, expandedNumbers);
                    }
                    break;
                }

                return null;
            }

            // Runs once the background work ends and is the single place that tells the flow this
            // action is done, in both the success and the failure case.
            @Override
            protected void onFinished() {
                try {
                    // The value is discarded; the call matters only because a Throwable thrown
                    // here sends control to the catch block and the error path.
                    getResult();

                    // A null error argument reports success to the flow.
                    flow.actionFinished(context, connection, (ActionElement) item, ModifyCallLogAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, ModifyCallLogAction.this) + " failed", t);
                    }
                    // The same Throwable is handed to the flow so the action finishes with that
                    // error instead of being silently dropped.
                    flow.actionFinished(context, connection, (ActionElement) item, ModifyCallLogAction.this, t, executionContext);
                }
            }
        }.start();

    }

    /**
     * Deletes the whole call log in one provider call and logs how many rows went.
     */
    private void deleteAllCalls(ActionManagerService actionManager, Flow flow) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " going to delete all calls");
        }

        ContentResolver contentResolver = actionManager.getContentResolver();

        // Null selection and arguments select every row; the return value is the number of rows
        // removed.
        int deleted = contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null);

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " deleted " + deleted + " calls from call log");
        }
    }

    /**
     * Cannot express glob matching as a provider selection, so it reads every row, matches its
     * number in Java, and deletes matching rows one at a time by _ID.
     */
    private void deleteCallsMatchingNumbers(ActionManagerService actionManager, Flow flow, String numbersToClear) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " going to delete all calls from numbers matching " + numbersToClear);
        }

        ContentResolver contentResolver = actionManager.getContentResolver();

        int deleted = 0;

        // Only the id and number columns are fetched, since nothing else is needed for matching or
        // deleting.
        Cursor c = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER}, null, null, null);

        // A null cursor means nothing is scanned and the logged count stays 0.
        if (c != null) {
            try {
                int idColumn = c.getColumnIndex(CallLog.Calls._ID);
                int numberColumn = c.getColumnIndex(CallLog.Calls.NUMBER);
                while (c.moveToNext()) {
                    long id = c.getLong(idColumn);
                    // A missing number becomes the empty string so stripping and regex matching
                    // never see null.
                    String number = Preconditions.firstNonNull(c.getString(numberColumn), "");
                    // Number and pattern are passed through the same stripping, so both are
                    // compared in the same normalised form.
                    String strippedNumber = SmsReceiveTrigger.stripSpecialCharacters(number);

                    boolean matches = false;
                    // The pattern list is parsed again for every row; if it yields no patterns, no
                    // row matches and nothing is deleted.
                    List<String> patterns = ListParser.parseLine(numbersToClear);
                    for (String pattern : patterns) {
                        String strippedPattern = SmsReceiveTrigger.stripSpecialCharacters(pattern);
                        String regex = GlobUtils.globToRegex(strippedPattern);
                        // String.matches requires the whole stripped number to match, so "0791*"
                        // matches "0791234567" while "123" matches only a number that strips to
                        // exactly "123".
                        if (strippedNumber.matches(regex)) {
                            matches = true;
                            // The first matching pattern is enough; the remaining patterns are not
                            // tried.
                            break;
                        }
                    }
                    if (matches) {
                        // Deleting by primary key removes exactly this row; the provider's count
                        // is summed for the log.
                        deleted += contentResolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[]{String.valueOf(id)});
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even when a delete throws part way
                // through the scan.
                CursorUtils.closeQuietly(c);
            }
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " deleted " + deleted + " calls from call log");
        }
    }

    /**
     * Acknowledges calls by clearing the NEW flag on the rows that still have it set.
     */
    private void markAllCallsAcknowledged(ActionManagerService actionManager, Flow flow) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " going to mark all calls acknowledged");
        }

        ContentResolver contentResolver = actionManager.getContentResolver();

        ContentValues values = new ContentValues();
        // NEW set to 0 marks a call as already seen.
        values.put(CallLog.Calls.NEW, 0);

        // The selection limits the update to rows with NEW equal to "1", so the logged count is
        // the number of calls actually changed, 0 if all were already seen.
        int updated = contentResolver.update(CallLog.Calls.CONTENT_URI, values, CallLog.Calls.NEW + "=?", new String[]{"1"});

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " updated " + updated + " calls in call log");
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer xmlSerializer, boolean export) throws IOException {
        // Element names here must match those tested in readXml, otherwise a saved value is
        // skipped on import and the field keeps its default.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        // The enum's name() is stored, which readXml turns back with Operation.valueOf, so
        // renaming a constant breaks reading older data.
        xmlSerializer.startTag("", "modifyCallLogOperation").text(operation.name()).endTag("", "modifyCallLogOperation");
        xmlSerializer.startTag("", "clearAll").text(String.valueOf(clearAll)).endTag("", "clearAll");
        xmlSerializer.startTag("", "numbersToClear").text(numbersToClear).endTag("", "numbersToClear");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser xmlPullParser, ImportState state) throws IOException, XmlPullParserException {
        // Remembers the most recently opened element so the following TEXT event can be assigned
        // to the matching field.
        String currentTag = null;

        while (true) {
            int eventType = xmlPullParser.next();
            // Reading stops at the end of the document or at the closing "action" tag, leaving the
            // parser positioned right after this action's data.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            switch (eventType) {
            case XmlPullParser.START_TAG:
                // Unknown element names are recorded too, but their text matches no branch below
                // and is ignored.
                currentTag = xmlPullParser.getName();
                break;

            case XmlPullParser.END_TAG:
                if ("action".equals(xmlPullParser.getName())) {
                    return;
                }
                // text after a closing tag belongs to no property
                currentTag = null;
                break;

            case XmlPullParser.TEXT:
                // An element written with empty text produces no TEXT event, so its field keeps
                // its current value; an empty numbersToClear therefore stays "".
                String text = xmlPullParser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        // Boolean.parseBoolean returns true only for "true" ignoring case; any
                        // other text, including a misspelling, gives false.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("modifyCallLogOperation".equals(currentTag)) {
                        // Operation.valueOf throws IllegalArgumentException for a name that is not
                        // a constant, which aborts reading this action.
                        operation = Operation.valueOf(text);
                    } else if ("clearAll".equals(currentTag)) {
                        clearAll = Boolean.parseBoolean(text);
                    } else if ("numbersToClear".equals(currentTag)) {
                        numbersToClear = text;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup root, final ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_modify_call_log, root);

        final RadioButton markAllAcknowledgedRadioButton = (RadioButton) root.findViewById(R.id.mark_all_acknowledged_radio_button);
        final RadioButton clearCallLogRadioButton = (RadioButton) root.findViewById(R.id.clear_call_log_radio_button);
        final LinearLayout clearFilterLinearLayout = (LinearLayout) root.findViewById(R.id.clear_filter_linear_layout);
        final CheckBox allNumbersCheckBox = (CheckBox) root.findViewById(R.id.all_numbers_check_box);
        final EditText numbersEditText = (EditText) root.findViewById(R.id.numbers_edit_text);
        final Button pickNumberButton = (Button) root.findViewById(R.id.pick_number_button);

        // A null config or one of another class fails this test and the editor starts with the
        // defaults below.
        if (config instanceof ModifyCallLogAction) {
            ModifyCallLogAction action = (ModifyCallLogAction) config;

            switch (action.operation) {
            case MARK_ALL_ACKNOWLEDGED:
                markAllAcknowledgedRadioButton.setChecked(true);
                break;

            case CLEAR_CALL_LOG:
                clearCallLogRadioButton.setChecked(true);
                break;
            }

            allNumbersCheckBox.setChecked(action.clearAll);
            numbersEditText.setText(action.numbersToClear);
        } else {
            markAllAcknowledgedRadioButton.setChecked(true);
            allNumbersCheckBox.setChecked(true);
            numbersEditText.setText("");
        }
        ScriptHelper.attach(actionActivity, numbersEditText);

        // Applied once before any listener is attached, so the initial visibility matches the
        // values just set without any callback firing.
        updateViewState(markAllAcknowledgedRadioButton, allNumbersCheckBox, clearFilterLinearLayout, numbersEditText, pickNumberButton);

        // One listener is shared by the checkbox and both radio buttons; each toggle recomputes
        // widget state and the previewed default name.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateViewState(markAllAcknowledgedRadioButton, allNumbersCheckBox, clearFilterLinearLayout, numbersEditText, pickNumberButton);

                actionActivity.setDefaultName(buildDefaultName(actionActivity,
                        clearCallLogRadioButton.isChecked() ? Operation.CLEAR_CALL_LOG
                                : Operation.MARK_ALL_ACKNOWLEDGED,
                        allNumbersCheckBox.isChecked(),
                        numbersEditText.getText().toString()
                ));
            }
        };
        allNumbersCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // Text edits only change the name preview, because enabled and visible state depend on the
        // buttons alone.
        numbersEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity,
                        clearCallLogRadioButton.isChecked() ? Operation.CLEAR_CALL_LOG
                                : Operation.MARK_ALL_ACKNOWLEDGED,
                        allNumbersCheckBox.isChecked(),
                        numbersEditText.getText().toString()
                ));
            }
        });

        pickNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] items = new String[]{actionActivity.getResources().getString(R.string.select_from_call_log),
                        actionActivity.getResources().getString(R.string.select_from_call_log_and_contacts)};

                AlertDialog.Builder builder = new AlertDialog.Builder(actionActivity);
                builder.setTitle(R.string.select_from)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 1 is the second dialog item, the one that also merges
                                // contacts into the list.
                                boolean selectFromContacts = (which == 1);

                                // If checkPermissions returns false, no task starts and the dialog
                                // just closes.
                                RequiredPermissions requiredPermissions = getRequiredPermissions(root);
                                if (PermissionUtils.checkPermissions(actionActivity, requiredPermissions)) {
                                    new BackgroundTask(actionActivity, actionActivity.getString(R.string.progress_please_wait_message), false) {
                                        @Override
                                        public Object doInBackground() {
                                            // calls maps a number to the name shown in the picker;
                                            // contactNumbers caches contact lookups per number,
                                            // including null results, so each distinct number is
                                            // looked up at most once.
                                            final HashMap<String, String> calls = new HashMap<>();
                                            final HashMap<String, String> contactNumbers = new HashMap<>();

                                            {
                                                Cursor cursor = actionActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
                                                if (cursor != null) {
                                                    try {
                                                        final int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                                                        final int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);

                                                        while (cursor.moveToNext()) {
                                                            // Number taken from the call-log row and trimmed
                                                            // before use as a key.
                                                            String number = StringUtils.safeTrim(cursor.getString(numberColumn));

                                                            // calls without a number are listed under "-"
                                                            if ("".equals(number)) {
                                                                // Calls with no number are grouped under "-" in the
                                                                // map.
                                                                number = "-";
                                                            }

                                                            // Uses the call log's cached name first and falls
                                                            // back to a contacts lookup only when it is absent.
                                                            String name = Preconditions.firstNonNull(cursor.getString(nameColumn), "");
                                                            if ("".equals(name)) {
                                                                // containsKey rather than get distinguishes a cached
                                                                // null result from a number never looked up.
                                                                if (contactNumbers.containsKey(number)) {
                                                                    name = Preconditions.firstNonNull(contactNumbers.get(number), "");
                                                                } else {
                                                                    String contactNumber = ContactsHelper.getContactNameForNumber(actionActivity.getActionManagerService(), number);
                                                                    contactNumbers.put(number, contactNumber);
                                                                    name = Preconditions.firstNonNull(contactNumber, "");
                                                                }
                                                            }

                                                            // For repeated numbers the longest name wins; e.g. a
                                                            // first row with "" followed by a row named "Anna"
                                                            // leaves "Anna" in the map.
                                                            if (calls.containsKey(number)) {
                                                                if (calls.get(number).length() < name.length()) {
                                                                    calls.put(number, name);
                                                                }
                                                            } else {
                                                                calls.put(number, name);
                                                            }
                                                        }
                                                    } finally {
                                                        CursorUtils.closeQuietly(cursor);
                                                    }
                                                }
                                            }

                                            // Contact entries are put after the call-log pass, so
                                            // for a number present in both the contact's display
                                            // name replaces the call-log name.
                                            if (selectFromContacts) {
                                                Cursor cursor = actionActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                                                        null,
                                                        null,
                                                        null
                                                );

                                                if (cursor != null) {
                                                    int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                                                    int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                                                    try {
                                                        while (cursor.moveToNext()) {
                                                            String name = cursor.getString(nameColumn);
                                                            String number = StringUtils.safeTrim(cursor.getString(numberColumn));
                                                            calls.put(number, name);
                                                        }
                                                    } finally {
                                                        CursorUtils.closeQuietly(cursor);
                                                    }
                                                }
                                            }

                                            return calls;
                                        }

                                        @Override
                                        protected void onFinished() {
                                            try {
                                                @SuppressWarnings("unchecked")
                                                HashMap<String, String> calls = (HashMap<String, String>) getResult();

                                                // An empty or null map shows an info dialog instead
                                                // of the picker.
                                                if ((calls == null) || calls.isEmpty()) {
                                                    DialogUtils.showMessageDialog(actionActivity, actionActivity.getString(R.string.info),
                                                            actionActivity.getString(R.string.call_log_empty_message));
                                                } else {
                                                    // When the current text already contains "-", the
                                                    // map gets a "-" entry labelled as a suppressed
                                                    // number if the call log did not supply one, so that
                                                    // the existing selection still appears among the
                                                    // picker items.
                                                    List<String> currentSelection = ListParser.parseLine(numbersEditText.getText().toString());
                                                    if (currentSelection.contains("-")) {
                                                        if (!calls.containsKey("-")) {
                                                            calls.put("-", actionActivity.getString(R.string.suppressed_callnumber));
                                                        }
                                                    }

                                                    boolean includeCustomNameItem = false;
                                                    SelectionDialogs.showMapMultiSelectDialog(true, actionActivity, numbersEditText, true, actionActivity.getString(R.string.pick_numbers_title), calls, null, includeCustomNameItem);
                                                }
                                            } catch (Throwable t) {
                                                // A failure here is only logged; the user sees no
                                                // dialog.
                                                if (logger.isLoggable(Level.SEVERE)) {
                                                    logger.log(Level.SEVERE, "Could not load calls of call log", t);
                                                }
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        })
                        .show();

            }
        });

        // The radio listeners are attached after the initial setChecked calls, so loading the
        // config does not trigger them.
        markAllAcknowledgedRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        clearCallLogRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);

        // Sets the initial name explicitly, since no listener has fired for the state loaded
        // above.
        actionActivity.setDefaultName(buildDefaultName(actionActivity,
                clearCallLogRadioButton.isChecked() ? Operation.CLEAR_CALL_LOG
                        : Operation.MARK_ALL_ACKNOWLEDGED,
                allNumbersCheckBox.isChecked(),
                numbersEditText.getText().toString()
        ));
    }

    /**
     * Hides the number filter while acknowledging, and disables the pattern field and pick button
     * while "all numbers" is checked.
     */
    private void updateViewState(RadioButton markAllAcknowledgedRadioButton, CheckBox allNumbersCheckBox, LinearLayout clearFilterLinearLayout, final EditText numbersEditText, Button pickNumberButton) {
        clearFilterLinearLayout.setVisibility(markAllAcknowledgedRadioButton.isChecked() ? View.GONE : View.VISIBLE);
        numbersEditText.setEnabled(!allNumbersCheckBox.isChecked());
        pickNumberButton.setEnabled(!allNumbersCheckBox.isChecked());
    }

    /**
     * Copies widget state into the fields; the pattern text is saved even when clearAll is true.
     */
    @Override
    public void readEditorView(ViewGroup root) {
        final RadioButton clearCallLogRadioButton = (RadioButton) root.findViewById(R.id.clear_call_log_radio_button);
        final CheckBox allNumbersCheckBox = (CheckBox) root.findViewById(R.id.all_numbers_check_box);
        final EditText numbersEditText = (EditText) root.findViewById(R.id.numbers_edit_text);

        operation = clearCallLogRadioButton.isChecked() ? Operation.CLEAR_CALL_LOG : Operation.MARK_ALL_ACKNOWLEDGED;
        clearAll = allNumbersCheckBox.isChecked();
        numbersToClear = numbersEditText.getText().toString();
    }


    /**
     * Two actions are equal when the superclass state and all three configuration fields agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ModifyCallLogAction that = (ModifyCallLogAction) o;

        if (clearAll != that.clearAll) {
            return false;
        }
        if (operation != that.operation) {
            return false;
        }
        if (!numbersToClear.equals(that.numbersToClear)) {
            return false;
        }

        return true;
    }

    /**
     * Mixes the same three fields that equals compares, keeping equal actions on equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + operation.hashCode();
        result = 31 * result + (clearAll ? 1 : 0);
        result = 31 * result + numbersToClear.hashCode();
        return result;
    }

    /**
     * Lets a search match the action by its name or by the number patterns it clears.
     */
    @Override
    public boolean matchesFilter(StringMatcher filter) {
        return filter.matches(getName(), numbersToClear);
    }

    /**
     * Both call-log permissions are returned no matter which operation is chosen, and root is not
     * consulted.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(final ViewGroup root) {
        return new RequiredPermissions(new Permission[]{Permission.READ_CALL_LOG, Permission.WRITE_CALL_LOG});
    }
}
