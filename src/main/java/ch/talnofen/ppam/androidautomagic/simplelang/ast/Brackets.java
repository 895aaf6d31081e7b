/*
 * Syntax tree node for brackets, marked as an Operand; NodeVisitor has no Brackets overload, so
 * accept resolves to visit(Node2).
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Brackets.
 */
public class Brackets extends BaseNode implements Operand {

    public Brackets(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
