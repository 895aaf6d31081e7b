/*
 * Null-tolerant equality and raw comparators for sorting mixed or possibly-null values.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.Comparator;

public final class Comparators
{
    public static boolean equal(final Object pFirst, final Object pSecond)
    {
        // Two nulls are equal; a null first argument against a non-null second gives false without
        // calling equals.
        return pFirst == pSecond || pFirst != null && pFirst.equals(pSecond);
    }

    public static Comparator nullSafeStringComparator(final Comparator<String> pWrappee)
    {
        return new Comparator()
            {
                @Override
                public int compare(final Object pO1, final Object pO2)
                {
                    // Null becomes the empty string and other objects their `String.valueOf` form,
                    // so null sorts exactly like "".
                    String S1 = (pO1 == null) ? "" : String.valueOf(pO1);
                    String S2 = (pO2 == null) ? "" : String.valueOf(pO2);
                    return pWrappee.compare(S1, S2);
                }
            };
    }
    
    public static Comparator numberComparator()
    {
        return new Comparator()
        {
            @Override
            public int compare(final Object pO1, final Object pO2)
            {
                final Number n1 = (Number) pO1;
                final Number n2 = (Number) pO2;
    
                // Both values must be non-null Numbers or the casts fail. Comparing as doubles
                // lets Integer and Long mix, but longs above 2^53 may compare equal.
                return Double.compare(n1.doubleValue(), n2.doubleValue());
            }
        };
    }
}
