package ch.talnofen.ppam.androidautomagic.simplelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagic.simplelang.TreeBuilder.Diagnostic;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.NameCollector;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Syntax errors are found with their message and position, as the editors show them.
 */
public class ScriptSyntaxTest {

    /**
     * With lenient set, a script that holds only a comment parses without errors (see the last
     * assert below).
     */
    private static ParseResult<Node2> parse(String script, boolean lenient) {
        ScriptParser parser = new ScriptParser();
        parser.setInput(new TokenStream(new CharStream(new StringReader(script))), lenient);
        return parser.parse();
    }

    private static String errors(String script) {
        return parse(script, false).getErrors().toString();
    }

    @Test
    public void syntaxErrorsHaveMessageAndPosition() {
        List<Diagnostic> errors = parse("a = 1 b = 2", false).getErrors();
        // Position 6 is the "b" where the ';' after "a = 1" is missing.
        assertEquals("[';' expected[6]]", errors.toString());
        assertEquals(6, errors.get(0).getStartPos());
        // Position 10 is the end of the input, where ')' is still missing.
        assertEquals("[')' expected[10]]", errors("x = (1 + 2"));
        assertEquals("[arithmetic multiplicative term expected[4]]", errors("1 + ;"));
        assertEquals("[unterminated string[4-8]]", errors("x = \"abc"));
        assertTrue(errors("x = 1 # 2").contains("illegal character '#'[6-7]"));
        assertEquals("[break outside loop[5]]", errors("break"));
        assertEquals("[unterminated comment[6-12]]", errors("x = 1 /* c x"));
        // "0" is read as a number and "x" starts a new token, so a ';' is expected at position 1.
        assertEquals("[';' expected[1]]", errors("0x"));
        // Strict parsing requires an expression, and the input ends at position 1 without one.
        assertEquals("[expression expected[1]]", errors(" "));
        assertEquals("[]", parse(" // only a comment", true).getErrors().toString());
    }

    @Test
    public void namesReadByAScriptAreCollected() {
        ParseResult<Node2> result = parse("x = a + f(b); for (i in list) { y = 'c' + \"{d}\" }", false);
        NameCollector collector = new NameCollector();
        result.getRoot().accept(collector);
        // x and y are only assigned and f is a function name. d, read inside the {...} of a
        // string, is not listed either.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "i", "list")), collector.getNames());
    }
}
