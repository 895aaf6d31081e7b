/*
 * Syntax tree node for a string value, marked as an Operand; accept calls the visitor's
 * StringValue overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * StringValue.
 */
public class StringValue extends BaseNode implements Operand {

    public StringValue(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
