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
import ch.talnofen.ppam.androidautomagic.util.ProfileSupportUtil;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Condition that is true while the active Cyanogen/LineageOS profile has the configured name.
 */
public class ActiveCyanogenModProfileCondition extends Condition {

    /**
     * The comparison is exact and case-sensitive against the name of the active profile.
     */
    private String profileName = "";

    private static String formatDefaultName(Context context, String profileName) {
        return context.getResources().getString(R.string.condition_active_cyanogen_mod_profile_default_name, profileName);
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, String.valueOf(profileName));
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        try {
            // Calls equals on the configured name, so a null active profile name gives false
            // instead of throwing.
            boolean result = profileName.equals(ProfileSupportUtil.getActiveProfileName(executionContext.getActionManager()));
            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, result, null, executionContext);
        } catch (Exception e) {
            // Devices without profile support end here; the flow gets false with the reason.
            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, false, e, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "profileName").text(String.valueOf(profileName)).endTag("", "profileName");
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
                // Cleared at every end tag so whitespace between elements is not assigned to the
                // previous field.
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("profileName".equals(currentTag)) {
                    profileName = text;
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        ((LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.condition_active_cyanogen_mod_profile, root);
        EditText editText = (EditText) root.findViewById(R.id.profile_name_edit_text);
        // Shows the existing condition's name when it is of this type, otherwise this condition's
        // own.
        editText.setText(String.valueOf(existingCondition instanceof ActiveCyanogenModProfileCondition ? ((ActiveCyanogenModProfileCondition) existingCondition).profileName : profileName));
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Uses the edited text, so the name follows what is typed before it is saved.
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, s.toString()));
            }
        });
        // Set once by hand because setText ran before the watcher was added.
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, editText.getText().toString()));
    }

    @Override
    public void readFromView(ViewGroup root) {
        profileName = ((EditText) root.findViewById(R.id.profile_name_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && profileName.equals(((ActiveCyanogenModProfileCondition) o).profileName);
    }

    @Override
    public int hashCode() {
        // Mixes the same field that equals compares, so equal conditions hash alike.
        return 31 * super.hashCode() + profileName.hashCode();
    }
}
