/*
 * Syntax tree node for a condition whose getFirstValue returns the first meaningful child after
 * the leading one, or null if there is none.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

import java.util.ArrayList;

/**
 * Condition.
 */
public class Condition extends BaseNode implements Operand {

    public Condition(ParseResult<Node2> container) {
        super(container);
    }

    public Node2 getFirstValue() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        if (children.isEmpty()) {
            return null;
        }
        // Index 0 is always skipped, as are Whitespace and Separator nodes; children (x, ws, y)
        // yield y, and a single child yields null.
        for (int i = 1; i < children.size(); i++) {
            Node2 opnd = children.get(i).getNode();
            if (!(opnd instanceof Whitespace) && !(opnd instanceof Separator)) {
                return opnd;
            }
        }
        return null;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
