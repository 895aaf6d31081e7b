/*
 * Parses for (name in expr) body into a FOR node. The parts are the keyword, '(', an identifier,
 * IN, a required iterable expression, ')' and a required body expression, in that order, each
 * checked against the same marker. BreakParser and ContinueParser search for the marker name
 * "for".
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class ForParser {

    public static void parseFor(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("for");

        ParserUtil.expectTokens(builder, marker, TokenType.FOR);

        ParserUtil.expectTokens(builder, marker, TokenType.LPAREN);
        ParserUtil.expectTokens(builder, marker, TokenType.IDENTIFIER);
        ParserUtil.expectTokens(builder, marker, TokenType.IN);

        ExpressionParser.parseRequiredExpression(builder, marker);

        ParserUtil.expectTokens(builder, marker, TokenType.RPAREN);

        ExpressionParser.parseRequiredExpression(builder, marker);

        marker.complete(NodeKind.FOR);
    }
}
