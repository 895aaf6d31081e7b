/*
 * Holds two values, with equality and hash based on both, so pairs can serve as keys in hash-based
 * collections.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class Pair<E1, E2>
{
  private E1 first;
  private E2 second;

  public Pair(E1 first, E2 second)
  {
    this.first = first;
    this.second = second;
  }

  public E1 getFirst()
  {
    return first;
  }

  public E2 getSecond()
  {
    return second;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    Pair pair = (Pair) o;

    if (!first.equals(pair.first))
    {
      return false;
    }
    if (second != null ? !second.equals(pair.second) : pair.second != null)
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = first.hashCode();
    // Uses the usual 31 multiplier, and a null second counts as 0, so a first hash of 7 with a
    // null second gives 217.
    result = 31 * result + (second != null ? second.hashCode() : 0);
    return result;
  }
}
