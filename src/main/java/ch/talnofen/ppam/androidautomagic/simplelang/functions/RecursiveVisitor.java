/*
 * Walks a syntax tree depth-first through double dispatch, so each node's accept call lands on the
 * matching visit method here. Each method does one of three things: it hands off to the node's own
 * acceptChildren, it descends into named children through their getters in a fixed order, or it
 * stops. Operator nodes descend only when their TokenKind is one of the listed TokenType
 * constants, compared by reference; any other operator ends the walk at that node. The class has
 * no fields, so an instance keeps nothing between traversals, and subclasses can override single
 * methods and call super to keep descending.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.simplelang.TokenKind;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Addition;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ArgumentList;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.BooleanValue;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Block;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Comma;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Comparison;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Condition;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Constant;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Division;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ElseStatement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionListNode;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.FalseLiteral;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ForLoop;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.FunctionCall;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Group;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Identifier;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.IfBlock;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Keyword;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Modulo;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Multiplication;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.NamedCall;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.NodeVisitor;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Number;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Parenthesis;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Power;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Priority1Expression;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Priority2Expression;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Separator;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Statement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.StringLiteral;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.StringValue;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Subtraction;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.UnaryExpression;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Variable;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;

/**
 * Allows recursive traversal of a {@link Node2 ast} using {@link Node2#accept(NodeVisitor)} (rootNode.accept(new RecursiveVisitor());
 */
public class RecursiveVisitor implements NodeVisitor {
  /**
   * Generic fallback. The node's acceptChildren decides which children are visited and in what
   * order.
   */
  @Override
  public void visit(Node2 node) {
    node.acceptChildren(this);
  }

