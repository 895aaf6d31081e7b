/*
 * Syntax tree node for a comparison; BinaryOperation supplies the operands and operator kind, and
 * accept calls the Comparison overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Comparison.
 */
public class Comparison extends BinaryOperation {

    public Comparison(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
