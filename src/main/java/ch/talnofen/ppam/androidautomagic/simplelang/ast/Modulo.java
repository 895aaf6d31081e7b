/*
 * Syntax tree node for modulo; BinaryOperation supplies operands and operator, and accept calls
 * the visitor's Modulo overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Modulo.
 */
public class Modulo extends BinaryOperation {

    public Modulo(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