  @Override
  public void visit(Subtraction subtraction) {
    // Only ASSIGN descends, and only into the right operand. The left operand is never visited
    // here, and any other operator visits nothing below this node.
    TokenKind operation = subtraction.getOperator();
    if (operation == TokenType.ASSIGN) {
      subtraction.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(Condition condition) {
    condition.acceptChildren(this);
  }

  /**
   * Empty body, so the walk never goes below a Keyword unless a subclass overrides this.
   */
  @Override
  public void visit(Keyword keyword) {
  }

  @Override
  public void visit(ExpressionListNode expressionListNode) {
    expressionListNode.acceptChildren(this);
  }

  @Override
  public void visit(IfBlock ifBlock) {
    // The block is visited before both operands, so a subclass sees the block first. The block's
    // own visit(Block) below is empty, so nothing under the block is reached unless that method is
    // overridden.
    Preconditions.requireNonNull(ifBlock.getBlock()).accept(this);
    Preconditions.requireNonNull(ifBlock.getFirstOperand()).accept(this);
    Preconditions.requireNonNull(ifBlock.getLastOperand()).accept(this);
  }

  @Override
  public void visit(Number number) {
    number.acceptChildren(this);
  }

  /**
   * No descent below a Parenthesis.
   */
  @Override
  public void visit(Parenthesis parenthesis) {
  }

  @Override
  public void visit(NamedCall namedCall) {
    ArrayList<Node2> args = namedCall.getArguments();

    // The loop counts down from the last index, so the arguments are visited in reverse. For [a,
    // b, c], i runs 2, 1, 0 and visits c, b, a. An empty list runs the loop zero times.
    for (int i = args.size() - 1; i >= 0; i--) {
      args.get(i).accept(this);
    }
  }

  @Override
  public void visit(FalseLiteral falseLiteral) {
  }

  @Override
  public void visit(Comma comma) {
    comma.acceptChildren(this);
  }

  /**
   * A Statement ends the descent here.
   */
  @Override
  public void visit(Statement statement) {
  }

  @Override
  public void visit(Multiplication multiplication) {
    TokenKind operation = multiplication.getOperator();
    // Only EQ or NOT_EQ visits the operands, left before right. Every other operator leaves both
    // unvisited.
    if ((operation == TokenType.EQ) || (operation == TokenType.NOT_EQ)) {
      multiplication.getLeftOperand().accept(this);
      multiplication.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(ArgumentList argumentList) {
    argumentList.acceptChildren(this);
  }

  @Override
  public void visit(Group group) {
    // Only the items returned by these two getters are walked, first before last, and each passes
    // through Preconditions.requireNonNull.
    Preconditions.requireNonNull(group.getFirstItem()).accept(this);
    Preconditions.requireNonNull(group.getLastItem()).accept(this);
  }

  @Override
  public void visit(Division division) {
    TokenKind operation = division.getOperator();
    // The OR and XOR branches do the same thing, left then right. Any other operator visits
    // neither operand.
    if ((operation == TokenType.OR)) {
      division.getLeftOperand().accept(this);
      division.getRightOperand().accept(this);
    } else if ((operation == TokenType.XOR)) {
      division.getLeftOperand().accept(this);
      division.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(Variable variable) {
    variable.acceptChildren(this);
  }

  @Override
  public void visit(ForLoop forLoop) {
    // The order is init, then step, then body. Init and step go through
    // Preconditions.requireNonNull, while the body is optional: a null body is skipped without
    // error.
    Preconditions.requireNonNull(forLoop.getInit()).accept(this);
    Preconditions.requireNonNull(forLoop.getStep()).accept(this);

    ElseStatement body = forLoop.getBody();
    if (body != null) {
      body.accept(this);
    }
  }

  @Override
  public void visit(StringValue stringValue) {
    stringValue.acceptChildren(this);
  }

  @Override
  public void visit(Comparison comparison) {
    TokenKind operation = comparison.getOperator();
    // Only the four ordering comparisons descend. EQ and NOT_EQ are not listed here, so a
    // Comparison holding them visits nothing.
    if ((operation == TokenType.LT)
        || (operation == TokenType.GT)
        || (operation == TokenType.LT_EQ)
        || (operation == TokenType.GT_EQ)) {
      comparison.getLeftOperand().accept(this);
      comparison.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(StringLiteral stringLiteral) {
    stringLiteral.acceptChildren(this);
  }

  /**
   * An Identifier has no descent.
   */
  @Override
  public void visit(Identifier identifier) {
  }

  @Override
  public void visit(Separator separator) {
    separator.acceptChildren(this);
  }

  /**
   * Empty, so a Block reached from an IfBlock or anywhere else stops the walk.
   */
  @Override
  public void visit(Block block) {
  }

  @Override
  public void visit(Addition addition) {
    TokenKind operation = addition.getOperator();
    // PLUS or MINUS visits left then right. Any other operator ends the descent.
    if ((operation == TokenType.PLUS) || (operation == TokenType.MINUS)) {
      addition.getLeftOperand().accept(this);
      addition.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(FunctionCall functionCall) {
    // The first and second arguments are required and are visited in that order. The comma
    // argument is visited last, and only when it is present.
    Preconditions.requireNonNull(functionCall.getFirstArgument()).accept(this);
    Preconditions.requireNonNull(functionCall.getSecondArgument()).accept(this);

    ExpressionStatement2 arg = functionCall.getCommaArgument();
    if (arg != null) {
      arg.accept(this);
    }
  }

  @Override
  public void visit(UnaryExpression unaryExpression) {
    unaryExpression.acceptChildren(this);
  }

  @Override
  public void visit(Priority1Expression priority1Expression) {
    // The AND branch and the MULT/DIV/MOD branch do the same work. They are kept as separate
    // checks, so a change to one does not affect the other.
    TokenKind operation = priority1Expression.getOperator();
    // AND, MULT, DIV and MOD visit both operands, left before right;
    // any other operator visits neither.
    if ((operation == TokenType.AND)) {
      priority1Expression.getLeftOperand().accept(this);
      priority1Expression.getRightOperand().accept(this);
    } else if ((operation == TokenType.MULT) || (operation == TokenType.DIV) || (operation == TokenType.MOD)) {
      priority1Expression.getLeftOperand().accept(this);
      priority1Expression.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(Priority2Expression priority2Expression) {
    TokenKind operation = priority2Expression.getOperator();

    // OR, XOR, PLUS and MINUS visit left then right; other
    // operators stop the descent here.
    if ((operation == TokenType.OR)) {
      // The three branches do the same work, so a new operator only needs its own check added to
      // one of them.
      priority2Expression.getLeftOperand().accept(this);
      priority2Expression.getRightOperand().accept(this);
    } else if ((operation == TokenType.XOR)) {
      priority2Expression.getLeftOperand().accept(this);
      priority2Expression.getRightOperand().accept(this);
    } else if ((operation == TokenType.PLUS) || (operation == TokenType.MINUS)) {
      priority2Expression.getLeftOperand().accept(this);
      priority2Expression.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(Modulo modulo) {
    // Only AND descends. For any other operator, neither operand is visited.
    TokenKind operation = modulo.getOperator();
    if ((operation == TokenType.AND)) {
      modulo.getLeftOperand().accept(this);
      modulo.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(ExpressionStatement expressionStatement) {
    expressionStatement.acceptChildren(this);
  }

  @Override
  public void visit(Power power) {
    TokenKind operation = power.getOperator();
    // MULT, DIV or MOD visits left then right. Every other operator leaves the operands unvisited.
    if ((operation == TokenType.MULT) || (operation == TokenType.DIV) || (operation == TokenType.MOD)) {
      power.getLeftOperand().accept(this);
      power.getRightOperand().accept(this);
    }
  }

  @Override
  public void visit(BooleanValue booleanValue) {
    // Like the other value nodes, this leaves it to the node's acceptChildren which children are
    // walked.
    booleanValue.acceptChildren(this);
  }

  @Override
  public void visit(Constant constant) {
    constant.acceptChildren(this);
  }
}
