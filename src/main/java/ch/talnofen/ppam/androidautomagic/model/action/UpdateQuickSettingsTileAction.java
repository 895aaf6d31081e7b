/*
 * Implements a flow action that pushes a label, icon and state to one of the app's Quick Settings
 * tiles on Android 7.0 and later. The editor methods move settings between the form and the
 * fields. writeXml and readXml persist the same six settings under matching tag names. execute
 * resolves variables in the label and custom icon path on a background task, then hands a
 * QuickSettingsTile to QuickSettingsTileManager when the task finishes. The tile must already be
 * in use, and both the success and failure paths end by reporting to flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.NotificationIcon;
import ch.talnofen.ppam.androidautomagic.model.SourceType;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationStatusBarSelectedTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.qstiles.manager.QuickSettingsTile;
import ch.talnofen.ppam.androidautomagic.service.qstiles.manager.QuickSettingsTileId;
import ch.talnofen.ppam.androidautomagic.service.qstiles.manager.QuickSettingsTileManager;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UpdateQuickSettingsTileAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(UpdateQuickSettingsTileAction.class.getName());

    /**
     * Defaults for a fresh action. createEditorView selects the same values (TILE_1, empty label,
     * BUILTIN, FLASH, empty path, ACTIVE) when it is given no existing config of this type.
     */
    private QuickSettingsTileId tileId = QuickSettingsTileId.TILE_1;

    private String label = "";

    private SourceType iconType = SourceType.BUILTIN;
    private NotificationIcon icon = NotificationIcon.FLASH;
    /**
     * Path of the image used when iconType is not BUILTIN. It may contain variables, which are
     * resolved against the flow context at run time, not when the action is saved.
     */
    private String customIconPath = "";

    private TileState state = TileState.ACTIVE;

    /**
     * Mirrors the platform Tile state constants. getCode supplies the int passed to
     * QuickSettingsTile, while name() is what writeXml stores and what the localized label key is
     * built from. Constant order matters because the editor maps spinner positions to ordinals.
     */
    private enum TileState {
        UNAVAILABLE(Tile.STATE_UNAVAILABLE),
        INACTIVE(Tile.STATE_INACTIVE),
        ACTIVE(Tile.STATE_ACTIVE);

        private int code;

        TileState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Below API 24 the action can still be configured but is shown with a warning; null means
        // no disclaimer on newer versions.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "7.0 (Nougat, API 24)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, tileId, label, state);
    }

    /**
     * Shared by getDefaultName and the editor listeners, so the preview name is built from unsaved
     * form values the same way as from saved ones. The label is used raw, without variable
     * resolution: for tile number 2, label Wifi and state INACTIVE, the format string receives
     * "2", "Wifi" and the localized label for key QuickSettingsTileState.INACTIVE.
     */
    private String buildDefaultName(Context context, QuickSettingsTileId tileId, String label, TileState state) {
        String stateName = LocalizedLabels.getLabel("QuickSettingsTileState." + state.name());
        return context.getResources().getString(R.string.action_update_quick_settings_tile_default_name, String.valueOf(tileId.getNumber()), label, stateName);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection fromConnection, final FlowItem fromFlowItem, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        // Older platforms fail the action at once with an ActionException instead of starting the
        // background task, so the flow still gets a finished callback carrying the error.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 7.0 (Nougat, API 24)");
            }
            flow.actionFinished(flowContext, fromConnection, (ActionElement) fromFlowItem, this, new ActionException(service.getString(R.string.action_does_not_work_prior_to_api_version, "7.0 (Nougat, API 24)")), executionContext);
            return;
        }

        runUpdateTask(flow, flowContext, fromConnection, fromFlowItem, executionContext);
    }

    private void runUpdateTask(final Flow flow, final FlowContext flowContext, final FlowConnection fromConnection, final FlowItem fromFlowItem, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        // Icon and label preparation happen in doInBackground, since a custom icon is loaded from
        // a file. The results are kept in this anonymous task's fields and read back in
        // onFinished.
        new BackgroundTask2() {

            Icon tileIcon;
            String tileLabel;

            @Override
            public Object doInBackground() throws IOException {
                // A built-in icon is only referenced by resource id against the service context;
                // no image is loaded here.
                if (iconType == SourceType.BUILTIN) {
                    tileIcon = Icon.createWithResource(service, icon.getIconResId());
                } else {
                    // The path is resolved against the flow variables before loading, and
                    // requireNonNull guards against a null result from loadBitmap.
                    Bitmap bitmap = Preconditions.requireNonNull(BitmapUtils.loadBitmap(VariableResolver.formatWithFlowContext(flowContext, customIconPath), service, 64000000L));
                    // scale large custom icons down so that the longer side is 300 px
                    if ((bitmap.getWidth() > 300) || (bitmap.getHeight() > 300)) {
                        // Only images with a side above 300 px are scaled, keeping the aspect
                        // ratio and truncating the shorter side. For example, 1200x600 gives ratio
                        // 0.5 and becomes 300x150, while 400x900 gives ratio 0.444 and becomes
                        // 133x300. A square image over 300 px takes the else branch and becomes
                        // 300x300.
                        if (bitmap.getWidth() > bitmap.getHeight()) {
                            double iconRatio = 1d * bitmap.getHeight() / bitmap.getWidth();
                            bitmap = Bitmap.createScaledBitmap(bitmap, 300, (int) (iconRatio * 300), true);
                        } else {
                            double iconRatio = 1d * bitmap.getWidth() / bitmap.getHeight();
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (iconRatio * 300), 300, true);
                        }
                    }
                    tileIcon = Icon.createWithBitmap(bitmap);
                }

                // The label is resolved here as well, so onFinished does no flow-context work of
                // its own.
                tileLabel = VariableResolver.formatWithFlowContext(flowContext, label);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult comes first, so that if it throws, the catch reports that failure
                    // and no tile is touched.
                    getResult();
                    // The in-use check is made at completion time rather than in execute, so it
                    // reflects the tile's status just before updateTile.
                    if (!QuickSettingsTileManager.isInUse(tileId)) {
                        throw new ActionException("Tile is not available, please enable the trigger for this tile first.");
                    }
                    // The resolved label fills both text arguments, and the enum is converted to
                    // its platform state code.
                    QuickSettingsTile tile = new QuickSettingsTile(tileLabel, tileLabel, tileIcon, state.getCode());
                    QuickSettingsTileManager.updateTile(tileId, tile);

                    flow.actionFinished(flowContext, fromConnection, (ActionElement) fromFlowItem, UpdateQuickSettingsTileAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, UpdateQuickSettingsTileAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, fromConnection, (ActionElement) fromFlowItem, UpdateQuickSettingsTileAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean fullSave) throws IOException {
        // Tag names here must stay identical to those matched in readXml. Enums are stored by
        // name(), so renaming a constant stops saved actions from being read back.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "tileID").text(tileId.name()).endTag("", "tileID");
        serializer.startTag("", "label").text(label).endTag("", "label");
        serializer.startTag("", "iconType").text(iconType.name()).endTag("", "iconType");
        serializer.startTag("", "icon").text(icon.name()).endTag("", "icon");
        serializer.startTag("", "customIconPath").text(customIconPath).endTag("", "customIconPath");
        serializer.startTag("", "state").text(state.name()).endTag("", "state");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // tagName holds the element whose text is expected. It is cleared at each end tag, so
        // whitespace between elements is skipped by the null check below.
        String tagName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT: {
                    return;
                }
                case XmlPullParser.START_TAG: {
                    tagName = parser.getName();
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Reading stops at the closing action tag and leaves the parser there for the
                    // caller. An unrecognised tag is read but changes nothing.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();

                    if (tagName == null) {
                        continue;
                    }

                    // An element without text yields no TEXT event, so an empty label or
                    // customIconPath simply keeps its default empty string.
                    if ("useDefaultName".equals(tagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tagName)) {
                        name = text;
                    } else if ("tileID".equals(tagName)) {
                        // valueOf throws IllegalArgumentException for a name that is not in the
                        // enum, which aborts the whole read.
                        tileId = QuickSettingsTileId.valueOf(text);
                    } else if ("label".equals(tagName)) {
                        label = text;
                    } else if ("iconType".equals(tagName)) {
                        iconType = SourceType.valueOf(text);
                    } else if ("icon".equals(tagName)) {
                        icon = NotificationIcon.valueOf(text);
                    } else if ("customIconPath".equals(tagName)) {
                        customIconPath = text;
                    } else if ("state".equals(tagName)) {
                        state = TileState.valueOf(text);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, final ActionConfig currentConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into parent, so every later findViewById searches
        // parent.
        inflater.inflate(R.layout.action_update_quick_settings_tile, parent);

        final Spinner tileIdSpinner = (Spinner) parent.findViewById(R.id.tile_id_spinner);
        // Spinner positions stand for enum ordinals throughout this editor. setSelection uses
        // ordinal(), and the listeners and readEditorView use values()[position], so each spinner
        // must list its enum's constants in declaration order.
        SpinnerUtils.populateEnumSpinner(actionActivity, tileIdSpinner, "QSTileManager.TileID.", QuickSettingsTileId.class);

        final EditText labelEditText = (EditText) parent.findViewById(R.id.label_edit_text);

        final Spinner iconTypeSpinner = (Spinner) parent.findViewById(R.id.icon_type_spinner);
        final Spinner iconSpinner = (Spinner) parent.findViewById(R.id.icon_spinner);
        final LinearLayout customIconLinearLayout = (LinearLayout) parent.findViewById(R.id.custom_icon_linear_layout);
        final EditText customIconEditText = (EditText) parent.findViewById(R.id.custom_icon_edit_text);
        final Button customIconPickerButton = (Button) parent.findViewById(R.id.custom_icon_picker_button);

        SpinnerUtils.populateEnumSpinner(actionActivity, iconTypeSpinner, "QuickSettingsIconType.", SourceType.class);

        // The icon list comes from the notification trigger, and its positions must match
        // NotificationIcon ordinals for the selection and readEditorView to agree.
        SpinnerAdapter iconSpinnerAdapter = NotificationStatusBarSelectedTrigger.createIconAdapter(actionActivity);
        iconSpinner.setAdapter(iconSpinnerAdapter);

        final Spinner stateSpinner = (Spinner) parent.findViewById(R.id.state_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, stateSpinner, "QuickSettingsTileState.", TileState.class);

        // Existing settings are copied into the form. Any other config, including null, starts
        // from the same defaults as the fields.
        if (currentConfig instanceof UpdateQuickSettingsTileAction) {
            UpdateQuickSettingsTileAction tileAction = (UpdateQuickSettingsTileAction) currentConfig;

            tileIdSpinner.setSelection(tileAction.tileId.ordinal());
            labelEditText.setText(tileAction.label);
            iconTypeSpinner.setSelection(tileAction.iconType.ordinal());
            iconSpinner.setSelection(tileAction.icon.ordinal());
            customIconEditText.setText(tileAction.customIconPath);
            stateSpinner.setSelection(tileAction.state.ordinal());
        } else {
            tileIdSpinner.setSelection(QuickSettingsTileId.TILE_1.ordinal());
            labelEditText.setText("");
            iconTypeSpinner.setSelection(SourceType.BUILTIN.ordinal());
            iconSpinner.setSelection(NotificationIcon.FLASH.ordinal());
            customIconEditText.setText("");
            stateSpinner.setSelection(TileState.ACTIVE.ordinal());
        }

        ScriptHelper.attach(actionActivity, customIconEditText);
        ScriptHelper.attach(actionActivity, labelEditText);

        // One listener serves both the tile id and the state spinner, recomputing the default name
        // from the current form values whenever either changes.
        AdapterView.OnItemSelectedListener tileOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, QuickSettingsTileId.values()[tileIdSpinner.getSelectedItemPosition()], labelEditText.getText().toString(), TileState.values()[stateSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        tileIdSpinner.setOnItemSelectedListener(tileOnItemSelectedListener);

        // Label edits refresh the default name after each change through the same builder.
        labelEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, QuickSettingsTileId.values()[tileIdSpinner.getSelectedItemPosition()], labelEditText.getText().toString(), TileState.values()[stateSpinner.getSelectedItemPosition()]));
            }
        });

        // Attached to both icon spinners, so changing the icon type toggles which icon input is
        // visible.
        AdapterView.OnItemSelectedListener iconOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateIconVisibility(iconTypeSpinner, iconSpinner, customIconLinearLayout);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        iconTypeSpinner.setOnItemSelectedListener(iconOnItemSelectedListener);
        iconSpinner.setOnItemSelectedListener(iconOnItemSelectedListener);
        stateSpinner.setOnItemSelectedListener(tileOnItemSelectedListener);

        customIconPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityResultHelper.pickFile(actionActivity, ActivityResultHelper.RequestCode.FIELD_1, customIconEditText.getText().toString());
            }
        });

        // Computes the default name once from the freshly filled form.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, QuickSettingsTileId.values()[tileIdSpinner.getSelectedItemPosition()], labelEditText.getText().toString(), TileState.values()[stateSpinner.getSelectedItemPosition()]));
    }

    /**
     * When the type spinner is on BUILTIN, customIcon is true: the icon spinner is shown and the
     * custom path row is hidden. Any other source type shows the path row and hides the spinner.
     */
    private void updateIconVisibility(Spinner iconTypeSpinner, Spinner iconSpinner, LinearLayout customIconLinearLayout) {
        boolean customIcon = SourceType.values()[iconTypeSpinner.getSelectedItemPosition()] == SourceType.BUILTIN;
        iconSpinner.setVisibility(customIcon
                ? View.VISIBLE
                : View.GONE);
        customIconLinearLayout.setVisibility(customIcon
                ? View.GONE
                : View.VISIBLE);
    }

    @Override
    public void onActivityResult(ActionActivity actionActivity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        // Only a successful result for the FIELD_1 request that carries data is handled. It is
        // written into the custom icon path field that the picker button was started from.
        if ((resultCode == Activity.RESULT_OK) && ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FIELD_1, requestCode) && (data != null)) {
            ActivityResultHelper.handleResult(actionActivity, ActivityResultHelper.RequestCode.FIELD_1, requestCode, resultCode, data, (EditText) parent.findViewById(R.id.custom_icon_edit_text), false);
        }
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        Spinner tileIdSpinner = (Spinner) parent.findViewById(R.id.tile_id_spinner);
        // Copies the form back into the fields by position-to-ordinal lookup, the counterpart of
        // the selection code in createEditorView.
        tileId = QuickSettingsTileId.values()[tileIdSpinner.getSelectedItemPosition()];

        EditText labelEditText = (EditText) parent.findViewById(R.id.label_edit_text);
        label = labelEditText.getText().toString();

        Spinner iconTypeSpinner = (Spinner) parent.findViewById(R.id.icon_type_spinner);
        iconType = SourceType.values()[iconTypeSpinner.getSelectedItemPosition()];
        Spinner iconSpinner = (Spinner) parent.findViewById(R.id.icon_spinner);
        icon = NotificationIcon.values()[iconSpinner.getSelectedItemPosition()];
        EditText customIconEditText = (EditText) parent.findViewById(R.id.custom_icon_edit_text);
        customIconPath = customIconEditText.getText().toString();

        Spinner stateSpinner = (Spinner) parent.findViewById(R.id.state_spinner);
        state = TileState.values()[stateSpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        // Two actions are equal only when the base class agrees and all six tile settings match.
        // label and customIconPath are compared with equals, so they must not be null here.
        UpdateQuickSettingsTileAction that = (UpdateQuickSettingsTileAction) o;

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
        if (!customIconPath.equals(that.customIconPath)) {
            return false;
        }
        return state == that.state;

    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals, so equal actions hash alike. A new setting has
        // to be added to both methods, and to writeXml and readXml.
        int result = super.hashCode();
        result = 31 * result + tileId.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + iconType.hashCode();
        result = 31 * result + icon.hashCode();
        result = 31 * result + customIconPath.hashCode();
        result = 31 * result + state.hashCode();
        return result;
    }
}
