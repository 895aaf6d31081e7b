package ch.talnofen.ppam.androidautomagic.simplelang.ast;

/**
 * Marks valid operands.
 */
public interface Operand {

}
