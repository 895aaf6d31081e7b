/*
 * Syntax tree node for a power; BinaryOperation supplies operands and operator, and accept calls
 * the visitor's Power overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Power (exponent).
 */
public class Power extends BinaryOperation {

    public Power(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
