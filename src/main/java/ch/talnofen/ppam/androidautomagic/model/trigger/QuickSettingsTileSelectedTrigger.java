/*
 * Lets a user-configured Quick Settings tile start this trigger's flows. On Android 7.0 and later,
 * register resolves the label and icon, builds a QuickSettingsTile, and installs it with this
 * object as listener in one QuickSettingsTileManager slot; unregister empties that slot again. A
 * tap arrives in onTileSelected, which can close the system dialogs and then runs the flows. The
 * six fields are shared by the settings view (initSettingsView fills the widgets, saveSettingsView
 * reads them back), the XML persistence and equals/hashCode, so a new field has to be added to all
 * of them.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NotificationIcon;
import ch.talnofen.ppam.androidautomagic.model.SourceType;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.qstiles.manager.QuickSettingsTile;
import ch.talnofen.ppam.androidautomagic.service.qstiles.manager.QuickSettingsTileId;
import ch.talnofen.ppam.androidautomagic.service.qstiles.manager.QuickSettingsTileListener;
import ch.talnofen.ppam.androidautomagic.service.qstiles.manager.QuickSettingsTileManager;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class QuickSettingsTileSelectedTrigger extends Trigger implements QuickSettingsTileListener {

    private static final Logger LOG = Logger.getLogger(QuickSettingsTileSelectedTrigger.class.getName());

    /**
     * Slot this trigger occupies in QuickSettingsTileManager; registerTile refuses a slot that is
     * already in use.
     */
    private QuickSettingsTileId tileId = QuickSettingsTileId.TILE_1;
    /**
     * Tile label as entered by the user; it may hold variable references, which are resolved only
     * when the tile is registered.
     */
    private String label = "";
    /**
     * Chooses between the built-in icon field and the customIconPath image; any value other than
     * BUILTIN loads the file.
     */
    private SourceType iconType = SourceType.BUILTIN;
    private NotificationIcon icon = NotificationIcon.FLASH;
    /**
     * Image path used when iconType is not BUILTIN; it is resolved like the label when the tile is
     * registered.
     */
    private String customIconPath = "";
    /**
     * When true, a tap closes the system dialogs before the flows run.
     */
    private boolean shouldCollapsePanel = false;

    /**
     * Returns no disclaimer on API 24 and later, otherwise a warning that the trigger does not
     * work before Android 7.0.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return null;
        } else {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "7.0 (Nougat, API 24)"));
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildTileName(context, tileId, label);
    }

    /**
     * Builds the name from the tile number and the raw, unresolved label. The settings listeners
     * also call it, so the default name shown in the editor follows the widgets.
     */
    private String buildTileName(Context context, QuickSettingsTileId tileId, String label) {
        return context.getResources().getString(R.string.trigger_quick_settings_tile_selected_default_name,
                String.valueOf(tileId.getNumber()), label);
    }

    /**
     * Below API 24 nothing is registered. The failure is logged and shown as an error notification
     * linked to the first flow, or to no flow when the trigger has none, and false is returned.
     */
    @Override
    public boolean register(ActionManagerService s) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return registerTile(s);
        } else {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(this) + " this trigger does not work on Android API version < 7.0 (Nougat, API 24)");
            }
            final Flow f = getFlows().isEmpty() ? null : getFlows().iterator().next();
            s.showErrorNotification(s.getString(R.string.error_title), s.getString(R.string.trigger_does_not_work_prior_to_api_version, "7.0 (Nougat, API 24)"), f, -1);
            return false;
        }
    }

    /**
     * Installs the tile. After showing an error notification it returns false, without touching
     * the manager, when the slot is taken or the custom icon cannot be loaded.
     */
    private boolean registerTile(ActionManagerService s) {
        // A slot that is already in use is not overwritten; the notification names the tile number
        // and this trigger.
        if (QuickSettingsTileManager.isInUse(tileId)) {
            s.showErrorNotification(s.getString(R.string.error_title), s.getString(R.string.trigger_for_tile_already_in_use, String.valueOf(tileId.getNumber()), getName()), null, -1);
            return false;
        }

        final Icon qsIcon;
        // Built-in icons are referenced by resource id, so nothing is loaded here.
        if (iconType == SourceType.BUILTIN) {
            qsIcon = Icon.createWithResource(s, icon.getIconResId());
        } else {
            try {
                // The configured path goes through VariableResolver.formatWithService twice, the
                // outer call working on the output of the inner one.
                final String substitutedIconPath = VariableResolver.formatWithService(s, this, VariableResolver.formatWithService(s, this, customIconPath));
                // A null result from loadBitmap is passed to Preconditions.requireNonNull; any
                // exception thrown in this block ends in the catch below.
                Bitmap bitmap = Preconditions.requireNonNull(BitmapUtils.loadBitmap(substitutedIconPath, s, 64000000L));
                // custom icons are scaled down to at most 300 pixels per side, keeping the aspect ratio
                if (bitmap.getWidth() > 300 || bitmap.getHeight() > 300) {
                    // The longer side becomes 300 and the other side is scaled by the ratio,
                    // truncated to int. For example, 1200x600 gives ratio 0.5 and 300x150, and
                    // 400x800 gives 150x300; a 300x300 image is not scaled.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        final double aspectRatio = bitmap.getHeight() / (double) bitmap.getWidth();
                        bitmap = Bitmap.createScaledBitmap(bitmap, 300, (int) (aspectRatio * 300), true);
                    } else {
                        final double aspectRatio = bitmap.getWidth() / (double) bitmap.getHeight();
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (aspectRatio * 300), 300, true);
                    }
                }
                qsIcon = Icon.createWithBitmap(bitmap);
            } catch (Exception e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Could not load image", e);
                }

                // The user sees only a notification naming this trigger; the exception itself is
                // logged at FINE.
                s.showErrorNotification(s.getString(R.string.error_title), s.getString(R.string.could_not_load_image_in_trigger, getName()), null, -1);
                return false;
            }
        }

        // The label is resolved once here, so later changes to the variables do not reach the tile
        // until it is registered again.
        final String substitutedLabel = VariableResolver.formatWithService(s, this, this.label);

        // The resolved label is passed for both text arguments of the tile.
        final QuickSettingsTile quickSettingsTile = new QuickSettingsTile(substitutedLabel, substitutedLabel, qsIcon, 2);

        // The tile and this listener are stored under the same tileId; unregisterTile clears both.
        QuickSettingsTileManager.setTile(tileId, quickSettingsTile);
        QuickSettingsTileManager.setListener(tileId, this);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService s) {
        // Matches register, which installs no tile below API 24, so there is nothing to remove.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return;
        }
        unregisterTile();
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    private void unregisterTile() {
        // Clears the slot by storing a null tile, then drops this object as listener.
        QuickSettingsTileManager.setTile(tileId, (QuickSettingsTile) null);
        QuickSettingsTileManager.removeListener(this);
    }

    /**
     * The id argument is not read; the trigger reacts to any tap the manager delivers to it.
     */
    @Override
    public void onTileSelected(QuickSettingsTileId id) {
        // A disabled trigger keeps its tile but ignores taps.
        if (!isEnabled()) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }

        ActionManagerService s = ActionManagerHolder.getService();
        // The close broadcast is sent before the flows start.
        if (shouldCollapsePanel) {
            s.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        // Flows run with a new execution context and with variables backed by the service's global
        // variables.
        Trigger.executeFlows(new ExecutionContext(s), this, new Variables(s.getGlobalVariables(), this));
    }

    @Override
    public void writeXml(ActionManagerService s, XmlSerializer serializer, boolean writeContext) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "tileID").text(tileId.name()).endTag("", "tileID");
        serializer.startTag("", "label").text(label).endTag("", "label");
        serializer.startTag("", "iconType").text(iconType.name()).endTag("", "iconType");
        serializer.startTag("", "icon").text(icon.name()).endTag("", "icon");
        serializer.startTag("", "customIconPath").text(customIconPath).endTag("", "customIconPath");
        serializer.startTag("", "shouldCollapsePanel").text(String.valueOf(shouldCollapsePanel)).endTag("", "shouldCollapsePanel");
    }

    /**
     * Reads child elements until the closing trigger tag, and assigns each text event to the field
     * named by the most recently opened tag. Unknown tags are ignored. An enum name with no
     * matching constant makes valueOf throw IllegalArgumentException.
     */
    @Override
    public void readXml(ActionManagerService s, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the current tag name. It shadows the inherited name field, which is therefore
        // written as this.name.
        String name = null;

        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    String tagName = parser.getName();

                    if ("trigger".equals(tagName)) {
                        return;
                    }
                    // text between tags belongs to no field
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            this.useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("enabled".equals(name)) {
                            this.enabled = Boolean.parseBoolean(text);
                        } else if ("tileID".equals(name)) {
                            this.tileId = QuickSettingsTileId.valueOf(text);

                        } else if ("label".equals(name)) {
                            this.label = text;
                        } else if ("iconType".equals(name)) {
                            this.iconType = SourceType.valueOf(text);
                        } else if ("icon".equals(name)) {
                            this.icon = NotificationIcon.valueOf(text);
                        } else if ("customIconPath".equals(name)) {
                            this.customIconPath = text;
                        } else if ("shouldCollapsePanel".equals(name)) {
                            this.shouldCollapsePanel = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup group, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_quick_settings_tile_selected, group);

        final Spinner tileIdSpinner = group.findViewById(R.id.tile_id_spinner);
        // Spinner positions are used as enum ordinals in both directions (setSelection(ordinal)
        // and values()[position]), so the items must follow values() order.
        SpinnerUtils.populateEnumSpinner(activity, tileIdSpinner, "QSTileManager.TileID.", QuickSettingsTileId.class);

        final EditText labelEditText = group.findViewById(R.id.label_edit_text);
        final Spinner iconTypeSpinner = group.findViewById(R.id.icon_type_spinner);
        final Spinner iconSpinner = group.findViewById(R.id.icon_spinner);
        final LinearLayout customIconLayout = group.findViewById(R.id.custom_icon_linear_layout);
        final EditText customIconEditText = group.findViewById(R.id.custom_icon_edit_text);
        final Button customIconPickerButton = group.findViewById(R.id.custom_icon_picker_button);

        SpinnerUtils.populateEnumSpinner(activity, iconTypeSpinner, "QuickSettingsIconType.", SourceType.class);

        // Uses the icon list built by NotificationStatusBarSelectedTrigger; its positions are read
        // back as NotificationIcon ordinals.
        iconSpinner.setAdapter(NotificationStatusBarSelectedTrigger.createIconAdapter(activity));

        final CheckBox shouldCollapsePanelCheckBox = group.findViewById(R.id.should_collapse_panel_check_box);

        if (trigger instanceof QuickSettingsTileSelectedTrigger) {
            QuickSettingsTileSelectedTrigger t = (QuickSettingsTileSelectedTrigger) trigger;
            tileIdSpinner.setSelection(t.tileId.ordinal());
            labelEditText.setText(t.label);
            iconTypeSpinner.setSelection(t.iconType.ordinal());
            iconSpinner.setSelection(t.icon.ordinal());
            customIconEditText.setText(t.customIconPath);
            shouldCollapsePanelCheckBox.setChecked(t.shouldCollapsePanel);
        } else {
            tileIdSpinner.setSelection(QuickSettingsTileId.TILE_1.ordinal());
            labelEditText.setText("");
            iconTypeSpinner.setSelection(SourceType.BUILTIN.ordinal());
            iconSpinner.setSelection(NotificationIcon.FLASH.ordinal());
            customIconEditText.setText("");
            shouldCollapsePanelCheckBox.setChecked(false);
        }

        ScriptHelper.attach(activity, customIconEditText);
        ScriptHelper.attach(activity, labelEditText);

        // Tile and label changes both rebuild the default name from the current widget values.
        tileIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                activity.setDefaultName(buildTileName(activity,
                        QuickSettingsTileId.values()[tileIdSpinner.getSelectedItemPosition()], labelEditText.getText().toString()));
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // nothing to do
            }
        });

        labelEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildTileName(activity,
                        QuickSettingsTileId.values()[tileIdSpinner.getSelectedItemPosition()], labelEditText.getText().toString()));
            }
        });

        // One listener serves both icon spinners and only switches which icon input is visible.
        AdapterView.OnItemSelectedListener iconSelectedListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                updateIconVisibility(iconTypeSpinner, iconSpinner, customIconLayout);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // nothing to do
            }
        };
        iconTypeSpinner.setOnItemSelectedListener(iconSelectedListener);
        iconSpinner.setOnItemSelectedListener(iconSelectedListener);

        // Opens a file picker seeded with the current path; the chosen file arrives in
        // handleActivityResult.
        customIconPickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivityResultHelper.pickFile(activity, ActivityResultHelper.RequestCode.FILE, customIconEditText.getText().toString());
            }
        });

        // Sets the default name once for the initial widget values.
        activity.setDefaultName(buildTileName(activity,
                QuickSettingsTileId.values()[tileIdSpinner.getSelectedItemPosition()], labelEditText.getText().toString()));
    }

    /**
     * BUILTIN shows the icon spinner and hides the custom path row; any other source type does the
     * opposite.
     */
    private void updateIconVisibility(Spinner iconTypeSpinner, Spinner iconSpinner, LinearLayout customIconLayout) {
        final SourceType sourceType = SourceType.values()[iconTypeSpinner.getSelectedItemPosition()];
        if (sourceType == SourceType.BUILTIN) {
            iconSpinner.setVisibility(View.VISIBLE);
            customIconLayout.setVisibility(View.GONE);
        } else {
            iconSpinner.setVisibility(View.GONE);
            customIconLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleActivityResult(TriggerActivity activity, ViewGroup group, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK
                && ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FILE, requestCode)) {
            if (data != null) {
                ActivityResultHelper.handleResult(activity, ActivityResultHelper.RequestCode.FILE,
                        requestCode, resultCode, data,
                        (EditText) group.findViewById(R.id.custom_icon_edit_text), false);
            }
        }
    }

    @Override
    public void saveSettingsView(ViewGroup group) {
        tileId = QuickSettingsTileId.values()[((Spinner) group.findViewById(R.id.tile_id_spinner)).getSelectedItemPosition()];
        label = ((EditText) group.findViewById(R.id.label_edit_text)).getText().toString();
        iconType = SourceType.values()[((Spinner) group.findViewById(R.id.icon_type_spinner)).getSelectedItemPosition()];
        icon = NotificationIcon.values()[((Spinner) group.findViewById(R.id.icon_spinner)).getSelectedItemPosition()];
        customIconPath = ((EditText) group.findViewById(R.id.custom_icon_edit_text)).getText().toString();
        shouldCollapsePanel = ((CheckBox) group.findViewById(R.id.should_collapse_panel_check_box)).isChecked();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        QuickSettingsTileSelectedTrigger that = (QuickSettingsTileSelectedTrigger) obj;

        if (shouldCollapsePanel != that.shouldCollapsePanel) {
            return false;
        }
        if (tileId != that.tileId) {
            return false;
        }
        if (!label.equals(that.label)) {
            return false;
        }
        if (iconType != that.iconType) {
            return false;
        }
        if (icon != that.icon) {
            return false;
        }
        return customIconPath.equals(that.customIconPath);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + tileId.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + iconType.hashCode();
        result = 31 * result + icon.hashCode();
        result = 31 * result + customIconPath.hashCode();
        result = 31 * result + (shouldCollapsePanel ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), label, customIconPath);
    }

}
