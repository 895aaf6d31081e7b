/*
 * Runs one automation step that drives a music player in one of two modes, chosen by
 * simulateMediaButton. In the first mode it sends a down/up pair of ACTION_MEDIA_BUTTON
 * broadcasts, which can be addressed to a configured package or class. In the second mode it
 * launches the music app or broadcasts a command to whichever recognised player service ranks
 * first. The configuration fields are shared by writeXml/readXml for persistence, by
 * createEditorView/readEditorView for the editor, and by buildDefaultName for the displayed name.
 * While the editor is open, the receivers list and the appName field are refreshed by its
 * listeners. The normal execute paths end by calling flow.actionFinished exactly once.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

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
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.AppPicker.AppEntry;
import ch.talnofen.ppam.androidautomagic.util.AppPicker.AppSelectionListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagiclib.util.Preconditions.firstNonNull;
import static ch.talnofen.ppam.androidautomagiclib.util.Preconditions.requireNonNull;

/**
 * An action which controls an audio player (like jetaudio or apollo, ...).
 */
@SuppressWarnings("UnusedDeclaration")
@SupportHint(SupportHintType.UNOFFICIAL)
public class ControlAudioPlayerAction extends Action {

    /**
     * All possible media buttons which can be simulated
     */
    private enum MediaButtonKey {
        /**
         * Declaration order matters: the editor spinner lists these in values() order, and
         * readEditorView maps a spinner position back through values(), so position equals
         * ordinal. Saved configurations store name(), so renaming a constant breaks valueOf in
         * readXml, while reordering only changes the spinner order.
         */
        KEYCODE_MEDIA_PLAY,
        KEYCODE_MEDIA_PLAY_PAUSE,
        KEYCODE_MEDIA_PAUSE,
        KEYCODE_MEDIA_STOP,
        KEYCODE_MEDIA_PREVIOUS,
        KEYCODE_MEDIA_NEXT,
        KEYCODE_MEDIA_FAST_FORWARD,
        KEYCODE_MEDIA_REWIND,
        KEYCODE_MEDIA_EJECT,
        KEYCODE_MEDIA_CLOSE,
        KEYCODE_MEDIA_RECORD,
        KEYCODE_MEDIA_AUDIO_TRACK
    }

    /**
     * All possible broadcast actions which can be send
     */
    private enum BroadcastAction {
        /**
         * Same ordinal-to-spinner rule as MediaButtonKey. LAUNCH starts the music activity; every
         * other constant becomes the "command" extra of a musicservicecommand broadcast in
         * sendPlayerCommand.
         */
        LAUNCH,
        PLAY,
        TOGGLE_PAUSE,
        PAUSE,
        STOP,
        PREVIOUS,
        NEXT,
        CYCLE_REPEAT,
        TOGGLE_SHUFFLE
    }

    /**
     * Filled in createEditorView with the media-button receivers the PackageManager reports. It
     * feeds the app picker and findAppNameForPackage, and updateEditor resets it to empty, after
     * which every label lookup returns "".
     */
    private ArrayList<AppEntry> receivers = new ArrayList<>();

    /**
     * Selects the execute branch: true sends media button key events, false uses
     * sendPlayerCommand. It also chooses which label template buildDefaultName uses.
     */
    private boolean simulateMediaButton = false;
    private BroadcastAction broadcastAction = BroadcastAction.LAUNCH;
    /**
     * Used only when simulateMediaButton is true; broadcastAction is used only when it is false,
     * but both are persisted and compared.
     */
    private MediaButtonKey mediaButton = MediaButtonKey.KEYCODE_MEDIA_PLAY_PAUSE;

    /**
     * Only the media-button branch looks at this; sendPlayerCommand ignores it and the three
     * strings below.
     */
    private boolean explicitComponent = false;
    /**
     * Display label of the chosen receiver, used for the default name and filter matching only;
     * intents are addressed by packageName/className, never by this label.
     */
    private String appName = "";
    /**
     * May contain flow variables, which sendMediaButtonEvents resolves per execution through
     * VariableResolver.
     */
    private String packageName = "";
    /**
     * A blank (after trim) resolved class name makes the intents target the whole package instead
     * of one component.
     */
    private String className = "";

