/*
 * Syntax tree node for a boolean value, marked as an Operand; accept dispatches to the visitor's
 * BooleanValue overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * BooleanValue.
 */
public class BooleanValue extends BaseNode implements Operand {

    public BooleanValue(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
