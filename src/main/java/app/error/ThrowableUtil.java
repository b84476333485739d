/*
 * Static helper that hands back the Throwable an ErrorSource supplies.
 */
package app.error;

public final class ThrowableUtil {
  public static Throwable extractThrowable(ErrorSource errorSource) {
    return errorSource.getThrowable();
  }
}
