/*
 * Removes the flows named in a comma-separated list and can also remove objects that become
 * unused. execute resolves and splits the names on a background thread. onFinished validates all
 * names against the action manager, removes each flow and reports the outcome to the running flow.
 * As an ActionType it also answers flow-related queries on the raw list. createInstance rewrites
 * the list when a flow is renamed, isAvailable tells whether a flow name is listed, and getOptions
 * returns the listed names. The editor, XML persistence, equality and hashing follow the same
 * pattern as the other actions.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ActionType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.FlowNamePickers;
import ch.talnofen.ppam.androidautomagic.util.FlowUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DeleteFlowsAction extends Action implements ActionType {

  private static final Logger LOGGER = Logger.getLogger(DeleteFlowsAction.class.getName());

  /**
   * Stored as typed and may contain variables; execute resolves it, but isAvailable and getOptions
   * parse it unresolved.
   */
  private String flowNameList = "";

  /**
   * Passed through as the second argument of removeFlow for every flow this action removes.
   */
  private boolean deleteUnusedObjects = false;

  public DeleteFlowsAction() {
  }

  @Override
  public String getDefaultName(Context context) {
    return getDefaultName(context, flowNameList);
  }

  private String getDefaultName(Context context, String flowNameList) {
    return context.getResources().getString(R.string.action_delete_flows_default_name, flowNameList);
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext,
                      final FlowConnection inputConnection, final FlowItem resultConnection,
                      final ExecutionContext executionContext) {
    final ActionManagerService actionManagerService = executionContext.getActionManager();
    new BackgroundTask2() {

      @Override
      public Object doInBackground() {
        // Variables are resolved before splitting, so one variable can expand into several names,
        // as in the expression offered by getVariableNames.
        ArrayList<String> flowNames = ListParser.parseLine(
            VariableResolver.formatWithFlowContext(flowContext, flowNameList));

        if (LOGGER.isLoggable(Level.INFO)) {
          LOGGER.log(Level.INFO, LogFormatter.format(flow, DeleteFlowsAction.this) +
              " Going to delete flows: " + flowNames);
        }

        return flowNames;
      }

      @Override
      protected void onFinished() {
        try {
          // The unchecked cast holds because doInBackground returns the parsed list, and getResult
          // also rethrows any failure from it into the catch block below.
          ArrayList<String> flowNames = (ArrayList<String>) Preconditions.requireNonNull(getResult());
          // The names are validated as a whole before the loop, so the check runs before any flow
          // is removed.
          FlowUtils.validateFlowNamesExist(actionManagerService, flowNames);

          for (String selectedFlowName : flowNames) {
            Flow flowToDelete = actionManagerService.getFlows().get(selectedFlowName);
            // The lookup can still come back empty, e.g. when a name listed twice was already
            // removed on an earlier pass.
            if (flowToDelete != null) {
              actionManagerService.removeFlow(flowToDelete, deleteUnusedObjects, false);
            }
          }

          flow.actionFinished(flowContext, inputConnection, (ActionElement) resultConnection,
              DeleteFlowsAction.this, null, executionContext);
        } catch (Throwable t) {
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, DeleteFlowsAction.this) + " failed", t);
          }
          // Unlike DeleteFilesAction, the failure is logged at SEVERE and handed to the flow
          // unwrapped.
          flow.actionFinished(flowContext, inputConnection, (ActionElement) resultConnection,
              DeleteFlowsAction.this, t, executionContext);
        }
      }

    }.start();
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer out, boolean filterSensitiveData) throws IOException {
    out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    out.startTag("", "name").text(name).endTag("", "name");
    out.startTag("", "flowNameList").text(flowNameList).endTag("", "flowNameList");
    out.startTag("", "deleteUnusedObjects").text(String.valueOf(deleteUnusedObjects)).endTag("", "deleteUnusedObjects");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws XmlPullParserException, IOException {
    String name = null;
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.END_DOCUMENT:
          return;
        case XmlPullParser.START_TAG:
          name = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (name != null) {
            if ("useDefaultName".equals(name)) {
              this.useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(name)) {
              this.name = text;
            } else if ("flowNameList".equals(name)) {
              this.flowNameList = text;
            } else if ("deleteUnusedObjects".equals(name)) {
              this.deleteUnusedObjects = Boolean.parseBoolean(text);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          // text after a closing tag belongs to no element
          name = null;
          break;
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig previousActionConfig) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_delete_flows, viewGroup);

    final EditText flowNameListEditText = (EditText) viewGroup.findViewById(R.id.flow_name_list_edit_text);
    Button pickFlowNameButton = (Button) viewGroup.findViewById(R.id.pick_flow_name_button);
    CheckBox deleteUnusedCheckBox = (CheckBox) viewGroup.findViewById(R.id.delete_unused_objects_check_box);

    if (previousActionConfig instanceof DeleteFlowsAction) {
      DeleteFlowsAction deleteFlowsAction = (DeleteFlowsAction) previousActionConfig;
      flowNameListEditText.setText(deleteFlowsAction.flowNameList);
      deleteUnusedCheckBox.setChecked(deleteFlowsAction.deleteUnusedObjects);
    } else {
      // A new action starts with an empty list and with unused objects kept.
      flowNameListEditText.setText("");
      deleteUnusedCheckBox.setChecked(false);

    }

    // Binds the pick button to the edit text so that chosen flow names end up in the list field.
    FlowNamePickers.bindFlowNamesPicker(activity, activity.getActionManagerService(), flowNameListEditText, pickFlowNameButton);
    ScriptHelper.attach(activity.getApplicationContext(), flowNameListEditText);

    flowNameListEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        activity.setDefaultName(DeleteFlowsAction.this.getDefaultName(activity, flowNameListEditText.getText()
            .toString()));
      }
    });

    activity.setDefaultName(getDefaultName(activity, flowNameListEditText.getText().toString()));
  }

  @Override
  public void readEditorView(ViewGroup viewGroup) {
    EditText flowNameListEditText = (EditText) viewGroup.findViewById(R.id.flow_name_list_edit_text);
    flowNameList = flowNameListEditText.getText().toString();

    CheckBox deleteUnusedCheckBox = (CheckBox) viewGroup.findViewById(R.id.delete_unused_objects_check_box);
    deleteUnusedObjects = deleteUnusedCheckBox.isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    DeleteFlowsAction that = (DeleteFlowsAction) o;

    if (deleteUnusedObjects != that.deleteUnusedObjects) return false;
    if (!flowNameList.equals(that.flowNameList)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + flowNameList.hashCode();
    result = 31 * result + (deleteUnusedObjects ? 1 : 0);
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher filter) {
    return filter.matches(getName(), flowNameList);
  }

  @Override
  public Set<String> getVariableNames() {
    HashSet<String> vars = new HashSet<>();
    // A single literal expression, offered to the editor as an example of a variable that expands
    // to a comma-separated list of flow names.
    vars.add("{getFlowNamesByGroup(\"Group name\"),listformat,comma}");
    return vars;
  }

  // returns a copy referring to the renamed flow, or null when this action is not affected
  @Override
  public ActionType createInstance(ActionManagerService actionManagerService, String oldFlowName, String newFlowName) {
    // The rename counts as affecting this action only if the rewritten list differs, e.g. "A,B"
    // with B renamed to C becomes "A,C" and a copy is returned, while "A" alone is unchanged and
    // gives null.
    String newFlowNameList = FlowUtils.replaceItem(oldFlowName, newFlowName, flowNameList);

    if (!flowNameList.equals(newFlowNameList)) {
      DeleteFlowsAction action = new DeleteFlowsAction();
      action.flowNameList = newFlowNameList;
      action.deleteUnusedObjects = deleteUnusedObjects;
      // With useDefaultName set, the copy's name is regenerated from the new list; otherwise the current
      // name is kept.
      if (isUseDefaultName()) {
        action.setUseDefaultName(true);
        // The service is passed as the Context, so the new name is built from the same string
        // resource the editor uses.
        action.setName(action.getDefaultName(actionManagerService));
      } else {
        action.setUseDefaultName(false);
        // With a custom name, the copy keeps the name unchanged even though its list now refers to
        // the new flow name.
        action.setName(getName());
      }

      return action;
    }

    return null;
  }

  @Override
  public boolean isAvailable(ActionManagerService actionManagerService, String flowName) {
    // Matches exact entries of the raw list only, so a flow named only through a variable is not
    // reported as available.
    List<String> flowNames = ListParser.parseLine(flowNameList);
    return flowNames.contains(flowName);
  }

  @Override
  public LinkedHashSet<String> getOptions(ActionManagerService actionManagerService) {
    // The LinkedHashSet keeps list order and drops repeats, e.g. "A,B,A" yields A then B.
    return new LinkedHashSet<>(ListParser.parseLine(flowNameList));
  }

}
