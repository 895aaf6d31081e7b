/*
 * Configures and runs a seek on sound playback. It holds a seek mode and a position text. At run
 * time it resolves variables in the position, turns the result into milliseconds and passes both
 * to SoundAction.seekPlayers on a background task, then reports success or failure back to the
 * flow. The settings round-trip through XML elements and through an editor with a spinner and a
 * text field, and the default name is rebuilt whenever either widget changes. The editor and
 * readEditorView map spinner positions to SeekType ordinals, so the spinner must list the
 * constants in declaration order.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SeekActionSoundAction extends Action {
    private static final Logger LOG = Logger.getLogger(SeekActionSoundAction.class.getName());

    /**
     * These defaults match what the editor shows for a new action, absolute mode at "0s", so an
     * untouched new action and a fresh instance agree.
     */
    private SeekType seekType = SeekType.ABSOLUTE;
    private String position = "0s";

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, seekType, position);
    }

    /**
     * The seek type label is looked up by key, for example "SoundSeekType.RELATIVE_FORWARD". The
     * time is shown as given, so a position holding variable references appears unresolved in the
     * name.
     */
    private String buildName(Context context, SeekType seekType, String time) {
        return context.getResources().getString(
                R.string.action_seek_action_sound_default_name,
                LocalizedLabels.getLabel("SoundSeekType." + seekType.name()),
                time);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection item1,
                        final FlowItem item2, final ExecutionContext executionContext) {
        // Resolving and seeking run off the calling thread, so execute returns at once and the
        // flow only moves on from onFinished.
        new BackgroundTask2() {

            @Override
            public Void doInBackground() {
                // Variables in the stored position are resolved against this run's flow context
                // first, and DurationFormatter then parses that resolved text into milliseconds.
                String seekPositionString = VariableResolver.formatWithFlowContext(flowContext, position);
                SoundAction.seekPlayers(seekType, new DurationFormatter(seekPositionString).getMillis());

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Calling getResult before finishing lets a failure from the background work
                    // land in the catch below, so the flow is told of the error rather than of
                    // success.
                    getResult();

                    // A null error argument marks the action as completed normally.
                    flow.actionFinished(flowContext, item1, (ActionElement) item2, SeekActionSoundAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(flow, SeekActionSoundAction.this) + " failed", e);
                    }

                    // The same element is finished with the throwable attached, so the flow can
                    // take its error handling instead of stalling.
                    flow.actionFinished(flowContext, item1, (ActionElement) item2, SeekActionSoundAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean exportForTasker) throws IOException {
        // Writes four elements. readXml matches them by name, so their order here is not
        // significant.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "soundSeekType").text(seekType.name()).endTag("", "soundSeekType");
        serializer.startTag("", "position").text(position).endTag("", "position");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Tracks the element currently open. Text is stored only while inside a known element, and
        // each end tag clears the name so whitespace between elements is ignored.
        String name = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing action tag, leaving the parser positioned for
                    // the caller. Without that tag it runs to the end of the document.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            // parseBoolean yields true only for "true" in any letter case, and
                            // false for anything else, including a missing value.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("soundSeekType".equals(name)) {
                            // valueOf needs the exact constant name written by writeXml. An
                            // unknown name throws IllegalArgumentException and aborts the read.
                            seekType = SeekType.valueOf(text);
                        } else if ("position".equals(name)) {
                            position = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup actionLayout, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_seek_action_sound, actionLayout);

        final Spinner spinner = (Spinner) actionLayout.findViewById(R.id.sound_seek_type_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, spinner, "SoundSeekType.", SeekType.class);

        final EditText positionEdit = (EditText) actionLayout.findViewById(R.id.position_edit_text);

        // When an existing action of this type is being edited its values are shown. Otherwise the
        // same defaults as the field initializers are used.
        if (actionConfig instanceof SeekActionSoundAction) {
            SeekActionSoundAction seekSoundAction = (SeekActionSoundAction) actionConfig;
            // The ordinal is used as the spinner index, which depends on populateEnumSpinner
            // adding constants in declaration order.
            spinner.setSelection(seekSoundAction.seekType.ordinal());
            positionEdit.setText(seekSoundAction.position);
        } else {
            spinner.setSelection(SeekType.ABSOLUTE.ordinal());
            positionEdit.setText("0s");
        }

        ScriptHelper.attach(actionActivity, positionEdit);

        // The text watcher and the spinner listener below both rebuild the name from the current
        // widget state. The return value of validateDurationField becomes the time part of the
        // name.
        final SimpleTextWatcher textChangeListener = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildName(actionActivity,
                        SeekType.values()[spinner.getSelectedItemPosition()],
                        EditTextValidator.validateDurationField(positionEdit, true)));
            }
        };

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                              @Override
                                              public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                  actionActivity.setDefaultName(buildName(actionActivity,
                                                          SeekType.values()[spinner.getSelectedItemPosition()],
                                                          EditTextValidator.validateDurationField(positionEdit, true)));
                                              }

                                              @Override
                                              public void onNothingSelected(AdapterView<?> parent) {
                                              }
                                          }
        );

        positionEdit.addTextChangedListener(textChangeListener);

        // Sets the name once up front so it reflects the prefilled values before the user changes
        // anything.
        actionActivity.setDefaultName(buildName(actionActivity,
                SeekType.values()[spinner.getSelectedItemPosition()],
                EditTextValidator.validateDurationField(positionEdit, true)));
    }

    @Override
    public void readEditorView(ViewGroup actionLayout) {
        Spinner spinner = (Spinner) actionLayout.findViewById(R.id.sound_seek_type_spinner);
        // Converts the spinner index back to a constant by ordinal, the reverse of the mapping
        // used when the editor is filled.
        seekType = SeekType.values()[spinner.getSelectedItemPosition()];

        EditText positionEdit = (EditText) actionLayout.findViewById(R.id.position_edit_text);
        // Stored as raw text. Variable references are kept as typed and only resolved in execute.
        position = positionEdit.getText().toString();
    }

    /**
     * Requires the exact same class and equal base-class state, then compares the seek type and
     * the position text.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SeekActionSoundAction that = (SeekActionSoundAction) o;

        //noinspection SimplifiableIfStatement
        if (seekType != that.seekType) return false;
        return position.equals(that.position);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same fields equals compares, so equal actions get equal hash codes.
        result = 31 * result + seekType.hashCode();
        result = 31 * result + position.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // The action name and the raw position text are the fields offered to the filter.
        return matcher.matches(getName(), position);
    }

    /**
     * XML stores the constant name, so renaming a constant breaks reading saved actions. The
     * editor uses ordinals, so reordering the constants changes which spinner row maps to which
     * mode.
     */
    public enum SeekType {
        ABSOLUTE,
        RELATIVE_FORWARD,
        RELATIVE_BACKWARD
    }
}
