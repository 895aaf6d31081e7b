/*
 * Decides whether the device's current CDMA cell matches any entry of a user-entered pattern list,
 * and publishes the cell data as flow variables along the way. execute reads the cell location,
 * the list of all cells and the neighboring cells on a background task. onFinished then stores the
 * variables, resolves templates in the pattern list and reports the outcome through
 * flow.conditionEvaluated. Only phoneCellMethod and cellList are persisted: writeXml and readXml
 * round-trip them together with the name fields, and createView and readFromView move them to and
 * from the editor. The editor also drives the shared CellCollector.INSTANCE, keeping at most one
 * listener attached through registerListener and unregisterListener.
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
import android.telephony.cdma.CdmaCellLocation;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.ThemeStyle;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneCellCdmaTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.CellCollector;
import ch.talnofen.ppam.androidautomagic.util.CellIdPickers;
import ch.talnofen.ppam.androidautomagic.util.CellInfoConverter;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Condition that is true when the current cell is a CdmaCellLocation whose key matches one of the
 * glob patterns in cellList.
 */
public class PhoneCellCdmaCondition extends Condition {

    private static final Logger logger = Logger.getLogger(PhoneCellCdmaCondition.class.getName());
    /**
     * Listener attached to CellCollector.INSTANCE while the editor is shown. Null means none is
     * attached, which lets registerListener skip a second registration and unregisterListener skip
     * removal.
     */
    private CellCollector.CellCollectorListener cellsListener;

    /**
     * Selects how execute obtains the cell location. It is stored in XML by enum name and shown in
     * the spinner at its ordinal position.
     */
    private ThemeStyle phoneCellMethod = ThemeStyle.CLASSIC;
    /**
     * Comma-style pattern list, possibly containing variable templates that are resolved only at
     * execution time. It starts empty, and equals and hashCode dereference it.
     */
    private String cellList = "";

