/*
 * Records a parse as a tree of markers while tokens are read from a TokenStream, then turns that
 * tree into ParseResult nodes. The markers list is a stack of open markers whose last entry
 * receives each consumed token; startMarker and precede push onto it, and complete or drop take a
 * marker off. Each marker is linked into its parent's children as soon as it is made, so the tree
 * exists before any marker is completed. Whitespace and comments are folded into the current
 * marker by consumeToken and passed over by skipTokens, and buildTree converts every marker
 * reachable from the root, completed or not.
 */
package ch.talnofen.ppam.androidautomagic.simplelang;

import ch.talnofen.ppam.androidautomagic.simplelang.ast.Converter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.LinkedList;

public class TreeBuilder<T>
{

    private Converter<T> source;

    /**
     * Stack of open markers, innermost last, with the root at the bottom.
     */
    private LinkedList<Marker> markers;
    private Marker rootMarker;
    private TokenStream tokenReader;

    public static int nextId;
    public static int maxDepth;

    public TreeBuilder(Converter<T> source, TokenStream tokenReader)
    {
        this.source = source;
        this.tokenReader = tokenReader;
        this.markers = new LinkedList<Marker>();
        this.rootMarker = new Marker("Root", null);
        this.markers.add(rootMarker);
    }

    public Marker getRootMarker()
    {
        return rootMarker;
    }

    public Token currentToken()
    {
        return tokenReader.current();
    }

    public boolean isValidOffset(int offset)
    {
        // Any non-negative offset passes; a negative one passes only if it stays at or after
        // position 0, e.g. at position 3, -3 passes but -4 does not.
        return offset >= 0 || (tokenReader.position() + offset) >= 0;
    }

    // Peeks count non-ignored tokens ahead (or behind when negative) and restores the reader position
    public Token skipTokens(int count)
    {
        int moved;
        if (count >= 0)
        {
            int cnt = 0;
            moved = 0;
            // Advances first and then counts, so the starting token is never counted; with a,
            // whitespace, + ahead, count 1 moves twice and returns +, and count 0 returns the
            // current token even if it is whitespace.
            while ((tokenReader.current().type != TokenType.EOF) && (cnt < count))
            {
                tokenReader.advance();
                moved += 1;
                if (!NodeKind.IGNORE.includes(tokenReader.current().type))
                    cnt += 1;
            }
            Token token = tokenReader.current();

            // Steps back exactly as many times as it moved, so callers see the reader where it
            // was.
            for (int i = 0; i < moved; i += 1)
            {
                tokenReader.retreat();
            }
            return token;
        }
        else
        {
            int cnt = 0;
            moved = 0;
            // Stops early at position 0, and does not move at all when the current token is EOF,
            // returning that token.
            while ((tokenReader.current().type != TokenType.EOF) && (cnt < -count))
            {
                if (tokenReader.position() <= 0)
                {
                    break;
                }
                tokenReader.retreat();
                moved += 1;
                if (!NodeKind.IGNORE.includes(tokenReader.current().type))
                    cnt += 1;
            }

            Token token = tokenReader.current();

            for (int i = 0; i < moved; i += 1)
            {
                tokenReader.advance();
            }
            return token;
        }
    }

    public void consumeToken()
    {
        Token token = currentToken();
        // The token goes to the innermost open marker, which also gets a leaf child for it through
        // addToken.
        markers.getLast().addToken(token);
        tokenReader.advance();
        // Whitespace and comments after the token are consumed into the same marker by recursion,
        // so the reader stops on the first token outside IGNORE.
        if (NodeKind.IGNORE.includes(this.currentToken().type))
        {
            consumeToken();
        }
    }

    public ParseResult<T> buildTree()
    {
        // The root node has no tokens of its own and takes the diagnostics recorded on the root
        // marker.
        ParseResult<T> root = new ParseResult<T>(source,
                                                 null,
                                                 NodeKind.ROOT,
                                                 rootMarker.diagnostics,
                                                 false);
        root.setChildren(buildNodes(rootMarker.children));
        return root;
    }

    /**
     * Copies the marker tree depth first, keeping child order; a marker never completed still
     * becomes a node, with a null kind.
     */
    private ArrayList<ParseResult<T>> buildNodes(ArrayList<Marker> children)
    {
        ArrayList<ParseResult<T>> nodes = new ArrayList<ParseResult<T>>(children.size());

        for (Marker child : children)
        {
            ParseResult<T> newChild = new ParseResult<T>(source,
                                                         child.tokens,
                                                         child.kind,
                                                         child.diagnostics,
                                                         child.isToken);
            newChild.setChildren(buildNodes(child.children));
            nodes.add(newChild);
        }

        return nodes;
    }

    /**
     * Opens a marker under the innermost open one and pushes it, so following tokens land in it
     * until complete or drop takes it off the stack.
     */
    public Marker startMarker(String name)
    {
        Marker newMarker = new Marker(name, markers.getLast());
        markers.addLast(newMarker);
        return newMarker;
    }

