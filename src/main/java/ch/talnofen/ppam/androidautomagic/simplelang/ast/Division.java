/*
 * Syntax tree node for division; BinaryOperation supplies operands and operator, and accept calls
 * the visitor's Division overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Division.
 */
public class Division extends BinaryOperation {

    public Division(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
