/*
 * Runs flows when a home-screen shortcut created by this trigger is tapped. The settings view
 * collects a title, and its install button opens ShortcutIconActivity to choose an icon.
 * handleActivityResult builds an intent with the shortcut action and the title as its "name"
 * extra, then pins it through ShortcutManager on Android 8.0 and later, or sends the launcher
 * install broadcast on older versions. While registered, handleIntent runs flows for intents with
 * that action whose name extra equals the title. The title is kept in XML and used by equals,
 * hashCode and filter matching.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.ShortcutIconActivity;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ShortcutTrigger
        extends Trigger
        implements TriggerListener {

    private static final Logger logger = Logger.getLogger(ShortcutTrigger.class.getName());

    /**
     * The title is both the shortcut's label and the key that links shortcut intents to this
     * trigger.
     */
    private String title = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, title);
    }

    /**
     * Takes the title as a parameter so the settings view can preview names for text not yet
     * saved.
     */
    private String buildDefaultName(Context context, String title) {
        return context.getResources().getString(R.string.trigger_shortcut_default_name, title);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean register(ActionManagerService actionService) {
        // Adds this object to the service's trigger listeners; unregister removes it again.
        actionService.addTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionService) {
        actionService.removeTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Both the action and the name extra must match. The comparison is exact and
        // case-sensitive, and a missing extra never matches. Shortcuts made under an older title
        // stop matching after the title changes.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SHORTCUT".equals(intent.getAction())) {
            if (title.equals(intent.getStringExtra("name"))) {
                // A disabled trigger returns false, the same as no match.
                if (!isEnabled()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                    }
                    return false;
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                Trigger.executeFlows(new ExecutionContext(actionService), this, new Variables(actionService.getGlobalVariables(), this));
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getActions() {
        // Declares no intent actions of its own; matching is done on the action inside
        // handleIntent.
        return EMPTY_STRINGS;
    }

    @Override
    public void writeXml(ActionManagerService actionService, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        // readXml restores these four elements by name, in any order.
        serializer.startTag("", "title").text(title).endTag("", "title");
    }

    @Override
    public void readXml(ActionManagerService actionService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTagName = null;

        // Same tag-tracking loop as the other triggers: text goes to the field of the last start
        // tag, and the loop ends at the closing trigger tag or the end of the document.
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (currentTagName != null) {
                    if ("useDefaultName".equals(currentTagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTagName)) {
                        name = text;
                    } else if ("enabled".equals(currentTagName)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("title".equals(currentTagName)) {
                        title = text;
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTagName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                currentTagName = null;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup rootView, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_shortcut, rootView);

        final Button installButton = (Button) rootView.findViewById(R.id.install_shortcut_button);

        // The title field is looked up from the activity, not from rootView; handleActivityResult
        // looks it up the same way.
        final EditText titleEditText = (EditText) triggerActivity.findViewById(R.id.title_edit_text);

        if (trigger instanceof ShortcutTrigger) {
            ShortcutTrigger shortcutTrigger = (ShortcutTrigger) trigger;
            titleEditText.setText(shortcutTrigger.title);
        }

        // Sets the button state for a title loaded from an existing trigger.
        updateButtonState(titleEditText, installButton);

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 123 is what handleActivityResult checks to recognise the icon
                // picker's result.
                ActivityLauncher.startActivityForResultSafely(triggerActivity, new Intent(triggerActivity, ShortcutIconActivity.class), 123);
            }
        });

        titleEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit updates the previewed default name and the button state.
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, titleEditText.getText().toString()));
                updateButtonState(titleEditText, installButton);
            }
        });

        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, titleEditText.getText().toString()));
    }

    private void updateButtonState(EditText titleEditText, Button installButton) {
        // The button is enabled only for a non-empty title, so no shortcut is created without a
        // label or a name to match.
        installButton.setEnabled(titleEditText.getText().length() > 0);
    }

    @Override
    public void handleActivityResult(TriggerActivity triggerActivity, ViewGroup rootView, int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 123 that carries data is handled; cancelled or empty
        // results do nothing.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    EditText titleEditText = (EditText) triggerActivity.findViewById(R.id.title_edit_text);
                    // The title is read from the field at install time rather than from the saved
                    // value, so the shortcut carries whatever is typed even before saving.
                    String title = titleEditText.getText().toString();

                    // The name extra set below is what handleIntent compares with the title when
                    // the shortcut is tapped.
                    Intent shortcutIntent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SHORTCUT");
                    shortcutIntent.setType("application/x-androidautomagic");
                    shortcutIntent.putExtra("name", title);
                    shortcutIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_FROM_BACKGROUND);

                    // Android 8.0 and later pin through ShortcutManager; earlier versions use the
                    // launcher's INSTALL_SHORTCUT broadcast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        createPinnedShortcut(triggerActivity, data, shortcutIntent, title);
                    } else {
                        Intent shortcutCreateIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                        shortcutCreateIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        shortcutCreateIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                        // A resource icon is preferred over a bitmap. The broadcast and toast
                        // happen only when one of the two is present; otherwise nothing is sent.
                        if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) != null) {
                            //noinspection deprecation
                            shortcutCreateIntent.putExtra(
                                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    (Parcelable) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
                            triggerActivity.sendBroadcast(shortcutCreateIntent);
                            Toast.makeText(triggerActivity, triggerActivity.getResources().getString(R.string.shortcut_created_toast), Toast.LENGTH_LONG).show();
                        } else if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) != null) {
                            //noinspection deprecation
                            shortcutCreateIntent.putExtra(
                                    Intent.EXTRA_SHORTCUT_ICON,
                                    (Parcelable) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
                            triggerActivity.sendBroadcast(shortcutCreateIntent);
                            Toast.makeText(triggerActivity, triggerActivity.getResources().getString(R.string.shortcut_created_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void createPinnedShortcut(TriggerActivity triggerActivity, Intent data, Intent shortcutIntent, String title) {
        ShortcutManager shortcutManager = triggerActivity.getSystemService(ShortcutManager.class);

        // The id comes from the current time in milliseconds, so each install gets its own pinned
        // shortcut.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(triggerActivity, System.currentTimeMillis() + "");
        builder.setIntent(shortcutIntent);
        builder.setShortLabel(title);

        //noinspection deprecation
        if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) != null) {
            Intent.ShortcutIconResource shortcutIconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // Resolves the icon's resource name to a numeric drawable id within the icon's
            // package.
            int resId = triggerActivity.getResources().getIdentifier(shortcutIconResource.resourceName, "drawable", shortcutIconResource.packageName);
            builder.setIcon(Icon.createWithResource(shortcutIconResource.packageName, resId));
        } else {
            //noinspection deprecation
            if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) != null) {
                //noinspection deprecation
                Bitmap iconBitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                builder.setIcon(Icon.createWithBitmap(iconBitmap));
            } else {
                // Without either icon extra, no pin request is made.
                return;
            }
        }

        ShortcutInfo shortcutInfo = builder.build();
        // The callback is null, so the app is not told whether the pin was accepted, and no toast
        // is shown on this path.
        shortcutManager.requestPinShortcut(shortcutInfo, null);
    }

    @Override
    public void saveSettingsView(ViewGroup rootView) {
        EditText titleEditText = (EditText) rootView.findViewById(R.id.title_edit_text);
        // Stores the edited title; new shortcut intents and handleIntent matching then use this
        // value.
        title = titleEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ShortcutTrigger that = (ShortcutTrigger) o;

        //noinspection RedundantIfStatement
        if (!title.equals(that.title)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + title.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Passes both the name and the title, so a filter can find this trigger by either.
        return stringMatcher.matches(getName(), title);
    }
}
