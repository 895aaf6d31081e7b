/*
 * Posts a status update, optionally with images, from an automation flow, and provides the editor
 * screen and XML persistence for that step. The editor fills its views from an existing
 * configuration or from the first stored account, and keeps the default name current as text
 * changes. It launches the account picker with request code 9, which onActivityResult matches to
 * store the chosen userId, and readEditorView then copies the text fields back. execute looks up
 * the stored account for userId, uploads each image and posts the message on a BackgroundTask2,
 * then reports success or an ActionException to the flow through actionFinished. writeXml and
 * readXml share the same tag names, so a configuration written by one can be read by the other.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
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
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PostTweetAction extends Action {

    private static final Logger logger = Logger.getLogger(PostTweetAction.class.getName());

    /**
     * Key into the map returned by TwitterAuthenticatorActivity.getAccounts; 0 when no account was
     * available when the editor opened. It has no view of its own, so the editor sets it directly
     * and readEditorView never touches it.
     */
    private long userId;
    /**
     * The string fields start as "" so equals, hashCode, trim and the display name never meet null
     * for a fresh instance.
     */
    private String screenName = "";
    private String message = "";
    /**
     * Raw image list as typed, separated by commas or newlines and possibly holding flow
     * variables; it is resolved and split only at execution time.
     */
    private String imageFiles = "";

    @Override
    public String getDefaultName(Context context) {
        // Built from the saved fields, whereas the editor's watcher builds the same text from the
        // live views.
        return buildDisplayName(context, screenName, message, imageFiles);
    }

    private String buildDisplayName(Context context, String screenName, String message, String imageFiles) {
        // Whitespace-only input counts as no images, so e.g. "  " picks the two-argument string
        // without the file list.
        if ("".equals(imageFiles.trim())) {
            return context.getResources().getString(R.string.action_post_tweet_default_name, screenName, message);
        } else {
            return context.getResources().getString(R.string.action_post_tweet_media_files_default_name, screenName, message, imageFiles);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // The account lookup runs on the calling thread before any background work, so a missing
        // or removed account fails the step at once without any network access.
        final TwitterAccount twitterAccount = TwitterAuthenticatorActivity.getAccounts(executionContext.getActionManager()).get(userId);
        if (twitterAccount == null) {
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, new ActionException("Login in Twitter first"), executionContext);
        } else {
            final BackgroundTask2 task = new BackgroundTask2<Void>() {
                @Override
                public Void doInBackground() throws ResultException, IOException {
                    // Variables are resolved inside the background task against the flow context
                    // of this run, so each execution can post different text.
                    final String messageWithReplacedVariables = VariableResolver.formatWithFlowContext(flowContext, message);

                    // Newlines become commas so one-per-line and comma lists both parse as a
                    // single CSV line, e.g. "a.jpg\nb.jpg" becomes "a.jpg,b.jpg" and yields two
                    // entries. Trimming first keeps a trailing newline from turning into a
                    // trailing comma.
                    final String imageFilesWithReplacedVariable = VariableResolver.formatWithFlowContext(flowContext, imageFiles.trim()).replace('\n', ',');
                    final ArrayList imageFileList = ListParser.parseLine(imageFilesWithReplacedVariable);

                    final TwitterApiClient twitterConnection = new TwitterApiClient(executionContext.getActionManager(), twitterAccount.getAccessToken(), twitterAccount.getAccessTokenSecret());

                    // One slot per parsed file; with no files this is a zero-length array, and
                    // updateStatus receives it as is.
                    final long[] mediaIds = new long[imageFileList.size()];
                    if (!imageFileList.isEmpty()) {
                        for (int i = 0; i < imageFileList.size(); i++) {
                            final String imageFile = (String) imageFileList.get(i);

                            // Images upload one at a time in list order under the names image_1,
                            // image_2 and so on. Any failure to open or upload a file throws out
                            // of doInBackground, so the status update below is not sent.
                            final Map mediaResult = twitterConnection.uploadMedia("image_" + (i + 1), BitmapUtils.openImageStream(executionContext.getActionManager(), imageFile));

                            // The id is taken through toString before parsing, so it works whether
                            // the response map holds it as a number or as text; slot i keeps the
                            // position of file i.
                            mediaIds[i] = Long.parseLong(mediaResult.get("media_id").toString());
                        }
                    }

                    final Map result = twitterConnection.updateStatus(messageWithReplacedVariables, mediaIds);

                    // The level check avoids building the JSON text of the response when FINE
                    // logging is off.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, PostTweetAction.this) + " " + JsonUtils.toJson(result, false));
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, PostTweetAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, PostTweetAction.this), e);
                        }
                        flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, PostTweetAction.this, new ActionException(e.getMessage(), e), executionContext);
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

        serializer.startTag("", "message").text(message).endTag("", "message");
        serializer.startTag("", "imageFiles").text(imageFiles).endTag("", "imageFiles");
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
                // Clearing the tag name on every end tag keeps whitespace between elements from
                // overwriting the field of the previous element.
                currentTagName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = xpp.getText();
                if (currentTagName != null) {
                    if ("useDefaultName".equals(currentTagName)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(currentTagName)) {
                        name = value;
                    } else if ("userID".equals(currentTagName)) {
                        userId = Long.parseLong(value);
                    } else if ("screenName".equals(currentTagName)) {
                        screenName = value;
                    } else if ("message".equals(currentTagName)) {
                        message = value;
                    } else if ("imageFiles".equals(currentTagName)) {
                        imageFiles = value;
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup container, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.action_post_tweet, container);

        final TextView screenNameView = (TextView) container.findViewById(R.id.screen_name_text_view);
        final TextView screenNameErrorView = (TextView) container.findViewById(R.id.screen_name_error_text_view);
        final Button accountPickerButton = (Button) container.findViewById(R.id.twitter_account_picker_button);
        final EditText messageView = (EditText) container.findViewById(R.id.message_edit_text);
        final EditText imageFilesView = (EditText) container.findViewById(R.id.image_file_list_edit_text);
        final Button fileSelectButton = (Button) container.findViewById(R.id.file_picker_button);

        if (actionConfig instanceof PostTweetAction) {
            final PostTweetAction postTweetAction = (PostTweetAction) actionConfig;
            // userId is not shown in any view, so it is carried over in this instance's field and
            // survives readEditorView.
            userId = postTweetAction.userId;
            screenNameView.setText(postTweetAction.screenName);
            messageView.setText(postTweetAction.message);
            imageFilesView.setText(postTweetAction.imageFiles);
        } else {
            HashMap<Long, TwitterAccount> accounts = TwitterAuthenticatorActivity.getAccounts(activity);
            // With no stored account, userId 0 is kept; updateAccountStatus will then find no
            // account and show the prompt to select one.
            if (accounts.isEmpty()) {
                userId = 0;
                screenNameView.setText("");
                messageView.setText("");
            } else {
                // HashMap iteration order is unspecified, so with several stored accounts any one
                // of them may become the default.
                TwitterAccount account = accounts.values().iterator().next();

                userId = account.getUserId();
                screenNameView.setText(account.getScreenName());
                messageView.setText("");
            }
        }

        ScriptHelper.attach(activity.getApplicationContext(), messageView);
        ScriptHelper.attach(activity.getApplicationContext(), imageFilesView);

        // Rebuilds the default name from the current text of the three views, so the name follows
        // edits before anything is saved.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDisplayName(activity, screenNameView.getText().toString(), messageView.getText().toString(), imageFilesView.getText().toString()));
            }
        };

        // Opens the account picker with request code 9, which onActivityResult tests for, and
        // passes the current screen name as an extra.
        accountPickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, TwitterAuthenticatorActivity.class);
                intent.putExtra("screen_name", screenNameView.getText().toString());
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        screenNameView.addTextChangedListener(textWatcher);
        messageView.addTextChangedListener(textWatcher);
        imageFilesView.addTextChangedListener(textWatcher);

        // The chosen file comes back through onActivityResult under the FILES request code and is
        // written into the image list field.
        fileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityResultHelper.pickFile(activity, ActivityResultHelper.RequestCode.FILES, imageFilesView.getText().toString());
            }
        });

        // Needed once here because the watchers were attached after the views were filled, so the
        // setText calls above did not fire them.
        activity.setDefaultName(buildDisplayName(activity, screenNameView.getText().toString(), messageView.getText().toString(), imageFilesView.getText().toString()));

        updateAccountStatus(activity, userId, screenNameView, screenNameErrorView);

    }

    /**
     * Shared with the direct message action. It shows the select-an-account prompt when userId has
     * no stored account; otherwise, only when a network is connected or connecting, it checks the
     * credentials in the background. A 401 response switches to the authorize prompt, and any
     * other failure is only logged, leaving the views as they were. Without a network nothing is
     * changed on screen.
     */
    public static void updateAccountStatus(final Context context, long userId, final TextView screenNameView, final TextView screenNameErrorView) {
        final TwitterAccount twitterAccount = TwitterAuthenticatorActivity.getAccounts(context).get(userId);

        if (twitterAccount == null) {
            screenNameErrorView.setText(R.string.please_select_an_account);
            screenNameView.setVisibility(View.GONE);
            screenNameErrorView.setVisibility(View.VISIBLE);
        } else {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // check if have network connection
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                final BackgroundTask2<String> task = new BackgroundTask2<String>() {

                    @Override
                    public String doInBackground() throws ResultException, IOException {
                        final TwitterApiClient twitterConnection = new TwitterApiClient(context, twitterAccount.getAccessToken(), twitterAccount.getAccessTokenSecret());
                        twitterConnection.verifyCredentials();
                        return null;
                    }

                    @Override
                    protected void onFinished() {
                        try {
                            getResult();
                            screenNameView.setVisibility(View.VISIBLE);
                            screenNameErrorView.setVisibility(View.GONE);
                        } catch (ResultException e) {
                            // A 401 status means the stored token was rejected, so the user is
                            // asked to authorize again rather than to pick an account.
                            if (e.getStatusCode() == 401) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Not authorized", e);
                                }
                                screenNameErrorView.setText(R.string.please_authorize);
                                screenNameView.setVisibility(View.GONE);
                                screenNameErrorView.setVisibility(View.VISIBLE);
                            } else {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Checking twitter credentials failed.", e);
                                }
                            }
                        } catch (Throwable e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Checking twitter credentials failed", e);
                            }
                        }
                    }
                };

                task.start();
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "No network connection to check twitter credentials");
                }
            }
        }
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup container, int requestCode, int resultCode, Intent data) {
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A result without a user_id extra sets userId to 0, which matches no stored
                // account at execution time.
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
                updateAccountStatus(activity, userId, screenNameView, screenNameErrorView);
            }
        } else if (resultCode == Activity.RESULT_OK && ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FILES, requestCode)) {
            if (data != null) {
                ActivityResultHelper.handleResult(activity, ActivityResultHelper.RequestCode.FILES, requestCode, resultCode, data, (EditText) container.findViewById(R.id.image_file_list_edit_text), true);
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup container) {
        screenName = ((TextView) container.findViewById(R.id.screen_name_text_view)).getText().toString();
        message = ((EditText) container.findViewById(R.id.message_edit_text)).getText().toString();
        imageFiles = ((EditText) container.findViewById(R.id.image_file_list_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PostTweetAction that = (PostTweetAction) o;

        if (userId != that.userId) return false;
        if (!screenName.equals(that.screenName)) return false;
        if (!message.equals(that.message)) return false;
        return imageFiles.equals(that.imageFiles);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the long into an int by XOR of its high and low halves, e.g. userId 4294967297
        // (high 1, low 1) gives 4294967296, which the cast truncates to 0.
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + screenName.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + imageFiles.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), screenName, message, imageFiles);
    }
}
