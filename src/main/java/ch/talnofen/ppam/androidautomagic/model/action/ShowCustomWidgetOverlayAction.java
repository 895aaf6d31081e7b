/*
 * Shows a stored custom widget on screen as a floating overlay from a flow, and supplies the
 * matching editor, XML persistence, equality and widget-rename support. The fields hold the raw
 * editor text, which may contain variables. execute resolves that text on a background task and,
 * when the accessibility option is on, waits up to about five seconds for that service. When the
 * task finishes, it fills in any missing size from the stored widget, passes an OverlayInfo to the
 * overlay handler and reports back to the flow. createEditorView links the input widgets to one
 * another and to a live preview, and readEditorView copies them back into the fields;
 * usesWearDevice decides which extra XML tags and editor rows take part.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.CustomAppWidgetConfigureActivity;
import ch.talnofen.ppam.androidautomagic.OverlayInfo;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.WidgetOverlayHandler;
import ch.talnofen.ppam.androidautomagic.WidgetOverlayManager;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ActionDefinition;
import ch.talnofen.ppam.androidautomagic.model.AlignmentPosition;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.TipDialog;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.NumberFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action for showing custom widgets as overlay on the screen.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class ShowCustomWidgetOverlayAction extends Action implements ActionDefinition {

  /**
   * Each log call checks isLoggable first, so the LogFormatter message is only built when that
   * level is enabled.
   */
  private static final Logger logger = Logger.getLogger(ShowCustomWidgetOverlayAction.class.getName());

  /**
   * Only shown in the editor and only written to or read from XML when usesWearDevice returns
   * true, which it never does in this class.
   */
  protected String wearDevice = "";
  /**
   * Key under which the overlay handler stores the overlay; the hide button and showOverlay both
   * look the overlay up by this name.
   */
  protected String overlayName = "叠加层1";
  protected String widgetName = "";
  protected AlignmentPosition gravityType = AlignmentPosition.TOP_LEFT;
  /**
   * Empty width or height means "use the stored widget's size"; any other text is resolved as a
   * number and raised to at least 1 when the action runs.
   */
  protected String width = "";
  protected String height = "";
  /**
   * Offsets are kept as text so they can hold variables; they are resolved to doubles only at
   * execution or preview time.
   */
  protected String xOffset = "0";
  protected String yOffset = "0";
  protected boolean draggable = false;
  /**
   * Opacity text; the editor keeps a plain number in the range 0 to 1 and mirrors it on a seek bar
   * at 100 steps, so "0.35" matches progress 35.
   */
  protected String opacity = "1";
  protected boolean clickable = false;
  protected boolean stretchToFillArea = false;
  protected boolean showOnTop = true;
  protected boolean noPositionRestriction = false;
  protected boolean useAccessibilityService = false;
  /**
   * Pending delayed preview from previewOverlay; each new request removes the previous one from
   * the handler, so only the newest waiting preview runs.
   */
  private Runnable postponedRunnable;

  /**
   * Built from the current field values, so it changes whenever the fields are read back from the
   * editor or from XML.
   */
  @Override
  public String getDefaultName(Context context) {
    return buildDescription(context, wearDevice, overlayName, widgetName, gravityType, width, height);
  }

  /**
   * The size part appears only when both width and height are set: width "120" with height "80"
   * gives "(120*80)", while width "120" with an empty height gives "". The gravity label is looked
   * up under "GravityType." plus the enum name, the same prefix used to fill the spinner.
   */
  protected String buildDescription(final Context context, final String wearDevice, final String overlayName,
      final String widgetName, final AlignmentPosition gravityType, final String width, final String height) {
    String sizeString = "".equals(width) || "".equals(height) ? "" : "(" + width + "*" + height + ")";
    return context.getResources().getString(R.string.action_show_custom_widget_overlay_default_name,
        overlayName, widgetName, sizeString, LocalizedLabels.getLabel("GravityType." + gravityType.name()));
  }

  public String getOverlayName() {
    return overlayName;
  }

  /**
   * Every show, hide, preview and lookup call in this class goes through this method, so an
   * override replaces the handler for all of them.
   */
  protected WidgetOverlayHandler getOverlayService() {
    return WidgetOverlayManager.instance;
  }

  /**
   * Returns before the overlay is shown; the outcome reaches the flow later through exactly one
   * flow.actionFinished call in onFinished, with either null or the caught throwable.
   */
  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection,
      final FlowItem flowItem, final ExecutionContext executionContext) {

    final ActionManagerService service = executionContext.getActionManager();

    // The anonymous task keeps the resolved values in its own fields: prepare writes them on the
    // background thread, and onFinished reads them afterwards.
    new BackgroundTask2<Void>() {

      String resolvedWidgetName;
      double resolvedWidth;
      double resolvedHeight;
      double resolvedXOffset;
      double resolvedYOffset;
      double resolvedOpacity;

      // Resolves every configured string against the flow's variables, then checks the
      // accessibility-service conditions; an ActionException thrown here surfaces again through
      // getResult in onFinished.
      public Void prepare() {
        // resolve all variables
        resolvedWidgetName = VariableResolver.formatWithFlowContext(flowContext, widgetName);
        // The value -1 marks "no size given" and is replaced in onFinished. For example, "" gives
        // -1, "300" gives 300, and a variable that resolves to "0.5" gives 1 because of the
        // Math.max floor.
        resolvedWidth = "".equals(width) ? -1 : Math.max(1, Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, width)));
        resolvedHeight = "".equals(height) ? -1 : Math.max(1, Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, height)));
        resolvedXOffset = Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, xOffset));
        resolvedYOffset = Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, yOffset));
        resolvedOpacity = Values.asDouble(VariableResolver.formatWithFlowContext(flowContext, opacity));

        // The API level check comes before the waiting loop, so on older devices the action fails
        // at once instead of after sleeping.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && useAccessibilityService) {
          throw new ActionException(service.getString(R.string.option_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)"));
        }

        // Polls at most five times, one second apart, so the action waits roughly five seconds at
        // most. Sleeping is acceptable here because prepare runs off the caller's thread.
        if (useAccessibilityService && !AccessibilityService.isRunning()) {
          for (int i = 0; i < 5; i++) {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, LogFormatter.format(flow, ShowCustomWidgetOverlayAction.this) + " Accessibility service is not yet running, postponing action");
            }
            ThreadUtils.sleep(1000);
            if (AccessibilityService.isRunning()) {
              break;
            }
          }
          // Checked once more after the loop because the last sleep may end without the service
          // having started.
          if (!AccessibilityService.isRunning()) {
            throw new ActionException("Accessibility service is not running, please activate the service in the settings of Automagic");
          }
        }
        return null;
      }

      @Override
      protected void onFinished() {
        // Catching Throwable makes sure that failures from prepare, from the widget lookup and
        // from showOverlay all end in actionFinished, so the flow is never left waiting.
        try {
          // rethrows a failure of the background part
          getResult();

          // Same fallback as in doPreview, so the preview and the real overlay get the same size:
          // the stored widget's width if a widget with the resolved name exists, otherwise 200
          // (250 for height).
          if (resolvedWidth < 0) {
            Widget widget = executionContext.getActionManager().getWidgets().get(resolvedWidgetName);
            if (widget != null) {
              resolvedWidth = widget.getWidth();
            } else {
              resolvedWidth = 200;
            }
          }
          if (resolvedHeight < 0) {
            Widget widget = executionContext.getActionManager().getWidgets().get(resolvedWidgetName);
            if (widget != null) {
              resolvedHeight = widget.getHeight();
            } else {
              resolvedHeight = 250;
            }
          }

          // The handler gets the account "" and the configured overlay name; the last argument is
          // false here and true in doPreview, which separates real overlays from previews.
          getOverlayService().showOverlay(service, "", new OverlayInfo(overlayName, resolvedWidgetName, gravityType.getGravity(), resolvedWidth, resolvedHeight, resolvedXOffset, resolvedYOffset, draggable, resolvedOpacity, clickable, stretchToFillArea, showOnTop, noPositionRestriction, useAccessibilityService, false), null);
          // A null throwable tells the flow that the action succeeded.
          flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ShowCustomWidgetOverlayAction.this, null, executionContext);
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, ShowCustomWidgetOverlayAction.this) + " failed", t);
          }
          flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, ShowCustomWidgetOverlayAction.this, t, executionContext);
        }
      }

      @Override
      public Void doInBackground() {
        return prepare();
      }
    }.start();
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean includeVariables) throws IOException {
    // useDefaultName and name come from the base class; readXml reads them back under the same tag
    // names.
    xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

    xmlSerializer.startTag("", "name").text(name).endTag("", "name");

    // readXml dispatches by tag name, so it does not depend on this order. It does depend on these
    // exact names and on the same usesWearDevice conditions.
    if (usesWearDevice()) {
      xmlSerializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
    }
    xmlSerializer.startTag("", "overlayName").text(overlayName).endTag("", "overlayName");
    xmlSerializer.startTag("", "widgetName").text(widgetName).endTag("", "widgetName");
    xmlSerializer.startTag("", "width").text(width).endTag("", "width");
    xmlSerializer.startTag("", "height").text(height).endTag("", "height");
    // The enum constant's name is stored, and readXml turns it back with valueOf, so renaming an
    // AlignmentPosition constant breaks older saved data.
    xmlSerializer.startTag("", "gravityType").text(gravityType.name()).endTag("", "gravityType");
    xmlSerializer.startTag("", "xOffset").text(xOffset).endTag("", "xOffset");
    xmlSerializer.startTag("", "yOffset").text(yOffset).endTag("", "yOffset");
    xmlSerializer.startTag("", "draggable").text(String.valueOf(draggable)).endTag("", "draggable");
    xmlSerializer.startTag("", "opacity").text(String.valueOf(opacity)).endTag("", "opacity");
    xmlSerializer.startTag("", "clickable").text(String.valueOf(clickable)).endTag("", "clickable");
    xmlSerializer.startTag("", "stretchToFillArea").text(String.valueOf(stretchToFillArea)).endTag("", "stretchToFillArea");
    xmlSerializer.startTag("", "showOnTop").text(String.valueOf(showOnTop)).endTag("", "showOnTop");
    // These two options are left out for wear devices, and readXml ignores them in that case as
    // well.
    if (!usesWearDevice()) {
      xmlSerializer.startTag("", "noPositionRestriction").text(String.valueOf(noPositionRestriction)).endTag("", "noPositionRestriction");
    }
    if (!usesWearDevice()) {
      xmlSerializer.startTag("", "useAccessibilityService").text(String.valueOf(useAccessibilityService)).endTag("", "useAccessibilityService");
    }
  }

  /**
   * Reads until the closing "action" tag. The name of the last start tag is remembered and the
   * following text event is assigned to the matching field; unknown tags are skipped. An empty
   * element such as <width/> produces no text event, so that field keeps its current value.
   */
  @Override
  public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
    String currentName = null;
    int eventType;
    while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG) {
        currentName = xmlPullParser.getName();
      } else if (eventType == XmlPullParser.TEXT) {
        String text = xmlPullParser.getText();
        // Text that arrives after an end tag has no current name and is ignored, so whitespace
        // between elements never overwrites a field.
        if (currentName != null) {
          if ("useDefaultName".equals(currentName)) {
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(currentName)) {
            name = text;
          } else if (usesWearDevice() && "wearDevice".equals(currentName)) {
            wearDevice = text;
          } else if ("overlayName".equals(currentName)) {
            overlayName = text;
          } else if ("widgetName".equals(currentName)) {
            widgetName = text;
          } else if ("width".equals(currentName)) {
            width = text;
          } else if ("height".equals(currentName)) {
            height = text;
          } else if ("gravityType".equals(currentName)) {
            // Enum valueOf throws IllegalArgumentException for an unknown name, and that exception
            // leaves readXml unhandled.
            gravityType = AlignmentPosition.valueOf(text);
          } else if ("xOffset".equals(currentName)) {
            xOffset = text;
          } else if ("yOffset".equals(currentName)) {
            yOffset = text;
          } else if ("draggable".equals(currentName)) {
            draggable = Boolean.parseBoolean(text);
          } else if ("opacity".equals(currentName)) {
            opacity = text;
          } else if ("clickable".equals(currentName)) {
            clickable = Boolean.parseBoolean(text);
          } else if ("stretchToFillArea".equals(currentName)) {
            stretchToFillArea = Boolean.parseBoolean(text);
          } else if ("showOnTop".equals(currentName)) {
            showOnTop = Boolean.parseBoolean(text);
          } else if (!usesWearDevice() && "useAccessibilityService".equals(currentName)) {
            useAccessibilityService = Boolean.parseBoolean(text);
          } else if (!usesWearDevice() && "noPositionRestriction".equals(currentName)) {
            noPositionRestriction = Boolean.parseBoolean(text);
          }
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        // Stops at the end of this action's element, leaving the parser there for the caller;
        // without the return the loop would run to the end of the document and absorb later
        // elements.
        if ("action".equals(xmlPullParser.getName())) {
          return;
        }
        // Clearing the name here is what keeps the text between closing and opening tags from
        // being applied to the previous field.
        currentName = null;
      }
    }
  }

  /**
   * Builds the editor in three steps: first it fills the inputs with defaults (for a new action)
   * or with the values of the given action, then it attaches listeners, then it sets the initial
   * default name. The text watchers are added after the initial setText calls, so filling the
   * inputs does not trigger them.
   */
  @Override
  public void createEditorView(final ActionActivity activity, final ViewGroup rootView, ActionConfig actionConfig) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_show_custom_widget_overlay, rootView);

    // The wear device row is visible only when usesWearDevice returns true.
    rootView.findViewById(R.id.wear_device_linear_layout).setVisibility(usesWearDevice() ? View.VISIBLE : View.GONE);
    final EditText wearDeviceEditText = (EditText) rootView.findViewById(R.id.wear_device_edit_text);
    wearDeviceEditText.setHint(R.string.all_wear_devices);
    Button wearDevicePickerButton = (Button) rootView.findViewById(R.id.wear_device_picker_button);

    final AutoCompleteTextView overlayNameEditText = (AutoCompleteTextView) rootView.findViewById(R.id.overlay_name_edit_text);
    final Button hideOverlayButton = (Button) rootView.findViewById(R.id.hide_overlay_button);
    final EditText widgetNameEditText = (EditText) rootView.findViewById(R.id.widget_name_edit_text);
    Button widgetNamePickerButton = (Button) rootView.findViewById(R.id.widget_name_picker_button);
    final EditText widthEditText = (EditText) rootView.findViewById(R.id.width_edit_text);
    final EditText heightEditText = (EditText) rootView.findViewById(R.id.height_edit_text);
    final Spinner gravitySpinner = (Spinner) rootView.findViewById(R.id.gravity_type_spinner);
    //noinspection unchecked
    SpinnerUtils.populateEnumSpinner(activity, gravitySpinner, "GravityType.", AlignmentPosition.class);

    final EditText xOffsetEditText = (EditText) rootView.findViewById(R.id.x_offset_edit_text);
    final EditText yOffsetEditText = (EditText) rootView.findViewById(R.id.y_offset_edit_text);
    final CheckBox draggableCheckBox = (CheckBox) rootView.findViewById(R.id.draggable_check_box);

    final EditText opacityEditText = (EditText) rootView.findViewById(R.id.opacity_edit_text);
    final SeekBar opacitySeekBar = (SeekBar) rootView.findViewById(R.id.opacity_seek_bar);

    final CheckBox clickableCheckBox = (CheckBox) rootView.findViewById(R.id.clickable_check_box);
    final CheckBox stretchToFillAreaCheckBox = (CheckBox) rootView.findViewById(R.id.stretch_to_fill_area_check_box);
    final CheckBox showOnTopCheckBox = (CheckBox) rootView.findViewById(R.id.show_on_top_check_box);
    final CheckBox noPositionRestrictionCheckBox = (CheckBox) rootView.findViewById(R.id.no_position_restriction_check_box);
    final CheckBox useAccessibilityServiceCheckBox = (CheckBox) rootView.findViewById(R.id.use_accessibility_service_check_box);

    final ToggleButton previewToggleButton = (ToggleButton) rootView.findViewById(R.id.preview_toggle_button);

    // Hides the two options that writeXml and readXml also skip for wear devices.
    if (usesWearDevice()) {
      useAccessibilityServiceCheckBox.setVisibility(View.GONE);
      noPositionRestrictionCheckBox.setVisibility(View.GONE);
    }

    // When the given config is not of this type, the editor is for a new action and gets default
    // values.
    if (!(actionConfig instanceof ShowCustomWidgetOverlayAction)) {
      wearDeviceEditText.setText("");

      // Collects the overlay names of every existing action of this type; they feed both the
      // unused default name and the autocomplete list.
      HashSet<String> actionConfigOverlayNames = new HashSet<>();
      for (ActionConfig otherActionConfig : activity.getActionManagerService().getActions().values()) {
        if (otherActionConfig instanceof ShowCustomWidgetOverlayAction) {
          actionConfigOverlayNames.add(((ShowCustomWidgetOverlayAction) otherActionConfig).overlayName);
        }
      }
      // Picks the first "Overlay N" not yet in use, for N from 1 to 99. With "Overlay 1" and
      // "Overlay 2" taken, the result is "Overlay 3"; if all 99 are taken, the loop ends at 100
      // and the name falls back to "Overlay 1".
      int i = 1;
      for (; i < 100; i++) {
        if (!actionConfigOverlayNames.contains("Overlay " + i)) {
          break;
        }
      }
      if (i >= 100) {
        i = 1;
      }
      overlayNameEditText.setText("Overlay " + i);
      // The HashSet removes duplicate names and the TreeSet sorts them; suggestions are only
      // installed in this new-action branch.
      overlayNameEditText.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(new TreeSet<>(actionConfigOverlayNames))));
      widgetNameEditText.setText("");
      widthEditText.setText("");
      heightEditText.setText("");
      gravitySpinner.setSelection(AlignmentPosition.TOP_LEFT.ordinal());
      xOffsetEditText.setText("0");
      yOffsetEditText.setText("0");
      draggableCheckBox.setChecked(false);
      // Text and seek bar are set together so they agree from the start: 1.00 corresponds to
      // progress 100.
      opacityEditText.setText("1.00");
      opacitySeekBar.setProgress(100);
      clickableCheckBox.setChecked(false);
      stretchToFillAreaCheckBox.setChecked(false);
      showOnTopCheckBox.setChecked(true);
      noPositionRestrictionCheckBox.setChecked(false);
      useAccessibilityServiceCheckBox.setChecked(false);
    } else {
      ShowCustomWidgetOverlayAction scwoa = (ShowCustomWidgetOverlayAction) actionConfig;
      wearDeviceEditText.setText(scwoa.wearDevice);
      overlayNameEditText.setText(scwoa.overlayName);
      widgetNameEditText.setText(scwoa.widgetName);
      widthEditText.setText(scwoa.width);
      heightEditText.setText(scwoa.height);
      gravitySpinner.setSelection(scwoa.gravityType.ordinal());
      xOffsetEditText.setText(scwoa.xOffset);
      yOffsetEditText.setText(scwoa.yOffset);
      draggableCheckBox.setChecked(scwoa.draggable);
      opacityEditText.setText(scwoa.opacity);
      // A plain number syncs the seek bar and is normalised to two decimals, for example "0.5"
      // becomes progress 50 and text "0.50". Text that cannot be parsed counts as 1. Text with a
      // placeholder is left as typed, and the seek bar keeps its layout value.
      if (!VariableResolver.containsPlaceholder(scwoa.opacity)) {
        double currentOpacity = EditTextValidator.parseDoubleOrDefault(scwoa.opacity, 1);
        opacitySeekBar.setProgress((int) Math.round(currentOpacity * 100));
        opacityEditText.setText(NumberFormatter.formatTwoDecimals(currentOpacity));
      }
      clickableCheckBox.setChecked(scwoa.clickable);
      stretchToFillAreaCheckBox.setChecked(scwoa.stretchToFillArea);
      showOnTopCheckBox.setChecked(scwoa.showOnTop);
      noPositionRestrictionCheckBox.setChecked(scwoa.noPositionRestriction);
      useAccessibilityServiceCheckBox.setChecked(scwoa.useAccessibilityService);
    }

    // Shows the hide button only when an overlay with the entered name is currently registered
    // with the handler.
    updateHideButton(activity, wearDeviceEditText, overlayNameEditText, hideOverlayButton);

    ScriptHelper.attach(activity, wearDeviceEditText);
    ScriptHelper.attach(activity, widgetNameEditText);
    ScriptHelper.attach(activity, widthEditText);
    ScriptHelper.attach(activity, heightEditText);
    ScriptHelper.attach(activity, xOffsetEditText);
    ScriptHelper.attach(activity, yOffsetEditText);

    // The picker opens with the current text as its selection and writes the chosen device back
    // into the field.
    wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        WearDeviceChooser.pickWearDevice(activity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
          @Override
          public void onItemChosen(String item) {
            wearDeviceEditText.setText(item);
          }
        });
      }
    });

    // Only the default name depends on this field, so its watcher does nothing else.
    wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildDescription(activity, wearDeviceEditText.getText().toString(), overlayNameEditText.getText().toString(), widgetNameEditText.getText().toString(), AlignmentPosition.values()[gravitySpinner.getSelectedItemPosition()], widthEditText.getText().toString(), heightEditText.getText().toString()));
      }
    });

    // Shared by six inputs. It refreshes the hide button and the default name, and checks the
    // numbers: width and height must be at least 1 unless empty, and offsets may be any double.
    // When the preview is on, it clears the old preview and draws a new one from the current
    // inputs.
    final SimpleTextWatcher overlayWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(final Editable s) {
        updateHideButton(activity, wearDeviceEditText, overlayNameEditText, hideOverlayButton);

        activity.setDefaultName(buildDescription(activity, wearDeviceEditText.getText().toString(), overlayNameEditText.getText().toString(), widgetNameEditText.getText().toString(), AlignmentPosition.values()[gravitySpinner.getSelectedItemPosition()], widthEditText.getText().toString(), heightEditText.getText().toString()));
        if (!"".equals(widthEditText.getText().toString())) {
          EditTextValidator.validateDoubleText(widthEditText, 1, Double.MAX_VALUE, true);
        }
        if (!"".equals(heightEditText.getText().toString())) {
          EditTextValidator.validateDoubleText(heightEditText, 1, Double.MAX_VALUE, true);
        }
        EditTextValidator.validateDoubleText(xOffsetEditText, -Double.MAX_VALUE, Double.MAX_VALUE, true);
        EditTextValidator.validateDoubleText(yOffsetEditText, -Double.MAX_VALUE, Double.MAX_VALUE, true);

        if (previewToggleButton.isChecked()) {
          getOverlayService().clearPreviews(activity);
          previewOverlay(previewToggleButton, wearDeviceEditText, widthEditText, heightEditText, xOffsetEditText, yOffsetEditText, activity, widgetNameEditText, opacityEditText, gravitySpinner, stretchToFillAreaCheckBox, showOnTopCheckBox, noPositionRestrictionCheckBox, useAccessibilityServiceCheckBox);
        }
      }
    };
    // Removes the overlay whose name is in the field from the handler, then updates the button,
    // which hides it once the overlay is gone.
    hideOverlayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        refreshPreview(activity, wearDeviceEditText, overlayNameEditText, hideOverlayButton);
      }
    });

    overlayNameEditText.addTextChangedListener(overlayWatcher);
    widgetNameEditText.addTextChangedListener(overlayWatcher);
    widthEditText.addTextChangedListener(overlayWatcher);
    heightEditText.addTextChangedListener(overlayWatcher);
    xOffsetEditText.addTextChangedListener(overlayWatcher);
    yOffsetEditText.addTextChangedListener(overlayWatcher);

    // A one-element array, so the anonymous listeners can change the flag. It stops the seek bar
    // and the text field from updating each other in a loop.
    final boolean[] changingOpacityTextFlag = new boolean[]{false};
    final SeekBar.OnSeekBarChangeListener opacityChangeListener = new SeekBarChangeAdapter() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user rewrite the text. For example, dragging to 40 sets the flag,
        // writes "0.40" and clears any error; the text watcher sees the flag and does not move the
        // bar again. Text that holds a placeholder is never overwritten.
        if (fromUser) {
          if (!VariableResolver.containsPlaceholder(opacityEditText.getText().toString())) {
            if (!changingOpacityTextFlag[0]) {
              changingOpacityTextFlag[0] = true;
              opacityEditText.setText(NumberFormatter.formatTwoDecimals((double) progress / 100));
              opacityEditText.setError(null);
              changingOpacityTextFlag[0] = false;
            }
          }
        }
        // Redraws on every progress change, including those set from the text watcher, but without
        // clearing previews first as the other watchers do.
        if (previewToggleButton.isChecked()) {
          previewOverlay(previewToggleButton, wearDeviceEditText, widthEditText, heightEditText, xOffsetEditText, yOffsetEditText, activity, widgetNameEditText, opacityEditText, gravitySpinner, stretchToFillAreaCheckBox, showOnTopCheckBox, noPositionRestrictionCheckBox, useAccessibilityServiceCheckBox);
        }
      }
    };
    opacitySeekBar.setOnSeekBarChangeListener(opacityChangeListener);
    ScriptHelper.attach(activity, opacityEditText);
    // Typed text is checked against the range 0 to 1 with a default of 1, and the result is
    // applied to the bar: "0.25" gives progress 25. The flag keeps the resulting setProgress,
    // which arrives with fromUser false, from writing the text again.
    opacityEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        if (!changingOpacityTextFlag[0]) {
          changingOpacityTextFlag[0] = true;
          String v = EditTextValidator.validateDoubleField(opacityEditText, 0, 1, 1, true);
          opacitySeekBar.setProgress((int) Math.round(EditTextValidator.parseDoubleOrDefault(v, 1) * 100));
          changingOpacityTextFlag[0] = false;
        }
        // Runs even while the flag is set, so the bar's enabled state always follows the latest
        // text.
        updateSeekBarEnabled(opacityEditText, opacitySeekBar);
      }
    });

    // The warning appears only when the box is being checked; the string key lets the user turn it
    // off for later edits.
    clickableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          TipDialog.showTipDialog(activity, R.string.warning_title, R.string.warning_clickable_overlay_covers_other_elements, "dont_show_again_warning_clickable_overlay", null);
        }
      }
    });

    // Stretching and show-on-top change how the overlay is drawn, so both listeners refresh the
    // hide button and redraw the preview if it is on.
    final CompoundButton.OnCheckedChangeListener stretchToFillAreaCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateHideButton(activity, wearDeviceEditText, overlayNameEditText, hideOverlayButton);
        if (previewToggleButton.isChecked()) {
          previewOverlay(previewToggleButton, wearDeviceEditText, widthEditText, heightEditText, xOffsetEditText, yOffsetEditText, activity, widgetNameEditText, opacityEditText, gravitySpinner, stretchToFillAreaCheckBox, showOnTopCheckBox, noPositionRestrictionCheckBox, useAccessibilityServiceCheckBox);
        }
      }
    };
    stretchToFillAreaCheckBox.setOnCheckedChangeListener(stretchToFillAreaCheckBoxListener);

    final CompoundButton.OnCheckedChangeListener showOnTopCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateHideButton(activity, wearDeviceEditText, overlayNameEditText, hideOverlayButton);
        if (previewToggleButton.isChecked()) {
          previewOverlay(previewToggleButton, wearDeviceEditText, widthEditText, heightEditText, xOffsetEditText, yOffsetEditText, activity, widgetNameEditText, opacityEditText, gravitySpinner, stretchToFillAreaCheckBox, showOnTopCheckBox, noPositionRestrictionCheckBox, useAccessibilityServiceCheckBox);
        }
      }
    };
    showOnTopCheckBox.setOnCheckedChangeListener(showOnTopCheckBoxListener);

    // Gravity changes the default name and the position, so the old preview is cleared before a
    // new one is drawn.
    gravitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateHideButton(activity, wearDeviceEditText, overlayNameEditText, hideOverlayButton);
        activity.setDefaultName(buildDescription(activity, wearDeviceEditText.getText().toString(), overlayNameEditText.getText().toString(), widgetNameEditText.getText().toString(), AlignmentPosition.values()[gravitySpinner.getSelectedItemPosition()], widthEditText.getText().toString(), heightEditText.getText().toString()));
        if (previewToggleButton.isChecked()) {
          getOverlayService().clearPreviews(activity);
          previewOverlay(previewToggleButton, wearDeviceEditText, widthEditText, heightEditText, xOffsetEditText, yOffsetEditText, activity, widgetNameEditText, opacityEditText, gravitySpinner, stretchToFillAreaCheckBox, showOnTopCheckBox, noPositionRestrictionCheckBox, useAccessibilityServiceCheckBox);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // ignore
      }
    });

    // Opens the widget configuration screen in a mode that only picks a name; request code 9 is
    // the one onActivityResult checks for.
    widgetNamePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, CustomAppWidgetConfigureActivity.class);
        intent.putExtra("pick_widget_name_only", true);
        ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
      }
    });

    // Uses the same RequiredPermissions as getRequiredPermissions. If they are missing, the toggle
    // is switched back off. Switching it on shows a tip and then draws the preview in the
    // callback, whatever the accepted flag says; switching it off clears all previews.
    previewToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (PermissionUtils.hasRequiredPermissions(activity, new RequiredPermissions(false, true, new Permission[0]))) {
          if (isChecked) {
            TipDialog.showTipDialog(activity, R.string.tip_title, R.string.tip_overlay_preview_message, "dont_show_again_tip_show_overlay_preview", new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean accepted) {
                doPreview(previewToggleButton, wearDeviceEditText, widthEditText, heightEditText, xOffsetEditText, yOffsetEditText, activity, widgetNameEditText, opacityEditText, gravitySpinner, stretchToFillAreaCheckBox, showOnTopCheckBox, noPositionRestrictionCheckBox, useAccessibilityServiceCheckBox);
              }
            });
          } else {
            getOverlayService().clearPreviews(activity);
          }
        } else {
          previewToggleButton.setChecked(false);
        }
      }
    });

    {
      // Computed last, once every input holds its starting value, so the activity's default name
      // matches the editor from the start.
      String description = buildDescription(activity, wearDeviceEditText.getText().toString(), overlayNameEditText.getText().toString(), widgetNameEditText.getText().toString(), AlignmentPosition.values()[gravitySpinner.getSelectedItemPosition()], widthEditText.getText().toString(), heightEditText.getText().toString());
      activity.setDefaultName(description);
    }
  }

  /**
   * Hides the overlay named in the field under account "" and then updates the button to match.
   */
  protected void refreshPreview(final ActionActivity activity, final EditText wearDeviceEditText, final AutoCompleteTextView overlayNameEditText, final Button hideOverlayButton) {
    getOverlayService().hideOverlay(activity.getActionManagerService(), "", overlayNameEditText.getText().toString());
    updateHideButton(activity, wearDeviceEditText, overlayNameEditText, hideOverlayButton);
  }

  /**
   * Draws at once if the handler is available. Otherwise it cancels any pending attempt and
   * schedules one 500 ms later on the application handler, so a burst of edits leads to a single
   * delayed draw; that delayed draw calls doPreview without checking availability again.
   */
  private void previewOverlay(final ToggleButton previewToggleButton, final EditText wearDeviceEditText, final EditText widthEditText, final EditText heightEditText, final EditText xOffsetEditText, final EditText yOffsetEditText, final ActionActivity activity, final EditText widgetNameEditText, final EditText opacityEditText, final Spinner gravitySpinner, final CheckBox stretchToFillAreaCheckBox, final CheckBox showOnTopCheckBox, final CheckBox noPositionRestrictionCheckBox, final CheckBox useAccessibilityServiceCheckBox) {
    if (getOverlayService().isAvailable()) {
      doPreview(previewToggleButton, wearDeviceEditText, widthEditText, heightEditText, xOffsetEditText, yOffsetEditText, activity, widgetNameEditText, opacityEditText, gravitySpinner, stretchToFillAreaCheckBox, showOnTopCheckBox, noPositionRestrictionCheckBox, useAccessibilityServiceCheckBox);
    } else {
      if (postponedRunnable != null) {
        AutomagicApplication.handler.removeCallbacks(postponedRunnable);
      }
      postponedRunnable = new Runnable() {
        @Override
        public void run() {
          doPreview(previewToggleButton, wearDeviceEditText, widthEditText, heightEditText, xOffsetEditText, yOffsetEditText, activity, widgetNameEditText, opacityEditText, gravitySpinner, stretchToFillAreaCheckBox, showOnTopCheckBox, noPositionRestrictionCheckBox, useAccessibilityServiceCheckBox);
        }
      };
      AutomagicApplication.handler.postDelayed(postponedRunnable, 500);
    }
  }

  /**
   * Draws the preview straight from the editor text. It refuses with a toast and switches the
   * toggle off when a numeric or wear field contains a variable; switching off fires the toggle
   * listener, which clears previews. Sizes use the same -1, 200 and 250 rules as execute, and
   * opacity is read within 0 to 1 with a default of 1. Draggable and clickable are always false
   * here. Any exception, such as text that is not a number, is only logged, and the toggle stays
   * on.
   */
  private void doPreview(final ToggleButton previewToggleButton, final EditText wearDeviceEditText, final EditText widthEditText, final EditText heightEditText, final EditText xOffsetEditText, final EditText yOffsetEditText, final ActionActivity activity, final EditText widgetNameEditText, final EditText opacityEditText, final Spinner gravitySpinner, final CheckBox stretchToFillAreaCheckBox, final CheckBox showOnTopCheckBox, final CheckBox noPositionRestrictionCheckBox, final CheckBox useAccessibilityServiceCheckBox) {
    try {
      if (VariableResolver.containsPlaceholder(wearDeviceEditText.getText().toString())
          || VariableResolver.containsPlaceholder(widthEditText.getText().toString())
          || VariableResolver.containsPlaceholder(heightEditText.getText().toString())
          || VariableResolver.containsPlaceholder(xOffsetEditText.getText().toString())
          || VariableResolver.containsPlaceholder(yOffsetEditText.getText().toString())
          || VariableResolver.containsPlaceholder(opacityEditText.getText().toString())) {
        Toast.makeText(activity, R.string.no_preview_when_variables_are_used_message, Toast.LENGTH_LONG).show();
        previewToggleButton.setChecked(false);
        return;
      }

      String resolvedWidgetName = widgetNameEditText.getText().toString();
      double resolvedWidth = "".equals(widthEditText.getText().toString()) ? -1 : Math.max(1, Values.asDouble(widthEditText.getText().toString()));
      double resolvedHeight = "".equals(heightEditText.getText().toString()) ? -1 : Math.max(1, Values.asDouble(heightEditText.getText().toString()));
      double resolvedXOffset = Values.asDouble(xOffsetEditText.getText().toString());
      double resolvedYOffset = Values.asDouble(yOffsetEditText.getText().toString());
      double resolvedOpacity = EditTextValidator.readDoubleInRange(opacityEditText, 0, 1, 1);

      if (resolvedWidth < 0) {
        Widget widget = activity.getActionManagerService().getWidgets().get(resolvedWidgetName);
        if (widget != null) {
          resolvedWidth = widget.getWidth();
        } else {
          resolvedWidth = 200;
        }
      }
      if (resolvedHeight < 0) {
        Widget widget = activity.getActionManagerService().getWidgets().get(resolvedWidgetName);
        if (widget != null) {
          resolvedHeight = widget.getHeight();
        } else {
          resolvedHeight = 250;
        }
      }

      // Relies on the spinner following enum order, as set up when the spinner was filled.
      AlignmentPosition gt = AlignmentPosition.values()[gravitySpinner.getSelectedItemPosition()];

      // The fixed name "$$$preview$$$" and the trailing true mark this as a preview, separate from
      // any overlay the action names.
      showPreview(activity, wearDeviceEditText, new OverlayInfo("$$$preview$$$", resolvedWidgetName, gt.getGravity(), resolvedWidth, resolvedHeight, resolvedXOffset, resolvedYOffset, false, resolvedOpacity, false, stretchToFillAreaCheckBox.isChecked(), showOnTopCheckBox.isChecked(), noPositionRestrictionCheckBox.isChecked(), useAccessibilityServiceCheckBox.isChecked(), true));
    } catch (Exception e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "Could not display preview", e);
      }
    }
  }

  /**
   * Sends the preview through the same showOverlay call as execute, with account "" and the
   * editor's action manager service as context.
   */
  protected void showPreview(ActionActivity activity, EditText wearDeviceEditText, OverlayInfo overlayInfo) {
    getOverlayService().showOverlay(activity.getActionManagerService(), "", overlayInfo, null);
  }

  /**
   * Also used by refreshPreview and resetPreviewToggle, so every path decides the button's
   * visibility the same way: whether the handler holds an overlay under account "" with the
   * entered name.
   */
  protected void updateHideButton(final ActionActivity activity, final EditText wearDeviceEditText, final EditText overlayNameEditText, final Button hideOverlayButton) {
    hideOverlayButton.setVisibility(getOverlayService().hasOverlay("", overlayNameEditText.getText().toString()) ? View.VISIBLE : View.GONE);
  }

  /**
   * Uses a simple check for "{" rather than containsPlaceholder, so any text containing a brace
   * disables the bar.
   */
  private void updateSeekBarEnabled(final EditText opacityEditText, final SeekBar opacitySeekBar) {
    opacitySeekBar.setEnabled(!opacityEditText.getText().toString().contains("{"));
  }

  /**
   * Clears every preview left on screen whenever the action's editor screen is shown.
   */
  public void onActivityShown(ActionActivity activity, LinearLayout rootView) {
    getOverlayService().clearPreviews(activity.getActionManagerService());
  }

  /**
   * Switching the toggle off, if it was on, runs its listener, which clears previews when the
   * permissions are present; the hide button is updated first.
   */
  public void resetPreviewToggle(ActionActivity activity, LinearLayout rootView) {
    final EditText wearDeviceEditText = (EditText) rootView.findViewById(R.id.wear_device_edit_text);
    final AutoCompleteTextView overlayNameEditText = (AutoCompleteTextView) rootView.findViewById(R.id.overlay_name_edit_text);
    final Button hideOverlayButton = (Button) rootView.findViewById(R.id.hide_overlay_button);
    updateHideButton(activity, wearDeviceEditText, overlayNameEditText, hideOverlayButton);
    ((ToggleButton) rootView.findViewById(R.id.preview_toggle_button)).setChecked(false);
  }

  /**
   * Handles only a successful result for request code 9. A null intent or a missing "widget_name"
   * extra leaves the field unchanged; setting the text fires overlayWatcher, which updates the
   * default name and any active preview.
   */
  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup rootView, int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && requestCode == 9) {
      if (data != null) {
        String widgetName = data.getStringExtra("widget_name");
        if (widgetName != null) {
          final EditText widgetNameEditText = (EditText) rootView.findViewById(R.id.widget_name_edit_text);
          widgetNameEditText.setText(widgetName);
          widgetNameEditText.requestFocus();
        }
      }
    }
  }

  /**
   * Copies each input into its field as typed, without checking it; opacity is kept even if it is
   * out of range or holds a variable, and the checks happen later in execute. Gravity is taken
   * from the spinner position by enum order.
   */
  @Override
  public void readEditorView(ViewGroup rootView) {
    EditText wearDeviceEditText = (EditText) rootView.findViewById(R.id.wear_device_edit_text);
    wearDevice = wearDeviceEditText.getText().toString();

    AutoCompleteTextView overlayNameEditText = (AutoCompleteTextView) rootView.findViewById(R.id.overlay_name_edit_text);
    overlayName = overlayNameEditText.getText().toString();
    EditText widgetNameEditText = (EditText) rootView.findViewById(R.id.widget_name_edit_text);
    widgetName = widgetNameEditText.getText().toString();
    EditText widthEditText = (EditText) rootView.findViewById(R.id.width_edit_text);
    width = widthEditText.getText().toString();
    EditText heightEditText = (EditText) rootView.findViewById(R.id.height_edit_text);
    height = heightEditText.getText().toString();
    Spinner gravitySpinner = (Spinner) rootView.findViewById(R.id.gravity_type_spinner);
    gravityType = AlignmentPosition.values()[gravitySpinner.getSelectedItemPosition()];
    EditText xOffsetEditText = (EditText) rootView.findViewById(R.id.x_offset_edit_text);
    xOffset = xOffsetEditText.getText().toString();
    EditText yOffsetEditText = (EditText) rootView.findViewById(R.id.y_offset_edit_text);
    yOffset = yOffsetEditText.getText().toString();
    CheckBox draggableCheckBox = (CheckBox) rootView.findViewById(R.id.draggable_check_box);
    draggable = draggableCheckBox.isChecked();

    EditText opacityEditText = (EditText) rootView.findViewById(R.id.opacity_edit_text);
    opacity = opacityEditText.getText().toString();

    final CheckBox clickableCheckBox = (CheckBox) rootView.findViewById(R.id.clickable_check_box);
    clickable = clickableCheckBox.isChecked();

    final CheckBox stretchToFillAreaCheckBox = (CheckBox) rootView.findViewById(R.id.stretch_to_fill_area_check_box);
    stretchToFillArea = stretchToFillAreaCheckBox.isChecked();

    final CheckBox useAccessibilityServiceCheckBox = (CheckBox) rootView.findViewById(R.id.use_accessibility_service_check_box);
    useAccessibilityService = useAccessibilityServiceCheckBox.isChecked();

    final CheckBox showOnTopCheckBox = (CheckBox) rootView.findViewById(R.id.show_on_top_check_box);
    showOnTop = showOnTopCheckBox.isChecked();

    final CheckBox noPositionRestrictionCheckBox = (CheckBox) rootView.findViewById(R.id.no_position_restriction_check_box);
    noPositionRestriction = noPositionRestrictionCheckBox.isChecked();
  }

  /**
   * Compares the base class state and every configured field; the resolved values and
   * postponedRunnable play no part. The string fields are compared with equals on this object's
   * values, so they must not be null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    ShowCustomWidgetOverlayAction that = (ShowCustomWidgetOverlayAction) o;

    if (draggable != that.draggable) return false;
    if (clickable != that.clickable) return false;
    if (stretchToFillArea != that.stretchToFillArea) return false;
    if (showOnTop != that.showOnTop) return false;
    if (noPositionRestriction != that.noPositionRestriction) return false;
    if (useAccessibilityService != that.useAccessibilityService) return false;
    if (!wearDevice.equals(that.wearDevice)) return false;
    if (!overlayName.equals(that.overlayName)) return false;
    if (!widgetName.equals(that.widgetName)) return false;
    if (gravityType != that.gravityType) return false;
    if (!width.equals(that.width)) return false;
    if (!height.equals(that.height)) return false;
    if (!xOffset.equals(that.xOffset)) return false;
    if (!yOffset.equals(that.yOffset)) return false;
    return opacity.equals(that.opacity);
  }

  /**
   * Uses the same fields as equals, so equal actions always have equal hash codes.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + wearDevice.hashCode();
    result = 31 * result + overlayName.hashCode();
    result = 31 * result + widgetName.hashCode();
    result = 31 * result + gravityType.hashCode();
    result = 31 * result + width.hashCode();
    result = 31 * result + height.hashCode();
    result = 31 * result + xOffset.hashCode();
    result = 31 * result + yOffset.hashCode();
    result = 31 * result + (draggable ? 1 : 0);
    result = 31 * result + opacity.hashCode();
    result = 31 * result + (clickable ? 1 : 0);
    result = 31 * result + (stretchToFillArea ? 1 : 0);
    result = 31 * result + (showOnTop ? 1 : 0);
    result = 31 * result + (noPositionRestriction ? 1 : 0);
    result = 31 * result + (useAccessibilityService ? 1 : 0);
    return result;
  }

  /**
   * Only the name and the text fields take part in filtering; gravity, opacity and the boolean
   * options are not searched.
   */
  @Override
  public boolean matchesFilter(StringMatcher filter) {
    return filter.matches(getName(), overlayName, widgetName, width, height, xOffset, yOffset);
  }

  /**
   * When this action uses the widget being renamed, returns a copy that points at the new widget
   * name and null otherwise. A default name is rebuilt so that it shows the new widget name, while
   * a custom name is kept.
   */
  @Override
  public ActionDefinition create(ActionManagerService actionManager, String origWidgetName, String newWidgetName) {
    if (widgetName.equals(origWidgetName)) {
      ShowCustomWidgetOverlayAction a = new ShowCustomWidgetOverlayAction();
      a.wearDevice = wearDevice;
      a.widgetName = newWidgetName;
      a.overlayName = overlayName;
      a.gravityType = gravityType;
      a.width = width;
      a.height = height;
      a.xOffset = xOffset;
      a.yOffset = yOffset;
      a.draggable = draggable;
      a.opacity = opacity;
      a.clickable = clickable;
      a.stretchToFillArea = stretchToFillArea;
      a.showOnTop = showOnTop;
      a.noPositionRestriction = noPositionRestriction;
      a.useAccessibilityService = useAccessibilityService;
      if (isUseDefaultName()) {
        a.setUseDefaultName(true);
        a.setName(a.getDefaultName(actionManager));
      } else {
        a.setUseDefaultName(false);
        a.setName(getName());
      }
      return a;
    } else {
      return null;
    }
  }

  /**
   * Uses the same condition as create, so create returns non-null exactly when this returns true.
   */
  @Override
  public boolean isSupported(ActionManagerService actionManager, String origWidgetName) {
    return widgetName.equals(origWidgetName);
  }

  /**
   * The same permission set that the preview toggle checks before drawing.
   */
  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
    return new RequiredPermissions(false, true, new Permission[0]);
  }

  /**
   * Decides whether the wear device row, the wear XML tag and the two options excluded for wear
   * take part; it is false here, so the wear parts stay hidden and the two options stay active.
   */
  protected boolean usesWearDevice() {
    return false;
  }
}
