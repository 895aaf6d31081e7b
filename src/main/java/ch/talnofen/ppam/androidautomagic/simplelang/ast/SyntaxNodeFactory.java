/*
 * Turns each parse result into a syntax-tree node by testing its kind against grammar node kinds
 * and token types and wrapping the result in the node class chosen for that kind. convert is the
 * Converter entry point and hands its argument to createNode. Every branch passes the same
 * container to the new node, so each node reads its children and text from the parse result it was
 * built from. Kinds are compared in a fixed order and the first match wins. Any kind that matches
 * no test falls through to a string-literal node.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenKind;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;

public class SyntaxNodeFactory implements Converter {

    @Override
    public Object convert(ParseResult result) {
        return createNode(result);
    }

    /**
     * Never returns null: each branch creates a new node around the given container, so two calls
     * with the same kind give two distinct objects.
     */
    public Node2 createNode(ParseResult<Node2> container) {
        TokenKind kind = container.getKind();

        if (kind == NodeKind.ROOT) {
            return new Comma(container);
        } else if (kind == NodeKind.EXPRESSION_LIST) {
            return new ExpressionListNode(container);
        } else if (kind == NodeKind.WHILE) {
            return new Group(container);
        } else if (kind == NodeKind.FOR) {
            return new IfBlock(container);
        } else if (kind == NodeKind.IF) {
            return new ForLoop(container);
        } else if (kind == NodeKind.ELSE) {
            return new ElseStatement(container);
        } else if (kind == NodeKind.RETURN) {
            return new Condition(container);
        } else if (kind == NodeKind.BREAK) {
            return new StringValue(container);
        } else if (kind == NodeKind.CONTINUE) {
            return new BooleanValue(container);
        } else if (kind == NodeKind.LIST_INITIALIZER) {
            return new FunctionCall(container);
        } else if (kind == NodeKind.EXPRESSION) {
            return new ExpressionStatement2(container);
        } else if (kind == NodeKind.METHOD_CALL_EXPRESSION) {
            return new NamedCall(container);
        } else if (kind == NodeKind.COLLECTION_ACCESS_EXPRESSION) {
            return new ArgumentList(container);
        } else if (kind == NodeKind.PARENTHESIZED_BOOLEAN_VALUE_EXPRESSION) {
            return new Semicolon(container);
        } else if (kind == NodeKind.BOOLEAN_VALUE_EXPRESSION) {
            return new Constant(container);
        } else if (kind == NodeKind.BOOLEAN_TERM) {
            return new Variable(container);
        } else if (kind == NodeKind.BOOLEAN_FACTOR) {
            return new Number(container);
        } else if (kind == NodeKind.ARITHMETIC_LOGICAL_EXPRESSION) {
            return new Division(container);
        } else if (kind == NodeKind.ARITHMETIC_LOGICAL_TERM) {
            return new Modulo(container);
        } else if (kind == NodeKind.ARITHMETIC_EQUALITY) {
            return new Multiplication(container);
        } else if (kind == NodeKind.ARITHMETIC_RELATIONAL) {
            return new Comparison(container);
        } else if (kind == NodeKind.ARITHMETIC_ADDITIVE_EXPRESSION) {
            return new Addition(container);
        } else if (kind == NodeKind.ARITHMETIC_MULTIPLICATIVE_TERM) {
            return new Power(container);
        } else if (kind == NodeKind.ARITHMETIC_ASSIGNMENT) {
            return new Subtraction(container);
        } else if (kind == NodeKind.ARITHMETIC_EXPRESSION) {
            return new Priority2Expression(container);
        } else if (kind == NodeKind.ARITHMETIC_TERM) {
            return new Priority1Expression(container);
        } else if (kind == NodeKind.ARITHMETIC_FACTOR) {
            return new UnaryExpression(container);
        } else if (kind == TokenType.STRING_LITERAL) {
            return new Identifier(container);
        } else if (kind == TokenType.FLOATING_POINT_LITERAL) {
            return new Statement(container);
        } else if (kind == TokenType.INTEGER_LITERAL) {
            return new Block(container);
        } else if (kind == TokenType.TRUE) {
            return new Keyword(container);
        } else if (kind == TokenType.FALSE) {
            return new FalseLiteral(container);
        } else if (kind == TokenType.NULL) {
            return new Parenthesis(container);
        } else if (kind == TokenType.IDENTIFIER) {
            return new ExpressionStatement(container);
        } else if (kind == NodeKind.PARENTHESIZED_ARITHMETIC_EXPRESSION) {
            return new Brackets(container);
        } else if (NodeKind.IGNORE.includes(kind)) {
            return new Whitespace(container);
        } else if (NodeKind.TOKEN.includes(kind)) {
            return new Separator(container);
        } else {
            // Any kind left unmatched, including one from neither enum, becomes a string-literal
            // node and raises no error.
            return new StringLiteral(container);
        }
    }
}
