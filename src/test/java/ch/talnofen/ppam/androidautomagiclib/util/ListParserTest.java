package ch.talnofen.ppam.androidautomagiclib.util;

import static org.junit.Assert.assertEquals;

import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.Arrays;

import org.junit.Test;

public class ListParserTest {

    @Test
    public void listTextSplitsAndJoinsBack() {
        // Quotes keep a comma inside one field, and a doubled quote inside quotes stands for one
        // quote.
        assertEquals(Arrays.asList("a", "b,c", "say \"hi\""), ListParser.parseLine("a,\"b,c\",\"say \"\"hi\"\"\""));
        assertEquals("a,\"b,c\",\"say \"\"hi\"\"\"", ListParser.joinFields(Arrays.asList("a", "b,c", "say \"hi\"")));
    }

    @Test
    public void commasInBracesStayInOneField() {
        // Commas inside braces, nested ones too, do not split the field.
        assertEquals(Arrays.asList("x", "{a,{b,c}}", "y"), ListParser.parseLineWithEmbeddedCommas("x,{a,{b,c}},y", false));
        // A braced field is written back without quotes.
        assertEquals("x,{a,b}", ListParser.joinFields(Arrays.asList("x", "{a,b}")));
    }

    @Test
    public void recordsSkipBlankLinesUnlessAsked() {
        // The blank line gives no record unless the flag is true, which makes three records.
        assertEquals(Arrays.asList(Arrays.asList("1", "2"), Arrays.asList("3")), ListParser.parseRecords("1,2\n\n3\n", false));
        assertEquals(3, ListParser.parseRecords("1,2\n\n3\n", true).size());
    }
}
