/*
 * Reads the device's active media sessions and copies the details of the first one whose package
 * matches a configurable filter into local flow variables. execute checks the API level, then a
 * background task asks MediaSessionManager for the sessions visible to the notification listener
 * component and builds a map that starts with default values. When the task finishes, onFinished
 * merges that map into the flow context and reports success or failure through
 * flow.actionFinished. The filter text is the action's only own setting: writeXml/readXml persist
 * it, the editor methods edit it, and equals, hashCode, search matching and the default name all
 * use it.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariablesMediaSessionAction extends Action {

  private static final Logger logger = Logger.getLogger(InitVariablesMediaSessionAction.class.getName());

  /**
   * Comma-style list of package globs, possibly containing flow expressions, stored unresolved;
   * defaults to the empty string and is dereferenced directly by equals and hashCode.
   */
  private String packageNameFilter = "";

  /**
   * Below API 21 the user gets a warning disclaimer when the action is created; on newer versions
   * null is returned, so no disclaimer is attached.
   */
  @Override
  public Disclaimer createDefaultSettings(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
          context.getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
    } else {
      return null;
    }
  }

  @Override
  public String getDefaultName(Context context) {
    return getDefaultSessionName(context, packageNameFilter);
  }

  /**
   * Formats the unresolved filter text into the name template; the editor calls this with the live
   * edit text so the suggested name follows typing.
   */
  private String getDefaultSessionName(Context context, String packageNameFilter) {
    return context.getResources().getString(R.string.action_init_variables_media_session_default_name, packageNameFilter);
  }

  /**
   * On pre-Lollipop devices the action ends at once with an ActionException, so the flow takes its
   * error path instead of waiting for a result.
   */
  @Override
  public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level
            .INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 5.0 (Lollipop, API 21)");
      }

      flow.actionFinished(context, connection, (ActionElement) item, this,
          new ActionException(service.getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)")),
          executionContext);
    } else {
      executeWithMediaSession(flow, context, connection, item, executionContext);
    }
  }

  /**
   * The session query runs in doInBackground, and the variables are applied only in onFinished, so
   * the flow does not continue until the lookup has completed.
   */
  private void executeWithMediaSession(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();

    new BackgroundTask2() {

      @Override
      public Object doInBackground() {
        return collectSessionInfo();
      }

      public HashMap<String, Object> collectSessionInfo() {
        // Flow variables and expressions in the filter are resolved at each execution, so the same
        // action can target different packages at run time.
        String resolvedPackageNameFilter = VariableResolver.formatWithFlowContext(context, packageNameFilter);

        // Prefilling every key guarantees that each advertised variable is set even when no
        // session matches: for example, with no match the flow sees package_name and title as
        // null, playback_state and media_duration as 0 and playback_position as null.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put(Variables.PACKAGE_NAME.getKey(), null);
        values.put(Variables.PLAYBACK_STATE.getKey(), 0L);
        values.put(Variables.TITLE.getKey(), null);
        values.put(Variables.SUBTITLE.getKey(), null);
        values.put(Variables.DESCRIPTION.getKey(), null);
        values.put(Variables.ICON.getKey(), null);
        values.put(Variables.ICON_URI.getKey(), null);
        values.put(Variables.MEDIA_DURATION.getKey(), 0L);
        values.put(Variables.PLAYBACK_POSITION.getKey(), null);

        MediaSessionManager mediaSessionManager = (MediaSessionManager) service.getSystemService(Context.MEDIA_SESSION_SERVICE);

        // Android hands out the active session list only for an enabled notification listener,
        // which is why the NotificationDetectorService component is passed here.
        List<MediaController> mediaControllers =
            mediaSessionManager.getActiveSessions(new ComponentName(service, NotificationDetectorService.class));
        // Sessions are checked in the order the system returns them, and the break below stops at
        // the first match, so at most one session's data is reported.
        for (MediaController mediaController : mediaControllers) {
          if (GlobUtils.matchesAnyGlob(mediaController.getPackageName(), resolvedPackageNameFilter)) {
            values.put(Variables.PACKAGE_NAME.getKey(), mediaController.getPackageName());

            // A session can lack a playback state; then playback_state stays 0 and
            // playback_position stays null.
            PlaybackState state = mediaController.getPlaybackState();
            if (state != null) {
              final int playbackState = state.getState();
              // The int state is widened to long so it has the same type as the 0L default.
              values.put(Variables.PLAYBACK_STATE.getKey(), (long) playbackState);
              values.put(Variables.PLAYBACK_POSITION.getKey(), state.getPosition());
            }

            MediaMetadata mediaMetadata = mediaController.getMetadata();
            // Without metadata, title, subtitle, description, icon, icon URI and duration keep
            // their defaults even though the package name has already been set.
            if (mediaMetadata != null) {
              MediaDescription mediaDescription = mediaMetadata.getDescription();
              // CharSequence values are turned into Strings for the variable store, and a missing
              // field stays null.
              String title = mediaDescription.getTitle() != null ? mediaDescription.getTitle().toString() : null;
              String subtitle = mediaDescription.getSubtitle() != null ? mediaDescription.getSubtitle().toString() : null;
              String meta = mediaDescription.getDescription() != null ? mediaDescription.getDescription().toString() : null;
              Bitmap icon = mediaDescription.getIconBitmap();
              String iconUri = mediaDescription.getIconUri() != null ? mediaDescription.getIconUri().toString() : null;
              // MediaMetadata.getLong yields 0 when the duration key is absent, which matches the
              // default used above.
              long duration = mediaMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION);

              values.put(Variables.TITLE.getKey(), title);
              values.put(Variables.SUBTITLE.getKey(), subtitle);
              values.put(Variables.DESCRIPTION.getKey(), meta);
              values.put(Variables.ICON.getKey(), icon);
              values.put(Variables.ICON_URI.getKey(), iconUri);
              values.put(Variables.MEDIA_DURATION.getKey(), duration);
            }

            break;
          }
        }

        return values;
      }

      // Runs after the background work; the map is cast unchecked after
      // Preconditions.requireNonNull, merged into local variables, and only then is success
      // reported.
      @Override
      protected void onFinished() {
        try {
          //noinspection unchecked
          final HashMap<String, Object> o = (HashMap<String, Object>) Preconditions.requireNonNull(getResult());
          context.getVariables().putAllLocal(o);

          flow.actionFinished(context, connection, (ActionElement) item, InitVariablesMediaSessionAction.this, null, executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesMediaSessionAction.this) + " failed", e);
          }

          flow.actionFinished(context, connection, (ActionElement) item, InitVariablesMediaSessionAction.this,
              new ActionException("Could not get media session information", e), executionContext);
        }
      }
    }.start();
  }

  /**
   * Writes the three settings as child elements; readXml recognises exactly these tag names, so
   * renaming one here breaks loading of saved flows.
   */
  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean withSites) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");

    serializer.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
  }

  /**
   * Consumes events until the closing action tag or the end of the document, assigning text only
   * while inside a known tag. Because currentTagName is cleared at each end tag, whitespace
   * between elements is not assigned to the last field. An empty element produces no text event,
   * so the field keeps its prior value, for packageNameFilter the empty default.
   */
  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState)
      throws IOException, XmlPullParserException {
    String currentTagName = null;
    tagsFinished:
    while (true) {
      int eventType = parser.next();

      switch (eventType) {
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.END_DOCUMENT:
          break tagsFinished;
        case XmlPullParser.START_TAG:
          currentTagName = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            break tagsFinished;
          }
          currentTagName = null;
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();

          if (currentTagName != null) {
            if ("useDefaultName".equals(currentTagName)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTagName)) {
              name = text;
            } else if ("packageNameFilter".equals(currentTagName)) {
              packageNameFilter = text;
            }
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Builds the editor: the filter field is seeded from the initial config when it is of this type,
   * expression support is attached, the notification listener hint is set up, and the suggested
   * name is kept in sync with the filter text.
   */
  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig initialActionConfig) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View editorView = inflater.inflate(R.layout.action_init_variables_media_session, parent);

    final TextView enableNotificationDetectorTextView = (TextView) editorView.findViewById(R.id.enable_notification_detector_text_view);
    final EditText packageNameListEditText = (EditText) editorView.findViewById(R.id.package_name_list_edit_text);
    Button packageNameListButton = (Button) editorView.findViewById(R.id.package_name_list_button);
    if (initialActionConfig instanceof InitVariablesMediaSessionAction) {
      packageNameListEditText.setText(((InitVariablesMediaSessionAction) initialActionConfig).packageNameFilter);
    } else {
      packageNameListEditText.setText("");
    }
    ScriptHelper.attach(activity, packageNameListEditText);

    // The hint is hidden below API 21 because the action cannot work there anyway; otherwise it
    // appears only while the notification listener service is not running, and tapping it opens
    // the listener settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      enableNotificationDetectorTextView.setVisibility(View.GONE);
    } else {
      enableNotificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);

      enableNotificationDetectorTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ActivityLauncher.openNotificationListenerSettings(activity);
        }
      });
    }

    // Recomputes the suggested name after every edit so it reflects the current, unsaved filter.
    packageNameListEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(getDefaultSessionName(activity, packageNameListEditText.getText().toString()));
      }
    });

    // Connects the picker button to the filter field so chosen packages are written into the edit
    // text.
    AppPicker.setupFilteredMultiPackagePicker(activity, new ArrayList<AppPicker.AppInfo>(), AppPicker.AppFilter.ALL_PACKAGES, false, packageNameListEditText, packageNameListButton, false);

    // Sets the initial suggested name once, because the text watcher only fires on later changes.
    activity.setDefaultName(getDefaultSessionName(activity, packageNameListEditText.getText().toString()));
  }

  /**
   * Re-checks whether the listener service is running whenever settings are applied to the editor,
   * so the hint can disappear after the user enables access.
   */
  @Override
  public void updateEditorWithSettings(final ActionActivity activity, LinearLayout parent, ActionConfig config) {
    super.updateEditorWithSettings(activity, parent, config);

    TextView enableNotificationDetectorTextView =
        (TextView) parent.findViewById(R.id.enable_notification_detector_text_view);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      enableNotificationDetectorTextView.setVisibility(NotificationDetectorService.isRunning() ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Stores the raw field text; resolution of expressions is deferred to collectSessionInfo.
   */
  @Override
  public void readEditorView(ViewGroup editorView) {
    packageNameFilter = ((EditText) editorView.findViewById(R.id.package_name_list_edit_text)).getText().toString();
  }

  /**
   * Two actions are equal only if the superclass state and the unresolved filter text both match.
   */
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

    InitVariablesMediaSessionAction that = (InitVariablesMediaSessionAction) o;

    return packageNameFilter.equals(that.packageNameFilter);
  }

  /**
   * Combines the superclass hash with the filter so that equal actions hash alike.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + packageNameFilter.hashCode();

    return result;
  }

  /**
   * Lets searches find the action by its name or by any text in its package filter.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), packageNameFilter);
  }

  /**
   * Advertises the same nine keys that collectSessionInfo always fills, so editors can offer them
   * before the action has run.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> variables = super.getVariables();
    variables.add(Variables.PACKAGE_NAME);
    variables.add(Variables.PLAYBACK_STATE);
    variables.add(Variables.PLAYBACK_POSITION);
    variables.add(Variables.TITLE);
    variables.add(Variables.SUBTITLE);
    variables.add(Variables.DESCRIPTION);
    variables.add(Variables.ICON);
    variables.add(Variables.ICON_URI);
    variables.add(Variables.MEDIA_DURATION);
    return variables;
  }
}
