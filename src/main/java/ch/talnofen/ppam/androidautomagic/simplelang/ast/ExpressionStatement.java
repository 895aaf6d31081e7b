package ch.talnofen.ppam.androidautomagic.simplelang.ast;

import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;

/**
 * A name in a script: a variable that is read, assigned or bound by a for loop.
 */
public class ExpressionStatement extends BaseNode implements Operand {

    public ExpressionStatement(ParseResult<Node2> container) {
        super(container);
    }

    /**
     * The name as written, without one pair of surrounding single quotes.
     */
    public String getName() {
        String name = getContainer().getText();
        if (name.startsWith("'") && name.endsWith("'") && name.length() > 1) {
            name = name.substring(1, name.length() - 1);
        }
        return name;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
