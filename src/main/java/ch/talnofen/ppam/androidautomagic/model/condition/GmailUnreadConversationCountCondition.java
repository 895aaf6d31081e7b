package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.GmailInboxFilter;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Set;

/**
 * Condition that is true when the Gmail account has at least the configured number of unread
 * conversations in the selected inbox, read from Gmail's labels provider. The number goes to the
 * variable count.
 */
public class GmailUnreadConversationCountCondition extends Condition {

    private String account = "";
    private GmailInboxFilter inbox = GmailInboxFilter.INBOX;
    private int minimumCount = 1;

    private static String formatDefaultName(Context context, String account, GmailInboxFilter inbox, String minimumCount) {
        return context.getResources().getString(R.string.condition_gmail_unread_conversation_count_default_name, minimumCount,
                LocalizedLabels.getLabelOrFormatted("GmailInboxFilter." + inbox.name(), inbox.name()), account);
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, account, inbox, String.valueOf(minimumCount));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        new BackgroundTask2<Integer>() {
            @Override
            public Integer doInBackground() {
                Uri labels = Uri.parse("content://com.google.android.gm/" + account + "/labels");
                try (Cursor cursor = service.getContentResolver().query(labels, new String[]{"canonicalName", "numUnreadConversations"}, null, null, null)) {
                    if (cursor == null) {
                        throw new ActionException("Gmail labels of " + account + " not available");
                    }
                    while (cursor.moveToNext()) {
                        if (inbox.getQuery().equals(cursor.getString(0))) {
                            return cursor.getInt(1);
                        }
                    }
                }
                throw new ActionException("Gmail label " + inbox.getQuery() + " of " + account + " not found");
            }

            @Override
            protected void onFinished() {
                try {
                    int count = getResult();
                    flowContext.getVariables().set(Variables.COUNT, count);
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, GmailUnreadConversationCountCondition.this,
                            count >= minimumCount, null, executionContext);
                } catch (Exception e) {
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, GmailUnreadConversationCountCondition.this,
                            false, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.COUNT);
        return variables;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "account").text(account).endTag("", "account");
        serializer.startTag("", "inbox").text(inbox.name()).endTag("", "inbox");
        serializer.startTag("", "minimumCount").text(String.valueOf(minimumCount)).endTag("", "minimumCount");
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
                } else if ("account".equals(currentTag)) {
                    account = text;
                } else if ("inbox".equals(currentTag)) {
                    inbox = GmailInboxFilter.valueOf(text);
                } else if ("minimumCount".equals(currentTag)) {
                    minimumCount = Integer.parseInt(text);
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        ((LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.condition_gmail_unread_conversation_count, root);
        final EditText accountEditText = (EditText) root.findViewById(R.id.account_edit_text);
        final Spinner inboxSpinner = (Spinner) root.findViewById(R.id.inbox_spinner);
        final EditText countEditText = (EditText) root.findViewById(R.id.count_edit_text);
        SpinnerUtils.populateEnumSpinner(conditionActivity, inboxSpinner, "GmailInboxFilter.", GmailInboxFilter.class);
        GmailUnreadConversationCountCondition shown = existingCondition instanceof GmailUnreadConversationCountCondition
                ? (GmailUnreadConversationCountCondition) existingCondition : this;
        accountEditText.setText(shown.account);
        inboxSpinner.setSelection(shown.inbox.ordinal());
        countEditText.setText(String.valueOf(shown.minimumCount));

        final Runnable updateName = new Runnable() {
            @Override
            public void run() {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, accountEditText.getText().toString(),
                        GmailInboxFilter.values()[inboxSpinner.getSelectedItemPosition()], countEditText.getText().toString()));
            }
        };
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateName.run();
            }
        };
        accountEditText.addTextChangedListener(watcher);
        countEditText.addTextChangedListener(watcher);
        inboxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                updateName.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateName.run();
    }

    @Override
    public void readFromView(ViewGroup root) {
        account = ((EditText) root.findViewById(R.id.account_edit_text)).getText().toString().trim();
        inbox = GmailInboxFilter.values()[((Spinner) root.findViewById(R.id.inbox_spinner)).getSelectedItemPosition()];
        minimumCount = EditTextValidator.readIntInRange((EditText) root.findViewById(R.id.count_edit_text), 0, Integer.MAX_VALUE, 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        GmailUnreadConversationCountCondition that = (GmailUnreadConversationCountCondition) o;
        return account.equals(that.account) && inbox == that.inbox && minimumCount == that.minimumCount;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * super.hashCode() + account.hashCode()) + inbox.hashCode()) + minimumCount;
    }
}
