/*
 * Syntax tree node for an identifier, marked as an Operand; accept calls the visitor's Identifier
 * overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Identifier.
 */
public class Identifier extends BaseNode implements Operand {

    public Identifier(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
