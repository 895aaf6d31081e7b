package ch.talnofen.ppam.androidautomagic.simplelang;

import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.SyntaxNodeFactory;
import ch.talnofen.ppam.androidautomagic.simplelang.parser.ExpressionParser;

/**
 * Parses a whole script, a list of expressions separated by ';', into a tree of syntax nodes.
 * Syntax errors do not stop the parse; they are kept as diagnostics in the result. A lenient
 * parse accepts a script that holds nothing but whitespace and comments.
 */
public class ScriptParser {

    private TokenStream tokenStream;
    private boolean lenient = true;
    private ParseResult<Node2> parseResult;

    public void setInput(TokenStream tokenStream) {
        this.tokenStream = tokenStream;
    }

    public void setInput(TokenStream tokenStream, boolean lenient) {
        this.tokenStream = tokenStream;
        this.lenient = lenient;
    }

    @SuppressWarnings("unchecked")
    public ParseResult<Node2> parse() {
        TreeBuilder<Node2> builder = new TreeBuilder<Node2>(new SyntaxNodeFactory(), tokenStream);
        // consumeToken takes the whitespace after each token, so only leading whitespace is left
        while (NodeKind.IGNORE.includes(builder.currentToken().type)) {
            builder.consumeToken();
        }
        if (!lenient || builder.currentToken().type != TokenType.EOF) {
            ExpressionParser.parseExpressionList(builder, TokenType.EOF);
        }
        parseResult = builder.buildTree();
        return parseResult;
    }

    public ParseResult<Node2> parse(TokenStream tokenStream, boolean lenient) {
        setInput(tokenStream, lenient);
        return parse();
    }

    public ParseResult<Node2> getParseResult() {
        return parseResult;
    }
}