    @Override
    public String getDefaultName(Context context) {
        // Delegates with the stored fields; the editor calls the same builder with live widget
        // values instead.
        return buildDefaultName(context, simulateMediaButton, mediaButton, broadcastAction, explicitComponent, appName, packageName, className);
    }

    /**
     * Takes every input as a parameter so the editor listeners can preview a name from unsaved
     * widget state without touching the fields.
     */
    private String buildDefaultName(Context context, boolean simulateMediaButton,
                                    MediaButtonKey mediaButton, BroadcastAction broadcastAction,
                                    boolean explicitComponent, String appName, String packageName, String className) {
        final String defaultName;
        if (simulateMediaButton) {
            if (explicitComponent) {
                // With no app label, a readable target is synthesised. Example: package "a.b",
                // class "a.b.Receiver" passes startsWith, giving "a.b/.Receiver"; class "c.D"
                // gives "a.b/c.D". With an empty package, startsWith("") is true, so class "X"
                // gives "/X".
                if ("".equals(appName)) {
                    if (!"".equals(className)) {
                        if (className.startsWith(packageName)) {
                            appName = packageName + '/' + className.substring(packageName.length());
                        } else {
                            appName = packageName + '/' + className;
                        }
                    } else {
                        // Package only: the label is the bare package name, which may itself be
                        // empty.
                        appName = packageName;
                    }
                }
                // The target is appended in parentheses to the localized button label, and the
                // result fills the media button name template.
                defaultName = context.getString(R.string.action_control_audio_player_media_button_default_name,
                        LocalizedLabels.getLabel("AudioPlayerMediaButton." + mediaButton.name()) + " (" + appName + ")");
            } else {
                defaultName = context.getString(R.string.action_control_audio_player_media_button_default_name,
                        LocalizedLabels.getLabel("AudioPlayerMediaButton." + mediaButton.name()));
            }
        } else {
            // Broadcast mode's name depends only on the chosen broadcast action; explicit
            // component settings are ignored here.
            defaultName = context.getString(R.string.action_control_audio_player_broadcast_default_name,
                    LocalizedLabels.getLabel("AudioPlayerBroadcastAction." + broadcastAction.name()));
        }
        return defaultName;
    }

    @Override
    public void execute(Flow flow,
                        FlowContext flowContext,
                        FlowConnection previousFlowConnection,
                        FlowItem previousFlowItem,
                        ExecutionContext executionContext) {
        // This service supplies the context used to send broadcasts, start activities and reach
        // system services in both branches.
        final ActionManagerService actionManager = executionContext.getActionManager();

        // execute expects previousFlowItem to be the ActionElement running this action; any other
        // type throws ClassCastException here, before anything is sent.
        final ActionElement actionElement = (ActionElement) previousFlowItem;

        if (simulateMediaButton) {
            sendMediaButtonEvents(flow, flowContext, previousFlowConnection, actionElement, executionContext, actionManager);
        } else {
            sendPlayerCommand(flow, flowContext, previousFlowConnection, actionElement, executionContext, actionManager);
        }
    }

