/*
 * Syntax tree node for a statement, marked as an Operand; accept calls the visitor's Statement
 * overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Statement.
 */
public class Statement extends BaseNode implements Operand {

    public Statement(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
