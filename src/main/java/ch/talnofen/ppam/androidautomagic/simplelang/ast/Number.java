/*
 * Syntax tree node for a number; it does not implement Operand, so the Priority1Expression and
 * Priority2Expression operand getters pass over it.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Number.
 */
public class Number extends BaseNode {

    public Number(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
