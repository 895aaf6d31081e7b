/*
 * Syntax tree node for subtraction; BinaryOperation supplies operands and operator, and accept
 * calls the visitor's Subtraction overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Subtraction.
 */
public class Subtraction extends BinaryOperation {

    public Subtraction(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
