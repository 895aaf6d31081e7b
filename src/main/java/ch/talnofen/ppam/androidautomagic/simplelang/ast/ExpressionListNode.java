/*
 * Syntax-tree node over a list of expressions, which can be visited and can itself stand as an
 * operand.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

import java.util.ArrayList;

public class ExpressionListNode extends BaseNode implements Operand {

    public ExpressionListNode(ParseResult<Node2> container) {
        super(container);
    }

    /**
     * Builds a new list on each call from the container's children, keeping only the nodes that
     * implement Operand, in child order; with no such children the list is empty.
     */
    public ArrayList<Node2> getStatements() {
        ArrayList<Node2> nodes = new ArrayList<>();
        for (ParseResult<Node2> child : getContainer().getChildren()) {
            Node2 node = child.getNode();
            if (node instanceof Operand) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
