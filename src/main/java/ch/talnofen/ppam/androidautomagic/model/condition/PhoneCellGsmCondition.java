/*
 * Decides whether the phone's current GSM cell matches user-entered lists of location area codes
 * (LAC) or cell IDs (CID), and publishes the cell data as flow variables. execute reads the cell
 * location, the full cell info list and the neighboring cells on a BackgroundTask2, then
 * onFinished matches the values against the glob lists and reports the outcome through
 * flow.conditionEvaluated. writeXml and readXml persist the five settings, while createView and
 * readFromView move them between the fields and the editor widgets. The editor also drives the
 * shared CellLocationCollector: createView and updateView register the cellListener field on it,
 * and addView and addViewForEdit remove it again.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.ThemeStyle;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneCellGsmTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.CellInfoConverter;
import ch.talnofen.ppam.androidautomagic.util.CellLocationCollector;
import ch.talnofen.ppam.androidautomagic.util.CellLocationCollector.CellLocationListener;
import ch.talnofen.ppam.androidautomagic.util.CellLocationPickers;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PhoneCellGsmCondition extends Condition
{

    /**
     * Shared by all instances; each log call checks the level first so that LogFormatter.format
     * runs only when the message will be written.
     */
    private static final Logger logger = Logger.getLogger(PhoneCellGsmCondition.class.getName());
    
    /**
     * Chooses how execute reads the cell location: isClassic asks TelephonyManager directly,
     * isModern goes through PhoneCellGsmTrigger. New conditions start with CLASSIC, which matches
     * the default the editor selects.
     */
    private ThemeStyle phoneCellMethod = ThemeStyle.CLASSIC;
    /**
     * The enabled flags switch each list on or off independently. The lists hold comma-separated
     * glob patterns and start empty, so equals, hashCode and writeXml can call methods on them for
     * a new instance.
     */
    private boolean lacListEnabled;
    private String lacList = "";
    private boolean cidListEnabled;
    private String cidList = "";

    /**
     * Non-null only while this condition is registered with CellLocationCollector;
     * registerCellListener and unregisterCellListener use the null check to avoid adding it twice
     * or removing it twice.
     */
    private CellLocationListener cellListener;

    public PhoneCellGsmCondition()
    {
    }

    /**
     * Returns at most one warning, checked in order: the CDMA notice comes first, then the
     * location-mode notice. Null means nothing to warn about.
     */
    @Override
    public Disclaimer getWarning(Context context)
    {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
        {
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.use_cdma_condition));
        }
        
        // From API 27 (O_MR1) the warning is shown only when both the network and the GPS
        // providers are off; it carries an Intent that opens the location settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                return new Disclaimer(DisclaimerType.WARNING,
                                      context.getResources().getString(R.string.location_mode_should_be_turned_on),
                                      new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }

        return null;
    }

    @Override
    public String getDefaultName(Context context)
    {
        return buildDefaultName(context, lacListEnabled, lacList, cidListEnabled, cidList);
    }
    
    /**
     * Takes the settings as parameters instead of reading the fields, so the editor can preview a
     * name from unsaved widget values. Example: LAC enabled with "100,200" and CID disabled gives
     * the LAC-only string formatted with "100,200". With both lists disabled it uses the "never"
     * name, matching execute, which can then only report false.
     */
    private String buildDefaultName(Context context,
                                    boolean lacListEnabled,
                                    String lacList,
                                    boolean cidListEnabled,
                                    String cidList)
    {
        if (lacListEnabled && cidListEnabled)
        {
            return context.getResources().getString(R.string.condition_phone_cell_gsm_lac_or_cid_default_name, lacList, cidList);
        }
        else if (lacListEnabled)
        {
            return context.getResources().getString(R.string.condition_phone_cell_gsm_lac_default_name, lacList);
        }
        else if (cidListEnabled)
        {
            return context.getResources().getString(R.string.condition_phone_cell_gsm_cid_default_name, cidList);
        }
        return context.getResources().getString(R.string.condition_phone_cell_gsm_never_default_name);
    }

    /**
     * Asynchronous: the method returns once the background task has started, and the result
     * reaches the flow later through conditionEvaluated in onFinished, or at once when the API
     * check below fails.
     */
    @Override
    public void execute(final Flow flow,
                         final FlowContext flowContext,
                         final FlowConnection flowConnection,
                         final FlowItem flowItem,
                         final ExecutionContext executionContext)
    {
        final ActionManagerService service = executionContext.getActionManager();

        final TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

        // The modern method needs API 17 (4.2). On older devices the condition reports false with
        // an ActionException without starting any background work, and returns so that
        // conditionEvaluated is not called a second time.
        if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.log(Level.INFO,
                           LogFormatter.format(flow, this) +
                                   " modern method does not work on Android API version < 4.2 (Jelly Bean, API 17)");
            }
            flow.conditionEvaluated(flowContext,
                                       flowConnection,
                                       (ConditionElement) flowItem,
                                       this,
                                       false,
                                       new ActionException(service.getString(R.string.condition_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)")),
                                       executionContext);
            return;
        }

        final BackgroundTask2 backgroundTask = new BackgroundTask2()
        {

            // Filled in doInBackground and read in onFinished; any that cannot be obtained stay
            // null and are stored as null in the flow variables.
            CellLocation cellLocation;
            List<NeighboringCellInfo> neighboringCells;
            List<Map<String, Object>> cellInfos;

            @Override
            public Object doInBackground()
            {
                if (phoneCellMethod.isClassic())
                {
                    cellLocation = telephonyManager.getCellLocation();
                }
                // The modern result replaces cellLocation only when it is non-null, so a missing
                // modern location leaves whatever was there before, and onFinished then takes the
                // non-GSM branch if that is null.
                if (phoneCellMethod.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    final CellLocation currentCellLocation = PhoneCellGsmTrigger.getCurrentCellLocation(service);
                    if (currentCellLocation != null)
                    {
                        cellLocation = currentCellLocation;
                    }
                }

                // getAllCellInfo exists only from API 17, so below that cellInfos stays null;
                // CellInfoConverter turns the platform objects into lists of maps for the CELLS
                // variable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    cellInfos = CellInfoConverter.convertCellInfoList(telephonyManager.getAllCellInfo());
                }
                try
                {
                    // getNeighboringCellInfo is looked up by reflection, and any failure, whether
                    // lookup, access or invocation, is swallowed so that neighboringCells simply
                    // stays null and the evaluation still goes ahead.
                    final Method getNeighboringCellInfoMethod = ReflectionUtils.findDeclaredMethod(TelephonyManager.class, "getNeighboringCellInfo");
                    //noinspection unchecked
                    neighboringCells = (List<NeighboringCellInfo>) getNeighboringCellInfoMethod.invoke(telephonyManager);
                }
                catch (Exception ignore)
                {
                    // ignore
                }
                // The return value is not used; the data travels to onFinished through the fields
                // of this anonymous task.
                return null;
            }

            @Override
            protected void onFinished()
            {
                try
                {
                    // Called inside the try so that anything it throws is reported through the
                    // catch below as a failed, false evaluation, never as a result based on
                    // half-filled fields.
                    getResult();
                    // instanceof also rejects null and any non-GSM location. Those cases go to the
                    // else branch, which reports false and sets neither LAC nor CID.
                    if (cellLocation instanceof GsmCellLocation)
                    {
                        final GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                        final boolean lacIsInList;
                        if (lacListEnabled)
                        {
                            // Variable references in the list are resolved against this flow's
                            // context on every evaluation, so the list may change between runs.
                            final String resolvedLacList = VariableResolver.formatWithFlowContext(flowContext, lacList);
                            // The LAC is compared as its decimal string. Example: LAC 4711 with
                            // the list "100, 4711" yields the entries "100" and " 4711"; the
                            // second is trimmed, matches, and lacIsInList becomes true.
                            lacIsInList = matchesAnyPattern(String.valueOf(gsmCellLocation.getLac()), resolvedLacList);
                        }
                        else
                        {
                            lacIsInList = false;
                        }
                        final boolean cidIsInList;
                        if (cidListEnabled)
                        {
                            final String resolvedCidList = VariableResolver.formatWithFlowContext(flowContext, cidList);
                            cidIsInList = matchesAnyPattern(String.valueOf(gsmCellLocation.getCid()), resolvedCidList);
                        }
                        else
                        {
                            cidIsInList = false;
                        }
                        
                        // The variables are written before conditionEvaluated so that the elements
                        // the flow continues with can read the values of this cell.
                        flowContext.getVariables().set(Variables.PHONE_CELL_LAC, gsmCellLocation.getLac());
                        flowContext.getVariables().set(Variables.PHONE_CELL_CID, gsmCellLocation.getCid());
                        storePsc(flow, flowContext, gsmCellLocation);
                        flowContext.getVariables().set(Variables.CELLS, cellInfos);
                        flowContext.getVariables().set(Variables.NEIGHBORING_CELLS, neighboringCells);

                        // The two lists are joined with OR: a match in either enabled list is
                        // enough, and with both lists disabled the result is false.
                        boolean evaluationResult = (lacIsInList || cidIsInList);
                        
                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, PhoneCellGsmCondition.this, evaluationResult, null, executionContext);
                    }
                    else
                    {
                        // Without a GSM location only the cell lists are stored; LAC, CID and PSC
                        // are not written on this path.
                        flowContext.getVariables().set(Variables.CELLS, cellInfos);
                        flowContext.getVariables().set(Variables.NEIGHBORING_CELLS, neighboringCells);
                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, PhoneCellGsmCondition.this, false, null, executionContext);
                    }
                }
                catch (Throwable e)
                {
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, PhoneCellGsmCondition.this) + " failed", e);
                    }
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, PhoneCellGsmCondition.this, false, e, executionContext);
                }
            }
        };

        // Nothing after start may rely on the task's fields, because they are filled on a
        // background thread.
        backgroundTask.start();
    }

    /**
     * Stores the primary scrambling code in PHONE_CELL_PSC, or -1 when it cannot be read. On API 9
     * (Gingerbread) and later, getPsc is found by reflection anywhere in the class hierarchy of
     * the location object. A reflection failure is logged only at FINE and leaves the value at -1.
     */
    private void storePsc(Flow flow, FlowContext flowContext, GsmCellLocation gsmCellLocation)
    {
        final int psc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            int pscLocal = -1;
            try
            {
                @SuppressWarnings("unchecked") final Method getPscMethod = ReflectionUtils.findMethodInHierarchy(gsmCellLocation.getClass(),
                                                                                                "getPsc");
                pscLocal = (Integer) getPscMethod.invoke(gsmCellLocation);
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, LogFormatter.format(flow, this) + " Could not access psc", e);
                }
            }
            psc = pscLocal;
        }
        else
        {
            psc = -1;
        }
        flowContext.getVariables().set(Variables.PHONE_CELL_PSC, psc);
    }

    /**
     * Parses the list with ListParser, so entries split like a CSV line, and tests each trimmed
     * entry as a glob. String.matches must match the whole value. The first hit returns true; an
     * empty list or no hit returns false.
     */
    private boolean matchesAnyPattern(String pOperator, String resolvedOperatorList)
    {
        final List<String> patternList = ListParser.parseLine(resolvedOperatorList);
        for (final String globPattern : patternList)
        {
            String regexPattern = GlobUtils.globToRegex(globPattern.trim());
            if (pOperator.matches(regexPattern))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one element per setting under the tag names that readXml looks for. Their order does
     * not matter to the reader, because readXml dispatches on the tag name.
     */
    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean isCategoryExport)
            throws IOException
    {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "phoneCellMethod").text(phoneCellMethod.name()).endTag("", "phoneCellMethod");
        serializer.startTag("", "lacListEnabled").text(String.valueOf(lacListEnabled)).endTag("", "lacListEnabled");
        serializer.startTag("", "lacList").text(lacList).endTag("", "lacList");
        serializer.startTag("", "cidListEnabled").text(String.valueOf(cidListEnabled)).endTag("", "cidListEnabled");
        serializer.startTag("", "cidList").text(cidList).endTag("", "cidList");
    }

    /**
     * Pull-parser loop that remembers the most recent start tag and assigns the next TEXT event to
     * the field of that name. It stops at the closing "condition" tag or at the end of the
     * document, and unknown tags are ignored. If no TEXT event arrives for a tag, the field keeps
     * its current value. ThemeStyle.valueOf throws IllegalArgumentException for a method name it
     * does not know.
     */
    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException
    {
        String tagName = null;
        while (true)
        {
            int eventType = parser.next();

            switch (eventType)
            {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (tagName != null)
                    {
                        if ("useDefaultName".equals(tagName))
                        {
                            useDefaultName = Boolean.parseBoolean(text);
                        }
                        else if ("name".equals(tagName))
                        {
                            name = text;
                        }
                        else if ("phoneCellMethod".equals(tagName))
                        {
                            phoneCellMethod = ThemeStyle.valueOf(text);
                        }
                        else if ("lacListEnabled".equals(tagName))
                        {
                            lacListEnabled = Boolean.parseBoolean(text);
                        }
                        else if ("lacList".equals(tagName))
                        {
                            lacList = text;
                        }
                        else if ("cidListEnabled".equals(tagName))
                        {
                            cidListEnabled = Boolean.parseBoolean(text);
                        }
                        else if ("cidList".equals(tagName))
                        {
                            cidList = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Clearing the tag on every end tag keeps whitespace text between elements
                    // from being assigned to the field of the element just closed.
                    tagName = null;
                    if ("condition".equals(parser.getName()))
                    {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Fills the editor from an existing PhoneCellGsmCondition, or sets defaults with only the CID
     * list enabled. It then wires the widgets so the default name and the enabled states follow
     * every change.
     */
    @Override
    public void createView(final ConditionActivity activity, final ViewGroup parent, final Condition2 item)
    {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into parent, which is why every lookup below and in
        // registerCellListener goes through parent.findViewById.
        inflater.inflate(R.layout.condition_phone_cell_gsm, parent);
        final Spinner phoneCellMethodSpinner = (Spinner) parent.findViewById(R.id.phone_cell_method_spinner);
        // The spinner is filled from the ThemeStyle constants in declaration order, so a spinner
        // position equals an enum ordinal; both setSelection(ordinal) and values()[position] in
        // readFromView rely on this.
        SpinnerUtils.populateEnumSpinner(activity, phoneCellMethodSpinner, "PhoneCellMethod.Long.", ThemeStyle.class);
        Button startCollectCellsButton = (Button) parent.findViewById(R.id.start_collect_cells_button);
        Button stopCollectCellsButton = (Button) parent.findViewById(R.id.stop_collect_cells_button);
        TextView collectedCellsTextView = (TextView) parent.findViewById(R.id.collected_cells_text_view);
        Button clearCollectedCellsButton = (Button) parent.findViewById(R.id.clear_collected_cells_button);
        final Button cidPickerButton = (Button) parent.findViewById(R.id.cid_picker_button);
        final Button lacPickerButton = (Button) parent.findViewById(R.id.lac_picker_button);
        final CheckBox lacListEnabledCheckBox = (CheckBox) parent.findViewById(R.id.lac_list_enabled_check_box);
        final EditText lacEditText = (EditText) parent.findViewById(R.id.lac_list_edit_text);
        final CheckBox cidListEnabledCheckBox = (CheckBox) parent.findViewById(R.id.cid_list_enabled_check_box);
        final EditText cidEditText = (EditText) parent.findViewById(R.id.cid_list_edit_text);

        // Any other item type, for example when a new condition is created, gets the defaults
        // CLASSIC with only the CID list enabled and both fields empty.
        if (item instanceof PhoneCellGsmCondition)
        {
            final PhoneCellGsmCondition phoneCellCondition = (PhoneCellGsmCondition) item;
            phoneCellMethodSpinner.setSelection(phoneCellCondition.phoneCellMethod.ordinal());
            lacListEnabledCheckBox.setChecked(phoneCellCondition.lacListEnabled);
            lacEditText.setText(phoneCellCondition.lacList);
            cidListEnabledCheckBox.setChecked(phoneCellCondition.cidListEnabled);
            cidEditText.setText(phoneCellCondition.cidList);
        }
        else
        {
            phoneCellMethodSpinner.setSelection(ThemeStyle.CLASSIC.ordinal());
            cidListEnabledCheckBox.setChecked(true);
        }

        // The widgets are filled before any listener is attached, so these setText and setChecked
        // calls do not fire; the enabled states and the default name are therefore set explicitly
        // here and further down.
        updateEnabledStates(lacListEnabledCheckBox, lacEditText, lacPickerButton, cidListEnabledCheckBox, cidEditText, cidPickerButton);

        ScriptHelper.attach(activity.getApplicationContext(), lacEditText);
        ScriptHelper.attach(activity.getApplicationContext(), cidEditText);

        // Reflects the collector state at the moment the editor opens: start is usable only while
        // no collection runs, stop only while one does. The count shows how many locations are
        // collected so far.
        startCollectCellsButton.setEnabled(!CellLocationCollector.INSTANCE.isCollecting());
        stopCollectCellsButton.setEnabled(CellLocationCollector.INSTANCE.isCollecting());
        collectedCellsTextView.setText(activity.getString(R.string.cell_count,
                                                           String.valueOf(CellLocationCollector.INSTANCE.getCellLocations().size())));

        startCollectCellsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Maps the spinner position back to the enum by ordinal, so collection uses the
                // method chosen in the editor even before it is saved.
                int phoneCellMethodOrdinal = phoneCellMethodSpinner.getSelectedItemPosition();
                final ThemeStyle selectedPhoneCellMethod = ThemeStyle.values()[phoneCellMethodOrdinal];
                if (selectedPhoneCellMethod.isModern() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    DialogUtils.showMessageDialog(activity,
                                            activity.getString(R.string.info),
                                            activity.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"));
                }
                else
                {
                    // Collection starts only when the coarse location, fine location and call log
                    // permissions are all held; otherwise this handler does nothing more itself.
                    if (PermissionUtils.hasRequiredPermissions(activity, new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION,
                                                                                                 Permission.ACCESS_FINE_LOCATION,
                                                                                                 Permission.READ_CALL_LOG)))
                    {
                        CellLocationCollector.INSTANCE.startCollecting(activity.getActionManagerService(), selectedPhoneCellMethod);
                    }
                }
            }
        });

        stopCollectCellsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CellLocationCollector.INSTANCE.stopCollecting(activity.getActionManagerService());
            }
        });

        clearCollectedCellsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing discards every collected location, so it happens only after the user
                // confirms with OK; cancel or dismissal keeps them.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.clear)
                        .setMessage(R.string.clear_collected_cells_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                CellLocationCollector.INSTANCE.clearCellLocations();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        }).setCancelable(true)
                        .show();
            }
        });

        // Shared by both list fields; it rebuilds the default name from the current widget values,
        // not from the saved fields.
        final SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                activity.setDefaultName(buildDefaultName(activity,
                                                           lacListEnabledCheckBox.isChecked(),
                                                           lacEditText.getText().toString(),
                                                           cidListEnabledCheckBox.isChecked(),
                                                           cidEditText.getText().toString()));
            }
        };

        // Shared by both checkboxes; it updates the enabled states first and then the default
        // name, since toggling a list changes which name variant applies.
        CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateEnabledStates(lacListEnabledCheckBox, lacEditText, lacPickerButton, cidListEnabledCheckBox, cidEditText, cidPickerButton);
                activity.setDefaultName(buildDefaultName(activity,
                                                           lacListEnabledCheckBox.isChecked(),
                                                           lacEditText.getText()
                                                                   .toString(),
                                                           cidListEnabledCheckBox.isChecked(),
                                                           cidEditText.getText()
                                                                   .toString()));
            }
        };
        
        lacPickerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker receives the LAC field itself, and the CID picker below receives the
                // CID field.
                CellLocationPickers.showLacPicker(activity, lacEditText);
            }
        });
        
        cidPickerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CellLocationPickers.showCellIdWithLacPicker(activity, cidEditText);
            }
        });

        lacEditText.addTextChangedListener(simpleTextWatcher);
        cidEditText.addTextChangedListener(simpleTextWatcher);
        lacListEnabledCheckBox.setOnCheckedChangeListener(checkBoxChangeListener);
        cidListEnabledCheckBox.setOnCheckedChangeListener(checkBoxChangeListener);

        // Sets the initial default name, because the listeners were attached only after the
        // widgets were filled.
        activity.setDefaultName(buildDefaultName(activity,
                                   lacListEnabledCheckBox.isChecked(),
                                   lacEditText.getText().toString(),
                                   cidListEnabledCheckBox.isChecked(),
                                   cidEditText.getText().toString()));

        // Registers after all widgets exist, since the listener captures the count view and both
        // collect buttons from parent.
        registerCellListener(activity, parent);
        
        // Checked again after registering, so the buttons reflect any collector state change that
        // happened while the view was being set up.
        startCollectCellsButton.setEnabled(!CellLocationCollector.INSTANCE.isCollecting());
        stopCollectCellsButton.setEnabled(CellLocationCollector.INSTANCE.isCollecting());
    }

    /**
     * Each checkbox controls its own field and picker button, so a disabled list can be neither
     * edited nor filled from the picker.
     */
    private void updateEnabledStates(CheckBox lacListEnabledCheckBox,
                                     EditText lacEditText,
                                     Button lacPickerButton,
                                     CheckBox cidListEnabledCheckBox,
                                     EditText cidEditText,
                                     Button cidPickerButton)
    {
        lacEditText.setEnabled(lacListEnabledCheckBox.isChecked());
        lacPickerButton.setEnabled(lacListEnabledCheckBox.isChecked());
        cidEditText.setEnabled(cidListEnabledCheckBox.isChecked());
        cidPickerButton.setEnabled(cidListEnabledCheckBox.isChecked());
    }

    /**
     * Leaving this condition's editor removes the listener so the collector stops updating its
     * views.
     */
    @Override
    public void addViewForEdit(ConditionActivity activity, LinearLayout parent, Condition2 item)
    {
        unregisterCellListener();
    }

    /**
     * Re-registers against the given view and refreshes the collect buttons, since collection may
     * have started or stopped while the listener was removed.
     */
    @Override
    public void updateView(ConditionActivity activity, LinearLayout view, Condition2 resultItem)
    {
        registerCellListener(activity, view);

        Button startCollectCellsButton = (Button) view.findViewById(R.id.start_collect_cells_button);
        Button stopCollectCellsButton = (Button) view.findViewById(R.id.stop_collect_cells_button);
        
        startCollectCellsButton.setEnabled(!CellLocationCollector.INSTANCE.isCollecting());
        stopCollectCellsButton.setEnabled(CellLocationCollector.INSTANCE.isCollecting());
    }

    /**
     * Does nothing while a listener is already registered. A new listener keeps references to this
     * parent's count view and buttons, so after the views change it must be unregistered first or
     * it keeps updating the old ones. The count is set immediately, because the listener reports
     * only later changes.
     */
    private void registerCellListener(final ConditionActivity activity, ViewGroup parent)
    {
        if (cellListener == null)
        {
            final TextView collectedCellsTextView = (TextView) parent.findViewById(R.id.collected_cells_text_view);
            final Button startCollectCellsButton = (Button) parent.findViewById(R.id.start_collect_cells_button);
            final Button stopCollectCellsButton = (Button) parent.findViewById(R.id.stop_collect_cells_button);
            cellListener = new CellLocationListener()
            {
                @Override
                public void onCollectionStateChanged()
                {
                    startCollectCellsButton.setEnabled(!CellLocationCollector.INSTANCE.isCollecting());
                    stopCollectCellsButton.setEnabled(CellLocationCollector.INSTANCE.isCollecting());
                }

                @Override
                public void onCellLocationUpdated()
                {
                    collectedCellsTextView.setText(activity.getString(R.string.cell_count,
                                                                       String.valueOf(CellLocationCollector.INSTANCE.getCellLocations().size())));
                }
            };
            collectedCellsTextView.setText(activity.getString(R.string.cell_count,
                                                               String.valueOf(CellLocationCollector.INSTANCE.getCellLocations().size())));
            CellLocationCollector.INSTANCE.addListener(cellListener);
        }
    }

    /**
     * Nulling the field after removal lets the next registerCellListener create a listener for the
     * current views.
     */
    private void unregisterCellListener()
    {
        if (cellListener != null)
        {
            CellLocationCollector.INSTANCE.removeListener(cellListener);
            cellListener = null;
        }
    }

    /**
     * Like addViewForEdit, this removes the listener from the collector.
     */
    @Override
    public void addView(ConditionActivity requestingActivity, LinearLayout view)
    {
        unregisterCellListener();
    }

    /**
     * Copies the widget state into the fields: the method from the spinner position by ordinal,
     * then each enabled flag and its list text exactly as typed, without trimming.
     */
    @Override
    public void readFromView(ViewGroup parent)
    {
        Spinner phoneCellMethodSpinner = (Spinner) parent.findViewById(R.id.phone_cell_method_spinner);
        phoneCellMethod = ThemeStyle.values()[phoneCellMethodSpinner.getSelectedItemPosition()];

        CheckBox lacListEnabledCheckBox = (CheckBox) parent.findViewById(R.id.lac_list_enabled_check_box);
        lacListEnabled = lacListEnabledCheckBox.isChecked();
        EditText lacEditText = (EditText) parent.findViewById(R.id.lac_list_edit_text);
        lacList = lacEditText.getText().toString();
        
        CheckBox cidListEnabledCheckBox = (CheckBox) parent.findViewById(R.id.cid_list_enabled_check_box);
        cidListEnabled = cidListEnabledCheckBox.isChecked();
        EditText cidEditText = (EditText) parent.findViewById(R.id.cid_list_edit_text);
        cidList = cidEditText.getText().toString();
    }

    /**
     * Two conditions are equal only if the superclass state and all five settings match; the lists
     * are compared as exact strings, so "1,2" and "1, 2" differ.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PhoneCellGsmCondition that = (PhoneCellGsmCondition) o;

        if (cidListEnabled != that.cidListEnabled) return false;
        if (lacListEnabled != that.lacListEnabled) return false;
        if (!cidList.equals(that.cidList)) return false;
        if (!lacList.equals(that.lacList)) return false;
        return phoneCellMethod == that.phoneCellMethod;
    }

    /**
     * Combines the same five fields that equals compares, with the usual factor of 31, so equal
     * conditions produce equal hashes.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + phoneCellMethod.hashCode();
        result = 31 * result + (lacListEnabled ? 1 : 0);
        result = 31 * result + lacList.hashCode();
        result = 31 * result + (cidListEnabled ? 1 : 0);
        result = 31 * result + cidList.hashCode();
        return result;
    }

    /**
     * Search matches the name and the two list texts only, not the method or the enabled flags.
     */
    @Override
    public boolean matches(StringMatcher stringMatcher)
    {
        return stringMatcher.matches(getName(), lacList, cidList);
    }
    
    /**
     * Adds this condition's LAC, CID and neighboring-cell variables to those reported by the
     * superclass.
     */
    @Override
    public Set<SettingKey> getVariables()
    {
        final Set<SettingKey> usedVariables = super.getVariables();
        usedVariables.add(Variables.PHONE_CELL_LAC);
        usedVariables.add(Variables.PHONE_CELL_CID);
        usedVariables.add(Variables.NEIGHBORING_CELLS);
        return usedVariables;
    }

    /**
     * Declares only coarse location, for any view group, while the collect button itself checks
     * for three permissions before it starts.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup)
    {
        return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION);
    }

}
