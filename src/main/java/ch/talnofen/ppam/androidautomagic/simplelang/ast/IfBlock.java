/*
 * Syntax tree node for an if statement; each getter rescans the container's children on every call
 * and returns null when nothing matches.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

import java.util.ArrayList;

/**
 * 'If' statement.
 */
public class IfBlock extends BaseNode implements Operand {

    public IfBlock(ParseResult<Node2> container) {
        super(container);
    }

    /**
     * Matches by ExpressionStatement, not ExpressionStatement2, taking the first at index 2 or
     * later.
     */
    public ExpressionStatement getBlock() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        for (int i = 2; i < children.size(); i++) {
            Node2 opnd = children.get(i).getNode();
            if (opnd instanceof ExpressionStatement) {
                return (ExpressionStatement) opnd;
            }
        }
        return null;
    }

    /**
     * Scans forward from index 2, so the first two children never count.
     */
    public ExpressionStatement2 getFirstOperand() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        for (int i = 2; i < children.size(); i++) {
            Node2 opnd = children.get(i).getNode();
            if (opnd instanceof ExpressionStatement2) {
                return (ExpressionStatement2) opnd;
            }
        }
        return null;
    }

    /**
     * Scans backward over all indices; with one ExpressionStatement2 at index 2 or later both
     * operand getters return that same node.
     */
    public ExpressionStatement2 getLastOperand() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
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
