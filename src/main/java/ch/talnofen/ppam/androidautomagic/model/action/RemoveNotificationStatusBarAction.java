package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.NotificationManager;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.NotificationIdPickers;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Removes the notifications that Notification on Statusbar actions posted, by their notification
 * ids (1 to 999, separated by commas; variables allowed).
 */
public class RemoveNotificationStatusBarAction extends Action {

    /**
     * A new action starts with the single id 1.
     */
    private String notificationIds = "1";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, notificationIds);
    }

    /**
     * Takes the ids as an argument so the editor can build the name from the unsaved field text,
     * not only from the stored value.
     */
    private String buildDefaultName(Context context, String notificationIds) {
        return context.getResources().getString(R.string.action_remove_notification_status_bar_default_name, notificationIds);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        ActionManagerService actionManager = executionContext.getActionManager();
        // Variables are resolved before splitting, so one variable may expand to a whole
        // comma-separated list of ids.
        String resolved = VariableResolver.formatWithFlowContext(flowContext, notificationIds);
        NotificationManager notificationManager = (NotificationManager) actionManager.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each part is trimmed before parsing, so "1, 5,7" gives 1, 5 and 7. An empty resolved
        // text gives one empty part, which ends in the range error.
        for (String part : resolved.split(",")) {
            int id;
            try {
                id = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                // Text that is not a whole number becomes 0, so it falls into the range check and
                // the error quotes the part as written.
                id = 0;
            }
            // The same 1 to 999 range that the notification action uses.
            if (id < 1 || id > 999) {
                // Parts before the failing one are already cancelled. "1,x,3" cancels 1, then
                // finishes with the error and leaves 3 untouched.
                flow.actionFinished(flowContext, connection, (ActionElement) item, this,
                        new ActionException(actionManager.getString(R.string.notification_id_out_of_range_error, part.trim(), String.valueOf(1), String.valueOf(999))),
                        executionContext);
                return;
            }
            notificationManager.cancel(id);
        }
        // Reached only when every part was in range.
        flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "notificationIds").text(notificationIds).endTag("", "notificationIds");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        int eventType;
        // Text is stored under the last opened tag. Clearing that tag on each end tag keeps
        // whitespace between tags out of the fields. Reading stops at the closing "action" tag.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
            } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(tagName)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(tagName)) {
                    name = text;
                } else if ("notificationIds".equals(tagName)) {
                    notificationIds = text;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                tagName = null;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_remove_notification_status_bar, viewGroup);

        final EditText idsEditText = (EditText) viewGroup.findViewById(R.id.notification_id_edit_text);
        Button pickerButton = (Button) viewGroup.findViewById(R.id.notification_id_picker_button);
        // A config of another action type leaves this action's own ids in the field.
        idsEditText.setText(actionConfig instanceof RemoveNotificationStatusBarAction
                ? ((RemoveNotificationStatusBarAction) actionConfig).notificationIds : notificationIds);
        NotificationIdPickers.bindMultiNotificationIdPicker(activity, true, false, getName(), pickerButton, idsEditText);
        idsEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, idsEditText.getText().toString()));
            }
        });
        // Sets the name once for the initial text, since the watcher only reacts to later edits.
        activity.setDefaultName(buildDefaultName(activity, idsEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        notificationIds = ((EditText) viewGroup.findViewById(R.id.notification_id_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        return notificationIds.equals(((RemoveNotificationStatusBarAction) o).notificationIds);
    }

    @Override
    public int hashCode() {
        // Built from the same field as equals, so equal actions hash alike.
        return 31 * super.hashCode() + notificationIds.hashCode();
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The filter searches the raw id text, not the resolved ids.
        return stringMatcher.matches(getName(), notificationIds);
    }
}
