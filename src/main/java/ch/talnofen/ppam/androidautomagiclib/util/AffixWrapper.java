/*
 * Adds a fixed prefix and postfix around a value; for a value in curly braces, only the part
 * before the first comma is wrapped, and the rest stays inside the braces.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class AffixWrapper {
    private String prefix;
    private String postfix;

    public AffixWrapper(String prefix, String postfix) {
        this.prefix = prefix;
        this.postfix = postfix;
    }

    public String wrap(String value) {
        // Example with prefix "p" and postfix "s": "{a,b}" gives "{pas,b}", "{a}" gives "{pas}",
        // and "x" gives "pxs".
        if (value.startsWith("{") && value.endsWith("}")) {
            String part1;
            String part2 = "";

            int lastCurlyPos = value.lastIndexOf('}');

            if (value.contains(",")) {
                part1 = value.substring(1, value.indexOf(','));
                part2 = value.substring(value.indexOf(','), lastCurlyPos);
            } else {
                part1 = value.substring(1, lastCurlyPos);
            }

            return "{" + prefix + part1 + postfix + part2 + "}";
        } else {
            return prefix + value + postfix;
        }
    }
}
