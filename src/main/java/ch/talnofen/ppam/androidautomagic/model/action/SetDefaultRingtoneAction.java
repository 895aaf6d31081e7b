/*
 * Configures and runs a step that sets the system's default sound for ringtones, alarms or
 * notifications. The stored uri text may hold flow variables; execute resolves them, turns the
 * result into a Uri (parsed directly when it contains "://", otherwise treated as a file path
 * through VirtualFile, or null when blank) and calls RingtoneManager.setActualDefaultRingtoneUri
 * on a background task before finishing the step. In the editor the uri lives in an EditText and
 * its display title in that view's R.id.label tag. The ringtone picker result, text edits and the
 * type spinner keep that tag and the default name in step, and readEditorView copies all three
 * back into the fields. RingtoneType ordinals serve as spinner positions, and enum names as the
 * persisted form.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings({"NullableProblems", "EqualsAndHashcode"})
public class SetDefaultRingtoneAction extends Action {
    private static final Logger logger = Logger.getLogger(SetDefaultRingtoneAction.class.getName());

    // Title shown in the default name; when it is empty the raw uri text is shown instead.
    private String alarmName = "";
    // Sound location as entered, possibly with variables; blank means no sound, which the editor
    // labels as silent.
    private String uri = "";
    private RingtoneType ringtoneType = RingtoneType.RINGTONE;

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, alarmName, uri, ringtoneType);
    }

    private String buildDisplayName(Context context, String alarmName, String uri, RingtoneType ringtoneType) {
        return context.getResources().getString(R.string.action_set_default_ringtone_default_name,
                LocalizedLabels.getLabel("RingtoneType." + ringtoneType.name()),
                "".equals(alarmName) ? uri : alarmName);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() {
                // Variables are resolved against the flow context at run time, so the same action
                // can pick a different sound on each run.
                String resolvedAlarm = VariableResolver.formatWithFlowContext(context, uri);
                Uri ringtoneUri;
                // Blank or whitespace-only text becomes a null Uri, passed on to
                // setActualDefaultRingtoneUri as no sound.
                if ("".equals(resolvedAlarm.trim())) {
                    ringtoneUri = null;
                } else {
                    if (resolvedAlarm.contains("://")) {
                        ringtoneUri = Uri.parse(resolvedAlarm);
                    } else {
                        VirtualFile entry = new VirtualFile(resolvedAlarm);
                        ringtoneUri = entry.toUri();
                    }
                }
                int type;
                // RINGTONE falls through to default, so any type not listed maps to TYPE_RINGTONE.
                switch (ringtoneType) {
                    case ALARM:
                        type = RingtoneManager.TYPE_ALARM;
                        break;
                    case NOTIFICATION:
                        type = RingtoneManager.TYPE_NOTIFICATION;
                        break;
                    default:
                        type = RingtoneManager.TYPE_RINGTONE;
                        break;
                }

                RingtoneManager.setActualDefaultRingtoneUri(actionManager, type, ringtoneUri);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult sits inside try, so anything it throws is logged at SEVERE and
                    // passed to the flow as the step's error.
                    getResult();
                    flow.actionFinished(context, connection, (ActionElement) item, SetDefaultRingtoneAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetDefaultRingtoneAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, SetDefaultRingtoneAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(
            ActionManagerService actionManager,
            XmlSerializer serializer,
            boolean addDefaultItems) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        // The type is stored by enum name; readXml uses valueOf, so renaming a constant makes
        // older saved actions fail to load.
        serializer.startTag("", "ringtoneType").text(ringtoneType.name()).endTag("", "ringtoneType");
        serializer.startTag("", "alarmName").text(alarmName).endTag("", "alarmName");
        serializer.startTag("", "uri").text(String.valueOf(uri)).endTag("", "uri");
    }

    @Override
    public void readXml(
            ActionManagerService actionManager,
            XmlPullParser parser,
            ImportState importState) throws IOException, XmlPullParserException {
        // Same parsing scheme as the other actions: tag tracks the current element, END_TAG clears
        // it, and reading stops at the closing "action" tag or the end of the document.
        String tag = null;

        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    tag = null;
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tag)) {
                            name = text;
                        } else if ("ringtoneType".equals(tag)) {
                            // RingtoneType.valueOf throws IllegalArgumentException on text that is
                            // not a constant name, and that aborts the read.
                            ringtoneType = RingtoneType.valueOf(text);
                        } else if ("alarmName".equals(tag)) {
                            alarmName = text;
                        } else if ("uri".equals(tag)) {
                            uri = text;
                        }
                    }
                    break;
            }
        }
    }

    // Builds the editor from the layout, fills the type spinner from RingtoneType, fills the path
    // field and its title tag, and wires the picker button, spinner and text watcher so the
    // default name always reflects the current type, title and path.
    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup targetLayout, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_default_ringtone, targetLayout);

        final Button toggleButton = (Button) targetLayout.findViewById(R.id.select_sound_button);
        final Spinner typeSpinner = (Spinner) targetLayout.findViewById(R.id.type_spinner);
        final EditText pathEditText = (EditText) targetLayout.findViewById(R.id.path_edit_text);

        SpinnerUtils.populateEnumSpinner(actionActivity, typeSpinner, "RingtoneType.", RingtoneType.class);

        if (config instanceof SetDefaultRingtoneAction) {
            SetDefaultRingtoneAction action = (SetDefaultRingtoneAction) config;
            // The enum ordinal is used directly as the spinner position here and in every listener
            // below.
            typeSpinner.setSelection(action.ringtoneType.ordinal());
            pathEditText.setText(action.uri);
            // The title is kept as a tag on the path field instead of in a separate view, so
            // readEditorView can get it back from the layout.
            pathEditText.setTag(R.id.label, action.alarmName);
        } else {
            // A new action is prefilled with the current phone ringtone URI, and the type spinner
            // is set to RINGTONE.
            Uri actualDefaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(actionActivity, RingtoneManager.TYPE_RINGTONE);
            typeSpinner.setSelection(RingtoneType.RINGTONE.ordinal());

            if (actualDefaultRingtoneUri != null) {
                pathEditText.setText(actualDefaultRingtoneUri.toString());
                // A title equal to the file's last path segment becomes "", so the name then shows
                // the uri.
                pathEditText.setTag(R.id.label, getRingtoneTitle(actionActivity, actualDefaultRingtoneUri.toString()));
            } else {
                pathEditText.setText("");
                pathEditText.setTag(R.id.label, "");
            }
        }

        ScriptHelper.attach(actionActivity, pathEditText);

        // Opens the system ringtone picker for the type currently selected in the spinner; request
        // code 5 must match the check in onActivityResult.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                switch (RingtoneType.values()[typeSpinner.getSelectedItemPosition()]) {
                    case RINGTONE:
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                RingtoneManager.TYPE_RINGTONE);
                        break;
                    case ALARM:
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                RingtoneManager.TYPE_ALARM);
                        break;
                    case NOTIFICATION:
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                RingtoneManager.TYPE_NOTIFICATION);
                        break;
                }

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        actionActivity.getResources().getString(R.string.select_sound_title));
                // Any exception while parsing the current text is ignored so that the picker still
                // opens, just without a preselected sound.
                try {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(pathEditText.getText().toString()));
                } catch (Exception e1) {
                    // ignore
                }
                // Hides the picker's "Default" entry so the result is a concrete sound rather than
                // a pointer to the current default.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

                ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 5);
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actionActivity.setDefaultName(
                        buildDisplayName(actionActivity, String.valueOf(pathEditText.getTag(R.id.label)),
                                pathEditText.getText().toString(),
                                RingtoneType.values()[typeSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        pathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit recomputes the title; text with variables yields "", so the name shows
                // the raw text until the action runs.
                pathEditText.setTag(R.id.label, getRingtoneTitle(actionActivity, pathEditText.getText().toString()));
                actionActivity.setDefaultName(
                        buildDisplayName(actionActivity, String.valueOf(pathEditText.getTag(R.id.label)),
                                pathEditText.getText().toString(),
                                RingtoneType.values()[typeSpinner.getSelectedItemPosition()]));
            }
        });

        // Sets the name once for the initial state, since the listeners react only to later
        // changes.
        actionActivity.setDefaultName(
                buildDisplayName(actionActivity, String.valueOf(pathEditText.getTag(R.id.label)),
                        pathEditText.getText().toString(),
                        RingtoneType.values()[typeSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readEditorView(ViewGroup targetLayout) {
        Spinner typeSpinner = (Spinner) targetLayout.findViewById(R.id.type_spinner);
        ringtoneType = RingtoneType.values()[typeSpinner.getSelectedItemPosition()];

        EditText pathEditText = (EditText) targetLayout.findViewById(R.id.path_edit_text);
        uri = pathEditText.getText().toString();
        // Reads the title back from the tag; String.valueOf turns the tag object into the stored
        // text.
        alarmName = String.valueOf(targetLayout.findViewById(R.id.path_edit_text).getTag(R.id.label));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetDefaultRingtoneAction that = (SetDefaultRingtoneAction) o;

        // Compares title, uri and type in addition to the base class fields; hashCode combines the
        // same three fields.
        if (!alarmName.equals(that.alarmName)) return false;
        if (!uri.equals(that.uri)) return false;
        if (ringtoneType != that.ringtoneType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + alarmName.hashCode();
        result = 31 * result + uri.hashCode();
        result = 31 * result + ringtoneType.hashCode();
        return result;
    }

    // Handles only an OK result for request code 5 that carries data. A null picked Uri means the
    // user chose silence, which clears the path. setText fires the text watcher, which recomputes
    // the label and default name from the new text.
    @Override
    public void onActivityResult(final ActionActivity actionActivity, ViewGroup targetLayout, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 5 && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            EditText path = (EditText) targetLayout.findViewById(R.id.path_edit_text);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(actionActivity, uri);
                if (ringtone != null) {
                    path.setTag(R.id.label, getRingtoneTitle(actionActivity, uri.toString()));
                }
                path.setText(uri.toString());
            } else {
                path.setTag(R.id.label, actionActivity.getString(R.string.silent));
                path.setText("");
            }
        }
    }

    // Turns uri text into a display title. Blank text gives the silent label; text with
    // placeholders gives "" because it cannot be resolved yet; otherwise it returns the ringtone's
    // title. A title equal to the last path segment, such as "tone.mp3" for ".../tone.mp3",
    // becomes "" so the uri is shown instead. If no ringtone is found the result is the silent
    // label, and any exception gives "".
    private static String getRingtoneTitle(Context context, String uri) {
        try {
            if ("".equals(uri.trim())) {
                return context.getString(R.string.silent);
            } else if (VariableResolver.containsPlaceholder(uri)) {
                return "";
            } else {
                Uri actualUri = Uri.parse(uri);
                Ringtone ringtone = RingtoneManager.getRingtone(context, actualUri);
                if (ringtone != null) {
                    String title = ringtone.getTitle(context);
                    if (title.equals(actualUri.getLastPathSegment())) {
                        title = "";
                    }
                    return title;
                } else {
                    return context.getString(R.string.silent);
                }
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // A filter matches on the action name, the title or the uri text.
        return matcher.matches(getName(), alarmName, uri);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup targetLayout) {
        // Returns the same fixed requirement set whatever the editor contents.
        return new RequiredPermissions(true, false, EMPTY_ITEMS);
    }

    // Order matters: ordinals are spinner positions, so reordering changes which type each
    // position selects, and names are what writeXml stores.
    private enum RingtoneType {
        ALARM,
        NOTIFICATION,
        RINGTONE
    }
}
