/*
 * Configures, saves and runs a flow action that writes one named key into Android's system, secure
 * or global settings table. In the editor, createEditorView fills the widgets and attaches
 * listeners that keep a default name up to date and clear the verified box on edits;
 * readEditorView then copies the widgets back into the fields. writeXml and readXml save and load
 * the same fields. At run time, execute checks the API level, the write rights and the verified
 * flag on the calling thread. It then resolves variables, reads the old value and writes the new
 * one on a background task, and reports the outcome to the flow through actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SettingsKeyChooser;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.TipDialog;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SetSystemSettingAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(SetSystemSettingAction.class.getName());

    /**
     * Shown in the editor and written to XML only when supportsWearDevice returns true, which it
     * does not in this class. It still takes part in equals, hashCode and the default-name
     * builder.
     */
    protected String wearDevice = "";

    /**
     * Chooses the settings table that execute reads and writes. It is saved to XML by enum name,
     * and the editor maps spinner positions to EventScope.values() by index, so the constants'
     * names and order both matter to saved actions and the spinner.
     */
    protected EventScope settingCategory = EventScope.SYSTEM;

    /**
     * Raw text that may contain variables; execute resolves it against the flow context each run,
     * and the stored field never changes.
     */
    protected String settingName = "";

    protected String value = "";

    /**
     * execute refuses to write while this is false. The editor unchecks it on any edit to
     * category, name or value, unless the user has turned the confirmation off in preferences.
     */
    protected boolean verified = false;

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // The disclaimer is a warning whose text is the same use-at-your-own-risk string that
        // updateEditorWithSettings shows in its tip dialog.
        return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.use_at_your_own_risk_wrong_values_can_harm_the_system));
    }

    @Override
    public String getDefaultName(Context context) {
        // Delegates to the parameterised builder so that the editor can produce the same name from
        // unsaved widget contents.
        return createDefaultName(context, wearDevice, settingCategory, settingName, value);
    }

    /**
     * The name combines the localized category label, the unresolved setting name and the value.
     * The value is collapsed and cut at 100 characters with a "..." suffix, so long values do not
     * produce huge names.
     */
    protected String createDefaultName(Context context, String wearDevice, EventScope settingCategory, String settingName, String value) {
        // The label key is the prefix plus the enum constant name, for example
        // "SettingCategory.SECURE".
        String settingCategoryLabel = LocalizedLabels.getLabel("SettingCategory." + settingCategory.name());
        return context.getString(R.string.action_set_system_setting_default_name, settingCategoryLabel, settingName, FormatUtils.collapseAndTruncateWithSuffix(value, 100, "..."));
    }

    /**
     * Sets the flag that execute checks before anything is written.
     */
    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * The precondition checks run on the calling thread. Each failure ends the action at once by
     * passing an ActionException to actionFinished and returning, so no background task starts.
     * Only when all checks pass does the write run in a BackgroundTask2, whose onFinished reports
     * the result.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        // Only the secure and global tables need extra rights, so a SYSTEM action skips straight
        // to the verified check.
        if ((settingCategory == EventScope.SECURE) || (settingCategory == EventScope.GLOBAL)) {

            // Settings.Global exists only from API 17. On older devices a GLOBAL action fails
            // here, with a message naming the minimum version.
            if ((settingCategory == EventScope.GLOBAL) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {

                String apiVersionMinError = actionManager.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)");

                flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemSettingAction.this, new ActionException(apiVersionMinError), executionContext);
                return;
            }

            // Either root or the granted permission is enough; the action fails only when both are
            // missing. For example, root off with the permission denied fails, while root off with
            // the permission granted continues.
            int checkResult = actionManager.getPackageManager().checkPermission("android.permission.WRITE_SECURE_SETTINGS", "ch.talnofen.ppam.androidautomagic");
            if (!RootUtils.isRootEnabled(actionManager) && (checkResult == PackageManager.PERMISSION_DENIED)) {

                flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemSettingAction.this, new ActionException(actionManager.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
                return;
            }
        }

        // This runs after the permission checks, so a missing-rights error takes precedence over
        // the request to verify.
        if (!verified) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemSettingAction.this, new ActionException(actionManager.getString(R.string.please_verify_the_settings)), executionContext);
            return;
        }

        // Everything inside doInBackground runs off the calling thread. onFinished treats
        // getResult as the point where a failure from doInBackground surfaces.
        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() throws InterruptedException {

                // Both strings are resolved before validation, so the checks below can compare the
                // raw name with its resolved form.
                String settingNameResolved = VariableResolver.formatWithFlowContext(flowContext, settingName);
                String valueResolved = VariableResolver.formatWithFlowContext(flowContext, value);

                // An empty raw name gets a plain message. A name that only turns blank after
                // variable resolution gets the second message, which quotes both the raw and the
                // resolved text to aid debugging.
                if ("".equals(settingName.trim())) {
                    throw new ActionException("A setting must be specified");
                }

                if ("".equals(settingNameResolved.trim())) {
                    throw new ActionException("A setting must be specified, " + settingName + " evaluated to " + settingNameResolved);
                }

                // The old value is used only for the log line and the failure message. It stays
                // null when the key is absent or the category is not one of the three handled
                // tables.
                String oldValue;

                //noinspection EnumSwitchStatementWhichMissesCases
                switch (settingCategory) {
                    case SYSTEM:
                        oldValue = Settings.System.getString(actionManager.getContentResolver(), settingNameResolved);
                        break;

                    case SECURE:
                        oldValue = Settings.Secure.getString(actionManager.getContentResolver(), settingNameResolved);
                        break;

                    case GLOBAL:
                        oldValue = readGlobalSetting(settingNameResolved, actionManager);
                        break;

                    // Any other EventScope constant leaves oldValue null. The second switch has no
                    // matching case either, so nothing is written and the task still returns
                    // normally.
                    default:
                        oldValue = null;
                }

                // The guard avoids building the long message when INFO logging is off.
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, LogFormatter.format(flow, SetSystemSettingAction.this) + " Setting " + LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()) + " '" + settingNameResolved + "' from '" + oldValue + "' to '" + valueResolved + "'.");
                }

                //noinspection EnumSwitchStatementWhichMissesCases
                switch (settingCategory) {
                    // The system table is written the same way whatever the API level or root
                    // state.
                    case SYSTEM:
                        SettingsWriter.SystemSettingsWriter.setSystemSetting(actionManager, settingNameResolved, valueResolved);
                        break;
                    case SECURE:
                    case GLOBAL:
                        // From KitKat on, secure and global keys are written directly. Below it,
                        // the action uses the fallback writer without root and a broadcast to the
                        // root package with root. Global on API 17 or 18 with root therefore takes
                        // the broadcast path, while global on API 19 writes directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            writeSecureOrGlobal(actionManager, settingNameResolved, valueResolved);
                        } else if (!RootUtils.isRootEnabled(actionManager)) {
                            writeSecureOrGlobalFallback(actionManager, settingNameResolved, valueResolved);
                        } else {
                            // ask the root companion app to write the setting and wait for its answer
                            Intent requestIntent = new Intent();
                            // setPackage limits delivery of the request to that single package.
                            requestIntent.setPackage("ch.talnofen.ppam.androidautomagicroot");
                            requestIntent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
                            // Only the command string differs between the tables; key and value
                            // extras are identical.
                            if (settingCategory == EventScope.GLOBAL) {
                                requestIntent.putExtra("command", "Settings.Global.putString");
                                requestIntent.putExtra("key", settingNameResolved);
                                requestIntent.putExtra("value", valueResolved);
                            } else {
                                requestIntent.putExtra("command", "Settings.Secure.putString");
                                requestIntent.putExtra("key", settingNameResolved);
                                requestIntent.putExtra("value", valueResolved);
                            }
                            // One-element arrays let the anonymous receiver hand results back to
                            // this waiting thread. resultOkay stays false unless an answer sets
                            // it, so a missing answer counts as a failure.
                            final boolean[] resultOkay = new boolean[] {false};
                            final boolean[] finished = new boolean[] {false};
                            final Object lock = new Object();
                            // The receiver is the final result receiver of the ordered broadcast,
                            // with an initial code of RESULT_OK and no initial data or extras.
                            // With a null scheduler it runs on the main thread, after the target
                            // had its chance to put "processed" into the result extras.
                            actionManager.sendOrderedBroadcast(requestIntent, null, new BroadcastReceiver() {

                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // Passing true makes an empty bundle if none was set, so a
                                    // missing "processed" key reads as false.
                                    Bundle resultExtras = getResultExtras(true);
                                    if (resultExtras != null) {
                                        resultOkay[0] = resultExtras.getBoolean("processed");
                                    }
                                    LOGGER.log(Level.FINE, LogFormatter.format(flow, SetSystemSettingAction.this) + " returned " + ObjectDumper.describeBundle(resultExtras));

                                    // Setting finished and calling notifyAll under the lock wakes
                                    // the background thread waiting below.
                                    synchronized (lock) {
                                        finished[0] = true;
                                        lock.notifyAll();
                                    }
                                }
                            }, null, Activity.RESULT_OK, null, null);

                            // The total wait is limited to ten seconds. Each wait call is capped
                            // at ten seconds, and the loop re-checks both the finished flag and
                            // the elapsed time. lock.wait can throw InterruptedException, which
                            // doInBackground declares.
                            long start = System.currentTimeMillis();
                            while (!finished[0] && ((System.currentTimeMillis() - start) < 10 * DateUtils.SECOND_IN_MILLIS)) {
                                synchronized (lock) {
                                    lock.wait(10 * DateUtils.SECOND_IN_MILLIS);
                                }
                            }
                            // Both an explicit false answer and no answer within the time limit
                            // end here. The message repeats the category, key, old value and new
                            // value.
                            if (!resultOkay[0]) {
                                throw new ActionException("Failed to change setting " + LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()) + " '" + settingNameResolved + "' from '" + oldValue + "' to '" + valueResolved + "'.");
                            }
                        }
                        break;
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {

                    getResult();

                    // A null error tells the flow the action succeeded.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemSettingAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, SetSystemSettingAction.this) + " failed", t);
                    }

                    // The caught throwable, already logged at SEVERE, is the error passed to the
                    // flow.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemSettingAction.this, t, executionContext);
                }
            }
        }.start();
    }

    /**
     * Called only from the SECURE/GLOBAL case, so one of the two branches always applies;
     * settingCategory picks the table.
     */
    private void writeSecureOrGlobal(ActionManagerService actionManager, String settingNameResolved, String valueResolved) {
        if (settingCategory == EventScope.SECURE) {
            SettingsWriter.SecureSettings.setSecureSetting(actionManager, settingNameResolved, valueResolved);
        } else if (settingCategory == EventScope.GLOBAL) {
            SettingsWriter.GlobalSettingsWriter.setGlobalSetting(actionManager, settingNameResolved, valueResolved);
        }
    }

    /**
     * The branch for devices below KitKat without root; like writeSecureOrGlobal, it dispatches on
     * settingCategory.
     */
    private void writeSecureOrGlobalFallback(ActionManagerService actionManager, String settingNameResolved, String valueResolved) {
        if (settingCategory == EventScope.SECURE) {
            SettingsWriter.SecureSettings.setSecureSetting(actionManager, settingNameResolved, valueResolved);
        } else if (settingCategory == EventScope.GLOBAL) {
            SettingsWriter.GlobalSettingsWriter.setGlobalSetting(actionManager, settingNameResolved, valueResolved);
        }
    }

    /**
     * Kept apart because Settings.Global needs API 17; execute reaches this only for GLOBAL after
     * rejecting older versions.
     */
    private String readGlobalSetting(String settingNameResolved, ActionManagerService actionManager) {
        return Settings.Global.getString(actionManager.getContentResolver(), settingNameResolved);
    }

    /**
     * Subclasses can override this to turn on the wear-device field in both the editor and the
     * XML.
     */
    protected boolean supportsWearDevice() {
        return false;
    }

    /**
     * Elements are written in a fixed order, with booleans as "true"/"false" and the category as
     * its enum name. readXml accepts them in any order.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean forExport) throws IOException {
        //noinspection HardCodedStringLiteral
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        //noinspection HardCodedStringLiteral
        serializer.startTag("", "name").text(name).endTag("", "name");
        // The element is left out when wear devices are unsupported, and readXml ignores it under
        // the same condition, so the two stay symmetric.
        if (supportsWearDevice()) {
            //noinspection HardCodedStringLiteral
            serializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        }
        //noinspection HardCodedStringLiteral
        serializer.startTag("", "settingCategory").text(settingCategory.name()).endTag("", "settingCategory");
        //noinspection HardCodedStringLiteral
        serializer.startTag("", "settingName").text(settingName).endTag("", "settingName");
        //noinspection HardCodedStringLiteral
        serializer.startTag("", "value").text(value).endTag("", "value");
        serializer.startTag("", "verified").text(String.valueOf(verified)).endTag("", "verified");
    }

    /**
     * Reads child elements until the closing action tag or the end of the document. Each TEXT
     * event is assigned by the most recent start tag, so element order does not matter and unknown
     * tags are ignored. An empty element produces no TEXT event, so the matching field keeps its
     * previous value.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if (supportsWearDevice() && "wearDevice".equals(currentTag)) {
                        wearDevice = text;
                    } else if ("settingCategory".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException for an unknown name, which
                        // aborts reading this action.
                        settingCategory = EventScope.valueOf(text);
                    } else if ("settingName".equals(currentTag)) {
                        settingName = text;
                    } else if ("value".equals(currentTag)) {
                        value = text;
                    } else if ("verified".equals(currentTag)) {
                        verified = Boolean.parseBoolean(text);
                        // With the confirmation preference turned off, every loaded action counts
                        // as verified. A stored false with the preference set still ends up true.
                        if (PreferenceManager.getDefaultSharedPreferences(actionManager).getBoolean("dont_show_set_system_setting_confirmation", false)) {
                            verified = true;
                        }
                    }
                }

            } else if (eventType == XmlPullParser.END_TAG) {

                // Any other end tag only clears currentTag, so whitespace text between elements is
                // not assigned to the element just closed.
                if ("action".equals(parser.getName())) {
                    return;
                }
                currentTag = null;

            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();

            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    /**
     * Fills the widgets from config when it is an action of this type and from defaults otherwise.
     * The listeners keep the default name current and reset verification on edits.
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup container, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.action_set_system_setting, container);

        View wearDeviceLinearLayout = container.findViewById(R.id.wear_device_linear_layout);
        // Hidden in this class, because supportsWearDevice returns false.
        wearDeviceLinearLayout.setVisibility(supportsWearDevice() ? View.VISIBLE : View.GONE);
        final EditText wearDeviceEditText = (EditText) container.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.all_wear_devices);
        Button wearDevicePickerButton = (Button) container.findViewById(R.id.wear_device_picker_button);

        final Spinner settingCategorySpinner = (Spinner) container.findViewById(R.id.setting_category_spinner);
        final EditText settingNameEditText = (EditText) container.findViewById(R.id.setting_name_edit_text);
        final Button settingNamePickerButton = (Button) container.findViewById(R.id.setting_name_picker_button);
        final EditText valueEditText = (EditText) container.findViewById(R.id.value_edit_text);
        final CheckBox verifiedCheckBox = (CheckBox) container.findViewById(R.id.verified_check_box);

        // Later code maps spinner positions to EventScope.values() by index, so the entries must
        // follow enum order.
        SpinnerUtils.populateEnumSpinner(activity, settingCategorySpinner, "SettingCategory.Long.", EventScope.class);

        // A config of another type, or null, falls through to the defaults: SYSTEM, empty fields
        // and unverified.
        if (config instanceof SetSystemSettingAction) {
            final SetSystemSettingAction systemSettingConfig = (SetSystemSettingAction) config;

            wearDeviceEditText.setText(systemSettingConfig.wearDevice);
            settingCategorySpinner.setSelection(systemSettingConfig.settingCategory.ordinal());
            settingNameEditText.setText(systemSettingConfig.settingName);
            valueEditText.setText(systemSettingConfig.value);
            verifiedCheckBox.setChecked(systemSettingConfig.verified);
        } else {
            wearDeviceEditText.setText("");
            settingCategorySpinner.setSelection(EventScope.SYSTEM.ordinal());
            settingNameEditText.setText("");
            valueEditText.setText("");
            verifiedCheckBox.setChecked(false);
        }

        // When the user has turned the confirmation off, the box is checked and hidden, and the
        // listeners below never uncheck it.
        final boolean showConfirmation = !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dont_show_set_system_setting_confirmation", false);
        if (!showConfirmation) {
            verifiedCheckBox.setChecked(true);
            verifiedCheckBox.setVisibility(View.GONE);
        }

        ScriptHelper.attach(activity, wearDeviceEditText);
        ScriptHelper.attach(activity.getApplicationContext(), settingNameEditText);
        ScriptHelper.attach(activity.getApplicationContext(), valueEditText);

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WearDeviceChooser.pickWearDevice(activity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });

        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(createDefaultName(activity, wearDeviceEditText.getText().toString(), EventScope.values()[settingCategorySpinner.getSelectedItemPosition()], settingNameEditText.getText().toString(), valueEditText.getText().toString()));
            }
        });

        settingCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Starting from the selection already set above means a callback that reports the
            // unchanged position does not wipe the loaded name and value.
            int lastPosition = settingCategorySpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lastPosition != settingCategorySpinner.getSelectedItemPosition()) {
                    lastPosition = settingCategorySpinner.getSelectedItemPosition();
                    // A new category clears name and value. These setText calls also fire the
                    // shared watcher, which unchecks the box again and recomputes the name.
                    settingNameEditText.setText("");
                    valueEditText.setText("");
                    if (showConfirmation) {
                        verifiedCheckBox.setChecked(false);
                    }
                    activity.setDefaultName(createDefaultName(activity, wearDeviceEditText.getText().toString(), EventScope.values()[settingCategorySpinner.getSelectedItemPosition()], settingNameEditText.getText().toString(), valueEditText.getText().toString()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the name or value resets verification, so execute will not run until
                // the user confirms again.
                if (showConfirmation) {
                    verifiedCheckBox.setChecked(false);
                }

                activity.setDefaultName(createDefaultName(activity, wearDeviceEditText.getText().toString(), EventScope.values()[settingCategorySpinner.getSelectedItemPosition()], settingNameEditText.getText().toString(), valueEditText.getText().toString()));
            }
        };
        settingNameEditText.addTextChangedListener(simpleTextWatcher);
        valueEditText.addTextChangedListener(simpleTextWatcher);

        settingNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category comes from the spinner at click time, not from the saved field, so
                // the chooser matches what is currently shown.
                EventScope scope = EventScope.values()[settingCategorySpinner.getSelectedItemPosition()];
                applyChange(scope, activity, wearDeviceEditText, settingNameEditText, valueEditText);
            }
        });

        // Computes the initial default name from the loaded widget contents, before the user edits
        // anything.
        activity.setDefaultName(createDefaultName(activity, wearDeviceEditText.getText().toString(), EventScope.values()[settingCategorySpinner.getSelectedItemPosition()], settingNameEditText.getText().toString(), valueEditText.getText().toString()));
    }

    /**
     * The hook opens the key chooser for the given table, which fills the name and value fields.
     * Subclasses can override it to use the wear-device field too.
     */
    protected void applyChange(EventScope scope, final ActionActivity activity, final EditText wearDeviceEditText, final EditText settingNameEditText, final EditText valueEditText) {
        SettingsKeyChooser.pickSetting(scope, activity, settingNameEditText, valueEditText);
    }

    @Override
    public void updateEditorWithSettings(ActionActivity activity, LinearLayout linearLayout, ActionConfig config) {
        // After the base class updates the editor, the warning tip is shown unless its
        // don't-show-again preference key has been set.
        super.updateEditorWithSettings(activity, linearLayout, config);
        TipDialog.showTipDialog(activity, R.string.warning_title, R.string.use_at_your_own_risk_wrong_values_can_harm_the_system, "dont_show_again_warning_modify_system_setting", null);
    }

    /**
     * The spinner position is mapped back to EventScope by index, mirroring the ordinal-based
     * setSelection in createEditorView.
     */
    @Override
    public void readEditorView(ViewGroup container) {
        wearDevice = ((EditText) container.findViewById(R.id.wear_device_edit_text)).getText().toString();
        settingCategory = EventScope.values()[((Spinner) container.findViewById(R.id.setting_category_spinner)).getSelectedItemPosition()];
        settingName = ((EditText) container.findViewById(R.id.setting_name_edit_text)).getText().toString();
        value = ((EditText) container.findViewById(R.id.value_edit_text)).getText().toString();
        verified = ((CheckBox) container.findViewById(R.id.verified_check_box)).isChecked();
    }

    /**
     * Compares the base state plus all five fields. The exact class check means an instance of a
     * subclass never equals an instance of this class.
     */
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

        SetSystemSettingAction that = (SetSystemSettingAction) o;

        if (verified != that.verified) {
            return false;
        }
        if (!wearDevice.equals(that.wearDevice)) {
            return false;
        }
        if (settingCategory != that.settingCategory) {
            return false;
        }
        if (!settingName.equals(that.settingName)) {
            return false;
        }
        //noinspection RedundantIfStatement
        if (!value.equals(that.value)) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same fields as equals, combined with the usual multiplier of 31. It calls hashCode
     * on each string field, so those fields must be non-null.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + settingCategory.hashCode();
        result = 31 * result + settingName.hashCode();
        result = 31 * result + value.hashCode();
        result = 31 * result + (verified ? 1 : 0);
        return result;
    }

    /**
     * Filtering matches against the action name and the raw setting name and value; category and
     * wear device are not searchable.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), settingName, value);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup currentlyEditedLayout) {
        return new RequiredPermissions(true, false, EMPTY_ITEMS);
    }
}
