/*
 * Tests strings against a condition, with overloads for one to four strings or a varargs array.
 * The abstract base reduces every multi-string form to the single-string matches and returns true
 * when any argument matches. LineCollector instead records each argument as a line and never
 * reports a match.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public interface StringMatcher
{
  boolean matches(String text1);

  boolean matches(String text1, String text2);

  boolean matches(String text1, String text2, String text3);

  boolean matches(String text1, String text2, String text3, String text4);

  boolean matches(String... text);

  abstract class AbstractStringMatcher implements StringMatcher
  {
    @Override
    public boolean matches(String text1, String text2)
    {
      // Short-circuits: once text1 matches, text2 is not tested.
      return matches(text1) || matches(text2);
    }

    @Override
    public boolean matches(String text1, String text2, String text3)
    {
      return matches(text1) || matches(text2) || matches(text3);
    }

    @Override
    public boolean matches(String text1, String text2, String text3, String text4)
    {
      return matches(text1) || matches(text2) || matches(text3) || matches(text4);
    }

    @Override
    public boolean matches(String... texts)
    {
      // An empty array yields false.
      for (String text : texts)
      {
        if (matches(text))
        {
          return true;
        }
      }
      return false;
    }
  }

  class ContainsMatcher extends AbstractStringMatcher
  {
    private String substring;

    public ContainsMatcher(String substring)
    {
      this.substring = substring;
    }

    @Override
    public boolean matches(String text)
    {
      // A null text throws NullPointerException from contains.
      return text.contains(substring);
    }
  }

  class IgnoreCaseContainsMatcher extends AbstractStringMatcher
  {
    private String lowerCaseNeedle;

    public IgnoreCaseContainsMatcher(String needle)
    {
      // The needle is lowercased once here, while each tested text is lowercased on every call, so
      // Foo matches a needle of OO.
      lowerCaseNeedle = needle.toLowerCase();
    }

    @Override
    public boolean matches(String text)
    {
      return text.toLowerCase().contains(lowerCaseNeedle);
    }
  }

  /**
   * Every overload returns false, so a caller that stops at the first match still passes every
   * text in. For example, matches with a and b leaves a and b in the buffer, each followed by a
   * newline.
   */
  class LineCollector implements StringMatcher {
    private StringBuilder buffer = new StringBuilder(200);

    @Override
    public boolean matches(String text1)
    {
      buffer.append(text1).append('\n');
      return false;
    }

    @Override
    public boolean matches(String text1, String text2)
    {
      buffer.append(text1).append('\n');
      buffer.append(text2).append('\n');
      return false;
    }

    @Override
    public boolean matches(String text1, String text2, String text3)
    {
      buffer.append(text1).append('\n');
      buffer.append(text2).append('\n');
      buffer.append(text3).append('\n');
      return false;
    }

    @Override
    public boolean matches(String text1, String text2, String text3, String text4)
    {
      buffer.append(text1).append('\n');
      buffer.append(text2).append('\n');
      buffer.append(text3).append('\n');
      buffer.append(text4).append('\n');
      return false;
    }

    @Override
    public boolean matches(String... texts)
    {
      for (String text : texts)
      {
        buffer.append(text).append('\n');
      }
      return false;
    }

    /**
     * Returns everything collected so far, since the buffer is never cleared.
     */
    public String getText() {
      return buffer.toString();
    }
  }
}
