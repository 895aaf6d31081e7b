package ch.talnofen.ppam.androidautomagic.simplelang;

import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

/**
 * Told the result each time the syntax check of an editor field has parsed its text.
 */
public interface ScriptListener {

    void onParsed(ParseResult<Node2> parseResult);
}
