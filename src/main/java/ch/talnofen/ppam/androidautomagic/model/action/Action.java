/*
 * Supplies the shared state and default behaviour of concrete actions. It holds a display name and
 * a flag saying whether that name is generated, and answers most ActionConfig hooks with no-ops,
 * false, null or empty results. Subclasses override only what they use. Equality and the hash code
 * cover the two fields, so subclasses build on them through super. undo fails the action at once,
 * and executeUnchecked hands straight to execute.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base for actions. The useDefaultName flag decides whether a copy regenerates its name (see
 * DeleteFlowsAction.createInstance), and subclasses store it under the useDefaultName tag.
 */
public abstract class Action implements ActionConfig {

  /**
   * Starts as an empty string rather than null, because equals, hashCode, toString and
   * matchesFilter use name without a null check, so callers must not pass null to setName.
   */
  protected String name = "";
  protected boolean useDefaultName = true;

  protected Action() {
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean isUseDefaultName() {
    return useDefaultName;
  }

  @Override
  public void setUseDefaultName(boolean useDefaultName) {
    this.useDefaultName = useDefaultName;
  }

  @Override
  public void undo(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem resultConnection,
                   ExecutionContext executionContext) {
    // Nothing is reversed here: the action is finished at once with an ActionException as its
    // failure, so the flow gets its result immediately instead of waiting.
    flow.actionFinished(flowContext, flowConnection, (ActionElement) resultConnection, this,
        new ActionException("Can not execute action remote"), executionContext);
  }

  @Override
  public void createEditorView(ActionActivity activity, ViewGroup viewGroup, ActionConfig previousActionConfig) {
    // Only publishes the default name; the two shown subclasses override this without calling
    // super and call setDefaultName themselves after inflating their own layout.
    activity.setDefaultName(getDefaultName(activity));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means an action never equals an instance of
    // another Action subclass, even when both have the same name and flag.
    if (o == null || getClass() != o.getClass()) return false;

    Action action = (Action) o;

    // Subclasses call super.equals first, so name and useDefaultName are part of every action's identity.
    if (useDefaultName != action.useDefaultName) return false;
    //noinspection RedundantIfStatement
    if (!name.equals(action.name)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Example: name "a" with useDefaultName true gives 97 * 31 + 1 = 3008.
    int result = name.hashCode();
    result = 31 * result + (useDefaultName ? 1 : 0);
    return result;
  }

  @Override
  public Set<SettingKey> getVariables() {
    // A fresh set is built on every call, so a caller can change it without affecting other
    // callers.
    return new LinkedHashSet<>();
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
    // constant inherited from ActionConfig
    return EMPTY_RESULT;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean matchesFilter(StringMatcher filter) {
    return filter.matches(name);
  }

  @Override
  public Disclaimer createDefaultSettings(Context context) {
    // Returns null, so callers must handle a null Disclaimer from any action that does not
    // override this.
    return null;
  }

  @Override
  public void onActivityResult(ActionActivity actionActivity, ViewGroup target, int i, int i1, Intent intent) {

  }

  @Override
  public void createEditor(ActionActivity actionActivity, LinearLayout target) {

  }

  @Override
  public void createEditorWithSettings(ActionActivity actionActivity, LinearLayout target, ActionConfig action) {

  }

  @Override
  public boolean isRepeatable() {
    return false;
  }

  @Override
  public void readEditorView(ViewGroup target) {

  }

  @Override
  public void updateEditor(ActionActivity activity, LinearLayout target) {

  }

  @Override
  public void updateEditorWithSettings(ActionActivity activity, LinearLayout target, ActionConfig action) {

  }

  @Override
  public void onServiceBound(ActionManagerService actionManagerService) {

  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public Set<String> getVariableNames() {
    // Null rather than an empty set, so callers must null-check; DeleteFlowsAction overrides this
    // with one entry.
    return null;
  }

  @Override
  public ArrayList<AffixWrapper> getEntries() {
    // Null rather than an empty list, so callers must null-check the result.
    return null;
  }

  @Override
  public boolean skipsPermissionCheck() {
    return false;
  }

  @Override
  public void executeUnchecked(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
    // Calls execute with the same five arguments and adds no step of its own.
    execute(flow, flowContext, connection, item, executionContext);
  }

}
