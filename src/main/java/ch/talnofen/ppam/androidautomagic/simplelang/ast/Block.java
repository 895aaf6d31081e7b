/*
 * Syntax tree node for a block; it adds nothing to BaseNode except dispatch to the visitor's Block
 * overload.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Block.
 */
public class Block extends BaseNode implements Operand {

    public Block(ParseResult<Node2> container) {
        super(container);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
