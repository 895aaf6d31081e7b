/*
 * Contract for a table of callable functions: execute runs a named function with the given stack,
 * argument nodes, context and variables, and getFunctions exposes definitions by name for lookups
 * such as UnknownFunctionChecker's.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public interface FunctionRegistry {

    void execute(FlowElementHolder flowElementHolder,
                 Stack<Object> stack,
                 String name,
                 ArrayList<Node2> actualParameterNodes,
                 ExecutionContext executionContext,
                 Variables variables);

    HashMap<String, FunctionDefinition> getFunctions();
}
