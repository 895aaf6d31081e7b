package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Launches a shortcut that an app offers for the home screen. The editor lets the app create the
 * shortcut; its intent is kept as an intent URI together with the shortcut's label.
 */
public class LaunchShortcutAction extends Action {

    /**
     * Both the activity chooser and the follow-up request to the chosen app use this code.
     * onActivityResult does not check the request code; it tells the two answers apart by what the
     * returned intent holds.
     */
    private static final int REQUEST_CREATE_SHORTCUT = 1;

    /**
     * equals and hashCode call methods on both fields directly, so they start as empty strings.
     * readXml keeps the empty default for an element with no text, because such an element
     * produces no TEXT event.
     */
    private String label = "";
    private String intentUri = "";

    @Override
    public String getDefaultName(Context context) {
        // Before a shortcut is picked, the label is empty and an empty string goes into the
        // format.
        return context.getResources().getString(R.string.action_launch_shortcut_default_name, label);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        try {
            // This reads back the form written by toUri(Intent.URI_INTENT_SCHEME) in
            // onActivityResult. A malformed string throws URISyntaxException, which the catch
            // below turns into an action error.
            Intent intent = Intent.parseUri(intentUri, 0);
            // The action manager is used as the context here, and startActivity from a context
            // outside an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            executionContext.getActionManager().startActivity(intent);
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
        } catch (URISyntaxException | RuntimeException e) {
            // RuntimeException is caught as well, for example ActivityNotFoundException when the
            // target app is gone. This way the flow is finished exactly once on every path.
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("Could not launch shortcut " + label, e), executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        // These tag names must match the ones readXml compares against.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "label").text(String.valueOf(label)).endTag("", "label");
        serializer.startTag("", "intentUri").text(String.valueOf(intentUri)).endTag("", "intentUri");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        int eventType;
        // Reading stops at the closing "action" tag or at the end of the document. Text is
        // assigned only while tagName is set, and every end tag clears it, so whitespace between
        // elements is never stored.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
            } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(tagName)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(tagName)) {
                    name = text;
                } else if ("label".equals(tagName)) {
                    label = text;
                } else if ("intentUri".equals(tagName)) {
                    intentUri = text;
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
        inflater.inflate(R.layout.action_launch_shortcut, viewGroup);

        TextView labelTextView = (TextView) viewGroup.findViewById(R.id.shortcut_label_text_view);
        Button pickButton = (Button) viewGroup.findViewById(R.id.pick_shortcut_button);
        // When an existing shortcut action is edited, its values are copied into this instance.
        // onActivityResult and execute then work only on these fields.
        if (actionConfig instanceof LaunchShortcutAction) {
            label = ((LaunchShortcutAction) actionConfig).label;
            intentUri = ((LaunchShortcutAction) actionConfig).intentUri;
        }
        labelTextView.setText(label);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser lists the apps that create shortcuts; the chosen app answers with the
                // shortcut intent and its name.
                Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
                // EXTRA_INTENT tells the activity chooser which intent to list handlers for.
                pick.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
                activity.startActivityForResult(pick, REQUEST_CREATE_SHORTCUT);
            }
        });
        activity.setDefaultName(getDefaultName(activity));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup viewGroup, int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a result without data, keeps the previously chosen shortcut.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // && binds tighter than ||. The chooser's answer names a component but has no shortcut
        // extra, so it is sent again to get the shortcut. The app's own answer carries
        // EXTRA_SHORTCUT_INTENT and falls through.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(data.getAction()) || data.getComponent() != null && !data.hasExtra(Intent.EXTRA_SHORTCUT_INTENT)) {
            // the picked app: ask it for its shortcut
            activity.startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
            return;
        }
        Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (shortcut != null) {
            // The shortcut intent is kept as a URI string so it can be written to XML as text. If
            // the extra is missing, label and intent stay unchanged.
            intentUri = shortcut.toUri(Intent.URI_INTENT_SCHEME);
            String shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            // A missing name becomes an empty label, so equals and hashCode never see null.
            label = shortcutName != null ? shortcutName : "";
            ((TextView) viewGroup.findViewById(R.id.shortcut_label_text_view)).setText(label);
            activity.setDefaultName(getDefaultName(activity));
        }
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        // label and intent are kept when the shortcut is picked
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LaunchShortcutAction that = (LaunchShortcutAction) o;
        return label.equals(that.label) && intentUri.equals(that.intentUri);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, in the same order: 31 * (31 * super + label) +
        // intentUri.
        return 31 * (31 * super.hashCode() + label.hashCode()) + intentUri.hashCode();
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Only the name and the label are searched, not the intent URI.
        return stringMatcher.matches(getName(), label);
    }
}
