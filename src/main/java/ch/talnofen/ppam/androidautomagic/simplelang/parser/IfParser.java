/*
 * Parses if (condition) then, with an optional else expression, into an IF node. Each check
 * reports on the if marker, and true is always returned.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class IfParser {
    public static boolean parseIf(TreeBuilder<Node2> builder) {
        Marker ifMarker = builder.startMarker("if");

        ParserUtil.expectTokens(builder, ifMarker, TokenType.IF);

        ParserUtil.expectTokens(builder, ifMarker, TokenType.LPAREN);

        ExpressionParser.parseRequiredExpression(builder, ifMarker);

        ParserUtil.expectTokens(builder, ifMarker, TokenType.RPAREN);

        ExpressionParser.parseRequiredExpression(builder, ifMarker);

        // The else marker opens before ELSE is tested and is dropped when ELSE is absent, so only
        // a real else gets an ELSE node. An inner if takes the else first: in if (a) if (b) x else
        // y, it belongs to the inner if.
        Marker elseMarker = builder.startMarker("else");
        if (ParserUtil.acceptTokens(builder, TokenType.ELSE)) {
            ExpressionParser.parseRequiredExpression(builder, ifMarker);
            elseMarker.complete(NodeKind.ELSE);
        } else {
            elseMarker.drop();
        }

        ifMarker.complete(NodeKind.IF);

        return true;
    }
}
