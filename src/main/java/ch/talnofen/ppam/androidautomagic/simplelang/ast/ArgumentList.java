/*
 * Syntax tree node for an argument list; getItems keeps the children that are neither Whitespace
 * nor Separator, in source order, and accept tags evaluation errors with this node.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;

import java.util.ArrayList;

public class ArgumentList extends BaseNode implements Operand {

    public ArgumentList(ParseResult<Node2> container) {
        super(container);
    }

    public ArrayList<Node2> getItems() {
        ArrayList<Node2> result = new ArrayList<>();
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        for (int i = 0; i < children.size(); i++) {
            Node2 opnd = children.get(i).getNode();
            if (!(opnd instanceof Whitespace) && !(opnd instanceof Separator)) {
                result.add(opnd);
            }
        }
        return result;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        try {
            visitor.visit(this);
        } catch (EvaluationException e) {
            // Only an exception not yet tied to a node gets this node, so one already tagged by a
            // nested node keeps that node before it is rethrown.
            if (e.getNode() == null) {
                e.setNode(this);
            }
            throw e;
        }
    }

}
