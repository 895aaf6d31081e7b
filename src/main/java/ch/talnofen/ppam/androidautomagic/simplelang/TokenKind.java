/*
 * Lets token types and node kinds answer whether another kind falls under them.
 */
package ch.talnofen.ppam.androidautomagic.simplelang;

public interface TokenKind
{
    boolean includes(TokenKind kind);
}
