package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for conditions that are true while one device state equals the state picked in the
 * editor's spinner. The state is stored by its enum name and labelled through LocalizedLabels
 * under the enum's simple name.
 */
public abstract class StateCondition<S extends Enum<S>> extends Condition {

    private static final Logger logger = Logger.getLogger(StateCondition.class.getName());

    /**
     * Kept because erased S gives no class at runtime, and both Enum.valueOf in readXml and
     * getEnumConstants for the spinner need it.
     */
    private final Class<S> stateType;
    protected S state;

    /**
     * defaultState stays in effect until readXml or readFromView replaces it. A null here fails in
     * getDefaultName, writeXml and hashCode, which all call methods on state.
     */
    protected StateCondition(Class<S> stateType, S defaultState) {
        this.stateType = stateType;
        this.state = defaultState;
    }

    /**
     * The string with one %1$s for the state's label.
     */
    protected abstract int getDefaultNameResource();

    /**
     * The current state of the device, or null when it matches none of the states.
     */
    protected abstract S readState(ActionManagerService service) throws Exception;

    /**
     * Example: constant ON_CALL of an enum named CallState gives the key "CallState.ON_CALL" and
     * the second argument "ON-CALL".
     */
    private String getLabel(S s) {
        return LocalizedLabels.getLabelOrFormatted(stateType.getSimpleName() + "." + s.name(), s.name().replace('_', '-'));
    }

    private String formatDefaultName(Context context, S s) {
        return context.getResources().getString(getDefaultNameResource(), getLabel(s));
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, state);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        try {
            // Enum constants are compared by identity. A null from readState never equals a
            // non-null state, so "no matching state" evaluates to false.
            boolean result = readState(executionContext.getActionManager()) == state;
            // conditionEvaluated is inside the try, so an exception it throws is caught below and
            // reported again as false.
            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, result, null, executionContext);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " failed", e);
            }
            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, false, e, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // Stored by name rather than ordinal, so reordering the constants keeps saved conditions
        // readable. Renaming a constant does not.
        serializer.startTag("", "state").text(state.name()).endTag("", "state");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType;
        // Reads until the closing condition tag. Text counts only while inside a child element,
        // and every end tag clears currentTag, so whitespace between elements is skipped.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("condition".equals(parser.getName())) {
                    return;
                }
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("state".equals(currentTag)) {
                    // A name that is not a constant of stateType throws IllegalArgumentException
                    // out of readXml.
                    state = Enum.valueOf(stateType, text);
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_state, root);
        final Spinner spinner = (Spinner) root.findViewById(R.id.state_spinner);

        // Items are built in getEnumConstants order, so a spinner position equals the constant's
        // ordinal. setSelection below and readFromView both depend on this.
        final S[] states = stateType.getEnumConstants();
        String[] items = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            items[i] = getLabel(states[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(conditionActivity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Only a condition of the same type hands over its state.
        S selected = existingCondition != null && existingCondition.getClass() == getClass()
                ? stateType.cast(((StateCondition<?>) existingCondition).state) : state;
        spinner.setSelection(selected.ordinal());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the default name follows the spinner while editing. state itself is updated
                // in readFromView.
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, states[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, selected));
    }

    @Override
    public void readFromView(ViewGroup root) {
        Spinner spinner = (Spinner) root.findViewById(R.id.state_spinner);
        // The position indexes the constants in the same order the adapter was filled.
        state = stateType.getEnumConstants()[spinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        // The cast is reached only when super.equals returns true, so it depends on super.equals
        // rejecting null and other types.
        return super.equals(o) && state == ((StateCondition<?>) o).state;
    }

    @Override
    public int hashCode() {
        // Enum hashCode is identity based, so the value can differ between runs. It still agrees
        // with equals, which also compares state by identity.
        return 31 * super.hashCode() + state.hashCode();
    }
}
