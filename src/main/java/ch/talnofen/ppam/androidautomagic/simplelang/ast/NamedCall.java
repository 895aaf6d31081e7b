/*
 * Syntax tree node for a call by name, exposing the name text and the argument nodes.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

import java.util.ArrayList;

public class NamedCall extends BaseNode implements Operand {

    public NamedCall(ParseResult<Node2> container) {
        super(container);
    }

    public String getName() {
        // An empty container makes get(0) throw IndexOutOfBoundsException.
        return getContainer().getChildren().get(0).getText();
    }

    public ArrayList<Node2> getArguments() {
        ArrayList<Node2> result = new ArrayList<>();
        ArrayList<ParseResult<Node2>> children = getContainer().getChildren();
        // The last child is excluded, and Whitespace and Separator nodes are dropped; six children
        // leave indices 2 to 4 as candidates.
        for (int i = 2; i < children.size() - 1; i++) {
            Node2 opnd = children.get(i).getNode();
            if (!(opnd instanceof Whitespace) && !(opnd instanceof Separator)) {
                result.add(opnd);
            }
        }
        return result;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
