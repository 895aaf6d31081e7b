/*
 * Callback that turns a parse result carrying type T into a value of T.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

public interface Converter<T> {

    T convert(ParseResult<T> node);

}
