/*
 * Contract of every syntax tree node: visitor dispatch, child traversal, and access to the backing
 * parse result.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * Syntax tree node.
 */
public interface Node2 {

    void accept(NodeVisitor visitor);

    void acceptChildren(NodeVisitor visitor);

    ParseResult<Node2> getContainer();

}
