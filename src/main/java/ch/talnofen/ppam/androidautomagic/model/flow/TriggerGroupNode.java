package ch.talnofen.ppam.androidautomagic.model.flow;

import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Flow node that owns a set of distinct triggers and keeps each trigger's link back to the flow in
 * step with that set.
 */
public class TriggerGroupNode extends FlowElement {

  private static final Logger LOG = Logger.getLogger(TriggerGroupNode.class.getName());

  private ArrayList<Trigger2> triggers;
  /**
   * Merged permission needs of all triggers; every change to the trigger list resets it to null so
   * getRequiredPermissions builds it again.
   */
  private RequiredPermissions cachedRequiredPermissions;

  public TriggerGroupNode(Flow flow) {
    super(flow);
    Preconditions.requireNotNullParam(flow);
    triggers = new ArrayList<Trigger2>();
  }

  /**
   * Adding a trigger already present does nothing and records no undo step.
   */
  public void addTrigger(final Trigger2 trigger) {
    Preconditions.requireNotNullParam(trigger);
    cachedRequiredPermissions = null;
    if (!triggers.contains(trigger)) {
      UndoManager undoManager = LogRouter.activeLogger;
      if (undoManager != null && (!undoManager.isBusy())) {
        String name = undoManager.begin("add trigger");
        undoManager.addAction(new UndoableAction(name, UndoManager.ChangeKind.STRUCTURAL) {

          @Override
          public void undo() {
            triggers.remove(trigger);
            // Undo unlinks the trigger from the flow as well, so both sides stay consistent.
            trigger.removeFlow(flow);
            cachedRequiredPermissions = null;
            flow.onContainerChanged(TriggerGroupNode.this);
          }

          @Override
          public void redo() {
            addTrigger(trigger);
          }
        });
        undoManager.end(name);
      }
      triggers.add(trigger);
      trigger.addFlow(flow);
      flow.onContainerChanged(this);
    }
  }

  /**
   * Only triggers not yet present are added; duplicates inside newTriggers itself are not removed.
   * The container is reported as changed even when nothing was added.
   */
  public void addTriggers(final List<Trigger2> newTriggers) {
    Preconditions.requireNotNullParam(newTriggers);
    cachedRequiredPermissions = null;
    // Copy made so the undo step and the insertion loop do not depend on later changes to the
    // caller's list.
    final ArrayList<Trigger2> added = new ArrayList<Trigger2>(newTriggers);
    added.removeAll(triggers);
    if (!added.isEmpty()) {
      UndoManager undoManager = LogRouter.activeLogger;
      if (undoManager != null && (!undoManager.isBusy())) {
        String name = undoManager.begin("add triggers");
        undoManager.addAction(new UndoableAction(name, UndoManager.ChangeKind.STRUCTURAL) {

          @Override
          public void undo() {
            for (Trigger2 trigger : added) {
              triggers.remove(trigger);
              trigger.removeFlow(flow);
            }
            cachedRequiredPermissions = null;
            flow.onContainerChanged(TriggerGroupNode.this);
          }

          @Override
          public void redo() {
            // Redo runs the whole add again, which skips any trigger that is already back in the
            // list.
            addTriggers(newTriggers);
          }
        });
        undoManager.end(name);
      }
      for (Trigger2 trigger : added) {
        triggers.add(trigger);
        trigger.addFlow(flow);
      }
    }
    flow.onContainerChanged(this);
  }

  public boolean removeTrigger(final Trigger2 trigger) {
    Preconditions.requireNotNullParam(trigger);
    cachedRequiredPermissions = null;
    if (triggers.contains(trigger)) {
      UndoManager undoManager = LogRouter.activeLogger;
      if (undoManager != null && (!undoManager.isBusy())) {
        String name = undoManager.begin("remove trigger");
        undoManager.addAction(new UndoableAction(name, UndoManager.ChangeKind.STRUCTURAL) {

          @Override
          public void undo() {
            triggers.add(trigger);
            trigger.addFlow(flow);
            cachedRequiredPermissions = null;
            flow.onContainerChanged(TriggerGroupNode.this);
          }

          @Override
          public void redo() {
            removeTrigger(trigger);
          }
        });
        undoManager.end(name);
      }
      trigger.removeFlow(flow);
      triggers.remove(trigger);
      flow.onContainerChanged(this);
      return true;
    }
    return false;
  }

  public void removeAllTriggers() {
    cachedRequiredPermissions = null;
    if (!triggers.isEmpty()) {
      UndoManager undoManager = LogRouter.activeLogger;
      if (undoManager != null && (!undoManager.isBusy())) {
        String name = undoManager.begin("remove all triggers");
        undoManager.addAction(new UndoableAction(name, UndoManager.ChangeKind.STRUCTURAL) {

          // Copy taken before the loop below empties the list, so undo can restore every trigger
          // in its old order.
          private ArrayList<Trigger2> removedTriggers = new ArrayList<Trigger2>(triggers);

          // Like the other undo steps, this one resets the cached permissions and notifies the
          // container.
          @Override
          public void undo() {
            triggers.addAll(removedTriggers);
            for (Trigger2 trigger : removedTriggers) {
              trigger.addFlow(flow);
            }
            cachedRequiredPermissions = null;
            flow.onContainerChanged(TriggerGroupNode.this);
          }

          @Override
          public void redo() {
            removeAllTriggers();
          }
        });
        undoManager.end(name);
      }
      // Removal goes through the iterator so the list can shrink while it is being walked.
      for (Iterator<Trigger2> iterator = triggers.iterator(); iterator.hasNext();) {
        Trigger2 trigger = iterator.next();
        trigger.removeFlow(flow);
        iterator.remove();
      }
      flow.onContainerChanged(this);
    }
  }

  public boolean hasTrigger(Trigger2 trigger) {
    return triggers.contains(trigger);
  }

  public List<Trigger2> getTriggers() {
    return Collections.unmodifiableList(triggers);
  }

  /**
   * Trigger names joined by ", "; for example triggers A and B give "A, B". An empty list gives
   * "".
   */
  @Override
  public String getLabel() {
    if (triggers.isEmpty()) {
      return "";
    } else {
      StringBuilder sb = new StringBuilder(50);
      for (Iterator<Trigger2> iterator = triggers.iterator(); iterator.hasNext();) {
        Trigger2 trigger = iterator.next();
        sb.append(trigger.getName());
        sb.append(", ");
      }
      if (sb.length() > 0) {
        // Cuts off the trailing ", " added after the last name.
        sb.delete(sb.length() - 2, sb.length());
      }
      return sb.toString();
    }
  }

  @Override
  public boolean accepts(StringMatcher sm) {
    for (Trigger2 trigger : triggers) {
      if (trigger.matchesFilter(sm)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The container is ignored; the merged permissions are worked out once and reused until the
   * triggers change.
   */
  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup container) {
    if (cachedRequiredPermissions != null) {
      return cachedRequiredPermissions;
    } else {
      cachedRequiredPermissions = PermissionUtils.mergePermissionRequirements(triggers);
      return cachedRequiredPermissions;
    }
  }
}
