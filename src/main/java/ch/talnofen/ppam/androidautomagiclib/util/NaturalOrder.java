/*
 * Builds string comparators that order embedded numbers by value, so "a2" sorts before "a10".
 * compareNatural walks both strings in step through alternating runs. Non-digit runs are compared
 * with a Collator, and digit runs are compared numerically digit by digit without parsing, so
 * numbers of any length work.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.text.Collator;
import java.util.Comparator;

public final class NaturalOrder {

    /**
     * PRIMARY strength makes the collator ignore case and accent differences, while TERTIARY
     * distinguishes them. The collator follows the default locale.
     */
    public static Comparator<String> naturalOrder(boolean caseSensitive) {
        Collator collator = Collator.getInstance();
        collator.setStrength(caseSensitive ? Collator.TERTIARY : Collator.PRIMARY);
        return naturalOrderWith(collator);
    }

    private static Comparator<String> naturalOrderWith(final Collator collator) {
        if (collator == null) {
            throw new NullPointerException("collator must not be null");
        }

        return new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return compareStrings(s1, s2);
            }

            int compareStrings(String string1, String string2) {
                return compareNatural(string1, string2, collator);
            }
        };
    }

    private static int compareNatural(String string1, String string2, Collator collator) {
        int length1 = string1.length();
        int length2 = string2.length();
        int index1 = 0;
        int index2 = 0;
        // A string that runs out first, while the runs so far are equal, sorts first; two empty
        // strings are equal.
        outer:
        while (index1 != length1 || index2 != length2) {
            if (index1 == length1) {
                return -1;
            }
            if (index2 == length2) {
                return 1;
            }
            char char1 = string1.charAt(index1);
            char char2 = string2.charAt(index2);
            boolean isDigit1 = Character.isDigit(char1);
            boolean isDigit2 = Character.isDigit(char2);
            // Both sides are at a digit: skip the leading zeros, counting them, then compare the
            // remaining digits.
            if (isDigit1 && isDigit2) {
                int thisLeadingZeroes = 0;
                while (char1 == '0') {
                    thisLeadingZeroes += 1;
                    index1 += 1;
                    if (index1 == length1) {
                        break;
                    }
                    char1 = string1.charAt(index1);
                }
                int thatLeadingZeroes = 0;
                while (char2 == '0') {
                    thatLeadingZeroes += 1;
                    index2 += 1;
                    if (index2 == length2) {
                        break;
                    }
                    char2 = string2.charAt(index2);
                }
                boolean string1Ended = index1 == length1 || !Character.isDigit(char1);
                boolean string2Ended = index2 == length2 || !Character.isDigit(char2);
                // Both numbers were all zeros, so they are equal and the loop continues with the
                // following text.
                if (string1Ended && string2Ended) {
                    continue;
                }
                // A zero-valued number sorts before any nonzero one.
                if (string1Ended && !string2Ended) {
                    return -1;
                }
                if (string2Ended) {
                    return 1;
                }
                // result keeps the first differing digit while the scan goes on. A longer number
                // wins regardless of that digit, and the digit decides only when the lengths
                // match.
                int result = 0;
                while (true) {
                    if (result == 0) {
                        result = char1 - char2;
                    }
                    index1 += 1;
                    index2 += 1;
                    if (index1 == length1 && index2 == length2) {
                        // Numbers of equal value at the end of both strings are ordered by
                        // leading-zero count, so "7" sorts before "007". When text follows, the
                        // zero counts are ignored.
                        return result == 0 ? thisLeadingZeroes - thatLeadingZeroes : result;
                    } else if (index1 == length1) {
                        if (result == 0) {
                            return -1;
                        }
                        // Trace "a2" vs "a10": result is '2' - '1' = 1, and string1 ends while
                        // string2 still has the digit 0, so the longer number wins and -1 is
                        // returned.
                        return Character.isDigit(string2.charAt(index2)) ? -1 : result;
                    } else if (index2 == length2) {
                        if (result == 0) {
                            return 1;
                        }
                        return Character.isDigit(string1.charAt(index1)) ? 1 : result;
                    }
                    char1 = string1.charAt(index1);
                    char2 = string2.charAt(index2);
                    boolean digit1 = Character.isDigit(char1);
                    boolean digit2 = Character.isDigit(char2);
                    // Both numbers ended at the same length, so the first differing digit decides.
                    if (!digit1 && !digit2) {
                        if (result != 0) {
                            return result;
                        }
                        // both numbers are equal, continue with the following text
                        continue outer;
                    } else if (!digit1) {
                        return -1;
                    } else if (!digit2) {
                        return 1;
                    }
                }
            } else {
                // At least one side is at a non-digit: take one character from each side, extend
                // over the non-digits that follow, and compare those runs with the collator. If
                // only one side was at a digit, that single digit is the run compared.
                int start1 = index1;
                do {
                    index1 += 1;
                } while (index1 < length1 && !Character.isDigit(string1.charAt(index1)));
                int start2 = index2;
                do {
                    index2 += 1;
                } while (index2 < length2 && !Character.isDigit(string2.charAt(index2)));
                int result = collator.compare(string1.substring(start1, index1), string2.substring(start2, index2));
                if (result != 0) {
                    return result;
                }
            }
        }
        return 0;
    }

}
