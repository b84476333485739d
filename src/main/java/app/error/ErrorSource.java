/*
 * Abstract holder whose subclasses supply the Throwable behind an error.
 */
package app.error;

public abstract class ErrorSource {
  public abstract Throwable getThrowable();
}
