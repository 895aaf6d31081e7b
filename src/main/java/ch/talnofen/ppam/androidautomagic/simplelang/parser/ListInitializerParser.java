/*
 * Parses [first to second], with an optional third expression after a comma, into a
 * LIST_INITIALIZER node. The parser is reached only when '[' begins an expression. A '[' after an
 * expression is taken by parseCollectionAccess as a subscript instead.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class ListInitializerParser {

    public static boolean parseListInitializer(TreeBuilder<Node2> builder) {
        Marker marker = builder.startMarker("list initializer");

        ParserUtil.expectTokens(builder, marker, TokenType.LBRACKET);

        ExpressionParser.parseRequiredExpression(builder, marker);

        ParserUtil.expectTokens(builder, marker, TokenType.TO);

        ExpressionParser.parseRequiredExpression(builder, marker);

        if (ParserUtil.acceptTokens(builder, TokenType.COMMA)) {
            ExpressionParser.parseRequiredExpression(builder, marker);
        }

        ParserUtil.expectTokens(builder, marker, TokenType.RBRACKET);

        marker.complete(NodeKind.LIST_INITIALIZER);

        return true;
    }
}
