/*
 * Evaluates a parsed script tree by visiting its nodes, each visit leaving its result on an
 * operand stack that hasResult and peek expose afterwards. Literal nodes push values. Binary
 * operator nodes visit their left operand and then their right, pop both and push the combined
 * value. Names are read and written through the shared Variables scope, and named calls go to the
 * FunctionRegistry together with the stack, execution context and scope. Loops, break, continue
 * and return signal each other through three flags: the nearest loop clears break and continue,
 * while return stays set and stops every enclosing statement list and loop.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenKind;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Statement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.IfBlock;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.StringLiteral;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ForLoop;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.FunctionCall;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.NamedCall;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Parenthesis;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Condition;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Comma;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Identifier;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Keyword;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Group;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.NodeVisitor;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.StringValue;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ArgumentList;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.BooleanValue;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ElseStatement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionListNode;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.FalseLiteral;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Variable;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Constant;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Separator;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Block;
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
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Interpreter implements NodeVisitor {

  /**
   * Passed only to the function registry, together with the stack, on each named call.
   */
  private FlowElementHolder context;

  /**
   * Execution context used to expand placeholders in string literals and handed on to every
   * function call.
   */
  private ExecutionContext peekResult;

  /**
   * Variable scope read by name lookups, written by assignments and loop variables, and passed to
   * functions.
   */
  private Variables scope;

  /**
   * Operand stack: every expression visit leaves its result on top and operators pop their
   * operands from it, so after a whole script it holds the final value.
   */
  private Stack<Object> stack;

  private FunctionRegistry functions;

  /**
   * Set by a break node; statement lists stop on it, and the nearest enclosing loop clears it and
   * exits.
   */
  private boolean breakRequested;

  /**
   * Set by a continue node; it stops the current statement list, and the enclosing loop clears it
   * after the body so the next iteration runs.
   */
  private boolean continueRequested;

  /**
   * Set by a return node; no code here clears it, so it stops every enclosing statement list and
   * loop up to the root.
   */
  private boolean returnRequested;


  /**
   * Each interpreter owns a fresh stack and starts with all three control flags cleared.
   */
  public Interpreter(FlowElementHolder context, ExecutionContext result, Variables scope, FunctionRegistry functions) {
    this.context = context;
    this.peekResult = result;
    this.scope = scope;
    this.functions = functions;
    stack = new Stack<Object>();
    breakRequested = false;
    continueRequested = false;
    returnRequested = false;
  }


  /**
   * True once any visit has left a value, e.g. after the root node has been evaluated.
   */
  public boolean hasResult() {
    return !stack.empty();
  }

  /**
   * Returns the top value without removing it; on an empty stack java.util.Stack throws
   * EmptyStackException, so check hasResult first.
   */
  public Object peek() {
    return stack.peek();
  }

  /**
   * These pass-through visits push nothing themselves and only visit the children, so any value
   * comes from the children's own visits.
   */
  @Override
  public void visit(Node2 n) {
    n.acceptChildren(this);
  }

  @Override
  public void visit(Comma n) {
    n.acceptChildren(this);
  }

  @Override
  public void visit(Separator n) {
    n.acceptChildren(this);
  }

  @Override
  public void visit(ch.talnofen.ppam.androidautomagic.simplelang.ast.Number n) {
    n.acceptChildren(this);
  }

  @Override
  public void visit(Variable n) {
    n.acceptChildren(this);
  }

  @Override
  public void visit(Constant n) {
    n.acceptChildren(this);
  }

  @Override
  public void visit(StringLiteral stringLiteral) {
    stringLiteral.acceptChildren(this);
  }

  @Override
  public void visit(Identifier n) {
    String value = n.getContainer().getText();

    // Text opened by a single quote is taken literally; any other delimited text has its
    // placeholders expanded below.
    boolean storeAsString = !value.startsWith("'");

    // The raw token text includes its delimiters, so the first and last characters are cut off,
    // e.g. a five-character token with quotes around abc becomes abc.
    String plainValue = value.substring(1, value.length() - 1);

    // The placeholder test runs on the raw text but expansion works on the stripped text, using
    // the execution context and scope; both branches push exactly one string.
    if (storeAsString && VariableResolver.containsPlaceholder(value)) {
      plainValue = VariableResolver.formatTemplate(peekResult, scope, plainValue);
      stack.push(plainValue);
    } else {
      stack.push(plainValue);
    }
  }

  @Override
  public void visit(Statement n) {
    // Floating-point literal text parsed as a Double, so "2.5" pushes 2.5 and "3" pushes 3.0.
    stack.push(Double.valueOf(n.getContainer().getText()));
  }

  @Override
  public void visit(Block n) {
    // Integer literal parsed to a Long: "0x1FL" loses the L, then "1F" is read in base 16 as 31,
    // while "42" pushes 42.
    String v = n.getContainer().getText();
    // strip the optional long suffix, then parse decimal or hex (0x) notation
    if (v.endsWith("l") || v.endsWith("L")) {
      v = v.substring(0, v.length() - 1);
    }
    if (!v.startsWith("0x") && !v.startsWith("0X")) {
      stack.push(Long.valueOf(v));
    } else {
      stack.push(Long.valueOf(v.substring(2), 16));
    }
  }

  @Override
  public void visit(Keyword keyword) {
    // Pushes the constant true whatever the node's text.
    stack.push(true);
  }

  @Override
  public void visit(FalseLiteral falseLiteral) {
    stack.push(false);
  }

  @Override
  public void visit(Parenthesis n) {
    // Pushes null as this node's value.
    stack.push(null);
  }

  @Override
  public void visit(ExpressionStatement n) {
    // Children are visited first; the variable's own value is then pushed from the scope by name.
    n.acceptChildren(this);

    String v = n.getContainer().getText();
    // Surrounding single quotes are stripped so names can be quoted, e.g. 'my var' looks up my
    // var; the length check stops a lone quote from being cut to an invalid range, which substring
    // would reject.
    if (v.startsWith("'") && v.endsWith("'") && v.length() > 1) {
      v = v.substring(1, v.length() - 1);
    }

    stack.push(scope.get(v));
  }

  @Override
  public void visit(UnaryExpression n) {
    // The child visit pushes the operand and the branches below replace it with the result; any
    // operator other than these three leaves the operand's value as the result.
    n.acceptChildren(this);

    // NOT converts with Values.asBoolean, so its result is always a Boolean.
    if (n.getOperator() == TokenType.NOT) {
      boolean v = Values.asBoolean(stack.pop());
      stack.push(!v);
    } else if (n.getOperator() == TokenType.PLUS) {
      Object v = stack.pop();
      // don't change anything
      stack.push(v);
    } else if (n.getOperator() == TokenType.MINUS) {
      Object v = stack.pop();
      // Minus converts the operand with Values.asNumber before negating it, unlike plus, which
      // keeps any value unchanged.
      stack.push(Values.negate2(Values.asNumber(v)));
    }
  }

  @Override
  public void visit(Priority1Expression n) {
    TokenKind op = n.getOperator();

    if (op == TokenType.AND) {
      n.getLeftOperand().accept(this);

      // Short-circuit AND: when the left value is false the right side is skipped, and the left
      // value itself, not converted to a Boolean, stays as the result.
      if (!Values.asBoolean(stack.peek())) {
        return;
      }

      n.getRightOperand().accept(this);
      // Right is popped before left because it was pushed last.
      boolean rightValue = Values.asBoolean(stack.pop());
      boolean leftValue = Values.asBoolean(stack.pop());

      stack.push(leftValue && rightValue);
    } else if (op == TokenType.MULT || op == TokenType.DIV || op == TokenType.MOD) {
      n.getLeftOperand().accept(this);
      n.getRightOperand().accept(this);
      Object rightValue = stack.pop();
      Object leftValue = stack.pop();

      // Both operands must be numeric; any other pair throws rather than being coerced.
      if (Values.isNumeric(rightValue) && Values.isNumeric(leftValue)) {
        Number rv = Values.asNumber(rightValue);
        Number lv = Values.asNumber(leftValue);
        if (op == TokenType.MULT) {
          stack.push(Values.multiply2(lv, rv));
        } else if (op == TokenType.DIV) {
          stack.push(Values.divide2(lv, rv));
        } else {
          stack.push(Values.remainder(lv, rv));
        }
      } else {
        throw new EvaluationException("can not apply operation " + op + " to values '" + rightValue + "' and '" + leftValue + "'");
      }
    } else {
      throw new EvaluationException("Illegal operation " + op);
    }
  }

  @Override
  public void visit(Priority2Expression n) {
    TokenKind op = n.getOperator();

    if (op == TokenType.OR) {
      n.getLeftOperand().accept(this);

      // Short-circuit OR: a true left value is replaced by true as the result and the right side is
      // skipped.
      if (Values.asBoolean(stack.peek())) {
        stack.pop();
        stack.push(true);
        return;
      }

      n.getRightOperand().accept(this);
      boolean rightValue = Values.asBoolean(stack.pop());
      boolean leftValue = Values.asBoolean(stack.pop());
      stack.push(leftValue || rightValue);
    } else if (op == TokenType.XOR) {
      // XOR always evaluates both sides, since the result depends on each.
      n.getLeftOperand().accept(this);
      n.getRightOperand().accept(this);
      boolean rightValue = Values.asBoolean(stack.pop());
      boolean leftValue = Values.asBoolean(stack.pop());
      stack.push(leftValue ^ rightValue);
    } else if (op == TokenType.PLUS || op == TokenType.MINUS) {
      n.getLeftOperand().accept(this);
      n.getRightOperand().accept(this);
      Object rightValue = stack.pop();
      Object leftValue = stack.pop();

      if (Values.isNumeric(leftValue) && Values.isNumeric(rightValue)) {
        Number lv = Values.asNumber(leftValue);
        Number rv = Values.asNumber(rightValue);
        if (op == TokenType.PLUS) {
          stack.push(Values.add2(lv, rv));
        } else {
          stack.push(Values.subtract2(lv, rv));
        }
      } else {
        // With a non-numeric side, PLUS joins the string forms, so "a" + 1 gives "a1" and null +
        // "x" gives "nullx", while MINUS throws.
        if (op == TokenType.PLUS) {
          stack.push("" + leftValue + rightValue);
        } else {
          throw new EvaluationException("can not apply operation " + op + " to values '" + leftValue + "' and '" + rightValue + "'");
        }
      }
    } else {
      throw new EvaluationException("Illegal operation " + op);
    }
  }

  @Override
  public void visit(Subtraction n) {
    // Assignment: the left operand decides the target, either a plain variable node or an indexed
    // list or map element.
    Node2 leftOperand = n.getLeftOperand();

    if (leftOperand instanceof ExpressionStatement) {
      ExpressionStatement lValue = (ExpressionStatement) leftOperand;
      TokenKind op = n.getOperator();

      if (op == TokenType.ASSIGN) {
        // Only the right side is evaluated; the variable node itself is not visited, so its old
        // value is never read.
        n.getRightOperand().accept(this);

        String lValueName = lValue.getName();
        // peek rather than pop leaves the assigned value as this expression's result, so an
        // assignment can itself be used as a value.
        scope.set(lValueName, stack.peek());
      } else {
        throw new EvaluationException("Operation " + op + " is not supported.");
      }
    } else if (leftOperand instanceof ArgumentList) {
      ArgumentList lValue = (ArgumentList) leftOperand;
      TokenKind op = n.getOperator();

      if (op == TokenType.ASSIGN) {
        // The container is evaluated and popped first, then the index, then the right side, so
        // their side effects run in that order.
        ArrayList<Node2> arguments = lValue.getItems();
        arguments.get(0).accept(this);
        Object container = stack.pop();

        if (container instanceof List) {
          try {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) container;

            arguments.get(1).accept(this);
            // The index is truncated to an int through long; an index the list rejects makes set
            // fail, and the failure is rethrown as an EvaluationException with the same message.
            int index = (int) (Values.asNumber(stack.pop()).longValue());

            n.getRightOperand().accept(this);

            list.set(index, stack.peek());
          } catch (Exception e) {
            throw new EvaluationException(e.getMessage(), e);
          }
        } else if (container instanceof Map) {
          try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) container;

            arguments.get(1).accept(this);
            // Map keys are always strings, so a non-string key is stored under whatever
            // Values.asString yields for it.
            String key = Values.asString(stack.pop());

            n.getRightOperand().accept(this);

            // As with plain variables, the assigned value stays on the stack as the result.
            map.put(key, stack.peek());
          } catch (Exception e) {
            throw new EvaluationException(e.getMessage(), e);
          }
        } else {
          throw new EvaluationException("Value " + container + " is not a list or map.");
        }
      } else {
        throw new EvaluationException("Operation " + op + " is not supported.");
      }
    } else {
      throw new EvaluationException("Variable expected instead of " + leftOperand.getContainer().getText() + ".");
    }
  }

  @Override
  public void visit(Division n) {
    // Handles OR and XOR the same way as the Priority2Expression visit; OR pushes true on a true
    // left value, so this node's result is always a Boolean.
    TokenKind op = n.getOperator();

    if (op == TokenType.OR) {
      n.getLeftOperand().accept(this);

      if (Values.asBoolean(stack.peek())) {
        stack.pop();
        stack.push(true);
        return;
      }

      n.getRightOperand().accept(this);
      boolean rightValue = Values.asBoolean(stack.pop());
      boolean leftValue = Values.asBoolean(stack.pop());
      stack.push(leftValue || rightValue);
    } else if (op == TokenType.XOR) {
      n.getLeftOperand().accept(this);
      n.getRightOperand().accept(this);
      boolean rightValue = Values.asBoolean(stack.pop());
      boolean leftValue = Values.asBoolean(stack.pop());
      stack.push(leftValue ^ rightValue);
    } else {
      throw new EvaluationException("Operation " + op + " is not supported.");
    }
  }

  @Override
  public void visit(Modulo n) {
    TokenKind op = n.getOperator();

    if (op == TokenType.AND) {
      n.getLeftOperand().accept(this);

      // AND with the same short circuit as the Priority1Expression visit: a false left value stays
      // on the stack unchanged and the right side never runs.
      if (!Values.asBoolean(stack.peek())) {
        return;
      }

      n.getRightOperand().accept(this);
      boolean rightValue = Values.asBoolean(stack.pop());
      boolean leftValue = Values.asBoolean(stack.pop());

      stack.push(leftValue && rightValue);
    } else {
      throw new EvaluationException("Illegal operation " + op);
    }
  }

  @Override
  public void visit(Multiplication n) {
    TokenKind op = n.getOperator();

    if (op == TokenType.EQ || op == TokenType.NOT_EQ) {
      n.getLeftOperand().accept(this);
      n.getRightOperand().accept(this);
      Object rightValue = stack.pop();
      Object leftValue = stack.pop();
      // Values.equalValues decides both EQ and NOT_EQ, so the two operators always give opposite
      // results for the same pair.
      boolean eq = Values.equalValues(leftValue, rightValue);
      if (op == TokenType.EQ) {
        stack.push(eq);
      } else {
        stack.push(!eq);
      }
    } else {
      throw new EvaluationException("Illegal operation " + op);
    }
  }

  @Override
  public void visit(Comparison n) {
    TokenKind op = n.getOperator();

    if (op == TokenType.LT || op == TokenType.GT || op == TokenType.LT_EQ || op == TokenType.GT_EQ) {
      n.getLeftOperand().accept(this);
      n.getRightOperand().accept(this);
      Object rightValue = stack.pop();
      Object leftValue = stack.pop();

      int comparisonResult;

      // Ordering rules, tried in turn: two strings compare lexically, two booleans with false
      // below true, two numbers through Values.compare, any other non-null pair by its toString
      // text, and null sorts below any non-null value.
      if (leftValue instanceof String && rightValue instanceof String) {
        comparisonResult = ((String) leftValue).compareTo((String) rightValue);
      } else if (leftValue instanceof Boolean && rightValue instanceof Boolean) {
        comparisonResult = ((Boolean) leftValue).compareTo((Boolean) rightValue);
      } else if (Values.isNumeric(leftValue) && Values.isNumeric(rightValue)) {
        comparisonResult = Values.compare(Values.asNumber(leftValue), Values.asNumber(rightValue));
      } else {
        if (leftValue != null && rightValue != null) {
          comparisonResult = leftValue.toString().compareTo(rightValue.toString());
        } else {
          if (leftValue == null && rightValue == null) {
            comparisonResult = 0;
          } else if (leftValue == null) {
            // E.g. null < 5 gets -1 here and so yields true.
            comparisonResult = -1;
          } else {
            comparisonResult = +1;
          }
        }
      }

      // Only the sign of the comparison result matters for the four operators.
      if (op == TokenType.LT) {
        stack.push(comparisonResult < 0);
      } else if (op == TokenType.GT) {
        stack.push(comparisonResult > 0);
      } else if (op == TokenType.LT_EQ) {
        stack.push(comparisonResult <= 0);
      } else {
        stack.push(comparisonResult >= 0);
      }
    } else {
      throw new EvaluationException("Illegal operation " + op);
    }
  }

  @Override
  public void visit(Addition n) {
    TokenKind op = n.getOperator();

    if (op == TokenType.PLUS || op == TokenType.MINUS) {
      n.getLeftOperand().accept(this);
      n.getRightOperand().accept(this);
      Object rightValue = stack.pop();
      Object leftValue = stack.pop();

      // Numeric pairs are added or subtracted through Values; otherwise only PLUS works, by string
      // concatenation.
      if (Values.isNumeric(leftValue) && Values.isNumeric(rightValue)) {
        Number lv = Values.asNumber(leftValue);
        Number rv = Values.asNumber(rightValue);
        if (op == TokenType.PLUS) {
          stack.push(Values.add2(lv, rv));
        } else {
          stack.push(Values.subtract2(lv, rv));
        }
      } else {
        if (op == TokenType.PLUS) {
          // Java string concatenation spells null as "null", so 1 + null gives "1null".
          stack.push("" + leftValue + rightValue);
        } else {
          throw new EvaluationException("can not apply operation " + op + " to values '" + leftValue + "' and '" + rightValue + "'");
        }
      }
    } else {
      throw new EvaluationException("Illegal operation " + op);
    }
  }

  @Override
  public void visit(Power n) {
    TokenKind op = n.getOperator();

    // Multiplication, division and remainder on numbers only, like the Priority1Expression branch,
    // but here the error message names the left value first.
    if (op == TokenType.MULT || op == TokenType.DIV || op == TokenType.MOD) {
      n.getLeftOperand().accept(this);
      n.getRightOperand().accept(this);
      Object rightValue = stack.pop();
      Object leftValue = stack.pop();

      if (Values.isNumeric(leftValue) && Values.isNumeric(rightValue)) {
        Number lv = Values.asNumber(leftValue);
        Number rv = Values.asNumber(rightValue);
        if (op == TokenType.MULT) {
          stack.push(Values.multiply2(lv, rv));
        } else if (op == TokenType.DIV) {
          stack.push(Values.divide2(lv, rv));
        } else {
          stack.push(Values.remainder(lv, rv));
        }
      } else {
        throw new EvaluationException("can not apply operation " + op + " to values '" + leftValue + "' and '" + rightValue + "'");
      }
    } else {
      throw new EvaluationException("Illegal operation " + op);
    }
  }

  @Override
  public void visit(NamedCall namedCall) {
    String name = namedCall.getName();
    ArrayList<Node2> arguments = namedCall.getArguments();

    // Arguments are evaluated last to first, so the first argument ends on top of the stack when
    // the registry runs; the registry receives both the stack and the argument nodes.
    for (int i = arguments.size() - 1; i >= 0; i--) {
      Node2 argument = arguments.get(i);
      argument.accept(this);
    }
    
    try {
      functions.execute(context, stack, name, arguments, peekResult, scope);
    } catch (EvaluationException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new EvaluationException("Error while calling function " + name, ex);
    }
  }

  @Override
  public void visit(ArgumentList argList) {
    // Indexed read: item 0 gives the container and item 1 the index or key; only these first two
    // items are visited.
    ArrayList<Node2> arguments = argList.getItems();

    arguments.get(0).accept(this);
    Object container = stack.pop();

    if (container instanceof List) {
      try {
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) container;

        arguments.get(1).accept(this);
        // The index goes through long to int; an index the list rejects makes get fail, and the
        // failure is rethrown as an EvaluationException with the same message.
        int index = (int) (Values.asNumber(stack.pop()).longValue());


        Object value = list.get(index);
        stack.push(value);
      } catch (Exception e) {
        throw new EvaluationException(e.getMessage(), e);
      }
    } else if (container instanceof Map) {
      try {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) container;

        arguments.get(1).accept(this);
        String key = Values.asString(stack.pop());

        // A missing key is not an error: Map.get yields null, which is pushed as the value.
        Object value = map.get(key);
        stack.push(value);
      } catch (Exception e) {
        throw new EvaluationException(e.getMessage(), e);
      }
    } else {
      throw new EvaluationException("Value " + container + " is not a list or map.");
    }
  }

  @Override
  public void visit(ExpressionListNode expressionList) {
    // Statement list: only the last statement's value is kept as the result.
    int stackSize = stack.size();

    for (Node2 expression : expressionList.getStatements()) {
      // Before every statement after the first, the previous statement's value is popped, so if
      // each pushes one value then for a; b; c only c's value remains; an empty list pushes
      // nothing.
      if (stack.size() > stackSize) {
        stack.pop();
      }
      expression.accept(this);
      // Any of the three flags stops the remaining statements, and the flags stay set for the
      // enclosing loop or caller to handle.
      if (breakRequested || continueRequested || returnRequested) {
        break;
      }
    }
  }

  @Override
  public void visit(Group group) {
    // While loop: the first item is the condition and the last item is the body.
    int iterations = 0;
    int stackSize = stack.size();

    while (true) {
      Preconditions.requireNonNull(group.getFirstItem()).accept(this);
      // Only a real Boolean true continues the loop; false, null or any non-Boolean value ends it.
      if (Boolean.TRUE.equals(stack.pop())) {
        Preconditions.requireNonNull(group.getLastItem()).accept(this);
        // A return leaves the loop with its flag still set so outer lists stop too.
        if (returnRequested) {
          break;
        }
        // Continue is cleared here after it has cut the body short, while break is cleared and
        // ends this loop only, so outer loops keep running.
        if (!breakRequested) {
          continueRequested = false;
        } else {
          breakRequested = false;
          break;
        }

        // The guard counts completed bodies and throws once the count passes 10000, so the body
        // runs at most 10001 times.
        iterations++;
        if (iterations > 10000) {
          throw new EvaluationException("too many iterations in while loop");
        }
      } else {
        break;
      }
    }
    // A loop that left no value, e.g. one whose condition is false on the first check, pushes null
    // so the node still yields a result.
    if (stackSize == stack.size()) {
      stack.push(null);
    }
  }

  @Override
  public void visit(IfBlock ifBlock) {
    int stackSize = stack.size();
    int iterations = 0;

    // For-each loop: the block node names the loop variable, the first operand gives the items and
    // the last operand is the body.
    String blockIdentifier = Preconditions.requireNonNull(ifBlock.getBlock()).getName();

    Preconditions.requireNonNull(ifBlock.getFirstOperand()).accept(this);
    Object collection = stack.pop();

    // A value that is not a Collection is turned into one by Values.asCollection before iterating.
    if (!(collection instanceof Collection<?>)) {
      collection = Values.asCollection(collection);
    }

    for (Object value : (Collection<?>) collection) {
      // The loop variable is written into the shared scope before each body run and is not
      // removed, so it keeps the last item after the loop.
      scope.set(blockIdentifier, value);

      Preconditions.requireNonNull(ifBlock.getLastOperand()).accept(this);
      if (returnRequested) {
        break;
      }
      if (!breakRequested) {
        continueRequested = false;
      } else {
        breakRequested = false;
        break;
      }

      // Same 10000-iteration guard as the while loop, counting completed bodies.
      iterations++;
      if (iterations > 10000) {
        throw new EvaluationException("too many iterations in for loop");
      }
    }

    if (stackSize == stack.size()) {
      stack.push(null);
    }
  }

  @Override
  public void visit(ForLoop forLoop) {
    // Conditional: init is the condition, step the then-branch and body the optional else-branch.
    int stackSize = stack.size();

    Preconditions.requireNonNull(forLoop.getInit()).accept(this);
    // Only a Boolean true picks the then-branch; false, null or any other value goes to the
    // else-branch.
    if (Boolean.TRUE.equals(stack.pop())) {
      Preconditions.requireNonNull(forLoop.getStep()).accept(this);
    } else {
      ElseStatement body = forLoop.getBody();
      if (body != null) {
        body.accept(this);
      }
    }

    // With no else-branch a failed condition leaves nothing, so null is pushed as the result.
    if (stackSize == stack.size()) {
      stack.push(null);
    }
  }

  @Override
  public void visit(FunctionCall functionCall) {
    // Builds a list of Long values from the first argument to the second, both inclusive, with an
    // optional step from the comma argument.
    Preconditions.requireNonNull(functionCall.getFirstArgument()).accept(this);
    Object fromValue = stack.pop();
    if (!Values.isNumeric(fromValue)) {
      throw new EvaluationException("from must be a number but is " + fromValue);
    }

    Preconditions.requireNonNull(functionCall.getSecondArgument()).accept(this);
    Object toValue = stack.pop();
    if (!Values.isNumeric(toValue)) {
      throw new EvaluationException("to must be a number but is " + toValue);
    }

    Object stepValue = null;

    ExpressionStatement2 commaArgument = functionCall.getCommaArgument();
    if (commaArgument != null) {
      commaArgument.accept(this);
      stepValue = stack.pop();
      if (!Values.isNumeric(stepValue)) {
        throw new EvaluationException("step size must be a number but is " + stepValue);
      }
    }

    // Bounds and step are taken through longValue, so every item in the range is integral.
    long fromNumber = Values.asNumber(fromValue).longValue();
    long toNumber = Values.asNumber(toValue).longValue();
    long stepNumber;

    if (stepValue != null) {
      stepNumber = Values.asNumber(stepValue).longValue();
      // The step must point toward the end bound: from 1 to 1 with step -1 throws because from <=
      // to, and 5 to 1 needs a negative step.
      if (stepNumber == 0) {
        throw new EvaluationException("step size must not be zero");
      } else if (stepNumber < 0 && fromNumber <= toNumber) {
        throw new EvaluationException("illegal step size " + stepNumber);
      } else if (stepNumber > 0 && fromNumber > toNumber) {
        throw new EvaluationException("illegal step size " + stepNumber);
      }
    } else {
      // Without a step the direction follows the bounds: 1 to 3 uses 1, and 3 to 1 uses -1.
      if (fromNumber <= toNumber) {
        stepNumber = 1;
      } else {
        stepNumber = -1;
      }
    }

    ArrayList<Object> sequence = new ArrayList<Object>();

    // E.g. from 1 to 10 step 3 gives 1, 4, 7, 10, and from 5 to 1 gives 5, 4, 3, 2, 1; equal
    // bounds give a single item.
    if (fromNumber <= toNumber) {
      for (long i = fromNumber; i <= toNumber; i += stepNumber) {
        sequence.add(i);
      }
    } else {
      for (long i = fromNumber; i >= toNumber; i += stepNumber) {
        sequence.add(i);
      }
    }

    stack.push(sequence);
  }

  @Override
  public void visit(StringValue stringValue) {
    int stackSize = stack.size();

    // Break statement: it only sets the flag; the enclosing list stops and the nearest loop clears
    // it.
    breakRequested = true;

    // null is pushed so the statement yields a value like any other node.
    if (stackSize == stack.size()) {
      stack.push(null);
    }
  }

  @Override
  public void visit(BooleanValue booleanValue) {
    int stackSize = stack.size();

    // Continue statement: the flag makes the rest of the current body be skipped, and the
    // enclosing loop clears it and goes on.
    continueRequested = true;

    if (stackSize == stack.size()) {
      stack.push(null);
    }
  }

  @Override
  public void visit(Condition condition) {
    int stackSize = stack.size();

    // Return statement: the optional value is evaluated first and stays on the stack as the
    // result.
    Node2 firstOperand = condition.getFirstValue();
    if (firstOperand != null) {
      firstOperand.accept(this);
    }

    // Because the flag is set only after the value is evaluated, statement lists inside that value
    // still run in full.
    returnRequested = true;

    // A return without a value pushes null as its result.
    if (stackSize == stack.size()) {
      stack.push(null);
    }
  }

}
