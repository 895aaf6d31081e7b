/*
 * Syntax tree node for an expression with a NodeKind.PRIO1_OPERATOR operator. Unlike
 * BinaryOperation, operands are picked by the Operand marker interface, so children such as
 * Number, Variable or Whitespace nodes are never returned as operands.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenKind;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.ArrayList;

/**
 * Binary operation with a priority-1 operator.
 */
public class Priority1Expression extends BaseNode implements Operand {

    public Priority1Expression(ParseResult<Node2> container) {
        super(container);
    }

    /**
     * Returns the first child implementing Operand; if there is none, ActionException is thrown.
     */
    public Node2 getLeftOperand() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();

        for (int i = 0; i < children.size(); i++) {
            if (!(children.get(i).getNode() instanceof Operand)) {
                continue;
            }

            return children.get(i).getNode();
        }

        throw new ActionException("no left operand found");
    }

    public Node2 getRightOperand() {
        // Returns the second Operand child: children (P, ws, op, ws, Q) give Q provided the
        // operator node is not an Operand, and fewer than two throw ActionException.
        int counter = 0;
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();

        for (int i = 0; i < children.size(); i++) {
            if (!(children.get(i).getNode() instanceof Operand)) {
                continue;
            }

            counter++;
            if (counter == 2) {
                return children.get(i).getNode();
            }
        }

        throw new ActionException("no right operand found");
    }

    /**
     * The first child whose kind is in PRIO1_OPERATOR wins; with none, NodeKind.ERROR is returned
     * instead of an exception.
     */
    public TokenKind getOperator() {
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();

        for (int i = 0; i < children.size(); i++) {
            ParseResult<Node2> child = children.get(i);

            if (NodeKind.PRIO1_OPERATOR.includes(child.getKind())) {
                return child.getKind();
            }
        }

        return NodeKind.ERROR;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
