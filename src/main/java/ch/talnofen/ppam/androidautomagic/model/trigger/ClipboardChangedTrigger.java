package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Runs flows when the primary clip changes; needs API 11 for clipboard change listeners, and older
 * versions get a warning and a failed registration.
 */
public class ClipboardChangedTrigger extends Trigger {

    private static final Logger logger = Logger.getLogger(ClipboardChangedTrigger.class.getName());

    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.trigger_does_not_work_prior_to_api_version, "3.0 (Honeycomb, API 11)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return getDefaultNameFor(context);
    }

    private String getDefaultNameFor(Context context) {
        return context.getResources().getString(R.string.trigger_clipboard_changed_default_name);
    }

    @Override
    public boolean register(final ActionManagerService context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,
                        LogFormatter.format(this) + " this trigger does not work on Android API version < 3.0 (Honeycomb, API 11)");
            }

            // The error dialog is linked to the first flow using this trigger, or to none when no
            // flow uses it.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            context.showErrorNotification(context.getString(R.string.error_title), context.getString(R.string.trigger_does_not_work_prior_to_api_version, "3.0 (Honeycomb, API 11)"), flow, -1);

            return false;
        } else {
            return registerListener(context);
        }
    }

    private boolean registerListener(final ActionManagerService context) {
        android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Re-registering while a listener already exists adds nothing, so a change never runs the
        // flows twice.
        if (clipboardListener == null) {


            // Callbacks are posted to the main looper so the debounce delay and removal always act
            // on the same queue.
            final Handler h = new Handler(Looper.getMainLooper());
            final Trigger item = this;

            final Runnable notifyClipboardChanged = new Runnable() {
                @Override
                public void run() {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(item) + " action matches, executing flows");
                    }

                    final ExecutionContext executionContext = new ExecutionContext(context);

                    final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    final Variables variables = new Variables(context.getGlobalVariables(), item);
                    final CharSequence text = clipboard.getText();
                    // The clipboard text is read when the delayed runnable runs, not when the
                    // change happened, so it holds the latest clip; non-text or empty clips give a
                    // null variable.
                    variables.set(Variables.CLIP_DATA, text != null ? text.toString() : null);

                    Trigger.executeFlows(executionContext, item, variables);
                }
            };

            // debounce rapid clipboard changes: only the last change within 500 ms triggers the flows
            clipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // Removing the pending runnable first means only the last change in a burst
                    // runs the flows, 500 ms after it.
                    h.removeCallbacks(notifyClipboardChanged);
                    h.postDelayed(notifyClipboardChanged, 500);
                }
            };

            clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService context) {
        // Below API 11 nothing was registered, so there is nothing to remove.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        } else {
            unregisterListener(context);
        }
    }

    private void unregisterListener(ActionManagerService context) {
        android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardListener != null) {
            // Dropping the reference lets a later register call attach a new listener; a runnable
            // already posted may still run once after this.
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);

            clipboardListener = null;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean trimTexts) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
     }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String name = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            useDefaultName =  Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("enabled".equals(name)) {
                            this.enabled = Boolean.parseBoolean(text);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    name = null;
                    break;
            }
        }
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> settingKeys = super.getVariables();
        // Declares the clipboard text variable this trigger supplies to its flows, added to
        // whatever the base class returns.
        settingKeys.add(Variables.CLIP_DATA);
        return settingKeys;
    }
}
