/*
 * Syntax tree node for a string literal, not an Operand, dispatched to the StringLiteral overload
 * and printed via its container's toString.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * String literal.
 */
public class StringLiteral extends BaseNode {

    public StringLiteral(ParseResult<Node2> container) {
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
