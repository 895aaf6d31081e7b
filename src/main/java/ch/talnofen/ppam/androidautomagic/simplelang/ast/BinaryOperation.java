/*
 * Base for two-operand nodes such as Addition and Comparison, whose container holds left operand,
 * operator and right operand with optional whitespace between. The getters rescan the children on
 * each call and ignore only Whitespace nodes.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenKind;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.ArrayList;

/**
 * Binary operation base class.
 */
public abstract class BinaryOperation extends BaseNode implements Operand {

    public BinaryOperation(ParseResult<Node2> container) {
        super(container);
    }

    /**
     * The first non-whitespace child is the left operand; an empty or all-whitespace container
     * throws ActionException.
     */
    public Node2 getLeftOperand() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();

        for (int i = 0; i < children.size(); i++) {
            Node2 child = children.get(i).getNode();
            if (child instanceof Whitespace) {
                continue;
            }

            return child;
        }

        throw new ActionException("no left operand found");
    }

    public Node2 getRightOperand() {
        // Example: children (a, ws, +, ws, b) count a, + and b as 1, 2 and 3, so b is returned;
        // fewer than three non-whitespace children throw ActionException.
        int counter = 0;
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();

        // the right operand is the third non-whitespace child (left, operator, right)
        for (int i = 0; i < children.size(); i++) {
            Node2 child = children.get(i).getNode();
            if (child instanceof Whitespace) {
                continue;
            }

            counter++;
            if (counter == 3) {
                return child;
            }
        }

        throw new ActionException("no right operand found");
    }

    /**
     * Returns the kind of the first child in NodeKind.BINARY_OPERATOR; if there is none,
     * NodeKind.ERROR is returned rather than an exception thrown.
     */
    public TokenKind getOperator() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();

        for (int i = 0; i < children.size(); i++) {
            ParseResult<Node2> child = children.get(i);
            if (NodeKind.BINARY_OPERATOR.includes(child.getKind())) {
                return child.getKind();
            }
        }

        return NodeKind.ERROR;
    }

}
