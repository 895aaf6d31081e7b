/*
 * Syntax tree node for parentheses, marked as an Operand; accept calls the visitor's Parenthesis
 * overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Parenthesis.
 */
public class Parenthesis extends BaseNode implements Operand {

    public Parenthesis(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
