/*
 * Syntax tree node for addition; operand and operator lookup come from BinaryOperation, and accept
 * dispatches to the visitor's Addition overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Addition.
 */
public class Addition extends BinaryOperation {

    public Addition(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