    private void sendMediaButtonEvents(Flow flow, FlowContext flowContext, FlowConnection previousFlowConnection, ActionElement actionElement, ExecutionContext executionContext, ActionManagerService actionManager) {
        final String resolvedPackageName;
        final String resolvedClassName;

        // Both key events are stamped from this one uptime reading. The down event uses when - 1
        // so it is strictly earlier than the up event, making the pair look like a short press.
        long when = SystemClock.uptimeMillis();

        final int keyCode;
        // Translates the persisted enum to the platform key code. keyCode is final and a switch
        // over an enum is not treated as exhaustive, so the default branch is needed for definite
        // assignment even though every constant is listed; 0 is KeyEvent.KEYCODE_UNKNOWN.
        switch (mediaButton) {
            case KEYCODE_MEDIA_PLAY_PAUSE:
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case KEYCODE_MEDIA_STOP:
                keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
                break;
            case KEYCODE_MEDIA_NEXT:
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case KEYCODE_MEDIA_PREVIOUS:
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
            case KEYCODE_MEDIA_REWIND:
                keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
                break;
            case KEYCODE_MEDIA_FAST_FORWARD:
                keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                break;
            case KEYCODE_MEDIA_PLAY:
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                break;
            case KEYCODE_MEDIA_PAUSE:
                keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                break;
            case KEYCODE_MEDIA_CLOSE:
                keyCode = KeyEvent.KEYCODE_MEDIA_CLOSE;
                break;
            case KEYCODE_MEDIA_EJECT:
                keyCode = KeyEvent.KEYCODE_MEDIA_EJECT;
                break;
            case KEYCODE_MEDIA_RECORD:
                keyCode = KeyEvent.KEYCODE_MEDIA_RECORD;
                break;
            case KEYCODE_MEDIA_AUDIO_TRACK:
                keyCode = KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK;
                break;
            default:
                keyCode = 0;
                break;
        }

        if (explicitComponent) {
            // Variables are resolved against the current flow context on every run, so the target
            // can change between executions.
            resolvedPackageName = VariableResolver.formatWithFlowContext(flowContext, packageName);
            resolvedClassName = VariableResolver.formatWithFlowContext(flowContext, className);
        } else {
            // Placeholders only: without explicitComponent the intents get no package or class,
            // and these values are never read.
            resolvedPackageName = "";
            resolvedClassName = "";
        }

        // Without explicit targeting, the down intent goes to every registered media button
        // receiver.
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        if (explicitComponent) {
            // A non-blank class name addresses exactly one component through setClassName;
            // otherwise setPackage limits delivery to receivers inside that package. Only the
            // class name is trimmed for this test.
            if (!"".equals(resolvedClassName.trim())) {
                downIntent.setClassName(resolvedPackageName, resolvedClassName);
            } else {
                downIntent.setPackage(resolvedPackageName);
            }
        }
        // The KeyEvent arguments are downTime, eventTime, action, keyCode and repeat count 0.
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(when - 1, when - 1, KeyEvent.ACTION_DOWN, keyCode, 0));

        // Ordered delivery lets receivers run one at a time in priority order. The null argument
        // means no receiver permission is required.
        actionManager.sendOrderedBroadcast(downIntent, null);

