/*
 * Entry point of expression parsing. parseExpression dispatches on the leading token: while, for,
 * if, block, list initializer, continue, break, return, or the arithmetic path. Each result except
 * continue and break can be followed by subscripts. parseExpressionList repeats expressions up to
 * an end token, checking separators and forcing progress. The required and expected variants
 * report a failed expression on a marker the caller owns.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.Token;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExpressionParser {
    private static final Logger logger = Logger.getLogger(ExpressionParser.class.getName());

    private ExpressionParser() {
        // no instances of this class
    }

    public static boolean parseRequiredExpression(TreeBuilder<Node2> builder, Marker marker) {
        return parseExpectedExpression(builder, marker, "expression expected");
    }

    /**
     * The error goes on the caller's marker, so it belongs to the enclosing construct rather than
     * to the failed expression node.
     */
    public static boolean parseExpectedExpression(TreeBuilder<Node2> builder, Marker marker, String errorMessage) {
        if (!parseExpression(builder)) {
            marker.error(errorMessage);
            return false;
        }
        return true;
    }

    /**
     * The EXPRESSION marker is completed in the finally block on every path, including a false
     * return, so every call leaves one node. The keyword branches return true whatever their
     * construct parser found.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean parseExpression(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("expression");

        try {
            if (builder.currentToken().type == TokenType.WHILE) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                WhileParser.parseWhile(builder);
                ArithmeticParser.parseCollectionAccess(builder, collectionAccessMarker);
                return true;
            } else if (builder.currentToken().type == TokenType.FOR) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                ForParser.parseFor(builder);
                ArithmeticParser.parseCollectionAccess(builder, collectionAccessMarker);
                return true;
            } else if (builder.currentToken().type == TokenType.IF) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                IfParser.parseIf(builder);
                ArithmeticParser.parseCollectionAccess(builder, collectionAccessMarker);
                return true;
            } else if (builder.currentToken().type == TokenType.LBRACE) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                BlockParser.parseBlock(builder);
                ArithmeticParser.parseCollectionAccess(builder, collectionAccessMarker);
                return true;
            } else if (builder.currentToken().type == TokenType.LBRACKET) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                ListInitializerParser.parseListInitializer(builder);
                ArithmeticParser.parseCollectionAccess(builder, collectionAccessMarker);
                return true;
            } else if (builder.currentToken().type == TokenType.CONTINUE) {
                // continue and break get no collection-access marker, so a following '[' is not
                // read as a subscript here.
                ContinueParser.parseContinue(builder);
                return true;
            } else if (builder.currentToken().type == TokenType.BREAK) {
                BreakParser.parseBreak(builder);
                return true;
            } else if (builder.currentToken().type == TokenType.RETURN) {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                ReturnParser.parseReturn(builder);
                ArithmeticParser.parseCollectionAccess(builder, collectionAccessMarker);
                return true;
            } else {
                Marker collectionAccessMarker = builder.startMarker("collection access expression");
                // Only this path can return false, when the arithmetic chain finds no operand.
                boolean result = ArithmeticParser.parseArithmeticAssignment(builder);
                ArithmeticParser.parseCollectionAccess(builder, collectionAccessMarker);

                return result;
            }
        } finally {
            marker.complete(NodeKind.EXPRESSION);
        }
    }

    /**
     * Loops until the end token or EOF without consuming the end token. An EOF first breaks out,
     * leaving the missing end token for the caller to report.
     */
    public static void parseExpressionList(TreeBuilder<Node2> builder, TokenType endTokenType) {
        Marker expressionListMarker = builder.startMarker("expression list");
        boolean gotExpression = false;
        while (builder.currentToken().type != endTokenType) {
            Token startToken = builder.currentToken(); // avoid endless loop in case we don't consume a token

            if (builder.currentToken().type == TokenType.EOF) {
                break;
            }
            ParserUtil.expectToken(builder, expressionListMarker, TokenType.SEMICOLON);

            parseRequiredExpression(builder, expressionListMarker);
            gotExpression = true;

            ParserUtil.expectToken(builder, expressionListMarker, TokenType.SEMICOLON);

            // look behind
            try {
                // An expression that is not last must be followed by ';' or end with '}'. So { a }
                // b needs no separator, but a b reports "';' expected".
                if (builder.isValidOffset(-1)) {
                    Token previousToken = builder.skipTokens(-1);
                    if (builder.currentToken().type != endTokenType &&
                            TokenType.SEMICOLON != previousToken.type &&
                            TokenType.RBRACE != previousToken.type) {
                        expressionListMarker.error("';' expected");
                    }
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from the look-behind is only logged at FINE, and the
                // separator check is skipped.
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Lookbehind failed", e);
                }
            }

            // avoid endless loop
            if (builder.currentToken() == startToken) {
                // Reference comparison: when nothing was consumed in this pass, one token is
                // skipped so that the loop always advances.
                builder.consumeToken();
            }
        }

        // gotExpression is set after any attempt, even a failed one, so this fires only for an
        // empty list such as {}.
        if (!gotExpression)
        {
            expressionListMarker.error("expression expected");
        }

        expressionListMarker.complete(NodeKind.EXPRESSION_LIST);
    }

}
