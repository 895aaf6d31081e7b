package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Condition that counts its own evaluations and is true on every n-th one (the n-th, 2n-th, ...).
 * The counter lives as long as the condition is loaded and starts again after a restart.
 */
public class ExecutionCountCondition extends Condition {

    private int count = 2;
    private int executions;

    private static String formatDefaultName(Context context, String count) {
        return context.getResources().getString(R.string.condition_execution_count_default_name, count);
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, String.valueOf(count));
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        boolean result;
        synchronized (this) {
            executions++;
            result = count > 0 && executions % count == 0;
        }
        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, result, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "count").text(String.valueOf(count)).endTag("", "count");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType;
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
                } else if ("count".equals(currentTag)) {
                    count = Integer.parseInt(text);
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        ((LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.condition_execution_count, root);
        EditText editText = (EditText) root.findViewById(R.id.count_edit_text);
        editText.setText(String.valueOf(existingCondition instanceof ExecutionCountCondition ? ((ExecutionCountCondition) existingCondition).count : count));
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, s.toString()));
            }
        });
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, editText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup root) {
        count = EditTextValidator.readIntInRange((EditText) root.findViewById(R.id.count_edit_text), 1, Integer.MAX_VALUE, 2);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && count == ((ExecutionCountCondition) o).count;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + count;
    }
}
