/*
 * Common base of the syntax tree nodes: each wraps the parse result it was built from, and every
 * child lookup or traversal reads that container's children in order.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;

/**
 * Base node.
 */
public abstract class BaseNode implements Node2 {

    protected ParseResult<Node2> container;

    public BaseNode(ParseResult<Node2> container) {
        this.container = container;
    }

    @Override
    public ParseResult<Node2> getContainer() {
        return container;
    }

    @Override
    public void acceptChildren(NodeVisitor visitor) {
        for (ParseResult<Node2> p : container.getChildren()) {
            p.getNode().accept(visitor);
        }
    }
    
    /**
     * Returns the num-th child of the given class; when a separator token type is given,
     * counting only starts after that separator has been seen.
     */
    public <T extends Node2> T findChild(int num, Class<T> clazz, ArrayList<ParseResult<Node2>> children, TokenType sepTokenType) {
        int cnt = 0;
        // Without a separator type counting starts at once; otherwise it starts after the first
        // token child whose first token has that type. Example: children (A, comma, A) with num 1
        // and COMMA return the second A, and fewer than num matches return null.
        boolean trigger = (sepTokenType == null);
        for (ParseResult<Node2> p : children) {
            Node2 opnd = p.getNode();
            if (clazz.isAssignableFrom(opnd.getClass())) {
                if (trigger) {
                    cnt++;
                    if (num == cnt) {
                        return (T) opnd;
                    }
                }
            } else if (p.isToken() && (Preconditions.requireNonNull(p.getTokens()).get(0).type == sepTokenType)) {
                trigger = true;
            }
        }
        return null;
    }

}
