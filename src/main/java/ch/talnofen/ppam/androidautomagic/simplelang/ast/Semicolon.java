/*
 * Syntax tree node for a semicolon; NodeVisitor has no Semicolon overload, so accept resolves to
 * visit(Node2).
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Semicolon.
 */
public class Semicolon extends BaseNode {

    public Semicolon(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
