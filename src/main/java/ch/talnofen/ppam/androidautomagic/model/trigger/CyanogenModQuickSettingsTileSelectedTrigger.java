package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagiclib.util.IdGenerator;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import cyanogenmod.os.Build;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagic.logging.LogFormatter.format;

/**
 * Quick settings tile selected trigger
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class CyanogenModQuickSettingsTileSelectedTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(CyanogenModQuickSettingsTileSelectedTrigger.class.getName());

    /**
     * Returned from getIntentActions so the service delivers tile clicks to handleIntent; must
     * match the action set on the tile intent.
     */
    private static final String[] intentActions = new String[] { "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_QUICK_SETTINGS_TILE_SELECTED" };

    /**
     * Label and icon may hold variable expressions and are resolved only when the tile is
     * published, so later variable changes need a re-register to show.
     */
    private String label = "";
    private String icon = "";
    private boolean shouldCollapsePanel = false;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Tiles need CyanogenMod API level 2 or higher; null means no disclaimer.
        if (Build.CM_VERSION.SDK_INT < Build.CM_VERSION_CODES.BOYSENBERRY) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.cyanogen_mod_quick_settings_tiles_not_supported_on_this_rom));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, label);
    }

    private String formatDefaultName(Context context, String label) {
        return context.getResources().getString(R.string.trigger_cyanogen_mod_quick_settings_tile_selected_default_name, label);
    }

    @Override
    public boolean register(ActionManagerService service) {
        if (Build.CM_VERSION.SDK_INT < Build.CM_VERSION_CODES.BOYSENBERRY) {
            // CyanogenMod API versions <2 don't support quick settings tiles
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, format(this) + " this trigger does not work on a ROM with CyanogenMod API version < 2");
            }

            // The error notification is linked to the first flow if any; with no flows null is
            // passed.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            service.showErrorNotification(service.getString(R.string.error_title),
                    service.getString(R.string.trigger_requires_rom_with_cyanogenmod_api_version, String.valueOf(2)), flow, -1);
            return false;
        } else {
            return publishTile(service);
        }
    }

    private boolean publishTile(ActionManagerService service) {
        // The listener is added before loading the icon, so on the image-failure return it stays
        // attached until unregister removes it.
        service.addTriggerListener(this);

        String resolvedLabel = VariableResolver.formatWithService(service, this, label);
        Bitmap iconBitmap;

        try {
            String resolvedIcon = VariableResolver.formatWithService(service, this, icon);
            // The icon is loaded with an upper bound of 64000000; any failure, including an
            // unresolved or empty path, aborts publishing and returns false.
            iconBitmap = BitmapUtils.loadBitmap(resolvedIcon, service, 64000000L);
        } catch (Exception e) {
            service.showErrorNotification(service.getString(R.string.error_title), service.getString(R.string.could_not_load_image_in_trigger, getName()), null, -1);
            return false;
        }

        Intent intent = new Intent();
        intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_QUICK_SETTINGS_TILE_SELECTED");
        // The trigger name in the extra is how handleIntent tells which trigger's tile was tapped,
        // so names must be unique among these triggers.
        intent.putExtra("trigger_name", getName());

        // A fresh request code per publish plus FLAG_CANCEL_CURRENT gives each tile its own
        // PendingIntent and drops stale extras from earlier registrations.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, IdGenerator.instance.next(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        CustomTile customTile = new CustomTile.Builder(service)
                .setLabel(resolvedLabel)
                .setContentDescription(resolvedLabel)
                .setOnClickIntent(pendingIntent)
                .setIcon(iconBitmap)
                .shouldCollapsePanel(shouldCollapsePanel)
                .build();

        // Tile identity is the tag getName() with id 1; removeTile must use the same pair, so
        // renaming while registered leaves the old tile behind.
        CMStatusBarManager.getInstance(service).publishTile(getName(), 1, customTile);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService service) {
        // Below API level 2 nothing was published or listened for, so there is nothing to remove;
        // returning early also skips the deregistered log.
        if (Build.CM_VERSION.SDK_INT < Build.CM_VERSION_CODES.BOYSENBERRY) {
            // not supported, so nothing to unregister
            return;
        } else {
            removeTile(service);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, format(this) + " deregistered");
        }
    }

    private void removeTile(ActionManagerService service) {
        service.removeTriggerListener(this);

        CMStatusBarManager.getInstance(service).removeTile(getName(), 1);
    }

    @Override
    public boolean handleIntent(ActionManagerService service, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Both the action and the trigger name must match, because every tile trigger listens for
        // the same broadcast action.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_QUICK_SETTINGS_TILE_SELECTED".equals(intent.getAction()) && getName().equals(intent.getStringExtra("trigger_name"))) {
            // A disabled trigger still consumes no event: returning false lets other listeners see
            // it.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, format(this) + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(service);
            Variables initialVariables = new Variables(service.getGlobalVariables(), this);
            Trigger.executeFlows(executionContext, this, initialVariables);

            // True tells the service this intent was handled by this trigger.
            return true;
        }

        return false;
    }

    @Override
    public String[] getActions() {
        return intentActions;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean toBackup) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "label").text(label).endTag("", "label");
        serializer.startTag("", "icon").text(icon).endTag("", "icon");
        serializer.startTag("", "shouldCollapsePanel").text(String.valueOf(shouldCollapsePanel)).endTag("", "shouldCollapsePanel");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Same parsing rules as other triggers: child elements until the closing trigger tag,
        // whitespace skipped, unknown tags ignored, and an empty element keeps the field default.
        String currentTag = null;

        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentTag == null) {
                        break;
                    }

                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("label".equals(currentTag)) {
                        label = text;
                    } else if ("icon".equals(currentTag)) {
                        icon = text;
                    } else if ("shouldCollapsePanel".equals(currentTag)) {
                        shouldCollapsePanel = Boolean.parseBoolean(text);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup editorParent, Trigger2 currentTrigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_cyanogen_mod_quick_settings_tile_selected, editorParent);

        final EditText labelEditText = (EditText) editorParent.findViewById(R.id.label_edit_text);
        final EditText iconEditText = (EditText) editorParent.findViewById(R.id.icon_edit_text);
        Button iconPickerButton = (Button) editorParent.findViewById(R.id.icon_picker_button);
        CheckBox shouldCollapsePanelCheckBox = (CheckBox) editorParent.findViewById(R.id.should_collapse_panel_check_box);

        if (currentTrigger instanceof CyanogenModQuickSettingsTileSelectedTrigger) {
            CyanogenModQuickSettingsTileSelectedTrigger trigger = (CyanogenModQuickSettingsTileSelectedTrigger) currentTrigger;

            labelEditText.setText(trigger.label);
            iconEditText.setText(trigger.icon);
            shouldCollapsePanelCheckBox.setChecked(trigger.shouldCollapsePanel);
        } else {
            labelEditText.setText("");
            iconEditText.setText("");
            shouldCollapsePanelCheckBox.setChecked(false);
        }

        // Lets label and icon be edited as script expressions, matching the resolution done when
        // publishing.
        ScriptHelper.attach(triggerActivity, labelEditText);
        ScriptHelper.attach(triggerActivity, iconEditText);

        labelEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The live description shows the unresolved label text, not its variable-resolved
                // value.
                triggerActivity.setDefaultName(formatDefaultName(triggerActivity, labelEditText.getText().toString()));
            }
        });

        iconPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityResultHelper.pickFile(triggerActivity, ActivityResultHelper.RequestCode.FIELD_1, iconEditText.getText().toString());
            }
        });

        triggerActivity.setDefaultName(formatDefaultName(triggerActivity, labelEditText.getText().toString()));
    }

    @Override
    public void handleActivityResult(TriggerActivity activity, ViewGroup editorParent, int requestCode, int resultCode, Intent data) {
        // Only a successful result for this editor's icon request is handled; cancelled or other
        // requests are ignored.
        if (resultCode == Activity.RESULT_OK && ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FIELD_1, requestCode)) {
            if (data != null) {
                // The picked image reference is written into the icon field; readEditor later
                // copies it into the trigger.
                ActivityResultHelper.handleResult(activity, ActivityResultHelper.RequestCode.FIELD_1, requestCode, resultCode, data, (EditText) editorParent.findViewById(R.id.icon_edit_text), false);
            }
        }
    }

    @Override
    public void saveSettingsView(ViewGroup editorParent) {
        EditText labelEditText = (EditText) editorParent.findViewById(R.id.label_edit_text);
        label = labelEditText.getText().toString();

        EditText iconEditText = (EditText) editorParent.findViewById(R.id.icon_edit_text);
        icon = iconEditText.getText().toString();

        CheckBox shouldCollapsePanelCheckBox = (CheckBox) editorParent.findViewById(R.id.should_collapse_panel_check_box);
        shouldCollapsePanel = shouldCollapsePanelCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CyanogenModQuickSettingsTileSelectedTrigger that = (CyanogenModQuickSettingsTileSelectedTrigger) o;

        if (shouldCollapsePanel != that.shouldCollapsePanel) return false;
        // label and icon are never null because every assignment uses a non-null string, so equals
        // and hashCode dereference them directly.
        if (!label.equals(that.label)) return false;
        return icon.equals(that.icon);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + icon.hashCode();
        result = 31 * result + (shouldCollapsePanel ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Search covers the trigger name, label and icon path.
        return stringMatcher.matches(getName(), label, icon);
    }
}
