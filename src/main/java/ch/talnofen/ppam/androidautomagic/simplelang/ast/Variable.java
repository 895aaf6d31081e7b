/*
 * Syntax tree node for a variable, not marked as an Operand; accept calls the visitor's Variable
 * overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Variable.
 */
public class Variable extends BaseNode {

    public Variable(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
