/*
 * Parses a break token into a BREAK node and always returns true. It records an error when
 * containsMarker finds no marker named "for" or "while". These are the names ForParser and
 * WhileParser give their markers, so renaming those markers changes this check.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class BreakParser {
    public static boolean parseBreak(TreeBuilder<Node2> builder) {
        final Marker breakMarker = builder.startMarker("break");

        ParserUtil.expectTokens(builder, breakMarker, TokenType.BREAK);

        if (!builder.containsMarker("for", "while")) {
            breakMarker.error("break outside loop");
        }

        breakMarker.complete(NodeKind.BREAK);

        return true;
    }
}
