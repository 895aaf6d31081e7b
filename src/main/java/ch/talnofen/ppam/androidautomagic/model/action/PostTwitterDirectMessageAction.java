/*
 * Sends a direct message from a stored account to a receiver given as text, and provides the
 * editor screen and XML persistence for that step. execute resolves variables in the receiver and
 * message, looks up the receiver's numeric id with showUser, then calls sendDirectMessage on a
 * BackgroundTask2 and reports the outcome to the flow through actionFinished. The editor follows
 * the same pattern as PostTweetAction: fill from an existing config or the first stored account,
 * keep the default name current, pick an account with request code 9, and check it with
 * PostTweetAction.updateAccountStatus. There is no image list or file picker here.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TwitterAuthenticatorActivity;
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
import ch.talnofen.ppam.androidautomagic.util.JsonUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.httperror.ResultException;
import ch.talnofen.ppam.androidautomagic.util.httperror.TwitterAccount;
import ch.talnofen.ppam.androidautomagic.util.httperror.TwitterApiClient;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PostTwitterDirectMessageAction extends Action {

    private static final Logger logger = Logger.getLogger(PostTwitterDirectMessageAction.class.getName());

    /**
     * Key into the stored account map, carried in this field rather than a view; 0 when no account
     * existed when the editor opened.
     */
    private long userId;
    private String screenName = "";
    /**
     * Recipient as typed, possibly holding flow variables; it is resolved and looked up only when
     * the action runs.
     */
    private String receiver = "";
    private String message = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, screenName, receiver, message);
    }

    private String buildDisplayName(Context context, String screenName, String receiver, String message) {
        // Unlike the tweet action there is only one name format, built from account, receiver and
        // message.
        return context.getResources().getString(R.string.action_post_direct_twitter_message, screenName, receiver, message);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // A missing account ends the step at once with an ActionException, before any background
        // work starts.
        final TwitterAccount twitterAccount = TwitterAuthenticatorActivity.getAccounts(executionContext.getActionManager()).get(userId);
        if (twitterAccount == null) {
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, new ActionException("Login in Twitter first"), executionContext);
        } else {
            final BackgroundTask2 task = new BackgroundTask2<String>() {
                @Override
                public String doInBackground() throws ResultException, IOException {
                    // Both strings are resolved against this run's flow context, so the receiver
                    // itself can come from a variable.
                    final String receiverWithReplacedVariables = VariableResolver.formatWithFlowContext(flowContext, receiver);
                    final String messageWithReplacedVariables = VariableResolver.formatWithFlowContext(flowContext, message);

                    final TwitterApiClient twitterConnection = new TwitterApiClient(executionContext.getActionManager(), twitterAccount.getAccessToken(), twitterAccount.getAccessTokenSecret());
                    // The resolved receiver is looked up first because sendDirectMessage takes a
                    // numeric id; an unknown receiver or a failed lookup throws, and no message is
                    // sent.
                    Map result = twitterConnection.showUser(receiverWithReplacedVariables);
                    // The id is read through toString, so it parses whether the response holds it
                    // as a number or as text.
                    final long receiverId = Long.parseLong(result.get("id").toString());

                    // The send response replaces the lookup response in result, so only the send
                    // response is logged below.
                    result = twitterConnection.sendDirectMessage(receiverId, messageWithReplacedVariables);

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, PostTwitterDirectMessageAction.this) + " " + JsonUtils.toJson(result, false));
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, PostTwitterDirectMessageAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, PostTwitterDirectMessageAction.this), e);
                        }
                        flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, PostTwitterDirectMessageAction.this, new ActionException(e.getMessage(), e), executionContext);
                    }
                }
            };

            task.start();
        }
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean isUndoOrRedo) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "userID").text(String.valueOf(userId)).endTag("", "userID");

        serializer.startTag("", "screenName").text(screenName).endTag("", "screenName");

        serializer.startTag("", "receiver").text(receiver).endTag("", "receiver");

        serializer.startTag("", "message").text(message).endTag("", "message");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {
        String currentTagName = null;
        while (true) {
            int eventType = xpp.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTagName = xpp.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(xpp.getName())) {
                    break;
                }
                currentTagName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = xpp.getText();
                if (currentTagName != null) {
                    if ("useDefaultName".equals(currentTagName)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(currentTagName)) {
                        name = value;
                    } else if ("userID".equals(currentTagName)) {
                        // Non-numeric text here makes Long.parseLong throw NumberFormatException
                        // out of readXml.
                        userId = Long.parseLong(value);
                    } else if ("screenName".equals(currentTagName)) {
                        screenName = value;
                    } else if ("receiver".equals(currentTagName)) {
                        receiver = value;
                    } else if ("message".equals(currentTagName)) {
                        message = value;
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup container, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.action_post_direct_twitter_message, container);

        final TextView screenNameView = (TextView) container.findViewById(R.id.screen_name_text_view);
        final TextView screenNameErrorView = (TextView) container.findViewById(R.id.screen_name_error_text_view);
        final Button accountPickerButton = (Button) container.findViewById(R.id.twitter_account_picker_button);
        final EditText receiverView = (EditText) container.findViewById(R.id.receiver_edit_text);
        final EditText messageView = (EditText) container.findViewById(R.id.message_edit_text);

        if (actionConfig instanceof PostTwitterDirectMessageAction) {
            final PostTwitterDirectMessageAction postTweetAction = (PostTwitterDirectMessageAction) actionConfig;
            // userId has no view, so copying it here is what keeps the selected account when an
            // existing configuration is edited.
            userId = postTweetAction.userId;
            screenNameView.setText(postTweetAction.screenName);
            receiverView.setText(postTweetAction.receiver);
            messageView.setText(postTweetAction.message);
        } else {
            HashMap<Long, TwitterAccount> accounts = TwitterAuthenticatorActivity.getAccounts(activity);
            if (accounts.isEmpty()) {
                userId = 0;
                screenNameView.setText("");
                receiverView.setText("");
                messageView.setText("");
            } else {
                // HashMap iteration order is unspecified, so with several stored accounts any one
                // may be picked as the default.
                TwitterAccount account = accounts.values().iterator().next();

                userId = account.getUserId();
                screenNameView.setText(account.getScreenName());
                receiverView.setText("");
                messageView.setText("");
            }
        }

        ScriptHelper.attach(activity.getApplicationContext(), messageView);
        ScriptHelper.attach(activity.getApplicationContext(), receiverView);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDisplayName(activity, screenNameView.getText().toString(), receiverView.getText().toString(), messageView.getText().toString()));
            }
        };

        accountPickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, TwitterAuthenticatorActivity.class);
                intent.putExtra("screen_name", screenNameView.getText().toString());
                // Request code 9 must match the test in onActivityResult, which takes the returned
                // account.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });


        screenNameView.addTextChangedListener(textWatcher);
        receiverView.addTextChangedListener(textWatcher);
        messageView.addTextChangedListener(textWatcher);

        // Set once here because the watchers were attached after the views were filled and so did
        // not fire for those setText calls.
        activity.setDefaultName(buildDisplayName(activity, screenNameView.getText().toString(), receiverView.getText().toString(), messageView.getText().toString()));

        // Reuses the tweet action's check, which swaps the screen name for a prompt when the
        // account is missing or its token is rejected.
        PostTweetAction.updateAccountStatus(activity, userId, screenNameView, screenNameErrorView);

    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup container, int requestCode, int resultCode, Intent data) {
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                userId = data.getLongExtra("user_id", 0);
                String screenName = data.getStringExtra("screen_name");

                TextView screenNameView = (TextView) container.findViewById(R.id.screen_name_text_view);
                TextView screenNameErrorView = (TextView) container.findViewById(R.id.screen_name_error_text_view);

                screenNameView.setText(screenName);
                screenNameView.setVisibility(View.VISIBLE);
                screenNameErrorView.setVisibility(View.GONE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                TextView screenNameView = (TextView) container.findViewById(R.id.screen_name_text_view);
                TextView screenNameErrorView = (TextView) container.findViewById(R.id.screen_name_error_text_view);
                PostTweetAction.updateAccountStatus(activity, userId, screenNameView, screenNameErrorView);
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup container) {
        screenName = ((TextView) container.findViewById(R.id.screen_name_text_view)).getText().toString();
        receiver = ((EditText) container.findViewById(R.id.receiver_edit_text)).getText().toString();
        message = ((EditText) container.findViewById(R.id.message_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PostTwitterDirectMessageAction that = (PostTwitterDirectMessageAction) o;

        if (userId != that.userId) return false;
        if (!message.equals(that.message)) return false;
        if (!receiver.equals(that.receiver)) return false;
        if (!screenName.equals(that.screenName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the long into an int by XOR of its high and low 32-bit halves before mixing in the
        // strings.
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + screenName.hashCode();
        result = 31 * result + receiver.hashCode();
        result = 31 * result + message.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), screenName, receiver, message);
    }
}
