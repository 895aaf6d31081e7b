package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Block;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.FalseLiteral;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.FunctionCall;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Identifier;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.IfBlock;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Keyword;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.NamedCall;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Statement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Subtraction;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Whitespace;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Collects the variables a script sets, as setting keys whose type is taken from the assigned
 * value where the script shows it: a literal, a list initializer or the return type of the called
 * function. Assignments, for loop variables and setValue calls with a literal name count; at most
 * limit keys are kept.
 */
public class VariableCollector extends RecursiveVisitor {

    private final FunctionRegistry functions;
    private final int limit;
    /**
     * LinkedHashSet keeps keys in first-seen order and drops a key equal to one already held.
     * Whether two keys with the same name but different types are equal depends on SettingKey's
     * equality.
     */
    private final LinkedHashSet<SettingKey> variables = new LinkedHashSet<>();

    public VariableCollector(FunctionRegistry functions, int limit) {
        this.functions = functions;
        this.limit = limit;
    }

    public LinkedHashSet<SettingKey> getVariables() {
        return variables;
    }

    @Override
    public void visit(Subtraction assignment) {
        // Anything the super call adds goes in before this node's own key.
        super.visit(assignment);
        // Only the ASSIGN operator with an ExpressionStatement as left operand counts; other
        // operators and other targets are skipped.
        if (assignment.getOperator() == TokenType.ASSIGN && assignment.getLeftOperand() instanceof ExpressionStatement) {
            add(((ExpressionStatement) assignment.getLeftOperand()).getName(), typeOf(assignment.getRightOperand()));
        }
    }

    @Override
    public void visit(IfBlock forLoop) {
        super.visit(forLoop);
        // The loop variable's type is not derived from what it iterates, so it is always Object.
        add(forLoop.getBlock().getName(), Object.class);
    }

    @Override
    public void visit(NamedCall call) {
        super.visit(call);
        List<Node2> arguments = call.getArguments();
        // Only the two-argument form counts, and only when its first argument reduces to a single
        // Identifier node.
        if ("setValue".equals(call.getName()) && arguments.size() == 2) {
            Node2 name = single(arguments.get(0));
            if (name instanceof Identifier) {
                String text = name.getContainer().getText();
                // The first and last character of the token text are dropped; a text of 5
                // characters leaves its middle 3.
                add(text.substring(1, text.length() - 1), typeOf(arguments.get(1)));
            }
        }
    }

    private void add(String name, Class<?> type) {
        // Once limit keys are held, further names are dropped, even new ones; a limit of zero or
        // less keeps none.
        if (variables.size() < limit) {
            variables.add(new SettingKey(name, type));
        }
    }

    /**
     * Falls back to Object when the value has none of the shapes below, or names a function the
     * registry does not know.
     */
    private Class<?> typeOf(Node2 value) {
        Node2 node = single(value);
        if (node instanceof Block) {
            return Long.class;
        } else if (node instanceof Statement) {
            return Double.class;
        } else if (node instanceof Identifier) {
            return String.class;
        } else if (node instanceof Keyword || node instanceof FalseLiteral) {
            return Boolean.class;
        } else if (node instanceof FunctionCall) {
            return List.class;
        } else if (node instanceof Subtraction) {
            // A nested Subtraction takes the type of its right operand, recursively, whatever its
            // operator.
            return typeOf(((Subtraction) node).getRightOperand());
        } else if (node instanceof NamedCall) {
            FunctionDefinition definition = functions.getFunctions().get(((NamedCall) node).getName());
            if (definition != null) {
                return definition.getReturnClass();
            }
        }
        return Object.class;
    }

    /**
     * The one node an expression consists of, or the expression itself when it holds more.
     */
    private static Node2 single(Node2 node) {
        // Unwraps ExpressionStatement2 layers one at a time, while each holds exactly one child
        // that is not whitespace.
        while (node instanceof ExpressionStatement2) {
            ArrayList<Node2> children = new ArrayList<>();
            for (ParseResult<Node2> child : node.getContainer().getChildren()) {
                if (!(child.getNode() instanceof Whitespace)) {
                    children.add(child.getNode());
                }
            }
            // Zero or several such children mean the expression is not a single node, so the
            // wrapper is returned as is.
            if (children.size() != 1) {
                return node;
            }
            node = children.get(0);
        }
        return node;
    }
}
