/*
 * Argument checks that throw IllegalArgumentException, plus a null-coalescing helper.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public final class Preconditions
{
    public static void requireNotNullParam(final Object pParam1)
    {
        if (pParam1 == null)
        {
            throw new IllegalArgumentException("parameter 0 must not be null");
        }
    }

    public static void requireAllNonNull(final Object... pParams)
    {
        // A lone null argument arrives as a null array, not as an array holding one null.
        if (pParams == null)
        {
            throw new IllegalArgumentException("objects must not be null");
        }

        for (int i = 0; i < pParams.length; i++)
        {
            if (pParams[i] == null)
            {
                // The index is zero-based, counting position in the argument list.
                throw new IllegalArgumentException("parameter " + i + " must not be null");
            }
        }
    }

    /**
     * Returns its argument so the check can be written inline in an assignment.
     */
    public static <T> T requireNonNull(final T pParam)
    {
        if (pParam == null)
        {
            throw new IllegalArgumentException("value must not be null");
        }

        return pParam;
    }

    /**
     * Returns `pParam2` unchecked, so the result is null when both are null.
     */
    public static <T> T firstNonNull(final T pParam1, final T pParam2)
    {
        if (pParam1 == null)
        {
            return pParam2;
        }
        else
        {
            return pParam1;
        }
    }
}
