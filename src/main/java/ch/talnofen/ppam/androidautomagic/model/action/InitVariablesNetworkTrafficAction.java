/*
 * Reads network traffic byte counters from Android's TrafficStats and stores them into flow
 * variables, either as four device-wide counters (total and mobile, transmitted and received) or
 * as the two counters of one app's user ID. The fields hold that configuration: createEditorView
 * shows it in the editor and wires listeners that rebuild the default name through
 * buildDefaultName, and readEditorView copies the edited text back into the fields. writeXml and
 * readXml persist the same fields under matching tag names, and equals, hashCode, matchesFilter
 * and getVariables all read them. execute does the reading on a BackgroundTask2 and reports the
 * outcome to the flow from onFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AppPicker;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action with two modes, overall and app-specific; at run time only the active mode's group of
 * variable names is used, but all seven strings are kept, saved, compared and filtered on.
 */
public class InitVariablesNetworkTrafficAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariablesNetworkTrafficAction.class.getName());

    /**
     * When true, execute fills the four device-wide counters; when false, it resolves packageName
     * to a user ID and fills the two per-UID counters.
     */
    private boolean overall = true;

    /**
     * Each variable-name field starts as the key of a predefined Variables entry; execute skips
     * any name that VariableResolver rejects, so an invalid or cleared name just leaves that one
     * counter unset.
     */
    private String totalTxVariable = Variables.TOTAL_TRANSMITTED_BYTES.getKey();
    private String totalRxVariable = Variables.TOTAL_RECEIVED_BYTES.getKey();
    private String mobileTxVariable = Variables.MOBILE_TRANSMITTED_BYTES.getKey();
    private String mobileRxVariable = Variables.MOBILE_RECEIVED_BYTES.getKey();
    /**
     * Stored unexpanded; execute resolves variable references in it against the flow context
     * before looking up the app. It starts empty, matching the empty package field the editor
     * shows for a new action.
     */
    private String packageName = "";
    private String uidTxVariable = Variables.UID_TRANSMITTED_BYTES.getKey();
    private String uidRxVariable = Variables.UID_RECEIVED_BYTES.getKey();

    @Override
    public String getDefaultName(final Context context) {
        // Passes the saved field values so one builder serves both the stored configuration here
        // and the live editor values in createEditorView.
        return buildDefaultName(context, overall, totalTxVariable, totalRxVariable, mobileTxVariable, mobileRxVariable, packageName, uidTxVariable, uidRxVariable);
    }

    /**
     * Builds a localized name from a string resource. In overall mode the four names are joined
     * with ", " into one argument, so "a", "b", "c", "d" gives "a, b, c, d". In app mode the
     * package name and the two UID variable names are passed as three separate resource arguments.
     */
    private String buildDefaultName(final Context context, boolean overall, String totalTxVariable, String totalRxVariable, String mobileTxVariable,
                                    String mobileRxVariable, String packageName, String uidTxVariable, String uidRxVariable) {
        if (overall) {
            StringBuilder builder = new StringBuilder(100);
            builder.append(totalTxVariable);
            builder.append(", ");
            builder.append(totalRxVariable);
            builder.append(", ");
            builder.append(mobileTxVariable);
            builder.append(", ");
            builder.append(mobileRxVariable);
            builder.append(", ");
            if (builder.length() > 0) {
                // Drops the last two characters, the ", " appended after the fourth name, so "a,
                // b, c, d, " becomes "a, b, c, d".
                builder.delete(builder.length() - 2, builder.length());
            }

            return context.getResources().getString(R.string.action_init_variables_network_traffic_overall_default_name, builder.toString());
        } else {
            StringBuilder builder = new StringBuilder(100);
            builder.append(uidTxVariable);
            builder.append(", ");
            builder.append(uidRxVariable);
            builder.append(", ");
            if (builder.length() > 0) {
                builder.delete(builder.length() - 2, builder.length());
            }

            return context.getResources().getString(R.string.action_init_variables_network_traffic_uid_default_name,
                    packageName,
                    uidTxVariable,
                    uidRxVariable);
        }
    }

    @Override
    public void execute(
            final Flow flow,
            final FlowContext flowContext,
            final FlowConnection flowConnection,
            final FlowItem flowItem,
            final ExecutionContext executionContext
    ) {
        // The counters are read and the app is looked up off the calling thread; execute returns
        // at once and the flow only continues when onFinished calls flow.actionFinished.
        new BackgroundTask2() {

            @Override
            public Object doInBackground() {
                // Used only in app mode, for its PackageManager.
                ActionManagerService actionManagerService = executionContext.getActionManager();

                if (overall) {
                    // Each counter is written only when its own variable name is valid, so one bad
                    // name does not stop the others from being set.
                    if (VariableResolver.isValidVariableName(totalTxVariable)) {
                        // The TrafficStats value is stored as is, including the negative value
                        // TrafficStats returns when a counter is unsupported.
                        flowContext.getVariables().set(totalTxVariable, TrafficStats.getTotalTxBytes());
                    }

                    if (VariableResolver.isValidVariableName(totalRxVariable)) {
                        flowContext.getVariables().set(totalRxVariable, TrafficStats.getTotalRxBytes());
                    }

                    if (VariableResolver.isValidVariableName(mobileTxVariable)) {
                        long mobileTxBytes = TrafficStats.getMobileTxBytes();
                        // some devices report 0, fall back to the kernel interface counters
                        if (mobileTxBytes == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The fallback runs only when the API value is exactly 0 and the SDK
                            // is Lollipop or later. The three interface files are summed and each
                            // missing or unreadable file adds 0, so 1200 + 0 + 0 gives 1200; if
                            // all three fail the result stays 0.
                            mobileTxBytes = readCounterFile("/sys/class/net/rmnet0/statistics/tx_bytes")
                                    + readCounterFile("/sys/class/net/rmnet_data0/statistics/tx_bytes")
                                    + readCounterFile("/sys/class/net/ppp0/statistics/tx_bytes");
                        }
                        flowContext.getVariables().set(mobileTxVariable, mobileTxBytes);
                    }

                    if (VariableResolver.isValidVariableName(mobileRxVariable)) {
                        long mobileRxBytes = TrafficStats.getMobileRxBytes();
                        // Same fallback as the transmit side, summing the rx_bytes files instead.
                        if (mobileRxBytes == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mobileRxBytes = readCounterFile("/sys/class/net/rmnet0/statistics/rx_bytes")
                                    + readCounterFile("/sys/class/net/rmnet_data0/statistics/rx_bytes")
                                    + readCounterFile("/sys/class/net/ppp0/statistics/rx_bytes");
                        }
                        flowContext.getVariables().set(mobileRxVariable, mobileRxBytes);
                    }
                } else {
                    // The package name may contain variable references, so it is expanded against
                    // the current flow context each time the action runs.
                    String packageName1 = VariableResolver.formatWithFlowContext(flowContext, packageName);
                    int uid;
                    try {
                        // Flag 0 asks for no extra metadata; only the uid is needed, since the
                        // per-UID TrafficStats counters below are keyed by it.
                        uid = actionManagerService.getPackageManager().getApplicationInfo(packageName1, 0).uid;
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, InitVariablesNetworkTrafficAction.this) + " determined user ID " + uid
                                    + " for package " + packageName1);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Thrown from the background work before any variable of this branch is
                        // set, so neither the UID nor the counters change when the app is not
                        // found.
                        throw new ActionException("Could not find app with package name " + packageName1, e);
                    }
                    // Set whenever the package is found, even if both counter names are invalid,
                    // and stored as a long like the byte counts.
                    flowContext.getVariables().set(Variables.UID, (long) uid);

                    if (VariableResolver.isValidVariableName(uidTxVariable)) {
                        flowContext.getVariables().set(uidTxVariable, TrafficStats.getUidTxBytes(uid));
                    }

                    if (VariableResolver.isValidVariableName(uidRxVariable)) {
                        flowContext.getVariables().set(uidRxVariable, TrafficStats.getUidRxBytes(uid));
                    }
                }

                // The return value is never used; onFinished calls getResult inside its try only
                // so a failure from this method lands in its catch.
                return null;
            }

            // Parses the file's whole trimmed content as one decimal long. A missing file, a null
            // read, a parse error or any other exception yields 0, and the exception is logged
            // only at FINE level.
            private long readCounterFile(String fileName) {
                try {
                    VirtualFile fileEntry = new VirtualFile(fileName);
                    if (fileEntry.exists()) {
                        String result = FileUtils.readString(fileEntry, "UTF-8");
                        if (result != null) {
                            return Long.parseLong(result.trim());
                        }
                    }
                } catch (Exception ignore) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not read values from file", ignore);
                    }
                }

                return 0;
            }

            // On success the flow is told the action finished with a null error. If getResult or
            // that call throws, the catch logs it and calls actionFinished again with the
            // throwable as the error.
            @Override
            protected void onFinished() {
                try {
                    getResult();

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, InitVariablesNetworkTrafficAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, flow) + " failed", e);
                    }

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, InitVariablesNetworkTrafficAction.this, e, executionContext);
                }
            }
        }
                .start();
    }

    @Override
    public void writeXml(
            ActionManagerService actionManagerService,
            XmlSerializer xmlSerializer,
            boolean forDesktopExport
    ) throws IOException {
        // Booleans are written as "true" or "false" so Boolean.parseBoolean in readXml restores
        // them; readXml matches by tag name, so the order of these elements does not matter on
        // import.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "overall").text(String.valueOf(overall)).endTag("", "overall");

        xmlSerializer.startTag("", "variableTotalTxBytes").text(totalTxVariable).endTag("", "variableTotalTxBytes");
        xmlSerializer.startTag("", "variableTotalRxBytes").text(totalRxVariable).endTag("", "variableTotalRxBytes");
        xmlSerializer.startTag("", "variableMobileTxBytes").text(mobileTxVariable).endTag("", "variableMobileTxBytes");
        xmlSerializer.startTag("", "variableMobileRxBytes").text(mobileRxVariable).endTag("", "variableMobileRxBytes");

        xmlSerializer.startTag("", "packageName").text(packageName).endTag("", "packageName");
        xmlSerializer.startTag("", "variableUidTxBytes").text(uidTxVariable).endTag("", "variableUidTxBytes");
        xmlSerializer.startTag("", "variableUidRxBytes").text(uidRxVariable).endTag("", "variableUidRxBytes");
    }

    @Override
    public void readXml(
            ActionManagerService actionManagerService,
            XmlPullParser xmlPullParser,
            ImportState importState
    ) throws IOException, XmlPullParserException {
        // Remembers the tag most recently opened so the next TEXT event goes to the right field;
        // any end tag clears it, so whitespace between elements is not assigned to a field.
        String tagname = null;
        while (true) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    // The closing action element ends this action's settings and hands the parser
                    // back to the caller, positioned after it.
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    }
                    tagname = null;
                    break;
                case XmlPullParser.START_TAG:
                    tagname = xmlPullParser.getName();
                    break;
                // Text under an unknown tag is ignored, and a field whose tag never yields a TEXT
                // event keeps its current value, the field initializer for a fresh action.
                case XmlPullParser.TEXT:
                    final String text = xmlPullParser.getText();

                    if (tagname != null) {
                        if ("useDefaultName".equals(tagname)) {
                            // Boolean.parseBoolean returns true only for "true" ignoring case; any
                            // other text, such as "1" or "yes", reads as false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagname)) {
                            name = text;
                        } else if ("overall".equals(tagname)) {
                            overall = Boolean.parseBoolean(text);
                        } else if ("variableTotalTxBytes".equals(tagname)) {
                            totalTxVariable = text;
                        } else if ("variableTotalRxBytes".equals(tagname)) {
                            totalRxVariable = text;
                        } else if ("variableMobileTxBytes".equals(tagname)) {
                            mobileTxVariable = text;
                        } else if ("variableMobileRxBytes".equals(tagname)) {
                            mobileRxVariable = text;
                        } else if ("packageName".equals(tagname)) {
                            packageName = text;
                        } else if ("variableUidTxBytes".equals(tagname)) {
                            uidTxVariable = text;
                        } else if ("variableUidRxBytes".equals(tagname)) {
                            uidRxVariable = text;
                        }
                    }
                    break;
                // Also returns at end of document, so input that lacks the closing action tag
                // still ends the loop.
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig config) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into parent, which is why every view below is looked up on parent.
        inflater.inflate(R.layout.action_init_variables_network_traffic, parent);

        final RadioButton overallRadioButton = (RadioButton) parent.findViewById(R.id.overall_radio_button);
        final RadioButton appSpecificRadioButton = (RadioButton) parent.findViewById(R.id.app_specific_radio_button);

        final LinearLayout overallLayout = (LinearLayout) parent.findViewById(R.id.overall_linear_layout);
        final EditText totalTxVariableEditText = (EditText) parent.findViewById(R.id.variable_total_tx_bytes_edit_text);
        final EditText totalRxVariableEditText = (EditText) parent.findViewById(R.id.variable_total_rx_bytes_edit_text);
        final EditText mobileTxVariableEditText = (EditText) parent.findViewById(R.id.variable_mobile_tx_bytes_edit_text);
        final EditText mobileRxVariableEditText = (EditText) parent.findViewById(R.id.variable_mobile_rx_bytes_edit_text);

        final LinearLayout appSpecificLayout = (LinearLayout) parent.findViewById(R.id.app_specific_linear_layout);
        final EditText packageNameEditText = (EditText) parent.findViewById(R.id.package_name_edit_text);
        final Button packageNameButton = (Button) parent.findViewById(R.id.package_name_button);
        final EditText uidTxVariableEditText = (EditText) parent.findViewById(R.id.variable_uid_tx_bytes_edit_text);
        final EditText uidRxVariableEditText = (EditText) parent.findViewById(R.id.variable_uid_rx_bytes_edit_text);

        InitVariablesNetworkTrafficAction vars;
        // A config of this type fills the editor with its saved values; anything else shows
        // overall mode with the default variable keys and an empty package, the same values the
        // field initializers give a new action.
        if (config instanceof InitVariablesNetworkTrafficAction) {
            vars = (InitVariablesNetworkTrafficAction) config;

            if (vars.overall) {
                overallRadioButton.setChecked(true);
            } else {
                appSpecificRadioButton.setChecked(true);
            }
            totalTxVariableEditText.setText(vars.totalTxVariable);
            totalRxVariableEditText.setText(vars.totalRxVariable);
            mobileTxVariableEditText.setText(vars.mobileTxVariable);
            mobileRxVariableEditText.setText(vars.mobileRxVariable);

            packageNameEditText.setText(vars.packageName);
            uidTxVariableEditText.setText(vars.uidTxVariable);
            uidRxVariableEditText.setText(vars.uidRxVariable);
        } else {
            overallRadioButton.setChecked(true);
            totalTxVariableEditText.setText(Variables.TOTAL_TRANSMITTED_BYTES.getKey());
            totalRxVariableEditText.setText(Variables.TOTAL_RECEIVED_BYTES.getKey());
            mobileTxVariableEditText.setText(Variables.MOBILE_TRANSMITTED_BYTES.getKey());
            mobileRxVariableEditText.setText(Variables.MOBILE_RECEIVED_BYTES.getKey());

            packageNameEditText.setText("");
            uidTxVariableEditText.setText(Variables.UID_TRANSMITTED_BYTES.getKey());
            uidRxVariableEditText.setText(Variables.UID_RECEIVED_BYTES.getKey());
        }

        // The package field gets ScriptHelper support, matching execute, which expands variable
        // references in the package name at run time.
        ScriptHelper.attach(activity, packageNameEditText);

        ArrayList<AppPicker.AppInfo> apps = new ArrayList<>();
        // Connects the package field and its button to AppPicker with the
        // ONLY_PACKAGES_WITH_AN_ACTIVITY filter.
        AppPicker.setupFilteredPackagePicker(
                activity,
                apps,
                AppPicker.AppFilter.ONLY_PACKAGES_WITH_AN_ACTIVITY,
                true,
                packageNameEditText,
                null,
                false,
                packageNameButton
        );

        // Applies the initial visibility directly, because the radio button was checked above
        // before any listener was attached.
        updateVisibility(overallRadioButton, overallLayout, appSpecificLayout);

        // Rebuilds the default name from the live editor state on every edit. Each variable
        // field's text goes through EditTextValidator.validateVariableName and its return value
        // feeds the name, while the package text is used as typed.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity,
                        overallRadioButton.isChecked(),
                        EditTextValidator.validateVariableName(totalTxVariableEditText, false),
                        EditTextValidator.validateVariableName(totalRxVariableEditText, false),
                        EditTextValidator.validateVariableName(mobileTxVariableEditText, false),
                        EditTextValidator.validateVariableName(mobileRxVariableEditText, false),
                        packageNameEditText.getText().toString(),
                        EditTextValidator.validateVariableName(uidTxVariableEditText, false),
                        EditTextValidator.validateVariableName(uidRxVariableEditText, false))
                );
            }
        };

        // Registered on the overall button only; each change toggles the two layouts and rebuilds
        // the default name for the new mode.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                updateVisibility(overallRadioButton, overallLayout, appSpecificLayout);

                activity.setDefaultName(buildDefaultName(activity,
                        overallRadioButton.isChecked(),
                        EditTextValidator.validateVariableName(totalTxVariableEditText, false),
                        EditTextValidator.validateVariableName(totalRxVariableEditText, false),
                        EditTextValidator.validateVariableName(mobileTxVariableEditText, false),
                        EditTextValidator.validateVariableName(mobileRxVariableEditText, false),
                        packageNameEditText.getText().toString(),
                        EditTextValidator.validateVariableName(uidTxVariableEditText, false),
                        EditTextValidator.validateVariableName(uidRxVariableEditText, false))
                );
            }
        };

        overallRadioButton.setOnCheckedChangeListener(checkedChangeListener);

        totalTxVariableEditText.addTextChangedListener(textWatcher);
        totalRxVariableEditText.addTextChangedListener(textWatcher);
        mobileTxVariableEditText.addTextChangedListener(textWatcher);
        mobileRxVariableEditText.addTextChangedListener(textWatcher);
        packageNameEditText.addTextChangedListener(textWatcher);
        uidTxVariableEditText.addTextChangedListener(textWatcher);
        uidRxVariableEditText.addTextChangedListener(textWatcher);

        // Sets the default name once at startup, since the texts and the radio state were set
        // before the listeners existed and triggered neither.
        activity.setDefaultName(buildDefaultName(activity,
                overallRadioButton.isChecked(),
                EditTextValidator.validateVariableName(totalTxVariableEditText, false),
                EditTextValidator.validateVariableName(totalRxVariableEditText, false),
                EditTextValidator.validateVariableName(mobileTxVariableEditText, false),
                EditTextValidator.validateVariableName(mobileRxVariableEditText, false),
                packageNameEditText.getText().toString(),
                EditTextValidator.validateVariableName(uidTxVariableEditText, false),
                EditTextValidator.validateVariableName(uidRxVariableEditText, false))
        );

    }

    /**
     * Exactly one of the two layouts is visible at a time; GONE also removes the hidden one from
     * the layout so it takes no space.
     */
    private void updateVisibility(RadioButton overallRadioButton, LinearLayout overallLayout, LinearLayout appSpecificLayout) {
        overallLayout.setVisibility(overallRadioButton.isChecked() ? View.VISIBLE : View.GONE);
        appSpecificLayout.setVisibility(overallRadioButton.isChecked() ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies all seven settings from the editor, including the inactive mode's, so switching modes
     * keeps the other group's values. The text is taken as typed; names that are not valid
     * variable names are skipped later by execute.
     */
    @Override
    public void readEditorView(ViewGroup parent) {
        final RadioButton overallRadioButton = (RadioButton) parent.findViewById(R.id.overall_radio_button);

        this.overall = overallRadioButton.isChecked();

        final EditText totalTxVariableEditText = (EditText) parent.findViewById(R.id.variable_total_tx_bytes_edit_text);
        final EditText totalRxVariableEditText = (EditText) parent.findViewById(R.id.variable_total_rx_bytes_edit_text);
        final EditText mobileTxVariableEditText = (EditText) parent.findViewById(R.id.variable_mobile_tx_bytes_edit_text);
        final EditText mobileRxVariableEditText = (EditText) parent.findViewById(R.id.variable_mobile_rx_bytes_edit_text);

        this.totalTxVariable = totalTxVariableEditText.getText().toString();
        this.totalRxVariable = totalRxVariableEditText.getText().toString();
        this.mobileTxVariable = mobileTxVariableEditText.getText().toString();
        this.mobileRxVariable = mobileRxVariableEditText.getText().toString();

        final EditText packageNameEditText = (EditText) parent.findViewById(R.id.package_name_edit_text);
        final EditText uidTxVariableEditText = (EditText) parent.findViewById(R.id.variable_uid_tx_bytes_edit_text);
        final EditText uidRxVariableEditText = (EditText) parent.findViewById(R.id.variable_uid_rx_bytes_edit_text);

        this.packageName = packageNameEditText.getText().toString();
        this.uidTxVariable = uidTxVariableEditText.getText().toString();
        this.uidRxVariable = uidRxVariableEditText.getText().toString();
    }

    /**
     * Compares the mode and all seven strings whatever the mode, so two actions that differ only
     * in the inactive group are unequal. It calls equals on each field directly and so relies on
     * them being non-null.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariablesNetworkTrafficAction that = (InitVariablesNetworkTrafficAction) o;

        if (overall != that.overall) return false;
        if (!packageName.equals(that.packageName)) return false;
        if (!mobileRxVariable.equals(that.mobileRxVariable)) return false;
        if (!mobileTxVariable.equals(that.mobileTxVariable)) return false;
        if (!totalRxVariable.equals(that.totalRxVariable)) return false;
        if (!totalTxVariable.equals(that.totalTxVariable)) return false;
        if (!uidRxVariable.equals(that.uidRxVariable)) return false;
        if (!uidTxVariable.equals(that.uidTxVariable)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds in the same fields as equals with the usual 31 multiplier, so actions that are
        // equal also hash equal.
        int result = super.hashCode();
        result = 31 * result + (overall ? 1 : 0);
        result = 31 * result + totalTxVariable.hashCode();
        result = 31 * result + totalRxVariable.hashCode();
        result = 31 * result + mobileTxVariable.hashCode();
        result = 31 * result + mobileRxVariable.hashCode();
        result = 31 * result + packageName.hashCode();
        result = 31 * result + uidTxVariable.hashCode();
        result = 31 * result + uidRxVariable.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // The filter sees the action's name plus all seven configured strings, including those of
        // the inactive mode.
        return filter.matches(getName(), totalTxVariable, totalRxVariable, mobileTxVariable, mobileRxVariable, packageName, uidTxVariable, uidRxVariable);
    }

    /**
     * Adds only the active mode's counter names as INTEGER settings on top of those from super.
     * The UID variable that execute also sets in app mode is not added here.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> result = super.getVariables();

        if (overall) {
            result.add(new SettingKey(totalTxVariable, SettingKey.ValueType.INTEGER));
            result.add(new SettingKey(totalRxVariable, SettingKey.ValueType.INTEGER));
            result.add(new SettingKey(mobileTxVariable, SettingKey.ValueType.INTEGER));
            result.add(new SettingKey(mobileRxVariable, SettingKey.ValueType.INTEGER));
        } else {
            result.add(new SettingKey(uidTxVariable, SettingKey.ValueType.INTEGER));
            result.add(new SettingKey(uidRxVariable, SettingKey.ValueType.INTEGER));
        }

        return result;
    }

}
