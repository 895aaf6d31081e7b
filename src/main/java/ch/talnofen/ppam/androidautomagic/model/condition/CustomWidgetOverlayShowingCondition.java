/*
 * Condition that is true when at least one currently known custom widget overlay matches a pattern
 * list the user entered. execute resolves variables in that list on a BackgroundTask2. In
 * onFinished it tests each overlay name from WidgetOverlayManager, except the preview entry, with
 * GlobUtils.matchesAnyGlob and reports the outcome, or false with the error on failure. The list
 * is a single string saved under one XML tag. It is edited through a text field with a
 * multi-select picker.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.WidgetOverlayManager;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.ShowCustomWidgetOverlayAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CustomWidgetOverlayShowingCondition extends Condition {

    private static final Logger logger = Logger.getLogger(CustomWidgetOverlayShowingCondition.class.getName());

    /**
     * Raw text as entered, possibly with variable references. It is resolved on each execution and
     * then used as the pattern argument of matchesAnyGlob.
     */
    private String overlayNameList = "";

    public CustomWidgetOverlayShowingCondition() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildSummary(context, overlayNameList);
    }

    /**
     * Inserts the list text unchanged into the localized pattern.
     */
    private String buildSummary(Context context, String overlayNameList) {
        return context.getResources().getString(R.string.condition_custom_widget_overlay_showing_default_name,
                overlayNameList);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext context) {
        new BackgroundTask2() {

            // Holds the resolved pattern text from doInBackground until onFinished uses it.
            public String overlayName;

            @Override
            public Object doInBackground() {
                return prepare();
            }

            public Void prepare() {
                context.getActionManager();
                overlayName = VariableResolver.formatWithFlowContext(flowContext, overlayNameList);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called first inside the try, so anything it throws is reported below as a
                    // false evaluation.
                    getResult();

                    ArrayList<String> availableOverlayNames = WidgetOverlayManager.instance.getOverlayNames();
                    // The entry named "$$$preview$$$" is removed before matching, so it never
                    // makes the condition true.
                    availableOverlayNames.remove("$$$preview$$$");

                    // Starts false, so with no overlays, or only the preview, the condition is
                    // false; the loop stops at the first match. Example: overlays clock and
                    // battery against patterns matching only battery: clock fails, battery
                    // matches, result true.
                    boolean result = false;
                    for (String overlayName1 : availableOverlayNames) {
                        // A null overlay name is tested as the empty string.
                        result = GlobUtils.matchesAnyGlob(Preconditions.firstNonNull(overlayName1, ""), overlayName);
                        if (result) {
                            break;
                        }
                    }
                    
                    // A successful evaluation passes no exception.
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem,
                            CustomWidgetOverlayShowingCondition.this, result, null, context);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, CustomWidgetOverlayShowingCondition.this) + " failed", e);
                    }
                    // Any Throwable during the check ends the condition as false with the error
                    // attached.
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem,
                            CustomWidgetOverlayShowingCondition.this, false, e, context);
                }
            }
        }.start();
    }

    /**
     * Only the two base fields and the raw list are saved; the resolved text is never stored.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean smartExport) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "overlayNameList").text(overlayNameList).endTag("", "overlayNameList");
    }

    /**
     * Stops at the closing condition tag or at the end of the document. TEXT is applied only while
     * a child tag is open, and currentTag is cleared on each closing tag. A missing
     * overlayNameList tag leaves the current value.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int eventType = xmlPullParser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    String endTagName = xmlPullParser.getName();
                    if ("condition".equals(endTagName)) {
                        return;
                    }
                    currentTag = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("overlayNameList".equals(currentTag)) {
                            overlayNameList = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.condition_custom_widget_overlay_showing, root);

        final EditText overlayNameEdit = (EditText) root.findViewById(R.id.overlay_name_list_edit_text);
        final Button overlayNamePickerButton = (Button) root.findViewById(R.id.overlay_name_list_picker_button);
        
        // With no existing condition of this type, the text field is not set here.
        if (existingCondition instanceof CustomWidgetOverlayShowingCondition) {
            CustomWidgetOverlayShowingCondition existingSystemBarModeShowingCondition = (CustomWidgetOverlayShowingCondition) existingCondition;
            overlayNameEdit.setText(existingSystemBarModeShowingCondition.overlayNameList);
        }

        ScriptHelper.attach(conditionActivity.getApplicationContext(), overlayNameEdit);

        overlayNameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildSummary(conditionActivity, overlayNameEdit.getText().toString()));
            }
        });

        overlayNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers names from every configured ShowCustomWidgetOverlayAction plus those the
                // manager currently knows. The HashSet drops duplicates, so the order of the
                // offered list is not fixed.
                HashSet<String> overlayNames = new HashSet<>();

                for (ActionConfig config : conditionActivity.getActionManagerService().getActions().values()) {
                    if (config instanceof ShowCustomWidgetOverlayAction) {
                        overlayNames.add(((ShowCustomWidgetOverlayAction) config).getOverlayName());
                    }
                }

                overlayNames.addAll(WidgetOverlayManager.instance.getOverlayNames());

                SelectionDialogs.showMultiSelectDialog(conditionActivity, overlayNameEdit,
                        conditionActivity.getString(R.string.pick_overlay_title),
                        new ArrayList<String>(overlayNames), null, false);
            }
        });

        // Sets the default name once for the initial text; the watcher above updates it on every
        // edit.
        conditionActivity.setDefaultName(buildSummary(conditionActivity, overlayNameEdit.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup root) {
        overlayNameList = ((EditText) root.findViewById(R.id.overlay_name_list_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        // Beyond the base fields, only the list text decides equality.
        if (!super.equals(o)) return false;

        CustomWidgetOverlayShowingCondition that = (CustomWidgetOverlayShowingCondition) o;

        if (!overlayNameList.equals(that.overlayNameList)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + overlayNameList.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Matches against the raw list text, not against resolved or current overlay names.
        return stringMatcher.matches(getName(), overlayNameList);
    }

    @Override
    public Disclaimer getWarning(Context context) {
        return null;
    }
}
