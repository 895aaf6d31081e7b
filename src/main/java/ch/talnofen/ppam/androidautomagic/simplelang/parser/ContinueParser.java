/*
 * Parses a continue token into a CONTINUE node and always returns true. It records an error when
 * containsMarker finds no marker named "for" or "while". Those names must stay in step with the
 * markers opened by ForParser and WhileParser.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.parser;

import ch.talnofen.ppam.androidautomagic.simplelang.NodeKind;
import ch.talnofen.ppam.androidautomagic.simplelang.ParserUtil;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public final class ContinueParser {

    public static boolean parseContinue(TreeBuilder<Node2> builder) {
        final Marker continueMarker = builder.startMarker("continue");

        ParserUtil.expectTokens(builder, continueMarker, TokenType.CONTINUE);

        if (!builder.containsMarker("for", "while")) {
            continueMarker.error("continue outside loop");
        }

        continueMarker.complete(NodeKind.CONTINUE);

        return true;
    }
}
