/*
 * Checks variable uses in a parsed script against names known so far in the walk and attaches
 * warning diagnostics with suggested replacements. It starts from a caller-supplied set of names,
 * adds each assignment target and each if-block's named statement as the walk reaches it, and
 * flags any ExpressionStatement whose name is not yet known. Traversal of other node types is
 * inherited from RecursiveVisitor; this class overrides only assignments, if-blocks and name uses.
 * A separate check warns when a name carries a wrongly cased global_ prefix.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.simplelang.Token;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenKind;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenType;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.IfBlock;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.ExpressionStatement;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Subtraction;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Diagnostic;

import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SuggestionVisitor extends RecursiveVisitor {

  /**
   * Sorted copy of the caller's set, so names added during the walk leave the caller's set
   * untouched, and candidates are scanned alphabetically.
   */
  private TreeSet<String> knownNames;

  private FunctionRegistry functions;

  /**
   * When true, functions owned as OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS are left out of
   * suggestions.
   */
  private boolean inlineOnly;
  
  public SuggestionVisitor(Set<String> knownNames, FunctionRegistry functions, boolean inlineOnly) {
    this.inlineOnly = inlineOnly;
    this.knownNames = new TreeSet<>(knownNames);
    this.functions = functions;
  }

  @Override
  public void visit(Subtraction subtraction) {
    Node2 left = subtraction.getLeftOperand();
    if (left instanceof ExpressionStatement) {
      ExpressionStatement leftStatement = (ExpressionStatement) left;
      TokenKind operator = subtraction.getOperator();
      if (operator == TokenType.ASSIGN) {
        // The right side is visited before the target is recorded, so in x = x + 1 with x unknown,
        // the x on the right is still flagged. Only an ExpressionStatement on the left is handled;
        // other left operands are not visited at all.
        subtraction.getRightOperand().accept(this);
        String leftName = leftStatement.getName();
        knownNames.add(leftName);
        Token startToken = leftStatement.getContainer().getStartToken();
        if(startToken != null) {
          checkGlobalPrefix(leftStatement, leftName, startToken);
        }
      } else {
        throw new EvaluationException("Operation " + operator + " is not supported.");
      }
    }
  }

  @Override
  public void visit(IfBlock ifBlock) {
    ExpressionStatement condition = Preconditions.requireNonNull(ifBlock.getBlock());
    Preconditions.requireNonNull(ifBlock.getFirstOperand()).accept(this);
    // The name becomes known after the first operand is visited but before the last, so uses in
    // the first operand are still flagged while the last may use it freely.
    knownNames.add(condition.getName());
    Preconditions.requireNonNull(ifBlock.getLastOperand()).accept(this);
  }

  @Override
  public void visit(ExpressionStatement statement) {
    statement.acceptChildren(this);

    String name = statement.getName();

    Token startToken = statement.getContainer().getStartToken();
    if (startToken != null) {

      if (!knownNames.contains(name)) {
        // Keys are the similarity followed by the name, e.g. 0.8count, sorted in reverse, so
        // higher scores come first when compared as text.
        TreeMap<String, String> suggestions = new TreeMap<>(Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
        
        TreeMap<String, String> funcSuggestions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String knownName : knownNames) {
          double similarity = UnknownFunctionChecker.similarity(name, knownName);
          
          // A known name qualifies by similarity above 0.5 or by starting with the unknown name
          // ignoring case; e.g. cou suggests counter even when its similarity is low.
          if (similarity > 0.5 || knownName.toLowerCase().startsWith(name.toLowerCase())) {
            suggestions.put(similarity + knownName, knownName);
          }
        }

        // Function suggestions are skipped when the name is itself a registered function key,
        // though the warning below is still added.
        if (!functions.getFunctions().containsKey(name)) {
          Collection<FunctionDefinition> values = functions.getFunctions().values();
          for (FunctionDefinition fd : values) {
            if (fd.getOwner() != FunctionDefinition.Visibility.HIDDEN && fd.getName().toLowerCase().startsWith(name.toLowerCase())) {
              if(!inlineOnly || inlineOnly && (fd.getOwner() != FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS)) {
                funcSuggestions.put(fd.getName(), fd.getSignatureHighlight().getText());
              }
            }
          }
        }

        Diagnostic diagnostic = new Diagnostic(Diagnostic.Severity.WARNING, "unknown variable '" + name + "'", startToken.start, startToken.end);
        ArrayList<String> suggestionList = new ArrayList<>(suggestions.values());
        // Variable suggestions come first, then function signatures ordered by function name
        // ignoring case.
        suggestionList.addAll(funcSuggestions.values());
        diagnostic.setDetails(suggestionList);
        statement.getContainer().addDiagnostic(diagnostic);
        
      }
      checkGlobalPrefix(statement, name, startToken);
    }
  }

  private void checkGlobalPrefix(Node2 statement, String name, Token startToken) {
    // Only wrong casing triggers this: Global_x gets suggestion global_x, while global_x and myvar
    // pass; substring(7) drops the seven-character prefix however it was cased.
    if(name.toLowerCase().startsWith("global_") && !name.startsWith("global_")) {
      Diagnostic diagnostic = new Diagnostic(Diagnostic.Severity.WARNING, "Global variables should use prefix global_", startToken.start, startToken.end);
      ArrayList<String> suggestionList = new ArrayList<>();
      suggestionList.add("global_" + name.substring(7));
      diagnostic.setDetails(suggestionList);
      statement.getContainer().addDiagnostic(diagnostic);
    }
    
  }
}
