/*
 * Subclass of EvaluationException with no added behaviour; both constructors pass straight to the
 * parent.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

public class ExecutionException extends EvaluationException {
  public ExecutionException(String message) {
    super(message);
  }

  public ExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
