/*
 * Syntax-tree node for the false literal, usable as an operand and sent to the visitor's overload
 * for this type.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

public class FalseLiteral extends BaseNode implements Operand {

    public FalseLiteral(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
