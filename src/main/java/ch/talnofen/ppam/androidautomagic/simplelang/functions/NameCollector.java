/*
 * Walks a parsed script tree and gathers into one set the text of every ExpressionStatement it
 * reaches, with one pair of enclosing single quotes removed. Each visit method decides which
 * children to descend into. Many simply forward to acceptChildren, several stop the walk at their
 * node, and the operator nodes descend into both operands only for the operator kinds they accept,
 * throwing EvaluationException for any other. The set lives in the instance and is never cleared,
 * so one collector reused across several trees accumulates the names of all of them.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.simplelang.TokenKind;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Statement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.IfBlock;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.StringLiteral;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ForLoop;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Block;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.FunctionCall;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.NamedCall;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Parenthesis;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Condition;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Comma;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Identifier;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Separator;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Keyword;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.NodeVisitor;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Group;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.StringValue;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ArgumentList;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.BooleanValue;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ElseStatement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionListNode;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.FalseLiteral;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Number;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Variable;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Constant;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.UnaryExpression;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Priority1Expression;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Priority2Expression;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Subtraction;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Division;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Modulo;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Multiplication;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Comparison;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Addition;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Power;

import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;

public class NameCollector implements NodeVisitor {

  /**
   * Collected names; being a HashSet, a name reached many times is stored once, and iteration
   * order is unspecified.
   */
  private HashSet<String> names = new HashSet<>();

  public NameCollector() {
  }

  /**
   * Returns the live set rather than a copy, so names added by later visits show up in what the
   * caller already holds, and any change the caller makes also alters this collector's state.
   */
  public HashSet<String> getNames() {
    return names;
  }

  @Override
  public void visit(Node2 node) {
    node.acceptChildren(this);
  }

  @Override
  public void visit(Comma comma) {
    comma.acceptChildren(this);
  }

  @Override
  public void visit(Number number) {
    number.acceptChildren(this);
  }

  @Override
  public void visit(Variable variable) {
    variable.acceptChildren(this);
  }

  @Override
  public void visit(Constant constant) {
    constant.acceptChildren(this);
  }

  @Override
  public void visit(StringLiteral stringLiteral) {
    stringLiteral.acceptChildren(this);
  }

  @Override
  public void visit(Separator separator) {
    separator.acceptChildren(this);
  }

  /**
   * Statement nodes end the walk here: no child is visited, so nothing under them is collected
   * through this node.
   */
  @Override
  public void visit(Statement statement) {
  }

  @Override
  public void visit(ExpressionStatement statement) {
    // Children are visited first, so names nested inside this statement are added before the
    // statement's own.
    statement.acceptChildren(this);
    
    // The whole container text is the name, e.g. 'my var' including its quotes becomes my var,
    // while count stays count.
    String rawName = statement.getContainer().getText();
    String name = rawName;
    // The length check keeps a lone quote character, which both starts and ends with a quote, away
    // from substring(1, 0), which would throw, so it is stored unchanged; a two-character ''
    // becomes the empty string.
    if (rawName.startsWith("'") && rawName.endsWith("'") && rawName.length() > 1) {
      name = rawName.substring(1, rawName.length() - 1);
    }
    names.add(name);
  }

  @Override
  public void visit(UnaryExpression unaryExpression) {
    unaryExpression.acceptChildren(this);
  }

  /**
   * Blocks are not descended into, so statements inside a Block contribute no names through this
   * node.
   */
  @Override
  public void visit(Block block) {
  }

  @Override
  public void visit(Priority1Expression expression) {
    TokenKind operator = expression.getOperator();
    // AND, MULT, DIV and MOD visit both sides.
    if (operator == TokenType.AND) {
      expression.getLeftOperand().accept(this);
      expression.getRightOperand().accept(this);
    } else if (operator == TokenType.MULT || operator == TokenType.DIV || operator == TokenType.MOD) {
      expression.getLeftOperand().accept(this);
      expression.getRightOperand().accept(this);
    } else {
      // Any other operator, e.g. PLUS reaching a Priority1Expression, aborts the whole collection
      // with EvaluationException instead of being skipped.
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(Priority2Expression expression) {
    TokenKind operator = expression.getOperator();
    // OR, XOR, PLUS and MINUS visit both operands.
    if (operator == TokenType.OR) {
      expression.getLeftOperand().accept(this);
      expression.getRightOperand().accept(this);
    } else if (operator == TokenType.XOR) {
      expression.getLeftOperand().accept(this);
      expression.getRightOperand().accept(this);
    } else if (operator == TokenType.PLUS || operator == TokenType.MINUS) {
      expression.getLeftOperand().accept(this);
      expression.getRightOperand().accept(this);
    } else {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(Subtraction subtraction) {
    // Only two left-hand shapes are handled; for any other left operand neither side is visited
    // and nothing is thrown.
    Node2 left = subtraction.getLeftOperand();
    if(left instanceof ExpressionStatement) {
      ExpressionStatement leftStatement = (ExpressionStatement) subtraction.getLeftOperand();
      TokenKind operator = subtraction.getOperator();
      if (operator == TokenType.ASSIGN) {
        // For a plain assignment such as x = y only the right side is visited, so y can be
        // collected but the target x is not added here.
        subtraction.getRightOperand().accept(this);
      } else {
        throw new EvaluationException("Operation " + operator + " is not supported.");
      }
    }else if(left instanceof ArgumentList){
      ArgumentList leftStatement = (ArgumentList) left;
      TokenKind operator = subtraction.getOperator();
      if (operator == TokenType.ASSIGN) {
        // With an ArgumentList on the left, all of its items and the right operand are visited.
        for (int i = 0; i < leftStatement.getItems().size(); i++) {
          leftStatement.getItems().get(i).accept(this);
        }
        subtraction.getRightOperand().accept(this);
      } else {
        throw new EvaluationException("Operation " + operator + " is not supported.");
      }
    }
  }

  @Override
  public void visit(Division division) {
    TokenKind operator = division.getOperator();
    // Division nodes accept only OR and XOR here, visiting both operands; any other operator
    // throws.
    if (operator == TokenType.OR) {
      division.getLeftOperand().accept(this);
      division.getRightOperand().accept(this);
    } else if (operator == TokenType.XOR) {
      division.getLeftOperand().accept(this);
      division.getRightOperand().accept(this);
    } else {
      throw new EvaluationException("Operation " + operator + " is not supported.");
    }
  }

  @Override
  public void visit(Modulo modulo) {
    TokenKind operator = modulo.getOperator();
    if (operator == TokenType.AND) {
      modulo.getLeftOperand().accept(this);
      modulo.getRightOperand().accept(this);
    } else {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(Multiplication multiplication) {
    TokenKind operator = multiplication.getOperator();
    // Multiplication nodes accept only EQ and NOT_EQ, and Comparison, Addition and Power below
    // likewise admit just their listed operators before visiting both sides.
    if (operator == TokenType.EQ || operator == TokenType.NOT_EQ) {
      multiplication.getLeftOperand().accept(this);
      multiplication.getRightOperand().accept(this);
    } else {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(Comparison comparison) {
    TokenKind operator = comparison.getOperator();
    if (operator == TokenType.LT || operator == TokenType.GT || operator == TokenType.LT_EQ || operator == TokenType.GT_EQ) {
      comparison.getLeftOperand().accept(this);
      comparison.getRightOperand().accept(this);
    } else {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(Addition addition) {
    TokenKind operator = addition.getOperator();
    if (operator == TokenType.PLUS || operator == TokenType.MINUS) {
      addition.getLeftOperand().accept(this);
      addition.getRightOperand().accept(this);
    } else {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(Power power) {
    TokenKind operator = power.getOperator();
    if (operator == TokenType.MULT || operator == TokenType.DIV || operator == TokenType.MOD) {
      power.getLeftOperand().accept(this);
      power.getRightOperand().accept(this);
    } else {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(NamedCall namedCall) {
    ArrayList<Node2> children = namedCall.getArguments();
    // Arguments are visited last to first; because results go into a set, the order does not
    // change what is collected, only which argument's exception ends the walk if several would
    // throw.
    for (int i = children.size() - 1; i >= 0; i--) {
      Node2 child = children.get(i);
      child.accept(this);
    }
  }

  /**
   * Parenthesis nodes are not descended into, so nothing inside one is collected.
   */
  @Override
  public void visit(Parenthesis parenthesis) {
  }

  @Override
  public void visit(ExpressionListNode expressionListNode) {
    expressionListNode.acceptChildren(this);
  }

  @Override
  public void visit(Group group) {
    // Only the first and last items are visited here, each passed through
    // Preconditions.requireNonNull first.
    Preconditions.requireNonNull(group.getFirstItem()).accept(this);
    Preconditions.requireNonNull(group.getLastItem()).accept(this);
  }

  @Override
  public void visit(Keyword keyword) {
  }

  @Override
  public void visit(Identifier identifier) {
  }

  @Override
  public void visit(IfBlock ifBlock) {
    // The if's block is visited first, then its first and last operands, all three passed through
    // requireNonNull.
    Preconditions.requireNonNull(ifBlock.getBlock()).accept(this);
    Preconditions.requireNonNull(ifBlock.getFirstOperand()).accept(this);
    Preconditions.requireNonNull(ifBlock.getLastOperand()).accept(this);
  }

  @Override
  public void visit(ForLoop forLoop) {
    // Init and step go through requireNonNull, while the body is optional and is simply skipped
    // when null.
    Preconditions.requireNonNull(forLoop.getInit()).accept(this);
    Preconditions.requireNonNull(forLoop.getStep()).accept(this);
    ElseStatement body = forLoop.getBody();
    if(body != null){
      body.accept(this);
    }
  }

  @Override
  public void visit(FunctionCall functionCall) {
    // Both fixed arguments go through requireNonNull; the comma argument is optional and skipped
    // when absent.
    Preconditions.requireNonNull(functionCall.getFirstArgument()).accept(this);
    Preconditions.requireNonNull(functionCall.getSecondArgument()).accept(this);
    ExpressionStatement2 commaArgument = functionCall.getCommaArgument();
    if(commaArgument != null){
      commaArgument.accept(this);
    }
  }

  @Override
  public void visit(Condition condition) {
    condition.acceptChildren(this);
  }

  @Override
  public void visit(StringValue stringValue) {
    stringValue.acceptChildren(this);
  }

  @Override
  public void visit(ArgumentList argumentList) {
    argumentList.acceptChildren(this);
  }

  @Override
  public void visit(BooleanValue booleanValue) {
    booleanValue.acceptChildren(this);
  }

  /**
   * FalseLiteral, like Keyword and Identifier above, adds nothing and visits no children.
   */
  @Override
  public void visit(FalseLiteral falseLiteral) {
  }
}
