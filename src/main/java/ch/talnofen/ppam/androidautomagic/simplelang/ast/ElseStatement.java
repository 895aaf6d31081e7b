/*
 * Syntax-tree node for an else branch; it passes itself to the visitor and prints as the text of
 * the parse result it wraps.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

public class ElseStatement extends BaseNode {

    public ElseStatement(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }


    @Override
    public String toString() {
        return (container.toString());
    }
}
