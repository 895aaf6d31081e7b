/*
 * Converts between byte counts and short text such as "1gb 5b" using binary multiples of 1024.
 * `parseSize` splits the input into runs of number characters and runs of other characters, then
 * adds each number times the unit that follows it. `formatSize` splits a count into tb, gb, mb, kb
 * and b parts from the largest down, and keeps at most `pPrecision` non-zero parts.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DataSizes
{
    private static final DecimalFormatSymbols englishSymbols = new DecimalFormatSymbols(Locale.ENGLISH);

    /**
     * Units must be lowercase and are matched exactly. A trailing number with no unit counts as
     * bytes. Any token that `Double.parseDouble` rejects when it is read as a quantity turns into
     * IllegalArgumentException; a null string throws NullPointerException at `toCharArray`.
     */
    public static long parseSize(String pDataSizeString)
    {
        List<String> parts = new ArrayList<String>();
        StringBuilder partBuilder = new StringBuilder(10);
        char[] chars = pDataSizeString.toCharArray();
        // 1 means the builder holds number characters and 2 other characters. Each switch closes
        // the current token, so tokens alternate between the two kinds.
        int state = 1;

        for (final char ch : chars)
        {
            if (Character.isWhitespace(ch))
            {
                // ignore
                continue;
            }

            if (Character.isDigit(ch) || ch == '.' || ch == '-' || ch == '+')
            {
                // number

                if (state == 1)
                {
                    partBuilder.append(ch);
                }
                else
                {
                    parts.add(partBuilder.toString());
                    partBuilder.setLength(0);
                    partBuilder.append(ch);
                    state = 1;
                }
            }
            else
            {
                // other
                if (state == 2)
                {
                    partBuilder.append(ch);
                }
                else
                {
                    parts.add(partBuilder.toString());
                    partBuilder.setLength(0);
                    partBuilder.append(ch);
                    state = 2;
                }
            }
        }

        // Flushes the final token, which the loop never closes itself.
        parts.add(partBuilder.toString());

        try
        {
            String lastNumber = "";

            long totalSize = 0;
            boolean quantityMatched = false;

            // `lastNumber` always holds the previous token, normally the number before a unit.
            // Tracing "1.5 gb 20mb", the tokens are 1.5, gb, 20, mb, giving 1610612736 + 20971520
            // = 1631584256.
            for (String currentWord : parts)
            {
                if ("tb".equals(currentWord) || "tbyte".equals(currentWord) || "tbytes".equals(currentWord) || "terabyte".equals(currentWord) || "terabytes".equals(currentWord))
                {
                    double quantity = Double.parseDouble(lastNumber);
                    // Compound assignment to a long narrows the sum, so any fraction is truncated
                    // at each step.
                    totalSize += quantity * 1024 * 1024 * 1024 * 1024;
                    quantityMatched = true;
                }
                else if ("gb".equals(currentWord) || "gbyte".equals(currentWord) || "gbytes".equals(currentWord) || "gigabyte".equals(currentWord) || "gigabytes".equals(currentWord))
                {
                    double quantity = Double.parseDouble(lastNumber);
                    totalSize += quantity * 1024 * 1024 * 1024;
                    quantityMatched = true;
                }
                else if ("mb".equals(currentWord) || "mbyte".equals(currentWord) || "mbytes".equals(currentWord) || "megabyte".equals(currentWord) || "megabytes".equals(currentWord))
                {
                    double quantity = Double.parseDouble(lastNumber);
                    totalSize += quantity * 1024 * 1024;
                    quantityMatched = true;
                }
                else if ("kb".equals(currentWord) || "kbyte".equals(currentWord) || "kbytes".equals(currentWord) || "kilobyte".equals(currentWord) || "kilobytes".equals(currentWord))
                {
                    double quantity = Double.parseDouble(lastNumber);
                    totalSize += quantity * 1024;
                    quantityMatched = true;
                }
                else if ("b".equals(currentWord) || "byte".equals(currentWord) || "bytes".equals(currentWord))
                {
                    double quantity = Double.parseDouble(lastNumber);
                    totalSize += quantity;
                    quantityMatched = true;
                }
                else
                {
                    quantityMatched = false;
                }

                lastNumber = currentWord;
            }

            // True only when the last token was a unit; otherwise that last token is added as
            // plain bytes, so "5gb 3" adds 3.
            if (quantityMatched)
            {
                return (long) totalSize;
            }

            // default is bytes
            double quantity = Double.parseDouble(lastNumber);
            return (long) (totalSize + quantity);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("illegal size string '" + pDataSizeString + "'", e);
        }
    }

    public static String formatSize(final long pDataSize)
    {
        return formatSize(pDataSize, Integer.MAX_VALUE);
    }

    /**
     * Lower units are truncated, not rounded. For example, 1536 with precision 1 gives "1kb", and
     * with Integer.MAX_VALUE it gives "1kb 512b". Zero returns "0b", and a negative size is
     * formatted by magnitude with a leading minus.
     */
    public static String formatSize(long pDataSize, final int pPrecision)
    {
        if (pDataSize == 0)
        {
            return "0b";
        }

        boolean isNegative = false;

        if (pDataSize < 0)
        {
            isNegative = true;
            pDataSize = -pDataSize;
        }

        StringBuilder resultBuilder = new StringBuilder(40);
        int accuracy = 0;

        long remaining = pDataSize;

        final long oneKB = 1024;
        final long oneMB = 1024 * oneKB;
        final long oneGB = 1024 * oneMB;
        final long oneTB = 1024 * oneGB;

        // Each step divides by the unit and keeps the remainder for the next smaller unit.
        long tbData = remaining / oneTB;
        remaining -= (tbData * oneTB);
        long gbData = remaining / oneGB;
        remaining -= (gbData * oneGB);
        long mbData = remaining / oneMB;
        remaining -= (mbData * oneMB);
        long kbData = remaining / oneKB;
        remaining -= (kbData * oneKB);

        // The tb part is appended regardless of `pPrecision`, so even precision 0 shows it.
        if (tbData > 0)
        {
            resultBuilder.append(tbData);
            resultBuilder.append("tb ");
            accuracy++;
        }

        // Zero-valued units are skipped and do not use up precision, so 1073741829 gives "1gb 5b".
        if (gbData > 0 && accuracy < pPrecision)
        {
            resultBuilder.append(gbData);
            resultBuilder.append("gb ");
            accuracy++;
        }

        if (mbData > 0 && accuracy < pPrecision)
        {
            resultBuilder.append(mbData);
            resultBuilder.append("mb ");
            accuracy++;
        }

        if (kbData > 0 && accuracy < pPrecision)
        {
            resultBuilder.append(kbData);
            resultBuilder.append("kb ");
            accuracy++;
        }

        if (remaining > 0 && accuracy < pPrecision)
        {
            resultBuilder.append(remaining);
            resultBuilder.append('b');
        }

        // Trimming removes the trailing space left after a unit other than b.
        return isNegative ? ("-" + resultBuilder.toString().trim()) : resultBuilder.toString().trim();
    }
}
