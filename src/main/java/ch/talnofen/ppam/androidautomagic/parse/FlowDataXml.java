/*
 * Writes the triggers, conditions, actions, flows and, for partial exports, widgets of
 * ActionManagerService as XML under a data root, and reads them back. Each element carries a type
 * key from ComponentRegistry, and the component writes and reads its own body. Reading walks the
 * pull parser in document order and hands each start tag to a reader that instantiates the
 * registered class and registers the result. One ImportState per parse reaches every readXml call.
 * Its flags select either a full load, which throws on unknown types, or a merge import, which
 * records unknown types, duplicates and renames in an ImportResult.
 */
package ch.talnofen.ppam.androidautomagic.parse;

import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.ActionPlugin;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSystemSettingAction;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.condition.DoNothingCondition;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget.ClickableAction;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget.ClickableActions;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.ppam.androidautomagic.util.NameComparator;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.XmlParserUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class FlowDataXml {

  private static final Logger logger = Logger.getLogger(FlowDataXml.class.getName());

  private FlowDataXml() {
  }

  /**
   * Writes every registered trigger, condition, action and flow with inFlow false. Each group is
   * sorted by NameComparator, so two exports of the same data list their elements in the same
   * order. Flows come last, so when the file is read back, all other components are registered
   * before any flow element is parsed.
   */
  public static void exportData(ActionManagerService actionManagerService, OutputStream outputStream) throws IOException {
    XmlSerializer serializer = new IndentedXmlSerializer();
    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    serializer.setOutput(outputStream, "UTF-8");
    serializer.startDocument("UTF-8", true);
    serializer.startTag("", "data");
    // The readers read this version attribute back only to log it.
    serializer.attribute("", "version", "1.38.0");

    // The map values are copied into lists because Collections.sort needs a mutable List.
    List<Trigger2> triggers = new ArrayList<Trigger2>(actionManagerService.getTriggers().values());
    Collections.sort(triggers, new NameComparator());
    List<Condition2> conditions = new ArrayList<Condition2>(actionManagerService.getConditions().values());
    Collections.sort(conditions, new NameComparator());
    List<ActionConfig> actions = new ArrayList<ActionConfig>(actionManagerService.getActions().values());
    Collections.sort(actions, new NameComparator());
    List<Flow> flows = new ArrayList<Flow>(actionManagerService.getFlows().values());
    Collections.sort(flows, new NameComparator());

    for (Trigger2 trigger : triggers) {
      writeTrigger(actionManagerService, serializer, trigger, false);
    }

    for (Condition2 condition : conditions) {
      writeCondition(actionManagerService, serializer, condition, false);
    }

    for (ActionConfig action : actions) {
      writeAction(actionManagerService, serializer, action, false);
    }

    for (Flow flow : flows) {
      writeFlow(actionManagerService, serializer, flow, false);
    }

    serializer.endTag("", "data");
    serializer.endDocument();
    serializer.flush();
  }

  /**
   * Exports only the given flows and widgets, together with the components they use. These are the
   * triggers, conditions and actions of each flow, the action behind each widget clickable, and
   * the actions that plugin components reference. Sets collapse a component shared by several
   * flows into a single element.
   */
  public static void exportFlows(ActionManagerService actionManagerService, OutputStream outputStream, 
        Set<Flow> flows, Set<Widget> widgets) throws IOException {
    XmlSerializer serializer = new IndentedXmlSerializer();
    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    serializer.setOutput(outputStream, "UTF-8");
    serializer.startDocument("UTF-8", true);
    serializer.startTag("", "data");
    serializer.attribute("", "version", "1.38.0");

    Set<Trigger2> triggers = new HashSet<Trigger2>();
    Set<Condition2> conditions = new HashSet<Condition2>();
    Set<ActionConfig> actions = new HashSet<ActionConfig>();

    for (Flow flow : flows) {
      triggers.addAll(flow.getTriggerContainer().getTriggers());
      conditions.addAll(flow.getConditionContainers());
      actions.addAll(flow.getActionContainers());
    }

    for (Widget widget : widgets) {
      // Each widget holds rows of ClickableActions, and each ClickableActions maps keys to
      // ClickableAction entries. Only the action of each entry is collected.
      for (ArrayList<ClickableActions> clickableActions : widget.getClickableRows()) {
        for (ClickableActions clickables : clickableActions) {
          Map<?, ClickableAction> actionMap = clickables.getActions();
          for (ClickableAction clickable : actionMap.values()) {
            actions.add(clickable.getAction());
          }
        }
      }
    }

    // we also need the actions of the plugins
    for (Trigger2 trigger : triggers) {
      // Plugin triggers, conditions and actions can point to further actions by reference. Those
      // actions are added so that they travel with the export.
      if (trigger instanceof ActionPlugin) {
        ActionPlugin p = (ActionPlugin) trigger;
        actions.addAll(p.getReferencedActions(actionManagerService));
      }
    }
    for (Condition2 condition : conditions) {
      if (condition instanceof ActionPlugin) {
        ActionPlugin p = (ActionPlugin) condition;
        actions.addAll(p.getReferencedActions(actionManagerService));
      }
    }
    // The loop walks a snapshot because addAll changes the set while it runs, and iterating the
    // live set would throw ConcurrentModificationException. Actions added during this pass are not
    // themselves expanded.
    for (ActionConfig action : new ArrayList<ActionConfig>(actions)) {
      if (action instanceof ActionPlugin) {
        ActionPlugin p = (ActionPlugin) action;
        actions.addAll(p.getReferencedActions(actionManagerService));
      }
    }


    // the default action and condition are not exported
    actions.remove(actionManagerService.getDoNothingAction());
    // importData registers the service's own do-nothing instances before reading, and
    // readCondition and readAction never register a parsed do-nothing element.
    conditions.remove(actionManagerService.getDoNothingCondition());

    List<Trigger2> triggerList = new ArrayList<Trigger2>(triggers);
    Collections.sort(triggerList, new NameComparator());
    List<Condition2> conditionList = new ArrayList<Condition2>(conditions);
    Collections.sort(conditionList, new NameComparator());
    List<ActionConfig> actionList = new ArrayList<ActionConfig>(actions);
    Collections.sort(actionList, new NameComparator());
    List<Flow> flowList = new ArrayList<Flow>(flows);
    Collections.sort(flowList, new NameComparator());
    List<Widget> widgetList = new ArrayList<Widget>(widgets);
    Collections.sort(widgetList, new NameComparator());

    // Here inFlow is true, whereas exportData passes false. What the flag changes is decided by
    // each component's writeXml.
    for (Trigger2 trigger : triggerList) {
      writeTrigger(actionManagerService, serializer, trigger, true);
    }

    for (Condition2 condition : conditionList) {
      writeCondition(actionManagerService, serializer, condition, true);
    }

    for (ActionConfig action : actionList) {
      writeAction(actionManagerService, serializer, action, true);
    }

    for (Flow flow : flowList) {
      writeFlow(actionManagerService, serializer, flow, true);
    }

    for (Widget widget : widgetList) {
      // Widgets are written last, through WidgetFlowXml, and only parseFlows reads them back.
      WidgetFlowXml.writeWidget(actionManagerService, serializer, widget, true);
    }

    serializer.endTag("", "data");
    serializer.endDocument();
    serializer.flush();
  }

  /**
   * Performs a full load into an empty service. It reads every trigger, condition, action and flow
   * with importing false, so an unknown type throws and a name clash is added as read rather than
   * renamed. When flowsDisabled is true, every flow is stored disabled. After parsing, each active
   * trigger is enabled by the service. If the trigger lacks its required permissions, each of its
   * enabled flows is disabled and reported instead.
   */
  public static void importData(ActionManagerService actionManagerService, InputStream stream, boolean flowsDisabled) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
    if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "1.38.0 Loading data");

    XmlPullParser parser = Xml.newPullParser();
    // The stream is decoded as UTF-8, the encoding both exporters declare.
    parser.setInput(new BufferedInputStream(stream, 8192), "UTF-8");

    // These checks run before anything is registered, so a rejected load leaves the service
    // unchanged.
    if (!actionManagerService.getTriggers().isEmpty()) {
      throw new ActionException("there are already triggers defined");
    }
    if (!actionManagerService.getConditions().isEmpty()) {
      throw new ActionException("there are already conditions defined");
    }
    if (!actionManagerService.getActions().isEmpty()) {
      throw new ActionException("there are already actions defined");
    }
    if (!actionManagerService.getFlows().isEmpty()) {
      throw new ActionException("there are already flows defined");
    }

    // register the default action and condition first
    actionManagerService.addAction(actionManagerService.getDoNothingAction());
    // Registering these first means any do-nothing element in the file is parsed but not added a
    // second time.
    actionManagerService.addCondition(actionManagerService.getDoNothingCondition());

    int eventType;
    // nextTag moves to the root data element, whose version attribute is only logged.
    parser.nextTag();
    final String version = parser.getAttributeValue("", "version");
    if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "XML version = " + version);

    ImportState importState = new ImportState();
    // Importing false marks a full load: unknown types throw, and clashing names are added without
    // the rename step.
    importState.setImporting(false);
    // Only start tags are dispatched. Unlike in parseFlows, unmatched tags are not skipped, so
    // parsing continues into their children.
    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      final String tagName = parser.getName();

      if ("trigger".equals(tagName)) {
        readTrigger(actionManagerService, parser, importState);
      } else if ("condition".equals(tagName)) {
        readCondition(actionManagerService, parser, importState);
      } else if ("action".equals(tagName)) {
        readAction(actionManagerService, parser, importState);
      } else if ("flow".equals(tagName)) {
        readFlow(actionManagerService, parser, importState, flowsDisabled);
      }
    }

    // we create the backup file only if it does not exist and then only if some component of this file could not be read.
    if (importState.getDepth() > 0) {
      // Both files are resolved through ActionManagerService.getDataFile. Any failure while
      // copying is logged and does not fail the load.
      try {
        VirtualFile flowsFile = ActionManagerService.getDataFile(actionManagerService, "flows.xml");

        VirtualFile destinationFile = ActionManagerService.getDataFile(actionManagerService, "flows_plugin_backup.xml");
        if (!destinationFile.exists()) {
          FileUtils.copy(flowsFile, destinationFile);
          if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "Problem reading plugin data, creating backup to " + destinationFile);
        }
      } catch (Exception e) {
        if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "Could not create backup file", e);
      }
    }

    // Inactive triggers are left untouched.
    for (Trigger2 trigger : actionManagerService.getTriggers().values()) {
      if (trigger.isActive()) {
        // Casting null selects the ViewGroup overload of getRequiredPermissions.
        if (!PermissionUtils.hasRequiredPermissions(actionManagerService, trigger.getRequiredPermissions((ViewGroup) null))) {
          for (Flow flow : trigger.getFlows()) {
            if (flow.isEnabled()) {
              actionManagerService.notifyMissingPermissions(trigger, flow);
              actionManagerService.setFlowEnabled(flow, false);
            }
          }
        } else {
          trigger.setEnabledByService(true, actionManagerService);
        }
      }
    }
  }


  /**
   * Merges a document without overwriting anything: components whose names clash are kept or
   * renamed, and the returned ImportResult lists what happened.
   */
  public static ImportResult importFlows(ActionManagerService actionManagerService, InputStream stream) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
    return parseFlows(actionManagerService, stream, false);
  }

  /**
   * Merges a document into the existing data with importing true. Unknown component types are
   * recorded and skipped, unknown tags are skipped whole, WidgetFlowXml reads widgets, and every
   * flow is stored disabled. With overwrite true, a component whose name already exists replaces
   * the stored one instead of being renamed. Unlike importData, it neither requires an empty
   * service nor enables triggers.
   */
  public static ImportResult parseFlows(ActionManagerService actionManagerService, InputStream stream, boolean overwrite) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
    if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "1.38.0 Importing flows");

    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new BufferedInputStream(stream, 8192), "UTF-8");

    int eventType;
    parser.nextTag();
    final String version = parser.getAttributeValue("", "version");
    if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "XML version = " + version);


    ImportState importState = new ImportState();
    importState.setImporting(true);
    importState.setOverwrite(overwrite);
    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
      if (eventType != XmlPullParser.START_TAG) {
        continue;
      }
      final String tagName = parser.getName();

      if ("trigger".equals(tagName)) {
        readTrigger(actionManagerService, parser, importState);
      } else if ("condition".equals(tagName)) {
        readCondition(actionManagerService, parser, importState);
      } else if ("action".equals(tagName)) {
        readAction(actionManagerService, parser, importState);
      } else if ("flow".equals(tagName)) {
        readFlow(actionManagerService, parser, importState, false);
      } else if ("widget".equals(tagName)) {
        WidgetFlowXml.readWidget(actionManagerService, parser, importState);
      } else {
        // Skipping the whole element keeps its children from being dispatched as top-level
        // components.
        XmlParserUtils.skipElement(parser, tagName);
      }
    }

    return importState.getResult();
  }

  /**
   * The type key comes from a reverse lookup of the trigger's class in ComponentRegistry, the
   * opposite direction of the map readTrigger uses. The trigger writes its own attributes and
   * children between the tags.
   */
  private static void writeTrigger(ActionManagerService actionManagerService, XmlSerializer serializer, Trigger2 trigger, boolean inFlow) throws IOException {
    serializer.startTag("", "trigger");
    serializer.attribute("", "type", ComponentRegistry.INSTANCE.getTriggerKeysByClass().get(trigger.getClass()));

    trigger.writeXml(actionManagerService, serializer, inFlow);

    serializer.endTag("", "trigger");
  }

  /**
   * Same layout as writeTrigger, but keyed through the condition class map.
   */
  private static void writeCondition(ActionManagerService actionManagerService, XmlSerializer serializer, Condition2 condition, boolean inFlow) throws IOException {
    serializer.startTag("", "condition");
    serializer.attribute("", "type", ComponentRegistry.INSTANCE.getConditionKeysByClass().get(condition.getClass()));

    condition.writeXml(actionManagerService, serializer, inFlow);

    serializer.endTag("", "condition");
  }

  private static void writeAction(ActionManagerService actionManagerService, XmlSerializer serializer, ActionConfig action, boolean inFlow) throws IOException {
    serializer.startTag("", "action");
    serializer.attribute("", "type", ComponentRegistry.INSTANCE.getActionKeysByClass().get(action.getClass()));

    action.writeXml(actionManagerService, serializer, inFlow);

    serializer.endTag("", "action");
  }

  private static void writeFlow(ActionManagerService actionManagerService, XmlSerializer serializer, Flow flow, boolean inFlow) throws IOException {
    serializer.startTag("", "flow");
    // Flows have a single class, so their type is the fixed key flow, and readFlow does not read
    // it.
    serializer.attribute("", "type", "flow");

    flow.writeXml(actionManagerService, serializer, inFlow);

    serializer.endTag("", "flow");
  }

  /**
   * Builds a trigger from the current trigger start tag and registers it according to ImportState.
   * A new trigger is added. With overwrite, the stored trigger of the same name is replaced. In a
   * full load, a clash is added anyway. In a merge import, an equal stored trigger is reported as
   * existing, and a different one is renamed.
   */
  private static void readTrigger(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
    String type = parser.getAttributeValue("", "type");
    // Older type keys are mapped to current ones before the lookup. For example, proximity becomes
    // proximity_sensor, and both calendar keys become calendar_event.
    if (type.equals("device_storage_low_okay")) {
      type = "device_storage_space_low_okay";
    } else if (type.equals("proximity")) {
      type = "proximity_sensor";
    } else if (type.equals("notification_status_bar")) {
      type = "notification_status_bar_selected";
    } else if (type.equals("google_calendar_event") || type.equals("local_calendar_event")) {
      type = "calendar_event";
    }
    Class<? extends Trigger2> triggerClass = (Class<? extends Trigger2>) ComponentRegistry.INSTANCE.getTriggerClassesByKey().get(type);
    // An unregistered key throws in a full load. In a merge import, the key is recorded and the
    // whole element is skipped, so its children are not read as components.
    if (triggerClass == null) {
      if (importState.isImporting()) {
        importState.getResult().getUnknownTriggerTypes().add(type);
        XmlParserUtils.skipElement(parser, "trigger");
        return;
      } else {
        throw new ActionException("Unknown type '" + type + "' encountered while parsing.");
      }
    }
    // The class needs a public no-argument constructor; reflection failures propagate as the
    // declared exceptions.
    Trigger2 trigger = triggerClass.getConstructor().newInstance();
    trigger.readXml(actionManagerService, parser, importState);

    if (actionManagerService.isNewTrigger(trigger)) {
      actionManagerService.addTrigger(trigger);
      importState.getResult().getImportedTriggers().add(trigger.getName());
    } else if (importState.isOverwrite()) {
      Trigger2 existingTrigger = actionManagerService.getTrigger(trigger.getName());
      if (existingTrigger != null) {
        actionManagerService.replaceTrigger(existingTrigger, trigger, false);
      }
      importState.getResult().getImportedTriggers().add(trigger.getName());
    } else {
      // In a full load the service started empty, so a clash can only come from the document
      // itself, and the trigger is added as read.
      if (!importState.isImporting()) {
        actionManagerService.addTrigger(trigger);
      } else {
        Trigger2 existingTrigger = actionManagerService.getTrigger(trigger.getName());
        if (trigger.equals(existingTrigger)) {
          importState.getResult().getExistingTriggers().add(trigger.getName());
        } else {
          // A name already in the renamed map was handled by an earlier element of this import, so
          // this element is not added again.
          if (!importState.getResult().getRenamedTriggers().containsKey(trigger.getName())) {
            String originalName = trigger.getName();
            trigger.setUseDefaultName(false);
            // Suffixes are tried from 2 upward. Example: an imported Wifi differs from the stored
            // Wifi, so Wifi.2 is tried next. If a stored Wifi.2 equals the imported trigger, Wifi
            // is mapped to Wifi.2 without adding anything. If the stored Wifi.2 differs, Wifi.3 is
            // tried. If no Wifi.3 exists, the trigger is added under that name and the mapping is
            // recorded.
            for (int i = 2; i < Integer.MAX_VALUE; i++) {
              trigger.setName(originalName + "." + i);
              existingTrigger = actionManagerService.getTrigger(trigger.getName());
              if (trigger.equals(existingTrigger)) {
                importState.getResult().getRenamedTriggers().put(originalName, trigger.getName());
                break;
              } else if (existingTrigger == null) {
                actionManagerService.addTrigger(trigger);
                importState.getResult().getRenamedTriggers().put(originalName, trigger.getName());
                break;
              }
            }
          }
        }
      }
    }
  }

  private static void readCondition(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
    String type = parser.getAttributeValue("", "type");
    // Legacy keys are remapped as in readTrigger; for example, count becomes execution_count.
    if (type.equals("device_storage_low")) {
      type = "device_storage_space_low";
    } else if (type.equals("screen_orientation_portrait")) {
      type = "screen_orientation";
    } else if (type.equals("proximity_near")) {
      type = "proximity_sensor";
    } else if (type.equals("count")) {
      type = "execution_count";
    } else if (type.equals("google_calendar_event") || type.equals("local_calendar_event")) {
      type = "calendar_event";
    } else if (type.equals("root_preference_enabled")) {
      type = "root_setting_enabled";
    }
    Class<? extends Condition2> conditionClass = (Class<? extends Condition2>) ComponentRegistry.INSTANCE.getConditionClassesByKey().get(type);
    if (conditionClass == null) {
      if (importState.isImporting()) {
        importState.getResult().getUnknownConditionTypes().add(type);
        XmlParserUtils.skipElement(parser, "condition");
        return;
      } else {
        throw new ActionException("Unknown type '" + type + "' encountered while parsing.");
      }
    }
    Condition2 condition = conditionClass.getConstructor().newInstance();
    condition.readXml(actionManagerService, parser, importState);

    // A parsed DoNothingCondition has already consumed its element but is never registered; the
    // branches below follow the same rules as readTrigger.
    if (!(condition instanceof DoNothingCondition)) {

      if (actionManagerService.isNewCondition(condition)) {
        actionManagerService.addCondition(condition);
        importState.getResult().getImportedConditions().add(condition.getName());
      } else if (importState.isOverwrite()) {
        Condition2 existingCondition = actionManagerService.getCondition(condition.getName());
        if (existingCondition != null) {
          actionManagerService.replaceCondition(existingCondition, condition, false);
        }
        importState.getResult().getImportedConditions().add(condition.getName());
      } else {

        if (!importState.isImporting()) {
          actionManagerService.addCondition(condition);
        } else {
          Condition2 existingCondition = actionManagerService.getCondition(condition.getName());
          if (condition.equals(existingCondition)) {
            importState.getResult().getExistingConditions().add(condition.getName());
          } else {

            // Same suffix search as in readTrigger: an equal condition under a suffixed name is
            // reused, and the first free suffixed name receives the new one.
            if (!importState.getResult().getRenamedConditions().containsKey(condition.getName())) {
              String originalName = condition.getName();
              condition.setUseDefaultName(false);
              for (int i = 2; i < Integer.MAX_VALUE; i++) {
                condition.setName(originalName + "." + i);
                existingCondition = actionManagerService.getCondition(condition.getName());
                if (condition.equals(existingCondition)) {
                  importState.getResult().getRenamedConditions().put(originalName, condition.getName());
                  break;
                } else if (existingCondition == null) {
                  actionManagerService.addCondition(condition);
                  importState.getResult().getRenamedConditions().put(originalName, condition.getName());
                  break;
                }
              }
            }
          }
        }
      }
    }

  }


  private static void readAction(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
    String type = parser.getAttributeValue("", "type");
    // Legacy keys are mapped to current ones before the lookup; for example, set_variable_location
    // becomes init_variable_location.
    if (type.equals("set_variable_file_list")) {
      type = "init_variable_file_list";
    } else if (type.equals("set_variable_location")) {
      type = "init_variable_location";
    } else if (type.equals("init_variable_compass")) {
      type = "init_variables_device_orientation";
    } else if (type.equals("post_direct_twitter_message")) {
      type = "post_twitter_direct_message";
    } else if (type.equals("send_signal_to_app_process")) {
      type = "kill_app_process";
    } else if (type.equals("set_disabled_keguard_features")) {
      type = "set_disabled_keyguard_features";
    }
    Class<? extends ActionConfig> actionClass = (Class<? extends ActionConfig>) ComponentRegistry.INSTANCE.getActionClassesByKey().get(type);
    if (actionClass == null) {
      if (importState.isImporting()) {
        importState.getResult().getUnknownActionTypes().add(type);
        XmlParserUtils.skipElement(parser, "action");
        return;
      } else {
        throw new ActionException("Unknown type '" + type + "' encountered while parsing.");
      }
    }
    ActionConfig action = actionClass.getConstructor().newInstance();
    action.readXml(actionManagerService, parser, importState);

    // On merge imports, the verified flag of a SetSystemSettingAction is replaced by the
    // dont_show_set_system_setting_confirmation preference, which counts as false when unset. Full
    // loads keep the flag that readXml read.
    if (importState.isImporting() && action instanceof SetSystemSettingAction) {
      SetSystemSettingAction settingAction = (SetSystemSettingAction) action;
      if (PreferenceManager.getDefaultSharedPreferences(actionManagerService).getBoolean("dont_show_set_system_setting_confirmation", false)) {
        settingAction.setVerified(true);
      } else {
        settingAction.setVerified(false);
      }
    }

    // A parsed DoNothingAction is not registered, for the same reason as DoNothingCondition in
    // readCondition. The rest follows the readTrigger rules, including the suffix search.
    if (!(action instanceof DoNothingAction)) {
      if (actionManagerService.isNewAction(action)) {
        actionManagerService.addAction(action);
        importState.getResult().getImportedActions().add(action.getName());
      } else if (importState.isOverwrite()) {
        ActionConfig existingAction = actionManagerService.getAction(action.getName());
        if (existingAction != null) {
          actionManagerService.replaceAction(existingAction, action, false);
        }
        importState.getResult().getImportedActions().add(action.getName());
      } else {

        if (!importState.isImporting()) {
          actionManagerService.addAction(action);
        } else {
          ActionConfig existingAction = actionManagerService.getAction(action.getName());
          if (action.equals(existingAction)) {
            importState.getResult().getExistingActions().add(action.getName());
          } else {

            if (!importState.getResult().getRenamedActions().containsKey(action.getName())) {
              String originalName = action.getName();
              action.setUseDefaultName(false);
              for (int i = 2; i < Integer.MAX_VALUE; i++) {
                action.setName(originalName + "." + i);
                existingAction = actionManagerService.getAction(action.getName());
                if (action.equals(existingAction)) {
                  importState.getResult().getRenamedActions().put(originalName, action.getName());
                  break;
                } else if (existingAction == null) {
                  actionManagerService.addAction(action);
                  importState.getResult().getRenamedActions().put(originalName, action.getName());
                  break;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Flows have no type lookup and no rename step. When overwrite is off, a name clash in a merge
   * import is only reported as existing, and the stored flow stays in place. With overwrite on,
   * the stored flow is removed and the new one added.
   */
  private static void readFlow(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState, boolean flowsDisabled) throws IOException, XmlPullParserException {
    Flow flow = new Flow();
    flow.readXml(actionManagerService, parser, importState);

    // flowsDisabled applies the merge-import rule of storing flows disabled to full loads as well.
    if (importState.isImporting() || flowsDisabled) {
      flow.setEnabled(false);
    }

    if (actionManagerService.isNewFlow(flow)) {
      actionManagerService.addFlow(flow);
      importState.getResult().getImportedFlows().add(flow.getName());
    } else if (importState.isOverwrite()) {
      Flow existingFlow = actionManagerService.getFlow(flow.getName());
      if (existingFlow != null) {
        actionManagerService.removeFlow(existingFlow, false, true);
        actionManagerService.addFlow(flow);
      }
      importState.getResult().getImportedFlows().add(flow.getName());
    } else {
      if (!importState.isImporting()) {
        actionManagerService.addFlow(flow);
      } else {
        importState.getResult().getExistingFlows().add(flow.getName());
      }
    }
  }

}
