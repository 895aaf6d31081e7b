/*
 * Parses a braced block, '{', an expression list and '}', into one BLOCK node that is completed
 * even when a brace is missing. The expression list stops at '}' or end of input without consuming
 * it.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class BlockParser {
    public static void parseBlock(TreeBuilder<Node2> builder) {
        Marker blockMarker = builder.startMarker("block");

        ParserUtil.expectTokens(builder, blockMarker, TokenType.LBRACE);
        ExpressionParser.parseExpressionList(builder, TokenType.RBRACE);
        ParserUtil.expectTokens(builder, blockMarker, TokenType.RBRACE);

        blockMarker.complete(NodeKind.BLOCK);
    }
}
