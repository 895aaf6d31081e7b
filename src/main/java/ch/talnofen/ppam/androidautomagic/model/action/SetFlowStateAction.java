/*
 * Switches other flows on or off by name. The editor methods fill three fields (target state, an
 * include list and an exclude list of flow-name globs), and writeXml and readXml store them under
 * fixed tag names. At run time execute resolves variables in both lists on a BackgroundTask2. When
 * the task finishes it compiles each list entry into a regex and walks every flow held by the
 * ActionManagerService. It changes each flow whose state differs from the target, whose name
 * matches an include pattern and matches no exclude pattern, then calls flow.actionFinished with
 * the caught Throwable or null.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ActionType;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.FlowNamePickers;
import ch.talnofen.ppam.androidautomagic.util.FlowUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetFlowStateAction extends Action implements ActionType {

    private static final Logger logger = Logger.getLogger(SetFlowStateAction.class.getName());

    /**
     * Target state applied to matching flows; true by default, so a new action enables.
     */
    private boolean enabled = true;

    /**
     * Raw include list as typed, possibly with variables. Starts empty so equals, hashCode and the
     * editor can call methods on it without a null check.
     */
    private String includeFlowNamePatterns = "";

    private String excludeFlowNamePatterns = "";

    @Override
    public String getDefaultName(Context context) {
        // Only the target state and the include list appear in the name; the exclude list has no
        // effect on it.
        return buildDefaultName(context, enabled, includeFlowNamePatterns);
    }

    /**
     * Takes the values as parameters so the editor can preview a name from unsaved widget state
     * rather than from the fields.
     */
    private String buildDefaultName(Context context, boolean enabled, String includeFlowNamePatterns) {
        return context.getResources().getString(R.string.action_set_flow_state_default_name,
                context.getResources().getString(enabled ? R.string.enable : R.string.disable),
                includeFlowNamePatterns);
    }

    @Override
    public void execute(
            final Flow flow, final FlowContext flowContext, final FlowConnection previousFlowConnection,
            final FlowItem flowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();
        // Variable resolution happens in doInBackground; all matching and state changes happen in
        // onFinished, after it.
        new BackgroundTask2() {
            // These shadow the outer fields and hold the resolved text, so the stored
            // configuration keeps its variables for the next run. The outer enabled field is not
            // shadowed and is read directly below.
            private String includeFlowNamePatterns;
            private String excludeFlowNamePatterns;

            @Override
            public Void doInBackground() {
                includeFlowNamePatterns = VariableResolver.formatWithFlowContext(flowContext, SetFlowStateAction.this.includeFlowNamePatterns);
                excludeFlowNamePatterns = VariableResolver.formatWithFlowContext(flowContext, SetFlowStateAction.this.excludeFlowNamePatterns);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The return value is unused; the call is made first so anything it throws
                    // goes to the catch below before any flow is touched.
                    getResult();

                    // Every entry becomes one Pattern, tested later with matches(), so it has to
                    // cover the whole flow name. A syntax error from Pattern.compile lands in the
                    // catch and fails the action.
                    ArrayList<String> ipn = ListParser.parseLine(includeFlowNamePatterns);
                    ArrayList<Pattern> compiledIncludeFlowNamePatterns = new ArrayList<>();
                    for (String includePattern : ipn) {
                        compiledIncludeFlowNamePatterns.add(Pattern.compile(GlobUtils.globToRegex(includePattern)));
                    }

                    ArrayList<String> epn = ListParser.parseLine(excludeFlowNamePatterns);
                    ArrayList<Pattern> compiledExcludeFlowNamePatterns = new ArrayList<>();
                    for (String excludePattern : epn) {
                        compiledExcludeFlowNamePatterns.add(Pattern.compile(GlobUtils.globToRegex(excludePattern)));
                    }

                    // Only the include list is checked here. This runs before the loop, so if it
                    // throws, no flow state has changed yet.
                    FlowUtils.validateFlowPatternsMatch(actionManagerService, ipn, compiledIncludeFlowNamePatterns);

                    // The calling flow is not skipped, so it can disable itself if its name
                    // matches. Example: target disable, flows A (on) and B (off), include list
                    // matching both, empty exclude list: only A is changed, because B already has
                    // the target state.
                    for (Flow candidateFlow : actionManagerService.getFlows().values()) {
                        // Flows already in the target state are skipped entirely, with no
                        // setFlowEnabled call and no log line.
                        if ((candidateFlow.isEnabled() != enabled)) {
                            for (Pattern flowIncludePattern : compiledIncludeFlowNamePatterns) {
                                if (flowIncludePattern.matcher(candidateFlow.getName()).matches()) {
                                    // Exclusion is tested only after an include pattern matches,
                                    // so an exclude match always wins over an include match.
                                    boolean excluded = matchesAnyPattern(candidateFlow, compiledExcludeFlowNamePatterns);

                                    if (excluded) {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.log(Level.FINE, LogFormatter.format(flow, SetFlowStateAction.this)
                                                    + " Not " + (enabled ? " enabling" : " disabling") + " Flow '" + candidateFlow.getName() + "', an exclude pattern matches");
                                        }
                                        // This moves on to the next include pattern. The exclude
                                        // test does not depend on that pattern, so any later match
                                        // is excluded the same way and the flow stays unchanged.
                                        continue;
                                    }

                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, LogFormatter.format(flow, SetFlowStateAction.this)
                                                + (enabled ? " Enabling" : " Disabling") + " Flow '" + candidateFlow.getName()
                                                + "', includePattern '" + flowIncludePattern.toString() + "' matches");
                                    }

                                    actionManagerService.setFlowEnabled(candidateFlow, enabled);
                                    // A flow matched by several include patterns is set once and
                                    // logged with the first matching pattern.
                                    break;
                                }
                            }
                        }
                    }

                    flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, SetFlowStateAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetFlowStateAction.this) + " failed", t);
                    }

                    flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, SetFlowStateAction.this, t, executionContext);
                }
            }
        }.start();
    }

    /**
     * Returns true on the first full-name match. An empty list returns false, so nothing is
     * excluded.
     */
    private boolean matchesAnyPattern(Flow flow, ArrayList<Pattern> compiledExcludeFlowNamePatterns) {
        boolean excluded = false;
        for (Pattern excludePattern : compiledExcludeFlowNamePatterns) {
            if (excludePattern.matcher(flow.getName()).matches()) {
                excluded = true;
                break;
            }
        }
        return excluded;
    }

    @Override
    public void writeXml(final ActionManagerService actionManagerService, final XmlSerializer serializer, boolean forExport) throws IOException {
        // readXml must use the same tag names. The target state is stored under "enable".
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enable").text(String.valueOf(enabled)).endTag("", "enable");
        serializer.startTag("", "includeFlowNamePatternList").text(includeFlowNamePatterns)
                .endTag("", "includeFlowNamePatternList");
        serializer.startTag("", "excludeFlowNamePatternList").text(excludeFlowNamePatterns)
                .endTag("", "excludeFlowNamePatternList");
    }

    @Override
    public void readXml(final ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the latest start tag name, so each TEXT event is assigned to the property whose
        // tag encloses it.
        String currentTag = null;
        while (true) {
            // Reads until the end of the document or the closing action tag, and ignores unknown
            // tags. An element with no text yields no TEXT event, so its field keeps its previous
            // value.
            int event = parser.next();
            switch (event) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Boolean.parseBoolean gives true only for "true", ignoring case; any
                            // other text becomes false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enable".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("includeFlowNamePatternList".equals(currentTag)) {
                            includeFlowNamePatterns = text;
                        } else if ("excludeFlowNamePatternList".equals(currentTag)) {
                            excludeFlowNamePatterns = text;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    // Stops at the enclosing action element, leaving the parser after it for the
                    // caller.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no property
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup rootView, ActionConfig oldAction) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_set_flow_state, rootView);
        final EditText includeFlowNamePatternListEditText = (EditText) rootView.findViewById(R.id.include_flow_name_pattern_list_edit_text);
        Button pickIncludeFlowNameButton = (Button) rootView.findViewById(R.id.pick_include_flow_name_button);
        final EditText excludeFlowNamePatternListEditText = (EditText) rootView.findViewById(R.id.exclude_flow_name_pattern_list_edit_text);
        Button pickExcludeFlowNameButton = (Button) rootView.findViewById(R.id.pick_exclude_flow_name_button);

        final RadioButton enableRadioButton = (RadioButton) rootView.findViewById(R.id.enable_radio_button);
        RadioButton disableRadioButton = (RadioButton) rootView.findViewById(R.id.disable_radio_button);

        // Widgets are prefilled only from an action of this same type; anything else gets the
        // defaults: enable checked and both lists empty.
        if (oldAction instanceof SetFlowStateAction) {
            SetFlowStateAction oldSetFlowStateAction = (SetFlowStateAction) oldAction;
            if (oldSetFlowStateAction.enabled) {
                enableRadioButton.setChecked(true);
            } else {
                disableRadioButton.setChecked(true);
            }
            includeFlowNamePatternListEditText.setText(oldSetFlowStateAction.includeFlowNamePatterns);
            excludeFlowNamePatternListEditText.setText(oldSetFlowStateAction.excludeFlowNamePatterns);
        } else {
            enableRadioButton.setChecked(true);
            includeFlowNamePatternListEditText.setText("");
            excludeFlowNamePatternListEditText.setText("");
        }

        FlowNamePickers.bindFlowNamesPicker(actionActivity, actionActivity.getActionManagerService(), includeFlowNamePatternListEditText, pickIncludeFlowNameButton);
        FlowNamePickers.bindFlowNamesPicker(actionActivity, actionActivity.getActionManagerService(), excludeFlowNamePatternListEditText, pickExcludeFlowNameButton);

        ScriptHelper.attach(actionActivity.getApplicationContext(), includeFlowNamePatternListEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), excludeFlowNamePatternListEditText);

        // The validator is attached to the include list only, matching the run-time check in
        // execute.
        FlowUtils.attachFlowValidator(actionActivity.getActionManagerService(), includeFlowNamePatternListEditText);

        // A single watcher on both fields recomputes the default name, although only the include
        // text is used in it.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, enableRadioButton.isChecked(), includeFlowNamePatternListEditText.getText().toString()));
            }
        };
        includeFlowNamePatternListEditText.addTextChangedListener(textWatcher);
        excludeFlowNamePatternListEditText.addTextChangedListener(textWatcher);

        // Only the enable button has a listener; the name is built from its checked state.
        enableRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean aBoolean) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, enableRadioButton.isChecked(), includeFlowNamePatternListEditText.getText().toString()));
            }
        });

        // Sets the name once from the prefilled values, so it is correct before any edit.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, enableRadioButton.isChecked(), includeFlowNamePatternListEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup rootView) {
        RadioButton enableRadioButton = (RadioButton) rootView.findViewById(R.id.enable_radio_button);
        // The state comes from the enable button alone; if it is unchecked, the action disables.
        enabled = enableRadioButton.isChecked();

        EditText includeFlowNamePatternListEditText = (EditText) rootView.findViewById(R.id.include_flow_name_pattern_list_edit_text);
        includeFlowNamePatterns = includeFlowNamePatternListEditText.getText().toString();

        EditText excludeFlowNamePatternListEditText = (EditText) rootView.findViewById(R.id.exclude_flow_name_pattern_list_edit_text);
        excludeFlowNamePatterns = excludeFlowNamePatternListEditText.getText().toString();
    }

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

        SetFlowStateAction that = (SetFlowStateAction) o;

        // Compares all three fields of this type, after the base class has compared its own part.
        if ((enabled != that.enabled)
                || !excludeFlowNamePatterns.equals(that.excludeFlowNamePatterns)
                || !includeFlowNamePatterns.equals(that.includeFlowNamePatterns)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same three fields as equals, so equal actions hash alike.
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + includeFlowNamePatterns.hashCode();
        result = 31 * result + excludeFlowNamePatterns.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(final StringMatcher matcher) {
        // Searches the action name plus both raw lists, so a filter can find the action by any
        // flow name it mentions.
        return matcher.matches(getName(), includeFlowNamePatterns, excludeFlowNamePatterns);
    }

    @Override
    public Set<String> getVariableNames() {
        Set<String> dependencies = new HashSet<>();
        // Builds a new set on each call, holding one fixed expression string.
        dependencies.add("{getFlowNamesByGroup(\"Group name\"),listformat,comma}");
        return dependencies;
    }

    @Override
    public ActionType createInstance(ActionManagerService actionManagerService, String oldName, String newName) {
        // Substitutes newName for oldName in both lists. Returns a new action only if either list
        // changed, and null otherwise, which tells the caller nothing needs updating.
        String newIncludeFlowNamePatterns = FlowUtils.replaceItem(oldName, newName, includeFlowNamePatterns);
        String newExcludeFlowNamePatterns = FlowUtils.replaceItem(oldName, newName, excludeFlowNamePatterns);

        if (!includeFlowNamePatterns.equals(newIncludeFlowNamePatterns)
                || !excludeFlowNamePatterns.equals(newExcludeFlowNamePatterns)) {

            SetFlowStateAction newAction = new SetFlowStateAction();

            newAction.includeFlowNamePatterns = newIncludeFlowNamePatterns;
            newAction.excludeFlowNamePatterns = newExcludeFlowNamePatterns;
            newAction.enabled = enabled;

            // A default name is rebuilt from the new lists; a custom name is copied unchanged.
            if (isUseDefaultName()) {
                newAction.setUseDefaultName(true);
                newAction.setName(newAction.getDefaultName(actionManagerService));
            } else {
                newAction.setUseDefaultName(false);
                newAction.setName(getName());
            }

            return newAction;
        } else {
            return null;
        }
    }

    @Override
    public boolean isAvailable(ActionManagerService actionManagerService, String databaseTableName) {
        // Decides from the raw lists alone, without resolving variables.
        return FlowUtils.matchesFilters(databaseTableName, includeFlowNamePatterns, excludeFlowNamePatterns);
    }

    @Override
    public LinkedHashSet<String> getOptions(ActionManagerService actionManagerService) {
        return FlowUtils.findMatchingFlows(actionManagerService, includeFlowNamePatterns, excludeFlowNamePatterns);
    }
}
