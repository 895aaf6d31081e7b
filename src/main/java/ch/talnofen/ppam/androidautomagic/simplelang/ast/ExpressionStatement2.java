/*
 * Syntax-tree expression node that, when visited, records itself on any evaluation error that has
 * no node yet and then lets the error propagate.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;

public class ExpressionStatement2 extends BaseNode implements Operand {

    public ExpressionStatement2(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        try {
            visitor.visit(this);
        } catch (EvaluationException eve) {
            // attach this node to errors that do not yet know where they happened
            if (eve.getNode() == null) {
                eve.setNode(this);
            }
            // The same exception is rethrown, so callers still get an EvaluationException; an
            // enclosing node of this kind finds the node already set and leaves it.
            throw eve;
        }
    }
}
