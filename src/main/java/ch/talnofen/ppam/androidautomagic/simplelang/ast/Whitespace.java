/*
 * Syntax tree node for whitespace; with no Whitespace overload in NodeVisitor, accept resolves to
 * visit(Node2), and toString delegates to the container.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Whitespace.
 */
public class Whitespace extends BaseNode {

    public Whitespace(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return container.toString();
    }

}
