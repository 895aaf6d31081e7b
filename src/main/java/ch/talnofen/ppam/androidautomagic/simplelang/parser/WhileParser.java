/*
 * Parses while (condition) body into a WHILE node. The parts are the keyword, '(', a required
 * condition, ')' and a required body, each checked against the same marker. BreakParser and
 * ContinueParser search for the marker name "while", so it must stay as it is.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class WhileParser {

    public static void parseWhile(TreeBuilder<Node2> builder) {
        Marker whileElseMarker = builder.startMarker("while");

        ParserUtil.expectTokens(builder, whileElseMarker, TokenType.WHILE);

        ParserUtil.expectTokens(builder, whileElseMarker, TokenType.LPAREN);
        ExpressionParser.parseRequiredExpression(builder, whileElseMarker);
        ParserUtil.expectTokens(builder, whileElseMarker, TokenType.RPAREN);

        ExpressionParser.parseRequiredExpression(builder, whileElseMarker);

        whileElseMarker.complete(NodeKind.WHILE);
    }
}
