/*
 * Syntax tree node for multiplication; BinaryOperation supplies operands and operator, and accept
 * calls the visitor's Multiplication overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Multiplication.
 */
public class Multiplication extends BinaryOperation {

    public Multiplication(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
