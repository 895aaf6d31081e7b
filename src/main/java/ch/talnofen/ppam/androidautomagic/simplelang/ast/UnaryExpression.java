/*
 * Syntax tree node for a unary expression whose operator is its first child.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenKind;

/**
 * Unary Expression.
 */
public class UnaryExpression extends BaseNode implements Operand {

    public UnaryExpression(ParseResult<Node2> container) {
        super(container);
    }

    public TokenKind getOperator() {
        // The operator must be child 0; an empty container throws IndexOutOfBoundsException.
        return getContainer().getChildren().get(0).getKind();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
