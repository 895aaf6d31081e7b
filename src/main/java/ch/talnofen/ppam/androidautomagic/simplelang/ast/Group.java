/*
 * Syntax tree node for a group that exposes its first and last ExpressionStatement2 children, or
 * null.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

import java.util.ArrayList;

/**
 * Group.
 */
public class Group extends BaseNode implements Operand {

    public Group(ParseResult<Node2> container) {
        super(container);
    }

    public ExpressionStatement2 getFirstItem() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        // Starting at index 2 excludes the first two children, while getLastItem scans back to
        // index 0.
        for (int i = 2; i < children.size(); i++) {
            Node2 opnd = children.get(i).getNode();
            if (opnd instanceof ExpressionStatement2) {
                return (ExpressionStatement2) opnd;
            }
        }
        return null;
    }

    public ExpressionStatement2 getLastItem() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        // With a single ExpressionStatement2 at index 2 or later both getters return the same
        // node; one at index 0 or 1 is found only here.
        for (int i = children.size() - 1; i >= 0; i--) {
            Node2 opnd = children.get(i).getNode();
            if (opnd instanceof ExpressionStatement2) {
                return (ExpressionStatement2) opnd;
            }
        }
        return null;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
