/*
 * Syntax tree node for a comma, not an Operand, dispatched to the visitor's Comma overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Comma.
 */
public class Comma extends BaseNode {

    public Comma(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
