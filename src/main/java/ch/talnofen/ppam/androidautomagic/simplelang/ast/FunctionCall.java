/*
 * Syntax tree node for a function call whose argument getters delegate to BaseNode.findChild,
 * counting only ExpressionStatement2 children and returning null when the argument is absent.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;

/**
 * Function Call.
 */
public class FunctionCall extends BaseNode implements Operand {

    public FunctionCall(ParseResult<Node2> container) {
        super(container);
    }

    public ExpressionStatement2 getFirstArgument() {
        return findChild(1, ExpressionStatement2.class, getContainer().getChildren(), null);
    }

    public ExpressionStatement2 getSecondArgument() {
        return findChild(2, ExpressionStatement2.class, getContainer().getChildren(), null);
    }

    /**
     * Counting starts after the first COMMA token child, so for arguments a, b it returns b; with
     * no comma it returns null.
     */
    public ExpressionStatement2 getCommaArgument() {
        return findChild(1, ExpressionStatement2.class, getContainer().getChildren(), TokenType.COMMA);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
