/*
 * Syntax tree node for a for statement; each getter rescans the container from index 2 and returns
 * null when its child is missing.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

import java.util.ArrayList;

/**
 * 'For' statement.
 */
public class ForLoop extends BaseNode implements Operand {

    public ForLoop(ParseResult<Node2> container) {
        super(container);
    }

    public ExpressionStatement2 getInit() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        // Starting at index 2 means the first two children are never returned, even if they are
        // ExpressionStatement2 nodes.
        for (int i = 2; i < children.size(); i++) {
            Node2 opnd = children.get(i).getNode();
            if (opnd instanceof ExpressionStatement2) {
                return (ExpressionStatement2) opnd;
            }
        }
        return null;
    }

    public ExpressionStatement2 getStep() {
        // The step is the second ExpressionStatement2: cnt records that the first was passed, so
        // children (k, p, E1, E2) give E2, and with only E1 null is returned.
        boolean cnt = false;
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        for (int i = 2; i < children.size(); i++) {
            Node2 opnd = children.get(i).getNode();
            if (opnd instanceof ExpressionStatement2) {
                if (!cnt) {
                    cnt = true;
                } else {
                    return (ExpressionStatement2) opnd;
                }
            }
        }
        return null;
    }

    /**
     * The ElseStatement type test alone picks the body, however many ExpressionStatement2 children
     * come before it.
     */
    public ElseStatement getBody() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        for (int i = 2; i < children.size(); i++) {
            Node2 opnd = children.get(i).getNode();
            if (opnd instanceof ElseStatement) {
                return (ElseStatement) opnd;
            }
        }
        return null;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