        // A separate intent carries the up event, and it is addressed the same way as the down
        // intent.
        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        if (explicitComponent) {
            if (!"".equals(resolvedClassName.trim())) {
                upIntent.setClassName(resolvedPackageName, resolvedClassName);
            } else {
                upIntent.setPackage(resolvedPackageName);
            }
        }
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(when, when, KeyEvent.ACTION_UP, keyCode, 0));

        // sendOrderedBroadcast returns without waiting for receivers, so the up broadcast is
        // queued straight after the down one.
        actionManager.sendOrderedBroadcast(upIntent, null);

        // Reports success with no exception; whether any receiver handled the key events is not
        // checked.
        flow.actionFinished(flowContext, previousFlowConnection, actionElement, this,
                null, executionContext);
    }

    /**
     * Picks a command target from running services, then either launches the music activity or
     * broadcasts one command.
     */
    private void sendPlayerCommand(Flow flow, FlowContext flowContext, FlowConnection previousFlowConnection, ActionElement actionElement, ExecutionContext executionContext, ActionManagerService actionManager) {
        final List<ActivityManager.RunningServiceInfo> runningMusicPlayerServices = new ArrayList<>();
        final ActivityManager activityManager = (ActivityManager) actionManager.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will return.
        // requireNonNull throws if the call yields null, and that throw escapes before
        // actionFinished is reached.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : requireNonNull(activityManager.getRunningServices(Integer.MAX_VALUE))) {
            // A null package becomes "", which matches none of the tests below, so the service is
            // skipped.
            final String servicePackageName = firstNonNull(runningServiceInfo.service.getPackageName(), "");
            // This test uses contains, so any package with that substring qualifies; the other two
            // tests require a prefix.
            if (servicePackageName.contains("android.music")) { // standard android package name
                runningMusicPlayerServices.add(runningServiceInfo);
            } else if (servicePackageName.startsWith("com.jetappfactory.jetaudio")) { // jetaudio
                runningMusicPlayerServices.add(runningServiceInfo);
            } else if (servicePackageName.startsWith("com.andrew.apollo")) { // apollo
                runningMusicPlayerServices.add(runningServiceInfo);
            }
        }

        // Ranks candidates so the first element is the preferred player. Foreground services come
        // first, then newer lastActivityTime. Example: A(foreground, 100), B(background, 500),
        // C(background, 900) sorts to A, C, B.
        Collections.sort(runningMusicPlayerServices, new Comparator<ActivityManager.RunningServiceInfo>() {
            @Override
            public int compare(ActivityManager.RunningServiceInfo lhs, ActivityManager.RunningServiceInfo rhs) {
                if (lhs.foreground && !rhs.foreground) {
                    return -1;
                }
                if (!lhs.foreground && rhs.foreground) {
                    return 1;
                }

                // Compares the longs directly instead of subtracting, which could overflow when
                // narrowed to the int result.
                return lhs.lastActivityTime > rhs.lastActivityTime ? -1 : lhs.lastActivityTime < rhs.lastActivityTime ? 1 : 0;
            }
        });

        // The command intent action is this prefix plus ".musicservicecommand". With the default
        // it is "com.android.music.musicservicecommand", which is used when no candidate exists or
        // the top one matched only through the contains test.
        String musicCommandPackage = "com.android.music"; // standard android package name
        if (!runningMusicPlayerServices.isEmpty()) {
            final String servicePackageName = firstNonNull(runningMusicPlayerServices.get(0).service.getPackageName(), "");
            // The empty branch keeps the default prefix; the later branches switch to the
            // recognised prefix of the top-ranked service.
            if (servicePackageName.startsWith("com.android.music")) {
                // standard android package name
            } else if (servicePackageName.startsWith("com.jetappfactory.jetaudio")) { // jetaudio
                musicCommandPackage = "com.jetappfactory.jetaudio";
            } else if (servicePackageName.startsWith("com.andrew.apollo")) { // apollo
                musicCommandPackage = "com.andrew.apollo";
            }
        }

        switch (broadcastAction) {
            case LAUNCH:
                try {
                    // API 15 and later resolve the app through the CATEGORY_APP_MUSIC main
                    // launcher category; older releases use the MediaStore music-player action.
                    // FLAG_ACTIVITY_NEW_TASK is needed when the starting context is not an
                    // activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_APP_MUSIC);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionManager.startActivity(intent);
                    } else {
                        Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionManager.startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any failure, for example no activity handling the intent, is reported as an
                    // ActionException. The return skips the success report at the end so
                    // actionFinished runs only once.
                    flow.actionFinished(flowContext, previousFlowConnection, actionElement, this,
                            new ActionException("Could not launch the media player", e),
                            executionContext);
                    return;
                }

                break;
            case PLAY: {
                // The "command" extra names the operation. The broadcast is unordered and not
                // restricted to any package, so any receiver of this action gets it.
                Intent intent = new Intent(musicCommandPackage + '.' + "musicservicecommand");
                intent.putExtra("command", "play");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionManager.sendBroadcast(intent);
                break;
            }
            case TOGGLE_PAUSE: {
                Intent intent = new Intent(musicCommandPackage + '.' + "musicservicecommand");
                intent.putExtra("command", "togglepause");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionManager.sendBroadcast(intent);
                break;
            }
            case STOP: {
                Intent intent = new Intent(musicCommandPackage + '.' + "musicservicecommand");
                intent.putExtra("command", "stop");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionManager.sendBroadcast(intent);
                break;
            }
            case PAUSE: {
                Intent intent = new Intent(musicCommandPackage + '.' + "musicservicecommand");
                intent.putExtra("command", "pause");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionManager.sendBroadcast(intent);
                break;
            }
            case PREVIOUS: {
                Intent intent = new Intent(musicCommandPackage + '.' + "musicservicecommand");
                intent.putExtra("command", "previous");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionManager.sendBroadcast(intent);
                break;
            }
            case NEXT: {
                Intent intent = new Intent(musicCommandPackage + '.' + "musicservicecommand");
                intent.putExtra("command", "next");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionManager.sendBroadcast(intent);
                break;
            }
            case CYCLE_REPEAT: {
                Intent intent = new Intent(musicCommandPackage + '.' + "musicservicecommand");
                intent.putExtra("command", "cyclerepeat");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionManager.sendBroadcast(intent);
                break;
            }
            case TOGGLE_SHUFFLE: {
                Intent intent = new Intent(musicCommandPackage + '.' + "musicservicecommand");
                intent.putExtra("command", "toggleshuffle");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionManager.sendBroadcast(intent);
                break;
            }
        }

        // Success is reported as soon as the intent is handed off; no reply from the player is
        // awaited.
        flow.actionFinished(flowContext, previousFlowConnection, actionElement, this,
                null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean export)
            throws IOException {
        // Writes one child element per setting; readXml must recognise the same tag names.
        // Booleans are written as "true"/"false" and enums by name().
        serializer.startTag("", "useDefaultName")
                .text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");
        serializer.startTag("", "name")
                .text(name)
                .endTag("", "name");

        serializer.startTag("", "simulateMediaButton")
                .text(String.valueOf(simulateMediaButton))
                .endTag("", "simulateMediaButton");
        // readXml also accepts the tag "audioPlayerAction" for this value.
        serializer.startTag("", "broadcastAction")
                .text(broadcastAction.name())
                .endTag("", "broadcastAction");

        serializer.startTag("", "mediaButton")
                .text(mediaButton.name())
                .endTag("", "mediaButton");

        serializer.startTag("", "explicitComponent")
                .text(String.valueOf(explicitComponent))
                .endTag("", "explicitComponent");
        serializer.startTag("", "packageName")
                .text(packageName)
                .endTag("", "packageName");
        serializer.startTag("", "className")
                .text(className)
                .endTag("", "className");
        serializer.startTag("", "appName")
                .text(appName)
                .endTag("", "appName");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Consumes events up to the closing action element. currentTag is cleared at every end
        // tag, so whitespace text between elements is skipped. An empty element produces no TEXT
        // event, which leaves that field at its previous value.
        String currentTag = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag == null) {
                        // This continue applies to the while loop, so text that appears outside a
                        // recognised child element is dropped.
                        continue;
                    }
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("simulateMediaButton".equals(currentTag)) {
                        simulateMediaButton = Boolean.parseBoolean(text);
                    } else if ("audioPlayerAction".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // constant, which aborts the whole read.
                        broadcastAction = BroadcastAction.valueOf(text);
                    } else if ("broadcastAction".equals(currentTag)) {
                        broadcastAction = BroadcastAction.valueOf(text);
                    } else if ("mediaButton".equals(currentTag)) {
                        // The same rule applies here: an unknown button name throws instead of
                        // falling back to the default.
                        mediaButton = MediaButtonKey.valueOf(text);
                    } else if ("explicitComponent".equals(currentTag)) {
                        explicitComponent = Boolean.parseBoolean(text);
                    } else if ("packageName".equals(currentTag)) {
                        packageName = text;
                    } else if ("className".equals(currentTag)) {
                        className = text;
                    } else if ("appName".equals(currentTag)) {
                        appName = text;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returns at the end of the enclosing action element, leaving the parser just
                    // past it for the caller. A child element named "action" would also end the
                    // read early.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig config) {
        final LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into parent attaches the views, so the lookups below search parent.
        inflater.inflate(R.layout.action_control_audio_player, parent);

        final RadioButton simulateMediaButton = (RadioButton) parent.findViewById(R.id.simulate_media_button_radio_button);
        final RadioButton sendBroadcast = (RadioButton) parent.findViewById(R.id.send_media_broadcast_radio_button);
        final LinearLayout simulateMediaButtonLayout = (LinearLayout) parent.findViewById(R.id.simulate_media_button_linear_layout);
        final LinearLayout sendBroadcastLayout = (LinearLayout) parent.findViewById(R.id.send_broadcast_linear_layout);

        final Spinner mediaButtonSpinner = (Spinner) parent.findViewById(R.id.media_button_spinner);
        final Spinner broadcastSpinner = (Spinner) parent.findViewById(R.id.action_broadcast_spinner);

        // Labels are built in enum order so spinner position equals ordinal, the rule
        // readEditorView depends on.
        final MediaButtonKey[] mediaButtons = MediaButtonKey.values();
        String[] buttonStrings = new String[mediaButtons.length];
        for (int i = 0, mediaButtonsLength = mediaButtons.length; i < mediaButtonsLength; i++) {
            final MediaButtonKey mediaButton = mediaButtons[i];
            buttonStrings[i] = LocalizedLabels.getLabel("AudioPlayerMediaButton." + mediaButton.name());
        }
        final ArrayAdapter<String> mediaButtonStringAdapter = new ArrayAdapter<>(actionActivity, android.R.layout.simple_spinner_item, buttonStrings);
        mediaButtonStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mediaButtonSpinner.setAdapter(mediaButtonStringAdapter);

        final BroadcastAction[] broadcastActions = BroadcastAction.values();
        String[] broadcastActionStrings = new String[broadcastActions.length];
        for (int i = 0, broadcastActionsLength = broadcastActions.length; i < broadcastActionsLength; i++) {
            final BroadcastAction broadcastAction = broadcastActions[i];
            broadcastActionStrings[i] = LocalizedLabels.getLabel("AudioPlayerBroadcastAction." + broadcastAction.name());
        }
        final ArrayAdapter<String> broadcastStringAdapter = new ArrayAdapter<>(actionActivity, android.R.layout.simple_spinner_item, broadcastActionStrings);
        broadcastStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        broadcastSpinner.setAdapter(broadcastStringAdapter);

        final CheckBox explicitComponentCheckBox = (CheckBox) parent.findViewById(R.id.explicit_component_check_box);
        final EditText packageNameEditText = (EditText) parent.findViewById(R.id.package_name_edit_text);
        final LinearLayout explicitComponentLayout = (LinearLayout) parent.findViewById(R.id.explicit_component_linear_layout);
        final EditText classNameEditText = (EditText) parent.findViewById(R.id.class_name_edit_text);
        Button selectPackageNameButton = (Button) parent.findViewById(R.id.package_name_button);

        // Fills the widgets from an existing configuration, or else from the same defaults the
        // fields start with. appName is copied into this instance's field because the listeners
        // below read and write that field.
        if (config instanceof ControlAudioPlayerAction) {
            ControlAudioPlayerAction audioPlayerAction = (ControlAudioPlayerAction) config;
            if (audioPlayerAction.simulateMediaButton) {
                simulateMediaButton.setChecked(true);
            } else {
                sendBroadcast.setChecked(true);
            }
            mediaButtonSpinner.setSelection(audioPlayerAction.mediaButton.ordinal());
            broadcastSpinner.setSelection(audioPlayerAction.broadcastAction.ordinal());
            explicitComponentCheckBox.setChecked(audioPlayerAction.explicitComponent);
            packageNameEditText.setText(audioPlayerAction.packageName);
            classNameEditText.setText(audioPlayerAction.className);
            appName = audioPlayerAction.appName;
        } else {
            simulateMediaButton.setChecked(true);
            mediaButtonSpinner.setSelection(MediaButtonKey.KEYCODE_MEDIA_PLAY_PAUSE.ordinal());
            broadcastSpinner.setSelection(BroadcastAction.LAUNCH.ordinal());
            appName = "";
            explicitComponentCheckBox.setChecked(false);
            packageNameEditText.setText("");
            classNameEditText.setText("");
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), packageNameEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), classNameEditText);

        // Sets the initial visibility; later changes come from the shared checked listener.
        updateVisibility(simulateMediaButton, simulateMediaButtonLayout, sendBroadcastLayout, explicitComponentCheckBox, explicitComponentLayout);

        // One listener serves both radio buttons and the checkbox. It recomputes the preview name
        // from the current widgets and then refreshes which layouts are shown.
        final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, simulateMediaButton.isChecked(),
                        mediaButtons[mediaButtonSpinner.getSelectedItemPosition()],
                        broadcastActions[broadcastSpinner.getSelectedItemPosition()],
                        explicitComponentCheckBox.isChecked(),
                        appName, packageName, classNameEditText.getText().toString()));
                updateVisibility(simulateMediaButton, simulateMediaButtonLayout, sendBroadcastLayout, explicitComponentCheckBox, explicitComponentLayout);
            }
        };
        simulateMediaButton.setOnCheckedChangeListener(checkedChangeListener);
        sendBroadcast.setOnCheckedChangeListener(checkedChangeListener);
        explicitComponentCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // Changing the chosen key only affects the preview name; visibility depends on the radio
        // buttons and the checkbox alone.
        mediaButtonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, simulateMediaButton.isChecked(),
                        mediaButtons[mediaButtonSpinner.getSelectedItemPosition()],
                        broadcastActions[broadcastSpinner.getSelectedItemPosition()],
                        explicitComponentCheckBox.isChecked(),
                        appName, packageName, classNameEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        broadcastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, simulateMediaButton.isChecked(),
                        mediaButtons[mediaButtonSpinner.getSelectedItemPosition()],
                        broadcastActions[broadcastSpinner.getSelectedItemPosition()],
                        explicitComponentCheckBox.isChecked(),
                        appName, packageName, classNameEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner actionSpinner = broadcastSpinner;
        // Each edit looks up the typed package's label among the receivers. A miss stores "",
        // which makes buildDefaultName fall back to the package/class form.
        packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String currentPackageName = packageNameEditText.getText().toString();
                appName = findAppNameForPackage(currentPackageName);

                actionActivity.setDefaultName(buildDefaultName(actionActivity, simulateMediaButton.isChecked(),
                        mediaButtons[mediaButtonSpinner.getSelectedItemPosition()],
                        broadcastActions[actionSpinner.getSelectedItemPosition()],
                        explicitComponentCheckBox.isChecked(),
                        appName, currentPackageName, classNameEditText.getText().toString()));
            }
        });

        // Class edits repeat the package-based label lookup so appName and the preview stay in
        // step with both text fields.
        classNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String currentPackageName = packageNameEditText.getText().toString();
                appName = findAppNameForPackage(currentPackageName);

                actionActivity.setDefaultName(buildDefaultName(actionActivity, simulateMediaButton.isChecked(),
                        mediaButtons[mediaButtonSpinner.getSelectedItemPosition()],
                        broadcastActions[actionSpinner.getSelectedItemPosition()],
                        explicitComponentCheckBox.isChecked(),
                        appName, currentPackageName, classNameEditText.getText().toString()));
            }
        });

        // Rebuilt every time the editor opens, so receivers installed since the last opening
        // appear.
        receivers = new ArrayList<>();

        final PackageManager pm = actionActivity.getPackageManager();
        // Flags 0 applies no extra filtering to the query. For broadcast receivers,
        // ResolveInfo.activityInfo holds the receiver's package and class name.
        final List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
        for (ResolveInfo resolveInfo : receiverList) {
            CharSequence label = resolveInfo.loadLabel(pm);
            final ActivityInfo activityInfo = requireNonNull(resolveInfo.activityInfo);
            // A missing label becomes "", and findAppNameForPackage returns that empty label like
            // a miss.
            final AppEntry receiver = new AppEntry(activityInfo.packageName, requireNonNull(activityInfo.name), label != null ? label.toString() : "");
            receivers.add(receiver);
        }

        selectPackageNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking an entry sets both text fields, which triggers the two watchers above
                // and so updates appName and the preview. A null selection leaves the fields
                // unchanged.
                AppPicker.showActivityList(actionActivity, actionActivity.getResources().getString(R.string.select_app_title), receivers, true, new AppSelectionListener() {
                    @Override
                    public void onActivitySelected(AppEntry appEntry) {
                        if (appEntry != null) {
                            packageNameEditText.setText(appEntry.packageName);
                            classNameEditText.setText(appEntry.activityName);
                        }
                    }
                });
            }
        });

        // Sets the preview name once after all widgets are initialised, since no listener may have
        // fired yet.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, simulateMediaButton.isChecked(),
                mediaButtons[mediaButtonSpinner.getSelectedItemPosition()],
                broadcastActions[actionSpinner.getSelectedItemPosition()],
                explicitComponentCheckBox.isChecked(),
                appName, packageName, classNameEditText.getText().toString()));
    }

    private void updateVisibility(RadioButton simulateMediaButton, LinearLayout simulateMediaButtonLayout, LinearLayout sendBroadcastLayout, CheckBox explicitComponentCheckBox, LinearLayout explicitComponentLayout) {
        // Exactly one of the two mode layouts is visible, driven by the media button radio button.
        simulateMediaButtonLayout.setVisibility(simulateMediaButton.isChecked() ? View.VISIBLE : View.GONE);
        sendBroadcastLayout.setVisibility(simulateMediaButton.isChecked() ? View.GONE : View.VISIBLE);

        final boolean explicitComponentSelected = explicitComponentCheckBox.isChecked();
        // The explicit component fields follow the checkbox alone, independent of the selected
        // mode.
        explicitComponentLayout.setVisibility(explicitComponentSelected ? View.VISIBLE : View.GONE);
    }

    private String findAppNameForPackage(String packageName) {
        // Linear scan with exact, case-sensitive package equality. With duplicate packages the
        // first entry's label wins; an empty list or no match yields "".
        for (AppEntry appEntry : receivers) {
            if (appEntry.packageName.equals(packageName)) {
                return appEntry.label;
            }
        }
        return "";
    }

    @Override
    public void updateEditor(ActionActivity actionActivity, LinearLayout parent) {
        // Drops the receiver list, so label lookups return "" until createEditorView rebuilds it.
        receivers = new ArrayList<>();
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        // Copies widget state into the fields. appName is not read from a widget here; it keeps
        // whatever the editor listeners last stored in this instance.
        simulateMediaButton = ((RadioButton) parent.findViewById(R.id.simulate_media_button_radio_button)).isChecked();
        // Spinner positions map back through values(), relying on the spinners having been filled
        // in enum order.
        mediaButton = MediaButtonKey.values()[((Spinner) parent.findViewById(R.id.media_button_spinner)).getSelectedItemPosition()];
        broadcastAction = BroadcastAction.values()[((Spinner) parent.findViewById(R.id.action_broadcast_spinner)).getSelectedItemPosition()];
        explicitComponent = ((CheckBox) parent.findViewById(R.id.explicit_component_check_box)).isChecked();
        packageName = ((EditText) parent.findViewById(R.id.package_name_edit_text)).getText().toString();
        className = ((EditText) parent.findViewById(R.id.class_name_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance never equals a subclass instance.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final ControlAudioPlayerAction that = (ControlAudioPlayerAction) o;

        // All seven configuration fields take part; receivers is editor-only state and is left
        // out, matching hashCode.
        if ((explicitComponent != that.explicitComponent)
                || (simulateMediaButton != that.simulateMediaButton)) {
            return false;
        }
        if (!appName.equals(that.appName)) {
            return false;
        }
        if (broadcastAction != that.broadcastAction) {
            return false;
        }
        if (!className.equals(that.className)) {
            return false;
        }
        if (mediaButton != that.mediaButton) {
            return false;
        }
        if (!packageName.equals(that.packageName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals compares, using the usual 31 multiplier, so equal objects
        // hash equally. The string fields are assumed non-null, as their initial values and the
        // readers keep them.
        int result = super.hashCode();
        result = 31 * result + (simulateMediaButton ? 1 : 0);
        result = 31 * result + broadcastAction.hashCode();
        result = 31 * result + mediaButton.hashCode();
        result = 31 * result + (explicitComponent ? 1 : 0);
        result = 31 * result + appName.hashCode();
        result = 31 * result + packageName.hashCode();
        result = 31 * result + className.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // A search filter matches on the action name or any of the target strings, including the
        // app label.
        return filter.matches(getName(), appName, packageName, className);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // The second argument is true only on API 29 (Q) and later; no runtime permissions are
        // listed.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
    }
}
