package ch.talnofen.ppam.androidautomagic.simplelang;

import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Diagnostic;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Converter;

import java.util.ArrayList;

/**
 * One node of the parse tree: its kind, the tokens it consumed itself, its children and the
 * diagnostics found at it. The syntax node of a result is made on first use by the converter.
 */
public class ParseResult<T> {

    private final Converter<T> converter;
    private final ArrayList<Token> tokens;
    private final TokenKind kind;
    private final ArrayList<Diagnostic> diagnostics;
    private final boolean isToken;
    private ArrayList<ParseResult<T>> children = new ArrayList<>();
    private ParseResult<T> parent;
    private T node;

    public ParseResult(Converter<T> converter, ArrayList<Token> tokens, TokenKind kind, ArrayList<Diagnostic> diagnostics, boolean isToken) {
        this.converter = converter;
        this.tokens = tokens;
        this.kind = kind;
        this.diagnostics = diagnostics != null ? diagnostics : new ArrayList<Diagnostic>();
        this.isToken = isToken;
    }

    public void setChildren(ArrayList<ParseResult<T>> children) {
        this.children = children;
        for (ParseResult<T> child : children) {
            child.parent = this;
        }
    }

    public ArrayList<ParseResult<T>> getChildren() {
        return children;
    }

    public TokenKind getKind() {
        return kind;
    }

    public boolean isToken() {
        return isToken;
    }

    /**
     * The tokens this result consumed itself; null for the root.
     */
    public ArrayList<Token> getTokens() {
        return tokens;
    }

    public T getNode() {
        if (node == null) {
            node = converter.convert(this);
        }
        return node;
    }

    /**
     * The syntax node at the top of the tree this result belongs to.
     */
    public T getRoot() {
        ParseResult<T> result = this;
        while (result.parent != null) {
            result = result.parent;
        }
        return result.getNode();
    }

    /**
     * The first token in this subtree, or null when it holds none.
     */
    public Token getStartToken() {
        if (isToken) {
            return tokens.get(0);
        }
        for (ParseResult<T> child : children) {
            Token token = child.getStartToken();
            if (token != null) {
                return token;
            }
        }
        return null;
    }

    /**
     * The source text of this subtree, as the tokens stand in it.
     */
    public String getText() {
        if (isToken) {
            return tokens.get(0).text;
        }
        StringBuilder sb = new StringBuilder();
        for (ParseResult<T> child : children) {
            sb.append(child.getText());
        }
        return sb.toString();
    }

    public void addDiagnostic(Diagnostic diagnostic) {
        diagnostics.add(diagnostic);
    }

    /**
     * All diagnostics of this subtree, errors and warnings, in tree order.
     */
    public ArrayList<Diagnostic> getDiagnostics() {
        ArrayList<Diagnostic> result = new ArrayList<>();
        collect(result, false);
        return result;
    }

    /**
     * The diagnostics of severity ERROR in this subtree.
     */
    public ArrayList<Diagnostic> getErrors() {
        ArrayList<Diagnostic> result = new ArrayList<>();
        collect(result, true);
        return result;
    }

    private void collect(ArrayList<Diagnostic> result, boolean errorsOnly) {
        for (Diagnostic diagnostic : diagnostics) {
            if (!errorsOnly || diagnostic.getSeverity() == Diagnostic.Severity.ERROR) {
                result.add(diagnostic);
            }
        }
        for (ParseResult<T> child : children) {
            child.collect(result, errorsOnly);
        }
    }

    @Override
    public String toString() {
        return getText();
    }
}
