/*
 * Syntax tree node for a constant, not marked as an Operand; accept calls the visitor's Constant
 * overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Constant.
 */
public class Constant extends BaseNode {

    public Constant(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
