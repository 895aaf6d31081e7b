/*
 * Parses the return keyword and one following expression into a RETURN node and always returns
 * true. Unlike the required expressions in other constructs, the result of parseExpression is not
 * checked here.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class ReturnParser {
    public static boolean parseReturn(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("return");

        ParserUtil.expectTokens(builder, marker, TokenType.RETURN);

        ExpressionParser.parseExpression(builder);

        marker.complete(NodeKind.RETURN);

        return true;
    }
}
