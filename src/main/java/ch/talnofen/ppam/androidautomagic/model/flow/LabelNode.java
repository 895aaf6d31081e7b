package ch.talnofen.ppam.androidautomagic.model.flow;

import android.graphics.RectF;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

public class LabelNode extends FlowElement {

  private String label;

  public LabelNode(Flow flow, String label) {
    super(flow);
    this.label = label;
  }

  @Override
  public String getLabel() {
    return label;
  }

  /**
   * Records an undo step only on a real change and outside undo replay, so replaying undo or redo
   * does not record again; the label is set either way.
   */
  public void setLabel(String label) {
    // Throws NullPointerException if the current label is null.
    if (!this.label.equals(label)) {
      UndoManager undoManager = LogRouter.activeLogger;
      if (undoManager != null && (!undoManager.isBusy())) {
        final String newLabel = label;
        String name = undoManager.begin("change note");
        undoManager.addAction(new UndoableAction(name, UndoManager.ChangeKind.STRUCTURAL) {

          // Captured when the action is built, which is before the field is overwritten below.
          private String previousLabel = LabelNode.this.label;

          @Override
          public void undo() {
            setLabel(previousLabel);
          }

          @Override
          public void redo() {
            setLabel(newLabel);
          }
        });
        undoManager.end(name);
      }
    }
    this.label = label;
  }

  @Override
  public boolean accepts(StringMatcher sm) {
    return sm.matches(label);
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup container) {
    return EMPTY_RESULT;
  }

  /**
   * Keeps the top-left corner fixed and moves the right and bottom edges.
   */
  public void resize(float width, float height) {
    RectF bounds = getBounds();
    bounds.right = bounds.left + width;
    bounds.bottom = bounds.top + height;
  }
}
