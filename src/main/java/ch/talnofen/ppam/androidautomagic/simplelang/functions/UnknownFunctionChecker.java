/*
 * Walks a parsed script tree and reports an error diagnostic for each named call whose name is not
 * a key of the registry's function map. For such a call it scores each registered, non-HIDDEN
 * function name with a case-insensitive Levenshtein-based similarity. It attaches the close
 * matches as the diagnostic's details, ready to be offered as corrections.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.simplelang.Token;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.NamedCall;
import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Diagnostic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

public class UnknownFunctionChecker extends RecursiveVisitor {

    private FunctionRegistry registry;

    public UnknownFunctionChecker(FunctionRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void visit(NamedCall n) {
        String name = n.getName();
        HashMap<String, FunctionDefinition> functions = registry.getFunctions();
        // The lookup is exact and case-sensitive; case is ignored only when ranking suggestions.
        if (!functions.containsKey(name)) {
            Token token = n.getContainer().getStartToken();
            // A call without a start token gets no diagnostic, since there is no text range to
            // report.
            if (token != null) {
                // Keys are the similarity text followed by the name, compared case-insensitively
                // in reverse. A 1.0 entry therefore comes before 0.x entries, and the name suffix
                // stops equal scores from replacing each other.
                NavigableMap<String, String> nearbyItems = new TreeMap<>(Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));

                for (FunctionDefinition functionDefinition : functions.values()) {
                    if (functionDefinition.getOwner() == FunctionDefinition.Visibility.HIDDEN) {
                        continue;
                    }

                    String otherName = functionDefinition.getName();
                    double similarity = similarity(name, otherName);
                    // The prefix test catches short inputs. "len" against "length" scores (6-3)/6
                    // = 0.5, which is not above 0.5, but the name still starts with "len".
                    if (similarity > 0.5 || otherName.toLowerCase().startsWith(name.toLowerCase())) {
                        nearbyItems.put(similarity + otherName, otherName);
                    }
                }

                Diagnostic diagnostic = new Diagnostic(Diagnostic.Severity.ERROR, "unknown function name '" + name + "'", token.start, token.end);
                diagnostic.setDetails(new ArrayList<>(nearbyItems.values()));
                n.getContainer().addDiagnostic(diagnostic);
            }
        }
        // Runs for known and unknown names alike, so RecursiveVisitor's handling of the call still
        // happens.
        super.visit(n);
    }

    /**
     * Calculates the similarity (a number within 0 and 1) between two strings.
     */
    public static double similarity(String s1, String s2) {
        // The score is (longer length - edit distance) / longer length. The distance never exceeds
        // the longer length, so the result stays between 0 and 1. "concat" against "conact" needs
        // 2 edits, giving 4/6 ≈ 0.667.
        String longer = s1;
        String shorter = s2;
        if (s1.length() < s2.length()) { // longer should always have greater length
            longer = s2;
            shorter = s1;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0; /* both strings are zero length */
        }
        return (longerLength - levenshteinDistance(longer, shorter)) / (double) longerLength;
    }

    /**
     * Case-insensitive Levenshtein edit distance between two strings.
     */
    private static int levenshteinDistance(String str1, String str2) {
        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();

        // Keeps a single row of the edit-distance table. costs[j] holds the previous row's
        // distance to the first j characters of str2, and lastValue holds the current row's value
        // to the left.
        int[] costs = new int[str2.length() + 1];
        for (int i = 0; i <= str1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= str2.length(); j++) {
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        int newValue = costs[j - 1];
                        if (str1.charAt(i - 1) != str2.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                        // The write to costs[j-1] is delayed until after the read, so the next
                        // column still sees the previous row's diagonal value.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            // Stores the last column of row i, which the inner loop never writes because of its
            // one-step delay.
            if (i > 0)
                costs[str2.length()] = lastValue;
        }
        return costs[str2.length()];
    }
}
