package ch.talnofen.ppam.androidautomagic.simplelang;

import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Marker;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

/**
 * Token matching shared by the parsers.
 */
public final class ParserUtil {

    private ParserUtil() {
    }

    /**
     * Consumes the current token when it has one of the types; otherwise records "... expected" on
     * the marker and consumes nothing.
     */
    public static boolean expectTokens(TreeBuilder<Node2> builder, Marker marker, TokenType... types) {
        if (acceptTokens(builder, types)) {
            return true;
        }
        // For types A, B and C the message is 'A', 'B' or 'C' expected. For one type it is 'A'
        // expected.
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                message.append(i == types.length - 1 ? " or " : ", ");
            }
            message.append('\'').append(types[i]).append('\'');
        }
        marker.error(message.append(" expected").toString());
        return false;
    }

    /**
     * Consumes the current token when it has the type; a missing token is left for the caller to
     * judge, so nothing is recorded.
     */
    public static boolean expectToken(TreeBuilder<Node2> builder, Marker marker, TokenType type) {
        // The same as acceptTokens with a single type.
        return acceptTokens(builder, type);
    }

    /**
     * Consumes the current token when it has one of the types.
     */
    public static boolean acceptTokens(TreeBuilder<Node2> builder, TokenType... types) {
        // Nothing is consumed unless the current token's type matches one of the given types.
        TokenType current = builder.currentToken().type;
        for (TokenType type : types) {
            if (current == type) {
                builder.consumeToken();
                return true;
            }
        }
        return false;
    }
}
