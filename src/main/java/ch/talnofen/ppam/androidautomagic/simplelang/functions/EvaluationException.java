/*
 * Runtime exception for script evaluation errors that can carry the failing syntax node, whose
 * source text and line it then adds to its message.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

public class EvaluationException extends RuntimeException {

  private Node2 node;


  public EvaluationException(String message) {
    super(message);
  }

  public EvaluationException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();
    if (node != null && node.getContainer().getStartToken() != null) {
      message += " (Expression: " + node.getContainer().getText();
      message += "[line " + node.getContainer().getStartToken().line + "]";

      Throwable cause = getCause();
      if (cause != null) {
        String causeMessage = cause.getMessage();
        if (causeMessage != null && !causeMessage.trim().equals("") && !causeMessage.equals(super.getMessage())) {
          message += ", Cause: " + causeMessage;
        }
      }

      message += ")";
    }
    return message;
  }

  public Node2 getNode() {
    return node;
  }

  public void setNode(Node2 node) {
    this.node = node;
  }
}
