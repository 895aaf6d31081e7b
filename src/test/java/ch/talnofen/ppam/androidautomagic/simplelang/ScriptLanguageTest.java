package ch.talnofen.ppam.androidautomagic.simplelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.VariableStore;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.VariableCollector;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the script language, run through the parser and interpreter as actions run them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptLanguageTest {

    private final Variables variables = new Variables(new VariableStore(), new UserPresentTrigger());

    private Object eval(String script) {
        return Values.evaluate(script, new ExecutionContext(null), variables);
    }

    private void assertFails(String script, String messagePart) {
        try {
            eval(script);
            fail(script);
        } catch (EvaluationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
        }
    }

    @Test
    public void operatorsAndPrecedence() {
        assertEquals(7L, eval("1 + 2 * 3"));
        assertEquals(9L, eval("(1 + 2) * 3"));
        assertEquals(3L, eval("10 - 4 - 3"));
        assertEquals(3L, eval("7 / 2"));
        assertEquals(3.5, eval("7.0 / 2"));
        assertEquals(-1L, eval("-7 % 3"));
        assertEquals(-1L, eval("-3 + 2"));
        // AND binds tighter than OR; XOR sits with OR
        assertEquals(true, eval("true OR false AND false"));
        assertEquals(false, eval("true XOR 1 < 2"));
        assertEquals(true, eval("!false && 2 >= 2 || x"));
        assertEquals(true, eval("1 != 2 AND 3 <= 3"));
        // the right side of a decided AND is not evaluated
        assertEquals(false, eval("false AND noSuchFunction()"));
    }

    @Test
    public void trueStringOnTheLeftOfOrTakesTheIfBranch() {
        assertEquals("yes", eval("if (\"true\" OR false) \"yes\" else \"no\""));
    }

    @Test
    public void stringAndNumberConversion() {
        assertEquals("a12", eval("\"a\" + 1 + 2"));
        assertEquals("3a", eval("1 + 2 + \"a\""));
        assertEquals(6L, eval("\"2\" * \"3\""));
        assertEquals(2.5, eval("\"1.5\" + 1"));
        assertEquals(true, eval("\"10\" == 10"));
        assertEquals(true, eval("\"abc\" < \"abd\""));
        assertEquals(32L, eval("0x1F + 1"));
        assertEquals(1000.0, eval("1e3"));
        assertEquals("x=6 {x}", eval("x = 2; \"x={x * 3}\" + ' {x}'"));
        // a quote inside {...} belongs to the inline expression
        assertEquals("bc", eval("\"{\"b\"}{'c'}\" /* comment */"));
        assertFails("\"x\" - 1", "can not apply operation -");
    }

    @Test
    public void statements() {
        assertEquals(6L, eval("a = b = 3; a + b"));
        assertEquals(3L, variables.get("b"));
        assertEquals("no", eval("if (1 > 2) \"yes\" else \"no\""));
        assertEquals(null, eval("if (false) 1"));
        assertEquals(8L, eval("s = 0; for (i in [1 to 5]) { if (i == 2) continue; if (i == 5) break; s = s + i }; s"));
        assertEquals(4L, eval("i = 0; while (i < 10) { i = i + 1; if (i > 3) break }; i"));
        assertEquals(Arrays.asList(1L, 3L, 5L), eval("[1 to 5, 2]"));
        assertEquals(Arrays.asList(3L, 9L, 1L), eval("l = [3 to 1]; l[1] = 9; l"));
        assertEquals(5L, eval("m = newMapFromValues(\"a\", 1); m[\"b\"] = 4; m[\"a\"] + m[\"b\"]"));
        assertEquals(null, eval("m[\"none\"]"));
        assertEquals(4L, eval("return 4; 5"));
    }

    @Test
    public void functionFamilies() {
        assertEquals(4.0, eval("sqrt(16)"));
        assertEquals(7L, eval("max(3, 7, 5)"));
        assertEquals("el", eval("substring(\"hello\", 1, 3)"));
        assertEquals("A-B", eval("join(split(toUpperCase(\"a,b\"), \",\"), \"-\")"));
        assertEquals(3L, eval("length(newList(1, 2, 3))"));
        assertEquals(Arrays.asList("a", "b"), eval("sort(getMapKeys(newMapFromValues(\"b\", 1, \"a\", 2)), true, false)"));
        assertEquals("dflt", eval("getValue(\"undefined\", \"dflt\")"));
        assertEquals(2L, eval("setValue(\"v\", 2); v"));
    }

    @Test
    public void hashKeepsTheLeadingZerosOfTheDigest() {
        assertEquals("07ae153a4f9e087201edbdd5a4c12d5e", eval("hash(\"a27\", \"UTF-8\", \"MD5\")"));
    }

    @Test
    public void getDateWithATimeZoneSetsTheTimeOfDayThere() {
        // 1970-01-01 10:30:05 in Tokyo (UTC+9) is 01:30:05 UTC
        assertEquals(5405000L, eval("getDate(0, 10, 30, 5, \"Asia/Tokyo\")"));
    }

    @Test
    public void assignedVariablesAreCollectedWithTheirTypes() {
        ParseResult<Node2> result = ScriptHelper.check("x = 1; for (i in [1 to 2]) { l = [1 to i] }; setValue(\"b\", true); s = trim(\"a\")",
                new BuiltinFunctions(), false);
        VariableCollector collector = new VariableCollector(new BuiltinFunctions(), 4);
        result.getRoot().accept(collector);
        assertEquals(Arrays.asList(new SettingKey("x", SettingKey.ValueType.INTEGER), new SettingKey("l", SettingKey.ValueType.LIST),
                new SettingKey("i", SettingKey.ValueType.OBJECT), new SettingKey("b", SettingKey.ValueType.BOOLEAN)),
                new ArrayList<>(collector.getVariables()));
    }

    @Test
    public void unknownFunctionsAreReportedWithSuggestions() {
        ParseResult<Node2> checked = ScriptHelper.check("lenght(\"a\")", new BuiltinFunctions(), false);
        assertTrue(checked.getErrors().get(0).toString().startsWith("unknown function name 'lenght'"));
        assertTrue(checked.getErrors().get(0).getDetails().contains("length"));
    }

    @Test
    public void runtimeErrors() {
        assertFails("l = [1 to 2]; l[5]", "Index");
        assertFails("while (true) { 1 }", "too many iterations in while loop");
        assertFails("noSuchFunction(1)", "Unsupported method noSuchFunction");
        assertFails("1 +", "due to errors");
        assertFails("x = 1;\ny = 1 - \"a\"", "[line 2]");
    }
}
