/*
 * Static string helpers for splitting at the last occurrence of a character, trimming, joining,
 * counting, word matching and filtering code points by Unicode category.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.Collection;

public final class StringUtils {

    public static String substringBeforeLast(String s, char ch) {
        if ("".equals(s)) {
            return "";
        }

        // No occurrence yields "": ("a/b/c", '/') gives "a/b", and ("abc", '/') gives "".
        int lastPos = s.lastIndexOf(ch);
        if (lastPos == -1) {
            return "";
        }

        return s.substring(0, lastPos);
    }

    public static String substringAfterLast(String s, char ch) {
        int lastPos = s.lastIndexOf(ch);
        // Unlike substringBeforeLast, no occurrence returns s whole: ("a/b/c", '/') gives "c", and
        // ("abc", '/') gives "abc".
        if (lastPos == -1) {
            return s;
        }

        return s.substring(lastPos + 1);
    }

    public static String emptyToRoot(String s) {
        if ("".equals(s)) {
            return "/";
        }

        return s;
    }

  public static String stripLeading(String text)
  {
    int len = text.length();
    if (len == 0)
    {
      return text;
    }
    int st = 0;

    // Uses Character.isWhitespace, so only leading whitespace goes; an all-whitespace string
    // becomes "".
    while ((st != len) && Character.isWhitespace(text.charAt(st)))
    {
      st++;
    }
    return text.substring(st);
  }

  public static String safeTrim(String text)
  {
    if (text == null)
    {
      return null;
    }

    return text.trim();
  }

  public static String firstLine(String text)
  {
    int p = text.indexOf('\n');
    if (p == -1)
    {
      return text;
    }
    else
    {
      return text.substring(0, p);
    }
  }

  public static String join(Collection<String> list, String separator)
  {
    StringBuilder sb = new StringBuilder(100);
    // The separator goes before every item but the first, so an empty collection gives "".
    boolean first = true;
    for (String item : list)
    {
      if (!first)
      {
        sb.append(separator);
      }
      sb.append(item);
      first = false;
    }
    return sb.toString();
  }

  public static int countChar(String str, char c)
  {
    int count = 0;

    char[] chars = str.toCharArray();
    for (char aChar : chars)
    {
      if (aChar == c)
      {
        count++;
      }
    }

    return count;
  }

  public static boolean containsAllWords(String text, String pattern)
  {
    // A blank pattern matches any text.
    if (pattern.trim().isEmpty())
    {
      return true;
    }

    String[] words = pattern.trim().split("\\s+");
    for (String word : words)
    {
      // Each word is a case-sensitive substring test, in any order: ("hello world", "wor hel")
      // gives true.
      if (!text.contains(word))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Removes control, format, private use, surrogate and unassigned code points.
   */
  public static String stripControlChars(String str)
  {
    StringBuilder sb = new StringBuilder(str.length());

    int cIndex = 0;
    while (cIndex < str.length())
    {
      // Walks by code point, so a valid surrogate pair is tested as one character; a lone
      // surrogate has type SURROGATE and is dropped.
      int c = str.codePointAt(cIndex);

      cIndex += Character.charCount(c);
      
      int t = Character.getType(c);
      if (t == Character.CONTROL || t == Character.FORMAT || t == Character.PRIVATE_USE || t == Character.SURROGATE || t == Character.UNASSIGNED)
      {
        continue;
      }
      sb.append(Character.toChars(c));
    }

    return sb.toString();
  }
}
