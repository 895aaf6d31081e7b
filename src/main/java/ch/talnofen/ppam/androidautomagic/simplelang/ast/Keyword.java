/*
 * Syntax tree node for a keyword, marked as an Operand; accept calls the visitor's Keyword
 * overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Keyword.
 */
public class Keyword extends BaseNode implements Operand {

    public Keyword(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