    /**
     * The GSM check runs first, so a GSM phone always gets the GSM hint and never the location
     * hint. On API 27 and later, a warning with a settings intent is returned only when both the
     * network and GPS providers are off. Otherwise the result is null.
     */
    @Override
    public Disclaimer getWarning(final Context context) {
        if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.use_gsm_condition));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { // O_MR1
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.location_mode_should_be_turned_on), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
        return null;
    }

	@Override
	public String getDefaultName(final Context context) {
        return buildDefaultName(context, cellList);
	}

    /**
     * Shared by getDefaultName and the editor's text watcher, so the editor preview can use the
     * live text instead of the saved cellList.
     */
    private String buildDefaultName(final Context context, final String newCellList) {
        return context.getResources().getString(R.string.condition_phone_cell_cdma_default_name, newCellList);
    }

	/**
	 * Never returns a result directly. Every path ends in exactly one flow.conditionEvaluated
	 * call, either immediately for an unsupported API level or later from the background task's
	 * onFinished.
	 */
	@Override
	public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem currentItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        final TelephonyManager telephonyManager = (TelephonyManager) actionManager.getSystemService(Context.TELEPHONY_SERVICE);

        // On API 16 and below the modern method is refused. The condition reports false with an
        // ActionException and returns without starting any background work.
        if ((phoneCellMethod.isModern()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " modern method does not work on Android API version < 4.2 (Jelly Bean, API 17)");
            }
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) currentItem, this, false, new ActionException(
				actionManager.getString(R.string.condition_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)")
            ), executionContext);
            return;
        }

        // These fields are written in doInBackground and read in onFinished, which is how the
        // gathered data crosses from the worker to the completion step.
        BackgroundTask2 backgroundTask = new BackgroundTask2() {
            CellLocation cellLocation;
            List<NeighboringCellInfo> neighboringCells;
            List<Map<String, Object>> cellInfos;

            @Override
            public Object doInBackground() {
                if (phoneCellMethod.isClassic()) {
                    cellLocation = telephonyManager.getCellLocation();
                }

                // The cell info list is gathered on API 17+ whatever the method, so CELLS is
                // filled for the classic method too. Below API 17 it stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    cellInfos = CellInfoConverter.convertCellInfoList(telephonyManager.getAllCellInfo());
                }

                // The modern lookup replaces cellLocation only when it returns non-null. Because
                // the classic branch was skipped for the modern method, a null result leaves
                // cellLocation null and the condition evaluates to false.
                if (phoneCellMethod.isModern() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                    final CellLocation modernCellLocation = PhoneCellCdmaTrigger.getCurrentCellLocation(actionManager);
                    if (modernCellLocation != null) {
                        cellLocation = modernCellLocation;
                    }
                }
                // The call is made reflectively. Any exception, such as the method not existing,
                // leaves neighboringCells null, and evaluation continues.
                try {
                    @SuppressWarnings({"unchecked"})
                    final List<NeighboringCellInfo> nc = (List<NeighboringCellInfo>) ReflectionUtils.findDeclaredMethod(
                            TelephonyManager.class, "getNeighboringCellInfo", new Class[0]
                    ).invoke(telephonyManager);
                    this.neighboringCells = nc;
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called before any other step. Any Throwable raised here or
                    // further down is logged and reported as false, with the Throwable passed
                    // along as the error.
                    getResult();

                    // A null location or a non-CDMA location (for example a GSM one) takes the
                    // else branch, which still publishes CELLS and NEIGHBORING_CELLS but reports
                    // false.
                    if (cellLocation instanceof CdmaCellLocation) {
                        final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                        // The key comes from CellCollector.CdmaCell, the same key form that is
                        // matched against the patterns below. That lets a value copied from
                        // CDMA_CELL serve as a pattern.
                        flowContext.getVariables().set(Variables.CDMA_CELL,
                                new CellCollector.CdmaCell(cdmaCellLocation, System.currentTimeMillis()).getKey());
                        flowContext.getVariables().set(Variables.CDMA_BASE_STATION_ID, cdmaCellLocation.getBaseStationId());
                        flowContext.getVariables().set(Variables.CDMA_NETWORK_ID, cdmaCellLocation.getNetworkId());
                        flowContext.getVariables().set(Variables.CDMA_SYSTEM_ID, cdmaCellLocation.getSystemId());
                        flowContext.getVariables().set(Variables.CDMA_LATITUDE, cdmaCellLocation.getBaseStationLatitude());
                        flowContext.getVariables().set(Variables.CDMA_LONGITUDE, cdmaCellLocation.getBaseStationLongitude());

                        flowContext.getVariables().set(Variables.CELLS, cellInfos);
                        flowContext.getVariables().set(Variables.NEIGHBORING_CELLS, neighboringCells);

                        // Templates are resolved only after the cell variables are set, so the
                        // pattern list can refer to the values just stored.
                        final String resolvedCellList = VariableResolver.formatTemplate(executionContext, flowContext.getVariables(), cellList);

                        // A fresh CdmaCell is built with a new timestamp. Only its key takes part
                        // in the match.
                        final boolean found = matchesAnyPattern(
                                new CellCollector.CdmaCell(cdmaCellLocation, System.currentTimeMillis()).getKey(), resolvedCellList
                        );
                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) currentItem, PhoneCellCdmaCondition.this,
                                found, null, executionContext);
                    } else {
                        flowContext.getVariables().set(Variables.CELLS, cellInfos);
                        flowContext.getVariables().set(Variables.NEIGHBORING_CELLS, neighboringCells);

                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) currentItem, PhoneCellCdmaCondition.this,
                                false, null, executionContext); // not a CDMA cell
                    }
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, PhoneCellCdmaCondition.this) + " failed", e);
                    }
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) currentItem, PhoneCellCdmaCondition.this,
                            false, e, executionContext);
                }
            }
        };

        backgroundTask.start();
    }

    /**
     * Splits the resolved list with ListParser, trims each item and converts it from glob to
     * regex. String.matches requires the whole key to match, not just a substring. The loop
     * returns true on the first hit. An empty list, or one where no item matches, yields false.
     */
    private boolean matchesAnyPattern(final String cellInfoToCheck, final String resolvedCellList) {
        final List<String> cellListItems = ListParser.parseLine(resolvedCellList);
        for (final String cellListItem : cellListItems) {
            final String cellListItemTrimmed = cellListItem.trim();
            final String cellListItemRegex = GlobUtils.globToRegex(cellListItemTrimmed);
            if (cellInfoToCheck.matches(cellListItemRegex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes four elements in a fixed order. phoneCellMethod is written by its enum name, which
     * readXml turns back with valueOf.
     */
    @Override
    public void writeXml(final ActionManagerService context, final XmlSerializer xs, boolean contentVersion2) throws IOException {
       	xs.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
       	xs.startTag("", "name").text(name).endTag("", "name");
		xs.startTag("", "phoneCellMethod").text(phoneCellMethod.name()).endTag("", "phoneCellMethod");
        xs.startTag("", "cellList").text(cellList).endTag("", "cellList");
	}
	
	/**
	 * Consumes events until the enclosing "condition" end tag or the end of the document. Each
	 * text event is applied to the most recently opened element. Unknown elements are ignored, and
	 * absent elements keep the current field values. An unknown phoneCellMethod name makes
	 * ThemeStyle.valueOf throw IllegalArgumentException.
	 */
	@Override
	public void readXml(final ActionManagerService context, final XmlPullParser xpp, final ImportState importState) throws IOException, XmlPullParserException {
		String tag = null;
		while (true) {
			switch (xpp.next()) {
				case XmlPullParser.END_DOCUMENT:
					return;
				case XmlPullParser.START_TAG:
					tag = xpp.getName();
					break;
				case XmlPullParser.END_TAG:
                    if ("condition".equals(xpp.getName())) {
                        return;
                    }
                    // Clearing the tag on every end tag stops whitespace text between elements
                    // from overwriting the last field read.
                    tag = null;
					break;
				case XmlPullParser.TEXT: {
                    String text = xpp.getText();
                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            this.useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tag)) {
                            this.name = text;
                        } else if ("phoneCellMethod".equals(tag)) {
                            this.phoneCellMethod = ThemeStyle.valueOf(text);
                        } else if ("cellList".equals(tag)) {
                            this.cellList = text;
                        }
                    }
					break;
				}
			}
		}
	}

    /**
     * Builds the editor from the passed condition when it is a PhoneCellCdmaCondition, and from
     * defaults otherwise. It wires the collector buttons, the cell picker and the default-name
     * watcher, then registers the collector listener.
     */
    @Override
    public void createView(final ConditionActivity activity, final ViewGroup content, final Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_phone_cell_cdma, content);

        final Spinner phoneCellMethodSpinner = (Spinner) content.findViewById(R.id.phone_cell_method_spinner);
        // The spinner is filled from ThemeStyle in declaration order. That is why setSelection
        // uses ordinal() here and readFromView indexes ThemeStyle.values() with the selected
        // position.
        SpinnerUtils.populateEnumSpinner(activity, phoneCellMethodSpinner, "PhoneCellMethod.Long.", ThemeStyle.class);
        
        final Button startCollectCellsButton = (Button) content.findViewById(R.id.start_collect_cells_button);
        final Button stopCollectCellsButton = (Button) content.findViewById(R.id.stop_collect_cells_button);
        final TextView collectedCellsTextView = (TextView) content.findViewById(R.id.collected_cells_text_view);
        final Button clearCellsButton = (Button) content.findViewById(R.id.clear_collected_cells_button);

        final EditText phoneCellId = (EditText) content.findViewById(R.id.cell_list_edit_text);
        final Button cellPickerButton = (Button) content.findViewById(R.id.cell_picker_button);

        if (condition instanceof PhoneCellCdmaCondition) {
            final PhoneCellCdmaCondition phoneCellCondition = (PhoneCellCdmaCondition) condition;
            phoneCellMethodSpinner.setSelection(phoneCellCondition.phoneCellMethod.ordinal());
            phoneCellId.setText(phoneCellCondition.cellList);
        } else {
            phoneCellMethodSpinner.setSelection(ThemeStyle.CLASSIC.ordinal());
            phoneCellId.setText("");
        }

        ScriptHelper.attach(activity.getApplicationContext(), phoneCellId);

        // Initial button state before the listener exists. The same state is set again after
        // registerListener at the end of this method.
        startCollectCellsButton.setEnabled(!CellCollector.INSTANCE.isCollecting());
		stopCollectCellsButton.setEnabled(CellCollector.INSTANCE.isCollecting());
        collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellCollector.INSTANCE.getCells().size())));
        startCollectCellsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the current spinner selection rather than the saved field, so collection
                // runs with the method the user has just picked.
                ThemeStyle newPhoneCellMethod = ThemeStyle.values()[phoneCellMethodSpinner.getSelectedItemPosition()];
                if ((newPhoneCellMethod.isModern()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                    DialogUtils.showMessageDialog(activity, activity.getString(R.string.info),
                            activity.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)"));
                } else if (PermissionUtils.hasRequiredPermissions(activity, new RequiredPermissions(
                        Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION, Permission.READ_CALL_LOG))) {
                    CellCollector.INSTANCE.startCollection(activity.getActionManagerService(), newPhoneCellMethod);
                }
            }
        });
        stopCollectCellsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CellCollector.INSTANCE.stopCollection(activity.getActionManagerService());
            }
        });
        clearCellsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation because clearCells empties the collector shared by every
                // editor. The negative button only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.clear)
                        .setMessage(R.string.clear_collected_cells_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CellCollector.INSTANCE.clearCells();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        // Keeps the activity's default name in step with each edit of the pattern field.
        final SimpleTextWatcher nameChangingTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, phoneCellId.getText().toString()));
            }
        };

        cellPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CellIdPickers.showCellIdPicker(activity, phoneCellId);
            }
        });

        phoneCellId.addTextChangedListener(nameChangingTextWatcher);

        // Sets the default name once right away, because the watcher fires only on later edits and
        // the field was filled before the watcher was added.
        activity.setDefaultName(buildDefaultName(activity, phoneCellId.getText().toString()));
        
        registerListener(activity, content);

        startCollectCellsButton.setEnabled(!CellCollector.INSTANCE.isCollecting());
        stopCollectCellsButton.setEnabled(CellCollector.INSTANCE.isCollecting());
    }

    /**
     * Detaches the collector listener, so that a later updateView registers a new one bound to the
     * current views.
     */
    @Override
    public void addViewForEdit(final ConditionActivity activity, final LinearLayout content, final Condition2 condition) {
        unregisterListener();
    }

    /**
     * Re-attaches the listener if it is missing, then syncs the start and stop buttons with the
     * collector's state.
     */
    @Override
    public void updateView(final ConditionActivity activity, final LinearLayout content, final Condition2 condition) {
        registerListener(activity, content);
        
        Button startCollectCellsButton = (Button) content.findViewById(R.id.start_collect_cells_button);
        Button stopCollectCellsButton = (Button) content.findViewById(R.id.stop_collect_cells_button);
		
		startCollectCellsButton.setEnabled(!CellCollector.INSTANCE.isCollecting());
		stopCollectCellsButton.setEnabled(CellCollector.INSTANCE.isCollecting());
    }
	
	/**
	 * Does nothing while a listener is attached. The listener holds the views found in this
	 * content, so views from another content are not updated until unregisterListener has run.
	 */
	private void registerListener(final ConditionActivity activity, final ViewGroup content) {
        if (cellsListener == null) {
            final TextView collectedCellsTextView = (TextView) content.findViewById(R.id.collected_cells_text_view);
            final Button startCollectCellsButton = (Button) content.findViewById(R.id.start_collect_cells_button);
            final Button stopCollectCellsButton = (Button) content.findViewById(R.id.stop_collect_cells_button);
            cellsListener = new CellCollector.CellCollectorListener() {
                @Override
                public void onCollectionStateChanged() {
                    startCollectCellsButton.setEnabled(!CellCollector.INSTANCE.isCollecting());
                    stopCollectCellsButton.setEnabled(CellCollector.INSTANCE.isCollecting());
                }

                @Override
                public void onCellsChanged() {
                    collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellCollector.INSTANCE.getCells().size())));
                }
            };
            // Shows the current count immediately, since onCellsChanged fires only on later
            // changes.
            collectedCellsTextView.setText(activity.getString(R.string.cell_count, String.valueOf(CellCollector.INSTANCE.getCells().size())));
			CellCollector.INSTANCE.addListener(cellsListener);
        }
    }
    
    /**
     * Removing the listener and nulling the field together allow registerListener to attach a
     * fresh one next time.
     */
    private void unregisterListener() {
        if (cellsListener != null) {
			CellCollector.INSTANCE.removeListener(cellsListener);
			cellsListener = null;
		}
    }
    
    /**
     * Like addViewForEdit, this drops any listener left from an earlier view.
     */
    @Override
    public void addView(final ConditionActivity activity, final LinearLayout content) {
        unregisterListener();
    }

    /**
     * Copies the spinner position and the raw field text into the fields. The text is kept
     * unresolved; templates are resolved in execute.
     */
    @Override
    public void readFromView(final ViewGroup content) {
        final Spinner phoneCellMethodSpinner = (Spinner) content.findViewById(R.id.phone_cell_method_spinner);

        final EditText phoneCellId = (EditText) content.findViewById(R.id.cell_list_edit_text);

        phoneCellMethod = ThemeStyle.values()[phoneCellMethodSpinner.getSelectedItemPosition()];

        this.cellList = phoneCellId.getText().toString();
	}

    /**
     * Equality needs the same concrete class, equal superclass state, equal cellList text and the
     * same phoneCellMethod constant.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final PhoneCellCdmaCondition that = (PhoneCellCdmaCondition) o;

        if (!cellList.equals(that.cellList)) {
            return false;
        }
        return phoneCellMethod == that.phoneCellMethod;
    }

    /**
     * Combines the superclass hash with the same two fields used by equals, so equal conditions
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + phoneCellMethod.hashCode();
        result = 31 * result + cellList.hashCode();
        return result;
    }

    /**
     * A search hits this condition through either its name or its pattern list.
     */
    @Override
    public boolean matches(StringMatcher matcher) {
        return matcher.matches(getName(), cellList);
    }

    /**
     * Adds the six CDMA variables set in onFinished to the set returned by the superclass.
     */
    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> requiredKeys = super.getVariables();
        requiredKeys.add(Variables.CDMA_CELL);
        requiredKeys.add(Variables.CDMA_BASE_STATION_ID);
        requiredKeys.add(Variables.CDMA_NETWORK_ID);
        requiredKeys.add(Variables.CDMA_SYSTEM_ID);
        requiredKeys.add(Variables.CDMA_LATITUDE);
        requiredKeys.add(Variables.CDMA_LONGITUDE);
        return requiredKeys;
    }

    /**
     * Coarse location is the only permission this method reports as required.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup content) {
        return new RequiredPermissions(Permission.ACCESS_COARSE_LOCATION);
    }
}
