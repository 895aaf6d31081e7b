/*
 * Syntax tree node for a separator, dispatched to the visitor's Separator overload and printed
 * through its container's toString.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Separator.
 */
public class Separator extends BaseNode {

    public Separator(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return container.toString();
    }

}