    /**
     * Searches only the open markers, the root included under the name "Root"; completed or
     * dropped markers are gone from the stack and are not found.
     */
    public boolean containsMarker(String... markerNames)
    {
        for (Marker marker : markers)
        {
            for (String name : markerNames)
            {
                if (marker.getName().equals(name))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One node under construction: its direct tokens, child markers, diagnostics and, once
     * completed, its kind.
     */
    public class Marker
    {
        private String name;
        private Marker parent;
        private ArrayList<Marker> children;
        private ArrayList<Token> tokens;
        /**
         * True for the leaf markers addToken makes, one per token.
         */
        private boolean isToken;
        private ArrayList<Diagnostic> diagnostics;

        private Token startToken;
        private boolean done;
        private TokenKind kind;

        public Marker(String name, Marker parent)
        {
            this(name, parent, false);
        }

        public Marker(String name, Marker parent, boolean isToken)
        {
            this.name = name;
            this.parent = parent;
            this.isToken = isToken;
            this.children = new ArrayList<Marker>(1);
            this.tokens = new ArrayList<Token>(1);
            this.startToken = tokenReader.current();
            this.done = false;
            // The constructor links the marker into its parent but does not push it; startMarker
            // and precede do that, so leaf token markers never enter the stack.
            if (parent != null)
            {
                parent.children.add(this);
            }
        }

        public String getName()
        {
            return name;
        }

        public void complete(TokenKind kind)
        {
            // A marker with no tokens, children or diagnostics is removed entirely, so an empty
            // rule leaves no node; a recorded error alone keeps it.
            if (tokens.isEmpty() && children.isEmpty() && diagnostics == null)
            {
                drop();
            }
            else
            {
                this.kind = kind;
                // Removes this marker wherever it sits in the stack, not only from the top.
                markers.remove(this);
                this.done = true;
                this.startToken = null;
            }
        }

        public void addToken(Token token)
        {
            tokens.add(token);
            // Each token also becomes a completed leaf child of its own type; a leaf is never
            // empty, so complete keeps it, and a token error becomes a diagnostic spanning the
            // token.
            Marker mark = new Marker("token", this, true);
            mark.tokens.add(token);
            if (token.error != null)
            {
                mark.addError(token.error,
                              token.start,
                              token.end);
            }
            mark.complete(token.type);
        }

        public Marker precede(String markerName)
        {
            // Wraps a finished marker: the new one is appended to the parent's children, takes
            // this one as its only child and is pushed, so following tokens go in after it. E.g.
            // after completing a term for a, precede and then consuming + and b gives one node
            // holding the term, + and b. The wrapped node keeps its place only if it was the
            // parent's last child.
            if (!done)
            {
                throw new IllegalStateException("marker is not done yet");
            }
            Marker marker = new Marker(markerName, this.parent);
            Preconditions.requireNonNull(this.parent).children.remove(this);
            this.parent = marker;
            marker.children.add(this);
            markers.addLast(marker);
            return marker;
        }

        public void drop()
        {
            Preconditions.requireNonNull(this.parent).children.remove(this);
            // Children move to the end of the parent's list in order; since addToken's leaf
            // markers are children, the dropped marker's tokens survive as leaves in the parent.
            for (int i = 0; i < this.children.size(); i++)
            {
                Marker child = this.children.get(i);
                this.parent.children.add(child);
                child.parent = this.parent;
            }

            markers.remove(this);

            this.startToken = null;
        }


        public void error(String message)
        {
            // Records a zero-width error at the start of the current token.
            addError(message,
                     currentToken().start,
                     currentToken().start);
        }

        public void addError(String message, int startPos, int endPos)
        {
            // The list is made on the first error; while it stays null, complete may drop an empty
            // marker.
            if (this.diagnostics == null)
            {
                this.diagnostics = new ArrayList<Diagnostic>();
            }
            Diagnostic d = new Diagnostic(Diagnostic.Severity.ERROR,
                                          message,
                                          startPos,
                                          endPos);
            this.diagnostics.add(d);
        }
    }

    /**
     * A message with a severity and a start and end position.
     */
    public static class Diagnostic
    {

        public enum Severity
        {
            ERROR,
            WARNING
        }

        private Severity severity;
        private String message;
        private int startPos;
        private int endPos;
        /**
         * Stays null until setDetails is called.
         */
        private ArrayList<String> details;

        public Diagnostic(Severity severity, String message, int startPos, int endPos)
        {
            this.severity = severity;
            this.message = message;
            this.startPos = startPos;
            this.endPos = endPos;
        }

        public Severity getSeverity()
        {
            return severity;
        }

        public ArrayList<String> getDetails()
        {
            return details;
        }

        public void setDetails(ArrayList<String> details)
        {
            this.details = details;
        }

        public int getStartPos()
        {
            return startPos;
        }

        public int getEndPos()
        {
            return endPos;
        }

        @Override
        public String toString()
        {
            // A zero-width span prints as message[5], a wider one as message[5-9].
            if (startPos == endPos)
            {
                return message + "[" + startPos + "]";
            }
            else
            {
                return message + "[" + startPos + "-" + endPos + "]";
            }
        }
    }
}
