/*
 * Parses the operator part of the expression grammar into tree nodes through a marker-based
 * TreeBuilder. An optional assignment sits on top of a precedence ladder: logical expression,
 * logical term, equality, relational, additive, multiplicative, then factor. Each level opens a
 * marker. The level completes the marker with a node kind when an operator follows, or drops it so
 * that a lone operand is not wrapped. parseCollectionAccess is shared with ExpressionParser and
 * wraps any base expression in subscript nodes.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class ArithmeticParser {

    /**
     * Parses a left side at logical-expression level. If an assignment operator follows, the right
     * side is parsed as a full expression, so it can itself be an assignment or a keyword
     * construct, as in a = b = c. Returns false only when the left side fails. A missing right
     * side is recorded as an error and true is still returned.
     */
    public static boolean parseArithmeticAssignment(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("arithmetic assignment");

        if (!parseArithmeticLogicalExpression(builder)) {
            marker.drop();

            return false;
        }

        if (NodeKind.ASSIGNMENT_OPERATOR.includes(builder.currentToken().type)) {
            builder.consumeToken();

            if (!ExpressionParser.parseExpression(builder)) {
                marker.error("arithmetic logical expression expected");
            }
            marker.complete(NodeKind.ARITHMETIC_ASSIGNMENT);
        } else {
            // With no operator the marker is dropped, so a plain expression gets no assignment
            // node around it.
            marker.drop();
        }

        return true;
    }

    /**
     * This is the loop shape shared by every binary level below. Each operator and right operand
     * complete the current marker. precede then opens a new marker in front of that node, so a op
     * b op c nests as ((a op b) op c).
     */
    public static boolean parseArithmeticLogicalExpression(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("arithmetic logical expression");

        if (!parseArithmeticLogicalTerm(builder)) {
            marker.drop();

            return false;
        }

        while (NodeKind.LOGICAL_EXPRESSION_OPERATOR.includes(builder.currentToken().type)) {
            builder.consumeToken();
            if (!parseArithmeticLogicalTerm(builder)) {
                // A missing right operand is reported, but the node is still completed and the
                // loop goes on.
                marker.error("arithmetic logical term expected");
            }
            marker.complete(NodeKind.ARITHMETIC_LOGICAL_EXPRESSION);
            marker = marker.precede("arithmetic logical expression");
        }

        // Drops the marker opened by the last precede, or the first marker when no operator
        // appeared, so a lone x comes back unwrapped.
        marker.drop();

        return true;
    }


    /**
     * Same loop shape, one level tighter: LOGICAL_TERM_OPERATOR tokens between equality operands.
     */
    public static boolean parseArithmeticLogicalTerm(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("arithmetic logical term");

        if (!parseArithmeticEquality(builder)) {
            marker.drop();

            return false;
        }

        while (NodeKind.LOGICAL_TERM_OPERATOR.includes(builder.currentToken().type)) {
            builder.consumeToken();
            if (!parseArithmeticEquality(builder)) {
                marker.error("arithmetic equality expected");
            }
            marker.complete(NodeKind.ARITHMETIC_LOGICAL_TERM);
            marker = marker.precede("arithmetic logical term");
        }

        marker.drop();

        return true;
    }

    /**
     * Same loop shape: EQUALITY_OPERATOR tokens between relational operands.
     */
    public static boolean parseArithmeticEquality(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("arithmetic equality");

        if (!parseArithmeticRelational(builder)) {
            marker.drop();

            return false;
        }

        while (NodeKind.EQUALITY_OPERATOR.includes(builder.currentToken().type)) {
            builder.consumeToken();
            if (!parseArithmeticRelational(builder)) {
                marker.error("arithmetic relational expected");
            }
            marker.complete(NodeKind.ARITHMETIC_EQUALITY);
            marker = marker.precede("arithmetic equality");
        }

        marker.drop();

        return true;
    }

    /**
     * Same loop shape: RELATIONAL_OPERATOR tokens between additive operands.
     */
    public static boolean parseArithmeticRelational(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("arithmetic relational");

        if (!parseArithmeticAdditive(builder)) {
            marker.drop();

            return false;
        }

        while (NodeKind.RELATIONAL_OPERATOR.includes(builder.currentToken().type)) {
            builder.consumeToken();
            if (!parseArithmeticAdditive(builder)) {
                marker.error("arithmetic additive expression expected");
            }
            marker.complete(NodeKind.ARITHMETIC_RELATIONAL);
            marker = marker.precede("arithmetic relational");
        }

        marker.drop();

        return true;
    }

    /**
     * Same loop shape: ADDITIVE_EXPRESSION_OPERATOR tokens between multiplicative terms, each term
     * complete before the additive node wraps it.
     */
    public static boolean parseArithmeticAdditive(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("arithmetic additive expression");

        if (!parseArithmeticMultiplicative(builder)) {
            marker.drop();

            return false;
        }

        while (NodeKind.ADDITIVE_EXPRESSION_OPERATOR.includes(builder.currentToken().type)) {
            builder.consumeToken();
            if (!parseArithmeticMultiplicative(builder)) {
                marker.error("arithmetic multiplicative term expected");
            }
            marker.complete(NodeKind.ARITHMETIC_ADDITIVE_EXPRESSION);
            marker = marker.precede("arithmetic additive expression");
        }

        marker.drop();

        return true;
    }

    /**
     * Tightest binary level, with MULTIPLICATIVE_TERM_OPERATOR between factors. When the first
     * factor fails, each level above drops its marker and returns false in turn.
     */
    public static boolean parseArithmeticMultiplicative(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("arithmetic multiplicative term");

        if (!parseArithmeticFactor(builder)) {
            marker.drop();

            return false;
        }

        while (NodeKind.MULTIPLICATIVE_TERM_OPERATOR.includes(builder.currentToken().type)) {
            builder.consumeToken();
            if (!parseArithmeticFactor(builder)) {
                marker.error("arithmetic factor expected");
            }
            marker.complete(NodeKind.ARITHMETIC_MULTIPLICATIVE_TERM);
            marker = marker.precede("arithmetic multiplicative term");
        }

        marker.drop();

        return true;
    }

    /**
     * Picks the factor form from the current token and, for a call, the token after it. WHILE,
     * FOR, IF, '{' and '[' are handed back to ExpressionParser.parseExpression. That only happens
     * after a binary operator, as in 1 + if (c) 2 else 3, since parseExpression dispatches those
     * tokens itself before the arithmetic path.
     */
    @SuppressWarnings("OverlyLongMethod")
    private static boolean parseArithmeticFactor(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("arithmetic factor");

        if (TokenType.IDENTIFIER.includes(builder.currentToken().type) && TokenType.LPAREN.includes(builder.skipTokens(1).type)) {
            // The call node, wrapped by any subscripts, stands as the factor, so no factor node is
            // kept.
            marker.drop();
            Marker collectionAccessMarker = builder.startMarker("collection access expression");
            parseMethodCall(builder);
            //noinspection UnusedAssignment
            boolean result = true;
            parseCollectionAccess(builder, collectionAccessMarker);
            return result;
        } else if (TokenType.WHILE.includes(builder.currentToken().type)) {
            marker.drop();
            //noinspection UnusedAssignment
            boolean result = true;

            // True is returned whatever parseExpression reports.
            ExpressionParser.parseExpression(builder);

            return result;
        } else if (TokenType.FOR.includes(builder.currentToken().type)) {
            marker.drop();
            //noinspection UnusedAssignment
            boolean result = true;

            ExpressionParser.parseExpression(builder);

            return result;
        } else if (TokenType.IF.includes(builder.currentToken().type)) {
            marker.drop();
            //noinspection UnusedAssignment
            boolean result = true;

            ExpressionParser.parseExpression(builder);

            return result;
        } else if (TokenType.LBRACE.includes(builder.currentToken().type)) {
            marker.drop();
            //noinspection UnusedAssignment
            boolean result = true;

            ExpressionParser.parseExpression(builder);

            return result;
        } else if (TokenType.LBRACKET.includes(builder.currentToken().type)) {
            marker.drop();
            //noinspection UnusedAssignment
            boolean result = true;

            ExpressionParser.parseExpression(builder);

            return result;
        } else if (ParserUtil.acceptTokens(builder, TokenType.NOT)) {
            //noinspection UnusedAssignment
            boolean result = true;

            // After NOT, the operand gets its own collection-access marker. The factor node is
            // then completed around the prefix and its operand, so !a[0] subscripts a before the
            // prefix applies.
            if (builder.currentToken().type == TokenType.LPAREN) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                parseParenthesizedExpression(builder);
                parseCollectionAccess(builder, collectionAccessMarker);
                marker.complete(NodeKind.ARITHMETIC_FACTOR);
            } else if (builder.currentToken().type == TokenType.IDENTIFIER && builder.skipTokens(1).type == TokenType.LPAREN) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                parseMethodCall(builder);
                parseCollectionAccess(builder, collectionAccessMarker);
                marker.complete(NodeKind.ARITHMETIC_FACTOR);
            } else if (builder.currentToken().type == TokenType.LBRACE) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                BlockParser.parseBlock(builder);
                parseCollectionAccess(builder, collectionAccessMarker);
                marker.complete(NodeKind.ARITHMETIC_FACTOR);
            } else {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                // Only this operand form can make the branch return false, when the token is none
                // of the listed identifier and literal types.
                result = ParserUtil.expectTokens(builder, marker, TokenType.IDENTIFIER, TokenType.INTEGER_LITERAL,
                        TokenType.FLOATING_POINT_LITERAL, TokenType.TRUE, TokenType.FALSE,
                        TokenType.CHARACTER, TokenType.STRING_LITERAL);
                parseCollectionAccess(builder, collectionAccessMarker);
                marker.complete(NodeKind.ARITHMETIC_FACTOR);
            }

            return result;
        } else if (ParserUtil.acceptTokens(builder, TokenType.PLUS, TokenType.MINUS)) {
            //noinspection UnusedAssignment
            boolean result = true;

            // Same four operand forms as after NOT. The single-token form here accepts only
            // identifiers and numeric literals.
            if (builder.currentToken().type == TokenType.LPAREN) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                parseParenthesizedExpression(builder);
                parseCollectionAccess(builder, collectionAccessMarker);
                marker.complete(NodeKind.ARITHMETIC_FACTOR);
            } else if (builder.currentToken().type == TokenType.IDENTIFIER && builder.skipTokens(1).type == TokenType.LPAREN) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                parseMethodCall(builder);
                parseCollectionAccess(builder, collectionAccessMarker);
                marker.complete(NodeKind.ARITHMETIC_FACTOR);
            } else if (builder.currentToken().type == TokenType.LBRACE) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                BlockParser.parseBlock(builder);
                parseCollectionAccess(builder, collectionAccessMarker);
                marker.complete(NodeKind.ARITHMETIC_FACTOR);
            } else {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                result = ParserUtil.expectTokens(builder, marker, TokenType.IDENTIFIER, TokenType.INTEGER_LITERAL,
                        TokenType.FLOATING_POINT_LITERAL);
                parseCollectionAccess(builder, collectionAccessMarker);
                marker.complete(NodeKind.ARITHMETIC_FACTOR);
            }

            return result;
        } else if (builder.currentToken().type == TokenType.LPAREN) {
            // A parenthesized operand without a prefix: the factor marker is dropped and the
            // parenthesized node, possibly subscripted, stands as the factor.
            Marker collectionAccessMarker = builder.startMarker("collection access expression");
            parseParenthesizedExpression(builder);
            parseCollectionAccess(builder, collectionAccessMarker);
            marker.drop();

            return true;
        } else {
            boolean result;

            Marker collectionAccessMarker = builder.startMarker("collection access expression");
            // NULL is accepted only in this form, not after a prefix. A false result from
            // expectTokens propagates up through every level to parseExpression.
            result = ParserUtil.expectTokens(builder, marker, TokenType.IDENTIFIER, TokenType.INTEGER_LITERAL,
                    TokenType.FLOATING_POINT_LITERAL, TokenType.TRUE, TokenType.FALSE, TokenType.CHARACTER,
                    TokenType.STRING_LITERAL, TokenType.NULL);
            parseCollectionAccess(builder, collectionAccessMarker);
            marker.drop();

            return result;
        }
    }

    /**
     * Expects '(', a required expression and ')', in that order, passing this node's marker to
     * each check. The node is completed in every case.
     */
    private static void parseParenthesizedExpression(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("parenthesized arithmetic expression");
        ParserUtil.expectTokens(builder, marker, TokenType.LPAREN);
        ExpressionParser.parseRequiredExpression(builder, marker);
        ParserUtil.expectTokens(builder, marker, TokenType.RPAREN);
        marker.complete(NodeKind.PARENTHESIZED_ARITHMETIC_EXPRESSION);
    }
    
    /**
     * Parses name(arg, ...), and the loop ends on an accepted ')', at EOF, or after the first
     * argument or separator error. afterComma picks the error text and catches a trailing comma.
     * For f(a, b), the parser parses a, takes the comma, parses b, then accepts ')'. For f(a,), it
     * takes the comma, sees ')' with afterComma set, reports expression expected, then accepts
     * ')'.
     */
    private static void parseMethodCall(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("method call expression");

        ParserUtil.expectTokens(builder, marker, TokenType.IDENTIFIER);
        ParserUtil.expectTokens(builder, marker, TokenType.LPAREN);

        boolean afterComma = false;

        while (!ParserUtil.acceptTokens(builder, TokenType.RPAREN)) {
            // Stops an unclosed argument list from looping forever.
            if (builder.currentToken().type == TokenType.EOF)  {
                marker.error("')' or ',' expected");
                break;
            }
            if (!ExpressionParser.parseExpectedExpression(builder, marker, 
                    afterComma ? "expression expected" : "')' or ',' expected")) {
                break;
            }
            if (TokenType.RPAREN.includes(builder.currentToken().type)) {
                afterComma = false;
            } else {
                afterComma = ParserUtil.acceptTokens(builder, TokenType.COMMA);
                if (!afterComma) {
                    marker.error("')' or ',' expected");
                    break;
                }
            }
            if (TokenType.RPAREN.includes(builder.currentToken().type) && afterComma) {
                marker.error("expression expected");
            }
        }

        marker.complete(NodeKind.METHOD_CALL_EXPRESSION);
    }

    /**
     * Takes a marker opened before a base expression. Each [index] completes it as
     * COLLECTION_ACCESS_EXPRESSION, and precede then opens the next marker in front, so a[i][j]
     * nests as ((a[i])[j]). Without '[' the marker is dropped. A failed index or a missing ']'
     * completes the node and stops.
     */
    public static void parseCollectionAccess(TreeBuilder<Node2> builder, Marker marker) {
        while (builder.currentToken().type == TokenType.LBRACKET) {
            builder.consumeToken();
            if (!ExpressionParser.parseExpectedExpression(builder, marker, "expression expected")) {
                marker.complete(NodeKind.COLLECTION_ACCESS_EXPRESSION);
                return;
            }
            if (!ParserUtil.expectTokens(builder, marker, TokenType.RBRACKET)) {
                marker.complete(NodeKind.COLLECTION_ACCESS_EXPRESSION);
                return;
            }
            marker.complete(NodeKind.COLLECTION_ACCESS_EXPRESSION);
            marker = marker.precede("collection access expression");
        }
        marker.drop();
    }
}
