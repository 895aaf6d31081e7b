/*
 * Visitor for the syntax tree: each node's accept calls visit(this), and Java chooses the overload
 * from the node class at compile time. Nodes without a dedicated overload, such as Whitespace,
 * Semicolon and Brackets, reach visit(Node2).
 */
package ch.talnofen.ppam.androidautomagic.simplelang.ast;

/**
 * Node visitor.
 */
public interface NodeVisitor {

    void visit(Statement expression);

    void visit(IfBlock expression);

    void visit(StringLiteral expression);

    void visit(ExpressionStatement expression);

    void visit(ForLoop expression);

    void visit(Block expression);

    void visit(FunctionCall expression);

    void visit(NamedCall expression);

    void visit(Parenthesis expression);

    void visit(Condition expression);

    void visit(Comma expression);

    void visit(Identifier expression);

    void visit(Separator expression);

    void visit(Keyword expression);

    void visit(Group expression);

    void visit(Addition expression);

    void visit(Subtraction expression);

    void visit(Multiplication expression);

    void visit(Priority2Expression expression);

    void visit(UnaryExpression expression);

    void visit(Division expression);

    void visit(Modulo expression);

    void visit(Power expression);

    void visit(Comparison expression);

    void visit(Priority1Expression expression);

    void visit(Number expression);

    void visit(Variable expression);

    void visit(Constant expression);

    void visit(StringValue expression);

    void visit(ArgumentList expression);

    void visit(BooleanValue expression);

    /**
     * Catch-all overload; adding a specific overload later changes which method those nodes reach
     * once their classes are recompiled.
     */
    void visit(Node2 expression);

    void visit(ExpressionListNode expression);

    void visit(FalseLiteral expression);
    
}
