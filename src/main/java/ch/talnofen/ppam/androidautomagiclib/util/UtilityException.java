package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Unchecked exception for utility failures.
 */
public class UtilityException extends RuntimeException
{

  /**
   * Creates a new UtilityException with no message or cause.
   */
  public UtilityException()
  {
    // empty
  }

  /**
   * Creates a new UtilityException.
   * @param message a message describing the exception
   * @param cause the original cause of the exception
   */
  public UtilityException(String message, Throwable cause)
  {
    // Both message and cause are kept.
    super(message, cause);
  }
}
